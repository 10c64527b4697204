/*
 * Runs the Android central side of Bluetooth LE for a Flutter plugin. It scans for peripherals
 * that advertise one service UUID, connects to them by advertised name, finds three
 * characteristics derived from one characteristic UUID, and moves messages and files over them.
 * Almost all state sits in maps keyed by that name, which are shared between the public methods
 * called from Flutter and one PeripheralGattCallback per connect call. A connect runs as a chain
 * of callbacks: state change, MTU request, service discovery, and only then the reply to Flutter.
 * startScan must run first, because it sets the BluetoothManager and the UUIDs that connect and
 * discovery read.
 */
package bluetooth.peripheral;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import io.flutter.plugin.common.MethodChannel;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.google.gson.Gson;

public class BluetoothPeripheralManager {
  /**
   * Maps each advertised name to its BluetoothDevice. It is filled by scanCallback and pruned by
   * startScan. It is a ConcurrentHashMap, so startScan can remove entries while it iterates over
   * them.
   */
  final ConcurrentHashMap devices = new ConcurrentHashMap();
  /**
   * Maps each advertised name to an empty map. getDiscoveredJson serialises it to list what the
   * scan found.
   */
  final HashMap<String, HashMap<String, String>> peripheralData = new HashMap<String, HashMap<String, String>>();
  final HashMap<String, BluetoothGatt> gatts = new HashMap<String, BluetoothGatt>();
  final HashMap gattCallbacks = new HashMap();
  final HashMap connectTimeouts = new HashMap();
  final HashMap disconnectTimeouts = new HashMap();
  /**
   * Holds the Flutter result of each pending connect. onServicesDiscovered answers it with true,
   * and a disconnect answers it with false; each then removes the entry.
   */
  final HashMap connectResults = new HashMap();
  /**
   * Holds the Flutter result of each pending disconnect. The disconnected callback answers it with
   * true, or the 8 second timeout answers it with false.
   */
  final HashMap disconnectResults = new HashMap();
  /**
   * Holds the MTU granted per device, or 180 after a fallback. writeBytes and writeFile use it for
   * chunk size when forceMtu is null.
   */
  final HashMap<String, Integer> mtus = new HashMap<String, Integer>();
  final HashMap<String, BluetoothGattCharacteristic> writeCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
  final HashMap<String, BluetoothGattCharacteristic> fileWriteCharacteristics = new HashMap<String, BluetoothGattCharacteristic>();
  final HashMap mtuCharacteristics = new HashMap();
  /**
   * Holds the message chunks per device. The head is the chunk being written, and it leaves the
   * queue only when its write succeeds.
   */
  final HashMap<String, Queue<byte[]>> writeQueues = new HashMap<String, Queue<byte[]>>();
  /**
   * Holds a Boolean per device that is true while a chain of chunk writes is running. A new write
   * starts the chain only when this is not true.
   */
  final HashMap writeInProgress = new HashMap();
  /**
   * Counts failed message writes in a row. It drives the MTU fallback after more than 5 failures
   * and the disconnect at 50.
   */
  final HashMap<String, Integer> writeRetries = new HashMap<String, Integer>();
  // file writing relating maps
  final HashMap<String, Queue<byte[]>> fileWriteQueues = new HashMap<String, Queue<byte[]>>();
  final HashMap fileWriteInProgress = new HashMap();
  final HashMap<String, Integer> fileWriteCounts= new HashMap<String, Integer>();
  /**
   * Once this is true for a device, onMtuChanged stops overwriting the fallback MTU of 180 in
   * mtus.
   */
  final HashMap<String, Boolean> mtuFellBack= new HashMap<String, Boolean>();
  /**
   * Holds the whole payload of the latest writeBytes call. The MTU fallback writes it again, and
   * it is removed when the queue drains.
   */
  final HashMap<String, byte[]> lastWritten= new HashMap<String, byte[]>();
  boolean scanning = false;
  boolean stopped = false;
  String logTag = "flutter_blue_cm";
  /**
   * Shared by all devices: it holds the notify characteristic found most recently.
   * onCharacteristicChanged compares UUIDs against it.
   */
  BluetoothGattCharacteristic notifyCharacteristic;
  Context context;
  Activity activity;
  private Handler handler;
  Runnable scanTimeout;
  MethodChannel.Result startScanResult;
  String notifyUuid;
  String fileCharUuid;
  String mtuCharUuid;
  String serviceUuid;
  /**
   * Null means chunk size follows the negotiated MTU. Any other value overrides it for every
   * device.
   */
  Integer forceMtu;

  MethodChannel channel;
  private BluetoothLeScanner bluetoothLeScanner;
  /**
   * Shared by all devices: it holds the MTU characteristic discovered most recently, which readMtu
   * reads.
   */
  BluetoothGattCharacteristic mtuCharacteristic;

  Gson encoder = new Gson();
  private BluetoothAdapter bluetoothAdapter;

  private BluetoothManager bluetoothManager;

