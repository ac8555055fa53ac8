/*
 * Robolectric tests that drive the app's friends, chat, badge and push screens against a backend
 * replacement with two registered users. Each test launches the app on a Device, switches user
 * through the login screen, and checks the screen text, the badge views and the backend's own
 * records. Helpers such as click, tap and choose wait through idle() after every action, so that
 * the app's AsyncTask requests finish before anything is read. The other user's side is played
 * straight on the backend through writes and Device.asks/accepts, so no second app instance runs.
 */
package fr.quamevik.app;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.onesignal.OneSignal;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.net.URLEncoder;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import fr.quamevik.app.activities.DOMainActivity;
import fr.quamevik.app.fragments.DOChatFragment;
import fr.quamevik.app.fragments.DOComptesBloquesFragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOMesAmisV2Fragment;
import fr.quamevik.app.fragments.DOMessagerieFragment;
import fr.quamevik.app.fragments.DOSosFragment;
import fr.quamevik.app.webservices.DOCompteWebServices;
import fr.quamevik.backend.Backend;
import fr.quamevik.backend.Chat;
import fr.quamevik.backend.Friends;
import fr.quamevik.backend.User;
import fr.quamevik.launcher.Device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Friends, chat, the badges and push notifications, with two users on the
 * backend replacement. Switching user is logging out and in on the login screen.
 */
@RunWith(RobolectricTestRunner.class)
public class SocialJobsTest {

    /**
     * One Robolectric application context, used only to read string resources so that the expected
     * texts follow the app's current locale.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final Device device = new Device();
    private Backend backend;
    private User alice, bruno;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh backend. Both users are added before launch, so their ids are
        // fixed for the whole test.
        backend = Device.startBackend(null);
        alice = backend.addUser("alice", "secret123", "alice@example.org");
        bruno = backend.addUser("bruno", "secret456", "bruno@example.org");
        // Both have logged in before: the first-run partners screen is behind them.
        Device.preferences().saveVariable("partenaires_init", "ok");
    }

    @After
    public void tearDown() {
        // Each test's backend is handed back here so that state from one test does not carry over
        // to the next.
        Device.tearDown(backend);
    }

    // As the user does it

    private void logIn(User user) {
        // When the login field is not on screen, a session is open and is ended from the menu
        // first. This lets the same helper log in on a fresh launch and also switch users
        // mid-test.
        if (device.view(R.id.loginEditText) == null) {
            click(R.id.menuDeconnexionTextView);
        }
        device.logIn(user.login, user.password);
        idle();
    }

    /**
     * The app's background work done (device.settle() gives up after 20 s, which a loaded machine
     * can need for a few requests), then a frame drawn.
     */
    private void idle() {
        // The cast works because the app runs its requests on AsyncTask's shared pool. An empty
        // queue plus zero active threads is taken to mean that every request has completed.
        ThreadPoolExecutor executor = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // The two-minute cap is a hard limit: with settle() giving up at 20 s, the loop can run
        // about six rounds before it stops waiting and lets the assertions report whatever is
        // shown.
        long end = System.currentTimeMillis() + 120000;
        do {
            device.settle();
        } while ((executor.getActiveCount() > 0 || !executor.getQueue().isEmpty()) && System.currentTimeMillis() < end);
        // The short wait lets a frame be drawn, so list rows and badge visibility reflect the data
        // that just arrived.
        device.wait(Duration.ofMillis(50));
    }

    private void click(int id) {
        device.click(id);
        idle();
    }

    /** What the user sees. */
    private String screen() {
        idle();
        return device.screen();
    }

    private void assertShows(String... texts) {
        String screen = screen();
        for (String text : texts) {
            assertTrue(screen, screen.contains(text));
        }
    }

    /** The row the list shows at index, once a frame has laid it out. */
    private View row(int listId, int index) {
        idle();
        // getChildAt counts from the first visible row, so index matches the adapter position only
        // while the list is scrolled to the top, as in these short lists.
        return ((ListView) device.view(listId)).getChildAt(index);
    }

    private void tap(int listId, int index, int viewId) {
        row(listId, index).findViewById(viewId).performClick();
        idle();
    }

    private void tapRow(int listId, int index) {
        ListView list = device.view(listId);
        // The index serves as both position and id, which matches what the list would pass if the
        // row were tapped on screen.
        list.performItemClick(row(listId, index), index, index);
        idle();
    }

