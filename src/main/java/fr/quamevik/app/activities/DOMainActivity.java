/*
 * Runs the app around one screen: it swaps fragments into the container, keeps the tab bar, drawer
 * and badges, and turns each location broadcast from LocationMonitoringService into shared state
 * (myLocation, the recorded route) that the registered screens read when told to refresh. Every
 * valid fix then feeds watchPosition, which spaces uploads through preference timestamps, rings
 * the anchor alarms, flushes anchor requests made offline and checks the manager areas. At start
 * and after a log in, reference data comes from a chain of background tasks, each started from the
 * previous one's onPostExecute: GetPorts, GetPlongees, GetAnchorageSpots, GetAIS, GetCharts, then
 * GetManagerAreas alongside the offline-map check. Billing starts with IabHelper setup and an
 * inventory query, which either marks the user premium or asks the server through GetMembership.
 * Much state lives in DOAppPreferences keys used as flags and timestamps, and the public fields
 * are shared with the fragments.
 */
package fr.quamevik.app.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.Location;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.mapbox.mapboxsdk.offline.OfflineRegionError;
import com.mapbox.mapboxsdk.offline.OfflineRegionStatus;
import com.mapbox.mapboxsdk.offline.OfflineTilePyramidRegionDefinition;
import com.mapbox.turf.TurfJoins;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import fr.quamevik.app.DAO.DOShomDAO;
import fr.quamevik.app.DAO.DOASIDAO;
import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.DAO.DOPositionsDAO;
import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.R;
import fr.quamevik.app.billing.IabHelper;
import fr.quamevik.app.billing.IabResult;
import fr.quamevik.app.billing.Inventory;
import fr.quamevik.app.billing.Purchase;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOAbonnementFragment;
import fr.quamevik.app.fragments.DOAncrageFragment;
import fr.quamevik.app.fragments.DOCommunauteFragment;
import fr.quamevik.app.fragments.DOCompteMenuFragment;
import fr.quamevik.app.fragments.DOConnexionFragment;
import fr.quamevik.app.fragments.DOInscriptionEtape4Fragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.fragments.DOMesCartesFragment;
import fr.quamevik.app.fragments.DOMessagerieFragment;
import fr.quamevik.app.fragments.DOMesurerFragment;
import fr.quamevik.app.fragments.DOMonLivreDeBordFragment;
import fr.quamevik.app.fragments.DOMonNiveauFragment;
import fr.quamevik.app.fragments.DOMooringAccueilFragment;
import fr.quamevik.app.fragments.DOParametresFragment;
import fr.quamevik.app.fragments.DOPartenairesFragment;
import fr.quamevik.app.fragments.DOPartenairesInitFragment;
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.fragments.DOPlusMenuFragment;
import fr.quamevik.app.fragments.DOPostCommunauteFragment;
import fr.quamevik.app.fragments.DOPublierFragment;
import fr.quamevik.app.fragments.DOSosFragment;
import fr.quamevik.app.fragments.DOTutorielFragment;
import fr.quamevik.app.models.DOCarte;
import fr.quamevik.app.models.DOFriend;
import fr.quamevik.app.models.DOPointBathy;
import fr.quamevik.app.models.DOShom;
import fr.quamevik.app.models.DOASIBoat;
import fr.quamevik.app.models.DOAnchorageSpot;
import fr.quamevik.app.models.DOPlongee;
import fr.quamevik.app.models.DOPort;
import fr.quamevik.app.models.DOArea;
import fr.quamevik.app.models.DOBoat;
import fr.quamevik.app.models.DOPosition;
import fr.quamevik.app.models.DOSos;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.services.LocationMonitoringService;
import fr.quamevik.app.utils.DOAlarmReceiver;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOAreaReceiver;
import fr.quamevik.app.utils.DOAsyncTask;
import fr.quamevik.app.utils.DOFilesManager;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

/**
 * The app's single activity. It holds the fragment container, the tab bar, the drawer menu and
 * the badges, keeps the boat's position from LocationMonitoringService, the route being recorded
 * and the map camera, and offers the screens the account, billing, offline maps and
 * notifications entry points.
 */
public class DOMainActivity extends DODrawerActivity {

    /** Debug logging of the web services and the DAO classes. */
    public static boolean ISDEBUG = false;

    /** True while the user holds a paid subscription (set from the billing answer). */
    public static boolean ISABO = false;

    /** Friendship states as the web services send them in "friend"; kStateAll asks for every state. */
    public static final int kStateAttente = 0;
    public static final int kStateAmi = 1;
    public static final int kStateBloque = 2;
    public static final int kStateAll = 3;

    /** Product ids of the two subscriptions. */
    public static final String SKU_ABO_ANNUEL = "abonnement_annuel";
    public static final String SKU_ABO_MENSUEL = "abonnement_mensuel";

    /**
     * Request code given to launchSubscriptionPurchaseFlow; the result comes back through
     * onActivityResult, where iabHelper.handleActivityResult is asked first.
     */
    private static final int REQUEST_PURCHASE = 10001;
    /**
     * Matched in onRequestPermissionsResult, which starts the location service once the fine
     * location permission is granted.
     */
    private static final int REQUEST_LOCATION = 10002;

    // LAYOUTS
    public View mainLoadingLayout;
    /**
     * Hidden by logout and by the login button of the identification popup; shown again by
     * goToMap, connexionOk and the three show methods.
     */
    public View tabbarLayout;
    /**
     * Each drawer entry calls closeDrawer with menuLayout before it acts.
     */
    public DrawerLayout drawerLayout;
    public View menuLayout;
    /**
     * Account badge: pending friend requests plus unread messages, as GetNotifications sets it.
     */
    public TextView notifCompteTextView;
    /**
     * Message badge: unread messages only.
     */
    public TextView notifMessagerieTextView;
    /**
     * Overlay for the manager area just entered; filled and shown by showManagerArea, hidden by
     * its close button or by a tap on its image.
     */
    public View popupManagerLayout;

    // Fragments that receive the position and the activity's callbacks
    public DOMapBoxFragment mapBoxFragment;
    /**
     * These screen references may be null while their screen is absent, and every use in this
     * class checks for null first.
     */
    public DOAncrageFragment ancrageFragment;
    public DOParametresFragment parametresFragment;
    public DOMesCartesFragment mesCartesFragment;
    public DOPostCommunauteFragment postCommunauteFragment;
    /**
     * Used to continue the registration after a purchase or after a server popup, and to show a
     * failed purchase inside the form while that form is visible.
     */
    public DOInscriptionEtape4Fragment inscriptionEtape4Fragment;

    // Position
    public Location myLocation;
    /**
     * False after a lost-fix broadcast, true again after the next valid fix.
     */
    public boolean gpsActive = false;
    /**
     * Every valid fix is appended here, in arrival order.
     */
    public ArrayList<Location> arrayOfLocations = new ArrayList<>();

    // Route recording
    public boolean saveTraceOn = false;
    public boolean saveTraceOpen = false;
    public Date saveTraceDate;
    /**
     * Points of the recorded route, added in locationReceived only while saveTraceOn is true.
     */
    public ArrayList<LatLng> pointsTrace = new ArrayList<>();
    /**
     * Metres between consecutive recorded points, as Location.distanceTo gives them; the first
     * point of a trace adds none, so this list holds one entry fewer than pointsTrace.
     */
    public ArrayList<String> arrayOfDistances = new ArrayList<>();
    /**
     * Speed of each recorded point in knots, one entry per point of pointsTrace.
     */
    public ArrayList<String> arrayOfVitesses = new ArrayList<>();

    // Map camera kept between two openings of the map
    public double lastLatitude = 0.0;
    public double lastLongitude = 0.0;
    public double lastZoom = 0.0;
    /**
     * Set back to true by connexionOk, so the map centres on the boat again after a log in.
     */
    public boolean centerOnMapForInit = true;
    /**
     * True between onPause and onResume.
     */
    public boolean isOnPause = false;

    /** Set by the anchor screen while the drag radius is being edited. */
    public boolean verrouDerapageAlerte = false;

    // Offline maps
    public OfflineManager offlineManager;
    /**
     * Names returned by CheckMapUser; null until that check has succeeded once.
     */
    public ArrayList<String> checkMapArray;
    /**
     * Names of regions still downloading: added when the region is created, removed on completion,
     * on error or when the tile limit is exceeded.
     */
    public ArrayList<String> currentDownloadMaps = new ArrayList<>();
    public int nbZone = 1;

    /**
     * Created in onCreate and disposed in onDestroy; purchase and inventory answers come back
     * through the two listeners further down.
     */
    private IabHelper iabHelper;

    /** When the app last came to the front (elapsedRealtime): the usage time counts from there. */
    private long resumeTime;

