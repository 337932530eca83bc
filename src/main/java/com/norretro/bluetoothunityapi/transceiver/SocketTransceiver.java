/*
 * Moves bytes between the classic helper's socket streams and its stream manager. listen reads
 * blocking chunks of up to 1024 bytes and passes each chunk on as its own array; write goes
 * straight to the output stream.
 */
package com.norretro.bluetoothunityapi.transceiver;

import android.util.Log;

import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/** The classic helper's RFCOMM socket streams. */
public class SocketTransceiver implements ITransceiver {
    private final ClassicBluetoothHelper helper;

    public SocketTransceiver(ClassicBluetoothHelper helper) {
        this.helper = helper;
    }

    @Override
    public void listen() {
        InputStream inputStream = helper.getInputStream();
        byte[] buffer = new byte[1024];
        try {
            while (!helper.isStopThread()) {
                int length = inputStream.read(buffer);
                // read returns -1 at end of stream, which ends the loop. A stop flag set while
                // read blocks is only seen after read returns or throws.
                if (length < 0) break;
                helper.getStreamManager().OnMessageReceived(Arrays.copyOf(buffer, length));
            }
        } catch (IOException e) {
            Log.d("BluetoothAPI", "Listening ended: " + e.getMessage());
        }
    }

    @Override
    public void write(byte[] data) {
        try {
            helper.getOutputStream().write(data);
        } catch (IOException e) {
            Log.e("BluetoothAPI", "Error", e);
        }
    }
}
