/*
 * Exercises a session on the generic stream: useCameraFlag is left true, the encoder uses the
 * preview surface texture and the HD preset is set before each test. Connections go to a local
 * ServerSocket. An open socket gives Connect.Success and a port already closed gives
 * Connect.Closed. Each test reads the resulting codes in order from connectionCodes. The tests
 * also cover bitrate reports, file recording, the overlay filter, and pause and resume.
 */
package alrevik.camera;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaScannerConnection;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.ByteBuffer;
import java.util.List;
import java.util.Map;

import example.FlutterHost;

public class StreamTest extends CameraTestBase {

    @Before
    public void setUpStream() {
        newEncoder(true);
        preset();
    }

    @Test
    public void connectPublishesAndStreamCloseDisconnects() throws IOException, InterruptedException {
        // Port 0 asks the system for any free port. The socket stays open for the whole connect,
        // so the connection succeeds.
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server.getLocalPort());
            assertEquals(List.of("NetStream.Publish.Start", "NetConnection.Connect.Success"), connectionCodes());
            call("streamClose", null);
        }
        // Index 2 is the code that follows Publish.Start and Connect.Success.
        assertEquals("NetStream.Publish.Disconnect", connectionCodes().get(2));
        // genericStream.t() must read false once streamClose has run.
        assertFalse(StreamSession.genericStream.t());

        // The library may report a publish start from its own thread.
        Thread worker = new Thread(() -> RtmpConnectionEvents.instance.d("rtmp://localhost/live/key"));
        worker.start();
        worker.join();
        // Runs pending main-looper work, so an event the plugin passed to the main thread reaches
        // Dart before the assertion. The new code is the fourth one, at index 3.
        FlutterHost.idle();
        assertEquals("NetStream.Publish.Start", connectionCodes().get(3));
    }

    @Test
    public void connectToNothingIsClosed() throws IOException {
        int port;
        try (ServerSocket server = new ServerSocket(0)) {
            // The socket is closed before the connect. Nothing is listening on the port, so the
            // connection is refused and reported as Connect.Closed.
            port = server.getLocalPort();
        }
        connect(port);
        assertEquals(List.of("NetStream.Publish.Start", "NetConnection.Connect.Closed"), connectionCodes());
    }

    @Test
    public void connectionCloseEndsTheStream() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server.getLocalPort());
            call("connectionClose", null);
        }
        assertEquals("NetStream.Publish.Disconnect", connectionCodes().get(2));
    }

    @Test
    public void measuredBitrateReachesDartWithRecordMethodFloors() throws IOException {
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server.getLocalPort());
        }
        call("streamSetRecordMethod", Map.of("value", 2));
        // Worked numbers with recordMethod 2: while file-priority bitrate is on, a measured 500000
        // is reported as 1000000 (the preset minBitRate). Once it is off, 100000 is reported as
        // 250000 and 9000000 is capped at 4000000, the preset bitrate.
        RtmpConnectionEvents.instance.h(500000);
        call("streamSetUseFilePriorityBitRate", Map.of("value", false));
        RtmpConnectionEvents.instance.h(100000);
        RtmpConnectionEvents.instance.h(9000000);
        // Bitrate updates are only asserted after pending main-looper work has run.
        FlutterHost.idle();

        assertEquals(List.of(Map.of("streamBitRate", 1000000), Map.of("streamBitRate", 250000), Map.of("streamBitRate", 4000000)),
                sent(CHANNEL, "onRtmpStreamBitRateUpdated"));
        // The last reported value, 4000000, is also the bitrate the stream ends up using.
        assertEquals(4000000, StreamSession.genericStream.videoBitrate);
    }

    @Test
    public void fileRecordCreatesTheFileAndScansIt() {
        String basePath = activity.getCacheDir().getAbsolutePath();
        // The reply is true, and the file is created as basePath + separator + fileName + ".mp4".
        // Its path is also handed to the media scanner.
        assertEquals(true, call("streamStartFileRecord", Map.of("fileName", "clip", "basePath", basePath)).value);
        String path = basePath + File.separator + "clip.mp4";
        assertTrue(new File(path).isFile());
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(path));

        assertEquals(true, call("streamPauseFileRecord", null).value);
        assertEquals(true, call("streamResumeFileRecord", null).value);
        call("streamStopFileRecord", null);
        // genericStream.s() must read false once streamStopFileRecord has run.
        assertFalse(StreamSession.genericStream.s());
    }

    @Test
    public void overlayBytesAreDrawnOntoTheFilterSurface() throws IOException {
        // These dimensions must match the bytes sent later: 2 × 1 pixels at 4 bytes each gives 8
        // bytes.
        call("streamSetOverlayDimensions", Map.of("width", 2, "height", 1));
        try (ServerSocket server = new ServerSocket(0)) {
            connect(server.getLocalPort());
        }
        // The filter is attached during connect. From then on the GL interface holds the plugin's
        // surfaceFilter and draws it onto the preview's SurfaceTexture.
        T4.GlInterface gl = StreamSession.genericStream.l();
        assertSame(StreamSession.surfaceFilter, gl.filter);
        assertSame(gl.filterSurface, shadowOf(StreamSession.previewSurface).getSurfaceTexture());

        int[] frames = {0};
        gl.filterSurface.setOnFrameAvailableListener(texture -> frames[0]++);
        byte[] pixels = {1, 2, 3, 4, 5, 6, 7, 8};
        // The bytes are copied unchanged into overlayBitmap, and one new frame is signalled on the
        // filter surface.
        call("streamTransferFlutterWidgetBytes", Map.of("bytes", pixels));
        ByteBuffer held = ByteBuffer.allocate(pixels.length);
        StreamSession.overlayBitmap.copyPixelsToBuffer(held);
        assertArrayEquals(pixels, held.array());
        assertEquals(1, frames[0]);

        call("streamClearFilters", null);
        // Clearing the filters detaches the surfaceFilter from the GL interface.
        assertNull(gl.filter);
    }

    @Test
    public void pauseAndResumeLiveStreamingLeaveAUserMuteAlone() {
        // Pausing pauses the video and mutes the microphone. Resuming undoes both.
        call("streamPauseLiveStreaming", null);
        assertTrue(StreamSession.genericStream.l().videoPaused);
        assertTrue(StreamSession.microphoneSource.muted);
        call("streamResumeLiveStreaming", null);
        assertFalse(StreamSession.genericStream.l().videoPaused);
        assertFalse(StreamSession.microphoneSource.muted);

        call("streamSetMicrophoneMuted", Map.of("muted", true));
        call("streamPauseLiveStreaming", null);
        call("streamResumeLiveStreaming", null);
        // A mute set by the user survives a pause and resume, so resuming does not unmute it.
        assertTrue(StreamSession.microphoneSource.muted);
    }
}
