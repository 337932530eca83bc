/*
 * Stand-in for the UVC camera library that MyUVCManager drives, with one camera: its devices are
 * the USB devices that Android's UsbManager reports, and it makes frames of the preview size
 * itself, since no camera or native library of it runs here.
 */
package com.herohan.uvcapp;

import android.hardware.usb.UsbDevice;

public interface ICameraHelper {
    interface StateCallback {
        void onAttach(UsbDevice device);

        void onDeviceOpen(UsbDevice device, boolean isFirstOpen);

        void onCameraOpen(UsbDevice device);

        void onCameraClose(UsbDevice device);

        void onDeviceClose(UsbDevice device);

        void onDetach(UsbDevice device);

        void onCancel(UsbDevice device);
    }
}
