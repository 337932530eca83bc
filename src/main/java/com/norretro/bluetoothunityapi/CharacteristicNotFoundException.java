package com.norretro.bluetoothunityapi;

/** The service has no such characteristic. */
public class CharacteristicNotFoundException extends BluetoothHelperException {
    public CharacteristicNotFoundException() {
        super("The service has no such characteristic");
    }
}
