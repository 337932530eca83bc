package com.norretro.bluetoothunityapi;

/** One message for the caller, as chars; bytes are taken one char each. */
public class CharArrayWrapper {
    private final char[] chars;

    public CharArrayWrapper(char[] chars) {
        this.chars = chars;
    }

    public CharArrayWrapper(Object[] bytes) {
        chars = new char[bytes.length];
        for (int i = 0; i < bytes.length; i++) {
            chars[i] = (char) ((Byte) bytes[i] & 0xFF);
        }
    }

    public char[] getChars() {
        return chars;
    }
}