  public BluetoothPeripheralManager(Context mainContext, Activity mainActivity, MethodChannel channel) {
    this.context = mainContext;
    this.activity = mainActivity;
    this.channel = channel;
    // Bound to the main looper, so that every Flutter reply and timeout posted through it runs on
    // the main thread.
    this.handler = new Handler(Looper.getMainLooper());
  }

  /**
   * Returns false without storing flutterResult when the device is already connecting. Otherwise
   * it returns true at once, and flutterResult is answered later: true from onServicesDiscovered,
   * or false if the link drops first.
   */
  public Boolean connect(String identifier, MethodChannel.Result flutterResult) {
    Log.d(logTag, "connect(" + identifier + ")");
    // Cancels a pending disconnect timeout, so that it cannot fire during this new connection.
    if (this.disconnectTimeouts.get(identifier) != null) {
      this.handler.removeCallbacks((Runnable) this.disconnectTimeouts.get(identifier));
      this.disconnectTimeouts.remove(identifier);
    }
    // The state is queried for the GATT_SERVER profile of the device recorded by the scan. A
    // connected or disconnecting device still goes on to a new connection.
    int connectionState = bluetoothManager.getConnectionState((BluetoothDevice)this.devices.get(identifier), BluetoothProfile.GATT_SERVER);
   switch (connectionState) {
        case BluetoothProfile.STATE_CONNECTED:
            Log.d(logTag, "connected");
          break;
        case BluetoothProfile.STATE_CONNECTING:
            Log.d(logTag, "connecting");
          return false;
        case BluetoothProfile.STATE_DISCONNECTING:
           Log.d(logTag, "disconnecting");
          break;
        case BluetoothProfile.STATE_DISCONNECTED:
            Log.d(logTag, "disconnected");
          break;
    }

    this.connectResults.put(identifier, flutterResult);

    // reset write state for this peripheral
    writeInProgress.put(identifier,false);
    fileWriteInProgress.put(identifier,false);
    try {
      // Set to false here so that onMtuChanged stores the MTU the device grants on this
      // connection.
      mtuFellBack.put(identifier,false);
      if (lastWritten.get(identifier) != null) {
        lastWritten.remove(identifier);
      }
    } catch (Exception e) {
      Log.d(logTag, "[BlueToothManager] Exception line 386");
    }

    // A new callback and new empty queues replace any from an earlier connect, so chunks left over
    // from an old link are dropped.
    BluetoothGattCallback gattCallback = new PeripheralGattCallback(identifier);
    this.gattCallbacks.put(identifier, gattCallback);
    this.writeQueues.put(identifier,new LinkedList<byte[]>());
    this.fileWriteQueues.put(identifier,new LinkedList<byte[]>());


    // The identifier must be a name already recorded by a scan. autoConnect is false and the LE
    // transport is requested explicitly. A client left from an earlier connect is closed first.
    if (this.gatts.get(identifier) != null) {
      this.gatts.get(identifier).close();
    }
    BluetoothGatt gatt = ((BluetoothDevice) this.devices.get(identifier)).connectGatt(this.context,false, gattCallback, BluetoothDevice.TRANSPORT_LE);
    this.gatts.put(identifier,gatt);

    return true;
  }

  /**
   * Returns false while the device is already disconnecting. An already disconnected device
   * returns true; any disconnect result still pending is answered with true, and the result passed
   * in is not stored. Otherwise the result is stored, the client disconnects, and an 8 second
   * timeout is armed.
   */
  public Boolean disconnect(String identifier, MethodChannel.Result result) {
    int connectionState = bluetoothManager.getConnectionState((BluetoothDevice)this.devices.get(identifier), BluetoothProfile.GATT_SERVER);
    switch (connectionState) {
      case BluetoothProfile.STATE_DISCONNECTING:
        return false;
      case BluetoothProfile.STATE_DISCONNECTED:
        if (this.disconnectResults.get(identifier) != null) {
          this.handler.post(new Runnable() {
            public void run() {
              try {
                ((MethodChannel.Result)disconnectResults.get(identifier)).success(true);
                disconnectResults.remove(identifier);
              } catch (Exception e) {
                Log.d(logTag, "[BlueToothManager] Exception line 934");
              }
            }
          });
        }
        return true;
    }

    // Stored before gatt.disconnect, so that the state-change callback can find the result and
    // answer it.
    this.disconnectResults.put(identifier, result);
    writeInProgress.put(identifier,false);
    BluetoothGatt gatt = this.gatts.get(identifier);
    if (gatt != null) {
      gatt.disconnect();
    }
    // Replaces any earlier timeout, so that only one timer per device can answer the result.
    if (this.disconnectTimeouts.get(identifier) != null) {
      this.handler.removeCallbacks((Runnable) this.disconnectTimeouts.get(identifier));
    }
    // If no state change has answered the result within 8000 ms, the timer answers it with false
    // and removes itself.
    this.disconnectTimeouts.put(identifier, new Runnable() {
      public void run() {
        if (disconnectResults.get(identifier) != null) {
          try {
            Log.d(logTag, "Disconnect timed out");
            ((MethodChannel.Result)disconnectResults.get(identifier)).success(false);
            disconnectResults.remove(identifier);
          } catch (Exception e) {
            Log.d(logTag, "[BlueToothManager] Exception line 964");
          }
        }
        disconnectTimeouts.remove(identifier);
      }
    });
    this.handler.postDelayed((Runnable) this.disconnectTimeouts.get(identifier), 8000);

    return true;
  }

