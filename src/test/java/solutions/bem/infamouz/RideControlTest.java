/*
 * Drives start(), stop() and isRunning() through the same bridge messages the WebView sends,
 * answers Android's permission prompts by hand, then hands each intent the plugin sent to the
 * service as the system would. The tests check what the JavaScript gets back alongside what the
 * service leaves in place: its foreground notification, its GPS and sensor listeners, and whether
 * it stopped itself. Each ride ends either through the plugin's stop intent, the notification's
 * Stop action, or removal of the app's task.
 */
package solutions.bem.infamouz;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.getcapacitor.JSObject;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** start(), stop() and isRunning(), with the permission flow and the service they drive. */
@RunWith(RobolectricTestRunner.class)
public class RideControlTest extends AppHarness {

    @Test
    public void startAsksForLocationThenBackgroundAndLaunchesTheServiceEvenWithBackgroundRefused() throws Exception {
        // The app starts with no permissions granted, so start() has to ask before it can answer.
        call("start");
        // The first prompt asks for fine location and notifications together; only location is
        // granted here.
        assertEquals(Arrays.asList(ACCESS_FINE_LOCATION, POST_NOTIFICATIONS), answerPermissions(ACCESS_FINE_LOCATION));
        // Background location is asked for alone, after fine location is held, and granting
        // nothing refuses it, yet start() still resolves as running.
        assertEquals(Arrays.asList(ACCESS_BACKGROUND_LOCATION), answerPermissions());
        assertEquals(true, lastMessage().getJSObject("data").getBoolean("running"));
        Intent intent = sentToService();
        assertEquals(BackgroundGeoService.ACTION_START, intent.getAction());

        // This first intent is what creates the service, so the foreground notification and
        // listeners can only be checked after it arrives.
        deliver(intent);
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals(BackgroundGeoService.NOTIF_ID, shadowOf(service.get()).getLastForegroundNotificationId());
        assertEquals(BackgroundGeoService.CHANNEL_ID, n.getChannelId());
        assertEquals("Stop", n.actions[0].title.toString());
        // A content intent that opens an activity means tapping the notification brings the app
        // back.
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
        assertTrue(sensors.hasListener(service.get()));
        assertEquals(true, call("isRunning").getJSObject("data").getBoolean("running"));
    }

    @Test
    public void startRejectsAndLaunchesNothingWhenLocationIsRefused() throws Exception {
        // Nothing is held before the call, so the same first prompt appears.
        call("start");
        answerPermissions(POST_NOTIFICATIONS);
        JSObject answer = lastMessage();
        assertFalse(answer.getBoolean("success"));
        assertEquals("location_permission_required", answer.getJSObject("error").getString("message"));
        assertNull(sentToService());
        // With location refused, no second prompt for background location follows.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void startWithEverythingHeldLaunchesAtOnce() throws Exception {
        JSObject answer = startRide();
        assertEquals(true, answer.getJSObject("data").getBoolean("running"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(BackgroundGeoService.isRunning);
    }

    @Test
    public void aSecondStartKeepsTheRideAndItsRegistrations() throws Exception {
        startRide();
        // One fix is recorded before the second start, so the count shows whether that start
        // resets the ride.
        service.get().onLocationChanged(new Location(LocationManager.GPS_PROVIDER));
        call("start");
        deliverToService();
        // The count still reads 1 and there is still a single GPS listener, so the second start
        // neither cleared the ride nor registered twice.
        assertEquals(1, BackgroundGeoService.totalCaptured);
        assertEquals(1, gps.getLocationUpdateListeners(LocationManager.GPS_PROVIDER).size());
    }

    @Test
    public void theServiceStopsItselfWithoutLocationPermission() throws Exception {
        grant(POST_NOTIFICATIONS);
        // This intent is built by hand and never passes through the plugin's permission flow, so
        // the service starts without fine location.
        deliver(new Intent(activity, BackgroundGeoService.class).setAction(BackgroundGeoService.ACTION_START));
        // A null service means the service stopped itself and the harness then destroyed it.
        assertNull(service);
        assertFalse(BackgroundGeoService.isRunning);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
    }

    @Test
    public void stopEndsTheRide() throws Exception {
        startRide();
        BackgroundGeoService running = service.get();
        // The plugin reports the ride as over before its stop intent ever reaches the service.
        JSObject answer = call("stop");
        assertEquals(false, answer.getJSObject("data").getBoolean("running"));
        Intent intent = sentToService();
        assertEquals(BackgroundGeoService.ACTION_STOP, intent.getAction());
        deliver(intent);
        assertNull(service);
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertFalse(sensors.hasListener(running));
        assertEquals(false, call("isRunning").getJSObject("data").getBoolean("running"));
    }

    @Test
    public void theNotificationsStopActionEndsTheRide() throws Exception {
        startRide();
        Notification n = shadowOf(service.get()).getLastForegroundNotification();
        // The saved intent is the one the Stop action's PendingIntent wraps, delivered just as a
        // tap on Stop would send it.
        deliver(shadowOf(n.actions[0].actionIntent).getSavedIntent());
        assertNull(service);
        assertFalse(BackgroundGeoService.isRunning);
    }

    @Test
    public void removingTheAppsTaskEndsTheRide() throws Exception {
        startRide();
        BackgroundGeoService running = service.get();
        // Called directly, as the system does when the task is swiped away; the harness never
        // destroys it, so the checks below read the stopped instance.
        running.onTaskRemoved(new Intent());
        assertTrue(shadowOf(running).isStoppedBySelf());
        assertTrue(shadowOf(running).isForegroundStopped());
        assertTrue(gps.getLocationUpdateListeners().isEmpty());
        assertFalse(sensors.hasListener(running));
        assertEquals(false, call("isRunning").getJSObject("data").getBoolean("running"));
    }
}
