// Stand-in for the device: what Android itself does around the app under Robolectric (starts the
// app from its launcher intent, runs the services it starts, lets the main looper and the
// AsyncTasks settle, shows the screen as text and as a PNG). Used by the launcher and the tests,
// with the steps the tests share: a session, a finger on the screen and the map, a dialog's answer.
package fr.quamevik.launcher;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;
import com.mapbox.mapboxsdk.maps.Style;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import fr.quamevik.app.R;
import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.billing.IabHelper;
import fr.quamevik.app.billing.Purchase;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.User;
import fr.quamevik.app.webservices.DOWebServicesConstantes;

import static org.robolectric.Shadows.shadowOf;

public class Device {

    public final Application application = RuntimeEnvironment.getApplication();
    public ActivityController<DOMainActivity> controller;

    public final List<Service> services = new ArrayList<>();

    /**
     * An exception that escaped a background thread of the app. On a device the app's
     * ExceptionHandler ends the process (System.exit) and ErrorActivity shows the report; here
     * that would end the JVM, so once the app is started the device keeps the exception and
     * settle() throws it.
     */
    private volatile Throwable crash;

    /** Starts the backend replacement on this machine and points the app's hosts at it. */
    public static Backend startBackend(File dataFolder) throws Exception {
        allowPatch();
        Backend backend = Backend.start(dataFolder);
        Backend.trustIt();
        String base = backend.getBaseUrl();
        DOWebServicesConstantes.kFluxHostMooring = base;
        DOWebServicesConstantes.kUrlHost = base + "/api/";
        DOWebServicesConstantes.kUrlImage = base + "/";
        DOWebServicesConstantes.kUrlImageMooring = base + "/";
        DOWebServicesConstantes.kUrlMeteo = base + "/meteo/data_json/";
        return backend;
    }

    /**
     * What a test leaves in this JVM goes with the backend: a purchase of the store, the
     * subscription flag and the features given to the map's sources.
     */
    public static void tearDown(Backend backend) {
        backend.stop();
        IabHelper.setPurchaseForTest(null);
        DOMainActivity.ISABO = false;
        for (String source : new String[]{"ports", "plongees", "gombessa", "photos", "reglementation"}) {
            Style.setSourceFeatures(source, FeatureCollection.fromFeatures(new ArrayList<Feature>()));
        }
    }

    public static DOAppPreferences preferences() {
        return new DOAppPreferences(RuntimeEnvironment.getApplication());
    }

    public static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** A session as a former log in leaves it: the user's token, id and boat in the preferences. */
    public static User loggedIn(Backend backend, User user) {
        DOAppPreferences preferences = preferences();
        preferences.saveVariable("access_token", backend.issueToken(user));
        preferences.setIdUser(user.id);
        preferences.setIdBateau(user.boat.id);
        return user;
    }

    /** The sailor "marin" (password "secret123"), logged in. */
    public static User loggedIn(Backend backend) {
        return loggedIn(backend, backend.addUser("marin", "secret123", "marin@example.org"));
    }

    /** The store holds a yearly subscription of the user. */
    public static void premium() {
        IabHelper.setPurchaseForTest(new Purchase(IabHelper.ITEM_TYPE_SUBS, DOMainActivity.SKU_ABO_ANNUEL, "token-1", "order-1", 1L));
    }

    /** What another user's own app sends meanwhile: a POST as that user on the backend's path. */
    public static void send(Backend backend, User from, String path, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.getBaseUrl() + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Authorization", "Bearer " + backend.issueToken(from));
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        if (!new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getBoolean("success")) {
            throw new IllegalStateException("the backend refused " + path + " " + body);
        }
    }

    /** A friend request from one user to another, from the first one's app. */
    public static void asks(Backend backend, User from, User to) throws Exception {
        send(backend, from, "/quamevik-app/users/friendship", "receiverId=" + to.id + "&state=0");
    }

    /** The request of "to" accepted in the app of "from". */
    public static void accepts(Backend backend, User from, User to) throws Exception {
        send(backend, from, "/quamevik-app/users/friendship", "_method=PATCH&senderId=" + to.id + "&state=1");
    }

