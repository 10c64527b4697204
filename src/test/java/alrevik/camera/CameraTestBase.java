/*
 * Gives every camera test the same starting point and the same way to talk to the plugin.
 * setUpHost first resets the plugin's static fields, then builds a Robolectric activity, gives it
 * a back camera, attaches the plugin through FlutterHost and opens the event stream. Tests send
 * method-channel messages only through call() and its wrappers. They read what the plugin sent
 * back to Dart through sent() and connectionCodes(), which filter the host messenger's record of
 * outgoing messages. Subclasses that add their own @Before methods rely on JUnit running this
 * superclass setup first.
 */
package alrevik.camera;

import android.app.Activity;
import android.os.Environment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import example.FlutterHost;
import io.flutter.plugin.common.BinaryMessenger;

/** A host with the plugins attached, a back camera, Dart listening to the connection events, and a new encoder. */
@RunWith(RobolectricTestRunner.class)
public abstract class CameraTestBase {
    static final String CHANNEL = "flutter_bt_encoder";
    static final String EVENTS = "flutter_bt_encoder.eventchannel";

    Activity activity;
    FlutterHost host;

    @Before
    public void setUpHost() {
        // The plugin keeps its state in statics, which live on from one test to the next.
        FlutterAlreVikPlugin.useCameraFlag = true;
        // The path ends with a separator. PluginTest expects getDefaultStoragePath to end with
        // DCIM followed by the separator.
        StreamSession.storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath() + File.separator;
        StreamSession.recordMethod = 0;
        StreamSession.userMuted = false;
        StreamSession.microphoneSource = new W4.b_2();
        StreamSession.hevcSupported = null;
        StreamSession.cameraManager = null;
        StreamSession.cameraId = null;
        StreamSession.maxExposure = null;
        StreamSession.minExposure = null;
        StreamSession.camera2Source = null;
        StreamSession.filterAttached = false;
        StreamSession.surfaceFilter = null;
        StreamSession.genericStream = null;
        StreamSession.rtmpCamera2 = null;
        // The bitrate test sets this flag to false, and no other setup would turn it back on for
        // the next test.
        RtmpConnectionEvents.useFilePriorityBitRate = true;

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterHost.addBackCamera(activity);
        host = new FlutterHost(activity);
        // This comes after the host exists and before any test sends a message, so the plugin has
        // a listener when a connect emits its first events.
        host.messenger.listen(EVENTS);
    }

    BinaryMessenger.Reply call(String method, Object arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    void connect(int port) {
        // Tests pass the port of a local ServerSocket, or of one they have already closed, to get
        // a successful or a refused connection.
        call("connectionConnect", Map.of("command", "rtmp://localhost:" + port + "/live/key"));
    }

    void newEncoder(boolean usePreviewSurfaceTexture) {
        call("newEncoder", Map.of("usePreviewSurfaceTexture", usePreviewSurfaceTexture));
    }

    BinaryMessenger.Reply preset() {
        // Several tests expect these numbers back: 1000000 as the minBitRate floor and 4000000 as
        // the restored or capped bitrate.
        return call("streamSetResolutionPreset", Map.of("preset", "HD", "width", 1280, "height", 720,
                "bitrate", 4000000.0, "minBitRate", 1000000.0, "fps", 30.0));
    }

    /** What the plugin sent to Dart on a channel under a method ("event" for stream events). */
    List<Object> sent(String channel, String method) {
        List<Object> values = new ArrayList<>();
        for (Object[] message : host.messenger.toDart) {
            // Each recorded message is [channel, method, payload]. The list keeps the order in
            // which the plugin sent them, and tests rely on that order when they index the result.
            if (message[0].equals(channel) && message[1].equals(method)) {
                values.add(message[2]);
            }
        }
        return values;
    }

    List<Object> connectionCodes() {
        List<Object> codes = new ArrayList<>();
        for (Object event : sent(EVENTS, "event")) {
            // Each event is a map whose "data" entry is a map holding "code". An event of any
            // other shape makes these casts throw instead of being skipped.
            codes.add(((Map<?, ?>) ((Map<?, ?>) event).get("data")).get("code"));
        }
        return codes;
    }
}
