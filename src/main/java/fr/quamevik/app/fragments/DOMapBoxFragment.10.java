package fr.quamevik.app.fragments;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngQuad;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.LineLayer;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import fr.quamevik.app.DAO.DOSpotsWaitDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fluxmodels.DOAddPost;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBathy;
import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFilesManager;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen fragment. It forwards each lifecycle call to its MapView and keeps the camera
 * position on the activity when destroyed.
 */
public class DOMapBoxFragment extends Fragment {

    // Main activity
    private DOMainActivity activity;

    private Polyline derapagePolyline, collisionPolyline;

    private RelativeLayout menuTraceLayout;

    public MapboxMap mapboxMap;
    public MapView mapView;

    private boolean isDestroy = false;

    private ArrayList<RasterLayer> arrayOfLayersBathys;
    private ArrayList<ImageSource> arrayOfSources;
    private ArrayList<DOSos> arrayOfSos;

    private boolean isLandscape;

    // Mesurer
    private LinearLayout rightMesurerLayout;
    private boolean mesurerOpen;

    // Bulle valeur
    private LinearLayout bigValueLayout;
    private TextView bigValueTextView;
    private int typeBig;

    // Invitation layout
    private LinearLayout invitationLinearLayout;

    public DOSos sos;
    public boolean verrouBoatASI;

    private int scrollCompassLast;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Lets async tasks that finish after destroy skip their UI work.
        isDestroy = true;

        activity.mapBoxFragment = null;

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
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mapView != null) {
            mapView.onPause();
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
                for (int i = 0; i < addPost.getNbPhotos(); i++) {
                    // Photo names run from 1 to getNbPhotos, as photo_spot_<idTmp>_<n>.jpg.
                    // onPostExecute rebuilds the same names to delete the files.
                    File file = new File(Environment.getExternalStorageDirectory(), "photo_spot_" + addPost.getIdTmp() + "_" + (i + 1) + ".jpg");
                    addPost.getArrayOfImages().add(file.getAbsolutePath());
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
}