    /** The message of the alert dialog on top, null when none is showing. */
    public static String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    /**
     * Android's HttpURLConnection sends PATCH (the mooring calls use it); the JVM's refuses it
     * unless its list of methods holds it (needs --add-opens java.base/java.net, set in pom.xml).
     */
    private static void allowPatch() throws Exception {
        Field field = HttpURLConnection.class.getDeclaredField("methods");
        field.setAccessible(true);
        String[] methods = (String[]) field.get(null);
        for (int i = 0; i < methods.length; i++) {
            if (methods[i].equals("TRACE")) {
                methods[i] = "PATCH";
            }
        }
    }

    /**
     * A new start is a new process: the app-wide LocalBroadcastManager of an app started earlier in
     * this JVM (by another test) is dropped, so its activity no longer receives the fixes.
     */
    private static void freshProcess() {
        try {
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The location permission granted, the launcher intent, then what the start leaves. */
    public DOMainActivity launch() {
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        freshProcess();
        controller = Robolectric.buildActivity(DOMainActivity.class, intent).setup();
        Thread.setDefaultUncaughtExceptionHandler((thread, exception) -> {
            // The app's own threads; the JDK's connection threads are not the app's.
            if (thread.getName().startsWith("AsyncTask") || thread == Looper.getMainLooper().getThread()) {
                crash = exception;
            }
        });
        settle();
        return controller.get();
    }

    public DOMainActivity activity() {
        return controller.get();
    }

    /**
     * Runs what is due on the main looper, the services the app started and the intents it sent
     * to its own activity, until the AsyncTasks are done and nothing is left.
     */
    public void settle() {
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        int quiet = 0;
        long completed = -1;
        long end = System.currentTimeMillis() + 20000;
        while (quiet < 3) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the app is still busy after 20 s");
            }
            // A task handed to an idle pool thread is not yet counted as active: a result that came
            // in, or a task that ended since the last round, means the app is still moving.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            long done = executor.getCompletedTaskCount();
            busy |= runStartedServices() | deliverOwnIntents() | done != completed;
            completed = done;
            if (!busy && executor.getActiveCount() == 0 && executor.getQueue().isEmpty() && shadowOf(Looper.getMainLooper()).isIdle()) {
                quiet++;
            } else {
                quiet = 0;
            }
            if (crash != null) {
                Throwable exception = crash;
                crash = null;
                throw new IllegalStateException("the app crashed in the background", exception);
            }
            SystemClock.sleep(0);
            try {
                Thread.sleep(30);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    /** Lets the app's clock run, with what it posts for later (periodic refreshes, delays). */
    public void wait(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        settle();
    }

    @SuppressWarnings("unchecked")
    private boolean runStartedServices() {
        boolean any = false;
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            try {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, 1).get());
                any = true;
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return any;
    }

    /**
     * An intent the app sends to DOMainActivity (a notification opened) reaches it as Android
     * would; intents for other apps or screens stay for the test to read.
     */
    private boolean deliverOwnIntents() {
        Intent intent = shadowOf(application).peekNextStartedActivity();
        if (intent == null || controller == null || intent.getComponent() == null
                || !intent.getComponent().getClassName().equals(DOMainActivity.class.getName())) {
            return false;
        }
        shadowOf(application).getNextStartedActivity();
        controller.newIntent(intent);
        return true;
    }

    /** The accuracy in metres of the fixes that feedPosition gives. */
    public float accuracy = 5;

    /** Without a session: a gated tab asks for one, and its popup's "Se connecter" opens the log-in screen. */
    public void toLogIn() {
        click(R.id.tabCommunauteTextView);
        ok();
    }

    /** A GPS fix, as the device's location provider gives it. */
    public void feedPosition(double latitude, double longitude, float speedMetresPerSecond, float bearing) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setSpeed(speedMetresPerSecond);
        location.setBearing(bearing);
        location.setAccuracy(accuracy);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) application.getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        settle();
    }

