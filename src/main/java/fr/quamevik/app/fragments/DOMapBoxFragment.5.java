package fr.quamevik.app.fragments;
import android.graphics.Color;
import android.graphics.PointF;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.style.expressions.Expression;
import com.mapbox.mapboxsdk.style.layers.FillLayer;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.layers.PropertyFactory;
import com.mapbox.mapboxsdk.style.layers.SymbolLayer;
import com.mapbox.mapboxsdk.style.sources.GeoJsonOptions;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOPortBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOReglementationBottomSheetFragment;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOMapBoxFragment extends Fragment {
    private DOMainActivity activity;
    public MapboxMap mapboxMap;
    public DOSpot spot;

    public ArrayList<Symbol> arrayOfSymbols;
    public ArrayList<Symbol> arrayOfSymbolsText;

    private SymbolManager symbolManager;
    private LineManager lineManager;

    private TextView distanceTotaleTextView;
    private TextView distanceTotaleMesurerTextView;

    private double distanceTotale;

    private String lastPosCoordonnees;

    private List<Line> lastLinesMesure = null;

    private boolean mesurerOpen;
    private boolean verrouDragged = false;
    public boolean portBottomOpen = false;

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
    private RelativeLayout distanceMesurerLayout;
    private LinearLayout rightMesurerLayout;
    private ImageView centerMesurerImageView;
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
    private PointF centerPoint;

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
    private ArrayList<DOAnchorageSpot> arrayOfSpotsAnchorages;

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
}
