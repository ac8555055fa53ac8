/*
 * Drives the screen where the user drops or lifts the boat's anchor and sets up three alerts
 * around that anchor: derapage and collision, each with a distance in metres, and emmelage, plus
 * email and SMS delivery. State lives in DOAppPreferences, which the listeners, the web tasks and
 * refreshPosition read and write, so the prefs and the widgets have to be kept in step by hand.
 * Online actions run as DOAsyncTask subclasses whose onPostExecute updates the prefs, the widgets
 * and the map. Offline actions write the same prefs directly along with pending-request keys. The
 * startLoad flag mutes the widget listeners while the code itself moves the widgets.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class DOAncrageFragment extends Fragment {

    /**
     * Host activity, cast in onAttach. Every handler goes through it for prefs, for the shared
     * loading overlay mainLoadingLayout and for the current fix myLocation.
     */
    private DOMainActivity activity;
    private ScrollView scrollView;
    private TextView appuyerTextView;
    private TextView modifierAncrageTextView;
    private ImageView ancrerImageView;

    private MapView mapView;
    private MapboxMap mapboxMap;
    /**
     * Options and handle for the boat marker. refreshPosition adds userMarker once and afterwards
     * moves it and swaps its icon instead of adding a new marker on each fix.
     */
    private MarkerOptions myMarker;
    private Marker userMarker;
    /**
     * Anchor marker. refreshPosition adds it while the prefs say anchored, and the unanchoring
     * paths remove it and set it back to null.
     */
    private Marker anchorMarker;
    private MarkerOptions anchorMarkerOptions;

    private CheckBox derapageCheckBox;
    private CheckBox emmelageCheckBox;
    private CheckBox collisionCheckBox;

    private SeekBar derapageSeekBar;
    private TextView derapageValueTextView;

    private SeekBar collisionSeekBar;
    private TextView collisionValueTextView;

    private CheckBox emailCheckBox;
    private CheckBox smsCheckBox;

    /**
     * Zoom used when onMapReady first places the camera on the boat. Nothing in this class assigns
     * it, so unless another class sets it the camera opens at Java's default of 0.0.
     */
    public double zoomMap;

    /**
     * Map lines this fragment owns. The Trait lines run from the stored anchor to the boat and are
     * updated in place by refreshPosition. derapagePolyline and collisionPolyline are the distance
     * rings. Every removal path checks for null, removes the line and sets the field back to null.
     */
    private Polyline derapageTraitPolyline;
    private Polyline derapagePolyline;
    private Polyline collisionTraitPolyline;
    private Polyline collisionPolyline;
    private Polyline emmelageTraitPolyline;
    private Polyline ancrageTraitPolyline;

    private LayoutInflater mInflater;
    /**
     * While true, the seek bar and alert checkbox listeners return at once, so widget changes made
     * by the code itself do not store prefs or start web updates. It is set before a reset and
     * cleared by a posted runnable, or 2000 ms later.
     */
    private boolean startLoad;

    /**
     * Copy of the stored anchor coordinates, rebuilt as a Location each time an anchor is set or
     * moved.
     */
    private Location initLocation;

    /**
     * Assigned from outside this class. The anchor and unanchor paths call refreshAnchor on it, so
     * it must be set before the user can press the anchor button.
     */
    public DOMapBoxFragment mapBoxFragment;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast makes DOMainActivity the only host that works; any other Context throws
        // ClassCastException when the fragment is attached.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so any layout parameters on the layout's root are not resolved
        // against the container.
        View rootView = inflater.inflate(R.layout.fragment_ancrage, null);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInflater = LayoutInflater.from(activity);
        // initViews calls getView() throughout, which is only non-null from this point on, once
        // onCreateView has returned the root view.
        initViews(savedInstanceState);
    }

    private void initViews(Bundle savedInstanceState) {
        // Keeps the listeners quiet through setup. Whichever seek bar runnable posted further down
        // runs first sets the flag back to false.
        startLoad = true;
        // Registers this instance on the activity so other code can reach it. onDestroy clears the
        // reference.
        activity.ancrageFragment = this;
        activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
        ImageView closeImageView = getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(false);
            }
        });

        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(false);
            }
        });

        TextView fragmentTitleTextView = getView().findViewById(R.id.fragmentTitleTextView);
        fragmentTitleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // Declared final because the click handlers below capture it. Each branch still builds its
        // own DOAppPreferences to read and write.
        final DOAppPreferences pref = new DOAppPreferences(activity);

        appuyerTextView = getView().findViewById(R.id.appuyerTextView);
        appuyerTextView.setTypeface(DOFonts.getBarlowBold(activity));

        modifierAncrageTextView = getView().findViewById(R.id.modifierAncrageTextView);
        modifierAncrageTextView.setTypeface(DOFonts.getBarlowBold(activity));

        scrollView = getView().findViewById(R.id.scrollView);
        ancrerImageView = getView().findViewById(R.id.ancrerImageView);
        appuyerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The same button toggles. When the prefs say anchored it lifts the anchor,
                // otherwise it drops one, and each direction has an online path and an offline
                // path.
                if (pref.isAnchor()) {
                    if (DOUtils.isOnline(activity)) {
                        // Online unanchoring shows the overlay and sends only the boat id. The UI
                        // is reset in Desancrer.onPostExecute, and only when the call succeeds.
                        DOAppPreferences pref = new DOAppPreferences(activity);
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        Desancrer task = new Desancrer();
                        DOBoat boat = new DOBoat();
                        boat.setIdBateau(pref.getIdBateau());
                        task.boat = boat;
                        task.startTask();
                    } else {
                        DOAppPreferences pref = new DOAppPreferences(activity);
                        // Offline unanchoring records a pending request under desancrage_online,
                        // then resets the UI and prefs right away, the same way Desancrer does on
                        // success.
                        pref.saveVariable("desancrage_online", "ok");
                        pref.saveVariable("desancrage_online_id_bateau", pref.getIdBateau() + "");
                        // If an offline anchor is still pending, both pending flags are cleared,
                        // so the anchor and the unanchor cancel out. Example: drop anchor offline,
                        // then lift it offline, and neither request is left stored.
                        if (pref.getVariable("ancrage_online") != null && pref.getVariable("ancrage_online").equals("ok")) {
                            pref.saveVariable("desancrage_online", null);
                            pref.saveVariable("ancrage_online", null);
                        }
                        // Muted so that the setChecked(false) calls below do not reach
                        // stopDerapage or stopCollision, and do not send emmelage updates. The
                        // flag is cleared 2000 ms later by the handler at the end of this branch.
                        startLoad = true;
                        DOAppPreferences preferences = new DOAppPreferences(activity);
                        preferences.setAnchor(false);
                        mapBoxFragment.refreshAnchor();
                        ancrerImageView.setImageResource(R.drawable.ancrer);
                        appuyerTextView.setText(getString(R.string.Appuyez_pour_ancrer));
                        modifierAncrageTextView.setVisibility(View.GONE);
                        derapageCheckBox.setChecked(false);
                        collisionCheckBox.setChecked(false);
                        emmelageCheckBox.setChecked(false);
                        // The bar resets are posted to run after the current event. They run while
                        // startLoad is still true, so the bar listeners ignore them.
                        derapageSeekBar.post(new Runnable() {
                            @Override
                            public void run() {
                                derapageSeekBar.setProgress(0);
                            }
                        });
                        collisionSeekBar.post(new Runnable() {
                            @Override
                            public void run() {
                                collisionSeekBar.setProgress(0);
                            }
                        });
                        derapageValueTextView.setText("0m");
                        collisionValueTextView.setText("0m");
                        preferences.setDerapage(false);
                        preferences.setCollision(false);
                        preferences.setDistanceDerapage(0);
                        preferences.setDistanceCollision(0);
                        preferences.saveVariable("email_alerte", null);
                        preferences.saveVariable("email_isActive", null);
                        preferences.saveVariable("tel_alerte", null);
                        preferences.saveVariable("tel_isActive", null);
                        preferences.setEmmelage(false);
                        // Unchecking these runs the email and SMS listeners if GetTypeAlerte has
                        // attached them already. Those listeners send a disable request with
                        // whatever address is stored at that moment, and the address prefs were
                        // cleared just above.
                        smsCheckBox.setChecked(false);
                        emailCheckBox.setChecked(false);
                        if (derapageTraitPolyline != null) {
                            mapboxMap.removePolyline(derapageTraitPolyline);
                            derapageTraitPolyline = null;
                        }
                        if (derapagePolyline != null) {
                            mapboxMap.removePolyline(derapagePolyline);
                            derapagePolyline = null;
                        }
                        if (collisionTraitPolyline != null) {
                            mapboxMap.removePolyline(collisionTraitPolyline);
                            collisionTraitPolyline = null;
                        }
                        if (collisionPolyline != null) {
                            mapboxMap.removePolyline(collisionPolyline);
                            collisionPolyline = null;
                        }
                        if (anchorMarker != null) {
                            mapboxMap.removeMarker(anchorMarker);
                            anchorMarker = null;
                        }
                        if (emmelageTraitPolyline != null) {
                            mapboxMap.removePolyline(emmelageTraitPolyline);
                            emmelageTraitPolyline = null;
                        }

                        if (mapboxMap != null && ancrageTraitPolyline != null) {
                            mapboxMap.removePolyline(ancrageTraitPolyline);
                            ancrageTraitPolyline = null;
                        }
                        derapageCheckBox.setEnabled(false);
                        emmelageCheckBox.setEnabled(false);
                        collisionCheckBox.setEnabled(false);
                        derapageSeekBar.setEnabled(false);
                        collisionSeekBar.setEnabled(false);
                        emailCheckBox.setEnabled(false);
                        smsCheckBox.setEnabled(false);
                        // Lifts the mute 2000 ms later. The delay covers the posted bar resets
                        // above.
                        final Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startLoad = false;
                            }
                        }, 2000);
                    }
                } else {
                    // Anchoring needs a position fix. Without one, a dialog is shown and nothing
                    // is stored or sent.
                    if (activity.myLocation == null) {
                        new AlertDialog.Builder(activity).setMessage(getString(R.string.La_position_de_votre_bateau)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).show();
                        return;
                    }

                    // The button keeps its unanchored look until the anchor is confirmed. The
                    // online path changes it in Ancrer.onPostExecute and the offline path changes
                    // it just below.
                    ancrerImageView.setImageResource(R.drawable.ancrer);
                    appuyerTextView.setText(getString(R.string.Appuyez_pour_ancrer));
                    modifierAncrageTextView.setVisibility(View.GONE);

                    if (DOUtils.isOnline(activity)) {
                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                        // Sends the current fix, the boat id and the fond value. Prefs and UI are
                        // only updated once Ancrer gets a success response.
                        DOAppPreferences pref = new DOAppPreferences(activity);
                        Ancrer task = new Ancrer();
                        DOBoat boat = new DOBoat();
                        boat.setLatitude(activity.myLocation.getLatitude());
                        boat.setLongitude(activity.myLocation.getLongitude());
                        boat.setIdBateau(pref.getIdBateau());
                        boat.setIdFond(pref.getFond());
                        task.boat = boat;
                        task.startTask();
                    } else {
                        DOAppPreferences pref = new DOAppPreferences(activity);
                        // Offline anchoring stores the request under the ancrage_online keys, then
                        // marks the boat as anchored at the current fix and enables the alert
                        // controls, the same way Ancrer does on success.
                        pref.saveVariable("ancrage_online", "ok");
                        pref.saveVariable("ancrage_online_lat", activity.myLocation.getLatitude() + "");
                        pref.saveVariable("ancrage_online_long", activity.myLocation.getLongitude() + "");
                        pref.saveVariable("ancrage_online_id_bateau", pref.getIdBateau() + "");
                        pref.saveVariable("ancrage_online_id_fond", pref.getFond() + "");
                        pref.setAnchor(true);
                        mapBoxFragment.refreshAnchor();

                        ancrerImageView.setImageResource(R.drawable.ancrer_bleu);
                        appuyerTextView.setText(getString(R.string.Lever_l_ancre));
                        modifierAncrageTextView.setVisibility(View.VISIBLE);
                        pref.saveVariable("latitude_anchor", "" + activity.myLocation.getLatitude());
                        pref.saveVariable("longitude_anchor", "" + activity.myLocation.getLongitude());

                        derapageCheckBox.setEnabled(true);
                        emmelageCheckBox.setEnabled(true);
                        collisionCheckBox.setEnabled(true);
                        derapageSeekBar.setEnabled(true);
                        collisionSeekBar.setEnabled(true);
                        emailCheckBox.setEnabled(true);
                        smsCheckBox.setEnabled(true);

                        // Rebuilt from the strings just stored rather than from myLocation, so
                        // initLocation matches the prefs exactly.
                        initLocation = new Location("locationInit");
                        initLocation.setLatitude(Double.parseDouble(pref.getVariable("latitude_anchor")));
                        initLocation.setLongitude(Double.parseDouble(pref.getVariable("longitude_anchor")));
                        refreshPosition();
                    }
                }
            }
        });

        modifierAncrageTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the anchor positioning screen with the boat's fix and the stored anchor,
                // and passes this instance so that screen can reach ancrer or modifierAncrer.
                // Double.parseDouble throws if an anchor key is missing, and the handler also
                // reads activity.myLocation.
                double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));
                DOPositonnerAncrageFragment fragment = new DOPositonnerAncrageFragment();
                LatLng latlng = new LatLng();
                fragment.ancrageFragment = DOAncrageFragment.this;
                latlng.setLatitude(activity.myLocation.getLatitude());
                latlng.setLongitude(activity.myLocation.getLongitude());
                fragment.positionBateau = latlng;
                LatLng anchorLatLng = new LatLng();
                anchorLatLng.setLatitude(latitude);
                anchorLatLng.setLongitude(longitude);
                fragment.positionAncrage = anchorLatLng;
                activity.pushFragment(fragment, true);
            }
        });

        // Sets the button's first look from the stored anchor state, before the map or the alert
        // widgets are set up.
        if (pref.isAnchor()) {
            ancrerImageView.setImageResource(R.drawable.ancrer_bleu);
            appuyerTextView.setText(getString(R.string.Lever_l_ancre));
            modifierAncrageTextView.setVisibility(View.VISIBLE);

        } else {
            ancrerImageView.setImageResource(R.drawable.ancrer);
            appuyerTextView.setText(getString(R.string.Appuyez_pour_ancrer));
            modifierAncrageTextView.setVisibility(View.GONE);
        }

        mapView = getView().findViewById(R.id.mapView);
        // MapView has to receive the fragment's lifecycle calls. This one starts it, and the
        // overrides further down pass on the rest.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMap) {
                DOAncrageFragment.this.mapboxMap = mapboxMap;
                DOAncrageFragment.this.mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                // The maximum zoom is 21 when online and 19 when offline. This is chosen once,
                // when the map becomes ready.
                if (DOUtils.isOnline(activity))
                    DOAncrageFragment.this.mapboxMap.setMaxZoomPreference(21);
                else
                    mapboxMap.setMaxZoomPreference(19);
                // The style loads asynchronously, so the layer settings below run later than the
                // camera, marker and ring code at the end of onMapReady, which use the annotation
                // API.
                DOAncrageFragment.this.mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/sample-account/YOUR_STYLE_ID?fresh=true"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(Style style) {

                        // A missing satellite layer is skipped. When present, its raster is set to
                        // full opacity or to 0.01, depending on isSatellite.
                        Layer satellitePrincipal = style.getLayer("quamevik-satellite");

                        // Registers the four position_user bitmaps as style images, each under its
                        // drawable name.
                        Drawable mDrawable = getResources().getDrawable(R.drawable.position_user);
                        Bitmap mIcon = BitmapUtils.getBitmapFromDrawable(mDrawable);
                        style.addImage("position_user", mIcon, false);

                        mDrawable = getResources().getDrawable(R.drawable.position_user_orange);
                        mIcon = BitmapUtils.getBitmapFromDrawable(mDrawable);
                        style.addImage("position_user_orange", mIcon, false);

                        mDrawable = getResources().getDrawable(R.drawable.position_user_rouge);
                        mIcon = BitmapUtils.getBitmapFromDrawable(mDrawable);
                        style.addImage("position_user_rouge", mIcon, false);

                        mDrawable = getResources().getDrawable(R.drawable.position_user_vert);
                        mIcon = BitmapUtils.getBitmapFromDrawable(mDrawable);
                        style.addImage("position_user_vert", mIcon, false);

                        final DOAppPreferences pref = new DOAppPreferences(activity);

                        if (satellitePrincipal != null) {
                            if (pref.isSatellite()) {
                                satellitePrincipal.setProperties(PropertyFactory.rasterOpacity(((float) 1.0f)));
                            } else {
                                satellitePrincipal.setProperties(PropertyFactory.rasterOpacity(((float) 0.01f)));
                            }
                        }

                        // Layer ids are copied into a list first. Each group below is then found
                        // by a substring of the id, so one id can match more than one group.
                        ArrayList<String> list = new ArrayList<>();
                        for (Layer layer : style.getLayers()) {
                            list.add(layer.getId());
                        }

                        // Layer toggles follow one rule: a layer is shown when its pref (layer2 to
                        // layer9) exists and is not "ko". A missing key hides the layer, like
                        // "ko".
                        for (String string : list) {
                            if (string.contains("isobathes")) {
                                Layer isobathesLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (isobathesLayer != null) {
                                    if (pref.getVariable("layer2") != null && !pref.getVariable("layer2").equals("ko")) {
                                        isobathesLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.lineOpacity(1.0f));
                                    } else {
                                        isobathesLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.lineOpacity(0.0f));
                                    }
                                }
                            }
                        }

                        for (String string : list) {
                            if (string.contains("ports")) {
                                Layer portsLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (portsLayer != null) {
                                    if (pref.getVariable("layer3") != null && !pref.getVariable("layer3").equals("ko")) {
                                        portsLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.iconOpacity(1.0f));
                                    } else {
                                        portsLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.iconOpacity(0.0f));
                                    }
                                }
                            }
                        }

                        for (String string : list) {
                            if (string.contains("plongee")) {
                                Layer plongeeLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (plongeeLayer != null) {
                                    if (pref.getVariable("layer4") != null && !pref.getVariable("layer4").equals("ko")) {
                                        plongeeLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.iconOpacity(1.0f));
                                    } else {
                                        plongeeLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.iconOpacity(0.0f));
                                    }
                                }
                            }
                        }

                        // These properties are set whatever kind of layer matches, so one call
                        // sets text, line, icon and fill opacity together.
                        for (String string : list) {
                            if (string.contains("reglementation") || string.contains("reglmentation") || string.contains("points-interet-premier-8e64")) {
                                Layer reglementationLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (reglementationLayer != null) {
                                    if (pref.getVariable("layer5") != null && !pref.getVariable("layer5").equals("ko")) {
                                        reglementationLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.lineOpacity(1.0f), PropertyFactory.iconOpacity(1.0f), PropertyFactory.fillOpacity(1.0f));
                                    } else {
                                        reglementationLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.lineOpacity(0.0f), PropertyFactory.iconOpacity(0.0f), PropertyFactory.fillOpacity(0.0f));
                                    }
                                }
                            }
                        }
                        // The points-interet loop runs after the reglementation loop. An id
                        // containing points-interet-premier-8e64 matches both, so its text and
                        // icon opacity end up following layer6, while its line and fill opacity
                        // keep the layer5 values.
                        for (String string : list) {
                            if (string.contains("points-interet")) {
                                Layer interetLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (interetLayer != null) {
                                    if (pref.getVariable("layer6") != null && !pref.getVariable("layer6").equals("ko")) {
                                        interetLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.iconOpacity(1.0f));
                                    } else {
                                        interetLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.iconOpacity(0.0f));
                                    }
                                }
                            }
                        }

                        for (String string : list) {
                            if (string.contains("biocenoses")) {
                                Layer biocenosesLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (biocenosesLayer != null) {
                                    if (pref.getVariable("layer8") != null && !pref.getVariable("layer8").equals("ko")) {
                                        biocenosesLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.fillOpacity(1.0f));
                                    } else {
                                        biocenosesLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.fillOpacity(0.0f));
                                    }
                                }
                            }
                        }

                        for (String string : list) {
                            if (string.contains("photos-")) {
                                Layer photosLayer = DOAncrageFragment.this.mapboxMap.getStyle().getLayer(string);
                                if (photosLayer != null) {
                                    if (pref.getVariable("layer9") != null && !pref.getVariable("layer9").equals("ko")) {
                                        photosLayer.setProperties(PropertyFactory.textOpacity(((float) 1.0f)), PropertyFactory.iconOpacity(1.0f));
                                    } else {
                                        photosLayer.setProperties(PropertyFactory.textOpacity(((float) 0.0f)), PropertyFactory.iconOpacity(0.0f));
                                    }
                                }
                            }
                        }
                    }
                });

                // With a fix, the camera is centred on the boat at zoomMap and the markers are
                // drawn. Without one, the map opens at its default position with no boat marker.
                if (activity.myLocation != null) {
                    System.out.println("LOGDEV ZOOM " + zoomMap);
                    CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).zoom(zoomMap).build();

                    DOAncrageFragment.this.mapboxMap.setCameraPosition(position);
                    refreshPosition();
                }

                // Redraws the saved rings around the stored anchor when the screen reopens. They
                // are drawn only if the alert is on and the boat is anchored.
                if (pref.isDerapage() && pref.isAnchor()) {
                    double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                    double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));
                    drawCircleDerapage(DOAncrageFragment.this.mapboxMap, new LatLng(latitude, longitude), Color.RED, pref.getDistanceDerapage());
                }

                if (pref.isCollision() && pref.isAnchor()) {
                    double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                    double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));
                    drawCircleCollision(DOAncrageFragment.this.mapboxMap, new LatLng(latitude, longitude), Color.BLUE, pref.getDistanceCollision());
                }
            }
        });
        // While a finger drags on the map, the ScrollView is told not to steal the gesture, and it
        // gets it back on up or cancel. Every event is then passed to the map.
        mapView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                int action = event.getAction();
                switch (action) {
                    case MotionEvent.ACTION_UP:
                        // Allow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        // Disallow ScrollView to intercept touch events.
                        scrollView.requestDisallowInterceptTouchEvent(true);
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        scrollView.requestDisallowInterceptTouchEvent(false);
                        break;
                }

                // Handle MapView's touch events.
                return mapView.onTouchEvent(event);
            }
        });

        final TextView libelle1TextView = getView().findViewById(R.id.libelle1TextView);
        libelle1TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        final TextView libelle2TextView = getView().findViewById(R.id.libelle2TextView);
        libelle2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        final TextView libelle3TextView = getView().findViewById(R.id.libelle3TextView);
        libelle3TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        final TextView libelle4TextView = getView().findViewById(R.id.libelle4TextView);
        libelle4TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        derapageCheckBox = getView().findViewById(R.id.derapageCheckBox);
        derapageCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        collisionValueTextView = getView().findViewById(R.id.collisionValueTextView);
        collisionValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        emmelageCheckBox = getView().findViewById(R.id.emmelageCheckBox);
        emmelageCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        collisionCheckBox = getView().findViewById(R.id.collisionCheckBox);
        collisionCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        derapageValueTextView = getView().findViewById(R.id.derapageValueTextView);
        derapageValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Distances run from 0 to 300 metres. The value is both the radius drawn and the distance
        // stored.
        derapageSeekBar = getView().findViewById(R.id.derapageSeekBar);
        derapageSeekBar.setMax(300);
        derapageValueTextView.setText("0m");

        collisionSeekBar = getView().findViewById(R.id.collisionSeekBar);
        collisionSeekBar.setMax(300);
        collisionValueTextView.setText("0m");

        emailCheckBox = getView().findViewById(R.id.emailCheckBox);
        emailCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        smsCheckBox = getView().findViewById(R.id.smsCheckBox);
        smsCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView alarmeTextView = getView().findViewById(R.id.alarmeTextView);
        alarmeTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // Without an anchor, the alert controls are disabled and both bars are posted back to 0.
        // Each posted runnable then clears startLoad.
        if (!pref.isAnchor()) {
            derapageCheckBox.setEnabled(false);
            emmelageCheckBox.setEnabled(false);
            collisionCheckBox.setEnabled(false);
            derapageSeekBar.setEnabled(false);
            collisionSeekBar.setEnabled(false);
            emailCheckBox.setEnabled(false);
            smsCheckBox.setEnabled(false);
            derapageSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    derapageSeekBar.setProgress(0);
                    startLoad = false;
                }
            });
            collisionSeekBar.post(new Runnable() {
                @Override
                public void run() {
                    collisionSeekBar.setProgress(0);
                    startLoad = false;
                }
            });
        } else {
            // With an anchor, the checkboxes and labels are restored from prefs right away. Their
            // listeners are only attached further down, so these setChecked calls do not fire
            // them. The bar values are posted.
            if (pref.isDerapage()) {
                derapageCheckBox.setChecked(true);
                derapageSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        derapageSeekBar.setProgress(pref.getDistanceDerapage());
                        startLoad = false;
                    }
                });
                derapageValueTextView.setText(pref.getDistanceDerapage() + "m");
            } else {
                derapageCheckBox.setChecked(false);
                derapageSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        derapageSeekBar.setProgress(0);
                        startLoad = false;
                    }
                });
            }

            if (pref.isCollision()) {
                collisionCheckBox.setChecked(true);
                collisionSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        collisionSeekBar.setProgress(pref.getDistanceCollision());
                        startLoad = false;
                    }
                });
                collisionValueTextView.setText(pref.getDistanceCollision() + "m");
            } else {
                collisionCheckBox.setChecked(false);
                collisionSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        collisionSeekBar.setProgress(0);
                        startLoad = false;
                    }
                });
            }

            if (pref.isEmmelage()) {
                emmelageCheckBox.setChecked(true);
            } else {
                emmelageCheckBox.setChecked(false);
            }
        }

        // While the user drags, this redraws the derapage ring on each change, and
        // onStopTrackingTouch stores the final value and sends it.
        derapageSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (startLoad)
                    return;

                // Set for the whole drag by the user and cleared only 2000 ms after
                // onStopTrackingTouch.
                if (fromUser)
                    activity.verrouDerapageAlerte = true;

                final DOAppPreferences pref = new DOAppPreferences(activity);
                // Moving the bar while the box is unchecked turns the alert on. setChecked(true)
                // runs the checkbox listener at once, and that listener sets the bar to 50, stores
                // 50 and starts an update task of its own. The bar is then put back to the value
                // touched, which is stored and sent.
                if (!derapageCheckBox.isChecked()) {
                    pref.setDerapage(true);
                    derapageCheckBox.setChecked(true);
                    seekBar.setProgress(progress);
                    pref.setDistanceDerapage(seekBar.getProgress());

                    final UpdateDerapageDistance task = new UpdateDerapageDistance();
                    task.startTask();
                }

                // Clears the old ring before drawing the new one, because drawCircleDerapage
                // overwrites derapagePolyline.
                if (derapagePolyline != null) {
                    mapboxMap.removePolyline(derapagePolyline);
                    derapagePolyline = null;
                }

                // Reaching 0 unchecks the box, and the checkbox listener turns the alert off
                // through stopDerapage.
                if (progress == 0) {
                    System.out.println("STOP DERAPAGE 2");
                    derapageCheckBox.setChecked(false);
                }

                derapageValueTextView.setText(progress + "m");

                // The ring is centred on the stored anchor with the current progress as its
                // radius. Example: progress 120 draws a ring 120 m from the anchor.
                if (mapboxMap != null) {
                    double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                    double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));
                    drawCircleDerapage(mapboxMap, new LatLng(latitude, longitude), Color.RED, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (startLoad)
                    return;

                // The alert timestamp is cleared, then the distance is saved before the update
                // task starts, the same order used elsewhere in this class.
                DOAppPreferences pref = new DOAppPreferences(activity);
                pref.saveVariable("alarm_derapage_timestamp", null);
                pref.setDistanceDerapage(seekBar.getProgress());

                final UpdateDerapageDistance task = new UpdateDerapageDistance();
                task.startTask();

                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        activity.verrouDerapageAlerte = false;
                    }
                }, 2000);
            }
        });

        // Checking the box without touching the bar starts the alert at 50 m. setProgress(50) runs
        // the bar listener, which sees the box already checked, writes "50m" and draws a 50 m
        // ring.
        derapageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                final DOAppPreferences pref = new DOAppPreferences(activity);
                if (startLoad)
                    return;

                if (derapageCheckBox.isChecked()) {
                    derapageSeekBar.setProgress(50);
                    pref.setDerapage(true);
                    pref.setDistanceDerapage(50);
                    final UpdateDerapageDistance task = new UpdateDerapageDistance();
                    task.startTask();
                } else {
                    System.out.println("STOP DERAPAGE 1");
                    stopDerapage();
                }
            }
        });

        // Same flow as the derapage bar, with two differences: this one clears
        // alarm_collision_timestamp on every change, and it does not set the activity's lock flag.
        collisionSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (startLoad)
                    return;

                DOAppPreferences pref = new DOAppPreferences(activity);
                if (!collisionCheckBox.isChecked()) {
                    pref.setCollision(true);
                    collisionCheckBox.setChecked(true);
                    seekBar.setProgress(progress);
                    pref.setDistanceCollision(seekBar.getProgress());

                    final UpdateCollisionDistance task = new UpdateCollisionDistance();
                    task.startTask();
                }

                if (collisionPolyline != null) {
                    mapboxMap.removePolyline(collisionPolyline);
                    collisionPolyline = null;
                }

                // Cleared on each change of the bar, not only when the drag ends.
                pref.saveVariable("alarm_collision_timestamp", null);

                if (progress == 0)
                    collisionCheckBox.setChecked(false);

                collisionValueTextView.setText(progress + "m");

                if (mapboxMap != null) {
                    double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                    double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));


                    drawCircleCollision(mapboxMap, new LatLng(latitude, longitude), Color.BLUE, progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (startLoad)
                    return;

                DOAppPreferences pref = new DOAppPreferences(activity);
                // Saves the final distance, then sends it.
                pref.setDistanceCollision(seekBar.getProgress());

                final UpdateCollisionDistance task = new UpdateCollisionDistance();
                task.startTask();
            }
        });

        // Checking starts the alert at 50 m, and unchecking turns it off through stopCollision, in
        // the same way as the derapage box.
        collisionCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DOAppPreferences pref = new DOAppPreferences(activity);

                if (startLoad)
                    return;

                if (collisionCheckBox.isChecked()) {
                    collisionSeekBar.setProgress(50);
                    pref.setCollision(true);
                    pref.setDistanceCollision(50);
                    UpdateCollisionDistance task = new UpdateCollisionDistance();
                    task.startTask();
                } else {
                    System.out.println("STOP DERAPAGE 1");
                    stopCollision();
                }
            }
        });

        // The emmelage alert has no distance. Each toggle stores the flag and sends it as
        // isActive. Turning it off also removes the anchor-to-boat line that refreshPosition draws
        // while the flag is on.
        emmelageCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                DOAppPreferences pref = new DOAppPreferences(activity);
                if (startLoad)
                    return;

                if (emmelageCheckBox.isChecked()) {
                    pref.setEmmelage(true);
                    UpdateEmmelageActive task = new UpdateEmmelageActive();
                    task.isActive = true;
                    task.startTask();
                } else {
                    pref.setEmmelage(false);

                    UpdateEmmelageActive task = new UpdateEmmelageActive();
                    task.isActive = false;
                    task.startTask();


                    if (emmelageTraitPolyline != null) {
                        mapboxMap.removePolyline(emmelageTraitPolyline);
                        emmelageTraitPolyline = null;
                    }
                }
            }
        });

        // Fetches the email and SMS alert settings. Its onPostExecute ticks the two boxes and only
        // then attaches their listeners.
        GetTypeAlerte task = new GetTypeAlerte();
        task.startTask();

        // When DOMainActivity.ISABO is false, the map and the three alert sections are hidden. The
        // listeners above are still attached.
        if (!DOMainActivity.ISABO) {
            mapView.setVisibility(View.GONE);
            LinearLayout derapageLayout = getView().findViewById(R.id.derapageLayout);
            derapageLayout.setVisibility(View.GONE);

            LinearLayout collisionLayout = getView().findViewById(R.id.collisionLayout);
            collisionLayout.setVisibility(View.GONE);

            LinearLayout emailSmsLayout = getView().findViewById(R.id.emailSmsLayout);
            emailSmsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Anchors at a location given by the caller instead of the current fix. It takes the same
     * online Ancrer path as the button, with no check that the device is online.
     */
    public void ancrer(Location remoteLocation) {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DOAppPreferences pref = new DOAppPreferences(activity);
        Ancrer task = new Ancrer();
        DOBoat boat = new DOBoat();
        boat.setLatitude(remoteLocation.getLatitude());
        boat.setLongitude(remoteLocation.getLongitude());
        boat.setIdBateau(pref.getIdBateau());
        boat.setIdFond(pref.getFond());
        task.boat = boat;
        task.startTask();
    }

    /**
     * Moves an existing anchor through UpdateAncrer. That task's success handler rewrites the
     * stored coordinates and redraws the rings around the new point.
     */
    public void modifierAncrer(Location remoteLocation) {
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        DOAppPreferences pref = new DOAppPreferences(activity);
        UpdateAncrer task = new UpdateAncrer();
        DOBoat boat = new DOBoat();
        boat.setLatitude(remoteLocation.getLatitude());
        boat.setLongitude(remoteLocation.getLongitude());
        boat.setIdBateau(pref.getIdBateau());
        boat.setIdFond(pref.getFond());
        task.boat = boat;
        task.startTask();
    }

    /**
     * Turns the collision alert off. startLoad is set first so the bar reset does not run the bar
     * listener, and the posted runnable clears it after setting progress to 0. The prefs are set
     * to zero before the update is sent, and both collision lines are removed.
     */
    public void stopCollision() {
        startLoad = true;
        final DOAppPreferences pref = new DOAppPreferences(activity);
        pref.setDistanceCollision(0);
        pref.setCollision(false);
        collisionSeekBar.post(new Runnable() {
            @Override
            public void run() {
                collisionSeekBar.setProgress(0);
                startLoad = false;

            }
        });
        collisionValueTextView.setText("0m");
        pref.saveVariable("alarm_collision_timestamp", null);


        final UpdateCollisionDistance task = new UpdateCollisionDistance();
        task.startTask();

        if (collisionTraitPolyline != null) {
            mapboxMap.removePolyline(collisionTraitPolyline);
            collisionTraitPolyline = null;
        }

        if (collisionPolyline != null) {
            mapboxMap.removePolyline(collisionPolyline);
            collisionPolyline = null;
        }
    }

    /**
     * Turns the derapage alert off the same way stopCollision does: it mutes the listeners, posts
     * the bar reset, clears the timestamp, sends the update and removes the ring and the line to
     * the boat.
     */
    public void stopDerapage() {
        startLoad = true;
        final DOAppPreferences pref = new DOAppPreferences(activity);
        pref.setDistanceDerapage(0);
        pref.setDerapage(false);
        derapageSeekBar.post(new Runnable() {
            @Override
            public void run() {
                derapageSeekBar.setProgress(0);
                startLoad = false;
            }
        });
        derapageValueTextView.setText("0m");
        pref.saveVariable("alarm_derapage_timestamp", null);

        final UpdateDerapageDistance task = new UpdateDerapageDistance();
        task.startTask();

        if (derapageTraitPolyline != null) {
            mapboxMap.removePolyline(derapageTraitPolyline);
            derapageTraitPolyline = null;
        }
        if (derapagePolyline != null) {
            mapboxMap.removePolyline(derapagePolyline);
            derapagePolyline = null;
        }
    }

    /**
     * Redraws the boat marker and every anchor-related line from the prefs and the current fix.
     * Each line is created or updated while its flag is on, and removed once the flag is off.
     */
    public void refreshPosition() {
        // Does nothing until the map is ready and a fix is known; onMapReady and the anchoring
        // paths call it again later. Nor once the fragment is detached, since getResources() then
        // throws.
        if (mapboxMap != null && mapView != null && activity.myLocation != null && isAdded()) {
            DOAppPreferences pref = new DOAppPreferences(activity);

            // The boat icon depends on the boat type and the anchor state. Unanchored uses the
            // plain drawable. Anchored uses the fond value: 1 picks _red, 2 or 5 _orange, 3
            // _green, 4 or 0 the plain one. Example: type 3, anchored, fond 5 gives
            // bateau_3_orange.
            Bitmap mBitmap = null;
            // With no access_token stored, bateau_7 is used whatever the type or anchor state.
            if (pref.getVariable("access_token") == null)
                mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
            else if (pref.getTypeBateau() == 1) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                }
            } else if (pref.getTypeBateau() == 2) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                }
            } else if (pref.getTypeBateau() == 3) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                }
            } else if (pref.getTypeBateau() == 4) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                }
            } else if (pref.getTypeBateau() == 5) {
                // Type 5 uses the position_user drawables, with the rouge, orange and vert
                // suffixes in place of red, orange and green.
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                else {
                    if (pref.getFond() == 1) {
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
                    } else if ((pref.getFond() == 2) || (pref.getFond() == 5)) {
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);
                    } else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                }
            } else if (pref.getTypeBateau() == 6) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                }
            } else if (pref.getTypeBateau() == 7) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                }
            } else if (pref.getTypeBateau() == 8) {
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                }
            } else {
                // Any type outside 1 to 8 uses the bateau_7 set.
                if (!pref.isAnchor())
                    mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                else {
                    if (pref.getFond() == 1)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                    else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                    else if (pref.getFond() == 3)
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        mBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                }
            }

            Bitmap bm = mBitmap;
            // The icon is turned by the fix's bearing, truncated to whole degrees. The icon is
            // then built from an ARGB_8888 copy, which keeps it apart from bm when bm is recycled
            // at the end of the method.
            bm = DOUtils.rotateBitmapDegrees(bm, (int) activity.myLocation.getBearing());
            Icon icon = IconFactory.getInstance(activity).fromBitmap(bm.copy(Bitmap.Config.ARGB_8888, false));

            if (pref.isAnchor()) {

                // Starts from the grey anchor icon. The fond checks below replace it using the
                // same value-to-colour mapping as the boat.
                Bitmap anchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_gris);

                if (pref.getFond() == 1)
                    anchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_rouge);
                else if ((pref.getFond() == 2) || (pref.getFond() == 5))
                    anchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_orange);
                else if (pref.getFond() == 3)
                    anchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_vert);
                else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                    anchorBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_gris);

                final Icon anchorIcon = IconFactory.getInstance(activity).fromBitmap(anchorBitmap);

                double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));

                // Two points, from the stored anchor to the current fix. An existing line has its
                // points replaced instead of being added again.
                ArrayList<LatLng> ancrageCoords = new ArrayList<>();
                ancrageCoords.add(new LatLng(latitude, longitude));
                ancrageCoords.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

                if (mapboxMap != null) {
                    if (ancrageTraitPolyline != null)
                        ancrageTraitPolyline.setPoints(ancrageCoords);
                    else {
                        PolylineOptions ancrageTraitPolylineOptions = new PolylineOptions().addAll(ancrageCoords).color(Color.rgb(255, 125, 0)).width(2);
                        mapboxMap.addPolyline(ancrageTraitPolylineOptions);
                        ancrageTraitPolyline = ancrageTraitPolylineOptions.getPolyline();
                    }
                }

                // An existing anchor marker is recoloured and moved in place. The snippet set on a
                // new marker names the picto chosen for the fond value.
                if (anchorMarker != null) {
                    anchorMarker.setIcon(anchorIcon);
                    anchorMarker.setPosition(new LatLng(latitude, longitude));
                    mapboxMap.updateMarker(anchorMarker);
                } else {

                    if (pref.getFond() == 1) {
                        anchorMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(anchorIcon).setSnippet("ancrage_picto_rouge");
                    } else if ((pref.getFond() == 2) || (pref.getFond() == 5)) {
                        anchorMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(anchorIcon).setSnippet("ancrage_picto_orange");
                    } else if (pref.getFond() == 3)
                        anchorMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(anchorIcon).setSnippet("ancrage_picto_vert");
                    else if ((pref.getFond() == 4) || (pref.getFond() == 0))
                        anchorMarkerOptions = new MarkerOptions().position(new LatLng(latitude, longitude)).icon(anchorIcon).setSnippet("ancrage_picto_gris");

                    anchorMarker = mapboxMap.addMarker(anchorMarkerOptions);
                }
            } else {
                if (anchorMarker != null) {
                    mapboxMap.removeMarker(anchorMarker);
                    anchorMarker = null;
                }
                if (mapboxMap != null && ancrageTraitPolyline != null) {
                    mapboxMap.removePolyline(ancrageTraitPolyline);
                    ancrageTraitPolyline = null;
                }
            }


            // While the alert is on, its line from the anchor to the boat is kept current, with
            // the same two points as the anchor line.
            if (pref.isDerapage()) {

                double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));

                ArrayList<LatLng> derapageTraitCoords = new ArrayList<>();
                derapageTraitCoords.add(new LatLng(latitude, longitude));
                derapageTraitCoords.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

                if (mapboxMap != null) {
                    if (derapageTraitPolyline != null)
                        derapageTraitPolyline.setPoints(derapageTraitCoords);
                    else {
                        PolylineOptions derapageTraitPolylineOptions = new PolylineOptions().addAll(derapageTraitCoords).color(Color.rgb(255, 125, 0)).width(2);
                        mapboxMap.addPolyline(derapageTraitPolylineOptions);
                        derapageTraitPolyline = derapageTraitPolylineOptions.getPolyline();
                    }
                }

            } else {
                if (mapboxMap != null && derapageTraitPolyline != null)
                    mapboxMap.removePolyline(derapageTraitPolyline);
            }


            if (pref.isCollision()) {
                double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));

                ArrayList<LatLng> collisionTraitCoords = new ArrayList<>();
                collisionTraitCoords.add(new LatLng(latitude, longitude));
                collisionTraitCoords.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

                if (mapboxMap != null) {
                    if (collisionTraitPolyline != null)
                        collisionTraitPolyline.setPoints(collisionTraitCoords);
                    else {
                        PolylineOptions collisionTraitPolylineOptions = new PolylineOptions().addAll(collisionTraitCoords).color(Color.rgb(255, 125, 0)).width(2);
                        mapboxMap.addPolyline(collisionTraitPolylineOptions);
                        collisionTraitPolyline = collisionTraitPolylineOptions.getPolyline();
                    }
                }
            } else {
                if (mapboxMap != null && collisionTraitPolyline != null)
                    mapboxMap.removePolyline(collisionTraitPolyline);
            }


            // Unlike the derapage and collision lines, the emmelage line's field is set back to
            // null when it is removed, so the next call adds a fresh line.
            if (pref.isEmmelage()) {
                double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));

                ArrayList<LatLng> emmelageTraitCoords = new ArrayList<>();
                emmelageTraitCoords.add(new LatLng(latitude, longitude));
                emmelageTraitCoords.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

                if (mapboxMap != null) {
                    if (emmelageTraitPolyline != null)
                        emmelageTraitPolyline.setPoints(emmelageTraitCoords);
                    else {
                        PolylineOptions emmelageTraitPolylineOptions = new PolylineOptions().addAll(emmelageTraitCoords).color(Color.rgb(255, 125, 0)).width(2);
                        mapboxMap.addPolyline(emmelageTraitPolylineOptions);
                        emmelageTraitPolyline = emmelageTraitPolylineOptions.getPolyline();
                    }
                }
            } else {
                if (mapboxMap != null && emmelageTraitPolyline != null) {
                    mapboxMap.removePolyline(emmelageTraitPolyline);
                    emmelageTraitPolyline = null;
                }
            }

            // The boat marker is added on the first call and only moved and updated after that.
            if (myMarker != null && userMarker != null) {
                userMarker.setIcon(icon);
                userMarker.setPosition(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
                mapboxMap.updateMarker(userMarker);
            } else {
                myMarker = new MarkerOptions().position(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).icon(icon).setSnippet("me");
                userMarker = mapboxMap.addMarker(myMarker);
            }
            // bm is recycled here. The marker keeps the copy made when the icon was created.
            bm.recycle();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // MapView keeps its own camera and state in the same bundle.
        mapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Undoes the registration made in initViews.
        activity.ancrageFragment = null;
    }

    // MAPBOX

    @Override
    public void onStart() {
        super.onStart();
        // These overrides pass each fragment lifecycle step on to the MapView, which needs them to
        // start, pause and release its rendering.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // The map is destroyed together with the view, not in onDestroy, because the MapView
        // belongs to this view.
        mapView.onDestroy();
    }


    /**
     * Adds a closed ring of the given radius in metres around center, with a line width of 2. It
     * keeps only the newest ring in derapagePolyline, so callers remove the previous one first.
     */
    public void drawCircleDerapage(MapboxMap map, LatLng center, int strokeColor, double radius) {
        PolylineOptions options = new PolylineOptions();

        options.color(strokeColor);
        options.width(2);

        options.addAll(getCirclePoints(center, radius));
        map.addPolyline(options);

        derapagePolyline = options.getPolyline();

    }

    /**
     * Same as drawCircleDerapage, but the ring goes into collisionPolyline.
     */
    public void drawCircleCollision(MapboxMap map, LatLng center, int strokeColor, double radius) {
        PolylineOptions options = new PolylineOptions();

        options.color(strokeColor);
        options.width(2);

        options.addAll(getCirclePoints(center, radius));
        map.addPolyline(options);

        collisionPolyline = options.getPolyline();

    }


    /**
     * Returns 361 points: one for each whole degree of bearing from 0 (north) to 359, plus a copy
     * of the first point to close the ring. A radius of 0 gives 361 copies of the center.
     */
    private static ArrayList<LatLng> getCirclePoints(LatLng center, double radius) {
        int degreesBetweenPoints = 1; // angular step between points
        int numberOfPoints = (int) Math.floor(360);

        // Turns metres into an angle on a sphere of radius 6371000 m. Example: 50 m gives 50 /
        // 6371000, about 7.85e-6 radians.
        double distRadians = radius / 6371000.0; // earth radius in meters
        double centerLatRadians = center.getLatitude() * Math.PI / 180;
        double centerLonRadians = center.getLongitude() * Math.PI / 180;

        ArrayList<LatLng> polygons = new ArrayList<LatLng>(); // array to hold all the points
        for (int index = 0; index < numberOfPoints; index++) {
            double degrees = index * degreesBetweenPoints;
            double degreeRadians = degrees * Math.PI / 180;
            // Destination point from center along a bearing, using the spherical formulas. At
            // bearing 0 the atan2 term is 0 and the latitude rises by the full angle. Example: 50
            // m gives about 0.00045 degrees north with the longitude unchanged.
            double pointLatRadians = Math.asin(Math.sin(centerLatRadians) * Math.cos(distRadians) + Math.cos(centerLatRadians) * Math.sin(distRadians) * Math.cos(degreeRadians));
            double pointLonRadians = centerLonRadians + Math.atan2(Math.sin(degreeRadians) * Math.sin(distRadians) * Math.cos(centerLatRadians),
                    Math.cos(distRadians) - Math.sin(centerLatRadians) * Math.sin(pointLatRadians));
            double pointLat = pointLatRadians * 180 / Math.PI;
            double pointLon = pointLonRadians * 180 / Math.PI;
            LatLng point = new LatLng(pointLat, pointLon);
            polygons.add(point);
        }
        // add first point to last to close circle
        polygons.add(polygons.get(0));
        return polygons;
    }

    /**
     * Sends an anchor request. On success it stores the anchor at the boat's coordinates and
     * switches the screen to anchored. On failure only the overlay is hidden and the screen stays
     * unanchored.
     */
    public class Ancrer extends DOAsyncTask {

        public DOBoat boat;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.ancrer(boat, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux != null && resultFlux.isSuccess()) {
                DOAppPreferences pref = new DOAppPreferences(activity);
                // Unlike the offline path, this one marks the anchor as sent by storing
                // send_anchor as "ok".
                pref.saveVariable("send_anchor", "ok");
                pref.setAnchor(true);
                mapBoxFragment.refreshAnchor();
                ancrerImageView.setImageResource(R.drawable.ancrer_bleu);
                appuyerTextView.setText(activity.getString(R.string.Lever_l_ancre));
                modifierAncrageTextView.setVisibility(View.VISIBLE);
                pref.saveVariable("latitude_anchor", "" + boat.getLatitude());
                pref.saveVariable("longitude_anchor", "" + boat.getLongitude());

                derapageCheckBox.setEnabled(true);
                emmelageCheckBox.setEnabled(true);
                collisionCheckBox.setEnabled(true);
                derapageSeekBar.setEnabled(true);
                collisionSeekBar.setEnabled(true);
                emailCheckBox.setEnabled(true);
                smsCheckBox.setEnabled(true);

                initLocation = new Location("locationInit");
                initLocation.setLatitude(Double.parseDouble(pref.getVariable("latitude_anchor")));
                initLocation.setLongitude(Double.parseDouble(pref.getVariable("longitude_anchor")));
                refreshPosition();
            }
        }
    }

    /**
     * Moves the anchor on the server. On success it updates the same state as Ancrer except
     * send_anchor, and redraws the active rings at the new point.
     */
    public class UpdateAncrer extends DOAsyncTask {

        public DOBoat boat;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.modifierAncrer(boat, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux != null && resultFlux.isSuccess()) {
                DOAppPreferences pref = new DOAppPreferences(activity);
                pref.setAnchor(true);
                mapBoxFragment.refreshAnchor();
                ancrerImageView.setImageResource(R.drawable.ancrer_bleu);
                appuyerTextView.setText(activity.getString(R.string.Lever_l_ancre));
                modifierAncrageTextView.setVisibility(View.VISIBLE);
                pref.saveVariable("latitude_anchor", "" + boat.getLatitude());
                pref.saveVariable("longitude_anchor", "" + boat.getLongitude());

                derapageCheckBox.setEnabled(true);
                emmelageCheckBox.setEnabled(true);
                collisionCheckBox.setEnabled(true);
                derapageSeekBar.setEnabled(true);
                collisionSeekBar.setEnabled(true);
                emailCheckBox.setEnabled(true);
                smsCheckBox.setEnabled(true);

                // The new coordinates are already saved, so this moves the anchor marker and the
                // anchor-to-boat lines to the new anchor.
                refreshPosition();

                initLocation = new Location("locationInit");
                initLocation.setLatitude(Double.parseDouble(pref.getVariable("latitude_anchor")));
                initLocation.setLongitude(Double.parseDouble(pref.getVariable("longitude_anchor")));

                // The ring is redrawn with the radius the bar shows now. The old ring is removed
                // first because drawCircleDerapage overwrites the field.
                if (derapageCheckBox.isChecked()) {
                    if (derapagePolyline != null) {
                        mapboxMap.removePolyline(derapagePolyline);
                        derapagePolyline = null;
                    }
                    double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                    double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));
                    drawCircleDerapage(mapboxMap, new LatLng(latitude, longitude), Color.RED, derapageSeekBar.getProgress());
                }
                if (collisionCheckBox.isChecked()) {
                    if (collisionPolyline != null) {
                        mapboxMap.removePolyline(collisionPolyline);
                        collisionPolyline = null;
                    }
                    double latitude = Double.parseDouble(pref.getVariable("latitude_anchor"));
                    double longitude = Double.parseDouble(pref.getVariable("longitude_anchor"));
                    drawCircleCollision(mapboxMap, new LatLng(latitude, longitude), Color.BLUE, collisionSeekBar.getProgress());
                }
            }
        }
    }

    /**
     * Sends an unanchor request. On success it resets everything, exactly as the offline branch of
     * the button does. On failure the screen stays anchored.
     */
    public class Desancrer extends DOAsyncTask {

        public DOBoat boat;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.desancrer(boat, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            activity.mainLoadingLayout.setVisibility(View.GONE);
            System.out.println("LOGDEVff desancrer");
            if (resultFlux != null && resultFlux.isSuccess()) {
                // Mutes the checkbox listeners so the unchecks below only change the widgets and
                // do not send stop or emmelage updates.
                startLoad = true;
                DOAppPreferences pref = new DOAppPreferences(activity);
                pref.setAnchor(false);
                mapBoxFragment.refreshAnchor();
                ancrerImageView.setImageResource(R.drawable.ancrer);
                appuyerTextView.setText(activity.getString(R.string.Appuyez_pour_ancrer));
                modifierAncrageTextView.setVisibility(View.GONE);
                derapageCheckBox.setChecked(false);
                collisionCheckBox.setChecked(false);
                emmelageCheckBox.setChecked(false);
                derapageSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        derapageSeekBar.setProgress(0);
                    }
                });
                collisionSeekBar.post(new Runnable() {
                    @Override
                    public void run() {
                        collisionSeekBar.setProgress(0);
                    }
                });
                derapageValueTextView.setText("0m");
                collisionValueTextView.setText("0m");
                pref.setDerapage(false);
                pref.setCollision(false);
                pref.setDistanceDerapage(0);
                pref.setDistanceCollision(0);
                pref.saveVariable("email_alerte", null);
                pref.saveVariable("email_isActive", null);
                pref.saveVariable("tel_alerte", null);
                pref.saveVariable("tel_isActive", null);
                pref.setEmmelage(false);
                smsCheckBox.setChecked(false);
                emailCheckBox.setChecked(false);
                if (derapageTraitPolyline != null) {
                    mapboxMap.removePolyline(derapageTraitPolyline);
                    derapageTraitPolyline = null;
                }
                if (derapagePolyline != null) {
                    mapboxMap.removePolyline(derapagePolyline);
                    derapagePolyline = null;
                }
                if (collisionTraitPolyline != null) {
                    mapboxMap.removePolyline(collisionTraitPolyline);
                    collisionTraitPolyline = null;
                }
                if (collisionPolyline != null) {
                    mapboxMap.removePolyline(collisionPolyline);
                    collisionPolyline = null;
                }
                if (anchorMarker != null) {
                    mapboxMap.removeMarker(anchorMarker);
                    anchorMarker = null;
                }
                if (emmelageTraitPolyline != null) {
                    mapboxMap.removePolyline(emmelageTraitPolyline);
                    emmelageTraitPolyline = null;
                }

                if (mapboxMap != null && ancrageTraitPolyline != null) {
                    mapboxMap.removePolyline(ancrageTraitPolyline);
                    ancrageTraitPolyline = null;
                }
                derapageCheckBox.setEnabled(false);
                emmelageCheckBox.setEnabled(false);
                collisionCheckBox.setEnabled(false);
                derapageSeekBar.setEnabled(false);
                collisionSeekBar.setEnabled(false);
                emailCheckBox.setEnabled(false);
                smsCheckBox.setEnabled(false);

                // The mute is lifted 2000 ms later, after the posted bar resets have run.
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        startLoad = false;
                    }
                }, 2000);
            }
        }
    }

    /**
     * Sends the derapage settings from the activity context. The response is only checked, so
     * success and failure leave the screen the same.
     */
    public class UpdateDerapageDistance extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.updateDerapageDistance(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (resultFlux != null && resultFlux.isSuccess()) {
            }
        }
    }

    public class UpdateCollisionDistance extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.updateCollisionDistance(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (resultFlux != null && resultFlux.isSuccess()) {
            }
        }
    }

    /**
     * Sends the emmelage state given by isActive. No UI follows the response.
     */
    public class UpdateEmmelageActive extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public boolean isActive;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.updateEntanglingActive(activity, isActive);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /**
     * Turns the email alert on or off for the address in email. On success it saves both values,
     * so GetTypeAlerte and the disable path can read them later.
     */
    public class SetMailAlerte extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public boolean isActive;
        public String email;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.setMailAlert(activity, isActive, email);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loading overlay is hidden whether or not the call succeeded. When turning the alert
            // on fails, the box is unchecked, and its listener then sends a disable request.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux != null && resultFlux.isSuccess()) {
                JSONObject json = null;
                try {
                    json = resultFlux.getResultDict().getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DOAppPreferences pref = new DOAppPreferences(activity);
                // The flag is saved as "1" or "0", the same strings GetTypeAlerte compares
                // against.
                pref.saveVariable("email_alerte", email);
                pref.saveVariable("email_isActive", isActive ? "1" : "0");

            } else if (isActive) {
                emailCheckBox.setChecked(false);
            }
        }
    }

    public class SetSmsAlerte extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public boolean isActive;
        public String tel;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.setSmsAlert(activity, isActive, tel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loading overlay is hidden whether or not the call succeeded. When turning the alert
            // on fails, the box is unchecked, and its listener then sends a disable request.
            activity.mainLoadingLayout.setVisibility(View.GONE);
            if (resultFlux != null && resultFlux.isSuccess()) {
                JSONObject json = null;
                try {
                    json = resultFlux.getResultDict().getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                DOAppPreferences pref = new DOAppPreferences(activity);
                pref.saveVariable("tel_alerte", tel);
                pref.saveVariable("tel_isActive", isActive ? "1" : "0");

            } else if (isActive) {
                smsCheckBox.setChecked(false);
            }
        }
    }


    /**
     * Loads the saved email and SMS alert settings into prefs, sets both boxes from them and then
     * attaches their listeners. This runs in onPostExecute whether or not the request succeeded.
     */
    public class GetTypeAlerte extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.getTypeAlert(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (resultFlux != null && resultFlux.isSuccess()) {
                JSONObject json = null;
                try {
                    json = resultFlux.getResultDict().getJSONObject("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (json != null) {
                    String smsAlert = null;
                    // Each field is read inside its own try, so a missing key leaves only that
                    // value null and the others are still read.
                    try {
                        smsAlert = json.getString("smsAlert");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String mailAlert = null;
                    try {
                        mailAlert = json.getString("mailAlert");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String phone = null;
                    try {
                        phone = json.getString("phone");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    String email = null;
                    try {
                        email = json.getString("email");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }


                    DOAppPreferences pref = new DOAppPreferences(activity);
                    // Only "0" and "1" are acted on. Any other value, or a missing one, leaves the
                    // stored email settings as they were.
                    if (mailAlert != null && mailAlert.equals("0")) {
                        pref.saveVariable("email_alerte", email);
                        pref.saveVariable("email_isActive", "0");
                    } else if (mailAlert != null && mailAlert.equals("1")) {
                        pref.saveVariable("email_alerte", email);
                        pref.saveVariable("email_isActive", "1");
                    }

                    if (smsAlert != null && smsAlert.equals("0")) {
                        pref.saveVariable("tel_alerte", phone);
                        pref.saveVariable("tel_isActive", "0");
                    } else if (smsAlert != null && smsAlert.equals("1")) {
                        pref.saveVariable("tel_alerte", phone);
                        pref.saveVariable("tel_isActive", "1");
                    }
                }
            }

            // Runs even when the request failed, so the boxes fall back to whatever the prefs
            // already hold.
            final DOAppPreferences pref = new DOAppPreferences(activity);

            if ((pref.getVariable("email_isActive") != null) && (pref.getVariable("email_isActive").equals("1"))) {
                emailCheckBox.setChecked(true);
            }

            // Attached after the box has been restored, so ticking it from prefs does not open the
            // dialog. After this point every change, by the user or by code, runs this listener.
            emailCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (emailCheckBox.isChecked()) {
                        // Checking the box opens a dialog that cannot be cancelled and asks for
                        // the address. Annuler unchecks the box again.
                        LinearLayout popupmailLayout = (LinearLayout) mInflater.inflate(R.layout.popup_mail, (ViewGroup) getView().findViewById(R.id.generalLayout), false);

                        final EditText emailEditText = popupmailLayout.findViewById(R.id.emailEditText);

                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String email = emailEditText.getText().toString();
                                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

                                        // An empty or badly formed address shows a message, and
                                        // its OK unchecks the box, which goes back through this
                                        // listener and sends a disable request.
                                        if (emailEditText.getText().toString().length() == 0 || !Patterns.EMAIL_ADDRESS.matcher(emailEditText.getText()).matches()) {
                                            new AlertDialog.Builder(activity).setMessage(getString(R.string.empty_email)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    emailCheckBox.setChecked(false);
                                                }
                                            }).show();
                                        } else {
                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                            SetMailAlerte task = new SetMailAlerte();
                                            task.isActive = true;
                                            task.email = emailEditText.getText().toString();
                                            task.startTask();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        emailCheckBox.setChecked(false);
                                    }
                                })
                                .setCancelable(false)
                                .setTitle(getString(R.string.Alerte_email))
                                .setMessage(getString(R.string.Alerte_email_message))
                                .create();
                        alertDialog.setView(popupmailLayout);
                        alertDialog.show();

                    } else {
                        // Unchecking sends a disable request with the stored address.
                        SetMailAlerte task = new SetMailAlerte();
                        task.isActive = false;
                        task.email = pref.getVariable("email_alerte");
                        task.startTask();
                    }
                }
            });

            if ((pref.getVariable("tel_isActive") != null) && (pref.getVariable("tel_isActive").equals("1"))) {
                smsCheckBox.setChecked(true);
            }

            // Mirrors the email listener for SMS, using Patterns.PHONE to check the number, and
            // the tel_alerte and tel_isActive keys.
            smsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (smsCheckBox.isChecked()) {
                        LinearLayout popupmailLayout = (LinearLayout) mInflater.inflate(R.layout.popup_sms, (ViewGroup) getView().findViewById(R.id.generalLayout), false);

                        final EditText telEditText = popupmailLayout.findViewById(R.id.telEditText);

                        AlertDialog alertDialog = new AlertDialog.Builder(activity)
                                .setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        String phone = telEditText.getText().toString();
                                        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                        imm.hideSoftInputFromWindow(telEditText.getWindowToken(), 0);

                                        if (telEditText.getText().toString().length() == 0 || !Patterns.PHONE.matcher(telEditText.getText()).matches()) {
                                            new AlertDialog.Builder(activity).setMessage(getString(R.string.empty_phone)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    smsCheckBox.setChecked(false);
                                                }
                                            }).show();
                                        } else {
                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                            SetSmsAlerte task = new SetSmsAlerte();
                                            task.isActive = true;
                                            task.tel = telEditText.getText().toString();
                                            task.startTask();
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        smsCheckBox.setChecked(false);
                                    }
                                })
                                .setCancelable(false)
                                .setTitle(getString(R.string.Alerte_sms))
                                .setMessage(getString(R.string.Alerte_sms_message) + "\n" + getString(R.string.guide_telephone))
                                .create();
                        alertDialog.setView(popupmailLayout);
                        alertDialog.show();

                    } else {
                        // Unchecking sends a disable request with the stored number.
                        SetSmsAlerte task = new SetSmsAlerte();
                        task.isActive = false;
                        task.tel = pref.getVariable("tel_alerte");
                        task.startTask();
                    }
                }
            });
        }
    }
}
