/*
 * Tests the classic, non-BLE helper under Robolectric's shadow Bluetooth adapter. Two devices, Bow
 * and Phone, are bonded, and the helper is created to look for Bow. Each test acts through the
 * helper's public calls or through broadcasts. Where timing matters it idles the main looper, and
 * it reads callbacks back from a RecordingListener queue in the order they fired. To feed bytes in
 * and read what the helper wrote, socket() reaches the helper's private socket field by
 * reflection.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.UUID;

/**
 * Robolectric supplies the adapter, devices and sockets as shadows, so no radio is needed.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassicBluetoothHelperTest
{
    private final Context context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * JUnit builds a new test instance per test, so each test gets its own listener and no events
     * leak between tests.
     */
    private final RecordingListener listener = new RecordingListener();
    private BluetoothDevice bow;
    private ClassicBluetoothHelper helper;

    @Before
    public void setUp() {
        // The adapter is enabled and its bonded devices are set before createInstance, so the
        // helper starts out seeing Bow as paired.
        shadowOf(adapter).setEnabled(true);
        bow = device("00:11:22:33:44:55", "Bow");
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(bow, device("00:11:22:33:44:66", "Phone"))));
        // The cast relies on false giving the classic helper, and the name picks the bonded device
        // Bow.
        helper = (ClassicBluetoothHelper) BluetoothHelper.createInstance(context, "Bow", false);
        helper.setOnDataReceivedListener(listener);
    }

    /**
     * The shadow sets the device name, which may be null, as with the unnamed device in the first
     * test.
     */
    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Call only after connect, when the private field holds the socket the helper opened.
     */
    private ShadowBluetoothSocket socket() throws Exception {
        Field field = ClassicBluetoothHelper.class.getDeclaredField("socket");
        field.setAccessible(true);
        return shadowOf((BluetoothSocket) field.get(helper));
    }

    /**
     * Loops because one read may return fewer bytes than asked, so length must equal what the
     * helper wrote, e.g. 3 for "hi\n".
     */
    private static String read(InputStream in, int length) throws Exception {
        byte[] bytes = new byte[length];
        for (int done = 0; done < length; ) done += in.read(bytes, done, length - done);
        return new String(bytes);
    }

    @Test
    public void createdHelperIsFoundByIdAndFindsTheBondedDevice() {
        // createInstance registers the helper under a positive id, and GetInstanceById returns
        // that same object.
        assertSame(helper, BluetoothHelper.GetInstanceById(helper.getId()));
        assertTrue(helper.getId() > 0);
        assertFalse(helper.isBLE());
        assertTrue(helper.isDevicePaired());

        // With the name cleared, the address is the only key: ...66 finds Phone and reports its
        // name, while ...77 finds nothing.
        helper.setDeviceName(null);
        helper.setDeviceAddress("00:11:22:33:44:66");
        assertTrue(helper.isDevicePaired());
        assertEquals("Phone", helper.device.getDeviceName());

        helper.setDeviceAddress("00:11:22:33:44:77");
        assertFalse(helper.isDevicePaired());
        // Only an unnamed device is bonded now, so the name Tablet has nothing to match.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(device("00:11:22:33:44:99", null))));
        helper.setDeviceName("Tablet");
        assertFalse(helper.isDevicePaired());
    }

    @Test
    public void noAdapterThrows() {
        // With no adapter, createInstance is expected to throw rather than return a helper.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        assertThrows(BluetoothHelperException.class, () -> BluetoothHelper.createInstance(context, "Bow", false));
    }

    @Test
    public void pairedListHasEveryBondedDeviceWithRssiZero() {
        List<BluetoothDeviceAddress> paired = helper.getPairedDevicesList();
        assertEquals(2, paired.size());
        // Pairing lists carry RSSI 0 for each of the two bonded devices.
        for (BluetoothDeviceAddress device : paired) assertEquals(0, device.getRssi());
    }

    @Test
    public void scanCollectsWhatDiscoveryFindsUntilTheTimeEnds() throws Exception {
        // The first call starts a scan and returns true; a second call while it runs returns
        // false.
        assertTrue(helper.scanNearbyDevices(3));
        assertFalse(helper.scanNearbyDevices(3));
        // EXTRA_RSSI is put as a short, the type Android uses for it.
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device("00:11:22:33:44:88", "Lamp"))
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60);
        context.sendBroadcast(found);
        // After 2 of the 3 seconds the list is still empty, because results appear only when the
        // scan ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(helper.getNearbyDevices().isEmpty());
        // The third second ends the scan: OnScanEnded lists Lamp at -60, discovery stops, and a
        // new scan may start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        listener.expect("scan Lamp/00:11:22:33:44:88/-60");
        assertFalse(adapter.isDiscovering());
        assertTrue(helper.scanNearbyDevices(3));

        // The second scan runs out before Bluetooth is turned off, so the disabled adapter alone
        // makes the third call throw.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        shadowOf(adapter).setEnabled(false);
        assertThrows(BlueToothNotEnabledException.class, () -> helper.scanNearbyDevices(3));
    }

    @Test
    public void connectReportsConnectedAndAclDisconnectReportsFailure() throws Exception {
        helper.connect();
        listener.expect("connected");
        // An ACL disconnect for Bow is reported as a failure and clears connected; idle runs the
        // receiver on the main looper.
        Intent lost = new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, bow);
        context.sendBroadcast(lost);
        shadowOf(Looper.getMainLooper()).idle();
        listener.expect("failed");
        assertFalse(helper.connected);

        helper.connect();
        listener.expect("connected");
        // disconnect drops the input stream and clears connected.
        helper.disconnect();
        assertNull(helper.getInputStream());
        assertFalse(helper.connected);
    }

    @Test
    public void connectFailsWhenTheFallbackFailsToo() throws Exception {
        BluetoothSocket first = bow.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
        // The socket for Bow on this UUID blocks in connect and then throws "refused".
        shadowOf(first).setConnectException(new IOException("refused"));
        shadowOf(first).blockConnect();
        helper.connect();
        // Bluetooth is turned off while the first attempt is still blocked, so the attempt after
        // the refusal also fails; only then is the block released.
        shadowOf(adapter).setEnabled(false);
        first.close();
        shadowOf(first).unblockConnect();
        listener.expect("failed");
        // After the failure isConnecting is cleared, so a later connect may run.
        assertFalse(helper.isConnecting);
    }

    @Test
    public void connectNeedsBluetoothAndAPairedDeviceAndRunsOnce() throws Exception {
        // With isConnecting already set, connect returns without firing any event.
        helper.isConnecting = true;
        helper.connect();
        assertNull(listener.events.poll());
        helper.isConnecting = false;

        helper.setDeviceName("Tablet");
        // The lookup for Tablet finds nothing, so connect throws not-ready.
        helper.isDevicePaired();
        assertThrows(BlueToothNotReadyException.class, helper::connect);
        shadowOf(adapter).setEnabled(false);
        // With the adapter off, connect throws not-enabled even though the device is still
        // unpaired.
        assertThrows(BlueToothNotEnabledException.class, helper::connect);
    }

    @Test
    public void streamManagersSplitMessagesAndSend() throws Exception {
        // The manager is built only for its effect on the helper. "\n" ends each message, and true
        // adds it to sent data, so "hi" goes out as "hi\n".
        new BluetoothOneCharStreamManager(helper, "\n", true);
        helper.connect();
        listener.expect("connected");
        socket().getInputStreamFeeder().write("ab\ncd".getBytes());
        socket().getInputStreamFeeder().write("e\n".getBytes());
        // Messages split across writes are joined: "ab\ncd" then "e\n" give ab and cde.
        listener.expect("data ab", "data cde");
        helper.send("hi".getBytes());
        assertEquals("hi\n", read(socket().getOutputStreamSink(), 3));
        helper.disconnect();

        // Here "\r\n" splits messages, and false sends "ok" with no terminator added.
        new BluetoothTerminatorCharStreamManager(helper, "\r\n", false);
        helper.connect();
        listener.expect("connected");
        socket().getInputStreamFeeder().write("x\r\ny\r\nz".getBytes());
        // z has no terminator yet, so it is held until the next "\r\n" arrives.
        listener.expect("data x", "data y");
        socket().getInputStreamFeeder().write("\r\n".getBytes());
        listener.expect("data z");
        helper.send("ok".getBytes());
        assertEquals("ok", read(socket().getOutputStreamSink(), 2));
        helper.disconnect();
    }

    @Test
    public void enablePermissionAsksForEachMissingOne() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClassicBluetoothHelper.EnablePermission(activity);
        // With nothing granted, the first request asks for BLUETOOTH_ADMIN.
        assertEquals(Manifest.permission.BLUETOOTH_ADMIN, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);
        // Once BLUETOOTH and BLUETOOTH_ADMIN are granted, a fresh activity shows that only
        // ACCESS_COARSE_LOCATION is asked for first.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ClassicBluetoothHelper.EnablePermission(activity);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void bleOnlyCallsThrow() {
        BluetoothHelperCharacteristic characteristic = new BluetoothHelperCharacteristic("ffe1");
        BluetoothHelperService service = new BluetoothHelperService("ffe0");
        // Each BLE-only call, including the getter passed as a method reference, must throw
        // MethodNotSupportedException on the classic helper.
        ThrowingRunnable[] calls = {() -> helper.setMtu(23), () -> helper.subscribe(service),
                () -> helper.subscribe(characteristic), () -> helper.unsubscribe(service),
                () -> helper.unsubscribe(characteristic), () -> helper.writeCharacteristic(characteristic, new byte[1]),
                () -> helper.readCharacteristic(characteristic), () -> helper.setTxCharacteristic(characteristic),
                () -> helper.setRxCharacteristic(characteristic), helper::getGattServices};
        for (ThrowingRunnable call : calls) assertThrows(MethodNotSupportedException.class, call);
    }
}
