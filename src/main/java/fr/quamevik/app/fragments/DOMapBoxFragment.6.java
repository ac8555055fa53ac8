package fr.quamevik.app.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOFonts;
import fr.quamevik.app.utils.DOUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map fragment that shows the recording panel for a sailing trace and draws the live or saved
 * trace on the map.
 */
public class DOMapBoxFragment extends Fragment {

    private DOMainActivity activity;

    /**
     * Zoom threshold. Above it, the saved trace is drawn segment by segment, coloured by speed.
     */
    private static int zoomTrace = 10;

    /**
     * Lines currently drawn for the trace, kept so they can be deleted before a redraw or on hide.
     */
    private List<Line> lastLines;

    private LinearLayout buttonsLayout;

    public MapboxMap mapboxMap;

    private LineManager lineManager;

    /**
     * Starts at 0, so until it holds a value above zoomTrace the saved trace is drawn as a single
     * line.
     */
    private double lastZoom;

    private boolean menuTraceLayoutReduce = false;

    private ImageView reduceImageView;

    private TextView dureeValueTextView;

    private TextView distanceValueTextView;

    private TextView afficherTextView;

    private ImageView playTraceImageView;

    //Bottom Layout
    private TextView vmaxTextView;
    private TextView vminTextView;
    private TextView vmoyTextView;
    private TextView dureeTrace2TextView;
    private TextView distanceTrace2TextView;