  /**
   * Returns true only when the request was issued. The value arrives in onCharacteristicRead,
   * which sends a fixed status message to Flutter rather than the bytes read.
   */
  public boolean readMtu(String identifier) {
    if (mtuCharacteristic == null) {
      return false;
    }
    if (gatts.get(identifier) != null) {
      gatts.get(identifier).readCharacteristic(this.mtuCharacteristic);
      return true;
    }
    return false;
  }

  public String getDiscoveredJson() {
    // Because every value is an empty map, a scan that found one device called Sensor gives
    // {"Sensor":{}}.
    return this.encoder.toJson(this.peripheralData);
  }

  /**
   * Replaces the last four characters with ffff. For example, 12345678-0000-1000-8000-00805f9b0001
   * becomes 12345678-0000-1000-8000-00805f9bffff. The input must be at least four characters long.
   */
  public String toFileUuid(String uuid) {
    String prefix = uuid.substring(0, uuid.length()-4);
    prefix = prefix + "ffff";
    return prefix;
  }

  /**
   * Works like toFileUuid, but the last four characters become aaaa. This gives the UUID of the
   * MTU characteristic.
   */
  public String toMtuUuid(String uuid) {
    String prefix = uuid.substring(0, uuid.length()-4);
    prefix = prefix + "aaaa";
    return prefix;
  }

  public void setForceMtu(int mtu) {
    // Update the forced MTU
    this.forceMtu = mtu > 0 ? mtu : null;
  }

  /**
   * Returns false if a scan is running, if Bluetooth is off or missing, or if LE is not supported.
   * Otherwise it starts the scan and answers result with true on the main thread.
   */
  public Boolean startScan(String filter, String charFilter, MethodChannel.Result result) {
    if (this.scanning) {
      return false;
    }
    Log.d(this.logTag, "startScanForPeripherals with service ID=" + filter);

    // The manager and adapter are fetched here and nowhere else, so connect, disconnect and
    // stopScan depend on an earlier call to this method.
    bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
    bluetoothAdapter = bluetoothManager.getAdapter();

    if (bluetoothAdapter == null || bluetoothAdapter.isEnabled() == false) {
      channel.invokeMethod("peripheralManagerDidUpdateState", "poweredOff");
      scanning = false;
      return false;
    }
    bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

    if (!activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
      Toast.makeText(context, "Bluetooth LE not supported.", Toast.LENGTH_SHORT).show();
      scanning = false;
      return false;
    }

    scanning = true;
    this.startScanResult = result;
    this.serviceUuid = filter;
    this.notifyUuid = charFilter;
    // The file and MTU characteristic UUIDs are derived from the notify UUID. All three are read
    // later by onServicesDiscovered.
    this.fileCharUuid = toFileUuid(charFilter);
    this.mtuCharUuid = toMtuUuid(charFilter);
    //remove non-connected devices from list
    List<BluetoothDevice> connected_devs = bluetoothManager.getDevicesMatchingConnectionStates(BluetoothProfile.GATT_SERVER,new int[]{BluetoothProfile.STATE_CONNECTED,BluetoothGatt.STATE_CONNECTING});
    for (Map.Entry entry : (Set<Map.Entry>) devices.entrySet()) {
      boolean exists = false;
      for(int i = 0; i < connected_devs.size(); i++) {
        if(connected_devs.get(i).getName() != null && connected_devs.get(i).getName().equals(entry.getKey())){
          exists = true;
        }
      }
      if (!exists){
        devices.remove(entry.getKey());
        peripheralData.remove(entry.getKey());
      }
    }

    // Parsed here only for the log lines below. A filter string that is not a valid UUID throws at
    // this point, before any scan starts.
    UUID[] serviceIds = {UUID.fromString(filter)};

    System.out.println("startScan serviceIds = ");
    System.out.println(serviceIds[0]);

    List<ScanFilter> filters = new ArrayList();
    filters.add(new ScanFilter.Builder().setServiceUuid(new ParcelUuid(UUID.fromString(filter))).build());

    // The first scan reports each result at once. The second batches reports every 500 ms.
    final ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(0L).build();
    final ScanSettings delayedSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).setReportDelay(500L).build();

    this.bluetoothLeScanner.startScan(filters, settings, scanCallback);

    handler.postDelayed(new Runnable() {
      @Override
      public void run() {
        System.out.println("startDelayedScan");

        // After 3 s, unless the scan was stopped, the first scan gives way to one with a 500 ms
        // report delay. Its results arrive batched through onBatchScanResults, which feeds each
        // one into onScanResult.
        if (!scanning) {
          return;
        }
        bluetoothLeScanner.stopScan(scanCallback);
        bluetoothLeScanner.startScan(filters, delayedSettings, scanCallback);
      }
    }, 3000);


