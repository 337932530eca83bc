/*
 * Exercises BLEBluetoothHelper against Robolectric's Bluetooth, location and companion-device
 * shadows, with the test itself playing the remote device. A scan runs on the LE scanner when
 * location permission and a location provider are available; otherwise it goes through a chooser
 * activity and a companion association request. A connection follows the path scan, connect,
 * service discovery, then characteristic setup. Each outcome reaches the RecordingListener as a
 * short text event, which expect() and next() check in order. setUp clears the static
 * sharedBleDevices list and sets adapter, permission and location state, so devices found in one
 * test are not seen in the next.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class BLEBluetoothHelperTest
{
    /**
     * The standard client characteristic configuration descriptor, which the helper writes to turn
     * notifications on and off.
     */
    static final String CCCD = "00002902-0000-1000-8000-00805f9b34fb";
    private final Application context = RuntimeEnvironment.getApplication();
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /**
     * Collects the helper's callbacks as text events, one per report.
     */
    private final RecordingListener listener = new RecordingListener();
    /**
     * Java runs field initialisers in declaration order, so adapter must be declared above this
     * line for device() to use it.
     */
    private final BluetoothDevice bow = device("00:11:22:33:44:55", "Bow");
    private BLEBluetoothHelper helper;

    @Before
    public void setUp() throws Exception {
        // The list is static and is read with a null target; clearing it keeps devices from an
        // earlier test out of this one.
        Field shared = BLEBluetoothHelper.class.getDeclaredField("sharedBleDevices");
        shared.setAccessible(true);
        ((List<?>) shared.get(null)).clear();
        shadowOf(adapter).setEnabled(true);
        // Fine location together with an enabled GPS provider keeps scans on the LE scanner; the
        // chooser tests take one of them away.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // For these arguments createInstance is expected to return the BLE implementation, hence
        // the cast.
        helper = (BLEBluetoothHelper) BluetoothHelper.createInstance(context, "Bow", true);
        helper.setOnDataReceivedListener(listener);
    }

    private BluetoothDevice device(String address, String name) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    private static void idle(int seconds) {
        // Advancing the main looper's clock runs the delayed tasks the helper has posted, such as
        // the end of a scan or a connection timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** A device in range: the next scan sees it. */
    private void found(BluetoothDevice device, int rssi) {
        // Each added result is seen by the next scan; adding the same device twice gives two
        // sightings.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, rssi, 0));
    }

    /** A scan that finds the target device. */
    private void scanFindsBow() throws InterruptedException {
        found(bow, -50);
        // A one-second scan, so idle(1) is enough for it to end and report.
        helper.scanNearbyDevices(1);
        idle(1);
        listener.expect("scan Bow/00:11:22:33:44:55/-50");
    }

    static BluetoothGattService service(String uuid, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(UUID.fromString(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String c : characteristics) {
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(UUID.fromString(c),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
            // The descriptor gives the helper somewhere to write the notification setting that the
            // tests read back.
            characteristic.addDescriptor(new BluetoothGattDescriptor(UUID.fromString(CCCD), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** Connects to a device that offers these services; the test takes the device's part. */
    private BluetoothGatt connectTo(BluetoothGattService... services) throws InterruptedException {
        scanFindsBow();
        helper.connect();
        BluetoothGatt gatt = helper.getGatt();
        // Services are added before the connection is announced, so the discovery that follows can
        // find them.
        for (BluetoothGattService service : services) shadowOf(gatt).addDiscoverableService(service);
        // Announcing the connection makes the shadow call the helper's callback with the connected
        // state.
        shadowOf(gatt).notifyConnection(bow.getAddress());
        return gatt;
    }

    @Test
    public void scanKeepsNamedDevicesWithAveragedRssi() throws Exception {
        // Bow is seen twice, at -70 and at -61; the device with no name, seen at -40, is expected
        // to be dropped.
        found(bow, -70);
        found(device("00:11:22:33:44:66", null), -40);
        found(bow, -61);
        // A second scan started while the first is running is refused with false.
        assertTrue(helper.scanNearbyDevices(2));
        assertFalse(helper.scanNearbyDevices(2));
        idle(2);
        // The reported -65 matches (-70 + -61) / 2 = -131 / 2 under Java integer division, which
        // truncates toward zero.
        listener.expect("scan Bow/00:11:22:33:44:55/-65");
        // The scan stops by itself once its duration has passed.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
        assertTrue(helper.devicePaired);

        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off, the scan throws instead of returning false.
        assertThrows(BlueToothNotEnabledException.class, () -> helper.scanNearbyDevices(2));
    }

    @Test
    public void withoutLocationTheCompanionChooserFindsTheDevice() throws Exception {
        // Without fine location, the helper starts the chooser activity instead of scanning.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        helper.setDeviceAddress("00:11:22:33:44:55");
        // The subscribed service supplies the service filter of the association request.
        helper.subscribe(new BluetoothHelperService("0000ffe0-0000-1000-8000-00805f9b34fb"));
        assertTrue(helper.scanNearbyDevices(2));
        Intent started = shadowOf(context).getNextStartedActivity();
        // The started intent carries the helper's id, so the chooser activity can find its helper.
        assertEquals(helper.getId(), started.getIntExtra("BluetoothAPI", 0));

        ActivityController<EmptyActivity> chooser = Robolectric.buildActivity(EmptyActivity.class, started).setup();
        CompanionDeviceManager manager = (CompanionDeviceManager) context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        AssociationRequest request = shadowOf(manager).getLastAssociationRequest();
        // One filter each for the name, the address and the subscribed service UUID, in that
        // order.
        assertEquals(3, request.getDeviceFilters().size());
        assertEquals("Bow", ((BluetoothLeDeviceFilter) request.getDeviceFilters().get(0)).getNamePattern().pattern());
        assertEquals("00:11:22:33:44:55", ((BluetoothLeDeviceFilter) request.getDeviceFilters().get(1)).getScanFilter().getDeviceAddress());
        assertEquals("0000ffe0-0000-1000-8000-00805f9b34fb",
                ((BluetoothLeDeviceFilter) request.getDeviceFilters().get(2)).getScanFilter().getServiceUuid().toString());

        // The test delivers the chooser result under request code 6862. The picked device is
        // reported with an rssi of 0, not the -40 in its ScanResult.
        shadowOf(chooser.get()).callOnActivityResult(6862, Activity.RESULT_OK,
                new Intent().putExtra(CompanionDeviceManager.EXTRA_DEVICE, new ScanResult(bow, null, -40, 0)));
        listener.expect("scan Bow/00:11:22:33:44:55/0");
        assertTrue(helper.devicePaired);
        assertTrue(chooser.get().isFinishing());
        // Pausing and stopping the finished activity must raise no further events.
        chooser.pause().stop();
        assertNull(listener.events.poll());
    }

    @Test
    public void chooserFinishesWithoutHelperOrOnFailureAndLocationOffAlsoUsesIt() throws Exception {
        // Started without the helper's extra, the activity finishes at once.
        assertTrue(Robolectric.buildActivity(EmptyActivity.class).setup().get().isFinishing());

        // With both providers off, the chooser is used even though location permission is granted.
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // With this flag value the request holds a single filter instead of three.
        helper.setCdmDeviceFilterFlags(0x0001);
        helper.scanNearbyDevices(2);
        Intent started = shadowOf(context).getNextStartedActivity();
        ActivityController<EmptyActivity> chooser = Robolectric.buildActivity(EmptyActivity.class, started).setup();
        CompanionDeviceManager manager = (CompanionDeviceManager) context.getSystemService(Context.COMPANION_DEVICE_SERVICE);
        assertEquals(1, shadowOf(manager).getLastAssociationRequest().getDeviceFilters().size());

        // A failed association is reported as a scan event with no device, and the chooser
        // finishes.
        shadowOf(manager).getLastAssociationCallback().onFailure("no device");
        listener.expect("scan");
        assertTrue(chooser.get().isFinishing());
        chooser.pause().stop();
        assertNull(listener.events.poll());
    }

    @Test
    public void connectSetsUpTheSerialCharacteristics() throws Exception {
        // Service ffe0 with characteristic ffe1 is taken as a serial layout. Its single
        // characteristic becomes the tx characteristic, with notifications enabled.
        BluetoothGatt gatt = connectTo(service("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb"));
        assertEquals("connected", listener.next());
        assertTrue(helper.connected);
        assertEquals("0000ffe1-0000-1000-8000-00805f9b34fb", helper.getTxCharacteristic().getUuid().toString());
        // The helper's own service list names each characteristic by its UUID string.
        assertEquals("0000ffe1-0000-1000-8000-00805f9b34fb",
                helper.getGattServices().get(0).getCharacteristics().get(0).getName());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE,
                helper.getTxCharacteristic().getDescriptor(UUID.fromString(CCCD)).getValue());

        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        // With the callback detached, the disconnect below is the only event the helper receives
        // for this gatt.
        shadowOf(gatt).setGattCallback(null);
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        // After a second queued connected event, a disconnect following a connection is reported
        // as failed.
        listener.expect("connected", "failed");
        helper.connect();
        // Connecting again opens a new gatt object rather than reusing the old one.
        assertNotSame(gatt, gatt = helper.getGatt());
        helper.disconnect();
        // disconnect closes the gatt and clears both the device name and the service list.
        assertTrue(shadowOf(gatt).isClosed());
        assertNull(helper.getDeviceName());
        assertTrue(helper.getGattServices().isEmpty());
    }

    @Test
    public void otherSerialLayoutsAndTheCallersOwnCharacteristics() throws Exception {
        // In this layout the characteristic ending in 0002 becomes tx, even though it is listed
        // after 0003.
        connectTo(service("6e400001-b5a3-f393-e0a9-e50e24dcca9e",
                "6e400003-b5a3-f393-e0a9-e50e24dcca9e", "6e400002-b5a3-f393-e0a9-e50e24dcca9e"));
        assertEquals("connected", listener.next());
        assertEquals("6e400002-b5a3-f393-e0a9-e50e24dcca9e", helper.getTxCharacteristic().getUuid().toString());
        helper.disconnect();
        listener.events.clear();

        // The name is set again because disconnect cleared it, as the previous test checks.
        helper.setDeviceName("Bow");
        // Short ids are accepted, and the events below name them in the same short form.
        BluetoothHelperCharacteristic tx = new BluetoothHelperCharacteristic("2a00");
        tx.setService("1800");
        BluetoothHelperCharacteristic rx = new BluetoothHelperCharacteristic("2a01");
        rx.setService("abcd");
        helper.setTxCharacteristic(tx);
        helper.setRxCharacteristic(rx);
        connectTo(service("00001800-0000-1000-8000-00805f9b34fb", "00002a05-0000-1000-8000-00805f9b34fb"));
        // A missing characteristic and a missing service are each reported as an event, and the
        // connection still completes.
        listener.expect("no characteristic 1800 2a00", "no service abcd", "connected");
    }

    @Test
    public void failedStatusOrNoServicesReportConnectionFailed() throws Exception {
        scanFindsBow();
        // The first attempt fails on the connection status and the second on a discovery that
        // finds no services; each one closes its gatt.
        for (int attempt = 0; attempt < 2; attempt++) {
            helper.connect();
            BluetoothGatt gatt = helper.getGatt();
            // The device answers through the test alone: the shadow's own callbacks re-enter synchronously.
            BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(null);
            // Status 133 differs from GATT_SUCCESS and is passed together with the connected
            // state.
            if (attempt == 0) callback.onConnectionStateChange(gatt, 133, BluetoothProfile.STATE_CONNECTED);
            else callback.onServicesDiscovered(gatt, BluetoothGatt.GATT_SUCCESS);
            listener.expect("failed");
            assertTrue(shadowOf(gatt).isClosed());
        }
    }

    @Test
    public void timeoutRetriesOnceThenFails() throws Exception {
        scanFindsBow();
        helper.connect();
        BluetoothGatt first = helper.getGatt();
        // Within ten seconds the first attempt times out; the helper closes it and retries with a
        // new gatt without telling the listener.
        idle(10);
        assertTrue(shadowOf(first).isClosed());
        assertNotSame(first, helper.getGatt());
        assertNull(listener.events.poll());
        // The retry also times out. This time the failure is reported and the connecting flag is
        // cleared.
        idle(10);
        listener.expect("failed");
        assertFalse(helper.isConnecting);
    }

    @Test
    public void subscriptionsQueueOfflineAndCharacteristicsAnswer() throws Exception {
        String heart = "0000180d-0000-1000-8000-00805f9b34fb", rate = "00002a37-0000-1000-8000-00805f9b34fb";
        BluetoothHelperCharacteristic wanted = new BluetoothHelperCharacteristic(rate);
        wanted.setService(heart);
        // A subscription made before any connection is held and applied once the connection is set
        // up, as the descriptor check below shows.
        helper.subscribe(wanted);
        // Changing the MTU needs a connection, so it throws here but succeeds at the end of the
        // test.
        assertThrows(BlueToothNotReadyException.class, () -> helper.setMtu(100));
        BluetoothGatt gatt = connectTo(service(heart, rate, "00002a39-0000-1000-8000-00805f9b34fb"));
        listener.expect("connected");
        BluetoothGattCharacteristic characteristic = gatt.getService(UUID.fromString(heart)).getCharacteristic(UUID.fromString(rate));
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, characteristic.getDescriptor(UUID.fromString(CCCD)).getValue());

        characteristic.setValue("72");
        // A notification is reported as "changed" followed by the service, the characteristic and
        // the value text.
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, characteristic);
        listener.expect("changed " + heart + " " + rate + " 72");
        // A read is answered through the same "changed" event.
        helper.readCharacteristic(wanted);
        listener.expect("changed " + heart + " " + rate + " 72");
        // A write stores the bytes in the characteristic on the device side.
        helper.writeCharacteristic(wanted, "go".getBytes());
        assertEquals("go", new String(characteristic.getValue()));

        BluetoothHelperService both = new BluetoothHelperService(heart);
        both.addCharacteristic(wanted);
        // Both characteristics of the service are listed; unsubscribing the whole service then
        // turns notifications off on each of them.
        both.addCharacteristic(new BluetoothHelperCharacteristic("2a39"));
        helper.subscribe(both);
        helper.unsubscribe(both);
        for (BluetoothGattCharacteristic c : gatt.getService(UUID.fromString(heart)).getCharacteristics())
            assertArrayEquals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, c.getDescriptor(UUID.fromString(CCCD)).getValue());
        helper.subscribe(new BluetoothHelperService("1234"));
        // At this point the queue holds these three events in this order, and the unknown service
        // is reported by its id.
        listener.expect("connected", "no service 1234", "connected");
        BluetoothHelperCharacteristic missing = new BluetoothHelperCharacteristic("2a38");
        missing.setService(heart);
        // A known service without the characteristic throws CharacteristicNotFoundException; an
        // unknown service throws ServiceNotFoundException.
        assertThrows(CharacteristicNotFoundException.class, () -> helper.writeCharacteristic(missing, new byte[1]));
        missing.setService("1234");
        assertThrows(ServiceNotFoundException.class, () -> helper.readCharacteristic(missing));
        helper.setMtu(100);
    }

    @Test
    public void streamManagerSendsToTxAndSplitsNotifications() throws Exception {
        // The stream manager is not kept in a variable; its effect shows only in the data events
        // below.
        new BluetoothOneCharStreamManager(helper, "\n", false);
        BluetoothGatt gatt = connectTo(service("0000ffe0-0000-1000-8000-00805f9b34fb", "0000ffe1-0000-1000-8000-00805f9b34fb"));
        listener.expect("connected");
        // send writes the bytes to the tx characteristic.
        helper.send("hi".getBytes());
        assertEquals("hi", new String(helper.getTxCharacteristic().getValue()));

        // The same ffe1 characteristic also receives, so notifications on it feed the stream
        // manager.
        BluetoothGattCharacteristic rx = helper.getTxCharacteristic();
        rx.setValue("a\nb");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        // "a\nb" yields "a" and keeps "b"; the next notification "c\n" completes it, so the second
        // event is "bc".
        rx.setValue("c\n");
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, rx);
        // The connected event is removed so that only the data events remain to be checked.
        listener.events.remove("connected");
        listener.expect("data a", "data bc");
    }
}