    /**
     * Looks up the trace panel views, wires their click handlers and fonts, then fills the summary
     * fields from the last saved trace. It needs getView() to be non-null, so it must run after
     * the fragment's view exists.
     */
    public void loadTraceView(){

        playTraceImageView = (ImageView) this.getView().findViewById(R.id.playTraceImageView);
        afficherTextView = (TextView) this.getView().findViewById(R.id.afficherTextView);
        ImageView upDownImageView = (ImageView) this.getView().findViewById(R.id.upDownImageView);
        upDownImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag tracks the current state, and the icon shows the direction the next tap
                // will move the panel.
                if(menuTraceLayoutReduce) {
                    menuTraceLayoutReduce = false;
                    expandMenuTraceLayout();
                    upDownImageView.setImageResource(R.drawable.bar_down);
                }else {
                    menuTraceLayoutReduce = true;
                    reduceMenuTraceLayout();
                    upDownImageView.setImageResource(R.drawable.bar_up);
                }
            }
        });

        ImageView playTraceImageView = (ImageView) this.getView().findViewById(R.id.playTraceImageView);
        playTraceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playTraceAction();
            }
        });

        final FloatingActionButton enregistrerParcoursActionButton = (FloatingActionButton) this.getView().findViewById(R.id.enregistrerParcoursActionButton);

        ImageView closeTraceImageView = (ImageView) this.getView().findViewById(R.id.closeTraceImageView);
        closeTraceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeMenuTrace();
            }
        });

        final DOAppPreferences preferences = new DOAppPreferences(activity);
        preferences.setTraceAfficher(true);
        if(preferences.isTraceAfficher()){
            afficherTextView.setText(getString(R.string.Masquer));
        }else{
            afficherTextView.setText(getString(R.string.Afficher));
        }

        dureeValueTextView = (TextView) this.getView().findViewById(R.id.dureeValueTextView);
        dureeValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView dureeTextView = (TextView) this.getView().findViewById(R.id.dureeTextView);
        dureeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        distanceValueTextView = (TextView) this.getView().findViewById(R.id.distanceValueTextView);
        distanceValueTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView distanceTextView = (TextView) this.getView().findViewById(R.id.distanceTextView);
        distanceTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        RelativeLayout  rightParcoursButton = (RelativeLayout) this.getView().findViewById(R.id.rightParcoursButton);
        rightParcoursButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reduceMenuTraceLayout();
            }
        });

        reduceImageView = (ImageView) this.getView().findViewById(R.id.reduceImageView);
        reduceImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                expandMenuTraceLayout();
            }
        });

        //BottomLayout
        vmaxTextView = (TextView) this.getView().findViewById(R.id.vmaxTextView);
        vmaxTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView vmax2TextView = (TextView) this.getView().findViewById(R.id.vmax2TextView);
        vmax2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        vminTextView = (TextView) this.getView().findViewById(R.id.vminTextView);
        vminTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView vmineTextView = (TextView) this.getView().findViewById(R.id.vmineTextView);
        vmineTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        vmoyTextView = (TextView) this.getView().findViewById(R.id.vmoyTextView);
        vmoyTextView.setTypeface(DOFonts.getBarlowRegular(activity));
        TextView vmoyeTextView = (TextView) this.getView().findViewById(R.id.vmoyeTextView);
        vmoyeTextView.setTypeface(DOFonts.getBarlowRegular(activity));

        dureeTrace2TextView = (TextView) this.getView().findViewById(R.id.dureeTrace2TextView);
        dureeTrace2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        distanceTrace2TextView = (TextView) this.getView().findViewById(R.id.distanceTrace2TextView);
        distanceTrace2TextView.setTypeface(DOFonts.getBarlowRegular(activity));

        // With no saved trace, the duration, distance and speed fields keep their layout text.
        JSONObject traceObject = preferences.trace();
        if(traceObject != null){
            int duree = 0;
            try {
                duree= traceObject.getInt("time");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Seconds and minutes wrap at 60 but hours do not. For example, 3725 s shows as
            // 01:02:05 and 90000 s shows as 25:00:00. A missing "time" shows 00:00:00.
            int seconds = duree % 60 ;
            int minute = duree / 60  ;
            minute = minute % 60;

            int hours = duree /3600  ;

            dureeValueTextView.setText( String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" +  String.format("%02d", seconds) );
            dureeTrace2TextView.setText(getString(R.string.Duree) + " : " + String.format("%02d", hours) + ":" + String.format("%02d", minute) + ":" +  String.format("%02d", seconds) );

            double distance = 0.0;
            try {
                distance = traceObject.getDouble("distance");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // metres to nautical miles
            distanceValueTextView.setText(String.format(  String.format("%.2f",distance/1852)  + " nm"));
            distanceTrace2TextView.setText(getString(R.string.Distance) + " : " +  String.format(  String.format("%.2f",distance/1852)  + " nm"));

            float vMax = 0.0f;
            try {
                // Speeds are saved as doubles, but getInt keeps only the integer part, so a stored
                // 7.8 is shown as 7.00 kt. A missing key shows 0.00 kt.
                vMax = traceObject.getInt("vitesseMax");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            float vMoy = 0.0f;
            try {
                vMoy = traceObject.getInt("vitesseMoy");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            vmaxTextView.setText(  String.format("%.2f",vMax )  + " kt");
            vmoyTextView.setText(   String.format("%.2f",vMoy )  + " kt");


        }




    }

    public void closeMenuTrace(){

        final FloatingActionButton enregistrerParcoursActionButton = (FloatingActionButton) this.getView().findViewById(R.id.enregistrerParcoursActionButton);
        // While recording, closing the panel needs confirmation. Answering NON does nothing, so
        // recording continues and the panel stays open.
        if(activity.saveTraceOn){
            new AlertDialog.Builder(activity)
                    .setMessage(getString(R.string.Souhaitez_vous_arreter_l_enregistrement))
                    .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            activity.saveTraceOn = false;
                            playTraceImageView.setImageResource(R.drawable.btn_play_v2);
                            closeMenuTraceLayout();
                            showFloatButtons();
                            activity.saveTraceOpen = false;
                            loadBulleValeurSize();
                            enregistrerParcoursActionButton.setIcon(R.drawable.sailboat);
                        }
                    })
                    .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {

                        }
                    })
                    .show();

        }else{
            // When not recording, the panel closes at once and the float buttons come back.
            closeMenuTraceLayout();
            showFloatButtons();
            enregistrerParcoursActionButton.setIcon(R.drawable.sailboat);
            activity.saveTraceOpen = false;
            loadBulleValeurSize();
        }

    }

    /**
     * While recording, "show" draws the live points as one orange line. When not recording, it
     * redraws the saved trace coloured by speed. "Hide" removes whatever lines were last drawn.
     */
    public void afficherCacherTrace(boolean afficher){

        if(activity.saveTraceOn){

            if(afficher){

                if(lineManager != null && mapboxMap != null) {

                    // While recording with no points yet, nothing is drawn.
                    if(activity.pointsTrace != null && activity.pointsTrace.size() > 0) {

                        List<LineOptions> lineOptions = new ArrayList<>();
                        lineOptions.add(new LineOptions()
                                .withLatLngs(activity.pointsTrace)
                                .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))));

                        lastLines = lineManager.create(lineOptions);

                    }

                }

            }else{

                if(lineManager != null && mapboxMap != null) {

                    if(lastLines != null) {
                        // lastLines is cleared after deletion, so a second hide does not try to
                        // delete the same lines again.
                        lineManager.delete(lastLines);
                        lastLines = null;
                    }

                }

            }

        }else{

            if(afficher){

                showTraceWithColorVitesse();

            }else{

                if(lineManager != null && mapboxMap != null) {

                    if(lastLines != null) {
                        lineManager.delete(lastLines);
                        lastLines = null;
                    }

                }

            }

        }

    }

    public void showFloatButtons(){
        buttonsLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation. Only OUI stops the recording and persists and redraws the trace; NON
     * leaves recording running.
     */
    public void stopTraceAction(){

        new AlertDialog.Builder(activity)
                .setMessage(getString(R.string.Souhaitez_vous_arreter_l_enregistrement))
                .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        activity.saveTraceOn = false;
                        playTraceImageView.setImageResource(R.drawable.btn_play_v2);

                        saveLastTrace();
                    }
                })
                .setNegativeButton(R.string.NON, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                })
                .show();

    }

    /**
     * Builds the JSON trace record from the activity's recorded points, distances and speeds. It
     * stores "trace", "time", "distance", "vitesses" and, when speeds exist, "vitesseMin",
     * "vitesseMax" and "vitesseMoy".
     */
    public void saveLastTrace(){

        DOAppPreferences preferences = new DOAppPreferences(activity);

        JSONObject mainObject = new JSONObject();

        JSONArray jsonArray = new JSONArray();

        for (LatLng latLng : activity.pointsTrace) {

            JSONObject elemObject = new JSONObject();
            try {
                elemObject.put("latitude" , latLng.getLatitude());
                elemObject.put("longitude" , latLng.getLongitude());
            } catch (JSONException e) {

            }

            jsonArray.put(elemObject);

        }

        try {
            mainObject.put("trace",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        int duree = DOUtils.getSecondsBetween(activity.saveTraceDate, new Date());
        try {
            mainObject.put("time", duree);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        float distance = 0.0f;
        // Total distance is the sum of the recorded per-step distance strings. A non-numeric entry
        // throws NumberFormatException, which is not caught here.
        for (String distanceString : activity.arrayOfDistances) {
            distance = distance + Float.parseFloat(distanceString);
        }
        try {
            mainObject.put("distance", distance);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray vitesseArray = new JSONArray();

        // The min, max and average keys are only written when at least one speed exists. This also
        // keeps number above zero for the division below. Example: speeds 2, 4 and 9 give min 2,
        // max 9 and average 5.
        if(activity.arrayOfVitesses.size() > 0){
            // These start values mean max stays 0.0 if every speed is negative, and a speed at or
            // above 999999 never becomes min.
            double min = 999999.0;
            double max = 0.0;
            double avg = 0.0;
            double sum = 0.0;
            int number = 0;
            for (String string : activity.arrayOfVitesses) {
                double vitesse = Double.parseDouble(string);

                try {
                    vitesseArray.put(vitesse);
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                if(vitesse < min){
                    min = vitesse;
                }

                if(vitesse > max){
                    max = vitesse;
                }

                sum = sum + vitesse;
                number++;
            }

            avg = sum / number;

            try {
                mainObject.put("vitesseMin", min);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                mainObject.put("vitesseMax", max);
            } catch (JSONException e) {
                e.printStackTrace();
            }

            try {
                mainObject.put("vitesseMoy", avg);
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }

        try {
            // "vitesses" is always written, as an empty array when there are no speeds. The
            // per-segment colouring reads it by point index.
            mainObject.put("vitesses",vitesseArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The new trace is saved and then redrawn from storage, so the map shows what was actually
        // persisted.
        preferences.saveTrace(mainObject);

        showTraceWithColorVitesse();
    }

    /**
     * Redraws the last saved trace. Above zoomTrace, each segment is coloured by its speed as a
     * share of vitesseMax, in 5% bands running from green to red; at or below it, the trace is one
     * orange line.
     */
    public  void showTraceWithColorVitesse(){

        // Without a LineManager there is nowhere to draw, so nothing happens, not even reading the
        // saved trace.
        if(lineManager == null){
            return;
        }

        // Previous lines are removed before redrawing, so repeated calls do not stack duplicate
        // polylines on the map.
        if(lastLines != null) {
            lineManager.delete(lastLines);
        }

        DOAppPreferences preferences = new DOAppPreferences(activity);
        JSONObject traceObject = preferences.trace();

        if(traceObject != null){

            // Loading the saved trace replaces the activity's point list, so any live recorded
            // points held there are discarded.
            activity.pointsTrace = new ArrayList<>();

            JSONArray jsonArray = null;
            try {
                jsonArray = traceObject.getJSONArray("trace");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if(jsonArray != null){
                for (int i = 0; i < jsonArray.length(); i++) {

                    JSONObject jsonObject = null;
                    try {
                        // An element that is not a JSON object throws ClassCastException. That
                        // exception is not caught here.
                        jsonObject = (JSONObject) jsonArray.get(i);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    if(jsonObject != null){

                        // If "latitude" or "longitude" is missing, the LatLng keeps its default
                        // value for that coordinate and the point is still added.
                        LatLng latLng = new LatLng();
                        try {
                            latLng.setLatitude(jsonObject.getDouble("latitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        try {
                            latLng.setLongitude(jsonObject.getDouble("longitude"));
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        activity.pointsTrace.add(latLng);
                    }

                }

                if(activity.pointsTrace.size() > 0){

                    // Per-segment colouring is only used when zoomed in past zoomTrace (10). At
                    // lower zoom, the whole trace is drawn as one orange polyline.
                    if(lastZoom > zoomTrace){

                        int index = 0;
                        List<LineOptions> arrayLists = new ArrayList<>();
                        List<LineOptions> lineOptions = new ArrayList<>();

                        // Speeds are matched to points by position: vitesses[i] colours the
                        // segment that ends at point i. Point 0 only starts the first segment, so
                        // it is skipped and never reads vitesses[0].
                        for (LatLng latLng : activity.pointsTrace) {

                            if(index == 0){
                                index++;
                                continue;
                            }

                            double vitesse = 0.0;
                            try {
                                // If the "vitesses" array is missing or shorter than the point
                                // list, the speed stays 0.0. That gives 0%, so the segment is
                                // drawn in the first green band.
                                vitesse = traceObject.getJSONArray("vitesses").getDouble(index);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            double vitesseMax = 0.0;
                            try {
                                vitesseMax = traceObject.getDouble("vitesseMax");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            ArrayList<LatLng> tempPoints = new ArrayList<>();

                            // Each segment polyline also takes the point before and the point
                            // after, when they exist, so neighbouring segments overlap and the
                            // coloured trace has no gaps at the joins. The earlier point is only
                            // added from index 3 on; at index 2 the polyline starts at point 1.
                            if(index > 2){

                                tempPoints.add(activity.pointsTrace.get(index - 2));

                            }

                            tempPoints.add(activity.pointsTrace.get(index - 1));
                            tempPoints.add(activity.pointsTrace.get(index));

                            if(activity.pointsTrace.size() > index + 1) {

                                tempPoints.add(activity.pointsTrace.get(index + 1));

                            }

                            if(vitesseMax > 0){

                                // speed as a percentage of the max speed picks the segment colour
                                double pourcentageValeur = 100 * vitesse / vitesseMax;
                                if(pourcentageValeur >= 0.0 && pourcentageValeur <= 5.0){
                                    //Color #00FF00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#00FF00"));
                                }else if(pourcentageValeur >= 5.0 && pourcentageValeur <= 10.0){
                                    //Color #1CFD00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#1CFD00"));
                                }else if(pourcentageValeur >= 10.0 && pourcentageValeur <= 15.0){
                                    //Color #38FB00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#38FB00"));
                                }else if(pourcentageValeur >= 15.0 && pourcentageValeur <= 20.0){
                                    //Color #55F900
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#55F900"));
                                }else if(pourcentageValeur >= 20.0 && pourcentageValeur <= 25.0){
                                    //Color #71F700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#71F700"));
                                }else if(pourcentageValeur >= 25.0 && pourcentageValeur <= 30.0){
                                    //Color #8DF500
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#8DF500"));
                                }else if(pourcentageValeur >= 30.0 && pourcentageValeur <= 35.0){
                                    //Color #AAF300
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#AAF300"));
                                }else if(pourcentageValeur >= 35.0 && pourcentageValeur <= 40.0){
                                    //Color #C6F100
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#C6F100"));
                                }else if(pourcentageValeur >= 40.0 && pourcentageValeur <= 45.0){
                                    //Color #E2EF00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#E2EF00"));
                                }else if(pourcentageValeur >= 45.0 && pourcentageValeur <= 50.0){
                                    //Color #FFEE00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFEE00"));
                                }else if(pourcentageValeur >= 50.0 && pourcentageValeur <= 55.0){
                                    //Color #FFD600
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFD600"));
                                }else if(pourcentageValeur >= 55.0 && pourcentageValeur <= 60.0){
                                    //Color #FFBE00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFBE00"));
                                }else if(pourcentageValeur >= 60.0 && pourcentageValeur <= 65.0){
                                    //Color #FFA600
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FFA600"));
                                }else if(pourcentageValeur >= 65.0 && pourcentageValeur <= 70.0){
                                    //Color #FF8E00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF8E00"));
                                }else if(pourcentageValeur >= 70.0 && pourcentageValeur <= 75.0){
                                    //Color #FF7700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF7700"));
                                }else if(pourcentageValeur >= 75.0 && pourcentageValeur <= 80.0){
                                    //Color #FF5F00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF5F00"));
                                }else if(pourcentageValeur >= 80.0 && pourcentageValeur <= 85.0){
                                    //Color #FF4700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF4700"));
                                }else if(pourcentageValeur >= 85.0 && pourcentageValeur <= 90.0){
                                    //Color #FF2F00
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF2F00"));
                                }else if(pourcentageValeur >= 90.0 && pourcentageValeur <= 95.0){
                                    //Color #FF1700
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF1700"));
                                }else if(pourcentageValeur >= 95.0 && pourcentageValeur <= 100.0){
                                    //Color #FF0000
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor("#FF0000"));
                                }else{

                                    // Black covers percentages below 0 or above 100, for example a
                                    // negative speed or a speed above the stored max.
                                    lineOptions.add(new LineOptions()
                                            .withLatLngs(tempPoints)
                                            .withLineWidth(3f)
                                            .withLineColor(ColorUtils.colorToRgbaString(Color.BLACK)));

                                }

                            }else{

                                // When vitesseMax is missing, zero or negative, there is no scale
                                // to measure against, so every segment is drawn black.
                                lineOptions.add(new LineOptions()
                                        .withLatLngs(tempPoints)
                                        .withLineWidth(3f)
                                        .withLineColor(ColorUtils.colorToRgbaString(Color.BLACK)));

                            }

                            index++;

                        }

                        arrayLists.addAll(lineOptions);
                        lastLines = lineManager.create(arrayLists);
                    }else{

                        List<LineOptions> lineOptions = new ArrayList<>();
                        lineOptions.add(new LineOptions()
                                .withLatLngs(activity.pointsTrace)
                                .withLineWidth(3f)
                                .withLineColor(ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))));

                        lastLines = lineManager.create(lineOptions);

                    }



                }
            }
        }

    }


}
