package fr.quamevik.app.fragments;
import android.graphics.PointF;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;
import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOChoixReglementationBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOGombessaBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPhotosBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPlongeeBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPublierBottomSheetFragment;
import fr.quamevik.app.models.DOReglementation;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;
import java.util.ArrayList;
import org.json.JSONObject;

public class DOMapBoxFragment extends Fragment {
    private DOMainActivity activity;
    private RelativeLayout distanceMesurerLayout, buttonsBottomVideLayout;
    private LinearLayout buttonsLayout;

    public ImageView bathymetriqueImageView;
    private ImageView centerMesurerImageView;
    private ImageView centrageImageView, playTraceImageView;

    private TextView distanceTotaleTextView, distanceTotaleMesurerTextView;

    public TextView notifMenuTextView;

    public boolean photosBottomOpen, plongeeBottomOpen, gombessaBottomOpen;

    public MapboxMap mapboxMap;

    private boolean mesurerOpen;

    private boolean isCenter, isCenterAndRotate;

    private PointF centerPoint;
    private double distanceTotale;

    private ArrayList<DOReglementation> arrayOfReglementation;

    private FloatingActionButton ancrageActionButton;

    private FloatingActionsMenu plusButtons;

    public void loadFloatButtons() {
        final DOAppPreferences pref = new DOAppPreferences(activity);

        ImageView menuImageView = (ImageView) getView().findViewById(R.id.menuImageView);
        menuImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifMenuTextView.setVisibility(View.GONE);
                activity.drawerLayout.openDrawer(activity.menuLayout);
            }
        });


        final FloatingActionButton publierActionButton = (FloatingActionButton) getView().findViewById(R.id.publierActionButton);
        publierActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                // Publishing, filters, weather, trace recording and measuring all need a non-empty
                // access_token. Without one, the sign-in popup is shown instead. The menu,
                // anchoring and centring buttons are not gated.
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    PointF screenLocation = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                    LatLng position = mapboxMap.getProjection().fromScreenLocation(screenLocation);


                    DOPublierBottomSheetFragment publierBottomSheetFragment = new DOPublierBottomSheetFragment();
                    publierBottomSheetFragment.positionPublier = position;
                    publierBottomSheetFragment.show(activity.getSupportFragmentManager(), publierBottomSheetFragment.getTag());
                    publierBottomSheetFragment.setObsBottomSheetPublierFragmentListener(new DOPublierBottomSheetFragment.OnObsBottomSheetPublierFragmentListener() {
                        @Override
                        public void closeBottomSheetPublier(DOPublierBottomSheetFragment bottomSheetPublierFragment) {

                        }
                    });
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });


        ImageView filtresImageView = (ImageView) getView().findViewById(R.id.filtresImageView);
        filtresImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    showFiltres();
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });


        ancrageActionButton = (FloatingActionButton) getView().findViewById(R.id.ancrageActionButton);
        ancrageActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                ancrerAction(pref);
            }
        });

        plusButtons = (FloatingActionsMenu) getView().findViewById(R.id.plusButtons);
        plusButtons.setOnFloatingActionsMenuUpdateListener(new FloatingActionsMenu.OnFloatingActionsMenuUpdateListener() {
            @Override
            public void onMenuExpanded() {
                // While the menu is expanded, blackView covers the screen and a tap on it
                // collapses the menu. onMenuCollapsed hides it again.
                View blackView = getView().findViewById(R.id.blackView);
                blackView.setVisibility(View.VISIBLE);
                blackView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        plusButtons.collapse();
                    }
                });
            }

            @Override
            public void onMenuCollapsed() {
                View blackView = getView().findViewById(R.id.blackView);
                blackView.setVisibility(View.GONE);
            }
        });

        bathymetriqueImageView = (ImageView) getView().findViewById(R.id.bathymetriqueImageView);
        if (DOMainActivity.ISABO) {
            bathymetriqueImageView.setVisibility(View.VISIBLE);
        } else {
            bathymetriqueImageView.setVisibility(View.GONE);
        }

        final FloatingActionButton meteoActionButton = (FloatingActionButton) getView().findViewById(R.id.meteoActionButton);
        meteoActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    DOMeteoFragment meteoFragment = new DOMeteoFragment();
                    activity.pushFragment(meteoFragment, true);
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });

        final FloatingActionButton enregistrerParcoursActionButton = (FloatingActionButton) getView().findViewById(R.id.enregistrerParcoursActionButton);
        enregistrerParcoursActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    if (activity.saveTraceOpen) {
                        closeMenuTrace();
                        enregistrerParcoursActionButton.setIcon(R.drawable.sailboat);
                    } else {
                        RelativeLayout mainGeneralLayout = (RelativeLayout) getView().findViewById(R.id.mainGeneralLayout);
                        // Opening is deferred with post, and saveTraceOpen only becomes true when
                        // the runnable runs. A second tap before then still sees false and posts
                        // another open.
                        mainGeneralLayout.post(new Runnable() {
                            @Override
                            public void run() {
                                activity.saveTraceOpen = true;
                                loadBulleValeurSize();
                                plusButtons.collapse();
                                showMenuTraceLayout();
                                hideFloatButtons();
                                enregistrerParcoursActionButton.setIcon(R.drawable.sailboat_on);
                                playTraceImageView.setVisibility(View.VISIBLE);
                                ImageView closeTraceImageView = (ImageView) getView().findViewById(R.id.closeTraceImageView);
                                closeTraceImageView.setVisibility(View.VISIBLE);

                                // The trace shown or hidden follows the stored preference each
                                // time the menu opens, not the previous on-screen state.
                                afficherCacherTrace(pref.isTraceAfficher());
                            }
                        });
                    }
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });


        final FloatingActionButton mesurerActionButton = (FloatingActionButton) getView().findViewById(R.id.mesurerActionButton);
        mesurerActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                plusButtons.collapse();
                if (pref.getVariable("access_token") != null && pref.getVariable("access_token").length() > 0) {
                    // The same button both opens and closes measuring. mesurerOpen is set here on
                    // open and is expected to be cleared by closeMesurer.
                    if (mesurerOpen) {
                        closeMesurer();
                    } else {
                        mesurerOpen = true;

                        showMenuMesurerLayout();
                        mesurerActionButton.setIcon(R.drawable.compass_on);

                        // The centre point is read after layout, because showMenuMesurerLayout may
                        // have just changed what is on screen. Reading the coordinates straight
                        // away could give stale values.
                        centerMesurerImageView.post(new Runnable() {
                            @Override
                            public void run() {
                                centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                            }
                        });
                    }
                } else {
                    activity.showPopupIdentificationNecessaire();
                }
            }
        });

        bathymetriqueImageView.setVisibility(View.GONE);

        centrageImageView = (ImageView) getView().findViewById(R.id.centrageImageView);
        centrageImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each tap moves through three modes. Free goes to centred (isCenter), centred
                // goes to centred with rotation (both flags), and rotation goes back to free. The
                // order of these checks matters: isCenterAndRotate is only ever true together with
                // isCenter, so it must be tested first.
                if (isCenterAndRotate) {
                    isCenter = false;
                    isCenterAndRotate = false;

                    centrageImageView.setImageResource(R.drawable.map_geoloc3_v2);
                    centerMesurerImageView.setVisibility(View.VISIBLE);
                    distanceMesurerLayout.setVisibility(View.VISIBLE);

                    if (activity.myLocation != null) {
                        // Free and centred modes pin the bearing to 1.0. Only the rotating mode
                        // follows the location's bearing.
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(1.0).build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                    }

                } else if (isCenter) {
                    isCenter = true;
                    isCenterAndRotate = true;

                    centrageImageView.setImageResource(R.drawable.map_geoloc2_v2);
                    centerMesurerImageView.setVisibility(View.GONE);
                    distanceMesurerLayout.setVisibility(View.GONE);

                    if (activity.myLocation != null) {

                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(activity.myLocation.getBearing()).build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                    }

                    // The 1000 ms delay matches the 1000 ms camera animation just above. It lets
                    // the projection read the final camera position, so keep the two durations in
                    // step.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Posting again waits for centerMesurerImageView's layout, so that
                            // getX and getY are read after the visibility change.
                            centerMesurerImageView.post(new Runnable() {
                                @Override
                                public void run() {
                                    centerPoint = new PointF(centerMesurerImageView.getX() + DOUtils.getValueInDP(activity, 15), centerMesurerImageView.getY() + DOUtils.getValueInDP(activity, 15));
                                    LatLng position = mapboxMap.getProjection().fromScreenLocation(centerPoint);

                                    DOAppPreferences pref = new DOAppPreferences(activity);
                                    if (mesurerOpen) {
                                        // The values "1", "2" and "3" choose the DD, DMD and DMS
                                        // formatters. Any other value leaves the text as it was.
                                        if (pref.getVariable("unites_coordonnees").equals("1")) {
                                            // The value is divided by 1852 to turn metres into
                                            // nautical miles, so 3704 m shows as "2.00 nm". %.2f
                                            // uses the default locale, so a French device shows
                                            // "2,00".
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm") + "\n" + DOUtils.getDDLatitude(position.getLatitude()) + " | " + DOUtils.getDDLongitude(position.getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));
                                        } else if (pref.getVariable("unites_coordonnees").equals("2")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm") + "\n" + DOUtils.getDMDLatitude(position.getLatitude()) + " | " + DOUtils.getDMDLongitude(position.getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));
                                        } else if (pref.getVariable("unites_coordonnees").equals("3")) {
                                            distanceTotaleTextView.setText(getString(R.string.Distance) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm") + "\n" + DOUtils.getDMSLatitude(position.getLatitude()) + " | " + DOUtils.getDMSLongitude(position.getLongitude()));
                                            distanceTotaleMesurerTextView.setText(getString(R.string.Distance_du_parcours) + " : " + String.format(String.format("%.2f", distanceTotale / 1852) + " nm"));
                                        }
                                    } else {
                                        if (pref.getVariable("unites_coordonnees").equals("1")) {
                                            distanceTotaleTextView.setText(DOUtils.getDDLatitude(position.getLatitude()) + " | " + DOUtils.getDDLongitude(position.getLongitude()));
                                        } else if (pref.getVariable("unites_coordonnees").equals("2")) {
                                            distanceTotaleTextView.setText(DOUtils.getDMDLatitude(position.getLatitude()) + " | " + DOUtils.getDMDLongitude(position.getLongitude()));
                                        } else if (pref.getVariable("unites_coordonnees").equals("3")) {
                                            distanceTotaleTextView.setText(DOUtils.getDMSLatitude(position.getLatitude()) + " | " + DOUtils.getDMSLongitude(position.getLongitude()));
                                        }
                                    }
                                }
                            });
                        }
                    }, 1000);

                } else {
                    isCenter = true;
                    isCenterAndRotate = false;

                    centrageImageView.setImageResource(R.drawable.map_geoloc1_v2);
                    centerMesurerImageView.setVisibility(View.GONE);
                    distanceMesurerLayout.setVisibility(View.GONE);

                    if (activity.myLocation != null) {
                        CameraPosition position = new CameraPosition.Builder().target(new LatLng(activity.myLocation.getLatitude(), activity.myLocation.getLongitude())).bearing(1.0).build();
                        mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000);
                    }

                }
            }
        });

        buttonsLayout = (LinearLayout) getView().findViewById(R.id.buttonsLayout);
        buttonsBottomVideLayout = (RelativeLayout) getView().findViewById(R.id.buttonsBottomVideLayout);

        // Called last, after the buttons and layouts above are bound.
        loadTraceView();
    }

    public void showCouchePhoto(JSONObject object) {
        // This guard stops repeated taps from stacking several photo sheets. The flag is cleared
        // only by the sheet's close callback.
        if (photosBottomOpen) {
            return;
        }
        photosBottomOpen = true;

        DOPhotosBottomSheetFragment photosBottomSheetFragment = new DOPhotosBottomSheetFragment();
        photosBottomSheetFragment.object = object;
        photosBottomSheetFragment.show(activity.getSupportFragmentManager(), photosBottomSheetFragment.getTag());
        // The listener is attached after show(). DialogFragment.show commits its transaction
        // asynchronously, so the listener is in place before the sheet is built.
        photosBottomSheetFragment.setObsBottomSheetPhotosFragmentListener(new DOPhotosBottomSheetFragment.OnObsBottomSheetPhotosFragmentListener() {
            @Override
            public void closeBottomSheetPhotos(DOPhotosBottomSheetFragment bottomSheetPhotosFragment) {
                photosBottomOpen = false;
            }
        });
    }

    public void showGombessa(JSONObject object) {
        // This guard stops more than one Gombessa sheet from opening at once. The flag is cleared
        // only by the close callback.
        if (gombessaBottomOpen) {
            return;
        }
        gombessaBottomOpen = true;

        DOGombessaBottomSheetFragment gombessaBottomSheetFragment = new DOGombessaBottomSheetFragment();
        gombessaBottomSheetFragment.object = object;

        gombessaBottomSheetFragment.show(activity.getSupportFragmentManager(), gombessaBottomSheetFragment.getTag());
        gombessaBottomSheetFragment.setGombessaBottomSheetFragmentListener(new DOGombessaBottomSheetFragment.OnObsBottomGombessaFragmentListener() {
            @Override
            public void closeBottomSheetGombessa(DOGombessaBottomSheetFragment gombessaBottomSheetFragment) {
                gombessaBottomOpen = false;
            }
        });
    }

    public void showPlongee(JSONObject object) {
        // This guard stops more than one dive sheet from opening at once. The flag is cleared only
        // by the close callback.
        if (plongeeBottomOpen) {
            return;
        }
        plongeeBottomOpen = true;

        DOPlongeeBottomSheetFragment plongeeBottomSheetFragment = new DOPlongeeBottomSheetFragment();
        plongeeBottomSheetFragment.object = object;

        plongeeBottomSheetFragment.show(activity.getSupportFragmentManager(), plongeeBottomSheetFragment.getTag());
        plongeeBottomSheetFragment.setPlongeeBottomSheetFragmentListener(new DOPlongeeBottomSheetFragment.OnObsBottomPlongeePortFragmentListener() {
            @Override
            public void closeBottomSheetPlongee(DOPlongeeBottomSheetFragment plongeeBottomSheetFragment) {
                plongeeBottomOpen = false;
            }
        });
    }


    /**
     * Clears the current regulation highlight, then reopens the chooser using the list kept in
     * arrayOfReglementation.
     */
    public void showPrevousChoixReglementation() {
        Style style = mapboxMap.getStyle();
        // The layer is removed before its source because a Mapbox style will not drop a source
        // that a layer still uses. Swapping these two lines would leave the source in place.
        style.removeLayer("select_reglementation");
        style.removeSource("select_reglementation");

        DOChoixReglementationBottomSheetFragment choixReglementationBottomSheetFragment = new DOChoixReglementationBottomSheetFragment();
        choixReglementationBottomSheetFragment.arrayOfReglementations = arrayOfReglementation;
        choixReglementationBottomSheetFragment.show(activity.getSupportFragmentManager(), choixReglementationBottomSheetFragment.getTag());
        choixReglementationBottomSheetFragment.setObsBottomSheetReglementationFragmentListener(new DOChoixReglementationBottomSheetFragment.OnChoixReglementationBottomSheetFragmentListener() {
            @Override
            public void selectReglBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment bottomSheetChoixReglementation, DOReglementation reglementation) {
                // The chooser is dismissed before the chosen regulation is drawn. The final true
                // argument passes to showReglementation as is.
                bottomSheetChoixReglementation.dismiss();
                showReglementation(reglementation.getObject(), reglementation.getSelectLayer(), reglementation.getFeature(), true);
            }

            @Override
            public void closeBottomSheetChoixReglementation(DOChoixReglementationBottomSheetFragment bottomSheetChoixReglementation) {
            }
        });
    }

}
