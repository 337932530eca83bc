package com.norretro.bluetoothunityapi;

import java.util.regex.Pattern;

/**
 * A basic stream manager that looks for a terminating string to decide when a chunk of data is one
 * message
 */
public class BluetoothTerminatorCharStreamManager extends BluetoothStreamManager {
    /**A string that specifies the terminator*/
    private final String terminationChar;
    /**
     * A string containing the building message - e.g. if receiving one character per time;
     * or if messages are over multiple transmissions, it is here
     */
    private String messageBuffer;

    /**If the data that is sent to the bluetooth should have a terminator*/
    private final boolean appendTerminator;

    /**
     * Creates a new StreamManager with a specified terminator object
     * @param helper the bluetooth helper associated with this class
     * @param terminationChar A string containing the terminator
     * @param appendTerminator if the data that is sent should have the terminator appended
     */
    public BluetoothTerminatorCharStreamManager(BluetoothHelper helper, String terminationChar, boolean appendTerminator) {
        super(helper);
        this.terminationChar = terminationChar;
        messageBuffer = "";
        this.appendTerminator = appendTerminator;
    }

    /**
     * Called when a message is received and parses the bytes
     * @param msg the byte message to parse through
     */
    @Override
    public void OnMessageReceived(byte[] msg) {
        // Bytes are decoded with the platform default charset before searching for the terminator.
        String str = new String(msg);
        messageBuffer = messageBuffer.concat(str);

        if (messageBuffer.contains(terminationChar)) {
            // Split on the terminator taken literally
            String[] msgs = messageBuffer.split(Pattern.quote(terminationChar), -1);

            if (msgs.length == 1) {
                // One complete message without anything after it
                CharArrayWrapper arr = new CharArrayWrapper(msgs[0].toCharArray());
                helper.invokeDataReceivedEvent(arr);
                messageBuffer = "";
            } else if (msgs.length > 1) {
                // more than one message in the array
                for (int i = 0; i < msgs.length - 1; i++) {
                    CharArrayWrapper arr = new CharArrayWrapper(msgs[i].toCharArray());
                    helper.invokeDataReceivedEvent(arr);
                }
                // Put the last segment after the terminator back into the messageBuffer
                messageBuffer = msgs[msgs.length - 1];
            }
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
        // Without the flag the raw bytes go out unchanged. With it, the terminator is appended as
        // text and the result is re-encoded with the default charset.
        if (!appendTerminator)
            transceiver.write(data_out);
        else {
            String toSend = BytetoString(data_out, data_out.length);
            toSend = toSend.concat(this.terminationChar);
            transceiver.write(toSend.getBytes());
        }
    }
}
