package com.norretro.bluetoothunityapi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A bluetooth Stream Manager that checks and returns data one terminator at a time - e.g. if it finds
 * a '\n' character in a byte array it will split the message into there, one for the data before
 * the \n byte; then it will call a returned receive callback and flush the queue and repeat - this
 * is useful for sending one line at once - when a hardware is outputting multiple lines
 */
public class BluetoothOneCharStreamManager extends BluetoothStreamManager {
    /**The byte of the terminator*/
    private final byte terminator;
    /**This queue builds messages from sections of byte arrays*/
    private final List<Byte> messageBuffer = new ArrayList<>();
    /**Should the terminator character be appended to the data you send*/
    private final boolean appendTerminator;

    /**
     * Create a new stream manager with a specified terminator char
     * @param helper bluetooth helper to report messages to
     * @param terminationChar the terminator char's string
     * @param appendTerminator should the terminator character be appended to the data you send
     */
    public BluetoothOneCharStreamManager(BluetoothHelper helper, String terminationChar, boolean appendTerminator) {
        super(helper);

        // A null or empty string, or one starting with NUL, all give a terminator of byte 0.
        // Otherwise only the first char is used, narrowed to a byte, so only its low 8 bits count.
        if (terminationChar == null || terminationChar.length() == 0 || terminationChar.charAt(0) == '\0')
            terminator = 0;
        else
            terminator = (byte) terminationChar.charAt(0);

        this.appendTerminator = appendTerminator;
    }

    /**
     * Called when a message is received and parses the bytes
     * @param msg the byte message to parse through
     */
    @Override
    public void OnMessageReceived(byte[] msg) {
        // Each terminator found emits the buffered bytes plus the bytes before it, then clears the
        // buffer. For example "ab\ncd" emits "ab" and keeps "cd" for the next call.
        int index = 0;  // Index that points to current position in the msg byte array
        int terminatorIndex;
        do {
            terminatorIndex = getTerminatorCharIndex(msg, index);
            if (terminatorIndex < 0) break;

            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(msg, index, terminatorIndex))));
            helper.invokeDataReceivedEvent(new CharArrayWrapper(messageBuffer.toArray()));

            messageBuffer.clear();
            // Skip past the terminator so it is never included in an emitted message.
            index = terminatorIndex + 1;
        } while (true);

        // -1 means the input ended exactly on a terminator or was empty, so nothing is kept. -2
        // means a trailing fragment with no terminator, which waits in the buffer for a later
        // call.
        if (terminatorIndex == -2) {
            messageBuffer.addAll(Arrays.asList(toObject(Arrays.copyOfRange(msg, index, msg.length))));
        }
    }

    /**
     * Starts listening on the transceiver
     */
    @Override
    public void Listen() {
        transceiver.listen();
    }

    /**
     * Called to send the data to the hardware. Sends it with the terminator if the flag has been
     * set or just the data
     */
    @Override
    public void sendData() {
        byte[] dataToSend;

        if (!appendTerminator) dataToSend = data_out;
        else {
            // copyOf adds one zero byte at the end, which is then overwritten with the terminator.
            dataToSend = Arrays.copyOf(data_out, data_out.length + 1);
            dataToSend[dataToSend.length - 1] = terminator;
        }
        transceiver.write(dataToSend);
    }

    /**
     * Start looking from an index for the terminator
     * @param msg the msg to search
     * @param startIndex the index to start at
     * @return returns the index of the terminator if found, -1 if the start index is past the end of the msg, -2 if the remaining bytes contain no terminator
     */
    private int getTerminatorCharIndex(byte[] msg, int startIndex) {
        // Return codes: -1 is for an exhausted array and -2 for no terminator in the rest.
        // OnMessageReceived relies on this difference.
        if (startIndex >= msg.length) return -1;

        for (int i = startIndex; i < msg.length; i++) {
            if (msg[i] == terminator) return i;
        }

        return -2;
    }
}
