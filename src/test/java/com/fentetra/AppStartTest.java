/*
 * Starts the app under Robolectric and checks that the printing module is reachable the way JS
 * looks it up, and that the main activity keeps the screen on and names its JS component.
 */
package com.fentetra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.WindowManager;

import com.facebook.react.ReactApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void theAppRegistersARPrint() throws Exception {
        // ARPrint is looked up by its JS name through the application's React host, so a missing
        // or renamed registration fails here.
        assertTrue(new JsSide(app).nativeModule((ReactApplication) app, "ARPrint") instanceof ArreebaPrint);
    }

    @Test
    public void mainActivityKeepsTheScreenOn() throws Exception {
        // The host's part: SoLoader needs a folder for native libraries.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Only the keep-screen-on bit is masked out, so other window flags set alongside it do not
        // matter.
        assertNotEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        assertEquals("fenteTra", activity.getMainComponentName());
    }
}