    /** The action sheet or dialog on top: its entry at index, or its OK button. */
    private void choose(int index) {
        idle();
        // Picks an entry from the newest alert dialog, so a dialog opened earlier and still
        // showing underneath is never the one clicked.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    private void confirm() {
        idle();
        device.ok();
        idle();
    }

    private String badge(TextView textView) {
        idle();
        // A hidden badge reads as "", so assertEquals("", badge(...)) checks that nothing is
        // pending rather than that a zero count is shown.
        return textView.getVisibility() == View.VISIBLE ? textView.getText().toString() : "";
    }

    private int mapButton() {
        idle();
        // Returns the resource id the map button's drawable was built from: push_notif while
        // something is pending, and btn_messagerie_map once all is cleared, as the badge test
        // shows.
        return shadowOf(((ImageView) device.view(R.id.mapsImageView)).getDrawable()).getCreatedFromResId();
    }

    // What the other user's own app sends meanwhile (Device.send, asks, accepts)

    private void writes(User from, User to, String text) throws Exception {
        // The text is URL-encoded as UTF-8 so that spaces, accents and '?' survive the form body,
        // and the message is posted as the sender's own app would.
        Device.send(backend, from, "/quamevik-app/user/message", "receiver_id=" + to.id + "&type_destinataire=1&message=" + URLEncoder.encode(text, "UTF-8"));
    }

    @Test
    public void aRequestAcceptedShowsBothAsFriendsAndTheFriendIsLocatedOnTheMap() {
        // The position is set on the backend before launch, so that it is the one the friend list
        // returns when alice zooms to bruno.
        bruno.boat.lat = 43.12;
        bruno.boat.longi = 5.93;
        device.launch();
        idle();
        logIn(alice);
        click(R.id.mapsImageView);
        click(R.id.contactsTextView);
        device.type(R.id.searchEditText, "bru");
        idle();
        assertShows("bruno");
        // Row 0 is the only search hit for "bru". Its action sends the request, and the row then
        // shows the sent label.
        tap(R.id.searchListView, 0, R.id.actionTextView);
        assertShows(context.getString(R.string.Envoyee));

        // logIn logs alice out first, because the login field is not showing. Bruno's badges
        // therefore come from a fresh session.
        logIn(bruno);
        DOMainActivity activity = device.activity();
        // One pending request counts 1 on the account badge and also switches the map button to
        // its notification drawable.
        assertEquals("1", badge(activity.notifCompteTextView));
        assertEquals(R.drawable.push_notif, mapButton());
        click(R.id.menuCompteLayout);
        assertEquals("1", badge(device.view(R.id.notifMenuMesAmisTextView)));
        click(R.id.mesAmisLayout);
        click(R.id.contactsTextView);
        click(R.id.demandesLayout);
        assertShows(String.format(context.getString(R.string.vous_a_envoye_une_requete_ami), "alice"));
        // After accepting, the friends tab must list alice and give the count "1 " + ami, which
        // shows the request became a friendship on bruno's side.
        tap(R.id.searchListView, 0, R.id.accepterTextView);
        click(R.id.amisLayout);
        assertShows("1 " + context.getString(R.string.ami), "alice");

        logIn(alice);
        click(R.id.mapsImageView);
        click(R.id.contactsTextView);
        assertShows("bruno");
        // The zoom button switches to the map fragment. The 3 s wait below lets the camera move
        // finish before its target is compared within 1e-6 degrees.
        tap(R.id.searchListView, 0, R.id.zoomerButton);
        assertTrue(device.current() instanceof DOMapBoxFragment);
        device.wait(Duration.ofSeconds(3));
        DOMapBoxFragment map = (DOMapBoxFragment) device.current();
        assertEquals(43.12, map.mapboxMap.getCameraPosition().target.getLatitude(), 1e-6);
        assertEquals(5.93, map.mapboxMap.getCameraPosition().target.getLongitude(), 1e-6);
    }

