/*
 * Lets the user pick an anchor point on a map, either by panning the map under a fixed crosshair
 * or by moving a bearing slider (0–360°) and a distance slider (0–300 m) measured from
 * positionBateau. The two inputs are kept in step: map gestures call refreshSlider, which reads
 * the crosshair's map point and writes its distance and bearing onto the sliders, while slider
 * moves compute a point from the boat and move the camera there. The verrouMap, verrouDistance and
 * verrouCap flags stop each side from feeding back into the other. The host sets ancrageFragment
 * and positionBateau, and optionally positionAncrage, before the map loads. Confirming reads the
 * seabed type from the map features under the crosshair, stores it in preferences, and passes the
 * point to ancrageFragment when it lies within 300 m of the boat.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.JsonElement;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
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
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DOPositonnerAncrageFragment extends Fragment {

    /*** VARIABLES MAP ***/
    private MapView mapView;
    /**
     * Null until onMapReady runs. The slider listeners and the confirm button check for null;
     * refreshSlider and getIdFond do not, and rely on being called only after the map is ready.
     */
    private MapboxMap mapboxMap;
    /**
     * Stays null until the style has loaded. refreshSlider and the confirm button treat null as
     * "not ready yet" and return early.
     */
    private ImageView centerMesurerImageView;
    /**
     * Screen point used as the crosshair's target, offset 15 dp on each axis from the image's
     * top-left corner. It is recomputed before each use, so a layout change is picked up.
     */
    private PointF centerPoint;
    /**
     * Marker options for the device's own position. They are added once in onMapReady, and only
     * when the activity has a location.
     */
    private MarkerOptions myMarker = null;

    /*** OTHERS VARIABLES ***/
    private DOMainActivity activity;
    private LayoutInflater mInflater;
    private Location initLocation;
    private boolean startLoad;
    private TextView distanceValueTextView;
    /**
     * Receives the confirmed point. It is dereferenced without a check, so it must be set before
     * the user confirms.
     */
    public DOAncrageFragment ancrageFragment;
    /**
     * Existing anchor point, if any. When it is non-null, the camera opens on it and confirming
     * calls modifierAncrer instead of ancrer.
     */
    public LatLng positionAncrage;
    /**
     * Origin of every distance and bearing. The slider listeners, refreshSlider and the confirm
     * button read it without a null check, so it must be set before any of them run.
     */
    public LatLng positionBateau;
    /**
     * Held while a camera move or a slider write is in progress, so that refreshSlider returns
     * early instead of reading a half-updated state.
     */
    private boolean verrouMap;
    /**
     * Held while code sets the distance slider itself, so its listener returns early and does not
     * move the camera back.
     */
    private boolean verrouDistance;
    /**
     * Same role as verrouDistance, for the bearing slider.
     */
    private boolean verrouCap;
    private SeekBar distanceSeekBar;
    private SeekBar capSeekBar;
    private TextView capValueTextView;
    /**
     * Keeps the delayed refreshSlider call so that onDestroyView can cancel it.
     */
    private Handler handler;

    public DOPositonnerAncrageFragment() {
        // Required empty public constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is attached to any other activity.
        // Later code uses DOMainActivity members such as myLocation and back.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated without a parent. Its views are looked up later in initViews,
        // through getView().
        return inflater.inflate(R.layout.fragment_positionner_ancrage, null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInflater = LayoutInflater.from(activity);
        // initViews calls getView() throughout, and getView() only returns the layout once
        // onCreateView has returned.
        this.initViews(savedInstanceState);
    }

    /**
     * Sets up the fonts, the map and the sliders, and wires every listener. Work that needs the
     * map is deferred to onMapReady, and work that needs the style is deferred to onStyleLoaded.
     * The slider and confirm listeners are attached at once, so they can fire before the map is
     * ready.
     */
    private void initViews(final Bundle savedInstanceState) {
        // Read later inside onMapReady to choose the boat icon.
        DOAppPreferences pref = new DOAppPreferences(activity);

        /*** INITIALISATION DES CHAMPS ***/
        // fragmentTitleTextView
        TextView fragmentTitleTextView = (TextView) this.getView().findViewById(R.id.fragmentTitleTextView);
        fragmentTitleTextView.setTypeface(DOFonts.getBarlowBold(activity));

        // mapView
        mapView = (MapView) this.getView().findViewById(R.id.mapView);
        // mapView must receive onCreate before getMapAsync. The lifecycle forwards in onStart and
        // onResume also assume that mapView already exists by then.
        mapView.onCreate(savedInstanceState);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull final MapboxMap map) {
                mapboxMap = map;
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                // The maximum zoom is 21 when the device is online and 19 when it is not.
                if (DOUtils.isOnline(activity)) {
                    mapboxMap.setMaxZoomPreference(21);
                } else {
                    map.setMaxZoomPreference(19);
                }
                // The style callback configures layer visibility and wires the crosshair and the
                // close buttons. The camera move, the marker and the move listener below run
                // straight away, without waiting for the style.
                mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/sample-owner/sample-style-id?fresh=true"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Looked up before the images are added. It is null when the style has no
                        // such layer, and the opacity step is then skipped.
                        Layer layer = style.getLayer("quamevik-satellite");
                        // Registers the position icons by name on the style. The false flag marks
                        // them as non-SDF images.
                        style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
                        style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
                        style.addImage("position_user_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_orange)), false);
                        style.addImage("position_user_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_rouge)), false);
                        style.addImage("position_user_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_vert)), false);

                        DOAppPreferences preferences = new DOAppPreferences(activity);
                        if (layer != null) {
                            float opacity;
                            // With the satellite preference on, the raster is fully opaque. With
                            // it off, the raster is set to 0.01 opacity instead of being removed
                            // from the style.
                            if (preferences.isSatellite()) {
                                opacity = 1;
                                layer.setProperties(PropertyFactory.rasterOpacity(opacity));
                            } else {
                                opacity = 0.01f;
                                layer.setProperties(PropertyFactory.rasterOpacity(opacity));
                            }
                        }

                        // The ids are collected first, and each layer is then fetched again by id.
                        // Matching is by substring, so every layer whose id contains a keyword is
                        // affected, for example both "isobathes-line" and "isobathes-label".
                        ArrayList<String> allLayers = new ArrayList<String>();
                        for (Layer layer2 : style.getLayers()) {
                            allLayers.add(layer2.getId());
                        }

                        for (String layerId : allLayers) {
                            if (layerId.contains("isobathes")) {
                                Layer layer2 = mapboxMap.getStyle().getLayer(layerId);

                                if (layer2 != null) {
                                    // A preference value that is null or "ko" hides the group by
                                    // setting its opacity to 0. Any other value shows it at
                                    // opacity 1. For isobath layers, this covers both text and
                                    // lines.
                                    if (preferences.getVariable("layer2") == null
                                            || preferences.getVariable("layer2").equals("ko")) {
                                        layer2.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.lineOpacity(0f));
                                    } else {
                                        layer2.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.lineOpacity(1f));
                                    }
                                }
                            }
                        }

                        // Port layers follow the layer3 preference, for text and icons.
                        for (String layerId : allLayers) {
                            if (layerId.contains("ports")) {
                                Layer layer2 = mapboxMap.getStyle().getLayer(layerId);

                                if (layer2 != null) {
                                    if (preferences.getVariable("layer3") == null
                                            || preferences.getVariable("layer3").equals("ko")) {
                                        layer2.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
                                    } else {
                                        layer2.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.iconOpacity(1f));
                                    }
                                }
                            }
                        }

                        // Layers matching "plongee" follow the layer4 preference, for text and
                        // icons.
                        for (String layerId : allLayers) {
                            if (layerId.contains("plongee")) {
                                Layer layer2 = mapboxMap.getStyle().getLayer(layerId);

                                if (layer2 != null) {
                                    if (preferences.getVariable("layer4") == null
                                            || preferences.getVariable("layer4").equals("ko")) {
                                        layer2.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
                                    } else {
                                        layer2.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.iconOpacity(1f));
                                    }
                                }
                            }
                        }

                        // Layers matching "reglementation" follow the layer5 preference, and it
                        // sets text, line and icon opacity together.
                        for (String layerId : allLayers) {
                            if (layerId.contains("reglementation")) {
                                Layer layer2 = mapboxMap.getStyle().getLayer(layerId);

                                if (layer2 != null) {
                                    if (preferences.getVariable("layer5") == null
                                            || preferences.getVariable("layer5").equals("ko")) {
                                        layer2.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.lineOpacity(0f), PropertyFactory.iconOpacity(0f));
                                    } else {
                                        layer2.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.lineOpacity(1f), PropertyFactory.iconOpacity(1f));
                                    }
                                }
                            }
                        }

                        // Layers matching "points-interet" follow the layer6 preference, for text
                        // and icons.
                        for (String layerId : allLayers) {
                            if (layerId.contains("points-interet")) {
                                Layer layer2 = mapboxMap.getStyle().getLayer(layerId);

                                if (layer2 != null) {
                                    if (preferences.getVariable("layer6") == null
                                            || preferences.getVariable("layer6").equals("ko")) {
                                        layer2.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
                                    } else {
                                        layer2.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.iconOpacity(1f));
                                    }
                                }
                            }
                        }

                        centerMesurerImageView = (ImageView) getView().findViewById(R.id.centerMesurerImageView);
                        // Posting to the view's queue runs the block after the pending layout
                        // pass. Before that pass, getX and getY may not yet hold their final
                        // values.
                        centerMesurerImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                // Offsets the image's position by DOUtils.getValueInDP(activity,
                                // 15) on each axis to get the point that is projected to map
                                // coordinates.
                                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                            }
                        });

                        ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
                        closeImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The close and back buttons both call activity.back(true). Their
                                // listeners are only set once the style has loaded, so until then
                                // a tap on either does nothing.
                                activity.back(true);
                            }
                        });

                        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
                        backImageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                activity.back(true);
                            }
                        });
                    }
                });
                // Chooses the camera target in this order: the existing anchor, then the boat,
                // then the device location. If all three are null, the camera stays where it is.
                if (positionAncrage != null) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(positionAncrage.getLatitude(), positionAncrage.getLongitude())) // Sets the new camera position
                            .zoom(15) // Sets the zoom
                            .build(); // Creates a CameraPosition from the builder

                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(position), 1000);

                    // Waits 1200 ms, longer than the 1000 ms camera animation, so that
                    // refreshSlider reads the crosshair after the camera has settled on the
                    // anchor. This call happens only in the existing-anchor case.
                    handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            refreshSlider();
                        }
                    }, 1200);
                } else if (positionBateau != null) {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(positionBateau.getLatitude(), positionBateau.getLongitude())) // Sets the new camera position
                            .zoom(15) // Sets the zoom
                            .build(); // Creates a CameraPosition from the builder

                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(position), 1000);
                } else if (activity.myLocation != null){
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())) // Sets the new camera position
                            .zoom(15) // Sets the zoom
                            .build(); // Creates a CameraPosition from the builder

                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(position), 1000);
                }

                // The icon depends on the boat type, the anchored flag and the stored seabed id.
                // When not anchored, the plain icon is used. When anchored, seabed 1 gives red, 2
                // or 5 orange, 3 green, and 4 or 0 plain. These match the ids written by
                // getIdFond.
                Bitmap bitmap = null;
                // Without an access token, the plain bateau_7 icon is used regardless of the boat
                // type.
                if (pref.getVariable("access_token") == null) {
                    bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                } else {
                    if (pref.getTypeBateau() == 1) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        }
                    } else if (pref.getTypeBateau() == 2) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        }
                    } else if (pref.getTypeBateau() == 3) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        }
                    } else if (pref.getTypeBateau() == 4) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        }
                    } else if (pref.getTypeBateau() == 5) {
                        // Boat type 5 uses the position_user drawables rather than a bateau_* set.
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                        }
                    } else if (pref.getTypeBateau() == 6) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        }
                    } else if (pref.getTypeBateau() == 7) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                    } else if (pref.getTypeBateau() == 8) {
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        }
                    } else {
                        // Any boat type other than 1 to 8 falls back to the bateau_7 set, using
                        // the same colour rules.
                        if (!pref.isAnchor()) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        } else if (pref.getFond() == 1) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                        } else if (pref.getFond() == 2 || pref.getFond() == 5) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                        } else if (pref.getFond() == 3) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                        } else if (pref.getFond() == 4 || pref.getFond() == 0) {
                            bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                    }
                }

                // The marker is drawn only when the activity has a location. The bearing is
                // truncated to an int, so 123.7° becomes 123°.
                if (activity.myLocation != null) {
                    int rotation = (int) activity.myLocation.getBearing();
                    Bitmap rotatedBitmap = DOUtils.rotateBitmapDegrees(bitmap, rotation);

                    // The icon is built from an ARGB_8888 copy, which is why the rotated bitmap
                    // can be recycled once the marker has been added.
                    Icon icon = IconFactory.getInstance(activity).fromBitmap(rotatedBitmap.copy(Bitmap.Config.ARGB_8888, false));
                    myMarker = new MarkerOptions()
                            .position(new LatLng(activity.myLocation.getLatitude(),
                                    activity.myLocation.getLongitude()))
                            .icon(icon)
                            .setSnippet("me");

                    mapboxMap.addMarker(myMarker);

                    rotatedBitmap.recycle();
                }

                // Panning the map moves the ground under the fixed crosshair, so every move step
                // and the end of each gesture update the sliders.
                map.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(@NonNull MoveGestureDetector detector) {

                    }

                    @Override
                    public void onMove(@NonNull MoveGestureDetector detector) {
                        refreshSlider();
                    }

                    @Override
                    public void onMoveEnd(@NonNull MoveGestureDetector detector) {
                        refreshSlider();
                    }
                });
            }
        });

        //capTextView
        TextView capTextView = (TextView) this.getView().findViewById(R.id.capTextView);
        capTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        //distanceTextView
        TextView distanceTextView = (TextView) this.getView().findViewById(R.id.distanceTextView);
        distanceTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        //capSeekBar
        capSeekBar = (SeekBar) this.getView().findViewById(R.id.capSeekBar);
        // The bearing range is 0 to 360, which matches the range produced by refreshSlider's
        // conversion.
        capSeekBar.setMax(360);

        //distanceSeekBar
        distanceSeekBar = (SeekBar) this.getView().findViewById(R.id.distanceSeekBar);
        // The distance range is 0 to 300, which matches the 300 m limit checked when confirming.
        distanceSeekBar.setMax(300);

        // capValueTextView
        capValueTextView = (TextView) this.getView().findViewById(R.id.capValueTextView);
        capValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // distanceValueTextView
        distanceValueTextView = (TextView) this.getView().findViewById(R.id.distanceValueTextView);
        distanceValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // Moving either slider places the camera on the point at the slider bearing and distance
        // from the boat. Because the crosshair sits on the map's centre area, this puts the
        // candidate anchor under the crosshair.
        distanceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // This returns early when refreshSlider is writing the progress, which stops the
                // slider from moving the camera back to where it was read from.
                if (verrouDistance) {
                    return;
                }

                verrouDistance = true;

                // Both sliders are read from their widgets, so the bearing always comes from the
                // other slider's current value.
                int distance = distanceSeekBar.getProgress();
                int cap = capSeekBar.getProgress();

                // The label shows whole metres, for example "120m".
                distanceValueTextView.setText(distance + "m");

                if (distance > 300) {
                    distanceValueTextView.setTextColor(Color.RED);
                } else {
                    distanceValueTextView.setTextColor(Color.WHITE);
                }

                Location pointA = new Location("pointA");
                pointA.setLatitude(positionBateau.getLatitude());
                pointA.setLongitude(positionBateau.getLongitude());
                // DOUtils.createLocation receives the boat position, the bearing in degrees and
                // the distance in metres, and its result becomes the camera target.
                Location location = DOUtils.createLocation(pointA, cap, distance);
                // Holding verrouMap makes any refreshSlider call during the camera change return
                // early.
                verrouMap = true;
                CameraPosition position2 = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())) // Sets the new camera position
                        .zoom(15) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                if (mapboxMap != null) {
                    // The camera jumps without animation and the zoom is reset to 15 on every
                    // change, even if the user had zoomed in.
                    mapboxMap.setCameraPosition(position2);
                }

                verrouMap = false;
                verrouDistance = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // This repeats the onProgressChanged work when the finger lifts. It then keeps both
            // locks for 500 ms, so refreshSlider calls and distance changes in that window are
            // ignored while the map settles.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (verrouDistance) {
                    return;
                }

                verrouDistance = true;
                int distance = distanceSeekBar.getProgress();
                int cap = capSeekBar.getProgress();

                distanceValueTextView.setText(distance + "m");

                if (distance > 300) {
                    distanceValueTextView.setTextColor(Color.RED);
                } else {
                    distanceValueTextView.setTextColor(Color.WHITE);
                }

                Location pointA = new Location("pointA");
                pointA.setLatitude(positionBateau.getLatitude());
                pointA.setLongitude(positionBateau.getLongitude());
                Location location = DOUtils.createLocation(pointA, cap, distance);

                verrouMap = true;
                CameraPosition position2 = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())) // Sets the new camera position
                        .zoom(15) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                if (mapboxMap != null) {
                    mapboxMap.setCameraPosition(position2);
                }

                // The locks are released from a new Handler on the current thread's looper after
                // 500 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verrouMap = false;
                        verrouDistance = false;
                    }
                }, 500);
            }
        });

        // The bearing slider works like the distance slider, and also updates the bearing label.
        capSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (verrouCap) {
                    return;
                }

                verrouCap = true;

                int distance = distanceSeekBar.getProgress();
                int cap = capSeekBar.getProgress();

                distanceValueTextView.setText(distance + "m");

                if (distance > 300) {
                    distanceValueTextView.setTextColor(Color.RED);
                } else {
                    distanceValueTextView.setTextColor(Color.WHITE);
                }

                // This sets the progress to the value it already holds. verrouCap is held at this
                // point, so a re-entrant callback would return at the guard.
                capSeekBar.setProgress(cap);
                // The label shows whole degrees, for example "270°".
                capValueTextView.setText(cap + "°");

                Location pointA = new Location("pointA");
                pointA.setLatitude(positionBateau.getLatitude());
                pointA.setLongitude(positionBateau.getLongitude());
                Location location = DOUtils.createLocation(pointA, cap, distance);
                verrouMap = true;
                CameraPosition position2 = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())) // Sets the new camera position
                        .zoom(15) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                if (mapboxMap != null) {
                    mapboxMap.setCameraPosition(position2);
                }

                verrouMap = false;
                verrouCap = false;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            // On release, this does the same work as onProgressChanged and holds verrouMap and
            // verrouCap for 500 ms before releasing them.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (verrouCap) {
                    return;
                }

                verrouCap = true;
                int distance = distanceSeekBar.getProgress();
                int cap = capSeekBar.getProgress();

                distanceValueTextView.setText(distance + "m");

                if (distance > 300) {
                    distanceValueTextView.setTextColor(Color.RED);
                } else {
                    distanceValueTextView.setTextColor(Color.WHITE);
                }

                capSeekBar.setProgress(cap);
                capValueTextView.setText(cap + "°");

                Location pointA = new Location("pointA");
                pointA.setLatitude(positionBateau.getLatitude());
                pointA.setLongitude(positionBateau.getLongitude());
                Location location = DOUtils.createLocation(pointA, cap, distance);

                verrouMap = true;
                CameraPosition position2 = new CameraPosition.Builder()
                        .target(new LatLng(location.getLatitude(), location.getLongitude())) // Sets the new camera position
                        .zoom(15) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder

                if (mapboxMap != null) {
                    mapboxMap.setCameraPosition(position2);
                }

                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        verrouMap = false;
                        verrouCap = false;
                    }
                }, 500);
            }
        });

        TextView validerTextView = (TextView) this.getView().findViewById(R.id.validerTextView);
        validerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        // Confirms the point under the crosshair. It checks the distance from the boat, then
        // either reports an error or hands the point to ancrageFragment and leaves the screen.
        validerTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Returns early until both the map and the style-dependent crosshair are ready.
                if (mapboxMap == null || centerMesurerImageView == null) {
                    return;
                }
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));

                // Converts the crosshair's screen point to a map coordinate at the current camera.
                LatLng correctLatLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);

                Location pointA = new Location("pointA");
                pointA.setLatitude(positionBateau.getLatitude());
                pointA.setLongitude(positionBateau.getLongitude());

                Location pointB = new Location("pointB");
                pointB.setLatitude(correctLatLng.getLatitude());
                pointB.setLongitude(correctLatLng.getLongitude());

                DOAppPreferences pref = new DOAppPreferences(activity);
                // The seabed id is stored before the distance check, so it is saved even when the
                // point is then rejected for being too far.
                int id = getIdFond(pointB);
                pref.setFond(id);

                // A point more than 300 m from the boat shows an error dialog whose OK button only
                // closes it, leaving the user on this screen to adjust the point.
                if (pointA.distanceTo(pointB) > 300.0F) {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.error_position_ancrage))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                } else {
                    // With no existing anchor, ancrer creates a new one. Otherwise modifierAncrer
                    // moves the existing one. In both cases the fragment is then closed.
                    if (positionAncrage == null) {
                        ancrageFragment.ancrer(pointB);

                        activity.back(true);
                    } else {
                        ancrageFragment.modifierAncrer(pointB);

                        activity.back(true);
                    }
                }
            }
        });
    }

    /**
     * Finds the seabed type at a map point. The point is projected to screen coordinates and the
     * rendered features at that pixel are queried; the text of any property whose key is
     * "quamevik", in any casing, is then mapped to an id. Because features are visited in order, a
     * later matching feature overwrites an earlier one.
     */
    public int getIdFond(Location pointB) {
        int idFond;
        String fond = "";
        // The point must be on screen for the query to find features there. The confirm button
        // passes the crosshair point, which is on screen.
        PointF position = mapboxMap.getProjection().toScreenLocation(new LatLng(pointB.getLatitude(), pointB.getLongitude()));

        List<Feature> value = mapboxMap.queryRenderedFeatures(position);

        if (value.size() > 0) {
            for (int x = 0; x < value.size(); x++) {
                Feature feature = value.get(x);
                if (feature.properties() != null) {
                    for (Map.Entry<String, JsonElement> s : feature.properties().entrySet())
                    {
                        if (s.getKey() != null) {
                            if (s.getKey().equals("QUAMEVIK")
                                    || s.getKey().toLowerCase().equals("quamevik")) {
                                // JsonElement.toString returns JSON text, so the quotes are
                                // stripped. For example, the JSON "Sable fin" becomes Sable fin.
                                fond = s.getValue().toString().replace("\"", "");
                            }
                        }
                    }
                }
            }
        }

        // Lower-cased before the prefix tests. For example, "Sable fin" becomes "sable fin", which
        // starts with "sable" and gives id 3.
        fond = fond.toLowerCase();
        if (fond.startsWith("herbier")) {
            idFond = 1;
        } else if (fond.startsWith("roche")) {
            idFond = 2;
        } else if (fond.startsWith("sable")) {
            idFond = 3;
        } else if (fond.startsWith("matte")) {
            idFond = 5;
        } else {
            // Id 4 covers both an unknown text and no matching feature at all. In the latter case
            // fond is still empty and matches none of the prefixes.
            idFond = 4;
        }


        return idFond;
    }

    /**
     * Reads the map point under the crosshair and shows its distance and bearing from
     * positionBateau on both sliders and labels. It requires positionBateau and mapboxMap to be
     * set, and does nothing until the style has loaded and set centerMesurerImageView. It does
     * nothing while verrouMap is held, for example while a slider is moving the camera.
     */
    public void refreshSlider() {
        if (verrouMap || centerMesurerImageView == null) {
            return;
        }

        // Held for the whole update, so a nested call triggered by the slider writes returns at
        // the first check.
        verrouMap = true;

        // Recomputed on each call, so a layout shift since the last call is picked up.
        centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));

        LatLng correctLatLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);

        Location pointA = new Location("pointA");
        pointA.setLatitude(positionBateau.getLatitude());
        pointA.setLongitude(positionBateau.getLongitude());

        Location pointB = new Location("pointB");
        pointB.setLatitude(correctLatLng.getLatitude());
        pointB.setLongitude(correctLatLng.getLongitude());
        // Distance in metres between the boat and the point under the crosshair.
        float distance = pointA.distanceTo(pointB);

        // verrouDistance is set around setProgress so that the distance listener ignores this
        // write and does not move the camera.
        verrouDistance = true;
        // The value is truncated to an int and SeekBar clamps it to the maximum of 300. For
        // example, 412.7 m leaves the slider at 300 while the label below shows "412m" in red.
        distanceSeekBar.setProgress((int) distance);
        verrouDistance = false;

        distanceValueTextView.setText((int) distance + "m");
        if (distance > 300.0F) {
            distanceValueTextView.setTextColor(Color.RED);
        } else {
            distanceValueTextView.setTextColor(Color.WHITE);
        }

        // bearingTo returns -180..180; map negative bearings to 180..360
        float bearing = pointA.bearingTo(pointB);
        // The worked case is -90°, which becomes 180 + (-90) + 180 = 270°. A value of 0 to 180
        // passes through unchanged, and -180 becomes 180.
        if (!(bearing >= 0 && bearing <= 180)) {
            bearing = 180 + bearing + 180;
        }


        // verrouCap is set around setProgress so that the bearing listener ignores this write.
        verrouCap = true;
        capSeekBar.setProgress((int) bearing);
        verrouCap = false;

        // The label shows the converted bearing truncated to an int, for example 270.9 gives
        // "270°".
        capValueTextView.setText((int) bearing + "°");

        // Released at the end, so the next gesture step can update the sliders again.
        verrouMap = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Forwards the fragment's start to the MapView, which needs every lifecycle event to
        // manage its rendering and resources.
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
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The null check covers a save that happens before initViews has created mapView.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels the pending delayed refreshSlider before the map is destroyed, so it cannot run
        // against a torn-down view.
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        // Tears down the map's resources when the fragment's view is destroyed, rather than
        // waiting for onDestroy.
        mapView.onDestroy();
    }
}
