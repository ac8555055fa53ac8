package fr.quamevik.app.fragments;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;

import fr.quamevik.app.DAO.DOASIDAO;
import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.webservices.DOCompteWebServices;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that loads buoys and AIS boats into map layers and runs the spot and SOS web calls
 * as background tasks. Each task fetches in doInBackground and touches views, preferences and the
 * map only in onPostExecute.
 */
public class DOMapBoxFragment extends Fragment {
    private LinearLayout popupSpotLayout;

    public MapboxMap mapboxMap;
    private DOMainActivity activity;
    private ArrayList<DOASIBoat> arrayOfBoatsASI;
    private ArrayList<DOBouee> arrayOfBouees;
    public TextView sosImageView;
    public boolean verrouAime;
    public boolean verrouBoatASI;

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

    /*
     * AsyncTask pour l'arrêt de sos
     */
    public class StopSos extends DOAsyncTask {

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.stopSOS(activity);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The loading overlay is hidden on every outcome. The SOS button and the stored SOS
            // state change only on success.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if ((resultFlux != null) && (resultFlux.isSuccess() == true) ) {

                sosImageView.setTextColor(Color.WHITE);
                sosImageView.setVisibility(View.GONE);

                new DOAppPreferences(activity).setSOS(false);
            }
        }
    }

    /*
     * AsyncTask pour l'ajout de sos
     */
    public class AddSos extends DOAsyncTask {

        public double latitude, longitude;
        public String message;
        public String phone;

        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.addSOS(activity, latitude, longitude, message, phone);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // On success, red text marks an active SOS and the flag is stored. StopSos reverts the
            // colour to white and clears the flag.
            activity.mainLoadingLayout.setVisibility(View.INVISIBLE);
            if ((resultFlux != null) && (resultFlux.isSuccess() == true) ) {

                sosImageView.setTextColor(Color.RED);

                new DOAppPreferences(activity).setSOS(true);
            }
        }
    }
}
