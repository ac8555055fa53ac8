/*
 * Robolectric tests that run the app against a backend started for each test, feed it positions
 * and taps, and then check what the server holds, what the preferences store, which notifications
 * were posted and what the views show. setUp gives each test a fresh backend and a logged-in user,
 * and each test launches the activity itself. tearDown destroys the activity only if a test
 * launched it, then stops the backend. Some helpers seed an anchored state straight into the
 * backend and the preferences, or move stored timestamps back to stand for time passing. Distances
 * are written as multiples of M, so LAT + 80 * M is a point 80 m due north of the reference
 * position.
 */
package fr.quamevik.app;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.annotations.Polyline;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapboxMap;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.quamevik.app.DAO.DOPortsDAO;
import fr.quamevik.app.DAO.DOPositionsDAO;
import fr.quamevik.app.fragments.DOAncrageFragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOMesurerFragment;
import fr.quamevik.app.fragments.DOPhotosDiaporamaFragment;
import fr.quamevik.app.fragments.DOPlusMenuFragment;
import fr.quamevik.app.fragments.DOSosFragment;
import fr.quamevik.app.utils.DOAlarmReceiver;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.backend.Anchorage;
import fr.quamevik.backend.Areas;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.Chat;
import fr.quamevik.backend.Positions;
import fr.quamevik.backend.Sos;
import fr.quamevik.backend.User;
import fr.quamevik.launcher.Device;

import static fr.quamevik.launcher.Device.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The jobs that run on the boat's position (anchor watch, SOS, route recording, measuring,
 * managers' areas, position upload), each from the start, then the rules of the anchor watch.
 */
@RunWith(RobolectricTestRunner.class)
public class PositionJobsTest {

    /**
     * Reference position for every test; adding k * M to LAT gives a point k metres due north,
     * with the longitude unchanged.
     */
    private static final double LAT = 43.0, LON = 5.0;
    /** Degrees of latitude in a metre. */
    private static final double M = 1 / 111195.0;

    static {
        // A response left unread is drained by the JDK's keep-alive cleaner thread, which can fail
        // when the backend stops; the app's uncaught-exception handler then ends the JVM.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * A new backend for each test, started in setUp and stopped in tearDown.
     */
    private Backend backend;
    /**
     * One device per test instance; its controller stays null until a test calls launch, which
     * tearDown checks.
     */
    private final Device device = new Device();
    private User user;
    /**
     * The app's own store, which tests both seed before launch and read back afterwards.
     */
    private DOAppPreferences preferences;

    /**
     * The backend has to exist before loggedIn, which takes it; the boat gets its name before any
     * test launches the app.
     */
    @Before
    public void setUp() throws Exception {
        backend = Device.startBackend(null);
        user = Device.loggedIn(backend);
        user.boat.nom = "Alcyon";
        preferences = Device.preferences();
    }

    @After
    public void tearDown() {
        // The activity goes, so that its location receiver and periodic tasks don't outlive the test.
        if (device.controller != null) {
            device.settle();
            // The lifecycle steps run in Android's order: pause, then stop, then destroy.
            device.controller.pause().stop().destroy();
        }
        // Stopped after the activity is gone; with keep-alive off (static block), no pooled
        // connection is left to be drained afterwards.
        Device.tearDown(backend);
    }

    // Helpers

    /**
     * The app keeps its timestamps in wall-clock seconds, which the test's clock does not move:
     * time passing since one was taken is that timestamp moved back.
     */
    private void ago(String key, int seconds) {
        // Parses the stored string, subtracts and stores it back: a stored "1000" with seconds 120
        // becomes "880". The key must already hold a number, since Integer.parseInt throws on null
        // or on text.
        preferences.saveVariable(key, "" + (Integer.parseInt(preferences.getVariable(key)) - seconds));
    }

    /** The boat anchored at LAT, LON with a 50 m drag radius, as the anchor screen leaves it. */
    private Anchorage.Anchor anchored() {
        // The server's anchor and the preferences are set together, so an app launched afterwards
        // starts out anchored at LAT, LON with the drag alert on at 50 m.
        Anchorage.Anchor anchor = backend.area(Anchorage.class).drop(user, LAT, LON, 3);
        anchor.derapage = 50;
        // idAnchor ties the stored anchor state to the server's anchor record.
        preferences.saveVariable("idAnchor", "" + anchor.id);
        preferences.setAnchor(true);
        preferences.saveVariable("latitude_anchor", "" + LAT);
        preferences.saveVariable("longitude_anchor", "" + LON);
        preferences.setDerapage(true);
        preferences.setDistanceDerapage(50);
        return anchor;
    }

    /** The boat at LAT, LON, the anchor screen opened from the map and its map settled. */
    private void openAnchorScreen() {
        // The boat needs a position before the button is tapped; the 2 s wait lets the anchor
        // screen's map settle.
        device.nextFix(LAT, LON, 0, 0);
        device.click(R.id.ancrageActionButton);
        device.wait(Duration.ofSeconds(2));
    }

    private List<Notification> notifications(String channel) {
        // shadowOf(manager) gives every notification posted through the manager, across all
        // channels.
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> list = new ArrayList<>();
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // A notification with a null channel id never matches, because equals is called on the
            // argument and null is never equal.
            if (channel.equals(notification.getChannelId())) list.add(notification);
        }
        return list;
    }

