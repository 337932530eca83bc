package com.norretro.bluetoothunityapi.transceiver;

/** Carries a stream manager's bytes to and from the device. */
public interface ITransceiver {
    /** Passes what the device sends to the stream manager until the helper stops the thread. */
    void listen();

    void write(byte[] data);
}
