package com.norretro.bluetoothunityapi;

/** The device has no such service. */
public class ServiceNotFoundException extends BluetoothHelperException {
    public ServiceNotFoundException() {
        super("The device has no such service");
    }
}