    /**
     * Counts the DOAlarmReceiver entries among the device's services; the tests use this count as
     * the number of alarms rung so far.
     */
    private int alarmCount() {
        int count = 0;
        for (Service service : device.services) {
            if (service instanceof DOAlarmReceiver) count++;
        }
        return count;
    }

    private String alarmTitle() {
        // Returns the title of the first notification on this channel, or null when none has been
        // posted.
        List<Notification> alarms = notifications("quamevik-04");
        return alarms.isEmpty() ? null : alarms.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private static double nauticalMiles(CharSequence text) {
        // DOTALL lets the label span several lines; the lazy prefix stops at the first ": ". For
        // example "Total: 0,54 nm" gives "0,54", and after the comma swap that parses to 0.54.
        // Text without the pattern is returned whole, so parseDouble throws.
        String value = text.toString().replaceAll("(?s).*?: ([0-9.,]+) nm.*", "$1");
        return Double.parseDouble(value.replace(',', '.'));
    }

    /** The lines on the map of the screen on top (the stand-in keeps them in a private list). */
    @SuppressWarnings("unchecked")
    private List<Polyline> polylines() throws Exception {
        // Reflection reads the private polylines field of the map that the current screen shows.
        Field field = MapboxMap.class.getDeclaredField("polylines");
        field.setAccessible(true);
        return (List<Polyline>) field.get(device.map());
    }

    /** A finger's tap on the bar at this value. */
    private void tap(SeekBar bar, int value) {
        // Pixel x of a value along the track inside the padding. For example, width 340, padding
        // 20 on each side, max 300 and value 120 give 20 + 300 * 120 / 300 = 140.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * value / (float) bar.getMax();
        // The start and end points are the same, so the drag is a tap; passing true, as other
        // complete gestures in this class do, ends the touch.
        device.drag(bar, x, bar.getHeight() / 2f, x, bar.getHeight() / 2f, true);
    }

    // One test a job

    /** Drop the anchor, set a drag radius and an e-mail alert; a fix outside the radius rings. */
    @Test
    public void anchorWatchRingsOutsideTheDragRadiusAndSendsTheSkidAlert() {
        // The drag, e-mail and SMS tests call Device.premium() before launch.
        Device.premium();
        device.launch();
        device.nextFix(LAT, LON, 0, 0);

        device.click(R.id.ancrageActionButton);
        device.wait(Duration.ofSeconds(2));
        assertTrue(device.current() instanceof DOAncrageFragment);
        // The first tap on this label drops the anchor: the server records it at the boat's
        // position and counts one anchoring.
        device.click(R.id.appuyerTextView);
        Anchorage.Anchor anchor = backend.area(Anchorage.class).anchor(user);
        assertNotNull(anchor);
        assertEquals(LAT, anchor.lat, 1e-9);
        assertEquals(1, user.nbAncrages);
        assertTrue(preferences.isAnchor());

        // Checking the drag box gives a 50 m radius. Checking the e-mail box opens a dialog, which
        // is filled in and confirmed.
        device.click(R.id.derapageCheckBox);
        device.click(R.id.emailCheckBox);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.emailEditText)).setText("veille@example.org");
        device.ok();
        assertEquals(50, anchor.derapage);
        assertTrue(anchor.mailAlert);

        // 40 m north is inside the 50 m radius, so no alarm rings and no alert is sent.
        device.nextFix(LAT + 40 * M, LON, 0, 0);
        assertEquals(0, alarmCount());
        assertEquals(0, backend.area(Anchorage.class).sent.size());

        // 80 m is outside the radius. One alarm rings with the drag title; FLAG_INSISTENT makes
        // Android repeat its sound until it is cancelled, and one mail goes out.
        device.nextFix(LAT + 80 * M, LON, 0, 0);
        assertEquals(1, alarmCount());
        Notification alarm = notifications("quamevik-04").get(0);
        assertEquals(string(R.string.Alarme_derapage), alarm.extras.getString(Notification.EXTRA_TITLE));
        assertTrue((alarm.flags & Notification.FLAG_INSISTENT) != 0);
        assertEquals(1, backend.area(Anchorage.class).sent.size());
        assertTrue(backend.area(Anchorage.class).sent.get(0).startsWith("mail to veille@example.org"));

