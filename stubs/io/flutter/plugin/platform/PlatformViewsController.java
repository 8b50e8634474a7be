// Stand-in for Flutter's io.flutter.plugin.platform.PlatformViewsController: its registry, and
// createView, with which the host creates the view the Dart side asks for and which, as the engine
// does, places the view in a parent view of its own.
package io.flutter.plugin.platform;

import android.content.Context;
import android.widget.FrameLayout;

public class PlatformViewsController {
    private final PlatformViewRegistry registry = new PlatformViewRegistry();

    public PlatformViewRegistry getRegistry() {
        return registry;
    }

    /** The factory's view (null when it gives none), placed in a new parent. */
    public PlatformView createView(Context context, String viewType, int viewId, Object args) {
        // An unregistered viewType throws NullPointerException here; Flutter throws
        // IllegalStateException.
        PlatformView view = registry.getFactory(viewType).create(context, viewId, args);
        if (view != null) {
            new FrameLayout(context).addView(view.getView());
        }
        return view;
    }
}
