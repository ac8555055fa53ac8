/*
 * End-to-end Robolectric tests of the map screen, run with French resources, that act as a user
 * would and then check views, preferences, style layers and backend state. Before each test, setUp
 * starts a backend in a temporary folder and logs a user in; tearDown stops that backend after the
 * test. Map content is seeded either as backend records (harbors, dives, anchorages, boats,
 * friendships) or straight into style sources through Style.setSourceFeatures, and in both cases
 * this happens before the map opens. The helpers mapOpen and mapSetUp wait past the map's delayed
 * layer setup, and the tap and sheet helpers reach the bottom sheets that a tap on the map opens.
 * Many tests also turn the device and check that the rebuilt sheet closes.
 */
package fr.quamevik.app;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.PointF;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;
import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.geojson.Polygon;
import com.mapbox.mapboxsdk.annotations.Marker;
import com.mapbox.mapboxsdk.plugins.annotation.Symbol;
import com.mapbox.mapboxsdk.style.sources.GeoJsonSource;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import fr.quamevik.app.DAO.DOASIDAO;
import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOBoatASIBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOBoatBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOChoixReglementationBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOGombessaBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPlongeeBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOPortBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOReglementationBottomSheetFragment;
import fr.quamevik.app.bottomsheets.DOSpotAncrageBottomSheetFragment;
import fr.quamevik.app.fragments.DOChatFragment;
import fr.quamevik.app.fragments.DOCompteMenuFragment;
import fr.quamevik.app.fragments.DOFiltresFragment;
import fr.quamevik.app.fragments.DOLegendeFragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.fragments.DOMeteoFragment;
import fr.quamevik.app.fragments.DOParametresFragment;
import fr.quamevik.app.fragments.DOPlongeeFragment;
import fr.quamevik.app.fragments.DOPlusMenuFragment;
import fr.quamevik.app.fragments.DOPortFragment;
import fr.quamevik.app.fragments.DOSpotAnchorageFragment;
import fr.quamevik.app.models.DOPort;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.Friends;
import fr.quamevik.backend.Sos;
import fr.quamevik.backend.Json;
import fr.quamevik.backend.MapData;
import fr.quamevik.backend.User;
import fr.quamevik.launcher.Device;

import static fr.quamevik.launcher.Device.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The map's jobs from the start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "fr-rFR")
public class MapJobsTest {

    /**
     * The home fix. Every place seeded on the map is a small offset from it (0.0002 to 0.001
     * degree), so the place lies close to the boat and can be tapped.
     */
    private static final double LAT = 43.2, LNG = 5.3;

    /**
     * A fresh folder for each test, holding the backend's files, the AIS file and the screenshot.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Backend backend;
    /**
     * The backend area where harbors, dive sites and anchorages are put or removed before a sync.
     */
    private MapData mapData;
    private final Device device = new Device();
    /**
     * The preferences where the app stores switches, units and timestamps; tests read them back as
     * "ok"/"ko" strings or unit codes.
     */
    private final DOAppPreferences preferences = Device.preferences();
    /**
     * The logged-in user, against whom friend requests and friendships are checked.
     */
    private User me;

    @Before
    public void setUp() throws Exception {
        backend = Device.startBackend(folder.getRoot());
        mapData = backend.area(MapData.class);
        me = Device.loggedIn(backend);
    }

    @After
    public void tearDown() {
        Device.tearDown(backend);
    }

    /** The launcher's start, a first fix, and the map's layers set up (3 s after the style). */
    private DOMapBoxFragment mapOpen() {
        // The first fix sets 3 m/s on a heading of 90°. The 4 s wait covers the 3 s delay between
        // the style loading and the layers being set up.
        device.launch();
        device.feedPosition(LAT, LNG, 3f, 90f);
        device.wait(Duration.ofSeconds(4));
        return device.activity().mapBoxFragment;
    }

    /** A map that opened again: its layers set up. */
    private DOMapBoxFragment mapSetUp() {
        // Does not launch the app. It only waits for a re-created map fragment to set up its
        // layers, for example after back or a rotation.
        device.wait(Duration.ofSeconds(4));
        return device.activity().mapBoxFragment;
    }

    /**
     * Properties come as key/value pairs, so the array needs an even length. A Number value
     * becomes a number property, and any other value is cast to String.
     */
    private static Feature point(double lat, double lng, Object... properties) {
        // GeoJSON points take longitude first, so the arguments are swapped here.
        Feature feature = Feature.fromGeometry(Point.fromLngLat(lng, lat));
        for (int i = 0; i < properties.length; i += 2) {
            if (properties[i + 1] instanceof Number) {
                feature.addNumberProperty((String) properties[i], (Number) properties[i + 1]);
            } else {
                feature.addStringProperty((String) properties[i], (String) properties[i + 1]);
            }
        }
        return feature;
    }

    private void press(DialogFragment sheet, int id) {
        // Goes through the device's tap on the dialog's view, unlike the direct performClick used
        // in openThenBackWhileLoading.
        device.tap(sheet.getDialog().findViewById(id));
    }

    /**
     * The sheet's "Plus d'infos", then the back button while the detail's record still loads: the
     * ports base is held meanwhile, as the reference-data sync holds it while it writes.
     */
    private void openThenBackWhileLoading(DialogFragment sheet) {
        // The lock is taken right after the click, so the detail's load, started by the click,
        // finds the ports base held.
        sheet.getDialog().findViewById(R.id.consulterTextView).performClick();
        // Must succeed: nothing else holds the base at this point.
        assertTrue(DOUtils.tryLockPortsBase());
        // Only the main looper advances, and the load stays blocked by the lock during this
        // second.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        device.activity().onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The flag is released only after back was pressed, so any pending load can finish during
        // settle; callers then check that the map is still shown.
        DOUtils.portsBaseIsLocked = false;
        device.settle();
    }

