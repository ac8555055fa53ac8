package fr.quamevik.app.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBathy;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFilesManager;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

public class DOMapBoxFragment extends Fragment {

    private DOMainActivity activity;

    private ArrayList<RasterLayer> arrayOfLayersBathys;
    private ArrayList<ImageSource> arrayOfSources;

    public DOSpot spot;
    public ArrayList<DOSpot> arrayOfSpots;

    private Date dateNaissance;
    private TextView dateNaissanceTextView;
    private boolean isDestroy;

    public MapboxMap mapboxMap;

    public boolean verrouSpots;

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
     * Static, so it holds no hidden reference to a fragment. currentFragment must be set before
     * the dialog is shown.
     */
    public static class DatePickerFragment extends DialogFragment
            implements DatePickerDialog.OnDateSetListener {

        public DOMapBoxFragment currentFragment;
        private DatePickerDialog datepic;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            final Calendar c = Calendar.getInstance();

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

    /**
     * Sends the sex, date and phone fields to the account service, then hides the personal data
     * panel whatever the result.
     */
    public class UpdateUser extends DOAsyncTask {

        public DOResultFlux resultFlux;
        public int sexe;
        public String tel, date;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.updateUser(activity, sexe, date, tel);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // INVISIBLE, unlike GONE elsewhere in this file, keeps the overlay's layout space.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            hideInfoDonneesPerso();

        }
    }

}
