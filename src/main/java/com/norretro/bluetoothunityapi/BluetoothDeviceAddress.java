package com.norretro.bluetoothunityapi;

/** A device as the caller sees it: name, address and signal strength. */
public class BluetoothDeviceAddress {
    private final String deviceName;
    private final String deviceAddress;
    private final int rssi;

    public BluetoothDeviceAddress(String deviceName, String deviceAddress, int rssi) {
        this.deviceName = deviceName;
        this.deviceAddress = deviceAddress;
        this.rssi = rssi;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public int getRssi() {
        return rssi;
    }
}
