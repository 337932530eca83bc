/*
 * Pairs an Android BluetoothDevice with a changeable signal strength, reading name and address
 * through to the wrapped device. Equality and hash use the address alone, so two results for one
 * device with different RSSI are equal and a HashSet keeps only one of them; setRssi can then give
 * that entry a newer reading.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;

/** A found or bonded device with its signal strength; equal by address. */
public class ScanResultBluetoothDevice {
    private final BluetoothDevice bluetoothDevice;
    private int rssi;

    public ScanResultBluetoothDevice(BluetoothDevice bluetoothDevice, int rssi) {
        this.bluetoothDevice = bluetoothDevice;
        this.rssi = rssi;
    }

    public BluetoothDevice getBluetoothDevice() {
        return bluetoothDevice;
    }

    public String getName() {
        return bluetoothDevice.getName();
    }

    public String getAddress() {
        return bluetoothDevice.getAddress();
    }

    public int getRssi() {
        return rssi;
    }

    public void setRssi(int rssi) {
        this.rssi = rssi;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ScanResultBluetoothDevice && getAddress().equals(((ScanResultBluetoothDevice) o).getAddress());
    }

    @Override
    public int hashCode() {
        return getAddress().hashCode();
    }
}
