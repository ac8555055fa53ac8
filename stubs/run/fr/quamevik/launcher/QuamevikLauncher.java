// Stand-in for the device that starts the app: starts the backend replacement, points the app at
// it, launches DOMainActivity from its launcher intent under Robolectric, lets it settle, prints
// the screen and writes target/screen.png. Run: see README ("Start the app").
package fr.quamevik.launcher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import fr.quamevik.backend.Backend;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h740dp")
public class QuamevikLauncher {

    @Test
    public void start() throws Exception {
        Backend backend = Device.startBackend(new File(System.getProperty("quamevik.data", "target/backend-data")));
        try {
            Device device = new Device();
            device.launch();
            System.out.println("Backend replacement: " + backend.getBaseUrl());
            System.out.println(device.screen());
            File png = new File("target/screen.png");
            device.picture(png);
            System.out.println("Picture: " + png.getAbsolutePath());
        } finally {
            backend.stop();
        }
    }
}
