/*
 * Robolectric tests that drive the app's mooring screens against a backend started afresh for each
 * test, then check both what the screens show and the orders the backend records. setUp registers
 * two boat sizes, one buoy and a logged-in user. Each test adds slots (products) and orders
 * through the backend or through the app's own web service, taps through the fragments with
 * Device, and reads back order status, preferences and buoy state. The private helpers turn finger
 * actions into calls: tapMap projects a buoy's coordinates to map pixels, slot indexes the bottom
 * sheet's day grid, and row and openRow build and click list rows. browse and follow fetch the
 * payment page over HTTPS with the WebView's headers and hand its redirect target to the
 * WebViewClient.
 */
package fr.quamevik.app;

import android.app.Dialog;
import android.graphics.PointF;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.mapbox.mapboxsdk.geometry.LatLng;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.bottomsheets.DOMooringBoueeBottomSheet;
import fr.quamevik.app.bottomsheets.DOMooringMapBoueeBottomSheet;
import fr.quamevik.app.fluxmodels.DOResultFlux;
import fr.quamevik.app.fragments.DOAbonnementFragment;
import fr.quamevik.app.fragments.DOMooringAccueilFragment;
import fr.quamevik.app.fragments.DOMooringCarteFragment;
import fr.quamevik.app.fragments.DOMooringDetailReservationFragment;
import fr.quamevik.app.fragments.DOMooringMesReservationsFragment;
import fr.quamevik.app.fragments.DOMooringRecapReservationFragment;
import fr.quamevik.app.fragments.DOMooringReserverFragment;
import fr.quamevik.app.fragments.DOMooringWebViewFragment;
import fr.quamevik.app.models.DOSizeMooring;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.Mooring;
import fr.quamevik.launcher.Device;

import static fr.quamevik.launcher.Device.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mooring reservation, my reservations, subscription and company code. */
@RunWith(RobolectricTestRunner.class)
public class MooringJobsTest {

    private Backend backend;
    private Mooring mooring;
    private Mooring.Buoy buoy;
    /**
     * Id of the first boat size returned by addSize; product and the hand-built map fragment in
     * takenSlotsCannotBeChosenNorOrdered both use it.
     */
    private int small;
    /**
     * Created with each test instance, so no test reuses another's Device.
     */
    private final Device device = new Device();
    /**
     * Read to check the is_premium and open_<order id> keys after the app has written them.
     */
    private final DOAppPreferences preferences = Device.preferences();

    @Before
    public void setUp() throws Exception {
        // Runs first in setUp, because the mooring area, the buoy and the user below are all
        // registered on this backend.
        backend = Device.startBackend(null);
        mooring = backend.area(Mooring.class);
        // Only this size's id is kept; the second size is registered but never referenced by id.
        small = mooring.addSize("Moins de 10 m");
        mooring.addSize("10 à 15 m");
        // Both service flags are switched on for the buoy; reserveABuoyFromTheMap ticks only waste
        // collection, and its order ends with wasteCollection true and mooringAssistance false.
        buoy = mooring.addBuoy("Vannes", "Bouée du Roc'h", 47.64, -2.76);
        buoy.subtitle = "Golfe du Morbihan";
        buoy.wasteCollection = true;
        buoy.mooringAssistance = true;
        // Anne is the logged-in user for every test unless a test logs in someone else.
        Device.loggedIn(backend, backend.addUser("anne", "secret1", "anne@example.org"));
    }

    @After
    public void tearDown() {
        // Hands the backend to Device after each test.
        Device.tearDown(backend);
    }

