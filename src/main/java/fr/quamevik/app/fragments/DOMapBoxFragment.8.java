package fr.quamevik.app.fragments;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.gson.JsonElement;
import com.mapbox.geojson.Feature;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOBoatASIBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOBoatBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOSpotAncrageBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOSpotBottomSheetFragment;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DOMapBoxFragment extends Fragment {
    
    private DOMainActivity activity;

    public MapboxMap mapboxMap;

    private Marker anchorMarker;

    private Polyline derapageTraitPolyline;
    private Polyline derapagePolyline;
    private Polyline anchorTraitPolyline;
    private Polyline emmelageTraitPolyline;

    private Polyline collisionPolyline;
    private Polyline collisionTraitPolyline;

    public boolean boatAsiBottomOpen = false;
    public boolean boatBottomOpen = false;
    public boolean spotBottomOpen = false;
    public boolean spotAnchorageBottomOpen = false;

    private ArrayList<DOSos> arrayOfSos;


    private FloatingActionButton ancrageActionButton;

    private ImageView signalImageView;
    private ProgressBar signalProgressBar;
    private LinearLayout bigValueLayout;
    private int typeBig;
    private TextView capValueTextView;
    private TextView vitesseValueTextView;
    private TextView bigValueTextView;
    private TextView bigValueUniteTextView;

    private LinearLayout invitationLinearLayout;

    
    public void showPopupSpotAnchorage(final DOAnchorageSpot selectedAnchorageSpot) {

        // The flag stops a second sheet from stacking while one is open. Only the sheet's close
        // callback clears it, so if that callback never fires, no further anchorage sheet opens.
        if (spotAnchorageBottomOpen) {
            return;
        }
        spotAnchorageBottomOpen = true;

        DOSpotAncrageBottomSheetFragment dOSpotAncrageBottomSheetFragment = new DOSpotAncrageBottomSheetFragment();
        dOSpotAncrageBottomSheetFragment.anchorageSpot = selectedAnchorageSpot;
        // getTag() is still null on a fragment not yet added, so the sheet is shown without a tag.
        dOSpotAncrageBottomSheetFragment.show(activity.getSupportFragmentManager(), dOSpotAncrageBottomSheetFragment.getTag());

        // The listener is attached after show(), which only commits a fragment transaction, so it
        // is set before the sheet can be dismissed.
        dOSpotAncrageBottomSheetFragment.setSpotAncrageBottomSheetFragmentListener(new DOSpotAncrageBottomSheetFragment.OnObsBottomSheetSpotAncrageFragmentListener() {
            @Override
            public void closeBottomSheetSpotAncrage(DOSpotAncrageBottomSheetFragment dOSpotAncrageBottomSheetFragment) {
                spotAnchorageBottomOpen = false;
            }
        });

    }

    public void showPopupBoatASI(final DOASIBoat selectedBoat) {

        if (boatAsiBottomOpen) {
            return;
        }
        boatAsiBottomOpen = true;

        DOBoatASIBottomSheetFragment dOBoatASIBottomSheetFragment = new DOBoatASIBottomSheetFragment();
        dOBoatASIBottomSheetFragment.asiBoat = selectedBoat;
        dOBoatASIBottomSheetFragment.show(activity.getSupportFragmentManager(), dOBoatASIBottomSheetFragment.getTag());

        dOBoatASIBottomSheetFragment.setBoatASIBottomSheetFragmentListener(new DOBoatASIBottomSheetFragment.OnObsBottomSheetBoatASIFragmentListener() {
            @Override
            public void closeBottomSheetBoatASI(DOBoatASIBottomSheetFragment dOBoatASIBottomSheetFragment) {
                boatAsiBottomOpen = false;
            }
        });

    }
    public void showPopupBoat(final DOBoat selectedBoat) {

        if (boatBottomOpen) {
            return;
        }
        boatBottomOpen = true;

        DOBoatBottomSheetFragment dOBoatBottomSheetFragment = new DOBoatBottomSheetFragment();
        dOBoatBottomSheetFragment.boat = selectedBoat;
        dOBoatBottomSheetFragment.show(activity.getSupportFragmentManager(), dOBoatBottomSheetFragment.getTag());

        dOBoatBottomSheetFragment.setBoatBottomSheetFragmentListener(new DOBoatBottomSheetFragment.OnObsBottomSheetBoatFragmentListener() {
            @Override
            public void closeBottomSheetBoat(DOBoatBottomSheetFragment dOBoatBottomSheetFragment) {
                boatBottomOpen = false;
            }
        });

    }

    public void showPopupSpot(DOSpot currentActiveSpot) {


        if (spotBottomOpen) {
            return;
        }
        spotBottomOpen = true;

        DOSpotBottomSheetFragment dOSpotBottomSheetFragment = new DOSpotBottomSheetFragment();
        dOSpotBottomSheetFragment.currentSpot = currentActiveSpot;
        dOSpotBottomSheetFragment.show(activity.getSupportFragmentManager(), dOSpotBottomSheetFragment.getTag());

        dOSpotBottomSheetFragment.setObsBottomSheetSpotFragmentListener(new DOSpotBottomSheetFragment.OnObsBottomSheetSpotFragmentListener() {
            @Override
            public void closeBottomSheetSpot(DOSpotBottomSheetFragment dOSpotBottomSheetFragment) {
                spotBottomOpen = false;
            }
        });


    }

    /**
     * Once the user hides the banner, later calls keep it hidden until this flag is reset.
     */
    public boolean closeSOS = false;
    /**
     * Requires getView() to be non-null, and arrayOfSos to be non-null when showSOS is true.
     */
    public void showSOSView(boolean showSOS) {

        final RelativeLayout sosLayout = getView().findViewById(R.id.sosLayout);

        if (showSOS && closeSOS == false) {

            sosLayout.setVisibility(View.VISIBLE);

            TextView messageSOSTextView = getView().findViewById(R.id.messageSOSTextView);
            // Only counts above one take the plural string; zero and one both use the singular.
            if (arrayOfSos.size() > 1) {
                messageSOSTextView.setText(arrayOfSos.size()+" "+getString(R.string._alertes_sos));
            } else {
                messageSOSTextView.setText(arrayOfSos.size()+" "+getString(R.string._alerte_sos));
            }

            TextView voirSOSTextView = getView().findViewById(R.id.voirSOSTextView);
            // setOnClickListener replaces the previous listener, so repeated calls do not add
            // handlers.
            voirSOSTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    DOSosFragment dOSosFragment = new DOSosFragment();
                    dOSosFragment.back = true;
                    activity.pushFragment(dOSosFragment, true);
                }
            });

            TextView titreSOSTextView = getView().findViewById(R.id.titreSOSTextView);
            titreSOSTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    DOSosFragment dOSosFragment = new DOSosFragment();
                    dOSosFragment.back = true;
                    activity.pushFragment(dOSosFragment, true);
                }
            });

            TextView masquerSOSTextView = getView().findViewById(R.id.masquerSOSTextView);
            masquerSOSTextView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    closeSOS = true;
                    sosLayout.setVisibility(View.GONE);
                }
            });

        } else {

            sosLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Resets the readouts when the GPS is off. Expects "unites_vitesse" to be set; codes 1 to 4
     * pick the unit, and any other value leaves the speed text as it was.
     */
    public void gpsOff() {

        signalProgressBar.setVisibility(View.INVISIBLE);
        signalImageView.setVisibility(View.VISIBLE);
        signalImageView.setImageResource(R.drawable.gps_gray);

        DOAppPreferences dOAppPreferences = new DOAppPreferences(activity);
        if (dOAppPreferences.getVariable("unites_vitesse").equals("1")) {

            vitesseValueTextView.setText("0 KM/H");

        } else if (dOAppPreferences.getVariable("unites_vitesse").equals("2")) {

            vitesseValueTextView.setText("0 KT");

        } else if (dOAppPreferences.getVariable("unites_vitesse").equals("3")) {

            vitesseValueTextView.setText("0 M.S");

        } else if (dOAppPreferences.getVariable("unites_vitesse").equals("4")) {

            vitesseValueTextView.setText("0 MPH");

        }

        capValueTextView.setText("-°");

        // typeBig 1 shows heading in the big readout, 2 shows speed; other values leave it
        // untouched.
        if (typeBig == 1) {
            bigValueTextView.setVisibility(View.VISIBLE);
            bigValueLayout.setVisibility(View.VISIBLE);
            bigValueUniteTextView.setVisibility(View.GONE);
            bigValueTextView.setText("-°");
        }

        if (typeBig == 2) {
            bigValueTextView.setVisibility(View.VISIBLE);
            bigValueLayout.setVisibility(View.VISIBLE);
            bigValueUniteTextView.setVisibility(View.VISIBLE);

            if (dOAppPreferences.getVariable("unites_vitesse").equals("1")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("KM/H");

            } else if (dOAppPreferences.getVariable("unites_vitesse").equals("2")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("KT");

            } else if (dOAppPreferences.getVariable("unites_vitesse").equals("3")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("M.S");

            } else if (dOAppPreferences.getVariable("unites_vitesse").equals("4")) {

                bigValueTextView.setText("0");
                bigValueUniteTextView.setText("MPH");

            }

        }

    }
    /**
     * Checked before viewport fetches so none start once the fragment is torn down.
     */
    private boolean isDestroy = false;

    /**
     * Fetches spots for the visible map area when logged in, the fragment is live and the map is
     * ready, then schedules itself again one minute later.
     */
    public void reloadBoats() {

        if (new DOAppPreferences(activity).getVariable("access_token") != null && isDestroy == false && getView() != null && mapboxMap != null) {
            // Bounds assume a north-up, untilted map: near (bottom) edge gives the minimum
            // latitude, far (top) edge the maximum, and the far corners give the longitude span.
            // With rotation or tilt these corners no longer bound the view.
            double southWest = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
            double northWest = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
            double minLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
            double maxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

            GetAllSpotsAround getAllSpotsAround = new GetAllSpotsAround();
            getAllSpotsAround.latitudeMin = southWest;
            getAllSpotsAround.latitudeMax = northWest;
            getAllSpotsAround.longitudeMin = minLongitude;
            getAllSpotsAround.longitudeMax = maxLongitude;
            getAllSpotsAround.startTask();
        }

        // Reschedule itself every minute
        final Handler handler = new Handler();
        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                reloadBoats();
            }
        };
        // The rerun is posted whether or not the guard passed, so polling continues while there is
        // no token or map yet. Each direct call starts its own one-minute chain.
        handler.postDelayed(runnable, 60*1000);
    }





    /**
     * Same viewport query as reloadBoats, run once without rescheduling.
     */
    public void refreshSpot() {

        if (new DOAppPreferences(activity).getVariable("access_token") != null && isDestroy == false && getView() != null && mapboxMap != null) {
            double southWest = mapboxMap.getProjection().getVisibleRegion().nearLeft.getLatitude();
            double northWest = mapboxMap.getProjection().getVisibleRegion().farLeft.getLatitude();
            double minLongitude = mapboxMap.getProjection().getVisibleRegion().farLeft.getLongitude();
            double maxLongitude = mapboxMap.getProjection().getVisibleRegion().farRight.getLongitude();

            GetAllSpotsAround getAllSpotsAround = new GetAllSpotsAround();
            getAllSpotsAround.latitudeMin = southWest;
            getAllSpotsAround.latitudeMax = northWest;
            getAllSpotsAround.longitudeMin = minLongitude;
            getAllSpotsAround.longitudeMax = maxLongitude;
            getAllSpotsAround.startTask();
        }
    }


    public void showInvitationView() {

        // Already visible means shown or opening, so the slide is not restarted.
        if (invitationLinearLayout.getVisibility() == View.VISIBLE) {
            return;
        }

        invitationLinearLayout.setVisibility(View.VISIBLE);

        // Animates from the current offset to +58 dp; closing goes to -58 dp, so the two calls
        // alternate between those fixed positions.
        ObjectAnimator animation = ObjectAnimator.ofFloat(invitationLinearLayout, "translationY", (float) DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();
    }

    public void closeInvitationView() {

        if (invitationLinearLayout.getVisibility() == View.GONE) {
            return;
        }

        ObjectAnimator animation = ObjectAnimator.ofFloat(invitationLinearLayout, "translationY", (float) -DOUtils.getValueInDP(activity, 58));
        animation.setDuration(300);
        animation.start();

        animation.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator arg0) {

            }

            @Override
            public void onAnimationRepeat(Animator arg0) {

            }

            @Override
            public void onAnimationEnd(Animator arg0) {
                // GONE is set only when the slide ends, so the view stays VISIBLE while the
                // animation runs.
                invitationLinearLayout.setVisibility(View.GONE);

                // Show the invitation again after a minute if the user is still not logged in
                final Handler handler = new Handler();
                final Runnable runnable = new Runnable() {
                    @Override
                    public void run() {

                        // Re-shows the invitation only if the user is still not logged in a minute
                        // after closing.
                        if (new DOAppPreferences(activity).getVariable("access_token") == null) {
                            showInvitationView();
                        }
                    }
                };
                handler.postDelayed(runnable, 60*1000);
            }

            @Override
            public void onAnimationCancel(Animator arg0) {

            }
        });

    }
    /**
     * With an anchor set, the button icon follows the seabed code from getIdFond: 1 off, 2 or 5
     * orange, 3, 4 or 0 on. Any other code keeps the current icon.
     */
    public void refreshAnchor(){

        DOAppPreferences dOAppPreferences = new DOAppPreferences(activity);

        if (dOAppPreferences.isAnchor()) {

            if (dOAppPreferences.getFond() == 1) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_off);

            } else if (dOAppPreferences.getFond() == 2 || dOAppPreferences.getFond() == 5) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_orange);

            } else if (dOAppPreferences.getFond() == 3) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_on);

            } else if (dOAppPreferences.getFond() == 4 || dOAppPreferences.getFond() == 0) {

                ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu_on);

            }

        } else {

            // mapboxMap must be non-null whenever any of these overlays exist. Only anchorMarker
            // is cleared; the polyline fields keep their references after removal.
            if (anchorMarker != null) {
                mapboxMap.removeMarker(anchorMarker);
                anchorMarker = null;
            }
            if (derapageTraitPolyline != null) {
                mapboxMap.removePolyline(derapageTraitPolyline);
            }
            if (derapagePolyline != null) {
                mapboxMap.removePolyline(derapagePolyline);
            }
            if (anchorTraitPolyline != null) {
                mapboxMap.removePolyline(anchorTraitPolyline);
            }
            if (collisionPolyline != null) {
                mapboxMap.removePolyline(collisionPolyline);
            }
            if (collisionTraitPolyline != null) {
                mapboxMap.removePolyline(collisionTraitPolyline);
            }

            if (emmelageTraitPolyline != null) {
                mapboxMap.removePolyline(emmelageTraitPolyline);
            }

            ancrageActionButton.setIcon(R.drawable.btn_ancrer_menu);
        }


    }

    // Reads the seabed type rendered under the current location: 1 herbier, 2 roche, 3 sable, 5 matte, 4 otherwise
    public int getIdFond(){

        // Without a location fix or a map, falls through to 4.
        if (activity.myLocation != null && mapboxMap != null) {

            // Rendered features are queried at the screen point of the current location, so only
            // layers drawn on screen at that spot are seen.
            PointF pointMyLocation = mapboxMap.getProjection().toScreenLocation(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude()));

            List<Feature> features = mapboxMap.queryRenderedFeatures(pointMyLocation);

            // Stays empty when no feature carries the key, and an empty string matches none of the
            // prefixes, giving 4.
            String QUAMEVIK = "";
            if (features.size() > 0) {
                for (int i = 0; i < features.size(); i++) {
                    Feature feature = features.get(i);


                    if (feature.properties() != null) {
                        for (Map.Entry<String, JsonElement> entry : feature.properties().entrySet()) {
                            System.out.println("MAPCLICK getIdFond " + entry.getKey() + " " + entry.getValue());
                            // The key match ignores case. When several features carry it, the last
                            // one in the list wins.
                            if (entry.getKey() != null && (entry.getKey().equals("QUAMEVIK") || entry.getKey().toLowerCase().equals("quamevik"))) {
                                // toString() on a string JsonElement yields quoted JSON text, so
                                // the quotes are stripped: "\"Roche\"" becomes Roche, then roche,
                                // giving 2.
                                QUAMEVIK = entry.getValue().toString().replace("\"", "");
                            }
                        }

                    }

                }
            }

            // Matching is by lowercase prefix, so any value starting with "sable" returns 3.
            QUAMEVIK = QUAMEVIK.toLowerCase();

            if (QUAMEVIK.startsWith("herbier")) {
                return 1;
            } else if (QUAMEVIK.startsWith("roche")) {
                return 2;
            } else if (QUAMEVIK.startsWith("sable")) {
                return 3;
            }  else if (QUAMEVIK.startsWith("matte")) {
                return 5;
            }

        }

        return 4;
    }

}
