package solutions.bem.infamouz;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

/** The app's start: Capacitor's WebView shell with the BackgroundGeo plugin registered. */
public class MainActivity extends BridgeActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerPlugin(BackgroundGeoPlugin.class);
        super.onCreate(savedInstanceState);
    }
}
