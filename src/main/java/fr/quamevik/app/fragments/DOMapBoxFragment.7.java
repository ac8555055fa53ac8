package fr.quamevik.app.fragments;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import com.mapbox.mapboxsdk.annotations.Icon;
import com.mapbox.mapboxsdk.annotations.IconFactory;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.plugins.annotation.Line;
import com.mapbox.mapboxsdk.plugins.annotation.LineManager;
import com.mapbox.mapboxsdk.plugins.annotation.LineOptions;
import com.mapbox.mapboxsdk.style.layers.RasterLayer;
import com.mapbox.mapboxsdk.style.sources.ImageSource;
import com.mapbox.mapboxsdk.utils.ColorUtils;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.models.DOBathy;
import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Classe utilisée pour afficher la carte mapbox
 */

public class DOMapBoxFragment extends Fragment {

    // ACTIVITY
    private DOMainActivity activity;

    // LAYOUTS
    private RelativeLayout menuTraceLayout,
            buttonsBottomVideLayout;

    private LinearLayout buttonsLayout;

    private boolean menuTraceLayoutReduce;

    // IMAGEVIEWS
    private ImageView playTraceImageView,
            reduceImageView;

    // TEXTVIEWS
    private TextView dureeValueTextView,
            distanceValueTextView,
            afficherTextView,
            vminTextView,
            vmaxTextView,
            vmoyTextView,
            dureeTrace2TextView,
            distanceTrace2TextView;

    // CARTE MAPBOX
    public MapboxMap mapboxMap;

    private MarkerOptions myMarker;

    // TRACE
    private LineManager lineManager;

    private List<Line> lastLines;

    // AUTRES
    public boolean showBathy;

    private boolean isDestroy;


