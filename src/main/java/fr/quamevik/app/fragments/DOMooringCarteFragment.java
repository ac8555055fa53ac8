/*
 * Shows a Mapbox map of bookable buoys for one date, mooring size and city, and opens a booking
 * sheet when a buoy icon is tapped. Once the map is ready, onMapReady loads the style, registers
 * icon images, sets which style layers show, places the user's boat marker and starts GetBouees.
 * GetBouees fetches the buoys for selectDate, replaces arrayOfBouees and rebuilds the
 * "boueesQuamevik" GeoJSON source and symbol layer, and can centre the camera once. The previous
 * and next day buttons change selectDate and start GetBouees again, with verrouDate blocking a new
 * step until that load finishes. A tap on a buoy runs GetBoueesDetail, which loads its slots and
 * shows DOMooringBoueeBottomSheet, with boueeBottomOpen keeping one sheet open at a time.
 */
package fr.quamevik.app.fragments;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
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

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOMooringBoueeBottomSheet;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.models.DOBouee;
import fr.quamevik.app.models.DOCreneau;
import fr.quamevik.app.models.DOSizeMooring;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DOMooringCarteFragment extends Fragment {

    /**
     * The map widget. The fragment's own lifecycle methods below forward each step to it, and
     * onActivityCreated calls its onCreate.
     */
    private MapView mapView;

    /**
     * Host activity, set by the cast in onAttach. It supplies myLocation, mainLoadingLayout, the
     * fragment manager and navigation through goToMap and pushFragment.
     */
    private DOMainActivity activity;
    /**
     * Null until onMapReady runs. GetBouees skips all map drawing while it is null.
     */
    private MapboxMap mapboxMap;
    private LayoutInflater mInflater;
    /**
     * Buoys from the latest GetBouees response. Each load replaces it with a new list, and the tap
     * handler searches it by id.
     */
    private ArrayList<DOBouee> arrayOfBouees;
    /**
     * Day whose availability is shown. It must be set before the view is built, because initViews
     * formats it. The day buttons move it by one day.
     */
    public Date selectDate;
    /**
     * True until the camera has been centred on the buoys once. It is set in onActivityCreated and
     * cleared when GetBouees animates the camera.
     */
    private boolean centerBouees;
    /**
     * Centre computed by the last GetBouees run: the middle of the currentCity buoy bounds, or the
     * fixed fallback point when no such buoy exists.
     */
    private double centerLat;
    private double centerLon;
    /**
     * Options of the user's position marker, built only when activity.myLocation is known.
     */
    private MarkerOptions myMarker;
    /**
     * City sent with the buoy request. Only buoys whose city equals it count toward the camera
     * bounds.
     */
    public String currentCity;
    /**
     * Mooring size whose id is sent with both the list and the detail requests. It must be
     * non-null before any load starts.
     */
    public DOSizeMooring currentSizeMooring;
    public DOMapBoxFragment mapBoxFragment;
    /**
     * Set while a date step's GetBouees is running. prevDateAction and nextDateAction return early
     * while it is true, and GetBouees clears it at the end of onPostExecute.
     */
    private boolean verrouDate;
    /**
     * True while a buoy bottom sheet is shown. It stops GetBoueesDetail from opening a second
     * sheet, and the sheet's close callback resets it.
     */
    private boolean boueeBottomOpen;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must be a DOMainActivity; any other context makes this cast throw
        // ClassCastException.
        this.activity = (DOMainActivity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout. All view lookups and map setup wait for onActivityCreated,
        // when getView() is available.
        return inflater.inflate(R.layout.fragment_mooring_carte,null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        this.mInflater = LayoutInflater.from(this.activity);
        // Starts with an empty list, so the tap handler has a list to search before the first
        // response arrives.
        this.arrayOfBouees = new ArrayList<>();
        this.mapView = (MapView) getView().findViewById(R.id.mapView);
        // MapView.onCreate has to run before getMapAsync in initViews, because Mapbox expects the
        // view to be created before the map is requested.
        mapView.onCreate(savedInstanceState);

        initViews();

        // Set before the first load, so that the first GetBouees run with a map to draw on can
        // centre the camera.
        this.centerBouees = true;
        // If this load finishes before onMapReady, mapboxMap is still null. Its onPostExecute then
        // only fills arrayOfBouees and hides the loading layout, and the run started in onMapReady
        // draws the icons.
        new GetBouees().startTask();
    }

    /**
     * Requests the map asynchronously and wires the header, the date buttons and the labels. Only
     * the map work waits for onMapReady; the rest runs at once.
     */
    private void initViews() {

        this.mapView = (MapView) getView().findViewById(R.id.mapView);
        mapView.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(MapboxMap _mapboxMap) {

                mapboxMap = _mapboxMap;

                // Rotate gestures are off, so the user cannot turn the map by hand.
                mapboxMap.getUiSettings().setRotateGesturesEnabled(false);

                // The zoom cap depends on connectivity at the moment the map becomes ready: 21
                // when DOUtils.isOnline reports true, 19 otherwise. It is not recomputed later.
                if(DOUtils.isOnline(activity)==true) {
                    mapboxMap.setMaxZoomPreference(21);
                }
                else{
                    _mapboxMap.setMaxZoomPreference(19);
                }

                // onStyleLoaded runs later, once the style has loaded. The rest of onMapReady
                // below does not wait for it, so the marker and the GetBouees start can run first.
                mapboxMap.setStyle(new Style.Builder().fromUrl("mapbox://styles/example-account/cjh976hwy7nli2snx4ui9m9kd?fresh=true"),
                        new Style.OnStyleLoaded() {
                            @Override
                            public void onStyleLoaded(Style style) {

                                // The satellite raster layer is looked up by id. It may be absent,
                                // and the null check below then skips the opacity change.
                                Layer layer = style.getLayer("quamevik-satellite");

                                Bitmap bitmapUser = BitmapUtils.getBitmapFromDrawable(getResources()
                                        .getDrawable(R.drawable.position_user));
                                // Registers the position_user images in the style by name, so
                                // style layers can refer to them.
                                style.addImage("position_user",bitmapUser,false);

                                Bitmap bitmapUser1 = BitmapUtils.getBitmapFromDrawable(getResources()
                                        .getDrawable(R.drawable.position_user));
                                style.addImage("position_user",bitmapUser1,false);

                                Bitmap bitmapUser2 = BitmapUtils.getBitmapFromDrawable(getResources()
                                        .getDrawable(R.drawable.position_user_orange));
                                style.addImage("position_user_orange",bitmapUser2,false);

                                Bitmap bitmapUser3 = BitmapUtils.getBitmapFromDrawable(getResources()
                                        .getDrawable(R.drawable.position_user_rouge));
                                style.addImage("position_user_rouge",bitmapUser3,false);

                                Bitmap bitmapUser4 = BitmapUtils.getBitmapFromDrawable(getResources()
                                        .getDrawable(R.drawable.position_user_vert));
                                style.addImage("position_user_vert",bitmapUser4,false);

                                DOAppPreferences appPreferences = new DOAppPreferences(activity);

                                // Without the satellite preference, the raster layer stays in the
                                // style at opacity 0.01 instead of being removed.
                                if(layer!=null) {

                                    if(appPreferences.isSatellite()==true) {
                                        layer.setProperties(PropertyFactory.rasterOpacity(1f));
                                    }
                                    else{
                                        layer.setProperties(PropertyFactory.rasterOpacity(0.01f));
                                    }
                                }

                                // Layer ids are copied into a list first. Each pass below then
                                // looks the layer up again by id through mapboxMap.getStyle().
                                final ArrayList<String> layers = new ArrayList<>();
                                for (Layer _layer : style.getLayers()) {
                                    layers.add(_layer.getId());
                                }

                                // Ids are matched by substring, so any layer whose id contains
                                // isobathes anywhere gets full text and line opacity.
                                for(String layerId : layers){
                                    if (layerId.contains("isobathes")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(1f), //Show depth on water
                                                    PropertyFactory.lineOpacity(1f));
                                        }
                                    }
                                }

                                // The ports, plongee, points-interet and photos- passes hide
                                // matching layers by zero text and icon opacity rather than
                                // removing them. Substring matching means an id with "ports"
                                // inside a longer word is hidden as well.
                                for(String layerId : layers){
                                    if (layerId.contains("ports")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(0f), //Hide ports markers
                                                    PropertyFactory.iconOpacity(0f));
                                        }
                                    }
                                }

                                for(String layerId : layers){
                                    if (layerId.contains("plongee")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(0f),
                                                    PropertyFactory.iconOpacity(0f));
                                        }
                                    }
                                }

                                // Layers matched by reglementation also get lineOpacity set to
                                // zero, besides text and icons.
                                for(String layerId : layers){
                                    if (layerId.contains("reglementation")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(0f),
                                                    PropertyFactory.lineOpacity(0f),
                                                    PropertyFactory.iconOpacity(0f));
                                        }
                                    }
                                }

                                for(String layerId : layers){
                                    if (layerId.contains("points-interet")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(0f),
                                                    PropertyFactory.iconOpacity(0f));
                                        }
                                    }
                                }

                                for(String layerId : layers){
                                    if (layerId.contains("photos-")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(0f),
                                                    PropertyFactory.iconOpacity(0f));
                                        }
                                    }
                                }

                                // Layers matched by biocenoses are shown with full text and fill
                                // opacity.
                                for(String layerId : layers){
                                    if (layerId.contains("biocenoses")) {
                                        Layer _layer = mapboxMap.getStyle().getLayer(layerId);
                                        if(_layer!=null) {
                                            _layer.setProperties(PropertyFactory.textOpacity(1f),
                                                    PropertyFactory.fillOpacity(1f));
                                        }
                                    }
                                }

                                // These two names are the values GetBouees writes into each
                                // feature's image property. The buoy SymbolLayer resolves its icon
                                // from that property, so both must be registered for buoys to show
                                // an icon.
                                Bitmap bitmapClose = BitmapUtils.getBitmapFromDrawable(getResources().getDrawable
                                        (R.drawable.bouee_close));
                                style.addImage("bouee_close",bitmapClose,false);

                                Bitmap bitmapClose2 = BitmapUtils.getBitmapFromDrawable(getResources().getDrawable
                                        (R.drawable.bouee_open));
                                style.addImage("bouee_open",bitmapClose2,false);

                            }
                        });

                // When a location fix exists, the camera first flies to it at zoom 7 over one
                // second. GetBouees may move it to the buoys afterwards.
                if(activity.myLocation!=null) {

                    CameraPosition position = new CameraPosition.Builder()
                            .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                            .zoom(7).build();

                    mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                }

                // Boat icon chosen from preferences: bateau_7 when no access_token is stored.
                // Otherwise each getTypeBateau value from 1 to 8 has its own image set, with 5
                // using the position_user images and any other value the bateau_7 set.
                Bitmap icon = null;

                DOAppPreferences appPreferences = new DOAppPreferences(activity);

                if(appPreferences.getVariable("access_token")==null) {
                    icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                }else{

                    // Within each type, the plain icon is used when isAnchor is false. When
                    // anchored, getFond picks the colour: 1 red, 2 or 5 orange, 3 green, 4 or 0
                    // plain. For example, type 3 anchored with getFond 5 gives bateau_3_orange.
                    if(appPreferences.getTypeBateau()==1){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_1);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==2){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_2);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==3){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_3);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==4){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_4);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==5){

                        // Type 5 uses the position_user drawables, whose colour suffixes are
                        // rouge, orange and vert rather than red, orange and green.
                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_rouge);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.position_user_vert);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.position_user);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==6){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_6);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==7){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                            }
                        }
                    }
                    else if(appPreferences.getTypeBateau()==8){

                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_8);
                            }
                        }
                    }
                    else{

                        // For any getTypeBateau outside 1 to 8, this branch falls back to the
                        // bateau_7 images. Unanchored, it gives the same plain image as a user
                        // without an access_token.
                        if(!appPreferences.isAnchor()){
                            icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                        }else{

                            if(appPreferences.getFond() == 1){ //profondeur rouge
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_red);
                            }else if(appPreferences.getFond() == 2 || appPreferences.getFond() == 5){ //profondeur orange
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_orange);
                            }else if(appPreferences.getFond() == 3){ //profondeur vert
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7_green);
                            }
                            else if(appPreferences.getFond() == 4 || appPreferences.getFond() == 0){
                                icon = BitmapFactory.decodeResource(getResources(), R.drawable.bateau_7);
                            }
                        }
                    }
                }

                // A tap queries every rendered feature under the tapped pixel. Only features whose
                // type_donnee is "boueesQuamevik" and whose id_bouee is positive are used, and each
                // one is looked up in the current arrayOfBouees. Taps on any other style layer are
                // ignored.
                mapboxMap.addOnMapClickListener(new MapboxMap.OnMapClickListener() {
                    @Override
                    public boolean onMapClick(final LatLng point) {

                        // Convert LatLng coordinates to screen pixel and only query the rendered features.
                        final PointF pixel = mapboxMap.getProjection().toScreenLocation(point);

                        List<Feature> features = mapboxMap.queryRenderedFeatures(pixel);

                        // Look through every feature rendered under the tapped point
                        if (features.size() > 0) {
                            // When several buoy features lie under one pixel, each starts its own
                            // detail load. boueeBottomOpen then lets only the first one to finish
                            // open a sheet.
                            for(int i=0; i<features.size(); i++) {
                                Feature feature = features.get(i);

                                // Ensure the feature has properties defined
                                if (feature.properties() != null) {

                                    JSONObject jsonObject = null;

                                    try {
                                        // Feature properties come back as a Gson JsonObject, and
                                        // its JSON text is re-parsed with org.json so getString
                                        // can be used. A parse failure only prints the stack
                                        // trace, and the feature is skipped.
                                        jsonObject = new JSONObject(feature.properties().toString());

                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                    if (jsonObject != null) {

                                        String typeDonnee = null;

                                        try {
                                            // getString throws when type_donnee is absent. That
                                            // leaves typeDonnee null, so style features without
                                            // this property fall out here.
                                            typeDonnee = jsonObject.getString("type_donnee");
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                        if (typeDonnee != null) {

                                            if(typeDonnee.equals("boueesQuamevik")==true) {

                                                String idBouee = null;
                                                try {
                                                    // GetBouees wrote id_bouee as a string, so it is
                                                    // read back as text and parsed. For example, "42"
                                                    // becomes 42.
                                                    idBouee = jsonObject.getString("id_bouee");
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }

                                                int idBouee_ = Integer.parseInt(idBouee);

                                                // Only positive ids are looked up; an id of 0 or
                                                // below is ignored.
                                                if(idBouee_>0) {

                                                    DOBouee boueeGet = null;

                                                    // Linear search by id over the buoys from the latest
                                                    // load; the first match wins.
                                                    for (DOBouee bouee : arrayOfBouees) {
                                                        if (bouee.getIdBouee() == idBouee_) {
                                                            boueeGet = bouee;
                                                            break;
                                                        }
                                                    }

                                                    if (boueeGet != null) {
                                                        showPopupBouee(boueeGet);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // Returning false leaves the click unconsumed, so other map click
                        // listeners still receive it.
                        return false;
                    }
                });

                if(activity.myLocation!=null) {
                    // The icon is turned by the location bearing, cut to whole degrees. A bearing
                    // of 123.7 rotates it 123 degrees.
                    icon = DOUtils.rotateBitmapDegrees(icon, (int) activity.myLocation.getBearing());
                }

                // Bitmap.copy makes a separate ARGB_8888 bitmap for the Icon, so recycling icon
                // below does not free the pixels the marker uses.
                Icon my_icon = IconFactory.getInstance(activity).fromBitmap(icon.copy(Bitmap.Config.ARGB_8888, false));

                if(activity.myLocation!=null) {
                    myMarker = new MarkerOptions().position(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                            .icon(my_icon)
                            .setSnippet("me");
                    // The marker is added only with a known location, and it is tagged with the
                    // snippet me.
                    mapboxMap.addMarker(myMarker);
                }

                // Frees the icon bitmap's pixels; icon must not be used after this line.
                icon.recycle();

                mapView.addOnCameraDidChangeListener(new MapView.OnCameraDidChangeListener() {
                    @Override
                    public void onCameraDidChange(boolean animated) {
                    }
                });

                // Loads the buoys again now that mapboxMap is set. This run can draw the source
                // and layer once the style is available.
                new GetBouees().startTask();
            }
        });

        ImageView backImageView = (ImageView) getView().findViewById(R.id.backImageView);
        // The back button returns to the main map through the activity.
        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.goToMap();
            }
        });

        ImageView mooringGradientImageView = (ImageView) getView().findViewById(R.id.mooringGradientImageView);
        // The gradient keeps a 1125 by 598 aspect ratio at full screen width. With integer maths,
        // a 1080 px wide screen gives 1080*598/1125 = 574 px of height.
        RelativeLayout.LayoutParams linearLayoutParamsHeaderImage = new RelativeLayout.LayoutParams(DOUtils.getScreenWidth(this.activity),
                DOUtils.getScreenWidth(this.activity)*598/1125);
        mooringGradientImageView.setLayoutParams(linearLayoutParamsHeaderImage);

        TextView reservationsTextView = (TextView) getView().findViewById(R.id.reservationsTextView);
        reservationsTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));
        // Opens the reservations list through reservationsAction.
        reservationsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reservationsAction();
            }
        });

        TextView infoBoueeTextView = (TextView) getView().findViewById(R.id.infoBoueeTextView);
        infoBoueeTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));

        // Previous and next day buttons. Both go through the verrouDate lock, so only one date
        // load runs at a time.
        RelativeLayout prevDateLayout = (RelativeLayout) getView().findViewById(R.id.prevDateLayout);
        RelativeLayout nextDateLayout = (RelativeLayout) getView().findViewById(R.id.nextDateLayout);

        prevDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prevDateAction();
            }
        });

        nextDateLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextDateAction();
            }
        });

        TextView dateSelectTextView = (TextView) getView().findViewById(R.id.dateSelectTextView);
        dateSelectTextView.setTypeface(DOFonts.getBarlowBold(this.activity));

        // Formats selectDate for display. This fails if selectDate was not set before the view is
        // built.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd / MM / yyyy");
        dateSelectTextView.setText(dateFormat.format(selectDate));

        TextView disponibiliteTextView = (TextView) getView().findViewById(R.id.disponibiliteTextView);
        disponibiliteTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));

        TextView jourValueTextView = (TextView) getView().findViewById(R.id.jourValueTextView);
        jourValueTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));

        TextView nuitValueTextView = (TextView) getView().findViewById(R.id.nuitValueTextView);
        nuitValueTextView.setTypeface(DOFonts.getBarlowRegular(this.activity));

        CheckBox jourCheckBox = (CheckBox) getView().findViewById(R.id.jourCheckBox);
        CheckBox nuitCheckBox = (CheckBox) getView().findViewById(R.id.nuitCheckBox);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        // The gradient is hidden in landscape and shown in portrait. The orientation is read from
        // getResources() rather than from newConfig.
        ImageView mooringGradientImageView = (ImageView)  getView().findViewById(R.id.mooringGradientImageView);

        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mooringGradientImageView.setVisibility(View.GONE);
        }else{
            mooringGradientImageView.setVisibility(View.VISIBLE);
        }

        super.onConfigurationChanged(newConfig);
    }

    /**
     * Moves selectDate back one day and reloads, but does nothing when selectDate is today. The
     * same-day test comes before the lock, so it applies even while a load is running.
     */
    public void prevDateAction(){

        if(DOUtils.isSameDay(new Date(),this.selectDate)==true){
            return;
        }

        if(this.verrouDate==true){
            return;
        }

        // The lock is taken before the date changes, so a second tap during the load cannot step
        // twice. GetBouees.onPostExecute releases it.
        this.verrouDate = true;

        Calendar c = Calendar.getInstance();
        c.setTime(this.selectDate);
        // Calendar.add rolls across month and year boundaries, so stepping back from the first of
        // a month gives the last day of the previous month.
        c.add(Calendar.DATE, -1);
        this.selectDate = c.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        TextView dateSelectTextView = (TextView) getView().findViewById(R.id.dateSelectTextView);
        dateSelectTextView.setText(dateFormat.format(this.selectDate));

        // The new load reads selectDate when its background step runs, so the date set just above
        // is the one requested.
        new GetBouees().startTask();

    }

    /**
     * Moves selectDate forward one day with no upper limit, using the same lock and reload as
     * prevDateAction.
     */
    public void nextDateAction(){

        if(this.verrouDate==true){
            return;
        }

        this.verrouDate = true;

        Calendar c = Calendar.getInstance();
        c.setTime(this.selectDate);
        c.add(Calendar.DATE, 1);
        this.selectDate = c.getTime();

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
        TextView dateSelectTextView = (TextView) getView().findViewById(R.id.dateSelectTextView);
        dateSelectTextView.setText(dateFormat.format(this.selectDate));

        new GetBouees().startTask();
    }

    /**
     * Opens a new DOMooringMesReservationsFragment through the activity's pushFragment.
     */
    public void reservationsAction(){

        DOMooringMesReservationsFragment currentFragment = new DOMooringMesReservationsFragment();
        activity.pushFragment(currentFragment, true);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Mapbox needs each lifecycle step forwarded to the MapView, so that rendering starts,
        // resumes, pauses and stops with the fragment.
        mapView.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onPause() {
        // On the way down, mapView is paused and stopped before the fragment's own super calls,
        // the reverse order of onStart and onResume.
        mapView.onPause();
        super.onPause();
    }

    @Override
    public void onStop() {
        mapView.onStop();
        super.onStop();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // mapView can still be null if state is saved before onActivityCreated has run, hence the
        // check.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }

    @Override
    public void onDestroyView() {
        // The map is destroyed together with the view that holds it. A new view gets a fresh
        // MapView, whose onCreate runs in onActivityCreated.
        mapView.onDestroy();
        super.onDestroyView();
    }

    /**
     * Loads the buoys for selectDate, the current mooring size and currentCity. It rebuilds
     * arrayOfBouees and the "boueesQuamevik" source and layer, and may center the camera once. Fields
     * are read when the background work runs, so the date used is the value of selectDate at that
     * moment.
     */
    public class GetBouees extends DOAsyncTask {

        /**
         * Response written in doInBackground and read in onPostExecute, which treats null as no
         * buoys.
         */
        public DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {

            // currentSizeMooring must be non-null here, since its id is read for the request.
            this.resultFlux = DOCompteWebServices.getBuoysWidthDate(activity, selectDate, currentSizeMooring
                    .getIdSize(),currentCity);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The list is replaced, not cleared, and filled only from this response. A failed
            // request therefore leaves no buoys for taps to find.
            arrayOfBouees = new ArrayList<>();

            // The loading layout is hidden whatever the outcome, before any parsing.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            if(this.resultFlux!=null) {
                if(this.resultFlux.getResultsArray()!=null) {
                    for (int k = 0; k < this.resultFlux.getResultsArray().length(); k++) {

                        JSONObject jsonObject = null;

                        // A JSONException here leaves jsonObject null, and the entry is skipped.
                        try {
                            jsonObject = (JSONObject) this.resultFlux.getResultsArray().get(k);
                        } catch (JSONException e) {

                        }

                        if (jsonObject != null) {

                            DOBouee bouee = new DOBouee();

                            // Every field is read in its own try block. A missing or mistyped key
                            // leaves only that field at its DOBouee default, and the other fields
                            // still load.
                            try {
                                bouee.setIdBouee(jsonObject.getInt("id"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setLatitude(jsonObject.getDouble("lat"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setLongitude(jsonObject.getDouble("lon"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setName(jsonObject.getString("title"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setSousTitre(jsonObject.getString("subtitle"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setDescription(jsonObject.getString("description"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setCity(jsonObject.getString("city"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setDepth(jsonObject.getDouble("depth"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setWindSector(jsonObject.getString("wind_sector"));
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setNbAvailableProducts(jsonObject.getInt("nbAvailableProducts"));
                            } catch (JSONException e) {

                            }
                            try {
                                // These flags are true only for the value 1; 0, 2 or any other
                                // number gives false.
                                bouee.setWasteCollection(jsonObject.getInt("waste_collection")==1?true:false);
                            } catch (JSONException e) {

                            }
                            try {
                                bouee.setMooringAssistance(jsonObject.getInt("mooring_assistance")==1?true:false);
                            } catch (JSONException e) {

                            }

                            JSONArray gallery = null;

                            try {
                                // medias is optional. Without it, the buoy gets no images from
                                // this response.
                                gallery = jsonObject.getJSONArray("medias");
                            } catch (JSONException e) {

                            }

                            if(gallery!=null){
                                for (int j = 0; j < gallery.length(); j++) {

                                    JSONObject jsonObject_image = null;

                                    try {
                                        jsonObject_image = (JSONObject) gallery.get(j);
                                    } catch (JSONException e) {

                                    }

                                    if(jsonObject_image!=null) {

                                        try {
                                            // Each media's path string is appended in order; media
                                            // entries without a path are skipped.
                                            bouee.getImages().add(jsonObject_image.getString("path"));
                                        } catch (JSONException e) {

                                        }
                                    }
                                }
                            }

                            // Every readable entry is added, whatever fields failed to parse.
                            arrayOfBouees.add(bouee);
                        }
                    }
                }
            }

            // Without a map, or while getStyle() is null, only the list is updated and no icons
            // are drawn.
            if(mapboxMap!=null) {

                if (mapboxMap.getStyle() != null) {

                    // The layer is removed before its source because a source cannot be removed
                    // while a layer still uses it. Both must be gone before the addSource and
                    // addLayer calls below, since they reuse the same "boueesQuamevik" id.
                    mapboxMap.getStyle().removeLayer("boueesQuamevik");
                    mapboxMap.getStyle().removeSource("boueesQuamevik");

                    DOAppPreferences appPreferences = new DOAppPreferences(activity);

                    List<Feature> boueesQuamevikFeatureList = new ArrayList<>();

                    appPreferences = new DOAppPreferences(activity);

                    if (arrayOfBouees != null) {

                        // -555.0 marks a bound not yet set, since it lies outside any valid
                        // latitude or longitude. After the loop, it still marks that no buoy of
                        // currentCity was found.
                        double lat_min = -555.0;
                        double lat_max = -555.0;
                        double lon_min = -555.0;
                        double lon_max = -555.0;

                        for (DOBouee bouee : arrayOfBouees) {

                            // Every buoy gets a point feature, whatever its city; only the bounds
                            // below are limited to currentCity.
                            boueesQuamevikFeatureList.add(Feature.fromGeometry(Point.fromLngLat(bouee.getLongitude(), bouee
                                    .getLatitude())));

                            Feature feature = boueesQuamevikFeatureList.get(boueesQuamevikFeatureList.size() - 1);
                            feature.addStringProperty("type_donnee", "boueesQuamevik");
                            // The id is stored as a string, which the tap handler parses back with
                            // Integer.parseInt.
                            feature.addStringProperty("id_bouee", bouee.getIdBouee() + "");

                            // Zero available products gives bouee_close and any positive count
                            // gives bouee_open. A negative count sets no image property.
                            if (bouee.getNbAvailableProducts() == 0) {
                                feature.addStringProperty("image", "bouee_close");
                            } else if (bouee.getNbAvailableProducts() > 0) {
                                feature.addStringProperty("image", "bouee_open");
                            }

                            // Only buoys of the current city count for the camera bounds
                            if(bouee.getCity().equals(currentCity)==false){
                                continue;
                            }

                            // Each bound takes the first value seen and then widens. Buoys at
                            // latitudes 43.50 and 43.60 give lat_min 43.50 and lat_max 43.60.
                            if (lat_min == -555.0 || bouee.getLatitude() < lat_min) {
                                lat_min = bouee.getLatitude();
                            }
                            if (lat_max == -555.0 || bouee.getLatitude() > lat_max) {
                                lat_max = bouee.getLatitude();
                            }

                            if (lon_min == -555.0 || bouee.getLongitude() < lon_min) {
                                lon_min = bouee.getLongitude();
                            }
                            if (lon_max == -555.0 || bouee.getLongitude() > lon_max) {
                                lon_max = bouee.getLongitude();
                            }
                        }

                        // Clustering is off, so the cluster zoom and radius settings have no
                        // effect and every buoy stays its own point.
                        GeoJsonOptions geoJsonOptionsIsobath = new GeoJsonOptions().withCluster(false)
                                .withClusterMaxZoom(12).withClusterRadius(30);

                        GeoJsonSource boueesQuamevikSource = new GeoJsonSource("boueesQuamevik", FeatureCollection
                                .fromFeatures(boueesQuamevikFeatureList), geoJsonOptionsIsobath);

                        mapboxMap.getStyle().addSource(boueesQuamevikSource);

                        SymbolLayer boueesQuamevikLayer = new SymbolLayer("boueesQuamevik","boueesQuamevik");
                        // Each symbol's icon is the style image named by its image property, one
                        // of the two images registered in onStyleLoaded.
                        boueesQuamevikLayer.withProperties(PropertyFactory.iconImage(Expression.toString(Expression.get("image"))),
                                PropertyFactory.iconAllowOverlap(true),
                                PropertyFactory.iconSize(0.6f),
                                PropertyFactory.iconOffset(new Float[] {0f, 0f}));

                        // Unclustered features have no point_count. The to-number expression turns
                        // that missing value into 0, so this filter lets every buoy through.
                        boueesQuamevikLayer.setFilter(Expression.eq(Expression.toNumber(Expression.get("point_count")),
                                Expression.literal(0)));

                        mapboxMap.getStyle().addLayer(boueesQuamevikLayer);

                        // The centre is reset on each run before one of three cases is chosen.
                        centerLat = 0.0;
                        centerLon = 0.0;

                        // With no buoy of currentCity (both mins still -555.0), the fixed fallback
                        // point is used. With one buoy in total, its own position is used. With
                        // more, the midpoint of the bounds is used: latitudes 43.50 to 43.60 give
                        // 43.50 + 0.10/2 = 43.55.
                        if (lat_min == -555.0 && lon_min == -555.0) {
                            centerLat = 43.547304;
                            centerLon = 7.098541;
                        } else if (arrayOfBouees.size() == 1) {
                            centerLat = lat_min;
                            centerLon = lon_min;
                        } else if (arrayOfBouees.size() > 1) {
                            centerLat = ((lat_max - lat_min) / 2) + lat_min;
                            centerLon = ((lon_max - lon_min) / 2) + lon_min;
                        }

                        // Zoom 13 view on the computed centre, with a bearing of 1 degree.
                        CameraPosition position = new CameraPosition.Builder()
                                .target(new LatLng(centerLat, centerLon))
                                .bearing(1)
                                .zoom(13).build();

                        // The camera moves only while centerBouees is true, so only the first
                        // drawing run recentres and later date changes keep the user's view.
                        // Without city buoys, the fallback point is shown at the wider zoom 8.
                        if (lat_min == -555.0 && lon_min == -555.0 && centerBouees == true) {

                            centerLat = 43.547304;
                            centerLon = 7.098541;

                            CameraPosition position_ = new CameraPosition.Builder()
                                    .target(new LatLng(centerLat, centerLon))
                                    .bearing(1)
                                    .zoom(8).build();

                            centerBouees = false;

                            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position_), 1000);

                        } else if (centerLat != 0.0 && centerLon != 0.0 && centerBouees == true) {

                            // Otherwise the camera goes to the buoy centre at zoom 13, unless that
                            // centre is 0.0 on an axis, which this test treats as no centre found.
                            centerBouees = false;

                            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                        }
                    }
                }
            }

            // Releases the date lock set by prevDateAction or nextDateAction, after parsing and
            // drawing, whatever the response held.
            verrouDate = false;
        }
    }

    /**
     * Shows the loading layout and starts a detail load for the tapped buoy. GetBoueesDetail hides
     * the layout when it is done and opens the sheet.
     */
    public void showPopupBouee(DOBouee bouee){

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        GetBoueesDetail getBoueesDetail = new GetBoueesDetail();
        // The buoy is assigned before startTask, since doInBackground reads its id.
        getBoueesDetail.bouee = bouee;
        getBoueesDetail.startTask();
    }

    /**
     * Loads the slots of one buoy for the current mooring size, marks past slots with status -1,
     * and opens the buoy bottom sheet unless one is already open.
     */
    public class GetBoueesDetail extends DOAsyncTask {

        /**
         * Slots response for bouee, written in doInBackground and read in onPostExecute.
         */
        public DOResultFlux resultFlux;
        /**
         * Buoy to load. Its slot list is replaced here, and it is handed to the bottom sheet.
         */
        public DOBouee bouee;

        @Override
        protected Void doInBackground(Void... params) {

            // Sends the buoy id and the current mooring size id.
            this.resultFlux = DOCompteWebServices.getBuoysDetailWidthId(activity,
                    bouee.getIdBouee(),currentSizeMooring.getIdSize());

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // The slot list is replaced before parsing, so slots from an earlier tap on the same
            // buoy do not pile up.
            this.bouee.setArrayOfCreneaux(new ArrayList<DOCreneau>());

            if(this.resultFlux!=null) {
                if(this.resultFlux.getResultsArray()!=null) {
                    for (int k = 0; k < this.resultFlux.getResultsArray().length(); k++) {

                        JSONObject jsonObject = null;

                        try {
                            jsonObject = (JSONObject) this.resultFlux.getResultsArray().get(k);
                        } catch (JSONException e) {

                        }

                        if (jsonObject != null) {

                            DOCreneau creneau = new DOCreneau();

                            // Fields are read one by one, as in GetBouees; a missing key leaves
                            // that slot field at its DOCreneau default.
                            try {
                                creneau.setDateEndCreneau(jsonObject.getString("ended_at"));
                            } catch (JSONException e) {

                            }
                            try {
                                creneau.setIdCreneau(jsonObject.getInt("id"));
                            } catch (JSONException e) {

                            }
                            try {
                                creneau.setPriceHT(jsonObject.getDouble("price_ht"));
                            } catch (JSONException e) {

                            }
                            try {
                                creneau.setPriceTTC(jsonObject.getDouble("price_ttc"));
                            } catch (JSONException e) {

                            }
                            try {
                                creneau.setSlotId(jsonObject.getInt("slot_id"));
                            } catch (JSONException e) {

                            }
                            try {
                                creneau.setDateStartCreneau(jsonObject.getString("start_at"));
                            } catch (JSONException e) {

                            }
                            try {
                                creneau.setStatut(jsonObject.getInt("status"));
                            } catch (JSONException e) {

                            }

                            // Start and end strings are parsed as year-month-day
                            // hours:minutes:seconds. A string in any other shape fails to parse
                            // and leaves its date null.
                            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

                            Date dateStartDate = null;

                            try {
                                dateStartDate = simpleDateFormat.parse(creneau.getDateStartCreneau());
                            } catch (ParseException e) {

                            }

                            Date dateStartEnd = null;

                            try {
                                dateStartEnd = simpleDateFormat.parse(creneau.getDateEndCreneau());
                            } catch (ParseException e) {

                            }

                            // Slots already over are marked unavailable
                            if(dateStartDate.before(new Date())==true && (DOUtils.isSameDay(new Date(),dateStartDate)==false)){

                                // Status -1 applies to a slot that started before now on an
                                // earlier day. A slot that started earlier today is left to the
                                // end-time test below.
                                creneau.setStatut(-1);
                            }

                            // A slot ending today is marked -1 once its end time has passed. A
                            // slot from 08:00 to 12:00 today, checked at 14:00, passes the start
                            // test (same day) but gets -1 here; checked at 10:00, it keeps its
                            // status.
                            if ((DOUtils.isSameDay(new Date(), dateStartEnd) == true)) {

                                if(dateStartEnd.before(new Date())==true){
                                    creneau.setStatut(-1);
                                }
                            }

                            // Every parsed slot is kept, including those set to -1, so the sheet
                            // receives the full list.
                            this.bouee.getArrayOfCreneaux().add(creneau);
                        }
                    }
                }
            }

            // The loading layout shown by showPopupBouee is hidden before the open check, so it is
            // cleared even when no sheet opens.
            activity.mainLoadingLayout.setVisibility(View.GONE);

            // A sheet is already open. The slots are still stored on bouee, but no second sheet is
            // shown.
            if(boueeBottomOpen==true) {
                return;
            }

            // The flag is set before show, so a detail load finishing right after this one sees
            // it.
            boueeBottomOpen = true;

            DOMooringBoueeBottomSheet bottomSheetBouee = new DOMooringBoueeBottomSheet();
            // The sheet gets the buoy with its fresh slots, the activity, and selectDate as read
            // now, at the end of the load rather than at the time of the tap.
            bottomSheetBouee.currentBouee = bouee;
            bottomSheetBouee.currentDate = selectDate;
            bottomSheetBouee.activity = activity;

            bottomSheetBouee.show(activity.getSupportFragmentManager(), bottomSheetBouee.getTag());

            // The close callback clears boueeBottomOpen so the next tap can open a sheet.
            bottomSheetBouee.setBottomSheetBoueeFragmentListener(new DOMooringBoueeBottomSheet.OnBottomSheetBoueeFragmentListener() {
                @Override
                public void closeBottomSheetBouee(DOMooringBoueeBottomSheet _bottomSheetBouee) {

                    boueeBottomOpen = false;
                }
            });
        }
    }

}
