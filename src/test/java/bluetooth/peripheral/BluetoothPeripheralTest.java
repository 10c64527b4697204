/*
 * Drives the plugin's flutter_blue_cm channel against Robolectric's Bluetooth shadows. setUp turns
 * Bluetooth on, registers one scan result for a device that advertises SERVICE under the name
 * cam-1, and attaches the plugin. connect() scans and asks the plugin to connect. It then builds
 * the peripheral's service on the newest BluetoothGatt and reports the connection through the
 * plugin's own callback, so the plugin discovers the service. Chunks are recorded by each
 * characteristic's overridden setValue. Where Robolectric sends no callback, tests call the
 * plugin's BluetoothGattCallback directly.
 */
package bluetooth.peripheral;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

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
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import example.FlutterHost;
import io.flutter.plugin.common.BinaryMessenger;

/** Robolectric's Bluetooth is the host; the test plays the peripheral and, where Robolectric does not, the stack's reports. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothPeripheralTest {
    static final String CHANNEL = "flutter_blue_cm";
    static final UUID SERVICE = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
    static final UUID MESSAGE = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
    /**
     * The plugin identifies peripherals by their advertised name, not by their address.
     */
    static final Map<String, Object> PERIPHERAL = Map.of("identifier", "cam-1");

    FlutterHost host;
    BluetoothManager bluetoothManager;
    BluetoothDevice device;
    BluetoothGatt gatt;
    BluetoothGattCharacteristic message;
    BluetoothGattCharacteristic file;
    BluetoothGattCharacteristic mtu;
    /**
     * Chunks are kept in the order the plugin set them. Tests join them back together or index the
     * last one.
     */
    final List<byte[]> messageChunks = new ArrayList<>();
    final List<byte[]> fileChunks = new ArrayList<>();

    @Before
    public void setUp() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FlutterHost.switchOnBluetooth(activity);
        bluetoothManager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        device = adapter.getRemoteDevice("00:11:22:33:44:55");
        // The scan result has an RSSI of -50 and a timestamp of 0.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, advertisement("cam-1"), -50, 0));
        host = new FlutterHost(activity);
    }

    /** Flags, the service's 128-bit UUID and the complete local name, as the peripheral advertises them. */
    private static ScanRecord advertisement(String name) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each advertising structure is a length, a type and the data, and the length counts the
        // type byte. So 2 covers the type byte and one flags byte, and 17 covers the type byte and
        // the 16 UUID bytes.
        bytes.writeBytes(new byte[]{2, 0x01, 0x06, 17, 0x07});
        // The UUID is written low half first and each half little-endian, which puts all 16 bytes
        // in reverse order, as the advertisement format expects.
        bytes.writeBytes(ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(SERVICE.getLeastSignificantBits()).putLong(SERVICE.getMostSignificantBits()).array());
        // For "cam-1" the length is 5 + 1 = 6. Using the character count is only right while the
        // name is ASCII, where UTF-8 gives one byte per character.
        bytes.write(name.length() + 1);
        bytes.write(0x09);
        bytes.writeBytes(name.getBytes(StandardCharsets.UTF_8));
        return ScanRecord.parseFromBytes(bytes.toByteArray());
    }

    private BluetoothGattCharacteristic characteristic(String uuid, int properties, List<byte[]> written) {
        return new BluetoothGattCharacteristic(UUID.fromString(uuid), properties, 0) {
            @Override
            public boolean setValue(byte[] value) {
                if (written != null) written.add(value);
                return super.setValue(value);
            }
        };
    }

    BinaryMessenger.Reply call(String method, Map<String, Object> arguments) {
        return host.call(CHANNEL, method, arguments);
    }

    List<Object> sent(String method) {
        List<Object> values = new ArrayList<>();
        for (Object[] sent : host.messenger.toDart) {
            if (sent[0].equals(CHANNEL) && sent[1].equals(method)) values.add(sent[2]);
        }
        return values;
    }

    BinaryMessenger.Reply scan() {
        return call("startScan", Map.of("filter", SERVICE.toString(), "charFilter", MESSAGE.toString()));
    }

    /** Scans, connects, and lets the peripheral come up with its service. */
    BinaryMessenger.Reply connect() {
        scan();
        BinaryMessenger.Reply reply = call("connect", PERIPHERAL);
        List<BluetoothGatt> gatts = shadowOf(device).getBluetoothGatts();
        // Each connect creates a new BluetoothGatt, so the newest one is the one the plugin is
        // using. The reconnect test depends on this.
        gatt = gatts.get(gatts.size() - 1);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        message = characteristic(MESSAGE.toString(), BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY, messageChunks);
        // 0x2902 is the standard Client Characteristic Configuration descriptor, which a client
        // writes to turn on notifications.
        message.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        // The file and mtu characteristics differ from MESSAGE only in the last group of their
        // UUIDs.
        file = characteristic("0000fff1-0000-1000-8000-00805f9bffff", BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, fileChunks);
        mtu = characteristic("0000fff1-0000-1000-8000-00805f9baaaa", BluetoothGattCharacteristic.PROPERTY_READ, null);
        mtu.setValue(new byte[]{(byte) 180});
        service.addCharacteristic(message);
        service.addCharacteristic(file);
        service.addCharacteristic(mtu);
        shadowOf(gatt).addDiscoverableService(service);
        // Reports the connection through the callback the plugin registered. idle() then runs the
        // plugin's queued discovery and its didConnect message.
        managerCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        FlutterHost.idle();
        return reply;
    }

    BluetoothGattCallback managerCallback() {
        // This is the callback the plugin registered on the current gatt.
        return shadowOf(gatt).getGattCallback();
    }

    @Test
    public void scanFindsTheAdvertisedPeripheral() {
        assertEquals(true, scan().value);
        // getDiscovered answers JSON keyed by the identifier of each discovered peripheral.
        assertEquals("{\"cam-1\":{}}", call("getDiscovered", null).value);

        // After 3 s the first scan gives way to the batched one, unless the scan was stopped.
        ShadowBluetoothLeScanner scanner = shadowOf(bluetoothManager.getAdapter().getBluetoothLeScanner());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // After 3 s a single scan is active, with a report delay of 500 ms.
        assertEquals(List.of(500L), scanner.getActiveScans().stream().map(scan -> scan.scanSettings().getReportDelayMillis()).toList());
        call("stopScan", null);
        // This scan is stopped before its 3 s are up, so the switch to the batched scan never
        // starts another one.
        scan();
        call("stopScan", null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(scanner.getActiveScans().isEmpty());
    }

    @Test
    public void scanWithBluetoothOffReportsPoweredOff() {
        shadowOf(bluetoothManager.getAdapter()).setEnabled(false);
        // With the adapter off, the scan answers false and the plugin reports poweredOff to Dart.
        assertEquals(false, scan().value);
        assertEquals(List.of("poweredOff"), sent("peripheralManagerDidUpdateState"));
    }

    @Test
    public void connectRequestsMtu512AndDiscoversServices() {
        assertEquals(true, connect().value);
        assertEquals(List.of(Map.of("name", "cam-1")), sent("didConnect"));

        call("writeString", Map.of("identifier", "cam-1", "message", "x".repeat(600)));
        // 507 is 512 less 5. The same 5-byte margin gives 175 for an MTU of 180 and 95 for a
        // forced MTU of 100.
        assertEquals(507, messageChunks.get(0).length);

        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        FlutterHost.idle();
        assertEquals(List.of(Map.of("name", "cam-1")), sent("didDisconnect"));
    }

    @Test
    public void longMessageGoesOutInChunksEachAfterThePreviousWriteReports() {
        connect();
        managerCallback().onMtuChanged(gatt, 180, BluetoothGatt.GATT_SUCCESS);
        // With this result the shadow sends no callback of its own, so the plugin waits for the
        // reports the test sends through onCharacteristicWrite.
        shadowOf(gatt).setWriteCharacteristicResult(1); // the stack reports each write below
        String text = "m".repeat(400);
        assertEquals(true, call("writeString", Map.of("identifier", "cam-1", "message", text)).value);
        // Only the first chunk is written before any report arrives. Each success report releases
        // the next chunk.
        assertEquals(1, messageChunks.size());
        managerCallback().onCharacteristicWrite(gatt, message, BluetoothGatt.GATT_SUCCESS);
        managerCallback().onCharacteristicWrite(gatt, message, BluetoothGatt.GATT_SUCCESS);
        managerCallback().onCharacteristicWrite(gatt, message, BluetoothGatt.GATT_SUCCESS);

        // The 400 characters plus "EOM" make 403 bytes, sent as 175 + 175 + 53 at the 175-byte
        // chunk size that MTU 180 gives.
        assertEquals(List.of(175, 175, 53), messageChunks.stream().map(chunk -> chunk.length).toList());
        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        messageChunks.forEach(joined::writeBytes);
        assertEquals(text + "EOM", joined.toString(StandardCharsets.UTF_8));

        // A message written while a chunk is in flight follows that chunk's report.
        call("writeString", Map.of("identifier", "cam-1", "message", text));
        call("writeString", Map.of("identifier", "cam-1", "message", "next"));
        managerCallback().onCharacteristicWrite(gatt, message, BluetoothGatt.GATT_SUCCESS);
        // After one report, the latest chunk is the whole of the queued "next" message with its
        // EOM marker: 7 bytes, one chunk.
        assertEquals("nextEOM", new String(messageChunks.get(messageChunks.size() - 1), StandardCharsets.UTF_8));
    }

    @Test
    public void failingMessageWritesFallBackTo180ThenDisconnect() {
        connect();
        shadowOf(gatt).setWriteCharacteristicResult(1);
        call("writeString", Map.of("identifier", "cam-1", "message", "m".repeat(400)));
        BluetoothGattCallback manager = managerCallback();
        int[] disconnects = {0};
        // The plugin's callback, kept in manager, still receives the failure reports. This
        // replacement only counts disconnects.
        shadowOf(gatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) disconnects[0]++;
            }
        });
        // Connects the shadow gatt, so a later disconnect by the plugin reaches the counting
        // callback.
        gatt.connect();

        for (int failure = 1; failure <= 50; failure++) {
            manager.onCharacteristicWrite(gatt, message, BluetoothGatt.GATT_FAILURE);
        }
        // After 50 failed reports the latest chunk is 175 bytes, 180 less 5, and the link is still
        // up. The 51st failure causes exactly one disconnect.
        assertEquals(175, messageChunks.get(messageChunks.size() - 1).length);
        assertEquals(0, disconnects[0]);
        manager.onCharacteristicWrite(gatt, message, BluetoothGatt.GATT_FAILURE);
        assertEquals(1, disconnects[0]);
    }

    @Test
    public void fileGoesOutOnTheFileCharacteristic() {
        connect();
        byte[] bytes = new byte[1200];
        // Only the last of the 1200 bytes is nonzero, so the joined comparison checks every chunk
        // through to the end and in order.
        bytes[1199] = 7;
        assertEquals(true, call("writeFile", Map.of("identifier", "cam-1", "bytes", bytes)).value);

        ByteArrayOutputStream joined = new ByteArrayOutputStream();
        fileChunks.forEach(joined::writeBytes);
        assertArrayEquals(bytes, joined.toByteArray());
        // didFinishWriteFileBytes is sent once, after the last chunk.
        assertEquals(List.of(Map.of("name", "cam-1")), sent("didFinishWriteFileBytes"));
    }

    @Test
    public void reconnectStartsFileWritesAgainAndClosesTheOldClient() {
        connect();
        shadowOf(gatt).setWriteCharacteristicResult(1); // the link drops before the stack reports
        call("writeFile", Map.of("identifier", "cam-1", "bytes", new byte[10]));
        // The link drops while a file chunk is still waiting for its report.
        managerCallback().onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        FlutterHost.idle();

        connect();
        byte[] bytes = {1, 2, 3};
        call("writeFile", Map.of("identifier", "cam-1", "bytes", bytes));
        // After reconnecting, a new file write goes out at once and is not held back by the chunk
        // left pending on the old link.
        assertArrayEquals(bytes, fileChunks.get(fileChunks.size() - 1));

        BluetoothGatt connected = gatt;
        call("connect", PERIPHERAL);
        // Connecting again while connected closes the previous gatt client.
        assertTrue(shadowOf(connected).isClosed());
    }

    @Test
    public void notificationAndMtuReadReachDart() {
        connect();
        message.setValue("ok".getBytes(StandardCharsets.UTF_8));
        managerCallback().onCharacteristicChanged(gatt, message);
        // readMtu answers true. Its status JSON follows the notification payload on
        // responseHandler, both tagged with the peripheral's name.
        assertEquals(true, call("readMtu", PERIPHERAL).value);

        assertEquals(List.of(Map.of("data", "ok", "name", "cam-1"),
                        Map.of("data", "{\"status\": \"bluetooth-file-transfer-mtu-ready\"}", "name", "cam-1")),
                sent("responseHandler"));
    }

    @Test
    public void disconnectAnswersTrueOnDropAndFalseAfterEightSeconds() {
        connect();
        // Registers the device as connected with the manager, so the plugin's disconnect has a
        // connected device to act on.
        shadowOf(bluetoothManager).addDevice(BluetoothProfile.GATT_SERVER, BluetoothProfile.STATE_CONNECTED, device);
        BinaryMessenger.Reply dropped = call("disconnect", PERIPHERAL);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        FlutterHost.idle();
        // The reply only arrives once the link actually drops, and it is true.
        assertEquals(true, dropped.value);

        BinaryMessenger.Reply timedOut = call("disconnect", PERIPHERAL);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        // With no drop reported, the disconnect reply comes after 8 seconds and is false.
        assertEquals(false, timedOut.value);
    }

    @Test
    public void forceMtuSetsTheChunkSizeAndResetClosesClients() {
        connect();
        call("setForceMtu", Map.of("mtu", 100));
        call("writeString", Map.of("identifier", "cam-1", "message", "m".repeat(200)));
        // A forced MTU of 100 gives 95-byte chunks.
        assertEquals(95, messageChunks.get(0).length);

        call("reset", null);
        // reset closes the connected gatt client.
        assertTrue(shadowOf(gatt).isClosed());
    }
}