    // From the buoy on the map to the recap and the payment page; the order stays unpaid.
    @Test
    public void reserveABuoyFromTheMap() throws Exception {
        // Three back-to-back 20 € slots one day ahead: 8–12, 12–16 and 16–20; only the first two
        // are chosen below.
        int first = product(1, 8, 12), second = product(1, 12, 16);
        product(1, 16, 20);
        device.launch();
        // The position is 0.0005° of longitude east of the buoy, about 37 m at this latitude;
        // tapMap then asserts that the buoy is within the map view.
        device.feedPosition(buoy.lat, buoy.lon + 0.0005, 0, 0);
        device.wait(Duration.ofSeconds(3));
        tapMap(buoy);
        DOMooringMapBoueeBottomSheet mapSheet = device.sheet(DOMooringMapBoueeBottomSheet.class);
        assertEquals(buoy.title, ((TextView) mapSheet.getDialog().findViewById(R.id.nomBoueTextView)).getText().toString());

        // Turned while the sheet shows: the rebuilt sheet has no buoy and closes; a tap opens it again.
        device.turn();
        // After rotation no dialog appears in the screen dump, so the map is tapped again to bring
        // the sheet back.
        assertFalse(device.screen().contains("Dialog:"));
        device.wait(Duration.ofSeconds(3));
        tapMap(buoy);
        mapSheet = device.sheet(DOMooringMapBoueeBottomSheet.class);

        // This link leads to the reservation home with the buoy's city, Vannes, already filled in.
        device.tap(mapSheet.getDialog().findViewById(R.id.retourResaTextView));

        assertTrue(device.current() instanceof DOMooringAccueilFragment);
        assertEquals("Vannes", device.text(R.id.villeTextView));
        device.click(R.id.longueurLayout);
        // Picks the first entry of the length list, then confirms it with OK.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        device.ok();
        device.click(R.id.validerTextView);

        assertTrue(device.current() instanceof DOMooringCarteFragment);
        // The products sit on day(1, …), so the next-date control is tapped before the buoy's grid
        // is opened.
        device.click(R.id.nextDateLayout);
        tapMap(buoy);
        Dialog grid = device.sheet(DOMooringBoueeBottomSheet.class).getDialog();
        // Column 1 is the selected day, and indices 0 and 1 are the 8–12 and 12–16 slots.
        slot(grid, 1, 0).performClick();
        slot(grid, 1, 1).performClick();
        // Two 20 € slots are shown as 36.00 € HT rather than 40.00;
        // takenSlotsCannotBeChosenNorOrdered shows the same rule with another pair.
        assertEquals(String.format("%.2f", 20 + 16.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());
        device.tap(grid.findViewById(R.id.reserverTextView));

        assertTrue(device.current() instanceof DOMooringReserverFragment);
        fill();
        ((CheckBox) device.view(R.id.collecteDechetsCheckbox)).setChecked(true);
        device.click(R.id.validerTextView);
        // Dismisses the dialog that validating the form brings up.
        device.ok();

        assertTrue(device.current() instanceof DOMooringRecapReservationFragment);
        // 43.20 € TTC equals the 36.00 € HT above times 1.2.
        assertEquals(string(R.string.TOTAL) + " : " + String.format("%.2f", 43.2) + "€ TTC", device.text(R.id.priceTotalTextView));
        device.click(R.id.validerTextView);
        assertTrue(device.current() instanceof DOMooringWebViewFragment);
        // The payment URL carries the same total in cents: 43.20 becomes 4320.
        assertTrue(shadowOf((WebView) device.view(R.id.paiementWebView)).getLastLoadedUrl().endsWith("&amount=4320"));
        browse();

        // markPaid is never called here, so after the page has been followed the order stays
        // awaiting payment.
        assertTrue(device.current() instanceof DOMooringRecapReservationFragment);
        Mooring.Order order = mooring.orders.get(0);
        // The order lists exactly the two tapped products, in time order; the third slot is left
        // out.
        assertEquals(Arrays.asList(first, second), order.products);
        assertTrue(order.wasteCollection);
        assertFalse(order.mooringAssistance);
        assertEquals(Mooring.AWAITING_PAYMENT, order.status());
    }

    // The drawer's mooring entry, my reservations, the unpaid one's detail and its payment page.
    @Test
    public void myReservationsShowTheUnpaidOneAndItsPaymentLeavesItUnpaid() throws Exception {
        // The order is made before launch through the web service and is never paid.
        int id = order(product(1, 8, 12));
        device.launch();
        device.click(R.id.menuMooringTextView);
        device.click(R.id.reservationsTextView);

        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        // row builds the view from the adapter, so it can be read even before the list is laid
        // out.
        View row = row(0);
        assertEquals(buoy.title, ((TextView) row.findViewById(R.id.nomResaTextView)).getText().toString());
        // Status 0 is the label shown for the unpaid order.
        assertEquals(string(R.string.reservation_status_0), ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        openRow(0);

        assertTrue(device.current() instanceof DOMooringDetailReservationFragment);
        // An unpaid reservation offers payment and hides cancelling.
        assertEquals(View.VISIBLE, device.view(R.id.paiementLayout).getVisibility());
        assertEquals(View.GONE, device.view(R.id.annulerTextView).getVisibility());
        device.click(R.id.validerTextView);
        assertTrue(device.current() instanceof DOMooringWebViewFragment);
        browse();

        assertTrue(device.current() instanceof DOMooringDetailReservationFragment);
        assertEquals(Mooring.AWAITING_PAYMENT, mooring.orders.get(0).status());
        // Following the payment page neither pays the order nor replaces it: the same id stays
        // awaiting payment.
        assertEquals(id, mooring.orders.get(0).id);
    }

    // While loading: the "finished" tab tapped before the reply comes shows its reservations then.
    @Test
    public void aTabTappedBeforeMyReservationsLoadShowsItsReservationsOnceTheyCome() throws Exception {
        order(product(1, 8, 12));
        // This second order is paid and then cancelled through the web service, so it is the only
        // one that should be listed under finished.
        int cancelled = order(product(2, 8, 12));
        mooring.markPaid(cancelled);
        assertTrue(DOCompteWebServices.cancelOrder(RuntimeEnvironment.getApplication(), cancelled).isSuccess());
        device.launch();
        device.click(R.id.menuMooringTextView);
        // A raw performClick plus the pending fragment transactions attach the list without
        // settling, so the finished tab is tapped before the reservations reply has been handled;
        // settle then lets the reply arrive.
        device.view(R.id.reservationsTextView).performClick();
        device.activity().getSupportFragmentManager().executePendingTransactions();
        device.view(R.id.termineesTextView).performClick();
        device.settle();

        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        // One row: the cancelled order. The unpaid first order is not among the finished ones.
        assertEquals(1, ((ListView) device.view(R.id.reservationsListView)).getAdapter().getCount());
        assertEquals(string(R.string.reservation_status_3), ((TextView) row(0).findViewById(R.id.messageTextView)).getText().toString());
    }

    // The Plus tab's premium entry, both subscriptions and a company code: all refused.
    @Test
    public void subscribingIsRefusedAndTheAppStaysNonPremium() {
        device.launch();
        device.click(R.id.tabPlusTextView);
        device.click(R.id.premiumLayout);

        assertTrue(device.current() instanceof DOAbonnementFragment);
        device.click(R.id.abonnementAnneeTextView);
        // Both the yearly and the monthly plan end with the purchase-failed message, each
        // dismissed with OK.
        assertEquals(string(R.string.Achat_non_abouti), Device.message());
        device.ok();
        device.click(R.id.abonnementMoisTextView);
        assertEquals(string(R.string.Achat_non_abouti), Device.message());
        device.ok();
        device.click(R.id.codePremiumTextView);
        // The company code is typed into the prompt and refused with the E007 company error shown
        // inline.
        device.answer("ENTREPRISE-2024");
        assertEquals(string(R.string.E007_company), device.text(R.id.errorTextView));

        // None of the three attempts sets is_premium or the activity's ISABO flag, and the
        // purchases entry stays visible.
        assertNull(preferences.getVariable("is_premium"));
        assertFalse(DOMainActivity.ISABO);
        assertEquals(View.VISIBLE, device.view(R.id.mesAchatsLayout).getVisibility());
    }

    // Slot rules of the grid and the server: a run of free slots, one price rule, taken slots refused.
    @Test
    public void takenSlotsCannotBeChosenNorOrdered() throws Exception {
        // The slots are created out of time order; the grid is still expected to show them by
        // time: 0 is 8–12, 1 is the taken 12–16, 2 is 16–20 and 3 is 20–23.
        int taken = product(1, 12, 16);
        int before = product(1, 8, 12);
        int after = product(1, 16, 20);
        product(1, 20, 23);
        Mooring.Buoy other = mooring.addBuoy("Vannes", "Bouée de Boëdic", 47.641, -2.761);
        // Same hours as before but on a second buoy, to test an order that mixes buoys.
        int elsewhere = mooring.addProduct(other, small, day(1, 8).getTime(), day(1, 12).getTime(), 20);
        // The 12–16 slot is ordered by Anne before Yann logs in and opens the grid.
        order(taken);

        Device.loggedIn(backend, backend.addUser("yann", "secret2", "yann@example.org"));
        device.launch();
        // The map fragment is built by hand with the date, city and size the home screen would
        // set, which skips the home screen.
        DOMooringCarteFragment carte = new DOMooringCarteFragment();
        carte.selectDate = day(1, 0).getTime();
        carte.currentCity = "Vannes";
        carte.currentSizeMooring = new DOSizeMooring();
        carte.currentSizeMooring.setIdSize(small);
        device.activity().setFragment(carte, false);
        device.settle();
        tapMap(buoy);
        Dialog grid = device.sheet(DOMooringBoueeBottomSheet.class).getDialog();

        // Tapping the taken slot selects nothing and shows the occupied message.
        slot(grid, 1, 1).performClick();
        assertEquals(string(R.string.mooring_occupe), Device.message());
        device.ok();
        slot(grid, 1, 0).performClick();
        // 8–12 followed by 16–20 would span the taken slot, so the second tap is refused with the
        // slot-selection message.
        slot(grid, 1, 2).performClick();
        assertEquals(string(R.string.selection_creneau), Device.message());
        device.ok();
        // The 8–12 selection survived the refused tap; tapping it again clears it, and the price
        // drops to 0.00.
        slot(grid, 1, 0).performClick();
        assertEquals(String.format("%.2f", 0.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());
        slot(grid, 1, 2).performClick();
        slot(grid, 1, 3).performClick();
        assertEquals(String.format("%.2f", 20 + 16.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());
        // Tapping 16–20 again leaves only 20–23 selected, priced at one slot's 20.00.
        slot(grid, 1, 2).performClick();
        assertEquals(String.format("%.2f", 20.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());

        // The server applies the same rules as the grid: a taken slot, two buoys, or a gap across
        // a taken slot are refused; a single free slot is accepted.
        assertFalse(makeOrder(taken).isSuccess());
        assertFalse(makeOrder(before, elsewhere).isSuccess());
        assertTrue(makeOrder(before).isSuccess());
        assertFalse(makeOrder(before, after).isSuccess());
        // Two orders: Anne's taken slot and the accepted 8–12 one.
        assertEquals(2, mooring.orders.size());
    }

    // Cancelling: not for an unpaid reservation; a paid one not begun is cancelled and its slot freed.
    @Test
    public void aPaidReservationNotBegunIsCancelledFromItsDetail() throws Exception {
        // The slot starts 30 hours ahead and lasts 4 hours, so it is paid but not yet begun.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, 30);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 34);
        int slot = mooring.addProduct(buoy, small, start.getTime(), end.getTime(), 20);
        int id = order(slot);
        mooring.markPaid(id);
        device.launch();
        device.activity().setFragment(new DOMooringMesReservationsFragment(), false);
        device.settle();
        // Status 1 is the label shown for a paid reservation.
        assertEquals(string(R.string.reservation_status_1), ((TextView) row(0).findViewById(R.id.messageTextView)).getText().toString());
        openRow(0);

        assertEquals(string(R.string.Cliquez_pour_ouvrir), device.text(R.id.cliquerTextView));
        // The countdown is read after a short wait; 30 hours ahead reads as "1" day and more.
        device.wait(Duration.ofMillis(300));
        assertTrue(device.text(R.id.messageOuvertureTextView).startsWith(string(R.string.Ouverture_possible_dans) + " 1 " + string(R.string.jour)));
        device.click(R.id.annulerTextView);
        assertEquals(string(R.string.Etes_vous_certain_de_vouloir_annuler_votre_reservation), Device.message());
        device.ok();
        // The first OK confirms the cancellation question; the second dismisses the dialog that
        // follows.
        device.ok();

        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        assertEquals(Mooring.CANCELLED, mooring.orders.get(0).status());
        // The cancelled slot can be ordered again, so cancelling freed it.
        assertTrue(makeOrder(slot).isSuccess());
        // A second cancellation of the same order is refused.
        assertFalse(DOCompteWebServices.cancelOrder(RuntimeEnvironment.getApplication(), id).isSuccess());
    }

    // The buoy's lock: opened and closed during a paid reservation, never for an unpaid one.
    @Test
    public void theBuoyOpensAndClosesOnlyDuringAPaidReservation() throws Exception {
        // The slot began an hour ago and ends in three hours, so it is under way.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 3);
        int now = mooring.addProduct(buoy, small, start.getTime(), end.getTime(), 20);
        int id = order(now);
        // The lock cannot be worked while the order is unpaid; it is paid only after this check.
        assertFalse(DOCompteWebServices.operateBuoy(RuntimeEnvironment.getApplication(), id, 1).isSuccess());
        mooring.markPaid(id);
        device.launch();
        device.activity().setFragment(new DOMooringMesReservationsFragment(), false);
        device.settle();
        openRow(0);

        assertEquals(string(R.string.Cliquez_pour_ouvrir), device.text(R.id.cliquerTextView));
        device.click(R.id.cadenasImageView);
        assertEquals("La bouée est ouverte.", Device.message());
        device.ok();
        assertTrue(buoy.open);
        // Opening stores "OK" under open_<id>, and the detail then offers closing.
        assertEquals("OK", preferences.getVariable("open_" + id));

        // The detail is opened again to read the label written after opening.
        openRow(0);
        assertEquals(string(R.string.Cliquez_pour_fermer), device.text(R.id.cliquerTextView));
        device.click(R.id.cadenasImageView);
        // Closing first asks for confirmation, then reports the buoy as closed and removes the
        // preference.
        assertEquals(string(R.string.message_fermeture_bouee), Device.message());
        device.ok();
        assertEquals("La bouée est fermée.", Device.message());
        device.ok();
        assertFalse(buoy.open);
        assertNull(preferences.getVariable("open_" + id));
    }

    // A payment counts only when the provider took it: then the page returns to the success address.
    @Test
    public void onlyAPaymentTheProviderTookIsReported() throws Exception {
        // The order is paid in the backend after the payment screen opens, so the page fetched by
        // browse reports a payment taken.
        payAnOrderFromMyReservations();
        browse();

        assertEquals("Votre paiement est enregistré, votre réservation est confirmée.", Device.message());
        device.ok();
        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        assertEquals(Mooring.PAID, mooring.orders.get(0).status());
    }

    // The back button while the paid order is reported: the message still shows, and OK leaves
    // the user where they went.
    @Test
    public void backWhileThePaymentIsReportedStaysWhereTheUserWent() throws Exception {
        payAnOrderFromMyReservations();
        // follow stops before settling, so back is pressed while the paid order is still being
        // reported.
        follow();
        device.back();

        assertEquals("Votre paiement est enregistré, votre réservation est confirmée.", Device.message());
        device.ok();
        // OK leaves the user on the detail they went back to, not on my reservations.
        assertTrue(device.current() instanceof DOMooringDetailReservationFragment);
        assertEquals(Mooring.PAID, mooring.orders.get(0).status());
    }

    // Helpers: what the user's finger does on these screens.

    /** An order of mine paid from its detail in my reservations, the provider taking the payment. */
    private void payAnOrderFromMyReservations() throws Exception {
        int id = order(product(1, 8, 12));
        device.launch();
        device.activity().setFragment(new DOMooringMesReservationsFragment(), false);
        device.settle();
        openRow(0);
        device.click(R.id.validerTextView);
        // Marked paid after the payment screen has opened and before its page is fetched.
        mooring.markPaid(id);
    }

    /** today + days at the hour, minutes and seconds cleared. */
    private static Calendar day(int days, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DATE, days);
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /** A slot of the buoy for small boats, at 20 € before tax. */
    private int product(int days, int fromHour, int toHour) {
        // Both ends use the same day offset, so a slot never crosses midnight; toHour must exceed
        // fromHour.
        return mooring.addProduct(buoy, small, day(days, fromHour).getTime(), day(days, toHour).getTime(), 20);
    }

    /**
     * Returns the web service result without asserting, so tests can check refused orders.
     */
    private DOResultFlux makeOrder(int... products) {
        ArrayList<String> ids = new ArrayList<>();
        for (int product : products) ids.add(String.valueOf(product));
        // Product ids are sent as strings, with a fixed customer and boat on every call.
        return DOCompteWebServices.makerOrder(RuntimeEnvironment.getApplication(), "Anne", "Le Goff", "anne@example.org", "+33612345678",
                "1 quai Nord", "56000", "Vannes", "France", "Albatros", ids, false, false);
    }

    /** An order made through the app's own web service, as DOMooringReserverFragment sends it. */
    private int order(int... products) throws Exception {
        // Asserts success, then reads the new order's id from the reply's order object.
        DOResultFlux result = makeOrder(products);
        assertTrue(result.isSuccess());
        return result.getResultDict().getJSONObject("order").getInt("id");
    }

    /**
     * Fills every field of the reservation form and accepts the terms; the service checkboxes are
     * left to the caller.
     */
    private void fill() {
        device.type(R.id.nomBateauEditText, "Albatros");
        device.type(R.id.prenomEditText, "Anne");
        device.type(R.id.nomEditText, "Le Goff");
        device.type(R.id.telEditText, "0612345678");
        device.type(R.id.adresseEditText, "1 quai Nord");
        device.type(R.id.codePostalEditText, "56000");
        device.type(R.id.villeEditText, "Vannes");
        device.type(R.id.paysEditText, "France");
        ((CheckBox) device.view(R.id.cgvAccepteCheckbox)).setChecked(true);
    }

    /** The index-th slot of a column of the grid (0 the day before, 1 the day, 2 the day after). */
    private static View slot(Dialog grid, int column, int index) {
        // Child 0 of each day column is not a slot, so slot index n is child n + 1; index 0 here
        // is child 1.
        ViewGroup day = (ViewGroup) ((ViewGroup) grid.findViewById(R.id.dateCenterLayout)).getChildAt(column);
        return day.getChildAt(1 + index);
    }

    private View row(int position) {
        ListView list = (ListView) device.view(R.id.reservationsListView);
        // Passing null as the recycled view makes the adapter build a fresh row.
        return list.getAdapter().getView(position, null, list);
    }

    private void openRow(int position) {
        ListView list = (ListView) device.view(R.id.reservationsListView);
        // Clicks through the list's item listener with the row's adapter id, then settles the
        // screen that opens.
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        device.settle();
    }

    /** A tap on the current screen's map where the buoy stands. */
    private void tapMap(Mooring.Buoy target) {
        // The buoy's coordinates are converted to pixels with the current map projection.
        PointF point = device.map().getProjection().toScreenLocation(new LatLng(target.lat, target.lon));
        View mapView = device.view(R.id.mapView);
        // Fails the test rather than tapping outside the map when the buoy is off screen.
        assertTrue("the buoy is on screen", point.x >= 0 && point.x < mapView.getWidth() && point.y >= 0 && point.y < mapView.getHeight());
        device.tapMap(point);
    }

    /**
     * What the WebView does with the payment page: loads it with the app's headers and follows
     * where the page sends the browser.
     */
    private void browse() throws Exception {
        follow();
        device.settle();
    }

    /** What browse does, up to the address the page sends the browser to, before the app runs on. */
    private void follow() throws Exception {
        WebView webView = (WebView) device.view(R.id.paiementWebView);
        ShadowWebView shadow = shadowOf(webView);
        // Opens a real HTTPS connection to the address the WebView last loaded, sending the same
        // extra headers the app passed with it.
        HttpsURLConnection connection = (HttpsURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : shadow.getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Takes the text after "url=" up to the next double quote; for url=abc" the target is abc.
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(page);
        // On failure the whole page is printed as the assertion message.
        assertTrue(page, refresh.find());
        // The target goes first to shouldOverrideUrlLoading, as a WebView would; onPageFinished
        // runs only when the client did not take the address over.
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(webView, refresh.group(1))) {
            shadow.getWebViewClient().onPageFinished(webView, refresh.group(1));
        }
    }
}
