package alrevik.camera;

import Z4.u_2;

import android.app.Activity;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

/**
 * Platform view that stacks the u_2 camera view under the shared texture layout in one
 * FrameLayout. Constructing it also rebuilds StreamSession.rtmpCamera2.
 */
public class CameraNativeViewRtmp implements PlatformView, SurfaceHolder.Callback, MethodChannel.MethodCallHandler {
    /**
     * This field is static, so each construction replaces the view held here for every user of the
     * field.
     */
    public static u_2 cameraView;

    private boolean surfaceReady = false;
    private int state = 0;
    private Activity activity;
    private FrameLayout frameLayout;
    private final MethodChannel methodChannel;

    public CameraNativeViewRtmp(Activity act, BinaryMessenger messenger, int id) {
        System.out.println("[CameraNativeViewRtmp] instantiated");
        activity = act;

        frameLayout = new FrameLayout(act.getApplicationContext());

        // camera2 full view
        cameraView = new u_2(act);
        SurfaceHolder surfaceHolder = cameraView.getHolder();
        // Registering here makes surfaceCreated, which starts the preview, fire for this view's
        // surface.
        surfaceHolder.addCallback(this);
        // 创建 rtmpCamera2
        StreamSession.rtmpCamera2 = new U4.a_2(cameraView, RtmpConnectionEvents.instance);
        if (!StreamSession.rtmpCamera2.d()) {
            StreamSession.rtmpCamera2.e();
        }
        StreamSession.rtmpCamera2.y(new V4.d_2.a_2() {
            @Override
            public void a(int fps) {
                System.out.println("FPS: " + fps);
            }
        });

        FrameLayout.LayoutParams fullLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        // Children stack in the order they are added. cameraView goes first, so textureLayout lies
        // on top, and both fill the layout. textureLayout must exist before this constructor runs.
        // An Android view may have only one parent, so dispose() takes both out of this layout for
        // the next instance.
        this.frameLayout.addView(cameraView, fullLayoutParams);
        // camera2 preview view
        this.frameLayout.addView(FlutterAlreVikPlugin.textureLayout, fullLayoutParams);

        // Same channel name as CameraNativeViewGeneric, so the view constructed last receives the
        // calls.
        methodChannel = new MethodChannel(messenger, "flutter_bt_encoder/camera_native_view/methods");
        methodChannel.setMethodCallHandler(this);
    }

    private void handleInitCameraOverlay(MethodCall call, MethodChannel.Result result) {
        System.out.println("[CameraNativeViewRtmp] initCameraOverlay called!");
        result.success(null);
    }

    @Override
    public void dispose() {
        // The shared textureLayout is let go, so the next instance can add it. cameraView and
        // StreamSession.rtmpCamera2 keep the objects built in the constructor.
        frameLayout.removeAllViews();
        surfaceReady = false;
        activity = null;
        System.out.println("CameraNativeViewRtmp disposed called");
    }

    @Override
    public View getView() {
        return frameLayout;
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
    public void onFlutterViewAttached(@NonNull View flutterView) {
        System.out.println("onFlutterViewAttached");
    }

    @Override
    public void onFlutterViewDetached() {
        System.out.println("onFlutterViewDetached");
    }

    @Override
    public void surfaceCreated(@NonNull SurfaceHolder holder) {
        Log.d("CameraNativeViewRtmp", "surfaceCreated");
        this.surfaceReady = true;
        // The preview starts as soon as the surface exists. surfaceChanged does nothing here, so
        // later size changes are not applied.
        StreamSession.startPreview(true);
    }

    @Override
    public void surfaceChanged(@NonNull SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(@NonNull SurfaceHolder holder) {

    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        switch (call.method) {
            case "initCameraOverlay":
                handleInitCameraOverlay(call, result);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