    // A new scan cancels the previous 30 second timer, so that the old timer cannot end the new
    // scan early.
    if (scanTimeout != null) {
      this.handler.removeCallbacks(scanTimeout);
    }
    // After 30 s, the timer stops the scan only if it is still running, then clears itself.
    scanTimeout = new Runnable() {
      @Override
      public void run() {
        if (scanning) {
          scanning = false;
          bluetoothLeScanner.stopScan(scanCallback);
        }
        scanTimeout = null;
      }
    };
    this.handler.postDelayed(scanTimeout, 30000);

    this.handler.post(new Runnable() {
      @Override
      public void run() {
        startScanResult.success(true);
        startScanResult = null;
      }
    });

    return true;
  }

  /**
   * Relies on startScan having set bluetoothLeScanner. It also cancels the 30 second timer, so
   * that a later scan is not cut short by it.
   */
  public Boolean stopScan(){
    bluetoothLeScanner.stopScan(scanCallback);
    scanning = false;
    if (scanTimeout != null) {
      handler.removeCallbacks(scanTimeout);
      scanTimeout = null;
    }
    return true;
  }

  public void reset() {

    // Every GATT client is closed before the maps are cleared. mtuFellBack, lastWritten,
    // writeRetries and fileWriteCounts are left as they are. connect resets the first two per
    // device, and writeString resets the retries.
    for (Map.Entry entry : gatts.entrySet()) {
      BluetoothGatt value = (BluetoothGatt) entry.getValue();
      if (value != null){
        try {
          value.close();
        } catch (Exception e) {
          Log.d(logTag, "[BlueToothManager] Exception line 110");
        }
      } 
    }

    this.devices.clear();
    this.peripheralData.clear();
    this.gatts.clear();
    this.gattCallbacks.clear();
    this.connectResults.clear();
    this.disconnectResults.clear();
    this.mtus.clear();
    this.writeCharacteristics.clear();
    this.fileWriteCharacteristics.clear();
    this.mtuCharacteristics.clear();
    this.writeQueues.clear();
    this.writeInProgress.clear();
    this.fileWriteQueues.clear();
    this.fileWriteInProgress.clear();

    // The scanner is stopped only when an adapter was obtained. Without one, startScan never set
    // bluetoothLeScanner.
    if (this.bluetoothAdapter != null) {
      this.bluetoothLeScanner.stopScan(this.scanCallback);
      this.scanning = false;
    }
  }
  /**
   * Both single and batched reports end in onScanResult. That method stores the device and an
   * empty data entry under its advertised name.
   */
  private final ScanCallback scanCallback = new ScanCallback() {
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
      for (ScanResult result : results) {
        onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
      }
    }

    @Override
    public void onScanFailed(int errorCode) {
      // Scan failures are printed only. scanning stays true until stopScan, reset or the 30 s
      // timer clears it.
      System.out.println("Scan failed with error code: " + errorCode);
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
      // Handle each found device here.
      BluetoothDevice device = result.getDevice();
      int rssi = result.getRssi();
      ScanRecord scanRecord = result.getScanRecord();
      // The name in the scan record is preferred over the cached device name. It becomes the
      // identifier for every other method, so two devices with the same name replace each other.
      String deviceName = device.getName();
      if (scanRecord != null) {
        deviceName = scanRecord.getDeviceName();
      }
      if (devices != null && deviceName != null) {
        devices.put(deviceName, device);
      }
      if (peripheralData != null && deviceName != null) {
        // Each report replaces the entry with a fresh empty map.
        peripheralData.put(deviceName, new HashMap<String, String>());
      }
    }
  };



public boolean writeString(String identifier, String outgoingMessage) {
  // Chunks still queued from an earlier message are dropped before the new one is queued, all but
  // the one in flight, which its write report takes off the queue. "EOM" is appended to every
  // message, and the retry counter restarts at zero.
  byte[] inFlight = Boolean.valueOf(true).equals(writeInProgress.get(identifier)) ? writeQueues.get(identifier).peek() : null;
  writeQueues.get(identifier).clear();
  if (inFlight != null) {
    writeQueues.get(identifier).add(inFlight);
  }

  // For example, "hi" becomes "hiEOM", which is 5 bytes in UTF-8. The bytes are then chunked by
  // writeBytes.
  outgoingMessage += "EOM";

  writeRetries.put(identifier, 0);
  return this.writeBytes(identifier, outgoingMessage.getBytes(Charset.forName("UTF-8")));
}

/**
 * Returns false only for null. It splits the payload into chunks of MTU minus 5 bytes and queues
 * them behind anything already there. It starts the write chain when none is running;
 * onCharacteristicWrite sends the rest one chunk per report.
 */
