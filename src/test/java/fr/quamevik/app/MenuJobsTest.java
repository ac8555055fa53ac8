/*
 * Robolectric tests that drive the app's drawer, tab bar and "Plus" screens through the Device
 * helper, against a backend that setUp starts on a fresh data folder and tearDown stops. Each test
 * signs a user in, or creates one and logs in through the screens, then launches the app, clicks
 * views by id and checks the current fragment, the shown text, the saved preferences and the
 * intents started. The helpers below the fields put files where the backend can serve them, build
 * small PNG images, unwrap started intents and wait for images loaded on other threads. The later
 * tests check, one rule at a time, the rank, unit and partner rules that the first tests cross
 * only once.
 */
package fr.quamevik.app;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.geojson.Feature;
import com.mapbox.geojson.FeatureCollection;
import com.mapbox.geojson.Point;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.Style;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.Permission;
import java.time.Duration;

import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.activities.ErrorActivity;
import fr.quamevik.app.activities.ExceptionHandler;
import fr.quamevik.app.bottomsheets.DOPhotosBottomSheetFragment;
import fr.quamevik.app.fragments.DOAProposFragment;
import fr.quamevik.app.fragments.DOAbonnementFragment;
import fr.quamevik.app.fragments.DOCommunauteFragment;
import fr.quamevik.app.fragments.DOCompteMenuFragment;
import fr.quamevik.app.fragments.DOComptesBloquesFragment;
import fr.quamevik.app.fragments.DOLegendeFragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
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
import fr.quamevik.app.fragments.DOPublierFragment;
import fr.quamevik.app.fragments.DOSosFragment;
import fr.quamevik.app.fragments.DOTutorielFragment;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.backend.Backend;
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
 * The drawer and "Plus" screens (settings, level, tutorial, partners, about), the photo viewer and
 * the crash screen, each from the start; then the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuJobsTest {

    /**
     * Gives each test its own folder, removed after the test; the backend data folder and the
     * scratch PNG files both live in it.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * A new backend for each test, so users and files never carry over from one test to the next.
     */
    private Backend backend;
    /**
     * Root folder the backend is started on; writeFile resolves paths against it, so
     * "img/partners/logo.png" ends up under the base URL the partner JSON points at.
     */
    private File data;
    /**
     * Not final: the rank test replaces it with a new Device after Device.premium(), so the next
     * launch starts with premium on.
     */
    private Device device = new Device();
    /**
     * Fetched once; the tests read it after clicks to check which choices the screens stored.
     */
    private final DOAppPreferences preferences = Device.preferences();

    @Before
    public void setUp() throws Exception {
        // The folder must exist before the backend is started on it, so this order can't be
        // swapped.
        data = folder.newFolder("data");
        backend = Device.startBackend(data);
    }

    @After
    public void tearDown() {
        Device.tearDown(backend);
    }

    /** Taps the view; the activity it starts (a chooser holds its target). */
    private Intent started(View view) {
        // The click has to start an activity at once, because the shadow application queues
        // started intents; assertNotNull fails the test when the tap started nothing.
        view.performClick();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertNotNull(intent);
        // A chooser wraps the real intent in EXTRA_INTENT, so the helper returns the wrapped one
        // and callers can read the target URI with getDataString() either way.
        return Intent.ACTION_CHOOSER.equals(intent.getAction()) ? (Intent) intent.getParcelableExtra(Intent.EXTRA_INTENT) : intent;
    }

    private void writeFile(String path, byte[] bytes) throws Exception {
        File file = new File(data, path);
        // Creates nested folders such as uploads/medias/photo first; Files.write then creates or
        // overwrites the file.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), bytes);
    }

    private byte[] png(int color) throws Exception {
        // A 4 by 4 image filled with one colour is enough for the loader to decode; PNG is
        // lossless, so the quality of 100 has no effect, and the bytes are also used under .jpg
        // names.
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = folder.newFile();
        // The compressed image goes through a temp file, and its bytes are then read back whole.
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Files.readAllBytes(file.toPath());
    }

    /** Lets the image loader's own threads fetch and show the image. */
    private boolean shown(ImageView imageView) {
        // Polls every 100 ms for up to 15 s and returns false when nothing shows by then, so the
        // caller's assertTrue reports a missing image rather than hanging.
        long end = System.currentTimeMillis() + 15000;
        while (imageView.getDrawable() == null && System.currentTimeMillis() < end) {
            device.wait(Duration.ofMillis(100));
        }
        return imageView.getDrawable() != null;
    }

    @Test
    public void settingsFromTheMapSignalShowTheFixAndKeepTheChoices() {
        User user = Device.loggedIn(backend);
        device.launch();
        // The fix is fed with speed 10 and heading 123; 10 m/s is about 19.4 knots, so the screen
        // shows "19 KT", and the accuracy of 12 shows as "12 m".
        device.accuracy = 12;
        device.feedPosition(43.2965, 5.3698, 10f, 123f);

        device.click(R.id.signalImageView);
        assertTrue(device.current() instanceof DOParametresFragment);
        assertEquals("43.29650° N", device.text(R.id.latitudeValueTextView));
        assertEquals("5.36980° E", device.text(R.id.longitudeValueTextView));
        assertEquals("19 KT", device.text(R.id.vitesseValueTextView));
        assertEquals("123°", device.text(R.id.capValueTextView));
        assertEquals("12 m", device.text(R.id.qualiteValueTextView));

        // The arrow switch starts on; one click turns it off and stores false, and the 10 check
        // box stores 10.
        assertTrue(((CompoundButton) device.view(R.id.afficherFlecheSwitch)).isChecked());
        device.click(R.id.afficherFlecheSwitch);
        assertFalse(preferences.isPredictionAfficher());
        device.click(R.id.fleche10CheckBox);
        assertEquals(10, preferences.getFlechePrediction());

        ((Spinner) device.view(R.id.langueSpinner)).setSelection(3);
        // settle lets the spinner's selection listener run; position 3 gives "es", both in the
        // local preferences and in the backend user's lang.
        device.settle();
        assertEquals("es", preferences.language());
        assertEquals("es", user.lang);

        device.click(R.id.comptesBloquesLayout);
        assertTrue(device.current() instanceof DOComptesBloquesFragment);
    }

    @Test
    public void myLevelCountsTheTimeTheAppWasUsed() {
        User user = Device.loggedIn(backend);
        // With 1 anchorage and 1 spot, 299 s gives only the first badge (see the rank test), while
        // the 360 s counted here gives the second one, mataf, but not gabier.
        user.nbAncrages = 1;
        user.nbSpots = 1;
        device.launch();
        device.wait(Duration.ofMinutes(6));
        // Pausing and resuming makes the app count the six minutes of use; settle then lets the
        // total of 360 s reach both the preferences and the backend user.
        device.controller.pause().resume();
        device.settle();
        assertEquals(360, preferences.timeUsed());
        assertEquals(360, user.time);

        device.click(R.id.menuNiveauTextView);
        assertTrue(device.current() instanceof DOMonNiveauFragment);
        assertEquals(string(R.string.text_mataf), device.text(R.id.messageTextView));
        assertNotNull(((ImageView) device.view(R.id.matafImageView)).getDrawable());
        assertNull(((ImageView) device.view(R.id.gabierImageView)).getDrawable());
    }

    @Test
    public void tutorialPagesThroughItsSixPagesThenCloses() {
        Device.loggedIn(backend);
        device.launch();
        device.click(R.id.menuTutorielTextView);
        assertTrue(device.current() instanceof DOTutorielFragment);
        ViewPager pager = device.view(R.id.pager);
        assertTrue(device.screen().contains(string(R.string.tutoriel_1)));
        // On the first page the left chevron is hidden; five clicks on the right chevron reach
        // index 5, the sixth and last page, where the right chevron is hidden in turn.
        assertEquals(View.INVISIBLE, device.view(R.id.chevronLeftImageView).getVisibility());

        for (int i = 0; i < 5; i++) {
            device.click(R.id.chevronRightImageView);
        }
        assertEquals(5, pager.getCurrentItem());
        assertTrue(device.screen().contains(string(R.string.tutoriel_6)));
        assertEquals(View.INVISIBLE, device.view(R.id.chevronRightImageView).getVisibility());

        device.click(R.id.closeImageView);
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void partnersShowOnceAfterTheFirstLogInThenFromTheDrawer() throws Exception {
        // The user exists on the backend but isn't signed in, so the log in below is a first log
        // in, which the partners screen follows.
        backend.addUser("marin", "secret123", "marin@example.org");
        writeFile("img/partners/logo.png", png(0xFF2266AA));
        // One partner, whose logo URL is built from the backend's base URL so that the image
        // loader fetches the file written just above.
        writeFile("img/partners/partners.json", ("{\"partenaires\":[{\"link\":\"https://partner.example/\",\"url\":\""
                + backend.getBaseUrl() + "/img/partners/logo.png\"}]}").getBytes(StandardCharsets.UTF_8));
        device.launch();
        device.toLogIn();
        device.logIn("marin", "secret123");

        assertTrue(device.current() instanceof DOPartenairesInitFragment);
        // The first-time partners screen hides the tab bar; its layout holds one row of partners
        // and then the "Merci" text, 2 children in all.
        assertEquals(View.GONE, device.view(R.id.tabbarLayout).getVisibility());
        ViewGroup rows = device.view(R.id.partenairesLayout);
        assertEquals(2, rows.getChildCount());
        // The partner cell is the first child of the first row, and its first child is the logo
        // image; tapping the cell opens the partner's link.
        ViewGroup partner = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        assertTrue(shown((ImageView) partner.getChildAt(0)));
        assertEquals("https://partner.example/", started(partner).getDataString());

        TextView merci = (TextView) rows.getChildAt(1);
        assertEquals(string(R.string.Merci), merci.getText().toString());
        // Tapping "Merci" stores "ok" under partenaires_init and goes back to the map; the
        // drawer's partners screen then holds only the partner row and no "Merci".
        device.tap(merci);
        assertTrue(device.current() instanceof DOMapBoxFragment);
        assertEquals("ok", preferences.getVariable("partenaires_init"));

        device.click(R.id.menuPartenairesTextView);
        assertTrue(device.current() instanceof DOPartenairesFragment);
        assertEquals(1, ((ViewGroup) device.view(R.id.partenairesLayout)).getChildCount());
    }

    @Test
    public void plusMenuOpensItsScreensAndPages() {
        Device.loggedIn(backend);
        device.launch();
        device.click(R.id.tabPlusTextView);
        assertTrue(device.current() instanceof DOPlusMenuFragment);
        // The premium row shows because this user has no premium; the three links open English
        // pages, as the Robolectric default locale is English.
        assertEquals(View.VISIBLE, device.view(R.id.premiumLayout).getVisibility());
        assertEquals("https://mooring.harbour-app.example/uploads/mode-emploi/mode_emploi_en.pdf", started(device.view(R.id.modeEmploiLayout)).getDataString());
        assertEquals("https://harbour-app.example/en/privacy-policy/", started(device.view(R.id.politiqueLayout)).getDataString());
        assertEquals("https://harbour-app.example/en/partners/", started(device.view(R.id.partenairesLayout)).getDataString());

        device.click(R.id.premiumLayout);
        assertTrue(device.current() instanceof DOAbonnementFragment);
        // Going back each time brings the Plus menu back, so the next click finds its row.
        device.back();
        device.click(R.id.legendeLayout);
        assertTrue(device.current() instanceof DOLegendeFragment);
        device.back();
        device.click(R.id.sosLayout);
        assertTrue(device.current() instanceof DOSosFragment);
        device.back();

        device.click(R.id.aProposLayout);
        assertTrue(device.current() instanceof DOAProposFragment);
        WebView page = device.view(R.id.contentWebView);
        // The about page loads a bundled asset; the credits link swaps the same WebView to another
        // asset, and the terms link opens a PDF outside the app.
        assertEquals("file:///android_asset/quamevik_en.html", shadowOf(page).getLastLoadedUrl());
        device.click(R.id.creditsTextView);
        assertEquals("file:///android_asset/credits_en.html", shadowOf(page).getLastLoadedUrl());
        assertEquals("https://terms.example/cgv/cgv-en.pdf", started(device.view(R.id.cgvTextView)).getDataString());
    }

    @Test
    public void aPhotoOfThePhotoLayerOpensFullScreenFromTheBackend() throws Exception {
        Device.loggedIn(backend);
        writeFile("uploads/medias/photo/a.jpg", png(0xFF00AA00));
        writeFile("uploads/medias/photo/b.jpg", png(0xFFAA0000));
        Feature site = Feature.fromGeometry(Point.fromLngLat(5.3698, 43.2965));
        // The photo names are kept in one property, split on ";", so this site has two photos,
        // which the two files written above serve.
        site.addStringProperty("nom_photo", "a.jpg;b.jpg");
        site.addStringProperty("nom_site", "Tombant des Moyades");
        site.addStringProperty("date", "2019-07-02");
        // An empty depth shows the "no data available" text rather than an empty field.
        site.addStringProperty("profondeur", "");
        // Puts the site into the "photos" source, so that a tap at its position opens the photos
        // bottom sheet.
        Style.setSourceFeatures("photos", FeatureCollection.fromFeature(site));
        device.launch();

        device.tapMap(new LatLng(43.2965, 5.3698));
        Dialog sheet = device.sheet(DOPhotosBottomSheetFragment.class).getDialog();
        assertEquals("Tombant des Moyades", ((TextView) sheet.findViewById(R.id.bottomTitreTextView)).getText().toString());
        assertEquals("2019-07-02", ((TextView) sheet.findViewById(R.id.dateCouchePhotoTextView)).getText().toString());
        assertEquals(string(R.string.Aucune_donnee_disponible), ((TextView) sheet.findViewById(R.id.profCouchePhotoTextView)).getText().toString());

        // Turned while the sheet shows: the rebuilt sheet has no site and closes; a tap opens it again.
        device.turn();
        // With no "Dialog:" in the screen text the sheet is gone; the site has to be tapped again
        // before the strip can be checked.
        assertFalse(device.screen().contains("Dialog:"));
        device.tapMap(new LatLng(43.2965, 5.3698));
        sheet = device.sheet(DOPhotosBottomSheetFragment.class).getDialog();

        ViewGroup strip = sheet.findViewById(R.id.couchePhotoGalerieLayout);
        // The strip holds three children for the two photos; tapping the child at index 1 opens
        // the slideshow on the first photo, so the counter reads "1/2".
        assertEquals(3, strip.getChildCount());

        device.tap(strip.getChildAt(1));
        assertTrue(device.current() instanceof DOPhotosDiaporamaFragment);
        assertEquals("1/2", device.text(R.id.compteurTextView));
        ViewPager pager = device.view(R.id.photosViewPager);
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(shown((ImageView) pager.getChildAt(0).findViewById(R.id.fullScreenImageView)));
        // The counter shows the 1-based page over the photo count: page index 1 of 2 gives "2/2".
        pager.setCurrentItem(1);
        device.settle();
        assertEquals("2/2", device.text(R.id.compteurTextView));

        device.click(R.id.closeImageView);
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    // The screens no other class opens

    @Test
    public void theDrawerAndTheTabBarOpenTheScreensNothingElseOpens() {
        Device.loggedIn(backend);
        device.launch();
        // Pairs of a view id and the fragment class its click must show, checked one after the
        // other; the last pair, the map tab, leaves the app back on the map.
        Object[][] entries = {
                {R.id.menuCompteLayout, DOCompteMenuFragment.class}, {R.id.menuPublierTextView, DOPublierFragment.class},
                {R.id.menuLivreDeBordTextView, DOMonLivreDeBordFragment.class}, {R.id.menuNiveauTextView, DOMonNiveauFragment.class},
                {R.id.menuMesCartesTextView, DOMesCartesFragment.class}, {R.id.menuMesurerTextView, DOMesurerFragment.class},
                {R.id.menuMooringTextView, DOMooringAccueilFragment.class}, {R.id.menuPartenairesTextView, DOPartenairesFragment.class},
                {R.id.menuTutorielTextView, DOTutorielFragment.class}, {R.id.menuParametresTextView, DOParametresFragment.class},
                {R.id.mesAchatsLayout, DOAbonnementFragment.class}, {R.id.tabCommunauteTextView, DOCommunauteFragment.class},
                {R.id.tabMessagerieLayout, DOMessagerieFragment.class}, {R.id.tabPlusTextView, DOPlusMenuFragment.class},
                {R.id.tabCarteTextView, DOMapBoxFragment.class}};
        for (Object[] entry : entries) {
            device.click((Integer) entry[0]);
            // getClass() must be exactly equal, so a subclass of the expected fragment fails the
            // test.
            assertEquals(entry[1], device.current().getClass());
        }
    }

    // The rules under them

    /** Opens "Mon niveau" from the drawer: the message and how many rank badges are shown. */
    private String level(User user, int time, int anchorages, int spots) {
        // The user's fields are set right before the screen opens, so the screen's rank comes from
        // these three values.
        user.time = time;
        user.nbAncrages = anchorages;
        user.nbSpots = spots;
        device.click(R.id.menuNiveauTextView);
        int shown = 0;
        // Counts the eight badge images that have a drawable; e.g. 1800 s with 2 anchorages and 1
        // spot gives 2 badges and the mataf text, so the result is "2 " plus that text.
        for (int id : new int[]{R.id.mousseImageView, R.id.matafImageView, R.id.gabierImageView, R.id.chequaImageView,
                R.id.boscoImageView, R.id.loufiatImageView, R.id.pachaImageView, R.id.amiralImageView}) {
            shown += ((ImageView) device.view(id)).getDrawable() == null ? 0 : 1;
        }
        return shown + " " + device.text(R.id.messageTextView);
    }

    @Test
    public void ranksNeedTimeAnchoragesAndSpotsTogetherAndTheTopFourNeedPremium() {
        User user = Device.loggedIn(backend);
        device.launch();
        // Each step needs time, anchorages and spots all at once: 1800 s with 2 anchorages and
        // only 1 spot stays at mataf, and a second spot is enough for gabier.
        assertEquals("1 " + string(R.string.text_mousse), level(user, 299, 1, 1));
        assertEquals("2 " + string(R.string.text_mataf), level(user, 1800, 2, 1));
        assertEquals("3 " + string(R.string.text_gabier), level(user, 1800, 2, 2));
        // Without premium the highest values still stop at the fourth badge, chequa.
        assertEquals("4 " + string(R.string.text_chequa), level(user, 86400, 50, 75));

        Device.premium();
        // A new Device and launch after Device.premium() let the app start again with premium on;
        // the same 86400 s, 50 and 75 then reach the eighth badge, amiral.
        device = new Device();
        device.launch();
        assertEquals("5 " + string(R.string.text_bosco), level(user, 7200, 10, 10));
        assertEquals("6 " + string(R.string.text_loufiat), level(user, 18000, 20, 25));
        assertEquals("7 " + string(R.string.text_pacha), level(user, 36000, 30, 50));
        assertEquals("8 " + string(R.string.text_amiral), level(user, 86400, 50, 75));
        device.click(R.id.tabPlusTextView);
        // With premium the Plus menu no longer shows its premium row.
        assertEquals(View.GONE, device.view(R.id.premiumLayout).getVisibility());
    }

    @Test
    public void settingsShowEachUnitAndOpenOnTheSavedChoices() {
        Device.loggedIn(backend);
        device.launch();
        // Speed 10 shows as "10 M.S" and about 22.37 MPH, 10 × 2.2369.
        device.feedPosition(43.2965, 5.3698, 10f, 0f);
        device.click(R.id.menuParametresTextView);
        device.click(R.id.msCheckBox);
        assertEquals("10 M.S", device.text(R.id.vitesseValueTextView));
        device.click(R.id.kmhCheckBox);
        assertEquals("35 KM/H", device.text(R.id.vitesseValueTextView));
        device.click(R.id.mphCheckBox);
        assertEquals("22.37 MPH", device.text(R.id.vitesseValueTextView));
        device.click(R.id.dmdCheckBox);
        // Degrees and decimal minutes: 0.2965° × 60 = 17.79', so "43° 17.790' N"; in the DMS form
        // 0.79' × 60 = 47.4", so "43° 17' 47.4\" N".
        assertEquals("43° 17.790' N", device.text(R.id.latitudeValueTextView));
        device.click(R.id.dmsCheckBox);
        assertEquals("43° 17' 47.4\" N", device.text(R.id.latitudeValueTextView));
        device.click(R.id.fleche30CheckBox);
        device.click(R.id.afficherFlecheSwitch);
        // Choosing MPH stores "4" and choosing DMS stores "3"; reopening the screen reads these
        // back into the check boxes and the switch.
        assertEquals("4", preferences.getVariable("unites_vitesse"));
        assertEquals("3", preferences.getVariable("unites_coordonnees"));

        device.click(R.id.menuParametresTextView);
        assertTrue(((CompoundButton) device.view(R.id.mphCheckBox)).isChecked());
        assertFalse(((CompoundButton) device.view(R.id.ktCheckBox)).isChecked());
        assertTrue(((CompoundButton) device.view(R.id.dmsCheckBox)).isChecked());
        assertTrue(((CompoundButton) device.view(R.id.fleche10CheckBox)).isChecked());
        assertFalse(((CompoundButton) device.view(R.id.afficherFlecheSwitch)).isChecked());
    }

    @Test
    public void withoutPartnersFileTheThreeBundledPartnersShow() {
        backend.addUser("marin", "secret123", "marin@example.org");
        device.launch();
        device.toLogIn();
        device.logIn("marin", "secret123");
        assertTrue(device.current() instanceof DOPartenairesInitFragment);
        // With no partners file the screen falls back to three bundled partners, with "Merci" as
        // the fourth child at index 3.
        assertEquals(4, ((ViewGroup) device.view(R.id.partenairesLayout)).getChildCount());
        device.tap(((ViewGroup) device.view(R.id.partenairesLayout)).getChildAt(3));

        device.click(R.id.menuPartenairesTextView);
        ViewGroup rows = device.view(R.id.partenairesLayout);
        assertEquals(3, rows.getChildCount());
        ViewGroup first = (ViewGroup) ((ViewGroup) rows.getChildAt(0)).getChildAt(0);
        // The first bundled partner shows the partenaire_1 drawable and opens its own web address.
        assertEquals(R.drawable.partenaire_1, shadowOf(((ImageView) first.getChildAt(0)).getDrawable()).getCreatedFromResId());
        assertEquals("https://www.eaurmc.fr/", started(first).getDataString());
    }

    // The crash screen

    @Test
    public void anUncaughtExceptionShowsItsReport() throws Exception {
        Device.loggedIn(backend);
        device.launch();
        // The handler may call System.exit; this manager turns that call into a SecurityException
        // and allows every other permission, and the finally block puts the previous manager back.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission permission) {
            }
        });
        try {
            // The exception is thrown on a thread of its own so that only the handler set on it
            // receives it; join waits until the handler has finished.
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    throw new IllegalStateException("the anchor line broke");
                }
            });
            // The handler DOMainActivity.onCreate installs (the device keeps background crashes for itself).
            thread.setUncaughtExceptionHandler(new ExceptionHandler(device.activity()));
            thread.start();
            thread.join();
        } finally {
            System.setSecurityManager(before);
        }

        // The handler must have started ErrorActivity; building it from that same intent gives it
        // the report text that the intent carries.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), intent.getComponent().getClassName());
        ErrorActivity error = Robolectric.buildActivity(ErrorActivity.class, intent).setup().get();
        String report = ((TextView) error.findViewById(R.id.errorTextView)).getText().toString();
        assertTrue(report.contains("CAUSE OF ERROR"));
        assertTrue(report.contains("IllegalStateException: the anchor line broke"));

        // The restart button starts DOMainActivity again and finishes the error screen.
        error.findViewById(R.id.restartButton).performClick();
        assertEquals(DOMainActivity.class.getName(), shadowOf(error).getNextStartedActivity().getComponent().getClassName());
        assertTrue(error.isFinishing());
    }
}

