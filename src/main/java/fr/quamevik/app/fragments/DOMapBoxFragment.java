package fr.quamevik.app.fragments;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.google.gson.JsonElement;
import com.hbb20.CountryCodePicker;
import com.mapbox.android.gestures.MoveGestureDetector;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback;
import com.mapbox.mapboxsdk.maps.Style;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolDragListener;
import com.mapbox.mapboxsdk.plugins.annotation.OnSymbolLongClickListener;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import com.mapbox.pluginscalebar.ScaleBarOptions;
import com.mapbox.pluginscalebar.ScaleBarPlugin;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import fr.quamevik.app.DAO.DOASIDAO;
import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.DAO.DOShomDAO;
import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.DAO.DOSpotsWaitDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOBoatASIBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOBoatBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOChoixReglementationBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOGombessaBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOMooringMapBoueeBottomSheet;
import fr.quamevik.app.bottomsheets.DOPhotosBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPlongeeBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPortBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPublierBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOReglementationBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOSpotAncrageBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOSpotBottomSheetFragment;
import fr.quamevik.app.compass.Compass2;
import fr.quamevik.app.fluxmodels.DOAddPost;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOBathy;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.models.DOReglementation;
import fr.quamevik.app.models.DOShom;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFilesManager;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOOnSwipeTouchListener;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.fillOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.iconOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.lineOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.rasterOpacity;
import static com.mapbox.mapboxsdk.style.layers.PropertyFactory.textOpacity;
import static fr.quamevik.app.activities.DOMainActivity.kStateAll;
import static fr.quamevik.app.activities.DOMainActivity.kStateAmi;
import static fr.quamevik.app.activities.DOMainActivity.kStateAttente;
import static fr.quamevik.app.activities.DOMainActivity.kStateBloque;

/**
 * Fragment that hosts the Mapbox MapView. It holds the map state, overlay layers, annotations and
 * on-screen controls used by DOMainActivity.
 */
public class DOMapBoxFragment extends Fragment {
    private DOMainActivity activity;
    private ImageLoader imageLoader;

    /**
     * Le status de la carte
     */
    public MapView mapView;
    public MapboxMap mapboxMap;
    public Layer satelitte;
    private Switch satelitteSwitch;
    private TextView satelitteTextView;
    public boolean portBottomOpen;
    public boolean spotAnchorageBottomOpen;
    public boolean photosBottomOpen;
    public boolean spotBottomOpen;
    public boolean plongeeBottomOpen;
    /**
     * When true, every refresh recentres the camera on the boat.
     */
    private boolean isCenter;
    private boolean mesurerOpen;
    private int lastAzimuth;
    /**
     * When true, the camera follows the course bearing and the boat icon is not rotated.
     */
    private boolean isCenterAndRotate;
    public boolean boatBottomOpen;
    private CountryCodePicker countryCodePicker;
    private boolean onDragMesurer;
    private boolean verrouDragged;
    /**
     * Scroll offset for heading 0, in pixels. -1 until computed.
     */
    private int scrollCompassLast;
    public boolean verrouAime;
    private boolean verrouCompass;
    private Compass2 compass;
    public boolean showBathy;
    private boolean showShom;
    public boolean boatAsiBottomOpen;
    private Polyline anchorTraitPolyline;
    private Polyline derapageTraitPolyline;
    private Polyline emmelageTraitPolyline;
    private Polyline collisionTraitPolyline;

    /**
     * Set while SHOM overlays are being added. A second DownloadShomImage result arriving while it
     * is set is ignored.
     */
    private boolean verrouShom;
    /**
     * Position de l'utilisateur
     */
    private MarkerOptions myMarker;

    private EditText telEditText;
    /**
     * Screen point under the crosshair. It is null until the first post after layout.
     */
    private PointF centerPoint;
    public boolean verrouSpots;
    public boolean verrouBoats;
    private ImageView shomActionImageView;
    private ImageView deleteMesurerImageView;
    private RelativeLayout distanceMesurerLayout;
    private CheckBox hommeCheckbox;
    private CheckBox femmeCheckbox;
    private RelativeLayout formLayout;
    /**
     * While any of friend, sos or spot is set, the initial centring is skipped.
     */
    public DOFriend friend;
    /**
     * Stays null until a date is picked. The validate button refuses to send while it is null.
     */
    private Date dateNaissance;
    private TextView dateNaissanceTextView;
    public DOSpot spot;
    public ArrayList<DOSpot> arrayOfSpots;
    public ArrayList<DOBoat> arrayOfBoats;
    private ArrayList<DOASIBoat> arrayOfBoatsASI;
    public boolean verrouBoatASI;

    private ArrayList<DOBathy> arrayOfBathys;
    private ArrayList<DOAnchorageSpot> arrayOfSpotsAnchorages;
    private ArrayList<DOReglementation> arrayOfReglementation;

    private ImageView centerMesurerImageView;
    private RelativeLayout buttonsBottomVideLayout;
    private LinearLayout buttonsLayout;
    public ImageView bathymetriqueImageView;
    private LayoutInflater mInflater;

    private LinearLayout invitationLinearLayout;

    private ImageView playTraceImageView;

    private FloatingActionButton ancrageActionButton;
    private LinearLayout popupSpotLayout;
    private LinearLayout popupBoatLayout;
    private ImageView reduceImageView;

    private RelativeLayout tutoLayout;
    /**
     * This triggers a single centring on the first fix and is cleared once used.
     */
    public boolean centerAtBegining;
    private RelativeLayout formRegLayout;
    public TextView sosImageView;
    private LinearLayout bigValueLayout;
    private TextView bigValueTextView;
    private TextView bigValueUniteTextView;
    private LinearLayout popupBoatASILayout;
    /**
     * 1 heading, 2 speed, 3 compass heading, 4 position; -1 means no bubble.
     */
    private int typeBig;
    /**
     * Zoom threshold. Above it, the saved trace is drawn segment by segment, coloured by speed.
     */
    private static int zoomTrace = 10;
    public boolean gombessaBottomOpen;
    private TextView capValueTextView;
    private TextView capCompassValueTextView;


    private MapScaleView scaleView;
    private boolean isLandscape;
    private ImageView centrageImageView;
    private TextView afficherTextView;
    private ImageView signalImageView;
    public TextView notifMenuTextView;
    /**
     * Checked before viewport fetches so none start once the fragment is torn down.
     */
    private boolean isDestroy;
    public int shomDownloaded;
    public ArrayList<String> layersNames;
    private ArrayList<RasterLayer> arrayOfLayersBathys;
    private ArrayList<RasterLayer> arrayOfLayersSHOM;
    private ArrayList<ImageSource> arrayOfSources;
    private ArrayList<ImageSource> arrayOfSourcesSHOM;
    private static final String ID_IMAGE_SOURCE = "animated_image_source";
    private static final String ID_IMAGE_LAYER = "animated_image_layer";

    private FloatingActionsMenu plusButtons;
    private TextView distanceTotaleMesurerTextView;
    /**
     * Route length in metres. It is shown divided by 1852, in nautical miles.
     */
    private double distanceTotale;
    public ImageView notifsImageView;

    private ProgressBar signalProgressBar;
    private TextView vminTextView;
    private TextView vmaxTextView;
    private TextView vmoyTextView;
    private TextView distanceValueTextView;
    private TextView distanceTotaleTextView;
    private TextView dureeValueTextView;
    private TextView dureeTrace2TextView;
    private TextView distanceTrace2TextView;
    private TextView positionValueTextView;
    private TextView vitesseValueTextView;
    private LinearLayout rightMesurerLayout;
    private RelativeLayout menuTraceLayout;
    private MarkerOptions anchorMarkerOptions;
    /**
     * Lines currently drawn for the trace, kept so they can be deleted before a redraw or on hide.
     */
    private List<Line> lastLines;
    /**
     * The route lines currently drawn. They are deleted before each redraw.
     */
    private List<Line> lastLinesMesure;
    /**
     * Visible region of the last spot fetch. All zeros means no fetch yet.
     */
    private double lastMinLongitude;
    private double lastMaxLongitude;
    private double lastMinLatitude;
    private double lastMaxLatitude;
    private boolean menuTraceLayoutReduce;
    private String lastPosCoordonnees;
    /**
     * Starts at 0, so until it holds a value above zoomTrace the saved trace is drawn as a single
     * line.
     */
    private double lastZoom;
    /**
     * Once the user hides the banner, later calls keep it hidden until this flag is reset.
     */
    public boolean closeSOS;
    private Marker anchorMarker;
    /**
     * arrayOfSymbols holds the measurement points in route order, and the numbering and lines
     * follow that order.
     */
    public ArrayList<Symbol> arrayOfSymbols;
    /**
     * This holds the time marks placed along the prediction line.
     */
    public ArrayList<Symbol> arrayOfPredict;
    private LineManager lineManager;
    private SymbolManager symbolManager;
    private Symbol symbol;
    /**
     * This holds the current prediction line, which is deleted before each redraw.
     */
    private List<Line> linesPredict;
    private Polyline derapagePolyline;
    private Polyline collisionPolyline;

    public ArrayList<Symbol> arrayOfSymbolsText;
    private ArrayList<DOBouee> arrayOfBouees;
    private Marker userMarker;

    public boolean menuIsHidden = true;
    private ArrayList<DOSos> arrayOfSos;
    public DOSos sos;

    @Override
    public void onAttach(Context context){
        super.onAttach(context);

        // The host must be a DOMainActivity. Any other activity makes this cast throw
        // ClassCastException as soon as the fragment attaches.
        activity =(DOMainActivity) context;

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment manager adds the returned view to the container itself, so the layout is
        // inflated without a parent.
        return inflater.inflate(R.layout.fragment_mapbox, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This inflater is built from the host activity, so views created with it use the
        // activity's theme.
        mInflater = LayoutInflater.from(activity);

        // RGB_565 stores 2 bytes per pixel and has no alpha channel, half the memory of ARGB_8888.
        // EXACTLY_STRETCHED scales each image to the exact size of its target view.
        DisplayImageOptions options = new DisplayImageOptions.Builder().cacheOnDisc() // enable caching on disc
                .imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
                .bitmapConfig(Bitmap.Config.RGB_565).build();

        // configure and initialise universal loader
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(activity).defaultDisplayImageOptions(options) // the default options from above
                .memoryCache(new WeakMemoryCache()).discCacheSize(100 * 1024 * 1024) // 100 mb
                .build();
        // ImageLoader is a process-wide singleton, so this configuration applies to every user of
        // it in the app. The disc cache is capped at 100 * 1024 * 1024 = 104,857,600 bytes.
        imageLoader = ImageLoader.getInstance();
        imageLoader.init(config);

        // getView() is non-null here because onCreateView has already returned the inflated
        // layout.
        mapView = (MapView) getView().findViewById(R.id.mapView);
        // MapView needs the fragment's lifecycle calls forwarded to it, and onCreate must reach it
        // before any later lifecycle call.
        mapView.onCreate(savedInstanceState);

        initViews();


        activity.refreshNotif();
    }

    /**
     * Reads a whole asset file into a String decoded as UTF-8. Returns null, never an empty
     * string, when the file cannot be opened, read or decoded.
     */
    private String loadJsonFromAsset(String fileName) {
        String json = null;
        try {

            InputStream is = activity.getAssets().open(fileName);

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            // UnsupportedEncodingException is a subclass of IOException, so a decoding failure
            // also ends in the catch below and returns null.
            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            // Callers must check for null, since this is the only sign that the asset could not be
            // loaded.
            return null;
        }
        return json;

    }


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
        compass = new Compass2(activity, new Compass2.CompassListener() {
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

    /**
     * Does nothing unless menuIsHidden is true. It animates the top bar height from 94 dp to 45 dp
     * over 300 ms.
     */
    public void expendTopBar(){
        if(!menuIsHidden){
            return;
        }
        menuIsHidden = false;
        final RelativeLayout topBarLayout = getView().findViewById(R.id.topBarLayout);

        ValueAnimator slideAnimator = ValueAnimator
                .ofInt(DOUtils.getValueInDP(activity, 94), DOUtils.getValueInDP(activity, 45))
                .setDuration(300);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                // Changing the params alone does not resize the view. requestLayout makes each
                // frame take effect.
                topBarLayout.getLayoutParams().height = value;
                topBarLayout.requestLayout();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();

    }

    /**
     * Mirror of expendTopBar. It runs only when menuIsHidden is false and animates the height from
     * 45 dp back to 94 dp.
     */
    public void collapseTopBar(){
        if(menuIsHidden){
            return;
        }
        menuIsHidden = true;
        final RelativeLayout topBarLayout = getView().findViewById(R.id.topBarLayout);
        ValueAnimator slideAnimator = ValueAnimator
                .ofInt(DOUtils.getValueInDP(activity, 45), DOUtils.getValueInDP(activity, 94))
                .setDuration(300);

        slideAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                topBarLayout.getLayoutParams().height = value;
                topBarLayout.requestLayout();
            }
        });

        AnimatorSet animationSet = new AnimatorSet();
        animationSet.setInterpolator(new AccelerateDecelerateInterpolator());
        animationSet.play(slideAnimator);
        animationSet.start();

    }

    public void refreshASI(){
        // While verrouBoatASI is set, refreshASI does nothing.
        if(verrouBoatASI){
            return;
        }
        deleteDonneesASI();
    }


