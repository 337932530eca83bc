package com.norretro.bluetoothunityapi;

/** Base of the unchecked exceptions the Bluetooth helpers throw. */
public class BluetoothHelperException extends RuntimeException {
    public BluetoothHelperException(String message) {
        super(message);
    }
}
