/*
 * Exposes the BLE peripheral manager to Dart over a single method channel. The channel is created
 * when the engine attaches, and the manager is built when an activity attaches, from the stored
 * engine binding and that channel, so engine attachment must come first. Channel calls are only
 * served once an activity has attached, because the manager is only set there. Each call reads its
 * arguments from the map sent by Dart and replies through the result given to it.
 */
package bluetooth.peripheral;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/**
 * Plugin entry point for the BLE peripheral manager. The manager is created when an activity
 * attaches, and each call on the "flutter_blue_cm" channel goes to the manager method of its name.
 */
public class BluetoothPeripheralPlugin implements FlutterPlugin, ActivityAware, MethodChannel.MethodCallHandler {

    /**
     * Kept from engine attachment so that activity attachment can take the application context
     * from it.
     */
    private FlutterPluginBinding flutterPluginBinding;
    private MethodChannel channel;
    private BluetoothPeripheralManager manager;

    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        this.flutterPluginBinding = binding;
        channel = new MethodChannel(binding.getBinaryMessenger(), "flutter_blue_cm");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Clearing the handler stops further Dart calls from reaching this object once the engine
        // has gone.
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        // Each attach builds a fresh manager that replaces any earlier one, so its state does not
        // carry over.
        manager = new BluetoothPeripheralManager(flutterPluginBinding.getApplicationContext(), binding.getActivity(), channel);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        // A reattach after a configuration change goes through the same path, which builds a new
        // manager for the new activity.
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Read once for every call, so it is null for methods that send no identifier, such as
        // stopScan.
        String identifier = call.argument("identifier");
        // startScan, connect and disconnect answer through the result they are given, unless they
        // return false.
        switch (call.method) {
            case "startScan":
                // Replying here only on a false return keeps the result from being answered twice.
                if (!manager.startScan(call.argument("filter"), call.argument("charFilter"), result)) result.success(false);
                break;
            case "stopScan":
                result.success(manager.stopScan());
                break;
            case "connect":
                if (!manager.connect(identifier, result)) result.success(false);
                break;
            case "disconnect":
                if (!manager.disconnect(identifier, result)) result.success(false);
                break;
            case "writeString":
                result.success(manager.writeString(identifier, call.argument("message")));
                break;
            case "writeBytes":
                result.success(manager.writeBytes(identifier, call.argument("bytes")));
                break;
            case "writeFile":
                result.success(manager.writeFile(identifier, call.argument("bytes")));
                break;
            case "readMtu":
                result.success(manager.readMtu(identifier));
                break;
            case "getDiscovered":
                result.success(manager.getDiscoveredJson());
                break;
            case "setForceMtu":
                manager.setForceMtu(call.argument("mtu"));
                // The setters answer null once the manager has been updated, so Dart can await
                // completion.
                result.success(null);
                break;
            case "reset":
                manager.reset();
                result.success(null);
                break;
            default:
                // Method names not listed above get a not-implemented reply instead of no reply.
                result.notImplemented();
                break;
        }
    }
}
