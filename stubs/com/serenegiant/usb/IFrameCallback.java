/*
 * Stand-in for the UVC camera library that MyUVCManager drives, with one camera: its devices are
 * the USB devices that Android's UsbManager reports, and it makes frames of the preview size
 * itself, since no camera or native library of it runs here.
 */
package com.serenegiant.usb;

import java.nio.ByteBuffer;

public interface IFrameCallback {
    void onFrame(ByteBuffer frame);
}
