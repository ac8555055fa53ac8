/*
 * Drives a map-filter settings screen. Each switch mirrors an on/off flag that DOAppPreferences
 * stores as "ok" or "ko". When a switch is toggled, its handler writes that flag and then changes
 * the map owned by the shared DOMapBoxFragment. initViews restores every switch from preferences
 * before any listener is attached, so opening the screen causes no writes or map changes. Most
 * handlers walk mapBoxFragment.layersNames and set opacities on style layers whose id contains a
 * keyword; others delegate to refresh or show/hide methods of that fragment. Four regulation
 * switches and the layer5 master switch share flags, which refreshLayerRegl turns, with a stored
 * length, into one filter on the regulation layers.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;

import java.util.ArrayList;
import java.util.List;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.rasterOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOpacity;

public class DOFiltresFragment extends Fragment {
    /**
     * Host activity, taken from the Context in onAttach. It supplies the fonts, builds the
     * preferences, handles navigation back and shows the subscription popup.
     */
    private DOMainActivity activity;
    /**
     * Map fragment whose style, layer names and refresh methods every toggle handler uses. It is
     * assigned from outside and must be set before any switch is toggled, because the handlers
     * dereference it without a null check.
     */
    public DOMapBoxFragment mapBoxFragment;
    /**
     * True only while regl2's handler moves layer5Switch. layer5's handler returns at once while
     * it is set, so that programmatic change does not rewrite all four regulation flags.
     */
    private boolean reglSyncing;

    /**
     * Casts the context, so the fragment can only be attached to a DOMainActivity; any other host
     * throws ClassCastException here.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (DOMainActivity) context;
    }


    /**
     * Inflates the filter layout without a parent. Fonts, switch states and listeners are wired
     * later in onActivityCreated, once getView() returns this view.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filtres, null);
        return view;
    }


    /**
     * initViews runs here because it reaches every widget through getView(), which is only
     * non-null after onCreateView has returned.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();

    }

    /**
     * Sets fonts, restores each switch from preferences, then attaches the listeners. The restore
     * has to come first: run after the listeners, its setChecked calls would fire them, writing
     * the same flags back and changing map layers as soon as the screen opens.
     */
    private void initViews() {
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Same call that the layer14 handler makes after showing its layer.
                activity.back(true);
            }
        });

        TextView titreTextView = getView().findViewById(R.id.detailTitleTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView arrierePlanTextView = getView().findViewById(R.id.arrierePlanTextView);
        arrierePlanTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView reglementationTextView = getView().findViewById(R.id.reglementationTitreTextView);
        reglementationTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // The title comes from the string resource upper-cased with the default locale.
        reglementationTextView.setText(getString(R.string.Reglementation_en_mer).toUpperCase());

        // One preferences object is captured by every listener below, so all handlers read and
        // write the same store.
        DOAppPreferences preferences = new DOAppPreferences(activity);

        // Switches layer11 to layer13 are restored like the others but only receive listeners when
        // the security section is shown further down.
        Switch layer2Switch = getView().findViewById(R.id.layer2Switch);
        Switch layer3Switch = getView().findViewById(R.id.layer3Switch);
        Switch layer4Switch = getView().findViewById(R.id.layer4Switch);
        Switch layer5Switch = getView().findViewById(R.id.layer5Switch);
        Switch layer6Switch = getView().findViewById(R.id.layer6Switch);
        Switch layer7Switch = getView().findViewById(R.id.layer7Switch);
        Switch layer8Switch = getView().findViewById(R.id.layer8Switch);
        Switch layer9Switch = getView().findViewById(R.id.layer9Switch);
        Switch layer11Switch = getView().findViewById(R.id.layer11Switch);
        Switch layer12Switch = getView().findViewById(R.id.layer12Switch);
        Switch layer13Switch = getView().findViewById(R.id.layer13Switch);
        Switch layer14Switch = getView().findViewById(R.id.layer14Switch);
        Switch layer15Switch = getView().findViewById(R.id.layer15Switch);
        Switch layer16Switch = getView().findViewById(R.id.layer16Switch);
        Switch layer17Switch = getView().findViewById(R.id.layer17Switch);
        Switch layer18Switch = getView().findViewById(R.id.layer18Switch);
        Switch layer19Switch = getView().findViewById(R.id.layer19Switch);

        // The four regulation categories. Their flags, regl1 to regl4, are what refreshLayerRegl
        // reads to build the regulation filter.
        Switch regl1Switch = getView().findViewById(R.id.regl1Switch);
        Switch regl2Switch = getView().findViewById(R.id.regl2Switch);
        Switch regl3Switch = getView().findViewById(R.id.regl3Switch);
        Switch regl4Switch = getView().findViewById(R.id.regl4Switch);

        TextView layer8TextView = getView().findViewById(R.id.layer8TextView);
        layer8TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer6TextView = getView().findViewById(R.id.layer6TextView);
        layer6TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer5TextView = getView().findViewById(R.id.layer5TextView);
        layer5TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer2TextView = getView().findViewById(R.id.layer2TextView);
        layer2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer14TextView = getView().findViewById(R.id.layer14TextView);
        layer14TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer15TextView = getView().findViewById(R.id.layer15TextView);
        layer15TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer3TextView = getView().findViewById(R.id.layer3TextView);
        layer3TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer18TextView = getView().findViewById(R.id.layer18TextView);
        layer18TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer4TextView = getView().findViewById(R.id.layer4TextView);
        layer4TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer19TextView = getView().findViewById(R.id.layer19TextView);
        layer19TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer9TextView = getView().findViewById(R.id.layer9TextView);
        layer9TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer17TextView = getView().findViewById(R.id.layer17TextView);
        layer17TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer16TextView = getView().findViewById(R.id.layer16TextView);
        layer16TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView layer7TextView = getView().findViewById(R.id.layer7TextView);
        layer7TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView bathyTextView = getView().findViewById(R.id.bathyTextView);
        bathyTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView enrichirTextView = getView().findViewById(R.id.enrichirTextView);
        enrichirTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView mesBateauxTextView = getView().findViewById(R.id.mesBateauxTextView);
        mesBateauxTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView satelitteTextView = getView().findViewById(R.id.satelitteTextView);
        satelitteTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        Switch satelitteSwitch = getView().findViewById(R.id.satelitteSwitch);
        // Both branches set the same label; only the checked state follows the stored satellite
        // flag.
        if(preferences.isSatellite()) {
            satelitteTextView.setText(getString(R.string.Mode_satellite));
            satelitteSwitch.setChecked(true);
        } else {
            satelitteTextView.setText(getString(R.string.Mode_satellite));
            satelitteSwitch.setChecked(false);
        }
        // Saves the satellite flag and, when the map fragment's satellite layer exists, sets its
        // raster opacity: 1.0 when on, 0.01 when off.
        satelitteSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    satelitteTextView.setText(getString(R.string.Mode_satellite));
                    preferences.setSatellite(true);
                    // When the satellite layer is null, only the preference changes and the map is
                    // left as it is.
                    if(mapBoxFragment.satelitte != null) {
                        mapBoxFragment.satelitte.setProperties(rasterOpacity(1.0f));
                    }
                } else {
                    satelitteTextView.setText(getString(R.string.Mode_satellite));
                    preferences.setSatellite(false);
                    if(mapBoxFragment.satelitte != null) {
                        mapBoxFragment.satelitte.setProperties(rasterOpacity(0.01f));
                    }
                }
            }
        });

        // Only the exact string "ok" turns a switch on; any other stored value leaves it off.
        // equals is called on the returned value, so getVariable must not return null for any of
        // these keys.
        if (preferences.getVariable("layer2").equals("ok")) {
            layer2Switch.setChecked(true);
        } else {
            layer2Switch.setChecked(false);
        }

        if (preferences.getVariable("layer3").equals("ok")) {
            layer3Switch.setChecked(true);
        } else {
            layer3Switch.setChecked(false);
        }

        if (preferences.getVariable("layer4").equals("ok")) {
            layer4Switch.setChecked(true);
        } else {
            layer4Switch.setChecked(false);
        }

        if (preferences.getVariable("layer5").equals("ok")) {
            layer5Switch.setChecked(true);
        } else {
            layer5Switch.setChecked(false);
        }

        if (preferences.getVariable("layer6").equals("ok")) {
            layer6Switch.setChecked(true);
        } else {
            layer6Switch.setChecked(false);
        }

        if (preferences.getVariable("layer7").equals("ok")) {
            layer7Switch.setChecked(true);
        } else {
            layer7Switch.setChecked(false);
        }

        if (preferences.getVariable("layer8").equals("ok")) {
            layer8Switch.setChecked(true);
        } else {
            layer8Switch.setChecked(false);
        }

        if (preferences.getVariable("layer9").equals("ok")) {
            layer9Switch.setChecked(true);
        } else {
            layer9Switch.setChecked(false);
        }

        if (preferences.getVariable("layer11").equals("ok")) {
            layer11Switch.setChecked(true);
        } else {
            layer11Switch.setChecked(false);
        }

        if (preferences.getVariable("layer12").equals("ok")) {
            layer12Switch.setChecked(true);
        } else {
            layer12Switch.setChecked(false);
        }

        if (preferences.getVariable("layer13").equals("ok")) {
            layer13Switch.setChecked(true);
        } else {
            layer13Switch.setChecked(false);
        }

        if (preferences.getVariable("layer14").equals("ok")) {
            layer14Switch.setChecked(true);
        } else {
            layer14Switch.setChecked(false);
        }

        if (preferences.getVariable("layer15").equals("ok")) {
            layer15Switch.setChecked(true);
        } else {
            layer15Switch.setChecked(false);
        }

        if (preferences.getVariable("layer16").equals("ok")) {
            layer16Switch.setChecked(true);
        } else {
            layer16Switch.setChecked(false);
        }

        if (preferences.getVariable("layer17").equals("ok")) {
            layer17Switch.setChecked(true);
        } else {
            layer17Switch.setChecked(false);
        }

        if (preferences.getVariable("layer18").equals("ok")) {
            layer18Switch.setChecked(true);
        } else {
            layer18Switch.setChecked(false);
        }

        if (preferences.getVariable("layer19").equals("ok")) {
            layer19Switch.setChecked(true);
        } else {
            layer19Switch.setChecked(false);
        }

        // The regulation switches are restored from their own flags, independently of layer5. A
        // category can therefore appear on while the master switch is off if the stored values
        // differ.
        if (preferences.getVariable("regl1").equals("ok")) {
            regl1Switch.setChecked(true);
        } else {
            regl1Switch.setChecked(false);
        }

        if (preferences.getVariable("regl2").equals("ok")) {
            regl2Switch.setChecked(true);
        } else {
            regl2Switch.setChecked(false);
        }

        if (preferences.getVariable("regl3").equals("ok")) {
            regl3Switch.setChecked(true);
        } else {
            regl3Switch.setChecked(false);
        }

        if (preferences.getVariable("regl4").equals("ok")) {
            regl4Switch.setChecked(true);
        } else {
            regl4Switch.setChecked(false);
        }

        // Shows or hides the text and lines of every style layer whose id contains "isobathes".
        // The flag is saved first, so the preference changes even when no such layer is present.
        layer2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer2","ok");
                    // The loop walks layersNames rather than the style itself. getLayer can return
                    // null for a name absent from the current style, and the null check skips that
                    // name.
                    for(String layer : mapBoxFragment.layersNames) {
                        //isobathes-contours-----e04jwb
                        // s'il  s'agit des isobathes

                        if(layer.contains("isobathes")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 1.0f),lineOpacity( 1.0f));
                            }
                    
                        }
                    }

                } else {
                    preferences.saveVariable("layer2","ko");
                    for(String layer : mapBoxFragment.layersNames) {
                        //isobathes-contours-----e04jwb
                        // s'il  s'agit des isobathes

                        if(layer.contains("isobathes")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 0.0f),lineOpacity( 0.0f));
                            }
                        }
                    }
                }

            }
        });

        // Same pattern as layer2 for ids containing "ports", but it toggles text and icon opacity
        // instead of line opacity.
        layer3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer3","ok");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("ports")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 1.0f),iconOpacity( 1.0f));
                            }

                        }
                    }

                } else {
                    preferences.saveVariable("layer3","ko");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("ports")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 0.0f),iconOpacity( 0.0f));
                            }
                        }
                    }
                }

            }
        });

        // Same pattern for ids containing "plongee", toggling text and icon opacity.
        layer4Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer4","ok");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("plongee")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 1.0f),iconOpacity( 1.0f));
                            }

                        }
                    }

                } else {
                    preferences.saveVariable("layer4","ko");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("plongee")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 0.0f),iconOpacity( 0.0f));
                            }
                        }
                    }
                }

            }
        });

        // Master regulation switch. It writes layer5 and all four regulation flags to the same
        // value, moves the four regulation switches to match, sets the opacity of every regulation
        // layer, then rebuilds the filter.
        layer5Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Set only by regl2's handler while it moves this switch.
                if (reglSyncing) return;

                if(isChecked) {

                    preferences.saveVariable("layer5","ok");

                    // Flags are written before the switches move, so the refreshLayerRegl calls
                    // made from the regulation handlers already see all four categories on.
                    preferences.saveVariable("regl1","ok");
                    preferences.saveVariable("regl2","ok");
                    preferences.saveVariable("regl3","ok");
                    preferences.saveVariable("regl4","ok");

                    // Each setChecked that changes a switch's state fires that switch's own
                    // handler, which saves its flag again, reapplies opacity and calls
                    // refreshLayerRegl; a switch that is already checked fires nothing. Turning
                    // layer5 on from all off therefore runs refreshLayerRegl five times. regl2's
                    // handler finds layer5Switch already checked, so it does not re-enter this
                    // handler.
                    regl1Switch.setChecked(true);
                    regl2Switch.setChecked(true);
                    regl3Switch.setChecked(true);
                    regl4Switch.setChecked(true);

                    for (String layer : mapBoxFragment.layersNames) {
                        // Matches both spellings, "reglementation" and "reglmentation", and any id
                        // containing "points-interet-premier-8e64". Such an id also contains
                        // "points-interet", so layer6 acts on the same layers, and whichever of
                        // the two switches changed last sets their opacity.
                        if (layer.contains("reglementation") || layer.contains("reglmentation") || layer.contains("points-interet-premier-8e64")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if (layerMapbox != null) {

                                layerMapbox.setProperties(
                                        textOpacity(1.0f),
                                        lineOpacity(1.0f),
                                        iconOpacity(1.0f),
                                        textOpacity(1.0f),
                                        fillOpacity(1.0f));
                            }
                        }
                    }

                    // Runs after the opacity change, so the filter reflects the flags written
                    // above.
                    refreshLayerRegl();

                } else {
                    // Turning off clears every regulation flag. Setting the switches to false then
                    // fires each handler whose state changes; each one saves "ko" again and calls
                    // refreshLayerRegl.
                    preferences.saveVariable("layer5","ko");

                    preferences.saveVariable("regl1","ko");
                    preferences.saveVariable("regl2","ko");
                    preferences.saveVariable("regl3","ko");
                    preferences.saveVariable("regl4","ko");

                    regl1Switch.setChecked(false);
                    regl2Switch.setChecked(false);
                    regl3Switch.setChecked(false);
                    regl4Switch.setChecked(false);

                    for (String layer : mapBoxFragment.layersNames) {
                        if (layer.contains("reglementation") || layer.contains("reglmentation") || layer.contains("points-interet-premier-8e64")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if (layerMapbox != null) {

                                // Sets every opacity to zero, so these layers stay hidden whatever
                                // the filter, until a regulation switch makes them opaque again.
                                layerMapbox.setProperties(
                                        textOpacity(0.0f),
                                        lineOpacity(0.0f),
                                        iconOpacity(0.0f),
                                        fillOpacity(0.0f));
                            }
                        }
                    }

                    // With all four flags at "ko", refreshLayerRegl sets literal(false), which
                    // matches no feature.
                    refreshLayerRegl();
                }

            }
        });

        // Same text and icon opacity pattern for ids containing "points-interet".
        layer6Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer6","ok");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("points-interet")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 1.0f),iconOpacity( 1.0f));
                            }

                        }
                    }

                } else {
                    preferences.saveVariable("layer6","ko");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("points-interet")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 0.0f),iconOpacity( 0.0f));
                            }
                        }
                    }
                }

            }
        });


        // Unlike the opacity switches, this one adds or removes map data. Turning it on calls
        // deleteDonneesASI unless verrouBoatASI is set; turning it off removes the "donneesASI"
        // and "donneesASIboat" layers and the "donneesASI" source by id.
        layer7Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer7","ok");

                    // s'il faut veroullier les bateaux marins
                    if(!mapBoxFragment.verrouBoatASI)
                    mapBoxFragment.deleteDonneesASI();
                } else {
                    preferences.saveVariable("layer7","ko");

                    mapBoxFragment.mapboxMap.getStyle().removeLayer("donneesASI");
                    mapBoxFragment.mapboxMap.getStyle().removeSource("donneesASI");
                    mapBoxFragment.mapboxMap.getStyle().removeLayer("donneesASIboat");
                }

            }
        });

        // Same pattern for ids containing "biocenoses", toggling text and fill opacity.
        layer8Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer8","ok");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("biocenoses")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 1.0f),fillOpacity( 1.0f));
                            }

                        }
                    }

                } else {
                    preferences.saveVariable("layer8","ko");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("biocenoses")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 0.0f), fillOpacity( 0.0f));
                            }
                        }
                    }
                }

            }
        });

        // Same pattern for ids containing "photos-", toggling text and icon opacity; the trailing
        // hyphen limits the match to ids holding that exact text.
        layer9Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("layer9","ok");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("photos-")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 1.0f), iconOpacity( 1.0f));
                            }

                        }
                    }

                } else {
                    preferences.saveVariable("layer9","ko");
                    for(String layer : mapBoxFragment.layersNames) {
                        if(layer.contains("photos-")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if(layerMapbox != null) {
                                layerMapbox.setProperties(textOpacity( 0.0f), iconOpacity( 0.0f));
                            }
                        }
                    }
                }

            }
        });

        // Gated on premium. Only when the stored "is_premium" flag is exactly "ok" does the toggle
        // save layer14 and call showShom or hideShom. Turning it on also calls
        // activity.back(true), the same call the back arrow makes.
        layer14Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The flag is null-checked before equals, unlike in the restore block above, so a
                // missing flag counts as not premium.
                if(preferences.getVariable("is_premium") != null && preferences.getVariable("is_premium").equals("ok")) {
                    if(isChecked) {
                        preferences.saveVariable("layer14","ok");
                        mapBoxFragment.showShom();
                        activity.back(true);
                    } else {
                        preferences.saveVariable("layer14","ko");
                        mapBoxFragment.hideShom();
                    }
                } else {

                    // Puts the switch back to its previous state. CompoundButton does not notify
                    // again for a setChecked made from inside its own listener, so this does not
                    // loop, and the saved layer14 value stays unchanged.
                    layer14Switch.setChecked(!isChecked);
                    activity.showPopupAbonnementNecessaire();

                }
            }
        });

        // Same premium gate as layer14. The showBathy flag and the map's bathymetry button image
        // are set before showBathy or hideBathy runs, keeping that button in step with this
        // switch.
        layer15Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(preferences.getVariable("is_premium") != null && preferences.getVariable("is_premium").equals("ok")) {
                    if(isChecked) {
                        preferences.saveVariable("layer15","ok");
                        mapBoxFragment.showBathy = true;
                        mapBoxFragment.bathymetriqueImageView.setImageResource(R.drawable.btn_3d_on);
                        mapBoxFragment.showBathy();
                    } else {
                        preferences.saveVariable("layer15","ko");
                        mapBoxFragment.showBathy = false;
                        mapBoxFragment.bathymetriqueImageView.setImageResource(R.drawable.btn_3d);
                        mapBoxFragment.hideBathy();
                    }
                } else {
                    layer15Switch.setChecked(!isChecked);
                    activity.showPopupAbonnementNecessaire();
                }

            }
        });

        // layer16 and layer17 exclude each other. Turning one on saves the other as "ko" and
        // unchecks it. When the other was on, its handler then fires with false, saves "ko" again
        // and calls refreshAllBoats, so refreshAllBoats runs twice for one tap.
        layer17Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    preferences.saveVariable("layer17","ok");
                    preferences.saveVariable("layer16","ko");
                    // !isChecked is false in this branch, so this line can only uncheck layer16.
                    layer16Switch.setChecked(!isChecked);
                    mapBoxFragment.refreshAllBoats();
                } else {
                    preferences.saveVariable("layer17","ko");
                    mapBoxFragment.refreshAllBoats();
                }

            }
        });

        // Mirror of layer17: checking this switch unchecks layer17.
        layer16Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    preferences.saveVariable("layer16","ok");
                    preferences.saveVariable("layer17","ko");
                    layer17Switch.setChecked(!isChecked);
                    mapBoxFragment.refreshAllBoats();
                } else {
                    preferences.saveVariable("layer16","ko");
                    mapBoxFragment.refreshAllBoats();
                }

            }
        });

        // The two branches differ only in the saved flag, which is written before
        // refreshSpotAnchorage runs in either case.
        layer18Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    preferences.saveVariable("layer18","ok");
                    mapBoxFragment.refreshSpotAnchorage();
                } else {
                    preferences.saveVariable("layer18","ko");
                    mapBoxFragment.refreshSpotAnchorage();
                }

            }
        });

        // Same as layer18, with the layer19 flag written before refreshSpot.
        layer19Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {
                    preferences.saveVariable("layer19","ok");
                    mapBoxFragment.refreshSpot();
                } else {
                    preferences.saveVariable("layer19","ko");
                    mapBoxFragment.refreshSpot();
                }

            }
        });






        // The security section is shown, and its three switches get listeners, only when
        // isSecurity() holds. Otherwise the layout is GONE, and layer11 to layer13 keep their
        // restored states with no handler attached.
        if (preferences.isSecurity()) {
            LinearLayout layout = getView().findViewById(R.id.quamevikSecurityLayout);
            layout.setVisibility(View.VISIBLE);

            // Saves layer11 and calls refreshAllBoats in both directions.
            layer11Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked) {
                        preferences.saveVariable("layer11","ok");

                        mapBoxFragment.refreshAllBoats();
                    } else {
                        preferences.saveVariable("layer11","ko");

                        mapBoxFragment.refreshAllBoats();
                    }

                }
            });

            // Saves layer12, then calls refreshAllBoats and deleteDonneesASI whatever the new
            // state.
            layer12Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked) {
                        preferences.saveVariable("layer12","ok");
                        mapBoxFragment.refreshAllBoats();
                        mapBoxFragment.deleteDonneesASI();

                    } else {
                        preferences.saveVariable("layer12","ko");
                        mapBoxFragment.refreshAllBoats();
                        mapBoxFragment.deleteDonneesASI();

                    }

                }
            });

            // Saves layer13 and calls deleteDonneesASI in both directions, without
            // refreshAllBoats.
            layer13Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                    if(isChecked) {
                        preferences.saveVariable("layer13","ok");
                        mapBoxFragment.deleteDonneesASI();

                    } else {
                        preferences.saveVariable("layer13","ko");
                        mapBoxFragment.deleteDonneesASI();

                    }

                }
            });


        } else {
            LinearLayout layout = getView().findViewById(R.id.quamevikSecurityLayout);
            layout.setVisibility(View.GONE);
        }

        TextView reglTailleTextView = getView().findViewById(R.id.filtresReglTailleTextView);
        reglTailleTextView.setTypeface(DOFonts.getBarlowItalic(activity));

        TextView regl1TextView = getView().findViewById(R.id.regl1TextView);
        regl1TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Turning a category on also saves layer5 as "ok" and makes the regulation layers opaque,
        // because layer5 off leaves them at zero opacity. Turning it off only saves the flag and
        // rebuilds the filter, leaving opacity alone so the other categories stay visible.
        regl1Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("regl1","ok");
                    // Only the flag is written; layer5Switch itself is left where it is.
                    preferences.saveVariable("layer5","ok");
                    for (String layer : mapBoxFragment.layersNames) {
                            if (layer.contains("reglementation") || layer.contains("reglmentation") || layer.contains("points-interet-premier-8e64")) {
                                Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                                if (layerMapbox != null) {

                                    layerMapbox.setProperties(
                                            textOpacity(1.0f),
                                            lineOpacity(1.0f), iconOpacity(1.0f), textOpacity(1.0f), fillOpacity(1.0f));
                                }
                            }
                    }

                    // Rebuilt after the opacity change, so the visible features match the current
                    // four flags.
                    refreshLayerRegl();

                } else {
                    // If this was the last category on, refreshLayerRegl installs literal(false),
                    // and the layers show nothing while staying opaque.
                    preferences.saveVariable("regl1","ko");
                    refreshLayerRegl();
                }

            }
        });

        TextView regl2TextView = getView().findViewById(R.id.regl2TextView);
        regl2TextView.setTypeface(DOFonts.getBarlowRegular(activity));
        regl2Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("regl2","ok");
                    preferences.saveVariable("layer5","ok");
                    // This also moves layer5Switch, which regl1, regl3 and regl4 do not. Its
                    // listener is skipped meanwhile, so the other three categories keep their
                    // state.
                    reglSyncing = true;
                    layer5Switch.setChecked(true);
                    reglSyncing = false;
                    for (String layer : mapBoxFragment.layersNames) {
                        if (layer.contains("reglementation") || layer.contains("reglmentation") || layer.contains("points-interet-premier-8e64")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if (layerMapbox != null) {

                                layerMapbox.setProperties(
                                        textOpacity(1.0f),
                                        lineOpacity(1.0f), iconOpacity(1.0f),textOpacity(1.0f), fillOpacity(1.0f));
                            }
                        }
                    }
                    refreshLayerRegl();

                } else {
                    preferences.saveVariable("regl2","ko");
                    refreshLayerRegl();
                }

            }
        });

        TextView regl3TextView = getView().findViewById(R.id.regl3TextView);
        regl3TextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Same as regl1, except that refreshLayerRegl applies no length condition to this
        // category.
        regl3Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("regl3","ok");
                    preferences.saveVariable("layer5","ok");
                    for (String layer : mapBoxFragment.layersNames) {
                        if (layer.contains("reglementation") || layer.contains("reglmentation") || layer.contains("points-interet-premier-8e64")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if (layerMapbox != null) {

                                layerMapbox.setProperties(
                                        textOpacity(1.0f),
                                        lineOpacity(1.0f), iconOpacity(1.0f), textOpacity(1.0f),fillOpacity(1.0f));
                            }
                        }
                    }
                    refreshLayerRegl();

                } else {
                    preferences.saveVariable("regl3","ko");
                    refreshLayerRegl();
                }

            }
        });

        TextView regl4TextView = getView().findViewById(R.id.regl4TextView);
        regl4TextView.setTypeface(DOFonts.getBarlowRegular(activity));
        // Same as regl3, for the "Zones protégées" category in refreshLayerRegl.
        regl4Switch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if(isChecked) {

                    preferences.saveVariable("regl4","ok");
                    preferences.saveVariable("layer5","ok");
                    for (String layer : mapBoxFragment.layersNames) {
                        if (layer.contains("reglementation") || layer.contains("reglmentation") || layer.contains("points-interet-premier-8e64")) {
                            Layer layerMapbox = mapBoxFragment.mapboxMap.getStyle().getLayer(layer);
                            if (layerMapbox != null) {

                                layerMapbox.setProperties(
                                        textOpacity(1.0f),
                                        lineOpacity(1.0f), iconOpacity(1.0f), textOpacity(1.0f),fillOpacity(1.0f));
                            }
                        }
                    }
                    refreshLayerRegl();

                } else {
                    preferences.saveVariable("regl4","ko");
                    refreshLayerRegl();
                }

            }
        });

    }

    /**
     * Rebuilds the filter of the line layer "reglementation_" and the fill layer
     * "reglementation__" from the four regl flags. Each enabled category adds an equality test on
     * REGL_MEDTX, and the tests are joined with any. With none enabled, the filter is literal
     * false and hides every feature. Nothing changes when the line layer is absent, and the fill
     * layer is only updated when the line layer exists.
     */
    public void refreshLayerRegl() {
        LineLayer reglLayer = (LineLayer) mapBoxFragment.mapboxMap.getStyle().getLayerAs("reglementation_");
        if (reglLayer != null) {
            // Filter used when no category is on.
            Expression exp = Expression.literal(false);

            // Reads the same flags that the switch handlers have just written.
            DOAppPreferences preferences = new DOAppPreferences(activity);

            List<Expression> expressions = new ArrayList<>();

            // filtre sur la tailles
           int longueurInt = 0;

            // The stored length counts as absent when it is null, empty or the literal text
            // "null". An absent length leaves longueurInt at 0, which disables the size condition
            // below. Any other value must be a decimal integer, because parseInt is given it as it
            // is.
            if (preferences.getLongueur() != null &&
                    !preferences.getLongueur().equals("null") &&
                    preferences.getLongueur().length() > 0) {
                longueurInt = Integer.parseInt(preferences.getLongueur());
            }

            // Passed to Expression.literal as a long, so the size comparisons use a numeric
            // literal.
            long longueur = longueurInt;

            // A feature passes when TAILLE_SUP is strictly above the length and TAILLE_INF
            // strictly below it. For longueur 12, TAILLE_INF 10 with TAILLE_SUP 15 passes;
            // TAILLE_INF 12 fails because lt is strict, and so does TAILLE_SUP 12.
            com.mapbox.mapboxsdk.style.expressions.Expression Expression_tailles = com.mapbox.mapboxsdk.style.expressions.Expression.all(
                    
                    com.mapbox.mapboxsdk.style.expressions.Expression.gt(com.mapbox.mapboxsdk.style.expressions.Expression.get("TAILLE_SUP"),
                            com.mapbox.mapboxsdk.style.expressions.Expression.literal(longueur)),

                    com.mapbox.mapboxsdk.style.expressions.Expression.lt(com.mapbox.mapboxsdk.style.expressions.Expression.get("TAILLE_INF"),
                            com.mapbox.mapboxsdk.style.expressions.Expression.literal(longueur))
            );

            if(preferences.getVariable("regl1").equals("ok")) {
                // Only regl1 uses the length. With 0, it matches every feature carrying that
                // REGL_MEDTX value, whatever its sizes.
                if(longueurInt > 0) {
                    Expression final_expression_reglement = Expression.all(Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone de mouillage réglementé")),
                            Expression_tailles);

                    expressions.add(final_expression_reglement);
                } else {
                    Expression final_expression_reglement = Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone de mouillage réglementé"));

                    expressions.add(final_expression_reglement);
                }
            }

            // regl2 to regl4 each add one plain equality on REGL_MEDTX. The strings must match the
            // data's values exactly, accents included.
            if(preferences.getVariable("regl2").equals("ok")) {
                Expression final_expression_reglement = Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone interdite aux engins motorisés"));

                expressions.add(final_expression_reglement);
            }

            if(preferences.getVariable("regl3").equals("ok")) {
                Expression final_expression_reglement = Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone de mouillage et d'équipements légers"));
                expressions.add(final_expression_reglement);
            }

            if(preferences.getVariable("regl4").equals("ok")) {
                Expression final_expression_reglement = Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zones protégées"));

                expressions.add(final_expression_reglement);
            }

            // Example: with regl1 and regl4 on and length 0, this gives any(eq(REGL_MEDTX, "Zone
            // de mouillage réglementé"), eq(REGL_MEDTX, "Zones protégées")), so a feature shows if
            // it has either value.
            if(!expressions.isEmpty()) {
                exp = Expression.any(expressions.toArray(new Expression[expressions.size()]));
            }

            // A filter hides features but does not touch opacity, so the zero opacity set by
            // layer5 still hides everything whatever this filter allows.
            reglLayer.setFilter(exp);

            // The same expression is shared, so lines and fills show the same zones.
            FillLayer reglLayerFill = (FillLayer)  mapBoxFragment.mapboxMap.getStyle().getLayerAs("reglementation__");
            if (reglLayerFill != null) {
                reglLayerFill.setFilter(exp);
            }
        }
    }
}
