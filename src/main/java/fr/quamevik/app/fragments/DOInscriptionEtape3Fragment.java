/*
 * Runs the third registration step: a map on which the user frames a zone to save for offline use
 * before moving to step four. initViews wires the buttons, the map load and a camera listener. The
 * camera listener recolours a mask by zoom level and, at middle zooms, draws a dotted square
 * around the map centre. The "next" button turns the same zoom rule into boundsForDownload, which
 * downloadRegion reads to build the offline definition it hands to the activity. Every lifecycle
 * callback is forwarded to the MapView, which the Mapbox SDK needs for the map to render and
 * release resources.
 */
package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOUserRegister;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class DOInscriptionEtape3Fragment extends Fragment
{
    /**
     * Set by whoever creates this fragment and handed unchanged to the step-four fragment by both
     * the skip and next buttons.
     */
    public DOUserRegister userRegister;
    private DOMainActivity activity;
    private ImageView masqueImageView;
    /**
     * Written by the next-button handler immediately before downloadRegion reads it, so it always
     * holds the zone chosen on the latest tap.
     */
    private LatLngBounds boundsForDownload;
    private TextView passerTextView;
    private LinearLayout errorLinearLayout;
    private TextView errorTextView;

    public MapView mapView;
    public MapboxMap map; // Contient la carte principale
    /**
     * True while a "projection" source and layer are in the style, so the next camera change knows
     * to remove them before drawing again.
     */
    private boolean projectionSourceDelete;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) { return inflater.inflate(R.layout.fragment_inscription_etape3, null); }

    public void onAttach(Context context)
    {
        super.onAttach(context);
        // The host must be a DOMainActivity; any other activity makes this cast throw
        // ClassCastException on attach.
        activity =  (DOMainActivity)context;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        mapView = (MapView)getView().findViewById(R.id.mapView);
        // mapView.onCreate has to run before initViews calls getMapAsync and adds the camera
        // listener, as the Mapbox lifecycle requires.
        mapView.onCreate(savedInstanceState);

        initViews();
    }


    private void initViews()
    {
        LinearLayout backLayout = getView().findViewById(R.id.backLayout);
        backLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Delegates back navigation to the activity; the registration data is not touched
                // here.
                activity.back(true);
            }
        });

        TextView titreTextView  = getView().findViewById(R.id.titreTextView);
        titreTextView.setTypeface(DOFonts.getBarlowBold(activity));

        TextView zoneTextView = getView().findViewById(R.id.zoneTextView);
        zoneTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView zone2TextView = getView().findViewById(R.id.zone2TextView);
        zone2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // These two views are used later by showErrorView and closeErrorView, so they are kept as
        // fields.
        errorTextView = (TextView)getView().findViewById(R.id.errorTextView);
        errorLinearLayout = (LinearLayout)getView().findViewById(R.id.errorLinearLayout);
        ((RelativeLayout)getView().findViewById(R.id.generalLayout)).post(new Runnable()
        {
            @Override
            public void run()
            {
                // Get the errorLinearLayout out of the screen, for animation purposes
                RelativeLayout .LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                // With a height of 58 dp and a top margin of minus 59 dp, the bar sits fully above
                // the parent's top edge. The slide-in animation then moves it down into view.
                // Posting the change defers it until generalLayout has been attached and laid out.
                params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                errorLinearLayout.setLayoutParams(params);
            }
        });

        masqueImageView = getView().findViewById(R.id.masqueImageView);

        passerTextView = getView().findViewById(R.id.passerTextView);
        passerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        passerTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Skipping moves to step four without computing bounds or starting any download.
                DOInscriptionEtape4Fragment f = new DOInscriptionEtape4Fragment();
                f.userRegister = userRegister;
                activity.setFragment(f, true);
            }
        });

        TextView suivantTextView = getView().findViewById(R.id.suivantTextView);
        suivantTextView.setTypeface(DOFonts.getBarlowBold(activity));
        suivantTextView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Thresholds used here: below 5 capture is refused, from 5 to under 9 a fixed
                // square around the centre is used, and from 9 the visible region is used. They
                // match the mask colours and the dashed square drawn in the camera listener, so
                // change them together. map is set only in onMapReady, so this handler does
                // nothing until the map has loaded.
                if (map == null)
                    return;
                // Example: at zoom 4.5 this dialog is shown and nothing is downloaded. At zoom 7
                // the fixed square branch runs, and at zoom 12 the visible region is used.
                if (map.getCameraPosition().zoom < 5)
                {
                    new AlertDialog.Builder(activity)
                            .setMessage(getString(R.string.Zoomer_d_avantage_pour_capturer_la_zone))
                            .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener()
                            {
                                @Override
                                public void onClick(DialogInterface dialog, int which)
                                {

                                }
                            })
                            .show();
                    return;
                }


                if (map.getCameraPosition().zoom < 9)
                {
                    Location location = new Location("CenterMap");
                    location.setLatitude(map.getCameraPosition().target.getLatitude());
                    location.setLongitude(map.getCameraPosition().target.getLongitude());

                    // The four corners are derived from the camera target by
                    // DOUtils.createLocation with the same arguments the camera listener uses for
                    // the dotted square. The saved zone therefore matches what the user saw drawn.
                    Location northEast = DOUtils.createLocation(location, 45, 30000);
                    Location northWest = DOUtils.createLocation(location, 315, 30000);
                    Location southEast = DOUtils.createLocation(location, 135, 30000);
                    Location southWest = DOUtils.createLocation(location, 225, 30000);

                    // LatLngBounds.from takes north, east, south and west in that order. These are
                    // taken from the northEast latitude, the northEast longitude, the southEast
                    // latitude and the southWest longitude.
                    LatLngBounds bounds = LatLngBounds.from(northEast.getLatitude(), northEast.getLongitude(),
                                                            southEast.getLatitude(), southWest.getLongitude());
                    boundsForDownload = bounds;
                }
                else
                {
                    boundsForDownload = map.getProjection().getVisibleRegion().latLngBounds;
                }

                // The download is requested and the screen moves on in the same tap; this handler
                // does not wait for the download to finish.
                downloadRegion(getString(R.string.Ma_zone));

                DOInscriptionEtape4Fragment f = new DOInscriptionEtape4Fragment();
                f.userRegister = userRegister;
                activity.setFragment(f, true);
            }
        });

        mapView.getMapAsync(new OnMapReadyCallback()
        {
            @Override
            public void onMapReady(final MapboxMap mapboxMap)
            {
                // Assigning map here is what unlocks the next-button handler and the camera
                // listener, which both return early while it is null.
                map = mapboxMap;

                mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/doniaoceanologie/cjh976hwy7nli2snx4ui9m9kd"), new Style.OnStyleLoaded()
                {
                    @Override
                    public void onStyleLoaded(Style style)
                    {
                        // Hide the plongée icons
                        List<Layer> list = style.getLayers();
                        // Layers whose id contains "plongee" stay in the style but are made
                        // invisible by setting their text and icon opacity to zero.
                        for (Layer l : list)
                        {
                            if (l.getId().contains("plongee"))
                            {
                                Layer plongeeLayer = mapboxMap.getStyle().getLayer(l.getId());
                                if (plongeeLayer != null)
                                    plongeeLayer.setProperties(PropertyFactory.textOpacity(0.0f), PropertyFactory.iconOpacity(0.0f));
                            }
                        }
                    }
                });

                // With rotation disabled the map stays north-up, so the visible region used for
                // capture stays an upright rectangle.
                map.getUiSettings().setRotateGesturesEnabled(false);

                // When the activity already has a position, the camera flies there over 1000 ms at
                // zoom 15. That is above 9, so the mask turns green and a capture would use the
                // visible region.
                if (activity.myLocation != null)
                {
                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                            .zoom(15)
                            .build();

                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                }
            }
        });

        mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
            @Override
            public void onCameraDidChange(boolean animated)
            {
                // Camera events can arrive before onMapReady assigns map and before its style has
                // loaded.
                if (map != null && map.getStyle() != null)
                {
                    if (projectionSourceDelete)
                    {
                        // The layer is removed before its source because a source still used by a
                        // layer cannot be removed. Both must go before the re-add below, since
                        // adding a source or layer whose id already exists in the style fails in
                        // Mapbox.
                        map.getStyle().removeLayer("projection");
                        map.getStyle().removeSource("projection");
                        projectionSourceDelete = false;
                    }

                    // Trop loin
                    if (map.getCameraPosition().zoom < 5)
                        masqueImageView.setBackgroundResource(R.drawable.masque_rouge);
                    // Plus grosse qualité possible
                    else if (map.getCameraPosition().zoom >= 9)
                        masqueImageView.setBackgroundResource(R.drawable.masque_vert);
                    // Qualité moyenne
                    else
                    {
                        // The middle band shows the same green mask as the high-zoom band; what
                        // sets it apart is the dotted square drawn below.
                        masqueImageView.setBackgroundResource(R.drawable.masque_vert);

                        Location location = new Location("CenterMap"); // Location du centre de la carte
                        location.setLatitude(map.getCameraPosition().target.getLatitude());
                        location.setLongitude(map.getCameraPosition().target.getLongitude());

                        Location northEast = DOUtils.createLocation(location, 45, 30000);
                        Location northWest = DOUtils.createLocation(location, 315, 30000);
                        Location southEast = DOUtils.createLocation(location, 135, 30000);
                        Location southWest = DOUtils.createLocation(location, 225, 30000);

                        // Five points are used, with the first corner repeated last, so the
                        // LineString closes into a full square running NW, NE, SE, SW and back to
                        // NW.
                        List<Point> points = new ArrayList<>();
                        points.add(Point.fromLngLat(northWest.getLongitude(), northWest.getLatitude()));
                        points.add(Point.fromLngLat(northEast.getLongitude(), northEast.getLatitude()));
                        points.add(Point.fromLngLat(southEast.getLongitude(), southEast.getLatitude()));
                        points.add(Point.fromLngLat(southWest.getLongitude(), southWest.getLatitude()));
                        points.add(Point.fromLngLat(northWest.getLongitude(), northWest.getLatitude()));

                        // Create the LineString from the list of coordinates
                        FeatureCollection collection = FeatureCollection.fromFeatures(new Feature[] {Feature.fromGeometry(LineString.fromLngLats(points))});
                        // The source and the layer share the id "projection", which is the id the
                        // removal step above looks for on the next camera change.
                        map.getStyle().addSource(new GeoJsonSource("projection", collection));
                        map.getStyle().addLayer(new LineLayer("projection", "projection")
                                                    .withProperties(
                                                            PropertyFactory.lineDasharray(new Float[] {0.01f, 2f}),
                                                            PropertyFactory.lineCap(Property.LINE_CAP_ROUND),
                                                            PropertyFactory.lineJoin(Property.LINE_JOIN_ROUND),
                                                            PropertyFactory.lineWidth(5f),
                                                            PropertyFactory.lineColor(Color.parseColor("#e55e5e"))
                                                    ));
                        // Setting the flag after adding ensures that only a square that was
                        // actually drawn gets removed on the next camera event.
                        projectionSourceDelete = true;
                    }
                }
            }
        });
    }


    public void downloadRegion(String regionName) {
        // define offline region
        LatLngBounds bounds = boundsForDownload;
        // The tile pyramid covers zoom 0 through 13 of the same style URL the map displays. It is
        // scaled by the screen density so the tiles match what this device renders.
        double minZoom = 0;
        double maxZoom = 13;
        float pixelRatio = this.getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                "mapbox://styles/doniaoceanologie/cjh976hwy7nli2snx4ui9m9kd",
                bounds,
                minZoom,
                maxZoom,
                pixelRatio);

        // set region name
        byte[] metadata = null;
        try {
            String JSON_CHARSET = "UTF-8";
            String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
            String JSON_FIELD_REGION_DATE = "FIELD_REGION_DATE";
            String FORMAT = "yyyy-MM-dd HH:mm:ss";
            // SimpleDateFormat uses the device's default locale and time zone, so the stored date
            // is local time.
            SimpleDateFormat formatter = new SimpleDateFormat(FORMAT);

            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_FIELD_REGION_NAME, regionName);
            jsonObject.put(JSON_FIELD_REGION_DATE, formatter.format(new Date()));
            String json = jsonObject.toString();
            // The metadata is JSON with the region name and creation date, encoded as UTF-8 bytes.
            // If any step throws, metadata stays null and is still passed on below.
            metadata = json.getBytes(JSON_CHARSET);
        } catch (Exception e) {
        }

        // start the download
        activity.downloadRegion(definition, metadata);
    }
    public void showErrorView()
    {
        // Returning while the bar is visible keeps repeated errors from restarting the animation
        // or stacking extra close timers.
        if (errorLinearLayout.getVisibility() == View.VISIBLE)
            return;

        errorLinearLayout.setVisibility(View.VISIBLE);
        // ofFloat with a single value animates from the current translationY to 58 dp. After a
        // previous close left it at minus 58 dp, the bar slides 116 dp down into view.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        // Cache la vue
        Handler handler = new Handler();
        // The Handler is bound to the calling thread's Looper, so closeErrorView runs on that
        // thread five seconds after the bar appears.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                closeErrorView();
            }
        }, 5000);
    }
    public void closeErrorView()
    {
        // Visibility switches to GONE only when the slide-up ends. During those 300 ms the bar
        // still counts as visible, so a new showErrorView call returns early.
        if (errorLinearLayout.getVisibility() == View.GONE)
            return;

        // Sliding to minus 58 dp moves the bar back above the screen. showErrorView's next
        // animation starts from this offset.
        ObjectAnimator animation = ObjectAnimator.ofFloat(errorLinearLayout, "translationY", -DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
        animation.addListener(new Animator.AnimatorListener()
        {
            @Override
            public void onAnimationStart(Animator animation) {}
            @Override
            public void onAnimationEnd(Animator animation) { errorLinearLayout.setVisibility(View.GONE); }
            @Override
            public void onAnimationCancel(Animator animation) {}
            @Override
            public void onAnimationRepeat(Animator animation) {}
        });
    }


    /**
     * La vue va être détruite
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's mesCartesFragment reference when this fragment is destroyed.
        activity.mesCartesFragment = null;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        // Each of these lifecycle overrides forwards to MapView's method of the same name, as the
        // Mapbox SDK requires.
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
        // The MapView belongs to the fragment's view, so it is destroyed here with the view rather
        // than in onDestroy.
        mapView.onDestroy();
    }
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    // Offline map
    public static final String JSON_CHARSET = "UTF-8";
    /**
     * These hold the same key values that downloadRegion writes into the region metadata JSON.
     */
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    public static final String JSON_FIELD_REGION_DATE = "FIELD_REGION_DATE";
}
