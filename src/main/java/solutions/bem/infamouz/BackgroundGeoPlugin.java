package solutions.bem.infamouz;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.net.URL;

/**
 * BackgroundGeo — native GPS tracking for the Capacitor shell.
 *
 * Web/JS API:
 *   start() {running}             request permission, launch the foreground GPS service
 *   stop()  {running}             stop the service
 *   drain() {points:[...]}        hand over + CLEAR every fix captured since last drain
 *   isRunning() {running}
 *   configureUpload({url, rideId}) {ok}
 *   getDiagnostics()              permission state, buffer and upload counters
 *
 * Events:
 *   geoPoint  each captured fix
 *
 * Permissions: FINE location is requested first; ACCESS_BACKGROUND_LOCATION is requested
 * after it is granted. The service is only launched once FINE location is held.
 */
@CapacitorPlugin(
        name = "BackgroundGeo",
        permissions = {
                @Permission(alias = "location", strings = {android.Manifest.permission.ACCESS_FINE_LOCATION}),
                @Permission(alias = "bgLocation", strings = {android.Manifest.permission.ACCESS_BACKGROUND_LOCATION}),
                @Permission(alias = "notifications", strings = {android.Manifest.permission.POST_NOTIFICATIONS})
        }
)
public class BackgroundGeoPlugin extends Plugin {

    private BackgroundGeoService.PointListener pointListener;

    @Override
    public void load() {
        // The service holds a single static listener, so the plugin instance that loaded last
        // receives every fix. Exceptions from the bridge are swallowed so that forwarding an event
        // can never interrupt capture.
        BackgroundGeoService.listener = pointListener = pt -> {
            try { notifyListeners("geoPoint", pt); } catch (Exception ignored) {}
        };
    }

    @Override
    protected void handleOnDestroy() {
        // The activity is gone: stop forwarding to it, unless a newer plugin instance took over.
        if (BackgroundGeoService.listener == pointListener) BackgroundGeoService.listener = null;
    }

    // ------------------------------------------------------------------ start / stop --
    @PluginMethod
    public void start(PluginCall call) {
        // Only FINE location gates the flow. When it is already held, the code goes straight to
        // the background-location step without asking for notifications.
        if (getPermissionState("location") != PermissionState.GRANTED) {
            // POST_NOTIFICATIONS is asked for alongside so the foreground-service
            // notification can be shown. Only location is required to proceed.
            requestPermissionForAliases(new String[]{"location", "notifications"}, call, "geoPermCallback");
            return;
        }
        ensureBackgroundThenLaunch(call);
    }

    // The method name must match the "geoPermCallback" string passed to
    // requestPermissionForAliases, so a rename breaks the callback.
    @PermissionCallback
    private void geoPermCallback(PluginCall call) {
        if (getPermissionState("location") == PermissionState.GRANTED) {
            ensureBackgroundThenLaunch(call);
        } else {
            call.reject("location_permission_required");
        }
    }

    /** Request ACCESS_BACKGROUND_LOCATION second, then launch the service. */
    private void ensureBackgroundThenLaunch(PluginCall call) {
        // This is only reached with FINE location held, which keeps background location as a
        // separate, second request.
        if (getPermissionState("bgLocation") != PermissionState.GRANTED) {
            requestPermissionForAliases(new String[]{"bgLocation"}, call, "bgGeoPermCallback");
            return;
        }
        launchService(call);
    }

    // The method name must match the "bgGeoPermCallback" string used in
    // ensureBackgroundThenLaunch.
    @PermissionCallback
    private void bgGeoPermCallback(PluginCall call) {
        // Launch even if background location was declined; foreground location is still held
        // and getDiagnostics() reports the reduced authStatus.
        launchService(call);
    }

    private void launchService(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, BackgroundGeoService.class);
        svc.setAction(BackgroundGeoService.ACTION_START);
        // The call resolves running:true as soon as the intent is sent. The service can still stop
        // itself (permission lost, foreground refused), so isRunning is the state to trust.
        ContextCompat.startForegroundService(ctx, svc);
        JSObject ret = new JSObject();
        ret.put("running", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context ctx = getContext();
        Intent svc = new Intent(ctx, BackgroundGeoService.class);
        svc.setAction(BackgroundGeoService.ACTION_STOP);
        // Plain startService: the stop action never promotes the service to foreground.
        ctx.startService(svc);
        JSObject ret = new JSObject();
        ret.put("running", false);
        call.resolve(ret);
    }

    // -------------------------------------------------------------------------- drain --
    @PluginMethod
    public void drain(PluginCall call) {
        JSObject ret = new JSObject();
        // Draining empties the service's shared buffer, so points handed to JS here are no longer
        // available to the background upload.
        ret.put("points", BackgroundGeoService.drainPoints());
        call.resolve(ret);
    }

    @PluginMethod
    public void isRunning(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("running", BackgroundGeoService.isRunning);
        call.resolve(ret);
    }

    // -------------------------------------------------------------- configureUpload --
    /** Arm the service's background server-upload. {url, rideId}. Safe to call before the
     * GPS service starts. */
    @PluginMethod
    public void configureUpload(PluginCall call) {
        String url = call.getString("url");
        if (url == null || url.isEmpty()) { call.reject("bad_upload_url"); return; }
        // A non-null uploadUrl arms uploading from the next captured fix onward.
        BackgroundGeoService.uploadUrl = url;
        BackgroundGeoService.rideId = call.getString("rideId", "");
        // Derive the Origin header value (scheme://host[:port]) from the upload URL.
        String origin = "";
        try {
            URL u = new URL(url);
            int port = u.getPort();
            origin = u.getProtocol() + "://" + u.getHost() + (port > 0 ? ":" + port : "");
        } catch (Exception ignored) {}
        // A malformed URL leaves the origin empty, and postBatch then sends no Origin header,
        // while the URL itself stays stored.
        BackgroundGeoService.uploadOrigin = origin;
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    // ------------------------------------------------------------- getDiagnostics --
    @PluginMethod
    public void getDiagnostics(PluginCall call) {
        boolean fgLoc = getPermissionState("location") == PermissionState.GRANTED;
        boolean bgLoc = getPermissionState("bgLocation") == PermissionState.GRANTED;
        String auth = bgLoc ? "always" : (fgLoc ? "whenInUse" : "denied");
        int age = -1;
        long lf = BackgroundGeoService.lastFixTsMs;
        // Whole seconds, rounded: a fix 2,400 ms old gives 2 and one 2,500 ms old gives 3. The
        // value is -1 until the first fix of the session, because startUpdates resets lastFixTsMs
        // to 0.
        if (lf > 0) age = (int) Math.round((System.currentTimeMillis() - lf) / 1000.0);
        JSObject ret = new JSObject();
        ret.put("authStatus", auth);
        ret.put("allowsBg", bgLoc);
        ret.put("plistHasLocationMode", true);
        ret.put("bufferCount", BackgroundGeoService.bufferSize());
        ret.put("totalCapturedSinceStart", BackgroundGeoService.totalCaptured);
        ret.put("lastFixAgeSeconds", age);
        ret.put("sigChangeActive", BackgroundGeoService.sigChangeActive);
        ret.put("uploadsAttempted", BackgroundGeoService.uploadsAttempted);
        ret.put("uploadsOk", BackgroundGeoService.uploadsOk);
        ret.put("lastUploadHttp", BackgroundGeoService.lastUploadHttp);
        call.resolve(ret);
    }
}
