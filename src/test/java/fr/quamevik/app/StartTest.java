/*
 * Runs the app's start-up under Robolectric and checks which fragment comes first and how back
 * behaves. Each test drives one Device: it launches, moves between screens and presses back, with
 * settle between setFragment and back. setUp starts a new backend before each test, and tearDown
 * stops it afterwards.
 */
package fr.quamevik.app;

import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import fr.quamevik.app.fragments.DOConnexionFragment;
import fr.quamevik.app.fragments.DOMapBoxFragment;
import fr.quamevik.app.fragments.DOParametresFragment;
import fr.quamevik.backend.Backend;
import fr.quamevik.launcher.Device;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start as Android does it, and the back rules of DODrawerActivity. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private Backend backend;
    private final Device device = new Device();

    @Before
    public void setUp() throws Exception {
        // JUnit runs this before every test, so no backend state carries over from one test to the
        // next.
        backend = Device.startBackend(null);
    }

    @After
    public void tearDown() {
        Device.tearDown(backend);
    }

    @Test
    public void withoutTokenTheMapShowsAndAGatedTabLeadsToTheLogInWhereBackFromALoneScreenReturns() {
        device.launch();
        assertTrue(device.current() instanceof DOMapBoxFragment);
        assertEquals(View.VISIBLE, device.activity().tabbarLayout.getVisibility());
        device.wait(Duration.ofSeconds(3));
        assertEquals(View.VISIBLE, device.view(R.id.invitationLinearLayout).getVisibility());

        device.toLogIn();
        assertTrue(device.current() instanceof DOConnexionFragment);

        // The false argument makes a lone screen. In the test without a token, back from it
        // returns to the log-in fragment it was opened from, not to the map.
        device.activity().setFragment(new DOParametresFragment(), false);
        device.settle();
        device.back();
        assertTrue(device.current() instanceof DOConnexionFragment);
    }

    @Test
    public void withTokenTheMapShowsAndBackFromALoneScreenReturnsToIt() {
        // This runs before launch, so the start already has the token and the test can check the
        // screen shown when logged in.
        Device.loggedIn(backend);
        device.launch();
        assertTrue(device.current() instanceof DOMapBoxFragment);

        device.activity().setFragment(new DOParametresFragment(), false);
        device.settle();
        device.back();
        assertTrue(device.current() instanceof DOMapBoxFragment);
    }

    @Test
    public void backOnTheMapAsksToQuit() {
        Device.loggedIn(backend);
        device.launch();
        device.back();

        // The expected text is read from the app's string resource rather than written out, so the
        // check follows whatever that resource holds.
        assertEquals(Device.string(R.string.Souhaitez_vous_quitter_l_application), Device.message());
    }
}