    // PLAY TRACE
    public void playTraceAction() {
        // Acts as a toggle: while a trace is recording the button stops it, otherwise it asks for
        // confirmation before starting a new one.
        if (activity.saveTraceOn) {

            stopTraceAction();

        } else {
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
            alertDialog.setMessage(getString(R.string.Souhaitez_vous_lancer_l_enregistrement));
            alertDialog.setPositiveButton(R.string.OUI,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag must be set before the two refresh calls below, because
                            // both return at once or show the stored trace when it is false.
                            activity.saveTraceOn = true;
                            activity.saveTraceDate = new Date();
                            // Fresh lists so speeds, distances and points from an earlier trace
                            // are not mixed into the new one.
                            activity.arrayOfVitesses = new ArrayList<>();
                            activity.arrayOfDistances = new ArrayList<>();
                            activity.pointsTrace = new ArrayList<>();
                            playTraceImageView.setImageResource(R.drawable.btn_stop_v2);
                            DOAppPreferences pref = new DOAppPreferences(activity);
                            pref.setTraceAfficher(true);
                            // Replaces the stored finished trace with an empty object, so its old
                            // values are no longer shown once this recording stops.
                            pref.saveTrace(new JSONObject());
                            afficherTextView.setText(getString(R.string.Masquer));
                            dureeValueTextView.setText("00:00:00");
                            dureeTrace2TextView.setText(getString(R.string.Duree) + " : 00:00:00");
                            vmaxTextView.setText("0 " + "kt");
                            vminTextView.setText("0 " + "kt");
                            vmoyTextView.setText("0 " + "kt");
                            distanceValueTextView.setText("0 " + "nm");
                            distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + "0 " + "nm");
                            // Each of these calls starts its own cycle that reposts itself through
                            // a Handler.
                            refreshTraceInfos();
                            refreshTrace();
                        }
                    });
            alertDialog.setNegativeButton(R.string.NON,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });

            alertDialog.show();

        }
    }

    // DEMANDE GLOBAL LISTE DE BATEAUX
    public void refreshAllBoats() {
        new GetAllBoatsAround().startTask();
    }

    //  appel de rafraichissement de la trace
    public void refreshTrace() {

        // The two checks below are the only ways the redraw cycle ends; the paused and
        // map-not-ready branches keep retrying instead.
        if (isDestroy)
            return;

        if (!activity.saveTraceOn)
            return;

        // While paused nothing is drawn; the check is retried every 1500 ms.
        if (activity.isOnPause) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTrace();
                }
            }, 1500);
            return;
        }

        // The map or the line manager may not be ready yet after the view is created, so the check
        // is retried every 500 ms.
        if (mapboxMap == null || lineManager == null) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTrace();
                }
            }, 500);
            return;
        }

        if (activity.pointsTrace != null && activity.pointsTrace.size() > 0) {

            // The whole polyline is rebuilt from every recorded point on each pass. lastLines
            // holds what is currently drawn and is null until the first draw.
            if (lastLines != null) {
                List<LineOptions> latLngs = new ArrayList<>();
                latLngs.add(new LineOptions()
                        .withLatLngs(activity.pointsTrace)
                        .withLineColor(
                                ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))
                        )
                );
                // The new line is created before the old one is deleted, so the trace never
                // vanishes between two passes.
                List<Line> lines = lineManager.create(latLngs);
                lineManager.delete(lastLines);
                lastLines = lines;
            } else {
                List<LineOptions> latLngs = new ArrayList<>();
                latLngs.add(new LineOptions()
                        .withLatLngs(activity.pointsTrace)
                        .withLineColor(
                                ColorUtils.colorToRgbaString(Color.rgb(235, 119, 46))
                        )
                );
                lastLines = lineManager.create(latLngs);
            }

        }

        // prochain test avec délais et récursivité
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTrace();
            }
        }, 1900);
    }

    // rafraichissement des infos de la trace
    public void refreshTraceInfos() {

        if (isDestroy)
            return;

        // While paused, the labels are left untouched and the check is retried every 500 ms.
        if (activity.isOnPause) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    refreshTraceInfos();
                }
            }, 500);
            return;
        }

        // Not recording: the labels are first reset to zero, then overwritten with the stored
        // finished trace if there is one.
        if (!activity.saveTraceOn) {

            dureeValueTextView.setText("00:00:00");
            dureeTrace2TextView.setText(getString(R.string.Duree) + " : " + "00:00:00");
            vmaxTextView.setText("0 " + "kt");
            vminTextView.setText("0 " + "kt");
            vmoyTextView.setText("0 " + "kt");
            distanceValueTextView.setText("0 " + "nm");
            distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + "0 " + "nm");

            // affichage des infos une fois la trace terminée
            DOAppPreferences pref = new DOAppPreferences(activity);
            JSONObject trace = pref.trace();
            if (trace != null) {

                // durée
                try {
                    // "time" is in seconds. For example, 3725 gives 01:02:05. Hours do not wrap at
                    // 24, so 90000 gives 25:00:00.
                    int time = trace.getInt("time");
                    int sec = time % 60;
                    int min = (time / 60) % 60;
                    int hours = time / 60 / 60;
                    dureeValueTextView.setText(
                            String.format("%02d", hours) + ":" +
                                    String.format("%02d", min) + ":" +
                                    String.format("%02d", sec)
                    );
                    dureeTrace2TextView.setText(
                            getString(R.string.Duree) + " : " +
                                    String.format("%02d", hours) + ":" +
                                    String.format("%02d", min) + ":" +
                                    String.format("%02d", sec)
                    );
                } catch (JSONException e) {
                    // Each group is read in its own try, so a missing key leaves only that group
                    // at zero.
                    e.printStackTrace();
                }

                // distance
                try {
                    // Stored in metres and divided by 1852 metres per nautical mile. For example,
                    // 3704 gives 2.00 nm.
                    double distance = trace.getDouble("distance");
                    distanceValueTextView.setText(String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
                    distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // vitesses
                try {
                    double vmin = trace.getDouble("vitesseMin");
                    double vmax = trace.getDouble("vitesseMax");
                    double vmoy = trace.getDouble("vitesseMoy");
                    vmaxTextView.setText(String.format("%.2f", vmax) + " " + "kt");
                    vminTextView.setText(String.format("%.2f", vmin) + " " + "kt");
                    vmoyTextView.setText(String.format("%.2f", vmoy) + " " + "kt");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        } else {
            // Elapsed time is measured from the start date set when recording began.
            int seconds = DOUtils.getSecondsBetween(activity.saveTraceDate, new Date());
            int sec = seconds % 60;
            int min = (seconds / 60) % 60;
            int hours = seconds / 60 / 60;
            dureeValueTextView.setText(
                    String.format("%02d", hours) + ":" +
                            String.format("%02d", min) + ":" +
                            String.format("%02d", sec)
            );
            dureeTrace2TextView.setText(getString(R.string.Duree) + " : " +
                    String.format("%02d", hours) + ":" +
                    String.format("%02d", min) + ":" +
                    String.format("%02d", sec)
            );

            // vitesses
            if (activity.arrayOfVitesses.size() > 0) {
                // The large starting minimum is replaced by the first sample. The maximum starts
                // at 0, which assumes speeds are never negative. For example, "3", "5" and "4"
                // give a minimum of 3.00, a maximum of 5.00 and an average of 4.00.
                double vmin = 999999;
                double vmax = 0;
                double vmoy = 0;
                double vitesse;
                int totalVitesse = 0;
                for (String _vitesse : activity.arrayOfVitesses) {
                    // A value that is not a number throws NumberFormatException, which is not
                    // caught here.
                    vitesse = Double.parseDouble(_vitesse);
                    if (vitesse < vmin)
                        vmin = vitesse;
                    if (vitesse > vmax)
                        vmax = vitesse;
                    vmoy += vitesse;
                    totalVitesse++;
                }
                // The size check above guarantees totalVitesse is at least 1, so this never
                // divides by zero.
                vmoy = vmoy / ((double) totalVitesse);
                vmaxTextView.setText(String.format("%.2f", vmax) + " " + "kt");
                vminTextView.setText(String.format("%.2f", vmin) + " " + "kt");
                vmoyTextView.setText(String.format("%.2f", vmoy) + " " + "kt");
            }

            // distance
            if (activity.arrayOfDistances.size() > 0) {
                // The metre segments are added up as a float before being converted to nautical
                // miles.
                float distance = 0f;
                for (String newDistance : activity.arrayOfDistances)
                    distance += Float.parseFloat(newDistance);
                distanceValueTextView.setText(String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
                distanceTrace2TextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distance / 1852) + " " + "nm"));
            }

        }

        // Reposted every 500 ms whether or not a trace is recording, so the labels also follow a
        // later start or stop. Only isDestroy ends this cycle.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshTraceInfos();
            }
        }, 500);

    }

    // masquage des boutons flottants
    public void hideFloatButtons() {
        buttonsLayout.setVisibility(View.GONE);
    }

    // affichage du menu de trace
    public void showMenuTraceLayout() {

        // Returning when already visible makes repeated calls harmless.
        if (menuTraceLayout.getVisibility() == View.VISIBLE)
            return;

        menuTraceLayoutReduce = false;
        ((ImageView) getView().findViewById(R.id.upDownImageView)).setImageResource(R.drawable.bar_down);
        ((ImageView) getView().findViewById(R.id.closeTraceImageView)).setVisibility(View.VISIBLE);
        menuTraceLayout.setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.expandDataLayout)).setVisibility(View.VISIBLE);
        ((LinearLayout) getView().findViewById(R.id.moyenneDataLayout)).setVisibility(View.VISIBLE);
        ((RelativeLayout) getView().findViewById(R.id.dureeDistanceLayout)).setVisibility(View.GONE);

    }

    // masquage du menu trace
    public void closeMenuTraceLayout() {
        if (menuTraceLayout.getVisibility() == View.GONE)
            return;
        menuTraceLayout.setVisibility(View.GONE);
        buttonsBottomVideLayout.setVisibility(View.GONE);
    }

    // on reduit le menu de trace
    public void reduceMenuTraceLayout() {
        // In reduced mode the floating buttons take the place of the menu, and the reduce icon
        // allows it to be reopened.
        showFloatButtons();
        reduceImageView.setVisibility(View.VISIBLE);
        menuTraceLayout.setVisibility(View.GONE);
    }

    // on étend le menu
    public void expandMenuTraceLayout() {
        hideFloatButtons();
        reduceImageView.setVisibility(View.GONE);
        buttonsBottomVideLayout.setVisibility(View.GONE);
        menuTraceLayout.setVisibility(View.VISIBLE);
    }

    // on va sur l'ancrage
    public void ancrerAction(DOAppPreferences pref) {

        if (activity.myLocation == null)
            return;

        // on vérifie qu'on est connecté
        if (pref.getVariable("access_token") == null || pref.getVariable("access_token").length() <= 0) {
            activity.showPopupIdentificationNecessaire();
        }

        // Recentres on the current position and keeps the current zoom.
        CameraPosition position = new CameraPosition.Builder()
                .target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()))
                .zoom(mapboxMap.getCameraPosition().zoom)
                .build();
        mapboxMap.moveCamera(CameraUpdateFactory.newCameraPosition(position));

        activity.mainLoadingLayout.setVisibility(View.VISIBLE);

        // Runs 2000 ms after the camera move. The chosen background and the ancrage zoom flag are
        // saved before the next screen opens.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                new DOAppPreferences(activity);
                pref.setFond(getIdFond());
                pref.saveVariable("is_for_ancrage_zoom", "true");

                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {

                    DOAncrageFragment fragment = new DOAncrageFragment();
                    // The new fragment gets the zoom at the time it opens and a reference back to
                    // this map.
                    fragment.zoomMap = mapboxMap.getCameraPosition().zoom;
                    fragment.mapBoxFragment = DOMapBoxFragment.this;
                    activity.setFragment(fragment, false);
                }

            }
        }, 2000);
    }

    // ACCES AUX BATHYS
    private ArrayList<DOBathy> arrayOfBathys;

    private ArrayList<RasterLayer> arrayOfLayersBathys;

    private ArrayList<ImageSource> arrayOfSources;

    /**
     * The loading layout is shown first, and the work is delayed by 1000 ms so it can be drawn
     * before the blocking work starts.
     */
    public void showBathy() {
        if (mapboxMap != null) {
            activity.mainLoadingLayout.setVisibility(View.VISIBLE);

            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showBathyDo();
                }
            }, 1000);
        }
    }

    public void showBathyDo() {

        // on enlève toutes les précédentes bathys
        List<Marker> markers = mapboxMap.getMarkers();
        // Only markers whose snippet starts with "bathy" are removed; the position marker and any
        // other marker stay on the map.
        for (Marker it : markers) {

            // This work runs in a posted task, so the fragment may already be destroyed; the same
            // check is repeated before each map change below.
            if (isDestroy)
                return;

            // on conserve le marqueur de position
            if (myMarker != null && it.equals(myMarker.getMarker()))
                continue;

            if (it.getSnippet() == null || !it.getSnippet().startsWith("bathy"))
                continue;

            mapboxMap.removeMarker(it);
        }

        // Layers are removed before their sources, because a source that a layer still uses is not
        // removed.
        if (arrayOfLayersBathys != null) {
            for (RasterLayer it : arrayOfLayersBathys) {
                mapboxMap.getStyle().removeLayer(it);
            }
        }
        if (arrayOfSources != null) {
            for (ImageSource it : arrayOfSources) {
                mapboxMap.getStyle().removeSource(it);
            }
        }

        if (isDestroy)
            return;

        // on récupère la zone affichable
        DOAppPreferences pref = new DOAppPreferences(activity);
        JSONObject json = null;
        // The "bathy" preference holds a GeoJSON feature collection; a missing or unparsable value
        // leaves no bathys to show.
        if (pref.getVariable("bathy") != null)
            try {
                json = new JSONObject(pref.getVariable("bathy"));
            } catch (JSONException e) {
                e.printStackTrace();
            }

        // parsing de Bathy
        arrayOfBathys = new ArrayList<>();
        arrayOfLayersBathys = new ArrayList<>();
        arrayOfSources = new ArrayList<>();
        JSONArray features = null;
        if (json != null) {
            try {
                features = json.getJSONArray("features");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (features != null)
            for (int i = 0; i < features.length(); i++) {
                JSONObject feature = null;
                try {
                    feature = (JSONObject) features.get(i);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (feature != null) {
                    DOBathy bathy = new DOBathy();
                    try {
                        bathy.setNom(feature.getJSONObject("properties").getString("Maille"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        bathy.setDate(feature.getJSONObject("properties").getString("Date"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    JSONArray coordinates = null;
                    try {
                        coordinates = feature.getJSONObject("geometry").getJSONArray("coordinates");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Only polygons with exactly one ring are accepted. Features with a different
                    // ring count are skipped entirely.
                    if (coordinates != null && coordinates.length() == 1) {
                        try {
                            coordinates = (JSONArray) coordinates.get(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        for (int j = 0; j < coordinates.length(); j++) {
                            JSONArray coordinate = null;
                            try {
                                coordinate = (JSONArray) coordinates.get(j);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Positions that do not have exactly two values, such as those with an
                            // altitude, are skipped.
                            if (coordinate != null && coordinate.length() == 2) {
                                try {
                                    // GeoJSON positions are ordered longitude first, then
                                    // latitude.
                                    double longitude = coordinate.getDouble(0);
                                    double latitude = coordinate.getDouble(1);

                                    DOPointBathy pointBathy = new DOPointBathy();
                                    pointBathy.setLatitude(latitude);
                                    pointBathy.setLongitude(longitude);
                                    bathy.getArrayOfPoints().add(pointBathy);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        } // fin points
                        // The center is only computed with more than four points; a closed
                        // rectangle ring already has five.
                        if (bathy.getArrayOfPoints().size() > 4)
                            bathy.calculateCenter();
                        arrayOfBathys.add(bathy);
                    }
                }
            }

        // ajout des marqueurs de bathys
        for (DOBathy bathy : arrayOfBathys) {

            if (isDestroy)
                return;

            boolean isDownloaded = true;
            Bitmap btnBitmap;
            // The "bathy" + name preference holds the date of the downloaded version. A missing
            // value gives a rose button, a matching date a green one, and a different date a
            // rose-and-green one.
            if (pref.getVariable("bathy" + bathy.getNom()) == null) {
                isDownloaded = false;
                btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_rose);
            } else {
                if (bathy.getDate().equals(pref.getVariable("bathy" + bathy.getNom()))) {
                    btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_vert);
                } else {
                    btnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.map_btn3d_rose_vert);
                }
            }
            if (isDestroy)
                return;
            if (!isDownloaded) { // affichage du bouton download
                Icon scaledIcon = IconFactory.getInstance(activity).fromBitmap(btnBitmap);
                MarkerOptions markerOptions = new MarkerOptions()
                        .position(new LatLng(bathy.getCenter().getLatitude(), bathy.getCenter().getLongitude()))
                        .icon(scaledIcon)
                        .setSnippet("bathy" + bathy.getNom());
                if (isDestroy)
                    return;
                mapboxMap.addMarker(markerOptions);
            } else { // téléchargée
                if (btnBitmap != null) {
                    Icon scaledIcon = IconFactory.getInstance(activity).fromBitmap(btnBitmap);
                    MarkerOptions markerOptions = new MarkerOptions()
                            .position(new LatLng(bathy.getCenter().getLatitude(), bathy.getCenter().getLongitude()))
                            .icon(scaledIcon)
                            .setSnippet("bathy" + bathy.getNom());
                    if (isDestroy)
                        return;
                    mapboxMap.addMarker(markerOptions);
                }
                // on ajoute en cache
                addBathyOnMapCache(bathy);
            }

        }

        // The loading layout is hidden 500 ms after the markers have been added.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                showBathyEnd();
            }
        }, 500);

    }

    public void showBathyEnd() {
        activity.mainLoadingLayout.setVisibility(View.GONE);
    }

    /**
     * Clears the same markers, layers and sources as the start of showBathyDo, without redrawing
     * anything.
     */
    public void hideBathy() {
        if (mapboxMap != null) {
            List<Marker> markers = mapboxMap.getMarkers();
            for (Marker it : markers) {

                if (isDestroy)
                    return;

                // on conserve le marqueur de position
                if (myMarker != null && it.equals(myMarker.getMarker()))
                    continue;

                if (it.getSnippet() == null || !it.getSnippet().startsWith("bathy"))
                    continue;

                mapboxMap.removeMarker(it);
            }

            if (arrayOfLayersBathys != null) {
                for (RasterLayer it : arrayOfLayersBathys) {
                    mapboxMap.getStyle().removeLayer(it);
                }
            }
            if (arrayOfSources != null) {
                for (ImageSource it : arrayOfSources) {
                    mapboxMap.getStyle().removeSource(it);
                }
                arrayOfSources = null;
            }
        }
    }
}
