// Stand-in for Flutter's io.flutter.embedding.engine.plugins.PluginRegistry: add attaches a plug-in
// (one per class) to the engine; removeAll detaches them all.
package io.flutter.embedding.engine.plugins;

import java.util.ArrayList;
import java.util.List;

/**
 * A class here; Flutter's PluginRegistry is an interface the engine implements.
 */
public class PluginRegistry {
    private final FlutterPlugin.FlutterPluginBinding binding;
    private final List<FlutterPlugin> plugins = new ArrayList<>();

    public PluginRegistry(FlutterPlugin.FlutterPluginBinding binding) {
        this.binding = binding;
    }

    public void add(FlutterPlugin plugin) {
        for (FlutterPlugin p : plugins) {
            if (p.getClass() == plugin.getClass()) return;
        }
        plugins.add(plugin);
        plugin.onAttachedToEngine(binding);
    }

    public void removeAll() {
        for (FlutterPlugin p : plugins) {
            p.onDetachedFromEngine(binding);
        }
        plugins.clear();
    }
}
