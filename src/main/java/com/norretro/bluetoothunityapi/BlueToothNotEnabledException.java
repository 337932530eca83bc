/*
 * Unchecked Bluetooth helper exception, built only with one fixed message.
 */
package com.norretro.bluetoothunityapi;

/** Bluetooth is off. */
public class BlueToothNotEnabledException extends BluetoothHelperException {
    public BlueToothNotEnabledException() {
        super("Bluetooth is off");
    }
}
