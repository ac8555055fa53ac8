package fr.quamevik.app.fragments;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.github.pengrad.mapscaleview.MapScaleView;
import com.hbb20.CountryCodePicker;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOBathy;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOReglementation;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.models.DOSpot;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fragment that hosts the Mapbox MapView. It holds the map state, overlay layers, annotations and
 * on-screen controls used by DOMainActivity.
 */
public class DOMapBoxFragment extends Fragment {
    private DOMainActivity activity;
    private ImageLoader imageLoader;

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
    private boolean isCenter;
    private boolean mesurerOpen;
    private int lastAzimuth;
    private boolean isCenterAndRotate;
    public boolean boatBottomOpen;
    private CountryCodePicker countryCodePicker;
    private boolean onDragMesurer;
    private boolean verrouDragged;
    private int scrollCompassLast;
    public boolean verrouAime;
    private boolean verrouCompass;
    public boolean showBathy;
    private boolean showShom;
    public boolean boatAsiBottomOpen;
    private Polyline anchorTraitPolyline;
    private Polyline derapageTraitPolyline;
    private Polyline emmelageTraitPolyline;
    private Polyline collisionTraitPolyline;

    private boolean verrouShom;
    private MarkerOptions myMarker;

    private EditText telEditText;
    private PointF centerPoint;
    public boolean verrouSpots;
    public boolean verrouBoats;
    private ImageView shomActionImageView;
    private ImageView deleteMesurerImageView;
    private RelativeLayout distanceMesurerLayout;
    private CheckBox hommeCheckbox;
    private CheckBox femmeCheckbox;
    private RelativeLayout formLayout;
    public DOFriend friend;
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
    public boolean centerAtBegining;
    private RelativeLayout formRegLayout;
    public TextView sosImageView;
    private LinearLayout bigValueLayout;
    private TextView bigValueTextView;
    private TextView bigValueUniteTextView;
    private LinearLayout popupBoatASILayout;
    private int typeBig;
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
    private List<Line> lastLines;
    private List<Line> lastLinesMesure;
    private double lastMinLongitude;
    private double lastMaxLongitude;
    private double lastMinLatitude;
    private double lastMaxLatitude;
    private boolean menuTraceLayoutReduce;
    private String lastPosCoordonnees;
    private double lastZoom;
    public boolean closeSOS;
    private Marker anchorMarker;
    public ArrayList<Symbol> arrayOfSymbols;
    public ArrayList<Symbol> arrayOfPredict;
    private LineManager lineManager;
    private SymbolManager symbolManager;
    private Symbol symbol;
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
}
