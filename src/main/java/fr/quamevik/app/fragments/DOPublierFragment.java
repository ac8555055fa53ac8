/*
 * Lets the user choose a point on a map and one of nine report categories, then opens a
 * DOPostCommunauteFragment with that category number and the map coordinate under a fixed
 * crosshair image. Each category tap turns the crosshair's screen position into a LatLng through
 * the map projection, so nothing happens until onMapReady has stored mapboxMap. When the map is
 * ready, onMapReady disables rotation gestures, sets a maximum zoom based on connectivity and
 * loads a style whose satellite layer and overlay layers are shown or hidden from stored
 * preferences. It then moves the camera to positionSpot or the device location and draws a user
 * marker whose bitmap depends on login state, boat type, anchor state and bottom value. The
 * fragment lifecycle callbacks are forwarded to the MapView, which must receive onCreate before
 * any of them.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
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
import fr.quamevik.app.utils.DOUtils;

import java.util.ArrayList;

/**
 * Holds the shared state that the click handlers and the map callback read and write: mapboxMap is
 * null until the map loads, centerPoint is recomputed on every category tap, and positionSpot is
 * both an input for the first camera move and the output handed to the next fragment.
 */
public class DOPublierFragment extends Fragment {
    /**
     * Set in onAttach, so it is non-null from attachment onwards and is used by every handler for
     * navigation, unit conversion, preferences and the current location.
     */
    private DOMainActivity activity;
    /**
     * Crosshair image whose on-screen position marks the spot being chosen; its coordinates plus
     * an offset give centerPoint.
     */
    private ImageView centerMesurerImageView;
    /**
     * Screen point under the crosshair. It is written by every category handler and by the
     * post-layout runnable in onStyleLoaded; the handlers never read an older value, because each
     * one recomputes it before projecting.
     */
    private PointF centerPoint;
    private MapView mapView;
    /**
     * Remains null until onMapReady runs; the category and recentre handlers check it before
     * touching the projection or the camera.
     */
    private MapboxMap mapboxMap;
    /**
     * Options used to create userMarker. It is non-null only after a marker has been added, and
     * together with userMarker it decides whether onMapReady adds a new marker or updates the
     * existing one.
     */
    private MarkerOptions myMarker;
    private Marker userMarker;
    public DOMapBoxFragment mapBoxFragment;
    /**
     * Public so a caller can set it before the view is created. When it is non-null at onMapReady,
     * the camera opens at this coordinate instead of the device location. Each category tap
     * overwrites it with the projected crosshair coordinate.
     */
    public LatLng positionSpot;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the host is not a DOMainActivity, so this fragment
        // can only be shown inside that activity.
        activity = (DOMainActivity) context;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. Every view lookup and listener is set up later in
        // onActivityCreated, once getView() returns this view.
        return inflater.inflate(R.layout.fragment_publier,null);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mapView = getView().findViewById(R.id.mapView);
        // MapView needs onCreate with the saved state before getMapAsync and before the
        // onStart/onResume forwarding below, so this call comes ahead of initViews.
        mapView.onCreate(savedInstanceState);
        // Setup views and map
        initViews();
    }

    /**
     * Wires the two navigation icons, the nine category icons and the recentre icon, then requests
     * the map asynchronously. The category listeners capture the fields rather than local values,
     * so they use whatever mapboxMap and centerMesurerImageView hold at tap time.
     * centerMesurerImageView is assigned further down in this method, before any tap can occur.
     */
    private void initViews(){
        ImageView closeImageView = getView().findViewById(R.id.closeImageView);
        closeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both the close and back icons run the same navigation back to the main map
                // screen; neither saves the chosen point.
                activity.goToMap();
            }
        });
        ImageView backImageView = getView().findViewById(R.id.backImageView);
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.goToMap();
            }
        });
        ImageView plongeeImageView = getView().findViewById(R.id.plongeeImageView);
        plongeeImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The crosshair point is the image's top-left position, read from getX/getY, plus
                // the value DOUtils.getValueInDP returns for 15 on each axis. For example, if the
                // image sits at (500, 900) and that call returns 30, centerPoint is (530, 930).
                // getX/getY are relative to the image's parent, and the point is then treated as a
                // location on the map view.
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                // mapboxMap is assigned only in onMapReady, so the type buttons do nothing until the
                // map has loaded. The chosen point is also kept in positionSpot, which onMapReady
                // uses to centre the camera.
                if (mapboxMap == null) return;
                // fromScreenLocation converts the pixel point into latitude and longitude using
                // the camera as it is at the moment of the tap, so panning before tapping changes
                // the result.
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                // A fresh fragment is built for each tap. Its public type and positionSpot fields
                // are set directly before it is pushed, so it must read them no earlier than its
                // own lifecycle callbacks.
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // The plongee icon sends type 1. The eight handlers below repeat this code and
                // differ only in the number they assign.
                postCommunauteFragment.type = 1;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView pecheImageView = getView().findViewById(R.id.pecheImageView);
        pecheImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // pecheImageView sends type 2; the rest of the handler is identical to the plongee
                // one.
                postCommunauteFragment.type = 2;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView mouillageImageView = getView().findViewById(R.id.mouillageImageView);
        mouillageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // mouillageImageView sends type 3.
                postCommunauteFragment.type = 3;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView dangerImageView = getView().findViewById(R.id.dangerImageView);
        dangerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // dangerImageView sends type 4.
                postCommunauteFragment.type = 4;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView biodivImageView = getView().findViewById(R.id.biodivImageView);
        biodivImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // biodivImageView sends type 5.
                postCommunauteFragment.type = 5;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView pollutionImageView = getView().findViewById(R.id.pollutionImageView);
        pollutionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // pollutionImageView sends type 6.
                postCommunauteFragment.type = 6;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView meteoImageView = getView().findViewById(R.id.meteoImageView);
        meteoImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // meteoImageView sends type 7.
                postCommunauteFragment.type = 7;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView portImageView = getView().findViewById(R.id.portImageView);
        portImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // portImageView sends type 8.
                postCommunauteFragment.type = 8;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView commerceImageView = getView().findViewById(R.id.commerceImageView);
        commerceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                if (mapboxMap == null) return;
                positionSpot = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                DOPostCommunauteFragment postCommunauteFragment = new DOPostCommunauteFragment();
                // commerceImageView sends type 9, the highest category number assigned in this
                // fragment.
                postCommunauteFragment.type = 9;
                postCommunauteFragment.positionSpot = positionSpot;
                activity.pushFragment(postCommunauteFragment,true);
            }
        });
        ImageView centrageImageView = getView().findViewById(R.id.centrageImageView);
        centrageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The map recentres only when a location is known and the map has loaded;
                // otherwise the tap does nothing.
                // The builder sets only the target, and the move is animated over 1000 ms.
                if (activity.myLocation != null && mapboxMap != null) {
                    CameraPosition newCameraPosition = new CameraPosition.Builder()
                            .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                            .build();
                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(newCameraPosition), 1000);
                }
            }
        });
        // Assigned here, after all the listeners are registered but still within this call, so the
        // field is set before any click can reach the handlers that read it.
        centerMesurerImageView = getView().findViewById(R.id.centerMesurerImageView);
        mapView = getView().findViewById(R.id.mapView);
        // The callback runs later on the main thread once the map object exists. Every
        // map-dependent step, including style loading, camera placement and marker drawing, starts
        // from here.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(final MapboxMap mapboxMap1) {
                // Storing the map object here is what enables the category and recentre handlers,
                // which return early or do nothing while this field is null.
                mapboxMap = mapboxMap1;
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
                if (DOUtils.isOnline(activity)) {
                    // When DOUtils.isOnline reports true, zooming is allowed up to level 21;
                    // otherwise the cap is 19. The choice is made once, when the map becomes
                    // ready, and is not revisited if connectivity changes later.
                    mapboxMap.setMaxZoomPreference(21);
                }else{
                    mapboxMap1.setMaxZoomPreference(19);
                }
                // Style loading is asynchronous. The camera and marker code after this call runs
                // immediately, without waiting for onStyleLoaded, so those steps must not depend
                // on the style's layers or images.
                mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/example-owner/example-style?fresh=true"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // Looked up by its fixed id; if the loaded style has no layer with that
                        // id, this is null and the satellite preference is simply not applied.
                        Layer layer = style.getLayer("quamevik-satellite");
                        // addImage registers each bitmap in the style under the given name, with
                        // false meaning it is not a signed-distance-field icon, so the style's
                        // symbol layers can refer to it by that name.
                        style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
                        style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
                        style.addImage("position_user_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_orange)), false);
                        style.addImage("position_user_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_rouge)), false);
                        style.addImage("position_user_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_vert)), false);

                        // Preferences are read once per style load, so changing a layer preference
                        // has no effect on this map until the style is loaded again.
                        DOAppPreferences preferences = new DOAppPreferences(activity);
                        if (layer != null) {
                            // With satellite on, the raster layer is fully opaque. With it off,
                            // opacity drops to 0.01, which leaves the layer in the style but
                            // almost invisible.
                            if (preferences.isSatellite()) {
                                layer.setProperties(PropertyFactory.rasterOpacity((float) 1));
                            } else {
                                layer.setProperties(PropertyFactory.rasterOpacity((float) 0.01));
                            }
                        }
                        // The layer ids are gathered once into a list, and the five loops below
                        // scan that list for substrings. An id containing several of the searched
                        // words is matched by each loop that applies, and the later loop wins for
                        // any property they both set.
                        ArrayList<String> layerList = new ArrayList<String>();
                        for (Layer styleLayer : style.getLayers()) {
                            layerList.add(styleLayer.getId());
                        }
                        for (String id : layerList) {
                            // Ids containing isobathes follow preference layer2. Any stored value
                            // other than ko, such as "ok", sets text and line opacity to 1; a
                            // missing value or ko sets both to 0. A missing preference therefore
                            // hides these layers.
                            if (id.contains("isobathes")) {
                                Layer layerSpot = mapboxMap.getStyle().getLayer(id);
                                if (layerSpot != null) {
                                    if (preferences.getVariable("layer2") != null && !preferences.getVariable("layer2").equals("ko")) {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 1),PropertyFactory.lineOpacity((float) 1));
                                    } else {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 0),PropertyFactory.lineOpacity((float) 0));
                                    }
                                }
                            }
                        }
                        for (String id : layerList) {
                            // Ids containing ports follow layer3 by the same rule and switch text
                            // and icon opacity together.
                            if (id.contains("ports")) {
                                Layer layerSpot = mapboxMap.getStyle().getLayer(id);
                                if (layerSpot != null) {
                                    if (preferences.getVariable("layer3") != null && !preferences.getVariable("layer3").equals("ko")) {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 1),PropertyFactory.iconOpacity((float) 1));
                                    } else {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 0),PropertyFactory.iconOpacity((float) 0));
                                    }
                                }
                            }
                        }
                        for (String id : layerList) {
                            // Ids containing plongee follow layer4, switching text and icon
                            // opacity.
                            if (id.contains("plongee")) {
                                Layer layerSpot = mapboxMap.getStyle().getLayer(id);
                                if (layerSpot != null) {
                                    if (preferences.getVariable("layer4") != null && !preferences.getVariable("layer4").equals("ko")) {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 1),PropertyFactory.iconOpacity((float) 1));
                                    } else {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 0),PropertyFactory.iconOpacity((float) 0));
                                    }
                                }
                            }
                        }
                        for (String id : layerList) {
                            // Ids containing reglementation follow layer5. This is the only group
                            // that sets line opacity as well as text and icon opacity, so its
                            // outlines disappear along with its labels.
                            if (id.contains("reglementation")) {
                                Layer layerSpot = mapboxMap.getStyle().getLayer(id);
                                if (layerSpot != null) {
                                    if (preferences.getVariable("layer5") != null && !preferences.getVariable("layer5").equals("ko")) {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 1),PropertyFactory.iconOpacity((float) 1),PropertyFactory.lineOpacity((float) 1));
                                    } else {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 0),PropertyFactory.iconOpacity((float) 0),PropertyFactory.lineOpacity((float) 0));
                                    }
                                }
                            }
                        }
                        for (String id : layerList) {
                            // Ids containing points-interet follow layer6, switching text and icon
                            // opacity.
                            if (id.contains("points-interet")) {
                                Layer layerSpot = mapboxMap.getStyle().getLayer(id);
                                if (layerSpot != null) {
                                    if (preferences.getVariable("layer6") != null && !preferences.getVariable("layer6").equals("ko")) {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 1),PropertyFactory.iconOpacity((float) 1));
                                    } else {
                                        layerSpot.setProperties(PropertyFactory.textOpacity((float) 0),PropertyFactory.iconOpacity((float) 0));
                                    }
                                }
                            }
                        }

                        centerMesurerImageView = getView().findViewById(R.id.centerMesurerImageView);
                        // post() defers the computation until after the pending layout pass, so
                        // getX/getY return the crosshair's laid-out position rather than zero.
                        // Taps recompute centerPoint anyway, so this value only holds until the
                        // first tap.
                        centerMesurerImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity,15),
                                        centerMesurerImageView.getY() + DOUtils.getValueInDP(activity,15));
                            }
                        });
                    }
                });

                // positionSpot takes priority over the device location, and both use zoom 15. If
                // neither is set, the camera keeps whatever position the style or map defaults
                // give it.
                if (positionSpot != null) {
                    // Set the camera to origin
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(positionSpot.getLatitude(),
                                    positionSpot.getLongitude())) // Sets the new camera position
                            .zoom(15) // Sets the zoom
                            .build(); // Creates a CameraPosition from the builder

                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(position), 1000);
                }else{
                    if (activity.myLocation != null) {
                        // Set the camera to origin
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(activity.myLocation.getLatitude(),
                                        activity.myLocation.getLongitude())) // Sets the new camera position
                                .zoom(15) // Sets the zoom
                                .build(); // Creates a CameraPosition from the builder

                        mapboxMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(position), 1000);
                    }
                }
                // The marker bitmap is chosen from three stored values. With no access_token the
                // default is bateau_7. Otherwise getTypeBateau picks the family (1 to 8, with 5
                // using the position_user set), and every other type uses the bateau_7 family. If
                // the user is not anchored, the plain icon is used. If anchored, getFond picks the
                // colour: 1 gives red, 2 or 5 gives orange, 3 gives green, and 4 or 0 gives the
                // plain icon. For example, type 3, anchored, fond 5 gives bateau_3_orange.
                Bitmap myBitmap = null;
                DOAppPreferences preferences = new DOAppPreferences(activity);
                // A null access_token short-circuits every other preference, so a logged-out user
                // always gets bateau_7, whatever type, anchor or fond values are stored.
                if (preferences.getVariable("access_token") == null){
                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                } else{
                    if (preferences.getTypeBateau() == 1) {
                        if (!preferences.isAnchor()) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        } else {
                            if (preferences.getFond() == 1) {
                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
                            } else {
                                if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);

                                } else {
                                    if (preferences.getFond() == 3) {
                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
                                    } else {
                                        if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                                        }
                                    }
                                }
                            }
                        }
                    } else {
                        if (preferences.getTypeBateau() == 2) {
                            if (!preferences.isAnchor()) {
                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                            } else {
                                if (preferences.getFond() == 1) {
                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
                                } else {
                                    if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);

                                    } else {
                                        if (preferences.getFond() == 3) {
                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
                                        } else {
                                            if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            if (preferences.getTypeBateau() == 3) {
                                if (!preferences.isAnchor()) {
                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                                } else {
                                    if (preferences.getFond() == 1) {
                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
                                    } else {
                                        if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);

                                        } else {
                                            if (preferences.getFond() == 3) {
                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
                                            } else {
                                                if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (preferences.getTypeBateau() == 4) {
                                    if (!preferences.isAnchor()) {
                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                                    } else {
                                        if (preferences.getFond() == 1) {
                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
                                        } else {
                                            if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);

                                            } else {
                                                if (preferences.getFond() == 3) {
                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
                                                } else {
                                                    if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Type 5 uses the position_user drawables, whose colour
                                    // variants are named rouge, orange and vert instead of red,
                                    // orange and green; these are the same images registered in
                                    // the style above.
                                    if (preferences.getTypeBateau() == 5) {
                                        if (!preferences.isAnchor()) {
                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                                        } else {
                                            if (preferences.getFond() == 1) {
                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
                                            } else {
                                                if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);

                                                } else {
                                                    if (preferences.getFond() == 3) {
                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
                                                    } else {
                                                        if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    } else {
                                        if (preferences.getTypeBateau() == 6) {
                                            if (!preferences.isAnchor()) {
                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                                            } else {
                                                if (preferences.getFond() == 1) {
                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
                                                } else {
                                                    if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);

                                                    } else {
                                                        if (preferences.getFond() == 3) {
                                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
                                                        } else {
                                                            if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            if (preferences.getTypeBateau() == 7) {
                                                if (!preferences.isAnchor()) {
                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                                                } else {
                                                    if (preferences.getFond() == 1) {
                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                                                    } else {
                                                        if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);

                                                        } else {
                                                            if (preferences.getFond() == 3) {
                                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                                                            } else {
                                                                if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            } else {
                                                if (preferences.getTypeBateau() == 8) {
                                                    if (!preferences.isAnchor()) {
                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                                                    } else {
                                                        if (preferences.getFond() == 1) {
                                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
                                                        } else {
                                                            if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);

                                                            } else {
                                                                if (preferences.getFond() == 3) {
                                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
                                                                } else {
                                                                    if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                } else {
                                                    // This final branch handles any boat type not
                                                    // matched above, such as 0 or 9, and reuses the
                                                    // bateau_7 family with the same anchor and fond
                                                    // rules as type 7.
                                                    if (!preferences.isAnchor()) {
                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                                                    } else {
                                                        if (preferences.getFond() == 1) {
                                                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                                                        } else {
                                                            if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                                                                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);

                                                            } else {
                                                                if (preferences.getFond() == 3) {
                                                                    myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                                                                } else {
                                                                    if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                                                                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // The bearing is truncated to a whole number of degrees before rotating, so 87.9
                // becomes 87. Without a known location the bitmap stays unrotated, but no marker
                // is placed in that case either.
                if (activity.myLocation != null) {
                    myBitmap = DOUtils.rotateBitmapDegrees(myBitmap, (int) activity.myLocation.getBearing());
                }
                // IconFactory wraps the chosen bitmap so it can be set on a marker. The same Icon
                // is used both for the update path and the create path below.
                Icon iconStart = IconFactory.getInstance(activity).fromBitmap(myBitmap);

                // A marker already exists only when both fields are set. Since those fields
                // outlive a single map callback, a later onMapReady on the same fragment moves and
                // re-icons the existing marker instead of adding a second one.
                if (myMarker != null && userMarker != null) {
                    if (activity.myLocation != null) {
                        userMarker.setIcon(iconStart);
                        userMarker.setPosition(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
                        // updateMarker pushes the new icon and position to the map; changing the
                        // Marker object alone is not enough to redraw it.
                        mapboxMap.updateMarker(userMarker);
                    }
                } else {
                    if (activity.myLocation != null) {
                        // The marker is created only when a location is known. The snippet "me" is
                        // attached to the options before they are added, and the returned Marker
                        // is kept so later calls can update it.
                        myMarker = new MarkerOptions()
                                .position(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                                .icon(iconStart).setSnippet("me");
                        userMarker = mapboxMap.addMarker(myMarker);
                    }
                }
            }

        });
    }


    @Override
    public void onStart() {
        super.onStart();
        // Each lifecycle forward below keeps the MapView in step with the fragment; MapView
        // requires these calls to manage its rendering and resources.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming the MapView restarts its rendering after onPause stopped it.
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
        // Passing low-memory events through lets the map release caches it can rebuild.
        mapView.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map state is saved only while the fragment still has a view, since the MapView
        // belongs to that view hierarchy.
        if (getView() != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView(){
        super.onDestroyView();
        // The MapView is destroyed together with the fragment's view, matching the onCreate call
        // made in onActivityCreated; the mapView field still refers to it afterwards.
        mapView.onDestroy();
    }
}
