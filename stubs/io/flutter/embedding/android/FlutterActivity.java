// Stand-in for Flutter's io.flutter.embedding.android.FlutterActivity: onCreate creates the engine and
// hands it to configureFlutterEngine; onDestroy destroys it. There is no generated plug-in list here,
// so the base configureFlutterEngine adds nothing; the host adds plug-ins through getFlutterEngine().
package io.flutter.embedding.android;

import android.app.Activity;
import android.os.Bundle;

import io.flutter.embedding.engine.FlutterEngine;

public class FlutterActivity extends Activity {
    private FlutterEngine flutterEngine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        flutterEngine = new FlutterEngine(this);
        configureFlutterEngine(flutterEngine);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Always destroyed; Flutter spares an engine taken from its cache.
        flutterEngine.destroy();
    }

    public void configureFlutterEngine(FlutterEngine flutterEngine) {
    }

    public FlutterEngine getFlutterEngine() {
        return flutterEngine;
    }
}
