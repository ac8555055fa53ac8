package fr.quamevik.app.fragments;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.view.View;
import androidx.fragment.app.Fragment;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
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
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.models.DOShom;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFilesManager;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.json.JSONException;
import org.json.JSONObject;

import static fr.quamevik.app.activities.DOMainActivity.kStateAll;
import static fr.quamevik.app.activities.DOMainActivity.kStateAmi;
import static fr.quamevik.app.activities.DOMainActivity.kStateAttente;
import static fr.quamevik.app.activities.DOMainActivity.kStateBloque;

/**
 * Shows other boats and SHOM chart overlays on the Mapbox map of DOMainActivity.
 */
public class DOMapBoxFragment extends Fragment {
    private DOMainActivity activity;
    public MapboxMap mapboxMap;

    public boolean verrouBoats;
    /**
     * Set while SHOM overlays are being added. A second DownloadShomImage result arriving while it
     * is set is ignored.
     */
    private boolean verrouShom;

    public ArrayList<DOBoat> arrayOfBoats;
    private ArrayList<ImageSource> arrayOfSourcesSHOM;
    private ArrayList<RasterLayer> arrayOfLayersSHOM;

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
}
