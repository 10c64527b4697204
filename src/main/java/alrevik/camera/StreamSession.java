/*
 * Serves the camera plugin's streaming and recording method calls. handleMethodCall dispatches on
 * the method name, stores settings in static fields and forwards work to one of two backends:
 * genericStream when FlutterAlreVikPlugin.useCameraFlag is true, rtmpCamera2 otherwise. All state
 * is static, so every handler, callback and constructor call shares one session.
 * streamSetResolutionPreset fills in the size, fps, bitrate, profile and level, then startPreview
 * prepares the encoder with them, and recording and publishing reuse the same values. Overlay
 * frames need streamSetOverlayDimensions first, which creates the bitmap and the filter that
 * attachFilter installs.
 */
package alrevik.camera;

import C4.n_2;

import Z4.u_2;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;
import android.util.Range;
import android.util.Size;
import android.view.Surface;
import android.view.SurfaceView;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class StreamSession {

  public static StreamSession instance;
  /**
   * Set from the "encoder" argument on every streamSetResolutionPreset. It is left null when that
   * argument is absent, and shouldUseHevc treats null like "auto".
   */
  public static String videoEncoder;
  /**
   * Null until streamSetResolutionPreset, which falls back to 1280x720. The encoder preparation
   * and the SurfaceTexture preview size both use these two fields.
   */
  public static Integer recordWidth;
  public static Integer recordHeight;
  /**
   * Set by streamSetOverlayDimensions. The filter callback reads them again when it sizes the
   * overlay surface, so a later call with new values also changes what that callback uses.
   */
  public static Integer overlayWidth;
  public static Integer overlayHeight;
  public static Integer defaultWidth = 1280;
  public static Integer defaultHeight = 720;
  /**
   * Null until streamSetResolutionPreset. The profile lookups take a double, so fps is unboxed
   * there and must already be set before startPreview or a recording start.
   */
  public static Integer fps;
  /**
   * Replaced by streamSetResolutionPreset, whose own default is the same 8,000,000.
   */
  public static Integer bitrate = 8000000;
  public static Integer minBitrate = 3000000;
  public static Integer fallbackBitrate = 250000;
  /**
   * Looked up once in streamSetResolutionPreset and passed as they are to rtmpCamera2.w.
   * startPreviewGenericStream looks the values up again instead, so the two agree only while
   * resolutionPreset, fps and the encoder choice are unchanged.
   */
  public static Integer recordProfile;
  public static Integer recordProfileLevel;
  /**
   * Before streamSetResolutionPreset runs this is null. A lookup then builds a tag such as
   * "null:30", which matches no table key.
   */
  static String resolutionPreset;
  /**
   * Appended after a dot both to every recorded file name and to the scanned path, so the two
   * always use the same value.
   */
  static String fileExtension = "mp4";
  /**
   * Compared case-insensitively with "default" in startPreviewGenericStream, so it must not be
   * null there. streamSetResolutionPreset replaces a missing value with "default".
   */
  public static String cameraName = "default";
  /**
   * The path ends with a separator, so file names are appended directly.
   */
  static String storagePath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath()
          + File.separator;
  private static String recordName;

  static U4.a_2 rtmpCamera2;
  static T4.c_2 genericStream;
  static X4.a_2 camera2Source;
  static ByteBuffer frameBuffer = null;
  /**
   * Replaced on every streamSetOverlayDimensions call. streamTransferFlutterWidgetBytes copies
   * each frame into whichever bitmap is current.
   */
  static Bitmap overlayBitmap;
  static Integer overlaySrcBytesPerRow;
  static Integer overlayDestBytesPerRow;
  static Surface previewSurface;

  /**
   * Filled lazily from the camera's AE compensation range and never reset, so they describe the
   * camera that cameraId named when they were first read.
   */
  static Integer maxExposure;
  static Integer minExposure;
  static MethodChannel.Result pauseRecordResult;
  static MethodChannel.Result resumeRecordResult;
  /**
   * Set by streamStartFileRecord and read when the scanned path is built, so it must name the file
   * the active recording writes.
   */
  static String fileName;
  static boolean filterAttached = false;
  /**
   * Null until streamSetOverlayDimensions creates it. Each call replaces it, and attachFilter
   * installs whichever instance is current.
   */
  static K4.c_2 surfaceFilter;
  /**
   * Created once when the class loads. The constructor makes microphoneSource genericStream's
   * audio source, and setAudioSource switches between these two instances.
   */
  static W4.b_2 microphoneSource = new W4.b_2();
  static W4.c_2 noAudioSource = new W4.c_2();
  /**
   * Turns the resolution map into the JSON string that streamGetAvailableCameraResolutions replies
   * with.
   */
  static com.google.gson.Gson gson = new com.google.gson.Gson();
  static Boolean defaultEnabled = true;
  /**
   * Both are filled lazily by getCameraManager. cameraId stays null until the first call, and
   * getCameraCharacteristics returns null while it is null.
   */
  static CameraManager cameraManager;
  static String cameraId = null;
  static int recordMethod = 0;
  static int recordAttempts = 0;
  /**
   * Passed unchanged to every encoder preparation, in both backends.
   */
  static int maxKeyFrameInterval = 2;
  static int maxRetries = 3;
  /**
   * Null means the codec list has not been scanned yet. After the first isHevcSupported call it
   * holds the answer for the rest of the process.
   */
  static Boolean hevcSupported;
  /**
   * Keys are "<preset>:<fps>" with fps 30 or 60. This table and recordProfileLevels,
   * recordProfilesHevc and recordProfileLevelsHevc must keep the same key set, or the profile and
   * level for a preset can disagree about being null.
   */
  public static Map recordProfiles = new HashMap<String, Integer>()
  {{
    put("4K:60", 8);
    put("4K:30", 8);
    put("HD:60", 8);
    put("HD:30", 8);
    put("SD:60", 8);
    put("SD:30", 2);
    put("LOW:60", 1);
    put("LOW:30", 1);
    // UW matches 4K in all four tables, and each W-prefixed preset matches its unprefixed one (W4K
    // as 4K, WHD as HD, WSD as SD). A new preset therefore needs both fps keys added to every
    // table.
    put("UW:60", 8);
    put("UW:30", 8);
    put("W4K:60", 8);
    put("W4K:30", 8);
    put("WHD:60", 8);
    put("WHD:30", 8);
    put("WSD:60", 8);
    put("WSD:30", 2);
  }};
  /**
   * Looked up with the same tag as recordProfiles. For every preset the 60 fps level is at least
   * the 30 fps one; for LOW the two are equal.
   */
  public static Map recordProfileLevels = new HashMap<String, Integer>()
  {{
    put("4K:60", 131072);
    put("4K:30", 65536);
    put("HD:60", 8192);
    put("HD:30", 4096);
    put("SD:60", 2048);
    put("SD:30", 512);
    put("LOW:60", 256);
    put("LOW:30", 256);
    put("UW:60", 131072);
    put("UW:30", 65536);
    put("W4K:60", 131072);
    put("W4K:30", 65536);
    put("WHD:60", 8192);
    put("WHD:30", 4096);
    put("WSD:60", 2048);
    put("WSD:30", 512);
  }};
  /**
   * Used instead of recordProfiles whenever shouldUseHevc is true, just as the next table replaces
   * recordProfileLevels.
   */
  public static Map recordProfilesHevc = new HashMap<String, Integer>()
  {{
    put("4K:60", 2);
    put("4K:30", 2);
    put("HD:60", 1);
    put("HD:30", 1);
    put("SD:60", 1);
    put("SD:30", 1);
    put("LOW:60", 1);
    put("LOW:30", 1);
    put("UW:60", 2);
    put("UW:30", 2);
    put("W4K:60", 2);
    put("W4K:30", 2);
    put("WHD:60", 1);
    put("WHD:30", 1);
    put("WSD:60", 1);
    put("WSD:30", 1);
  }};
  public static Map recordProfileLevelsHevc = new HashMap<String, Integer>()
  {{
    put("4K:60", 1048576);
    put("4K:30", 1048576);
    put("HD:60", 1024);
    put("HD:30", 1024);
    put("SD:60", 1024);
    put("SD:30", 256);
    put("LOW:60", 64);
    put("LOW:30", 64);
    put("UW:60", 1048576);
    put("UW:30", 1048576);
    put("W4K:60", 1048576);
    put("W4K:30", 1048576);
    put("WHD:60", 1024);
    put("WHD:30", 1024);
    put("WSD:60", 1024);
    put("WSD:30", 256);
  }};

  static boolean userMuted = false;

  /**
   * Never assigned elsewhere in this class, so on API 23 and later canUseHardwareCanvas always
   * chooses lockHardwareCanvas.
   */
  private static boolean hardwareCanvasEnabled = true;

  private static FlutterAlreVikPlugin plugin;

  /**
   * genericStream and instance are set only when useCameraFlag is true. In the other mode, any
   * handler that touches genericStream directly relies on it having been set elsewhere. The
   * preview views are initialised in both modes.
   */
  public StreamSession(FlutterAlreVikPlugin plugin, boolean usePreviewSurfaceTexture) {
    StreamSession.plugin = plugin;
    // Written before initPreviewSurfaceViews, which reads it to choose between a SurfaceTexture
    // layout and a SurfaceView factory.
    FlutterAlreVikPlugin.usePreviewSurfaceTexture = usePreviewSurfaceTexture;
    if (FlutterAlreVikPlugin.useCameraFlag) {
      instance = this;
      // Every construction in camera-flag mode replaces genericStream, and all the static handlers
      // then act on the newest one.
      genericStream = new T4.c_2(FlutterAlreVikPlugin.context, RtmpConnectionEvents.instance);
      genericStream.G(new V4.d_2.a_2() {
        @Override
        public void a(int fps) {}
      });
      genericStream.W().b(10);
      // The microphone is the initial audio source; streamSetAudioSource can switch to
      // noAudioSource later.
      genericStream.h(microphoneSource);
      genericStream.l().y(true);
    }
    initPreviewSurfaceViews();
    System.out.println("***3");
  }

  public static void reset() {
    // Only streaming is stopped. A file recording, the attached filter, the overlay and the cached
    // camera values are left as they are.
    stopStreaming();
  }

  /**
   * Returns true when the method was handled and its result answered exactly once. Returns false
   * otherwise, so the caller can try other handlers.
   */
  public static boolean handleMethodCall(MethodCall call, MethodChannel.Result result) {

    if (call.method.equals("getDefaultStoragePath")){
      // The value ends with a separator and reflects the last basePath given to
      // streamStartFileRecord, if there was one.
      result.success(StreamSession.storagePath);
      return true;
    }

    else if (call.method.equals("streamDispose")){
      // This lifecycle call and the two after it only acknowledge; none of them releases the
      // stream or stops a recording.
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamOnDetached")){
      System.out.println("[RtmpStreamHandler] onDetach called()");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamOnResume")){
      System.out.println("[RtmpStreamHandler] onResume called()");

      System.out.println("[RtmpStreamHandler] onResume called() *1");

      System.out.println("[RtmpStreamHandler] onResume called() *2");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamClose")){

      // Stops streaming only; a running file recording needs streamStopFileRecord.
      stopStreaming();
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamRegisterTexture")){
      Log.d("RtmpStream", "registerTexture called.");
      // The reply is 1 on every call.
      result.success(1);
      return true;
    }

    // Used for image overlays
    else if (call.method.equals("streamTransferFlutterWidgetBytes")){

      // A missing "bytes" argument leaves bytes null and the length check below throws, so callers
      // must always send it.
      byte[] bytes = call.argument("bytes");

      // The buffer is reallocated only when the incoming size changes; otherwise it is cleared and
      // reused. The byte count must cover the whole overlay bitmap at 4 bytes per pixel, since
      // copyPixelsFromBuffer throws when the buffer is too small. A 1280x720 overlay needs
      // 3,686,400 bytes.
      if(frameBuffer == null || frameBuffer.capacity() != bytes.length) {
        frameBuffer = ByteBuffer.allocate(bytes.length);
      }else {
        frameBuffer.clear();
      }

      // At this point the buffer's capacity equals bytes.length, so the put always fits.
      frameBuffer.put(bytes);
      // flip sets the limit to the bytes just written and rewinds the position to 0. Without it,
      // copyPixelsFromBuffer would start reading at the end of the data.
      frameBuffer.flip();


      // overlayBitmap exists only after streamSetOverlayDimensions has run. That call must come
      // before the first frame.
      overlayBitmap.copyPixelsFromBuffer(frameBuffer);

      Canvas canvas = null;
      // Any failure to lock, including previewSurface still being null before the filter callback
      // has run, is swallowed by the catch. The call still answers with success.
      try {
        if (canUseHardwareCanvas()) {
          canvas = previewSurface.lockHardwareCanvas();
        }else {
          canvas = previewSurface.lockCanvas(null);
        }

        // Clearing first is needed because drawBitmap with a null paint blends over the existing
        // pixels. Without the clear, transparent parts of the new overlay would keep the previous
        // frame.
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        canvas.drawBitmap(overlayBitmap, 0, 0, null);
      }
      catch (Exception e){}
      finally {
        // The canvas is posted only if the lock succeeded. Unlocking a canvas that was never
        // locked would throw.
        if (canvas != null){
          previewSurface.unlockCanvasAndPost(canvas);
        }
      }


      result.success(null);
      return true;
    }

    else if (call.method.equals("streamAttachVideo")){
      Map source = call.argument("source");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamAttachAudio")){
      Map source = call.argument("source");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetOverlayDimensions")){
      System.out.println("[RtmpStreamHandler] setOverlayDimensions");

      overlayWidth = call.argument("width");
      // If width or height is missing, the call returns early with success and keeps the previous
      // bitmap and filter. The missing dimension is still stored as null.
      if(overlayWidth == null) {
        result.success(null);
        return true;
      }

      overlayHeight = call.argument("height");
      if(overlayHeight == null) {
        result.success(null);
        return true;
      }

      System.out.println("overlayWidth=" + overlayWidth);
      System.out.println("overlayHeight=" + overlayHeight);

      // ARGB_8888 stores 4 bytes per pixel, so the source stride is width * 4; a width of 1280
      // gives 5120. getRowBytes is kept separately because the bitmap's row stride may include
      // padding.
      overlayBitmap = Bitmap.createBitmap(
              overlayWidth,
              overlayHeight,
              Bitmap.Config.ARGB_8888
      );

      overlaySrcBytesPerRow = overlayWidth * 4;
      overlayDestBytesPerRow = overlayBitmap.getRowBytes();

      System.out.println("overlaySrcBytesPerRow="+overlaySrcBytesPerRow);
      System.out.println("overlayDestBytesPerRow="+overlayDestBytesPerRow);


      System.out.println("[RtmpStreamHandler] Using surfaceFilterRender");
      // previewSurface is assigned only when this callback runs. Overlay frames that arrive
      // earlier fail to lock a canvas and are dropped.
      surfaceFilter = new K4.c_2(new K4.c_2.a_2() {
        @Override
        public void a(SurfaceTexture surfaceTexture) {
          // The buffer size matches the overlay dimensions so the canvas is the same size as the
          // bitmap drawn at 0,0.
          surfaceTexture.setDefaultBufferSize(overlayWidth, overlayHeight);
          previewSurface = new Surface(surfaceTexture);
        }
      });

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamClearFilters")){
      // removeFilter clears filterAttached before it touches the backend. Even if it throws, the
      // next attachFilter therefore does not try to remove the filter again.
      try {
        removeFilter();
      } catch (Exception e) {
        e.printStackTrace();
      }
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSendEntryBridgeMessage")){
      try {
        System.out.println("**1");
        // A null message is passed through unchanged. Without an entry bridge channel, the message
        // is only logged.
        String message = call.argument("message");
        sendMessageToEntryBridge(message);
      } catch (Exception e) {
        e.printStackTrace();
      }
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamPauseLiveStreaming")){

      // Also mutes the microphone, unless the user has already muted it.
      genericStream.l().u();

      applyMicrophoneMuted(true);

      // The reply is true whatever happened to the stream or the microphone.
      result.success(true);
      return true;
    }

    else if (call.method.equals("streamResumeLiveStreaming")){

      // Mirrors the pause handler: the microphone is unmuted only if the user did not mute it.
      genericStream.l().G();

      applyMicrophoneMuted(false);

      result.success(true);
      return true;
    }

    else if (call.method.equals("streamSetResolutionPreset")){
      System.out.println("streamsetResolutionPreset called");
      // This local shadows the static resolutionPreset. The field is written only after the
      // default below has been applied.
      String resolutionPreset = call.argument("preset");
      recordWidth = call.argument("width");
      recordHeight = call.argument("height");
      // encoder and camera overwrite their fields on every call, even when the arguments are
      // absent. A missing encoder stays null, and a missing camera becomes "default".
      videoEncoder = call.argument("encoder");
      cameraName = call.argument("camera");


      // These three are read as Double, so Dart must send them as decimals (30.0, not 30). An
      // integer would decode as Integer and fail this assignment.
      Double tempBitrate = call.argument("bitrate");
      Double tempMinBitrate = call.argument("minBitRate");
      Double tempSelectedFrameRate = call.argument("fps");

      // Absent arguments fall back to SD, 1280x720, camera "default", 8,000,000 and 3,000,000 for
      // the two bitrates, and 30 fps.
      if (resolutionPreset == null)
      {
        resolutionPreset = "SD";
      }
      if (recordWidth == null)
      {
        recordWidth = 1280;
      }
      if (recordHeight == null)
      {
        recordHeight = 720;
      }
      if (cameraName == null)
      {
        cameraName = "default";
      }
      if (tempBitrate == null)
      {
        tempBitrate = 8000000.0;
      }
      if (tempSelectedFrameRate == null)
      {
        tempSelectedFrameRate = 30.0;
      }
      if (tempMinBitrate == null)
      {
        tempMinBitrate = 3000000.0;
      }



      // The preset and truncated fps form the lookup tag for the profile tables.
      StreamSession.resolutionPreset = resolutionPreset;
      StreamSession.fps = tempSelectedFrameRate.intValue();
      // intValue truncates toward zero, so a bitrate of 2500000.9 is stored as 2500000.
      StreamSession.bitrate = tempBitrate.intValue();
      StreamSession.minBitrate = tempMinBitrate.intValue();

      // Both lookups call shouldUseHevc, so the first preset call may trigger the one-time codec
      // scan.
      recordProfile = getRecommendedRecordProfileFor(
              StreamSession.resolutionPreset,
              StreamSession.fps
      );

      recordProfileLevel = getRecommendedRecordProfileLevelFor(
              StreamSession.resolutionPreset,
              StreamSession.fps
      );

      System.out.println("Selected width: "+recordWidth);
      System.out.println("Selected height: "+recordHeight);

      System.out.println("Selected FPS: "+fps);
      System.out.println("Selected Bitrate: "+bitrate);
      System.out.println("Selected Encoder: "+videoEncoder);
      System.out.println("Selected Record Profile: "+recordProfile);
      System.out.println("Selected Record Profile Level: "+recordProfileLevel);
      System.out.println("maxKeyFrame: "+maxKeyFrameInterval);


      // The texture id is returned only in SurfaceTexture mode with the camera flag; otherwise the
      // reply is always 1.
      if (FlutterAlreVikPlugin.usePreviewSurfaceTexture && FlutterAlreVikPlugin.useCameraFlag) {
        // startPreview's result is not checked; the reply is sent whether or not the encoder was
        // prepared.
        StreamSession.startPreview(true);
        result.success(FlutterAlreVikPlugin.textureLayout.getSurfaceTextureId());
      }else {
        StreamSession.startPreview(false);
        result.success(1);
      }
      System.out.println("streamsetResolutionPreset complete");

      return true;
    }

    else if (call.method.equals("streamGetAvailableCameraResolutions")){
      System.out.println("streamgetAvailableCameraResolutions");

      HashMap<String, Object> response = new HashMap<String, Object>();

      // A new source object is built from the activity on every call, separate from genericStream
      // and rtmpCamera2.
      R4.b_2 adaptiveSource = new U4.a_2(new u_2(FlutterAlreVikPlugin.activity), RtmpConnectionEvents.instance);

      List<Size> camera2SourceAvailableResolutions = adaptiveSource.k();
      List<Range<Integer>> camera2SourceAvailableFPS = adaptiveSource.l();

      System.out.println("camera2SourceAvailableResolutions = "+camera2SourceAvailableResolutions);
      System.out.println("camera2SourceAvailableFPS = "+camera2SourceAvailableFPS);

      ArrayList<String> resolutionsList = new ArrayList<String>();

      // Both bounds start at 30, and the loop can only lower the minimum and raise the maximum.
      // After the clamp below, the first entry is therefore always 30. The second entry is the
      // highest reported upper bound, limited to 30..60. For example, ranges [15,30] and [30,120]
      // report [30,60].
      Integer minFps = 30;
      Integer maxFps = 30;
      for (Range<Integer> fpsRange: camera2SourceAvailableFPS){
        if (minFps == null || fpsRange.getLower() < minFps){
          minFps = fpsRange.getLower();
        }
        if (maxFps == null || fpsRange.getUpper() > maxFps){
          maxFps = fpsRange.getUpper();
        }
      }

      System.out.println("minFps = "+minFps);
      System.out.println("maxFps = "+maxFps);

      // reported frame rates are clamped to the range 30..60
      if (minFps < 30){
        minFps = 30;
      }
      if (maxFps > 60){
        maxFps = 60;
      }

      ArrayList<Integer> fpsArrayList = new ArrayList<Integer>();
      fpsArrayList.add(minFps);
      fpsArrayList.add(maxFps);

      // Sizes are normalised so that width >= height: 720x1280 is reported as "1280x720". A size
      // listed in both orientations therefore appears twice.
      for(Size size : camera2SourceAvailableResolutions){

        Integer width = size.getWidth();
        Integer height = size.getHeight();
        if(height > width){
          width = size.getHeight();
          height = size.getWidth();
        }
        String resolution = width.toString() + "x" + height.toString();
        resolutionsList.add(resolution);
      }

      response.put("resolutions", resolutionsList);
      response.put("fps", fpsArrayList);

      System.out.println("response = ");
      System.out.println(response);

      // The reply is a JSON string, not a map. With one resolution 1280x720 and fps bounds 30 and
      // 60 it reads {"resolutions":["1280x720"],"fps":[30,60]}, with the key order left to
      // HashMap.
      String responseString = gson.toJsonTree(response).toString();

      result.success(responseString);
      return true;
    }

    else if (call.method.equals("streamSetVideoSettings")){
      Map settings = call.argument("settings");

      if(settings == null) {
        result.success(null);
        return true;
      }

      // Each value must be an Integer or absent; any other type fails its cast before the reply is
      // sent.
      Integer width = (Integer)settings.get("width");
      Integer height = (Integer)settings.get("height");
      Integer frameInterval = (Integer)settings.get("frameInterval");
      Integer bitrate = (Integer)settings.get("bitrate");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetAudioSettings")){
      Map settings = call.argument("settings");

      if(settings == null) {
        result.success(null);
        return true;
      }

      Integer bitrate = (Integer)settings.get("bitrate");
      Boolean muted = (Boolean)settings.get("muted");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamIsHEVCSupported")){
      // Only the first call scans the codec list; later calls return the cached answer.
      result.success(isHevcSupported());
      return true;
    }

    else if (call.method.equals("streamSetAudioSource")){
      String source = call.argument("source");
      setAudioSource(source);

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetVideoStabilization")){

      // The "enabled" argument is unboxed to boolean, so it must be present. Stabilisation goes
      // through the shared camera2Source in both modes.
      setVideoStabilization(call.argument("enabled"));
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetOpticalVideoStabilization")){

      // The same rule holds as for video stabilisation: "enabled" must be present.
      setOpticalVideoStabilization(call.argument("enabled"));
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetWhiteBalanceLevel")){

      Double level = call.argument("level");

      System.out.println("streamSetWhiteBalanceLevel = "+level);

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamGetAvailableZoomRanges")){
      // The range comes from the shared camera2Source in both modes. The reply holds its bounds as
      // doubles, for example [1.0, 8.0].
      Range<Float> zoom = getCamera2Source().r();


      ArrayList<Double> rangeValues = new ArrayList<Double>();
      rangeValues.add((double)zoom.getLower());
      rangeValues.add((double)zoom.getUpper());

      result.success(rangeValues);
      return true;
    }

    else if (call.method.equals("streamSetZoomLevel")){
      Double speed = call.argument("speed");
      Double level = call.argument("level");
      if (level == null)
      {
        level = 1.0;
      }
      // The zoom level defaults to 1.0. The camera-flag mode applies it to the generic stream's
      // source; the other mode goes through rtmpCamera2.
      if(FlutterAlreVikPlugin.useCameraFlag) {
        setZoomLevel(level);
      }else {
        setZoomLevelRtmpCamera2(level);
      }


      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetExposureLevel")){
      // A missing level is acknowledged without changing the exposure.
      Double level = call.argument("level");
      if (level == null)
      {
        result.success(null);
        return true;
      }
      // Exposure is applied only in camera-flag mode; the other mode ignores the call.
      if(FlutterAlreVikPlugin.useCameraFlag) {
        setExposureLevel(level);
      }
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamEnablePause")){


      result.success(null);
      return true;
    }

    else if (call.method.equals("streamPlay")){
      String name = call.argument("name");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamPublish")){
      String name = call.argument("name");

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamDisablePause")){

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamStartFileRecord")){

      // A basePath permanently replaces storagePath. Later recordings without a basePath keep
      // using the last one, and the file-created scan builds its path from the same field.
      fileName = call.argument("fileName");
      String tempStoragePath = call.argument("basePath");
      if (tempStoragePath != null)
      {
        storagePath = tempStoragePath + File.separator;
      }

      System.out.println("[RtmpStreamHandler] streamStartFileRecord fileName = "+fileName);

      // basePath is passed on, so the start methods assign the same storagePath again. Both
      // backends join it with fileName and fileExtension.
      boolean recordingStarted = startFileRecord(fileName, tempStoragePath);

      // In camera-flag mode, true means the record controller was started; the media scan follows
      // when the RECORDING status arrives.
      result.success(recordingStarted);
      return true;
    }

    else if (call.method.equals("streamStopFileRecord")){

      // Each backend stops the recording and then requests a media scan of storagePath + fileName.
      stopFileRecord();
      result.success(null);
      return true;
    }

    else if (call.method.equals("streamPauseFileRecord")){
      // Outside camera-flag mode the reply is always false.
      result.success(pauseFileRecord());
      return true;
    }

    else if (call.method.equals("streamResumeFileRecord")){

      result.success(resumeFileRecord());
      return true;
    }

    else if (call.method.equals("streamSetMicrophoneMuted")){
      // The argument is unboxed, so "muted" must be present. The choice is also stored in
      // userMuted.
      setMicrophoneMuted(call.argument("muted"));

      result.success(null);

      return true;
    }

    else if (call.method.equals("streamSetFrameRate")){

      result.success(null);
      return true;
    }

    else if (call.method.equals("streamSetRecordMethod")){
      setRecordMethod(call.argument("value"));

      result.success(null);
      return true;
    }

    return false;
  }

  /**
   * A null value selects method 0.
   */
  public static void setRecordMethod(Integer value) {
    if (value == null) {
      value = 0;
    }
    recordMethod = value;
  }


  public static boolean canUseHardwareCanvas(){
    // lockHardwareCanvas exists only from API 23; older devices always use the software
    // lockCanvas.
    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      return hardwareCanvasEnabled;
    }else {
      return false;
    }
  }

  public static void initPreviewSurfaceViews() {
    Log.d("RtmpStream", "[FlutterAlreVikPlugin] attempting initPreviewSurfaceViews");

    // If the messenger, activity or texture registry is missing, this returns without creating any
    // preview view.
    if(FlutterAlreVikPlugin.messenger == null){
      return;
    }

    if(FlutterAlreVikPlugin.activity == null){
      return;
    }

    if(FlutterAlreVikPlugin.textureRegistry == null){
      return;
    }

    try {
      // SurfaceTexture mode releases any previous layout before making a new one, so at most one
      // layout is held at a time.
      if(FlutterAlreVikPlugin.usePreviewSurfaceTexture) {
        Log.d("RtmpStream", "[FlutterAlreVikPlugin] initPreviewSurfaceViews -- using SurfaceTexture");
        if (FlutterAlreVikPlugin.textureLayout != null) {
          FlutterAlreVikPlugin.textureLayout.release();
        }
        FlutterAlreVikPlugin.textureLayout = new TextureFrameLayout("showRenderedOverlay");
      }else {
        Log.d("RtmpStream", "[FlutterAlreVikPlugin] initPreviewSurfaceViews -- using SurfaceView");
        // SurfaceView mode builds a new factory on every call and registers it under the same view
        // type name.
        FlutterAlreVikPlugin.cameraViewFactory = new CameraNativeViewFactory(FlutterAlreVikPlugin.activity, FlutterAlreVikPlugin.messenger, FlutterAlreVikPlugin.useCameraFlag);
        FlutterAlreVikPlugin.flutterPluginBinding.getPlatformViewRegistry().registerViewFactory(
                "flutter_bt_encoder/camera_native_view", FlutterAlreVikPlugin.cameraViewFactory
        );
      }
    }catch (Exception e){
      // Failures are only printed, and the caller is not told that no preview view exists.
      e.printStackTrace();
    }
  }

  /**
   * The result of the first scan is cached for the life of the process. Only encoders are
   * considered, and a supported type containing "video/hevc" counts.
   */
  public static boolean isHevcSupported() {

    if (hevcSupported != null) {
      return hevcSupported;
    }

    int numCodecs = MediaCodecList.getCodecCount();
    MediaCodecInfo codecInfo = null;

    // The scan stops at the first encoder with an HEVC type; every type seen before that is
    // printed.
    for (int i = 0; i < numCodecs; i++) {
      codecInfo = MediaCodecList.getCodecInfoAt(i);

      if (!codecInfo.isEncoder()) {
        continue;
      }

      String[] types = codecInfo.getSupportedTypes();
      for (int j = 0; j < types.length; j++) {
        System.out.println(types[j]);
        if (types[j].contains("video/hevc")) {
          Log.e("RtmpStream", "HEVC encoder is available on this device.");
          hevcSupported = true;
          return true;
        }
      }
    }

    Log.e("RtmpStream", "HEVC encoder is not available on this device.");
    hevcSupported = false;
    return false;
  }

  /**
   * A null encoder, "auto" or "h.265" (case-insensitive) selects HEVC when the device has an
   * encoder for it. Any other value, such as "h.264", selects H.264.
   */
  public static boolean shouldUseHevc() {
    if (videoEncoder == null) {
      return isHevcSupported();
    }
    if (videoEncoder.equalsIgnoreCase("auto")) {
      return isHevcSupported();
    }
    if (videoEncoder.equalsIgnoreCase("h.265")) {
      return isHevcSupported();
    }
    return false;
  }

  public static Integer getRecommendedRecordProfileFor(String resolutionPreset, double fps) {

    System.out.println("[RtmpStream] getRecommendedRecordProfileFor("+resolutionPreset+", "+fps+"); ");

    Integer profile = null;

    // The cast truncates the fps, so 29.97 gives "HD:29". Only the ":30" and ":60" keys exist, so
    // any other rate, or an unknown preset, returns null. For example, "SD" at 30.0 gives the tag
    // "SD:30".
    String tag = resolutionPreset + ":" + ((int)fps);
    System.out.println("tag = "+tag);

    // The profile and level lookups both decide through shouldUseHevc, which is also what
    // selectEncoder uses. This keeps the chosen table in step with the encoder that gets selected.
    if (shouldUseHevc()) {
      profile = (Integer) recordProfilesHevc.get(tag);
    }else {
      profile = (Integer) recordProfiles.get(tag);
    }

    System.out.println("  profile = "+profile);

    return profile;
  }

  /**
   * Mirrors getRecommendedRecordProfileFor with the level tables. "HD" at 60 fps gives 8192 with
   * H.264 and 1024 with HEVC.
   */
  public static Integer getRecommendedRecordProfileLevelFor(String resolutionPreset, double fps) {

    System.out.println("[RtmpStream] getRecommendedRecordProfileLevelFor("+resolutionPreset+", "+fps+"); ");

    Integer level = null;

    String tag = resolutionPreset + ":" + ((int)fps);

    if (shouldUseHevc()) {
      level = (Integer) recordProfileLevelsHevc.get(tag);
    }else {
      level = (Integer) recordProfileLevels.get(tag);
    }

    System.out.println("  level = "+level);

    return level;
  }

  static void notifyFileCreated(int segmentNumber) {
    // Every call in this class passes 0, so the paths scanned from here never get a part suffix.
    sendFileCreatedBroadcast(segmentNumber);
  }

  private static void sendFileCreatedBroadcast(int segmentNumber) {


    try {

      // Segments 0 and 1 have no suffix, and later segments get "-partN": fileName "clip" with
      // segment 2 gives storagePath + "clip-part2.mp4". The name comes from the static fileName
      // set by streamStartFileRecord, and storagePath must still be the one used when recording
      // started.
      String path = StreamSession.storagePath + StreamSession.fileName;
      String segmentSuffix = "";
      if (segmentNumber > 1) {
        segmentSuffix = "-part"+segmentNumber;
      }

      path += (segmentSuffix + "." + StreamSession.fileExtension);

      System.out.println("[RtmpStreamHandler] sendFileCreatedBroadcast filePath = "+path);

      // This needs a non-null activity. Any exception, including a missing activity, is caught and
      // only printed.
      MediaScannerConnection.scanFile(FlutterAlreVikPlugin.activity.getApplicationContext(),
              new String[]{path}, null,
              new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                  System.out.println("[RtmpStreamHandler] onScanCompleted File "+path+" was scanned successfully: "+ uri);
                }
              });


    }catch (Exception e){
      e.printStackTrace();
    }
  }

  public static void sendMessageToEntryBridge(String message){

    // The message is sent to Dart as the only argument of "onMessage", without waiting for a
    // reply.
    if (FlutterAlreVikPlugin.entryBridgeChannel != null) {
      System.out.println("[RtmpStreamHandler] sendMessageToEntryBridge message = "+message);
      FlutterAlreVikPlugin.entryBridgeChannel.invokeMethod("onMessage", message);
    }else {
      System.out.println("[RtmpStreamHandler] sendMessageToEntryBridge, FlutterAlreVikPlugin.entryBridgeChannel = null");
    }


  }