    /** The fragment stack and the texts a user sees, dialogs on top. */
    public String screen() {
        StringBuilder out = new StringBuilder("Screens:");
        for (Fragment fragment : activity().historyFragments) {
            out.append(' ').append(fragment.getClass().getSimpleName());
        }
        out.append("\nTexts:");
        texts(activity().getWindow().getDecorView(), out);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing() && dialog.getWindow() != null) {
                out.append("\nDialog:");
                texts(dialog.getWindow().getDecorView(), out);
            }
        }
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                out.append("\n  ").append(text.toString().trim().replace('\n', ' '));
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    /** The activity's window drawn into a PNG. */
    public void picture(File file) throws Exception {
        View root = activity().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
    }

    /**
     * Finds a view by id, for pressing and typing as a user would: on the screen on top first
     * (hidden screens below it may hold the same ids), then in the activity.
     */
    public <T extends View> T view(int id) {
        Fragment fragment = current();
        if (fragment != null && fragment.getView() != null) {
            T view = fragment.getView().findViewById(id);
            if (view != null) {
                return view;
            }
        }
        return activity().findViewById(id);
    }

    public void click(int id) {
        View view = view(id);
        if (view == null) {
            throw new IllegalStateException("no view " + activity().getResources().getResourceEntryName(id) + " on screen");
        }
        view.performClick();
        settle();
    }

    /** The back button. */
    public void back() {
        activity().onBackPressed();
        settle();
    }

    /** The device turned: Android rebuilds the activity and its fragments, and the app settles. */
    public void turn() {
        controller.recreate();
        settle();
    }

    /** A finger's tap on this view (one of a list's row, of a dialog). */
    public void tap(View view) {
        view.performClick();
        settle();
    }

    public void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    public Fragment current() {
        return activity().getCurrentFragment();
    }

    public String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    /** The log-in screen filled in and sent. */
    public void logIn(String login, String password) {
        type(R.id.loginEditText, login);
        type(R.id.passwordEditText, password);
        click(R.id.validerTextView);
    }

    /** The positive button of the alert dialog on top. */
    public void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
    }

    /** The text typed in the field of the alert dialog on top, then its positive button. */
    public void answer(String text) {
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(text);
        ok();
    }

    /** The bottom sheet (or other dialog fragment) of this type that shows, null without one. */
    @SuppressWarnings("unchecked")
    public <T extends DialogFragment> T sheet(Class<T> type) {
        for (Fragment fragment : activity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && ((DialogFragment) fragment).getDialog() != null && ((DialogFragment) fragment).getDialog().isShowing()) {
                return (T) fragment;
            }
        }
        return null;
    }

    /** The map of the screen on top, once ready. */
    public MapboxMap map() {
        final MapboxMap[] map = new MapboxMap[1];
        ((MapView) view(R.id.mapView)).getMapAsync(ready -> map[0] = ready);
        settle();
        return map[0];
    }

    /** A finger's tap on the map of the screen on top at this place. */
    public void tapMap(LatLng place) {
        tapMap(map().getProjection().toScreenLocation(place));
    }

    /** A finger's tap on the map of the screen on top at this point (confirmed once the double-tap delay passed). */
    public void tapMap(PointF point) {
        MapView mapView = view(R.id.mapView);
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        wait(Duration.ofMillis(500));
    }

    /** A finger drawn across the view, from one point to another (in pixels of the view), lifted or not. */
    public void drag(View view, float fromX, float fromY, float toX, float toY, boolean lift) {
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 16 * i, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * i / 10, fromY + (toY - fromY) * i / 10, 0));
        }
        if (lift) {
            view.dispatchTouchEvent(MotionEvent.obtain(down, down + 176, MotionEvent.ACTION_UP, toX, toY, 0));
        }
        settle();
    }

    /** The next GPS fix, after the 4 s the location request leaves between two fixes. */
    public void nextFix(double latitude, double longitude, float speedMetresPerSecond, float bearing) {
        wait(Duration.ofSeconds(4));
        feedPosition(latitude, longitude, speedMetresPerSecond, bearing);
    }

    private NetworkInfo network;

    /** The network lost, or back. */
    public void online(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (!online) {
            network = manager.getActiveNetworkInfo();
        }
        shadowOf(manager).setActiveNetworkInfo(online ? network : null);
    }
}
