/*
 * Answers every BluetoothEventListener callback by printing one line to standard output, so the
 * example's console shows each Bluetooth event in the order it arrives.
 */
package com.example.smartbowlib;

import com.norretro.bluetoothunityapi.BluetoothDeviceAddress;
import com.norretro.bluetoothunityapi.BluetoothEventListener;
import com.norretro.bluetoothunityapi.CharArrayWrapper;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;

import java.util.List;

/** The example's Bluetooth listener, as a Unity script would give one: prints each event. */
class PrintingListener implements BluetoothEventListener
{
    @Override public void OnConnected() { System.out.println("Bluetooth: connected"); }
    @Override public void OnConnectionFailed() { System.out.println("Bluetooth: connection failed"); }
    @Override public void OnScanEnded(List<BluetoothDeviceAddress> nearbyDevices) {
        for (BluetoothDeviceAddress device : nearbyDevices) {
            // One line per device with name, address and RSSI separated by spaces; a device named
            // Bow at -55 prints its name, then its address, then -55.
            System.out.println("Bluetooth: nearby " + device.getDeviceName() + " " + device.getDeviceAddress() + " " + device.getRssi());
        }
        System.out.println("Bluetooth: scan ended");
    }
    /**
     * Each char becomes one char of the String, so a message holding the bytes of ready prints as
     * "Bluetooth: data ready".
     */
    @Override public void OnDataReceived(CharArrayWrapper data) { System.out.println("Bluetooth: data " + new String(data.getChars())); }
    @Override public void OnCharacteristicChanged(byte[] value, BluetoothHelperCharacteristic characteristic) {
        // new String(value) decodes the bytes with the platform's default charset.
        System.out.println("Bluetooth: " + characteristic.getService() + "/" + characteristic.getName() + " = " + new String(value));
    }
    @Override public void OnServiceNotFound(String service) { System.out.println("Bluetooth: no service " + service); }
    @Override public void OnCharacteristicNotFound(String service, String characteristic) {
        System.out.println("Bluetooth: no characteristic " + service + "/" + characteristic);
    }
}
