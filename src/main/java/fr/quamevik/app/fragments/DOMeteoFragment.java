/*
 * Shows a forecast map: a Mapbox map with the user's boat marker and one overlay at a time (wind
 * arrows, temperature, precipitation, cloud cover or anchorage spot ratings), stepped through time
 * with a seek bar, arrow buttons and a timed playback. initViews wires the controls and the map,
 * then starts GetMeteo, which downloads the forecast files when the stored timestamp is missing or
 * over 10800 seconds old and then reloads them from storage; loadFile parses them and
 * showMapElement draws the first frame. All drawing shares the index current and the overlay type
 * typeLayer: refreshLayer drops and re-creates the single source and layer named meteoQuamevik,
 * while refreshData only swaps that source's features for a new frame. A zoom crossing of 5.1
 * switches between the two grids of each file and so calls refreshLayer. The flags
 * seekBarListenerEnabled and isPlaying keep programmatic seek bar moves and the playback loop from
 * re-triggering each other.
 */
package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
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
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.BitmapUtils;

import fr.quamevik.app.DAO.DOMeteoDAO;
import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOMeteo;
import fr.quamevik.app.models.DOMeteoFile;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DOMeteoFragment extends Fragment {

	/**
	 * Host activity, cast in onAttach. The code reads its myLocation, uses it as the Context for
	 * preferences, DAOs and web services, and calls back(true) to leave the screen, so this
	 * fragment only works inside DOMainActivity; any other host fails the cast with a
	 * ClassCastException.
	 */
	private DOMainActivity activity;
	private ProgressBar progressBar;
	private TextView progressTextView;
	private RelativeLayout progressLayout;
	/**
	 * Forecast frames in the order DOMeteoDAO.getMeteoFiles returns them. GetMeteo sets it, and it
	 * stays null until then, which is why every button handler returns early while it is null. For
	 * layers 1 to 4 the seek bar maximum is its size minus one, so seek bar positions and list
	 * indexes match.
	 */
	private ArrayList<DOMeteoFile> meteoFiles;
	/**
	 * Spots read once in initViews; layer 5 draws every entry and takes the displayed day from the
	 * first entry's date.
	 */
	private ArrayList<DOAnchorageSpot> arrayOfAnchorageSpots;
	private MapView mapView;
	private MapboxMap mapboxMap;
	private LayoutInflater mInflater;
	private TextView dateTextView;
	private ImageView cloudCoverImageView;
	private ImageView precipitationImageView;
	private ImageView temperatureImageView;
	private ImageView ventImageView;
	private ImageView spotAnchorageImageView;
	private TextView prevTextView;
	private TextView nextTextView;
	private TextView plus24TextView;
	private TextView moins24TextView;
	/**
	 * Index of the shown frame, shared by the buttons, the seek bar, playback and every drawing
	 * method. For layers 1 to 4 it indexes meteoFiles; for layer 5 it is a day offset, 0, 1 or 2,
	 * that picks note24, note48 or note72. Switching layers does not reset it, so the new layer
	 * opens at the same position.
	 */
	private int current;
	private SeekBar seekBar;
	/**
	 * Guard read by onProgressChanged. Code that moves the seek bar itself clears it first, so the
	 * listener ignores that move; the drawing paths set it back to true once a frame is drawn, so
	 * that the next user drag is handled again.
	 */
	private boolean seekBarListenerEnabled;

	/**
	 * Runs the one second playback steps. The no-argument Handler constructor binds it to the
	 * looper of the thread that creates the fragment, so the posted steps run on that thread and
	 * may touch views.
	 */
	private Handler handler  = new Handler();
	/**
	 * Zoom seen at the previous camera change. It starts at the field default 0.0 and is compared
	 * with 5.1 to detect a move from one grid to the other.
	 */
	private double lastZoom;
	/**
	 * Active overlay: 1 wind, 2 temperature, 3 precipitation, 4 cloud cover, 5 anchorage spots.
	 * refreshData and refreshLayer test it with a chain of separate ifs, so a value outside 1 to 5
	 * draws nothing, and refreshLayer then only removes the old layer.
	 */
	private int typeLayer;
	public DOMapBoxFragment mapBoxFragment;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// onAttach runs before onActivityCreated, so activity is set before initViews and GetMeteo
		// use it.
		this.activity = (DOMainActivity) context;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The layout is inflated without a parent, so the root view's layout parameters are not
		// resolved against the container.
		return inflater.inflate(R.layout.fragment_meteo, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);

		mInflater = LayoutInflater.from(activity);
		mapView = (MapView)getView().findViewById(R.id.mapView);
		// MapView needs onCreate with the saved state before getMapAsync and before the lifecycle
		// calls forwarded at the end of this class; initViews runs here because it needs getView,
		// which exists by now.
		mapView.onCreate(savedInstanceState);
		initViews();
	}
	/**
	 * Options of the boat marker; built in onMapReady only when the activity already has a
	 * location, otherwise it stays null and no marker is added.
	 */
	private MarkerOptions myMarker;
	@SuppressWarnings("deprecation")
	private void initViews()
	{
		// The screen starts on the wind layer at the first frame, which matches showMapElement,
		// since that method always draws the wind layer once loadFile has parsed the files.
		typeLayer = 1;
		current = 0;

		// Spots come from local storage through DOPortsDAO, not from GetMeteo, so layer 5 can have
		// data while meteoFiles is still null; its button still waits for meteoFiles like the
		// others.
		arrayOfAnchorageSpots = DOPortsDAO.getSpotsAnchorages(activity);

		TextView fragmentTitleTextView = (TextView) getView().findViewById(R.id.fragmentTitleTextView);
		dateTextView = (TextView) getView().findViewById(R.id.dateTextView);
		ventImageView = (ImageView) getView().findViewById(R.id.ventImageView);
		temperatureImageView = (ImageView) getView().findViewById(R.id.temperatureImageView);
		precipitationImageView = (ImageView) getView().findViewById(R.id.precipitationImageView);
		cloudCoverImageView = (ImageView) getView().findViewById(R.id.cloudCoverImageView);
		spotAnchorageImageView = (ImageView) getView().findViewById(R.id.spotAnchorageImageView);
		prevTextView = (TextView) getView().findViewById(R.id.prevTextView);
		nextTextView = (TextView) getView().findViewById(R.id.nextTextView);
		plus24TextView = (TextView) getView().findViewById(R.id.plus24TextView);
		moins24TextView = (TextView) getView().findViewById(R.id.moins24TextView);
		progressLayout = (RelativeLayout) getView().findViewById(R.id.progressLayout);
		progressBar =(ProgressBar)getView().findViewById(R.id.progressBar); // initiate the progress bar
		// GetMeteo.onProgressUpdate reports a percentage, hence the maximum of 100.
		progressBar.setMax(100);
		progressTextView =(TextView)getView().findViewById(R.id.progressTextView); // initiate the text view

		prevTextView.setText("<");
		nextTextView.setText(">");

		prevTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Presses are ignored before GetMeteo has produced meteoFiles and while playback
				// runs, so a manual step cannot interleave with the timed steps of animMoins or
				// animPlus.
				if(meteoFiles == null)
				{
					return;
				}

				if(isPlaying)
				{
					return;
				}

				// At index 0 the press does nothing. Otherwise the guard is cleared before
				// setProgress so onProgressChanged does not redraw a second time, and refreshData
				// draws the new frame and sets the guard back.
				if(current <= 0)
				{
				} else
				{
					current--;
					seekBarListenerEnabled = false;
					seekBar.setProgress(current);
					refreshData();
				}
			}
		});

		nextTextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}

				if(isPlaying)
				{
					return;
				}

				// The bound is the seek bar maximum rather than the size of meteoFiles, so on
				// layer 5, whose maximum is 2, the arrow stops at day offset 2. Example: maximum 2
				// and current 2 make the press do nothing.
				if(current >= seekBar.getMax())
				{
				} else
				{
					current++;
					seekBarListenerEnabled = false;
					seekBar.setProgress(current);
					refreshData();

				}
			}
		});

		moins24TextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				if(isPlaying)
				{
					return;
				}
				
				// A budget of 7 lets animMoins take eight steps, at counts 7 down to 0, one second
				// apart and the first at once, then it stops when the count reaches -1. It stops
				// earlier if index 0 is reached first.
				nbElementAnim = 7;
				isPlaying = true;
				animMoins();
			}
		});

		plus24TextView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				if(isPlaying)
				{
					return;
				}
				
				// Same budget forward. Example: from current 3 with a maximum of 20 playback ends
				// on 11; from 18 it shows 19 and 20 and stops when animPlus computes 21, above the
				// maximum.
				nbElementAnim = 7;
				isPlaying = true;
				animPlus();
			}
		});

		ventImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				// Each layer button sets typeLayer, shows its own icon in the on state and the
				// other four in the off state, sets the seek bar range for that layer and rebuilds
				// the overlay with refreshLayer, which also rewrites the date label for the kept
				// current.
				typeLayer = 1;
				ventImageView.setImageResource(R.drawable.menu_wind_on);
				temperatureImageView.setImageResource(R.drawable.temperature);
				precipitationImageView.setImageResource(R.drawable.rain);
				cloudCoverImageView.setImageResource(R.drawable.cloud_cover);
				spotAnchorageImageView.setImageResource(R.drawable.spot_anchorage);
				seekBar.setMax(meteoFiles.size()-1);
				refreshLayer();
			}
		});

		temperatureImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				typeLayer = 2;
				ventImageView.setImageResource(R.drawable.menu_wind);
				temperatureImageView.setImageResource(R.drawable.temperature_on);
				precipitationImageView.setImageResource(R.drawable.rain);
				cloudCoverImageView.setImageResource(R.drawable.cloud_cover);
				spotAnchorageImageView.setImageResource(R.drawable.spot_anchorage);
				seekBar.setMax(meteoFiles.size()-1);
				refreshLayer();
			}
		});

		precipitationImageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				typeLayer = 3;
				ventImageView.setImageResource(R.drawable.menu_wind);
				temperatureImageView.setImageResource(R.drawable.temperature);
				precipitationImageView.setImageResource(R.drawable.rain_on);
				cloudCoverImageView.setImageResource(R.drawable.cloud_cover);
				spotAnchorageImageView.setImageResource(R.drawable.spot_anchorage);
				seekBar.setMax(meteoFiles.size()-1);
				refreshLayer();
			}
		});

		cloudCoverImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				typeLayer = 4;
				ventImageView.setImageResource(R.drawable.menu_wind);
				temperatureImageView.setImageResource(R.drawable.temperature);
				precipitationImageView.setImageResource(R.drawable.rain);
				cloudCoverImageView.setImageResource(R.drawable.cloud_cover_on);
				spotAnchorageImageView.setImageResource(R.drawable.spot_anchorage);
				seekBar.setMax(meteoFiles.size()-1);
				refreshLayer();
			}
		});

		spotAnchorageImageView.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				if(meteoFiles == null)
				{
					return;
				}
				typeLayer = 5;
				ventImageView.setImageResource(R.drawable.menu_wind);
				temperatureImageView.setImageResource(R.drawable.temperature);
				precipitationImageView.setImageResource(R.drawable.rain);
				cloudCoverImageView.setImageResource(R.drawable.cloud_cover);
				spotAnchorageImageView.setImageResource(R.drawable.spot_anchorage_on);
				// Layer 5 always has three positions, day offsets 0 to 2, whatever the number of
				// forecast files.
				seekBar.setMax(2);
				refreshLayer();
			}
		});

		// The change listener is attached only below, so this reset to 0 reaches no listener; the
		// guard ends true so the first user drag is handled.
		seekBar = (SeekBar)getView().findViewById(R.id.seekBar);
		seekBarListenerEnabled = false;
		seekBar.setProgress(0);
		seekBarListenerEnabled = true;



		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Drags made before the map is ready are dropped and current keeps its old value.
				if(mapboxMap == null)
				{
					return;
				}

				// A user drag stops any playback by clearing isPlaying, so the pending step
				// returns without moving. The guard is cleared before the redraw, and refreshData
				// sets it back to true after drawing.
				if(seekBarListenerEnabled)
				{
					if(isPlaying)
					{
						isPlaying = false;
					}
					seekBarListenerEnabled = false;
					current = progress;
					refreshData();
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}
		});



		mapView = (MapView)getView().findViewById(R.id.mapView);

		// The map arrives asynchronously. Until this callback runs, mapboxMap is null, which makes
		// refreshData, refreshLayer, showMapElement and the seek bar listener return early.
		mapView.getMapAsync(new OnMapReadyCallback()
		{
			@Override
			public void onMapReady(MapboxMap mapboxMapParam)
			{
				mapboxMap = mapboxMapParam;

				mapboxMap.getUiSettings().setRotateGesturesEnabled(false);

				if(DOUtils.isOnline(activity))
				{
					// The maximum zoom is 21 when DOUtils.isOnline reports a connection and 19
					// otherwise; it is decided once, when the map becomes ready, and not updated
					// if the connection changes later.
					mapboxMap.setMaxZoomPreference(21.0);
				}
				else
				{
					mapboxMapParam.setMaxZoomPreference(19.0);
				}

				// setStyle loads the style asynchronously, so the camera and marker code after it
				// runs before onStyleLoaded. getStyle returns null until the style has fully
				// loaded, which is what the early returns in the drawing methods test.
				mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/sample-account/STYLE_ID?fresh=true"), new Style.OnStyleLoaded() {
					@Override
					public void onStyleLoaded(Style style) {

						style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
						style.addImage("position_user_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_orange)), false);
						style.addImage("position_user_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_rouge)), false);
						style.addImage("position_user_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_vert)), false);


						// The raster layer with this id, if the style contains it, is shown at
						// opacity 1 or 0.01 according to the satellite preference.
						Layer sondrelayer = style.getLayer("quamevik-satellite");
						DOAppPreferences appPreferences = new DOAppPreferences(activity);
						if(sondrelayer != null)
						{
							if(appPreferences.isSatellite())
							{
								sondrelayer.setProperties(PropertyFactory.rasterOpacity(1f));
							}
							else
							{
								sondrelayer.setProperties(PropertyFactory.rasterOpacity(0.01f));
							}
						}

						// Layer ids are copied into a list first; each loop below matches them by
						// substring, so every layer whose id contains the text is changed, not
						// just the first.
						ArrayList<String> listeLayer = new ArrayList<String>();

						for(Layer layer : style.getLayers())
						{
							listeLayer.add(layer.getId());
						}

						for(String s : listeLayer)
						{
							// Layers whose id contains isobathes get text and line opacity 1;
							// further down, layers containing biocenoses get text and fill opacity
							// 1.
							if(s.contains("isobathes"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.lineOpacity(1f));
							}
						}

						for(String s : listeLayer)
						{
							// Layers whose id contains ports, plongee, points-interet or photos-
							// get text and icon opacity 0, and those containing reglementation
							// also line opacity 0, so they stay in the style but are not visible
							// on this screen.
							if(s.contains("ports"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
							}
						}

						for(String s : listeLayer)
						{
							if(s.contains("plongee"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
							}
						}

						for(String s : listeLayer)
						{
							if(s.contains("reglementation"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.lineOpacity(0f), PropertyFactory.iconOpacity(0f));
							}
						}

						for(String s : listeLayer)
						{
							if(s.contains("points-interet"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
							}
						}

						for(String s : listeLayer)
						{
							if(s.contains("photos-"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(0f), PropertyFactory.iconOpacity(0f));
							}
						}

						for(String s : listeLayer)
						{
							if(s.contains("biocenoses"))
							{
								Layer layer = mapboxMap.getStyle().getLayer(s);
								if(layer != null)
									layer.setProperties(PropertyFactory.textOpacity(1f), PropertyFactory.fillOpacity(1f));
							}
						}


						// The meteoQuamevik layer looks images up by the names stored in each
						// feature's image and image2 properties, so every name set in refreshData,
						// refreshLayer or showMapElement must be registered here. Adding an image
						// under a name that is already there replaces it.
						style.addImage("vent_15_20_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_15_20_bis)), false);
						style.addImage("vent_75_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_75_bis)), false);
						style.addImage("vent_0_5_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_0_5_bis)), false);
						style.addImage("vent_5_10_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_5_10_bis)), false);
						style.addImage("vent_10_15_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_10_15_bis)), false);
						style.addImage("vent_15_20_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_15_20_bis)), false);
						style.addImage("vent_20_25_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_20_25_bis)), false);
						style.addImage("vent_25_30_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_25_30_bis)), false);
						style.addImage("vent_30_35_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_30_35_bis)), false);
						style.addImage("vent_35_40_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_35_40_bis)), false);
						style.addImage("vent_40_45_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_40_45_bis)), false);
						style.addImage("vent_45_60_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_45_60_bis)), false);
						style.addImage("vent_60_75_bis", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_60_75_bis)), false);

						style.addImage("vent_15_20", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_15_20)), false);
						style.addImage("vent_75", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_75)), false);
						style.addImage("vent_0_5", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_0_5)), false);
						style.addImage("vent_5_10", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_5_10)), false);
						style.addImage("vent_10_15", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_10_15)), false);
						style.addImage("vent_15_20", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_15_20)), false);
						style.addImage("vent_20_25", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_20_25)), false);
						style.addImage("vent_25_30", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_25_30)), false);
						style.addImage("vent_30_35", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_30_35)), false);
						style.addImage("vent_35_40", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_35_40)), false);
						style.addImage("vent_40_45", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_40_45)), false);
						style.addImage("vent_45_60", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_45_60)), false);
						style.addImage("vent_60_75", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.vent_60_75)), false);

						// etiquette_0 to etiquette_9 are the ten images picked by the temperature
						// bands, from below 0 to 42 and above.
						style.addImage("etiquette_0", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_0)), false);
						style.addImage("etiquette_1", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_1)), false);
						style.addImage("etiquette_2", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_2)), false);
						style.addImage("etiquette_3", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_3)), false);
						style.addImage("etiquette_4", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_4)), false);
						style.addImage("etiquette_5", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_5)), false);
						style.addImage("etiquette_6", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_6)), false);
						style.addImage("etiquette_7", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_7)), false);
						style.addImage("etiquette_8", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_8)), false);
						style.addImage("etiquette_9", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.etiquette_9)), false);

						// pluie_0 to pluie_12 match the thirteen precipitation bands; nuage_0 to
						// nuage_8 below match the nine cloud cover bands.
						style.addImage("pluie_0", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_0)), false);
						style.addImage("pluie_1", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_1)), false);
						style.addImage("pluie_2", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_2)), false);
						style.addImage("pluie_3", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_3)), false);
						style.addImage("pluie_4", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_4)), false);
						style.addImage("pluie_5", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_5)), false);
						style.addImage("pluie_6", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_6)), false);
						style.addImage("pluie_7", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_7)), false);
						style.addImage("pluie_8", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_8)), false);
						style.addImage("pluie_9", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_9)), false);
						style.addImage("pluie_10", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_10)), false);
						style.addImage("pluie_11", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_11)), false);
						style.addImage("pluie_12", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.pluie_12)), false);

						style.addImage("nuage_0", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_0)), false);
						style.addImage("nuage_1", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_1)), false);
						style.addImage("nuage_2", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_2)), false);
						style.addImage("nuage_3", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_3)), false);
						style.addImage("nuage_4", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_4)), false);
						style.addImage("nuage_5", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_5)), false);
						style.addImage("nuage_6", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_6)), false);
						style.addImage("nuage_7", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_7)), false);
						style.addImage("nuage_8", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.nuage_8)), false);

						// These three images are picked in layer 5 by the spot notes bon, moyen
						// and mauvais.
						style.addImage("spot_anchorage_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_vert)), false);
						style.addImage("spot_anchorage_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_orange)), false);
						style.addImage("spot_anchorage_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.spot_anchorage_rouge)), false);

						// Close and back are wired only once the style has loaded; before that
						// these views have no click listener and a press does nothing.
						ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
						closeImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view)
							{
								activity.back(true);
							}
						});

						ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
						backImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view)
							{
								activity.back(true);
							}
						});
					}
				});

				// The camera is moved to the known location at zoom 7 over 1000 ms; without a
				// location the map stays where it starts.
				if (activity.myLocation != null)
				{
					CameraPosition position = new CameraPosition.Builder()
							.target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))  // Sets the new camera position
							.zoom(7.0) // Sets the zoom
							.build(); // Creates a CameraPosition from the builder

					mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
				}

				DOAppPreferences appPreferences = new DOAppPreferences(activity);

				Bitmap icon_bateau = null;

				// Marker image: without an access_token preference, bateau_7. Otherwise
				// getTypeBateau picks the family (1 to 4 and 6 to 8 the matching bateau_N images,
				// 5 the position_user images, any other value bateau_7), and if isAnchor holds,
				// getFond picks the variant: 1 red, 2 or 5 orange, 3 green, 0 or 4 the plain
				// image. Example: type 3, anchored, fond 5 gives bateau_3_orange.
				if(appPreferences.getVariable("access_token") == null)
				{
					icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
				}
				else
				{
					if(appPreferences.getTypeBateau() == 1)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
						}
					}
					else if(appPreferences.getTypeBateau() == 2)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
						}
					}
					else if(appPreferences.getTypeBateau() == 3)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
						}
					}
					else if(appPreferences.getTypeBateau() == 4)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
						}
					}
					else if(appPreferences.getTypeBateau() == 5)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
						}
					}
					else if(appPreferences.getTypeBateau() == 6)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
						}
					}
					else if(appPreferences.getTypeBateau() == 7)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
						}
					}
					else if(appPreferences.getTypeBateau() == 8)
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
						}
					}
					else
					{
						if(!appPreferences.isAnchor())
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
						}
						else if(appPreferences.getFond() == 1)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
						}
						else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
						}
						else if(appPreferences.getFond() == 3)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
						}
						else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0)
						{
							icon_bateau = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
						}
					}
				}

				// The image is rotated by the location bearing cast to int, which truncates: a
				// bearing of 87.9 rotates by 87 degrees.
				if(activity.myLocation != null)
				{
					icon_bateau = DOUtils.rotateBitmapDegrees(icon_bateau, (int)activity.myLocation.getBearing());
				}

				IconFactory iconFactory = IconFactory.getInstance(activity);
				// The Icon is built from a copy of the bitmap, so recycling icon_bateau below does
				// not release the pixels the marker draws.
				Icon icon = iconFactory.fromBitmap(icon_bateau.copy(Bitmap.Config.ARGB_8888, false));

				if(activity.myLocation != null)
				{
					// The marker only appears when a location is known; the snippet me tags it as
					// the user's own marker.
					myMarker = new MarkerOptions().position(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).icon(icon).setSnippet("me");
					mapboxMap.addMarker(myMarker);
				}
				icon_bateau.recycle();

				mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
					@Override
					public void onCameraDidChange(boolean animated)
					{
						System.out.println("LOGTRACE ZOOM "+mapboxMapParam.getCameraPosition().zoom);

						// Rebuild the layer only when crossing the zoom threshold between the two data grids
						if(mapboxMapParam.getCameraPosition().zoom < 5.1)
						{
							if(lastZoom >= 5.1)
							{
								refreshLayer();
							}
						}
						else
						{
							if(lastZoom < 5.1)
							{
								refreshLayer();
							}
						}
						// lastZoom starts at 0.0, so the first change at or above 5.1 counts as a
						// crossing. Example: from 4.8 to 5.3 the else branch sees lastZoom below
						// 5.1 and rebuilds; a later move from 5.3 to 6.0 rebuilds nothing.
						lastZoom = mapboxMapParam.getCameraPosition().zoom;
					}
				});
			}
		});

		DOAppPreferences preferences = new DOAppPreferences(activity);
		// meteo_timestamp is written by GetMeteo in this same dd/MM/yyyy HH:mm:ss pattern; a value
		// that fails to parse leaves datef null, which is passed to DOUtils.getSecondsBetween
		// unchanged.
		String dateMeteo = preferences.getVariable("meteo_timestamp");
		if(dateMeteo!=null)
		{
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale(preferences.language()));
			Date datef = null;
			try
			{
				datef = sdf.parse(dateMeteo);
			}
			catch (ParseException e)
			{
			}

			// Cached meteo data older than 3 hours is downloaded again
			if(DOUtils.getSecondsBetween(datef, new Date()) > 10800)
			{
				progressLayout.setVisibility(View.VISIBLE);
			}
			else
			{
				progressLayout.setVisibility(View.GONE);
			}
		}
		else
		{
			// With no stored timestamp a download is certain, so the progress overlay is shown.
			progressLayout.setVisibility(View.VISIBLE);
		}
		// GetMeteo is started whatever the cache state: it decides by itself whether to download,
		// and in every case reloads meteoFiles from storage and draws.
		new GetMeteo().startTask();
	}

	/**
	 * True while a playback run is active; set by the plus and minus 24 buttons, cleared by
	 * stopAnim and by a user drag of the seek bar.
	 */
	private boolean isPlaying;
	/**
	 * Steps left in the current playback run, decremented once per step; the run ends at the first
	 * step that finds it below 0.
	 */
	private int nbElementAnim;

	/**
	 * Steps one frame back per second while isPlaying holds and nbElementAnim has not gone below
	 * 0, and stops at index 0. Each step schedules the next on the fragment's handler and first
	 * drops any step still pending there, so only one run goes on. Clearing isPlaying makes a
	 * pending step return at once.
	 */
	public void animMoins()
	{
		if(!isPlaying)
		{
			return;
		}

		if(nbElementAnim < 0)
		{
			stopAnim();
			return;
		}

		int newCurrent = current-1;
		nbElementAnim--;

		if(newCurrent >= 0)
		{
			current = newCurrent;
			// The guard is cleared only around setProgress: otherwise onProgressChanged would
			// handle the move as a drag, clear isPlaying and end the run after one step.
			seekBarListenerEnabled = false;
			seekBar.setProgress(newCurrent);
			seekBarListenerEnabled = true;
			refreshData();

			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					animMoins();
				}
			}, 1000);
		}
		else
		{
			stopAnim();
		}
	}

	/**
	 * Forward counterpart of animMoins, with the same budget, handler use and guard handling. It
	 * ends when the next index would be above the seek bar maximum instead of below 0. Example:
	 * current 11 with maximum 12 steps to 12, then computes 13 and calls stopAnim.
	 */
	public void animPlus()
	{
		if(!isPlaying)
		{
			return;
		}

		if(nbElementAnim < 0)
		{
			stopAnim();
			return;
		}

		int newCurrent = current+1;
		nbElementAnim--;

		// Bounded by the seek bar maximum, so on layer 5 playback never goes past day offset 2.
		if(newCurrent <= seekBar.getMax())
		{
			current = newCurrent;
			seekBarListenerEnabled = false;
			seekBar.setProgress(newCurrent);
			seekBarListenerEnabled = true;
			refreshData();

			handler.removeCallbacksAndMessages(null);
			handler.postDelayed(new Runnable()
			{
				@Override
				public void run()
				{
					animPlus();
				}
			}, 1000);
		}
		else
		{
			stopAnim();
		}
	}


	/**
	 * Redraws the frame at index current for the active layer type by replacing the features of
	 * the existing meteoQuamevik source. It does nothing until the map and its style are ready. In
	 * the meteo layers, current must be a valid index into meteoFiles.
	 */
	public void refreshData()
	{
		if(mapboxMap == null || mapboxMap.getStyle() == null)
		{
			return;
		}
		if(typeLayer == 1)
		{
			// The four meteo branches follow one pattern: take the file at current, show its time
			// in dateTextView, choose the grid by zoom, turn each point into a feature and hand
			// the collection to the existing source. Only the properties differ, and they must
			// keep the names the kept layer reads: image, image2 and cap for wind, image, color
			// and a text property for the others.
			if(meteoFiles != null && meteoFiles.size() > 0)
			{
				List<Feature> features = new ArrayList<Feature>();
				DOMeteoFile meteoFile = meteoFiles.get(current);
				DOAppPreferences preferences = new DOAppPreferences(activity);
				// The time comes from the filename: .json and every underscore are removed, and
				// the first ten characters are read as yyyyMMddHH, that is year, month, day and
				// hour. A name shorter than ten characters after this throws
				// StringIndexOutOfBoundsException; digits that fail to parse only log the
				// ParseException and leave the date label as it was.
				String date = meteoFile.getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					// EEE dd HH'h' prints the short weekday, the day of the month and the hour
					// followed by a literal h, in the locale of the language preference.
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}
				ArrayList<DOMeteo> arrayOfMeteos;

				// Example: at zoom 4.9 the file's getArrayOfMeteosBis points are drawn; at 5.1
				// exactly and above, getArrayOfMeteos.
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteos();
				}

				if(meteoFile != null && arrayOfMeteos != null)
				{
					for(DOMeteo meteo : arrayOfMeteos)
					{
						features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
						Feature feature = features.get(features.size()-1);
						feature.addStringProperty("type_donnee", "meteoQuamevik");
						// cap carries the wind angle; the iconRotate expression of the wind layer
						// reads it to turn each arrow.
						feature.addNumberProperty("cap", meteo.getWindAngle());

						// Wind bands are open below and closed above: 12 gives vent_10_15, exactly
						// 15 still vent_10_15, 16 vent_15_20, and anything above 75 vent_75. A
						// negative intensity matches no branch, so the feature gets neither image
						// nor image2. The wind layer draws image below zoom 9 and image2 from zoom
						// 9.
						if(meteo.getWindIntensity() > 75)
						{
							feature.addStringProperty("image", "vent_75");
							feature.addStringProperty("image2", "vent_75_bis");
						}
						else if((meteo.getWindIntensity() > 60)
								&& (meteo.getWindIntensity() <= 75))
						{
							feature.addStringProperty("image", "vent_60_75");
							feature.addStringProperty("image2", "vent_60_75_bis");
						}
						else if((meteo.getWindIntensity() > 45)
								&& (meteo.getWindIntensity() <= 60))
						{
							feature.addStringProperty("image", "vent_45_60");
							feature.addStringProperty("image2", "vent_45_60_bis");
						}
						else if((meteo.getWindIntensity() > 40)
								&& (meteo.getWindIntensity() <= 45))
						{
							feature.addStringProperty("image", "vent_40_45");
							feature.addStringProperty("image2", "vent_40_45_bis");
						}
						else if((meteo.getWindIntensity() > 35)
								&& (meteo.getWindIntensity() <= 40))
						{
							feature.addStringProperty("image", "vent_35_40");
							feature.addStringProperty("image2", "vent_35_40_bis");
						}
						else if((meteo.getWindIntensity() > 30)
								&& (meteo.getWindIntensity() <= 35))
						{
							feature.addStringProperty("image", "vent_30_35");
							feature.addStringProperty("image2", "vent_30_35_bis");
						}
						else if((meteo.getWindIntensity() > 25)
								&& (meteo.getWindIntensity() <= 30))
						{
							feature.addStringProperty("image", "vent_25_30");
							feature.addStringProperty("image2", "vent_25_30_bis");
						}
						else if((meteo.getWindIntensity() > 20)
								&& (meteo.getWindIntensity() <= 25))
						{
							feature.addStringProperty("image", "vent_20_25");
							feature.addStringProperty("image2", "vent_20_25_bis");
						}
						else if((meteo.getWindIntensity() > 15)
								&& (meteo.getWindIntensity() <= 20))
						{
							feature.addStringProperty("image", "vent_15_20");
							feature.addStringProperty("image2", "vent_15_20_bis");
						}
						else if((meteo.getWindIntensity() > 10)
								&& (meteo.getWindIntensity() <= 15))
						{
							feature.addStringProperty("image", "vent_10_15");
							feature.addStringProperty("image2", "vent_10_15_bis");
						}
						else if((meteo.getWindIntensity() > 5)
								&& (meteo.getWindIntensity() <= 10))
						{
							feature.addStringProperty("image", "vent_5_10");
							feature.addStringProperty("image2", "vent_5_10_bis");
						}
						else if((meteo.getWindIntensity() >= 0)
								&& (meteo.getWindIntensity() <= 5))
						{
							feature.addStringProperty("image", "vent_0_5");
							feature.addStringProperty("image2", "vent_0_5_bis");
						}
					}
				}

				// The source is only looked up, not created: refreshData depends on refreshLayer
				// or showMapElement having added meteoQuamevik, and if it is missing this frame is
				// not drawn.
				GeoJsonSource objectivesSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("meteoQuamevik");
				if (objectivesSource != null)
				{
					objectivesSource.setGeoJson(FeatureCollection.fromFeatures(features));
				}
				// Re-enables onProgressChanged, whose callers clear the guard before a redraw.
				seekBarListenerEnabled = true;
			}
		}
		if(typeLayer == 2)
		{
			if(meteoFiles != null && meteoFiles.size() > 0)
			{
				List<Feature> features = new ArrayList<Feature>();
				DOMeteoFile meteoFile = meteoFiles.get(current);
				DOAppPreferences preferences = new DOAppPreferences(activity);
				String date = meteoFile.getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}

				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteos();
				}

				if(meteoFile != null && arrayOfMeteos != null)
				{
					for(DOMeteo meteo : arrayOfMeteos)
					{
						features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
						Feature feature = features.get(features.size()-1);
						feature.addStringProperty("type_donnee", "meteoQuamevik");
						// The label is the value with a degree sign appended, for example 17
						// becomes 17°, shown by the temperature layer's textField.
						feature.addStringProperty("temperature", meteo.getTemperature() + "°");

						// Temperature bands are closed below and open above: 17 gives etiquette_4
						// (15 to under 20), 35 gives etiquette_8 (35 to under 42), 42 and above
						// etiquette_9, anything below 0 etiquette_0. Every band sets white text.
						if(meteo.getTemperature() < 0)
						{
							feature.addStringProperty("image", "etiquette_0");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 0) && (meteo.getTemperature() < 5))
						{
							feature.addStringProperty("image", "etiquette_1");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 5) && (meteo.getTemperature() < 10))
						{
							feature.addStringProperty("image", "etiquette_2");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 10) && (meteo.getTemperature() < 15))
						{
							feature.addStringProperty("image", "etiquette_3");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 15) && (meteo.getTemperature() < 20))
						{
							feature.addStringProperty("image", "etiquette_4");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 20) && (meteo.getTemperature() < 25))
						{
							feature.addStringProperty("image", "etiquette_5");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 25) && (meteo.getTemperature() < 30))
						{
							feature.addStringProperty("image", "etiquette_6");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 30) && (meteo.getTemperature() < 35))
						{
							feature.addStringProperty("image", "etiquette_7");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 35) && (meteo.getTemperature() < 42))
						{
							feature.addStringProperty("image", "etiquette_8");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if((meteo.getTemperature() >= 42))
						{
							feature.addStringProperty("image", "etiquette_9");
							feature.addStringProperty("color", "#FFFFFF");
						}
					}
				}

				GeoJsonSource objectivesSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("meteoQuamevik");
				if (objectivesSource != null)
				{
					objectivesSource.setGeoJson(FeatureCollection.fromFeatures(features));
				}
				seekBarListenerEnabled = true;
			}
		}
		if(typeLayer == 3)
		{
			if(meteoFiles != null && meteoFiles.size() > 0)
			{
				List<Feature> features = new ArrayList<Feature>();
				DOMeteoFile meteoFile = meteoFiles.get(current);
				DOAppPreferences preferences = new DOAppPreferences(activity);
				String date = meteoFile.getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}

				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteos();
				}

				if(meteoFile != null && arrayOfMeteos != null)
				{
					for(DOMeteo meteo : arrayOfMeteos)
					{
						features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
						Feature feature = features.get(features.size()-1);
						feature.addStringProperty("type_donnee", "meteoQuamevik");
						// The label is the value followed by mm, read by the textField of the
						// precipitation layer.
						feature.addStringProperty("precipitation", meteo.getPrecipitation() + "mm");

						// The else-if chain tests rising upper bounds, so each band runs from the
						// previous bound (exclusive) to its own (inclusive): 0.5 gives pluie_0, 3
						// gives pluie_2, 10 gives pluie_4, 101 gives pluie_12. Bands up to 10 use
						// black text, higher ones white.
						if(meteo.getPrecipitation() < 1)
						{
							feature.addStringProperty("image", "pluie_0");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getPrecipitation() <= 2)
						{
							feature.addStringProperty("image", "pluie_1");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getPrecipitation() <= 4)
						{
							feature.addStringProperty("image", "pluie_2");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getPrecipitation() <= 5)
						{
							feature.addStringProperty("image", "pluie_3");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getPrecipitation() <= 10)
						{
							feature.addStringProperty("image", "pluie_4");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getPrecipitation() <= 20)
						{
							feature.addStringProperty("image", "pluie_5");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getPrecipitation() <= 30)
						{
							feature.addStringProperty("image", "pluie_6");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getPrecipitation() <= 40)
						{
							feature.addStringProperty("image", "pluie_7");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getPrecipitation() <= 45)
						{
							feature.addStringProperty("image", "pluie_8");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getPrecipitation() <= 50)
						{
							feature.addStringProperty("image", "pluie_9");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getPrecipitation() <= 70)
						{
							feature.addStringProperty("image", "pluie_10");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getPrecipitation() <= 100)
						{
							feature.addStringProperty("image", "pluie_11");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else
						{
							feature.addStringProperty("image", "pluie_12");
							feature.addStringProperty("color", "#FFFFFF");
						}
					}
				}

				GeoJsonSource objectivesSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("meteoQuamevik");
				if (objectivesSource != null)
				{
					objectivesSource.setGeoJson(FeatureCollection.fromFeatures(features));
				}
				seekBarListenerEnabled = true;
			}
		}
		if(typeLayer == 4)
		{
			if(meteoFiles != null && meteoFiles.size() > 0)
			{
				List<Feature> features = new ArrayList<Feature>();
				DOMeteoFile meteoFile = meteoFiles.get(current);
				DOAppPreferences preferences = new DOAppPreferences(activity);
				String date = meteoFile.getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}

				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = meteoFile.getArrayOfMeteos();
				}

				if(meteoFile != null && arrayOfMeteos != null)
				{
					for(DOMeteo meteo : arrayOfMeteos)
					{
						features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
						Feature feature = features.get(features.size()-1);
						feature.addStringProperty("type_donnee", "meteoQuamevik");
						feature.addStringProperty("cloud_cover", meteo.getCloudCover() + "%");
						// The same key written later replaces this value, so #dedede only remains
						// when no band matches, which is for cloud cover above 100.
						feature.addStringProperty("color", "#dedede");

						// Cloud cover up to 35 gets black text and above 35 white: 30 gives
						// nuage_3, 70 gives nuage_6, 100 gives nuage_8.
						if(meteo.getCloudCover() <= 5)
						{
							feature.addStringProperty("image", "nuage_0");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getCloudCover() <= 15)
						{
							feature.addStringProperty("image", "nuage_1");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getCloudCover() <= 25)
						{
							feature.addStringProperty("image", "nuage_2");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getCloudCover() <= 35)
						{
							feature.addStringProperty("image", "nuage_3");
							feature.addStringProperty("color", "#000000");
						}
						else if(meteo.getCloudCover() <= 50)
						{
							feature.addStringProperty("image", "nuage_4");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getCloudCover() <= 65)
						{
							feature.addStringProperty("image", "nuage_5");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getCloudCover() <= 80)
						{
							feature.addStringProperty("image", "nuage_6");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getCloudCover() <= 90)
						{
							feature.addStringProperty("image", "nuage_7");
							feature.addStringProperty("color", "#FFFFFF");
						}
						else if(meteo.getCloudCover() <= 100)
						{
							feature.addStringProperty("image", "nuage_8");
							feature.addStringProperty("color", "#FFFFFF");
						}
					}
				}

				GeoJsonSource objectivesSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("meteoQuamevik");
				if (objectivesSource != null)
				{
					objectivesSource.setGeoJson(FeatureCollection.fromFeatures(features));
				}
				seekBarListenerEnabled = true;
			}
		}
		if(typeLayer == 5)
		{
			// Layer 5 ignores meteoFiles; it redraws every spot and labels the day from the first
			// spot's date.
			if(arrayOfAnchorageSpots != null && arrayOfAnchorageSpots.size() > 0)
			{
				DOAnchorageSpot anchorageSpot1 = arrayOfAnchorageSpots.get(0);
				DOAppPreferences preferences = new DOAppPreferences(activity);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					// The first ten characters of the date are read as yyyy-MM-dd; a parse failure
					// is swallowed, the label keeps its old text, and the spots are still redrawn.
					datef = sdf.parse(anchorageSpot1.getDate().substring(0,10));
				}
				catch (ParseException e)
				{

				}

				if(datef != null)
				{
					// The label has no hour, because a step on this layer is a whole day offset.
					sdf = new SimpleDateFormat("EEE dd", new Locale(preferences.language()));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(datef);

					if(current == 0)
					{
						dateTextView.setText(sdf.format(datef));
					}
					else if(current == 1)
					{
						// Days are added as calendar days, so a 23 or 25 hour local day still
						// moves to the next date.
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						Date datefDemain = calendar.getTime();
						dateTextView.setText(sdf.format(datefDemain));
					}
					else if(current == 2)
					{
						calendar.add(Calendar.DAY_OF_MONTH, 2);
						Date datefDemain = calendar.getTime();
						dateTextView.setText(sdf.format(datefDemain));
					}
					dateTextView.setVisibility(View.VISIBLE);
				}
				List<Feature> features = new ArrayList<Feature>();
				for(DOAnchorageSpot anchorageSpot : arrayOfAnchorageSpots)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(anchorageSpot.getLongitude(), anchorageSpot.getLatitude())));
					Feature feature = features.get(features.size()-1);
					feature.addStringProperty("type_donnee", "meteoQuamevik");

					// Day offsets 0, 1 and 2 read note24, note48 and note72. bon maps to
					// spot_anchorage_vert, moyen to spot_anchorage_orange and mauvais to
					// spot_anchorage_rouge; any other note leaves the feature without an image, so
					// that spot has no icon.
					if(current == 0)
					{
						if(anchorageSpot.getNote24().equals("bon"))
						{
							feature.addStringProperty("image", "spot_anchorage_vert");

						}
						else if(anchorageSpot.getNote24().equals("moyen"))
						{
							feature.addStringProperty("image", "spot_anchorage_orange");

						}
						else if(anchorageSpot.getNote24().equals("mauvais"))
						{
							feature.addStringProperty("image", "spot_anchorage_rouge");

						}
					}
					else if(current == 1)
					{
						if(anchorageSpot.getNote48().equals("bon"))
						{
							feature.addStringProperty("image", "spot_anchorage_vert");

						}
						else if(anchorageSpot.getNote48().equals("moyen"))
						{
							feature.addStringProperty("image", "spot_anchorage_orange");

						}
						else if(anchorageSpot.getNote48().equals("mauvais"))
						{
							feature.addStringProperty("image", "spot_anchorage_rouge");

						}
					}
					else if(current == 2)
					{
						if(anchorageSpot.getNote72().equals("bon"))
						{
							feature.addStringProperty("image", "spot_anchorage_vert");

						}
						else if(anchorageSpot.getNote72().equals("moyen"))
						{
							feature.addStringProperty("image", "spot_anchorage_orange");

						}
						else if(anchorageSpot.getNote72().equals("mauvais"))
						{
							feature.addStringProperty("image", "spot_anchorage_rouge");

						}
					}
				}

				GeoJsonSource objectivesSource = (GeoJsonSource) mapboxMap.getStyle().getSourceAs("meteoQuamevik");
				if (objectivesSource != null)
				{
					objectivesSource.setGeoJson(FeatureCollection.fromFeatures(features));
				}
				seekBarListenerEnabled = true;
			}
			// Restores the guard even when there are no spots and nothing was drawn.
			seekBarListenerEnabled = true;
		}
	}

	/**
	 * Removes and re-creates the meteoQuamevik source and layer for typeLayer: 1 wind arrows, 2
	 * temperature, 3 precipitation, 4 cloud cover, 5 anchorage spots. It is called on layer
	 * switches and when the zoom crosses 5.1, since that changes which grid is shown.
	 */
	public void refreshLayer()
	{
		if(mapboxMap == null || mapboxMap.getStyle() == null)
		{
			return;
		}
		if(mapboxMap != null)
		{
			// The layer must be removed before the source, because the map will not remove a
			// source that a layer still uses. Both are added back below under the same id,
			// meteoQuamevik. refreshData and showMapElement rely on that id to find or replace them.
			mapboxMap.getStyle().removeLayer("meteoQuamevik");
			mapboxMap.getStyle().removeSource("meteoQuamevik");
		}

		// Unlike refreshData, the branches for types 1 to 4 always add a new source and layer,
		// empty when meteoFiles is null or empty, so a later refreshData call finds the source to
		// fill.
		if(typeLayer == 1)
		{
			List<Feature> features = new ArrayList<Feature>();
			DOAppPreferences preferences = new DOAppPreferences(activity);
			if(this.meteoFiles != null && this.meteoFiles.size() > 0)
			{
				// Same filename time rule and label format as in refreshData.
				String date = this.meteoFiles.get(current).getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}
				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteos();
				}

				// key numbers the points in grid order and is stored as the string id_meteo: 0 for
				// the first point, 1 for the next.
				int key = 0;

				for(DOMeteo meteo : arrayOfMeteos)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
					Feature feature = features.get(features.size()-1);
					feature.addStringProperty("type_donnee", "meteoQuamevik");
					feature.addStringProperty("id_meteo", ""+key);
					feature.addNumberProperty("cap", meteo.getWindAngle());

					if(meteo.getWindIntensity() > 75)
					{
						feature.addStringProperty("image", "vent_75");
						feature.addStringProperty("image2", "vent_75_bis");
					}
					else if((meteo.getWindIntensity() > 60)
							&& (meteo.getWindIntensity() <= 75))
					{
						feature.addStringProperty("image", "vent_60_75");
						feature.addStringProperty("image2", "vent_60_75_bis");
					}
					else if((meteo.getWindIntensity() > 45)
							&& (meteo.getWindIntensity() <= 60))
					{
						feature.addStringProperty("image", "vent_45_60");
						feature.addStringProperty("image2", "vent_45_60_bis");
					}
					else if((meteo.getWindIntensity() > 40)
							&& (meteo.getWindIntensity() <= 45))
					{
						feature.addStringProperty("image", "vent_40_45");
						feature.addStringProperty("image2", "vent_40_45_bis");
					}
					else if((meteo.getWindIntensity() > 35)
							&& (meteo.getWindIntensity() <= 40))
					{
						feature.addStringProperty("image", "vent_35_40");
						feature.addStringProperty("image2", "vent_35_40_bis");
					}
					else if((meteo.getWindIntensity() > 30)
							&& (meteo.getWindIntensity() <= 35))
					{
						feature.addStringProperty("image", "vent_30_35");
						feature.addStringProperty("image2", "vent_30_35_bis");
					}
					else if((meteo.getWindIntensity() > 25)
							&& (meteo.getWindIntensity() <= 30))
					{
						feature.addStringProperty("image", "vent_25_30");
						feature.addStringProperty("image2", "vent_25_30_bis");
					}
					else if((meteo.getWindIntensity() > 20)
							&& (meteo.getWindIntensity() <= 25))
					{
						feature.addStringProperty("image", "vent_20_25");
						feature.addStringProperty("image2", "vent_20_25_bis");
					}
					else if((meteo.getWindIntensity() > 15)
							&& (meteo.getWindIntensity() <= 20))
					{
						feature.addStringProperty("image", "vent_15_20");
						feature.addStringProperty("image2", "vent_15_20_bis");
					}
					else if((meteo.getWindIntensity() > 10)
							&& (meteo.getWindIntensity() <= 15))
					{
						feature.addStringProperty("image", "vent_10_15");
						feature.addStringProperty("image2", "vent_10_15_bis");
					}
					else if((meteo.getWindIntensity() > 5)
							&& (meteo.getWindIntensity() <= 10))
					{
						feature.addStringProperty("image", "vent_5_10");
						feature.addStringProperty("image2", "vent_5_10_bis");
					}
					else if((meteo.getWindIntensity() >= 0)
							&& (meteo.getWindIntensity() <= 5))
					{
						feature.addStringProperty("image", "vent_0_5");
						feature.addStringProperty("image2", "vent_0_5_bis");
					}

					key++;
				}
			}

			// Every rebuilt source uses the same options: no clustering, with vector tiles created
			// for zoom levels 3 to 7.
			GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
					.withCluster(false)
					.withMinZoom(3)
					.withMaxZoom(7);
			mapboxMap.getStyle().addSource(new GeoJsonSource("meteoQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));

			// The icon follows a zoom step, image below zoom 9 and image2 from 9 up; the arrow is
			// rotated by cap, and overlap is allowed so each grid point is drawn even when icons
			// collide.
			SymbolLayer unclustered = new SymbolLayer("meteoQuamevik", "meteoQuamevik")
					.withProperties(
							PropertyFactory.iconImage(
									Expression.step(
											Expression.zoom(),
											Expression.toString(Expression.get("image")),
											Expression.stop(9, Expression.toString(Expression.get("image2")))
									)
							),
							PropertyFactory.iconAllowOverlap(true),
							PropertyFactory.iconSize(1f),
							PropertyFactory.iconRotate(Expression.toNumber(Expression.get("cap"))),
							PropertyFactory.iconOffset(new Float[]{0f, 0f})
					)
					;

			// With clustering off no feature carries point_count; to-number turns the missing
			// value into 0, so this filter lets every feature through.
			unclustered.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
			mapboxMap.getStyle().addLayer(unclustered);
		}
		if(typeLayer == 2)
		{
			List<Feature> features = new ArrayList<Feature>();
			DOAppPreferences preferences = new DOAppPreferences(activity);
			if(this.meteoFiles != null && this.meteoFiles.size() > 0)
			{
				String date = this.meteoFiles.get(current).getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}

				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteos();
				}

				int key = 0;

				for(DOMeteo meteo : arrayOfMeteos)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
					Feature feature = features.get(features.size()-1);

					feature.addStringProperty("type_donnee", "meteoQuamevik");
					if(meteo.getTemperature() < 0)
					{
						feature.addStringProperty("image", "etiquette_0");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 0) && (meteo.getTemperature() < 5))
					{
						feature.addStringProperty("image", "etiquette_1");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 5) && (meteo.getTemperature() < 10))
					{
						feature.addStringProperty("image", "etiquette_2");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 10) && (meteo.getTemperature() < 15))
					{
						feature.addStringProperty("image", "etiquette_3");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 15) && (meteo.getTemperature() < 20))
					{
						feature.addStringProperty("image", "etiquette_4");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 20) && (meteo.getTemperature() < 25))
					{
						feature.addStringProperty("image", "etiquette_5");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 25) && (meteo.getTemperature() < 30))
					{
						feature.addStringProperty("image", "etiquette_6");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 30) && (meteo.getTemperature() < 35))
					{
						feature.addStringProperty("image", "etiquette_7");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 35) && (meteo.getTemperature() < 42))
					{
						feature.addStringProperty("image", "etiquette_8");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if((meteo.getTemperature() >= 42))
					{
						feature.addStringProperty("image", "etiquette_9");
						feature.addStringProperty("color", "#FFFFFF");
					}


					feature.addStringProperty("id_meteo", ""+key);
					feature.addStringProperty("temperature", meteo.getTemperature() + "°");
					key++;
				}
			}

			GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
					.withCluster(false)
					.withMinZoom(3)
					.withMaxZoom(7);
			mapboxMap.getStyle().addSource(new GeoJsonSource("meteoQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));

			// The temperature layer draws the etiquette image with the temperature text over it at
			// size 12, coloured from each feature's color property.
			SymbolLayer unclustered = new SymbolLayer("meteoQuamevik", "meteoQuamevik")
					.withProperties(
							PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
							PropertyFactory.iconAllowOverlap(true),
							PropertyFactory.iconSize(1f),
							PropertyFactory.textField(Expression.toString(Expression.get("temperature"))),
							PropertyFactory.textSize(12f),
							PropertyFactory.textColor(Expression.toColor(Expression.get("color")))
					);

			unclustered.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
			mapboxMap.getStyle().addLayer(unclustered);
		}
		if(typeLayer == 3)
		{
			List<Feature> features = new ArrayList<Feature>();
			DOAppPreferences preferences = new DOAppPreferences(activity);
			if(this.meteoFiles != null && this.meteoFiles.size() > 0)
			{
				String date = this.meteoFiles.get(current).getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}

				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteos();
				}

				int key = 0;

				for(DOMeteo meteo : arrayOfMeteos)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
					Feature feature = features.get(features.size()-1);

					feature.addStringProperty("type_donnee", "meteoQuamevik");
					feature.addStringProperty("id_meteo", ""+key);
					feature.addStringProperty("precipitation", meteo.getPrecipitation() + "mm");
					feature.addStringProperty("color", "#0500ff");

					if(meteo.getPrecipitation() < 1)
					{
						feature.addStringProperty("image", "pluie_0");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getPrecipitation() <= 2)
					{
						feature.addStringProperty("image", "pluie_1");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getPrecipitation() <= 4)
					{
						feature.addStringProperty("image", "pluie_2");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getPrecipitation() <= 5)
					{
						feature.addStringProperty("image", "pluie_3");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getPrecipitation() <= 10)
					{
						feature.addStringProperty("image", "pluie_4");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getPrecipitation() <= 20)
					{
						feature.addStringProperty("image", "pluie_5");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getPrecipitation() <= 30)
					{
						feature.addStringProperty("image", "pluie_6");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getPrecipitation() <= 40)
					{
						feature.addStringProperty("image", "pluie_7");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getPrecipitation() <= 45)
					{
						feature.addStringProperty("image", "pluie_8");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getPrecipitation() <= 50)
					{
						feature.addStringProperty("image", "pluie_9");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getPrecipitation() <= 70)
					{
						feature.addStringProperty("image", "pluie_10");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getPrecipitation() <= 100)
					{
						feature.addStringProperty("image", "pluie_11");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else
					{
						feature.addStringProperty("image", "pluie_12");
						feature.addStringProperty("color", "#FFFFFF");
					}
					key++;
				}
			}

			GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
					.withCluster(false)
					.withMinZoom(3)
					.withMaxZoom(7);
			mapboxMap.getStyle().addSource(new GeoJsonSource("meteoQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));

			// The precipitation layer uses the smaller text size 10 for its labels.
			SymbolLayer unclustered = new SymbolLayer("meteoQuamevik", "meteoQuamevik")
					.withProperties(
							PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
							PropertyFactory.iconAllowOverlap(true),
							PropertyFactory.iconSize(1f),
							PropertyFactory.textSize(10f),
							PropertyFactory.textColor(Expression.toColor(Expression.get("color"))),
							PropertyFactory.textField(Expression.toString(Expression.get("precipitation")))
					);

			unclustered.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
			mapboxMap.getStyle().addLayer(unclustered);
		}
		if(typeLayer == 4)
		{
			List<Feature> features = new ArrayList<Feature>();
			DOAppPreferences preferences = new DOAppPreferences(activity);
			if(this.meteoFiles != null && this.meteoFiles.size() > 0)
			{
				String date = this.meteoFiles.get(current).getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}

				ArrayList<DOMeteo> arrayOfMeteos;
				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteos();
				}

				int key = 0;

				for(DOMeteo meteo : arrayOfMeteos)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
					Feature feature = features.get(features.size()-1);

					feature.addStringProperty("type_donnee", "meteoQuamevik");
					feature.addStringProperty("id_meteo", ""+key);
					feature.addStringProperty("cloud_cover", meteo.getCloudCover() + "%");

					if(meteo.getCloudCover() <= 5)
					{
						feature.addStringProperty("image", "nuage_0");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getCloudCover() <= 15)
					{
						feature.addStringProperty("image", "nuage_1");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getCloudCover() <= 25)
					{
						feature.addStringProperty("image", "nuage_2");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getCloudCover() <= 35)
					{
						feature.addStringProperty("image", "nuage_3");
						feature.addStringProperty("color", "#000000");
					}
					else if(meteo.getCloudCover() <= 50)
					{
						feature.addStringProperty("image", "nuage_4");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getCloudCover() <= 65)
					{
						feature.addStringProperty("image", "nuage_5");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getCloudCover() <= 80)
					{
						feature.addStringProperty("image", "nuage_6");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getCloudCover() <= 90)
					{
						feature.addStringProperty("image", "nuage_7");
						feature.addStringProperty("color", "#FFFFFF");
					}
					else if(meteo.getCloudCover() <= 100)
					{
						feature.addStringProperty("image", "nuage_8");
						feature.addStringProperty("color", "#FFFFFF");
					}

					key++;
				}
			}

			GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
					.withCluster(false)
					.withMinZoom(3)
					.withMaxZoom(7);
			mapboxMap.getStyle().addSource(new GeoJsonSource("meteoQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));

			// The cloud cover layer shows the percentage over the nuage image at size 12, coloured
			// from the color property.
			SymbolLayer unclustered = new SymbolLayer("meteoQuamevik", "meteoQuamevik")
					.withProperties(
							PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
							PropertyFactory.iconAllowOverlap(true),
							PropertyFactory.iconSize(1f),
							PropertyFactory.textField(Expression.toString(Expression.get("cloud_cover"))),
							PropertyFactory.textSize(12f),
							PropertyFactory.textColor(Expression.toColor(Expression.get("color")))
					);

			unclustered.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
			mapboxMap.getStyle().addLayer(unclustered);

		}
		if(typeLayer == 5)
		{
			// For layer 5 the source and layer are re-created only when there are spots; with
			// none, meteoQuamevik stays removed and refreshData finds no source to fill.
			if(arrayOfAnchorageSpots != null && arrayOfAnchorageSpots.size() > 0)
			{
				DOAnchorageSpot anchorageSpot1 = arrayOfAnchorageSpots.get(0);
				DOAppPreferences preferences = new DOAppPreferences(activity);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(anchorageSpot1.getDate().substring(0,10));
				}
				catch (ParseException e)
				{

				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd", new Locale(preferences.language()));
					Calendar calendar = Calendar.getInstance();
					calendar.setTime(datef);

					if(current == 0)
					{
						dateTextView.setText(sdf.format(datef));
					}
					else if(current == 1)
					{
						calendar.add(Calendar.DAY_OF_MONTH, 1);
						Date datefDemain = calendar.getTime();
						dateTextView.setText(sdf.format(datefDemain));
					}
					else if(current == 2)
					{
						calendar.add(Calendar.DAY_OF_MONTH, 2);
						Date datefDemain = calendar.getTime();
						dateTextView.setText(sdf.format(datefDemain));
					}
					dateTextView.setVisibility(View.VISIBLE);
				}
				List<Feature> features = new ArrayList<Feature>();
				for(DOAnchorageSpot anchorageSpot : arrayOfAnchorageSpots)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(anchorageSpot.getLongitude(), anchorageSpot.getLatitude())));
					Feature feature = features.get(features.size()-1);

					feature.addStringProperty("type_donnee", "meteoQuamevik");

					// The rebuilt layer colours by the note matching current, as refreshData
					// does: note24, note48 or note72.
					String note = anchorageSpot.getNote24();
					if(current == 1)
					{
						note = anchorageSpot.getNote48();
					}
					else if(current == 2)
					{
						note = anchorageSpot.getNote72();
					}
					if(note.equals("bon"))
					{
						feature.addStringProperty("image", "spot_anchorage_vert");

					}
					else if(note.equals("moyen"))
					{
						feature.addStringProperty("image", "spot_anchorage_orange");

					}
					else if(note.equals("mauvais"))
					{
						feature.addStringProperty("image", "spot_anchorage_rouge");

					}
				}

				GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
						.withCluster(false)
						.withMinZoom(3)
						.withMaxZoom(7);
				mapboxMap.getStyle().addSource(new GeoJsonSource("meteoQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));

				// Spot icons are drawn at 0.8 of their size and without text.
				SymbolLayer unclustered = new SymbolLayer("meteoQuamevik", "meteoQuamevik")
						.withProperties(
								PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
								PropertyFactory.iconAllowOverlap(true),
								PropertyFactory.iconSize(0.8f)
						);

				unclustered.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
				mapboxMap.getStyle().addLayer(unclustered);

				seekBarListenerEnabled = true;
			}
		}
	}

	/**
	 * Loads the forecast: downloads the file list and each file when needed, stores them through
	 * DOMeteoDAO, reloads meteoFiles and reports progress to the overlay. onPostExecute then sets
	 * the seek bar range and draws through loadFile, or shows an error dialog when nothing is
	 * stored.
	 */
	public class GetMeteo extends DOAsyncTask {

		/**
		 * Listing response; its results array holds the forecast filenames, each read as a String
		 * below.
		 */
		public DOResultFlux resultFlux;
		/**
		 * currentProgress counts finished steps and nbElementTotal the expected ones: the number
		 * of files plus 3, for the listing, the save and the final reload. Example with 10 files:
		 * 1 after the listing, 11 after the files, 12 after saving, 13 after reloading, which is
		 * 100%.
		 */
		private int currentProgress;
		private int nbElementTotal;

		@Override
		protected Void doInBackground(Void... arg0) {

			currentProgress = 0;

			DOAppPreferences appPreferences = new DOAppPreferences(activity);
			String dateMeteo = appPreferences.getVariable("meteo_timestamp");
			// The download below and the one in the else branch do the same work; this one runs
			// when the stored timestamp is more than 10800 seconds old, the other when there is no
			// timestamp.
			if(dateMeteo!=null)
			{
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale(appPreferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(dateMeteo);
				}
				catch (ParseException e)
				{

				}

				// Same limit as in initViews, so the progress overlay is visible exactly when a
				// download runs. Within the limit nothing is fetched and nbElementTotal stays 0,
				// so progress reads 0%.
				if(DOUtils.getSecondsBetween(datef, new Date()) <= 10800)
				{
				}
				else
				{
					resultFlux = DOCompteWebServices.getMeteo(activity);
					if (resultFlux != null && resultFlux.getResultsArray() != null) {

						// The new timestamp is saved and the stored forecast deleted as soon as
						// the list arrives, before any file is fetched.
						appPreferences.saveVariable("meteo_timestamp", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale(appPreferences.language())).format(new Date()));
						DOMeteoDAO.deleteMeteo(activity);

						ArrayList<String> filenames = new ArrayList<>();
						ArrayList<String> contents = new ArrayList<>();

						currentProgress++;
						nbElementTotal = resultFlux.getResultsArray().length() + 3;
						publishProgress();

						for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
							String filename = null;

							try {
								// A name that cannot be read from the array is logged and skipped,
								// but it still counts as one progress step.
								filename = (String) resultFlux.getResultsArray().get(i);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (filename != null) {

								String url = DOWebServicesConstantes.kUrlMeteo + filename;
								System.out.println("LOGTRACE CONNEXION METEO 1");
								// This local resultFlux shadows the field, so the field keeps the
								// listing whose length bounds the loop.
								DOResultFlux resultFlux = DOCompteWebServices.getMeteoDetail(activity, url);
								System.out.println("LOGTRACE CONNEXION METEO 2");
								// Only files whose detail request returns data are kept; filenames
								// and contents are added in pairs, so they stay aligned by index
								// for saveDetail.
								if (resultFlux != null && resultFlux.getResultsArray() != null) {
									filenames.add(filename);
									contents.add(resultFlux.getResultsArray().toString());
								}
								System.out.println("LOGTRACE CONNEXION METEO 3");
							}
							currentProgress++;
							publishProgress();
							System.out.println("LOGTRACE CONNEXION METEO 4");
						}
						// saveDetail receives only the kept files; getMeteoFiles then decides the
						// frame order that current and the seek bar follow.
						DOMeteoDAO.saveDetail(activity, contents, filenames);
						currentProgress++;
						publishProgress();
					}
				}
			}
			else
			{
				// First run without a timestamp: the same download steps as above.
				resultFlux = DOCompteWebServices.getMeteo(activity);
				if (resultFlux != null && resultFlux.getResultsArray() != null) {

					appPreferences.saveVariable("meteo_timestamp", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", new Locale(appPreferences.language())).format(new Date()));
					DOMeteoDAO.deleteMeteo(activity);

					ArrayList<String> filenames = new ArrayList<>();
					ArrayList<String> contents = new ArrayList<>();

					currentProgress++;
					nbElementTotal = resultFlux.getResultsArray().length() + 3;
					publishProgress();

					for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
						String filename = null;

						try {
							filename = (String) resultFlux.getResultsArray().get(i);
						} catch (JSONException e) {
							e.printStackTrace();
						}
						if (filename != null) {

							String url = DOWebServicesConstantes.kUrlMeteo + filename;
							System.out.println("LOGTRACE CONNEXION METEO 1");
							DOResultFlux resultFlux = DOCompteWebServices.getMeteoDetail(activity, url);
							System.out.println("LOGTRACE CONNEXION METEO 2");
							if (resultFlux != null && resultFlux.getResultsArray() != null) {
								filenames.add(filename);
								contents.add(resultFlux.getResultsArray().toString());
							}
							System.out.println("LOGTRACE CONNEXION METEO 3");
						}
						currentProgress++;
						publishProgress();
						System.out.println("LOGTRACE CONNEXION METEO 4");
					}
					DOMeteoDAO.saveDetail(activity, contents, filenames);
					currentProgress++;
					publishProgress();
				}
			}

			// Runs in the fresh-cache case as well as after a download, so meteoFiles always
			// reflects what storage holds when the task ends.
			meteoFiles = DOMeteoDAO.getMeteoFiles(activity);
			currentProgress++;
			publishProgress();

			return null;
		}

		@Override
		protected void onProgressUpdate(Void... values) {

			// nbElementTotal is 0 until a listing arrives and stays 0 when nothing is downloaded;
			// this check avoids dividing by zero.
			if(nbElementTotal > 0)
			{
				// Integer division truncates: 5 finished steps of 13 give 500 / 13 = 38%.
				progressTextView.setText((int)((currentProgress * 100)/nbElementTotal) + "%");
				progressBar.setProgress((int)((currentProgress * 100)/nbElementTotal));
			}
			else
			{
				progressTextView.setText("0%");
				progressBar.setProgress(0);
			}
		}

		@Override
		protected void onPostExecute(Void result) {

			// The overlay is hidden whether or not files were found.
			progressLayout.setVisibility(View.GONE);

			if (meteoFiles != null && meteoFiles.size() > 0)
			{
				// Positions 0 to size minus 1 now match meteoFiles indexes for the meteo layers.
				seekBar.setMax(meteoFiles.size()-1);
				loadFile();
			}
			else
			{
				// With no stored files the user only gets this dialog, and OK leaves the screen
				// through activity.back(true).
				new AlertDialog.Builder(activity)
						.setMessage(getString(R.string.error_message))
						.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								activity.back(true);
							}
						})
						.show();
			}
		}
	}

	/**
	 * Parses each file's two JSON arrays into DOMeteo lists, getContent into setArrayOfMeteos and
	 * getContentBis into setArrayOfMeteosBis, then draws with showMapElement. An entry whose
	 * retrieval throws JSONException is logged and skipped, so a list can be shorter than its
	 * array.
	 */
	public void loadFile()
	{
		if (meteoFiles != null && meteoFiles.size() > 0)
		{
			for (DOMeteoFile meteoFile : meteoFiles)
			{
				ArrayList<DOMeteo> arrayOfMeteos = new ArrayList<DOMeteo>();
				for(int i = 0 ; i < meteoFile.getContent().length(); i++)
				{
					JSONObject meteoJSON = null;

					try
					{
						meteoJSON = (JSONObject) meteoFile.getContent().get(i);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (meteoJSON != null)
					{
						DOMeteo meteo = new DOMeteo(meteoJSON, activity);
						arrayOfMeteos.add(meteo);
					}
				}
				// This list is drawn at zoom 5.1 and above; the Bis list built next is drawn below
				// 5.1.
				meteoFile.setArrayOfMeteos(arrayOfMeteos);

				arrayOfMeteos = new ArrayList<DOMeteo>();
				for(int i = 0 ; i < meteoFile.getContentBis().length(); i++)
				{
					JSONObject meteoJSON = null;

					try
					{
						meteoJSON = (JSONObject) meteoFile.getContentBis().get(i);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}

					if (meteoJSON != null)
					{
						DOMeteo meteo = new DOMeteo(meteoJSON, activity);
						arrayOfMeteos.add(meteo);
					}
				}
				meteoFile.setArrayOfMeteosBis(arrayOfMeteos);
			}
		}
		showMapElement();
	}

	/**
	 * Builds the wind layer for current, the same as refreshLayer does for typeLayer 1, whatever
	 * typeLayer holds; loadFile calls it once the grids are parsed. It does nothing until both the
	 * map and its style are ready.
	 */
	public void showMapElement() {
		if(mapboxMap != null && mapboxMap.getStyle() != null)
		{
			// Layer before source, as in refreshLayer; both come back under the id meteoQuamevik
			// that refreshData looks up.
			mapboxMap.getStyle().removeLayer("meteoQuamevik");
			mapboxMap.getStyle().removeSource("meteoQuamevik");

			List<Feature> features = new ArrayList<Feature>();
			DOAppPreferences preferences = new DOAppPreferences(activity);
			if(this.meteoFiles != null && this.meteoFiles.size() > 0)
			{
				String date = this.meteoFiles.get(current).getFilename().replace(".json","").replace("_","").substring(0,10);
				SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH", new Locale(preferences.language()));
				Date datef = null;
				try
				{
					datef = sdf.parse(date);
				}
				catch (ParseException e)
				{
					e.printStackTrace();
				}

				if(datef != null)
				{
					sdf = new SimpleDateFormat("EEE dd HH'h'", new Locale(preferences.language()));
					dateTextView.setText(sdf.format(datef));
					dateTextView.setVisibility(View.VISIBLE);
				}
				ArrayList<DOMeteo> arrayOfMeteos;

				if(mapboxMap.getCameraPosition().zoom < 5.1)
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteosBis();
				}
				else
				{
					arrayOfMeteos = this.meteoFiles.get(current).getArrayOfMeteos();
				}

				int key = 0;

				// Same grid choice and wind bands as refreshData, plus the id_meteo counter used
				// in refreshLayer.
				for(DOMeteo meteo : arrayOfMeteos)
				{
					features.add(Feature.fromGeometry(Point.fromLngLat(meteo.getLongitude(), meteo.getLatitude())));
					Feature feature = features.get(features.size()-1);
					feature.addStringProperty("type_donnee", "meteoQuamevik");
					feature.addStringProperty("id_meteo", ""+key);
					feature.addNumberProperty("cap", meteo.getWindAngle());

					if(meteo.getWindIntensity() > 75)
					{
						feature.addStringProperty("image", "vent_75");
						feature.addStringProperty("image2", "vent_75_bis");
					}
					else if((meteo.getWindIntensity() > 60)
							&& (meteo.getWindIntensity() <= 75))
					{
						feature.addStringProperty("image", "vent_60_75");
						feature.addStringProperty("image2", "vent_60_75_bis");
					}
					else if((meteo.getWindIntensity() > 45)
							&& (meteo.getWindIntensity() <= 60))
					{
						feature.addStringProperty("image", "vent_45_60");
						feature.addStringProperty("image2", "vent_45_60_bis");
					}
					else if((meteo.getWindIntensity() > 40)
							&& (meteo.getWindIntensity() <= 45))
					{
						feature.addStringProperty("image", "vent_40_45");
						feature.addStringProperty("image2", "vent_40_45_bis");
					}
					else if((meteo.getWindIntensity() > 35)
							&& (meteo.getWindIntensity() <= 40))
					{
						feature.addStringProperty("image", "vent_35_40");
						feature.addStringProperty("image2", "vent_35_40_bis");
					}
					else if((meteo.getWindIntensity() > 30)
							&& (meteo.getWindIntensity() <= 35))
					{
						feature.addStringProperty("image", "vent_30_35");
						feature.addStringProperty("image2", "vent_30_35_bis");
					}
					else if((meteo.getWindIntensity() > 25)
							&& (meteo.getWindIntensity() <= 30))
					{
						feature.addStringProperty("image", "vent_25_30");
						feature.addStringProperty("image2", "vent_25_30_bis");
					}
					else if((meteo.getWindIntensity() > 20)
							&& (meteo.getWindIntensity() <= 25))
					{
						feature.addStringProperty("image", "vent_20_25");
						feature.addStringProperty("image2", "vent_20_25_bis");
					}
					else if((meteo.getWindIntensity() > 15)
							&& (meteo.getWindIntensity() <= 20))
					{
						feature.addStringProperty("image", "vent_15_20");
						feature.addStringProperty("image2", "vent_15_20_bis");
					}
					else if((meteo.getWindIntensity() > 10)
							&& (meteo.getWindIntensity() <= 15))
					{
						feature.addStringProperty("image", "vent_10_15");
						feature.addStringProperty("image2", "vent_10_15_bis");
					}
					else if((meteo.getWindIntensity() > 5)
							&& (meteo.getWindIntensity() <= 10))
					{
						feature.addStringProperty("image", "vent_5_10");
						feature.addStringProperty("image2", "vent_5_10_bis");
					}
					else if((meteo.getWindIntensity() >= 0)
							&& (meteo.getWindIntensity() <= 5))
					{
						feature.addStringProperty("image", "vent_0_5");
						feature.addStringProperty("image2", "vent_0_5_bis");
					}

					key++;
				}
			}

			GeoJsonOptions geoJsonOptions = new GeoJsonOptions()
					.withCluster(false)
					.withMinZoom(3)
					.withMaxZoom(7);
			mapboxMap.getStyle().addSource(new GeoJsonSource("meteoQuamevik", FeatureCollection.fromFeatures(features), geoJsonOptions));

			SymbolLayer unclustered = new SymbolLayer("meteoQuamevik", "meteoQuamevik")
					.withProperties(
							PropertyFactory.iconImage(
									Expression.step(
											Expression.zoom(),
											Expression.toString(Expression.get("image")),
											Expression.stop(9, Expression.toString(Expression.get("image2")))
									)
							),
							PropertyFactory.iconAllowOverlap(true),
							PropertyFactory.iconSize(1f),
							PropertyFactory.iconRotate(Expression.toNumber(Expression.get("cap"))),
							PropertyFactory.iconOffset(new Float[]{0f, 0f})
					)
					;

			unclustered.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")), Expression.literal(0)));
			mapboxMap.getStyle().addLayer(unclustered);
		}
	}


	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// Each lifecycle callback from here on is forwarded to mapView, which needs them to start,
		// resume, pause, stop and release its map rendering in step with the fragment.
		mapView.onStart();

	}

	@Override
	public void onResume()
	{
		super.onResume();
		mapView.onResume();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		mapView.onPause();
	}

	@Override
	public void onStop()
	{
		super.onStop();
		mapView.onStop();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// mapView is null if state is saved before onActivityCreated has assigned it.
		if(mapView != null)
		{
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView()
	{
		// The map is destroyed with the fragment's view, before super.onDestroyView, while the
		// view still exists.
		mapView.onDestroy();
		super.onDestroyView();
	}

	/**
	 * Ends a playback run when its budget or a bound is reached, or when the seek bar is dragged;
	 * current is not reset, so the last frame shown stays on screen.
	 */
	public void stopAnim()
	{
		isPlaying = false;
	}
}
