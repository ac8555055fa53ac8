package fr.quamevik.app;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.mapbox.mapboxsdk.maps.MapboxMap;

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
import fr.quamevik.app.fragments.DOInscriptionEtape4Fragment;
import fr.quamevik.app.fragments.DOMooringAccueilFragment;
import fr.quamevik.app.fragments.DOMooringCarteFragment;
import fr.quamevik.app.fragments.DOMooringDetailReservationFragment;
import fr.quamevik.app.fragments.DOMooringMesReservationsFragment;
import fr.quamevik.app.fragments.DOMooringRecapReservationFragment;
import fr.quamevik.app.fragments.DOMooringReserverFragment;
import fr.quamevik.app.fragments.DOMooringWebViewFragment;
import fr.quamevik.app.fragments.DOPlusMenuFragment;
import fr.quamevik.app.models.DOSizeMooring;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.Mooring;
import fr.quamevik.launcher.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Mooring reservation (J31), my reservations (J32), subscription and company code (J33). */
@RunWith(RobolectricTestRunner.class)
public class MooringJobsTest {

    private Backend backend;
    private Mooring mooring;
    private Mooring.Buoy buoy;
    private int small;
    private final Device device = new Device();
    private final DOAppPreferences preferences = new DOAppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        backend = Device.startBackend(null);
        mooring = backend.area(Mooring.class);
        small = mooring.addSize("Moins de 10 m");
        mooring.addSize("10 à 15 m");
        buoy = mooring.addBuoy("Vannes", "Bouée du Roc'h", 47.64, -2.76);
        buoy.subtitle = "Golfe du Morbihan";
        buoy.wasteCollection = true;
        buoy.mooringAssistance = true;
        preferences.saveVariable("access_token", backend.issueToken(backend.addUser("anne", "secret1", "anne@example.org")));
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    // J31: from the buoy on the map to the recap and the payment page; the order stays unpaid.
    @Test
    public void reserveABuoyFromTheMap() throws Exception {
        int first = product(1, 8, 12), second = product(1, 12, 16);
        product(1, 16, 20);
        device.launch();
        device.feedPosition(buoy.lat, buoy.lon + 0.0005, 0, 0);
        device.wait(Duration.ofSeconds(3));
        tapMap(buoy);
        DOMooringMapBoueeBottomSheet mapSheet = sheet(DOMooringMapBoueeBottomSheet.class);
        assertEquals(buoy.title, ((TextView) mapSheet.getDialog().findViewById(R.id.nomBoueTextView)).getText().toString());
        mapSheet.getDialog().findViewById(R.id.retourResaTextView).performClick();
        device.settle();

        assertTrue(device.current() instanceof DOMooringAccueilFragment);
        assertEquals("Vannes", text(R.id.villeTextView));
        click(R.id.longueurLayout);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        ok();
        click(R.id.validerTextView);

        assertTrue(device.current() instanceof DOMooringCarteFragment);
        click(R.id.nextDateLayout);
        tapMap(buoy);
        Dialog grid = sheet(DOMooringBoueeBottomSheet.class).getDialog();
        slot(grid, 1, 0).performClick();
        slot(grid, 1, 1).performClick();
        assertEquals(String.format("%.2f", 20 + 16.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());
        grid.findViewById(R.id.reserverTextView).performClick();
        device.settle();

        assertTrue(device.current() instanceof DOMooringReserverFragment);
        fill();
        ((CheckBox) view(R.id.collecteDechetsCheckbox)).setChecked(true);
        click(R.id.validerTextView);
        ok();

        assertTrue(device.current() instanceof DOMooringRecapReservationFragment);
        assertEquals(getString(R.string.TOTAL) + " : " + String.format("%.2f", 43.2) + "€ TTC", text(R.id.priceTotalTextView));
        click(R.id.validerTextView);
        assertTrue(device.current() instanceof DOMooringWebViewFragment);
        assertTrue(shadowOf((WebView) view(R.id.paiementWebView)).getLastLoadedUrl().endsWith("&amount=4320"));
        browse();

        assertTrue(device.current() instanceof DOMooringRecapReservationFragment);
        Mooring.Order order = mooring.orders.get(0);
        assertEquals(Arrays.asList(first, second), order.products);
        assertTrue(order.wasteCollection);
        assertFalse(order.mooringAssistance);
        assertEquals(Mooring.AWAITING_PAYMENT, order.status());
    }

    // J32: the drawer's mooring entry, my reservations, the unpaid one's detail and its payment page.
    @Test
    public void myReservationsShowTheUnpaidOneAndItsPaymentLeavesItUnpaid() throws Exception {
        int id = order(product(1, 8, 12));
        device.launch();
        device.click(R.id.menuMooringTextView);
        click(R.id.reservationsTextView);

        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        View row = row(0);
        assertEquals(buoy.title, ((TextView) row.findViewById(R.id.nomResaTextView)).getText().toString());
        assertEquals(getString(R.string.reservation_status_0), ((TextView) row.findViewById(R.id.messageTextView)).getText().toString());
        openRow(0);

        assertTrue(device.current() instanceof DOMooringDetailReservationFragment);
        assertEquals(View.VISIBLE, view(R.id.paiementLayout).getVisibility());
        assertEquals(View.GONE, view(R.id.annulerTextView).getVisibility());
        click(R.id.validerTextView);
        assertTrue(device.current() instanceof DOMooringWebViewFragment);
        browse();

        assertTrue(device.current() instanceof DOMooringDetailReservationFragment);
        assertEquals(Mooring.AWAITING_PAYMENT, mooring.orders.get(0).status());
        assertEquals(id, mooring.orders.get(0).id);
    }

    // J33: the Plus tab's premium entry, both subscriptions and a company code: all refused.
    @Test
    public void subscribingIsRefusedAndTheAppStaysNonPremium() {
        device.launch();
        device.click(R.id.tabPlusTextView);
        click(R.id.premiumLayout);

        assertTrue(device.current() instanceof DOAbonnementFragment);
        click(R.id.abonnementAnneeTextView);
        assertEquals(getString(R.string.Achat_non_abouti), message());
        ok();
        click(R.id.abonnementMoisTextView);
        assertEquals(getString(R.string.Achat_non_abouti), message());
        ok();
        enterCompanyCode("ENTREPRISE-2024");
        assertEquals(getString(R.string.E007_company), text(R.id.errorTextView));

        assertNull(preferences.getVariable("is_premium"));
        assertFalse(DOMainActivity.ISABO);
        assertEquals(View.VISIBLE, device.view(R.id.mesAchatsLayout).getVisibility());
    }

    // Slot rules of the grid and the server: a run of free slots, one price rule, taken slots refused.
    @Test
    public void takenSlotsCannotBeChosenNorOrdered() throws Exception {
        int taken = product(1, 12, 16);
        int before = product(1, 8, 12);
        int after = product(1, 16, 20);
        product(1, 20, 23);
        Mooring.Buoy other = mooring.addBuoy("Vannes", "Bouée de Boëdic", 47.641, -2.761);
        int elsewhere = mooring.addProduct(other, small, day(1, 8).getTime(), day(1, 12).getTime(), 20);
        order(taken);

        preferences.saveVariable("access_token", backend.issueToken(backend.addUser("yann", "secret2", "yann@example.org")));
        device.launch();
        DOMooringCarteFragment carte = new DOMooringCarteFragment();
        carte.selectDate = day(1, 0).getTime();
        carte.currentCity = "Vannes";
        carte.currentSizeMooring = new DOSizeMooring();
        carte.currentSizeMooring.setIdSize(small);
        device.activity().setFragment(carte, false);
        device.settle();
        tapMap(buoy);
        Dialog grid = sheet(DOMooringBoueeBottomSheet.class).getDialog();

        slot(grid, 1, 1).performClick();
        assertEquals(getString(R.string.mooring_occupe), message());
        ok();
        slot(grid, 1, 0).performClick();
        slot(grid, 1, 2).performClick();
        assertEquals(getString(R.string.selection_creneau), message());
        ok();
        slot(grid, 1, 0).performClick();
        assertEquals(String.format("%.2f", 0.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());
        slot(grid, 1, 2).performClick();
        slot(grid, 1, 3).performClick();
        assertEquals(String.format("%.2f", 20 + 16.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());
        slot(grid, 1, 2).performClick();
        assertEquals(String.format("%.2f", 20.0) + "€ HT", ((TextView) grid.findViewById(R.id.tarifValueTextView)).getText().toString());

        assertFalse(makeOrder(taken).isSuccess());
        assertFalse(makeOrder(before, elsewhere).isSuccess());
        assertTrue(makeOrder(before).isSuccess());
        assertFalse(makeOrder(before, after).isSuccess());
        assertEquals(2, mooring.orders.size());
    }

    // Cancelling: not for an unpaid reservation; a paid one not begun is cancelled and its slot freed.
    @Test
    public void aPaidReservationNotBegunIsCancelledFromItsDetail() throws Exception {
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
        assertEquals(getString(R.string.reservation_status_1), ((TextView) row(0).findViewById(R.id.messageTextView)).getText().toString());
        openRow(0);

        assertEquals(getString(R.string.Cliquez_pour_ouvrir), text(R.id.cliquerTextView));
        device.wait(Duration.ofMillis(300));
        assertTrue(text(R.id.messageOuvertureTextView).startsWith(getString(R.string.Ouverture_possible_dans) + " 1 " + getString(R.string.jour)));
        click(R.id.annulerTextView);
        assertEquals(getString(R.string.Etes_vous_certain_de_vouloir_annuler_votre_reservation), message());
        ok();
        ok();

        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        assertEquals(Mooring.CANCELLED, mooring.orders.get(0).status());
        assertTrue(makeOrder(slot).isSuccess());
        assertFalse(DOCompteWebServices.cancelOrder(RuntimeEnvironment.getApplication(), id).isSuccess());
    }

    // The buoy's lock: opened and closed during a paid reservation, never for an unpaid one.
    @Test
    public void theBuoyOpensAndClosesOnlyDuringAPaidReservation() throws Exception {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.HOUR_OF_DAY, -1);
        Calendar end = Calendar.getInstance();
        end.add(Calendar.HOUR_OF_DAY, 3);
        int now = mooring.addProduct(buoy, small, start.getTime(), end.getTime(), 20);
        int id = order(now);
        assertFalse(DOCompteWebServices.operateBuoy(RuntimeEnvironment.getApplication(), id, 1).isSuccess());
        mooring.markPaid(id);
        device.launch();
        device.activity().setFragment(new DOMooringMesReservationsFragment(), false);
        device.settle();
        openRow(0);

        assertEquals(getString(R.string.Cliquez_pour_ouvrir), text(R.id.cliquerTextView));
        click(R.id.cadenasImageView);
        assertEquals("La bouée est ouverte.", message());
        ok();
        assertTrue(buoy.open);
        assertEquals("OK", preferences.getVariable("open_" + id));

        openRow(0);
        assertEquals(getString(R.string.Cliquez_pour_fermer), text(R.id.cliquerTextView));
        click(R.id.cadenasImageView);
        assertEquals(getString(R.string.message_fermeture_bouee), message());
        ok();
        assertEquals("La bouée est fermée.", message());
        ok();
        assertFalse(buoy.open);
        assertNull(preferences.getVariable("open_" + id));
    }

    // A payment counts only when the provider took it: then the page returns to the success address.
    @Test
    public void onlyAPaymentTheProviderTookIsReported() throws Exception {
        int id = order(product(1, 8, 12));
        assertFalse(DOCompteWebServices.payOrder(RuntimeEnvironment.getApplication(), id).isSuccess());
        device.launch();
        device.activity().setFragment(new DOMooringMesReservationsFragment(), false);
        device.settle();
        openRow(0);
        click(R.id.validerTextView);
        mooring.markPaid(id);
        browse();

        assertEquals("Votre paiement est enregistré, votre réservation est confirmée.", message());
        ok();
        assertTrue(device.current() instanceof DOMooringMesReservationsFragment);
        assertEquals(Mooring.PAID, mooring.orders.get(0).status());
        assertFalse(DOCompteWebServices.initiatePayment(RuntimeEnvironment.getApplication(), id).isSuccess());
    }

    // Sign-up's 4th step: a refused purchase and a refused code are told; the premium gates stay closed.
    @Test
    public void theSignUpOfferIsRefusedAndPremiumGatesStayClosed() {
        device.launch();
        device.activity().setFragment(new DOInscriptionEtape4Fragment(), false);
        device.settle();
        click(R.id.abonnementMoisTextView);
        assertEquals(getString(R.string.Achat_non_abouti), text(R.id.errorTextView));
        enterCompanyCode("CODE");
        assertEquals(getString(R.string.E007_company), text(R.id.errorTextView));

        assertNull(preferences.getVariable("is_premium"));
        assertNull(preferences.getCompany());
        device.click(R.id.tabPlusTextView);
        assertTrue(device.current() instanceof DOPlusMenuFragment);
        assertEquals(View.VISIBLE, view(R.id.premiumLayout).getVisibility());
        device.click(R.id.mesAchatsLayout);
        assertTrue(device.current() instanceof DOAbonnementFragment);
    }

    // Helpers: what the user's finger does on these screens.

    private static String getString(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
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
        return mooring.addProduct(buoy, small, day(days, fromHour).getTime(), day(days, toHour).getTime(), 20);
    }

    private DOResultFlux makeOrder(int... products) {
        ArrayList<String> ids = new ArrayList<>();
        for (int product : products) ids.add(String.valueOf(product));
        return DOCompteWebServices.makerOrder(RuntimeEnvironment.getApplication(), "Anne", "Le Goff", "anne@example.org", "+33612345678",
                "1 quai Nord", "56000", "Vannes", "France", "Albatros", ids, false, false);
    }

    /** An order made through the app's own web service, as DOMooringReserverFragment sends it. */
    private int order(int... products) throws Exception {
        DOResultFlux result = makeOrder(products);
        assertTrue(result.isSuccess());
        return result.getResultDict().getJSONObject("order").getInt("id");
    }

    private View view(int id) {
        return device.current().getView().findViewById(id);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private void click(int id) {
        view(id).performClick();
        device.settle();
    }

    private String message() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null || !dialog.isShowing() ? null : shadowOf(dialog).getMessage().toString();
    }

    private void ok() {
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        device.settle();
    }

    private void enterCompanyCode(String code) {
        click(R.id.codePremiumTextView);
        ((EditText) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).setText(code);
        ok();
    }

    private void fill() {
        ((TextView) view(R.id.nomBateauEditText)).setText("Albatros");
        ((TextView) view(R.id.prenomEditText)).setText("Anne");
        ((TextView) view(R.id.nomEditText)).setText("Le Goff");
        ((TextView) view(R.id.telEditText)).setText("0612345678");
        ((TextView) view(R.id.adresseEditText)).setText("1 quai Nord");
        ((TextView) view(R.id.codePostalEditText)).setText("56000");
        ((TextView) view(R.id.villeEditText)).setText("Vannes");
        ((TextView) view(R.id.paysEditText)).setText("France");
        ((CheckBox) view(R.id.cgvAccepteCheckbox)).setChecked(true);
    }

    @SuppressWarnings("unchecked")
    private <T extends DialogFragment> T sheet(Class<T> type) {
        for (Fragment fragment : device.activity().getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) return (T) fragment;
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** The index-th slot of a column of the grid (0 the day before, 1 the day, 2 the day after). */
    private static View slot(Dialog grid, int column, int index) {
        ViewGroup day = (ViewGroup) ((ViewGroup) grid.findViewById(R.id.dateCenterLayout)).getChildAt(column);
        return day.getChildAt(1 + index);
    }

    private View row(int position) {
        ListView list = (ListView) view(R.id.reservationsListView);
        return list.getAdapter().getView(position, null, list);
    }

    private void openRow(int position) {
        ListView list = (ListView) view(R.id.reservationsListView);
        list.performItemClick(row(position), position, list.getItemIdAtPosition(position));
        device.settle();
    }

    /** A tap on the current screen's map where the buoy stands. */
    private void tapMap(Mooring.Buoy target) {
        MapView mapView = (MapView) view(R.id.mapView);
        final MapboxMap[] map = new MapboxMap[1];
        mapView.getMapAsync(m -> map[0] = m);
        device.settle();
        PointF point = map[0].getProjection().toScreenLocation(new LatLng(target.lat, target.lon));
        assertTrue("the buoy is on screen", point.x >= 0 && point.x < mapView.getWidth() && point.y >= 0 && point.y < mapView.getHeight());
        long time = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, point.x, point.y, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, point.x, point.y, 0));
        device.wait(Duration.ofMillis(400));
    }

    /**
     * What the WebView does with the payment page: loads it with the app's headers and follows
     * where the page sends the browser.
     */
    private void browse() throws Exception {
        WebView webView = (WebView) view(R.id.paiementWebView);
        ShadowWebView shadow = shadowOf(webView);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(shadow.getLastLoadedUrl()).openConnection();
        for (Map.Entry<String, String> header : shadow.getLastAdditionalHttpHeaders().entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
        String page = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        Matcher refresh = Pattern.compile("url=([^\"]+)\"").matcher(page);
        assertTrue(page, refresh.find());
        if (!shadow.getWebViewClient().shouldOverrideUrlLoading(webView, refresh.group(1))) {
            shadow.getWebViewClient().onPageFinished(webView, refresh.group(1));
        }
        device.settle();
    }
}
