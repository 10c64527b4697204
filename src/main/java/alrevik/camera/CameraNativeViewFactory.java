/*
 * Builds the native camera platform view for each Flutter request. When usePreviewSurface is true
 * it builds a CameraNativeViewGeneric, and otherwise a CameraNativeViewRtmp. It keeps the view it
 * built last so getView can hand it out.
 */
package alrevik.camera;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.Nullable;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

public class CameraNativeViewFactory extends PlatformViewFactory {
    private final BinaryMessenger messenger;
    private PlatformView view;
    private Activity activity;
    private boolean usePreviewSurface;

    public CameraNativeViewFactory(Activity act, BinaryMessenger messenger, boolean usePreviewSurface) {
        super(StandardMessageCodec.INSTANCE);
        this.messenger = messenger;
        this.activity = act;
        this.usePreviewSurface = usePreviewSurface;
    }

    @Override
    public PlatformView create(Context context, int viewId, @Nullable Object args) {
        if (usePreviewSurface) {
            view = new CameraNativeViewGeneric(activity, messenger, viewId);
        } else {
            view = new CameraNativeViewRtmp(activity, messenger, viewId);
        }
        return view;
    }

    /**
     * Returns null until create has run, and afterwards only the most recent view, since each
     * create overwrites the field.
     */
    public PlatformView getView() {
        return view;
    }
}
