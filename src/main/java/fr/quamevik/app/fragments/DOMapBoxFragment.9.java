package fr.quamevik.app.fragments;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.location.Location;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.annotations.PolylineOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager;
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;
import java.util.ArrayList;
import java.util.List;

/**
 * This map fragment shows the boat position, the speed and course readouts, the course prediction
 * and the anchor overlays on a Mapbox map, all redrawn by refreshPosition.
 */
public class DOMapBoxFragment extends Fragment {


    private TextView positionValueTextView;
    private TextView vitesseValueTextView;
    private TextView capValueTextView;
    private ImageView signalImageView;
    private ProgressBar signalProgressBar;
    private TextView bigValueTextView;
    private TextView bigValueUniteTextView;
    private LinearLayout bigValueLayout;

    /**
     * Le status de la carte
     */
    public MapView mapView;
    public MapboxMap mapboxMap;
    /**
     * When true, every refresh recentres the camera on the boat.
     */
    private boolean isCenter;
    /**
     * When true, the camera follows the course bearing and the boat icon is not rotated.
     */
    private boolean isCenterAndRotate;
    /**
     * This selects the big readout: 1 shows the course, 2 the speed and 4 the position text. Other
     * values leave it untouched.
     */
    private int typeBig;
    /**
     * This triggers a single centring on the first fix and is cleared once used.
     */
    public boolean centerAtBegining;

    private Symbol symbol;

    /**
     * Position de l'utilisateur
     */
    private MarkerOptions myMarker;
    private Marker anchorMarker;
    private MarkerOptions anchorMarkerOptions;
    private Marker userMarker;
    private Polyline derapagePolyline;
    private Polyline collisionPolyline;
    private Polyline emmelageTraitPolyline;
    private Polyline anchorTraitPolyline;
    private Polyline collisionTraitPolyline;
    private Polyline derapageTraitPolyline;

    // Eléments de gestion des lines de prédictions
    private LineManager lineManager;
    /**
     * This holds the current prediction line, which is deleted before each redraw.
     */
    private List<Line> linesPredict;
    private SymbolManager symbolManager;
    /**
     * This holds the time marks placed along the prediction line.
     */
    public ArrayList<Symbol> arrayOfPredict;

    private DOMainActivity activity;

    /**
     * While any of friend, sos or spot is set, the initial centring is skipped.
     */
    public DOFriend friend;
    public DOSos sos;
    public DOSpot spot;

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

            Icon icon = IconFactory.getInstance(activity).fromBitmap(image);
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

}
