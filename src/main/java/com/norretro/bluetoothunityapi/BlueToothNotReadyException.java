package com.norretro.bluetoothunityapi;

/** No paired device to connect to. */
public class BlueToothNotReadyException extends BluetoothHelperException {
    public BlueToothNotReadyException() {
        super("No paired device to connect to");
    }
}