    public void showInfoDonneesPerso() {
        // Returns when there is no view yet, since every step below looks up child views.
        if(getView() == null){
            return;
        }
        formLayout = getView().findViewById(R.id.formLayout);
        formLayout.setVisibility(View.VISIBLE);
        LinearLayout contentLayout = getView().findViewById(R.id.contentFormLayout);
        // Swallows clicks so that tapping the form does not close the popup
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        TextView titreDonneesPersoTextView = getView().findViewById(R.id.titreDonneesPersoTextView);
        titreDonneesPersoTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView detailDonneesPersoTextView = getView().findViewById(R.id.detailDonneesPersoTextView);
        detailDonneesPersoTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        telEditText = getView().findViewById(R.id.telEditText);
        telEditText.setTypeface(DOFonts.getBarlowRegular(getActivity()));

        dateNaissanceTextView = getView().findViewById(R.id.dateNaissanceTextView);
        dateNaissanceTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        dateNaissanceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DOMapBoxFragment.DatePickerFragment datePickerFragment = new DOMapBoxFragment.DatePickerFragment();
                datePickerFragment.currentFragment = DOMapBoxFragment.this;
                datePickerFragment.show(getChildFragmentManager(), "datePickerEvenement");
            }
        });

        femmeCheckbox = getView().findViewById(R.id.femmeCheckbox);
        hommeCheckbox = getView().findViewById(R.id.hommeCheckbox);

        // Checking one box clears the other. Unchecking leaves both clear, which the validate
        // button rejects.
        femmeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(femmeCheckbox.isChecked()){
                    hommeCheckbox.setChecked(false);
                }
            }
        });
        hommeCheckbox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(hommeCheckbox.isChecked()){
                    femmeCheckbox.setChecked(false);
                }
            }
        });

        TextView femmeTextView = getView().findViewById(R.id.femmeTextView);
        femmeTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView hommeTextView = getView().findViewById(R.id.hommeTextView);
        hommeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        countryCodePicker = getView().findViewById(R.id.countryCodePicker);
        countryCodePicker.setCountryForNameCode("fr");
        countryCodePicker.getTextView_selectedCountry().setTextSize(14);
        countryCodePicker.getTextView_selectedCountry().setTextColor(getResources().getColor(R.color.colorAccent));
        countryCodePicker.getTextView_selectedCountry().setTypeface(DOFonts.getBarlowRegular(getActivity()));

        TextView validerDonneesPersoTextView = getView().findViewById(R.id.validerDonneesPersoTextView);
        validerDonneesPersoTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView annulerDonnesTextView = getView().findViewById(R.id.annulerDonnesTextView);
        annulerDonnesTextView.setTypeface(DOFonts.getBarlowBold(activity));


        validerDonneesPersoTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The checks run in order (phone, birth date, sex), and only the first failure is
                // reported.
                if(telEditText.getText().length() == 0){
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.error_reservation_mooring_5)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
                    return;
                }
                if(dateNaissance == null){
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.Merci_de_renseigner_votre_date_de_naissance)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
                    return;
                }
                if(hommeCheckbox.isChecked() == false && femmeCheckbox.isChecked() == false){
                    new AlertDialog.Builder(activity).setMessage(getString(R.string.Merci_de_renseigner_votre_sexe)).setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();
                    return;
                }

                // The overlay is shown only after all three checks pass. An early return therefore
                // never leaves it up.
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);

                // Drop the national leading 0, the country code is prepended below
                if(telEditText.getText().toString().substring(0, 1).equals("0")){
                    telEditText.setText(telEditText.getText().toString().substring(1, telEditText.getText().toString().length()));
                }

                // Sends the birth date as an ISO date, e.g. "1985-03-07".
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
                DOMapBoxFragment.UpdateUser updateUser = new DOMapBoxFragment.UpdateUser();
                updateUser.date = simpleDateFormat.format(dateNaissance);
                String numeroTelephone = countryCodePicker.getSelectedCountryCodeWithPlus() + telEditText.getText().toString();
                updateUser.tel = numeroTelephone;
                // Exactly one box is checked here: the checks above rule out neither, and the
                // click listeners rule out both. Homme sends 1, femme sends 0.
                updateUser.sexe = hommeCheckbox.isChecked() ? 1 : 0;
                updateUser.startTask();
            }
        });

        // Tapping the dimmed area around the form closes it like the cancel button.
        formLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoDonneesPerso();
            }
        });
        annulerDonnesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoDonneesPerso();
            }
        });
    }

    public void hideInfoDonneesPerso() {
        // The "ok" flag is saved on cancel, on a tap outside the form and after the update. Any
        // way of closing the popup marks it as seen.
        new DOAppPreferences(activity).saveVariable("popup_donnees_perso", "ok");
        formLayout.setVisibility(View.GONE);
    }

    public void showInfoReglementation() {
        if(getView() == null){
            return;
        }
        formRegLayout = getView().findViewById(R.id.formRegLayout);
        formRegLayout.setVisibility(View.VISIBLE);
        LinearLayout contentLayout = getView().findViewById(R.id.contentRegFormLayout);
        // Swallows clicks so that tapping the form does not close the popup
        contentLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        TextView titreReglTextView = getView().findViewById(R.id.titreReglTextView);
        titreReglTextView.setTypeface(DOFonts.getBarlowBold(activity));
        TextView detailReglTextView = getView().findViewById(R.id.detailReglTextView);
        detailReglTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        TextView validerReglTextView = getView().findViewById(R.id.validerReglTextView);
        validerReglTextView.setTypeface(DOFonts.getBarlowBold(activity));

        validerReglTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoReglementation();
            }
        });

        formRegLayout .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideInfoReglementation();
            }
        });
    }

    public void hideInfoReglementation() {
        new DOAppPreferences(activity).saveVariable("popup_reglementation", "ok");
        formRegLayout.setVisibility(View.GONE);

        // arrayOfReglementation must be non-null here. One entry is shown directly with false.
        // Several entries open a chooser, and the picked one is shown with true. An empty list
        // shows nothing.
        if(arrayOfReglementation.size() == 1){
            DOReglementation reglementation = arrayOfReglementation.get(0);
            showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature(), false);
        }else if(arrayOfReglementation.size() > 0){
            final DOChoixReglementationBottomSheetFragment choixReglementationBottomSheetFragment = new DOChoixReglementationBottomSheetFragment();
            choixReglementationBottomSheetFragment.arrayOfReglementations = arrayOfReglementation;
            choixReglementationBottomSheetFragment.show(activity.getSupportFragmentManager(), choixReglementationBottomSheetFragment.getTag());
            choixReglementationBottomSheetFragment.setObsBottomSheetReglementationFragmentListener(new DOChoixReglementationBottomSheetFragment.OnChoixReglementationBottomSheetFragmentListener() {
                @Override
                public void selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment nsbs, DOReglementation reglementation) {
                    // The sheet is dismissed before the regulation is shown.
                    nsbs.dismiss();
                    showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature() , true);
                }
                @Override
                public void closeBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment nsbs) {
                }
            });
        }
    }

    /**
     * Safe to call before any chart load: null lists are skipped.
     */
    public void hideShom() {
        showShom = false;
        shomActionImageView.setVisibility(View.GONE);
        // Resets the minimum zoom to 0 so the map can be zoomed out freely once charts are hidden.
        mapboxMap.setMinZoomPreference(0);
        if(arrayOfLayersSHOM != null){
            for (RasterLayer rasterLayer : arrayOfLayersSHOM) {
                // Layers are removed before sources because Mapbox will not remove a source that a
                // layer still uses.
                mapboxMap.getStyle().removeLayer(rasterLayer);
            }
        }
        if(arrayOfSourcesSHOM != null){
            for (ImageSource imageSource : arrayOfSourcesSHOM) {
                mapboxMap.getStyle().removeSource(imageSource);
            }
        }
    }

    public void showShom() {
        showShom = true;
        // typeBig is set to -1 and the big value views are hidden while charts are shown.
        typeBig = -1;
        bigValueTextView.setVisibility(View.INVISIBLE);
        bigValueLayout.setVisibility(View.INVISIBLE);
        bigValueUniteTextView.setVisibility(View.INVISIBLE);
        shomActionImageView.setVisibility(View.VISIBLE);
        // The refresh button always re-zooms to 13 before reloading, even on tablets.
        shomActionImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.mainLoadingLayout.setVisibility(View.VISIBLE);
                CameraPosition oldPosition = new CameraPosition.Builder()
                        .zoom(13) // Sets the zoom
                        .build(); // Creates a CameraPosition from the builder
                mapboxMap.setCameraPosition(oldPosition);
                if(arrayOfLayersSHOM != null){
                    for (RasterLayer rasterLayer : arrayOfLayersSHOM) {
                        mapboxMap.getStyle().removeLayer(rasterLayer);
                    }
                }
                if(arrayOfSourcesSHOM != null){
                    for (ImageSource imageSource : arrayOfSourcesSHOM) {
                        if(mapboxMap.getStyle().getSource(imageSource.getId()) != null){
                            mapboxMap.getStyle().removeSource(imageSource);
                        }
                    }
                }
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        showShomLaunch();
                    }
                }, 1000);
            }
        });

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Tablets load charts at zoom 14 and phones at zoom 13. This zoom sets how large an area
        // showShomLaunch queries.
        if (DOUtils.isTablet(activity)) {
            CameraPosition oldPosition = new CameraPosition.Builder()
                    .zoom(14) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder
            mapboxMap.setCameraPosition(oldPosition);
        }else{
            CameraPosition oldPosition = new CameraPosition.Builder()
                    .zoom(13) // Sets the zoom
                    .build(); // Creates a CameraPosition from the builder
            mapboxMap.setCameraPosition(oldPosition);
        }

        if(arrayOfLayersSHOM != null){
            for (RasterLayer rasterLayer : arrayOfLayersSHOM) {
                mapboxMap.getStyle().removeLayer(rasterLayer);
            }
        }
        if(arrayOfSourcesSHOM != null){
            for (ImageSource imageSource : arrayOfSourcesSHOM) {
                // Only sources still in the style are removed, so a list that was only partly
                // added is handled.
                if(mapboxMap.getStyle().getSource(imageSource.getId()) != null){
                    mapboxMap.getStyle().removeSource(imageSource);
                }
            }
        }
        // showShomLaunch reads the visible region, so it has to run after the zoom change above.
        // It runs 1000 ms later on the main thread.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                showShomLaunch();
            }
        }, 1000);

    }

    public void showShomLaunch() {
        // While verrouShom is set, calls return without touching the map or the overlay.
        if(verrouShom){
            return;
        }
        activity.mainLoadingLayout.setVisibility(View.VISIBLE);
        // Both lists are replaced on every call, so the layers and sources from an earlier call
        // must already be removed from the style (showShom does this). Otherwise they are no
        // longer tracked and hideShom cannot remove them.
        arrayOfLayersSHOM = new ArrayList<>();
        arrayOfSourcesSHOM = new ArrayList<>();
        // The box is built from three corners: nearLeft gives the south edge, farLeft the north
        // and west edges, farRight the east edge. It matches the visible area only while the map
        // is north-up and untilted.
        double minLatitude = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
        double maxLatitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
        double minLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
        double maxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();
        ArrayList<DOShom> arrayOfShom = DOShomDAO.getShom(activity, minLatitude, maxLatitude, minLongitude, maxLongitude);
        // When nothing is found the loading overlay is hidden here. Otherwise it stays up while
        // the download task runs.
        if(arrayOfShom.size() == 0){
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            Toast.makeText(activity, getString(R.string.SHOM_EMPTY), Toast.LENGTH_LONG).show();
        }else{
            DOMapBoxFragment.DownloadShomImage downloadShomImage = new DOMapBoxFragment.DownloadShomImage();
            downloadShomImage.arrayOfShom = arrayOfShom;
            downloadShomImage.startTask();
        }
    }

    // --------------------------------------------------------------------------
    // Classe AsyncTask : MAJ User
    // --------------------------------------------------------------------------

    public class UpdateUser extends DOAsyncTask{

        public DOResultFlux resultFlux;
        public String date;
        public int sexe;
        public String tel;

        @Override
        protected Void doInBackground(Void... params) {
            // Runs off the main thread. date, sexe and tel must be set before startTask.
            resultFlux = DOCompteWebServices.updateUser(activity, sexe, date, tel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the request. It hides the overlay and the popup
            // whatever resultFlux holds.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            hideInfoDonneesPerso();
        }
    }

    public void loadFloatButtons() {
        final DOAppPreferences pref = new DOAppPreferences(activity);

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifMenuTextView.setVisibility(View.GONE);
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        final FloatingActionButton publierActionButton = (FloatingActionButton) getView().findViewById(R.id.publierActionButton);
        publierActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                // Publishing, filters, weather, trace recording and measuring all need a non-empty
                // access_token. Without one, the sign-in popup is shown instead. The menu,
                // anchoring and centring buttons are not gated.
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    PointF screenLocation = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                    LatLng position = mapboxMap.getProjection().fromScreenLocation(screenLocation);


                    DOPublierBottomSheetFragment publierBottomSheetFragment = new DOPublierBottomSheetFragment();
                    publierBottomSheetFragment.positionPublier = position;
                    publierBottomSheetFragment.show(activity.getSupportFragmentManager(), publierBottomSheetFragment.getTag());
                    publierBottomSheetFragment.setObsBottomSheetPublierFragmentListener(new DOPublierBottomSheetFragment.OnObsBottomSheetPublierFragmentListener() {
                        @Override
                        public void closeBottomSheetPublier(DOPublierBottomSheetFragment bottomSheetPublierFragment) {

                        }
                    });
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });


        ImageView filtresImageView = (ImageView) getView().findViewById(R.id.filtresImageView);
        filtresImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    showFiltres();
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });


        ancrageActionButton = (FloatingActionButton) getView().findViewById(R.id.ancrageActionButton);
        ancrageActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                ancrerAction(pref);
            }
        });

        plusButtons = (FloatingActionsMenu) getView().findViewById(R.id.plusButtons);
        plusButtons.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // While the menu is expanded, blackView covers the screen and a tap on it
                // collapses the menu. onMenuCollapsed hides it again.
                View blackView = getView().findViewById(R.id.blackView);
                blackView.setVisibility(View.VISIBLE);
                blackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        plusButtons.collapse();
                    }
                });
            }

            @Override
            public void onMenuCollapsed() {
                View blackView = getView().findViewById(R.id.blackView);
                blackView.setVisibility(View.GONE);
            }
        });

        bathymetriqueImageView = (ImageView) getView().findViewById(R.id.bathymetriqueImageView);
        if (DOMainActivity.ISABO) {
            bathymetriqueImageView.setVisibility(View.VISIBLE);
        } else {
            bathymetriqueImageView.setVisibility(View.GONE);
        }

        final FloatingActionButton meteoActionButton = (FloatingActionButton) getView().findViewById(R.id.meteoActionButton);
        meteoActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    DOMeteoFragment meteoFragment = new DOMeteoFragment();
                    activity.pushFragment(meteoFragment, true);
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });

        final FloatingActionButton enregistrerParcoursActionButton = (FloatingActionButton) getView().findViewById(R.id.enregistrerParcoursActionButton);
        enregistrerParcoursActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    if (activity.saveTraceOpen) {
                        closeMenuTrace();
                        enregistrerParcoursActionButton.setIcon(R.drawable.sailboat);
                    } else {
                        RelativeLayout mainGeneralLayout = (RelativeLayout) getView().findViewById(R.id.mainGeneralLayout);
                        // Opening is deferred with post, and saveTraceOpen only becomes true when
                        // the runnable runs. A second tap before then still sees false and posts
                        // another open.
                        mainGeneralLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.saveTraceOpen = true;
                                loadBulleValeurSize();
                                plusButtons.collapse();
                                showMenuTraceLayout();
                                hideFloatButtons();
                                enregistrerParcoursActionButton.setIcon(R.drawable.sailboat_on);
                                playTraceImageView.setVisibility(View.VISIBLE);
                                ImageView closeTraceImageView = (ImageView) getView().findViewById(R.id.closeTraceImageView);
                                closeTraceImageView.setVisibility(View.VISIBLE);

                                // The trace shown or hidden follows the stored preference each
                                // time the menu opens, not the previous on-screen state.
                                afficherCacherTrace(pref.isTraceAfficher());
                            }
                        });
                    }
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });


        final FloatingActionButton mesurerActionButton = (FloatingActionButton) getView().findViewById(R.id.mesurerActionButton);
        mesurerActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    // The same button both opens and closes measuring. mesurerOpen is set here on
                    // open and is expected to be cleared by closeMesurer.
                    if (mesurerOpen) {
                        closeMesurer();
                    } else {
                        mesurerOpen = true;

                        showMenuMesurerLayout();
                        mesurerActionButton.setIcon(R.drawable.compass_on);

                        // The centre point is read after layout, because showMenuMesurerLayout may
                        // have just changed what is on screen. Reading the coordinates straight
                        // away could give stale values.
                        centerMesurerImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                            }
                        });
                    }
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });

        bathymetriqueImageView.setVisibility(View.GONE);

        centrageImageView = (ImageView) getView().findViewById(R.id.centrageImageView);
        centrageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves through three modes. Free goes to centred (isCenter), centred
                // goes to centred with rotation (both flags), and rotation goes back to free. The
                // order of these checks matters: isCenterAndRotate is only ever true together with
                // isCenter, so it must be tested first.
                if (isCenterAndRotate) {
                    isCenter = false;
                    isCenterAndRotate = false;

                    centrageImageView.setImageResource(R.drawable.map_geoloc3_v2);
                    centerMesurerImageView.setVisibility(View.VISIBLE);
                    distanceMesurerLayout.setVisibility(View.VISIBLE);

                    if (activity.myLocation != null) {
                        // Free and centred modes pin the bearing to 1.0. Only the rotating mode
                        // follows the location's bearing.
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(1.0).build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                    }

                } else if (isCenter) {
                    isCenter = true;
                    isCenterAndRotate = true;

                    centrageImageView.setImageResource(R.drawable.map_geoloc2_v2);
                    centerMesurerImageView.setVisibility(View.GONE);
                    distanceMesurerLayout.setVisibility(View.GONE);

                    if (activity.myLocation != null) {

                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(activity.myLocation.getBearing()).build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                    }

                    // The 1000 ms delay matches the 1000 ms camera animation just above. It lets
                    // the projection read the final camera position, so keep the two durations in
                    // step.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Posting again waits for centerMesurerImageView's layout, so that
                            // getX and getY are read after the visibility change.
                            centerMesurerImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                                    LatLng position = mapboxMap.getProjection().fromScreenLocation(centerPoint);

                                    DOAppPreferences pref = new DOAppPreferences(activity);
                                    if (mesurerOpen) {
                                        // The values "1", "2" and "3" choose the DD, DMD and DMS
                                        // formatters. Any other value leaves the text as it was.
                                        if (pref.getVariable("unites_coordonnees").equals("1")) {
                                            // The value is divided by 1852 to turn metres into
                                            // nautical miles, so 3704 m shows as "2.00 nm". %.2f
                                            // uses the default locale, so a French device shows
                                            // "2,00".
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm") + "\n" + DOUtils.getDDLatitude(position.getLatitude()) + " | " + DOUtils.getDDLongitude(position.getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));
                                        } else if (pref.getVariable("unites_coordonnees").equals("2")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm") + "\n" + DOUtils.getDMDLatitude(position.getLatitude()) + " | " + DOUtils.getDMDLongitude(position.getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));
                                        } else if (pref.getVariable("unites_coordonnees").equals("3")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm") + "\n" + DOUtils.getDMSLatitude(position.getLatitude()) + " | " + DOUtils.getDMSLongitude(position.getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));
                                        }
                                    } else {
                                        if (pref.getVariable("unites_coordonnees").equals("1")) {
                                            distanceTotaleTextView.setText(DOUtils.getDDLatitude(position.getLatitude()) + " | " + DOUtils.getDDLongitude(position.getLongitude()));
                                        } else if (pref.getVariable("unites_coordonnees").equals("2")) {
                                            distanceTotaleTextView.setText(DOUtils.getDMDLatitude(position.getLatitude()) + " | " + DOUtils.getDMDLongitude(position.getLongitude()));
                                        } else if (pref.getVariable("unites_coordonnees").equals("3")) {
                                            distanceTotaleTextView.setText(DOUtils.getDMSLatitude(position.getLatitude()) + " | " + DOUtils.getDMSLongitude(position.getLongitude()));
                                        }
                                    }
                                }
                            });
                        }
                    }, 1000);

                } else {
                    isCenter = true;
                    isCenterAndRotate = false;

                    centrageImageView.setImageResource(R.drawable.map_geoloc1_v2);
                    centerMesurerImageView.setVisibility(View.GONE);
                    distanceMesurerLayout.setVisibility(View.GONE);

                    if (activity.myLocation != null) {
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(1.0).build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                    }

                }
            }
        });

        buttonsLayout = (LinearLayout) getView().findViewById(R.id.buttonsLayout);
        buttonsBottomVideLayout = (RelativeLayout) getView().findViewById(R.id.buttonsBottomVideLayout);

        // Called last, after the buttons and layouts above are bound.
        loadTraceView();
    }

    public void showCouchePhoto(JSONObject object) {
        // This guard stops repeated taps from stacking several photo sheets. The flag is cleared
        // only by the sheet's close callback.
        if (photosBottomOpen) {
            return;
        }
        photosBottomOpen = true;

        DOPhotosBottomSheetFragment photosBottomSheetFragment = new DOPhotosBottomSheetFragment();
        photosBottomSheetFragment.object = object;
        photosBottomSheetFragment.show(activity.getSupportFragmentManager(), photosBottomSheetFragment.getTag());
        // The listener is attached after show(). DialogFragment.show commits its transaction
        // asynchronously, so the listener is in place before the sheet is built.
        photosBottomSheetFragment.setObsBottomSheetPhotosFragmentListener(new DOPhotosBottomSheetFragment.OnObsBottomSheetPhotosFragmentListener() {
            @Override
            public void closeBottomSheetPhotos(DOPhotosBottomSheetFragment bottomSheetPhotosFragment) {
                photosBottomOpen = false;
            }
        });
    }

    public void showGombessa(JSONObject object) {
        // This guard stops more than one Gombessa sheet from opening at once. The flag is cleared
        // only by the close callback.
        if (gombessaBottomOpen) {
            return;
        }
        gombessaBottomOpen = true;

        DOGombessaBottomSheetFragment gombessaBottomSheetFragment = new DOGombessaBottomSheetFragment();
        gombessaBottomSheetFragment.object = object;

        gombessaBottomSheetFragment.show(activity.getSupportFragmentManager(), gombessaBottomSheetFragment.getTag());
        gombessaBottomSheetFragment.setGombessaBottomSheetFragmentListener(new DOGombessaBottomSheetFragment.OnObsBottomGombessaFragmentListener() {
            @Override
            public void closeBottomSheetGombessa(DOGombessaBottomSheetFragment gombessaBottomSheetFragment) {
                gombessaBottomOpen = false;
            }
        });
    }

    public void showPlongee(JSONObject object) {
        // This guard stops more than one dive sheet from opening at once. The flag is cleared only
        // by the close callback.
        if (plongeeBottomOpen) {
            return;
        }
        plongeeBottomOpen = true;

        DOPlongeeBottomSheetFragment plongeeBottomSheetFragment = new DOPlongeeBottomSheetFragment();
        plongeeBottomSheetFragment.object = object;

        plongeeBottomSheetFragment.show(activity.getSupportFragmentManager(), plongeeBottomSheetFragment.getTag());
        plongeeBottomSheetFragment.setPlongeeBottomSheetFragmentListener(new DOPlongeeBottomSheetFragment.OnObsBottomPlongeePortFragmentListener() {
            @Override
            public void closeBottomSheetPlongee(DOPlongeeBottomSheetFragment plongeeBottomSheetFragment) {
                plongeeBottomOpen = false;
            }
        });
    }


    /**
     * Clears the current regulation highlight, then reopens the chooser using the list kept in
     * arrayOfReglementation.
     */
    public void showPrevousChoixReglementation() {
        Style style = mapboxMap.getStyle();
        // The layer is removed before its source because a Mapbox style will not drop a source
        // that a layer still uses. Swapping these two lines would leave the source in place.
        style.removeLayer("select_reglementation");
        style.removeSource("select_reglementation");

        DOChoixReglementationBottomSheetFragment choixReglementationBottomSheetFragment = new DOChoixReglementationBottomSheetFragment();
        choixReglementationBottomSheetFragment.arrayOfReglementations = arrayOfReglementation;
        choixReglementationBottomSheetFragment.show(activity.getSupportFragmentManager(), choixReglementationBottomSheetFragment.getTag());
        choixReglementationBottomSheetFragment.setObsBottomSheetReglementationFragmentListener(new DOChoixReglementationBottomSheetFragment.OnChoixReglementationBottomSheetFragmentListener() {
            @Override
            public void selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment bottomSheetChoixReglementation, DOReglementation reglementation) {
                // The chooser is dismissed before the chosen regulation is drawn. The final true
                // argument passes to showReglementation as is.
                bottomSheetChoixReglementation.dismiss();
                showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature(), true);
            }

            @Override
            public void closeBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment bottomSheetChoixReglementation) {
            }
        });
    }

    /**
     * This removes the segment labels from the map and starts an empty list; the line and route
     * symbols stay.
     */
    public void deleteValues(){
        if(arrayOfSymbolsText!=null) {
            symbolManager.delete(arrayOfSymbolsText);
        }
        arrayOfSymbolsText = new ArrayList<>();
    }

    /**
     * This ends measuring mode and restores the compass icon on the measure button.
     */
    public void closeMesurer(){
        mesurerOpen = false;
        closeMenuMesurerLayout();
        FloatingActionButton floatingActionButton = getView().findViewById(R.id.mesurerActionButton);
        floatingActionButton.setIcon(R.drawable.compass);
    }

    public void showMenuMesurerLayout(){
        // An early return when the panel is already shown.
        if(rightMesurerLayout.getVisibility()== View.VISIBLE){
            return;
        }
        rightMesurerLayout.setVisibility(View.VISIBLE);
        centerMesurerImageView.setVisibility(View.VISIBLE);
        distanceMesurerLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Only the right panel is hidden; the centre marker and distance panel stay as they were.
     */
    public void closeMenuMesurerLayout(){
        if(rightMesurerLayout.getVisibility()== View.GONE){
            return;
        }
        rightMesurerLayout.setVisibility(View.GONE);
    }

    public void reloadValues(){
        // This flag stays true while the labels and total are rebuilt and is cleared at the end of
        // the method.
        verrouDragged = true;
        arrayOfSymbolsText = new ArrayList<>();
        distanceTotale = 0;
        int i=0;
        for(Symbol sym : arrayOfSymbols){
            // Each label belongs to the segment ending at symbol i, so the first symbol has none.
            // With zero or one symbol, no label is made and the total stays 0.
            if(i!=0){
                LatLng latFrom = arrayOfSymbols.get(i-1).getLatLng();
                LatLng latTo = arrayOfSymbols.get(i).getLatLng();
                double left;
                double right;
                double top;
                double bottom;
                if(latFrom.getLatitude()<latTo.getLatitude()){
                    left = latFrom.getLatitude();
                }
                else{
                    left = latTo.getLatitude();
                }
                if(latFrom.getLatitude()>latTo.getLatitude()){
                    right = latFrom.getLatitude();
                }
                else{
                    right = latTo.getLatitude();
                }
                if(latFrom.getLongitude()<latTo.getLongitude()){
                    bottom = latFrom.getLongitude();
                }
                else{
                    bottom = latTo.getLongitude();
                }
                if(latFrom.getLongitude()>latTo.getLongitude()){
                    top = latFrom.getLongitude();
                }
                else{
                    top = latTo.getLongitude();
                }

                // The label sits at the centre of the box spanned by the two ends. "left"/"right"
                // hold latitudes and "bottom"/"top" hold longitudes. For example, (43.0, 5.0) to
                // (43.2, 5.4) gives (43.1, 5.2).
                LatLng middle = new LatLng(left + (right - left) / 2, bottom + (top - bottom) / 2);

                double distanceM = latFrom.distanceTo(latTo);
                distanceTotale+=distanceM;
                Location locA = new Location("loc1");
                locA.setLatitude(latFrom.getLatitude());
                locA.setLongitude(latFrom.getLongitude());
                Location locB = new Location("loc2");
                locB.setLatitude(latTo.getLatitude());
                locB.setLongitude(latTo.getLongitude());
                float angle = locA.bearingTo(locB);
                float angleInit = angle;
                // bearingTo returns -180..180. angle is folded into 0..180 so the label is never
                // drawn upside down, while angleInit becomes 0..360 for the displayed heading. For
                // example, a bearing of -90 gives angle 90 and angleInit 270.
                if (angle < 0) {
                    angle = 180 + angle;
                }
                if (angleInit < 0) {
                    angleInit = 360 + angleInit;
                }

                DOAppPreferences appPreferences = new DOAppPreferences(activity);
                // The text is rotated by angle-90, so a bearing of 90 (due east) gives rotation 0,
                // a horizontal label along the segment.
                SymbolOptions symbolOptions = new SymbolOptions()
                        .withLatLng(middle)
                        .withTextSize(12.0f)
                        .withTextField(String.format("%.2f nm", distanceM/1852)+"\n"+String.format("%." + 0 + "f", angleInit) + '\u00B0')
                        .withTextRotate(angle-90)
                        .withTextColor("#000000")
                        .withTextHaloColor("#FFFFFF")
                        .withTextHaloWidth(1.5f)
                        .withZIndex(11);
                // Add the symbol to the map
                Symbol symbolb = symbolManager.create(symbolOptions);
                arrayOfSymbolsText.add(symbolb);
            }
            i++;
        }

        // The summary texts change only when a last position string is pending. It is then
        // cleared, so each string is shown once.
        if(lastPosCoordonnees!=null && lastPosCoordonnees.length()>0) {
            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852) + "\n" + lastPosCoordonnees);
            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852));
            lastPosCoordonnees = null;
        }
        verrouDragged = false;
    }

    public void loadLinesAndValues(ArrayList<LatLng> points){
        // Old segment labels are removed from the symbol manager before new ones are made, so
        // repeated calls don't stack labels.
        if(arrayOfSymbolsText!=null){
            symbolManager.delete(arrayOfSymbolsText);
        }
        arrayOfSymbolsText = new ArrayList<>();

        List<LineOptions> lineOptionsList = new ArrayList<>();// Add the coordinates to the list
        lineOptionsList.add(new LineOptions()
                .withLatLngs(points)
                .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(200, 200, 200)))
        );

        // Only one measurement line exists at a time; the previous one is deleted before the new
        // one is created.
        if(lastLinesMesure!=null) {
            lineManager.delete(lastLinesMesure);
        }
        lastLinesMesure = lineManager.create(lineOptionsList);

        distanceTotale = 0;
        int i=0;
        // The labels and the total come from arrayOfSymbols, not from the points passed in, so the
        // two must describe the same route for the line and labels to match.
        for(Symbol sym : arrayOfSymbols){
            if(i!=0){
                LatLng latFrom = arrayOfSymbols.get(i-1).getLatLng();
                LatLng latTo = arrayOfSymbols.get(i).getLatLng();
                double left;
                double right;
                double top;
                double bottom;
                if(latFrom.getLatitude()<latTo.getLatitude()){
                    left = latFrom.getLatitude();
                }
                else{
                    left = latTo.getLatitude();
                }
                if(latFrom.getLatitude()>latTo.getLatitude()){
                    right = latFrom.getLatitude();
                }
                else{
                    right = latTo.getLatitude();
                }
                if(latFrom.getLongitude()<latTo.getLongitude()){
                    bottom = latFrom.getLongitude();
                }
                else{
                    bottom = latTo.getLongitude();
                }
                if(latFrom.getLongitude()>latTo.getLongitude()){
                    top = latFrom.getLongitude();
                }
                else{
                    top = latTo.getLongitude();
                }
                LatLng middle = new LatLng(left + (right - left) / 2,
                        bottom + (top - bottom) / 2);

                double distanceM = latFrom.distanceTo(latTo);
                distanceTotale+=distanceM;
                Location locA = new Location("loc1");
                locA.setLatitude(latFrom.getLatitude());
                locA.setLongitude(latFrom.getLongitude());
                Location locB = new Location("loc2");
                locB.setLatitude(latTo.getLatitude());
                locB.setLongitude(latTo.getLongitude());
                float angle = locA.bearingTo(locB);
                float angleInit = angle;
                if (angle < 0) {
                    angle = 180 + angle;
                }
                if (angleInit < 0) {
                    angleInit = 360 + angleInit;
                }

                DOAppPreferences appPreferences = new DOAppPreferences(activity);
                SymbolOptions symbolOptions = new SymbolOptions()
                        .withLatLng(middle)
                        .withTextSize(12.0f)
                        .withTextRotate(angle-90)
                        .withTextColor("#000000")
                        .withTextHaloWidth(1.5f)
                        .withTextHaloColor("#FFFFFF")
                        .withTextField(String.format("%.2f nm", distanceM/1852)+"\n"+String.format("%." + 0 + "f", angleInit) + '\u00B0')
                        .withZIndex(11);
                // Add the symbol to the map
                Symbol symbolb = symbolManager.create(symbolOptions);
                arrayOfSymbolsText.add(symbolb);
            }
            i++;
        }

        // This converts the screen pixel centerPoint into map coordinates; centerPoint must be set
        // before this method runs.
        LatLng cooCenter = mapboxMap.getProjection().fromScreenLocation(centerPoint);

        // Coordinates of the screen centre, in the unit chosen in the preferences
        DOAppPreferences appPreferences = new DOAppPreferences(activity);
        // "1", "2" and "3" select decimal degrees, degrees with decimal minutes, and
        // degrees-minutes-seconds. Any other value leaves both texts unchanged.
        if(appPreferences.getVariable("unites_coordonnees").equals("1")) {
            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852) + "\n" +
                    DOUtils.getDDLatitude(cooCenter.getLatitude()) + " | " + DOUtils.getDDLongitude(cooCenter.getLongitude()));
            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852));
        }
        else if(appPreferences.getVariable("unites_coordonnees").equals("2")) {
            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852) + "\n" +
                    DOUtils.getDMDLatitude(cooCenter.getLatitude()) + " | " + DOUtils.getDMDLongitude(cooCenter.getLongitude()));
            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852));
        }
        else if(appPreferences.getVariable("unites_coordonnees").equals("3")) {
            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852) + "\n" +
                    DOUtils.getDMSLatitude(cooCenter.getLatitude()) + " | " + DOUtils.getDMSLongitude(cooCenter.getLongitude()));
            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " +
                    String.format("%.2f nm", distanceTotale / 1852));
        }
    }

    public void showReglementation(JSONObject obj, Layer layer, Feature feature, boolean showBack) {
        feature.geometry();
        // The previous highlight is removed first so that the same "select_reglementation" id can
        // be added again below.
        mapboxMap.getStyle().removeLayer("select_reglementation");
        mapboxMap.getStyle().removeSource("select_reglementation");

        JSONObject source = new JSONObject();
        JSONObject geometrySource = new JSONObject();
        String arrayXY = null;
        try {
            arrayXY = obj.getString("XY");
        }
        catch(JSONException e){

        }
        // "XY" is read as a JSON array of [x, y] pairs. Entries without exactly two values are
        // skipped. When "XY" is absent, the source is built from an empty object.
        if(arrayXY!=null){
            try {
                JSONArray polygon = new JSONArray(arrayXY);
                JSONArray coordinatesPolygon = new JSONArray();
                for(int i=0;i<polygon.length();i++){
                    JSONArray coordinate = (JSONArray)polygon.get(i);
                    if(coordinate.length()==2){
                        double xNumber = coordinate.getDouble(0);
                        double yNumber = coordinate.getDouble(1);
                        System.out.println("LOGDEBUG xNumber = "+xNumber);
                        System.out.println("LOGDEBUG yNumber "+yNumber);
                        JSONArray xy = new JSONArray();
                        xy.put(xNumber);
                        xy.put(yNumber);
                        coordinatesPolygon.put(xy);
                    }
                }
                // GeoJSON polygon coordinates are a list of rings, so the single ring is wrapped
                // in an outer array.
                JSONArray coordinatesGlobal = new JSONArray();
                coordinatesGlobal.put(coordinatesPolygon);
                geometrySource.put("coordinates",coordinatesGlobal);
                geometrySource.put("type","Polygon");
                source.put("geometry",geometrySource);
                source.put("id",1);
                source.put("type", "Feature");
            } catch (JSONException e2) {

            }
        }

        GeoJsonSource maSource = new GeoJsonSource("select_reglementation", source.toString());
        mapboxMap.getStyle().addSource(maSource);
        try {
            // When "COLOR" is missing, the JSONException skips the fill layer, but the sheet below
            // is still shown.
            FillLayer layerPoly = new FillLayer("select_reglementation", "select_reglementation").withProperties(
                    PropertyFactory.fillColor(Color.parseColor(obj.getString("COLOR")))
            );
            layerPoly.setProperties(
                    PropertyFactory.fillOpacity(0.3f)
            );
            mapboxMap.getStyle().addLayerBelow(layerPoly, "");
        }
        catch(JSONException e){

        }
        DOReglementationBottomSheetFragment bottomSheetFragment = new DOReglementationBottomSheetFragment();
        bottomSheetFragment.object = obj;
        bottomSheetFragment.showBack = showBack;

        bottomSheetFragment.show(activity.getSupportFragmentManager(),
                bottomSheetFragment.getTag());
        // Closing the sheet removes the highlight. Going back dismisses it and reopens the
        // previous choice.
        bottomSheetFragment.setObsBottomSheetReglementationFragmentListener(new DOReglementationBottomSheetFragment.OnObsBottomSheetReglementationFragmentListener() {
            @Override
            public void closeBottomSheetReglementation(DOReglementationBottomSheetFragment mReglementationBuoyBottomSheetFragment) {
                mapboxMap.getStyle().removeLayer("select_reglementation");
                mapboxMap.getStyle().removeSource("select_reglementation");
            }
            @Override
            public void closeBottomSheetBackReglementation(DOReglementationBottomSheetFragment mReglementationBuoyBottomSheetFragment) {
                mReglementationBuoyBottomSheetFragment.dismiss();
                showPrevousChoixReglementation();
            }
        });
    }

    public void showPort(JSONObject feature) {
        // This guard keeps a second port sheet from opening. It is reset only by the sheet's close
        // callback.
        if(portBottomOpen){
            return;
        } else{
            portBottomOpen = true;
        }
        DOPortBottomSheetFragment bottomSheetFragment = new DOPortBottomSheetFragment();
        bottomSheetFragment.object=feature;

        bottomSheetFragment.show(activity.getSupportFragmentManager(),
                bottomSheetFragment.getTag());
        bottomSheetFragment.setPortBottomSheetFragmentListener(new DOPortBottomSheetFragment.OnObsBottomSheetPortFragmentListener(){
            @Override
            public void closeBottomSheetPort(DOPortBottomSheetFragment mReglementationBuoyBottomSheetFragment) {
                portBottomOpen = false;
            }
        });
    }

    /**
     * The layer and source are always removed. They are rebuilt only when preference "layer18" is
     * "ok", so turning it off hides the spots.
     */
    public void refreshSpotAnchorage() {
        mapboxMap.getStyle().removeLayer("spotAnchorage");
        mapboxMap.getStyle().removeSource("spotAnchorage");
        DOAppPreferences appPrefs = new DOAppPreferences(activity);
        if(appPrefs.getVariable("layer18").equals("ok")){
            showSpotAnchorage();
        }
    }

    public void showSpotAnchorage() {
        // Each spot becomes one point feature. Its "image" property names the icon that the layer
        // reads through an expression.
        arrayOfSpotsAnchorages = DOPortsDAO.getSpotsAnchorages(activity);
        List<Feature> feature = new ArrayList<>();
        for(DOAnchorageSpot spot : arrayOfSpotsAnchorages) {
            feature.add(Feature.fromGeometry(
                    Point.fromLngLat(spot.getLongitude(),
                            spot.getLatitude())));
            // This is the feature just added, so the properties attach to the current spot.
            Feature tmp = feature.get(feature.size()-1);
            tmp.addStringProperty("type_donnee", "spotAnchorage");
            tmp.addStringProperty("id_anchorage", ""+spot.getIdAnchorageSpot());
            tmp.addStringProperty("image", "spot_anchorage_bleu");
        }

        // Spots merge into clusters within a 30 radius up to zoom 12 and are drawn singly beyond
        // it.
        GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                .withCluster(true)
                .withClusterMaxZoom(12)
                .withClusterRadius(30);

        mapboxMap.getStyle().addSource(
                new GeoJsonSource("spotAnchorage",
                        FeatureCollection.fromFeatures(feature), geoJsonOptions));
        SymbolLayer symbolLayerSector = new SymbolLayer("spotAnchorage", "spotAnchorage");
        symbolLayerSector.withProperties(
                PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
                PropertyFactory.iconAllowOverlap(true),
                PropertyFactory.iconSize(0.8f),
                PropertyFactory.iconOffset(new Float[] {
                        0f, 0f
                })
        );
        mapboxMap.getStyle().addLayerBelow(symbolLayerSector, "spotAnchorage");
    }

    public void showFiltres() {
        DOFiltresFragment filtresFragment = new DOFiltresFragment();
        filtresFragment.mapBoxFragment = this;
        activity.pushFragment(filtresFragment, true);
    }

    /**
     * Only the grey line is redrawn here; segment labels and totals are left as they are.
     */
    public void refreshLines(ArrayList<LatLng> points) {
        List<LineOptions> lineOptionsList = new ArrayList<>();// Add the coordinates to the list
        lineOptionsList.add(new LineOptions()
                .withLatLngs(points)
                .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(200, 200, 200)))
        );

        if(lastLinesMesure!=null) {
            lineManager.delete(lastLinesMesure);
        }
        lastLinesMesure = lineManager.create(lineOptionsList);
    }


    /**
     * Looks up the trace panel views, wires their click handlers and fonts, then fills the summary
     * fields from the last saved trace. It needs getView() to be non-null, so it must run after
     * the fragment's view exists.
     */
    public void loadTraceView(){

        playTraceImageView = (ImageView) this.getView().findViewById(R.id.playTraceImageView);
        afficherTextView = (TextView) this.getView().findViewById(R.id.afficherTextView);
        ImageView upDownImageView = (ImageView) this.getView().findViewById(R.id.upDownImageView);
        upDownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag tracks the current state, and the icon shows the direction the next tap
                // will move the panel.
                if(menuTraceLayoutReduce) {
                    menuTraceLayoutReduce = false;
                    expandMenuTraceLayout();
                    upDownImageView.setImageResource(R.drawable.bar_down);
                }else {
                    menuTraceLayoutReduce = true;
                    reduceMenuTraceLayout();
                    upDownImageView.setImageResource(R.drawable.bar_up);
                }
            }
        });

        ImageView playTraceImageView = (ImageView) this.getView().findViewById(R.id.playTraceImageView);
        playTraceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTraceAction();
            }
        });

        final FloatingActionButton enregistrerParcoursActionButton = (FloatingActionButton) this.getView().findViewById(R.id.enregistrerParcoursActionButton);

        ImageView closeTraceImageView = (ImageView) this.getView().findViewById(R.id.closeTraceImageView);
        closeTraceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenuTrace();
            }
        });

        final DOAppPreferences preferences = new DOAppPreferences(activity);
        preferences.setTraceAfficher(true);
        if(preferences.isTraceAfficher()){
            afficherTextView.setText(getString(R.string.Masquer));
        }else{
            afficherTextView.setText(getString(R.string.Afficher));
        }

        dureeValueTextView = (TextView) this.getView().findViewById(R.id.dureeValueTextView);
        dureeValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView dureeTextView = (TextView) this.getView().findViewById(R.id.dureeTextView);
        dureeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        distanceValueTextView = (TextView) this.getView().findViewById(R.id.distanceValueTextView);
        distanceValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView distanceTextView = (TextView) this.getView().findViewById(R.id.distanceTextView);
        distanceTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        RelativeLayout  rightParcoursButton = (RelativeLayout) this.getView().findViewById(R.id.rightParcoursButton);
        rightParcoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reduceMenuTraceLayout();
            }
        });

        reduceImageView = (ImageView) this.getView().findViewById(R.id.reduceImageView);
        reduceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandMenuTraceLayout();
            }
        });

        //BottomLayout
        vmaxTextView = (TextView) this.getView().findViewById(R.id.vmaxTextView);
        vmaxTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView vmax2TextView = (TextView) this.getView().findViewById(R.id.vmax2TextView);
        vmax2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        vminTextView = (TextView) this.getView().findViewById(R.id.vminTextView);
        vminTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView vmineTextView = (TextView) this.getView().findViewById(R.id.vmineTextView);
        vmineTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        vmoyTextView = (TextView) this.getView().findViewById(R.id.vmoyTextView);
        vmoyTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView vmoyeTextView = (TextView) this.getView().findViewById(R.id.vmoyeTextView);
        vmoyeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        dureeTrace2TextView = (TextView) this.getView().findViewById(R.id.dureeTrace2TextView);
        dureeTrace2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        distanceTrace2TextView = (TextView) this.getView().findViewById(R.id.distanceTrace2TextView);
        distanceTrace2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // With no saved trace, the duration, distance and speed fields keep their layout text.
        JSONObject traceObject = preferences.trace();
        if(traceObject != null){
            int duree = 0;
            try {
                duree= traceObject.getInt("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Seconds and minutes wrap at 60 but hours do not. For example, 3725 s shows as
            // 01:02:05 and 90000 s shows as 25:00:00. A missing "time" shows 00:00:00.
            int seconds = duree % 60 ;
            int minute = duree / 60  ;
            minute = minute % 60;

            int hours = duree /3600  ;

            dureeValueTextView.setText( String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" +  String.format("%02d", seconds) );
            dureeTrace2TextView.setText(getString(R.string.Duree) + " : " + String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" +  String.format("%02d", seconds) );

            double distance = 0.0;
            try {
                distance = traceObject.getDouble("distance");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // metres to nautical miles
            distanceValueTextView.setText(String.format(  String.format("%.2f",distance/1852)  + " nm"));
            distanceTrace2TextView.setText(getString(R.string.Distance) + " : " +  String.format(  String.format("%.2f",distance/1852)  + " nm"));

            float vMax = 0.0f;
            try {
                // Speeds are saved as doubles, but getInt keeps only the integer part, so a stored
                // 7.8 is shown as 7.00 kt. A missing key shows 0.00 kt.
                vMax = traceObject.getInt("vitesseMax");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            float vMoy = 0.0f;
            try {
                vMoy = traceObject.getInt("vitesseMoy");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            vmaxTextView.setText(  String.format("%.2f",vMax )  + " kt");
            vmoyTextView.setText(   String.format("%.2f",vMoy )  + " kt");


        }




    }

    public void closeMenuTrace(){

        final FloatingActionButton enregistrerParcoursActionButton = (FloatingActionButton) this.getView().findViewById(R.id.enregistrerParcoursActionButton);
        // While recording, closing the panel needs confirmation. Answering NON does nothing, so
        // recording continues and the panel stays open.
        if(activity.saveTraceOn){
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.Souhaitez_vous_arreter_l_enregistrement))
                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.saveTraceOn = false;
                            playTraceImageView.setImageResource(R.drawable.btn_play_v2);
                            closeMenuTraceLayout();
                            showFloatButtons();
                            activity.saveTraceOpen = false;
                            loadBulleValeurSize();
                            enregistrerParcoursActionButton.setIcon(R.drawable.sailboat);
                        }
                    })
                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();

        }else{
            // When not recording, the panel closes at once and the float buttons come back.
            closeMenuTraceLayout();
            showFloatButtons();
            enregistrerParcoursActionButton.setIcon(R.drawable.sailboat);
            activity.saveTraceOpen = false;
            loadBulleValeurSize();
        }

    }

    /**
     * While recording, "show" draws the live points as one orange line. When not recording, it
     * redraws the saved trace coloured by speed. "Hide" removes whatever lines were last drawn.
     */
    public void afficherCacherTrace(boolean afficher){

        if(activity.saveTraceOn){

            if(afficher){

                if(lineManager != null && mapboxMap != null) {

                    // While recording with no points yet, nothing is drawn.
                    if(activity.pointsTrace != null && activity.pointsTrace.size() > 0) {

                        List<LineOptions> lineOptions = new ArrayList<>();
                        lineOptions.add(new LineOptions()
                                .withLatLngs(activity.pointsTrace)
                                .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))));

                        lastLines = lineManager.create(lineOptions);

                    }

                }

            }else{

                if(lineManager != null && mapboxMap != null) {

                    if(lastLines != null) {
                        // lastLines is cleared after deletion, so a second hide does not try to
                        // delete the same lines again.
                        lineManager.delete(lastLines);
                        lastLines = null;
                    }

                }

            }

        }else{

            if(afficher){

                showTraceWithColorVitesse();

            }else{

                if(lineManager != null && mapboxMap != null) {

                    if(lastLines != null) {
                        lineManager.delete(lastLines);
                        lastLines = null;
                    }

                }

            }

        }

    }

    public void showFloatButtons(){
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation. Only OUI stops the recording and persists and redraws the trace; NON
     * leaves recording running.
     */
    public void stopTraceAction(){

        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.Souhaitez_vous_arreter_l_enregistrement))
                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.saveTraceOn = false;
                        playTraceImageView.setImageResource(R.drawable.btn_play_v2);

                        saveLastTrace();
                    }
                })
                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

    }

    /**
     * Builds the JSON trace record from the activity's recorded points, distances and speeds. It
     * stores "trace", "time", "distance", "vitesses" and, when speeds exist, "vitesseMin",
     * "vitesseMax" and "vitesseMoy".
     */
    public void saveLastTrace(){

        DOAppPreferences preferences = new DOAppPreferences(activity);

        JSONObject mainObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();

        for (LatLng latLng : activity.pointsTrace) {

            JSONObject elemObject = new JSONObject();
            try {
                elemObject.put("latitude" , latLng.getLatitude());
                elemObject.put("longitude" , latLng.getLongitude());
            } catch (JSONException e) {

            }

            jsonArray.put(elemObject);

        }

        try {
            mainObject.put("trace",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int duree = DOUtils.getSecondsBetween(activity.saveTraceDate, new Date());
        try {
            mainObject.put("time", duree);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        float distance = 0.0f;
        // Total distance is the sum of the recorded per-step distance strings. A non-numeric entry
        // throws NumberFormatException, which is not caught here.
        for (String distanceString : activity.arrayOfDistances) {
            distance = distance + Float.parseFloat(distanceString);
        }
        try {
            mainObject.put("distance", distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray vitesseArray = new JSONArray();

        // The min, max and average keys are only written when at least one speed exists. This also
        // keeps number above zero for the division below. Example: speeds 2, 4 and 9 give min 2,
        // max 9 and average 5.
        if(activity.arrayOfVitesses.size() > 0){
            // These start values mean max stays 0.0 if every speed is negative, and a speed at or
            // above 999999 never becomes min.
            double min = 999999.0;
            double max = 0.0;
            double avg = 0.0;
            double sum = 0.0;
            int number = 0;
            for (String string : activity.arrayOfVitesses) {
                double vitesse = Double.parseDouble(string);

                try {
                    vitesseArray.put(vitesse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(vitesse < min){
                    min = vitesse;
                }

                if(vitesse > max){
                    max = vitesse;
                }

                sum = sum + vitesse;
                number++;
            }

            avg = sum / number;

            try {
                mainObject.put("vitesseMin", min);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                mainObject.put("vitesseMax", max);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                mainObject.put("vitesseMoy", avg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        try {
            // "vitesses" is always written, as an empty array when there are no speeds. The
            // per-segment colouring reads it by point index.
            mainObject.put("vitesses",vitesseArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The new trace is saved and then redrawn from storage, so the map shows what was actually
        // persisted.
        preferences.saveTrace(mainObject);

        showTraceWithColorVitesse();
    }

    /**
     * Redraws the last saved trace. Above zoomTrace, each segment is coloured by its speed as a
     * share of vitesseMax, in 5% bands running from green to red; at or below it, the trace is one
     * orange line.
     */
    public  void showTraceWithColorVitesse(){

        // Without a LineManager there is nowhere to draw, so nothing happens, not even reading the
        // saved trace.
        if(lineManager == null){
            return;
        }

        // Previous lines are removed before redrawing, so repeated calls do not stack duplicate
        // polylines on the map.
        if(lastLines != null) {
            lineManager.delete(lastLines);
        }

        DOAppPreferences preferences = new DOAppPreferences(activity);
        JSONObject traceObject = preferences.trace();

        if(traceObject != null){

            // Loading the saved trace replaces the activity's point list, so any live recorded
            // points held there are discarded.
            activity.pointsTrace = new ArrayList<>();

            JSONArray jsonArray = null;
            try {
                jsonArray = traceObject.getJSONArray("trace");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = null;
                    try {
                        // An element that is not a JSON object throws ClassCastException. That
                        // exception is not caught here.
                        jsonObject = (JSONObject) jsonArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(jsonObject != null){

                        // If "latitude" or "longitude" is missing, the LatLng keeps its default
                        // value for that coordinate and the point is still added.
                        LatLng latLng = new LatLng();
                        try {
                            latLng.setLatitude(jsonObject.getDouble("latitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            latLng.setLongitude(jsonObject.getDouble("longitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        activity.pointsTrace.add(latLng);
                    }

                }

                if(activity.pointsTrace.size() > 0){

                    // Per-segment colouring is only used when zoomed in past zoomTrace (10). At
                    // lower zoom, the whole trace is drawn as one orange polyline.
                    if(lastZoom > zoomTrace){

                        int index = 0;
                        List<LineOptions> arrayLists = new ArrayList<>();
                        List<LineOptions> lineOptions = new ArrayList<>();

                        // Speeds are matched to points by position: vitesses[i] colours the
                        // segment that ends at point i. Point 0 only starts the first segment, so
                        // it is skipped and never reads vitesses[0].
                        for (LatLng latLng : activity.pointsTrace) {

                            if(index == 0){
                                index++;
                                continue;
                            }

                            double vitesse = 0.0;
                            try {
                                // If the "vitesses" array is missing or shorter than the point
                                // list, the speed stays 0.0. That gives 0%, so the segment is
                                // drawn in the first green band.
                                vitesse = traceObject.getJSONArray("vitesses").getDouble(index);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            double vitesseMax = 0.0;
                            try {
                                vitesseMax = traceObject.getDouble("vitesseMax");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ArrayList<LatLng> tempPoints = new ArrayList<>();

                            // Each segment polyline also takes the point before and the point
                            // after, when they exist, so neighbouring segments overlap and the
                            // coloured trace has no gaps at the joins. The earlier point is only
                            // added from index 3 on; at index 2 the polyline starts at point 1.
                            if(index > 2){

                                tempPoints.add(activity.pointsTrace.get(index - 2));

                            }

                            tempPoints.add(activity.pointsTrace.get(index - 1));
                            tempPoints.add(activity.pointsTrace.get(index));

                            if(activity.pointsTrace.size() > index + 1) {

                                tempPoints.add(activity.pointsTrace.get(index + 1));

                            }

                            if(vitesseMax > 0){

                                // speed as a percentage of the max speed picks the segment colour
                                double pourcentageValeur = 100 * vitesse / vitesseMax;
                                if(pourcentageValeur >= 0.0 && pourcentageValeur <= 5.0){
                                    //Color #00FF00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#00FF00"));
                                }else if(pourcentageValeur >= 5.0 && pourcentageValeur <= 10.0){
                                    //Color #1CFD00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#1CFD00"));
                                }else if(pourcentageValeur >= 10.0 && pourcentageValeur <= 15.0){
                                    //Color #38FB00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#38FB00"));
                                }else if(pourcentageValeur >= 15.0 && pourcentageValeur <= 20.0){
                                    //Color #55F900
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#55F900"));
                                }else if(pourcentageValeur >= 20.0 && pourcentageValeur <= 25.0){
                                    //Color #71F700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#71F700"));
                                }else if(pourcentageValeur >= 25.0 && pourcentageValeur <= 30.0){
                                    //Color #8DF500
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#8DF500"));
                                }else if(pourcentageValeur >= 30.0 && pourcentageValeur <= 35.0){
                                    //Color #AAF300
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#AAF300"));
                                }else if(pourcentageValeur >= 35.0 && pourcentageValeur <= 40.0){
                                    //Color #C6F100
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#C6F100"));
                                }else if(pourcentageValeur >= 40.0 && pourcentageValeur <= 45.0){
                                    //Color #E2EF00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#E2EF00"));
                                }else if(pourcentageValeur >= 45.0 && pourcentageValeur <= 50.0){
                                    //Color #FFEE00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFEE00"));
                                }else if(pourcentageValeur >= 50.0 && pourcentageValeur <= 55.0){
                                    //Color #FFD600
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFD600"));
                                }else if(pourcentageValeur >= 55.0 && pourcentageValeur <= 60.0){
                                    //Color #FFBE00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFBE00"));
                                }else if(pourcentageValeur >= 60.0 && pourcentageValeur <= 65.0){
                                    //Color #FFA600
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFA600"));
                                }else if(pourcentageValeur >= 65.0 && pourcentageValeur <= 70.0){
                                    //Color #FF8E00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF8E00"));
                                }else if(pourcentageValeur >= 70.0 && pourcentageValeur <= 75.0){
                                    //Color #FF7700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF7700"));
                                }else if(pourcentageValeur >= 75.0 && pourcentageValeur <= 80.0){
                                    //Color #FF5F00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF5F00"));
                                }else if(pourcentageValeur >= 80.0 && pourcentageValeur <= 85.0){
                                    //Color #FF4700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF4700"));
                                }else if(pourcentageValeur >= 85.0 && pourcentageValeur <= 90.0){
                                    //Color #FF2F00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF2F00"));
                                }else if(pourcentageValeur >= 90.0 && pourcentageValeur <= 95.0){
                                    //Color #FF1700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF1700"));
                                }else if(pourcentageValeur >= 95.0 && pourcentageValeur <= 100.0){
                                    //Color #FF0000
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF0000"));
                                }else{

                                    // Black covers percentages below 0 or above 100, for example a
                                    // negative speed or a speed above the stored max.
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor(ColorUtils.colorToRgbaString(Color.BLACK)));

                                }

                            }else{

                                // When vitesseMax is missing, zero or negative, there is no scale
                                // to measure against, so every segment is drawn black.
                                lineOptions.add(new LineOptions()
                                        .withLatLngs(tempPoints)
                                        .withLineWidth(3f)
                                        .withLineColor(ColorUtils.colorToRgbaString(Color.BLACK)));

                            }

                            index++;

                        }

                        arrayLists.addAll(lineOptions);
                        lastLines = lineManager.create(arrayLists);
                    }else{

                        List<LineOptions> lineOptions = new ArrayList<>();
                        lineOptions.add(new LineOptions()
                                .withLatLngs(activity.pointsTrace)
                                .withLineWidth(3f)
                                .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))));

                        lastLines = lineManager.create(lineOptions);

                    }



                }
            }
        }

    }


    // PLAY TRACE
    public void playTraceAction() {
        // Acts as a toggle: while a trace is recording the button stops it, otherwise it asks for
        // confirmation before starting a new one.
        if (activity.saveTraceOn) {

            stopTraceAction();

        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(getString(R.string.Souhaitez_vous_lancer_l_enregistrement));
            alertDialog.setPositiveButton(R.string.OUI,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag must be set before the two refresh calls below, because
                            // both return at once or show the stored trace when it is false.
                            activity.saveTraceOn = true;
                            activity.saveTraceDate = new Date();
                            // Fresh lists so speeds, distances and points from an earlier trace
                            // are not mixed into the new one.
                            activity.arrayOfVitesses = new ArrayList<>();
                            activity.arrayOfDistances = new ArrayList<>();
                            activity.pointsTrace = new ArrayList<>();
                            playTraceImageView.setImageResource(R.drawable.btn_stop_v2);
                            DOAppPreferences pref = new DOAppPreferences(activity);
                            pref.setTraceAfficher(true);
                            // Replaces the stored finished trace with an empty object, so its old
                            // values are no longer shown once this recording stops.
                            pref.saveTrace(new JSONObject());
                            afficherTextView.setText(getString(R.string.Masquer));
                            dureeValueTextView.setText("00:00:00");
                            dureeTrace2TextView.setText(getString(R.string.Duree) + " : 00:00:00");
                            vmaxTextView.setText("0 " + "kt");
                            vminTextView.setText("0 " + "kt");
                            vmoyTextView.setText("0 " + "kt");
                            distanceValueTextView.setText("0 " + "nm");
                            distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + "0 " + "nm");
                            // Each of these calls starts its own cycle that reposts itself through
                            // a Handler.
                            refreshTraceInfos();
                            refreshTrace();
                        }
                    });
            alertDialog.setNegativeButton(R.string.NON,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alertDialog.show();

        }
    }

    // DEMANDE GLOBAL LISTE DE BATEAUX
    public void refreshAllBoats() {
        new GetAllBoatsAround().startTask();
    }

    //  appel de rafraichissement de la trace
    public void refreshTrace() {

        // The two checks below are the only ways the redraw cycle ends; the paused and
        // map-not-ready branches keep retrying instead.
        if (isDestroy)
            return;

        if (!activity.saveTraceOn)
            return;

        // While paused nothing is drawn; the check is retried every 1500 ms.
        if (activity.isOnPause) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTrace();
                }
            }, 1500);
            return;
        }

        // The map or the line manager may not be ready yet after the view is created, so the check
        // is retried every 500 ms.
        if (mapboxMap == null || lineManager == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTrace();
                }
            }, 500);
            return;
        }

        if (activity.pointsTrace != null && activity.pointsTrace.size() > 0) {

            // The whole polyline is rebuilt from every recorded point on each pass. lastLines
            // holds what is currently drawn and is null until the first draw.
            if (lastLines != null) {
                List<LineOptions> latLngs = new ArrayList<>();
                latLngs.add(new LineOptions()
                        .withLatLngs(activity.pointsTrace)
                        .withLineColor(
                                ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))
                        )
                );
                // The new line is created before the old one is deleted, so the trace never
                // vanishes between two passes.
                List<Line> lines = lineManager.create(latLngs);
                lineManager.delete(lastLines);
                lastLines = lines;
            } else {
                List<LineOptions> latLngs = new ArrayList<>();
                latLngs.add(new LineOptions()
                        .withLatLngs(activity.pointsTrace)
                        .withLineColor(
                                ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))
                        )
                );
                lastLines = lineManager.create(latLngs);
            }

        }

        // prochain test avec délais et récursivité
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTrace();
            }
        }, 1900);
    }

    // rafraichissement des infos de la trace
    public void refreshTraceInfos() {

        if (isDestroy)
            return;

        // While paused, the labels are left untouched and the check is retried every 500 ms.
        if (activity.isOnPause) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTraceInfos();
                }
            }, 500);
            return;
        }

        // Not recording: the labels are first reset to zero, then overwritten with the stored
        // finished trace if there is one.
        if (!activity.saveTraceOn) {

            dureeValueTextView.setText("00:00:00");
            dureeTrace2TextView.setText(getString(R.string.Duree) + " : " + "00:00:00");
            vmaxTextView.setText("0 " + "kt");
            vminTextView.setText("0 " + "kt");
            vmoyTextView.setText("0 " + "kt");
            distanceValueTextView.setText("0 " + "nm");
            distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + "0 " + "nm");

            // affichage des infos une fois la trace terminée
            DOAppPreferences pref = new DOAppPreferences(activity);
            JSONObject trace = pref.trace();
            if (trace != null) {

                // durée
                try {
                    // "time" is in seconds. For example, 3725 gives 01:02:05. Hours do not wrap at
                    // 24, so 90000 gives 25:00:00.
                    int time = trace.getInt("time");
                    int sec = time % 60;
                    int min = (time / 60) % 60;
                    int hours = time / 60 / 60;
                    dureeValueTextView.setText(
                            String.format("%02d", hours) + ":" +
                                    String.format("%02d", min) + ":" +
                                    String.format("%02d", sec)
                    );
                    dureeTrace2TextView.setText(
                            getString(R.string.Duree) + " : " +
                                    String.format("%02d", hours) + ":" +
                                    String.format("%02d", min) + ":" +
                                    String.format("%02d", sec)
                    );
                } catch (JSONException e) {
                    // Each group is read in its own try, so a missing key leaves only that group
                    // at zero.
                    e.printStackTrace();
                }

                // distance
                try {
                    // Stored in metres and divided by 1852 metres per nautical mile. For example,
                    // 3704 gives 2.00 nm.
                    double distance = trace.getDouble("distance");
                    distanceValueTextView.setText(String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
                    distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // vitesses
                try {
                    double vmin = trace.getDouble("vitesseMin");
                    double vmax = trace.getDouble("vitesseMax");
                    double vmoy = trace.getDouble("vitesseMoy");
                    vmaxTextView.setText(String.format("%.2f", vmax) + " " + "kt");
                    vminTextView.setText(String.format("%.2f", vmin) + " " + "kt");
                    vmoyTextView.setText(String.format("%.2f", vmoy) + " " + "kt");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else {
            // Elapsed time is measured from the start date set when recording began.
            int seconds = DOUtils.getSecondsBetween(activity.saveTraceDate, new Date());
            int sec = seconds % 60;
            int min = (seconds / 60) % 60;
            int hours = seconds / 60 / 60;
            dureeValueTextView.setText(
                    String.format("%02d", hours) + ":" +
                            String.format("%02d", min) + ":" +
                            String.format("%02d", sec)
            );
            dureeTrace2TextView.setText(getString(R.string.Duree) + " : " +
                    String.format("%02d", hours) + ":" +
                    String.format("%02d", min) + ":" +
                    String.format("%02d", sec)
            );

            // vitesses
            if (activity.arrayOfVitesses.size() > 0) {
                // The large starting minimum is replaced by the first sample. The maximum starts
                // at 0, which assumes speeds are never negative. For example, "3", "5" and "4"
                // give a minimum of 3.00, a maximum of 5.00 and an average of 4.00.
                double vmin = 999999;
                double vmax = 0;
                double vmoy = 0;
                double vitesse;
                int totalVitesse = 0;
                for (String _vitesse : activity.arrayOfVitesses) {
                    // A value that is not a number throws NumberFormatException, which is not
                    // caught here.
                    vitesse = Double.parseDouble(_vitesse);
                    if (vitesse < vmin)
                        vmin = vitesse;
                    if (vitesse > vmax)
                        vmax = vitesse;
                    vmoy += vitesse;
                    totalVitesse++;
                }
                // The size check above guarantees totalVitesse is at least 1, so this never
                // divides by zero.
                vmoy = vmoy / ((double) totalVitesse);
                vmaxTextView.setText(String.format("%.2f", vmax) + " " + "kt");
                vminTextView.setText(String.format("%.2f", vmin) + " " + "kt");
                vmoyTextView.setText(String.format("%.2f", vmoy) + " " + "kt");
            }

            // distance
            if (activity.arrayOfDistances.size() > 0) {
                // The metre segments are added up as a float before being converted to nautical
                // miles.
                float distance = 0f;
                for (String newDistance : activity.arrayOfDistances)
                    distance += Float.parseFloat(newDistance);
                distanceValueTextView.setText(String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
                distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
            }

        }

        // Reposted every 500 ms whether or not a trace is recording, so the labels also follow a
        // later start or stop. Only isDestroy ends this cycle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTraceInfos();
            }
        }, 500);

    }

    // masquage des boutons flottants
    public void hideFloatButtons() {
        buttonsLayout.setVisibility(View.GONE);
    }

    // affichage du menu de trace
    public void showMenuTraceLayout() {

        // Returning when already visible makes repeated calls harmless.
        if (menuTraceLayout.getVisibility() == View.VISIBLE)
            return;

        menuTraceLayoutReduce = false;
        ((ImageView) getView().findViewById(R.id.upDownImageView)).setImageResource(R.drawable.bar_down);
        ((ImageView) getView().findViewById(R.id.closeTraceImageView)).setVisibility(View.VISIBLE);
        menuTraceLayout.setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.expandDataLayout)).setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.moyenneDataLayout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) getView().findViewById(R.id.dureeDistanceLayout)).setVisibility(View.GONE);

    }

    // masquage du menu trace
    public void closeMenuTraceLayout() {
        if (menuTraceLayout.getVisibility() == View.GONE)
            return;
        menuTraceLayout.setVisibility(View.GONE);
        buttonsBottomVideLayout.setVisibility(View.GONE);
    }

    // on reduit le menu de trace
    public void reduceMenuTraceLayout() {
        // In reduced mode the floating buttons take the place of the menu, and the reduce icon
        // allows it to be reopened.
        showFloatButtons();
        reduceImageView.setVisibility(View.VISIBLE);
        menuTraceLayout.setVisibility(View.GONE);
    }

    // on étend le menu
    public void expandMenuTraceLayout() {
        hideFloatButtons();
        reduceImageView.setVisibility(View.GONE);
        buttonsBottomVideLayout.setVisibility(View.GONE);
        menuTraceLayout.setVisibility(View.VISIBLE);
    }

    // on va sur l'ancrage
    public void ancrerAction(DOAppPreferences pref) {

        if (activity.myLocation == null)
            return;

        // on vérifie qu'on est connecté
        if (pref.getVariable("access_token") == null || pref.getVariable("access_token").length() <= 0) {
            activity.showPopupIdentificationNecessaire();
        }

        // Recentres on the current position and keeps the current zoom.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                .zoom(mapboxMap.getCameraPosition().zoom)
                .build();
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // Runs 2000 ms after the camera move. The chosen background and the ancrage zoom flag are
        // saved before the next screen opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                new DOAppPreferences(activity);
                pref.setFond(getIdFond());
                pref.saveVariable("is_for_ancrage_zoom", "true");

                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {

                    DOAncrageFragment fragment = new DOAncrageFragment();
                    // The new fragment gets the zoom at the time it opens and a reference back to
                    // this map.
                    fragment.zoomMap = mapboxMap.getCameraPosition().zoom;
                    fragment.mapBoxFragment = DOMapBoxFragment.this;
                    activity.setFragment(fragment, false);
                }

            }
        }, 2000);
    }

    /**
     * The loading layout is shown first, and the work is delayed by 1000 ms so it can be drawn
     * before the blocking work starts.
     */
    public void showBathy() {
        if (mapboxMap != null) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBathyDo();
                }
            }, 1000);
        }
    }

    public void showBathyDo() {

        // on enlève toutes les précédentes bathys
        List<Marker> markers = mapboxMap.getMarkers();
        // Only markers whose snippet starts with "bathy" are removed; the position marker and any
        // other marker stay on the map.
        for (Marker it : markers) {

            // This work runs in a posted task, so the fragment may already be destroyed; the same
            // check is repeated before each map change below.
            if (isDestroy)
                return;

            // on conserve le marqueur de position
            if (myMarker != null && it.equals(myMarker.getMarker()))
                continue;

            if (it.getSnippet() == null || !it.getSnippet().startsWith("bathy"))
                continue;

            mapboxMap.removeMarker(it);
        }

        // Layers are removed before their sources, because a source that a layer still uses is not
        // removed.
        if (arrayOfLayersBathys != null) {
            for (RasterLayer it : arrayOfLayersBathys) {
                mapboxMap.getStyle().removeLayer(it);
            }
        }
        if (arrayOfSources != null) {
            for (ImageSource it : arrayOfSources) {
                mapboxMap.getStyle().removeSource(it);
            }
        }

        if (isDestroy)
            return;

        // on récupère la zone affichable
        DOAppPreferences pref = new DOAppPreferences(activity);
        JSONObject json = null;
        // The "bathy" preference holds a GeoJSON feature collection; a missing or unparsable value
        // leaves no bathys to show.
        if (pref.getVariable("bathy") != null)
            try {
                json = new JSONObject(pref.getVariable("bathy"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // parsing de Bathy
        arrayOfBathys = new ArrayList<>();
        arrayOfLayersBathys = new ArrayList<>();
        arrayOfSources = new ArrayList<>();
        JSONArray features = null;
        if (json != null) {
            try {
                features = json.getJSONArray("features");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (features != null)
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = null;
                try {
                    feature = (JSONObject) features.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (feature != null) {
                    DOBathy bathy = new DOBathy();
                    try {
                        bathy.setNom(feature.getJSONObject("properties").getString("Maille"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        bathy.setDate(feature.getJSONObject("properties").getString("Date"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray coordinates = null;
                    try {
                        coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only polygons with exactly one ring are accepted. Features with a different
                    // ring count are skipped entirely.
                    if (coordinates != null && coordinates.length() == 1) {
                        try {
                            coordinates = (JSONArray) coordinates.get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        for (int j = 0; j < coordinates.length(); j++) {
                            JSONArray coordinate = null;
                            try {
                                coordinate = (JSONArray) coordinates.get(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Positions that do not have exactly two values, such as those with an
                            // altitude, are skipped.
                            if (coordinate != null && coordinate.length() == 2) {
                                try {
                                    // GeoJSON positions are ordered longitude first, then
                                    // latitude.
                                    double longitude = coordinate.getDouble(0);
                                    double latitude = coordinate.getDouble(1);

                                    DOPointBathy pointBathy = new DOPointBathy();
                                    pointBathy.setLatitude(latitude);
                                    pointBathy.setLongitude(longitude);
                                    bathy.getArrayOfPoints().add(pointBathy);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } // fin points
                        // The center is only computed with more than four points; a closed
                        // rectangle ring already has five.
                        if (bathy.getArrayOfPoints().size() > 4)
                            bathy.calculateCenter();
                        arrayOfBathys.add(bathy);
                    }
                }
            }

        // ajout des marqueurs de bathys
        for (DOBathy bathy : arrayOfBathys) {

            if (isDestroy)
                return;

            boolean isDownloaded = true;
            Bitmap btnBitmap;
            // The "bathy" + name preference holds the date of the downloaded version. A missing
            // value gives a rose button, a matching date a green one, and a different date a
            // rose-and-green one.
            if (pref.getVariable("bathy" + bathy.getNom()) == null) {
                isDownloaded = false;
                btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_rose);
            } else {
                if (bathy.getDate().equals(pref.getVariable("bathy" + bathy.getNom()))) {
                    btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_vert);
                } else {
                    btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_rose_vert);
                }
            }
            if (isDestroy)
                return;
            if (!isDownloaded) { // affichage du bouton download
                Icon scaledIcon = IconFactory.getInstance(activity).fromBitmap(btnBitmap);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(bathy.getCenter().getLatitude(), bathy.getCenter().getLongitude()))
                        .icon(scaledIcon)
                        .setSnippet("bathy" + bathy.getNom());
                if (isDestroy)
                    return;
                mapboxMap.addMarker(markerOptions);
            } else { // téléchargée
                if (btnBitmap != null) {
                    Icon scaledIcon = IconFactory.getInstance(activity).fromBitmap(btnBitmap);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(bathy.getCenter().getLatitude(), bathy.getCenter().getLongitude()))
                            .icon(scaledIcon)
                            .setSnippet("bathy" + bathy.getNom());
                    if (isDestroy)
                        return;
                    mapboxMap.addMarker(markerOptions);
                }
                // on ajoute en cache
                addBathyOnMapCache(bathy);
            }

        }

        // The loading layout is hidden 500 ms after the markers have been added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBathyEnd();
            }
        }, 500);

    }

    public void showBathyEnd() {
        activity.mainLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the same markers, layers and sources as the start of showBathyDo, without redrawing
     * anything.
     */
    public void hideBathy() {
        if (mapboxMap != null) {
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker it : markers) {

                if (isDestroy)
                    return;

                // on conserve le marqueur de position
                if (myMarker != null && it.equals(myMarker.getMarker()))
                    continue;

                if (it.getSnippet() == null || !it.getSnippet().startsWith("bathy"))
                    continue;

                mapboxMap.removeMarker(it);
            }

            if (arrayOfLayersBathys != null) {
                for (RasterLayer it : arrayOfLayersBathys) {
                    mapboxMap.getStyle().removeLayer(it);
                }
            }
            if (arrayOfSources != null) {
                for (ImageSource it : arrayOfSources) {
                    mapboxMap.getStyle().removeSource(it);
                }
                arrayOfSources = null;
            }
        }
    }

    
    public void showPopupSpotAnchorage(final DOAnchorageSpot selectedAnchorageSpot) {

        // The flag stops a second sheet from stacking while one is open. Only the sheet's close
        // callback clears it, so if that callback never fires, no further anchorage sheet opens.
        if (spotAnchorageBottomOpen) {
            return;
        }
        spotAnchorageBottomOpen = true;

        DOSpotAncrageBottomSheetFragment dOSpotAncrageBottomSheetFragment = new DOSpotAncrageBottomSheetFragment();
        dOSpotAncrageBottomSheetFragment.anchorageSpot = selectedAnchorageSpot;
        // getTag() is still null on a fragment not yet added, so the sheet is shown without a tag.
        dOSpotAncrageBottomSheetFragment.show(activity.getSupportFragmentManager(), dOSpotAncrageBottomSheetFragment.getTag());

        // The listener is attached after show(), which only commits a fragment transaction, so it
        // is set before the sheet can be dismissed.
        dOSpotAncrageBottomSheetFragment.setSpotAncrageBottomSheetFragmentListener(new DOSpotAncrageBottomSheetFragment.OnObsBottomSheetSpotAncrageFragmentListener() {
            @Override
            public void closeBottomSheetSpotAncrage(DOSpotAncrageBottomSheetFragment dOSpotAncrageBottomSheetFragment) {
                spotAnchorageBottomOpen = false;
            }
        });

    }

    public void showPopupBoatASI(final DOASIBoat selectedBoat) {

        if (boatAsiBottomOpen) {
            return;
        }
        boatAsiBottomOpen = true;

        DOBoatASIBottomSheetFragment dOBoatASIBottomSheetFragment = new DOBoatASIBottomSheetFragment();
        dOBoatASIBottomSheetFragment.asiBoat = selectedBoat;
        dOBoatASIBottomSheetFragment.show(activity.getSupportFragmentManager(), dOBoatASIBottomSheetFragment.getTag());

        dOBoatASIBottomSheetFragment.setBoatASIBottomSheetFragmentListener(new DOBoatASIBottomSheetFragment.OnObsBottomSheetBoatASIFragmentListener() {
            @Override
            public void closeBottomSheetBoatASI(DOBoatASIBottomSheetFragment dOBoatASIBottomSheetFragment) {
                boatAsiBottomOpen = false;
            }
        });

    }

    public void showPopupBoat(final DOBoat selectedBoat) {

        if (boatBottomOpen) {
            return;
        }
        boatBottomOpen = true;

        DOBoatBottomSheetFragment dOBoatBottomSheetFragment = new DOBoatBottomSheetFragment();
        dOBoatBottomSheetFragment.boat = selectedBoat;
        dOBoatBottomSheetFragment.show(activity.getSupportFragmentManager(), dOBoatBottomSheetFragment.getTag());

        dOBoatBottomSheetFragment.setBoatBottomSheetFragmentListener(new DOBoatBottomSheetFragment.OnObsBottomSheetBoatFragmentListener() {
            @Override
            public void closeBottomSheetBoat(DOBoatBottomSheetFragment dOBoatBottomSheetFragment) {
                boatBottomOpen = false;
            }
        });

    }

    public void showPopupSpot(DOSpot currentActiveSpot) {


        if (spotBottomOpen) {
            return;
        }
        spotBottomOpen = true;

        DOSpotBottomSheetFragment dOSpotBottomSheetFragment = new DOSpotBottomSheetFragment();
        dOSpotBottomSheetFragment.currentSpot = currentActiveSpot;
        dOSpotBottomSheetFragment.show(activity.getSupportFragmentManager(), dOSpotBottomSheetFragment.getTag());

        dOSpotBottomSheetFragment.setObsBottomSheetSpotFragmentListener(new DOSpotBottomSheetFragment.OnObsBottomSheetSpotFragmentListener() {
            @Override
            public void closeBottomSheetSpot(DOSpotBottomSheetFragment dOSpotBottomSheetFragment) {
                spotBottomOpen = false;
            }
        });


    }

    /**
     * Requires getView() to be non-null, and arrayOfSos to be non-null when showSOS is true.
     */
    public void showSOSView(boolean showSOS) {

        final RelativeLayout sosLayout = getView().findViewById(R.id.sosLayout);

        if (showSOS && closeSOS == false) {

            sosLayout.setVisibility(View.VISIBLE);

            TextView messageSOSTextView = getView().findViewById(R.id.messageSOSTextView);
            // Only counts above one take the plural string; zero and one both use the singular.
            if (arrayOfSos.size() > 1) {
                messageSOSTextView.setText(arrayOfSos.size()+" "+getString(R.string._alertes_sos));
            } else {
                messageSOSTextView.setText(arrayOfSos.size()+" "+getString(R.string._alerte_sos));
            }

            TextView voirSOSTextView = getView().findViewById(R.id.voirSOSTextView);
            // setOnClickListener replaces the previous listener, so repeated calls do not add
            // handlers.
            voirSOSTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    DOSosFragment dOSosFragment = new DOSosFragment();
                    dOSosFragment.back = true;
                    activity.pushFragment(dOSosFragment, true);
                }
            });

            TextView titreSOSTextView = getView().findViewById(R.id.titreSOSTextView);
            titreSOSTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    DOSosFragment dOSosFragment = new DOSosFragment();
                    dOSosFragment.back = true;
                    activity.pushFragment(dOSosFragment, true);
                }
            });

            TextView masquerSOSTextView = getView().findViewById(R.id.masquerSOSTextView);
            masquerSOSTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    closeSOS = true;
                    sosLayout.setVisibility(View.GONE);
                }
            });

        } else {

            sosLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Resets the readouts when the GPS is off. Expects "unites_vitesse" to be set; codes 1 to 4
     * pick the unit, and any other value leaves the speed text as it was.
     */
    public void gpsOff() {

        signalProgressBar.setVisibility(View.INVISIBLE);
        signalImageView.setVisibility(View.VISIBLE);
        signalImageView.setImageResource(R.drawable.gps_gray);

        DOAppPreferences dOAppPreferences = new DOAppPreferences(activity);
        if (dOAppPreferences.getVariable("unites_vitesse").equals("1")) {

            vitesseValueTextView.setText("0 KM/H");

        } else if (dOAppPreferences.getVariable("unites_vitesse").equals("2")) {

            vitesseValueTextView.setText("0 KT");

        } else if (dOAppPreferences.getVariable("unites_vitesse").equals("3")) {

            vitesseValueTextView.setText("0 M.S");

        } else if (dOAppPreferences.getVariable("unites_vitesse").equals("4")) {

            vitesseValueTextView.setText("0 MPH");

        }

        capValueTextView.setText("-°");

        // typeBig 1 shows heading in the big readout, 2 shows speed; other values leave it
        // untouched.
        if (typeBig == 1) {
            bigValueTextView.setVisibility(View.VISIBLE);
            bigValueLayout.setVisibility(View.VISIBLE);
            bigValueUniteTextView.setVisibility(View.GONE);
            bigValueTextView.setText("-°");
        }

        if (typeBig == 2) {
            bigValueTextView.setVisibility(View.VISIBLE);
            bigValueLayout.setVisibility(View.VISIBLE);
            bigValueUniteTextView.setVisibility(View.VISIBLE);

            if (dOAppPreferences.getVariable("unites_vitesse").equals("1")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("KM/H");

            } else if (dOAppPreferences.getVariable("unites_vitesse").equals("2")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("KT");

            } else if (dOAppPreferences.getVariable("unites_vitesse").equals("3")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("M.S");

            } else if (dOAppPreferences.getVariable("unites_vitesse").equals("4")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("MPH");

            }

        }

    }

    /**
     * Fetches spots for the visible map area when logged in, the fragment is live and the map is
     * ready, then schedules itself again one minute later.
     */
    public void reloadBoats() {

        if (new DOAppPreferences(activity).getVariable("access_token") != null && isDestroy == false && getView() != null && mapboxMap != null) {
            // Bounds assume a north-up, untilted map: near (bottom) edge gives the minimum
            // latitude, far (top) edge the maximum, and the far corners give the longitude span.
            // With rotation or tilt these corners no longer bound the view.
            double southWest = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
            double northWest = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
            double minLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
            double maxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

            GetAllSpotsAround getAllSpotsAround = new GetAllSpotsAround();
            getAllSpotsAround.latitudeMin = southWest;
            getAllSpotsAround.latitudeMax = northWest;
            getAllSpotsAround.longitudeMin = minLongitude;
            getAllSpotsAround.longitudeMax = maxLongitude;
            getAllSpotsAround.startTask();
        }

        // Reschedule itself every minute
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                reloadBoats();
            }
        };
        // The rerun is posted whether or not the guard passed, so polling continues while there is
        // no token or map yet. Each direct call starts its own one-minute chain.
        handler.postDelayed(runnable, 60*1000);
    }





    /**
     * Same viewport query as reloadBoats, run once without rescheduling.
     */
    public void refreshSpot() {

        if (new DOAppPreferences(activity).getVariable("access_token") != null && isDestroy == false && getView() != null && mapboxMap != null) {
            double southWest = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
            double northWest = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
            double minLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
            double maxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

            GetAllSpotsAround getAllSpotsAround = new GetAllSpotsAround();
            getAllSpotsAround.latitudeMin = southWest;
            getAllSpotsAround.latitudeMax = northWest;
            getAllSpotsAround.longitudeMin = minLongitude;
            getAllSpotsAround.longitudeMax = maxLongitude;
            getAllSpotsAround.startTask();
        }
    }


    public void showInvitationView() {

        // Already visible means shown or opening, so the slide is not restarted.
        if (invitationLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        invitationLinearLayout.setVisibility(View.VISIBLE);

        // Animates from the current offset to +58 dp; closing goes to -58 dp, so the two calls
        // alternate between those fixed positions.
        ObjectAnimator animation = ObjectAnimator.ofFloat(invitationLinearLayout, "translationY", (float) DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
    }

    public void closeInvitationView() {

        if (invitationLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(invitationLinearLayout, "translationY", (float) -DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // GONE is set only when the slide ends, so the view stays VISIBLE while the
                // animation runs.
                invitationLinearLayout.setVisibility(View.GONE);

                // Show the invitation again after a minute if the user is still not logged in
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        // Re-shows the invitation only if the user is still not logged in a minute
                        // after closing.
                        if (new DOAppPreferences(activity).getVariable("access_token") == null) {
                            showInvitationView();
                        }
                    }
                };
                handler.postDelayed(runnable, 60*1000);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

    }

    /**
     * With an anchor set, the button icon follows the seabed code from getIdFond: 1 off, 2 or 5
     * orange, 3, 4 or 0 on. Any other code keeps the current icon.
     */
    public void refreshAnchor(){

        DOAppPreferences dOAppPreferences = new DOAppPreferences(activity);

        if (dOAppPreferences.isAnchor()) {

            if (dOAppPreferences.getFond() == 1) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_off);

            } else if (dOAppPreferences.getFond() == 2 || dOAppPreferences.getFond() == 5) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_orange);

            } else if (dOAppPreferences.getFond() == 3) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_on);

            } else if (dOAppPreferences.getFond() == 4 || dOAppPreferences.getFond() == 0) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_on);

            }

        } else {

            // mapboxMap must be non-null whenever any of these overlays exist. Only anchorMarker
            // is cleared; the polyline fields keep their references after removal.
            if (anchorMarker != null) {
                mapboxMap.removeMarker(anchorMarker);
                anchorMarker = null;
            }
            if (derapageTraitPolyline != null) {
                mapboxMap.removePolyline(derapageTraitPolyline);
            }
            if (derapagePolyline != null) {
                mapboxMap.removePolyline(derapagePolyline);
            }
            if (anchorTraitPolyline != null) {
                mapboxMap.removePolyline(anchorTraitPolyline);
            }
            if (collisionPolyline != null) {
                mapboxMap.removePolyline(collisionPolyline);
            }
            if (collisionTraitPolyline != null) {
                mapboxMap.removePolyline(collisionTraitPolyline);
            }

            if (emmelageTraitPolyline != null) {
                mapboxMap.removePolyline(emmelageTraitPolyline);
            }

            ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu);
        }


    }

    // Reads the seabed type rendered under the current location: 1 herbier, 2 roche, 3 sable, 5 matte, 4 otherwise
    public int getIdFond(){

        // Without a location fix or a map, falls through to 4.
        if (activity.myLocation != null && mapboxMap != null) {

            // Rendered features are queried at the screen point of the current location, so only
            // layers drawn on screen at that spot are seen.
            PointF pointMyLocation = mapboxMap.getProjection().toScreenLocation(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

            List<Feature> features = mapboxMap.queryRenderedFeatures(pointMyLocation);

            // Stays empty when no feature carries the key, and an empty string matches none of the
            // prefixes, giving 4.
            String QUAMEVIK = "";
            if (features.size() > 0) {
                for (int i = 0; i < features.size(); i++) {
                    Feature feature = features.get(i);


                    if (feature.properties() != null) {
                        for (Map.Entry<String, JsonElement> entry : feature.properties().entrySet()) {
                            System.out.println("MAPCLICK getIdFond " + entry.getKey() + " " + entry.getValue());
                            // The key match ignores case. When several features carry it, the last
                            // one in the list wins.
                            if (entry.getKey() != null && (entry.getKey().equals("QUAMEVIK") || entry.getKey().toLowerCase().equals("quamevik"))) {
                                // toString() on a string JsonElement yields quoted JSON text, so
                                // the quotes are stripped: "\"Roche\"" becomes Roche, then roche,
                                // giving 2.
                                QUAMEVIK = entry.getValue().toString().replace("\"", "");
                            }
                        }

                    }

                }
            }

            // Matching is by lowercase prefix, so any value starting with "sable" returns 3.
            QUAMEVIK = QUAMEVIK.toLowerCase();

            if (QUAMEVIK.startsWith("herbier")) {
                return 1;
            } else if (QUAMEVIK.startsWith("roche")) {
                return 2;
            } else if (QUAMEVIK.startsWith("sable")) {
                return 3;
            }  else if (QUAMEVIK.startsWith("matte")) {
                return 5;
            }

        }

        return 4;
    }

    /**
     * This redraws readouts and map overlays from activity.myLocation, activity.gpsActive and the
     * preferences. The first two blocks are skipped while mapboxMap or mapView is null.
     */
    public void refreshPosition()
    {

        // With GPS off, speed and course are shown as 0 and "-" in the unit chosen for speed.
        if(mapboxMap!=null&&mapView!=null&&!activity.gpsActive){

            signalProgressBar.setVisibility(View.INVISIBLE);
            signalImageView.setVisibility(View.VISIBLE);
            signalImageView.setImageResource(R.drawable.gps_gray);
            DOAppPreferences doAppPreferences = new DOAppPreferences(activity);
            // The speed unit codes are 1 km/h, 2 knots, 3 m/s and 4 mph. Any other code leaves the
            // previous text.
            if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                vitesseValueTextView.setText("0" +" KM/H");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                vitesseValueTextView.setText("0" +" KT");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                vitesseValueTextView.setText("0" +" M.S");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                vitesseValueTextView.setText("0" +" MPH");
            }
            capValueTextView.setText(("-") + "°");
            if(typeBig==1){
                bigValueTextView.setVisibility(View.VISIBLE);
                bigValueLayout.setVisibility(View.VISIBLE);
                bigValueUniteTextView.setVisibility(View.GONE);
                bigValueTextView.setText(("-") + "°");
            }
            if(typeBig==2){
                bigValueTextView.setVisibility(View.VISIBLE);
                bigValueLayout.setVisibility(View.VISIBLE);
                bigValueUniteTextView.setVisibility(View.VISIBLE);
                if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("KM/H");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("KT");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("M.S");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("MPH");
                }

            }

        }

        // This does not depend on the previous check. When GPS is off but myLocation is still set,
        // this block also runs and moves the marker to the last known fix.
        if (mapboxMap != null && mapView != null&&activity.myLocation!=null) {

            signalProgressBar.setVisibility(View.INVISIBLE);
            signalImageView.setVisibility(View.VISIBLE);
            DOAppPreferences doAppPreferences = new DOAppPreferences(activity);
            // Coordinate code 1 uses the DD helpers, 2 the DMD helpers and 3 the DMS helpers. Any
            // other code leaves the previous text.
            if(doAppPreferences.getVariable("unites_coordonnees").equals("1")){
                positionValueTextView.setText(
                        DOUtils.getDDLatitude(activity.myLocation.getLatitude()) +
                                " | " +
                                DOUtils.getDDLongitude(activity.myLocation.getLongitude())
                );
            }else if(doAppPreferences.getVariable("unites_coordonnees").equals("2")){
                positionValueTextView.setText(
                        DOUtils.getDMDLatitude(activity.myLocation.getLatitude()) +
                                " | " +
                                DOUtils.getDMDLongitude(activity.myLocation.getLongitude())
                );
            }else if(doAppPreferences.getVariable("unites_coordonnees").equals("3")){
                positionValueTextView.setText(
                        DOUtils.getDMSLatitude(activity.myLocation.getLatitude()) +
                                " | " +
                                DOUtils.getDMSLongitude(activity.myLocation.getLongitude())
                );
            }
            if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                // getSpeed is in m/s. Multiplying by 1.9438 gives knots, which convertKtToKmh then
                // turns into km/h. In the knots case the int cast truncates, so 5 m/s gives 9.719
                // kt, shown as 9 KT.
                vitesseValueTextView.setText((int) DOUtils.convertKtToKmh(activity.myLocation.getSpeed()*1.9438) +" KM/H");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                vitesseValueTextView.setText((int) (activity.myLocation.getSpeed()*1.9438) +" KT");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                vitesseValueTextView.setText((int) activity.myLocation.getSpeed() +" M.S");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                // Unlike the other units, this readout keeps two decimals. 5 m/s × 2.237 = 11.185
                // is formatted with the default locale as 11.19 or 11,19, while the big readout
                // below truncates the same value to 11.
                vitesseValueTextView.setText(String.format("%.2f",activity.myLocation.getSpeed()*2.237) +" MPH");
            }

            if(typeBig==2){
                bigValueTextView.setVisibility(View.VISIBLE);
                bigValueLayout.setVisibility(View.VISIBLE);
                bigValueUniteTextView.setVisibility(View.VISIBLE);
                if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                    bigValueTextView.setText(""+(int) DOUtils.convertKtToKmh(activity.myLocation.getSpeed()*1.9438));
                    bigValueUniteTextView.setText("KM/H");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                    bigValueTextView.setText(""+(int) (activity.myLocation.getSpeed()*1.9438));
                    bigValueUniteTextView.setText("KT");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                    bigValueTextView.setText(""+(int) activity.myLocation.getSpeed());
                    bigValueUniteTextView.setText("M.S");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                    bigValueTextView.setText(""+(int) (activity.myLocation.getSpeed()*2.237));
                    bigValueUniteTextView.setText("MPH");
                }
            }
            if(typeBig==4){
                bigValueTextView.setVisibility(View.VISIBLE);
                bigValueLayout.setVisibility(View.VISIBLE);
                bigValueUniteTextView.setVisibility(View.GONE);
                // This copies the position text, so it must stay after positionValueTextView is
                // set above.
                bigValueTextView.setText(positionValueTextView.getText().toString());
            }


            // The course comes from the last entry of arrayOfLocations rather than from
            // myLocation. With an empty list, the course readouts keep their previous text.
            if (activity.arrayOfLocations.size() > 0) {
                Location location = activity.arrayOfLocations.get(activity.arrayOfLocations.size() - 1);
                capValueTextView.setText((int) location.getBearing() + "°");
                // Affichage du cap en gros texte pour le type 1
                if(typeBig==1){
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.GONE);
                    bigValueTextView.setText((int) location.getBearing() + "°");
                }
            }

            Bitmap image=null;

            // Without an access token, the default bateau_7 icon is used whatever the boat type or
            // anchor state.
            if(doAppPreferences.getVariable("access_token") == null){
                image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
            }else {
                int fond =doAppPreferences.getFond();
                // Boat types 1 to 8 each pick their own icon set, and any other value falls back
                // to the bateau_7 set. At anchor the tint follows getFond: 1 red, 2 or 5 orange, 3
                // green, and 0 or 4 the plain icon.
                if(doAppPreferences.getTypeBateau()==1){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==2){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==3){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==4){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==5){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==6){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==7){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                    }
                }else if(doAppPreferences.getTypeBateau()==8){
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        }
                    }
                }else {
                    if(!doAppPreferences.isAnchor()){
                        image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                    }else{
                        if(fond==1){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                        }else if(fond==2 || fond==5){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                        }else if(fond==3){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                        }else if(fond==4 || fond==0){
                            image = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }
                    }
                }
            }

            // With isCenterAndRotate the camera itself turns to the bearing, so the icon is left
            // unrotated. Otherwise the icon is rotated by the bearing, truncated to whole degrees.
            if(!isCenterAndRotate) {
                image = DOUtils.rotateBitmapDegrees(image, (int) activity.myLocation.getBearing());
            }

            Icon icon = IconFactory.getInstance(activity).fromBitmap(image.copy(Bitmap.Config.ARGB_8888, false));
            // The marker is created on the first fix and then reused. myMarker and userMarker are
            // set together, so both being non-null means the marker is already on the map.
            if (myMarker != null && userMarker != null) {
                userMarker.setIcon(icon);
                userMarker.setPosition(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
                // Icon and position changes made on the Marker reach the map only through
                // updateMarker.
                mapboxMap.updateMarker(userMarker);
            } else {
                myMarker = new MarkerOptions()
                        .position(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                        .icon(icon)
                        .setSnippet("me");
                userMarker = mapboxMap.addMarker(myMarker);
            }


            //On trace la prediction si besoin est
            if((int) (activity.myLocation.getSpeed()*1.9438)>0&&doAppPreferences.isPredictionAfficher()) {
                ArrayList<LatLng> arrayOfLatLng = new ArrayList<LatLng>();
                arrayOfLatLng.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

                // Location speed is in metres per second, so 3600 × speed is the distance covered
                // in one hour on the current bearing. At 2 m/s the line ends 7200 m ahead.
                Location locationEnd = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 3600.0 * activity.myLocation.getSpeed());
                arrayOfLatLng.add(new LatLng(locationEnd.getLatitude(), locationEnd.getLongitude()));

                List<LineOptions> arrayOfLineOptions = new ArrayList<>();

                    arrayOfLineOptions.add(new LineOptions()
                        .withLatLngs(arrayOfLatLng)
                        .withLineWidth(3f)
                        .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(255,165,0))));
                // Only one prediction line exists at a time, because the previous one is deleted
                // before the new one is created. Without lineManager nothing is drawn and the old
                // line stays.
                if (lineManager != null) {

                    if(linesPredict!=null ){
                        lineManager.delete(linesPredict);
                    }
                    linesPredict=lineManager.create(arrayOfLineOptions);

                    if(arrayOfPredict==null){
                        arrayOfPredict=new ArrayList<Symbol>();
                    }else{
                        // The previous marks are deleted from the map before the new ones are
                        // added.
                        symbolManager.delete(arrayOfPredict);
                    }

                    // A setting of 30 places marks at 30 min and 1 h only. Any other value places
                    // six marks every 10 min, in 600 s steps up to 3600 s. At 2 m/s the 10-min
                    // mark lies 1200 m ahead.
                    if(doAppPreferences.getFlechePrediction()==30){
                        Location locationEnd30 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 1800.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions1 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd30.getLatitude(),locationEnd30.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("30")
                                .withDraggable(false);
                        Symbol symbol1 = symbolManager.create(symbolOptions1);
                        arrayOfPredict.add(symbol1);

                        Location locationEnd1h = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 3600.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions2 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd1h.getLatitude(),locationEnd1h.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("1h")
                                .withDraggable(false);
                        Symbol symbol2 = symbolManager.create(symbolOptions2);
                        arrayOfPredict.add(symbol2);

                    }else{
                        Location locationEnd10 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 600.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions1 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd10.getLatitude(),locationEnd10.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("10")
                                .withDraggable(false);
                        Symbol symbol1 = symbolManager.create(symbolOptions1);
                        arrayOfPredict.add(symbol1);

                        Location locationEnd20 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 1200.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions2 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd20.getLatitude(),locationEnd20.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("20")
                                .withDraggable(false);
                        Symbol symbol2 = symbolManager.create(symbolOptions2);
                        arrayOfPredict.add(symbol2);

                        Location locationEnd30 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 1800.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions3 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd30.getLatitude(),locationEnd30.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("30")
                                .withDraggable(false);
                        Symbol symbol3 = symbolManager.create(symbolOptions3);
                        arrayOfPredict.add(symbol3);

                        Location locationEnd40 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 2400.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions4 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd40.getLatitude(),locationEnd40.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("40")
                                .withDraggable(false);
                        Symbol symbol4 = symbolManager.create(symbolOptions4);
                        arrayOfPredict.add(symbol4);

                        Location locationEnd50 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 3000.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions5 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd50.getLatitude(),locationEnd50.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("50")
                                .withDraggable(false);
                        Symbol symbol5 = symbolManager.create(symbolOptions5);
                        arrayOfPredict.add(symbol5);

                        Location locationEnd60 = DOUtils.createLocation(activity.myLocation, activity.myLocation.getBearing(), 3600.0 * activity.myLocation.getSpeed());
                        SymbolOptions symbolOptions6 = new SymbolOptions()
                                .withLatLng(new LatLng(locationEnd60.getLatitude(),locationEnd60.getLongitude()))
                                .withIconImage("point_mesure_orange")
                                .withIconSize(1.8f)
                                .withZIndex(1)
                                .withTextSize(14f)
                                .withTextColor("#FFFFFF")
                                .withTextField("1h")
                                .withDraggable(false);
                        Symbol symbol6 = symbolManager.create(symbolOptions6);
                        arrayOfPredict.add(symbol6);

                    }

                }
            }else{
                if(linesPredict!=null ){
                    lineManager.delete(linesPredict);
                }
                if(arrayOfPredict==null){
                    arrayOfPredict=new ArrayList<Symbol>();
                }else{
                    if(symbolManager!=null){
                        symbolManager.delete(arrayOfPredict);
                    }
                }
            }


            // isCenter follows the boat on every refresh. centerAtBegining centres only once, and
            // not while a spot, sos or friend is set, because the flag is cleared as soon as it is
            // used.
            if (isCenter||(centerAtBegining&&spot==null&&sos==null&&friend==null)) {
                centerAtBegining=false;
                // is_for_ancrage_zoom is a one-shot request. When it is set, the camera also zooms
                // to 17, and the flag is cleared at once so later refreshes leave the zoom out of
                // the camera position.
                if(doAppPreferences.getVariable("is_for_ancrage_zoom")==null) {
                    // In follow-and-rotate mode the camera takes the course as its bearing. Every
                    // camera move here animates over 1000 ms.
                    if (isCenterAndRotate) {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())) // Sets the new camera position
                                .bearing(activity.myLocation.getBearing())
                                .build(); // Creates a CameraPosition from the builder
                        mapboxMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(position), 1000);
                    } else {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())) // Sets the new camera position
                                .bearing(1)
                                .build(); // Creates a CameraPosition from the builder
                        mapboxMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(position), 1000);
                    }
                }else{
                    doAppPreferences.saveVariable("is_for_ancrage_zoom", null);
                    if (isCenterAndRotate) {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())) // Sets the new camera position
                                .zoom(17)
                                .bearing(activity.myLocation.getBearing())
                                .build(); // Creates a CameraPosition from the builder
                        mapboxMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(position), 1000);
                    } else {
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())) // Sets the new camera position
                                .bearing(1)
                                .zoom(17)
                                .build(); // Creates a CameraPosition from the builder
                        mapboxMap.animateCamera(CameraUpdateFactory
                                .newCameraPosition(position), 1000);
                    }
                }
            }

            image.recycle();

            // Accuracy is in metres. Below 15 shows gps_on, 15 up to 35 shows gps_orange, and 35
            // and above shows gps_off and blanks the readouts. For example, 12 gives gps_on, 30
            // gives orange and 37 gives off.
            if (activity.gpsActive) {

                signalImageView.setImageResource(R.drawable.gps_on);

                if (activity.myLocation.getAccuracy() < 5) {
                    signalImageView.setImageResource(R.drawable.gps_on);
                } else if (activity.myLocation.getAccuracy() < 10) {
                    signalImageView.setImageResource(R.drawable.gps_on);
                } else if (activity.myLocation.getAccuracy() < 15) {
                    signalImageView.setImageResource(R.drawable.gps_on);
                } else if (activity.myLocation.getAccuracy() < 20) {
                    signalImageView.setImageResource(R.drawable.gps_orange);
                } else if (activity.myLocation.getAccuracy() < 25) {
                    signalImageView.setImageResource(R.drawable.gps_orange);
                } else if (activity.myLocation.getAccuracy() < 30) {
                    signalImageView.setImageResource(R.drawable.gps_orange);
                } else if (activity.myLocation.getAccuracy() < 35) {
                    signalImageView.setImageResource(R.drawable.gps_orange);
                } else if (activity.myLocation.getAccuracy() < 40) {
                    signalImageView.setImageResource(R.drawable.gps_off);
                    if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                        vitesseValueTextView.setText("0" +" KM/H");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                        vitesseValueTextView.setText("0" +" KT");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                        vitesseValueTextView.setText("0" +" M.S");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                        vitesseValueTextView.setText("0" +" MPH");
                    }
                    if(typeBig==2){
                        bigValueTextView.setVisibility(View.VISIBLE);
                        bigValueLayout.setVisibility(View.VISIBLE);
                        bigValueUniteTextView.setVisibility(View.VISIBLE);
                        if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("KM/H");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("KT");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("M.S");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("MPH");
                        }

                    }
                    capValueTextView.setText(("-") + "°");
                    if(typeBig==1){
                        bigValueTextView.setVisibility(View.VISIBLE);
                        bigValueLayout.setVisibility(View.VISIBLE);
                        bigValueUniteTextView.setVisibility(View.GONE);
                        bigValueTextView.setText(("-") + "°");
                    }
                    if(linesPredict!=null ){
                        lineManager.delete(linesPredict);
                    }
                    if(arrayOfPredict==null){
                        arrayOfPredict=new ArrayList<Symbol>();
                    }else{
                        if(symbolManager!=null){
                            symbolManager.delete(arrayOfPredict);
                        }
                    }
                } else if (activity.myLocation.getAccuracy() < 45) {
                    signalImageView.setImageResource(R.drawable.gps_off);
                    if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                        vitesseValueTextView.setText("0" +" KM/H");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                        vitesseValueTextView.setText("0" +" KT");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                        vitesseValueTextView.setText("0" +" M.S");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                        vitesseValueTextView.setText("0" +" MPH");
                    }
                    if(typeBig==2){
                        bigValueTextView.setVisibility(View.VISIBLE);
                        bigValueLayout.setVisibility(View.VISIBLE);
                        bigValueUniteTextView.setVisibility(View.VISIBLE);
                        if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("KM/H");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("KT");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("M.S");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("MPH");
                        }

                    }
                    capValueTextView.setText(("-") + "°");
                    if(typeBig==1){
                        bigValueTextView.setVisibility(View.VISIBLE);
                        bigValueLayout.setVisibility(View.VISIBLE);
                        bigValueUniteTextView.setVisibility(View.GONE);
                        bigValueTextView.setText(("-") + "°");
                    }
                    if(linesPredict!=null ){
                        lineManager.delete(linesPredict);
                    }
                    if(arrayOfPredict==null){
                        arrayOfPredict=new ArrayList<Symbol>();
                    }else{
                        if(symbolManager!=null){
                            symbolManager.delete(arrayOfPredict);
                        }
                    }
                } else if (activity.myLocation.getAccuracy() < 50) {
                    signalImageView.setImageResource(R.drawable.gps_off);
                    if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                        vitesseValueTextView.setText("0" +" KM/H");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                        vitesseValueTextView.setText("0" +" KT");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                        vitesseValueTextView.setText("0" +" M.S");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                        vitesseValueTextView.setText("0" +" MPH");
                    }
                    if(typeBig==2){
                        bigValueTextView.setVisibility(View.VISIBLE);
                        bigValueLayout.setVisibility(View.VISIBLE);
                        bigValueUniteTextView.setVisibility(View.VISIBLE);
                        if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("KM/H");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("KT");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("M.S");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                            bigValueTextView.setText("0");
                            bigValueUniteTextView.setText("MPH");
                        }

                    }
                    capValueTextView.setText(("-") + "°");
                    if(typeBig==1){
                        bigValueTextView.setVisibility(View.VISIBLE);
                        bigValueLayout.setVisibility(View.VISIBLE);
                        bigValueUniteTextView.setVisibility(View.GONE);
                        bigValueTextView.setText(("-") + "°");
                    }
                    if(linesPredict!=null ){
                        lineManager.delete(linesPredict);
                    }
                    if(arrayOfPredict==null){
                        arrayOfPredict=new ArrayList<Symbol>();
                    }else{
                        if(symbolManager!=null){
                            symbolManager.delete(arrayOfPredict);
                        }
                    }
                } else {
                    signalImageView.setImageResource(R.drawable.gps_off);

                        if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                            vitesseValueTextView.setText("0" +" KM/H");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                            vitesseValueTextView.setText("0" +" KT");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                            vitesseValueTextView.setText("0" +" M.S");
                        }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                            vitesseValueTextView.setText("0" +" MPH");
                        }
                        if(typeBig==2){
                            bigValueTextView.setVisibility(View.VISIBLE);
                            bigValueLayout.setVisibility(View.VISIBLE);
                            bigValueUniteTextView.setVisibility(View.VISIBLE);
                            if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                                bigValueTextView.setText("0");
                                bigValueUniteTextView.setText("KM/H");
                            }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                                bigValueTextView.setText("0");
                                bigValueUniteTextView.setText("KT");
                            }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                                bigValueTextView.setText("0");
                                bigValueUniteTextView.setText("M.S");
                            }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                                bigValueTextView.setText("0");
                                bigValueUniteTextView.setText("MPH");
                            }

                        }
                    capValueTextView.setText(("-") + "°");
                        if(typeBig==1){
                            bigValueTextView.setVisibility(View.VISIBLE);
                            bigValueLayout.setVisibility(View.VISIBLE);
                            bigValueUniteTextView.setVisibility(View.GONE);
                            bigValueTextView.setText(("-") + "°");
                        }
                    if(linesPredict!=null ){
                        lineManager.delete(linesPredict);
                    }
                    if(arrayOfPredict==null){
                        arrayOfPredict=new ArrayList<Symbol>();
                    }else{
                        if(symbolManager!=null){
                            symbolManager.delete(arrayOfPredict);
                        }
                    }
                }
            } else {

                signalImageView.setImageResource(R.drawable.gps_gray);

                if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                    vitesseValueTextView.setText("0" +" KM/H");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                    vitesseValueTextView.setText("0" +" KT");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                    vitesseValueTextView.setText("0" +" M.S");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                    vitesseValueTextView.setText("0" +" MPH");
                }
                if(typeBig==2){
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.VISIBLE);
                    if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                        bigValueTextView.setText("0");
                        bigValueUniteTextView.setText("KM/H");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                        bigValueTextView.setText("0");
                        bigValueUniteTextView.setText("KT");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                        bigValueTextView.setText("0");
                        bigValueUniteTextView.setText("M.S");
                    }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                        bigValueTextView.setText("0");
                        bigValueUniteTextView.setText("MPH");
                    }

                }
                capValueTextView.setText(("-") + "°");
                if(typeBig==1){
                    bigValueTextView.setVisibility(View.VISIBLE);
                    bigValueLayout.setVisibility(View.VISIBLE);
                    bigValueUniteTextView.setVisibility(View.GONE);
                    bigValueTextView.setText(("-") + "°");
                }
                if(linesPredict!=null ){
                    lineManager.delete(linesPredict);
                }
                if(arrayOfPredict==null){
                    arrayOfPredict=new ArrayList<Symbol>();
                }else{
                    if(symbolManager!=null){
                        symbolManager.delete(arrayOfPredict);
                    }
                }
            }
        }
        // This block runs after the myLocation block. With GPS off but a last known location, the
        // marker and position text are updated above, while speed, course and prediction end up
        // reset here.
        if (!activity.gpsActive) {
            signalImageView.setImageResource(R.drawable.gps_gray);
            DOAppPreferences doAppPreferences = new DOAppPreferences(activity);
            if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                vitesseValueTextView.setText("0" +" KM/H");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                vitesseValueTextView.setText("0" +" KT");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                vitesseValueTextView.setText("0" +" M.S");
            }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                vitesseValueTextView.setText("0" +" MPH");
            }

            if(typeBig==2){
                bigValueTextView.setVisibility(View.VISIBLE);
                bigValueLayout.setVisibility(View.VISIBLE);
                bigValueUniteTextView.setVisibility(View.VISIBLE);
                if(doAppPreferences.getVariable("unites_vitesse").equals("1")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("KM/H");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("2")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("KT");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("3")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("M.S");
                }else if(doAppPreferences.getVariable("unites_vitesse").equals("4")) {
                    bigValueTextView.setText("0");
                    bigValueUniteTextView.setText("MPH");
                }

            }

            capValueTextView.setText(("-") + "°");
            if(typeBig==1){
                bigValueTextView.setVisibility(View.VISIBLE);
                bigValueLayout.setVisibility(View.VISIBLE);
                bigValueUniteTextView.setVisibility(View.GONE);
                bigValueTextView.setText(("-") + "°");
            }
            if(linesPredict!=null ){
                lineManager.delete(linesPredict);
            }
            if(arrayOfPredict==null){
                arrayOfPredict=new ArrayList<Symbol>();
            }else{
                if(symbolManager!=null){
                    symbolManager.delete(arrayOfPredict);
                }
            }
        }

        DOAppPreferences doAppPreferences = new DOAppPreferences(activity);
        if (doAppPreferences.isAnchor()) { // Affichage du pictogramme d'ancrage
            if (mapboxMap != null) {
                // Grey is decoded first, so a fond value outside 0 to 5 keeps the grey pictogram.
                // Otherwise the tint follows the boat icon: 1 red, 2 or 5 orange, 3 green, and 0
                // or 4 grey.
                Bitmap imageAnchor = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_gris);
                if (doAppPreferences.getFond() == 1) {
                    imageAnchor = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_rouge);
                } else if (doAppPreferences.getFond() == 2 || doAppPreferences.getFond() == 5) {
                    imageAnchor = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_orange);
                } else if (doAppPreferences.getFond() == 3) {
                    imageAnchor = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_vert);
                } else if (doAppPreferences.getFond() == 4 || doAppPreferences.getFond() == 0) {
                    imageAnchor = BitmapFactory.decodeResource(getResources(), R.drawable.ancrage_picto_gris);
                }
                Icon icon1 = IconFactory.getInstance(activity).fromBitmap(imageAnchor);
                // When anchored, latitude_anchor and longitude_anchor must hold text that
                // Double.parseDouble accepts; anything else throws NumberFormatException. The same
                // applies to every alarm block below.
                double latitude = Double.parseDouble(doAppPreferences.getVariable("latitude_anchor"));
                double longitude = Double.parseDouble(doAppPreferences.getVariable("longitude_anchor"));
                // The marker is reused in the same way as the user marker. Once un-anchoring has
                // removed it, the next anchored refresh creates a new one.
                if (anchorMarker != null && anchorMarkerOptions != null) {
                    anchorMarker.setIcon(icon1);
                    anchorMarker.setPosition(new LatLng(latitude, longitude));
                    mapboxMap.updateMarker(anchorMarker);
                } else {
                    anchorMarkerOptions = new MarkerOptions()
                            .position(new LatLng(latitude, longitude))
                            .icon(icon1)
                            .setSnippet("anchor");
                    anchorMarker = mapboxMap.addMarker(anchorMarkerOptions);
                }
            }
        } else {
            if (anchorMarker != null) {
                mapboxMap.removeMarker(anchorMarker);
                anchorMarker = null;
            }

        }

        // On dessine au besoin le cercle de d'alarme de dérapage
        if (doAppPreferences.isDerapage() && doAppPreferences.isAnchor()) {
            double latitude = Double.parseDouble(doAppPreferences.getVariable("latitude_anchor"));
            double longitude = Double.parseDouble(doAppPreferences.getVariable("longitude_anchor"));
            ArrayList<LatLng> arrayOfLatlong = new ArrayList<>();
            arrayOfLatlong.add(new LatLng(latitude, longitude));
            arrayOfLatlong.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
            if (mapboxMap != null) {
                if (derapageTraitPolyline != null) {
                    derapageTraitPolyline.setPoints(arrayOfLatlong);
                } else {
                    PolylineOptions polylineOptions = new PolylineOptions().addAll(arrayOfLatlong);
                    polylineOptions.color(Color.rgb(255, 125, 0));
                    polylineOptions.width(2f);
                    mapboxMap.addPolyline(polylineOptions);
                    // The options object holds the Polyline it builds. That handle is kept so that
                    // later refreshes move the segment with setPoints instead of adding another
                    // one.
                    derapageTraitPolyline = polylineOptions.getPolyline();
                }
            }
            // The circle is drawn only while derapagePolyline is null. While it is set, a new
            // radius or anchor position is not picked up until the alarm or anchoring is switched
            // off.
            if (derapagePolyline == null) {
                drawCircleDerapage(mapboxMap, new LatLng(latitude, longitude), Color.RED, doAppPreferences.getDistanceDerapage());
            }

        } else {
            // Switching the alarm or anchoring off removes both shapes and nulls their handles, so
            // they are created again the next time the alarm is active.
            if (derapageTraitPolyline != null) {
                mapboxMap.removePolyline(derapageTraitPolyline);
                derapageTraitPolyline = null;
            }
            if (derapagePolyline != null) {
                mapboxMap.removePolyline(derapagePolyline);
                derapagePolyline = null;
            }
        }

        // On dessine au besoin le cercle de d'alarme de collision
        if (doAppPreferences.isCollision() && doAppPreferences.isAnchor()) {
            double latitude = Double.parseDouble(doAppPreferences.getVariable("latitude_anchor"));
            double longitude = Double.parseDouble(doAppPreferences.getVariable("longitude_anchor"));
            ArrayList<LatLng> arrayOfLatlong = new ArrayList<>();
            arrayOfLatlong.add(new LatLng(latitude, longitude));
            arrayOfLatlong.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
            if (mapboxMap != null) {
                if (collisionTraitPolyline != null) {
                    collisionTraitPolyline.setPoints(arrayOfLatlong);
                } else {
                    PolylineOptions polylineOptions = new PolylineOptions().addAll(arrayOfLatlong);
                    polylineOptions.color(Color.rgb(255, 125, 0));
                    polylineOptions.width(2f);
                    mapboxMap.addPolyline(polylineOptions);
                    collisionTraitPolyline = polylineOptions.getPolyline();
                }
            }
            if (collisionPolyline == null) {
                drawCircleCollision(mapboxMap, new LatLng(latitude, longitude), Color.BLUE, doAppPreferences.getDistanceCollision());

            }

        } else {
            if (collisionTraitPolyline != null) {
                mapboxMap.removePolyline(collisionTraitPolyline);
                collisionTraitPolyline = null;
            }
            if (collisionPolyline != null) {
                mapboxMap.removePolyline(collisionPolyline);
                collisionPolyline = null;
            }
        }

        // On dessine au besoin le trait d'alarme d'emmelage
        if (doAppPreferences.isEmmelage() && doAppPreferences.isAnchor()) {
            double latitude = Double.parseDouble(doAppPreferences.getVariable("latitude_anchor"));
            double longitude = Double.parseDouble(doAppPreferences.getVariable("longitude_anchor"));
            ArrayList<LatLng> arrayOfLatlong = new ArrayList<>();
            arrayOfLatlong.add(new LatLng(latitude, longitude));
            arrayOfLatlong.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
            if (mapboxMap != null) {
                if (emmelageTraitPolyline != null) {
                    emmelageTraitPolyline.setPoints(arrayOfLatlong);
                } else {
                    PolylineOptions polylineOptions = new PolylineOptions().addAll(arrayOfLatlong);
                    polylineOptions.color(Color.rgb(255, 125, 0));
                    polylineOptions.width(2f);
                    mapboxMap.addPolyline(polylineOptions);
                    emmelageTraitPolyline = polylineOptions.getPolyline();
                }

            }
        } else {
            if (emmelageTraitPolyline != null) {
                mapboxMap.removePolyline(emmelageTraitPolyline);
                emmelageTraitPolyline = null;
            }
        }

        // Whenever anchored, this segment is drawn whatever the alarm settings are. Each alarm
        // keeps its own identical segment so that each one can be removed on its own.
        if (doAppPreferences.isAnchor()) {
            double latitude = Double.parseDouble(doAppPreferences.getVariable("latitude_anchor"));
            double longitude = Double.parseDouble(doAppPreferences.getVariable("longitude_anchor"));
            ArrayList<LatLng> arrayOfLatlong = new ArrayList<>();
            arrayOfLatlong.add(new LatLng(latitude, longitude));
            arrayOfLatlong.add(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));
            if (mapboxMap != null) {
                if (anchorTraitPolyline != null) {
                    anchorTraitPolyline.setPoints(arrayOfLatlong);
                } else {
                    PolylineOptions polylineOptions = new PolylineOptions().addAll(arrayOfLatlong);
                    polylineOptions.color(Color.rgb(255, 125, 0));
                    polylineOptions.width(2f);
                    mapboxMap.addPolyline(polylineOptions);
                    anchorTraitPolyline = polylineOptions.getPolyline();
                }
            }
        } else {
            if (anchorTraitPolyline != null) {
                mapboxMap.removePolyline(anchorTraitPolyline);
                anchorTraitPolyline = null;
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets async tasks that finish after destroy skip their UI work.
        isDestroy = true;

        // A new map (goToMap over this one) registers itself before this one is destroyed.
        if (activity.mapBoxFragment == this) {
            activity.mapBoxFragment = null;
        }

        // The camera target and zoom are copied to the activity so a new map can reopen at the
        // same place.
        if (mapboxMap != null && mapboxMap.getCameraPosition() != null) {
            activity.lastLatitude = mapboxMap.getCameraPosition().target.getLatitude();
            activity.lastLongitude = mapboxMap.getCameraPosition().target.getLongitude();
            activity.lastZoom = mapboxMap.getCameraPosition().zoom;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (mapView != null) {
            mapView.onStart();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (mapView != null) {
            mapView.onResume();
        }
        if (compass != null) {
            compass.start();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
        }
        if (compass != null) {
            compass.stop();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (mapView != null) {
            mapView.onStop();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (mapView != null) {
            mapView.onLowMemory();
        }
    }

    @Override
    public void onDestroyView() {
        // The MapView is destroyed with the view, not the fragment, since a new view brings a new
        // MapView.
        super.onDestroyView();
        if (mapView != null) {
            mapView.onDestroy();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mapView.onSaveInstanceState(outState);
    }

    /*
    * Delete donnes ASI
     */
    public void deleteDonneesASI() {

        if (mapboxMap == null || mapboxMap.getStyle() == null) {
            return;
        }

        // While the flag is set, repeated calls return here. The flag is set before the layers are
        // removed and the reload is posted.
        if (verrouBoatASI) return;
        verrouBoatASI = true;

        // Both layers go before the source, because a source still used by a layer is not removed.
        mapboxMap.getStyle().removeLayer("donneesASI");
        mapboxMap.getStyle().removeLayer("donneesASIboat");
        mapboxMap.getStyle().removeSource("donneesASI");

        // Boats are fetched again 1000 ms after the old data is removed.
        new Handler().postDelayed(new Runnable() {
            public void run() {

                GetAllBoatsAroundASI getAllBoatsAroundASI = new GetAllBoatsAroundASI();
                getAllBoatsAroundASI.startTask();

            }
        }, 1000);
    }

    /*
   * Crée un marqueur de derapage
    */
    public void drawCircleDerapage(MapboxMap map, LatLng pos, int color, double radius) {

        PolylineOptions pOPtions = new PolylineOptions();
        pOPtions.color(color);
        pOPtions.width(2);

        // Builds the circle outline from points
        pOPtions.addAll(getCirclePoints(pos, radius));

        if (map != null) {
            map.addPolyline(pOPtions);
            // Only the latest circle is held in this field. With a null map nothing is drawn and
            // the field keeps its previous value.
            derapagePolyline = pOPtions.getPolyline();
        }
    }

    /*
      * Crée un marqueur de collision
       */
    public void drawCircleCollision(MapboxMap map, LatLng pos, int color, double radius) {

        PolylineOptions pOPtions = new PolylineOptions();
        pOPtions.color(color);
        pOPtions.width(2);

        // Builds the circle outline from points
        pOPtions.addAll(getCirclePoints(pos, radius));

        if (map != null) {
            map.addPolyline(pOPtions);
            // Only the latest circle is held in this field. With a null map nothing is drawn and
            // the field keeps its previous value.
            collisionPolyline = pOPtions.getPolyline();
        }
    }

    /**
     * Points on a circle of the given radius in meters around pos, found with the spherical
     * destination-point formula on an earth radius of 6371000 m. With a 1 degree step the list
     * holds 360 points plus the first one repeated, so 361 in all. For example, 500 m gives
     * distRadians of about 0.0000785.
     */
    private static ArrayList<LatLng> getCirclePoints(LatLng pos, double radius) {

        int degreesBetweenPoints = 1;
        // Integer division happens before floor, so a step that does not divide 360 drops the
        // remainder and the circle stops short of 360 degrees.
        int numberOfPoints = (int) Math.floor(360 / degreesBetweenPoints);
        double distRadians = radius / 6371000.0; // earth radius in meters
        double centerLatRadians = pos.getLatitude() * Math.PI / 180;
        double centerLonRadians = pos.getLongitude() * Math.PI / 180;
        ArrayList<LatLng> polygons = new ArrayList<>(); // array to hold all the points

        for (int index = 0; index < numberOfPoints; index++) {
            double degrees = index * degreesBetweenPoints;
            double degreeRadians = degrees * Math.PI / 180;
            double pointLatRadians = Math.asin(Math.sin(centerLatRadians) * Math.cos(distRadians)
                    + Math.cos(centerLatRadians) * Math.sin(distRadians) * Math.cos(degreeRadians));
            double pointLonRadians = centerLonRadians + Math.atan2(Math.sin(degreeRadians) * Math.sin(distRadians) * Math.cos(centerLatRadians),
                    Math.cos(distRadians) - Math.sin(centerLatRadians) * Math.sin(pointLatRadians));
            double pointLat = pointLatRadians * 180 / Math.PI;
            double pointLon = pointLonRadians * 180 / Math.PI;
            LatLng point = new LatLng(pointLat, pointLon);
            polygons.add(point);
        }
// add first point at end to close circle
        polygons.add(polygons.get(0));
        return polygons;

    }

    /*
* Ajout bathymétrie
*/
    private void addBathyOnMap(DOBathy currentBathy) {

        GetImageBathy getImageBathy = new GetImageBathy();
        // The bathy must be set before startTask so the task sees it.
        getImageBathy.currentBathy = currentBathy;
        getImageBathy.startTask();
    }

    /*
* Suppression bathymétrie
*/
    private void removeBathyOnMap(DOBathy currentBathy) {

        File pictureFile = DOFilesManager.getFile(DOWebServicesConstantes.kUrlImage + "uploads/medias/batmap/" + currentBathy.getNom() + ".png");
        pictureFile.delete();

        DOAppPreferences appPreferences = new DOAppPreferences(activity);
        // Saving null clears the stored entry for this bathy.
        appPreferences.saveVariable("bathy" + currentBathy.getNom(), null);

        currentBathy.setAdded(false);

        // The marker returns to the pink icon once the overlay is removed.
        currentBathy.getMarker().setIcon(IconFactory.getInstance(activity).fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_rose)));
        mapboxMap.updateMarker(currentBathy.getMarker());

        if (arrayOfLayersBathys != null) {
            for (RasterLayer rasterLayer : arrayOfLayersBathys) {
                if (rasterLayer.getId().equals(currentBathy.getNom() + "layer")) {
                    mapboxMap.getStyle().removeLayer(rasterLayer);
                    // Removing inside the for-each is only safe because the loop breaks right
                    // after. Dropping the break would throw ConcurrentModificationException on the
                    // next step.
                    arrayOfLayersBathys.remove(rasterLayer);
                    break;
                }
            }
        }

        if (arrayOfSources != null) {
            for (ImageSource imageSource : arrayOfSources) {
                if (imageSource.getId().equals(currentBathy.getNom())) {
                    mapboxMap.getStyle().removeSource(imageSource);
                    arrayOfSources.remove(imageSource);
                    break;
                }
            }
        }

        // The loading layout is hidden whether or not a layer or source was found.
        activity.mainLoadingLayout.setVisibility(View.GONE);
    }

    /*
* Ajout bathymétrie en cache sous forme de Bitmap
*/
    private void addBathyOnMapCache(DOBathy currentBathy) {

        // The quad takes top-left, top-right, bottom-right and bottom-left corners, fed here from
        // stored points 1, 2, 3 and 0. The bathy must hold at least four points.
        LatLngQuad quad = new LatLngQuad(new LatLng (((DOPointBathy) currentBathy.getArrayOfPoints().get(1)).getLatitude(), ((DOPointBathy) currentBathy.getArrayOfPoints().get(1)).getLongitude()),
                new LatLng (((DOPointBathy) currentBathy.getArrayOfPoints().get(2)).getLatitude(), ((DOPointBathy) currentBathy.getArrayOfPoints().get(2)).getLongitude()),
                new LatLng (((DOPointBathy) currentBathy.getArrayOfPoints().get(3)).getLatitude(), ((DOPointBathy) currentBathy.getArrayOfPoints().get(3)).getLongitude()),
                new LatLng (((DOPointBathy) currentBathy.getArrayOfPoints().get(0)).getLatitude(), ((DOPointBathy) currentBathy.getArrayOfPoints().get(0)).getLongitude()));

        // This path must match the one in removeBathyOnMap, so that removal deletes the same
        // cached image this method reads.
        File imgFile = DOFilesManager.getFile(DOWebServicesConstantes.kUrlImage + "uploads/medias/batmap/" + currentBathy.getNom() + ".png");

        if (imgFile != null) {

            Bitmap imageBitmap = null;

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            try {
                imageBitmap = BitmapFactory.decodeStream(new FileInputStream(imgFile), null, options);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }

            new DOAppPreferences(activity);

            ImageSource imageSource = new ImageSource(currentBathy.getNom(), quad, imageBitmap);
            mapboxMap.getStyle().addSource(imageSource);
            // The layer id is the name plus "layer" and the source id is the bare name.
            // removeBathyOnMap finds both by these exact ids.
            RasterLayer rasterLayer = new RasterLayer(currentBathy.getNom()+"layer", currentBathy.getNom());
            mapboxMap.getStyle().addLayerBelow(rasterLayer, "admin_country");

            currentBathy.setLayer(rasterLayer);
            currentBathy.setImageSource(imageSource);
            currentBathy.setAdded(true);

            arrayOfLayersBathys.add(rasterLayer);
            arrayOfSources.add(imageSource);
        }
    }

    /*
* Envoi spot en wait
 */
    public class SendSpotWait extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... voids) {

            for (DOAddPost addPost : DOSpotsWaitDAO.getSpotsWait(activity)) {
                // addSpot uploads the files of getArrayOfFiles.
                addPost.setArrayOfFiles(new ArrayList<File>());
                for (int i = 0; i < addPost.getNbPhotos(); i++) {
                    // Photo names run from 1 to getNbPhotos, as photo_spot_<idTmp>_<n>.jpg.
                    // onPostExecute rebuilds the same names to delete the files.
                    File file = new File(Environment.getExternalStorageDirectory(), "photo_spot_" + addPost.getIdTmp() + "_" + (i + 1) + ".jpg");
                    addPost.getArrayOfFiles().add(file);
                }

                // Only the result of the last posted spot is kept. It alone decides in
                // onPostExecute whether every waiting spot and its photos are deleted. With no
                // waiting spots it stays null and nothing is deleted.
                resultFlux = DOCompteWebServices.addSpot(addPost, activity);
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (resultFlux != null && resultFlux.isSuccess()) {

                for (DOAddPost addPost : DOSpotsWaitDAO.getSpotsWait(activity)) {
                    for (int i = 0; i < addPost.getNbPhotos(); i++) {
                        File file = new File(Environment.getExternalStorageDirectory(), "photo_spot_" + addPost.getIdTmp() + "_" + (i + 1) + ".jpg");
                        file.delete();
                    }
                }

                DOSpotsWaitDAO.deleteSpots(activity);
            }
        }
    }

    public void loadBulleValeurSize() {
        if (isLandscape) {

            // Text is 20 in landscape and 25 in portrait.
            bigValueTextView.setTextSize(20);

            // Type 4 gets a 300x100 dp box. Other types get a square of 70 dp in landscape and 100
            // dp in portrait.
            if (typeBig == 4) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 300), DOUtils.getValueInDP(activity, 100));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                // The bubble is raised to 120 dp while the trace-save panel is open, otherwise 90
                // dp.
                if (activity.saveTraceOpen) {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 120));
                } else {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 90));
                }

                bigValueLayout.setLayoutParams(params);

            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 70), DOUtils.getValueInDP(activity, 70));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                if (activity.saveTraceOpen) {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 120));
                } else {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 90));
                }

                bigValueLayout.setLayoutParams(params);

            }

        } else {
            bigValueTextView.setTextSize(25);

            if (typeBig == 4) {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 300), DOUtils.getValueInDP(activity, 100));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                if (activity.saveTraceOpen) {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 120));
                } else {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 90));
                }

                bigValueLayout.setLayoutParams(params);
            } else {
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(DOUtils.getValueInDP(activity, 100), DOUtils.getValueInDP(activity, 100));
                params.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);

                if (activity.saveTraceOpen) {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 120));
                } else {
                    params.setMargins(0, 0, 0, DOUtils.getValueInDP(activity, 90));
                }

                bigValueLayout.setLayoutParams(params);
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {

        scrollCompassLast = -1;

        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            isLandscape = true;
        } else {
            isLandscape = false;
        }

        loadBulleValeurSize();

        LinearLayout bottomv2ButtonLayout = (LinearLayout)getView().findViewById(R.id.bottomv2ButtonLayout);
        if (isLandscape) {
            bottomv2ButtonLayout.setVisibility(View.GONE);
        } else {
            bottomv2ButtonLayout.setVisibility(View.VISIBLE);
        }

        final RelativeLayout generalLayout = (RelativeLayout)getView().findViewById(R.id.mainGeneralLayout);

        // The trace menu is hidden during the relayout and shown again by the delayed runnable
        // only if it was visible now.
        boolean showMenuTrace = false;
        if (menuTraceLayout.getVisibility() == View.VISIBLE) {
            menuTraceLayout.setVisibility(View.INVISIBLE);
            showMenuTrace = true;
        }

        rightMesurerLayout.getVisibility();

        final boolean showMenuTraceFinal = showMenuTrace;

        // The 1000 ms delay plus post lets the rotated layout settle before these params are
        // applied.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                generalLayout.post(new Runnable() {
                    @Override
                    public void run() {
                        // With a height of 58 dp and a top margin of -59 dp, the invitation bar
                        // sits 1 dp above the parent's top edge.
                        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, DOUtils.getValueInDP(activity, 58));
                        params.setMargins(0, -DOUtils.getValueInDP(activity, 59), 0, 0);
                        invitationLinearLayout.setLayoutParams(params);

                        if (showMenuTraceFinal) menuTraceLayout.setVisibility(View.VISIBLE);

                        // REFRESH mesurerLayout
                        if (newConfig.orientation != Configuration.ORIENTATION_LANDSCAPE) {
                            if (mesurerOpen) {
                                rightMesurerLayout.setVisibility(View.VISIBLE);

                            }
                        }
                    }
                });
            }
        }, 1000);

        super.onConfigurationChanged(newConfig);
    }

    /*
 * Filtre reglementations
 */
    public void refreshLayerRegl() {

        // Needs a loaded map and style. Nothing is filtered if the line layer is missing, even
        // when the fill layer exists.
        LineLayer layer = (LineLayer) mapboxMap.getStyle().getLayerAs("reglementation_");

        if (layer != null) {

            Expression filterCond;
            // This is the default when no category is enabled. A literal false filter hides every
            // regulation feature.
            filterCond = Expression.literal(false);

            DOAppPreferences appPreferences = new DOAppPreferences(activity);

            ArrayList<Expression> arrayOfConds = new ArrayList<>();
            int longueurTaille = 0;
            if (appPreferences.getLongueur() != null && !appPreferences.getLongueur().equals("null") && appPreferences.getLongueur().length() > 0) {
                // Non-digit text stored as the length throws NumberFormatException here. Empty,
                // null or "null" leaves the length at 0, which turns off the size test.
                longueurTaille = Integer.parseInt(appPreferences.getLongueur());
            }

            // The bounds are strict, so a length of 12 matches only where TAILLE_INF < 12 <
            // TAILLE_SUP. A feature whose bound equals the length is hidden.
            Expression propTaille = Expression.all(Expression.gt(Expression.get("TAILLE_SUP"), Expression.literal((long)longueurTaille)),
                    Expression.lt(Expression.get("TAILLE_INF"), Expression.literal((long)longueurTaille)));

            if (appPreferences.getVariable("regl1").equals("ok")) {
                if (longueurTaille > 0) {
                    arrayOfConds.add(Expression.all(Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone de mouillage réglementé")), propTaille));
                } else {
                    arrayOfConds.add(Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone de mouillage réglementé")));
                }
            }
            if (appPreferences.getVariable("regl2").equals("ok")) {
                arrayOfConds.add(Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone interdite aux engins motorisés")));
            }
            if (appPreferences.getVariable("regl3").equals("ok")) {
                arrayOfConds.add(Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zone de mouillage et d'équipements légers")));
            }
            if (appPreferences.getVariable("regl4").equals("ok")) {
                arrayOfConds.add(Expression.eq(Expression.get("REGL_MEDTX"), Expression.literal("Zones protégées")));
            }

            if (arrayOfConds.isEmpty()) {
                filterCond = filterCond;
            } else {
                if (arrayOfConds.isEmpty()) {
                    filterCond = filterCond;
                } else {
                    // Enabled categories are ORed, so a feature shows if it matches any of them.
                    filterCond = Expression.any(arrayOfConds.toArray(new Expression[arrayOfConds.size()]));
                }
            }

            layer.setFilter(filterCond);

            // The line layer and the fill layer get the same filter so outline and area stay in
            // step.
            FillLayer layer2 = (FillLayer) mapboxMap.getStyle().getLayerAs("reglementation__");

            if (layer2 != null) {
                layer2.setFilter(filterCond);
            }
        }
    }

    public class GetSosAround extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public double latitude, longitude;

        @Override
        protected Void doInBackground(Void... voids) {

            resultFlux = DOCompteWebServices.getSOSAround(activity, latitude, longitude);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // A destroyed fragment drops the result here, which also ends the 2-minute cycle. A
            // request already posted before destroy still runs once.
            if (isDestroy) return;

            // The list is replaced on every answer, so a failed or empty answer hides the SOS
            // view.
            arrayOfSos = new ArrayList<DOSos>();

            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null) {

                JSONArray jsonArraySos = null;
                try {
                    jsonArraySos = resultFlux.getResultDict().getJSONArray("data");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if (jsonArraySos != null) {
                    for (int i = 0; i < jsonArraySos.length(); i++) {
                        JSONObject jSos = null;
                        try {
                            jSos = (JSONObject) jsonArraySos.get(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        if (jSos != null) {

                            DOSos sos = new DOSos(jSos, activity);
                            arrayOfSos.add(sos);
                        }
                    }
                }
            }

            if (arrayOfSos.size() > 0) {
                showSOSView(true);
            } else {
                showSOSView(false);
            }

            // Refresh the SOS list every 2 minutes while logged in
            new Handler().postDelayed(new Runnable() {
                public void run() {

                    DOAppPreferences appPreferences = new DOAppPreferences(activity);
                    // The next request is sent only while an access token is stored. It reads
                    // activity.myLocation at send time, not the position of this request.
                    if (appPreferences.getVariable("access_token") != null && appPreferences.getVariable("access_token").length() > 0) {
                        GetSosAround getSosAround = new GetSosAround();
                        getSosAround.latitude = activity.myLocation.getLatitude();
                        getSosAround.longitude = activity.myLocation.getLongitude();
                        getSosAround.startTask();

                    }
                }
            }, 2 * 60 * 1000);

        }
    }

    /**
     * arrayOfShom must be set before the task starts. The background step downloads only the PNGs
     * not already cached, and the UI step adds one image source and one raster layer per shom.
     */
    public class DownloadShomImage extends DOAsyncTask {
        public DOResultFlux resultFlux;
        ArrayList<DOShom> arrayOfShom;
        @Override
        protected Void doInBackground(Void... voids) {
            for (DOShom shom : arrayOfShom) {
                // The same URL is rebuilt in three places to find the cached file and download it.
                // The three must stay identical or the cache check misses.
                File file = DOFilesManager.getFileShom(DOWebServicesConstantes.kUrlImage+"uploads/medias/shom/"+shom.getId()+".png");
                if (file != null && file.exists() ) {
                    System.out.println("LOGCLEM arrayOfShom already in cache id"+shom.getId());
                } else {
                    System.out.println("LOGCLEM arrayOfShom download bitmap id"+shom.getId());
                    DOFilesManager.downloadFileShom(DOWebServicesConstantes.kUrlImage+"uploads/medias/shom/"+shom.getId()+".png");
                    // The bitmap is also kept in memory for the case where getFileShom gives no
                    // file when the overlay is drawn.
                    shom.setMemoryBitmap(DOFilesManager.downloadFileShomBitmap(DOWebServicesConstantes.kUrlImage+"uploads/medias/shom/"+shom.getId()+".png"));
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            //Affichage dans la map
            if(verrouShom)
                return;
            verrouShom=true;
            for (DOShom shom : arrayOfShom) {
                // Each shom must hold at least four points, all of them DOPointBathy, taken in the
                // order LatLngQuad expects for its corners.
                LatLngQuad quad = new LatLngQuad(
                        new LatLng(((DOPointBathy) shom.getArrayOfPoints().get(0)).getLatitude(), ((DOPointBathy) shom.getArrayOfPoints().get(0)).getLongitude()-0),
                        new LatLng(((DOPointBathy) shom.getArrayOfPoints().get(1)).getLatitude(), ((DOPointBathy) shom.getArrayOfPoints().get(1)).getLongitude()-0),
                        new LatLng(((DOPointBathy) shom.getArrayOfPoints().get(2)).getLatitude(), ((DOPointBathy) shom.getArrayOfPoints().get(2)).getLongitude()-0),
                        new LatLng(((DOPointBathy) shom.getArrayOfPoints().get(3)).getLatitude(), ((DOPointBathy) shom.getArrayOfPoints().get(3)).getLongitude()-0)
                );
                File file = DOFilesManager.getFileShom(DOWebServicesConstantes.kUrlImage+"uploads/medias/shom/"+shom.getId()+".png");
                if (file != null) {
                    Bitmap bitmap = null;
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // ARGB_8888 keeps the alpha channel, so transparent parts of the chart let the
                    // map show through.
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    try {
                        bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                    // The layer below refers to this source by the same id. Ids must be unique
                    // within the style, so each shom needs a distinct nom.
                    ImageSource imageSource = new ImageSource("animated_image_source" + shom.getNom(), quad,  bitmap);
                    mapboxMap.getStyle().addSource(imageSource);
                    arrayOfSourcesSHOM.add(imageSource);
                    RasterLayer rasterLayer  = new RasterLayer("animated_image_layer" + shom.getNom(), "animated_image_source" +  shom.getNom());
                    // The overlay is placed above "poi_label", so the current style must contain a
                    // layer with that id.
                    mapboxMap.getStyle().addLayerAbove(rasterLayer, "poi_label");
                    arrayOfLayersSHOM.add(rasterLayer);
                } else {
                    // With neither a file nor a memory bitmap, the shom is skipped and nothing is
                    // drawn for it.
                    if (shom.getMemoryBitmap() != null) {
                        ImageSource imageSource = new ImageSource("animated_image_source" + shom.getNom(), quad, shom.getMemoryBitmap());
                        if ((mapboxMap != null) && (mapboxMap.getStyle() != null)) {
                            mapboxMap.getStyle().addSource(imageSource);
                        }
                        arrayOfSourcesSHOM.add(imageSource);
                        RasterLayer rasterLayer = new RasterLayer("animated_image_layer" + shom.getNom(), "animated_image_source" + shom.getNom());
                        if ((mapboxMap != null) && (mapboxMap.getStyle() != null)) {
                            mapboxMap.getStyle().addLayerAbove(rasterLayer, "poi_label");
                        }
                        arrayOfLayersSHOM.add(rasterLayer);
                    }
                }
            }
            // The loading view is hidden at once but only set to GONE two seconds later.
            // verrouShom is released at the same moment, so any other result arriving within those
            // two seconds is dropped.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    activity.mainLoadingLayout.setVisibility(View.GONE);
                    verrouShom=false;
                }
            }, 2000);
        }

    }






    /**
     * Loads friend relations and all boats, keeps those allowed by the layer settings, redraws
     * them as one symbol layer, then schedules itself again.
     */
    public class GetAllBoatsAround extends DOAsyncTask {
        public DOResultFlux resultFlux;
        public ArrayList<String> idFriends;
        public ArrayList<String> idFriendsDemandes;
        public ArrayList<String> idFriendsBlocked;
        @Override
        protected Void doInBackground(Void... voids) {
            // verrouBoats stays true from the start of the fetch until onPostExecute ends.
            verrouBoats = true;
            DOResultFlux resFriends = DOCompteWebServices.getFriends(activity, kStateAll);
            idFriends = new ArrayList<>();
            idFriendsDemandes = new ArrayList<>();
            idFriendsBlocked = new ArrayList<>();
            if ((resFriends != null) && (resFriends.isSuccess()) && (resFriends.getResultsArray() != null)) {
                for(int  i = 0 ; i < resFriends.getResultsArray().length() ; i++) {
                    JSONObject jsonObject = null;
                    try{
                        jsonObject = (JSONObject)resFriends.getResultsArray().get(i);
                    }catch (JSONException jsonException){}
                    if (jsonObject != null) {
                        // A missing "friend" value leaves -1, which matches no state, so that
                        // entry is ignored.
                        int state = -1;
                        try{
                            state = jsonObject.getInt("friend");
                        }catch (JSONException jsonException){}

                        if(state == kStateAmi) {
                            try {
                                // Ids are stored as strings so they can be compared with
                                // ""+getIdUtilisateur() below.
                                idFriends.add(""+jsonObject.getInt("id"));
                            } catch (JSONException jsonException) {}
                        }
                        if(state == kStateAttente) {
                            try {
                                idFriendsDemandes.add(""+jsonObject.getInt("id"));
                            } catch (JSONException jsonException) {}
                        }
                        if(state == kStateBloque) {
                            try {
                                idFriendsBlocked.add(""+jsonObject.getInt("id"));
                            } catch (JSONException jsonException) {}
                        }
                    }
                }
            }
            // Boats are fetched after the friend lists, so both are ready when onPostExecute runs.
            resultFlux = DOCompteWebServices.getAllBoats(activity);
            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            // Returning here skips the reschedule below, so polling stops for good once the
            // fragment has no view.
            if (getView() == null) {
                return;
            }
            // The list is replaced on every run. If the boats request fails, the list stays empty
            // and the map shows no boats.
            arrayOfBoats = new ArrayList<>();
            DOAppPreferences preferences = new DOAppPreferences(activity);
            if ((resultFlux != null) && (resultFlux.isSuccess())  && (resultFlux.getResultsArray() != null)) {//Le flux de données est bon
                for(int  i = 0 ; i < resultFlux.getResultsArray().length() ; i++) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = (JSONObject)resultFlux.getResultsArray().get(i);
                    } catch (JSONException jsonException) {}
                    if (jsonObject != null) {
                        DOBoat boat = new fr.quamevik.app.models.DOBoat(jsonObject, activity);
                        boolean display = true;
                        // The user's own boat is never shown, whatever the layer settings are.
                        if (preferences.getIdBateau() == boat.getIdBateau()) {
                            display = false;
                        } else {
                            // With layer11 on, only boats with security equal to 1 are kept. With
                            // layer12 on, only boats with a non-zero idFond are kept.
                            if (preferences.getVariable("layer11").equals("ok")) {
                                if (boat.getSecurity() != 1) {
                                    display = false;
                                }
                            }
                            if (preferences.getVariable("layer12").equals("ok")) {
                                if (boat.getIdFond() == 0) {
                                    display = false;
                                }
                            }
                        }
                        // Friend state is checked in a fixed order: ami, then attente, then
                        // bloque. Users in none of the lists get -1.
                        if(idFriends.contains(""+boat.getIdUtilisateur()))
                            boat.setFriend(kStateAmi);
                        else if(idFriendsDemandes.contains(""+boat.getIdUtilisateur()))
                            boat.setFriend(kStateAttente);
                        else if(idFriendsBlocked.contains(""+boat.getIdUtilisateur()))
                            boat.setFriend(kStateBloque);
                        else
                            boat.setFriend(-1);

                        // With layer16 on, only confirmed friends are kept.
                        if (preferences.getVariable("layer16") != null && preferences.getVariable("layer16").equals("ok") && boat.isFriend() != kStateAmi)
                            display = false;
                        if(display)
                            arrayOfBoats.add(boat);
                    }
                }
            }
            //Affichage des pins
            if (mapboxMap != null) {
                // The layer is removed before its source because a source cannot be removed while
                // a layer still uses it. Both are rebuilt on every poll under the shared id
                // "boatQuamevik".
                mapboxMap.getStyle().removeLayer("boatQuamevik");
                mapboxMap.getStyle().removeSource("boatQuamevik");
                // Pins are drawn only when layer17 or layer16 is on. Otherwise the removal above
                // leaves the map without boats.
                if (preferences.getVariable("layer17").equals("ok") || preferences.getVariable("layer16").equals("ok")) {
                    List<Feature> polyList = new ArrayList<>();
                    DOAppPreferences prefs = new DOAppPreferences(activity);
                    if (arrayOfBoats != null) {
                        for (DOBoat boat : arrayOfBoats) {

                            polyList.add(Feature.fromGeometry(
                                    Point.fromLngLat(boat.getLongitude() - 0, boat.getLatitude() - 0))
                            );

                            polyList.get(polyList.size() - 1).addStringProperty("type_donnee", "boatQuamevik");
                            polyList.get(polyList.size() - 1).addStringProperty("id_boat", "" + boat.getIdBateau());
                            // A stopped boat is drawn unrotated, whatever heading it reports.
                            int coeffCap = boat.getCap();
                            if(boat.getSpeed()==0)
                                coeffCap=0;
                            polyList.get(polyList.size() - 1).addNumberProperty("cap", coeffCap);
                            // The date is parsed in the device's default time zone. An unparseable
                            // date leaves null and falls through to the "ais11" icon.
                            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                            Date date = null;
                            try {
                                date = format.parse(boat.getDate());
                            } catch (ParseException e) {
                                e.printStackTrace();
                            }
                            polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.3);
                            if (date != null) {
                                long now = new Date().getTime();
                                now = now / 1000;
                                // The difference is in whole minutes, truncated. For example, a
                                // fix 359 seconds old gives 5 minutes and still counts as fresh,
                                // while 360 seconds gives 6.
                                long diffMinutes = now - date.getTime() / 1000;
                                diffMinutes /= 60;
                                // SOS takes priority over both friend state and idFond.
                                if (boat.getIdSos() > 0) {
                                    polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.6);
                                    polyList.get(polyList.size() - 1).addStringProperty("image", "sos");
                                } else if (boat.getIdFond() == 0) {//Pas de fond
                                    if (boat.isFriend() == kStateAmi) {
                                        polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.6);
                                        // Only types 1 to 8 get an image. Any other type leaves
                                        // the feature without an "image" property.
                                        switch (boat.getIdType()) {
                                            case 1:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_1");
                                                break;
                                            case 2:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_2");
                                                break;
                                            case 3:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_3");
                                                break;
                                            case 4:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_4");
                                                break;
                                            case 5:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_5");
                                                break;
                                            case 6:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_6");
                                                break;
                                            case 7:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_7");
                                                break;
                                            case 8:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_8");
                                                break;
                                        }
                                    } else {
                                        // A non-friend boat reported 6 minutes ago or more gets
                                        // the stale icon, and a newer one gets the live icon.
                                        if (diffMinutes >= 6) {
                                            polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.7);
                                            polyList.get(polyList.size() - 1).addStringProperty("image", "ais00");
                                        } else {
                                            polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.7);
                                            polyList.get(polyList.size() - 1).addStringProperty("image", "ais011");
                                        }
                                    }
                                } else {//Avec fond
                                    if (boat.isFriend() == kStateAmi) {
                                        polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.6);
                                        switch (boat.getIdType()) {
                                            case 1:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_1");
                                                break;
                                            case 2:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_2");
                                                break;
                                            case 3:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_3");
                                                break;
                                            case 4:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_4");
                                                break;
                                            case 5:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_5");
                                                break;
                                            case 6:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_6");
                                                break;
                                            case 7:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_7");
                                                break;
                                            case 8:
                                                polyList.get(polyList.size() - 1).addStringProperty("image", "bateau_8");
                                                break;
                                        }
                                    } else {
                                        if (diffMinutes >= 6) {
                                            polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.7);
                                            polyList.get(polyList.size() - 1).addStringProperty("image", "m0");
                                        } else {
                                            polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.7);
                                            polyList.get(polyList.size() - 1).addStringProperty("image", "m11");
                                        }
                                    }
                                }
                            } else {
                                polyList.get(polyList.size() - 1).addNumberProperty("scale", 0.6);
                                polyList.get(polyList.size() - 1).addStringProperty("image", "ais11");
                            }
                        }
                    }
                    GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                            .withCluster(false)
                            .withClusterMaxZoom(12)
                            .withClusterRadius(30);
                    mapboxMap.getStyle().addSource(new GeoJsonSource("boatQuamevik", FeatureCollection.fromFeatures(polyList), geoJsonOptions));
                    SymbolLayer symbolLayer = new SymbolLayer("boatQuamevik", "boatQuamevik");
                    // Icon, size and rotation are read from each feature's properties. Overlap is
                    // allowed so nearby boats are all drawn.
                    symbolLayer.withProperties(
                            PropertyFactory.iconImage(
                                    Expression.toString(Expression.get("image"))
                            ),
                            PropertyFactory.iconAllowOverlap(true),
                            PropertyFactory.iconSize(Expression.toNumber(Expression.get("scale"))),
                            PropertyFactory.iconRotate(Expression.toNumber(Expression.get("cap"))),
                            PropertyFactory.iconOffset(new Float[]{0f, 0f})
                    );
                    // Features are never clustered here, so they carry no point_count. to-number
                    // turns that missing value into 0, and every feature passes the filter.
                    symbolLayer.setFilter(
                            Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0))
                    );
                    mapboxMap.getStyle().addLayer(symbolLayer);
                }
            }
            // The next poll starts 120000 ms (2 minutes) after this one finishes, using a new task
            // instance.
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    new GetAllBoatsAround().startTask();
                }
            }, 120000);
            // The lock is released only after the pins have been rebuilt.
            verrouBoats = false;
        }
    }

    /**
     * Fetches the spots inside the given bounds and redraws them as the "spotQuamevik" source and
     * layer. Set the four bounds before starting it.
     */
    public class GetAllSpotsAround extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public double latitudeMin, latitudeMax, longitudeMin, longitudeMax;

        @Override
        protected Void doInBackground(Void... params) {
            // Set here and cleared only at the end of onPostExecute. The early returns on
            // isDestroy leave it set.
            verrouSpots = true;
            resultFlux = DOCompteWebServices.getSpotsAround(activity, latitudeMin, latitudeMax, longitudeMin, longitudeMax);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The fragment can be destroyed while the request runs, so this is checked again
            // before touching spots or the map.
            if (isDestroy) return;

            arrayOfSpots = new ArrayList<DOSpot>();
            if (resultFlux != null) {
                if (resultFlux.isSuccess()) {

                    if (resultFlux.getResultsArray() != null) {
                        for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {

                            if (isDestroy) return;

                            JSONObject object;
                            try {
                                object = (JSONObject) resultFlux.getResultsArray().get(i);
                            } catch (JSONException e) {
                                e.printStackTrace();
                                object = null;
                            }
                            if (object != null) {
                                DOSpot spot1 = new DOSpot(object, activity);
                                arrayOfSpots.add(spot1);
                            }
                        }
                    }

                }
            }

            if (isDestroy) return;

            if (mapboxMap != null) {
                if (mapboxMap.getStyle() != null) {

                    // The layer is removed before its source because the style refuses to remove a
                    // source that a layer still uses. Old spots are cleared even when the
                    // "layer19" preference is off, so turning it off empties the map.
                    mapboxMap.getStyle().removeLayer("spotQuamevik");
                    mapboxMap.getStyle().removeSource("spotQuamevik");


                    if (new DOAppPreferences(activity).getVariable("layer19").equals("ok")) {

                        List<Feature> features = new ArrayList<Feature>();

                        new DOAppPreferences(activity);

                        if (arrayOfSpots != null) {
                            for (DOSpot spot1 : arrayOfSpots) {

                                features.add(Feature.fromGeometry(
                                        Point.fromLngLat(spot1.getLongitude(), spot1.getLatitude())));

                                // Gets the feature just added so the properties below attach to
                                // it.
                                Feature spotFeature = features.get(features.size() - 1);

                                spotFeature.addStringProperty("type_donnee", "spotQuamevik");
                                spotFeature.addStringProperty("id_spot", "" + spot1.getIdSpot());

                                // Icon chosen from the spot type and, when relevant, its sub-type
                                if (spot1.getIdTypespot() == 1 ) {
                                    spotFeature.addStringProperty("image", "bulle_diving");
                                } else if (spot1.getIdTypespot() == 2 ) {
                                    spotFeature.addStringProperty("image", "bulle_fishing");
                                } else if (spot1.getIdTypespot() == 3 ) {
                                    spotFeature.addStringProperty("image", "bulle_anchor");
                                } else if (spot1.getIdTypespot() == 4 ) {
                                    if (spot1.getIdSoustypespot() == 4 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_plongeur");
                                    } else if (spot1.getIdSoustypespot() == 5 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_meduse");
                                    } else if (spot1.getIdSoustypespot() == 6 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_homme");
                                    } else if (spot1.getIdSoustypespot() == 7 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_accident");
                                    } else if (spot1.getIdSoustypespot() == 8 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_traffic");
                                    } else if (spot1.getIdSoustypespot() == 9 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_obstacle");
                                    } else if (spot1.getIdSoustypespot() == 10 ) {
                                        spotFeature.addStringProperty("image", "bulle_danger_autre");
                                    } else {
                                        spotFeature.addStringProperty("image", "bulle_danger");
                                    }
                                }
                                else if (spot1.getIdTypespot() == 5 ) {
                                    if (spot1.getIdSoustypespot() == 11) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_dolphin");
                                    } else if (spot1.getIdSoustypespot() == 12) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_whale");
                                    } else if (spot1.getIdSoustypespot() == 13) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_turtle");
                                    } else if (spot1.getIdSoustypespot() == 14) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_ray");
                                    } else if (spot1.getIdSoustypespot() == 15) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_shark");
                                    } else if (spot1.getIdSoustypespot() == 16) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_marine_plant");
                                    } else if (spot1.getIdSoustypespot() == 17) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_coral");
                                    } else if (spot1.getIdSoustypespot() == 18) {
                                        spotFeature.addStringProperty("image", "bulle_biodiv_autre");
                                    } else {
                                        spotFeature.addStringProperty("image", "bulle_biodiv");
                                    }
                                }
                                else if (spot1.getIdTypespot() == 6 ) {
                                    if (spot1.getIdSoustypespot() == 19) {
                                        spotFeature.addStringProperty("image", "bulle_pollution_hydrocarb");
                                    } else if (spot1.getIdSoustypespot() == 20 ) {
                                        spotFeature.addStringProperty("image", "bulle_pollution_macro_waste");
                                    } else if (spot1.getIdSoustypespot() == 21) {
                                        spotFeature.addStringProperty("image", "bulle_pollution_autre");
                                    }   else {
                                        spotFeature.addStringProperty("image", "bulle_pollution");
                                    }
                                }
                                else if (spot1.getIdTypespot() == 7) {
                                    if (spot1.getIdSoustypespot() == 22 ) {
                                        spotFeature.addStringProperty("image", "bulle_meteo_vague");
                                    } else if (spot1.getIdSoustypespot() == 23) {
                                        spotFeature.addStringProperty("image", "bulle_meteo_orage");
                                    } else if (spot1.getIdSoustypespot() == 24) {
                                        spotFeature.addStringProperty("image", "bulle_meteo_vent");
                                    } else if (spot1.getIdSoustypespot() == 25) {
                                        spotFeature.addStringProperty("image", "bulle_meteo_pluie");
                                    } else {
                                        spotFeature.addStringProperty("image", "bulle_meteo");
                                    }
                                }
                                else if (spot1.getIdTypespot() == 8) {

                                    spotFeature.addStringProperty("image", "bulle_waypoint");

                                } else {


                                    spotFeature.addStringProperty("image", "bulle_danger");

                                }

                            }


                        }


                        // While withCluster is false, the cluster zoom and radius have no effect.
                        GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                                .withCluster(false)
                                .withClusterMaxZoom(12)
                                .withClusterRadius(30);

                        mapboxMap.getStyle().addSource(new GeoJsonSource("spotQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));
                        SymbolLayer spotLayer = new SymbolLayer("spotQuamevik", "spotQuamevik")
                                .withProperties(PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
                                        PropertyFactory.iconAllowOverlap(true),
                                        PropertyFactory.iconSize(1f),
                                        PropertyFactory.iconOffset(new Float[] {0f,0f}));
                        // With clustering off no feature has "point_count", and to-number turns
                        // the missing value into 0, so every spot passes this filter. If
                        // clustering were turned on, cluster features (count above 0) would be
                        // hidden.
                        spotLayer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
                        mapboxMap.getStyle().addLayer(spotLayer);

                    }

                }
            }

            verrouSpots = false;
        }
    }

    /**
     * Downloads the image for currentBathy and lays it over the map inside the quad given by the
     * bathy's points. currentBathy must be set before starting it.
     */
    public class GetImageBathy extends DOAsyncTask {

        public DOBathy currentBathy;

        @Override
        protected Void doInBackground(Void... params) {
            // The same URL is passed to getFile below, so both strings must stay identical.
            DOFilesManager.downloadFile(DOWebServicesConstantes.kUrlImage+"uploads/medias/batmap/"+currentBathy.getNom()+".png");
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Stops if the fragment's view is gone, because the steps below use getResources and
            // the activity.
            if (getView() == null) return;

            // LatLngQuad takes its corners as top-left, top-right, bottom-right, bottom-left, so
            // stored points 1, 2, 3 and 0 are used as those corners in that order. The bathy needs
            // at least four points.
            LatLngQuad latLngQuad = new LatLngQuad(
                    new LatLng(currentBathy.getArrayOfPoints().get(1).getLatitude(), currentBathy.getArrayOfPoints().get(1).getLongitude()),
                    new LatLng(currentBathy.getArrayOfPoints().get(2).getLatitude(), currentBathy.getArrayOfPoints().get(2).getLongitude()),
                    new LatLng(currentBathy.getArrayOfPoints().get(3).getLatitude(), currentBathy.getArrayOfPoints().get(3).getLongitude()),
                    new LatLng(currentBathy.getArrayOfPoints().get(0).getLatitude(), currentBathy.getArrayOfPoints().get(0).getLongitude()));

            File file = DOFilesManager.getFile(DOWebServicesConstantes.kUrlImage+"uploads/medias/batmap/"+currentBathy.getNom()+".png");

            if (file != null) {

                BitmapFactory.Options options = new BitmapFactory.Options();
                // ARGB_8888 keeps the alpha channel, so transparent parts of the overlay stay
                // see-through.
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;

                Bitmap bitmap = null;

                try {
                    bitmap = BitmapFactory.decodeStream(new FileInputStream(file), null, options);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }

                // Stores the bathy date under "bathy" plus its name, for example "bathyzoneA" for
                // a bathy named "zoneA".
                new DOAppPreferences(activity).saveVariable("bathy"+currentBathy.getNom(), currentBathy.getDate());

                ImageSource imageSource = new ImageSource(currentBathy.getNom(), latLngQuad, bitmap);

                // Source ids must be unique in the style. The source uses the bathy name and the
                // layer uses the name plus "layer".
                mapboxMap.getStyle().addSource(imageSource);

                RasterLayer rasterLayer = new RasterLayer(currentBathy.getNom()+"layer", currentBathy.getNom());
                // Placed below "admin_country" so that layer and the ones above it draw over the
                // bathy.
                mapboxMap.getStyle().addLayerBelow(rasterLayer, "admin_country");

                currentBathy.setAdded(true);
                currentBathy.setLayer(rasterLayer);

                // These lists keep the layer and source objects added to the style.
                arrayOfLayersBathys.add(rasterLayer);
                arrayOfSources.add(imageSource);

                currentBathy.getMarker().setIcon(IconFactory.getInstance(activity).fromBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_vert)));
                // Changing the icon has no visible effect until updateMarker redraws the marker.
                mapboxMap.updateMarker(currentBathy.getMarker());

                activity.mainLoadingLayout.setVisibility(View.GONE);
            }
            else {

                // The loading overlay is hidden on both paths, so a failed download does not leave
                // it showing.
                activity.mainLoadingLayout.setVisibility(View.GONE);

                new AlertDialog.Builder(activity)
                        .setMessage(getString(R.string.error_message))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        })
                        .show();
            }

        }
    }

    /**
     * Static, so it holds no hidden reference to a fragment. currentFragment is set before the
     * dialog is shown, or taken from the parent fragment when the dialog is recreated.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        public DOMapBoxFragment currentFragment;
        private DatePickerDialog datepic;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Calendar c = Calendar.getInstance();

            if (currentFragment == null) {
                currentFragment = (DOMapBoxFragment) getParentFragment();
            }
            // With no date chosen yet, the picker opens on today.
            if (currentFragment.dateNaissance != null) {
                c.setTime(currentFragment.dateNaissance);
            }


            int year = c.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, as DatePickerDialog does, so March is 2 and is passed
            // unchanged.
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DATE);

            ContextThemeWrapper ctw = new ContextThemeWrapper( getActivity(), android.R.style.Theme_Holo_Light_Dialog_NoActionBar);

            datepic = new DatePickerDialog(ctw, this, year, month, day);
            // Dates after today cannot be picked.
            datepic.getDatePicker().setMaxDate(new Date().getTime());

            return datepic;


        }

        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

            Date date = DOUtils.getDate(year, monthOfYear, dayOfMonth);
            // Example: 5 March 1990 shows as "05/03/1990".
            @SuppressLint("SimpleDateFormat") SimpleDateFormat dateFormatter = new SimpleDateFormat("dd/MM/yyyy");

            currentFragment.dateNaissance = date;
            currentFragment.dateNaissanceTextView.setText(dateFormatter.format(date));

        }

        /**
         * datepic exists only after onCreateDialog has run, so call this once the dialog has been
         * created.
         */
        public void setMinimumDate(Calendar date) {
            datepic.getDatePicker().setMinDate(date.getTimeInMillis());
        }

        /**
         * Same rule as setMinimumDate. This replaces the "today" limit set in onCreateDialog.
         */
        public void setMaximumDate(Calendar date) {
            datepic.getDatePicker().setMaxDate(date.getTimeInMillis());
        }
    }

    /*
     * AsyncTask de récupération de la liste des bouées
     */
    public class GetBouees extends DOAsyncTask {
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.getBuoysWidthDate(activity, new Date(), 0, null);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The list is rebuilt from scratch even when the map or its style isn't ready. In that
            // case the map is left unchanged.
            arrayOfBouees = new ArrayList<DOBouee>();

            if ((resultFlux != null) && (resultFlux.getResultsArray() != null)) {
                JSONObject object;
                JSONArray mediasArray;
                for (int i=0; i<resultFlux.getResultsArray().length(); i++) {

                    //On récupère l'objet json de la bouee en cours
                    object = null;
                    try {
                        object = (JSONObject) resultFlux.getResultsArray().get(i);
                    } catch (JSONException e) {
                    }
                    if (object != null) {
                        //On crée un objet bouee à partir de l'objet json
                        DOBouee bouee = new DOBouee();
                        // Each field is read in its own try. A missing or mistyped key leaves only
                        // that field at its default, and the rest of the buoy is still filled.
                        try {
                            bouee.setIdBouee( object.getInt("id") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setLatitude( object.getDouble("lat") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setLongitude( object.getDouble("lon") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setName( object.getString("title") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setSousTitre( object.getString("subtitle") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setDescription( object.getString("description") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setCity( object.getString("city") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setDepth( object.getDouble("depth") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setWindSector( object.getString("wind_sector") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setNbAvailableProducts( object.getInt("nbAvailableProducts") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setWasteCollection( object.getBoolean("waste_collection") );
                        } catch (JSONException e) {
                        }
                        try {
                            bouee.setMooringAssistance( object.getBoolean("mooring_assistance") );
                        } catch (JSONException e) {
                        }

                        //On peut ensuite récupérer les images de la bouée
                        mediasArray = null;
                        try {
                            mediasArray = object.getJSONArray("medias");
                        } catch (JSONException e) {
                        }
                        if (mediasArray != null) {
                            for (int j = 0; j<mediasArray.length(); j++) {
                                JSONObject objectImage = null;
                                try {
                                    objectImage = (JSONObject) mediasArray.get(j);
                                } catch (JSONException e) {
                                }
                                if (objectImage != null) {
                                    try {
                                        bouee.getImages().add( objectImage.getString("path") );
                                    } catch (JSONException e) {
                                    }
                                }
                            }
                        }

                        arrayOfBouees.add(bouee);
                    }
                }
            }

            if ((mapboxMap != null) && (mapboxMap.getStyle() != null)) {

                //On supprime les données relative aux bouées qui seront replacées
                mapboxMap.getStyle().removeLayer("boueesQuamevik");
                mapboxMap.getStyle().removeSource("boueesQuamevik");

                new DOAppPreferences(activity);

                //On met à jour la liste des bouées
                //Ajout des bouées à la map
                List<Feature> boueesFeatureList = new ArrayList<>();
                new DOAppPreferences(activity);

                // -555 means "not set yet". No real latitude or longitude can equal it, so the
                // first buoy always sets all four bounds.
                double latitudeMin = -555, latitudeMax = -555, longitudeMin = -555, longitudeMax = -555;

                if (arrayOfBouees != null) {
                    for (DOBouee bouee : arrayOfBouees) {
                        boueesFeatureList.add(Feature.fromGeometry(
                                Point.fromLngLat(bouee.getLongitude(), bouee.getLatitude())));
                        Feature suivant = boueesFeatureList.get(boueesFeatureList.size() - 1);
                        suivant.addStringProperty("type_donnee", "boueesQuamevik"); //fait partie du geojson
                        suivant.addStringProperty("id_bouee", "" + bouee.getIdBouee()); //fait partie du geojson

                        //Choix de la bonne icone selon le nombre de produits disponibles
                        if (bouee.getNbAvailableProducts() == 0) {
                            suivant.addStringProperty("image", "bouee_close"); //fait partie du geojson
                        } else if (bouee.getNbAvailableProducts() > 0) {
                            suivant.addStringProperty("image", "bouee_open"); //fait partie du geojson
                        }

                        //On maj les extremums
                        if ((latitudeMin == -555) || (bouee.getLatitude() < latitudeMin)) {
                            latitudeMin = bouee.getLatitude();
                        }
                        if ((latitudeMax == -555) || (bouee.getLatitude() > latitudeMax)) {
                            latitudeMax = bouee.getLatitude();
                        }
                        if ((longitudeMin == -555) || (bouee.getLongitude() < longitudeMin)) {
                            longitudeMin = bouee.getLongitude();
                        }
                        if ((longitudeMax == -555) || (bouee.getLongitude() > longitudeMax)) {
                            longitudeMax = bouee.getLongitude();
                        }
                    }
                }

                //On ajoute les bouées à la map
                GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
                        .withCluster(false)
                        .withClusterMaxZoom(12) //on decoche les clusters pour les grands zooms
                        .withClusterRadius(30);

                mapboxMap.getStyle().addSource(
                         new GeoJsonSource("boueesQuamevik",
                                 FeatureCollection.fromFeatures(boueesFeatureList),geoJsonOptions));

                //Ajout du layer boueesQuamevik associé à la map
                SymbolLayer boueesLayer = new SymbolLayer("boueesQuamevik", "boueesQuamevik");
                boueesLayer.withProperties(
                        //Ajout de l'image de la bouee
                        PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconSize(0.6f),
                        PropertyFactory.iconOffset(new Float[] {0f, 0f})
                );
                // Clustering is off, so no feature carries point_count. Mapbox's to-number turns
                // the missing value into 0, so this filter matches every buoy. If clustering is
                // turned on, cluster points would fail it and be hidden here.
                boueesLayer.setFilter(
                        Expression.eq((Expression.toNumber(Expression.get("point_count"))), Expression.literal(0))
                );
                mapboxMap.getStyle().addLayer(boueesLayer);
            }
        }
    }

    /*
     * AsyncTask d'ajout du like sur un spot
     */
    public class LikeSpot extends DOAsyncTask {
        public int idSpot;
        public boolean like;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.likeSpot(idSpot, like, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // This runs whatever the server answered. The shown count is taken from the TextView,
            // so that text must be a plain integer. It is raised or lowered by one, and the result
            // is saved locally as the spot's like total.
            if (like == true) {
                new DOAppPreferences(activity).saveVariable("jaime_spot_" + idSpot, "true");
                ImageView likeImageView = (ImageView) getView().findViewById(R.id.likeImageView);
                likeImageView.setImageResource(R.drawable.like_on);

                TextView likeTextView = (TextView) getView().findViewById(R.id.likeTextView);
                int nbLike = Integer.parseInt(likeTextView.getText().toString());
                nbLike++;
                likeTextView.setText("" + nbLike);

                // Releasing verrouAime allows the next like or unlike.
                verrouAime = false;

                DOSpotsDAO.updateSpotNbLikes(idSpot, nbLike, activity);

            } else {
                new DOAppPreferences(activity).saveVariable("jaime_spot_" + idSpot, "false");
                ImageView likeImageView = (ImageView) getView().findViewById(R.id.likeImageView);
                likeImageView.setImageResource(R.drawable.like);

                TextView likeTextView = (TextView) getView().findViewById(R.id.likeTextView);
                int nbLike = Integer.parseInt(likeTextView.getText().toString());
                nbLike--;
                likeTextView.setText("" + nbLike);

                verrouAime = false;

                DOSpotsDAO.updateSpotNbLikes(idSpot, nbLike, activity);
            }
        }
    }

    /*
     * AsyncTask d'activation d'un spot
     */
    public class ActivateSpot extends DOAsyncTask {
        public int idSpot;
        public int duration;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.activateSpot(idSpot, duration, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The republish block is hidden whether or not the call succeeded. The local end date
            // changes only when the response holds data.dateMax.
            LinearLayout republierLayout = (LinearLayout) getView().findViewById(R.id.republierLayout);
            republierLayout.setVisibility(View.GONE);

            if ((resultFlux != null) && (resultFlux.getResultDict() != null)) {
                try {
                    JSONObject dataObject = resultFlux.getResultDict().getJSONObject("data");
                    DOSpotsDAO.updateSpotDateMax(idSpot, dataObject.getString("dateMax"), activity);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /*
     * AsyncTask de changement de visibilité d'un spot
     */
    public class VisibleSpot extends DOAsyncTask {
        public int idSpot;
        public boolean visibility;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.visibleSpot(idSpot, visibility, activity);
            // The local visibility is updated in the background, and only when the server reports
            // success. A failed call leaves the stored value as it was.
            if ((resultFlux != null) && (resultFlux.isSuccess() == true)) {
                boolean visibilityResult = visibility;
                DOSpotsDAO.updateSpotVisibility(idSpot, visibilityResult, activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
        }
    }

    /*
     * AsyncTask de récupération de la liste des bateaux alentours AIS
     */
    public class GetAllBoatsAroundASI extends DOAsyncTask {
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            DOAppPreferences preferences = new DOAppPreferences(activity);
            // Boats are loaded only when an access token is stored. Without one, arrayOfBoatsASI
            // keeps whatever it held before.
            if (preferences.getVariable("access_token") != null) {
                arrayOfBoatsASI = DOASIDAO.getASIBoats(activity);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The verrouBoatASI flag is cleared on every exit, both here when the view is gone and
            // at the end of the method.
            if (getView() == null) {
                verrouBoatASI = false;
                return;
            }
            DOAppPreferences preferences = new DOAppPreferences(activity);

            if (mapboxMap != null) {
                //Ajout des bateaux ASI à la map
                List<Feature> boueesFeatureList = new ArrayList<>();
                if (arrayOfBoatsASI != null) {
                    // Only when layer7 is "ok" do boats become features. Otherwise an empty
                    // collection is still added, so the source and layers exist but show nothing.
                    if (preferences.getVariable("layer7").equals("ok")) {
                        for (DOASIBoat boat : arrayOfBoatsASI) {
                            //Avec layer12 ou layer13, seuls les bateaux de statut 1, 5, 6 ou 15 sont affichés
                            if (((preferences.getVariable("layer12").equals("ok")) && (boat.getNavstat() != 1 && boat.getNavstat() != 5 && boat.getNavstat() != 6 && boat.getNavstat() != 15))
                                    || ((preferences.getVariable("layer13").equals("ok")) && (boat.getNavstat() != 1 && boat.getNavstat() != 5 && boat.getNavstat() != 6 && boat.getNavstat() != 15))) {
                                continue;
                            }
                            boueesFeatureList.add(Feature.fromGeometry(
                                    Point.fromLngLat(boat.getLongitude(), boat.getLatitude())));
                            Feature suivant = boueesFeatureList.get(boueesFeatureList.size() - 1);
                            suivant.addStringProperty("type_donnee", "donneesASI"); //fait partie du geojson
                            suivant.addStringProperty("id_boat", boat.getMmsi()); //fait partie du geojson

                            //Ajout de l'image du bateau (elle sera utilisée si le layer n'est pas cluster)
                            if ((boat.getNavstat() == 1) || (boat.getNavstat() == 5) || (boat.getNavstat() == 6) || (boat.getNavstat() == 15)) {
                                suivant.addStringProperty("code_quamevik", "m" + boat.getCodeQuamevik());
                            } else {
                                suivant.addStringProperty("code_quamevik", "ais0" + boat.getCodeQuamevik());
                            }
                            // The heading drives iconRotate on the donneesASIboat layer, so the
                            // icon turns with the boat.
                            suivant.addNumberProperty("cap", boat.getHeading());
                        }
                    }
                }


                //On ajoute les bateaux à la map
                GeoJsonOptions geoJsonOptions = null;

                    geoJsonOptions = new GeoJsonOptions()
                            .withCluster(false)
                            .withClusterMaxZoom(12) //on decoche les clusters pour les grands zooms
                            .withClusterRadius(30);
                mapboxMap.getStyle().addSource(
                        new GeoJsonSource("donneesASI",
                                FeatureCollection.fromFeatures(boueesFeatureList),geoJsonOptions));

                //Ajout du layer donneesASI associé à la map
                SymbolLayer boueesLayer = new SymbolLayer("donneesASI", "donneesASI");
                boueesLayer.withProperties(
                        //Ajout de l'image du cluster sélectionne
                        PropertyFactory.iconImage("cluster_ais"),
                        //Ajout des chiffres dans le cluster
                        PropertyFactory.textField(Expression.toString(Expression.get("point_count"))),
                        PropertyFactory.textSize(14f),
                        PropertyFactory.textColor(Color.RED),
                        PropertyFactory.textHaloColor(Color.WHITE),
                        PropertyFactory.textHaloWidth(1f),
                        PropertyFactory.textOffset(new Float[] {0f, 0f}),
                        PropertyFactory.textIgnorePlacement(true),
                        PropertyFactory.textAllowOverlap(true),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconOffset(new Float[] {0f, 0f})
                );
                // With clustering off, this cluster layer's filter point_count > 0 matches
                // nothing, so only the per-boat layer below draws. It shows counts only if
                // clustering is turned on.
                boueesLayer.setFilter(
                        Expression.gt((Expression.toNumber(Expression.get("point_count"))), Expression.literal(0))
                );
                mapboxMap.getStyle().addLayer(boueesLayer);

                //Ajout du layer donneesASIboat associé à la map, en dessous du layer boatQuamevik
                SymbolLayer layerBateauxASI = new SymbolLayer("donneesASIboat", "donneesASI");
                layerBateauxASI.withProperties(
                        //Ajout de l'image du bateau sélectionné
                        PropertyFactory.iconImage(Expression.toString(Expression.get("code_quamevik"))),
                        PropertyFactory.iconAllowOverlap(true),
                        PropertyFactory.iconSize(0.6f),
                        PropertyFactory.iconRotate(Expression.toNumber(Expression.get("cap"))),
                        PropertyFactory.iconOffset(new Float[]{0f, 0f})
                );
                // Same point_count trick as the buoy layer: with clustering off, every boat passes
                // and is drawn with its own icon.
                layerBateauxASI.setFilter(
                        Expression.eq((Expression.toNumber(Expression.get("point_count"))), Expression.literal(0))
                );
                // The boat icons go under the boatQuamevik layer, which must already exist in the
                // style when this runs.
                mapboxMap.getStyle().addLayerBelow(layerBateauxASI, "boatQuamevik");
            }
            verrouBoatASI = false;
        }
    }

    /*
     * AsyncTask de signalement d'un spot
     */
    public class ReportSpot extends DOAsyncTask {
        public int idSpot;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.reportSpot(idSpot, activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The spot is marked as reported and the thanks dialog is shown without checking
            // resultFlux. The spot popup closes only when OK is pressed.
            new DOAppPreferences(activity).saveVariable("signaler_spot_" + idSpot, "true");

            activity.mainLoadingLayout.setVisibility(View.GONE);

            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(getString(R.string.Merci_pour_votre_signalement));
            builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    popupSpotLayout.setVisibility(View.GONE);
                }
            });
            builder.show();
        }
    }
}