public boolean writeBytes(String identifier, byte[] valueBytes) {
  if (valueBytes == null) {
    return false;
  }

  // Kept whole so that the MTU fallback in onCharacteristicWrite can chunk it again at the smaller
  // size.
  lastWritten.put(identifier, valueBytes);

  int totalBytes = valueBytes.length;

  int maxByteSize;
  if (mtus.get(identifier) != null) {
    maxByteSize = mtus.get(identifier);
  } else {
    maxByteSize = 180;
  }

  // Use forceMTU if it is set
  if (forceMtu != null) {
    maxByteSize = forceMtu;
  }

  // Five bytes of each MTU are reserved, so chunks are 175 bytes by default. With a negotiated MTU
  // of 185, chunks are 180 bytes.
  maxByteSize -= 5;

  // Example with 180-byte chunks: 400 bytes gives 2 full chunks and a remainder of 40, so 3 chunks
  // are queued. 360 bytes gives exactly 2 chunks and no remainder chunk.
  int numberOfWrites = (int)Math.floor((double) totalBytes/maxByteSize);
  int smallPacketSize = totalBytes % maxByteSize;
  byte[] splitValue = null;
  if (numberOfWrites > 0) {
    //Write the large packets first, if statement guards against exact fit
    for (int i = 0; i < numberOfWrites; i++) {
      splitValue = Arrays.copyOfRange(valueBytes, maxByteSize*i, maxByteSize*i+maxByteSize);
      writeQueues.get(identifier).add(splitValue);
    }
    //Pick up whatever is left and write that last
    if (smallPacketSize > 0) {
      splitValue = Arrays.copyOfRange(valueBytes,maxByteSize*numberOfWrites,maxByteSize*numberOfWrites + smallPacketSize);
      writeQueues.get(identifier).add(splitValue);
    }

  } else {
    //only one message to write
    writeQueues.get(identifier).add(valueBytes);
  }
  // Only the head is written. Later chunks wait for the success report of the one before, because
  // the notify characteristic uses writes with response.
  if (!Boolean.valueOf(true).equals(writeInProgress.get(identifier))) {
    writeInProgress.put(identifier,true);
    this.writeCharacteristics.get(identifier).setValue(writeQueues.get(identifier).peek());
    this.gatts.get(identifier).writeCharacteristic(this.writeCharacteristics.get(identifier));
  }
  return true;
}

/**
 * Chunks the file with the same MTU-minus-5 rule as writeBytes, but onto the file queue and
 * characteristic. Calling it again during a transfer appends after the chunks still queued. It
 * resets the per-device failure count.
 */