        device.click(R.id.modifierAncrageTextView);
        device.wait(Duration.ofSeconds(1));
        SeekBar distance = device.view(R.id.distanceSeekBar);
        // The slider's max is taken to be 300, so this point is the value 100; the drag starts at
        // the left padding edge.
        float x = distance.getPaddingLeft() + (distance.getWidth() - distance.getPaddingLeft() - distance.getPaddingRight()) * 100 / 300f;
        device.drag(distance, distance.getPaddingLeft(), distance.getHeight() / 2f, x, distance.getHeight() / 2f, true);
        // The sliders start on the anchor as seen from the boat (80 m at 180°): the anchor goes 100 m south of the boat.
        assertEquals(180, ((SeekBar) device.view(R.id.capSeekBar)).getProgress());
        device.click(R.id.validerTextView);
        assertTrue(device.current() instanceof DOAncrageFragment);
        // The boat is at +80 m and the anchor now lies 100 m south of it, so at 80 - 100 = -20 m.
        // The 2 m tolerance covers the slider's pixel rounding.
        assertEquals(LAT + (80 - 100) * M, anchor.lat, 2 * M);
        // The stored anchor latitude follows the server's new position.
        assertEquals(anchor.lat, Double.parseDouble(preferences.getVariable("latitude_anchor")), 1e-9);

