package fr.quamevik.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import fr.quamevik.app.fragments.DOCompteMenuFragment;
import fr.quamevik.app.fragments.DOConnexionFragment;
import fr.quamevik.app.fragments.DOCreerCompteFragment;
import fr.quamevik.app.fragments.DOIdentifierFragment;
import fr.quamevik.app.fragments.DOInscriptionEtape1Fragment;
import fr.quamevik.app.fragments.DOInscriptionEtape2Fragment;
import fr.quamevik.app.fragments.DOInscriptionEtape3Fragment;
import fr.quamevik.app.fragments.DOInscriptionEtape4Fragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOMesDonneesFragment;
import fr.quamevik.app.fragments.DOMonProfilFragment;
import fr.quamevik.app.fragments.DOMotDePasseOublieFragment;
import fr.quamevik.app.fragments.DOParametresFragment;
import fr.quamevik.app.fragments.DOPartenairesInitFragment;
import fr.quamevik.app.utils.DOAppPreferences;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.User;
import fr.quamevik.launcher.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The account jobs from the start, against the backend replacement: log in (both screens, with a
 * temporary password), forgotten password, sign up (4 steps and one screen), my data and the
 * personal-data popup, language, log out, account removal; then the errors the screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    private Backend backend;
    private final Device device = new Device();
    private final DOAppPreferences preferences = new DOAppPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        backend = Device.startBackend(null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    private User sailor(String login) {
        User user = backend.addUser(login, "secret123", login + "@example.org");
        user.nom = "Anne Marin";
        user.boat.nom = "Albatros";
        user.boat.longueur = "11";
        user.boat.port = "Brest";
        user.boat.idTypeBateau = 3;
        return user;
    }

    /** A session as a former log in leaves it: the token and the profile in the preferences. */
    private User loggedIn(String login) {
        User user = sailor(login);
        preferences.saveVariable("access_token", backend.issueToken(user));
        preferences.saveVariable("partenaires_init", "ok");
        preferences.setLogin(login);
        preferences.setEmail(user.email);
        preferences.setNom(user.nom);
        preferences.setNomBateau(user.boat.nom);
        preferences.setLongueur(user.boat.longueur);
        preferences.setPort(user.boat.port);
        preferences.setIdBateau(user.boat.id);
        preferences.setTypeBateau(user.boat.idTypeBateau);
        return user;
    }

    /**
     * A view of the screen on top: pushed screens keep the ones below them in the container, so
     * the activity's own search could find a hidden twin first. Drawer and tab bar views are the
     * activity's.
     */
    @SuppressWarnings("unchecked")
    private <T extends View> T view(int id) {
        View screen = device.current() == null ? null : device.current().getView();
        View view = screen == null ? null : screen.findViewById(id);
        return (T) (view != null ? view : device.view(id));
    }

    private void click(int id) {
        view(id).performClick();
        device.settle();
    }

    private void type(int id, String text) {
        ((TextView) view(id)).setText(text);
    }

    private void logIn(String login, String password) {
        type(R.id.loginEditText, login);
        type(R.id.passwordEditText, password);
        click(R.id.validerTextView);
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        device.settle();
    }

    /** Picks a date in the date picker that the field opened. */
    private void pickDate(int year, int month, int day) {
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        press(picker, DialogInterface.BUTTON_POSITIVE);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /** The partners screen's last button ("Merci") leads on to the map. */
    private void thankThePartners() {
        ViewGroup partners = view(R.id.partenairesLayout);
        partners.getChildAt(partners.getChildCount() - 1).performClick();
        device.settle();
    }

    /** The map without a session, with its invitation banner 3 s later. */
    private void mapWithoutSession() {
        device.activity().goToMap();
        device.settle();
        device.wait(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, view(R.id.invitationLinearLayout).getVisibility());
        click(R.id.invitationLinearLayout);
        assertTrue(device.current() instanceof DOIdentifierFragment);
    }

    @Test
    public void logInShowsThePartnersOnceThenTheMapAndLogOutForgetsTheSession() {
        User user = sailor("anne");
        device.launch();
        assertTrue(device.current() instanceof DOConnexionFragment);

        logIn("anne", "secret123");

        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertNotNull(preferences.getVariable("access_token"));
        assertNotNull(preferences.getVariable("refresh_token"));
        assertEquals(user.oldToken, preferences.getToken());
        assertEquals("secret123", preferences.getPwd());
        assertEquals("anne", preferences.getLogin());
        assertEquals("anne@example.org", preferences.getEmail());
        assertEquals(user.id, preferences.getIdUser());
        assertEquals("Anne Marin", preferences.getNom());
        assertEquals("Albatros", preferences.getNomBateau());
        assertEquals("11", preferences.getLongueur());
        assertEquals("Brest", preferences.getPort());
        assertEquals(user.boat.id, preferences.getIdBateau());
        assertEquals(3, preferences.getTypeBateau());
        assertEquals("anne", OneSignal.getTags().get("login"));

        thankThePartners();
        assertTrue(device.current() instanceof DOMapBoxFragment);

        click(R.id.menuDeconnexionTextView);
        assertTrue(device.current() instanceof DOConnexionFragment);
        assertNull(preferences.getVariable("access_token"));
        assertNull(preferences.getToken());

        logIn("anne", "secret123");
        assertTrue(device.screen(), device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void forgottenPasswordGivesATemporaryOneThatTheNextLogInReplaces() {
        User user = sailor("bruno");
        device.launch();
        click(R.id.resetPasswordTextView);
        assertTrue(device.current() instanceof DOMotDePasseOublieFragment);

        type(R.id.emailEditText, "bruno@example.org");
        click(R.id.envoyerTextView);
        assertEquals(string(R.string.Mot_de_passe_oublie_envoye), shadowOf(dialog()).getMessage().toString());
        assertEquals(1, user.temporaryPsw);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.current() instanceof DOConnexionFragment);

        logIn("bruno", user.password);
        AlertDialog ask = dialog();
        assertEquals(string(R.string.Entrez_votre_nouveau_mot_de_passe), shadowOf(ask).getMessage().toString());
        ((EditText) shadowOf(ask).getView()).setText("nouveau123");
        press(ask, DialogInterface.BUTTON_POSITIVE);

        assertEquals("nouveau123", user.password);
        assertEquals(0, user.temporaryPsw);
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertEquals("nouveau123", preferences.getPwd());
    }

    @Test
    public void theMapInvitationLeadsToTheSecondLogInScreenWhichAlsoReplacesATemporaryPassword() {
        User user = sailor("chloe");
        user.temporaryPsw = 1;
        device.launch();
        mapWithoutSession();

        logIn("chloe", "secret123");
        AlertDialog ask = dialog();
        ((EditText) shadowOf(ask).getView()).setText("nouveau123");
        press(ask, DialogInterface.BUTTON_POSITIVE);

        assertEquals("nouveau123", user.password);
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertNotNull(preferences.getVariable("access_token"));
        assertEquals(user.oldToken, preferences.getToken());
        assertEquals("chloe", preferences.getLogin());
        assertEquals(user.id, preferences.getIdUser());
        assertEquals("Albatros", preferences.getNomBateau());
        assertEquals(user.boat.id, preferences.getIdBateau());
        assertEquals("chloe", OneSignal.getTags().get("login"));
    }

    @Test
    public void signUpInFourSteps() {
        device.launch();
        device.feedPosition(48.38, -4.49, 0f, 0f);
        click(R.id.creerCompteTextView);
        assertTrue(device.current() instanceof DOInscriptionEtape1Fragment);

        type(R.id.loginEditText, "denis");
        type(R.id.emailEditText, "denis@example.org");
        type(R.id.passwordEditText, "secret123");
        click(R.id.dateNaissanceTextView);
        pickDate(1985, 2, 7);
        click(R.id.conditionsCheckbox);
        click(R.id.suivantTextView);
        assertTrue(device.screen(), device.current() instanceof DOInscriptionEtape2Fragment);

        click(R.id.chevronRightImageView);
        click(R.id.chevronRightImageView);
        type(R.id.nomBateauEditText, "Goeland");
        type(R.id.longueurBateauEditText, "9");
        type(R.id.portEditText, "Lorient");
        ((Spinner) view(R.id.activiteSpinner)).setSelection(1);
        click(R.id.suivantTextView);
        assertTrue(device.screen(), device.current() instanceof DOInscriptionEtape3Fragment);

        User user = backend.users.values().stream().filter(u -> u.login.equals("denis")).findFirst().get();
        assertEquals("secret123", user.password);
        assertEquals("1985-03-07", user.birthdate);
        assertEquals("Goeland", user.boat.nom);
        assertEquals("9", user.boat.longueur);
        assertEquals("Lorient", user.boat.port);
        assertEquals(3, user.boat.idTypeBateau);
        assertEquals(2, user.idActivite);
        assertEquals("denis", OneSignal.getTags().get("login"));
        assertEquals(user.oldToken, preferences.getToken());
        assertEquals(user.id, preferences.getIdUser());
        assertEquals(user.boat.id, preferences.getIdBateau());
        assertEquals("Goeland", preferences.getNomBateau());

        click(R.id.suivantTextView);
        assertTrue(device.current() instanceof DOInscriptionEtape4Fragment);
        List<String> zones = new ArrayList<>();
        OfflineManager.getInstance(device.activity()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] regions) {
                for (OfflineRegion region : regions) zones.add(device.activity().getRegionName(region));
            }

            public void onError(String error) {
            }
        });
        device.settle();
        assertTrue(zones.toString(), zones.contains(string(R.string.Ma_zone)));

        click(R.id.abonnementAnneeTextView);
        assertEquals(View.VISIBLE, view(R.id.errorLinearLayout).getVisibility());
        assertEquals(string(R.string.Achat_non_abouti), text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));
        click(R.id.abonnementMoisTextView);
        assertEquals(View.VISIBLE, view(R.id.errorLinearLayout).getVisibility());
        assertNull(preferences.getVariable("is_premium"));

        click(R.id.continueTextView);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertTrue(preferences.getVariable("access_token").length() > 0);
    }

    @Test
    public void createAccountOnOneScreenFromTheSecondLogInScreen() {
        device.launch();
        mapWithoutSession();
        click(R.id.creerCompteTextView);
        assertTrue(device.current() instanceof DOCreerCompteFragment);

        type(R.id.loginEditText, "emile");
        type(R.id.passwordEditText, "secret123");
        type(R.id.confirmPasswordEditText, "secret123");
        type(R.id.emailEditText, "emile@example.org");
        type(R.id.nomEditText, "Emile Voile");
        click(R.id.conditionsCheckbox);
        click(R.id.validerTextView);

        User user = backend.users.values().stream().filter(u -> u.login.equals("emile")).findFirst().get();
        assertEquals("Emile Voile", user.nom);
        assertEquals("emile", OneSignal.getTags().get("login"));
        assertEquals(user.oldToken, preferences.getToken());
        assertEquals(user.id, preferences.getIdUser());
        assertEquals("Emile Voile", preferences.getNom());

        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
    }

    @Test
    public void myDataAreSavedFromTheAccountMenuAndThePopupSendsThePersonalData() {
        User user = loggedIn("fanny");
        device.launch();

        device.wait(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, view(R.id.formLayout).getVisibility());
        type(R.id.telEditText, "0612345678");
        click(R.id.dateNaissanceTextView);
        pickDate(1990, 4, 12);
        click(R.id.hommeCheckbox);
        click(R.id.validerDonneesPersoTextView);
        assertEquals("+33612345678", user.phone);
        assertEquals("1990-05-12", user.birthdate);
        assertEquals(1, user.sex);
        assertEquals("ok", preferences.getVariable("popup_donnees_perso"));
        assertEquals(View.GONE, view(R.id.formLayout).getVisibility());

        click(R.id.menuCompteLayout);
        assertTrue(device.current() instanceof DOCompteMenuFragment);
        click(R.id.monProfilLayout);
        assertTrue(device.current() instanceof DOMonProfilFragment);
        click(R.id.modifierTextView);
        assertTrue(device.current() instanceof DOMesDonneesFragment);
        assertEquals("fanny@example.org", text(R.id.emailEditText));

        type(R.id.nomEditText, "Fanny Large");
        type(R.id.nomBateauEditText, "Sterne");
        type(R.id.portEditText, "Vannes");
        click(R.id.invisibleCheckbox);
        click(R.id.saveTextView);

        assertEquals(string(R.string.Profil_sauvegarde_avec_succes), shadowOf(dialog()).getMessage().toString());
        assertEquals("Fanny Large", user.nom);
        assertEquals("Sterne", user.boat.nom);
        assertEquals("Vannes", user.boat.port);
        assertFalse(user.visible);
        assertEquals("Sterne", preferences.getNomBateau());
        assertTrue(preferences.isInvisible());
        press(dialog(), DialogInterface.BUTTON_POSITIVE);
        device.activity().onBackPressed();
        device.settle();
        assertEquals("Fanny Large", text(R.id.nomEditText));
    }

    @Test
    public void theLanguageChosenInTheSettingsIsKeptAndSent() {
        User user = loggedIn("gael");
        device.launch();
        click(R.id.menuParametresTextView);
        assertTrue(device.current() instanceof DOParametresFragment);

        ((Spinner) view(R.id.langueSpinner)).setSelection(2);
        device.settle();

        assertEquals("it", preferences.language());
        assertEquals("it", user.lang);
    }

    @Test
    public void deleteAccountRemovesItAndLogsOut() {
        User user = loggedIn("hugo");
        device.launch();

        click(R.id.menuSupprimerCompteTextView);
        press(dialog(), DialogInterface.BUTTON_POSITIVE);

        assertFalse(backend.users.containsKey(user.id));
        assertTrue(device.current() instanceof DOConnexionFragment);
        assertNull(preferences.getVariable("access_token"));
    }

    @Test
    public void logInErrorsShowTheScreensMessages() {
        sailor("ines");
        device.launch();

        logIn("in", "secret123");
        assertEquals(string(R.string.login_error_size), text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));

        logIn("ines", "wrong-password");
        assertEquals(string(R.string.E007_connexion), text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOConnexionFragment);
        assertNull(preferences.getVariable("access_token"));

        mapWithoutSession();
        logIn("ines", "wrong-password");
        assertEquals(string(R.string.E007_connexion), text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOIdentifierFragment);
    }

    @Test
    public void signUpErrorsShowTheScreensMessages() {
        sailor("jules");
        device.launch();
        click(R.id.creerCompteTextView);

        type(R.id.loginEditText, "julie");
        type(R.id.emailEditText, "julie@example.org");
        type(R.id.passwordEditText, "secret123");
        click(R.id.suivantTextView);
        assertEquals(string(R.string.Merci_de_renseigner_votre_date_de_naissance), text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));

        type(R.id.loginEditText, "jules");
        click(R.id.dateNaissanceTextView);
        pickDate(1980, 0, 1);
        click(R.id.conditionsCheckbox);
        click(R.id.suivantTextView);
        assertEquals(string(R.string.Le_login_est_deja_utilise), text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOInscriptionEtape1Fragment);

        mapWithoutSession();
        click(R.id.creerCompteTextView);
        type(R.id.loginEditText, "jules");
        type(R.id.passwordEditText, "secret123");
        type(R.id.confirmPasswordEditText, "secret124");
        type(R.id.emailEditText, "jules2@example.org");
        click(R.id.conditionsCheckbox);
        click(R.id.validerTextView);
        assertEquals(string(R.string.Confirm_Different_password), ((EditText) view(R.id.confirmPasswordEditText)).getError().toString());

        type(R.id.confirmPasswordEditText, "secret123");
        click(R.id.validerTextView);
        assertEquals(string(R.string.E005_login), text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOCreerCompteFragment);
        assertEquals(1, backend.users.size());
    }

    @Test
    public void forgottenPasswordErrorsShowTheScreensMessages() {
        device.launch();
        click(R.id.resetPasswordTextView);

        click(R.id.envoyerTextView);
        assertEquals(string(R.string.empty_email), text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));

        type(R.id.emailEditText, "nobody@example.org");
        click(R.id.envoyerTextView);
        assertEquals(string(R.string.Une_erreur_est_survenue), text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOMotDePasseOublieFragment);
    }
}