/* Record Controller Start */

  public static boolean pauseFileRecord() {

    System.out.println("[RtmpStreamHandler] pauseFileRecord()");

    boolean res = false;
    // Outside camera-flag mode nothing is paused and false is returned.
    if (FlutterAlreVikPlugin.useCameraFlag) {
      res = pauseFileRecordGenericStream();
    }

    return res;
  }

  public static boolean pauseFileRecordGenericStream() {

    System.out.println("[RtmpStreamHandler] pauseFileRecordGenericStream()");

    // Returns true once v() returns; any exception turns into false.
    try {
      genericStream.v();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }

  public static boolean resumeFileRecord() {

    System.out.println("[RtmpStreamHandler] resumeFileRecord()");

    boolean res = false;
    if (FlutterAlreVikPlugin.useCameraFlag) {
      res = resumeFileRecordGenericStream();
    }

    return res;
  }

  public static boolean resumeFileRecordGenericStream() {

    System.out.println("[RtmpStreamHandler] resumeFileRecordGenericStream()");

    // As with pausing, the result is true once D() returns and false on any exception.
    try {
      genericStream.D();
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }

    return false;
  }
/* Record Controller End */

/* Start/Stop Record Start */

  public static boolean startFileRecord(String fileName, String basePath) {

    recordAttempts = 0;

    boolean recordStarted = false;

    // The backend is chosen by useCameraFlag, and each start method applies basePath to
    // storagePath again.
    if (FlutterAlreVikPlugin.useCameraFlag) {
      recordStarted = startFileRecordGenericStream(fileName, basePath);
    } else {
      recordStarted = startFileRecordRtmpCamera2(fileName, basePath);
    }

    return recordStarted;
  }

  public static boolean startFileRecordRtmpCamera2(String fileName, String basePath) {
    if (basePath != null) {
      storagePath = basePath + File.separator;
    }

    // The encoder is chosen before preparation. The choice comes from the same shouldUseHevc
    // decision that picked recordProfile and recordProfileLevel.
    selectEncoder();

    System.out.println("Record width: "+recordWidth);
    System.out.println("Record height: "+recordHeight);

    System.out.println("Selected FPS: "+fps);
    System.out.println("Record Bitrate: "+bitrate);
    System.out.println("maxKeyFrame: "+maxKeyFrameInterval);
    System.out.println("Record Profile: "+getRecommendedRecordProfileFor(resolutionPreset, fps));
    System.out.println("Record Profile Level: "+getRecommendedRecordProfileLevelFor(resolutionPreset, fps));


    if (rtmpCamera2 != null) {
      try {
        // For storagePath ".../DCIM/", fileName "clip" and extension "mp4", this gives
        // ".../DCIM/clip.mp4". That is the same path the media scan builds for segment 0.
        String recordPath = storagePath + fileName + "." + fileExtension;

        boolean prepared = false;

        // When o() is true, J is called straight away, with no preparation and no filter
        // reattachment.
        if (rtmpCamera2.o() == false){

          // w runs only after s returns true, and the recording starts only if both succeed.
          // recordProfile and recordProfileLevel come from the last streamSetResolutionPreset.
          prepared = rtmpCamera2.s(
                  128000,
                  44100,
                  true,
                  false,
                  false
          );

          if (prepared == true){

            prepared = rtmpCamera2.w(
                    StreamSession.recordWidth,
                    StreamSession.recordHeight,
                    fps,
                    StreamSession.bitrate,
                    maxKeyFrameInterval,
                    L4.f_2.b(FlutterAlreVikPlugin.context),
                    recordProfile,
                    recordProfileLevel
            );
          }

          if (prepared == true){
            // attachFilter reads rtmpCamera2 here, which the null check above guarantees is set.
            attachFilter();
            rtmpCamera2.J(recordPath);
            System.out.println("started recording to "+recordPath);
          }else {
            System.out.println("Something went wrong preparing encoder, file recording not started");
            return false;
          }
        } else {
          rtmpCamera2.J(recordPath);
        }

        // The scan is requested as soon as recording starts, on both the freshly prepared path and
        // the already-prepared path.
        notifyFileCreated(0);

        return true;
      } catch (Exception e) {
        e.printStackTrace();
        // This uses the same P() as stopFileRecordRtmpCamera2.
        rtmpCamera2.P();
        System.out.println("startFileRecord exception!!!");
      }
    }
    return false;
  }

  public static void stopFileRecord() {
    System.out.println("[RtmpStreamHandler] stopFileRecord()");
    // The backend that gets stopped is the one the flag selects now, which matches the one that
    // started the recording only while the flag is unchanged.
    if (FlutterAlreVikPlugin.useCameraFlag) {
      stopFileRecordGenericStream();
    } else {
      stopFileRecordRtmpCamera2();
    }
  }

  public static void stopFileRecordGenericStream() {
    if (genericStream != null) {
      try {
        System.out.println("[RtmpStreamHandler] stopFileRecordGenericStream()");
        // The scan is requested only after R() returns. If R() throws, the exception is printed
        // and no scan is requested.
        genericStream.R();
        notifyFileCreated(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void stopFileRecordRtmpCamera2() {
    if (rtmpCamera2 != null) {
      System.out.println("stopFileRecordRtmpCamera2");

      try {
        rtmpCamera2.P();
        notifyFileCreated(0);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static boolean startFileRecordGenericStream(String name, String basePath) {
    recordName = name;
    // Recording starts only while s() is false; otherwise this returns false without touching the
    // stream. On an exception, R() is called, as it is when a file record is stopped.
    if (!genericStream.s()) {
      try {
        System.out.println("[RtmpStreamHandler] Camera -- startFileRecordGenericStream");
        // The controller's own success flag becomes the result of this call.
        return startRecordController(name, basePath);
      } catch (Exception e) {
        e.printStackTrace();
        genericStream.R();
      }
    }
    return false;
  }

/* Start/Stop Record End */

/*Record Controller Start */

  public static boolean startRecordController(String fileNameWithoutExtension, String basePath) {
    try {
      // basePath is applied here too, so a direct call to this method also honours it.
      if (basePath != null){
        storagePath = basePath + File.separator;
      }
      String recordPath = storagePath + fileNameWithoutExtension + "." + fileExtension;

      // The filter is installed before N starts the recording.
      attachFilter();
      genericStream.N(recordPath, new S4.c_2.a_2() {
        @Override
        public void c(S4.c_2.b_2 status) {
          System.out.println("[RtmpStreamHandler] Record Status = " + status);
          // RECORDING triggers the media scan. PAUSED and RESUMED complete their pending result at
          // most once and then clear it, so each result is answered only once.
          if(status == S4.c_2.b_2.RECORDING) {
            notifyFileCreated(0);
          }else if (status == S4.c_2.b_2.PAUSED) {

            System.out.println("[RtmpStreamHandler] RecordController.Status.PAUSED detected");

            if (pauseRecordResult != null) {
              System.out.println("[RtmpStreamHandler] pauseRecordResult.success(true)");
              pauseRecordResult.success(true);
              pauseRecordResult = null;
            }

          }else if (status == S4.c_2.b_2.RESUMED) {

            System.out.println("[RtmpStreamHandler] RecordController.Status.RESUMED detected");

            if (resumeRecordResult != null) {
              System.out.println("[RtmpStreamHandler] resumeRecordResult.success(true)");
              resumeRecordResult.success(true);
              resumeRecordResult = null;
            }
          }
        }
      });

      // true only means that N returned. The RECORDING status that triggers the scan arrives later
      // through the callback.
      return true;
    } catch (Exception e) {
      e.printStackTrace();
      return false;
    }
  }
/*Record Controller End */

  public static void stopStreaming() {
    System.out.println("[RtmpStreamHandler] stopStreaming()");
    // Both backends are guarded by null checks, so stopping before anything has started does
    // nothing.
    if (FlutterAlreVikPlugin.useCameraFlag) {
      stopStreamingGenericStream();
    } else {
      stopStreamingRtmpCamera2();
    }
  }

  public static void stopStreamingGenericStream() {
    if (genericStream != null) {
      try {
        // T() is called only while t() is true.
        if (genericStream.t()) {
          genericStream.T();
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void stopStreamingRtmpCamera2() {
    if (rtmpCamera2 != null) {
      try {
        // Any exception from Q() is only printed.
        rtmpCamera2.Q();
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  }

  public static void publishStream(String url) {
    // Publishing uses the same backend choice as recording and preview.
    if (FlutterAlreVikPlugin.useCameraFlag) {
      publishGenericStream(url);
    } else {
      publishRtmpCamera2(url);
    }
  }

  public static void publishGenericStream(String url) {
    if (genericStream == null) {
      System.out.println("publishGenericStream null");
      return;
    }
    try {
      // Publishing happens only while t() is false; otherwise the call only logs.
      if (!genericStream.t()) {
        System.out.println("publishGenericStream *1");
        // The filter is installed before P starts publishing to url.
        attachFilter();
        genericStream.P(url);
      } else {
        System.out.println("publishGenericStream *2");
      }
    } catch (Exception e) {
      System.out.println("publishGenericStream *3");
      e.printStackTrace();
    }
  }

  public static void publishRtmpCamera2(String url) {
    if (rtmpCamera2 == null) {
      return;
    }
    // The encoder is selected on every call, even when n() is true and preparation is skipped.
    selectEncoder();
    try {
      // Preparation runs only while n() is false. If either step fails, this returns without
      // calling L.
      if (!rtmpCamera2.n()) {
        if (!rtmpCamera2.s(128000, 44100, true, false, false)
                || !rtmpCamera2.w(recordWidth, recordHeight, fps, bitrate, maxKeyFrameInterval,
                        L4.f_2.b(FlutterAlreVikPlugin.context), recordProfile, recordProfileLevel)) {
          return;
        }
        attachFilter();
      }
      // L(url) runs after a successful preparation, and also when n() was already true.
      rtmpCamera2.L(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Removing first means a filter is never attached twice. previewSize is read from whichever
   * backend is active, so rtmpCamera2 must be non-null when useCameraFlag is false. surfaceFilter
   * is the one last created by streamSetOverlayDimensions.
   */
  public static void attachFilter() {
    removeFilter();
    filterAttached = true;
    // In camera-flag mode genericStream must be set here, since its encoder size is read before
    // the filter is applied.
    FlutterAlreVikPlugin.previewSize = FlutterAlreVikPlugin.useCameraFlag ? genericStream.l().getEncoderSize() : rtmpCamera2.i().getEncoderSize();
    if (FlutterAlreVikPlugin.useCameraFlag) {
      genericStream.l().setFilter(surfaceFilter);
    } else {
      rtmpCamera2.i().setFilter(surfaceFilter);
    }
  }

  public static void removeFilter() {
    // Only a filter attached by attachFilter is removed. The flag is cleared first, so a throwing
    // call below still leaves it false.
    if (filterAttached) {
      filterAttached = false;
      if (FlutterAlreVikPlugin.useCameraFlag) {
        genericStream.l().a();
      } else {
        rtmpCamera2.i().a();
      }
    }
  }

  public static CameraCharacteristics getCameraCharacteristics(){
    // getCameraManager runs first because its first call is what resolves cameraId.
    CameraManager cameraManager = getCameraManager();
    CameraCharacteristics cameraCharacteristics = null;
    try {
      if (  cameraId != null){
        cameraCharacteristics = cameraManager.getCameraCharacteristics(cameraId);
      }
    } catch (CameraAccessException e) {
      // An access error is logged and reported as null, the same result as when no camera id is
      // known.
      Log.e("RtmpStream", "Error", e);
      return null;
    }
    return cameraCharacteristics;
  }

  /**
   * Returns the first camera whose LENS_FACING matches, or null if none does. Cameras that report
   * no facing are skipped.
   */
  private static String findCameraId(CameraManager cameraManager, L4.f_2.a_2 facing)
          throws CameraAccessException {
    // getCameraManager is called here instead of using the parameter. During the first lookup the
    // field is already assigned, so these nested calls return that same manager at once rather
    // than recursing.
    String[] cameraIdList = getCameraManager().getCameraIdList();
    for (String cameraId : cameraIdList) {
      CameraCharacteristics characteristics = getCameraManager().getCameraCharacteristics(cameraId);
      Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
      if (lensFacing != null) {
        // lensFacing is unboxed for the comparison. Cameras are checked in list order, so with
        // BACK as the target the first back-facing camera wins.
        if (lensFacing == getLensFacingValue(facing)) {
          return cameraId;
        }
      }
    }

    return null;
  }

  /**
   * The manager is created once. cameraId is resolved only on that first call, to the first
   * back-facing camera. If the lookup fails, cameraId stays null, and getCameraCharacteristics
   * then returns null.
   */
  public static CameraManager getCameraManager(){
    if(cameraManager == null){
      cameraManager = (CameraManager)FlutterAlreVikPlugin.context.getSystemService(Context.CAMERA_SERVICE);

      try {
        cameraId = findCameraId(cameraManager, L4.f_2.a_2.BACK);
        System.out.println("cameraId = "+cameraId);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
    return cameraManager;
  }

  private static int getLensFacingValue(L4.f_2.a_2 facing) {
    // Any value other than BACK maps to the front-facing constant.
    if (facing == L4.f_2.a_2.BACK) {
      return CameraMetadata.LENS_FACING_BACK;
    }
    return CameraMetadata.LENS_FACING_FRONT;
  }


  /**
   * The value is cached only once a range has been read. When characteristics are unavailable, 0
   * is returned uncached, so later calls try again.
   */
  public static int getMaxExposureCompensation(){
    if(maxExposure != null){
      return maxExposure;
    }
    CameraCharacteristics c = getCameraCharacteristics();
    if (c == null){
      return 0;
    }
    Range<Integer> exposureRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    if (exposureRange != null){
      maxExposure = exposureRange.getUpper();
      return maxExposure;
    }
    return 0;
  }

  /**
   * Mirrors getMaxExposureCompensation with the lower bound, so a -12..12 range caches and returns
   * -12.
   */
  public static int getMinExposureCompensation(){
    if(minExposure != null){
      return minExposure;
    }
    CameraCharacteristics c = getCameraCharacteristics();
    if (c == null){
      return 0;
    }
    Range<Integer> exposureRange = c.get(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE);
    if (exposureRange != null){
      minExposure = exposureRange.getLower();
      return minExposure;
    }
    return 0;
  }

  public static void setVideoStabilization(boolean value){
    System.out.println("setVideoStabilization("+value+")");

    // Both branches act on the shared camera2Source from getCamera2Source, and the log line reads
    // t() back from that same instance.
    if (value) {
      getCamera2Source().q();
    }else {
      getCamera2Source().o();
    }
    System.out.println("isVideoStabilizationEnabled = "+getCamera2Source().t());
  }

  public static void setOpticalVideoStabilization(boolean value){
    System.out.println("setOpticalVideoStabilization("+value+")");

    if (value) {
      getCamera2Source().p();
    }else {
      getCamera2Source().n();
    }
    System.out.println("isOpticalVideoStabilizationEnabled = "+getCamera2Source().s());
  }

  /**
   * Created once and reused, so stabilisation, zoom ranges and the camera list all go through this
   * same instance.
   */
  public static X4.a_2 getCamera2Source() {
    if (camera2Source == null){
      camera2Source = new X4.a_2(FlutterAlreVikPlugin.context);
    }
    return camera2Source;
  }

  /**
   * The cast requires q() to return an X4.a_2.
   */
  public static void setZoomLevel(Double level) {
    if (genericStream != null) {
      ((X4.a_2)genericStream.q()).v(level.floatValue());
    }
  }

  public static void setZoomLevelRtmpCamera2(Double level) {
    if (rtmpCamera2 != null){
      // Only the rtmpCamera2 backend is touched, and nothing happens while it is null.
      rtmpCamera2.D(level.floatValue());
    }
  }

  public static void setExposureLevel(Double level){
    // Both bounds come through the cached exposure getters, so after the first successful read no
    // camera lookup happens here.
    int min = getMinExposureCompensation();
    int max = getMaxExposureCompensation();
    int maxDiff = max - min;
    // Maps a 0..100 level linearly onto the camera's exposure compensation range. For a range of
    // -12..12 and level 50, maxDiff is 24 and the value is -12 + 12 = 0; level 0 gives -12 and 100
    // gives 12. The int cast truncates toward zero, so level 33 gives -12 + 7.92 = -4.08, which
    // becomes -4. Levels outside 0..100 produce values outside the range. If no characteristics
    // are available, min and max are both 0 and the value is always 0.
    int value = (int)(min + (maxDiff * (level / 100)));

    System.out.println("setExposureLevelGenericStream = "+value);
    if (genericStream != null) {
      ((X4.a_2)genericStream.q()).u(value);
    }
  }

  /**
   * userMuted records the user's own mute choice. applyMicrophoneMuted reads it so that pausing and
   * resuming the stream does not override the user.
   */
  public static void setMicrophoneMuted(boolean value){
    if (microphoneSource != null){
      if (value) {
        microphoneSource.p();
        userMuted = true;
      }else {
        microphoneSource.q();
        userMuted = false;
      }
    }
  }

  // leaves the microphone alone while it is muted by the user
  public static void applyMicrophoneMuted(boolean mute) {
    if (microphoneSource != null){
      if (mute) {
        // Muting for a pause and unmuting for a resume both skip the microphone while the user has
        // muted it. If the user mutes, then pauses and resumes live streaming, the microphone
        // stays muted.
        if (!userMuted) {
          microphoneSource.p();
        }
      }else {
        if (!userMuted) {
          microphoneSource.q();
        }
      }
    }
  }

  /**
   * The name is matched case-insensitively and must be non-null. Any other value leaves the audio
   * source unchanged.
   */
  public static void setAudioSource(String source){
    if (genericStream != null) {
      if (source.equalsIgnoreCase("microphone")) {
        genericStream.h(microphoneSource);
      }else if (source.equalsIgnoreCase("noaudio")) {
        genericStream.h(noAudioSource);
      }
    }
  }

  private static void selectEncoder() {
    if (FlutterAlreVikPlugin.useCameraFlag) {
      selectGenericStreamEncoder();
    } else {
      selectRtmpCamera2Encoder();
    }
  }

  private static void selectGenericStreamEncoder() {
    try {
      // An exception from I() is only printed, and the encoder stays as it was.
      if (shouldUseHevc() == true){
        System.out.println("Automatically Selecting HEVC Encoder!!!!!!!!!!");
        genericStream.I(n_2.H265);
      } else {
        System.out.println("Automatically Selecting H264 Encoder!!!!!!!!!!");
        genericStream.I(n_2.H264);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  private static void selectRtmpCamera2Encoder() {
    try {
      if (shouldUseHevc() == true){
        System.out.println("Automatically Selecting HEVC Encoder!!!!!!!!!!");
        rtmpCamera2.B(n_2.H265);
      } else {
        System.out.println("Automatically Selecting H264 Encoder!!!!!!!!!!");
        rtmpCamera2.B(n_2.H264);
      }
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }

  /**
   * initRootEncoder matters only in camera-flag mode; the rtmpCamera2 path ignores it.
   */
  public static boolean startPreview(boolean initRootEncoder) {
    if (FlutterAlreVikPlugin.useCameraFlag) {
      return startPreviewGenericStream(initRootEncoder);
    }
    return startPreviewRtmpCamera2();
  }

  public static boolean startPreviewRtmpCamera2() {
    if (rtmpCamera2 != null){
      try {
        System.out.println("[RtmpStreamHandler] startPreview with RtmpCamera2 and OpenGlView mode");

        // O() runs before F, which receives the record size stored by streamSetResolutionPreset.
        rtmpCamera2.O();
        rtmpCamera2.F(recordWidth, recordHeight);

        return true;
      } catch (Exception e){
        e.printStackTrace();
      }
    }
    return false;
  }

  public static boolean startPreviewGenericStream(boolean initRootEncoder) {
    System.out.println("reinitCameraSettingsAndPreview()");

    // Without genericStream nothing is prepared and false is returned.
    if (genericStream == null){
      System.out.println("reinitCameraSettingsAndPreview() -- RtmpStreamHandler.genericStream == null, returning false");
      return false;
    }

    // The earlier preview state is captured before B() is called. The condition that restarts the
    // preview further down still needs to see it.
    boolean wasPreviewing = genericStream.r();

    // B() is called only in SurfaceTexture mode, and only if a preview was running.
    if (FlutterAlreVikPlugin.usePreviewSurfaceTexture) {
      if (wasPreviewing) {
        genericStream.B();
      }
    }

    // The encoder is selected before w and A, so it matches the choice the profile lookups below
    // make through shouldUseHevc.
    selectEncoder();

    boolean prepared = false;

    // The rotation is only logged here. A below is given 0 in the argument position where
    // rtmpCamera2.w receives this value, and A takes bitrate before fps, the reverse of w.
    int cameraRotation = L4.f_2.b(FlutterAlreVikPlugin.context);

    System.out.println("cameraRotation = "+cameraRotation);

    // && short-circuits, so A is called only if w returned true. The profile and level are looked
    // up again here and may be null for presets or rates that are not in the tables.
    prepared = genericStream.w(
            44100,
            true,
            128000
    ) && genericStream.A(
            recordWidth,
            recordHeight,
            bitrate,
            fps,
            maxKeyFrameInterval,
            0,
            getRecommendedRecordProfileFor(resolutionPreset, fps),
            getRecommendedRecordProfileLevelFor(resolutionPreset, fps)
    );


    System.out.println("Prepared: "+prepared);
    System.out.println("Record width: "+recordWidth);
    System.out.println("Record height: "+recordHeight);

    System.out.println("Selected FPS: "+fps);
    System.out.println("Record Bitrate: "+bitrate);
    System.out.println("maxKeyFrame: "+maxKeyFrameInterval);
    System.out.println("Record Profile: "+getRecommendedRecordProfileFor(resolutionPreset, fps));
    System.out.println("Record Profile Level: "+getRecommendedRecordProfileLevelFor(resolutionPreset, fps));

    // In SurfaceView mode, cameraViewFactory must exist; initPreviewSurfaceViews creates it only
    // in that mode. The preview is attached only on a first initialisation or when a preview was
    // running before. The return value reports preparation only, not whether the preview was
    // attached.
    if ((FlutterAlreVikPlugin.usePreviewSurfaceTexture || FlutterAlreVikPlugin.cameraViewFactory.getView() != null)
            && (initRootEncoder || wasPreviewing)) {

      if (FlutterAlreVikPlugin.usePreviewSurfaceTexture) {
        // The surface texture is configured at the record size, and K receives the same size.
        genericStream.K(FlutterAlreVikPlugin.textureLayout.configureSurfaceTexture(recordWidth, recordHeight), recordWidth, recordHeight);
      }else {
        System.out.println("[RtmpStreamHandler] startPreview with GenericStream and SurfaceView mode");
        // The factory's view must wrap a SurfaceView, or this cast throws.
        genericStream.M((SurfaceView)FlutterAlreVikPlugin.cameraViewFactory.getView().getView());
      }

      System.out.println("Camera2Source camerasAvailable: ");
      // The camera ids are only printed.
      String[] cameraIds = getCamera2Source().l();
      for (int i = 0; i < cameraIds.length; i++) {
        System.out.println(" - "+cameraIds[i]);
      }

      if (!cameraName.equalsIgnoreCase("default")) {
        // only the default camera source is used
      }
      System.out.println("changeVideoSource(getCamera2Source())");

      // The shared camera2Source becomes the video source here, so the zoom range and
      // stabilisation calls act on this same instance.
      genericStream.i(getCamera2Source());
      System.out.println("Selected Camera: "+cameraName);


      System.out.println("reinitCameraSettingsAndPreview() -- started preview, prepared = "+prepared);
    }



    return prepared;
  }

}