    @Test
    public void aFriendBlockedLeavesTheFriendsForTheBlockedAccountsAndIsUnblockedThere() throws Exception {
        // Friendship is set up on the backend directly, so the test starts with bruno already
        // having alice as a friend.
        Device.asks(backend, alice, bruno);
        Device.accepts(backend, bruno, alice);
        device.launch();
        idle();
        logIn(bruno);
        click(R.id.menuCompteLayout);
        click(R.id.mesAmisLayout);
        click(R.id.contactsTextView);
        tap(R.id.searchListView, 0, R.id.actionButton);
        // Entry 0 of the friend's action sheet is the one this test uses to block. The backend
        // state is then expected to equal DOMainActivity.kStateBloque.
        choose(0);
        assertShows(context.getString(R.string.empty_ami));
        assertEquals(DOMainActivity.kStateBloque, backend.area(Friends.class).state(alice, bruno));

        click(R.id.menuParametresTextView);
        click(R.id.comptesBloquesLayout);
        assertTrue(device.current() instanceof DOComptesBloquesFragment);
        assertShows("alice");
        // Entry 0 of the blocked account's sheet unblocks it. Afterwards the backend reports -1
        // for the pair and the list shows its empty text.
        tap(R.id.comptesBloquesListView, 0, R.id.actionButton);
        choose(0);
        assertShows(context.getString(R.string.Aucun_compte_bloque));
        assertEquals(-1, backend.area(Friends.class).state(alice, bruno));
    }

    @Test
    public void aMessageSentByOneShowsInTheOthersConversationAndBadge() throws Exception {
        Device.asks(backend, alice, bruno);
        Device.accepts(backend, bruno, alice);
        device.launch();
        idle();
        logIn(alice);
        click(R.id.mapsImageView);
        click(R.id.contactsTextView);
        // The contact button on the friend's row opens a one-to-one chat fragment.
        tap(R.id.searchListView, 0, R.id.contactButton);
        assertTrue(device.current() instanceof DOChatFragment);
        device.type(R.id.messageEditText, "Salut Bruno");
        click(R.id.sendImageView);
        // Bruno answers from his phone; the open chat polls every 15 s.
        writes(bruno, alice, "Bonjour Alice");
        // The wait covers one 15 s poll, so bruno's reply reaches the open chat without any user
        // action.
        device.wait(Duration.ofSeconds(15));
        assertShows("Salut Bruno", "Bonjour Alice");

        writes(alice, bruno, "On se voit au port ?");
        logIn(bruno);
        DOMainActivity activity = device.activity();
        // Bruno has two unread messages (alice's first message and the one written just now) and
        // no pending requests, so both badges read 2.
        assertEquals("2", badge(activity.notifMessagerieTextView));
        assertEquals("2", badge(activity.notifCompteTextView));
        click(R.id.tabMessagerieLayout);
        assertTrue(device.current() instanceof DOMessagerieFragment);
        assertShows("alice");
        // Opening the conversation marks its messages read, so the messaging badge is expected to
        // be hidden right after.
        tapRow(R.id.conversationsListView, 0);
        assertShows("Salut Bruno", "On se voit au port ?");
        assertEquals("", badge(activity.notifMessagerieTextView));

        click(R.id.settingsImageView);
        // Rows run Salut Bruno, Bonjour Alice, On se voit au port ?, so the delete icon on row 1
        // removes bruno's own reply. The settings tap comes before the row's delete icon is
        // tapped.
        tap(R.id.chatListView, 1, R.id.deleteImageView);
        confirm();
        String screen = screen();
        assertFalse(screen, screen.contains("Bonjour Alice"));

        // Back returns to the conversation list, where row 0's delete icon removes the whole
        // conversation after confirmation.
        activity.onBackPressed();
        idle();
        tap(R.id.conversationsListView, 0, R.id.deleteImageView);
        confirm();
        assertShows(context.getString(R.string.empty_conversation));
    }

    @Test
    public void aHarbourManagersConversationIsReadAnsweredAndFollowed() {
        // The Chat area lets a company write to a user, playing the harbour manager's side with no
        // second login.
        Chat chat = backend.area(Chat.class);
        int port = chat.addCompany("Port Vauban");
        chat.companyWrites(port, alice, "Bienvenue au port");
        device.launch();
        idle();
        logIn(alice);
        // A single company message already counts as one unread item on the messaging badge.
        assertEquals("1", badge(device.activity().notifMessagerieTextView));
        click(R.id.mapsImageView);
        click(R.id.gestionnairesLayout);
        assertShows("Port Vauban");
        tapRow(R.id.conversationsListView, 0);
        device.type(R.id.messageEditText, "Une place pour ce soir ?");
        click(R.id.sendImageView);
        // The manager's reply is written after alice's message, and the 15 s wait below lets the
        // open chat's poll pick it up.
        chat.companyWrites(port, alice, "Oui, la B12");
        device.wait(Duration.ofSeconds(15));
        assertShows("Bienvenue au port", "Une place pour ce soir ?", "Oui, la B12");
        String screen = screen();
        // The indexOf comparisons check that the messages appear in the order they were sent, not
        // just that all three are present.
        assertTrue(screen, screen.indexOf("Bienvenue au port") < screen.indexOf("Une place pour ce soir ?")
                && screen.indexOf("Une place pour ce soir ?") < screen.indexOf("Oui, la B12"));
    }