    private static String dialogText(DialogFragment sheet, int id) {
        return ((TextView) sheet.getDialog().findViewById(id)).getText().toString();
    }

    /** The features a style source of the map holds now. */
    private List<Feature> features(String source) {
        GeoJsonSource geoJsonSource = (GeoJsonSource) device.activity().mapBoxFragment.mapboxMap.getStyle().getSource(source);
        // A source the style lacks counts as holding no features.
        return geoJsonSource == null ? Collections.<Feature>emptyList() : geoJsonSource.getFeatures();
    }

    private static String now() {
        // The same layout the sync timestamps are later matched against, which also lets such
        // strings compare in time order.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** Another user whose boat reported a position near ours. */
    private User boatNearby(String login, double lat, double lng) {
        // The boat fields are set on the backend's user object, and the position is dated now.
        User user = backend.addUser(login, "secret2", login + "@example.org");
        user.nom = "Jean " + login;
        user.boat.nom = "Albatros";
        user.boat.longueur = "9";
        user.boat.port = "Cassis";
        user.boat.idTypeBateau = 2;
        user.boat.lat = lat;
        user.boat.longi = lng;
        user.boat.datepos = now();
        return user;
    }

    /** A fling on a view, from one height to another, as a finger swipes. */
    private void swipe(View view, float fromY, float toY) {
        // A down, a move to the midpoint and an up, 20 ms apart, at the view's horizontal centre.
        // The 500 ms wait then lets the bar's resize finish.
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 20, MotionEvent.ACTION_MOVE, x, (fromY + toY) / 2, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 40, MotionEvent.ACTION_UP, x, toY, 0));
        device.wait(Duration.ofMillis(500));
    }

    // The home map

    @Test
    public void homeMapShowsTheFixCompassBoatAndCoursePrediction() {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        // Both sensors are registered before the map opens, so the compass has the two readings it
        // needs.
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        Sensor magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        shadowOf(sensors).addSensor(accelerometer);
        shadowOf(sensors).addSensor(magnetometer);
        DOMapBoxFragment map = mapOpen();
        // A second fix at the same place, turning the heading to 120°.
        device.nextFix(LAT, LNG, 3f, 120f);

        assertEquals("120°", device.text(R.id.capValueTextView));
        // At 3 m/s the display reads 5 KT: 3 × 1.94 ≈ 5.83, shown as a whole number.
        assertEquals("5 KT", device.text(R.id.vitesseValueTextView));
        // The default format is decimal degrees with five decimals and a hemisphere letter on each
        // side of a bar.
        assertEquals("43.20000° N | 5.30000° E", device.text(R.id.positionValueTextView));
        // Phone flat, its top towards the east: the magnetic north is on its left.
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[]{0f, 0f, 9.81f}).build());
        shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, new float[]{-22f, 0f, -40f}).build());
        // The compass value comes from the sensors (90°), not from the fix's heading of 120°.
        assertEquals("90°", device.text(R.id.capCompasValueTextView));

        Marker boat = map.mapboxMap.getMarkers().get(0);
        // The first marker is the own boat, tagged by its snippet.
        assertEquals("me", boat.getSnippet());
        assertEquals(LAT, boat.getPosition().getLatitude(), 1e-9);
        // 3 m/s for 30 min and 1 h on a heading of 120° (the marks of this fix are the last two).
        Symbol mark30 = map.arrayOfPredict.get(map.arrayOfPredict.size() - 2), mark60 = map.arrayOfPredict.get(map.arrayOfPredict.size() - 1);
        assertEquals("30", mark30.getTextField());
        assertEquals("1h", mark60.getTextField());
        // 3 m/s × 1800 s = 5400 m, within 30 m; 3 m/s × 3600 s = 10800 m, within 60 m.
        assertEquals(5400, new LatLng(LAT, LNG).distanceTo(mark30.getLatLng()), 30);
        assertEquals(10800, new LatLng(LAT, LNG).distanceTo(mark60.getLatLng()), 60);
        // A heading of 120° points south-east, so the latitude falls and the longitude rises.
        assertTrue(mark60.getLatLng().getLatitude() < LAT && mark60.getLatLng().getLongitude() > LNG);
        // The camera followed the boat at zoom 17 (centred mode at the first opening).
        assertEquals(LAT, map.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(17, map.mapboxMap.getCameraPosition().zoom, 0);
    }

    @Test
    public void homeMapCentringModesAndCameraKeptOnReturn() {
        DOMapBoxFragment map = mapOpen();
        // From the opening's centred mode, a first click centres the map and turns it with the
        // course.
        device.click(R.id.centrageImageView);
        device.nextFix(LAT + 0.001, LNG, 3f, 120f);
        assertEquals("centred and turned with the course", 120, map.mapboxMap.getCameraPosition().bearing, 0.5);
        assertEquals(LAT + 0.001, map.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);

        // A second click frees the camera and shows the measuring centre icon.
        device.click(R.id.centrageImageView);
        assertEquals(View.VISIBLE, device.view(R.id.centerMesurerImageView).getVisibility());
        device.nextFix(LAT + 0.002, LNG, 3f, 120f);
        assertEquals("free: the camera stays", LAT + 0.001, map.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(1, map.mapboxMap.getCameraPosition().bearing, 0);

        device.click(R.id.signalImageView);
        // The signal icon leaves the map for the settings.
        assertTrue(device.current() instanceof DOParametresFragment);
        device.activity().onBackPressed();
        // A new fragment is built. Its camera comes from lastLatitude stored on the activity,
        // which still holds LAT + 0.001, not the LAT + 0.002 fix that arrived in free mode.
        DOMapBoxFragment again = mapSetUp();
        assertTrue(again != map);
        assertEquals(LAT + 0.001, device.activity().lastLatitude, 1e-6);
        assertEquals(LAT + 0.001, again.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(LNG, again.mapboxMap.getCameraPosition().target.getLongitude(), 1e-6);
        assertEquals(17, again.mapboxMap.getCameraPosition().zoom, 0);

        // From the restored state, a click centres on the latest fix without turning the map.
        device.click(R.id.centrageImageView);
        assertEquals("centred again", LAT + 0.002, again.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(1, again.mapboxMap.getCameraPosition().bearing, 0);
    }

    @Test
    public void homeMapButtonsAndTopBar() throws Exception {
        DOMainActivity activity = device.launch();
        device.wait(Duration.ofSeconds(4));
        View topBar = device.view(R.id.topBarLayout);
        // Bar heights are set in dp, so they are compared after converting with the screen
        // density, within 1 px for rounding.
        float density = activity.getResources().getDisplayMetrics().density;
        // A swipe up folds the bar to 45 dp, and a swipe down unfolds it to 94 dp.
        swipe(device.view(R.id.topBaTouchLayout), 15, -150);
        assertEquals(Math.round(45 * density), topBar.getLayoutParams().height, 1);
        swipe(device.view(R.id.topBaTouchLayout), 0, 150);
        assertEquals(Math.round(94 * density), topBar.getLayoutParams().height, 1);

        device.click(R.id.menuImageView);
        // The drawer slides in as frames are drawn.
        device.wait(Duration.ofSeconds(1));
        device.picture(new File(folder.getRoot(), "menu.png"));
        assertTrue(activity.drawerLayout.isDrawerVisible(activity.menuLayout));
        assertEquals(0, activity.menuLayout.getLeft());
        // Closed without animation before the next click on the map's buttons.
        activity.drawerLayout.closeDrawer(activity.menuLayout, false);

        device.click(R.id.meteoImageView);
        assertTrue(device.current() instanceof DOMeteoFragment);
        // Back from the weather screen returns to the map.
        activity.onBackPressed();
        device.settle();
        assertTrue(device.current() instanceof DOMapBoxFragment);

        device.click(R.id.mapsImageView);
        // The maps icon opens the friends list and records the account menu as the first history
        // entry.
        assertTrue(device.current() instanceof DOMesAmisV2Fragment);
        assertTrue(activity.historyFragments.get(0) instanceof DOCompteMenuFragment);
    }

    // Filters

    @Test
    public void filtersStoreEachSwitchAndToggleItsLayers() {
        // r3 is the smaller square, tagged as motor-free. r1 is larger and keeps the default
        // protected-zone text. Both share the same centre.
        Feature motorFree = zone("r3", "Arrêté 7/2020", 0.0004);
        motorFree.addStringProperty("REGL_MEDTX", "Zone interdite aux engins motorisés");
        // The source is seeded before the map opens, so the regulation layer starts with both
        // zones.
        Style.setSourceFeatures("reglementation", FeatureCollection.fromFeatures(Arrays.asList(zone("r1", "Arrêté 12/2019", 0.0005), motorFree)));
        DOMapBoxFragment map = mapOpen();
        device.click(R.id.filtresImageView);
        assertTrue(device.current() instanceof DOFiltresFragment);

        // Each switch stores "ko" or "ok" under its key and sets the matching layer's opacity to 0
        // or 1.
        device.click(R.id.layer3Switch);
        assertEquals("ko", preferences.getVariable("layer3"));
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("ports").getPropertyValue("icon-opacity"));
        device.click(R.id.layer4Switch);
        assertEquals("ko", preferences.getVariable("layer4"));
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("plongee").getPropertyValue("icon-opacity"));
        // The isobath switch hides both the contour lines and their labels.
        device.click(R.id.layer2Switch);
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("isobathes-contours").getPropertyValue("line-opacity"));
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("isobathes-labels").getPropertyValue("text-opacity"));
        device.click(R.id.layer9Switch);
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("photos-sites").getPropertyValue("icon-opacity"));
        device.click(R.id.layer3Switch);
        assertEquals("ok", preferences.getVariable("layer3"));
        assertEquals(1f, map.mapboxMap.getStyle().getLayer("ports").getPropertyValue("icon-opacity"));

        device.click(R.id.layer8Switch);
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("biocenoses").getPropertyValue("fill-opacity"));
        // The anchorage switch removes the layer rather than setting its opacity.
        device.click(R.id.layer18Switch);
        assertEquals("ko", preferences.getVariable("layer18"));
        assertNull(map.mapboxMap.getStyle().getLayer("spotAnchorage"));
        // Regulation: the protected zones off, the motor-free ones still shown.
        device.click(R.id.regl4Switch);
        assertEquals("ko", preferences.getVariable("regl4"));
        // The zones' shared centre, projected to a screen point, is where the rendered regulation
        // features are queried.
        PointF zone = map.mapboxMap.getProjection().toScreenLocation(new LatLng(ZONE_LAT, ZONE_LNG));
        List<Feature> zones = map.mapboxMap.queryRenderedFeatures(zone, "reglementation__");
        // Only r3 survives, because its text marks it as motor-free, not as a protected zone.
        assertEquals(1, zones.size());
        assertEquals("r3", zones.get(0).id());
        // The switch layer5Switch writes the key regl2, and it hides the whole regulation layer,
        // so the query then finds nothing.
        device.click(R.id.layer5Switch);
        assertEquals("ko", preferences.getVariable("regl2"));
        assertEquals(0f, map.mapboxMap.getStyle().getLayer("reglementation__").getPropertyValue("fill-opacity"));
        assertEquals(0, map.mapboxMap.queryRenderedFeatures(zone, "reglementation__").size());

        device.click(R.id.satelitteSwitch);
        assertFalse(preferences.isSatellite());
        // Turning satellite off leaves the raster at 0.01 opacity, not 0.
        assertEquals(0.01f, map.mapboxMap.getStyle().getLayer("quamevik-satellite").getPropertyValue("raster-opacity"));

        // The choices hold for the next map.
        device.activity().onBackPressed();
        // A new map built after leaving the filters must reapply the stored choices.
        device.activity().goToMap();
        DOMapBoxFragment next = mapSetUp();
        assertEquals(0f, next.mapboxMap.getStyle().getLayer("plongee").getPropertyValue("icon-opacity"));
        // Ports were switched off and then on again, so they show.
        assertEquals(1f, next.mapboxMap.getStyle().getLayer("ports").getPropertyValue("icon-opacity"));
    }

    // Legend

    @Test
    public void legendFromThePlusTab() {
        device.launch();
        device.click(R.id.tabPlusTextView);
        assertTrue(device.current() instanceof DOPlusMenuFragment);
        device.click(R.id.legendeLayout);
        assertTrue(device.current() instanceof DOLegendeFragment);
        // The screen dump must hold navigation type 4 followed by a comma, as one item in a
        // comma-separated list.
        assertTrue(device.screen(), device.screen().contains(string(R.string.NAVTYPE_4) + ", "));
        device.click(R.id.backImageView);
        assertTrue(device.current() instanceof DOPlusMenuFragment);
    }

    // Ports

    @Test
    public void portSheetCallsMailsAndOpensTheSyncedPort() {
        // The backend record (id 7) supplies the detail page's VHF and water fields. The style
        // feature, linked by the string id_port "7", supplies the sheet's title, description and
        // amenity icons.
        mapData.putHarbor(Json.obj("id", 7, "name", "Port de la Lave", "nameQuamevik", "La Lave", "phone", "04 91 00 00 00",
                "mail", "capitainerie@lave.example", "lat", LAT + 0.0003, "longi", LNG + 0.0003, "VHF", 9, "water", "OUI"));
        Style.setSourceFeatures("ports", FeatureCollection.fromFeatures(Collections.singletonList(point(LAT + 0.0003, LNG + 0.0003,
                "id_port", "7", "Nom_QUAMEVIK", "La Lave", "Numero_por", "04 91 00 00 00", "Mail", "capitainerie@lave.example",
                "Descriptio", "Petit port", "Douches", "OUI", "WC", "NON"))));
        // Granted so that the phone button starts ACTION_CALL directly.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        mapOpen();

        device.tapMap(new LatLng(LAT + 0.0003, LNG + 0.0003));
        DOPortBottomSheetFragment sheet = device.sheet(DOPortBottomSheetFragment.class);
        assertEquals("La Lave", dialogText(sheet, R.id.bottomTitreTextView));
        assertEquals("Petit port", dialogText(sheet, R.id.messageTextView));
        // Douches "OUI" shows the shower icon, and WC "NON" hides the toilet icon.
        assertEquals(View.VISIBLE, sheet.getDialog().findViewById(R.id.douchePortImageView).getVisibility());
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.wcPortImageView).getVisibility());

        // Turned while the sheet shows: the rebuilt sheet has no port and closes; a tap opens it again.
        device.turn();
        // The screen dump lists shown dialogs with "Dialog:", so its absence means the sheet
        // closed.
        assertFalse(device.screen().contains("Dialog:"));
        device.tapMap(new LatLng(LAT + 0.0003, LNG + 0.0003));
        sheet = device.sheet(DOPortBottomSheetFragment.class);

        sheet.getDialog().findViewById(R.id.phoneActionButton).performClick();
        Intent call = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // The number's spaces are dropped in the tel: URI.
        assertEquals("tel:0491000000", call.getDataString());
        sheet.getDialog().findViewById(R.id.mailActionButton).performClick();
        // The mail is sent through a chooser: the started intent carries the ACTION_SEND in
        // EXTRA_INTENT.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("capitainerie@lave.example", sent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        press(sheet, R.id.consulterTextView);
        assertTrue(device.current() instanceof DOPortFragment);
        String screen = device.screen();
        // The screen dump puts each value on the next line after its label, indented by two
        // spaces.
        assertTrue(screen, screen.contains("Canal VHF\n  9"));
        assertTrue(screen, screen.contains("Eau à disposition\n  OUI"));
    }

    @Test
    public void backWhileThePortLoadsStaysOnTheMap() {
        mapData.putHarbor(Json.obj("id", 7, "name", "Port de la Lave", "nameQuamevik", "La Lave", "lat", LAT + 0.0003, "longi", LNG + 0.0003, "VHF", 9));
        Style.setSourceFeatures("ports", FeatureCollection.fromFeatures(Collections.singletonList(point(LAT + 0.0003, LNG + 0.0003,
                "id_port", "7", "Nom_QUAMEVIK", "La Lave"))));
        mapOpen();

        device.tapMap(new LatLng(LAT + 0.0003, LNG + 0.0003));
        openThenBackWhileLoading(device.sheet(DOPortBottomSheetFragment.class));
        // After back during the load: still on the map, no message shown and no loading overlay
        // left visible.
        assertTrue(device.current() instanceof DOMapBoxFragment);
        assertNull(Device.message());
        assertFalse(device.activity().mainLoadingLayout.isShown());
    }

    // Dive sites

    @Test
    public void diveSheetOpensTheSyncedDiveSite() {
        // An empty shipwreck field is what the sheet's hidden wreck section and the detail's
        // missing shipwreck label are checked against.
        mapData.putDiving(Json.obj("id", 3, "name", "Tombant des Moines", "lat", LAT - 0.0003, "longi", LNG, "ground", "Roche",
                "depth", "35 m", "shipwreck", "", "boat", "Oui", "wreck", "Non", "source", "FFESSM"));
        // The feature carries the site id both as the string id_dive and as the number id.
        Style.setSourceFeatures("plongees", FeatureCollection.fromFeatures(Collections.singletonList(point(LAT - 0.0003, LNG,
                "id_dive", "3", "id", 3, "Nom_Site", "Tombant des Moines", "Type", "Tombant", "Profondeur", "35 m", "Fond", "Roche"))));
        mapOpen();

        device.tapMap(new LatLng(LAT - 0.0003, LNG));
        DOPlongeeBottomSheetFragment sheet = device.sheet(DOPlongeeBottomSheetFragment.class);
        assertEquals("Tombant des Moines", dialogText(sheet, R.id.bottomTitreTextView));
        assertEquals("Tombant", dialogText(sheet, R.id.typePlongeeTextView));
        assertEquals(View.GONE, sheet.getDialog().findViewById(R.id.epavePlongeeLayout).getVisibility());

        // Turned while the sheet shows: the rebuilt sheet has no site and closes; a tap opens it again.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        device.tapMap(new LatLng(LAT - 0.0003, LNG));
        sheet = device.sheet(DOPlongeeBottomSheetFragment.class);

        press(sheet, R.id.consulterTextView);
        assertTrue(device.current() instanceof DOPlongeeFragment);
        String screen = device.screen();
        assertTrue(screen, screen.contains("Roche"));
        assertTrue(screen, screen.contains("35 m"));
        // With no shipwreck, the detail omits the shipwreck label.
        assertFalse(screen, screen.contains(string(R.string.Naufrage)));
    }

    @Test
    public void backWhileTheDiveSiteLoadsStaysOnTheMap() {
        mapData.putDiving(Json.obj("id", 3, "name", "Tombant des Moines", "lat", LAT - 0.0003, "longi", LNG, "ground", "Roche", "depth", "35 m"));
        Style.setSourceFeatures("plongees", FeatureCollection.fromFeatures(Collections.singletonList(point(LAT - 0.0003, LNG,
                "id_dive", "3", "id", 3, "Nom_Site", "Tombant des Moines", "Type", "Tombant"))));
        mapOpen();

        device.tapMap(new LatLng(LAT - 0.0003, LNG));
        openThenBackWhileLoading(device.sheet(DOPlongeeBottomSheetFragment.class));
        assertTrue(device.current() instanceof DOMapBoxFragment);
        assertNull(Device.message());
        assertFalse(device.activity().mainLoadingLayout.isShown());
    }

    // Gombessa sites

    @Test
    public void gombessaSheetShowsTheSiteAndOpensItsLink() {
        // Gombessa sites have no backend record, so the sheet reads everything from the feature.
        Style.setSourceFeatures("gombessa", FeatureCollection.fromFeatures(Collections.singletonList(point(LAT, LNG + 0.0004,
                "LAT_Site", "43°12'N", "LONG_Site", "5°18'E", "Site", "Canyon de la Cassidaigne", "Profondeur", "110 m"))));
        mapOpen();

        device.tapMap(new LatLng(LAT, LNG + 0.0004));
        DOGombessaBottomSheetFragment sheet = device.sheet(DOGombessaBottomSheetFragment.class);
        assertEquals("Canyon de la Cassidaigne", dialogText(sheet, R.id.bottomTitreTextView));
        assertEquals("110 m", dialogText(sheet, R.id.profGombessaTextView));
        WebView webView = sheet.getDialog().findViewById(R.id.contentGombessaWebView);
        // The sheet's web view is filled with loadDataWithBaseURL, and its HTML names the GOMBESSA
        // V expedition.
        assertTrue(shadowOf(webView).getLastLoadDataWithBaseURL().data.contains("GOMBESSA V"));
        // A link followed in the web view is handed to the system as an ACTION_VIEW intent.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://video.example/gombessa.mp4");
        Intent view = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://video.example/gombessa.mp4", view.getDataString());

        // Turned while the sheet shows: the rebuilt sheet has no site and closes.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    // Regulation zones

    private static final double ZONE_LAT = LAT + 0.001, ZONE_LNG = LNG - 0.001;

    /**
     * A square of half-side `half` degrees around the shared zone centre, closed by repeating its
     * first point. XY holds the same bounds as JSON text, the south-west corner then the
     * north-east corner, each given as longitude,latitude. With half 0.0005 it spans ZONE_LNG ±
     * 0.0005 and ZONE_LAT ± 0.0005.
     */
    private static Feature zone(String id, String name, double half) {
        double lat = ZONE_LAT, lng = ZONE_LNG;
        List<Point> ring = Arrays.asList(Point.fromLngLat(lng - half, lat - half), Point.fromLngLat(lng + half, lat - half),
                Point.fromLngLat(lng + half, lat + half), Point.fromLngLat(lng - half, lat + half), Point.fromLngLat(lng - half, lat - half));
        JsonObject properties = new JsonObject();
        properties.addProperty("CAT_REGLEM", "Mouillage");
        properties.addProperty("REGL_MEDTX", "Zones protégées");
        properties.addProperty("ARRETE_NOM", name);
        properties.addProperty("REGL_TYPE1", "Mouillage interdit");
        properties.addProperty("SOURCE", "Préfecture maritime");
        properties.addProperty("COLOR", "#FF0000");
        properties.addProperty("XY", "[[" + (lng - half) + "," + (lat - half) + "],[" + (lng + half) + "," + (lat + half) + "]]");
        // The id argument becomes the feature id, which the tests use to tell zones apart in query
        // results.
        return Feature.fromGeometry(Polygon.fromLngLats(Collections.singletonList(ring)), properties, id);
    }

    @Test
    public void regulationZonesChooserThenDetailAndBack() {
        // Two nested squares, so a tap at the centre hits both zones.
        Style.setSourceFeatures("reglementation", FeatureCollection.fromFeatures(Arrays.asList(
                zone("r1", "Arrêté 12/2019", 0.0005), zone("r2", "Arrêté 40/2021", 0.0003))));
        DOMapBoxFragment map = mapOpen();

        // The first time, the information about the regulation comes first.
        device.tapMap(new LatLng(ZONE_LAT, ZONE_LNG));
        // The first tap shows the regulation information form. Validating it stores
        // popup_reglementation = "ok" and then opens the chooser.
        assertEquals(View.VISIBLE, device.view(R.id.formRegLayout).getVisibility());
        device.click(R.id.validerReglTextView);
        assertEquals("ok", preferences.getVariable("popup_reglementation"));
        DOChoixReglementationBottomSheetFragment chooser = device.sheet(DOChoixReglementationBottomSheetFragment.class);
        ViewGroup rows = chooser.getDialog().findViewById(R.id.reglementationBottomSheetLayout);
        // One row for each zone under the tap.
        assertEquals(2, rows.getChildCount());

        device.tap(rows.getChildAt(1).findViewById(R.id.selectReglLayout));
        DOReglementationBottomSheetFragment detail = device.sheet(DOReglementationBottomSheetFragment.class);
        String texts = ((TextView) detail.getDialog().findViewById(R.id.nomArreteValueTextView)).getText().toString();
        // The row order is not fixed, so either zone's name is accepted.
        assertTrue(texts, texts.equals("Arrêté 12/2019") || texts.equals("Arrêté 40/2021"));
        assertEquals("Préfecture maritime", dialogText(detail, R.id.sourceValueTextView));
        assertEquals("Mouillage interdit", dialogText(detail, R.id.typeReglValueTextView));
        // A highlight layer marks the chosen zone while its detail shows.
        assertNotNull(map.mapboxMap.getStyle().getLayer("select_reglementation"));

        press(detail, R.id.btnBackImageView);
        // Back from the detail removes the highlight and returns to the chooser.
        assertNull(map.mapboxMap.getStyle().getLayer("select_reglementation"));
        assertNotNull(device.sheet(DOChoixReglementationBottomSheetFragment.class));

        // Turned while the chooser shows: the rebuilt chooser has no zones and closes.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void regulationZoneWithADecimalMinimumSizeOpensItsDetail() {
        Feature zone = zone("r1", "Arrêté 12/2019", 0.0005);
        // A decimal TAILLE_INF (5.5) must not stop the detail from opening. With a single zone
        // under the tap, validating the form leads straight to the detail, with no chooser.
        zone.addNumberProperty("TAILLE_INF", 5.5);
        Style.setSourceFeatures("reglementation", FeatureCollection.fromFeatures(Collections.singletonList(zone)));
        mapOpen();

        device.tapMap(new LatLng(ZONE_LAT, ZONE_LNG));
        device.click(R.id.validerReglTextView);
        DOReglementationBottomSheetFragment detail = device.sheet(DOReglementationBottomSheetFragment.class);
        assertEquals("Arrêté 12/2019", dialogText(detail, R.id.nomArreteValueTextView));
        assertEquals("Mouillage interdit", dialogText(detail, R.id.typeReglValueTextView));

        // Turned while the detail shows: the rebuilt sheet has no zone and closes.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    // Anchorage spots

    @Test
    public void anchorageSpotSheetAndDetailWithTheRatings() {
        // Note_24h "bon", Note_48h "moyen" and Note_72h "mauvais" are checked against the green,
        // orange and red icons. The surface "3" shows as "3ha".
        mapData.putAnchorage(Json.obj("id", 5, "Nom", "Anse de Port-Miou", "Description", "Calanque abritée", "Lat", LAT - 0.0002,
                "Long", LNG - 0.0002, "Note_24h", "bon", "Note_48h", "moyen", "Note_72h", "mauvais", "date", "2026-07-01 06:00:00",
                "surface", "3", "Prof", "8 m", "Plage", "Oui", "Port", "Non", "Restaurant", "Non", "Ravitaillement", "Non",
                "Vent_dominant", "Mistral", "Exposition", "SE", "Exposition_txt", "houle", "photos", "null", "plan", "null", "img_rose_vents", "null"));
        mapOpen();
        // The synced spot reaches the spotAnchorage source once the map is set up.
        assertEquals(1, features("spotAnchorage").size());

        device.tapMap(new LatLng(LAT - 0.0002, LNG - 0.0002));
        DOSpotAncrageBottomSheetFragment sheet = device.sheet(DOSpotAncrageBottomSheetFragment.class);
        assertEquals("Anse de Port-Miou", dialogText(sheet, R.id.bottomTitreTextView));
        assertEquals("3ha", dialogText(sheet, R.id.valueAncrageTextView));
        assertEquals(R.drawable.spot_anchorage_vert, shadowOf(((ImageView) sheet.getDialog().findViewById(R.id.note24ImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.spot_anchorage_orange, shadowOf(((ImageView) sheet.getDialog().findViewById(R.id.note48ImageView)).getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.spot_anchorage_rouge, shadowOf(((ImageView) sheet.getDialog().findViewById(R.id.note72ImageView)).getDrawable()).getCreatedFromResId());

        // Turned while the sheet shows: the rebuilt sheet has no spot and closes; a tap opens it again.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        // After the rotation, the rebuilt map must set up its layers before it can be tapped.
        mapSetUp();
        device.tapMap(new LatLng(LAT - 0.0002, LNG - 0.0002));
        sheet = device.sheet(DOSpotAncrageBottomSheetFragment.class);

        press(sheet, R.id.consulterTextView);
        assertTrue(device.current() instanceof DOSpotAnchorageFragment);
        String screen = device.screen();
        // The three forecast headings are the record date's day and the next two days, named in
        // French under the fr-rFR qualifier.
        assertTrue(screen, screen.contains("Prévision mercredi 01"));
        assertTrue(screen, screen.contains("Prévision jeudi 02"));
        assertTrue(screen, screen.contains("Prévision vendredi 03"));
        assertTrue(screen, screen.contains("Mistral"));
    }

    // Other users' boats

    @Test
    public void boatsAroundEveryTwoMinutesWithAddFriendAndChat() {
        // One other boat, north-east of ours, gives one feature.
        User other = boatNearby("voisin", LAT + 0.0004, LNG + 0.0004);
        mapOpen();
        assertEquals(1, features("boatQuamevik").size());

        other.boat.lat = LAT - 0.0004;
        other.boat.datepos = now();
        // The boat moves south and raises an SOS. Both changes show only after the two-minute
        // refresh.
        backend.area(Sos.class).raise(other, other.boat.lat, other.boat.longi, "Voie d'eau", "+33600000000");
        device.wait(Duration.ofMinutes(2));
        Feature moved = features("boatQuamevik").get(0);
        assertEquals(LAT - 0.0004, ((Point) moved.geometry()).latitude(), 1e-9);
        // A boat with a raised SOS is drawn with the "sos" image.
        assertEquals("sos", moved.getStringProperty("image"));

        device.tapMap(new LatLng(LAT - 0.0004, LNG + 0.0004));
        DOBoatBottomSheetFragment sheet = device.sheet(DOBoatBottomSheetFragment.class);
        assertEquals("Albatros", dialogText(sheet, R.id.titreBoatTextView));
        assertEquals("Jean voisin", dialogText(sheet, R.id.utilisateurBoatValueTextView));
        assertEquals("9 m", dialogText(sheet, R.id.longueurBoatValueTextView));
        // The sheet shows the SOS message under the boat's details, and the length gets an " m"
        // suffix.
        assertEquals("Voie d'eau", dialogText(sheet, R.id.messageSosBoatTextView));

        // Turned while the sheet shows: the rebuilt sheet has no boat and closes; a tap opens it again.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        mapSetUp();
        device.tapMap(new LatLng(LAT - 0.0004, LNG + 0.0004));
        sheet = device.sheet(DOBoatBottomSheetFragment.class);

        press(sheet, R.id.addFriendImageView);
        assertEquals(0, backend.area(Friends.class).state(me, other));
        assertEquals(string(R.string.Votre_demande_d_ami_est_envoyée), Device.message());

        press(sheet, R.id.sendMessageImageView);
        assertTrue(device.current() instanceof DOChatFragment);
        // The chat opens on the other user's boat.
        assertEquals(other.boat.id, ((DOChatFragment) device.current()).boat.getIdBateau());
    }

    // AIS vessels

    @Test
    public void aisVesselsFromTheAisFileShownOnceTheLayerIsOn() throws Exception {
        // The AIS file is read from an ais folder under the temporary root, and its name carries a
        // day.
        File ais = new File(folder.getRoot(), "ais/ais_20260701.json");
        ais.getParentFile().mkdirs();
        // A = 10 and B = 4 give the sheet's length of 14.
        Files.write(ais.toPath(), ("[{\"MMSI\":\"227000001\",\"TIME\":\"2026-07-01 10:00:00\",\"LONGITUDE\":" + (LNG + 0.0003)
                + ",\"LATITUDE\":" + (LAT - 0.0003) + ",\"COG\":120.5,\"SOG\":6.2,\"HEADING\":121,\"NAVSTAT\":0,\"NAME\":\"MISTRAL\","
                + "\"TYPE\":36,\"A\":10,\"B\":4}]").getBytes(StandardCharsets.UTF_8));
        mapOpen();
        // The vessel is stored when the map opens, but the AIS source stays empty until layer 7 is
        // on.
        assertEquals(1, DOASIDAO.getASIBoats(device.activity()).size());
        assertEquals(0, features("donneesASI").size());

        device.click(R.id.filtresImageView);
        device.click(R.id.layer7Switch);
        device.activity().onBackPressed();
        // Two seconds after leaving the filters, the AIS source is filled.
        device.wait(Duration.ofSeconds(2));
        assertEquals(1, features("donneesASI").size());

        device.tapMap(new LatLng(LAT - 0.0003, LNG + 0.0003));
        DOBoatASIBottomSheetFragment sheet = device.sheet(DOBoatASIBottomSheetFragment.class);
        assertEquals("MISTRAL", dialogText(sheet, R.id.titreBoatASITextView));
        assertEquals("227000001", dialogText(sheet, R.id.mmsiBoatASIValueTextView));
        assertEquals("14", dialogText(sheet, R.id.lengthBoatASIValueTextView));
        assertEquals("Voilier, plaisance", dialogText(sheet, R.id.typeBoatASIValueTextView));
        assertEquals("En route au moteur", dialogText(sheet, R.id.statusBoatASIValueTextView));
        // Turned while the sheet shows: the rebuilt sheet has no boat and closes.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    // Rules

    @Test
    public void tappingTheBubbleCyclesSpeedUnitsAndCoordinateFormats() {
        mapOpen();
        // Tapping the speed opens the large bubble with the current value, 5 KT.
        device.click(R.id.vitesseLayout);
        assertEquals("5", device.text(R.id.bigValueTextView));
        assertEquals("KT", device.text(R.id.bigValueUniteTextView));
        // Each bubble tap moves the speed unit code 2 → 3 → 4 → 1 → 2. KT (5.83) and KM/H (10.8)
        // are cut to whole numbers, while MPH keeps two decimals through the same String.format,
        // so it follows the default locale's decimal sign.
        String[][] speeds = {{"3", "3 M.S"}, {"4", String.format("%.2f", 3 * 2.237) + " MPH"}, {"1", "10 KM/H"}, {"2", "5 KT"}};
        for (String[] speed : speeds) {
            device.click(R.id.bigValueLayout);
            assertEquals(speed[0], preferences.getVariable("unites_vitesse"));
            assertEquals(speed[1], device.text(R.id.vitesseValueTextView));
        }

        device.click(R.id.positionLayout);
        // The format codes cycle 2 → 3 → 1: degrees with decimal minutes, then degrees, minutes
        // and seconds, then decimal degrees. The example is 43.2 = 43° 12' (0.2 × 60).
        String[][] positions = {{"2", "43° 12.000' N | 5° 18.000' E"}, {"3", "43° 12' 00.0\" N | 5° 18' 00.0\" E"}, {"1", "43.20000° N | 5.30000° E"}};
        for (String[] position : positions) {
            device.click(R.id.bigValueLayout);
            assertEquals(position[0], preferences.getVariable("unites_coordonnees"));
            assertEquals(position[1], device.text(R.id.positionValueTextView));
            assertEquals(position[1], device.text(R.id.bigValueTextView));
        }
        // The units chosen hold for the next fix.
        device.click(R.id.vitesseLayout);
        // After the loop the unit is KT (2), so one tap selects M.S (3), and the next fix's 10 m/s
        // shows as "10 M.S".
        device.click(R.id.bigValueLayout);
        device.nextFix(LAT, LNG, 10f, 90f);
        assertEquals("10 M.S", device.text(R.id.vitesseValueTextView));
    }

    @Test
    public void friendsOnlyKeepsTheFriendsBoats() throws Exception {
        // Three boats nearby: an accepted friend, a stranger, and a user whose request to us is
        // unanswered.
        User friend = boatNearby("ami", LAT + 0.0004, LNG);
        boatNearby("inconnu", LAT - 0.0004, LNG);
        User asking = boatNearby("demande", LAT, LNG + 0.0004);
        Device.asks(backend, me, friend);
        Device.accepts(backend, friend, me);
        Device.asks(backend, asking, me);
        mapOpen();
        assertEquals(3, features("boatQuamevik").size());

        device.click(R.id.filtresImageView);
        // Turning layer 16 on turns layer 17 off, so the two switches exclude each other, and only
        // the accepted friend's boat remains.
        device.click(R.id.layer16Switch);
        assertEquals("ok", preferences.getVariable("layer16"));
        assertEquals("ko", preferences.getVariable("layer17"));
        assertFalse(((Switch) device.view(R.id.layer17Switch)).isChecked());
        assertEquals(1, features("boatQuamevik").size());
        assertEquals(String.valueOf(friend.boat.id), features("boatQuamevik").get(0).getStringProperty("id_boat"));
    }

    @Test
    public void referenceDataSyncKeepsTheDateAndAppliesChangesAndRemovals() {
        mapData.putHarbor(Json.obj("id", 1, "name", "Cassis", "lat", 43.21, "longi", 5.53));
        mapData.putHarbor(Json.obj("id", 2, "name", "La Ciotat", "lat", 43.17, "longi", 5.6));
        mapData.putDiving(Json.obj("id", 9, "name", "Sec de l'Ane", "lat", 43.2, "longi", 5.4));
        // With the token cleared the launch starts logged out, and no ports are synced until the
        // login.
        preferences.saveVariable("access_token", null);
        device.launch();
        assertEquals(0, DOPortsDAO.getAllPorts(device.activity()).size());
        device.toLogIn();
        device.logIn("marin", "secret123");
        assertEquals(2, DOPortsDAO.getAllPorts(device.activity()).size());
        assertNotNull(DOPortsDAO.getPlogneeForId(device.activity(), 9));
        String portsDate = preferences.getVariable("timestamp_ports");
        // The ports timestamp uses the yyyy-MM-dd HH:mm:ss layout.
        assertTrue(portsDate, portsDate.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        assertNotNull(preferences.getVariable("timestamp_plongees"));

        // The backend changes after the first sync: harbor 1 is removed, harbor 3 is added and
        // dive 9 is removed.
        mapData.removeHarbor(1);
        mapData.putHarbor(Json.obj("id", 3, "name", "Bandol", "lat", 43.13, "longi", 5.75));
        mapData.removeDiving(9);
        // The activity is fully destroyed, so the next launch runs the sync again.
        device.controller.pause().stop().destroy();
        device.launch();
        List<Integer> ids = new ArrayList<>();
        for (DOPort port : DOPortsDAO.getAllPorts(device.activity())) {
            ids.add(port.getIdPort());
        }
        Collections.sort(ids);
        assertEquals(Arrays.asList(2, 3), ids);
        assertNull(DOPortsDAO.getPlogneeForId(device.activity(), 9));
        // Fixed-width timestamps sort as strings in time order, so the new date must not be
        // earlier than the first one.
        assertTrue(preferences.getVariable("timestamp_ports").compareTo(portsDate) >= 0);
    }
}