    /**
     * Registered in onCreate and unregistered in onDestroy, so fixes keep arriving while the
     * activity is paused.
     */
    private BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each value arrives as a string extra and is passed through unparsed;
            // locationReceived does the parsing.
            locationReceived(intent.getStringExtra(LocationMonitoringService.EXTRA_LATITUDE),
                    intent.getStringExtra(LocationMonitoringService.EXTRA_LONGITUDE),
                    intent.getStringExtra(LocationMonitoringService.EXTRA_SPEED),
                    intent.getStringExtra(LocationMonitoringService.EXTRA_CAP),
                    intent.getStringExtra(LocationMonitoringService.EXTRA_ACCURACY));
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Installed before the rest of setup, so exceptions thrown later in onCreate reach it too.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_main);
        ((DOApplication) getApplication()).mainActivity = this;

        mainLoadingLayout = findViewById(R.id.mainLoadingLayout);
        tabbarLayout = findViewById(R.id.tabbarLayout);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        menuLayout = findViewById(R.id.menuLayout);
        notifCompteTextView = (TextView) findViewById(R.id.notifCompteTextView);
        notifMessagerieTextView = (TextView) findViewById(R.id.notifMessagerieTextView);
        popupManagerLayout = findViewById(R.id.popupManagerLayout);

        // Code reads these three with equals and no null check.
        DOAppPreferences preferences = new DOAppPreferences(this);
        // Only missing values are written, so a choice the user already made survives each start.
        if (preferences.getVariable("unites_vitesse") == null) {
            preferences.saveVariable("unites_vitesse", "2");
        }
        if (preferences.getVariable("unites_coordonnees") == null) {
            preferences.saveVariable("unites_coordonnees", "1");
        }
        if (preferences.language() == null) {
            String deviceLanguage = Locale.getDefault().getLanguage();
            // Only fr, en, it and es are taken from the device; any other device language, for
            // example de, falls back to fr.
            boolean known = deviceLanguage.equals("fr") || deviceLanguage.equals("en") || deviceLanguage.equals("it") || deviceLanguage.equals("es");
            preferences.saveLanguage(known ? deviceLanguage : "fr");
        }

        // The offline manager used by downloadRegion, downloadedRegionList and the map check that
        // GetCharts starts.
        offlineManager = OfflineManager.getInstance(this);

        iabHelper = new IabHelper(this, getString(R.string.billing_public_key));
        // Setup is asynchronous: the inventory is queried only once it succeeds, and on failure no
        // query is made here.
        iabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                if (result.isSuccess()) {
                    iabHelper.queryInventoryAsync(inventoryListener);
                }
            }
        });

        // initMenu binds click listeners to views of the layout, so it has to run after
        // setContentView.
        initMenu();

        // The receiver is registered before the service can be started below, so no broadcast sent
        // after the start is missed.
        LocalBroadcastManager.getInstance(this).registerReceiver(locationReceiver, new IntentFilter(LocationMonitoringService.ACTION_LOCATION_BROADCAST));
        // Without the permission, starting the service waits for the answer handled in
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationMonitoringService.class));
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION);
        }

        // A logged-in user gets the map at once, a badge refresh, the SOS state and the
        // reference-data chain; a logged-out user gets only the map.
        if (isConnected()) {
            setFragment(new DOMapBoxFragment(), false);
            refreshNotif();
            // GetPorts heads the chain; each task starts the next one in its onPostExecute.
            new GetPorts().startTask();
            new GetMySos().startTask();
        } else {
            // The map runs without a session: its banner and each gated feature lead to log in.
            goToMap();
        }
        // Handles a push notification that launched the activity; later ones arrive through
        // onNewIntent.
        receivePushIntent(getIntent());
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked, which is ACCESS_FINE_LOCATION, the first permission of
        // the request.
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startService(new Intent(this, LocationMonitoringService.class));
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // An intent delivered to the running activity is read for push extras the same way as at
        // creation.
        receivePushIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        isOnPause = false;
        // Start of the period that onPause counts; elapsedRealtime does not move when the wall
        // clock is changed.
        resumeTime = SystemClock.elapsedRealtime();
    }

    @Override
    protected void onPause() {
        super.onPause();
        isOnPause = true;
        // The usage time the level is made of (seconds), kept on the device and sent to the server.
        DOAppPreferences preferences = new DOAppPreferences(this);
        // Whole seconds only: for example 125400 ms in the foreground adds 125, and the remaining
        // 400 ms are dropped.
        preferences.setTimeUsed(preferences.timeUsed() + (int) ((SystemClock.elapsedRealtime() - resumeTime) / 1000));
        if (isConnected()) {
            new UpdateTimeUser().startTask();
        }
    }

    /**
     * Upload of the usage time; its answer is not read.
     */
    public class UpdateTimeUser extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOCompteWebServices.updateTimeUser(DOMainActivity.this);
            return null;
        }
    }

    @Override
    protected void onDestroy() {
        // Mirrors the registration in onCreate, before the framework tears the activity down.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(locationReceiver);
        // Releases the billing connection that startSetup opened.
        iabHelper.dispose();
        super.onDestroy();
    }

    /** True when a user is logged in. */
    private boolean isConnected() {
        // An empty token counts as logged out, the same as a null one; logout stores null.
        String token = new DOAppPreferences(this).getVariable("access_token");
        return token != null && token.length() > 0;
    }

    /**
     * The drawer entries open the screens that only the menu leads to; the tab bar the main ones.
     */
    private void initMenu() {
        // Each menuEntry closes the drawer and requires a session; each tabEntry only requires a
        // session.
        menuEntry(R.id.menuCompteLayout, DOCompteMenuFragment.class);
        menuEntry(R.id.menuPublierTextView, DOPublierFragment.class);
        menuEntry(R.id.menuLivreDeBordTextView, DOMonLivreDeBordFragment.class);
        menuEntry(R.id.menuNiveauTextView, DOMonNiveauFragment.class);
        menuEntry(R.id.menuMesCartesTextView, DOMesCartesFragment.class);
        menuEntry(R.id.menuMesurerTextView, DOMesurerFragment.class);
        menuEntry(R.id.menuMooringTextView, DOMooringAccueilFragment.class);
        menuEntry(R.id.menuPartenairesTextView, DOPartenairesFragment.class);
        menuEntry(R.id.menuTutorielTextView, DOTutorielFragment.class);
        menuEntry(R.id.menuParametresTextView, DOParametresFragment.class);
        menuEntry(R.id.mesAchatsLayout, DOAbonnementFragment.class);
        tabEntry(R.id.tabCommunauteTextView, DOCommunauteFragment.class);
        tabEntry(R.id.tabMessagerieLayout, DOMessagerieFragment.class);
        tabEntry(R.id.tabPlusTextView, DOPlusMenuFragment.class);
        // The map tab needs no session, so the map stays reachable while logged out.
        findViewById(R.id.tabCarteTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                goToMap();
            }
        });
        findViewById(R.id.menuDeconnexionTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.closeDrawer(menuLayout);
                logout();
            }
        });
        // Deletion starts only after the yes button; DeleteAccount then logs out once the server
        // confirms.
        findViewById(R.id.menuSupprimerCompteTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.closeDrawer(menuLayout);
                new AlertDialog.Builder(DOMainActivity.this).setMessage(getString(R.string.Souhaitez_vous_supprimer_votre_compte))
                        .setPositiveButton(R.string.OUI, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                new DeleteAccount().startTask();
                            }
                        }).setNegativeButton(R.string.NON, null).show();
            }
        });
        findViewById(R.id.popupManagerCloseTextView).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                popupManagerLayout.setVisibility(View.GONE);
            }
        });
        // A premium user has nothing to buy, so the purchases entry is hidden; logout shows it
        // again.
        if ("ok".equals(new DOAppPreferences(this).getVariable("is_premium"))) {
            findViewById(R.id.mesAchatsLayout).setVisibility(View.GONE);
        }
    }

    /** A drawer entry: the screen is shown alone, the drawer closes; it needs a logged-in user. */
    private void menuEntry(int id, final Class<? extends Fragment> fragmentClass) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                drawerLayout.closeDrawer(menuLayout);
                // The session is checked at click time, not when the listener is bound, so logging
                // in later unlocks the entry without rebinding anything.
                if (!isConnected()) {
                    showPopupIdentificationNecessaire();
                    return;
                }
                setFragment(newInstance(fragmentClass), false);
            }
        });
    }

    /**
     * Same as menuEntry, except that the tab bar has no drawer to close.
     */
    private void tabEntry(int id, final Class<? extends Fragment> fragmentClass) {
        findViewById(id).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (!isConnected()) {
                    showPopupIdentificationNecessaire();
                    return;
                }
                setFragment(newInstance(fragmentClass), false);
            }
        });
    }

    /** A fresh screen at each opening. */
    private Fragment newInstance(Class<? extends Fragment> fragmentClass) {
        try {
            // Class.newInstance needs a public no-argument constructor; a fragment class without
            // one fails here, on click, as a RuntimeException.
            return fragmentClass.newInstance();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    // NAVIGATION

    /** Shows the map alone, with the tab bar. */
    public void goToMap() {
        // Shown first because the login screens hide it.
        tabbarLayout.setVisibility(View.VISIBLE);
        // A new DOMapBoxFragment each time, with no spot, friend or SOS set.
        setFragment(new DOMapBoxFragment(), false);
    }

    /**
     * After a log in or a registration: the tab bar comes back, the user's data is fetched and the
     * map opens, centred on the boat.
     */
    public void connexionOk() {
        tabbarLayout.setVisibility(View.VISIBLE);
        centerOnMapForInit = true;
        if ("ok".equals(new DOAppPreferences(this).getVariable("is_premium"))) {
            findViewById(R.id.mesAchatsLayout).setVisibility(View.GONE);
        }
        // Spots, badges, SOS state, the reference chain and the billing inventory are all
        // refreshed for the account now logged in.
        refreshSpots();
        refreshNotif();
        new GetPorts().startTask();
        new GetMySos().startTask();
        iabHelper.queryInventoryAsync(inventoryListener);
        // The partners are shown once, at the first log in; their screen then opens the map.
        if (new DOAppPreferences(this).getVariable("partenaires_init") == null) {
            setFragment(new DOPartenairesInitFragment(), false);
        } else {
            goToMap();
        }
    }

    /** Forgets the session and shows the login screen. */
    public void logout() {
        // Tokens, the premium flag and the stored password, token and company are cleared and the
        // spots table emptied, so none of the account stays on the device.
        DOAppPreferences preferences = new DOAppPreferences(this);
        preferences.saveVariable("access_token", null);
        preferences.saveVariable("refresh_token", null);
        preferences.saveVariable("is_premium", null);
        preferences.setToken(null);
        preferences.setPwd(null);
        preferences.setCompany(null);
        DOSpotsDAO.deleteSpots(this);
        notifCompteTextView.setVisibility(View.GONE);
        notifMessagerieTextView.setVisibility(View.GONE);
        // The purchases entry comes back because is_premium was just cleared.
        findViewById(R.id.mesAchatsLayout).setVisibility(View.VISIBLE);
        // The tab bar stays hidden while the login screen shows.
        tabbarLayout.setVisibility(View.GONE);
        setFragment(new DOConnexionFragment(), false);
    }

    /** The map, centred on the spot. */
    public void showSpot(DOSpot spot) {
        // The spot is set on the fragment before setFragment hands it over; showFriend and showSos
        // do the same with their own field.
        DOMapBoxFragment fragment = new DOMapBoxFragment();
        fragment.spot = spot;
        tabbarLayout.setVisibility(View.VISIBLE);
        setFragment(fragment, false);
    }

    /** The map, centred on the friend's boat. */
    public void showFriend(DOFriend friend) {
        DOMapBoxFragment fragment = new DOMapBoxFragment();
        fragment.friend = friend;
        tabbarLayout.setVisibility(View.VISIBLE);
        setFragment(fragment, false);
    }

    /** The map, centred on the SOS. */
    public void showSos(DOSos sos) {
        DOMapBoxFragment fragment = new DOMapBoxFragment();
        fragment.sos = sos;
        tabbarLayout.setVisibility(View.VISIBLE);
        setFragment(fragment, false);
    }

    /** The first-run partners screen is done: on to the map. */
    public void reloadAfterPartenaires() {
        // Written before goToMap, so connexionOk skips the partners screen from now on.
        new DOAppPreferences(this).saveVariable("partenaires_init", "ok");
        goToMap();
    }

    // POPUPS

    public void showPopupIdentificationNecessaire() {
        // Shown by every gated entry when no session exists; its positive button hides the tab bar
        // and opens the login screen.
        new AlertDialog.Builder(this).setMessage(getString(R.string.Identification_necessaire))
                .setPositiveButton(R.string.Se_connecter, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        tabbarLayout.setVisibility(View.GONE);
                        setFragment(new DOConnexionFragment(), false);
                    }
                }).setNegativeButton(R.string.Annuler, null).show();
    }

    public void showPopupAbonnementNecessaire() {
        new AlertDialog.Builder(this).setMessage(getString(R.string.Abonnement_necessaire))
                .setPositiveButton(R.string.Plus_d_infos, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        pushFragment(new DOAbonnementFragment(), true);
                    }
                }).setNegativeButton(R.string.Annuler, null).show();
    }

    /**
     * A message from the server, with its image when it has one. During registration
     * (afterRegistration) closing it goes on to the end of the registration.
     */
    public void showPopup(String title, String message, String imageUrl, final boolean afterRegistration) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(title).setMessage(message);
        // A null or empty imageUrl gives a text-only dialog.
        if (imageUrl != null && imageUrl.length() > 0) {
            ImageView imageView = new ImageView(this);
            // The image loads asynchronously into a view that is already placed in the dialog.
            ImageLoader.getInstance().displayImage(imageUrl, imageView);
            builder.setView(imageView);
        }
        builder.setPositiveButton(R.string.OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // The registration goes on only when afterRegistration is true and the
                // registration fragment is known, and only through the OK button; dismissing the
                // dialog another way does nothing.
                if (afterRegistration && inscriptionEtape4Fragment != null) {
                    inscriptionEtape4Fragment.continueAction();
                }
            }
        }).show();
    }

    // LANGUAGE

    public void changeLanguage(String langCode) {
        // Saved locally first, so the language applies even with no session or a failed request.
        new DOAppPreferences(this).saveLanguage(langCode);
        ChangeLanguage task = new ChangeLanguage();
        task.lang = langCode;
        task.startTask();
    }

    public class ChangeLanguage extends DOAsyncTask {
        public String lang;

        @Override
        protected Void doInBackground(Void... params) {
            // Checked inside the background task: a logged-out user only gets the local change.
            if (isConnected()) {
                DOCompteWebServices.changeLang(lang, DOMainActivity.this);
            }
            return null;
        }
    }

    // POSITION

    /**
     * A fix from LocationMonitoringService ("-1" everywhere when the location is lost): kept, added
     * to the route while it is recorded, and handed to the screens that show it.
     */
    public void locationReceived(String latitude, String longitude, String speed, String cap, String accuracy) {
        // The lost-fix marker is the pair "-1","-1"; a single -1 coordinate is treated as a real
        // position.
        if ("-1".equals(latitude) && "-1".equals(longitude)) {
            gpsActive = false;
            if (mapBoxFragment != null) {
                mapBoxFragment.gpsOff();
            }
            // On a lost fix myLocation keeps the last valid position, and no upload, anchor check
            // or area check runs.
            return;
        }
        Location location = new Location("gps");
        // Double.parseDouble and Float.parseFloat throw on null or non-numeric text, so each of
        // the five extras has to hold a number.
        location.setLatitude(Double.parseDouble(latitude));
        location.setLongitude(Double.parseDouble(longitude));
        location.setSpeed(Float.parseFloat(speed));
        location.setBearing(Float.parseFloat(cap));
        location.setAccuracy(Float.parseFloat(accuracy));
        // Stamped with the arrival time, since the broadcast carries no fix time.
        location.setTime(System.currentTimeMillis());
        gpsActive = true;

        // The distance below uses the previous fix, so it has to run before myLocation is replaced
        // further down.
        if (saveTraceOn) {
            if (pointsTrace.size() > 0 && myLocation != null) {
                // For example two fixes 0.001 degree of latitude apart give about 111 metres.
                arrayOfDistances.add(String.valueOf(myLocation.distanceTo(location)));
            }
            pointsTrace.add(new LatLng(location.getLatitude(), location.getLongitude()));
            // Knots, as the trace statistics show them.
            arrayOfVitesses.add(String.valueOf(location.getSpeed() * 1.9438));
        }
        myLocation = location;
        arrayOfLocations.add(location);

        // Each screen that shows the position is told in turn; absent screens are null and
        // skipped.
        if (mapBoxFragment != null) {
            mapBoxFragment.refreshPosition();
        }
        if (ancrageFragment != null) {
            ancrageFragment.refreshPosition();
        }
        if (parametresFragment != null) {
            parametresFragment.refreshPosition();
        }
        if (mesCartesFragment != null) {
            mesCartesFragment.refreshPosition();
        }
        // Runs last, with myLocation already set to the new fix.
        watchPosition(location);
    }

    // POSITION: UPLOAD, ANCHOR WATCH, MANAGER AREAS

    /** Seconds between two positions sent to the server (pref timestamp_position). */
    private static final int POSITION_INTERVAL = 30;
    /** Seconds before an alarm whose cause lasts rings again (prefs alarm_*_timestamp). */
    private static final int ALARM_INTERVAL = 120;
    /** Seconds between two collision and entangling checks asked while anchored (pref timestamp_ancrage_3_min). */
    private static final int ANCHOR_CHECK_INTERVAL = 180;

    /** Ids of the manager areas the boat is in, so that entering one is told once. */
    private ArrayList<Integer> areasInside = new ArrayList<>();
    /** The manager areas, kept from the last sync or the first read of the table (set on the main thread). */
    private ArrayList<DOArea> managerAreas;
    /**
     * Keeps a single SyncAnchor running: set on the main thread in syncOfflineAnchor, cleared in
     * that task's onPostExecute.
     */
    private boolean anchorSyncRunning = false;

    /** What a fix starts besides the screens: the upload, the anchor watch, the offline anchor queue, the areas. */
    private void watchPosition(Location location) {
        // Called for every valid fix; sendPosition, checkAnchor and syncOfflineAnchor limit
        // themselves, while an area check starts on each fix.
        sendPosition(location);
        checkAnchor(location);
        syncOfflineAnchor();
        // The location is handed to the task, which runs the polygon tests off the main thread.
        CheckAreas task = new CheckAreas();
        task.location = location;
        task.startTask();
    }

    private void sendPosition(Location location) {
        DOAppPreferences preferences = new DOAppPreferences(this);
        // Unix time in seconds as an int, compared with the last send kept in preferences.
        int now = (int) (System.currentTimeMillis() / 1000);
        // For example a last send at 1000 and a fix at 1020 gives 20, under 30, so nothing is
        // sent; a fix at 1030 is sent.
        if (!isConnected() || now - preferences.getTimestampPosition() < POSITION_INTERVAL) {
            return;
        }
        // Saved before the task starts, so a failed send still waits a full interval; SendPosition
        // queues the failed position instead.
        preferences.setTimestampPosition(now);
        DOPosition position = new DOPosition();
        position.setIdBoat(preferences.getIdBateau());
        position.setLatitude(location.getLatitude());
        position.setLongitude(location.getLongitude());
        // Knots, as the trace and the readouts count them.
        position.setSpeed(location.getSpeed() * 1.9438);
        // The bearing is truncated to whole degrees, for example 271.8 becomes 271.
        position.setCap((int) location.getBearing());
        // Device-local time, formatted with the default locale.
        position.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        SendPosition task = new SendPosition();
        task.position = position;
        task.startTask();
    }

    /**
     * Sends the fix. Offline, or refused, it is kept in the positions table; the positions kept
     * go with the next fix that the server takes.
     */
    public class SendPosition extends DOAsyncTask {
        public DOPosition position;

        @Override
        protected Void doInBackground(Void... params) {
            // Stays null when offline, which leads to the queue below exactly like a refused send.
            DOResultFlux resultFlux = null;
            if (DOUtils.isOnline(DOMainActivity.this)) {
                resultFlux = DOCompteWebServices.savePosition(position.getLatitude(), position.getLongitude(), position.getIdBoat(), position.getCap(), position.getSpeed(), DOMainActivity.this);
            }
            if (resultFlux == null || !resultFlux.isSuccess()) {
                DOPositionsDAO.savePositions(position, DOMainActivity.this);
                return null;
            }
            // After a successful live send the queue goes up in one batch and is deleted only when
            // the batch succeeds, so a failed batch is retried after the next successful send.
            ArrayList<DOPosition> positions = DOPositionsDAO.getPositions(DOMainActivity.this);
            if (positions.size() > 0 && DOCompteWebServices.addBoatPositions(positions, DOMainActivity.this).isSuccess()) {
                DOPositionsDAO.deletePositions(DOMainActivity.this);
            }
            return null;
        }
    }

    /**
     * The anchor watch. A fix farther from the anchor than the drag radius rings the alarm and
     * sends the skid alert (e-mail, SMS), except while the radius is being edited
     * (verrouDerapageAlerte); an alarm rings again after ALARM_INTERVAL, or at once when the anchor
     * screen clears its timestamp. Collision and entangling need the other boats: the server is
     * asked every ANCHOR_CHECK_INTERVAL.
     */
    private void checkAnchor(Location location) {
        DOAppPreferences preferences = new DOAppPreferences(this);
        // The anchor position is expected as the pair latitude_anchor and longitude_anchor;
        // without latitude_anchor nothing is watched.
        if (!preferences.isAnchor() || preferences.getVariable("latitude_anchor") == null) {
            return;
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        if (preferences.isDerapage() && !verrouDerapageAlerte) {
            Location anchor = new Location("anchor");
            anchor.setLatitude(Double.parseDouble(preferences.getVariable("latitude_anchor")));
            anchor.setLongitude(Double.parseDouble(preferences.getVariable("longitude_anchor")));
            // distanceTo gives metres, so the drag radius is compared as metres; alarmDue comes
            // second in the condition, so its timestamp is written only while the boat is outside
            // the circle. For example a fix 45 m from the anchor with a 40 m radius rings, if the
            // last ring is old enough.
            if (location.distanceTo(anchor) > preferences.getDistanceDerapage() && alarmDue(preferences, "alarm_derapage_timestamp", now)) {
                startAlarm(getString(R.string.Alarme_derapage), getString(R.string.Alarme_derapage_message, preferences.getDistanceDerapage()));
                // Sent with each ring, so the skid alert follows the same ALARM_INTERVAL spacing
                // as the alarm.
                new SendSkidAlert().startTask();
            }
        }
        // Needs a session, because the server does the collision and entangling checks.
        if ((preferences.isCollision() || preferences.isEmmelage()) && isConnected() && now - preferences.getTimestampAncrage3Min() >= ANCHOR_CHECK_INTERVAL) {
            // Saved before the request, so a failed request also waits a full interval.
            preferences.setTimestampAncrage3Min(now);
            new CheckAnchorAlerts().startTask();
        }
    }

    /** True, and the time kept, when the alarm of this timestamp key may ring now. */
    private boolean alarmDue(DOAppPreferences preferences, String key, int now) {
        // A missing key means the alarm never rang, so it is due.
        String last = preferences.getVariable(key);
        // For example a last ring at 5000 and now 5100 gives 100, under 120, so it is not due; at
        // 5120 it is due and 5120 is stored.
        if (last != null && now - Integer.parseInt(last) < ALARM_INTERVAL) {
            return false;
        }
        // Because the time is stored here, a caller has to ring whenever this returns true.
        preferences.saveVariable(key, String.valueOf(now));
        return true;
    }

    /** The insistent alarm notification (DOAlarmReceiver). */
    private void startAlarm(String title, String message) {
        // DOAlarmReceiver is started as a service, with the text in the title and message extras.
        Intent intent = new Intent(this, DOAlarmReceiver.class);
        intent.putExtra("title", title);
        intent.putExtra("message", message);
        startService(intent);
    }

    /** The server sends the e-mail and SMS alerts set on the anchor screen. */
    public class SendSkidAlert extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOCompteWebServices.sendSkidAlert(DOMainActivity.this);
            return null;
        }
    }

    /**
     * Both requests run in one background pass; the alarms are decided afterwards on the main
     * thread.
     */
    public class CheckAnchorAlerts extends DOAsyncTask {
        /**
         * Each stays null when its option is off or no answer came.
         */
        DOResultFlux collisionFlux, entanglingFlux;

        @Override
        protected Void doInBackground(Void... params) {
            DOAppPreferences preferences = new DOAppPreferences(DOMainActivity.this);
            if (preferences.isCollision()) {
                collisionFlux = DOCompteWebServices.getCollisionAlert(DOMainActivity.this);
            }
            if (preferences.isEmmelage()) {
                entanglingFlux = DOCompteWebServices.getEntanglingAlert(DOMainActivity.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            DOAppPreferences preferences = new DOAppPreferences(DOMainActivity.this);
            // The anchor may have been lifted while the requests ran; then no alarm rings.
            if (!preferences.isAnchor()) {
                return;
            }
            int now = (int) (System.currentTimeMillis() / 1000);
            // The collision alarm is spaced by alarmDue; the entangling alarm has no timestamp and
            // rings on each raised answer, which here comes at most once per
            // ANCHOR_CHECK_INTERVAL.
            if (preferences.isCollision() && raised(collisionFlux) && alarmDue(preferences, "alarm_collision_timestamp", now)) {
                startAlarm(getString(R.string.Alarme_collision), getString(R.string.Alarme_collision_message, preferences.getDistanceCollision()));
            }
            if (preferences.isEmmelage() && raised(entanglingFlux)) {
                startAlarm(getString(R.string.Alarme_emmelage), getString(R.string.Alarme_emmelage_message));
            }
        }

        /**
         * An alert needs a successful answer whose dictionary holds "alert" true; optBoolean gives
         * false when the key is absent.
         */
        private boolean raised(DOResultFlux resultFlux) {
            return resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict() != null && resultFlux.getResultDict().optBoolean("alert");
        }
    }

    /** Once online, the anchor lifted and dropped offline (ancrage_online*, desancrage_online*) go to the server. */
    private void syncOfflineAnchor() {
        DOAppPreferences preferences = new DOAppPreferences(this);
        // Nothing to do unless a pending lift or drop is flagged "ok", a session exists, the
        // device is online and no sync is already running.
        if (anchorSyncRunning || !isConnected() || !DOUtils.isOnline(this)
                || (!"ok".equals(preferences.getVariable("ancrage_online")) && !"ok".equals(preferences.getVariable("desancrage_online")))) {
            return;
        }
        // Set on the main thread before the task starts, so the next fix cannot start a second
        // sync.
        anchorSyncRunning = true;
        new SyncAnchor().startTask();
    }

    /** The lift first, then the drop; each pending request is cleared once the server took it. */
    public class SyncAnchor extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOAppPreferences preferences = new DOAppPreferences(DOMainActivity.this);
            // The two requests are independent: a failed lift does not stop the drop, and only the
            // accepted one is cleared.
            if ("ok".equals(preferences.getVariable("desancrage_online"))) {
                DOBoat boat = new DOBoat();
                // The boat id is expected whenever the flag is "ok"; Integer.parseInt throws on a
                // missing value.
                boat.setIdBateau(Integer.parseInt(preferences.getVariable("desancrage_online_id_bateau")));
                if (DOCompteWebServices.desancrer(boat, DOMainActivity.this).isSuccess()) {
                    preferences.saveVariable("desancrage_online", null);
                    preferences.saveVariable("desancrage_online_id_bateau", null);
                }
            }
            if ("ok".equals(preferences.getVariable("ancrage_online"))) {
                DOBoat boat = new DOBoat();
                boat.setLatitude(Double.parseDouble(preferences.getVariable("ancrage_online_lat")));
                boat.setLongitude(Double.parseDouble(preferences.getVariable("ancrage_online_long")));
                boat.setIdBateau(Integer.parseInt(preferences.getVariable("ancrage_online_id_bateau")));
                boat.setIdFond(Integer.parseInt(preferences.getVariable("ancrage_online_id_fond")));
                // The five keys are cleared only after the server accepted the drop, so a failure
                // keeps it for a later fix.
                if (DOCompteWebServices.ancrer(boat, DOMainActivity.this).isSuccess()) {
                    preferences.saveVariable("ancrage_online", null);
                    preferences.saveVariable("ancrage_online_lat", null);
                    preferences.saveVariable("ancrage_online_long", null);
                    preferences.saveVariable("ancrage_online_id_bateau", null);
                    preferences.saveVariable("ancrage_online_id_fond", null);
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Cleared even when a request failed, so a later fix may retry.
            anchorSyncRunning = false;
        }
    }

    /** Restores the SOS state (a running SOS shows the map's SOS button, to stop it). */
    public class GetMySos extends DOAsyncTask {
        DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.getMySOS(DOMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // With no dictionary there is no usable answer, and the stored SOS state is left as it
            // was.
            if (resultFlux == null || resultFlux.getResultDict() == null) {
                return;
            }
            // The success of the call is read as the SOS state itself: true means an SOS is
            // running.
            new DOAppPreferences(DOMainActivity.this).setSOS(resultFlux.isSuccess());
            if (mapBoxFragment != null && mapBoxFragment.sosImageView != null) {
                // Red and visible while an SOS runs, hidden otherwise.
                mapBoxFragment.sosImageView.setTextColor(resultFlux.isSuccess() ? Color.RED : Color.WHITE);
                mapBoxFragment.sosImageView.setVisibility(resultFlux.isSuccess() ? View.VISIBLE : View.GONE);
            }
        }
    }

    /** The harbour managers' areas, into the areas table of the ports database. */
    public class GetManagerAreas extends DOAsyncTask {
        /**
         * Filled only from a full successful answer, so onPostExecute keeps the previous list
         * otherwise.
         */
        ArrayList<DOArea> areas;

        @Override
        protected Void doInBackground(Void... params) {
            DOResultFlux resultFlux = DOCompteWebServices.getAllManagerArea(DOMainActivity.this);
            if (resultFlux == null || !resultFlux.isSuccess() || resultFlux.getResultsArray() == null) {
                return null;
            }
            ArrayList<DOArea> areas = new ArrayList<>();
            for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                JSONObject json = resultFlux.getResultsArray().optJSONObject(i);
                DOArea area = new DOArea();
                // Missing fields become 0 or empty text through optInt and optString.
                area.setIdArea(json.optInt("id_area"));
                area.setTitle(json.optString("title"));
                area.setSurface(json.optString("surface"));
                area.setMedia(json.optString("media"));
                area.setIdCompany(json.optInt("id_company"));
                area.setDescriptionArea(json.optString("description"));
                area.setDate(json.optString("date"));
                // The outline as GeoJSON text, parsed later by CheckAreas.
                area.setArea(json.optString("area"));
                areas.add(area);
            }
            // The table is emptied and refilled as a whole, so areas removed on the server
            // disappear too.
            DOPortsDAO.deleteAllAreas(DOMainActivity.this);
            DOPortsDAO.saveAreas(areas, DOMainActivity.this);
            // Assigned only after the table is saved; the list reaches managerAreas on the main
            // thread.
            this.areas = areas;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (areas != null) {
                managerAreas = areas;
            }
        }
    }

    /** Finds the areas whose outline (a GeoJSON polygon) holds the fix; one just entered is shown. */
    public class CheckAreas extends DOAsyncTask {
        public Location location;
        /**
         * Copied from managerAreas when the task is built on the main thread, so the background
         * pass works on one fixed list.
         */
        ArrayList<DOArea> areas = managerAreas;
        ArrayList<DOArea> inside = new ArrayList<>();

        @Override
        protected Void doInBackground(Void... params) {
            // Before any sync has completed, the areas saved in an earlier session are read from
            // the table.
            if (areas == null) {
                areas = DOPortsDAO.getAllAreas(DOMainActivity.this);
            }
            // GeoJSON order: longitude first, then latitude.
            Point point = Point.fromLngLat(location.getLongitude(), location.getLatitude());
            for (DOArea area : areas) {
                try {
                    // An outline that is not a valid polygon is logged and skipped, so one bad
                    // area does not stop the test of the others.
                    if (TurfJoins.inside(point, Polygon.fromJson(area.getArea()))) {
                        inside.add(area);
                    }
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // A sync that ended meanwhile keeps its newer list.
            if (managerAreas == null) {
                // Keeps the areas read from the table, so later checks skip the database.
                managerAreas = areas;
            }
            ArrayList<Integer> ids = new ArrayList<>();
            DOArea entered = null;
            for (DOArea area : inside) {
                ids.add(area.getIdArea());
                // Only an area missing from the previous fix's list counts as entered; staying
                // inside does not show it again.
                if (!areasInside.contains(area.getIdArea())) {
                    // When several are entered at once, the last one in list order is shown.
                    entered = area;
                }
            }
            // Replaced by the current ids, so leaving an area and coming back shows it again.
            areasInside = ids;
            if (entered != null) {
                showManagerArea(entered);
            }
        }
    }

    /** The area's notification (DOAreaReceiver) and its popup: title, description, image. */
    private void showManagerArea(final DOArea area) {
        Intent intent = new Intent(this, DOAreaReceiver.class);
        intent.putExtra("title", area.getTitle());
        intent.putExtra("message", area.getDescriptionArea());
        startService(intent);

        ((TextView) findViewById(R.id.popupManagerTitleTextView)).setText(area.getTitle());
        ((TextView) findViewById(R.id.popupManagerMessageTextView)).setText(area.getDescriptionArea());
        ImageView imageView = (ImageView) findViewById(R.id.popupManagerImageView);
        // A null or empty media hides the image and its tap action.
        if (area.getMedia() != null && area.getMedia().length() > 0) {
            // The same address as the photo viewer that opens on a tap.
            String url = DOWebServicesConstantes.kUrlImage + (area.getMedia().contains("medias/") ? "uploads/" : "uploads/medias/photo/") + area.getMedia();
            ImageLoader.getInstance().displayImage(url, imageView);
            imageView.setVisibility(View.VISIBLE);
            imageView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    popupManagerLayout.setVisibility(View.GONE);
                    DOPhotosDiaporamaFragment fragment = new DOPhotosDiaporamaFragment();
                    // The viewer is given the bare media name, not the built url.
                    fragment.forZoneArea = true;
                    fragment.arrayOfPhotosString = new String[]{area.getMedia()};
                    pushFragment(fragment, true);
                }
            });
        } else {
            imageView.setVisibility(View.GONE);
        }
        popupManagerLayout.setVisibility(View.VISIBLE);
    }

    // NOTIFICATIONS

    /** Reads the intent that a push notification starts (extras type, action, value). */
    private void receivePushIntent(Intent intent) {
        // Intents without a type extra, such as a normal launch, are ignored.
        if (intent == null || intent.getStringExtra("type") == null) {
            return;
        }
        // A push that arrives in the foreground ("show") only updates the badges; a tapped one ("ok") opens.
        if ("show".equals(intent.getStringExtra("action"))) {
            // type is removed so that a second read of the same intent stops at the check above.
            intent.removeExtra("type");
            refreshNotif();
            return;
        }
        // A tapped push goes to the application's Notification task with its type and value.
        DOApplication.Notification task = ((DOApplication) getApplication()).new Notification();
        task.type = intent.getStringExtra("type");
        task.value = intent.getStringExtra("value");
        intent.removeExtra("type");
        task.startTask();
    }

    /**
     * Opens what a push names: a friend request, a message or an SOS; any push refreshes the
     * badges.
     */
    public void pushMessageReceive(String type, String value) {
        // Badges are refreshed before the session check; refreshNotif itself does nothing while
        // logged out.
        refreshNotif();
        if (!isConnected() || type == null) {
            return;
        }
        // friend opens the account menu and pushes the friends list over it; message and sos
        // replace the screen; any other type only refreshes the badges.
        if (type.equals("friend")) {
            setFragment(new DOCompteMenuFragment(), false);
            pushFragment(new DOMesAmisV2Fragment(), true);
        } else if (type.equals("message")) {
            setFragment(new DOMessagerieFragment(), false);
        } else if (type.equals("sos")) {
            setFragment(new DOSosFragment(), false);
        }
    }

    /** Updates the account and message badges from the unread notifications. */
    public void refreshNotif() {
        if (isConnected()) {
            new GetNotifications().startTask();
        }
    }

    /** After messages were read: the badges follow. */
    public void refreshNotifMessage() {
        refreshNotif();
    }

    public class GetNotifications extends DOAsyncTask {
        DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.getMessagesNonLus(DOMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (resultFlux == null || !resultFlux.isSuccess()) {
                return;
            }
            // Both counts default to 0 when missing.
            int pending = resultFlux.getResultDict().optInt("pending_friendship", 0);
            int unread = resultFlux.getResultDict().optInt("nbNotRead", 0);
            notifMessagerieTextView.setText("" + unread);
            notifMessagerieTextView.setVisibility(unread > 0 ? View.VISIBLE : View.GONE);
            // For example 2 pending requests and 3 unread messages show 3 on the message badge and
            // 5 on the account badge.
            notifCompteTextView.setText("" + (pending + unread));
            notifCompteTextView.setVisibility(pending + unread > 0 ? View.VISIBLE : View.GONE);
            if (mapBoxFragment != null && mapBoxFragment.notifsImageView != null) {
                // The map's button switches to the notification image while anything is pending or
                // unread.
                mapBoxFragment.notifsImageView.setImageResource(pending + unread > 0 ? R.drawable.push_notif : R.drawable.btn_messagerie_map);
            }
        }
    }

    // DATA

    /** Reloads the user's own spots into the spots table (the logbook reads them there). */
    public void refreshSpots() {
        if (isConnected()) {
            new GetAllSpots().startTask();
        }
    }

    public class GetAllSpots extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOResultFlux resultFlux = DOCompteWebServices.getAllSpots(DOMainActivity.this);
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                ArrayList<DOSpot> spots = new ArrayList<>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    spots.add(new DOSpot(resultFlux.getResultsArray().optJSONObject(i), DOMainActivity.this));
                }
                // Replaced only after a full successful answer; a failure leaves the previous
                // spots in the table.
                DOSpotsDAO.deleteSpots(DOMainActivity.this);
                DOSpotsDAO.saveSpots(spots, DOMainActivity.this);
            }
            return null;
        }

        /**
         * The logbook asks for this refresh as it opens and reads the table before it is saved:
         * it reads it again.
         */
        @Override
        protected void onPostExecute(Void result) {
            // Runs on the main thread after the save, so the logbook reads the new table.
            if (getCurrentFragment() instanceof DOMonLivreDeBordFragment) {
                ((DOMonLivreDeBordFragment) getCurrentFragment()).refresh();
            }
        }
    }

    // REFERENCE DATA OF THE MAP
    // Ports, dive sites, anchorage spots, AIS vessels, SHOM and bathymetry references, then the
    // manager areas, one after the other (the DAO classes share one lock flag each, which two
    // tasks at once could both take).

    /**
     * The ports: all of them the first time, then those changed or removed since timestamp_ports,
     * the date of the last answer.
     */
    public class GetPorts extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOAppPreferences preferences = new DOAppPreferences(DOMainActivity.this);
            DOResultFlux resultFlux = preferences.getVariable("timestamp_ports") == null ? DOCompteWebServices.getPorts(DOMainActivity.this) : DOCompteWebServices.updatePorts(DOMainActivity.this);
            // An answer without "harbors" changes nothing and keeps the old timestamp.
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict().optJSONArray("harbors") != null) {
                JSONArray harbors = resultFlux.getResultDict().optJSONArray("harbors");
                JSONArray deleted = resultFlux.getResultDict().optJSONArray("deleted");
                ArrayList<DOPort> ports = new ArrayList<>();
                for (int i = 0; i < harbors.length(); i++) {
                    ports.add(new DOPort(harbors.optJSONObject(i), DOMainActivity.this));
                }
                ArrayList<DOPort> removed = new ArrayList<>();
                // deleted may be missing; the loop condition covers a null array.
                for (int i = 0; deleted != null && i < deleted.length(); i++) {
                    removed.add(new DOPort(deleted.optJSONObject(i), DOMainActivity.this));
                }
                // Changed ports are saved before the removed ones are deleted.
                DOPortsDAO.savePorts(ports, DOMainActivity.this);
                // When the deletion fails the timestamp does not advance, so the next run asks
                // again for the same changes.
                if (!DOPortsDAO.deletePorts(DOMainActivity.this, removed)) {
                    return null;
                }
                // The server's "date" is kept as the next since-point, not the device clock.
                preferences.saveVariable("timestamp_ports", resultFlux.getResultDict().optString("date"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Started whatever the outcome, so a failed step does not stop the chain.
            new GetPlongees().startTask();
        }
    }

    /** The dive sites, the same way as the ports (timestamp_plongees). */
    public class GetPlongees extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOAppPreferences preferences = new DOAppPreferences(DOMainActivity.this);
            DOResultFlux resultFlux = preferences.getVariable("timestamp_plongees") == null ? DOCompteWebServices.getPlongees(DOMainActivity.this) : DOCompteWebServices.updatePlongees(DOMainActivity.this);
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultDict().optJSONArray("divings") != null) {
                JSONArray divings = resultFlux.getResultDict().optJSONArray("divings");
                JSONArray deleted = resultFlux.getResultDict().optJSONArray("deleted");
                ArrayList<DOPlongee> plongees = new ArrayList<>();
                for (int i = 0; i < divings.length(); i++) {
                    plongees.add(new DOPlongee(divings.optJSONObject(i), DOMainActivity.this));
                }
                ArrayList<DOPlongee> removed = new ArrayList<>();
                for (int i = 0; deleted != null && i < deleted.length(); i++) {
                    removed.add(new DOPlongee(deleted.optJSONObject(i), DOMainActivity.this));
                }
                DOPortsDAO.savePlongees(plongees, DOMainActivity.this);
                DOPortsDAO.deletePlongees(DOMainActivity.this, removed);
                preferences.saveVariable("timestamp_plongees", resultFlux.getResultDict().optString("date"));
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Next link of the chain, started whatever this step did.
            new GetAnchorageSpots().startTask();
        }
    }

    /** The anchorage spots and their ratings, replaced as a whole. */
    public class GetAnchorageSpots extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOResultFlux resultFlux = DOCompteWebServices.getAnchorageSpot(DOMainActivity.this);
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                ArrayList<DOAnchorageSpot> spots = new ArrayList<>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    spots.add(new DOAnchorageSpot(resultFlux.getResultsArray().optJSONObject(i), DOMainActivity.this));
                }
                // No delta here: the table is emptied and refilled, and only when the answer is
                // usable.
                DOPortsDAO.deleteAllAnchorageSpot(DOMainActivity.this);
                DOPortsDAO.saveSpotAnchor(spots, DOMainActivity.this);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            new GetAIS().startTask();
        }
    }

    /** The vessels of the current AIS file replace those of the ASI table; the map then redraws them. */
    public class GetAIS extends DOAsyncTask {
        /**
         * Set only when the vessel list was replaced, so the map is not redrawn otherwise.
         */
        boolean imported;

        @Override
        protected Void doInBackground(Void... params) {
            // Two calls: the first gives the url of the current file, the second reads its
            // content.
            DOResultFlux fileFlux = DOCompteWebServices.getAISFile(DOMainActivity.this);
            // A missing url ends this step early; onPostExecute still starts GetCharts.
            if (fileFlux == null || !fileFlux.isSuccess() || fileFlux.getResultDict().optString("url").length() == 0) {
                return null;
            }
            DOResultFlux resultFlux = DOCompteWebServices.getContentAISFile(DOMainActivity.this, fileFlux.getResultDict().optString("url"));
            if (resultFlux != null && resultFlux.isSuccess() && resultFlux.getResultsArray() != null) {
                ArrayList<DOASIBoat> boats = new ArrayList<>();
                for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                    boats.add(new DOASIBoat(resultFlux.getResultsArray().optJSONObject(i), DOMainActivity.this));
                }
                DOASIDAO.deleteASI(DOMainActivity.this);
                DOASIDAO.saveASI(boats, DOMainActivity.this);
                imported = true;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (imported && mapBoxFragment != null) {
                mapBoxFragment.refreshASI();
            }
            new GetCharts().startTask();
        }
    }

    public class DeleteAccount extends DOAsyncTask {
        DOResultFlux resultFlux;

        @Override
        protected void onPreExecute() {
            // Shown for the duration of the request, hidden again in onPostExecute.
            mainLoadingLayout.setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.deleteAccount(DOMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            mainLoadingLayout.setVisibility(View.GONE);
            // On failure the user stays logged in.
            if (resultFlux != null && resultFlux.isSuccess()) {
                logout();
            }
        }
    }

    // BILLING

    /** The yearly subscription. */
    public void buy() {
        // The last argument is the developer payload, passed empty; buyMensuel differs only by the
        // product id.
        iabHelper.launchSubscriptionPurchaseFlow(this, SKU_ABO_ANNUEL, REQUEST_PURCHASE, purchaseListener, "");
    }

    /** The monthly subscription. */
    public void buyMensuel() {
        iabHelper.launchSubscriptionPurchaseFlow(this, SKU_ABO_MENSUEL, REQUEST_PURCHASE, purchaseListener, "");
    }

    private IabHelper.OnIabPurchaseFinishedListener purchaseListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            // A failed or empty purchase is shown inside the registration form while that form is
            // visible, in a dialog otherwise.
            if (result.isFailure() || purchase == null) {
                if (inscriptionEtape4Fragment != null && inscriptionEtape4Fragment.isVisible()) {
                    ((TextView) inscriptionEtape4Fragment.getView().findViewById(R.id.errorTextView)).setText(R.string.Achat_non_abouti);
                    inscriptionEtape4Fragment.showErrorView();
                } else {
                    new AlertDialog.Builder(DOMainActivity.this).setMessage(getString(R.string.Achat_non_abouti)).setPositiveButton(R.string.OK, null).show();
                }
                return;
            }
            // Stored locally first, so premium applies at once even if the server call fails.
            subscribed(purchase);
            SetMembership task = new SetMembership();
            task.token = purchase.getToken();
            task.startTask();
            // A purchase made during registration moves the registration on.
            if (inscriptionEtape4Fragment != null && inscriptionEtape4Fragment.isVisible()) {
                inscriptionEtape4Fragment.continueAction();
            }
        }
    };

    private IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                return;
            }
            // The yearly subscription is taken first when both are held.
            Purchase purchase = inventory.getPurchase(SKU_ABO_ANNUEL);
            if (purchase == null) {
                purchase = inventory.getPurchase(SKU_ABO_MENSUEL);
            }
            if (purchase != null) {
                subscribed(purchase);
            } else if (isConnected()) {
                new GetMembership().startTask();
            }
        }
    };

    /** A subscription held: premium, the purchase kept, "my purchases" hidden. */
    private void subscribed(Purchase purchase) {
        ISABO = true;
        DOAppPreferences preferences = new DOAppPreferences(this);
        preferences.saveVariable("is_premium", "ok");
        preferences.saveVariable("in_app_token", purchase.getToken());
        // The purchase time as the store gives it, kept as text.
        preferences.saveVariable("pm_date_transac", String.valueOf(purchase.getPurchaseTime()));
        findViewById(R.id.mesAchatsLayout).setVisibility(View.GONE);
    }

    /** The company code's expiry date (yyyy-MM-dd) is still ahead, as the log-in screens check it. */
    private boolean companyCodeValid() {
        String expiry = new DOAppPreferences(this).getCompany();
        try {
            // The expiry parses to midnight at the start of that day, so the code stops counting
            // from the first moment of its expiry day.
            return expiry != null && expiry.length() > 0 && new SimpleDateFormat("yyyy-MM-dd").parse(expiry).after(new Date());
        } catch (ParseException e) {
            // An unreadable expiry counts as not valid.
            return false;
        }
    }

    /** No subscription and no company code any more: the premium options close again. */
    private void endPremium() {
        DOAppPreferences preferences = new DOAppPreferences(this);
        preferences.saveVariable("is_premium", null);
        preferences.saveVariable("in_app_token", null);
        preferences.saveVariable("pm_date_transac", null);
        findViewById(R.id.mesAchatsLayout).setVisibility(View.VISIBLE);
    }

    /** Tells the server about a purchase. */
    public class SetMembership extends DOAsyncTask {
        public String token;

        @Override
        protected Void doInBackground(Void... params) {
            if (isConnected()) {
                DOCompteWebServices.setMembership(token, DOMainActivity.this);
            }
            return null;
        }
    }

    /** Asks the server whether the account holds a subscription bought elsewhere. */
    public class GetMembership extends DOAsyncTask {
        DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.getMembership(DOMainActivity.this);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The success of the call is read as holding a subscription.
            ISABO = resultFlux != null && resultFlux.isSuccess();
            // A valid company code keeps premium even with no subscription.
            if (!ISABO && !companyCodeValid()) {
                endPremium();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Billing results are consumed here; any other result goes on to the framework and then to
        // the publish form.
        if (iabHelper.handleActivityResult(requestCode, resultCode, data)) {
            return;
        }
        super.onActivityResult(requestCode, resultCode, data);
        // The gallery pick that the publish form started.
        if (postCommunauteFragment != null) {
            postCommunauteFragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    // OFFLINE MAPS

    /**
     * Downloads the region's tiles. Progress and the end go to the offline maps screen when it is
     * shown; the region's name is listed in currentDownloadMaps until it is complete. With the SHOM
     * option checked, the region's SHOM charts follow (DownloadShom).
     */
    public void downloadRegion(OfflineTilePyramidRegionDefinition definition, final byte[] metadata) {
        offlineManager.createOfflineRegion(definition, metadata, new OfflineManager.CreateOfflineRegionCallback() {
            @Override
            public void onCreate(final OfflineRegion offlineRegion) {
                // The name comes from the metadata the region was created with.
                final String name = getRegionName(offlineRegion);
                currentDownloadMaps.add(name);
                offlineRegion.setObserver(new OfflineRegion.OfflineRegionObserver() {
                    @Override
                    public void onStatusChanged(OfflineRegionStatus status) {
                        long required = status.getRequiredResourceCount();
                        // For example 250 of 1000 resources gives 25; Math.max keeps a required
                        // count of 0 from dividing by zero, and a negative count shows 0.
                        int percentage = required >= 0 ? (int) (100.0 * status.getCompletedResourceCount() / Math.max(required, 1)) : 0;
                        if (status.isComplete()) {
                            // The download is switched off once everything is in.
                            offlineRegion.setDownloadState(OfflineRegion.STATE_INACTIVE);
                            currentDownloadMaps.remove(name);
                            // shomCheckBox holds "OK" when the SHOM option is checked; the end
                            // message then waits for DownloadShom.
                            if ("OK".equals(new DOAppPreferences(DOMainActivity.this).getVariable("shomCheckBox"))) {
                                DownloadShom task = new DownloadShom();
                                task.bounds = ((OfflineTilePyramidRegionDefinition) offlineRegion.getDefinition()).getBounds();
                                task.startTask();
                            } else if (mesCartesFragment != null) {
                                mesCartesFragment.endProgress(getString(R.string.Telechargement_termine));
                            }
                        } else if (mesCartesFragment != null) {
                            mesCartesFragment.setPercentage(percentage, status.getCompletedResourceCount(), required);
                        }
                    }

                    @Override
                    public void onError(OfflineRegionError error) {
                        // On error the name leaves the download list and the screen gets the
                        // message.
                        currentDownloadMaps.remove(name);
                        if (mesCartesFragment != null) {
                            mesCartesFragment.endProgress(error.getMessage());
                        }
                    }

                    @Override
                    public void mapboxTileCountLimitExceeded(long limit) {
                        // The region needs more tiles than the limit allows; the message asks the
                        // user to zoom in for a smaller area.
                        currentDownloadMaps.remove(name);
                        if (mesCartesFragment != null) {
                            mesCartesFragment.endProgress(getString(R.string.Zoomer_d_avantage_pour_capturer_la_zone));
                        }
                    }
                });
                // The download starts only after the observer is set, so no status change is
                // missed.
                offlineRegion.setDownloadState(OfflineRegion.STATE_ACTIVE);
            }

            @Override
            public void onError(String error) {
                if (mesCartesFragment != null) {
                    mesCartesFragment.endProgress(error);
                }
            }
        });
    }

    /** Lists the downloaded regions; choosing one deletes it. */
    public void downloadedRegionList() {
        offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            @Override
            public void onList(final OfflineRegion[] offlineRegions) {
                if (offlineRegions == null || offlineRegions.length == 0) {
                    new AlertDialog.Builder(DOMainActivity.this).setMessage(getString(R.string.Aucune_carte_telechargee)).setPositiveButton(R.string.OK, null).show();
                    return;
                }
                // names[i] matches offlineRegions[i], so the tapped index picks the region to
                // delete.
                final String[] names = new String[offlineRegions.length];
                for (int i = 0; i < offlineRegions.length; i++) {
                    names[i] = getRegionName(offlineRegions[i]);
                }
                new AlertDialog.Builder(DOMainActivity.this).setTitle(getString(R.string.Supprimer_une_carte))
                        .setItems(names, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The region is deleted at once, with no further confirmation; the
                                // offline maps screen then redraws its outlines.
                                offlineRegions[which].delete(new OfflineRegion.OfflineRegionDeleteCallback() {
                                    @Override
                                    public void onDelete() {
                                        if (mesCartesFragment != null) {
                                            mesCartesFragment.refreshPolygons();
                                        }
                                    }

                                    @Override
                                    public void onError(String error) {
                                    }
                                });
                            }
                        }).setNegativeButton(R.string.Annuler, null).show();
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /** The name kept in the region's metadata ({"FIELD_REGION_NAME": name}). */
    public String getRegionName(OfflineRegion offlineRegion) {
        try {
            // The metadata is read as UTF-8 JSON.
            JSONObject jsonObject = new JSONObject(new String(offlineRegion.getMetadata(), StandardCharsets.UTF_8));
            return jsonObject.getString(DOMesCartesFragment.JSON_FIELD_REGION_NAME);
        } catch (JSONException | NullPointerException e) {
            // Missing metadata or a missing name gives the Zone string followed by the region id.
            return getString(R.string.Zone) + " " + offlineRegion.getID();
        }
    }

    /** The SHOM charts of a downloaded region, kept for offline use (the SHOM option of the offline maps). */
    public class DownloadShom extends DOAsyncTask {
        public LatLngBounds bounds;
        private ArrayList<DOShom> arrayOfShom;
        /**
         * Charts done so far, read by onProgressUpdate.
         */
        private int count;

        @Override
        protected Void doInBackground(Void... params) {
            // The region's bounds are passed as south, north, west, east.
            arrayOfShom = DOShomDAO.getShom(DOMainActivity.this, bounds.getLatSouth(), bounds.getLatNorth(), bounds.getLonWest(), bounds.getLonEast());
            for (DOShom shom : arrayOfShom) {
                // Files are fetched one after another by chart id, and each is counted whatever
                // its download gave.
                DOFilesManager.downloadFileShom(DOWebServicesConstantes.kUrlImage + "uploads/medias/shom/" + shom.getId() + ".png");
                count++;
                // Progress is published only after a chart, so arrayOfShom holds at least one
                // entry when onProgressUpdate divides by its size.
                publishProgress();
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Void... values) {
            if (mesCartesFragment != null) {
                // For example 3 of 8 charts gives 37 through integer division.
                mesCartesFragment.setPercentageShom(100 * count / arrayOfShom.size(), count, arrayOfShom.size());
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mesCartesFragment != null) {
                mesCartesFragment.endProgress(getString(R.string.Telechargement_termine));
            }
        }
    }

    /**
     * The SHOM chart references (GeoJSON polygons, their file named by getRefShom) into the shom
     * table and the bathymetry references into the "bathy" preference; then the check of the
     * offline maps.
     */
    public class GetCharts extends DOAsyncTask {
        @Override
        protected Void doInBackground(Void... params) {
            DOResultFlux resultFlux = DOCompteWebServices.getRefShom(DOMainActivity.this);
            // Same two-step pattern as GetAIS: the reference call gives a url, the second call
            // reads the file.
            if (resultFlux.isSuccess() && resultFlux.getResultDict().optString("url").length() > 0) {
                resultFlux = DOCompteWebServices.getContentShomFile(DOMainActivity.this, resultFlux.getResultDict().optString("url"));
                JSONArray features = resultFlux.isSuccess() ? resultFlux.getResultDict().optJSONArray("features") : null;
                if (features != null) {
                    ArrayList<DOShom> arrayOfShom = new ArrayList<>();
                    for (int i = 0; i < features.length(); i++) {
                        JSONObject properties = features.optJSONObject(i).optJSONObject("properties");
                        // Only the first ring of each polygon is kept: in GeoJSON, coordinates[0]
                        // is the outer boundary.
                        JSONArray points = features.optJSONObject(i).optJSONObject("geometry").optJSONArray("coordinates").optJSONArray(0);
                        DOShom shom = new DOShom();
                        shom.setId(properties.optString("id"));
                        shom.setNom(properties.optString("nom"));
                        shom.setDate(properties.optString("date"));
                        for (int j = 0; j < points.length(); j++) {
                            DOPointBathy point = new DOPointBathy();
                            // GeoJSON points are [longitude, latitude].
                            point.setLongitude(points.optJSONArray(j).optDouble(0));
                            point.setLatitude(points.optJSONArray(j).optDouble(1));
                            shom.getArrayOfPoints().add(point);
                        }
                        arrayOfShom.add(shom);
                    }
                    // The shom table is replaced only when features were read.
                    DOShomDAO.deleteShom(DOMainActivity.this);
                    DOShomDAO.saveShom(arrayOfShom, DOMainActivity.this);
                }
            }
            resultFlux = DOCompteWebServices.getRefBathy(DOMainActivity.this);
            if (resultFlux.isSuccess() && resultFlux.getResultDict().optString("url").length() > 0) {
                resultFlux = DOCompteWebServices.getRefBathyDetail(DOMainActivity.this, resultFlux.getResultDict().optString("url"));
                if (resultFlux.isSuccess()) {
                    // The bathymetry answer is kept whole, as JSON text, in the bathy preference.
                    new DOAppPreferences(DOMainActivity.this).saveVariable("bathy", resultFlux.getResultDict().toString());
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // GetManagerAreas ends the reference chain; the offline-map check runs beside it.
            new GetManagerAreas().startTask();
            offlineManager.listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
                @Override
                public void onList(OfflineRegion[] offlineRegions) {
                    CheckMapUser task = new CheckMapUser();
                    for (OfflineRegion offlineRegion : offlineRegions) {
                        String date = null;
                        try {
                            // A region without a readable date is sent with a null date.
                            date = new JSONObject(new String(offlineRegion.getMetadata(), StandardCharsets.UTF_8)).optString(DOMesCartesFragment.JSON_FIELD_REGION_DATE);
                        } catch (JSONException | NullPointerException e) {
                        }
                        task.cartes.add(new DOCarte(getRegionName(offlineRegion), date, ((OfflineTilePyramidRegionDefinition) offlineRegion.getDefinition()).getBounds()));
                    }
                    // Started even when no region exists, with an empty list.
                    task.startTask();
                }

                @Override
                public void onError(String error) {
                }
            });
        }
    }

    /** Which downloaded maps need an update (checkMapArray, drawn orange by the offline maps screen). */
    public class CheckMapUser extends DOAsyncTask {
        ArrayList<DOCarte> cartes = new ArrayList<>();
        DOResultFlux resultFlux;

        @Override
        protected Void doInBackground(Void... params) {
            resultFlux = DOCompteWebServices.checkMapUser(DOMainActivity.this, cartes);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (resultFlux == null || !resultFlux.isSuccess()) {
                return;
            }
            // A new list replaces the old one, so maps that are up to date again drop out.
            checkMapArray = new ArrayList<>();
            for (int i = 0; i < resultFlux.getResultsArray().length(); i++) {
                checkMapArray.add(resultFlux.getResultsArray().optString(i));
            }
            if (mesCartesFragment != null) {
                // The offline maps screen redraws its outlines with the new list.
                mesCartesFragment.refreshPolygons();
            }
        }
    }
}