public boolean writeFile(String identifier, byte[] valueBytes) {
  fileWriteCounts.put(identifier, 0);
  Log.d(logTag, "valueBytes file size + " + valueBytes.length);

  int totalBytes = valueBytes.length;

  int maxByteSize;
  if (mtus.get(identifier) != null) {
    maxByteSize = mtus.get(identifier);
  } else {
    maxByteSize = 180;
  }

  // Use forceMTU if it is set
  if (forceMtu != null) {
    maxByteSize = forceMtu;
    System.out.println("using forceMTU");
  } else {
    System.out.println("using auto MTU");
  }

  maxByteSize -= 5;

  Log.d(logTag, "writeFileBytes: Max value is " + maxByteSize);

  int numberOfWrites = (int)Math.floor((double) totalBytes/maxByteSize);
  int smallPacketSize = totalBytes % maxByteSize;
  byte[] splitValue = null;
  if (numberOfWrites > 0) {
    //Write the large packets first, if statement guards against exact fit
    for (int i = 0; i < numberOfWrites; i++) {
      splitValue = Arrays.copyOfRange(valueBytes, maxByteSize*i, maxByteSize*i+maxByteSize);
      fileWriteQueues.get(identifier).add(splitValue);
    }
    //Pick up whatever is left and write that last
    if (smallPacketSize > 0) {
      splitValue = Arrays.copyOfRange(valueBytes,maxByteSize*numberOfWrites,maxByteSize*numberOfWrites + smallPacketSize);
      fileWriteQueues.get(identifier).add(splitValue);
    }

  } else {
    //only one message to write
    fileWriteQueues.get(identifier).add(valueBytes);
  }

  Log.d(logTag, "Queue size file: " + fileWriteQueues.get(identifier).size());

  // Starts the chain only when no file write is running. onCharacteristicWrite then sends each
  // next chunk and reports didFinishWriteFileBytes when the queue empties.
  if (!Boolean.valueOf(true).equals(fileWriteInProgress.get(identifier))) {
    Log.d(logTag, "No write file in progress, kickoff");
    fileWriteInProgress.put(identifier,true);
    this.fileWriteCharacteristics.get(identifier).setValue(fileWriteQueues.get(identifier).peek());

    this.gatts.get(identifier).writeCharacteristic(this.fileWriteCharacteristics.get(identifier));
  } else {
    Log.d(logTag, "Write file in progress");
  }
  return true;
}

    /**
     * One callback instance is created per connect call and is bound to that device's name, which
     * keys every map it touches.
     */
    private class PeripheralGattCallback extends BluetoothGattCallback {
    String deviceName;
    /**
     * Reset when the link connects.
     */
    int retryCount = 0;
    /**
     * A message write that fails more often than this in a row triggers the one-time fallback to
     * 180 bytes.
     */
    int maxRetries = 5;
    public PeripheralGattCallback(String deviceName){
      this.deviceName = deviceName;
    }
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
      Log.i(logTag, "onConnectionStateChange status=" + status + ", newState=" + newState);
        if (newState == BluetoothProfile.STATE_CONNECTED) {
          Log.i(logTag, "GATT State change connected");
          retryCount = 0;

          final HashMap<String, Object> request = new HashMap<String, Object>();
          request.put("name", deviceName);
          // Flutter channel calls are posted to the main-thread handler rather than made from the
          // Bluetooth callback thread.
          handler.post((new Runnable() {
            public void run() {
              channel.invokeMethod("didConnect", request);
            }
          }));

          // Cleared so that the first write on this link starts its own chain.
          writeInProgress.put(deviceName,false);

          // Requests 512. onMtuChanged then starts service discovery, which in turn answers the
          // connect.
          gatts.get(deviceName).requestMtu(512);


        } else if (newState == BluetoothProfile.STATE_CONNECTING) {
          Log.i(logTag, "GATT State change connecting");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTING) {
          Log.i(logTag, "GATT State change disconnecting");
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
          Log.i(logTag, "GATT State change disconnected");


          // These two status values are only logged. The steps below run for every disconnection.
          if (status == 8 && newState == BluetoothProfile.STATE_DISCONNECTED || status == 133 && newState == BluetoothProfile.STATE_DISCONNECTED){
            Log.i(logTag, "GATT State it seems the connection timed out on it's own");
          }

          // The client is closed and dropped, so the next connect creates a new one.
          if (gatts.get(deviceName) != null){
            gatts.get(deviceName).disconnect();
            gatts.get(deviceName).close();
            gatts.remove(deviceName);
          }   



          final HashMap<String, Object> request = new HashMap<String, Object>();
          request.put("name", deviceName);

          handler.post((new Runnable() {
            public void run() {
              Log.d(logTag, "Invoking method didDisconnect with name=" + deviceName);
              channel.invokeMethod("didDisconnect", request);
              Log.d(logTag, "Yoooo =" + deviceName);
            }
          }));

          Log.d(logTag, "Got here!!!");

          writeInProgress.put(deviceName,false);
          if (disconnectResults.get(deviceName) != null){
            Log.d(logTag, "Successfully disconnected");
            // The disconnect succeeded, so its 8 second timeout is cancelled before the result is
            // answered with true.
            handler.removeCallbacks((Runnable) disconnectTimeouts.get(deviceName));
            disconnectTimeouts.remove(deviceName);
            handler.post(new Runnable() {
              public void run() {
                try {
                  ((MethodChannel.Result)disconnectResults.get(deviceName)).success(true);
                  disconnectResults.remove(deviceName);
                } catch (Exception e) {
                  Log.d(logTag, "[BlueToothManager] Exception line 588");
                }
              }
            });
          }

          // A connect still pending means discovery never finished, so that connect is answered
          // with false.
          if (connectResults.get(deviceName) != null){
            handler.removeCallbacks((Runnable) connectTimeouts.get(deviceName));
            connectTimeouts.remove(deviceName);
            handler.post(new Runnable() {
              public void run() {
                try {
                  Log.i(logTag, "Returning false for " + deviceName);
                  ((MethodChannel.Result)connectResults.get(deviceName)).success(false);
                  connectResults.remove(deviceName);
                } catch (Exception e) {
                  Log.d(logTag, "[BlueToothManager] Exception line 606");
                }
              }
            });
          }

       
        }
    }

    @Override
    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
      Log.i(logTag, "onMtuChanged " + mtu);
      try {
        Boolean fellBack = mtuFellBack.get(deviceName);
        // If connect has not set a flag for this device, unboxing the null throws, and the catch
        // stores 180. A true flag keeps the 180 stored by the fallback.
        if (fellBack == false) {
          Log.i(logTag, "MTU granted " + mtu);
          mtus.put(deviceName, mtu);
        } else {
          Log.i(logTag, "MTU fell back to 180");
        }
      } catch (Exception e) {
        Log.i(logTag, "Exception occured, setting MTU to 180");
        mtus.put(deviceName, 180);
      }

      //after negotiating the MTU, start looking for services
      Log.i(logTag, "Attempting to start service discovery");
      // Discovery starts whatever the status of the MTU exchange. This is the next link in the
      // connect chain.
      gatts.get(deviceName).discoverServices();
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        List<BluetoothGattService> services = gatt.getServices();
        for (int i = 0; i < services.size(); i++) {
          BluetoothGattService service = services.get(i);
          Log.d(logTag, "Found service " + service.getUuid());
          // Only the service given to startScan is searched. Within it, the characteristics are
          // matched to their roles by the three UUIDs derived in startScan.
          if (UUID.fromString(serviceUuid).equals(service.getUuid())) {
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (int j = 0; j < characteristics.size(); j++) {
              BluetoothGattCharacteristic characteristic = characteristics.get(j);
              Log.d(logTag, "Found characteristic " + characteristic.getUuid());
              if (UUID.fromString(notifyUuid).equals(characteristic.getUuid())
                      || UUID.fromString(fileCharUuid).equals(characteristic.getUuid())
                      || UUID.fromString(mtuCharUuid).equals(characteristic.getUuid())) {
                if (characteristic.getUuid().toString().equalsIgnoreCase(fileCharUuid)) {
                  fileWriteCharacteristics.put(deviceName, characteristic);
                  // File chunks are written without response. Android then reports each write once
                  // it is queued, so transfers run faster than with message writes.
                  fileWriteCharacteristics.get(deviceName).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                  gatts.get(deviceName).setCharacteristicNotification(characteristic, false);
                  gatts.get(deviceName).requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                  Log.i(logTag, "Requesting priority BluetoothGatt.CONNECTION_PRIORITY_HIGH for lower interval faster throughput");

                  Log.i(logTag, "Truly connected to File Characteristic!  Safe to read and write now.");
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(mtuCharUuid)) {
                  mtuCharacteristics.put(deviceName, characteristic);
                  // Also stored in the shared field, so readMtu reads the MTU characteristic of
                  // the device discovered most recently.
                  mtuCharacteristic =characteristic;
                  Log.i(logTag, "Truly connected to MTU Characteristic!  Safe to read and write now.");
                } else if (characteristic.getUuid().toString().equalsIgnoreCase(notifyUuid)) {

                  List<BluetoothGattDescriptor> descriptors = characteristic.getDescriptors();
                  for (int k = 0; k < descriptors.size(); k++) {
                    BluetoothGattDescriptor descriptor = descriptors.get(k);
                    Log.d(logTag, "Found descriptor " + descriptor.getUuid());
                    // This is the standard client characteristic configuration descriptor. Writing
                    // the enable value to it tells the peripheral to send notifications.
                    if (UUID.fromString("00002902-0000-1000-8000-00805f9b34fb").equals(descriptor.getUuid())) {
                      Log.d(logTag,"Setting characteristic " + characteristic.getUuid());
                      Log.d(logTag, "Setting notification for descriptor " + descriptor.getUuid());
                      descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                      gatts.get(deviceName).writeDescriptor(descriptor);
                    }
                  }

                  notifyCharacteristic = characteristic;
                  // The notify characteristic also carries message writes. It uses writes with
                  // response, so each chunk waits for its report.
                  writeCharacteristics.put(deviceName,characteristic);
                  writeCharacteristics.get(deviceName).setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);



                  gatts.get(deviceName).setCharacteristicNotification(characteristic, true);
                  Log.i(logTag, "Truly connected!  Safe to read and write now.");



                }
              }
            }
          }
        }
      } else {
        Log.w(logTag, "onServicesDiscovered received: " + status);
      }
      // Runs whether or not discovery succeeded. A pending connect is always answered with true
      // here and its entry removed.
      if (connectResults.get(deviceName) != null){
        handler.removeCallbacks( (Runnable) connectTimeouts.get(deviceName));
        connectTimeouts.remove(deviceName);
        handler.post(new Runnable() {
          public void run() {
            try {
              Log.i(logTag, "Returning true for " + deviceName);
              ((MethodChannel.Result)connectResults.get(deviceName)).success(true);
              connectResults.remove(deviceName);
            } catch (Exception e) {
              Log.d(logTag, "[BlueToothManager] Exception line 681");
            }
          }
        });
      }
    }
      
    @Override
    public void onServiceChanged(BluetoothGatt gatt) {
    List<BluetoothGattService> services = gatt.getServices();
    for (int i = 0; i < services.size(); i++) {
        BluetoothGattService service = services.get(i);
        Log.d(logTag, "Found service " + service.getUuid());
        if (UUID.fromString(serviceUuid).equals(service.getUuid())) {        
            List<BluetoothGattCharacteristic> characteristics = service.getCharacteristics();
            for (int j = 0; j < characteristics.size(); j++) {
                BluetoothGattCharacteristic characteristic = characteristics.get(j);
                if (UUID.fromString(notifyUuid).equals(characteristic.getUuid())) {
                    Log.d(logTag, "Found characteristic " + characteristic.getUuid());
                    BluetoothGattDescriptor descriptor = characteristic.getDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
                    if (descriptor != null) {
                        Log.d(logTag, "Re-enabling notifications for descriptor " + descriptor.getUuid());
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                    notifyCharacteristic = characteristic;
                    writeCharacteristics.put(deviceName, characteristic);
                    Log.i(logTag, "Notifications re-enabled successfully.");
                }
            }
        }
    }
    }

@Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
      // Only notifications whose UUID matches notifyCharacteristic are forwarded. Their bytes are
      // decoded as UTF-8 and sent to Flutter with the device name.
      if (notifyCharacteristic.getUuid().equals(characteristic.getUuid())) {
        final HashMap<String, Object> request = new HashMap<String, Object>();
        request.put("data", new String(characteristic.getValue(), Charset.forName("UTF-8")));
        request.put("name", deviceName);

        handler.post(new Runnable() {
          public void run() {
            channel.invokeMethod("responseHandler", request);
          }
        });
      }
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      if (status == BluetoothGatt.GATT_SUCCESS) {
        if (mtuCharacteristic != null ) {
          if (mtuCharacteristic.getUuid().equals(characteristic.getUuid())) {
            final HashMap<String, Object> request = new HashMap<String, Object>();
            // The bytes read are not forwarded. Any successful read of the MTU characteristic
            // sends this fixed JSON status to Flutter.
            request.put("data", "{\"status\": \"bluetooth-file-transfer-mtu-ready\"}");
            request.put("name", deviceName);
    
            handler.post(new Runnable() {
              public void run() {
                channel.invokeMethod("responseHandler", request);
              }
            });
          }
        }
      } else {
        Log.d(logTag, "characteristic read not supported for " + characteristic.getUuid());
      }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
      // Message writes: on success the head leaves the queue and the next chunk goes out. On
      // failure the same head is sent again, with two limits on how far retries go.
      if (characteristic.equals(writeCharacteristics.get(deviceName))) {
        if (status == BluetoothGatt.GATT_SUCCESS) {
          writeRetries.put(deviceName, 0);
		      writeQueues.get(deviceName).poll();
				if (writeQueues.get(deviceName).peek() != null ) {
					writeCharacteristics.get(deviceName).setValue(writeQueues.get(deviceName).peek());
					gatts.get(deviceName).writeCharacteristic(writeCharacteristics.get(deviceName));
				} else {
					writeInProgress.put(deviceName, false);
          // The whole message has been sent, so there is nothing left for a fallback to resend.
          lastWritten.remove(deviceName);
				}
			} else {
        // Checked before the increment. Failures 1 to 50 raise the count to 50, and the 51st
        // failure disconnects and resets it.
        if (writeRetries.get(deviceName) == 50) {
          gatts.get(deviceName).disconnect();
          Log.d(logTag, "POSSIBLY OTHER SIDE CRASHED, DISCONNECT!!!!!!!!!!!!!!!");
          writeRetries.put(deviceName, 0);
        } else {
          writeRetries.put(deviceName, writeRetries.get(deviceName) + 1);

          // If we've retried more than 5 times and haven't fallen back yet,
          // try falling back to 180 bytes for the MTU
          if (writeRetries.get(deviceName) > maxRetries && mtuFellBack.get(deviceName) == false) {
            Log.d(logTag, "  Falling back to 180 MTU");
            mtuFellBack.put(deviceName, true);

            // Clear the queue of commands and resend the last message
            writeQueues.get(deviceName).clear();

            // Cleared first, because otherwise writeBytes would only queue the new chunks and
            // never start writing them.
            writeInProgress.put(deviceName, false);
            mtus.put(deviceName, 180);
            writeBytes(deviceName, lastWritten.get(deviceName));
            return;
          }

          	//resend
          if (writeQueues.get(deviceName).peek() != null ) {
            writeCharacteristics.get(deviceName).setValue(writeQueues.get(deviceName).peek());
				    gatts.get(deviceName).writeCharacteristic(writeCharacteristics.get(deviceName));
          } else {
            writeInProgress.put(deviceName, false);
          }
            
        }
      }
    }

    // file transfer writes
    else if (characteristic.equals(fileWriteCharacteristics.get(deviceName))) {

      if (status == BluetoothGatt.GATT_SUCCESS) {
        // The finished chunk leaves the queue only on success, so the head is always the chunk
        // still to confirm.
        fileWriteQueues.get(deviceName).poll();
				if (fileWriteQueues.get(deviceName).peek() != null ) {
					fileWriteCharacteristics.get(deviceName).setValue(fileWriteQueues.get(deviceName).peek());
					gatts.get(deviceName).writeCharacteristic(fileWriteCharacteristics.get(deviceName));
				} else {
           final HashMap<String, Object> request = new HashMap<String, Object>();
           request.put("name", deviceName);

          handler.post(new Runnable() {
            public void run() {
              channel.invokeMethod("didFinishWriteFileBytes", request);
            }
          });
					fileWriteInProgress.put(deviceName, false);
				}
			} else {
          // A failed file chunk is sent again and counted in fileWriteCounts, with no limit on
          // retries. An empty queue ends the transfer as if it had succeeded.
          if (fileWriteQueues.get(deviceName).peek() != null ) {
            fileWriteCharacteristics.get(deviceName).setValue(fileWriteQueues.get(deviceName).peek());
				    gatts.get(deviceName).writeCharacteristic(fileWriteCharacteristics.get(deviceName));
            fileWriteCounts.put(deviceName, fileWriteCounts.get(deviceName) + 1);
          } else {
              final HashMap<String, Object> request = new HashMap<String, Object>();
              request.put("name", deviceName);

              handler.post(new Runnable() {
                public void run() {
                  channel.invokeMethod("didFinishWriteFileBytes", request);
                }
              });

            fileWriteInProgress.put(deviceName, false);
          }
      }
    }
  }
  
 
}
}
