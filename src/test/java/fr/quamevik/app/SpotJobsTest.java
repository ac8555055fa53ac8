/*
 * Robolectric tests with native graphics and a fixed 360×740 dp screen that drive the community
 * spot features from launch: the map's periodic spot fetch and marker summaries, publishing with a
 * photo, a spot's detail page, comments, the logbook, the community tab, and the offline waiting
 * queue. setUp starts a backend with a logged-in user me and a second user other. Spots are seeded
 * through the Spots area, and results are checked both on screen and in that area's records.
 * launchLoggedIn has to run before any screen is used, because it places the boat at HERE, which
 * decides which spots count as nearby.
 */
package fr.quamevik.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import fr.quamevik.app.DAO.DOSpotsDAO;
import fr.quamevik.app.DAO.DOSpotsWaitDAO;
import fr.quamevik.app.fragments.DOCibleFragment;
import fr.quamevik.app.fragments.DOCommunauteFragment;
import fr.quamevik.app.fragments.DODetailSpotFragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOMonLivreDeBordFragment;
import fr.quamevik.app.fragments.DOPostCommunauteFragment;
import fr.quamevik.app.models.DOSpot;
import fr.quamevik.app.utils.DOUtils;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.app.webservices.DOWebServicesConstantes;
import fr.quamevik.app.models.DOMessageManager;
import fr.quamevik.backend.Areas;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.Spots;
import fr.quamevik.backend.User;
import fr.quamevik.launcher.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The community spots from the start, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class SpotJobsTest {

    /**
     * The boat's position. Seeded spots near it lie within about 0.0002 degrees, while far ones
     * sit hundreds of kilometres away.
     */
    private static final LatLng HERE = new LatLng(43.21, 5.43);

    /**
     * Gallery picks are written under this folder, so the offline tests can delete them and make
     * the copy fail.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Backend backend;
    private Spots spots;
    private final Device device = new Device();
    private User me, other;

    @Before
    public void setUp() throws Exception {
        backend = Device.startBackend(null);
        spots = backend.area(Spots.class);
        // me is the session the app launches with, and other owns the spots that are not mine.
        me = Device.loggedIn(backend);
        other = backend.addUser("voisin", "secret2", "voisin@example.org");
    }

    @After
    public void tearDown() {
        Device.tearDown(backend);
    }

    /** Started with the session a log in leaves, the boat at HERE. */
    private void launchLoggedIn() {
        device.launch();
        // The position is fed after launch so the map centres on HERE. An offline spot published
        // with no crosshair is placed there too.
        device.feedPosition(HERE.getLatitude(), HERE.getLongitude(), 0, 0);
        // The map settles on the boat.
        device.wait(Duration.ofSeconds(4));
    }

    private DOMapBoxFragment map() {
        return (DOMapBoxFragment) device.current();
    }

    /**
     * Titles keep the list's order, so comparisons with List.of check the ordering as well as the
     * contents.
     */
    private List<String> titles(List<DOSpot> list) {
        List<String> titles = new ArrayList<>();
        for (DOSpot spot : list) {
            titles.add(spot.getNom());
        }
        return titles;
    }

    /** The map's minute refresh, a tap on the spot, "Plus d'infos" in its summary. */
    private DODetailSpotFragment openFromMap(LatLng position) {
        // 61 s is just past one minute, so the map has made its first spot fetch before the marker
        // is tapped. Without the wait, arrayOfSpots is still null and there is no marker to hit.
        device.wait(Duration.ofSeconds(61));
        device.tapMap(position);
        // The summary opens as the newest dialog, and its consult link opens the detail fragment
        // returned here.
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.consulterTextView));
        return (DODetailSpotFragment) device.current();
    }

    /** The logbook from the drawer, and its rows (two spots a row) as the list shows them. */
    private List<String> openLogbook() {
        device.click(R.id.menuLivreDeBordTextView);
        return logbookTitles();
    }

    private List<String> logbookTitles() {
        List<String> titles = new ArrayList<>();
        ListView list = (ListView) device.view(R.id.postsListView);
        // A hidden list counts as no spots, so an empty logbook gives an empty list rather than
        // stale rows.
        if (list.getVisibility() != View.VISIBLE) {
            return titles;
        }
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each adapter item is a row holding a list of spots. Flattening the rows in order
            // gives the spots in display order.
            titles.addAll(titles(((List<DOSpot>) list.getAdapter().getItem(i))));
        }
        return titles;
    }

    private void openLogbookSpot(int row) {
        ListView list = (ListView) device.view(R.id.postsListView);
        // populateItems lays out the rows so that getChildAt returns a view. spot1Layout is the
        // first spot in that row.
        shadowOf(list).populateItems();
        device.tap(list.getChildAt(row).findViewById(R.id.spot1Layout));
    }

    /** A photo for the form on screen, picked in the gallery or taken, as Android answers the pick. */
    private void addPhoto(boolean camera) throws Exception {
        // The camera permission is granted ahead of time so the picker does not stop on a
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        device.click(R.id.photoTextView);
        // Entry 0 of the photo dialog takes a picture and entry 1 picks from the gallery.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(camera ? 0 : 1);
        device.settle();
        ShadowActivity.IntentForResult request = shadowOf(device.activity()).getNextStartedActivityForResult();
        // The camera path reads the first file in the app's pictures folder, so the app must have
        // created its output file before starting the camera. A gallery pick gets a new temp file.
        File photo = camera ? device.activity().getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles()[0] : temp.newFile();
        // A small 64×48 black JPEG is enough for the form to accept it and for the upload to carry
        // one photo.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        // The camera result has no data because the app already knows its output file. The gallery
        // result hands over the file as a Uri, the way a picker answers.
        shadowOf(device.activity()).receiveResult(request.intent, Activity.RESULT_OK, camera ? null : new Intent().setData(Uri.fromFile(photo)));
        device.settle();
    }

    private void fillForm(String title) {
        device.type(R.id.titreEditText, title);
        device.type(R.id.messageEditText, "Gorgones a 25 m");
        ((RatingBar) device.view(R.id.ratingBar)).setRating(4);
    }

    @Test
    public void theMapShowsTheSpotsOfTheAreaEveryMinuteAndATapOpensTheirSummary() {
        // Of the two seeded spots, only the one near HERE is expected in the fetch. The other lies
        // at the far end of the country.
        spots.add(other, "Calanque claire", "Eau limpide", 1, 1, 4, true, 7, 43.2101, 5.4302);
        spots.add(other, "Loin d'ici", "Ailleurs", 2, 2, 3, true, 7, 48.0, -4.5);
        launchLoggedIn();
        // Until the first minute has passed, the map has not fetched, so its spot array is still
        // null rather than empty.
        assertEquals(null, map().arrayOfSpots);

        device.wait(Duration.ofSeconds(61));
        assertEquals(List.of("Calanque claire"), titles(map().arrayOfSpots));
        device.tapMap(new LatLng(43.2101, 5.4302));

        String sheet = device.screen();
        // The screen dump lists an open dialog under "Dialog:", so this matches the summary's
        // title and description in that order.
        assertTrue(sheet, sheet.contains("Dialog:\n  Calanque claire\n  Eau limpide"));

        // Turned while the summary shows: the rebuilt sheet has no spot and closes.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void aSpotPublishedFromTheDrawerAtTheCrosshairWithAPhotoIsListedAroundItsPositionAndInTheLogbook() throws Exception {
        launchLoggedIn();
        device.click(R.id.menuPublierTextView);
        device.click(R.id.plongeeImageView);
        fillForm("Tombant du phare");
        device.click(R.id.modifierTextView);
        device.wait(Duration.ofSeconds(2));
        // The edit link opens the crosshair map after about 2 s. Its centre becomes the spot's
        // position.
        assertTrue(device.current() instanceof DOCibleFragment);
        // The drag moves the map by 200 px both ways, so the chosen centre must differ from HERE
        // by more than 0.001 degrees.
        device.drag(device.view(R.id.mapView), 300, 700, 100, 500, true);
        device.click(R.id.validerTextView);
        // The displayed position is kept so it can be compared with what the backend stored,
        // formatted the same way.
        String chosen = ((TextView) device.view(R.id.positionTextView)).getText().toString();
        addPhoto(true);
        device.click(R.id.validerTextView);
        device.ok();

        Spots.Spot spot = spots.spots.get(0);
        // Type 1 comes from the dive button and note 4 from the rating. There is one photo, and
        // the owner's spot count goes up to 1.
        assertEquals(List.of("Tombant du phare", 1, 4, 1, 1), List.of(spot.titre, spot.idTypeSpot, spot.note, spot.photos.size(), me.nbSpots));
        assertEquals(chosen, DOUtils.getDDLatitude(spot.lat) + ",\n" + DOUtils.getDDLongitude(spot.longi));
        assertTrue(Math.abs(spot.lat - HERE.getLatitude()) > 0.001);
        // Six seconds gives the map time to refetch after publishing, so the new spot shows
        // without waiting a full minute.
        device.wait(Duration.ofSeconds(6));
        assertEquals(List.of("Tombant du phare"), titles(map().arrayOfSpots));
        assertEquals(List.of("Tombant du phare"), openLogbook());
    }

    @Test
    public void theDetailOfAnotherUsersSpotLikesSharesAndReports() {
        Spots.Spot spot = spots.add(other, "Calanque claire", "Eau limpide", 1, 1, 4, true, 7, 43.2101, 5.4302);
        launchLoggedIn();
        openFromMap(new LatLng(spot.lat, spot.longi));

        device.click(R.id.likeImageView);
        // Each tap on like toggles it: 1 with me in the likes, then 0 with the likes empty again.
        assertEquals("1", ((TextView) device.view(R.id.likeTextView)).getText().toString());
        assertTrue(spot.likes.contains(me.id));
        device.click(R.id.likeImageView);
        assertEquals("0", ((TextView) device.view(R.id.likeTextView)).getText().toString());
        assertTrue(spot.likes.isEmpty());

        // Sharing writes the spot's photos out, so storage permission is granted first, or the
        // share could stop at a permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.view(R.id.shareImageView).performClick();
        // The started activity is a chooser, and the share intent sits inside it as EXTRA_INTENT.
        Intent share = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Calanque claire"));
        device.settle();

        device.click(R.id.signalerButton);
        // The first OK confirms the report and the second closes the result, which brings the app
        // back to the map.
        device.ok();
        assertEquals(1, spot.reports);
        device.ok();
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void sharingASpotWithFivePhotosSharesAllFiveThoughTheFirstPathLacksItsFolder() throws Exception {
        Spots.Spot spot = spots.add(other, "Calanque claire", "Eau limpide", 1, 1, 4, true, 7, 43.2101, 5.4302);
        java.io.ByteArrayOutputStream jpeg = new java.io.ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The first photo's path has no uploads folder while the other four do, so the share has
        // to resolve both forms.
        spot.photos.put("spots/101.jpg", jpeg.toByteArray());
        for (int i = 102; i <= 105; i++) {
            spot.photos.put("uploads/spots/" + i + ".jpg", jpeg.toByteArray());
        }
        launchLoggedIn();
        openFromMap(new LatLng(spot.lat, spot.longi));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        device.view(R.id.shareImageView).performClick();
        device.settle();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // All five photos must come through as streams, including the one stored under the shorter
        // path.
        assertEquals(5, chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableArrayListExtra(Intent.EXTRA_STREAM).size());
    }

    @Test
    public void commentsAreListedAddedReportedAndMineDeleted() {
        Spots.Spot spot = spots.add(other, "Calanque claire", "Eau limpide", 1, 1, 4, true, 7, 43.2101, 5.4302);
        spots.addComment(other, spot, "Superbe");
        launchLoggedIn();
        openFromMap(new LatLng(spot.lat, spot.longi));
        // The messages icon on the detail page opens the comment list with its input field.
        device.click(R.id.messagesImageView);

        device.type(R.id.messageEditText, "Merci du tuyau");
        device.click(R.id.sendImageView);
        ListView list = (ListView) device.view(R.id.commentsListView);
        shadowOf(list).populateItems();
        assertEquals(2, list.getChildCount());
        assertEquals("Superbe", ((TextView) list.getChildAt(0).findViewById(R.id.contentTextView)).getText().toString());
        assertEquals("voisin", ((TextView) list.getChildAt(0).findViewById(R.id.nameTextView)).getText().toString());
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.supprimerImageView).getVisibility());
        assertEquals("Merci du tuyau", ((TextView) list.getChildAt(1).findViewById(R.id.contentTextView)).getText().toString());

        device.tap(list.getChildAt(0).findViewById(R.id.signalerCommentImageView));
        device.ok();
        assertEquals(1, spot.comments.get(0).reports);
        // The list is looked up again after the report, since the screen may have rebuilt it.
        list = (ListView) device.view(R.id.commentsListView);
        shadowOf(list).populateItems();
        device.tap(list.getChildAt(1).findViewById(R.id.supprimerImageView));
        device.ok();
        // Deleting my comment leaves only other's comment, both in the backend and in the adapter.
        assertEquals(1, spot.comments.size());
        assertEquals(1, ((ListView) device.view(R.id.commentsListView)).getAdapter().getCount());

        device.back();
        // Going back to the detail page shows the comment count refreshed to 1.
        assertEquals("1", ((TextView) device.view(R.id.nbMessageTextView)).getText().toString());
    }

    @Test
    public void theLogbookListsMySpotsAndOpensTheirDetailAndTheirPlaceOnTheMap() {
        spots.add(me, "Mouillage du soir", "Abri du mistral", 3, 3, 5, true, 30, 43.25, 5.35);
        // A spot owned by other is seeded next to mine, so the logbook is shown to list only my
        // spots.
        spots.add(other, "Pas a moi", "", 1, 1, 2, true, 30, 43.26, 5.36);
        launchLoggedIn();

        assertEquals(List.of("Mouillage du soir"), openLogbook());
        openLogbookSpot(0);
        assertTrue(device.screen().contains("Mouillage du soir"));

        device.click(R.id.activerSpotSwitch);
        // The switch turns sharing off on the backend right away, and the map below still lists
        // the spot.
        assertFalse(spots.spots.get(0).partager);
        device.click(R.id.zoomerButton);
        device.wait(Duration.ofSeconds(6));
        // The zoom centres the camera on the spot's latitude after the 6 s wait, which lets the
        // map's fetch run.
        assertEquals(43.25, map().mapboxMap.getCameraPosition().target.getLatitude(), 1e-9);
        assertEquals(List.of("Mouillage du soir"), titles(map().arrayOfSpots));
    }

    @Test
    public void theCommunityScreenShowsItsTutorialOnceTheManagersMessagesNearbyAndOpensTheFormOfEachType() {
        Areas areas = backend.area(Areas.class);
        // Of four manager messages, the third is too far from HERE to reach it and the fourth has
        // an end that has passed, so neither is expected on screen.
        int works = areas.addMessage("Capitainerie de Cassis", "Travaux sur la digue", 43.21, 5.53, 15, "2099-01-01 00:00:00");
        areas.addMessage("Port de La Ciotat", "Carburant disponible", 43.17, 5.6, 25, "2099-01-01 00:00:00");
        areas.addMessage("Port de Nice", "Trop loin", 43.7, 7.27, 25, "2099-01-01 00:00:00");
        areas.addMessage("Capitainerie de Cassis", "Déjà fini", 43.21, 5.53, 15, "2020-01-01 00:00:00");
        launchLoggedIn();
        device.click(R.id.tabCommunauteTextView);
        assertTrue(device.current() instanceof DOCommunauteFragment);
        assertEquals(View.VISIBLE, device.view(R.id.bulleTuto4).getVisibility());
        // Each tap on the tutorial overlay moves to the next bubble. The second tap closes it and
        // saves "ok", which keeps it from showing again.
        device.click(R.id.tutoLayout);
        assertEquals(View.VISIBLE, device.view(R.id.bulleTuto5).getVisibility());
        device.click(R.id.tutoLayout);
        assertEquals(View.GONE, device.view(R.id.tutoLayout).getVisibility());
        assertEquals("ok", Device.preferences().getVariable("tuto_communaute"));
        // The welcome message first, then the managers' messages that reach the position.
        ListView messages = device.view(R.id.messagesListView);
        // The app's own welcome string comes first, ahead of the managers' messages.
        assertEquals(List.of(Device.string(R.string.QUAMEVIK_30), "Capitainerie de Cassis", "Port de La Ciotat"), messageTitles(messages));
        // getView builds a fresh row for position 1, and its delete icon marks that message read
        // in preferences, keyed by its id.
        device.tap(messages.getAdapter().getView(1, null, messages).findViewById(R.id.deleteImageView));
        assertEquals("read", Device.preferences().getVariable("message_manager_" + works));
        assertEquals(List.of(Device.string(R.string.QUAMEVIK_30), "Port de La Ciotat"), messageTitles(messages));

        device.click(R.id.pollutionImageView);
        // The pollution button opens the post form with type 6, where the pollution fields are
        // visible.
        assertEquals(6, ((DOPostCommunauteFragment) device.current()).type);
        assertEquals(View.VISIBLE, device.view(R.id.pollutionLayout).getVisibility());
        device.back();
        device.click(R.id.tabCommunauteTextView);
        // The tutorial stays hidden on return because its preference is already saved.
        assertEquals(View.GONE, device.view(R.id.tutoLayout).getVisibility());
    }

    private static List<String> messageTitles(ListView messages) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < messages.getAdapter().getCount(); i++) {
            // The adapter holds DOMessageManager items, so this reads the titles the list shows.
            titles.add(((DOMessageManager) messages.getAdapter().getItem(i)).getTitle());
        }
        return titles;
    }

    // Rules

    @Test
    public void offlineASpotWaitsWithItsPhotosAndIsSentWhenTheMapOpensOnline() throws Exception {
        launchLoggedIn();
        // The host field is static. Its value is kept so it can be put back before the app comes
        // online again.
        String host = DOWebServicesConstantes.kFluxHostMooring;
        device.online(false);
        // While offline, requests go to a host that cannot answer, so nothing reaches the backend
        // until the host is restored.
        DOWebServicesConstantes.kFluxHostMooring = "https://127.0.0.1:1";

        device.click(R.id.publierActionButton);
        // The floating publish button opens a sheet whose dive button starts the same form as the
        // drawer.
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.plongeeImageView));
        fillForm("Tombant hors ligne");
        addPhoto(false);
        device.click(R.id.validerTextView);
        device.ok();
        assertTrue(device.current() instanceof DOMapBoxFragment);
        assertEquals(1, DOSpotsWaitDAO.getSpotsWait(device.activity()).size());
        int idTmp = DOSpotsWaitDAO.getSpotsWait(device.activity()).get(0).getIdTmp();
        // The queued spot keeps its photo as a copy in external storage, named after its temporary
        // id and the photo number.
        File copy = new File(Environment.getExternalStorageDirectory(), "photo_spot_" + idTmp + "_1.jpg");
        assertTrue(copy.exists());
        assertTrue(spots.spots.isEmpty());

        device.online(true);
        DOWebServicesConstantes.kFluxHostMooring = host;
        // Opening the map tab while online sends the waiting spot. It then gets HERE as its
        // position, since no crosshair was used.
        device.click(R.id.tabCarteTextView);

        assertEquals("Tombant hors ligne", spots.spots.get(0).titre);
        assertEquals(1, spots.spots.get(0).photos.size());
        assertEquals(HERE.getLatitude(), spots.spots.get(0).lat, 1e-9);
        assertTrue(DOSpotsWaitDAO.getSpotsWait(device.activity()).isEmpty());
        // After sending, both the queue entry and the copied photo are gone.
        assertFalse(copy.exists());

        // Turned while the publish sheet shows: the rebuilt sheet has no listener and closes.
        device.click(R.id.publierActionButton);
        // Rotating while the publish sheet is up rebuilds the sheet, and the assertions below
        // expect it closed with the map still showing.
        device.turn();
        assertFalse(device.screen().contains("Dialog:"));
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void offlineASpotWhosePhotoCannotBeCopiedIsNotQueuedAndTheFormSaysSo() throws Exception {
        launchLoggedIn();
        device.online(false);
        device.click(R.id.publierActionButton);
        device.tap(ShadowDialog.getLatestDialog().findViewById(R.id.plongeeImageView));
        fillForm("Tombant hors ligne");
        addPhoto(false);
        // The picked photo is deleted before validating, so the offline copy cannot be made.
        for (File picked : temp.getRoot().listFiles()) {
            picked.delete();
        }
        device.click(R.id.validerTextView);

        // A failed copy leaves the queue empty, and the form stays open with its error area
        // visible.
        assertTrue(DOSpotsWaitDAO.getSpotsWait(device.activity()).isEmpty());
        assertTrue(device.current() instanceof DOPostCommunauteFragment);
        assertEquals(View.VISIBLE, device.view(R.id.errorLinearLayout).getVisibility());
    }

    @Test
    public void theLogbookFiltersBySpotTypeNewestFirst() {
        // The creation dates are set so that the expected order, newest first, differs from the
        // order the spots were added.
        spots.add(me, "Plongee", "", 1, 1, 3, true, 30, 43.1, 5.1).dateCreation = "2026-01-01 10:00:00";
        spots.add(me, "Peche", "", 2, 2, 3, true, 30, 43.2, 5.2).dateCreation = "2026-01-03 10:00:00";
        spots.add(me, "Mouillage", "", 3, 3, 3, true, 30, 43.3, 5.3).dateCreation = "2026-01-02 10:00:00";
        spots.add(me, "Dauphins", "", 5, 11, 3, true, 30, 43.4, 5.4).dateCreation = "2026-01-06 10:00:00";
        spots.add(me, "Orage", "", 7, 23, 3, true, 30, 43.5, 5.5).dateCreation = "2026-01-04 10:00:00";
        spots.add(me, "Epave", "", 4, 4, 3, true, 30, 43.6, 5.6).dateCreation = "2026-01-05 10:00:00";
        launchLoggedIn();

        assertEquals(List.of("Dauphins", "Epave", "Orage", "Peche", "Mouillage", "Plongee"), openLogbook());
        int[] filters = {R.id.plongeeLayout, R.id.pecheLayout, R.id.mouillageLayout, R.id.obsLayout};
        List<List<String>> shown = new ArrayList<>();
        for (int filter : filters) {
            device.click(filter);
            shown.add(logbookTitles());
        }
        // The last filter gathers the three remaining types, and within each filter the
        // newest-first order is kept.
        assertEquals(List.of(List.of("Plongee"), List.of("Peche"), List.of("Mouillage"), List.of("Dauphins", "Epave", "Orage")), shown);
    }

    @Test
    public void onlyTheOwnerChangesRepublishesOrDeletesASpot() {
        Spots.Spot mine = spots.add(me, "Ancien mouillage", "", 3, 3, 4, true, 30, 43.25, 5.35);
        // My spot's end is set in the past so that the republish option is offered on its detail
        // page.
        mine.dateMax = "2000-01-01 00:00:00";
        Spots.Spot theirs = spots.add(other, "Calanque claire", "", 1, 1, 4, true, 7, 43.2101, 5.4302);
        launchLoggedIn();
        // A direct delete call on another user's spot fails, and the spot remains on the backend.
        assertFalse(DOCompteWebServices.deleteSpot(theirs.id, device.activity()).isSuccess());
        assertTrue(spots.spots.contains(theirs));

        openFromMap(new LatLng(theirs.lat, theirs.longi));
        assertEquals(View.GONE, device.view(R.id.deleteTextView).getVisibility());
        assertEquals(View.INVISIBLE, device.view(R.id.activerSpotSwitch).getVisibility());
        assertEquals(View.VISIBLE, device.view(R.id.signalerButton).getVisibility());

        device.click(R.id.tabCarteTextView);
        openLogbook();
        openLogbookSpot(0);
        assertEquals(View.GONE, device.view(R.id.signalerButton).getVisibility());
        device.click(R.id.republierLayout);
        // Republish entry 2 is chosen. The local copy's end must then match the backend's, and the
        // republish option hides.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        device.settle();
        assertTrue(mine.dateMax.compareTo(DOSpotsDAO.getSpotsForId(device.activity(), mine.id).getDatemax()) == 0);
        assertEquals(View.GONE, device.view(R.id.republierLayout).getVisibility());

        device.click(R.id.deleteTextView);
        device.ok();
        assertFalse(spots.spots.contains(mine));
        // After deletion the spot is gone from both the backend and the local DAO, and the app
        // returns to the logbook.
        assertEquals(null, DOSpotsDAO.getSpotsForId(device.activity(), mine.id));
        assertTrue(device.current() instanceof DOMonLivreDeBordFragment);
    }
}
