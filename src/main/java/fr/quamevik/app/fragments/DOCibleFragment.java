/*
 * Lets the user pick a position on a map by panning it under a fixed crosshair image, then passes
 * that position back to the fragment held in postCommunauteFragment. Once the map is ready, it
 * sets zoom limits, listens for moves and loads a style from a URL. When the style is loaded, it
 * sets the visibility of the satellite layer and the overlay layers from DOAppPreferences and
 * wires the buttons. While the map moves, the coordinates under the crosshair are shown in
 * distanceTotaleTextView, using the format chosen in preferences. The caller sets positionSpot and
 * postCommunauteFragment before use, and each lifecycle callback is forwarded to the MapView.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mapbox.android.gestures.MoveGestureDetector;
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

public class DOCibleFragment extends Fragment {
	private MapView mapView;
	private DOMainActivity activity;
    private LayoutInflater mInflater;
    public DOMapBoxFragment mapBoxFragment;
    /**
     * Set by the caller before the map is ready; when it is non-null, the camera opens on it
     * instead of the device location.
     */
    public LatLng positionSpot;
	/**
	 * Screen pixel under the crosshair, used for every pixel-to-LatLng conversion. It stays null
	 * until the crosshair view has been laid out, and the readers return early while it is null.
	 */
	private PointF centerPoint;
	private ImageView centerMesurerImageView;
	private MapboxMap mapboxMap;
	/**
	 * Receives the chosen LatLng through loadPosition when the user validates. It must be set
	 * before that button is tapped.
	 */
	public DOPostCommunauteFragment postCommunauteFragment;
	private TextView distanceTotaleTextView;
	/**
	 * Runs the delayed first readout of the coordinates. Its pending callbacks are cleared in
	 * onDestroyView.
	 */
	private Handler handler;

	@Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DOMainActivity; any other host makes this cast throw a
        // ClassCastException.
        activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_cible, null);  
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mInflater = LayoutInflater.from(activity);
        // Runs here rather than in onCreateView because it relies on getView() returning the
        // inflated layout.
        initViews(savedInstanceState);
    }

	private void initViews(Bundle savedInstanceState) {
		distanceTotaleTextView = (TextView) getView().findViewById(R.id.distanceTotaleTextView);
		distanceTotaleTextView.setTypeface(DOFonts.getBarlowRegular(activity));

		mapView = (MapView) getView().findViewById(R.id.mapView);
		// The MapView must receive onCreate before its other lifecycle calls. The map itself
		// arrives later, in onMapReady.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback() {

			@Override
			public void onMapReady(MapboxMap mapboxMap) {
				DOCibleFragment.this.mapboxMap = mapboxMap;
				DOCibleFragment.this.mapboxMap.getUiSettings().setRotateGesturesEnabled(false);
				
				// The zoom ceiling depends on connectivity when the map becomes ready: 21 when
				// online and 19 when offline. It is not checked again later.
				if(DOUtils.isOnline(activity)) {
					DOCibleFragment.this.mapboxMap.setMaxZoomPreference(21);
				} else {
					mapboxMap.setMaxZoomPreference(19);
				}
				// This instance is captured by the delayed runnable below.
				final DOAppPreferences preferences = new DOAppPreferences(activity);
				mapboxMap.addOnMoveListener(new MapboxMap.OnMoveListener() {

					@Override
					public void onMoveBegin(MoveGestureDetector detector) {

					}
					
					@Override
					public void onMove(MoveGestureDetector detector) {
						// Preferences are read again on each move event, so a change of units
						// shows up on the next move.
						DOAppPreferences preferences = new DOAppPreferences(activity);
						// The target point is only known once the marker view has been laid out
						if(centerPoint == null) {
							return;
						}
						LatLng centerLatLng = DOCibleFragment.this.mapboxMap.getProjection().fromScreenLocation(centerPoint);
						
						// "1" selects the DD formatters, "2" the DMD formatters and "3" the DMS
						// formatters. Any other value leaves the text as it was.
						if(preferences.getVariable("unites_coordonnees").equals("1")) {
							distanceTotaleTextView.setText(DOUtils.getDDLatitude(centerLatLng.getLatitude()) + " | " + DOUtils.getDDLongitude(centerLatLng.getLongitude()));
						} else if(preferences.getVariable("unites_coordonnees").equals("2")) {
							distanceTotaleTextView.setText(DOUtils.getDMDLatitude(centerLatLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(centerLatLng.getLongitude()));
						} else if(preferences.getVariable("unites_coordonnees").equals("3")) {
							distanceTotaleTextView.setText(DOUtils.getDMSLatitude(centerLatLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(centerLatLng.getLongitude()));
						}
					}

					@Override
					public void onMoveEnd(MoveGestureDetector detector) {
						
					}
				});
				String url = "mapbox://styles/example-user/style-id-placeholder?fresh=true";
				// The style loads asynchronously. The layer setup and all button wiring happen
				// only inside this callback.
				mapboxMap.setStyle(new Style.Builder().fromUrl(url), new Style.OnStyleLoaded() {
			        @Override
			        public void onStyleLoaded(Style style) {
						// The style may not contain this layer, hence the null check before it is
						// used.
						Layer satellite = style.getLayer("quamevik-satellite");

						// Registers four icons under these names so the style's symbol layers can
						// refer to them. The false flag marks them as non-SDF images.
						style.addImage("position_user", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user)), false);
						style.addImage("position_user_orange", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_orange)), false);
						style.addImage("position_user_rouge", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_rouge)), false);
						style.addImage("position_user_vert", BitmapUtils.getBitmapFromDrawable(getResources().getDrawable(R.drawable.position_user_vert)), false);

						DOAppPreferences preferences = new DOAppPreferences(activity);

						if(satellite != null) {
							// When satellite is off, the layer is kept at an opacity of 0.01
							// instead of being removed.
							if(preferences.isSatellite()) {
								satellite.setProperties(PropertyFactory.rasterOpacity(1f));
							} else {
								satellite.setProperties(PropertyFactory.rasterOpacity(0.01f));
							}
						}

						// The layer ids are copied into a list first. Five passes then each match
						// one substring: isobathes to layer2, ports to layer3, plongee to layer4,
						// reglementation to layer5 and points-interet to layer6. A layer whose id
						// contains two of these substrings is set by both passes, and the later
						// pass wins.
						ArrayList<String> array = new ArrayList<String>();

						for(Layer layerId : style.getLayers())
						{
							String res = layerId.getId();
							array.add(res);
						}
						for(String res : array)
						{
							if(res.contains("isobathes"))
							{
								Layer isobathes = mapboxMap.getStyle().getLayer(res);

								if(isobathes!=null)
								{

									// A missing value or "ko" sets text and line opacity to 0; any
									// other value sets them to 1. The same rule holds for the
									// passes below, which change icon opacity instead of line
									// opacity.
									if(preferences.getVariable("layer2") == null || preferences.getVariable("layer2").equals("ko"))
									{
										isobathes.setProperties(
												PropertyFactory.textOpacity(0f),
												PropertyFactory.lineOpacity(0f));

									}
									else
									{
										isobathes.setProperties(
												PropertyFactory.textOpacity(1f),
												PropertyFactory.lineOpacity(1f));
									}
								}
							}
						}

						for(String res : array)
						{
							if(res.contains("ports"))
							{
								Layer ports = mapboxMap.getStyle().getLayer(res);

								if(ports!=null)
								{

									// Every layer whose id contains "ports" follows layer3; for
									// example, an id such as "ports-plaisance" would match.
									if(preferences.getVariable("layer3") == null || preferences.getVariable("layer3").equals("ko"))
									{
										ports.setProperties(
												PropertyFactory.textOpacity(0f),
												PropertyFactory.iconOpacity(0f));

									}
									else
									{
										ports.setProperties(
												PropertyFactory.textOpacity(1f),
												PropertyFactory.iconOpacity(1f));
									}
								}
							}
						}

						for(String res : array)
						{
							if(res.contains("plongee"))
							{
								Layer plongee = mapboxMap.getStyle().getLayer(res);

								if(plongee!=null)
								{

									if(preferences.getVariable("layer4") == null || preferences.getVariable("layer4").equals("ko"))
									{
										plongee.setProperties(
												PropertyFactory.textOpacity(0f),
												PropertyFactory.iconOpacity(0f));

									}
									else
									{
										plongee.setProperties(
												PropertyFactory.textOpacity(1f),
												PropertyFactory.iconOpacity(1f));
									}
								}
							}
						}

						for(String res : array)
						{
							if(res.contains("reglementation"))
							{
								Layer reglementation = mapboxMap.getStyle().getLayer(res);

								if(reglementation!=null)
								{

									if(preferences.getVariable("layer5") == null || preferences.getVariable("layer5").equals("ko"))
									{
										reglementation.setProperties(
												PropertyFactory.textOpacity(0f),
												PropertyFactory.iconOpacity(0f));

									}
									else
									{
										reglementation.setProperties(
												PropertyFactory.textOpacity(1f),
												PropertyFactory.iconOpacity(1f));
									}
								}
							}
						}

						for(String res : array)
						{
							if(res.contains("points-interet"))
							{
								Layer plongee = mapboxMap.getStyle().getLayer(res);

								if(plongee!=null)
								{

									if(preferences.getVariable("layer6") == null || preferences.getVariable("layer6").equals("ko"))
									{
										plongee.setProperties(
												PropertyFactory.textOpacity(0f),
												PropertyFactory.iconOpacity(0f));

									}
									else
									{
										plongee.setProperties(
												PropertyFactory.textOpacity(1f),
												PropertyFactory.iconOpacity(1f));
									}
								}
							}
						}

						// post() defers the work until after layout, so getX and getY hold the
						// crosshair's real position. The point is that position shifted by
						// getValueInDP(activity, 15) on each axis.
						centerMesurerImageView = (ImageView) getView().findViewById(R.id.centerMesurerImageView);
						centerMesurerImageView.post(new Runnable() {
							
							@Override
							public void run() {
								centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
							}
						});

						TextView validerTextView = (TextView) getView().findViewById(R.id.validerTextView);
						validerTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// The point is recomputed when tapped, so it is set even if the
								// posted runnable has not run yet, and it matches the current
								// layout.
								centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
								LatLng centerLatLng = DOCibleFragment.this.mapboxMap.getProjection().fromScreenLocation(centerPoint);
								postCommunauteFragment.loadPosition(centerLatLng);
								// Hands the position to postCommunauteFragment and then navigates
								// back through the activity.
								activity.back(true);
							}
						});

						// Close and back both leave without passing any position back.
						ImageView closeImageView = (ImageView) getView().findViewById(R.id.closeImageView);
						closeImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.back(true);
							}
						});

						ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
						backImageView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								activity.back(true);
							}
						});
			        }
				});
				// The camera moves to positionSpot if it is set, otherwise to activity.myLocation,
				// both at zoom 15 over 1000 ms. If neither is set, the camera stays where it was.
				// This runs right after setStyle is called, without waiting for the style to load.
				if(positionSpot != null) {
					CameraPosition position = new CameraPosition.Builder()
							.target(new LatLng(positionSpot.getLatitude(), positionSpot.getLongitude()))
							.zoom(15)
							.build();

					DOCibleFragment.this.mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
				} else if(activity.myLocation != null) {
					CameraPosition position = new CameraPosition.Builder()
							.target(new LatLng(DOCibleFragment.this.activity.myLocation.getLatitude(), DOCibleFragment.this.activity.myLocation.getLongitude()))
							.zoom(15)
							.build();

					mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
				}

				// After 2000 ms the current coordinates are shown once, without waiting for a
				// move. If centerPoint is still null by then, nothing is shown until the first
				// move.
				handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						if(centerPoint == null) {
							return;
						}
						LatLng centerLatLng = DOCibleFragment.this.mapboxMap.getProjection().fromScreenLocation(centerPoint);
						if(preferences.getVariable("unites_coordonnees").equals("1")) {
							distanceTotaleTextView.setText(DOUtils.getDDLatitude(centerLatLng.getLatitude()) + " | " + DOUtils.getDDLongitude(centerLatLng.getLongitude()));
						} else if(preferences.getVariable("unites_coordonnees").equals("2")) {
							distanceTotaleTextView.setText(DOUtils.getDMDLatitude(centerLatLng.getLatitude()) + " | " + DOUtils.getDMDLongitude(centerLatLng.getLongitude()));
						} else if(preferences.getVariable("unites_coordonnees").equals("3")) {
							distanceTotaleTextView.setText(DOUtils.getDMSLatitude(centerLatLng.getLatitude()) + " | " + DOUtils.getDMSLongitude(centerLatLng.getLongitude()));
						}
					}
				}, 2000);
			}
		});
	}

    @Override
    public void onDestroy() {
    	super.onDestroy();
    }

    @Override
	public void onStart() {
		super.onStart();
		// The MapView has to receive each lifecycle event from its host, so every callback below
		// forwards to it.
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
		// mapView is only assigned in onActivityCreated, so it may still be null here.
		if(mapView != null) {
			mapView.onSaveInstanceState(outState);
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if(handler != null) {
			// Drops the pending delayed readout so that it cannot touch views after they are
			// destroyed.
			handler.removeCallbacksAndMessages(null);
		}
		// The MapView belongs to the view hierarchy, so it is destroyed along with the view rather
		// than in onDestroy.
		mapView.onDestroy();
	}
}
