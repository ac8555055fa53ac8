/*
 * Drives the account screens of the app end to end under Robolectric, with each test starting its
 * own backend in setUp and stopping it in tearDown. A test first puts users into the backend with
 * sailor, or a stored session into the preferences with loggedIn, then launches the activity and
 * acts through the Device helper: taps, typing, dialog answers and waits of simulated time.
 * Results are read on three sides: the fragment now shown, the backend's User fields, and what the
 * screens saved in the preferences and as OneSignal tags. pickDate must follow the click that
 * opens a date picker, and mapWithoutSession reaches the second log-in screen,
 * DOIdentifierFragment, through the map's banner.
 */
package fr.quamevik.app;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.viewpager.widget.ViewPager;

import com.mapbox.mapboxsdk.offline.OfflineManager;
import com.mapbox.mapboxsdk.offline.OfflineRegion;
import com.onesignal.OneSignal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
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
import fr.quamevik.app.fragments.DOPartenairesInitFragment;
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

/**
 * The account jobs from the start, against the backend replacement: log in (both screens, with a
 * temporary password), forgotten password, sign up (4 steps and one screen), my data and the
 * personal-data popup, log out, account removal; then the errors the screens check.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /**
     * Replaced in every setUp, so users added by one test never reach another.
     */
    private Backend backend;
    private final Device device = new Device();
    /**
     * Shared with the app: tests write it before launch to fake a former session and read it
     * afterwards to see what a screen stored.
     */
    private final DOAppPreferences preferences = Device.preferences();

    @Before
    public void setUp() throws Exception {
        // No data folder is passed here, unlike the chart tests, which hand the backend a
        // temporary folder of files.
        backend = Device.startBackend(null);
    }

    @After
    public void tearDown() {
        Device.tearDown(backend);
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
        // The same profile is copied into the preferences, one field per setter, so the launched
        // app starts as if the log-in screen had already saved it.
        User user = Device.loggedIn(backend, sailor(login));
        // The first test shows that a second log in goes straight to the map, so this flag stands
        // for the partners screen already seen.
        preferences.saveVariable("partenaires_init", "ok");
        preferences.setLogin(login);
        preferences.setEmail(user.email);
        preferences.setNom(user.nom);
        preferences.setNomBateau(user.boat.nom);
        preferences.setLongueur(user.boat.longueur);
        preferences.setPort(user.boat.port);
        preferences.setTypeBateau(user.boat.idTypeBateau);
        return user;
    }

    /** Picks a date in the date picker that the field opened. */
    private void pickDate(int year, int month, int day) {
        // Takes the newest dialog, so it must be called right after the click that opens the
        // picker. Months are zero-based as in DatePickerDialog: pickDate(1985, 2, 7) reaches the
        // backend as "1985-03-07".
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        device.tap(picker.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /** The partners screen's last button ("Merci") leads on to the map. */
    private void thankThePartners() {
        // The button is found by position, as the last child of the partners layout, not by id.
        ViewGroup partners = device.view(R.id.partenairesLayout);
        device.tap(partners.getChildAt(partners.getChildCount() - 1));
    }

    /** The map without a session, with its invitation banner 3 s later. */
    private void mapWithoutSession() {
        // When the map is already shown, navigation is skipped so the helper can be called from
        // the map or from another screen.
        if (!(device.current() instanceof DOMapBoxFragment)) {
            device.activity().goToMap();
            device.settle();
        }
        // The banner only appears once 3 s of simulated time have passed, so it is checked visible
        // after the wait and before the click.
        device.wait(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, device.view(R.id.invitationLinearLayout).getVisibility());
        device.click(R.id.invitationLinearLayout);
        assertTrue(device.current() instanceof DOIdentifierFragment);
    }

    @Test
    public void logInShowsThePartnersOnceThenTheMapAndLogOutForgetsTheSession() {
        User user = sailor("anne");
        device.launch();
        device.toLogIn();
        assertTrue(device.current() instanceof DOConnexionFragment);

        // Goes through the first log-in screen, DOConnexionFragment, reached by toLogIn.
        device.logIn("anne", "secret123");

        // device.screen() is the failure message, naming the screen shown instead.
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertNotNull(preferences.getVariable("access_token"));
        assertNotNull(preferences.getVariable("refresh_token"));
        // Both the new access and refresh tokens and the backend's oldToken are kept, the latter
        // as getToken.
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

        // The partners screen leads to the map, where the menu offers log out.
        thankThePartners();
        assertTrue(device.current() instanceof DOMapBoxFragment);

        device.click(R.id.menuDeconnexionTextView);
        assertTrue(device.current() instanceof DOConnexionFragment);
        // Log out clears both token kinds and returns to the first log-in screen.
        assertNull(preferences.getVariable("access_token"));
        assertNull(preferences.getToken());

        // With the same credentials the partners screen is skipped this time, so it is shown once.
        device.logIn("anne", "secret123");
        assertTrue(device.screen(), device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void forgottenPasswordGivesATemporaryOneThatTheNextLogInReplaces() {
        User user = sailor("bruno");
        device.launch();
        device.toLogIn();
        device.click(R.id.resetPasswordTextView);
        assertTrue(device.current() instanceof DOMotDePasseOublieFragment);

        device.type(R.id.emailEditText, "bruno@example.org");
        device.click(R.id.envoyerTextView);
        assertEquals(string(R.string.Mot_de_passe_oublie_envoye), Device.message());
        // The backend marks the account with temporaryPsw = 1 on the request.
        assertEquals(1, user.temporaryPsw);
        device.ok();
        assertTrue(device.current() instanceof DOConnexionFragment);

        // user.password is read after the request, so the log in uses whatever password the
        // backend now holds for bruno.
        device.logIn("bruno", user.password);
        assertEquals(string(R.string.Entrez_votre_nouveau_mot_de_passe), Device.message());
        // The app asks for a new password; the answer replaces the temporary one and clears the
        // mark, as the next asserts check.
        device.answer("nouveau123");

        assertEquals("nouveau123", user.password);
        assertEquals(0, user.temporaryPsw);
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertEquals("nouveau123", preferences.getPwd());
    }

    @Test
    public void theMapInvitationLeadsToTheSecondLogInScreenWhichAlsoReplacesATemporaryPassword() {
        User user = sailor("chloe");
        // Set before launch, so the very first log in meets a temporary password without the
        // forgotten-password screen.
        user.temporaryPsw = 1;
        device.launch();
        mapWithoutSession();

        device.logIn("chloe", "secret123");
        device.answer("nouveau123");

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
        device.toLogIn();
        // A position is fed before sign-up; step 4 is later expected to list an offline region
        // named after R.string.Ma_zone.
        device.feedPosition(48.38, -4.49, 0f, 0f);
        device.click(R.id.creerCompteTextView);
        assertTrue(device.current() instanceof DOInscriptionEtape1Fragment);

        device.type(R.id.loginEditText, "denis");
        device.type(R.id.emailEditText, "denis@example.org");
        device.type(R.id.passwordEditText, "secret123");
        device.click(R.id.dateNaissanceTextView);
        pickDate(1985, 2, 7);
        device.click(R.id.conditionsCheckbox);
        device.click(R.id.suivantTextView);
        assertTrue(device.screen(), device.current() instanceof DOInscriptionEtape2Fragment);

        // Left alone, the boat-type pager shows the type it selects.
        assertEquals(4, ((ViewPager) device.view(R.id.pager)).getCurrentItem());
        device.type(R.id.nomBateauEditText, "Goeland");
        device.type(R.id.longueurBateauEditText, "9");
        device.type(R.id.portEditText, "Lorient");
        ((Spinner) device.view(R.id.activiteSpinner)).setSelection(1);
        device.click(R.id.suivantTextView);
        assertTrue(device.screen(), device.current() instanceof DOInscriptionEtape3Fragment);

        // The new user is looked up by login because the backend assigns its id.
        User user = backend.users.values().stream().filter(u -> u.login.equals("denis")).findFirst().get();
        assertEquals("secret123", user.password);
        assertEquals("1985-03-07", user.birthdate);
        assertEquals("Goeland", user.boat.nom);
        assertEquals("9", user.boat.longueur);
        assertEquals("Lorient", user.boat.port);
        assertEquals(5, user.boat.idTypeBateau);
        assertEquals(2, user.idActivite);
        assertEquals("denis", OneSignal.getTags().get("login"));
        assertEquals(user.oldToken, preferences.getToken());
        assertEquals(user.id, preferences.getIdUser());
        assertEquals(user.boat.id, preferences.getIdBateau());
        assertEquals("Goeland", preferences.getNomBateau());

        device.click(R.id.suivantTextView);
        assertTrue(device.current() instanceof DOInscriptionEtape4Fragment);
        List<String> zones = new ArrayList<>();
        // Regions are listed through a callback; settle lets it run before the list is checked.
        OfflineManager.getInstance(device.activity()).listOfflineRegions(new OfflineManager.ListOfflineRegionsCallback() {
            public void onList(OfflineRegion[] regions) {
                for (OfflineRegion region : regions) zones.add(device.activity().getRegionName(region));
            }

            public void onError(String error) {
            }
        });
        device.settle();
        assertTrue(zones.toString(), zones.contains(string(R.string.Ma_zone)));

        // Buying the yearly plan fails in this setup and shows the purchase error; the 6 s wait
        // separates it from the monthly attempt, as after each checked error in this class.
        device.click(R.id.abonnementAnneeTextView);
        assertEquals(View.VISIBLE, device.view(R.id.errorLinearLayout).getVisibility());
        assertEquals(string(R.string.Achat_non_abouti), device.text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));
        device.click(R.id.abonnementMoisTextView);
        assertEquals(View.VISIBLE, device.view(R.id.errorLinearLayout).getVisibility());
        device.click(R.id.codePremiumTextView);
        // The code "CODE" is refused with E007_company, and neither the premium flag nor the
        // company value is kept.
        device.answer("CODE");
        assertEquals(string(R.string.E007_company), device.text(R.id.errorTextView));
        assertNull(preferences.getVariable("is_premium"));
        assertEquals("no code's expiry kept", "", preferences.getCompany());

        // Leaving without a purchase still ends on the partners screen with a non-empty access
        // token.
        device.click(R.id.continueTextView);
        device.ok();
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
        assertTrue(preferences.getVariable("access_token").length() > 0);
        thankThePartners();
        // The plus tab then shows the premium offer.
        device.click(R.id.tabPlusTextView);
        assertEquals(View.VISIBLE, device.view(R.id.premiumLayout).getVisibility());
    }

    @Test
    public void createAccountOnOneScreenFromTheSecondLogInScreen() {
        device.launch();
        mapWithoutSession();
        device.click(R.id.creerCompteTextView);
        assertTrue(device.current() instanceof DOCreerCompteFragment);

        device.type(R.id.loginEditText, "emile");
        device.type(R.id.passwordEditText, "secret123");
        device.type(R.id.confirmPasswordEditText, "secret123");
        device.type(R.id.emailEditText, "emile@example.org");
        device.type(R.id.nomEditText, "Emile Voile");
        device.click(R.id.conditionsCheckbox);
        device.click(R.id.validerTextView);

        // The single-screen form creates the account at once, before the confirmation dialog is
        // closed.
        User user = backend.users.values().stream().filter(u -> u.login.equals("emile")).findFirst().get();
        assertEquals("Emile Voile", user.nom);
        assertEquals("emile", OneSignal.getTags().get("login"));
        assertEquals(user.oldToken, preferences.getToken());
        assertEquals(user.id, preferences.getIdUser());
        assertEquals("Emile Voile", preferences.getNom());

        // Closing the confirmation leads to the partners screen, as after the four steps.
        device.ok();
        assertTrue(device.screen(), device.current() instanceof DOPartenairesInitFragment);
    }

    @Test
    public void myDataAreSavedFromTheAccountMenuAndThePopupSendsThePersonalData() {
        User user = loggedIn("fanny");
        device.launch();

        // With a session and no "popup_donnees_perso" value saved by loggedIn, the personal-data
        // form is visible once 4 s have passed.
        device.wait(Duration.ofSeconds(4));
        assertEquals(View.VISIBLE, device.view(R.id.formLayout).getVisibility());
        // The number is sent in international form: "0612345678" becomes "+33612345678" in the
        // backend.
        device.type(R.id.telEditText, "0612345678");
        device.click(R.id.dateNaissanceTextView);
        pickDate(1990, 4, 12);
        // Checking "homme" stores sex 1.
        device.click(R.id.hommeCheckbox);
        device.click(R.id.validerDonneesPersoTextView);
        assertEquals("+33612345678", user.phone);
        assertEquals("1990-05-12", user.birthdate);
        assertEquals(1, user.sex);
        // After sending, the flag is saved and the form is hidden.
        assertEquals("ok", preferences.getVariable("popup_donnees_perso"));
        assertEquals(View.GONE, device.view(R.id.formLayout).getVisibility());

        // Account menu, then profile, then edit: the data screen opens with the email saved by
        // loggedIn.
        device.click(R.id.menuCompteLayout);
        assertTrue(device.current() instanceof DOCompteMenuFragment);
        device.click(R.id.monProfilLayout);
        assertTrue(device.current() instanceof DOMonProfilFragment);
        device.click(R.id.modifierTextView);
        assertTrue(device.current() instanceof DOMesDonneesFragment);
        assertEquals("fanny@example.org", device.text(R.id.emailEditText));

        device.type(R.id.nomEditText, "Fanny Large");
        device.type(R.id.nomBateauEditText, "Sterne");
        device.type(R.id.portEditText, "Vannes");
        // Checking "invisible" sends visible false and keeps the inverse flag in the preferences.
        device.click(R.id.invisibleCheckbox);
        device.click(R.id.saveTextView);

        assertEquals(string(R.string.Profil_sauvegarde_avec_succes), Device.message());
        assertEquals("Fanny Large", user.nom);
        assertEquals("Sterne", user.boat.nom);
        assertEquals("Vannes", user.boat.port);
        assertFalse(user.visible);
        assertEquals("Sterne", preferences.getNomBateau());
        assertTrue(preferences.isInvisible());
        device.ok();
        // Going back to the profile shows the new name, so it reads the saved value.
        device.back();
        assertEquals("Fanny Large", device.text(R.id.nomEditText));
    }

    @Test
    public void deleteAccountRemovesItAndLogsOut() {
        User user = loggedIn("hugo");
        device.launch();

        // The removal asks for confirmation; ok accepts it.
        device.click(R.id.menuSupprimerCompteTextView);
        device.ok();

        // The user is gone from the backend and the session from the preferences.
        assertFalse(backend.users.containsKey(user.id));
        assertTrue(device.current() instanceof DOConnexionFragment);
        assertNull(preferences.getVariable("access_token"));
    }

    @Test
    public void logInErrorsShowTheScreensMessages() {
        sailor("ines");
        device.launch();
        device.toLogIn();

        // A two-letter login is refused with the size message.
        device.logIn("in", "secret123");
        assertEquals(string(R.string.login_error_size), device.text(R.id.errorTextView));
        // Lets the error message time out before the next attempt.
        device.wait(Duration.ofSeconds(6));

        device.logIn("ines", "wrong-password");
        // A wrong password leaves the user on the same screen with no access token stored.
        assertEquals(string(R.string.E007_connexion), device.text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOConnexionFragment);
        assertNull(preferences.getVariable("access_token"));

        // The second log-in screen shows the same message and also stays in place.
        mapWithoutSession();
        device.logIn("ines", "wrong-password");
        assertEquals(string(R.string.E007_connexion), device.text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOIdentifierFragment);
    }

    @Test
    public void signUpErrorsShowTheScreensMessages() {
        sailor("jules");
        device.launch();
        device.toLogIn();
        device.click(R.id.creerCompteTextView);

        device.type(R.id.loginEditText, "julie");
        device.type(R.id.emailEditText, "julie@example.org");
        device.type(R.id.passwordEditText, "secret123");
        // Clicking next with no birth date gives the date message first.
        device.click(R.id.suivantTextView);
        assertEquals(string(R.string.Merci_de_renseigner_votre_date_de_naissance), device.text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));

        device.type(R.id.loginEditText, "jules");
        device.click(R.id.dateNaissanceTextView);
        pickDate(1980, 0, 1);
        device.click(R.id.conditionsCheckbox);
        device.click(R.id.suivantTextView);
        // The existing login "jules" is refused and step 1 stays shown.
        assertEquals(string(R.string.Le_login_est_deja_utilise), device.text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOInscriptionEtape1Fragment);

        mapWithoutSession();
        device.click(R.id.creerCompteTextView);
        device.type(R.id.loginEditText, "jules");
        device.type(R.id.passwordEditText, "secret123");
        device.type(R.id.confirmPasswordEditText, "secret124");
        device.type(R.id.emailEditText, "jules2@example.org");
        device.click(R.id.conditionsCheckbox);
        device.click(R.id.validerTextView);
        // A mismatched confirmation is reported on the field itself, as an EditText error, not in
        // the error banner.
        assertEquals(string(R.string.Confirm_Different_password), ((EditText) device.view(R.id.confirmPasswordEditText)).getError().toString());

        device.type(R.id.confirmPasswordEditText, "secret123");
        device.click(R.id.validerTextView);
        // With matching passwords the taken login gives E005_login, and the backend still holds
        // only the user added by sailor.
        assertEquals(string(R.string.E005_login), device.text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOCreerCompteFragment);
        assertEquals(1, backend.users.size());
    }

    @Test
    public void forgottenPasswordErrorsShowTheScreensMessages() {
        device.launch();
        device.toLogIn();
        device.click(R.id.resetPasswordTextView);

        // Sending an empty address gives the empty_email message.
        device.click(R.id.envoyerTextView);
        assertEquals(string(R.string.empty_email), device.text(R.id.errorTextView));
        device.wait(Duration.ofSeconds(6));

        device.type(R.id.emailEditText, "nobody@example.org");
        // An address no user has gives the generic error and keeps the screen shown.
        device.click(R.id.envoyerTextView);
        assertEquals(string(R.string.Une_erreur_est_survenue), device.text(R.id.errorTextView));
        assertTrue(device.current() instanceof DOMotDePasseOublieFragment);
    }
}
