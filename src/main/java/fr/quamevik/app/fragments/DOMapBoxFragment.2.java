package fr.quamevik.app.fragments;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolLongClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.pluginscalebar.ScaleBarOptions;
import com.mapbox.pluginscalebar.ScaleBarPlugin;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOChoixReglementationBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOMooringMapBoueeBottomSheet;
import fr.quamevik.app.bottomsheets.DOPublierBottomSheetFragment;
import fr.quamevik.app.compass.Compass2;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOBathy;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOReglementation;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOOnSwipeTouchListener;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.rasterOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOpacity;

/**
 * Main map screen. It owns the MapView and, once the style is loaded, the line and symbol managers
 * used by the distance tool. It also drives the top-bar values (heading, speed, compass,
 * position), the enlarged value bubble, the trace menu, SOS and the tap handling for style
 * features. Most state lives in fields because the listeners registered in initViews read and
 * write it long after that method returns.
 */
public class DOMapBoxFragment extends Fragment {

    private LayoutInflater mInflater;
    public MapView mapView;
    public ImageView bathymetriqueImageView;
    private ImageView signalImageView, playTraceImageView, centerMesurerImageView,
            shomActionImageView, centrageImageView, deleteMesurerImageView;
    private DOMainActivity activity;
    private boolean onDragMesurer;
    private MapScaleView scaleView;
    private ProgressBar signalProgressBar;
    private LinearLayout invitationLinearLayout, bigValueLayout, rightMesurerLayout;
    public MapboxMap mapboxMap;
    private TextView capValueTextView, vitesseValueTextView, positionValueTextView, capCompassValueTextView, distanceTotaleTextView, distanceTotaleMesurerTextView, bigValueTextView, bigValueUniteTextView;
    /**
     * 1 heading, 2 speed, 3 compass heading, 4 position; -1 means no bubble.
     */
    private int typeBig;
    private Symbol symbol;
    /**
     * The route lines currently drawn. They are deleted before each redraw.
     */
    private List<Line> lastLinesMesure;
    private SymbolManager symbolManager;
    private boolean isCenterAndRotate, mesurerOpen;
    public boolean showBathy, centerAtBegining;
    private FloatingActionsMenu plusButtons;
    /**
     * Screen point under the crosshair. It is null until the first post after layout.
     */
    private PointF centerPoint;
    /**
     * Visible region of the last spot fetch. All zeros means no fetch yet.
     */
    private double lastMinLongitude, lastMaxLongitude, lastMinLatitude, lastMaxLatitude;
    public TextView sosImageView;
    private LineManager lineManager;
    /**
     * arrayOfSymbols holds the measurement points in route order, and the numbering and lines
     * follow that order.
     */
    public ArrayList<Symbol> arrayOfSymbols, arrayOfSymbolsText;
    private RelativeLayout menuTraceLayout, distanceMesurerLayout, tutoLayout;
    private String lastPosCoordonnees;
    private boolean verrouCompass, isCenter, verrouDragged, showShom, isDestroy;
    /**
     * Route length in metres. It is shown divided by 1852, in nautical miles.
     */
    private double distanceTotale;
    private ArrayList<RasterLayer> arrayOfLayersSHOM;
    private ArrayList<ImageSource> arrayOfSourcesSHOM;
    public Layer satelitte;
    private int lastAzimuth;
    public ImageView notifsImageView;
    public TextView notifMenuTextView;
    public ArrayList<String> layersNames;
    private ArrayList<RasterLayer> arrayOfLayersBathys;
    private ArrayList<ImageSource> arrayOfSources;
    private ArrayList<DOASIBoat> arrayOfBoatsASI;
    private ArrayList<DOAnchorageSpot> arrayOfSpotsAnchorages;
    private ArrayList<DOBouee> arrayOfBouees;
    public ArrayList<DOBoat> arrayOfBoats;
    private ArrayList<DOBathy> arrayOfBathys;
    /**
     * Zoom level whose crossing redraws the trace.
     */
    private static int zoomTrace = 10;
    private ArrayList<DOReglementation> arrayOfReglementation;
    public DOSos sos;
    public ArrayList<DOSpot> arrayOfSpots;
    public DOFriend friend;
    public boolean verrouBoatASI;
    /**
     * 0.0 until the first move end.
     */
    private double lastZoom;
    /**
     * Scroll offset for heading 0, in pixels. -1 until computed.
     */
    private int scrollCompassLast;
    public DOSpot spot;
    public boolean verrouSpots;


