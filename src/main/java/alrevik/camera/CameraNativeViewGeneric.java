/*
 * Hosts a plain SurfaceView as a Flutter platform view and links its surface lifecycle to the
 * static StreamSession. When the surface reports its size, that size is stored in StreamSession's
 * default width and height, and then startPreview(true) is called. On destroy, genericStream.Q()
 * runs only when genericStream.r() returns true. It also answers initCameraPreview on the
 * camera_native_view method channel.
 */
package alrevik.camera;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

public class CameraNativeViewGeneric implements PlatformView, SurfaceHolder.Callback, MethodChannel.MethodCallHandler {

    private boolean previewReady = false;

    private int state = 0;

    private SurfaceView surfaceView;
    private Context context;
    private Activity activity;
    private final MethodChannel methodChannel;

    public CameraNativeViewGeneric(Activity act, BinaryMessenger messenger, int id) {
        System.out.println("[CameraNativeViewGeneric] instantiated");
        activity = act;
        surfaceView = new SurfaceView(act);
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        // The callback is registered in the constructor, before the view is attached, so this
        // object receives every surface event from the first surfaceCreated on.
        surfaceHolder.addCallback(this);

        // CameraNativeViewRtmp uses this same channel name, so calls go to whichever view set its
        // handler last, and methods this view does not know get notImplemented.
        methodChannel = new MethodChannel(messenger, "flutter_bt_encoder/camera_native_view/methods");
        methodChannel.setMethodCallHandler(this);
    }

    private void handleInitCameraPreview(MethodCall call, MethodChannel.Result result) {
        System.out.println("[CameraNativeViewGeneric] initCameraPreview called!");
        // Replies null at once and ignores the call arguments.
        result.success(null);
    }

    @Override
    public void dispose() {
        // The surface callback is removed. The channel handler stays, as the channel is shared
        // with the view constructed last.
        surfaceView.getHolder().removeCallback(this);
        previewReady = false;
        activity = null;
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void onFlutterViewAttached(@NonNull View flutterView) {
        PlatformView.super.onFlutterViewAttached(flutterView);
    }

    @Override
    public void onFlutterViewDetached() {
        PlatformView.super.onFlutterViewDetached();
    }

    @Override
    public void onInputConnectionLocked() {
        PlatformView.super.onInputConnectionLocked();
    }

    @Override
    public void onInputConnectionUnlocked() {
        PlatformView.super.onInputConnectionUnlocked();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("CameraNativeViewGeneric", "surfaceCreated");
        previewReady = true;
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("CameraNativeViewGeneric", "surfaceChanged width=" + width + ", height=" + height);
        Log.d("CameraNativeViewGeneric", "setPreviewResolution width=" + StreamSession.recordWidth + ", height=" + StreamSession.recordHeight);
        // The new size is stored before startPreview(true) runs, so the preview call comes after
        // it is in place. The recordWidth and recordHeight logged above are not changed here.
        StreamSession.defaultWidth = width;
        StreamSession.defaultHeight = height;
        StreamSession.startPreview(true);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // genericStream is read without a null check, so it must be set whenever this view's
        // surface can be destroyed.
        if (StreamSession.genericStream.r()) {
            StreamSession.genericStream.Q();
        }
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "initCameraPreview":
                handleInitCameraPreview(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
