package com.norretro.bluetoothunityapi.transceiver;

import android.bluetooth.BluetoothGattCharacteristic;

import com.norretro.bluetoothunityapi.BLEBluetoothHelper;

/** The BLE helper's serial characteristics: notified bytes in, writes to TX out. */
public class CharacteristicTransceiver implements ITransceiver {
    private final BLEBluetoothHelper helper;

    public CharacteristicTransceiver(BLEBluetoothHelper helper) {
        this.helper = helper;
    }

    /** Notifications arrive through the GATT callback, which calls InvokeMessageReceived. */
    @Override
    public void listen() {
    }

    public void InvokeMessageReceived(byte[] value) {
        helper.getStreamManager().OnMessageReceived(value);
    }

    @Override
    public void write(byte[] data) {
        BluetoothGattCharacteristic characteristic = helper.getTxCharacteristic();
        characteristic.setValue(data);
        helper.getGatt().writeCharacteristic(characteristic);
    }
}