    @Test
    public void aPushedNotificationOpensItsScreen() throws Exception {
        device.launch();
        idle();
        logIn(alice);
        // The request is made after login, so only the push below can tell the running app about
        // it.
        Device.asks(backend, bruno, alice);
        // The second argument to deliverNotification says whether the push was tapped. Here it is
        // true, so the app opens the screen that matches the payload's type.
        assertTrue(OneSignal.deliverNotification(new JSONObject().put("type", "friend"), true));
        idle();
        assertTrue(device.current() instanceof DOMesAmisV2Fragment);
        assertEquals("1", badge(device.view(R.id.notifContactsTextView)));

        // In the foreground a push leaves the screen as it is and updates the badges; tapped, it opens.
        writes(bruno, alice, "Tu es au port ?");
        // Delivered untapped (false): the current fragment stays, and only the messaging badge
        // picks up the new message.
        assertTrue(OneSignal.deliverNotification(new JSONObject().put("type", "message"), false));
        idle();
        assertTrue(device.current() instanceof DOMesAmisV2Fragment);
        assertEquals("1", badge(device.activity().notifMessagerieTextView));
        // The same message push, tapped this time, switches to the messaging fragment.
        assertTrue(OneSignal.deliverNotification(new JSONObject().put("type", "message"), true));
        idle();
        assertTrue(device.current() instanceof DOMessagerieFragment);

        // Type sos, tapped, opens the SOS fragment. It needs no backend data.
        assertTrue(OneSignal.deliverNotification(new JSONObject().put("type", "sos"), true));
        idle();
        assertTrue(device.current() instanceof DOSosFragment);
    }

    // The rules the badges rest on

    @Test
    public void theBadgesCountPendingRequestsAndUnreadMessages() throws Exception {
        // The backend state is built before launch: one request, two user messages and one company
        // message, with alice already logged in.
        Chat chat = backend.area(Chat.class);
        int port = chat.addCompany("Port Vauban");
        Device.asks(backend, bruno, alice);
        writes(bruno, alice, "Bonjour");
        writes(bruno, alice, "Tu es au port ?");
        chat.companyWrites(port, alice, "Bienvenue");
        Device.loggedIn(backend, alice);
        device.launch();
        idle();
        DOMainActivity activity = device.activity();
        // The account badge adds requests and unread messages: 1 + 3 = 4. The messaging badge
        // counts only the 3 messages.
        assertEquals("4", badge(activity.notifCompteTextView));
        assertEquals("3", badge(activity.notifMessagerieTextView));
        assertEquals(R.drawable.push_notif, mapButton());

        // The web services are called directly to clear the unread messages behind the badges
        // without going through the screens.
        JSONArray conversations = DOCompteWebServices.getAllConversations(context).getResultDict().getJSONArray("data");
        for (int i = 0; i < conversations.length(); i++) {
            // Fetching a user-to-user conversation's messages is what marks them read. Company
            // conversations are removed instead.
            if ("user_to_user".equals(conversations.getJSONObject(i).getString("conversation_type"))) {
                DOCompteWebServices.getConversationMessages(context, conversations.getJSONObject(i).getInt("conversation_id"));
            } else {
                DOCompteWebServices.removeUserConversation(conversations.getJSONObject(i).getInt("conversation_id"), context);
            }
        }
        // The badges are only re-read on refreshNotif, so it must be called after the direct web
        // service calls.
        activity.refreshNotif();
        idle();
        // With no unread messages left, the account badge drops to the one pending request, 1 + 0
        // = 1, and the messaging badge hides.
        assertEquals("1", badge(activity.notifCompteTextView));
        assertEquals("", badge(activity.notifMessagerieTextView));

        // removeFriend on the requester clears the last pending item, so the account badge hides
        // and the map button goes back to its plain drawable.
        DOCompteWebServices.removeFriend(context, bruno.id);
        activity.refreshNotif();
        idle();
        assertEquals("", badge(activity.notifCompteTextView));
        assertEquals(R.drawable.btn_messagerie_map, mapButton());
    }
}
