/*
 * Records each helper callback as a line of text in a blocking queue, so tests read events in the
 * order they fired, even when a callback runs on another thread. expect takes the lines in order
 * and fails on the first mismatch. A missing event arrives as null after the wait and fails the
 * same way.
 */
package com.norretro.bluetoothunityapi;

import static org.junit.Assert.assertEquals;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** The caller's listener: each event as a line, in order. */
class RecordingListener implements BluetoothEventListener
{
    /**
     * The queue is unbounded and thread-safe; tests may also poll it directly to check that
     * nothing arrived.
     */
    final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    /** The next event, waiting for it a while when it comes from another thread. */
    String next() throws InterruptedException {
        // poll returns null after 5 seconds with no event, which then fails the equals in expect.
        return events.poll(5, TimeUnit.SECONDS);
    }

    void expect(String... expected) throws InterruptedException {
        for (String event : expected) assertEquals(event, next());
    }

    @Override public void OnConnected() { events.add("connected"); }
    @Override public void OnConnectionFailed() { events.add("failed"); }
    /**
     * Each device is written as name/address/rssi after "scan", e.g. "scan
     * Lamp/00:11:22:33:44:88/-60"; an empty list gives just "scan".
     */
    @Override public void OnScanEnded(List<BluetoothDeviceAddress> nearbyDevices) {
        StringBuilder found = new StringBuilder("scan");
        for (BluetoothDeviceAddress device : nearbyDevices) {
            found.append(' ').append(device.getDeviceName()).append('/').append(device.getDeviceAddress()).append('/').append(device.getRssi());
        }
        events.add(found.toString());
    }
    @Override public void OnDataReceived(CharArrayWrapper data) { events.add("data " + new String(data.getChars())); }
    @Override public void OnCharacteristicChanged(byte[] value, BluetoothHelperCharacteristic characteristic) {
        // Value bytes are decoded with the platform default charset, after the characteristic's
        // service and name.
        events.add("changed " + characteristic.getService() + " " + characteristic.getName() + " " + new String(value));
    }
    @Override public void OnServiceNotFound(String service) { events.add("no service " + service); }
    @Override public void OnCharacteristicNotFound(String service, String characteristic) {
        events.add("no characteristic " + service + " " + characteristic);
    }
}
