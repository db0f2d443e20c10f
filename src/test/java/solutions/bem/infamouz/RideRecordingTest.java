/*
 * Records rides through a started service and checks what the WebView receives: points from
 * drain(), geoPoint events and getDiagnostics() counters. Fixes go through the shadow
 * LocationManager with the clock moved on by a second, and accelerometer and gyroscope samples go
 * to every registered sensor listener, so motion data lands on the next fix. A local HTTP server
 * stands in for the upload endpoint, recording each POST's body, Origin and Cookie, and await()
 * polls the service's static counters while the upload runs on another thread.
 */
package solutions.bem.infamouz;

import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.webkit.CookieManager;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;

/** Recording, motion g, geoPoint, drain(), the upload and getDiagnostics() on a started ride. */
@RunWith(RobolectricTestRunner.class)
public class RideRecordingTest extends AppHarness {
    private HttpServer server;
    /**
     * The server's handler thread writes to this list while the test thread reads it, hence a
     * copy-on-write list.
     */
    private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();

    @After
    public void stopServer() { if (server != null) server.stop(0); }

    private static Location fix(long time, double lat, double lng) {
        // Only the time and position are set, so speed, accuracy, bearing and altitude stay unset
        // and show how the service marks missing values.
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setTime(time); l.setLatitude(lat); l.setLongitude(lng);
        return l;
    }

    private static Location moving(long time, float speed, float bearing) {
        Location l = fix(time, 45.0, 7.0);
        l.setSpeed(speed); l.setBearing(bearing);
        return l;
    }

