/*
 * Serves as the Flutter plugin entry point and publishes its bindings, activity, messenger,
 * texture registry and channels in static fields for the other classes in this package.
 * onAttachedToEngine creates the main flutter_bt_encoder method channel, the event channel and the
 * entry_bridge channel. onAttachedToActivity then fills in activity, application and context and
 * builds the main and event channels again through setUpChannels. Calls on the main channel go
 * first to StreamSession, then to RtmpConnectionEvents, and reach the local switch only when
 * neither one claims the method.
 */
package alrevik.camera;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Point;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.EventChannel;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

public class FlutterAlreVikPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, EventChannel.StreamHandler {

    /**
     * Kept static because onAttachedToActivity reads the application context and texture registry
     * from it, so onAttachedToEngine must run first.
     */
    public static FlutterPlugin.FlutterPluginBinding flutterPluginBinding;
    public static ActivityPluginBinding activityPluginBinding;

    public static Activity activity;
    public static Application application;
    public static Context context;

    public static String pluginTag = "flutter_bt_encoder";
    public static MethodChannel methodChannel;
    public static EventChannel eventChannel;
    /**
     * Set in onListen and never cleared in this class. RtmpConnectionEvents calls success on it
     * from the main thread.
     */
    public static EventChannel.EventSink eventSink;
    public static BinaryMessenger messenger;
    public static TextureRegistry textureRegistry;

    public static boolean useCameraFlag = true;

    public static boolean usePreviewSurfaceTexture = true;

    public static CameraNativeViewFactory cameraViewFactory;
    /**
     * CameraNativeViewRtmp adds this layout to its own FrameLayout, so it must exist before that
     * view is constructed.
     */
    public static TextureFrameLayout textureLayout;
    public static Point previewSize;

    public static MethodChannel overlayChannel;
    public static MethodChannel entryBridgeChannel;

    RtmpConnectionEvents connectionHandler;
    StreamSession streamSession;


    /**
     * Creates fresh main and event channels on the given messenger and points them at this plugin.
     * A new handler on the same channel name takes the place of the old one in the messenger.
     */
    private void setUpChannels(BinaryMessenger messenger, Context context, Application application, Activity activity, TextureRegistry textureRegistry, ActivityPluginBinding activityBinding) {
        this.activity = activity;
        this.application = application;
        this.context = context;
        this.messenger = messenger;
        this.textureRegistry = textureRegistry;
        methodChannel = new MethodChannel(messenger, "flutter_bt_encoder");
        methodChannel.setMethodCallHandler(this);

        eventChannel = new EventChannel(messenger, "flutter_bt_encoder.eventchannel");
        eventChannel.setStreamHandler(this);
    }

    private void releaseResources() {
        this.activityPluginBinding = null;
        this.activity = null;
        // Only the activity-scoped fields and the main method channel are cleared here.
        // eventChannel, eventSink, context, messenger and the textureRegistry set by setUpChannels
        // keep their values.
        methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        this.application = null;
    }

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding flutterPluginBinding) {
        Log.d(pluginTag, "onAttachedToEngine() called!!!");
        this.flutterPluginBinding = flutterPluginBinding;
        this.messenger = flutterPluginBinding.getBinaryMessenger();
        methodChannel = new MethodChannel(this.messenger, "flutter_bt_encoder");
        methodChannel.setMethodCallHandler(this);
        eventChannel = new EventChannel(this.messenger, "flutter_bt_encoder.eventchannel");
        eventChannel.setStreamHandler(this);
        entryBridgeChannel = new MethodChannel(this.messenger, "flutter_bt_encoder/entry_bridge");
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Flutter detaches the activity first, and releaseResources has already cleared methodChannel.
        if (methodChannel != null) methodChannel.setMethodCallHandler(null);
        methodChannel = null;
        eventChannel.setStreamHandler(null);
        eventChannel = null;
        this.flutterPluginBinding = null;
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding activityPluginBinding) {
        Log.d(pluginTag, "onAttachedToActivity() called!!!");
        this.activityPluginBinding = activityPluginBinding;
        this.activity = activityPluginBinding.getActivity();
        // The cast holds only if the binding's application context is an Application instance.
        this.application = (Application) this.flutterPluginBinding.getApplicationContext();
        this.context = this.flutterPluginBinding.getApplicationContext();
        setUpChannels(
                flutterPluginBinding.getBinaryMessenger(),
                this.context,
                this.application,
                this.activity,
                this.flutterPluginBinding.getTextureRegistry(),
                this.activityPluginBinding
        );
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // A configuration change goes through the full detach and attach paths, so the main and
        // event channels are released and rebuilt each time.
        this.onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        this.onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        releaseResources();
    }

    @Override
    public void onListen(Object arguments, EventChannel.EventSink events) {
        // Each new listen replaces the sink, so events always go to the latest Dart listener.
        eventSink = events;
    }

    @Override
    public void onCancel(Object arguments) {

    }

    public void resetState() {
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // The order matters: a method that StreamSession claims never reaches RtmpConnectionEvents
        // or the switch below.
        if (StreamSession.handleMethodCall(call, result)) {
            return;
        } else if (RtmpConnectionEvents.handleConnectionMethod(call, result)) {
            return;
        }

        switch (call.method) {
            case "newEncoder":
                Log.d(pluginTag, "[FlutterAlreVikPlugin] newEncoderStream!!!");
                // The argument is unboxed to boolean, so the call must carry a boolean
                // usePreviewSurfaceTexture.
                usePreviewSurfaceTexture = call.argument("usePreviewSurfaceTexture");
                // The new RtmpConnectionEvents becomes RtmpConnectionEvents.instance and replaces
                // any earlier one. StreamSession receives the same preview flag, and the reply is
                // 1 once both exist.
                connectionHandler = new RtmpConnectionEvents(this);
                streamSession = new StreamSession(this, usePreviewSurfaceTexture);
                result.success(1);
                break;
            case "getVersion":
                result.success(null);
                break;
            default:
                result.notImplemented();
                break;
        }
    }
}
