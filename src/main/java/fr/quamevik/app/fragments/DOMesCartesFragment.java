/*
 * Displays a Mapbox map on which the user picks an area, names it and passes it to the host
 * activity to be stored for offline use. Each stored area is drawn on the map as a tinted
 * rectangle. initViews wires the views and starts loading the style, then applies the saved layer
 * visibility and the user's boat icon; a camera listener recolors a mask and draws a dashed
 * outline depending on zoom. A download runs through downloadRegionDialog and then downloadRegion,
 * which builds the tile definition and metadata, while startProgress, setPercentage and
 * endProgress drive the progress widgets. boundsForDownload must be set by the dialog before
 * downloadRegion(String) reads it, and the polygons list and isEndNotified are shared across
 * calls.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.LineString;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.PolygonOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.Property;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOShom;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineCap;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineColor;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineDasharray;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineJoin;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineWidth;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.rasterOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOpacity;

/**
 * Registered as activity.mesCartesFragment from onStart until its view or the fragment itself is
 * destroyed, so the activity can reach the public views and the progress methods while the screen
 * exists.
 */
public class DOMesCartesFragment extends Fragment {

    /**
     * Host activity, cast in onAttach; it supplies the location, offline manager, zone counter and
     * region name lists used throughout this class.
     */
    private DOMainActivity activity;
    public MapView mapView;
    /**
     * Assigned only when onMapReady fires and null before that, which is why the download click
     * and the camera listener check it first.
     */
    public MapboxMap map;
    private ImageView masqueImageView;
    /**
     * Options of the polygons currently drawn, kept so refreshPolygons can remove each drawn
     * polygon before it draws the stored regions again.
     */
    private ArrayList<PolygonOptions> polygons = new ArrayList<>();
    private MarkerOptions myMarker;
    /**
     * Written by downloadRegionDialog before it shows the name prompt and read later by
     * downloadRegion(String), so that overload relies on the dialog having run first.
     */
    private LatLngBounds boundsForDownload;
    /**
     * Heights of the two root layouts, filled in by posted runnables once layout has measured
     * them; they stay 0 until then.
     */
    private float heightScreen;
    private CheckBox shomCheckBox;
    private float heightTop;

    /* Download & list */
    public TextView downloadTextView;
    public TextView listTextView;

    /* Progress & End */
    public ProgressBar progressBar;
    public TextView pourcentTextView;
    private LinearLayout pourcentLayout;
    /**
     * Cleared by startProgress and set by endProgress, so endProgress acts only once per download
     * however often it is called.
     */
    public boolean isEndNotified;

    /* JSON encoding/decoding */
    public static final String JSON_CHARSET = "UTF-8";
    /**
     * Keys of the JSON object written as region metadata; the values are the region name and a
     * "yyyy-MM-dd HH:mm:ss" timestamp.
     */
    public static final String JSON_FIELD_REGION_NAME = "FIELD_REGION_NAME";
    public static final String JSON_FIELD_REGION_DATE = "FIELD_REGION_DATE";
    /**
     * Marker showing the user's position; refreshPosition creates it the first time it runs with a
     * map, and it is reset to null whenever a new map becomes ready.
     */
    private Marker userMarker;
    /**
     * True while a "projection" source and layer added by the camera listener are on the style, so
     * the next camera change removes them before it draws again.
     */
    private boolean projectionSourceDelete;

