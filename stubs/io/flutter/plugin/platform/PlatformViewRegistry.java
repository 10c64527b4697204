// Stand-in for the Flutter host (not Flutter's code): keeps view factories by view type so the
// host can create a view.
package io.flutter.plugin.platform;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PlatformViewRegistry {
    private final Map<String, PlatformViewFactory> factories = new HashMap<>();

    public boolean registerViewFactory(String viewType, PlatformViewFactory factory) {
        return factories.putIfAbsent(viewType, factory) == null;
    }

    /** The host creates a view of a registered type, as Dart's platform view widget asks it to. */
    public PlatformView createView(String viewType, Context context, int viewId) {
        // Always passes null creation args, where Flutter hands the factory the params Dart sent.
        // An unregistered type throws NullPointerException.
        return factories.get(viewType).create(context, viewId, null);
    }
}
