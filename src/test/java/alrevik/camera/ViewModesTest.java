/*
 * Covers the two preview paths. With newEncoder(false), the preview runs on a SurfaceView that the
 * host creates through the platform-view factory registered under VIEW_TYPE. With useCameraFlag
 * set to false, the plugin streams and records through rtmpCamera2, and this test checks a failed
 * recording start, a connection, a recording during the stream, and a failed stream during
 * recording.
 */
package alrevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceView;

import org.junit.Test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.util.List;
import java.util.Map;

import example.FlutterHost;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformView;

public class ViewModesTest extends CameraTestBase {
    static final String VIEW_TYPE = "flutter_bt_encoder/camera_native_view";

    @Test
    public void surfaceViewModePreviewsOnTheHostCreatedView() {
        newEncoder(false);
        preset();
        PlatformView view = host.views.createView(VIEW_TYPE, activity, 0);
        SurfaceView surfaceView = (SurfaceView) view.getView();
        // The preview target is only set once the surface reports a size, here 640 × 480.
        shadowOf(surfaceView).getFakeSurfaceHolder().emitSurfaceChanged(0, 640, 480);

        assertSame(surfaceView, StreamSession.genericStream.previewTarget);
        // The view answers its own method channel, VIEW_TYPE + "/methods".
        BinaryMessenger.Reply reply = host.call(VIEW_TYPE + "/methods", "initCameraPreview", null);
        assertTrue(reply.answered && reply.implemented);
    }

    @Test
    public void rtmpCamera2PathStreamsAndRecords() throws IOException {
        // This must be set before newEncoder. The base class sets it back to true before every
        // test.
        FlutterAlreVikPlugin.useCameraFlag = false;
        newEncoder(true);
        newEncoder(false);
        // The camera screen opens again after its first view is disposed.
        host.views.createView(VIEW_TYPE, activity, 0).dispose();
        host.views.createView(VIEW_TYPE, activity, 1);

        // A recording whose encoder can't be prepared reports false.
        call("streamSetResolutionPreset", Map.of("bitrate", 0.0, "minBitRate", 0.0));
        String basePath = activity.getCacheDir().getAbsolutePath();
        assertEquals(false, call("streamStartFileRecord", Map.of("fileName", "none", "basePath", basePath)).value);
        assertFalse(new File(basePath, "none.mp4").exists());
        assertEquals(1, preset().value);

        try (ServerSocket server = new ServerSocket(0)) {
            connect(server.getLocalPort());
            assertEquals(List.of("NetStream.Publish.Start", "NetConnection.Connect.Success"), connectionCodes());
            assertTrue(StreamSession.rtmpCamera2.o());

            assertEquals(true, call("streamStartFileRecord", Map.of("fileName", "clip", "basePath", basePath)).value);
            assertTrue(new File(basePath, "clip.mp4").isFile());
            assertTrue(StreamSession.rtmpCamera2.n());
            // While the stream records, g() reads 1000000, the preset's minBitRate.
            assertEquals(1000000, StreamSession.rtmpCamera2.g());
            call("streamClose", null);
        }
        // A failed stream while recording restores the preset's bitrate and reports it.
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            port = server.getLocalPort();
        }
        // Nothing listens on this port, so the connection ends with Connect.Closed. g() goes back
        // to 4000000, and that is the only bitrate update Dart receives.
        connect(port);
        FlutterHost.idle();
        assertEquals("NetConnection.Connect.Closed", connectionCodes().get(connectionCodes().size() - 1));
        assertEquals(4000000, StreamSession.rtmpCamera2.g());
        assertEquals(List.of(Map.of("streamBitRate", 4000000)), sent(CHANNEL, "onRtmpStreamBitRateUpdated"));
    }
}
