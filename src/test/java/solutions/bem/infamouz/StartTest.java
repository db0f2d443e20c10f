/*
 * Starts MainActivity and checks that the bridge routes an isRunning call to BackgroundGeo, which
 * answers successfully that no ride is running.
 */
package solutions.bem.infamouz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: MainActivity comes up with Capacitor's bridge and BackgroundGeo loaded. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends AppHarness {
    @Test
    public void bridgeLoadsBackgroundGeoAndAnswersIsRunning() throws Exception {
        JSObject answer = call("isRunning");
        assertEquals("BackgroundGeo", answer.getString("pluginId"));
        assertTrue(answer.getBoolean("success"));
        // Before any start the ride is not running.
        assertEquals(false, answer.getJSObject("data").getBoolean("running"));
    }
}