    /** A fix from the GPS provider, a second after the last (the service asks for 1 s). */
    private void send(Location l) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The fix is stamped only after the clock has moved on, so its elapsed time matches the
        // moment it is delivered.
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        gps.simulateLocation(l);
        idle();
    }

    private void sample(int type, float x, float y, float z) {
        Sensor sensor = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class).getDefaultSensor(type);
        // The event reaches every listener registered with the shadow SensorManager, and during a
        // ride that includes the service.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensor).setValues(new float[]{x, y, z}).build());
    }

    /** A braking and turning second: gravity seen first, then a 6 m/s² push, and a little rotation. */
    private void motion() {
        // The first sample carries gravity alone on z, and the second adds 6 on x.
        sample(Sensor.TYPE_ACCELEROMETER, 0f, 0f, 9.81f);
        sample(Sensor.TYPE_ACCELEROMETER, 6f, 0f, 9.81f);
        sample(Sensor.TYPE_GYROSCOPE, 0.1f, 0.1f, 0.1f);
    }

    private JSONArray drain() throws Exception { return call("drain").getJSObject("data").getJSONArray("points"); }

    private JSObject diagnostics() throws Exception { return call("getDiagnostics").getJSObject("data"); }

    /** An upload server on this machine that answers every POST with the given code. */
    private String serve(int code) throws Exception {
        // Port 0 lets the system choose a free port, and the URL that comes back carries whichever
        // port it chose.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/points", exchange -> {
            Map<String, String> seen = new HashMap<>();
            seen.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            seen.put("Origin", exchange.getRequestHeaders().getFirst("Origin"));
            seen.put("Cookie", exchange.getRequestHeaders().getFirst("Cookie"));
            requests.add(seen);
            // A length of -1 tells HttpServer the response has no body.
            exchange.sendResponseHeaders(code, -1);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/api/points";
    }

    /** Waits (10 s at most) for the upload thread to leave the service in the given state. */
    private static void await(BooleanSupplier state) throws InterruptedException {
        for (int i = 0; i < 500 && !state.getAsBoolean(); i++) Thread.sleep(20);
        // If the state never arrives, the test fails here once the 500 polls of 20 ms have all run
        // out.
        assertTrue(state.getAsBoolean());
    }

    @Test
    public void eachFixBecomesAPointWithMarkersForMissingValues() throws Exception {
        startRide();
        Location full = fix(1_000_000, 45.1, 7.2);
        full.setSpeed(3.5f); full.setAccuracy(4f); full.setBearing(90f); full.setAltitude(250);
        full.setSpeedAccuracyMetersPerSecond(0.5f);
        send(full);
        // This bare fix sets no speed, accuracy, bearing or altitude.
        send(fix(1_001_000, 45.2, 7.3));
        JSONArray points = drain();
        assertEquals(2, points.length());
        JSONObject p = points.getJSONObject(0), bare = points.getJSONObject(1);
        assertEquals(45.1, p.getDouble("lat"), 1e-9);
        assertEquals(7.2, p.getDouble("lng"), 1e-9);
        assertEquals(3.5, p.getDouble("speed"), 1e-6);
        assertEquals(4, p.getDouble("accuracy"), 1e-6);
        assertEquals(90, p.getDouble("heading"), 1e-6);
        assertEquals(250, p.getDouble("alt"), 1e-6);
        assertEquals(0.5, p.getDouble("speedAccuracy"), 1e-6);
        assertEquals(1_000_000, p.getLong("ts"));
        // Each value that was never set comes back as -1.
        for (String missing : new String[]{"speed", "accuracy", "heading", "speedAccuracy"})
            assertEquals(missing, -1, bare.getDouble(missing), 0);
        // An altitude that was never set comes back as 0, not -1.
        assertEquals(0, bare.getDouble("alt"), 0);
        assertEquals(1_001_000, bare.getLong("ts"));
    }

    @Test
    public void theBufferKeepsTheNewest50000() throws Exception {
        startRide();
        // This sends 50,001 fixes with lat running from 0 to 50,000, straight to the service
        // without send()'s one-second step, so the oldest, lat 0, is dropped and the kept points
        // run from 1 to 50,000.
        for (int i = 0; i <= 50_000; i++) service.get().onLocationChanged(fix(1_000 + i, i, 0));
        assertEquals(50_000, diagnostics().getInt("bufferCount"));
        // This drains the static buffer directly instead of going through the bridge.
        JSArray points = BackgroundGeoService.drainPoints();
        assertEquals(50_000, points.length());
        assertEquals(1, points.getJSONObject(0).getDouble("lat"), 0);
        assertEquals(50_000, points.getJSONObject(49_999).getDouble("lat"), 0);
    }

    @Test
    public void motionBetweenTwoFixesAddsMeasuredGAndLeanToTheLaterOne() throws Exception {
        startRide();
        send(moving(1_000_000, 10f, 0f));
        motion();
        send(moving(1_001_000, 12f, 10f));
        JSONArray points = drain();
        // The first fix had no samples before it, so it carries no measured g.
        assertFalse(points.getJSONObject(0).has("mlat"));
        JSONObject p = points.getJSONObject(1);
        assertEquals(0.31, p.getDouble("mlat"), 1e-9);
        assertEquals(0.30, p.getDouble("mlon"), 1e-9);
        // Here mq is 2 when lean is present as well, whereas the slow point in the next test gets
        // 1 and no lean.
        assertEquals(2, p.getInt("mq"));
        assertEquals(12.1, p.getDouble("lean"), 1e-9);
    }

    @Test
    public void motionIsLeftOutWithoutSamplesOrOffCadenceAndLeanWhenSlowOrWithoutBearing() throws Exception {
        startRide();
        send(moving(1_000_000, 12f, 0f));
        send(moving(1_001_000, 12f, 10f));                  // no samples since the last fix
        motion();
        send(moving(1_006_000, 12f, 20f));                  // 5 s after the last fix
        motion();
        send(moving(1_007_000, 3f, 30f));                   // slow
        motion();
        send(fix(1_008_000, 45.0, 7.0));                    // no bearing
        JSONArray points = drain();
        // Point 1 follows a fix with no samples in between, and point 2 arrives 5 s after its
        // predecessor, so both go without motion data.
        assertFalse(points.getJSONObject(1).has("mlat"));
        assertFalse(points.getJSONObject(2).has("mlat"));
        JSONObject slow = points.getJSONObject(3), noBearing = points.getJSONObject(4);
        assertTrue(slow.has("mlat"));
        assertEquals(1, slow.getInt("mq"));
        assertFalse(slow.has("lean"));
        assertTrue(noBearing.has("mlat"));
        assertFalse(noBearing.has("lean"));
    }

    @Test
    public void geoPointListenersReceiveEachFix() throws Exception {
        startRide();
        // The geoPoint event comes back under this listener's callback, so the message carries the
        // methodName addListener.
        call("addListener", "{\"eventName\":\"geoPoint\"}");
        send(fix(1_000_000, 45.5, 7.5));
        JSObject event = lastMessage();
        assertEquals("addListener", event.getString("methodName"));
        assertEquals(45.5, event.getJSObject("data").getDouble("lat"), 1e-9);
        assertEquals(1_000_000, event.getJSObject("data").getLong("ts"));
    }

    @Test
    public void drainHandsOverEveryPointOldestFirstAndEmptiesTheBuffer() throws Exception {
        startRide();
        for (int i = 1; i <= 3; i++) send(fix(1_000_000 + i * 1000, i, 0));
        JSONArray points = drain();
        assertEquals(3, points.length());
        for (int i = 0; i < 3; i++) assertEquals(i + 1, points.getJSONObject(i).getDouble("lat"), 0);
        assertEquals(0, drain().length());
        assertEquals(0, diagnostics().getInt("bufferCount"));
    }

    @Test
    public void configureUploadArmsTheUploadAndRejectsAnEmptyUrl() throws Exception {
        assertEquals(true, call("configureUpload", "{\"url\":\"https://ride.example/api/points\",\"rideId\":\"r7\"}")
                .getJSObject("data").getBoolean("ok"));
        // Only the scheme and host of the URL are kept as the origin.
        assertEquals("https://ride.example", BackgroundGeoService.uploadOrigin);
        assertEquals("r7", BackgroundGeoService.rideId);
        JSObject answer = call("configureUpload", "{\"url\":\"\"}");
        assertFalse(answer.getBoolean("success"));
        assertEquals("bad_upload_url", answer.getJSObject("error").getString("message"));
        // A call with no url at all fails with the same error as an empty one.
        assertEquals("bad_upload_url", call("configureUpload").getJSObject("error").getString("message"));
    }

    @Test
    public void theUploadPostsBatchesWithOriginAndTheWebViewsCookie() throws Exception {
        String url = serve(200);
        // The cookie is set in the WebView's CookieManager for the upload URL, and the POST is
        // expected to carry it as its Cookie header.
        CookieManager.getInstance().setCookie(url, "sid=rider1");
        startRide();
        Location a = fix(1_700_000_000_499L, 45.1, 7.1);
        a.setBearing(0f);                                   // no speed: sent as null
        send(a);
        motion();
        send(moving(1_700_000_001_499L, 12f, 10f));         // lean and measured g: 8 slots
        // The upload is configured after two fixes are already buffered, so the third fix sends
        // all three in a single batch.
        call("configureUpload", new JSObject().put("url", url).put("rideId", "r1").toString());
        motion();
        Location c = fix(1_700_000_002_500L, 45.3, 7.3);    // measured g without lean: slot 4 null
        c.setSpeed(5f);
        send(c);
        // Only one POST is expected, since all three points travel in that single batch.
        await(() -> BackgroundGeoService.uploadsOk == 1);

        assertEquals(1, requests.size());
        Map<String, String> posted = requests.get(0);
        assertEquals("http://127.0.0.1:" + server.getAddress().getPort(), posted.get("Origin"));
        assertEquals("sid=rider1", posted.get("Cookie"));
        JSONArray rows = new JSONObject(posted.get("body")).getJSONArray("points");
        assertEquals(3, rows.length());
        // A row without motion holds seconds, lat, lng and speed; 1_700_000_000_499 ms becomes
        // 1700000000 and 1_700_000_002_500 becomes 1700000003, so milliseconds round to the
        // nearest second.
        assertEquals("[1700000000,45.1,7.1,null]", rows.getJSONArray(0).toString());
        JSONArray b = rows.getJSONArray(1);
        assertEquals(8, b.length());
        // Worked number: 1_700_000_001_499 ms rounds down to 1700000001.
        assertEquals(1700000001L, b.getLong(0));
        assertEquals(12, b.getDouble(3), 0);
        assertEquals(12.1, b.getDouble(4), 1e-9);
        assertEquals(2, b.getInt(7));
        JSONArray last = rows.getJSONArray(2);
        assertEquals(8, last.length());
        assertEquals(1700000003L, last.getLong(0));
        assertTrue(last.isNull(4));
        // Once the batch has been answered with 200, it is gone from the buffer.
        assertEquals(0, BackgroundGeoService.bufferSize());
        JSObject diag = diagnostics();
        assertEquals(1, diag.getInt("uploadsAttempted"));
        assertEquals(200, diag.getInt("lastUploadHttp"));
    }

    @Test
    public void aFailedBatchGoesBackToTheFrontOfTheBufferInOrder() throws Exception {
        String url = serve(500);
        startRide();
        send(fix(1_000_000, 1, 0));
        send(fix(1_001_000, 2, 0));
        // No rideId is given, and the upload is still attempted.
        call("configureUpload", new JSObject().put("url", url).toString());
        send(fix(1_002_000, 3, 0));
        // The failed batch of three is back in the buffer once the 500 has been seen.
        await(() -> BackgroundGeoService.lastUploadHttp == 500 && BackgroundGeoService.bufferSize() == 3);
        // This fix would trigger an upload, but it comes within 15 s of the last attempt, so it is
        // only buffered, and uploadsAttempted stays 1.
        send(fix(1_003_000, 4, 0));                         // within 15 s of the attempt: kept
        JSONArray points = drain();
        assertEquals(4, points.length());
        // Lat 1 to 4 in order shows the failed batch went back ahead of point 4 and not behind it.
        for (int i = 0; i < 4; i++) assertEquals(i + 1, points.getJSONObject(i).getDouble("lat"), 0);
        JSObject diag = diagnostics();
        assertEquals(1, diag.getInt("uploadsAttempted"));
        assertEquals(0, diag.getInt("uploadsOk"));
        assertEquals(500, diag.getInt("lastUploadHttp"));
    }

    @Test
    public void diagnosticsReportTheRideAsItStands() throws Exception {
        startRide();
        JSObject diag = diagnostics();
        // Before any fix, the age reads -1.
        assertEquals(-1, diag.getInt("lastFixAgeSeconds"));
        // The fix is stamped 2 s before now, so its age reads 2 s.
        send(fix(System.currentTimeMillis() - 2_000, 45.0, 7.0));
        diag = diagnostics();
        // startRide() granted background location, so the status is always.
        assertEquals("always", diag.getString("authStatus"));
        assertEquals(true, diag.getBoolean("allowsBg"));
        assertEquals(1, diag.getInt("bufferCount"));
        assertEquals(1, diag.getInt("totalCapturedSinceStart"));
        assertEquals(2, diag.getInt("lastFixAgeSeconds"));
        assertEquals(true, diag.getBoolean("sigChangeActive"));
        assertEquals(0, diag.getInt("uploadsAttempted"));
        assertEquals(0, diag.getInt("uploadsOk"));
        assertEquals(0, diag.getInt("lastUploadHttp"));
    }

    @Test
    public void authStatusFollowsThePermissionsHeld() throws Exception {
        // With no permissions held the status is denied; with fine location alone it is whenInUse,
        // and allowsBg is false.
        assertEquals("denied", diagnostics().getString("authStatus"));
        grant(ACCESS_FINE_LOCATION);
        JSObject diag = diagnostics();
        assertEquals("whenInUse", diag.getString("authStatus"));
        assertEquals(false, diag.getBoolean("allowsBg"));
    }
}
