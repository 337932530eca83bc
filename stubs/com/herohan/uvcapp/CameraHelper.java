/*
 * Stand-in for the UVC camera library that MyUVCManager drives, with one camera: its devices are
 * the USB devices that Android's UsbManager reports, and it makes frames of the preview size
 * itself, since no camera or native library of it runs here. While it has a state callback it
 * reports Android's USB attach and detach broadcasts as onAttach and onDetach.
 * Order as in the library: selectDevice opens the device, openCamera opens the camera at a size,
 * startPreview sends frames to the frame callback until stopPreview, closeCamera and release.
 */
package com.herohan.uvcapp;

import android.app.ActivityThread;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.serenegiant.usb.IFrameCallback;
import com.serenegiant.usb.Size;
import com.serenegiant.usb.UVCControl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CameraHelper implements ICameraHelper {
    private static final int FPS = 30;

    private StateCallback mCallback;
    private UsbDevice mDevice;
    private Size mSize;
    private UVCControl mControl;
    private volatile IFrameCallback mFrameCallback;
    private volatile int mPixelFormat;
    private volatile boolean mPreviewing;
    private Thread mPreviewThread;

    /** A device plugged in is attached; one pulled out is closed first when open, then detached. */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE, UsbDevice.class);
            if (mCallback == null || device == null) return;
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                mCallback.onAttach(device);
            } else {
                if (device.equals(mDevice)) closeDevice();
                mCallback.onDetach(device);
            }
        }
    };

    public void setStateCallback(StateCallback callback) {
        if (mCallback == null && callback != null) {
            IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            ActivityThread.currentApplication().registerReceiver(mUsbReceiver, filter);
        }
        mCallback = callback;
    }

    public List<UsbDevice> getDeviceList() {
        UsbManager manager = (UsbManager) ActivityThread.currentApplication().getSystemService(Context.USB_SERVICE);
        return new ArrayList<>(manager.getDeviceList().values());
    }

    public void selectDevice(UsbDevice device) {
        boolean firstOpen = !device.equals(mDevice);
        mDevice = device;
        if (mCallback != null) mCallback.onDeviceOpen(device, firstOpen);
    }

    public void openCamera(Size size) {
        if (mDevice == null) return;
        mSize = size;
        mControl = new UVCControl();
        if (mCallback != null) mCallback.onCameraOpen(mDevice);
    }

    public boolean isCameraOpened() {
        return mControl != null;
    }

    public UVCControl getUVCControl() {
        return mControl;
    }

    public Size getPreviewSize() {
        return mSize;
    }

    public void setPreviewSize(Size size) {
        mSize = size;
    }

    /** The camera's frame descriptors: both formats, some sizes listed once per frame rate. */
    public List<Size> getSupportedSizeList() {
        List<Integer> fps = Arrays.asList(30, 15);
        return Arrays.asList(new Size(5, 640, 480, 30, fps), new Size(5, 320, 240, 30, fps),
                new Size(5, 640, 480, 15, fps), new Size(7, 640, 360, 30, fps),
                new Size(7, 1280, 720, 30, fps), new Size(7, 640, 480, 30, fps),
                new Size(7, 1920, 1080, 30, fps), new Size(7, 1280, 720, 15, fps));
    }

    public void setFrameCallback(IFrameCallback callback, int pixelFormat) {
        mPixelFormat = pixelFormat;
        mFrameCallback = callback;
    }

    /** 2 bytes a pixel for YUYV and RGB565, 3 for RGB (3), 4 for RGBX (4). */
    private static int bytesPerPixel(int pixelFormat) {
        return pixelFormat == 3 ? 3 : pixelFormat == 4 ? 4 : 2;
    }

    public void startPreview() {
        if (!isCameraOpened() || mPreviewing) return;
        mPreviewing = true;
        mPreviewThread = new Thread(() -> {
            while (mPreviewing) {
                IFrameCallback callback = mFrameCallback;
                if (callback != null) {
                    callback.onFrame(ByteBuffer.allocateDirect(mSize.width * mSize.height * bytesPerPixel(mPixelFormat)));
                }
                try {
                    Thread.sleep(1000 / FPS);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "UVCPreview");
        mPreviewThread.start();
    }

    public void stopPreview() {
        mPreviewing = false;
        if (mPreviewThread != null && mPreviewThread != Thread.currentThread()) {
            try {
                mPreviewThread.join();
            } catch (InterruptedException ignored) {
            }
        }
        mPreviewThread = null;
    }

    public void closeCamera() {
        if (!isCameraOpened()) return;
        stopPreview();
        mFrameCallback = null;
        mControl = null;
        if (mCallback != null) mCallback.onCameraClose(mDevice);
    }

    private void closeDevice() {
        closeCamera();
        if (mDevice != null && mCallback != null) mCallback.onDeviceClose(mDevice);
        mDevice = null;
    }

    public void release() {
        closeDevice();
        if (mCallback != null) ActivityThread.currentApplication().unregisterReceiver(mUsbReceiver);
        mCallback = null;
    }
}
