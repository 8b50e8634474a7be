// Stand-in for Flutter's io.flutter.embedding.engine.FlutterEngine: no Dart VM; it holds the in-process
// messenger (getDartExecutor), the platform view registry and the plug-ins.
package io.flutter.embedding.engine;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewsController;

public class FlutterEngine {
    private final BinaryMessenger messenger = new BinaryMessenger();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final PluginRegistry plugins;

    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(new FlutterPlugin.FlutterPluginBinding(
                context.getApplicationContext(), messenger, platformViewsController.getRegistry()));
    }

    public BinaryMessenger getDartExecutor() {
        return messenger;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    /**
     * Only detaches the plug-ins, unlike Flutter, whose destroy also releases the native engine.
     */
    public void destroy() {
        plugins.removeAll();
    }
}
