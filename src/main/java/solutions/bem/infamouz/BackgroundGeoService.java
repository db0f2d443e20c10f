package solutions.bem.infamouz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.webkit.CookieManager;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground service (type "location") that captures GPS fixes for the whole ride and queues
 * them in a shared buffer. The BackgroundGeo plugin drains this buffer; when an upload URL is
 * configured the service also posts batches of fixes to the server itself.
 */
public class BackgroundGeoService extends Service implements LocationListener, SensorEventListener {

    /**
     * These action strings must match the plugin's intents and the notification's Stop action.
     */
    public static final String ACTION_START = "solutions.bem.infamouz.GEO_START";
    public static final String ACTION_STOP = "solutions.bem.infamouz.GEO_STOP";
    public static final int NOTIF_ID = 4202;
    public static final String CHANNEL_ID = "infamouz_geo";

    /** Listener the plugin sets so each fix can be forwarded as a JS event too. */
    public interface PointListener { void onPoint(JSObject p); }

    public static volatile boolean isRunning = false;
    public static volatile PointListener listener = null;

    // Shared fix buffer, bounded at ~13.9 h of fixes at 1 Hz; the oldest fixes are dropped first.
    private static final int MAX_BUFFER = 50000;
    /**
     * Guarded by synchronized(BUFFER) on every access. The location callback, the upload thread
     * and plugin calls all touch it.
     */
    private static final ArrayDeque<JSObject> BUFFER = new ArrayDeque<>();

    // ---- Background server-upload -----------------------------------------------------
    // When armed (configureUpload), the service batches raw points and POSTs them to the
    // configured URL itself.
    /*pkg*/ static volatile String uploadUrl = null;      // upload URL; null = disabled
    /*pkg*/ static volatile String uploadOrigin = "";     // scheme://host[:port] for the Origin header
    /*pkg*/ static volatile String rideId = "";

    // Diagnostics counterparts for getDiagnostics().
    /*pkg*/ static volatile int totalCaptured = 0;
    /*pkg*/ static volatile long lastFixTsMs = 0;
    /*pkg*/ static volatile int uploadsAttempted = 0;
    /*pkg*/ static volatile int uploadsOk = 0;
    /*pkg*/ static volatile int lastUploadHttp = 0;
    // Always true on Android; reported by getDiagnostics().
    /*pkg*/ static volatile boolean sigChangeActive = true;

    /**
     * The check runs on each fix. At 1 Hz that is one attempt per ~15 fixes, and a batch of up to
     * 400 lets a backlog shrink by about 385 points per attempt.
     */
    private static final long UPLOAD_INTERVAL_MS = 15_000;  // minimum gap between upload attempts
    private static final int UPLOAD_BATCH_MAX = 400;

    private long lastUploadAttemptMs = 0;
    /**
     * This ensures at most one batch is in flight. The upload thread clears it on both the success
     * and the failure path.
     */
    private final AtomicBoolean uploading = new AtomicBoolean(false);

