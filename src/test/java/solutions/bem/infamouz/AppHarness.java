package solutions.bem.infamouz;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.LocationManager;
import android.os.Looper;

import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowWebView;

/**
 * Starts the app as its launcher does (MainActivity under Robolectric) and talks to BackgroundGeo
 * the way the WebView's JavaScript does: MessageHandler.postMessage in, Capacitor.fromNative out.
 */
abstract class AppHarness {
    ActivityController<MainActivity> app;
    MainActivity activity;
    ShadowWebView webView;
    ShadowLocationManager gps;
    ShadowSensorManager sensors;
    /** The service as the system runs it, once an intent has reached it. */
    ServiceController<BackgroundGeoService> service;
    private int nextCallbackId = 1;

    @Before
    public void startApp() {
        BackgroundGeoService.drainPoints();
        BackgroundGeoService.uploadUrl = null;
        Context context = RuntimeEnvironment.getApplication();
        gps = shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
        sensors = shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
        app = Robolectric.buildActivity(MainActivity.class).setup();
        activity = app.get();
        webView = shadowOf(activity.getBridge().getWebView());
    }

    @After
    public void stopApp() {
        if (service != null) service.destroy();
        app.pause().stop().destroy();
    }

    /** Posts {callbackId, pluginId, methodName, options} and returns the fromNative message. */
    JSObject call(String methodName, String options) throws Exception {
        String id = String.valueOf(nextCallbackId++);
        MessageHandler handler = (MessageHandler) webView.getJavascriptInterface("androidBridge");
        handler.postMessage(new JSObject().put("callbackId", id).put("pluginId", "BackgroundGeo")
                .put("methodName", methodName).put("options", new JSObject(options)).toString());
        idle();
        return lastMessage();
    }

    JSObject call(String methodName) throws Exception { return call(methodName, "{}"); }

    /** The last message that Capacitor evaluated in the WebView. */
    JSObject lastMessage() throws Exception {
        String js = webView.getLastEvaluatedJavascript();
        return js == null ? null : new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    /** Runs what is queued on the plugin thread and the main thread until both are quiet. */
    static void idle() {
        for (int i = 0; i < 3; i++) {
            for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idle();
        }
    }

    void grant(String... permissions) { shadowOf(activity.getApplication()).grantPermissions(permissions); }

    /** Answers Android's pending permission request, granting those given; returns what it asked. */
    List<String> answerPermissions(String... granted) {
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = request.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        int[] results = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            boolean yes = Arrays.asList(granted).contains(names[i]);
            if (yes) grant(names[i]);
            results[i] = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
        idle();
        return Arrays.asList(names);
    }

    /** start() with every permission held, and the service run from the intent it sent. */
    JSObject startRide() throws Exception {
        grant(ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION, POST_NOTIFICATIONS);
        JSObject answer = call("start");
        deliverToService();
        return answer;
    }

    /**
     * Hands the next intent that the app sent to the service, as the system does: the service is
     * created on the first, and destroyed once it has stopped itself.
     */
    void deliverToService() { deliver(sentToService()); }

    /** The next intent that the app sent to the service, or null. */
    Intent sentToService() { return shadowOf(activity.getApplication()).getNextStartedService(); }

    void deliver(Intent intent) {
        if (service == null) service = Robolectric.buildService(BackgroundGeoService.class, intent).create();
        else service.withIntent(intent);
        service.startCommand(0, 1);
        if (shadowOf(service.get()).isStoppedBySelf()) { service.destroy(); service = null; }
        idle();
    }
}
