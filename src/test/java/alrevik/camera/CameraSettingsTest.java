/*
 * Robolectric tests that drive the camera streaming plugin through the call helper from
 * CameraTestBase and then check the static StreamSession state and the reply each call returns.
 * Before each test an encoder is registered through newEncoder, so every test starts from the same
 * codec setup. The tests cover preview sizing and presets, the listed resolutions and frame rates,
 * HEVC detection, the choice of audio source, stabilisation, zoom and exposure.
 */
package alrevik.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodecList;

import java.util.List;
import java.util.Map;

public class CameraSettingsTest extends CameraTestBase {

    @Before
    public void setUpEncoder() {
        // Runs before every test, so each test sees the encoder that newEncoder registers.
        newEncoder(true);
    }

    @Test
    public void presetPreviewsOnTheTextureAtTheSetSize() {
        // The reply to the preset call carries the id of the texture that the preview draws on.
        assertEquals(FlutterAlreVikPlugin.textureLayout.getSurfaceTextureId(), preset().value);
        // The surface configured at 1280x720 is the same object the stream previews into, so the
        // preview takes the preset's size.
        assertSame(FlutterAlreVikPlugin.textureLayout.configureSurfaceTexture(1280, 720), StreamSession.genericStream.previewTarget);
        assertEquals(1280, StreamSession.genericStream.previewWidth);
        assertEquals(720, StreamSession.genericStream.previewHeight);
        assertSame(StreamSession.camera2Source, StreamSession.genericStream.q());

        // minBitRate, like the other arguments, may be left out.
        assertTrue(call("streamSetResolutionPreset", Map.of("preset", "HD")).answered);
        // With minBitRate left out, the HD preset leaves minBitrate at 3000000.
        assertEquals(3000000, (int) StreamSession.minBitrate);
    }

    @Test
    public void resolutionsAreWidthFirstAndFpsClampedTo30To60() {
        // The reply is a JSON string, and Gson turns its numbers into doubles, which is why the
        // expected frame rates are 30.0 and 60.0.
        Map<?, ?> json = new Gson().fromJson((String) call("streamGetAvailableCameraResolutions", null).value, Map.class);
        // Each size is written width first, and the sizes are listed from largest to smallest.
        assertEquals(List.of("1920x1080", "1280x720", "640x480"), json.get("resolutions"));
        assertEquals(List.of(30.0, 60.0), json.get("fps"));
    }

    @Test
    public void hevcIsSupportedWhenAnEncoderIsListed() {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 1280, 720);
        // Adds a fake HEVC encoder with surface input to the Robolectric codec list, so the
        // support check can find one.
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("hevc.encoder").setIsEncoder(true)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format)
                        .setIsEncoder(true).setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface}).build())
                .build());
        assertEquals(true, call("streamIsHEVCSupported", null).value);

        ShadowMediaCodecList.reset();
        // Clearing hevcSupported makes the next call look at the now-empty codec list again
        // instead of reusing the earlier true.
        StreamSession.hevcSupported = null;
        assertEquals(false, call("streamIsHEVCSupported", null).value);
    }

    @Test
    public void audioSourceSwitches() {
        call("streamSetAudioSource", Map.of("source", "noaudio"));
        assertTrue(StreamSession.genericStream.audioSource instanceof W4.c_2);
        call("streamSetAudioSource", Map.of("source", "microphone"));
        // Switching back to microphone restores the shared microphoneSource instance, which is
        // checked by identity.
        assertSame(StreamSession.microphoneSource, StreamSession.genericStream.audioSource);
    }

    @Test
    public void stabilisationHoldsOnlyWhereTheCameraListsIt() throws Exception {
        CameraManager manager = (CameraManager) activity.getSystemService(android.content.Context.CAMERA_SERVICE);
        // Only the video stabilisation modes OFF and ON are listed for camera 0, and no optical
        // modes are set.
        shadowOf(manager.getCameraCharacteristics("0")).set(CameraCharacteristics.CONTROL_AVAILABLE_VIDEO_STABILIZATION_MODES,
                new int[]{CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_OFF, CameraMetadata.CONTROL_VIDEO_STABILIZATION_MODE_ON});
        call("streamSetVideoStabilization", Map.of("enabled", true));
        call("streamSetOpticalVideoStabilization", Map.of("enabled", true));
        assertTrue(StreamSession.getCamera2Source().t());
        assertFalse(StreamSession.getCamera2Source().s());

        call("streamSetVideoStabilization", Map.of("enabled", false));
        // Turning stabilisation off is checked through the same getter that was true above.
        assertFalse(StreamSession.getCamera2Source().t());
    }

    @Test
    public void zoomRangesAndLevel() {
        // The range comes from the camera set up in CameraTestBase, as minimum and maximum.
        assertEquals(List.of(1.0, 8.0), call("streamGetAvailableZoomRanges", null).value);
        call("streamSetZoomLevel", Map.of("level", 2.5));
        // A delta of 0 is enough because 2.5 is exactly representable as a float.
        assertEquals(2.5f, StreamSession.genericStream.q().zoom, 0f);
    }

    @Test
    public void exposureLevelMapsOntoTheCompensationRange() {
        call("streamSetExposureLevel", Map.of("level", 75.0));
        // The level is not passed through as it is: 75.0 lands on compensation step 6 of the test
        // camera's range.
        assertEquals(6, StreamSession.genericStream.q().exposure);
    }
}