        // A second tap on the same label lifts the anchor: the server drops it and the local flag
        // clears.
        device.click(R.id.appuyerTextView);
        assertNull(backend.area(Anchorage.class).anchor(user));
        assertFalse(preferences.isAnchor());
    }

    /** Drop the anchor and go back before the server answers: no crash, and the anchor is kept. */
    @Test
    public void droppingTheAnchorThenGoingBackKeepsTheAnchorShownOnReturn() {
        device.launch();
        openAnchorScreen();
        // The click goes straight to the view and back follows at once, which is the leaving
        // before the server answers that this test is about.
        device.view(R.id.appuyerTextView).performClick();
        device.back();
        // The anchor reached the server and the preferences still hold its latitude.
        assertNotNull(backend.area(Anchorage.class).anchor(user));
        assertEquals(LAT, Double.parseDouble(preferences.getVariable("latitude_anchor")), 1e-9);

        device.click(R.id.ancrageActionButton);
        device.wait(Duration.ofSeconds(2));
        assertTrue(device.current() instanceof DOAncrageFragment);
        // On return the label offers to lift the anchor, so the screen shows it as anchored.
        assertEquals(string(R.string.Lever_l_ancre), device.text(R.id.appuyerTextView));
    }

    /** Fixes go to the server every 30 s; those taken offline are kept and follow later. */
    @Test
    public void positionsGoToTheServerAndThoseTakenOfflineFollow() {
        device.launch();
        Positions positions = backend.area(Positions.class);
        // A speed of 2 m/s is 3.8876 knots at 1.9438 knots per m/s, and the server keeps it cut to
        // the integer 3.
        device.nextFix(LAT, LON, 2, 0);
        assertEquals(1, positions.track(user).size());
        assertEquals(LAT, user.boat.lat, 1e-9);
        assertEquals((int) (2 * 1.9438), positions.track(user).get(0).speed, 0.01);

        // A second position right away is not sent, because 30 s have not passed since the last
        // upload.
        device.nextFix(LAT + 100 * M, LON, 2, 0);
        assertEquals(1, positions.track(user).size());

        // Offline, and the upload timestamp moved back 30 s so an upload is due; the position is
        // kept in the local database instead of being sent.
        device.online(false);
        preferences.setTimestampPosition(preferences.getTimestampPosition() - 30);
        device.nextFix(LAT + 200 * M, LON, 2, 0);
        assertEquals(1, positions.track(user).size());
        assertEquals(1, DOPositionsDAO.getPositions(RuntimeEnvironment.getApplication()).size());

        device.online(true);
        // Back online and due again: the kept position and the new one both go up, which makes
        // three on the server.
        preferences.setTimestampPosition(preferences.getTimestampPosition() - 30);
        device.nextFix(LAT + 300 * M, LON, 2, 0);
        assertEquals(3, positions.track(user).size());
        boolean kept = false;
        // One of the server's points must be the position taken offline, at +200 m.
        for (Positions.Fix kept0 : positions.track(user)) kept |= Math.abs(kept0.lat - (LAT + 200 * M)) < 1e-9;
        assertTrue(kept);
        assertEquals(LAT + 300 * M, user.boat.lat, 1e-9);
        // The local database is emptied once its positions have been sent.
        assertEquals(0, DOPositionsDAO.getPositions(RuntimeEnvironment.getApplication()).size());
    }

    /**
     * A running SOS comes back at the start and the map's button stops it; the SOS screen
     * (tab "Plus") lists those around, sends one and shows one on the map, whose banner follows the
     * SOS around every 2 minutes.
     */
    @Test
    public void sosIsRestoredStoppedSentListedAndShownOnTheMap() {
        Sos sos = backend.area(Sos.class);
        // Both SOS alerts are raised before launch, so the app has to pick up the user's own alert
        // at start; the neighbour's alert is 0.05° north.
        sos.raise(user, LAT, LON, "Panne moteur", "+33600000000");
        User neighbour = backend.addUser("voisin", "secret2", "voisin@example.org");
        sos.raise(neighbour, LAT + 0.05, LON, "Voie d'eau", "+33611111111");

        device.launch();
        assertTrue(preferences.isSOS());
        assertEquals(View.VISIBLE, device.view(R.id.sosImageView).getVisibility());
        // The map's SOS button asks for confirmation, then stops the user's alert on the server
        // and locally.
        device.click(R.id.sosImageView);
        device.ok();
        assertNull(sos.alert(user));
        assertFalse(preferences.isSOS());
        assertEquals(View.GONE, device.view(R.id.sosImageView).getVisibility());

        // A position is needed so the list can show distances from the boat.
        device.nextFix(LAT, LON, 0, 0);
        device.click(R.id.tabPlusTextView);
        assertTrue(device.current() instanceof DOPlusMenuFragment);
        device.click(R.id.sosLayout);
        assertTrue(device.current() instanceof DOSosFragment);
        ListView list = device.view(R.id.postsListView);
        // Only the neighbour's alert is listed, since the user's own has just been stopped.
        assertEquals(1, list.getAdapter().getCount());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Voie d'eau", ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        // 0.05° of latitude is 5.5597 km, and 5.5597 / 1.852 = 3.002 nm, shown as "3.00";
        // String.format uses the default locale, as the app's label does here.
        assertTrue(((TextView) row.findViewById(R.id.distanceTextView)).getText().toString().contains(String.format("%.2f", 5.5597 / 1.852)));

        // The new alert takes a message and a local phone number; the server stores the number in
        // the +33 form, as the next assertion shows.
        device.click(R.id.lancerSOSTextView);
        device.type(R.id.messageEditText, "Homme à la mer");
        device.type(R.id.telEditText, "0612345678");
        device.click(R.id.validerTextView);
        assertNotNull(sos.alert(user));
        assertEquals("+33612345678", sos.alert(user).phone);
        assertTrue(preferences.isSOS());

        // The row built before the new alert still has its view button; it opens the map centred
        // on the neighbour's alert.
        row.findViewById(R.id.voirButton).performClick();
        device.wait(Duration.ofSeconds(4));
        assertTrue(device.current() instanceof DOMapBoxFragment);
        LatLng target = device.map().getCameraPosition().target;
        assertEquals(LAT + 0.05, target.getLatitude(), 1e-6);
        assertEquals(View.VISIBLE, device.view(R.id.sosImageView).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.sosLayout).getVisibility());
        // The banner text starts with the count of alerts followed by the singular string.
        String one = "1 " + string(R.string._alerte_sos);
        assertEquals(one, ((TextView) device.view(R.id.messageSOSTextView)).getText().toString());

        // A third alert 0.01° south is added; after 2 minutes the banner has refreshed to two
        // alerts, with the plural string.
        sos.raise(backend.addUser("third", "secret3", "third@example.org"), LAT - 0.01, LON, "Échoué", "");
        device.wait(Duration.ofMinutes(2));
        String two = "2 " + string(R.string._alertes_sos);
        assertEquals(two, ((TextView) device.view(R.id.messageSOSTextView)).getText().toString());
    }

    /** Record a route on the map; the trace kept holds the points, distance and speeds. */
    @Test
    public void routeRecordingKeepsTheTraceWithItsDistanceAndSpeeds() throws Exception {
        device.launch();
        device.nextFix(LAT, LON, 0, 0);
        // The record button shows the trace menu; play followed by confirmation starts recording.
        device.click(R.id.enregistrerParcoursActionButton);
        assertEquals(View.VISIBLE, device.view(R.id.menuTraceLayout).getVisibility());
        device.click(R.id.playTraceImageView);
        device.ok();
        assertTrue(device.activity().saveTraceOn);

        // Four positions 10 m apart going north, at 2, 3, 4 and 5 m/s; the position at LAT came
        // before recording and is not in the trace.
        for (int i = 1; i <= 4; i++) {
            device.nextFix(LAT + 10 * i * M, LON, i + 1, 0);
        }
        device.click(R.id.playTraceImageView);
        device.ok();
        assertFalse(device.activity().saveTraceOn);

        JSONObject trace = preferences.trace();
        assertEquals(4, trace.getJSONArray("trace").length());
        // Four points make three 10 m legs, so 30 m. The speeds in knots have a minimum of 2, a
        // maximum of 5 and a mean of 3.5 m/s, each times 1.9438.
        assertEquals(30, trace.getDouble("distance"), 0.5);
        assertEquals(4, trace.getJSONArray("vitesses").length());
        assertEquals(2 * 1.9438, trace.getDouble("vitesseMin"), 0.01);
        assertEquals(5 * 1.9438, trace.getDouble("vitesseMax"), 0.01);
        assertEquals(3.5 * 1.9438, trace.getDouble("vitesseMoy"), 0.01);
        device.wait(Duration.ofSeconds(1));
        assertEquals(String.format("%.2f", 5 * 1.9438) + " kt", ((TextView) device.view(R.id.vmaxTextView)).getText().toString());
        // 30 / 1852 = 0.0162 nm, shown with two decimals as "0.02 nm".
        assertEquals(String.format("%.2f", 30 / 1852.0) + " nm", ((TextView) device.view(R.id.distanceValueTextView)).getText().toString());
    }

    /** Measure on the map (tool button) and on the drawer's "Mesurer" screen. */
    @Test
    public void measuringAddsTheLegsBetweenThePointsPlaced() {
        device.launch();
        device.nextFix(LAT, LON, 0, 0);
        // The tool button shows the measure panel; each plus tap places a point at the camera
        // target.
        device.click(R.id.mesurerActionButton);
        assertEquals(View.VISIBLE, device.view(R.id.rightMesurerLayout).getVisibility());
        MapboxMap map = device.map();
        device.click(R.id.plusMesurerTextView);
        LatLng first = map.getCameraPosition().target;
        View mapView = device.view(R.id.mapView);
        // Dragging the map upward moves the camera target, so the second point differs from the
        // first.
        device.drag(mapView, mapView.getWidth() / 2f, mapView.getHeight() * 0.8f, mapView.getWidth() / 2f, mapView.getHeight() * 0.3f, true);
        LatLng second = map.getCameraPosition().target;
        device.click(R.id.plusMesurerTextView);
        double expected = first.distanceTo(second) / 1852;
        assertTrue(expected > 0);
        // The expected value is in nautical miles (1852 m each); the 0.011 tolerance allows for
        // the label's two decimals.
        assertEquals(expected, nauticalMiles(((TextView) device.view(R.id.distanceTotaleMesurerTextView)).getText()), 0.011);
        // Undo removes the last point; one point has no leg, so the total reads 0.
        device.click(R.id.undoImageView);
        assertEquals(0, nauticalMiles(((TextView) device.view(R.id.distanceTotaleMesurerTextView)).getText()), 1e-9);

        device.activity().drawerLayout.openDrawer(device.activity().menuLayout);
        device.click(R.id.menuMesurerTextView);
        assertTrue(device.current() instanceof DOMesurerFragment);
        // The drawer's Mesurer screen is opened, and its map is measured the same way, with a
        // horizontal drag.
        device.click(R.id.openLayout);
        map = device.map();
        device.click(R.id.plusImageView);
        first = map.getCameraPosition().target;
        mapView = device.view(R.id.mapView);
        device.drag(mapView, mapView.getWidth() * 0.2f, mapView.getHeight() / 2f, mapView.getWidth() * 0.8f, mapView.getHeight() / 2f, true);
        second = map.getCameraPosition().target;
        device.click(R.id.plusImageView);
        assertEquals(first.distanceTo(second) / 1852, nauticalMiles(((TextView) device.view(R.id.distanceTotaleTextView)).getText()), 0.011);
    }

    /** The managers' areas come at the start; entering one tells it once, with its popup. */
    @Test
    public void enteringAManagerAreaShowsItsNotificationAndPopup() {
        int company = backend.area(Chat.class).addCompany("Port de l'Estaque");
        // The area is a square with corners given as longitude, latitude pairs, from LON + 0.01 to
        // LON + 0.02 and from LAT + 0.01 to LAT + 0.02.
        backend.area(Areas.class).addArea(company, "Zone de mouillage organisé", "Mouillage sur bouées uniquement.",
                "medias/photo/zmo.jpg", LON + 0.01, LAT + 0.01, LON + 0.02, LAT + 0.01, LON + 0.02, LAT + 0.02, LON + 0.01, LAT + 0.02);
        device.launch();
        // The area is loaded into the local database at start, before any position arrives.
        assertEquals(1, DOPortsDAO.getAllAreas(RuntimeEnvironment.getApplication()).size());
        View popup = device.activity().popupManagerLayout;

        // LAT, LON is outside the square: no popup and no notification on that channel.
        device.nextFix(LAT, LON, 0, 0);
        assertEquals(View.GONE, popup.getVisibility());
        assertEquals(0, notifications("quamevik-05").size());

        // The square's centre is inside: the popup shows the area's title and message, and a
        // notification with the title is posted.
        device.nextFix(LAT + 0.015, LON + 0.015, 0, 0);
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Zone de mouillage organisé", ((TextView) device.view(R.id.popupManagerTitleTextView)).getText().toString());
        assertEquals("Mouillage sur bouées uniquement.", ((TextView) device.view(R.id.popupManagerMessageTextView)).getText().toString());
        assertEquals("Zone de mouillage organisé", notifications("quamevik-05").get(0).extras.getString(Notification.EXTRA_TITLE));

        device.click(R.id.popupManagerCloseTextView);
        // After closing, another position inside the same area does not show the popup again.
        device.nextFix(LAT + 0.016, LON + 0.015, 0, 0);
        assertEquals(View.GONE, popup.getVisibility());

        // Leaving the area and entering again counts as a new entry and shows it.
        device.nextFix(LAT, LON, 0, 0);
        device.nextFix(LAT + 0.015, LON + 0.015, 0, 0);
        assertEquals(View.VISIBLE, popup.getVisibility());
        // The photo opens the slideshow, which hides the popup; closing the slideshow shows the
        // popup again.
        device.click(R.id.popupManagerImageView);
        assertTrue(device.current() instanceof DOPhotosDiaporamaFragment);
        assertEquals(View.GONE, popup.getVisibility());
        device.click(R.id.closeImageView);
        assertEquals(View.VISIBLE, popup.getVisibility());
    }

    // The rules of the anchor watch

    /**
     * An alarm rings once for a lasting drag, again after 2 minutes; not while the radius is being
     * dragged; at once after the radius changed (its timestamp cleared), and not inside the new one.
     */
    @Test
    public void dragAlarmFollowsItsTimestampAndIsHeldWhileTheRadiusIsDragged() {
        Device.premium();
        // Seeded before launch, so the app starts anchored with a 50 m drag radius.
        anchored();
        device.launch();
        openAnchorScreen();

        // 70 m is outside the radius: one alarm. The same position again adds none while the
        // alarm's timestamp is recent; aged by 120 s, it rings a second time.
        device.nextFix(LAT + 70 * M, LON, 0, 0);
        assertEquals(1, alarmCount());
        device.nextFix(LAT + 70 * M, LON, 0, 0);
        assertEquals(1, alarmCount());
        ago("alarm_derapage_timestamp", 120);
        device.nextFix(LAT + 70 * M, LON, 0, 0);
        assertEquals(2, alarmCount());

        // The timestamp is aged again so that only the held radius bar can stop the next alarm.
        ago("alarm_derapage_timestamp", 120);
        SeekBar bar = device.view(R.id.derapageSeekBar);
        float start = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 50 / 300f;
        float end = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 120 / 300f;
        // The drag from 50 to 120 passes false and leaves the finger down; a position 150 m out
        // then rings nothing while the lock flag is set.
        device.drag(bar, start, bar.getHeight() / 2f, end, bar.getHeight() / 2f, false);
        device.nextFix(LAT + 150 * M, LON, 0, 0);
        assertTrue(device.activity().verrouDerapageAlerte);
        assertEquals(2, alarmCount());
        long now = SystemClock.uptimeMillis();
        // Lifting the finger ends the gesture; 2 s later the lock is released and the new radius,
        // about 120 within pixel rounding, is stored and sent.
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, end, bar.getHeight() / 2f, 0));
        device.wait(Duration.ofSeconds(2));
        assertFalse(device.activity().verrouDerapageAlerte);
        int radius = preferences.getDistanceDerapage();
        assertEquals(120, radius, 2);
        assertEquals(radius, backend.area(Anchorage.class).anchor(user).derapage);

        // 20 m inside the new radius stays silent, and 20 m outside rings a third alarm.
        device.nextFix(LAT + (radius - 20) * M, LON, 0, 0);
        assertEquals(2, alarmCount());
        device.nextFix(LAT + (radius + 20) * M, LON, 0, 0);
        assertEquals(3, alarmCount());

        float shorter = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 100 / 300f;
        // Shortening the radius to about 100 with a complete gesture clears the alarm timestamp,
        // so a position 10 m outside rings at once without ageing it.
        device.drag(bar, end, bar.getHeight() / 2f, shorter, bar.getHeight() / 2f, true);
        device.wait(Duration.ofSeconds(2));
        assertNull(preferences.getVariable("alarm_derapage_timestamp"));
        device.nextFix(LAT + (preferences.getDistanceDerapage() + 10) * M, LON, 0, 0);
        assertEquals(4, alarmCount());
    }

    /** Dropped and lifted offline, the anchor reaches the server with the first fix back online. */
    @Test
    public void anchorDroppedOrLiftedOfflineIsSyncedOnceOnline() {
        device.launch();
        openAnchorScreen();
        // Dropped offline: the anchor is set locally, and "ok" under ancrage_online marks it as
        // still to be sent; an offline position does not reach the server.
        device.online(false);
        device.click(R.id.appuyerTextView);
        assertTrue(preferences.isAnchor());
        assertEquals("ok", preferences.getVariable("ancrage_online"));
        device.nextFix(LAT, LON, 0, 0);
        assertNull(backend.area(Anchorage.class).anchor(user));

        device.online(true);
        // The first position back online sends the anchor at its drop point LAT rather than at
        // this position, clears the marker and stores the server's id.
        device.nextFix(LAT + 10 * M, LON, 0, 0);
        Anchorage.Anchor anchor = backend.area(Anchorage.class).anchor(user);
        assertNotNull(anchor);
        assertEquals(LAT, anchor.lat, 1e-9);
        assertNull(preferences.getVariable("ancrage_online"));
        assertEquals("" + anchor.id, preferences.getVariable("idAnchor"));

        device.online(false);
        // Lifted offline, with the matching desancrage_online marker; the next online position
        // removes the anchor from the server and clears the marker.
        device.click(R.id.appuyerTextView);
        assertFalse(preferences.isAnchor());
        assertEquals("ok", preferences.getVariable("desancrage_online"));
        device.online(true);
        device.nextFix(LAT, LON, 0, 0);
        assertNull(backend.area(Anchorage.class).anchor(user));
        assertNull(preferences.getVariable("desancrage_online"));
    }

    /**
     * Collision and entangling come from the server's checks, asked at most every 3 minutes:
     * another boat inside the collision radius, another anchor line across mine.
     */
    @Test
    public void collisionAndEntanglingAlarmsComeFromTheServerChecks() {
        // Collision at 50 m and entangling are turned on both on the server's anchor and in the
        // preferences, and the boat lies 30 m north of its anchor.
        Anchorage.Anchor anchor = anchored();
        anchor.collision = 50;
        anchor.emmelage = true;
        preferences.setCollision(true);
        preferences.setDistanceCollision(50);
        preferences.setEmmelage(true);
        user.boat.lat = LAT + 30 * M;
        user.boat.longi = LON;
        device.launch();

        device.nextFix(LAT + 30 * M, LON, 0, 0);
        assertEquals(0, alarmCount());

        // The other boat is 60 m north, 30 m from this one and inside 50 m. The first position
        // after adding it rings nothing, because the 3-minute check is not yet due.
        User close = backend.addUser("proche", "secret2", "proche@example.org");
        close.boat.lat = LAT + 60 * M;
        close.boat.longi = LON;
        device.nextFix(LAT + 30 * M, LON, 0, 0);
        assertEquals(0, alarmCount());
        // Moving the 3-minute timestamp back 180 s makes the check due, and the server reports the
        // collision.
        preferences.setTimestampAncrage3Min(preferences.getTimestampAncrage3Min() - 180);
        device.nextFix(LAT + 30 * M, LON, 0, 0);
        assertEquals(1, alarmCount());
        assertEquals(string(R.string.Alarme_collision), alarmTitle());

        // The close boat moves away to 170 m. The crossing boat is anchored 60 m west at +15 m and
        // lies 60 m east, so its line crosses this one's anchor-to-boat line at (15 m, 0).
        close.boat.lat = LAT + 200 * M;
        User crossing = backend.addUser("travers", "secret3", "travers@example.org");
        // A degree of longitude is shorter by cos(LAT); at 43° that is about 0.731, so one metre
        // east is about 1.37 * M degrees.
        double lonM = M / Math.cos(Math.toRadians(LAT));
        backend.area(Anchorage.class).drop(crossing, LAT + 15 * M, LON - 60 * lonM, 4);
        crossing.boat.lat = LAT + 15 * M;
        crossing.boat.longi = LON + 60 * lonM;
        // The check is made due again; the alarm this time carries the entangling title.
        preferences.setTimestampAncrage3Min(preferences.getTimestampAncrage3Min() - 180);
        device.nextFix(LAT + 30 * M, LON, 0, 0);
        assertEquals(2, alarmCount());
        assertEquals(string(R.string.Alarme_emmelage), alarmTitle());
    }

    /** Lifted, then dropped again on the same screen: the line from the anchor to the boat shows again. */
    @Test
    public void anchorDroppedAgainAfterLiftingShowsItsLineToTheBoat() throws Exception {
        Device.premium();
        device.launch();
        openAnchorScreen();
        // Dropped at LAT, the boat moves 20 m north, the anchor is lifted and then dropped again,
        // so the new anchor is at +20 m.
        device.click(R.id.appuyerTextView);
        device.nextFix(LAT + 20 * M, LON, 0, 0);
        device.click(R.id.appuyerTextView);
        assertFalse(preferences.isAnchor());
        device.click(R.id.appuyerTextView);
        assertTrue(preferences.isAnchor());

        // After the next position at +30 m, a two-point line must run from the new anchor to the
        // boat.
        device.nextFix(LAT + 30 * M, LON, 0, 0);
        boolean line = false;
        for (Polyline polyline : polylines()) {
            List<LatLng> points = polyline.getPoints();
            line |= points.size() == 2 && Math.abs(points.get(0).getLatitude() - (LAT + 20 * M)) < 1e-9
                    && Math.abs(points.get(1).getLatitude() - (LAT + 30 * M)) < 1e-9;
        }
        assertTrue(line);
    }

    /** A tap on an unchecked radius bar turns its alert on at the value tapped: bar, label, circle, stored and sent radius agree. */
    @Test
    public void tapOnAnUncheckedRadiusBarKeepsTheValueTapped() throws Exception {
        Device.premium();
        device.launch();
        openAnchorScreen();
        device.click(R.id.appuyerTextView);
        Anchorage.Anchor anchor = backend.area(Anchorage.class).anchor(user);

        SeekBar derapage = device.view(R.id.derapageSeekBar);
        // The drag box is still unchecked; the tap checks it and sets the radius to the tapped
        // value, within 2 for pixel rounding.
        tap(derapage, 120);
        int radius = derapage.getProgress();
        assertEquals(120, radius, 2);
        assertTrue(((CheckBox) device.view(R.id.derapageCheckBox)).isChecked());
        assertEquals(radius + "m", device.text(R.id.derapageValueTextView));
        assertEquals(radius, preferences.getDistanceDerapage());
        assertEquals(radius, anchor.derapage);
        // The radius circle is found as a red line whose first point lies the radius away from the
        // anchor, within 1 m.
        boolean circle = false;
        for (Polyline polyline : polylines()) {
            circle |= polyline.getColor() == Color.RED && Math.abs(new LatLng(LAT, LON).distanceTo(polyline.getPoints().get(0)) - radius) < 1;
        }
        assertTrue(circle);

        SeekBar collision = device.view(R.id.collisionSeekBar);
        // The collision bar behaves the same way: its tapped value reaches the label, the
        // preferences and the server.
        tap(collision, 80);
        radius = collision.getProgress();
        assertEquals(80, radius, 2);
        assertEquals(radius + "m", device.text(R.id.collisionValueTextView));
        assertEquals(radius, preferences.getDistanceCollision());
        assertEquals(radius, anchor.collision);
    }

    /** An e-mail or SMS alert the server does not take (the anchor dropped offline): the screen is freed and the box unchecked. */
    @Test
    public void alertTheServerDoesNotTakeFreesTheScreenAndUnchecksItsBox() {
        Device.premium();
        device.launch();
        openAnchorScreen();
        device.online(false);
        // The anchor is dropped offline, so it exists only locally and the server refuses the
        // alerts asked for below.
        device.click(R.id.appuyerTextView);
        assertTrue(preferences.isAnchor());

        device.click(R.id.emailCheckBox);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.emailEditText)).setText("veille@example.org");
        device.ok();
        // After the refused e-mail alert, the loading layer is gone and the box is unchecked
        // again.
        assertEquals(View.GONE, device.activity().mainLoadingLayout.getVisibility());
        assertFalse(((CheckBox) device.view(R.id.emailCheckBox)).isChecked());

        device.click(R.id.smsCheckBox);
        ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.telEditText)).setText("0612345678");
        device.ok();
        // The SMS alert ends the same way, with the loading layer hidden and its box unchecked.
        assertEquals(View.GONE, device.activity().mainLoadingLayout.getVisibility());
        assertFalse(((CheckBox) device.view(R.id.smsCheckBox)).isChecked());
    }
}