    public int regionSelected;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast means only a DOMainActivity can host this fragment; any other host makes it
        // throw ClassCastException.
        this.activity = (DOMainActivity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_mes_cartes, container,false);

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are wired here because getView() is non-null only after onCreateView has returned
        // the inflated layout.
        initViews(savedInstanceState);
    }

    /**
     * Every lookup goes through getView(), so this must run after onCreateView; the map itself is
     * set up later and asynchronously, once getMapAsync calls back.
     */
    public void initViews(Bundle savedInstanceState) {

        TextView fragmentTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
        fragmentTextView.setTypeface(DOFonts.getBarlowBold(activity));

        ImageView backImageview = (ImageView) getView().findViewById(R.id.backImageView);
        backImageview.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.back(true);
            }
        });

        mapView = (MapView) getView().findViewById(R.id.mapView);
        // MapView needs the fragment lifecycle forwarded to it, starting with onCreate and the
        // saved state, before any other MapView call.
        mapView.onCreate(savedInstanceState);
        masqueImageView = (ImageView) getView().findViewById(R.id.masqueImageView);


        TextView enregistrerTextview = (TextView) getView().findViewById(R.id.enregistrerTextView);
        enregistrerTextview.setTypeface(DOFonts.getBarlowBold(activity));


        TextView messageTextview = (TextView) getView().findViewById(R.id.messageTextView);
        messageTextview.setTypeface(DOFonts.getMontSerratRegular(activity));

        final DOAppPreferences preferences = new DOAppPreferences(activity);

        shomCheckBox = (CheckBox) getView().findViewById(R.id.shomCheckBox);
        shomCheckBox.setTypeface(DOFonts.getBarlowRegular(activity));

        // Only a stored value of exactly "OK" ticks the box; null or any other value leaves it
        // unticked.
        if(preferences.getVariable("shomCheckBox") == null){
            shomCheckBox.setChecked(false);
        } else  if(preferences.getVariable("shomCheckBox").equals("OK")) {
            shomCheckBox.setChecked(true);
        } else {
            shomCheckBox.setChecked(false);
        }


        shomCheckBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only "is_premium" equal to lowercase "ok" counts as premium. Otherwise the tick
                // this click just made is undone and the subscription popup is shown, and nothing
                // is saved.
                if(preferences.getVariable("is_premium") == null || !preferences.getVariable("is_premium").equals("ok")){
                    shomCheckBox.setChecked(false);
                    activity.showPopupAbonnementNecessaire();
                } else {
                    if(shomCheckBox.isChecked()){
                        // Saved as "OK" or "KO", the same values the startup check above reads.
                        preferences.saveVariable("shomCheckBox", "OK");
                    } else {
                        preferences.saveVariable("shomCheckBox", "KO");
                    }
                }

            }
        });

        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(@NonNull MapboxMap mapboxMap) {
                map = mapboxMap;
                // A freshly ready map carries no markers, so the old reference is dropped and
                // refreshPosition will add a new one.
                userMarker = null;

                // setStyle loads asynchronously, so the code after this call (gestures, camera,
                // marker, polygons) runs without waiting for onStyleLoaded.
                mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/sample-account/cjh976hwy7nli2snx4ui9m9kd?fresh=true"), new Style.OnStyleLoaded() {

                    @Override
                    public void onStyleLoaded(@NonNull Style style) {
                        // The four position images are registered on the style under these ids so
                        // that style layers can refer to them by name.
                        Drawable drawable = getResources().getDrawable(R.drawable.position_user);
                        Bitmap mBitmap = BitmapUtils.getBitmapFromDrawable(drawable);
                        style.addImage("position_user", mBitmap, false);

                        Drawable drawable1 = getResources().getDrawable(R.drawable.position_user_orange);
                        Bitmap mBitmap1 = BitmapUtils.getBitmapFromDrawable(drawable1);
                        style.addImage("position_user_orange", mBitmap1, false);

                        Drawable drawable2 = getResources().getDrawable(R.drawable.position_user_rouge);
                        Bitmap mBitmap2 = BitmapUtils.getBitmapFromDrawable(drawable2);
                        style.addImage("position_user_rouge", mBitmap2, false);

                        Drawable drawable3 = getResources().getDrawable(R.drawable.position_user_vert);
                        Bitmap mBitmap3 = BitmapUtils.getBitmapFromDrawable(drawable3);
                        style.addImage("position_user_vert", mBitmap3, false);

                        // The satellite raster layer is kept on the style and only dimmed: opacity
                        // 1 when satellite is on, 0.01 when it is off.
                        Layer layer1 = style.getLayer("quamevik-satellite");
                        DOAppPreferences preferences = new DOAppPreferences(activity);

                        if (layer1 != null) {
                            if(preferences.isSatellite()){
                                layer1.setProperties(rasterOpacity(1f));
                            }
                            else{
                                layer1.setProperties(rasterOpacity(0.01f));
                            }
                        }

                        // Layer ids are copied into a list first, so every filter loop below walks
                        // the same snapshot of names.
                        ArrayList<String> layers = new ArrayList<>();
                                for (Layer layer : style.getLayers()) {
                                    String id = layer.getId();
                                    layers.add(id);
                                }

                                // Each of the following loops matches ids by substring and reads
                                // one preference key. A null value or "ko" sets the opacities to
                                // 0, and any other value sets them to 1; for example, "layer2" =
                                // "ok" makes every id containing "isobathes" fully opaque.
                                for (String id: layers) {
                                    if(id.contains("isobathes")){
                                        Layer layer = mapboxMap.getStyle().getLayer(id);
                                        if (layer != null) {
                                            if(preferences.getVariable("layer2") == null || preferences.getVariable("layer2").equals("ko")){
                                                layer.setProperties(textOpacity(0f), lineOpacity(0f));
                                            } else {
                                                layer.setProperties(textOpacity(1f), lineOpacity(1f));
                                            }
                                        }
                                    }
                                }

                        for (String id: layers) {
                            // Port layers follow "layer3" and change only text and icon opacity.
                            if(id.contains("ports")){
                                Layer layer = mapboxMap.getStyle().getLayer(id);
                                if (layer != null) {
                                    if(preferences.getVariable("layer3") == null || preferences.getVariable("layer3").equals("ko")){
                                        layer.setProperties(textOpacity(0f), iconOpacity(0f));
                                    } else {
                                        layer.setProperties(textOpacity(1f), iconOpacity(1f));
                                    }
                                }
                            }
                        }

                        for (String id: layers) {
                            // Layers containing "plongee" follow "layer4", text and icon opacity.
                            if(id.contains("plongee")){
                                Layer layer = mapboxMap.getStyle().getLayer(id);
                                if (layer != null) {
                                            if(preferences.getVariable("layer4") == null || preferences.getVariable("layer4").equals("ko")){
                                            layer.setProperties(textOpacity(0f), iconOpacity(0f));
                                            } else {
                                            layer.setProperties(textOpacity(1f), iconOpacity(1f));
                                            }
                                }
                            }
                        }

                        for (String id: layers) {
                            // An id containing "points-interet-premier-8e64" also contains
                            // "points-interet", so the "layer6" loop below runs after this one and
                            // its text and icon opacity replace the values set here, while line
                            // and fill opacity keep the "layer5" setting.
                            if(id.contains("reglementation") || id.contains("reglmentation") || id.contains("points-interet-premier-8e64")){
                                Layer layer = mapboxMap.getStyle().getLayer(id);
                                if (layer != null) {
                                    if(preferences.getVariable("layer5") == null || preferences.getVariable("layer5").equals("ko")){
                                        layer.setProperties(lineOpacity(0f), iconOpacity(0f), textOpacity(0f), fillOpacity(0f));
                                    } else {
                                        layer.setProperties(lineOpacity(1f), iconOpacity(1f), textOpacity(1f), fillOpacity(1f));
                                    }
                                }
                            }
                        }

                        for (String id: layers) {
                            // Every id containing "points-interet" follows "layer6", including the
                            // one also matched by the "layer5" loop above.
                            if(id.contains("points-interet")){
                                Layer layer = mapboxMap.getStyle().getLayer(id);
                                if (layer != null) {
                                    if(preferences.getVariable("layer6") == null || preferences.getVariable("layer6").equals("ko")){
                                        layer.setProperties(textOpacity(0f), iconOpacity(0f));
                                    } else {
                                        layer.setProperties(textOpacity(1f), iconOpacity(1f));
                                    }
                                }
                            }
                        }

                        for (String id: layers) {
                            // Layers containing "biocenoses" follow "layer8" and change text and
                            // fill opacity.
                            if(id.contains("biocenoses")){
                                Layer layer = mapboxMap.getStyle().getLayer(id);
                                if (layer != null) {
                                    if(preferences.getVariable("layer8") == null || preferences.getVariable("layer8").equals("ko")){
                                        layer.setProperties(textOpacity(0f), fillOpacity(0f));
                                    } else {
                                        layer.setProperties(textOpacity(1f), fillOpacity(1f));
                                    }
                                }
                            }
                        }

                        for (String id: layers) {
                            // The hyphen is part of the match, so only ids containing "photos-"
                            // follow "layer9".
                            if(id.contains("photos-")){
                                Layer layer = mapboxMap.getStyle().getLayer(id);
                                if (layer != null) {
                                    if(preferences.getVariable("layer9") == null || preferences.getVariable("layer9").equals("ko")){
                                        layer.setProperties(textOpacity(0f), iconOpacity(0f));
                                    } else {
                                        layer.setProperties(textOpacity(1f), iconOpacity(1f));
                                    }
                                }
                            }
                        }

                    }
                });

                // Rotation gestures are turned off, so the map keeps its bearing as the user pans
                // and zooms.
                map.getUiSettings().setRotateGesturesEnabled(false);

                // Without a known location the camera stays where it is and no marker is drawn
                // here.
                if(activity.myLocation != null){
                    // Flies to the user at zoom 15 over 1000 ms.
                    mapboxMap.animateCamera(CameraUpdateFactory
                            .newCameraPosition(new CameraPosition.Builder()
                                    .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                                    .zoom(15)
                                    .build()), 1000);

                    refreshPosition();
                }


                // Stored regions are drawn whether or not a location is known.
                refreshPolygons();

            }
        });

        mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
            @Override
            public void onCameraDidChange(boolean animated) {
                // Until the style has loaded, camera changes are ignored.
                if(map != null && map.getStyle() != null){
                    // The previous outline is removed first, and the layer goes before the source
                    // because the layer refers to that source.
                    if(projectionSourceDelete) {
                        map.getStyle().removeLayer("projection");
                        map.getStyle().removeSource("projection");
                        projectionSourceDelete = false;
                        }

                        // Zoom picks the case: below 5 the mask is red and no outline is drawn,
                        // which is also where downloadRegionDialog refuses; from 9 up the mask is
                        // green; in between the mask is green and an outline is drawn. For
                        // example, zoom 7.2 falls through to the last branch.
                        if(map.getCameraPosition().zoom < 5){
                            masqueImageView.setBackgroundResource(R.drawable.masque_rouge);
                        } else if (map.getCameraPosition().zoom >= 9){
                            masqueImageView.setBackgroundResource(R.drawable.masque_vert);
                        } else {

                            masqueImageView.setBackgroundResource(R.drawable.masque_vert);

                            // The Location only carries the camera target's coordinates into
                            // DOUtils.createLocation; its provider name is just a label.
                            Location centerLocation = new Location("CenterMap");
                            centerLocation.setLatitude(map.getCameraPosition().target.getLatitude());
                            centerLocation.setLongitude(map.getCameraPosition().target.getLongitude());

                            // Four points are derived from the center with DOUtils.createLocation,
                            // using bearings 45, 315, 135 and 225 and the value 30000, the same
                            // arguments downloadRegionDialog uses for zooms between 5 and 9.
                            Location northLocation = DOUtils.createLocation(centerLocation, 45, 30000);
                            Location westLocation = DOUtils.createLocation(centerLocation, 315, 30000);
                            Location southLocation = DOUtils.createLocation(centerLocation, 135, 30000);
                            Location eastLocation = DOUtils.createLocation(centerLocation, 225, 30000);

                            // Points are added in the order west, north, south, east, and west
                            // again as the fifth point, so the LineString ends where it starts.
                            List<Point> listPoints = new ArrayList<>();
                            listPoints.add(Point.fromLngLat(westLocation.getLongitude(), westLocation.getLatitude()));
                            listPoints.add(Point.fromLngLat(northLocation.getLongitude(), northLocation.getLatitude()));
                            listPoints.add(Point.fromLngLat(southLocation.getLongitude(), southLocation.getLatitude()));
                            listPoints.add(Point.fromLngLat(eastLocation.getLongitude(), eastLocation.getLatitude()));
                            listPoints.add(Point.fromLngLat(westLocation.getLongitude(), westLocation.getLatitude()));

                            String sourceId = "projection";
                            map.getStyle().addSource(new GeoJsonSource(sourceId,
                                    FeatureCollection.fromFeatures(new Feature[]{Feature.fromGeometry(
                                            LineString.fromLngLats(listPoints))})));
                            map.getStyle().addLayer(new LineLayer(sourceId, sourceId).withProperties(
                                    lineDasharray(new Float[] {0.01f, 2f}),
                                    lineCap(Property.LINE_CAP_ROUND),
                                    lineJoin(Property.LINE_JOIN_ROUND),
                                    lineWidth(5f),
                                    lineColor(Color.parseColor("#e55e5e"))
                            ));

                            // Marks the outline for removal on the next camera change.
                            projectionSourceDelete = true;
                        }

                }
            }
        });


        downloadTextView = (TextView) getView().findViewById(R.id.downloadTextView);
        downloadTextView.setTypeface(DOFonts.getBarlowBold(activity));
        downloadTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks before the map is ready are ignored, because the dialog reads the camera
                // position.
                if (map != null) {
                    downloadRegionDialog();
                }
            }
        });

        listTextView = (TextView) getView().findViewById(R.id.listTextView);
        listTextView.setTypeface(DOFonts.getBarlowBold(activity));
        listTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The list of stored regions is shown by the activity, not by this fragment.
                activity.downloadedRegionList();
            }
        });


        progressBar = (ProgressBar) getView().findViewById(R.id.progress_bar);
        pourcentTextView = (TextView) getView().findViewById(R.id.pourcentTextView);
        pourcentLayout = (LinearLayout) getView().findViewById(R.id.pourcentLayout);

        /* Hauteur des layouts */
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.generalLayout);
        // Posting delays the read until after layout, when getHeight() returns the measured size
        // instead of 0.
        generalLayout.post(new Runnable() {
            public void run() {
                heightScreen = generalLayout.getHeight();
            }
        });

        final LinearLayout general2Layout = (LinearLayout) getView().findViewById(R.id.general2Layout);
        general2Layout.post(new Runnable() {
            public void run() {
                heightTop = general2Layout.getHeight();
            }
        });
    }

    /**
     * Adds or moves the user marker at activity.myLocation, with an icon chosen from preferences
     * and rotated by the location's bearing. It does nothing unless map, mapView and a location
     * all exist.
     */
    public void refreshPosition(){

        if(map !=null && mapView != null && activity.myLocation != null) {
            DOAppPreferences preferences = new DOAppPreferences(activity);
            Bitmap myBitmap = null;

            // Without a saved "access_token", the icon is always bateau_7, whatever the boat type
            // or anchor state.
            if (preferences.getVariable("access_token") == null){
                myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
            } else {
                // getTypeBateau picks the image family, isAnchor picks plain or colored, and
                // getFond picks the color: 1 red, 2 or 5 orange, 3 green, 4 or 0 plain. For
                // example, type 3, anchored, fond 5 gives bateau_3_orange. Any other fond value
                // leaves myBitmap null before the rotation below.
                if (preferences.getTypeBateau() == 1) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 2) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 3) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 4) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 5) {
                    // Type 5 uses the position_user images, whose color suffixes are rouge, orange
                    // and vert.
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 6) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 7) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                    }
                }

                else if (preferences.getTypeBateau() == 8) {
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        }
                    }
                }

                else {
                    // Any type outside 1 to 8 falls back to the bateau_7 family.
                    if (preferences.isAnchor() == false) {
                        myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                    } else {
                        if (preferences.getFond() == 1) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                        } else if (preferences.getFond() == 2 || preferences.getFond() == 5) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                        } else if (preferences.getFond() == 3) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                        } else if (preferences.getFond() == 4 || preferences.getFond() == 0) {
                            myBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                    }
                }
            }

            // The bearing is cast to int, so a fractional bearing such as 123.9 becomes 123 before
            // the bitmap is rotated.
            myBitmap = DOUtils.rotateBitmapDegrees(myBitmap, (int)activity.myLocation.getBearing());
            Icon icon = IconFactory.getInstance(activity).fromBitmap(myBitmap);
            LatLng position = new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude());
            // The marker is created once and then moved and re-iconed in place, so repeated calls
            // never stack markers.
            if (userMarker == null) {
                userMarker = map.addMarker(new MarkerOptions().position(position).icon(icon));
            } else {
                userMarker.setPosition(position);
                userMarker.setIcon(icon);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's reference so it does not call into a destroyed fragment.
        activity.mesCartesFragment = null;
    }

    @Override
    public void onStart() {
        super.onStart();

        // Registers with the activity each time the fragment starts; onDestroyView and onDestroy
        // clear this reference.
        activity.mesCartesFragment = this;
        // This and the following callbacks forward each lifecycle step to MapView, which needs
        // them to start, pause and stop rendering and to free resources.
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
        // The MapView is destroyed along with the fragment's view, and the activity reference is
        // cleared so that no progress update reaches views that are gone.
        mapView.onDestroy();
        activity.mesCartesFragment = null;

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }


    /**
     * Below zoom 5 it only shows a message. Otherwise it fixes boundsForDownload from the current
     * camera and asks for a name; OK then schedules downloadRegion one second later.
     */
    private void downloadRegionDialog() {
        // The OK button of this message does nothing except close it, and return skips the name
        // prompt.
        if (this.map.getCameraPosition().zoom < 5) {
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.Zoomer_d_avantage_pour_capturer_la_zone))
                    .setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            return;
        }

        // Between zoom 5 and 9, the bounds come from the four points derived around the camera
        // target, passed to LatLngBounds.from in the order shown.
        if (this.map.getCameraPosition().zoom < 9) {
            Location centerLocation = new Location("CenterMap");
            centerLocation.setLatitude(map.getCameraPosition().target.getLatitude());
            centerLocation.setLongitude(map.getCameraPosition().target.getLongitude());

            Location northLocation = DOUtils.createLocation(centerLocation, 45, 30000);
            Location westLocation = DOUtils.createLocation(centerLocation, 315, 30000);
            Location southLocation = DOUtils.createLocation(centerLocation, 135, 30000);
            Location eastLocation = DOUtils.createLocation(centerLocation, 225, 30000);

            boundsForDownload = LatLngBounds.from(northLocation.getLatitude(), northLocation.getLongitude(), southLocation.getLatitude(), eastLocation.getLongitude());
        } else {
            // From zoom 9 up, the bounds are exactly the visible region.
            boundsForDownload = map.getProjection().getVisibleRegion().latLngBounds;
        }

        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(activity);
        final EditText regionNameEdit = new EditText(activity);

        regionNameEdit.setHint(getString(R.string.Exemple_La_Bretagne));
        builder.setTitle(getString(R.string.Telecharger_en_plan_hors_connexion))
                .setView(regionNameEdit)
                .setMessage(getString(R.string.Entrez_un_nom_pour_ce_plan))
                .setPositiveButton(getString(R.string.OK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final String regionName = regionNameEdit.getText().toString();
                        // An empty name becomes "Zone " plus activity.nbZone and skips the
                        // connectivity check. For example, with nbZone 3 the region is named "Zone
                        // 3", and downloadRegion then raises nbZone to 4.
                        if (regionName.length() == 0) {
                            // The keyboard is hidden first, and the download is posted one second
                            // later on a Handler bound to the current thread's looper.
                            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(regionNameEdit.getWindowToken(), 0);
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {
                                    downloadRegion("Zone " +activity.nbZone);
                                }
                            }, 1 * 1000L);
                        } else {

                            // Named regions are checked for connectivity first; when offline, a
                            // toast is shown and nothing is requested.
                            if (DOUtils.isOnline(activity) == false) {
                                Toast.makeText(activity, getString(R.string.no_internet_carte), Toast.LENGTH_SHORT).show();
                            } else {
                                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                                imm.hideSoftInputFromWindow(regionNameEdit.getWindowToken(), 0);
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        downloadRegion(regionName);
                                    }
                                }, 1 * 1000L);
                            }
                        }

                    }
                })
                .setNegativeButton(getString(R.string.Annuler), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling stores nothing, but boundsForDownload keeps the value set
                        // when the dialog opened.
                        dialog.cancel();
                    }
                });
        builder.show();
    }

    public void downloadShom(ArrayList<DOShom> selectedShom) {
    }

    /**
     * Starts a download of boundsForDownload under the given name. It raises activity.nbZone on
     * every call, named or not, so default names keep counting up.
     */
    public void downloadRegion(final String regionName) {

        activity.nbZone ++;

        // Start progress bar
        startProgress();

        // Create offline definition using the app style
        // and the bounds chosen for download
        LatLngBounds bounds = boundsForDownload;
        // Tiles are requested from zoom 0 through 13.
        double minZoom = 0;
        double maxZoom = 13;
        // Screen density is used as the pixel ratio, for example 2.0 on an xhdpi screen, so the
        // stored tiles match the display.
        float pixelRatio = this.getResources().getDisplayMetrics().density;



        // The definition uses the same style URL as the displayed map.
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                "mapbox://styles/sample-account/cjh976hwy7nli2snx4ui9m9kd", bounds, minZoom, maxZoom, pixelRatio);

        // Build a JSONObject with the region name and date,
        // and encode it as the region metadata
        byte[] metadata;
        try {
            // A new SimpleDateFormat is made per call, using the device's default locale and time
            // zone.
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_FIELD_REGION_NAME, regionName);
            jsonObject.put(JSON_FIELD_REGION_DATE, dateFormat.format(new Date()));
            String json = jsonObject.toString();
            // If building or encoding the JSON throws, metadata falls back to null, and the
            // download is still passed to the activity.
            metadata = json.getBytes(JSON_CHARSET);
        } catch (Exception exception) {
            metadata = null;
        }

        // The activity performs the storage; this fragment only supplies the definition and
        // metadata.
        activity.downloadRegion(definition, metadata);

    }


    /**
     * Same as the other overload, but with caller-supplied bounds; it does not touch nbZone or
     * boundsForDownload.
     */
    public void downloadRegion(final String regionName, LatLngBounds bounds) {

        // Start progress bar
        startProgress();

        // Create offline definition using the app style
        // and the given bounds
        double minZoom = 0;
        double maxZoom = 13;
        // A region named with the localized "Monde" string is limited to zooms 0 and 1, and
        // refreshPolygons never draws it.
        if(regionName.equals(getString(R.string.Monde))){
            maxZoom = 1;
        }
        float pixelRatio = this.getResources().getDisplayMetrics().density;
        OfflineTilePyramidRegionDefinition definition = new OfflineTilePyramidRegionDefinition(
                "mapbox://styles/sample-account/cjh976hwy7nli2snx4ui9m9kd", bounds, minZoom, maxZoom, pixelRatio);

        // Build a JSONObject with the region name and date,
        // and encode it as the region metadata
        byte[] metadata;
        try {
            final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            JSONObject jsonObject = new JSONObject();
            jsonObject.put(JSON_FIELD_REGION_NAME, regionName);
            jsonObject.put(JSON_FIELD_REGION_DATE, dateFormat.format(new Date()));
            String json = jsonObject.toString();
            metadata = json.getBytes(JSON_CHARSET);
        } catch (Exception exception) {
            metadata = null;
        }

        activity.downloadRegion(definition, metadata);

    }


    /**
     * Disables both buttons and shows an indeterminate progress bar, then redraws the region
     * rectangles one second later on the current thread's looper.
     */
    private void startProgress() {
        downloadTextView.setEnabled(false);
        listTextView.setEnabled(false);

        // Start and show the progress bar
        isEndNotified = false;
        // The bar stays indeterminate until the first setPercentage or setPercentageShom call
        // supplies a value.
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.VISIBLE);
        pourcentTextView.setVisibility(View.VISIBLE);
        pourcentLayout.setVisibility(View.VISIBLE);

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            public void run() {
                refreshPolygons();
            }
        }, 1 * 1000L);
    }

    /**
     * Switches the bar to determinate and shows percentage and counts. For example, 42, 120 and
     * 300 display "42%", then on a new line "120/300" followed by the Ressources label.
     */
    public void setPercentage(final int percentage, long count, long total) {
        progressBar.setVisibility(View.VISIBLE);
        pourcentTextView.setVisibility(View.VISIBLE);
        pourcentLayout.setVisibility(View.VISIBLE);

        progressBar.setIndeterminate(false);
        progressBar.setProgress(percentage);

        pourcentTextView.setText(percentage + "%\n"+count+"/"+total+" "+getString(R.string.Ressources));


    }

    /**
     * Same display as setPercentage, with int counts and the Cartes_SHOM label instead.
     */
    public void setPercentageShom(final int percentage, int count, int total) {
        progressBar.setVisibility(View.VISIBLE);
        pourcentTextView.setVisibility(View.VISIBLE);
        pourcentLayout.setVisibility(View.VISIBLE);

        progressBar.setIndeterminate(false);
        progressBar.setProgress(percentage);

        pourcentTextView.setText(percentage + "%\n"+count+"/"+total+" "+getString(R.string.Cartes_SHOM));


    }

    /**
     * Restores the buttons and hides the progress widgets, then redraws the rectangles; because of
     * isEndNotified, this work happens only on the first call after each startProgress.
     */
    public void endProgress(final String message) {

        double topLat = map.getProjection().getVisibleRegion().nearLeft.getLatitude();
        double bottomLat = map.getProjection().getVisibleRegion().farLeft.getLatitude();
        double leftLng = map.getProjection().getVisibleRegion().farLeft.getLongitude();
        double rightLng = map.getProjection().getVisibleRegion().farRight.getLongitude();

        // Don't notify more than once
        if (isEndNotified) {
            return;
        }

        // Re-enables the buttons that startProgress disabled.
        downloadTextView.setEnabled(true);
        listTextView.setEnabled(true);

        // Stop and hide the progress bar
        isEndNotified = true;
        progressBar.setIndeterminate(false);
        progressBar.setVisibility(View.GONE);
        pourcentTextView.setVisibility(View.GONE);
        pourcentLayout.setVisibility(View.GONE);

        // Redraws so the region's color reflects the activity's current name lists.
        refreshPolygons();

    }


    /**
     * Lists stored regions asynchronously and, in the callback, replaces every drawn rectangle
     * with one per region. It needs map to be non-null by the time the callback runs.
     */
    public void refreshPolygons() {
        activity.offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(OfflineRegion[] offlineRegions) {
                /* Remove all Polygon */
                for (PolygonOptions polygonOptions : polygons) {
                    // getPolygon returns the Polygon the map created from these options when
                    // addPolygon was called.
                    map.removePolygon(polygonOptions.getPolygon());
                }

                // The list is replaced, not cleared, and then refilled only with the rectangles
                // drawn below.
                polygons = new ArrayList<>();

                for (OfflineRegion offlineRegion : offlineRegions) {
                    final String name = activity.getRegionName(offlineRegion);

                    // The "Monde" region is never drawn.
                    if(name.equals(getString(R.string.Monde))){
                        continue;
                    }

                    boolean checkMap = false;
                    // checkMapArray may be null and is skipped in that case; currentDownloadMaps
                    // is read without a null check.
                    if(activity.checkMapArray != null){
                        for (String fullName : activity.checkMapArray) {
                            if (name.equals(fullName)) {
                                checkMap = true;
                                break;
                            }
                        }
                    }


                    for (String fullName : activity.currentDownloadMaps) {
                        if (name.equals(fullName)) {
                            checkMap = true;
                            break;
                        }
                    }

                    String colorHex;
                    // Orange "#ff7d18" marks a name found in either activity list; green "#01c324"
                    // marks the others.
                    if(checkMap){
                        colorHex = "#ff7d18";
                    } else {
                        colorHex = "#01c324";
                    }



                    // Get the region bounds and zoom
                    LatLngBounds bounds = ((OfflineTilePyramidRegionDefinition) offlineRegion.getDefinition()).getBounds();
                    // Corners are added clockwise from north-west (NW, NE, SE, SW) and filled at
                    // alpha 0.2.
                    List<LatLng> points = new ArrayList<>();
                    points.add(new LatLng(bounds.getLatNorth(), bounds.getLonWest()));
                    points.add(new LatLng(bounds.getLatNorth(), bounds.getLonEast()));
                    points.add(new LatLng(bounds.getLatSouth(), bounds.getLonEast()));
                    points.add(new LatLng(bounds.getLatSouth(), bounds.getLonWest()));
                    PolygonOptions polygonOptions = new PolygonOptions().addAll(points).alpha(0.2F).fillColor(Color.parseColor(colorHex));
                    polygons.add(polygonOptions);
                    map.addPolygon(polygonOptions);
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Orientation is read from the current resources. Landscape hides the message and the SHOM
        // checkbox; any other orientation shows them.
        final int orientation = getResources().getConfiguration().orientation;

        TextView messageTextview = (TextView) getView().findViewById(R.id.messageTextView);
        messageTextview.setTypeface(DOFonts.getMontSerratRegular(activity));


        // This local lookup shadows the shomCheckBox field but finds the same view id.
        CheckBox shomCheckBox = (CheckBox) getView().findViewById(R.id.shomCheckBox);

        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            messageTextview.setVisibility(View.GONE);
            shomCheckBox.setVisibility(View.GONE);
        } else {
            messageTextview.setVisibility(View.VISIBLE);
            shomCheckBox.setVisibility(View.VISIBLE);
        }

        // The superclass call comes last, after the visibility changes.
        super.onConfigurationChanged(newConfig);
    }

}