    // ---- Measured motion g (accelerometer+gyro). The accelerometer includes gravity; we keep
    // a slow per-axis gravity estimate (low-pass) and treat the residual as linear acceleration.
    private static final float GRAV_ALPHA = 0.0025f;   // tiny LP -> tracks tilt w/o killing accel
    private LocationManager lm = null;
    private SensorManager sm = null;
    private Sensor accel = null, gyro = null;
    // SLOCK guards the mutable gravity/intensity fields: onSensorChanged mutates them on the
    // sensor thread while onLocationChanged reads+resets them on the location thread.
    // BUFFER keeps its own lock.
    private final Object SLOCK = new Object();
    private final float[] grav = new float[]{0f, 0f, 0f};
    private boolean gravInit = false;
    private double pkHMag = 0.0;     // peak horizontal |a - gravity| since last fix
    private double churnEma = 0.0;   // smoothed gyro magnitude since last fix
    private int sampleCount = 0;
    private Location prevLoc = null; // previous fix (see attachMeasured)

    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart delivers a null intent, which falls through to the start path.
        if (intent != null && ACTION_STOP.equals(intent.getAction())) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Bail if location permission isn't held.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            stopSelf();
            return START_NOT_STICKY;
        }
        ensureChannel();
        Notification n = buildNotification();
        try {
            // From API 29 the foreground-service type must be passed, and location is declared
            // here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIF_ID, n,
                        android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
            } else {
                startForeground(NOTIF_ID, n);
            }
        } catch (Exception e) {
            // The system may refuse to start the foreground service; stop cleanly instead.
            isRunning = false;
            stopSelf();
            return START_NOT_STICKY;
        }
        // startUpdates returns early when already running, so a repeated ACTION_START neither
        // resets counters nor registers twice.
        startUpdates();
        isRunning = true;
        return START_STICKY;   // restarted by the OS if it ever has to kill us
    }

    private void startUpdates() {
        // The early return keeps a second start from resetting this session's counters.
        if (lm != null) return;            // already running
        // Fresh capture baseline per session so diagnostics reflect this ride only.
        totalCaptured = 0; uploadsAttempted = 0; uploadsOk = 0; lastUploadHttp = 0;
        // Only the counters are reset; points still in BUFFER carry over until drained or
        // uploaded.
        lastFixTsMs = 0; lastUploadAttemptMs = 0;
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Leaving lm null lets the next start retry. Sensors are not started in that case.
        if (lm == null) return;
        // A 1000 ms minimum interval with 0 m minimum distance requests a fix every second even
        // when stationary. This overload delivers callbacks on the calling thread's Looper.
        try {
            // GPS provider only.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    1000L /* ms */, 0f /* m */, this);
        } catch (SecurityException se) {
            // Permission no longer held — stop cleanly instead of crashing.
            isRunning = false;
            stopSelf();
        } catch (Exception ignored) {
            // Service stays up, just without fixes.
        }
        // Sensors are started even when the GPS request failed with a non-security exception.
        startSensors();
    }

    /** Subscribe to the accelerometer + gyro for real-time braking/cornering intensity. */
    private void startSensors() {
        if (sm != null) return;
        sm = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        if (sm == null) return;
        accel = sm.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        // 20000 µs is 50 Hz. If registering the accelerometer throws, the gyro is not registered
        // either.
        try {
            // ~50 Hz (20000us). A sensor failure must not take down the GPS recording.
            if (accel != null) sm.registerListener(this, accel, 20000);
            if (gyro != null) sm.registerListener(this, gyro, 20000);
        } catch (Exception ignored) { /* sensors unavailable — service keeps running without g */ }
    }

    private void stopSensors() {
        if (sm != null) { try { sm.unregisterListener(this); } catch (Exception ignored) {} }
        sm = null; accel = null; gyro = null;
        // Reset the estimator state under SLOCK so a restart begins from a clean baseline.
        synchronized (SLOCK) {
            gravInit = false; pkHMag = 0.0; churnEma = 0.0; sampleCount = 0;
            prevLoc = null;
            grav[0] = 0f; grav[1] = 0f; grav[2] = 0f;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent e) {
        if (e.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            synchronized (SLOCK) {
                // Seeding from the first sample avoids starting at zero, which would count all of
                // gravity as horizontal acceleration for several seconds.
                if (!gravInit) { grav[0]=e.values[0]; grav[1]=e.values[1]; grav[2]=e.values[2]; gravInit = true; }
                else {
                    // At 50 Hz, alpha 0.0025 gives a time constant of about 1 / (0.0025 × 50) = 8
                    // s. Tilt is tracked, while braking or cornering lasting a second barely moves
                    // the estimate.
                    grav[0] += (e.values[0] - grav[0]) * GRAV_ALPHA;
                    grav[1] += (e.values[1] - grav[1]) * GRAV_ALPHA;
                    grav[2] += (e.values[2] - grav[2]) * GRAV_ALPHA;
                }
                double lx = e.values[0] - grav[0], ly = e.values[1] - grav[1], lz = e.values[2] - grav[2];
                // Remove the component along the gravity estimate; the remainder is the
                // horizontal acceleration.
                float gx = grav[0], gy = grav[1], gz = grav[2];
                double gm = Math.sqrt(gx * gx + gy * gy + gz * gz);
                // This avoids dividing by zero. With the estimate near zero the unit vector is
                // tiny, so nearly the whole residual counts as horizontal.
                if (gm < 0.001) gm = 9.81;
                double ux = gx / gm, uy = gy / gm, uz = gz / gm;     // unit vector along the gravity estimate
                double vertical = lx * ux + ly * uy + lz * uz;
                double hx = lx - vertical * ux, hy = ly - vertical * uy, hz = lz - vertical * uz;
                // A horizontal residual of 4.905 m/s² gives 0.5 g.
                double hmagG = Math.sqrt(hx * hx + hy * hy + hz * hz) / 9.81;  // horizontal, in g
                if (hmagG > pkHMag) pkHMag = hmagG;
                sampleCount++;
            }
        } else if (e.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            double churn = Math.abs(e.values[0]) + Math.abs(e.values[1]) + Math.abs(e.values[2]); // rad/s
            // EMA weight 0.10 means roughly the last 10 samples (~0.2 s at 50 Hz) dominate. It
            // restarts from 0 after every fix.
            synchronized (SLOCK) { churnEma += (churn - churnEma) * 0.10; }
        }
    }

    @Override public void onAccuracyChanged(Sensor s, int a) {}

    /**
     * Caps every g value at ±1.6 g.
     */
    private static double clampG(double x) { return Math.max(-1.6, Math.min(1.6, x)); }
    /**
     * Maps a bearing difference into [-180, 180). Turning from 350° to 10° gives 10 − 350 = −340 →
     * (200 % 360) − 180 = +20. Inputs are never below −360, so d + 540 stays positive for Java's
     * %.
     */
    private static double wrapDeg(double d) { double x = (d + 540) % 360; return x - 180; }

    /**
     * Fold the motion-sensor estimate gathered since the previous fix into a fresh GPS fix:
     * GPS-derived longitudinal/lateral g merged with the sensor peak (mlat, mlon, mq), plus a
     * lean angle. The fields are omitted when no sensor sample arrived since the last fix,
     * when there is no previous fix, or when the time gap is out of range.
     */
    private void attachMeasured(JSObject pt, Location loc) {
        double pk, churn; int cnt; Location prev;
        // Snapshot and reset happen under one lock, so each sensor sample counts toward exactly
        // one fix. prevLoc advances even when the measured fields are then skipped.
        synchronized (SLOCK) {
            pk = pkHMag; churn = churnEma; cnt = sampleCount;
            pkHMag = 0.0; churnEma = 0.0; sampleCount = 0;
            prev = prevLoc; prevLoc = loc;
        }
        if (cnt <= 0 || prev == null) return;                       // no sensors / no previous point
        double dt = (loc.getTime() - prev.getTime()) / 1000.0;
        // Fixes are expected about 1 s apart. Gaps of 50 ms or less, or 5 s or more, would give
        // unreliable rates.
        if (dt <= 0.05 || dt >= 5.0) return;                        // off cadence
        // Falls back to the previous speed, then 0. A missing previous speed counts as no change.
        double curr = loc.hasSpeed() ? loc.getSpeed() : (prev.hasSpeed() ? prev.getSpeed() : 0);
        double prevSpd = prev.hasSpeed() ? prev.getSpeed() : curr;
        // GPS delta-v/dt and GPS dbearing·v/dt, merged below with the rolling sensor peak.
        double lonBase = clampG((curr - prevSpd) / dt / 9.81);
        // Example: 10 → 12 m/s over 1 s gives lonBase 0.20 g. A 10° turn at 15 m/s over 1 s gives
        // 0.1745 × 15 / 9.81 ≈ 0.27 g, which the lean line turns into atan(0.27) ≈ 15.1°.
        double latBase = 0;
        if (loc.hasBearing() && prev.hasBearing())
            latBase = clampG((wrapDeg(loc.getBearing() - prev.getBearing()) * Math.PI / 180) * curr / dt / 9.81);
        // GPS lean (from the kinematic lateral g, before the sensor merge) — only when bearing
        // is known and speed is above 4 m/s.
        if (loc.hasBearing() && prev.hasBearing() && curr > 4)
            pt.put("lean", Math.max(-70, Math.min(70, Math.round(Math.atan(latBase) * 180 / Math.PI * 10) / 10.0)));
        double denom = Math.abs(latBase) + Math.abs(lonBase);
        double mlat, mlon;
        // Below 0.05 g of GPS signal the direction is unclear, so the whole sensor peak goes to
        // lateral, signed by latBase (positive at zero).
        if (denom < 0.05) { mlat = (latBase >= 0 ? 1 : -1) * pk; mlon = lonBase; }
        else {
            // The sensor peak is split in proportion to the GPS components and never reported
            // below them. With latBase 0.3, lonBase 0.1 and pk 0.8: denom 0.4, mlat = max(0.3,
            // 0.6) = 0.6, mlon = max(0.1, 0.2) = 0.2.
            mlat = (latBase >= 0 ? 1 : -1) * Math.max(Math.abs(latBase), Math.abs(latBase) * pk / denom);
            mlon = (lonBase >= 0 ? 1 : -1) * Math.max(Math.abs(lonBase), Math.abs(lonBase) * pk / denom);
        }
        mlat = clampG(mlat); mlon = clampG(mlon);
        int mq = (curr > 4 && churn < 1.2 && denom >= 0.05) ? 2 : 1;   // 2 = moving, low rotation, clear GPS signal
        // Rounded to two decimals: 0.6049 becomes 0.6.
        pt.put("mlat", Math.round(mlat * 100) / 100.0);
        pt.put("mlon", Math.round(mlon * 100) / 100.0);
        pt.put("mq", mq);
    }

    @Override
    public void onLocationChanged(Location loc) {
        if (loc == null) return;
        JSObject pt = new JSObject();
        pt.put("lat", loc.getLatitude());
        pt.put("lng", loc.getLongitude());
        // −1 marks a missing speed, accuracy or heading. A missing altitude is stored as 0
        // instead.
        pt.put("speed", loc.hasSpeed() ? loc.getSpeed() : -1);          // m/s
        pt.put("accuracy", loc.hasAccuracy() ? loc.getAccuracy() : -1); // m (horizontal)
        pt.put("heading", loc.hasBearing() ? loc.getBearing() : -1);    // deg
        pt.put("alt", loc.hasAltitude() ? loc.getAltitude() : 0);       // m or 0
        double spdAcc = -1;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && loc.hasSpeedAccuracy()) {
            spdAcc = loc.getSpeedAccuracyMetersPerSecond();
        }
        pt.put("speedAccuracy", spdAcc);
        // Falls back to wall-clock time when the fix carries no time.
        pt.put("ts", loc.getTime() > 0 ? loc.getTime() : System.currentTimeMillis());
        // Fold in the native motion signal -> measured g + lean.
        attachMeasured(pt, loc);

        // attachMeasured runs first, so the buffered point, the JS event and any upload all see
        // the measured fields.
        synchronized (BUFFER) {
            BUFFER.addLast(pt);
            while (BUFFER.size() > MAX_BUFFER) BUFFER.pollFirst();   // bound memory
        }
        totalCaptured++;
        // Timestamp of this fix as stored in the point.
        lastFixTsMs = pt.optLong("ts", System.currentTimeMillis());

        // The listener receives the same object that sits in the buffer.
        PointListener l = listener;
        if (l != null) { try { l.onPoint(pt); } catch (Exception ignored) {} }
        maybeUpload();
    }

    // ---- Background upload: batch raw fixes → upload URL ------------------------------

    private void maybeUpload() {
        final String url = uploadUrl;
        if (url == null) return;                       // not armed
        long now = System.currentTimeMillis();
        // lastUploadAttemptMs is reset to 0 per session, so the first fix after arming attempts an
        // upload.
        if (now - lastUploadAttemptMs < UPLOAD_INTERVAL_MS) return;
        if (!uploading.compareAndSet(false, true)) return;   // a batch is already in flight
        // The attempt time is recorded before the buffer is checked, so an empty buffer still
        // waits a full interval.
        lastUploadAttemptMs = now;

        final List<JSObject> batch = new ArrayList<>();
        synchronized (BUFFER) {
            int n = Math.min(UPLOAD_BATCH_MAX, BUFFER.size());
            for (int i = 0; i < n; i++) {
                // Points are removed before posting. A drain during an in-flight upload does not
                // see them, and they return only on failure.
                JSObject p = BUFFER.pollFirst();          // drain the batch; re-queue on failure
                if (p != null) batch.add(p);
            }
        }
        // The flag must be released here, or uploading stays blocked for the rest of the session.
        if (batch.isEmpty()) { uploading.set(false); return; }

        final String origin = uploadOrigin;
        uploadsAttempted++;                                // counted when the batch is dispatched
        new Thread(() -> {
            int code = 0;
            try { code = postBatch(url, origin, batch); } catch (Exception ignored) {}
            lastUploadHttp = code;
            // Code 0 (an exception) counts as failure. Re-adding in reverse with addFirst puts the
            // batch back ahead of newer fixes in its original order. If this exceeds MAX_BUFFER,
            // the trim drops re-queued points first.
            if (code < 200 || code >= 300) {               // re-queue at the FRONT to keep order
                synchronized (BUFFER) {
                    for (int i = batch.size() - 1; i >= 0; i--) BUFFER.addFirst(batch.get(i));
                    while (BUFFER.size() > MAX_BUFFER) BUFFER.pollFirst();
                }
            } else {
                uploadsOk++;
            }
            uploading.set(false);
        }).start();
    }

    /** POST {points:[[t,lat,lng,speed,lean?,mlat?,mlon?,mq?],…]} to the upload URL with the
     * WebView's cookie for that URL and the Origin header. Returns the HTTP code. */
    private int postBatch(String urlStr, String origin, List<JSObject> batch) throws Exception {
        JSONArray arr = new JSONArray();
        for (JSObject p : batch) {
            // Points missing lat, lng or ts are left out of the body without failing the batch.
            if (!p.has("lat") || !p.has("lng") || !p.has("ts")) continue;
            double lat = p.optDouble("lat"), lng = p.optDouble("lng");
            // Milliseconds round to the nearest second: 12,499 becomes 12 and 12,500 becomes 13.
            long t = Math.round(p.optDouble("ts") / 1000.0);           // epoch seconds
            double spd = p.optDouble("speed", -1);
            JSONArray row = new JSONArray();
            row.put(t).put(lat).put(lng);
            // A −1 speed is sent as JSON null.
            if (spd >= 0) row.put(spd); else row.put(JSONObject.NULL);
            boolean hasLean = p.has("lean");
            boolean hasMg = p.has("mq") && p.has("mlat") && p.has("mlon");
            // With measured g, slot 4 holds lean or null so mlat/mlon/mq keep fixed positions.
            if (hasMg) {
                // Rows have 4 slots, 5 with lean only, or 8 with measured g. Slot 4 is null when
                // there is measured g but no lean.
                row.put(hasLean ? p.optDouble("lean") : JSONObject.NULL);   // slot 4
                row.put(p.optDouble("mlat")).put(p.optDouble("mlon")).put(p.optInt("mq"));
            } else if (hasLean) {
                row.put(p.optDouble("lean"));
            }
            arr.put(row);
        }
        JSONObject body = new JSONObject();
        body.put("points", arr);
        byte[] payload = body.toString().getBytes(StandardCharsets.UTF_8);

        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        try {
            conn.setRequestMethod("POST");
            // With these timeouts a stalled server can hold the uploading flag for about 35 s per
            // stage, so no new batch starts meanwhile.
            conn.setConnectTimeout(15000);
            conn.setReadTimeout(20000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            if (origin != null && !origin.isEmpty()) conn.setRequestProperty("Origin", origin);
            // Sends the WebView's cookie for this URL, so the request carries the same session as
            // the web app.
            String cookie = CookieManager.getInstance().getCookie(urlStr);   // WebView session cookie
            if (cookie != null && !cookie.isEmpty()) conn.setRequestProperty("Cookie", cookie);
            try (OutputStream os = conn.getOutputStream()) { os.write(payload); }
            return conn.getResponseCode();
        } finally { conn.disconnect(); }
    }

    /** Points currently waiting in the buffer. */
    public static int bufferSize() {
        synchronized (BUFFER) { return BUFFER.size(); }
    }

    @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
    @Override public void onProviderEnabled(String provider) {}
    @Override public void onProviderDisabled(String provider) {}

    /** Drain + clear the buffer, returning the captured points as a JSArray. */
    public static JSArray drainPoints() {
        JSArray arr = new JSArray();
        synchronized (BUFFER) {
            // Points come out oldest first.
            for (JSObject p : BUFFER) arr.put(p);
            BUFFER.clear();
        }
        return arr;
    }

    @Override
    public void onDestroy() {
        // Location updates, sensors and the running flag are all cleared, so a later start
        // registers afresh.
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        lm = null;
        stopSensors();
        isRunning = false;
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // User swiped the app away — stop everything.
        try { if (lm != null) lm.removeUpdates(this); } catch (Exception ignored) {}
        stopSensors();
        isRunning = false;
        // Removes the ongoing notification before stopping.
        stopForeground(true);
        stopSelf();
        super.onTaskRemoved(rootIntent);
    }

    // ----- notification --------------------------------------------------------------

    private void ensureChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager mgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created once. Changing the name or importance here does not alter an
            // existing channel on the device.
            if (mgr.getNotificationChannel(CHANNEL_ID) == null) {
                NotificationChannel ch = new NotificationChannel(CHANNEL_ID,
                        "INFAMOUZ ride recording",
                        NotificationManager.IMPORTANCE_LOW);   // silent, no sound/vibration
                ch.setDescription("Shown while INFAMOUZ Racing is recording your ride so tracking keeps running with the screen off.");
                ch.setShowBadge(false);
                mgr.createNotificationChannel(ch);
            }
        }
    }

    private Notification buildNotification() {
        // Tapping the notification brings the app back to the foreground.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent contentPi = null;
        if (launch != null) {
            // FLAG_IMMUTABLE is required for PendingIntents on recent Android versions.
            contentPi = PendingIntent.getActivity(this, 0, launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        }

        Intent stopIntent = new Intent(this, BackgroundGeoService.class);
        stopIntent.setAction(ACTION_STOP);
        // Request code 1 keeps this PendingIntent distinct from the content intent. Tapping Stop
        // reaches onStartCommand with ACTION_STOP.
        PendingIntent stopPi = PendingIntent.getService(this, 1, stopIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Generic system icons avoid needing a custom drawable.
        NotificationCompat.Builder b = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("INFAMOUZ — recording your ride")
                .setContentText("Tap to return — or Stop to finish tracking.")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setOngoing(true)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .addAction(android.R.drawable.ic_menu_close_clear_cancel, "Stop", stopPi);
        if (contentPi != null) b.setContentIntent(contentPi);
        return b.build();
    }
}
