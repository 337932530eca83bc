/*
 * Unchecked Bluetooth helper exception that always carries the same fixed message.
 */
package com.norretro.bluetoothunityapi;

/** Not connected. */
public class BlueToothNotConnectedException extends BluetoothHelperException {
    public BlueToothNotConnectedException() {
        super("Not connected");
    }
}
