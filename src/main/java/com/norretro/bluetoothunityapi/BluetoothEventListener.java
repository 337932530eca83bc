/*
 * Callbacks a helper makes for each event, calling every registered listener in the order it was
 * added. OnScanEnded receives the helper's live nearby-device list, and received messages arrive
 * wrapped in a CharArrayWrapper.
 */
package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;

/** The caller's side of a BluetoothHelper: every event it reports. */
public interface BluetoothEventListener {
    void OnConnected();

    void OnConnectionFailed();

    void OnScanEnded(List<BluetoothDeviceAddress> nearbyDevices);

    void OnDataReceived(CharArrayWrapper data);

    void OnCharacteristicChanged(byte[] value, BluetoothHelperCharacteristic characteristic);

    void OnServiceNotFound(String service);

    void OnCharacteristicNotFound(String service, String characteristic);
}
