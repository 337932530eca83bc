package com.norretro.bluetoothunityapi;

/** Not supported by this kind of Bluetooth helper. */
public class MethodNotSupportedException extends BluetoothHelperException {
    public MethodNotSupportedException() {
        super("Not supported by this kind of Bluetooth helper");
    }
}