    /**
     * Stops the user's SOS on the server. A null result is treated as failure. Then the loading
     * overlay is hidden and the button and the stored SOS flag stay unchanged.
     */
    public class StopSos extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.stopSOS(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            // Only on success is the button hidden and the stored flag cleared, so the UI matches
            // the server.
            if (resultFlux != null && resultFlux.isSuccess() == true) {
                sosImageView.setTextColor(Color.WHITE);
                sosImageView.setVisibility(View.GONE);
                DOAppPreferences pref = new DOAppPreferences(activity);
                pref.setSOS(false);
            }
        }
    }

    /**
     * latitude, longitude, message and phone must be set before startTask, because doInBackground
     * reads them directly.
     */
    public class AddSos extends DOAsyncTask {

        public String message, phone;
        public double latitude, longitude;
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {
            resultFlux = DOCompteWebServices.addSOS(activity, latitude, longitude, message, phone);
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            // On success the button turns red and the flag is stored. Its visibility is left as it
            // was.
            if (resultFlux != null && resultFlux.isSuccess() == true) {
                sosImageView.setTextColor(Color.RED);
                DOAppPreferences pref = new DOAppPreferences(activity);
                pref.setSOS(true);
            }
        }
    }

    /**
     * Must run after the view exists: every findViewById goes through getView(), and activity must
     * already be set.
     */
    private void initViews() {
        // The loading overlay is shown when the map opens on a spot or a friend. The spot and
        // friend camera branches hide it again.
        if (spot != null || friend != null) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        }
        // -1 means the compass base offset has not been computed yet.
        scrollCompassLast = -1;
        // -1 means no value bubble is open.
        typeBig = -1;
        RelativeLayout topBarTouchLayout = (RelativeLayout) getView().findViewById(R.id.topBaTouchLayout);
        RelativeLayout relativeTopBarLayout = (RelativeLayout) getView().findViewById(R.id.topBarLayout);
        LinearLayout valuesLinearLayout = (LinearLayout) getView().findViewById(R.id.valuesLayout);
        new DOOnSwipeTouchListener(activity, topBarTouchLayout, this);
        notifsImageView = (ImageView) getView().findViewById(R.id.mapsImageView);
        notifsImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DOCompteMenuFragment fragment = new DOCompteMenuFragment();
                activity.setFragment(fragment, false);
                DOMesAmisV2Fragment fragment1 = new DOMesAmisV2Fragment();
                activity.pushFragment(fragment1, true);
            }
        });
        if (activity.notifCompteTextView.getVisibility() == View.VISIBLE) {
            notifsImageView.setImageResource(R.drawable.push_notif);
        }
        HorizontalScrollView compassScrollView = (HorizontalScrollView) getView().findViewById(R.id.compassScrollView);
        compassScrollView.setSmoothScrollingEnabled(true);
        // Returning true consumes every touch, so the user cannot scroll the compass strip. Only
        // scrollTo below moves it.
        compassScrollView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        Compass2 compass = new Compass2(activity, new Compass2.CompassListener() {
            @Override
            public void onOrientationChanged(float orientation, float pitch, float roll) {
                // Events that arrive while one is being handled are dropped and not queued.
                if (verrouCompass) {
                    return;
                }
                verrouCompass = true;
                lastAzimuth = (int) orientation;
                capCompassValueTextView.setText((int) orientation + "°");
                // While the compass bubble is open it follows every heading update.
                if (typeBig == 3) {
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.GONE);
                    bigValueTextView.setText((int) orientation + "°");
                    bigValueLayout.setVisibility(View.VISIBLE);
                }
                if (scrollCompassLast == -1) {
                    // Computed once, on the first orientation event. Heading 0 puts the 1127 dp
                    // mark at the centre of the screen.
                    scrollCompassLast = DOUtils.getValueInDP(activity, 1127) - (DOUtils.getScreenWidth(activity) / 2);
                }
                // Each 45° shifts the strip by 70 dp, so a heading of 90 scrolls 140 dp past the
                // base and a full turn covers 560 dp.
                int dst = scrollCompassLast + ((int) (orientation * DOUtils.getValueInDP(activity, 70) / 45.f));
                compassScrollView.scrollTo(dst, 0);
                verrouCompass = false;
            }
        });
        compass.start();
        final DOAppPreferences preferences = new DOAppPreferences(activity);

        // Defaults are written only when a key is absent, so choices the user has already made
        // survive. "ok" shows a layer and "ko" hides it. Later code calls equals on some of these
        // keys without a null check and relies on these writes.
        if (preferences.getVariable("layer2") == null) {
            preferences.saveVariable("layer2", "ok");
        }
        if (preferences.getVariable("layer3") == null) {
            preferences.saveVariable("layer3", "ok");
        }
        if (preferences.getVariable("layer4") == null) {
            preferences.saveVariable("layer4", "ok");
        }
        if (preferences.getVariable("layer5") == null) {
            preferences.saveVariable("layer5", "ok");
        }
        if (preferences.getVariable("layer6") == null) {
            preferences.saveVariable("layer6", "ok");
        }
        if (preferences.getVariable("layer8") == null) {
            preferences.saveVariable("layer8", "ok");
        }
        if (preferences.getVariable("layer9") == null) {
            preferences.saveVariable("layer9", "ok");
        }
        if (preferences.getVariable("layer10") == null) {
            preferences.saveVariable("layer10", "ko");
        }
        if (preferences.getVariable("layer11") == null) {
            preferences.saveVariable("layer11", "ko");
        }
        if (preferences.getVariable("layer12") == null) {
            preferences.saveVariable("layer12", "ko");
        }
        if (preferences.getVariable("layer13") == null) {
            preferences.saveVariable("layer13", "ko");
        }
        if (preferences.getVariable("layer14") == null) {
            preferences.saveVariable("layer14", "ko");
        }
        if (preferences.getVariable("layer15") == null) {
            preferences.saveVariable("layer15", "ko");
        }
        if (preferences.getVariable("layer16") == null) {
            preferences.saveVariable("layer16", "ko");
        }
        if (preferences.getVariable("layer17") == null) {
            preferences.saveVariable("layer17", "ok");
        }
        if (preferences.getVariable("layer18") == null) {
            preferences.saveVariable("layer18", "ok");
        }
        if (preferences.getVariable("layer19") == null) {
            preferences.saveVariable("layer19", "ok");
        }
        if (preferences.getVariable("regl1") == null) {
            preferences.saveVariable("regl1", "ok");
        }
        if (preferences.getVariable("regl2") == null) {
            preferences.saveVariable("regl2", "ok");
        }
        if (preferences.getVariable("regl3") == null) {
            preferences.saveVariable("regl3", "ok");
        }
        if (preferences.getVariable("regl4") == null) {
            preferences.saveVariable("regl4", "ok");
        }

        SendSpotWait asyncTask = new SendSpotWait();
        asyncTask.startTask();

        // Cleared only when the last saved camera is restored.
        centerAtBegining = true;

        scaleView = (MapScaleView) getView().findViewById(R.id.scaleView);

        final DOAppPreferences pref = new DOAppPreferences(activity);
        // layer7 defaults to "ko" through a second preferences instance. It writes the same store
        // as the block above.
        if (pref.getVariable("layer7") == null) {
            pref.saveVariable("layer7", "ko");
        }

        // Registers this instance with the activity, which reaches the map through this field.
        activity.mapBoxFragment = this;

        signalProgressBar = (ProgressBar) getView().findViewById(R.id.signalProgressBar);

        shomActionImageView = (ImageView) getView().findViewById(R.id.shomActionImageView);
        distanceTotaleTextView = (TextView) getView().findViewById(R.id.distanceTotaleTextView);
        distanceTotaleMesurerTextView = (TextView) getView().findViewById(R.id.distanceTotaleMesurerTextView);
        distanceTotaleMesurerTextView.setTypeface(DOFonts.getBarlowBold(activity));
        deleteMesurerImageView = (ImageView) getView().findViewById(R.id.deleteMesurerImageView);

        rightMesurerLayout = (LinearLayout) getView().findViewById(R.id.rightMesurerLayout);
        distanceMesurerLayout = (RelativeLayout) getView().findViewById(R.id.distanceMesurerLayout);

        // Measurement lists and total start empty on every initViews, so a previous route is not
        // carried over.
        arrayOfSymbols = new ArrayList<>();
        arrayOfSymbolsText = new ArrayList<>();

        distanceTotale = 0.0;

        LinearLayout capLayout = (LinearLayout) getView().findViewById(R.id.capLayout);
        capLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the active value again closes the bubble. Choosing another value
                // replaces it and closes the SHOM view first.
                if (typeBig == 1) {
                    typeBig = -1;
                    bigValueTextView.setVisibility(View.INVISIBLE);
                    bigValueLayout.setVisibility(View.INVISIBLE);
                    bigValueUniteTextView.setVisibility(View.INVISIBLE);
                } else {
                    if (showShom) {
                        hideShom();
                    }
                    typeBig = 1;
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.GONE);
                    bigValueTextView.setText(capValueTextView.getText().toString());
                    loadBulleValeurSize();
                    bigValueLayout.setBackgroundResource(R.drawable.bulle_valeur);
                }
            }
        });
        final DOAppPreferences finalPreferences = preferences;
        LinearLayout vitesseLayout = (LinearLayout) getView().findViewById(R.id.vitesseLayout);
        vitesseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBig == 2) {
                    typeBig = -1;
                    bigValueTextView.setVisibility(View.INVISIBLE);
                    bigValueLayout.setVisibility(View.INVISIBLE);
                    bigValueUniteTextView.setVisibility(View.INVISIBLE);
                } else {
                    if (showShom) {
                        hideShom();
                    }
                    typeBig = 2;
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.VISIBLE);
                    // The unit suffix is stripped from the small label so the bubble shows the
                    // number and the unit separately. For example, "12 KT" becomes "12" with "KT".
                    // An unrecognised unit value leaves the previous bubble text.
                    if (finalPreferences.getVariable("unites_vitesse").equals("1")) {
                        bigValueTextView.setText(vitesseValueTextView.getText().toString().replace(" KM/H", ""));
                        bigValueUniteTextView.setText("KM/H");
                    } else if (finalPreferences.getVariable("unites_vitesse").equals("2")) {
                        bigValueTextView.setText(vitesseValueTextView.getText().toString().replace(" KT", ""));
                        bigValueUniteTextView.setText("KT");
                    } else if (finalPreferences.getVariable("unites_vitesse").equals("3")) {
                        bigValueTextView.setText(vitesseValueTextView.getText().toString().replace(" M.S", ""));
                        bigValueUniteTextView.setText("M.S");
                    } else if (finalPreferences.getVariable("unites_vitesse").equals("4")) {
                        bigValueTextView.setText(vitesseValueTextView.getText().toString().replace(" MPH", ""));
                        bigValueUniteTextView.setText("MPH");
                    }

                    loadBulleValeurSize();

                    bigValueLayout.setBackgroundResource(R.drawable.bulle_valeur);
                }
            }
        });
        LinearLayout capCompasLayout = (LinearLayout) getView().findViewById(R.id.capCompasLayout);
        capCompasLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBig == 3) {
                    typeBig = -1;
                    bigValueTextView.setVisibility(View.INVISIBLE);
                    bigValueLayout.setVisibility(View.INVISIBLE);
                    bigValueUniteTextView.setVisibility(View.INVISIBLE);
                } else {
                    if (showShom) {
                        hideShom();
                    }
                    typeBig = 3;
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.GONE);
                    bigValueTextView.setText(capCompassValueTextView.getText().toString());
                    loadBulleValeurSize();
                    bigValueLayout.setBackgroundResource(R.drawable.bulle_valeur);
                }
            }
        });
        LinearLayout positionLayout = (LinearLayout) getView().findViewById(R.id.positionLayout);
        positionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (typeBig == 4) {
                    typeBig = -1;
                    bigValueTextView.setVisibility(View.INVISIBLE);
                    bigValueLayout.setVisibility(View.INVISIBLE);
                    bigValueUniteTextView.setVisibility(View.INVISIBLE);
                } else {
                    if (showShom) {
                        hideShom();
                    }
                    typeBig = 4;
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.GONE);
                    bigValueTextView.setText(positionValueTextView.getText().toString());
                    loadBulleValeurSize();
                    // The position bubble is the only one drawn without the bubble background.
                    bigValueLayout.setBackgroundResource(0);
                }
            }
        });
        this.layersNames = new ArrayList<String>();
        // Everything inside runs only once the map is ready. Fields such as mapboxMap stay null
        // until then.
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap mapboxMapParam) {

                mapboxMap = mapboxMapParam;

                mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/doniaoceanologie/cjh976hwy7nli2snx4ui9m9kd?fresh=true"), new Style.OnStyleLoaded() {
                    @Override
                    public void onStyleLoaded(final Style style) {

                        // map scaleBar
                        ScaleBarPlugin scaleBarPlugin = new ScaleBarPlugin(mapView, mapboxMap);
                        float marginScaleBarIphoneX = DOUtils.getValueInDP(activity, 100);
                        ScaleBarOptions scaleBarOptions = new ScaleBarOptions(activity)
                                .setTextColor(R.color.white)
                                .setTextSize(20.0f)
                                .setBarHeight(15.0f)
                                .setBorderWidth(2.0f)
                                .setMetricUnit(true)
                                .setRefreshInterval(15)
                                .setMarginTop(marginScaleBarIphoneX)
                                .setMarginLeft(16f)
                                .setTextBarMargin(15f);
                        scaleBarPlugin.create(scaleBarOptions);

                        // The built-in compass is off because the top bar shows its own compass
                        // strip.
                        mapboxMap.getUiSettings().setCompassEnabled(false);
                        Handler handlerLoadMapBox = new Handler();
                        // Layer setup waits 3000 ms after the style loads. isDestroy is checked
                        // here and again before each later step, because the fragment can be
                        // destroyed during the wait or while this runs.
                        handlerLoadMapBox.postDelayed(new Runnable() {
                            public void run() {

                                if (isDestroy == true) {
                                    return;
                                }

                                // The satellite layer is never removed. It is faded to 0.01
                                // opacity when satellite is off.
                                satelitte = style.getLayer("quamevik-satellite");

                                refreshLayerRegl();
                                if (satelitte != null) {
                                    if (pref.isSatellite() == true) {
                                        satelitte.setProperties(rasterOpacity(1f));
                                    } else {
                                        satelitte.setProperties(rasterOpacity(0.01f));
                                    }
                                }
                                // isobathes
                                layersNames = new ArrayList<String>();
                                for (Layer layer : style.getLayers()) {
                                    layersNames.add(layer.getId());
                                    if (DOMainActivity.ISDEBUG) {
                                        System.out.println("LOGCLEM LAYERS " + layer.getId());
                                    }
                                }
                                for (String name : layersNames) {
                                    if (name.contains("isobathes")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            // Each keyword loop applies one preference flag to
                                            // every style layer whose id contains that keyword. A
                                            // layer is shown unless the flag is exactly "ko". A
                                            // missing flag hides it, because the null test fails
                                            // first.
                                            if (pref.getVariable("layer2") != null && pref.getVariable("layer2").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(lineOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(lineOpacity(0f));
                                            }
                                        }
                                    }
                                }

                                // ports
                                for (String name : layersNames) {
                                    if (name.contains("ports")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            if (pref.getVariable("layer3") != null && pref.getVariable("layer3").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(iconOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(iconOpacity(0f));
                                            }
                                        }
                                    }
                                }
                                // plongee
                                for (String name : layersNames) {
                                    if (name.contains("plongee")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            if (pref.getVariable("layer4") != null && pref.getVariable("layer4").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(iconOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(iconOpacity(0f));
                                            }
                                        }
                                    }
                                }
                                // reglementations
                                for (String name : layersNames) {
                                    System.out.println("TOTITI " + name);
                                    // The "points-interet-premier-8e64" layer also contains
                                    // "points-interet", so the loop below visits it afterwards.
                                    // Its text and icon opacity end up following layer6, while its
                                    // line and fill opacity keep the layer5 value set here.
                                    // Reordering these loops changes which flag wins.
                                    if (name.contains("reglementation") || name.contains("reglmentation") || name.contains("points-interet-premier-8e64")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            if (pref.getVariable("layer5") != null && pref.getVariable("layer5").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(lineOpacity(1f));
                                                layer.setProperties(iconOpacity(1f));
                                                layer.setProperties(fillOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(lineOpacity(0f));
                                                layer.setProperties(iconOpacity(0f));
                                                layer.setProperties(fillOpacity(0f));
                                            }
                                        }
                                    }
                                }

                                // points-interet
                                for (String name : layersNames) {
                                    if (name.contains("points-interet")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            if (pref.getVariable("layer6") != null && pref.getVariable("layer6").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(iconOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(iconOpacity(0f));
                                            }
                                        }
                                    }
                                }
                                // biocenoses
                                for (String name : layersNames) {
                                    if (name.contains("biocenoses")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            if (pref.getVariable("layer8") != null && pref.getVariable("layer8").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(fillOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(fillOpacity(0f));
                                            }
                                        }
                                    }
                                }

                                // photos
                                for (String name : layersNames) {
                                    if (name.contains("photos-")) {
                                        Layer layer = mapboxMap.getStyle().getLayer(name);
                                        if (layer != null) {
                                            if (pref.getVariable("layer9") != null && pref.getVariable("layer9").equals("ko") == false) {
                                                layer.setProperties(textOpacity(1f));
                                                layer.setProperties(iconOpacity(1f));
                                            } else {
                                                layer.setProperties(textOpacity(0f));
                                                layer.setProperties(iconOpacity(0f));
                                            }
                                        }
                                    }
                                }
                                // ASI data is cleared unless verrouBoatASI is set.
                                if (verrouBoatASI == false) {
                                    deleteDonneesASI();
                                }
                                // The fourth argument is the layer the measurement lines are
                                // placed below.
                                lineManager = new LineManager(mapView, mapboxMap, style, "com.mapbox.annotations.points");

                                if (isDestroy == true) {
                                    return;
                                }

                                // Measurement points are drawn below the "donneesASIboat" layer.
                                symbolManager = new SymbolManager(mapView, mapboxMap, style, "donneesASIboat");

                                if (isDestroy == true) {
                                    return;
                                }
                                // Overlap is allowed so that neighbouring numbered points and
                                // their labels are never hidden by symbol collision.
                                symbolManager.setIconAllowOverlap(true);
                                symbolManager.setTextAllowOverlap(true);

                                if (isDestroy == true) {
                                    return;
                                }
                                // Tapping a point shows the route total and that point's
                                // coordinates. distanceTotale is in metres and is shown in
                                // nautical miles, e.g. 3704 m gives "2.00 nm".
                                symbolManager.addClickListener(new OnSymbolClickListener() {
                                    @Override
                                    public void onAnnotationClick(Symbol symbol) {
                                        if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDDLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDDLongitude(symbol.getLatLng().getLongitude()));
                                        } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMDLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDMDLongitude(symbol.getLatLng().getLongitude()));
                                        } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMSLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDMSLongitude(symbol.getLatLng().getLongitude()));
                                        }
                                        distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                                    }
                                });
                                symbolManager.addLongClickListener(new OnSymbolLongClickListener() {
                                    @Override
                                    public void onAnnotationLongClick(final Symbol symbol) {
                                        // Long presses are ignored while a point is being dragged,
                                        // so a drag cannot turn into a delete prompt.
                                        if (onDragMesurer) {
                                            return;
                                        }
                                        new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.Souhaitez_vous_supprimer_ce_point)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                symbolManager.delete(symbol);
                                                arrayOfSymbols.remove(symbol);
                                                ArrayList<LatLng> arrayOfLines = new ArrayList<LatLng>();
                                                int y = 1;
                                                // The loop variable shadows the deleted symbol.
                                                // Remaining points are renumbered 1..n in list
                                                // order, and the trailing blank lines move the
                                                // number off the icon's centre.
                                                for (Symbol symbol : arrayOfSymbols) {
                                                    arrayOfLines.add(symbol.getLatLng());
                                                    symbol.setTextField("" + y + "\n\n\n");
                                                    y++;
                                                }
                                                // Lines and distance are rebuilt from the remaining
                                                // points in their list order, which is the route
                                                // order.
                                                loadLinesAndValues(arrayOfLines);
                                            }
                                        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).show();
                                    }
                                });

                                if (isDestroy == true) {
                                    return;
                                }
                                // These names are the icon-image keys used by symbols and style
                                // layers. For example, "point_mesurer_orange" is used by the
                                // add-point button, so renaming an image breaks every symbol that
                                // refers to it.
                                style.addImage("bouee_close", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bouee_close)), false);
                                style.addImage("bouee_open", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bouee_open)), false);
                                style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
                                style.addImage("position_user_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_orange)), false);
                                style.addImage("position_user_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_rouge)), false);
                                style.addImage("position_user_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_vert)), false);
                                style.addImage("bateau_1", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_1)), false);
                                style.addImage("bateau_2", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_2)), false);
                                style.addImage("bateau_3", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_3)), false);
                                style.addImage("bateau_4", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_4)), false);
                                style.addImage("bateau_5", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_5)), false);
                                style.addImage("bateau_6", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_6)), false);
                                style.addImage("bateau_7", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_7)), false);
                                style.addImage("bateau_8", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bateau_8)), false);
                                style.addImage("bulle_diving", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_diving)), false);
                                style.addImage("bulle_fishing", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_fishing)), false);
                                style.addImage("bulle_anchor", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_anchor)), false);
                                style.addImage("bulle_waypoint", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_waypoint)), false);
                                style.addImage("bulle_danger", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger)), false);
                                style.addImage("bulle_biodiv", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv)), false);
                                style.addImage("bulle_pollution", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_pollution)), false);
                                style.addImage("bulle_meteo", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_meteo)), false);
                                // Adding an image under a name already registered replaces the
                                // earlier one.
                                style.addImage("bulle_meteo", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_meteo)), false);
                                style.addImage("bulle_danger", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger)), false);

                                style.addImage("bulle_danger_plongeur", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_plongeur)), false);
                                style.addImage("bulle_danger_meduse", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_meduse)), false);
                                style.addImage("bulle_danger_homme", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_homme)), false);
                                style.addImage("bulle_danger_accident", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_accident)), false);
                                style.addImage("bulle_danger_traffic", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_traffic)), false);
                                style.addImage("bulle_danger_obstacle", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_obstacle)), false);
                                style.addImage("bulle_danger_autre", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_danger_autre)), false);
                                style.addImage("bulle_biodiv_dolphin", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_dolphin)), false);
                                style.addImage("bulle_biodiv_whale", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_whale)), false);
                                style.addImage("bulle_biodiv_turtle", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_turtle)), false);
                                style.addImage("bulle_biodiv_ray", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_ray)), false);
                                style.addImage("bulle_biodiv_shark", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_shark)), false);
                                style.addImage("bulle_biodiv_marine_plant", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_marine_plant)), false);
                                style.addImage("bulle_biodiv_coral", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_coral)), false);
                                style.addImage("bulle_biodiv_autre", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_biodiv_autre)), false);
                                style.addImage("bulle_pollution_hydrocarb", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_pollution_hydrocarb)), false);
                                style.addImage("bulle_pollution_macro_waste", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_pollution_macro_waste)), false);
                                style.addImage("bulle_pollution_autre", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_pollution_autre)), false);
                                style.addImage("bulle_meteo_vague", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_meteo_vague)), false);
                                style.addImage("bulle_meteo_orage", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_meteo_orage)), false);
                                style.addImage("bulle_meteo_vent", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_meteo_vent)), false);
                                style.addImage("bulle_meteo_pluie", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.bulle_meteo_pluie)), false);
                                style.addImage("origami_orange_map", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_orange_map)), false);
                                style.addImage("sos", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.sos)), false);
                                style.addImage("origami_vert_map", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_vert_map)), false);
                                style.addImage("origami_bleu_map", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_bleu_map)), false);
                                style.addImage("origami_blanc_map", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_blanc_map)), false);
                                style.addImage("origami_orange_map_inverse", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_orange_map_inverse)), false);
                                style.addImage("origami_vert_map_inverse", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_vert_map_inverse)), false);
                                style.addImage("origami_bleu_map_inverse", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_bleu_map_inverse)), false);
                                style.addImage("origami_rouge_map_inverse", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_rouge_map_inverse)), false);
                                style.addImage("origami_blanc_map_inverse", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_blanc_map_inverse)), false);
                                style.addImage("point_mesurer", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.point_mesurer)), false);
                                style.addImage("point_mesurer_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.point_mesurer_orange)), false);
                                // Only "point_mesure_blanc" is registered as SDF (true), so only
                                // that image takes an icon colour tint.
                                style.addImage("point_mesure_blanc", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.point_mesure_blanc)), true);
                                style.addImage("point_mesure_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.point_mesure_orange)), false);
                                style.addImage("origami_blanc", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_blanc)), false);
                                style.addImage("ais00", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais00)), false);
                                style.addImage("ais01", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais01)), false);
                                style.addImage("ais02", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais02)), false);
                                style.addImage("ais03", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais03)), false);
                                style.addImage("ais04", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais04)), false);
                                style.addImage("ais05", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais05)), false);
                                style.addImage("ais06", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais06)), false);
                                style.addImage("ais07", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais07)), false);
                                style.addImage("ais08", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais08)), false);
                                style.addImage("ais09", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais09)), false);
                                style.addImage("ais010", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais010)), false);
                                style.addImage("ais011", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.ais011)), false);
                                style.addImage("m0", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m0)), false);
                                style.addImage("m1", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m1)), false);
                                style.addImage("m2", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m2)), false);
                                style.addImage("m3", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m3)), false);
                                style.addImage("m4", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m4)), false);
                                style.addImage("m5", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m5)), false);
                                style.addImage("m6", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m6)), false);
                                style.addImage("m7", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m7)), false);
                                style.addImage("m8", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m8)), false);
                                style.addImage("m9", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m9)), false);
                                style.addImage("m10", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m10)), false);
                                style.addImage("m11", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.m11)), false);
                                style.addImage("cluster_ais", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.cluster_ais)), false);
                                style.addImage("origami_rouge_map", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.origami_rouge_map)), false);
                                style.addImage("spot_anchorage_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_vert)), false);
                                style.addImage("spot_anchorage_bleu", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_bleu)), false);
                                style.addImage("spot_anchorage_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_rouge)), false);
                                style.addImage("spot_anchorage_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_orange)), false);

                                if (isDestroy == true) {
                                    return;
                                }

                                symbolManager.addDragListener(new OnSymbolDragListener() {

                                    @Override
                                    public void onAnnotationDragStarted(Symbol symbol) {
                                        // verrouDragged turns off all three drag callbacks
                                        // together.
                                        if (verrouDragged) {
                                            return;
                                        }
                                        onDragMesurer = true;
                                        // Values are cleared at drag start because they refer to
                                        // the old route until the drag finishes.
                                        deleteValues();
                                    }

                                    @Override
                                    public void onAnnotationDrag(Symbol symbol) {
                                        if (verrouDragged) {
                                            return;
                                        }
                                        onDragMesurer = true;
                                        // The previous route lines are deleted before redrawing,
                                        // so only one route is ever shown.
                                        if (lastLinesMesure != null) {
                                            lineManager.delete(lastLinesMesure);
                                        }
                                        ArrayList<LatLng> arrayOfLines = new ArrayList<LatLng>();
                                        for (Symbol symbolMap : arrayOfSymbols) {
                                            // Only the dragged symbol, matched by id, gets the new
                                            // position. The others keep theirs and the point order
                                            // is unchanged.
                                            if (symbolMap.getId() == symbol.getId()) {
                                                symbolMap.setLatLng(symbol.getLatLng());
                                                arrayOfLines.add(symbol.getLatLng());
                                            } else {
                                                arrayOfLines.add(symbolMap.getLatLng());
                                            }
                                        }
                                        refreshLines(arrayOfLines);
                                    }

                                    @Override
                                    public void onAnnotationDragFinished(Symbol symbol) {
                                        if (verrouDragged) {
                                            return;
                                        }
                                        if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDDLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDDLongitude(symbol.getLatLng().getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                                            // lastPosCoordonnees keeps the dropped point's text in
                                            // the current coordinate format.
                                            lastPosCoordonnees = DOUtils.getDDLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDDLongitude(symbol.getLatLng().getLongitude());
                                        } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMDLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDMDLongitude(symbol.getLatLng().getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                                            lastPosCoordonnees = DOUtils.getDMDLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDMDLongitude(symbol.getLatLng().getLongitude());
                                        } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMSLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDMSLongitude(symbol.getLatLng().getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                                            lastPosCoordonnees = DOUtils.getDMSLatitude(symbol.getLatLng().getLatitude()) + " | " + DOUtils.getDMSLongitude(symbol.getLatLng().getLongitude());
                                        }

                                        // onDragMesurer is cleared before reloadValues so that
                                        // long presses work again once the values are recomputed.
                                        onDragMesurer = false;

                                        reloadValues();
                                    }
                                });
                                // The stored trace is drawn only when display is enabled and
                                // nothing is being recorded. While recording, the map-ready code
                                // restores the trace menu instead.
                                if (pref.isTraceAfficher() == true && activity.saveTraceOn == false) {
                                    showTraceWithColorVitesse();
                                }
                                // Camera priority on first load: the anchoring zoom flag, then the
                                // opened spot, friend, SOS, the last saved camera, and finally the
                                // current location. Only the first match runs.
                                if (pref.getVariable("is_for_ancrage_zoom") != null && pref.getVariable("is_for_ancrage_zoom").equals("true")) {
                                    if (activity.myLocation != null) {
                                        CameraPosition position = new CameraPosition.Builder().bearing(1).target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).zoom(17).build();
                                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    }
                                    refreshPosition();
                                } else if (spot != null) {
                                    CameraPosition position = new CameraPosition.Builder().bearing(1).target(new LatLng(spot.getLatitude(), spot.getLongitude())).zoom(17).build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    activity.mainLoadingLayout.setVisibility(View.GONE);

                                    // Waits 2000 ms, longer than the 1000 ms camera animation, so
                                    // the visible region is read at the spot's zoom and not
                                    // mid-flight.
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            // Bounds come from the corners: the nearLeft latitude
                                            // as minimum, the farLeft latitude as maximum, and the
                                            // farLeft and farRight longitudes as the horizontal
                                            // range. This holds only while the map stays close to
                                            // north-up, which is why rotation gestures are
                                            // disabled and every camera uses a bearing of 1. The
                                            // values also seed the baseline that the move-end
                                            // tolerance check compares against.
                                            lastMinLatitude = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
                                            lastMaxLatitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
                                            lastMinLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
                                            lastMaxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

                                            if (pref.getVariable("access_token") != null) {
                                                GetAllSpotsAround asyncTaskGetAllSpots = new GetAllSpotsAround();
                                                asyncTaskGetAllSpots.latitudeMin = lastMinLatitude;
                                                asyncTaskGetAllSpots.latitudeMax = lastMaxLatitude;
                                                asyncTaskGetAllSpots.longitudeMin = lastMinLongitude;
                                                asyncTaskGetAllSpots.longitudeMax = lastMaxLongitude;
                                                asyncTaskGetAllSpots.startTask();
                                            }
                                        }
                                    }, 2000);


                                } else if (friend != null) {
                                    CameraPosition position = new CameraPosition.Builder().bearing(1).target(new LatLng(friend.getLatitude(), friend.getLongitude())).zoom(17).build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    activity.mainLoadingLayout.setVisibility(View.GONE);
                                } else if (sos != null) {
                                    CameraPosition position = new CameraPosition.Builder().bearing(1).target(new LatLng(sos.getLatitude(), sos.getLongitude())).zoom(17).build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);

                                    double minyOldWorld = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
                                    double maxyOldWorld = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
                                    double minxOldWorld = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
                                    double maxxOldWorld = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();
                                } else if (activity.lastLongitude != 0.0 && activity.lastLatitude != 0.0) {
                                    centerAtBegining = false;
                                    CameraPosition position = new CameraPosition.Builder().bearing(1).target(new LatLng(activity.lastLatitude, activity.lastLongitude)).zoom(activity.lastZoom).build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    refreshPosition();
                                } else if (activity.myLocation != null) {
                                    CameraPosition position = new CameraPosition.Builder().bearing(1).target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).zoom(17).build();
                                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    refreshPosition();
                                }
                                // Runs after the priority chain above, so its animation replaces
                                // any camera move started there. The flag is consumed here and has
                                // no effect on later loads.
                                if (activity.centerOnMapForInit == true) {
                                    isCenter = true;
                                    isCenterAndRotate = false;
                                    centrageImageView.setImageResource(R.drawable.map_geoloc1_v2);
                                    centerMesurerImageView.setVisibility(View.GONE);
                                    activity.centerOnMapForInit = false;
                                    if (activity.myLocation != null) {
                                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(1).zoom(17).build();
                                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    }
                                }
                                // getbouees
                                GetBouees asyncTaskGetBouees = new GetBouees();
                                asyncTaskGetBouees.startTask();

                                // getallboats
                                GetAllBoatsAround asyncTaskGetAllBoats = new GetAllBoatsAround();
                                asyncTaskGetAllBoats.startTask();

                                // getallspotsAnchorage
                                showSpotAnchorage();
                            }
                        }, 3000);
                    }
                });

                // This runs as soon as the map is ready and does not wait for the style and the 3
                // s delay above.
                if (activity.saveTraceOn == true) {
                    showMenuTraceLayout();
                    playTraceImageView.setImageResource(R.drawable.btn_stop_v2);
                    refreshTraceInfos();
                    refreshTrace();
                }
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);

                // Maximum zoom is 21 when online and 19 offline. It is checked again on each move
                // end unless the SHOM view is on.
                if (DOUtils.isOnline(activity) == true) {
                    mapboxMap.setMaxZoomPreference(21);
                } else {
                    mapboxMapParam.setMaxZoomPreference(19);
                }
                mapboxMapParam.addOnCameraMoveListener(new MapboxMap.OnCameraMoveListener() {
                    @Override
                    public void onCameraMove() {
                        // centerPoint is set only after layout, in the post on
                        // centerMesurerImageView, and is read here on every camera move.
                        final LatLng latLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                        // With the measure tool open, the readout shows the total route distance
                        // and the crosshair's coordinates. Otherwise it shows the coordinates
                        // only. Coordinate formats: "1" DD, "2" DMD, "3" DMS. Any other value
                        // leaves the text unchanged.
                        if (mesurerOpen == true) {
                            if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDDLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMSLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            }
                        } else {
                            if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                distanceTotaleTextView.setText(DOUtils.getDDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDDLongitude(latLng.getLongitude()));
                            } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                distanceTotaleTextView.setText(DOUtils.getDMDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(latLng.getLongitude()));
                            } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                distanceTotaleTextView.setText(DOUtils.getDMSLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(latLng.getLongitude()));
                            }
                        }
                    }
                });

                mapboxMapParam.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(MoveGestureDetector detector) {

                    }

                    @Override
                    public void onMove(MoveGestureDetector detector) {

                        final LatLng latLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                        if (mesurerOpen == true) {
                            if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDDLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMSLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            }
                        } else {
                            if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                distanceTotaleTextView.setText(DOUtils.getDDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDDLongitude(latLng.getLongitude()));
                            } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                distanceTotaleTextView.setText(DOUtils.getDMDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(latLng.getLongitude()));
                            } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                distanceTotaleTextView.setText(DOUtils.getDMSLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(latLng.getLongitude()));
                            }
                        }
                    }

                    @Override
                    public void onMoveEnd(MoveGestureDetector detector) {
                        System.out.println("LOGCLEM onMoveEnd ");

                        if (showShom == false) {
                            if (DOUtils.isOnline(activity) == true) {
                                mapboxMap.setMaxZoomPreference(21);
                            } else {
                                mapboxMapParam.setMaxZoomPreference(19);
                            }
                        }

                        if (mapboxMapParam != null && mapboxMapParam.getStyle() != null) {
                            Layer layer = mapboxMapParam.getStyle().getLayer("biowater");
                            if (layer != null) {
                                // The biowater layer needs all three: satellite on, layer8 exactly
                                // "ok" (stricter than the biocenoses loop, which shows anything
                                // but "ko"), and zoom 9 or more. At zoom 8.5 it stays faded at
                                // 0.01 even with both settings on.
                                if (pref.isSatellite() == true && pref.getVariable("layer8") != null && pref.getVariable("layer8").equals("ok") == true && mapboxMapParam.getCameraPosition().zoom >= 9) {
                                    System.out.println("biowater 1");
                                    layer.setProperties(fillOpacity(1f));
                                    layer.setProperties(rasterOpacity(1f));
                                } else {
                                    System.out.println("biowater 0");
                                    layer.setProperties(fillOpacity(0.01f));
                                    layer.setProperties(rasterOpacity(0.01f));
                                }
                            } else {
                                System.out.println("biowater null");
                            }
                        }

                        final LatLng latLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);
                        if (mesurerOpen == true) {
                            if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDDLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm") + "\n" + DOUtils.getDMSLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(latLng.getLongitude()));
                                distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                            }
                        } else {
                            if (preferences.getVariable("unites_coordonnees").equals("1")) {
                                distanceTotaleTextView.setText(DOUtils.getDDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDDLongitude(latLng.getLongitude()));
                            } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                                distanceTotaleTextView.setText(DOUtils.getDMDLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(latLng.getLongitude()));
                            } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                                distanceTotaleTextView.setText(DOUtils.getDMSLatitude(latLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(latLng.getLongitude()));
                            }
                        }

                        // The trace is redrawn only when the zoom crosses zoomTrace (10) in either
                        // direction and no trace is being recorded. For example, 11 to 9 redraws,
                        // and 11 to 10.5 does not. A zoom of exactly 10 is neither above nor
                        // below, so landing on it never counts as a crossing. lastZoom at 0.0
                        // means this is the first move end, and nothing is redrawn.
                        if (lastZoom != 0.0 && activity.saveTraceOn == false) {
                            if (lastZoom > zoomTrace && mapboxMapParam.getCameraPosition().zoom < zoomTrace) {
                                lastZoom = mapboxMapParam.getCameraPosition().zoom;
                                showTraceWithColorVitesse();
                            } else if (lastZoom < zoomTrace && mapboxMapParam.getCameraPosition().zoom > zoomTrace) {
                                lastZoom = mapboxMapParam.getCameraPosition().zoom;
                                showTraceWithColorVitesse();
                            }
                        }
                        // Updated on every move end, whether or not a redraw happened, so the next
                        // crossing is measured from the latest zoom.
                        lastZoom = mapboxMapParam.getCameraPosition().zoom;

                        // Checked after the zoom bookkeeping, so locking spots still keeps
                        // lastZoom current.
                        if (verrouSpots == true) {
                            return;
                        }
                        final double minyNewWorld = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
                        final double maxyNewWorld = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
                        final double minxNewWorld = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
                        final double maxxNewWorld = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

                        // The band is chosen from the visible latitude span alone, and its
                        // tolerance is then checked against each of the four edges, in degrees.
                        // For example, a span of 0.5 falls in the under-0.8 band: a pan that moves
                        // every edge by 0.005 returns early, while 0.02 on any one edge triggers a
                        // reload. A span of 238.8 or more matches no band and always reloads. The
                        // baseline changes only when a reload goes ahead, so several small pans
                        // add up until one edge passes the tolerance.
                        double difLat = maxyNewWorld - minyNewWorld;

                        // skip reloading spots while the visible region moved less than a tolerance that grows with the visible span
                        if (lastMinLatitude != 0.0 || lastMaxLatitude != 0.0 || lastMinLongitude != 0.0 || lastMaxLongitude != 0.0) {
                            if (difLat < 0.1) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 0.001 || Math.abs(maxyNewWorld - lastMaxLatitude) > 0.001 || Math.abs(minxNewWorld - lastMinLongitude) > 0.001 || Math.abs(maxxNewWorld - lastMaxLongitude) > 0.001) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 0.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 0.01 || Math.abs(maxyNewWorld - lastMaxLatitude) > 0.01 || Math.abs(minxNewWorld - lastMinLongitude) > 0.01 || Math.abs(maxxNewWorld - lastMaxLongitude) > 0.01) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 3.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 0.08 || Math.abs(maxyNewWorld - lastMaxLatitude) > 0.08 || Math.abs(minxNewWorld - lastMinLongitude) > 0.08 || Math.abs(maxxNewWorld - lastMaxLongitude) > 0.08) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 5.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 0.13 || Math.abs(maxyNewWorld - lastMaxLatitude) > 0.13 || Math.abs(minxNewWorld - lastMinLongitude) > 0.13 || Math.abs(maxxNewWorld - lastMaxLongitude) > 0.13) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 8.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 0.33 || Math.abs(maxyNewWorld - lastMaxLatitude) > 0.33 || Math.abs(minxNewWorld - lastMinLongitude) > 0.33 || Math.abs(maxxNewWorld - lastMaxLongitude) > 0.33) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 38.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 1.33 || Math.abs(maxyNewWorld - lastMaxLatitude) > 1.33 || Math.abs(minxNewWorld - lastMinLongitude) > 1.33 || Math.abs(maxxNewWorld - lastMaxLongitude) > 1.33) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 138.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 10.33 || Math.abs(maxyNewWorld - lastMaxLatitude) > 10.33 || Math.abs(minxNewWorld - lastMinLongitude) > 10.33 || Math.abs(maxxNewWorld - lastMaxLongitude) > 10.33) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            } else if (difLat < 238.8) {
                                if (Math.abs(minyNewWorld - lastMinLatitude) > 20.33 || Math.abs(maxyNewWorld - lastMaxLatitude) > 20.33 || Math.abs(minxNewWorld - lastMinLongitude) > 20.33 || Math.abs(maxxNewWorld - lastMaxLongitude) > 20.33) {
                                    System.out.println("NO CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                } else {
                                    System.out.println("CLICK MAP " + Math.abs(minyNewWorld - lastMinLatitude) + " " + Math.abs(maxyNewWorld - lastMaxLatitude) + " " + Math.abs(minxNewWorld - lastMinLongitude) + " " + Math.abs(maxxNewWorld - lastMaxLongitude));
                                    return;
                                }
                            }
                        }

                        // The baseline is written only on this path, so the early returns above
                        // keep comparing against the region of the last fetch and not against the
                        // previous gesture.
                        lastMinLatitude = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
                        lastMaxLatitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
                        lastMinLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
                        lastMaxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

                        if (pref.getVariable("access_token") != null) {
                            GetAllSpotsAround asyncTaskGetAllSpots = new GetAllSpotsAround();
                            asyncTaskGetAllSpots.latitudeMin = minyNewWorld;
                            asyncTaskGetAllSpots.latitudeMax = maxyNewWorld;
                            asyncTaskGetAllSpots.longitudeMin = minxNewWorld;
                            asyncTaskGetAllSpots.longitudeMax = maxxNewWorld;
                            asyncTaskGetAllSpots.startTask();
                        }
                    }
                });

                mapboxMapParam.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(LatLng point) {
                        final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);

                        List<Feature> features = mapboxMap.queryRenderedFeatures(pixel);
                        boolean isFind = false;

                        if (features.size() > 0) {
                            for (int i = 0; i < features.size(); i++) {
                                Feature feature = features.get(i);
                                if (feature.properties() != null) {
                                    if (DOMainActivity.ISDEBUG) {
                                        System.out.println("LOGCLEM LAYERCLICK keyvalue " + feature.properties().toString());
                                    }

                                    JSONObject object = null;
                                    try {
                                        object = new JSONObject(feature.properties().toString());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    if (object != null) {
                                        String id_port = null;
                                        try {
                                            id_port = object.getString("id_port");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (id_port != null) {
                                            showPort(object);
                                            // Returning false leaves the click unconsumed. The
                                            // first matching feature in the list decides which
                                            // sheet opens.
                                            return false;
                                        }
                                        String id_plongee = null;
                                        try {
                                            id_plongee = object.getString("id_dive");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (id_plongee != null) {
                                            showPlongee(object);
                                            return false;
                                        }
                                        String lat_gombessa = null;
                                        try {
                                            lat_gombessa = object.getString("LAT_Site");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (lat_gombessa != null) {
                                            showGombessa(object);
                                            return false;
                                        }
                                        String nom_photo = null;
                                        try {
                                            nom_photo = object.getString("nom_photo");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (nom_photo != null) {
                                            showCouchePhoto(object);
                                            return false;
                                        }
                                        // A cluster tap zooms in by 3 levels around the tapped
                                        // point, for example from 8 to 11. Processing of the same
                                        // feature then carries on, because there is no return.
                                        boolean clustered = false;
                                        try {
                                            clustered = object.getBoolean("cluster");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (clustered) {
                                            CameraPosition position = new CameraPosition.Builder().bearing(1).target(point).zoom(mapboxMapParam.getCameraPosition().zoom + 3).build();
                                            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                        }

                                        String type_donnee = null;
                                        try {
                                            type_donnee = object.getString("type_donnee");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (type_donnee != null && type_donnee.equals("donneesASI")) {
                                            String id_boat = null;
                                            try {
                                                id_boat = object.getString("id_boat");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            if (id_boat != null) {
                                                // ASI boats are matched by MMSI as a string.
                                                // Anchorage spots below are matched by parsing
                                                // id_anchorage to an int.
                                                for (DOASIBoat boat : arrayOfBoatsASI) {
                                                    if (boat.getMmsi().equals(id_boat)) {
                                                        showPopupBoatASI(boat);
                                                        isFind = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (type_donnee != null && type_donnee.equals("spotAnchorage")) {
                                            String id_spot = null;
                                            try {
                                                id_spot = object.getString("id_anchorage");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            if (id_spot != null) {

                                                for (DOAnchorageSpot spot : arrayOfSpotsAnchorages) {
                                                    if (spot.getIdAnchorageSpot() == Integer.parseInt(id_spot)) {
                                                        showPopupSpotAnchorage(spot);
                                                        isFind = true;
                                                        break;
                                                    }
                                                }
                                            }
                                        }
                                        if (type_donnee != null && type_donnee.equals("boatQuamevik")) {
                                            String id_boat = null;
                                            try {
                                                id_boat = object.getString("id_boat");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            // A boatQuamevik feature must carry a numeric id_boat.
                                            // parseInt has no fallback here, unlike the checks
                                            // above that only test for null. The same applies to
                                            // id_spot and id_bouee below.
                                            int idBoat = Integer.parseInt(id_boat);
                                            if (idBoat > 0) {
                                                DOBoat currentBoat = null;

                                                for (DOBoat boat : arrayOfBoats) {
                                                    if (boat.getIdBateau() == idBoat) {
                                                        currentBoat = boat;
                                                        break;
                                                    }
                                                }
                                                if (currentBoat != null) {
                                                    showPopupBoat(currentBoat);
                                                    return false;
                                                }
                                            }
                                        }
                                        if (type_donnee != null && type_donnee.equals("spotQuamevik")) {
                                            String id_spot = null;
                                            try {
                                                id_spot = object.getString("id_spot");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            int idSpot = Integer.parseInt(id_spot);
                                            if (idSpot > 0) {
                                                DOSpot currentSpot = null;

                                                for (DOSpot spot : arrayOfSpots) {
                                                    if (spot.getIdSpot() == idSpot) {
                                                        currentSpot = spot;
                                                        break;
                                                    }
                                                }
                                                if (currentSpot != null) {
                                                    showPopupSpot(currentSpot);
                                                    return false;
                                                }
                                            }
                                        }
                                        if (type_donnee != null && type_donnee.equals("boueesQuamevik")) {
                                            String id_bouee = null;
                                            try {
                                                id_bouee = object.getString("id_bouee");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                            int idBouee = Integer.parseInt(id_bouee);
                                            if (idBouee > 0) {
                                                DOBouee currentBouee = null;

                                                for (DOBouee bouee : arrayOfBouees) {
                                                    if (bouee.getIdBouee() == idBouee) {
                                                        currentBouee = bouee;
                                                        break;
                                                    }
                                                }
                                                if (currentBouee != null) {
                                                    DOMooringMapBoueeBottomSheet bottomSheetFragment = new DOMooringMapBoueeBottomSheet();
                                                    bottomSheetFragment.currentBouee = currentBouee;
                                                    bottomSheetFragment.activity = activity;
                                                    bottomSheetFragment.show(activity.getSupportFragmentManager(), bottomSheetFragment.getTag());
                                                    bottomSheetFragment.setBottomSheetBoueeFragmentListener(new DOMooringMapBoueeBottomSheet.OnBottomSheetBoueeFragmentListener() {
                                                        @Override
                                                        public void closeBottomSheetBouee(DOMooringMapBoueeBottomSheet fragment) {
                                                        }
                                                    });
                                                    isFind = true;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Only the ASI, anchorage and buoy matches stop the scan through
                                // isFind. Quamevik boats and spots return directly instead.
                                if (isFind == true) {
                                    break;
                                }
                            }
                            // This second pass runs only when the first pass opened nothing that
                            // sets isFind. Ports, dives, LAT_Site, photos, Quamevik boats and spots
                            // return before reaching it.
                            if (isFind == false) {
                                arrayOfReglementation = new ArrayList<>();

                                for (int i = 0; i < features.size(); i++) {
                                    Feature feature = features.get(i);
                                    if (feature.properties() != null) {
                                        if (DOMainActivity.ISDEBUG) {
                                            System.out.println("LOGCLEM LAYERCLICK keyvalue " + feature.properties().toString());
                                        }

                                        JSONObject object = null;
                                        try {
                                            object = new JSONObject(feature.properties().toString());
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (object != null) {
                                            String name = null;
                                            try {
                                                name = object.getString("CAT_REGLEM");
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }

                                            if (name != null) {
                                                // Every FillLayer is queried again at the tap point
                                                // to find which layer drew this feature. The cost
                                                // grows with features times fill layers. Only the
                                                // first layer whose copy of the feature has the same
                                                // id and the same CAT_REGLEM is recorded, so each
                                                // feature adds at most one entry.
                                                for (Layer layer : mapboxMap.getStyle().getLayers()) {
                                                    if (layer instanceof FillLayer) {
                                                        List<Feature> features2 = mapboxMap.queryRenderedFeatures(pixel, layer.getId());
                                                        if (features2.contains(feature)) {
                                                            Feature localFeature = null;

                                                            for (int j = 0; j < features2.size(); j++) {
                                                                Feature localFeature2 = features2.get(j);
                                                                if (localFeature2.id().equals(feature.id())) {
                                                                    localFeature = localFeature2;
                                                                }
                                                            }

                                                            if (localFeature != null) {
                                                                JSONObject localObject = null;
                                                                try {
                                                                    localObject = new JSONObject(localFeature.properties().toString());
                                                                } catch (JSONException e) {
                                                                    e.printStackTrace();
                                                                }
                                                                if (localObject != null) {
                                                                    String localName = null;
                                                                    try {
                                                                        localName = localObject.getString("CAT_REGLEM");
                                                                    } catch (JSONException e) {
                                                                        e.printStackTrace();
                                                                    }
                                                                    if (localName != null) {
                                                                        if (name.equals(localName)) {
                                                                            DOReglementation reglementation = new DOReglementation();
                                                                            reglementation.setObject(object);
                                                                            reglementation.setFeature(feature);
                                                                            reglementation.setSelectLayer(layer);
                                                                            arrayOfReglementation.add(reglementation);
                                                                            break;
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

                                // Until popup_reglementation is set, a regulation tap shows the
                                // info popup and stops. The user has to tap again to see the
                                // regulation itself.
                                if (arrayOfReglementation.size() == 1) {
                                    if (preferences.getVariable("popup_reglementation") == null) {
                                        showInfoReglementation();
                                        return false;
                                    }

                                    DOReglementation currentReglementation = arrayOfReglementation.get(0);
                                    // The last argument is false for a direct single match and
                                    // true only when the regulation was picked from the chooser
                                    // sheet.
                                    showReglementation(currentReglementation.getObject(), currentReglementation.getSelectLayer(), currentReglementation.getFeature(), false);
                                } else if (arrayOfReglementation.size() > 0) {
                                    if (preferences.getVariable("popup_reglementation") == null) {
                                        showInfoReglementation();
                                        return false;
                                    }

                                    DOChoixReglementationBottomSheetFragment bottomSheetFragment = new DOChoixReglementationBottomSheetFragment();
                                    bottomSheetFragment.arrayOfReglementations = arrayOfReglementation;
                                    bottomSheetFragment.show(activity.getSupportFragmentManager(), bottomSheetFragment.getTag());
                                    bottomSheetFragment.setObsBottomSheetReglementationFragmentListener(new DOChoixReglementationBottomSheetFragment.OnChoixReglementationBottomSheetFragmentListener() {
                                        @Override
                                        public void selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment fragment, DOReglementation reglementation) {
                                            fragment.dismiss();
                                            showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature(), true);
                                        }

                                        @Override
                                        public void closeBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment fragment) {
                                        }
                                    });
                                }
                            }
                        }
                        return false;
                    }
                });

                // Marker snippets are a prefix followed by an id: "spot42" opens spot 42, "boat7"
                // opens boat 7, and "bathyX" looks up the bathymetry named X. Returning true
                // consumes every marker tap, including ones with a null snippet, so the default
                // info window never opens.
                mapboxMapParam.setOnMarkerClickListener(new MapboxMap.OnMarkerClickListener() {
                    @Override
                    public boolean onMarkerClick(Marker marker) {
                        if (marker.getSnippet() == null) {
                            return true;
                        }
                        if (marker.getSnippet().startsWith("spot")) {
                            // The text after the prefix must be an integer, or parseInt throws.
                            // Ids of 0 or less are ignored.
                            int idSpot = Integer.parseInt(marker.getSnippet().replace("spot", ""));
                            if (idSpot > 0) {
                                DOSpot currentSpot = null;

                                for (DOSpot spot : arrayOfSpots) {
                                    if (spot.getIdSpot() == idSpot) {
                                        currentSpot = spot;
                                        break;
                                    }
                                }
                                if (currentSpot != null) {
                                    showPopupSpot(currentSpot);
                                }
                            }
                        }
                        if (marker.getSnippet().startsWith("boat")) {
                            int idBoat = Integer.parseInt(marker.getSnippet().replace("boat", ""));
                            if (idBoat > 0) {
                                DOBoat currentBoat = null;

                                for (DOBoat boat : arrayOfBoats) {
                                    if (boat.getIdBateau() == idBoat) {
                                        currentBoat = boat;
                                        break;
                                    }
                                }
                                if (currentBoat != null) {
                                    showPopupBoat(currentBoat);
                                }
                            }
                        }
                        if (marker.getSnippet().startsWith("bathy")) {
                            String idBathy = marker.getSnippet().replace("bathy", "");

                            DOBathy currentBathy = null;

                            for (DOBathy bathy : arrayOfBathys) {
                                if (bathy.getNom().equals(idBathy)) {
                                    currentBathy = bathy;
                                    break;
                                }
                            }

                            // For a bathymetry not yet on the map: if no date is stored under
                            // "bathy" + name, the user is asked before downloading. If the stored
                            // date differs, the user is asked to update. If it matches, the
                            // overlay is loaded from cache with no prompt.
                            if (currentBathy != null && currentBathy.isAdded() == false) {
                                final DOAppPreferences preferences = new DOAppPreferences(activity);
                                if (preferences.getVariable("bathy" + currentBathy.getNom()) != null) {
                                    if (currentBathy.getDate().equals(preferences.getVariable("bathy" + currentBathy.getNom())) == false) {
                                        final DOBathy currentBathyFinal = currentBathy;
                                        new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.update_bathy)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                                currentBathyFinal.setMarker(marker);
                                                addBathyOnMap(currentBathyFinal);
                                            }
                                        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).show();
                                    } else {
                                        currentBathy.setMarker(marker);
                                        addBathyOnMapCache(currentBathy);
                                    }
                                } else {
                                    final DOBathy currentBathyFinal = currentBathy;
                                    new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.download_bathy)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                            currentBathyFinal.setMarker(marker);
                                            addBathyOnMap(currentBathyFinal);
                                        }
                                    }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }).show();
                                }
                            }

                            // For a bathymetry already on the map: a matching stored date offers
                            // removal. A different date offers an update, which removes the old
                            // layer and source, drops them from the tracking lists and re-adds the
                            // overlay a second later.
                            if (currentBathy != null && currentBathy.isAdded() == true) {
                                final DOAppPreferences preferences = new DOAppPreferences(activity);
                                if (preferences.getVariable("bathy" + currentBathy.getNom()) != null) {
                                    if (currentBathy.getDate().equals(preferences.getVariable("bathy" + currentBathy.getNom())) == true) {
                                        final DOBathy currentBathyFinal = currentBathy;
                                        new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.remove_bathy)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                                currentBathyFinal.setMarker(marker);
                                                removeBathyOnMap(currentBathyFinal);
                                            }
                                        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).show();
                                    } else {
                                        final DOBathy currentBathyFinal = currentBathy;
                                        new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.update_bathy)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                                currentBathyFinal.setMarker(marker);

                                                // The layer is removed before its source. A source
                                                // that a layer still uses cannot be removed from the
                                                // style.
                                                mapboxMap.getStyle().removeLayer(currentBathyFinal.getLayer());
                                                mapboxMap.getStyle().removeSource(currentBathyFinal.getImageSource());

                                                // Each loop breaks right after remove(), so the list
                                                // is never iterated again after being changed.
                                                for (RasterLayer layer : arrayOfLayersBathys) {
                                                    if (layer.getId().equals(currentBathyFinal.getLayer().getId())) {
                                                        arrayOfLayersBathys.remove(layer);
                                                        break;
                                                    }
                                                }
                                                for (ImageSource source : arrayOfSources) {
                                                    if (source.getId().equals(currentBathyFinal.getImageSource().getId())) {
                                                        arrayOfSources.remove(source);
                                                        break;
                                                    }
                                                }

                                                Handler handler = new Handler();
                                                handler.postDelayed(new Runnable() {
                                                    public void run() {

                                                        addBathyOnMap(currentBathyFinal);
                                                    }
                                                }, 1000);
                                            }
                                        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).show();
                                    }
                                }
                            }
                        }
                        return true;
                    }
                });

                // A second OnMoveListener is added and the first is not replaced: both run on
                // every gesture.
                mapboxMapParam.addOnMoveListener(new MapboxMap.OnMoveListener() {
                    @Override
                    public void onMoveBegin(MoveGestureDetector detector) {

                        // The first drag while in centred mode leaves that mode and shows the
                        // crosshair and measure layout. The camera is then sent back to the user's
                        // position and, one second later, re-aimed at wherever it is, with the
                        // bearing reset to 1. It only does this when a location is known.
                        if (isCenter == true) {
                            isCenter = false;
                            isCenterAndRotate = false;
                            centrageImageView.setImageResource(R.drawable.map_geoloc3_v2);
                            centerMesurerImageView.setVisibility(View.VISIBLE);
                            distanceMesurerLayout.setVisibility(View.VISIBLE);
                            if (activity.myLocation != null) {
                                CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(1).build();
                                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);

                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    public void run() {
                                        // mapboxMap and mapboxMapParam refer to the same instance,
                                        // assigned when the map became ready, so mixing them reads
                                        // the same camera.
                                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(mapboxMap.getCameraPosition().target.getLatitude(), mapboxMapParam.getCameraPosition().target.getLongitude())).bearing(1).build();
                                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                                    }
                                }, 1000);
                            }
                        }
                    }

                    @Override
                    public void onMove(MoveGestureDetector detector) {

                    }

                    @Override
                    public void onMoveEnd(MoveGestureDetector detector) {

                    }
                });

                // getVariable("layer14") and "layer15" are non-null here because initViews writes
                // defaults for both before the map is requested.
                if (preferences.getVariable("layer14").equals("ok") == true) {
                    // With the SHOM view on, the value bubble is hidden. Opening a value bubble
                    // calls hideShom in turn, so the two are never shown together.
                    showShom = true;
                    typeBig = -1;
                    bigValueTextView.setVisibility(View.INVISIBLE);
                    bigValueLayout.setVisibility(View.INVISIBLE);
                    bigValueUniteTextView.setVisibility(View.INVISIBLE);
                    shomActionImageView.setVisibility(View.VISIBLE);
                    shomActionImageView.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                            CameraPosition position = new CameraPosition.Builder().zoom(13).build();
                            mapboxMap.setCameraPosition(position);

                            // Old layers go first and then their sources, and a source is removed
                            // only if it is still in the style, so running this twice does not
                            // fail on a missing source.
                            if (arrayOfLayersSHOM != null) {
                                for (RasterLayer layer : arrayOfLayersSHOM) {
                                    mapboxMap.getStyle().removeLayer(layer);
                                }
                            }
                            if (arrayOfSourcesSHOM != null) {
                                for (ImageSource source : arrayOfSourcesSHOM) {
                                    if (mapboxMap.getStyle().getSource(source.getId()) != null) {
                                        mapboxMap.getStyle().removeSource(source);
                                    }
                                }
                            }

                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                public void run() {

                                    showShomLaunch();
                                }
                            }, 1000);
                        }
                    });
                }
                if (preferences.getVariable("layer15").equals("ok") == true) {
                    showBathy = true;
                    bathymetriqueImageView.setImageResource(R.drawable.btn_3d_on);
                    showBathy();
                }
            }
        });

        // The scale needs a latitude because metres per pixel change with latitude. It updates
        // only once a location is known.
        mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
            @Override
            public void onCameraDidChange(boolean animated) {
                if (activity.myLocation != null && mapboxMap != null) {
                    scaleView.update((float) mapboxMap.getCameraPosition().zoom, activity.myLocation.getLatitude());
                }
            }
        });

        ImageView meteoImageView = (ImageView) getView().findViewById(R.id.meteoImageView);
        meteoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DOMeteoFragment fragment = new DOMeteoFragment();
                activity.pushFragment(fragment, true);
            }
        });
        ImageView mesurerImageView = (ImageView) getView().findViewById(R.id.mesurerImageView);
        mesurerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (mesurerOpen) {
                    closeMesurer();
                } else {
                    mesurerOpen = true;
                    showMenuMesurerLayout();
                    centerMesurerImageView.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted so that getX and getY are read after layout. centerPoint is
                            // the crosshair's top-left corner shifted 15 dp right and down, and
                            // every coordinate readout and new measurement point uses it.
                            centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                        }
                    });
                }
            }
        });
        ImageView parcoursImageView = (ImageView) getView().findViewById(R.id.parcoursImageView);
        parcoursImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                if (activity.saveTraceOpen) {
                    closeMenuTrace();
                } else {
                    RelativeLayout mainGeneralLayout = (RelativeLayout) getView().findViewById(R.id.mainGeneralLayout);
                    // Posted so the trace menu is laid out before loadBulleValeurSize measures it.
                    mainGeneralLayout.post(new Runnable() {
                        @Override
                        public void run() {
                            activity.saveTraceOpen = true;

                            loadBulleValeurSize();
                            plusButtons.collapse();
                            showMenuTraceLayout();
                            hideFloatButtons();
                            playTraceImageView.setVisibility(View.VISIBLE);

                            ImageView closeTraceImageView = (ImageView) getView().findViewById(R.id.closeTraceImageView);
                            closeTraceImageView.setVisibility(View.VISIBLE);

                            afficherCacherTrace(pref.isTraceAfficher());
                        }
                    });
                }
            }
        });
        ImageView ancrerImageView = (ImageView) getView().findViewById(R.id.ancrerImageView);
        ancrerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ancrerAction(preferences);
            }
        });
        final RelativeLayout generalLayout = (RelativeLayout) getView().findViewById(R.id.mainGeneralLayout);
        sosImageView = (TextView) getView().findViewById(R.id.sosImageView);
        sosImageView.setTypeface(DOFonts.getAgencyFBBold(activity));
        if (pref.isSOS() == true) {
            sosImageView.setTextColor(Color.RED);
            sosImageView.setVisibility(View.VISIBLE);
        } else {
            sosImageView.setTextColor(Color.WHITE);
            sosImageView.setVisibility(View.GONE);
        }
        sosImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // SOS needs a non-empty access token. With SOS active, the tap asks to stop it.
                // Otherwise a GPS fix is required before the form opens.
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() != 0) {
                    if (pref.isSOS() == true) {
                        new AlertDialog.Builder(activity).setMessage(getString(R.string.stop_sos)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                StopSos asyncTask = new StopSos();
                                asyncTask.startTask();
                            }
                        }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                            }
                        }).show();
                    } else {
                        if (activity.myLocation == null) {
                            new AlertDialog.Builder(activity).setMessage(getString(R.string.sos_gps_error)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                }
                            }).show();
                        } else {
                            // The popup is inflated against generalLayout so its layout params
                            // resolve, but it is not attached to it. The dialog hosts it.
                            LinearLayout linearLayoutSos = (LinearLayout) mInflater.inflate(R.layout.popup_sos, generalLayout, false);
                            final EditText messageEditText = (EditText) linearLayoutSos.findViewById(R.id.messageEditText);
                            final EditText phoneEditText = (EditText) linearLayoutSos.findViewById(R.id.phoneEditText);
                            AlertDialog alert = new AlertDialog.Builder(activity).setPositiveButton(R.string.VALIDER, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    String message = messageEditText.getText().toString();
                                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(messageEditText.getWindowToken(), 0);
                                    imm.hideSoftInputFromWindow(phoneEditText.getWindowToken(), 0);
                                    // An empty message is refused with a popup. The phone field
                                    // may be left empty.
                                    if (message.toString().length() == 0) {
                                        new AlertDialog.Builder(activity).setMessage(getString(R.string.empty_message)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {

                                            }
                                        }).show();
                                    } else {
                                        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                                        AddSos asyncTask = new AddSos();
                                        asyncTask.message = message;
                                        // The position sent is the location at the moment of
                                        // confirmation, not the one from when the form opened.
                                        asyncTask.latitude = activity.myLocation.getLatitude();
                                        asyncTask.longitude = activity.myLocation.getLongitude();
                                        asyncTask.phone = phoneEditText.getText().toString();
                                        asyncTask.startTask();
                                    }
                                }
                            }).setNegativeButton(R.string.Annuler, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            }).setTitle(getString(R.string.Alerte_SOS)).setMessage(getString(R.string.sos_message)).create();
                            alert.setView(linearLayoutSos);
                            alert.show();
                        }
                    }
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });
        capValueTextView = (TextView) getView().findViewById(R.id.capValueTextView);
        capCompassValueTextView = (TextView) getView().findViewById(R.id.capCompasValueTextView);
        vitesseValueTextView = (TextView) getView().findViewById(R.id.vitesseValueTextView);
        positionValueTextView = (TextView) getView().findViewById(R.id.positionValueTextView);
        signalImageView = (ImageView) getView().findViewById(R.id.signalImageView);

        notifMenuTextView = (TextView) getView().findViewById(R.id.notifMenuTextView);
        bigValueTextView = (TextView) getView().findViewById(R.id.bigValueTextView);
        bigValueUniteTextView = (TextView) getView().findViewById(R.id.bigValueUniteTextView);
        bigValueLayout = (LinearLayout) getView().findViewById(R.id.bigValueLayout);

        bigValueUniteTextView.setTypeface(DOFonts.getAgencyFB(activity));
        bigValueTextView.setTypeface(DOFonts.getAgencyFBBold(activity));

        bigValueLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the speed bubble cycles the unit 1 → 2 → 3 → 4 → 1 (KM/H, KT, M.S,
                // MPH). getSpeed is in m/s: ×1.9438 gives knots and ×2.237 gives mph. For example,
                // 5 m/s shows 9 KT (9.719 truncated by the int cast), 5 M.S and 11.19 MPH. The
                // unit changes even without a location, but the labels are refreshed only when one
                // is known.
                if (typeBig == 2) {
                    if (preferences.getVariable("unites_vitesse").equals("1")) {
                        preferences.saveVariable("unites_vitesse", "2");
                    } else if (preferences.getVariable("unites_vitesse").equals("2")) {
                        preferences.saveVariable("unites_vitesse", "3");
                    } else if (preferences.getVariable("unites_vitesse").equals("3")) {
                        preferences.saveVariable("unites_vitesse", "4");
                    } else if (preferences.getVariable("unites_vitesse").equals("4")) {
                        preferences.saveVariable("unites_vitesse", "1");
                    }
                    if (activity.myLocation != null) {
                        if (preferences.getVariable("unites_vitesse").equals("1")) {
                            vitesseValueTextView.setText(((int) (DOUtils.convertKtToKmh(activity.myLocation.getSpeed() * 1.9438)) + " KM/H"));
                            bigValueTextView.setText("" + (int) (DOUtils.convertKtToKmh(activity.myLocation.getSpeed() * 1.9438)));
                            bigValueUniteTextView.setText("KM/H");
                        } else if (preferences.getVariable("unites_vitesse").equals("2")) {
                            vitesseValueTextView.setText(((int) (activity.myLocation.getSpeed() * 1.9438)) + " KT");
                            bigValueTextView.setText("" + (int) (activity.myLocation.getSpeed() * 1.9438));
                            bigValueUniteTextView.setText("KT");
                        } else if (preferences.getVariable("unites_vitesse").equals("3")) {
                            vitesseValueTextView.setText(((int) activity.myLocation.getSpeed()) + " M.S");
                            bigValueTextView.setText("" + (int) activity.myLocation.getSpeed());
                            bigValueUniteTextView.setText("M.S");
                        } else if (preferences.getVariable("unites_vitesse").equals("4")) {
                            vitesseValueTextView.setText(String.format("%.2f", (activity.myLocation.getSpeed() * 2.237)) + " MPH");
                            bigValueTextView.setText("" + String.format("%.2f", (activity.myLocation.getSpeed() * 2.237)));
                            bigValueUniteTextView.setText("MPH");
                        }
                    }
                }
                // The coordinate format cycles DD → DMD → DMS → DD, but only when a location is
                // known. Without one, the tap does nothing.
                if (typeBig == 4) {
                    if (activity.myLocation != null) {
                        if (preferences.getVariable("unites_coordonnees").equals("1")) {
                            preferences.saveVariable("unites_coordonnees", "2");
                            positionValueTextView.setText(DOUtils.getDMDLatitude(activity.myLocation.getLatitude()) + " | " + DOUtils.getDMDLongitude(activity.myLocation.getLongitude()));
                            bigValueTextView.setText(positionValueTextView.getText());
                        } else if (preferences.getVariable("unites_coordonnees").equals("2")) {
                            preferences.saveVariable("unites_coordonnees", "3");
                            positionValueTextView.setText(DOUtils.getDMSLatitude(activity.myLocation.getLatitude()) + " | " + DOUtils.getDMSLongitude(activity.myLocation.getLongitude()));
                            bigValueTextView.setText(positionValueTextView.getText());
                        } else if (preferences.getVariable("unites_coordonnees").equals("3")) {
                            preferences.saveVariable("unites_coordonnees", "1");
                            positionValueTextView.setText(DOUtils.getDDLatitude(activity.myLocation.getLatitude()) + " | " + DOUtils.getDDLongitude(activity.myLocation.getLongitude()));
                            bigValueTextView.setText(positionValueTextView.getText());
                        }
                    }
                }
            }
        });
        signalImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // settings
                DOParametresFragment fragment = new DOParametresFragment();
                activity.setFragment(fragment, false);
            }
        });
        invitationLinearLayout = (LinearLayout) getView().findViewById(R.id.invitationLinearLayout);
        invitationLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                DOIdentifierFragment fragment = new DOIdentifierFragment();
                activity.setFragment(fragment, false);
                closeInvitationView();
            }
        });
        menuTraceLayout = (RelativeLayout) getView().findViewById(R.id.menuTraceLayout);

        TextView plusMesurerTextView = (TextView) getView().findViewById(R.id.plusMesurerTextView);
        plusMesurerTextView.setTypeface(DOFonts.getBarlowBold(activity));

        plusMesurerTextView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // A new point is placed under the crosshair. It is numbered after the existing
                // points, drawn white over satellite imagery and grey otherwise, and can be
                // dragged.
                LatLng latLng = mapboxMap.getProjection().fromScreenLocation(centerPoint);

                String color = "#646464";
                if (pref.isSatellite() == true) {
                    color = "#FFFFFF";
                }

                SymbolOptions symbolOptions = new SymbolOptions()
                        .withLatLng(latLng)
                        .withIconImage("point_mesurer_orange")
                        .withIconColor(color)
                        .withIconSize(1f)
                        .withZIndex(100)
                        .withTextSize(14f)
                        .withTextColor("#FFFFFF")
                        .withTextField(arrayOfSymbols.size() + 1 + "")
                        .withDraggable(true);

                // symbol always holds the most recently added point.
                symbol = symbolManager.create(symbolOptions);
                arrayOfSymbols.add(symbol);

                // The route is rebuilt from every point in the order they were added.
                ArrayList<LatLng> arrayOfLines = new ArrayList<LatLng>();
                for (Symbol symbolMap : arrayOfSymbols) {
                    arrayOfLines.add(symbolMap.getLatLng());
                }
                loadLinesAndValues(arrayOfLines);
            }
        });
        centerMesurerImageView = (ImageView) getView().findViewById(R.id.centerMesurerImageView);

        // Sets centerPoint at startup as well, so camera listeners have a point before the measure
        // tool is first opened.
        centerMesurerImageView.post(new Runnable() {
            @Override
            public void run() {
                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
            }
        });

        centerMesurerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Publishing needs a non-empty access token. The point is taken from the
                // crosshair's position at tap time.
                if (pref.getVariable("access_token") == null || pref.getVariable("access_token").length() <= 0) {
                    activity.showPopupIdentificationNecessaire();
                    return;
                }

                PointF screenPointMarkerForNote = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                LatLng point = mapboxMap.getProjection().fromScreenLocation(screenPointMarkerForNote);

                DOPublierBottomSheetFragment bottomSheetFragmentPublier = new DOPublierBottomSheetFragment();
                bottomSheetFragmentPublier.positionPublier = point;
                bottomSheetFragmentPublier.show(activity.getSupportFragmentManager(), bottomSheetFragmentPublier.getTag());
                bottomSheetFragmentPublier.setObsBottomSheetPublierFragmentListener(new DOPublierBottomSheetFragment.OnObsBottomSheetPublierFragmentListener() {
                    @Override
                    public void closeBottomSheetPublier(DOPublierBottomSheetFragment fragment) {

                    }
                });
            }
        });
        deleteMesurerImageView = (ImageView) getView().findViewById(R.id.deleteMesurerImageView);
        deleteMesurerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                new AlertDialog.Builder(activity).setCancelable(false).setMessage(getString(R.string.Souhaitez_vous_remettre_a_zero_mesure)).setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // Reset removes the route lines, the text symbols and the point symbols,
                        // then starts empty lists and a zero total.
                        if (lastLinesMesure != null) {
                            lineManager.delete(lastLinesMesure);
                        }
                        if (arrayOfSymbolsText != null) {
                            symbolManager.delete(arrayOfSymbolsText);
                        }
                        if (arrayOfSymbols != null) {
                            symbolManager.delete(arrayOfSymbols);
                        }
                        arrayOfSymbols = new ArrayList<>();
                        arrayOfSymbolsText = new ArrayList<>();
                        distanceTotale = 0.0;
                        distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                        distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", (distanceTotale / 1852)) + " nm"));
                    }
                }).setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
            }
        });
        ImageView undoImageView = (ImageView) getView().findViewById(R.id.undoImageView);
        undoImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Undo on an empty route does nothing. Otherwise it removes the last point added
                // and renumbers the rest.
                if (arrayOfSymbols.size() == 0) {
                    return;
                }
                Symbol symbol = arrayOfSymbols.get(arrayOfSymbols.size() - 1);
                symbolManager.delete(symbol);
                arrayOfSymbols.remove(symbol);
                ArrayList<LatLng> arrayOfLines = new ArrayList<LatLng>();
                int y = 1;
                for (Symbol symbolMap : arrayOfSymbols) {
                    arrayOfLines.add(symbolMap.getLatLng());
                    symbolMap.setTextField("" + y + "\n\n\n");
                    y++;
                }
                loadLinesAndValues(arrayOfLines);
            }
        });
        generalLayout.post(new Runnable() {
            @Override
            public void run() {
                // The invitation banner is 58 dp high with a -59 dp top margin, so it starts fully
                // above its container and out of view.
                RelativeLayout.LayoutParams params22 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                params22.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                invitationLinearLayout.setLayoutParams(params22);
            }
        });
        ImageView closeMesurerImageView = (ImageView) getView().findViewById(R.id.closeMesurerImageView);
        closeMesurerImageView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                closeMesurer();
            }
        });
        loadFloatButtons();
        refreshAnchor();

        // Without a non-empty token, the invitation is shown 3 s after opening.
        if (pref.getVariable("access_token") == null || pref.getVariable("access_token").length() <= 0) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    showInvitationView();
                }
            }, 3000);
        }
        // Posted once per initViews. The boats are reloaded a single time, 60 s later.
        Handler handler2 = new Handler();
        handler2.postDelayed(new Runnable() {
            public void run() {
                reloadBoats();
            }
        }, 60000);
        // The personal-data popup appears after 4 s, only when no phone is stored and the popup
        // has not been recorded as shown.
        if (preferences.getVariable("phone") == null) {
            if (preferences.getVariable("popup_donnees_perso") == null) {
                Handler handler3 = new Handler();
                handler3.postDelayed(new Runnable() {
                    public void run() {
                        showInfoDonneesPerso();
                    }
                }, 4000);
            }
        }
        tutoLayout = (RelativeLayout) getView().findViewById(R.id.tutoLayout);

        // Nearby SOS alerts are fetched once at startup, and only with a token and a known
        // location.
        if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
            if (activity.myLocation != null) {
                GetSosAround sos = new GetSosAround();
                sos.latitude = activity.myLocation.getLatitude();
                sos.longitude = activity.myLocation.getLongitude();
                sos.startTask();
            }
        }
    }
}
