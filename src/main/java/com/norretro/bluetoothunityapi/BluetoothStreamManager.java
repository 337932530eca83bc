package com.norretro.bluetoothunityapi;

import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

/**
 * Splits what a device sends into messages for the helper's listeners, and sends data_out. Built
 * with the helper it serves, it becomes that helper's stream manager.
 */
public abstract class BluetoothStreamManager {
    protected final BluetoothHelper helper;
    protected final ITransceiver transceiver;
    /** The bytes that sendData sends. */
    protected byte[] data_out;

    protected BluetoothStreamManager(BluetoothHelper helper) {
        this.helper = helper;
        this.transceiver = helper.getTransceiver();
        helper.streamManager = this;
    }

    public abstract void OnMessageReceived(byte[] msg);

    /** Reads from the transceiver; the helper runs it on its own thread. */
    public abstract void Listen();

    public abstract void sendData();

    /** True ends the listening thread. */
    public void setStopThread(boolean stopThread) {
        helper.stopThread = stopThread;
    }

    protected static String BytetoString(byte[] data, int length) {
        return new String(data, 0, length);
    }

    protected static Byte[] toObject(byte[] bytes) {
        Byte[] objects = new Byte[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            objects[i] = bytes[i];
        }
        return objects;
    }
}
