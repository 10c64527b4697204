/*
 * Builds the host side that a plugin sees in a Robolectric test. One messenger, view registry and
 * engine binding are shared by the camera and Bluetooth plugins, and each plugin is attached to
 * the engine and then to the activity. call sends a message through the messenger and drains the
 * main looper before handing back the reply; idle does the draining alone. The static helpers
 * shape the shadow device, and CallsExample runs them before the constructor, so the camera and
 * Bluetooth state already exist when the plugins attach.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.os.Looper;
import android.util.Range;
import android.util.Size;

import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import alrevik.camera.FlutterAlreVikPlugin;
import bluetooth.peripheral.BluetoothPeripheralPlugin;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;

/** The Flutter host's part: the engine's messenger and registries, and the plugins attached to them and to an activity. */
public class FlutterHost {
    /**
     * Shared by both plugins through binding. Its toDart list collects what the plugins send back,
     * which CallsExample prints.
     */
    public final BinaryMessenger messenger = new BinaryMessenger();
    public final PlatformViewRegistry views = new PlatformViewRegistry();
    public final FlutterPlugin.FlutterPluginBinding binding;
    public final FlutterAlreVikPlugin camera = new FlutterAlreVikPlugin();
    public final BluetoothPeripheralPlugin bluetooth = new BluetoothPeripheralPlugin();

    public FlutterHost(Activity activity) {
        // The binding gets the application context rather than the activity. The activity reaches
        // the plugins only through the ActivityPluginBinding objects below.
        binding = new FlutterPlugin.FlutterPluginBinding(activity.getApplicationContext(), messenger, new TextureRegistry(), views);
        // Each plugin is attached to the engine before it gets its activity binding, the order a
        // Flutter host follows.
        camera.onAttachedToEngine(binding);
        bluetooth.onAttachedToEngine(binding);
        camera.onAttachedToActivity(new ActivityPluginBinding(activity));
        bluetooth.onAttachedToActivity(new ActivityPluginBinding(activity));
    }

    /** A Dart call on a channel; the main looper runs before the reply is returned. */
    public BinaryMessenger.Reply call(String channel, String method, Object arguments) {
        // Work that the handler posts to the main looper runs in idle below, before the caller
        // inspects the reply.
        BinaryMessenger.Reply reply = messenger.send(channel, method, arguments);
        idle();
        return reply;
    }

    public static void idle() {
        // Runs the tasks queued on the main looper that are due now, so work the handlers posted
        // finishes before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device's Bluetooth, switched on, with LE. */
    public static void switchOnBluetooth(Context context) {
        // The adapter comes from the context's Bluetooth system service, and its shadow is
        // switched to enabled.
        shadowOf(((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()).setEnabled(true);
        // Declares the LE feature on the shadow package manager, so a hasSystemFeature check for
        // it returns true.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
    }

    /** The device: one back camera with a few sizes, fps ranges, an AE compensation range and a zoom range. */
    @SuppressWarnings("unchecked")
    public static CameraCharacteristics addBackCamera(Context context) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, CameraMetadata.LENS_FACING_BACK);
        // Three output sizes, one of them portrait (480x640).
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, StreamConfigurationMapBuilder.newBuilder()
                .addOutputSize(new Size(1920, 1080)).addOutputSize(new Size(1280, 720)).addOutputSize(new Size(480, 640)).build());
        shadow.set(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES, new Range[]{new Range<>(15, 30), new Range<>(30, 60)});
        // StreamSession reads CONTROL_AE_COMPENSATION_RANGE from the first back-facing camera, so
        // with this range setExposureLevel maps level 0 to -12, level 50 to 0 and level 100 to 12.
        shadow.set(CameraCharacteristics.CONTROL_AE_COMPENSATION_RANGE, new Range<>(-12, 12));
        shadow.set(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE, new Range<>(1f, 8f));
        // Registered under id "0". As the only camera facing back, it is the one that
        // StreamSession's findCameraId returns.
        shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
        // Returned so a caller can set further keys on the same characteristics.
        return characteristics;
    }
}
