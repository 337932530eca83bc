package com.example.smartbowlib;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.example.smartbowlib.lebo.ScreenProjection;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;

/**
 * Does Unity's part, and no more: Robolectric is the Android host, this class is the Unity script.
 * Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    /** Calls a method by name as Unity's AndroidJavaObject does, whatever the class's access. */
    static Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        UnityPlayer.currentActivity = activity;
        Shadows.shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN);

        // Unity bridge
        UnityMsgSender.log("hello from the library");
        UnityHelper.showToast("toast from the library");
        AudioTool.test();
        System.out.println("hasOpenGPS: " + GPSTool.hasOpenGPS(activity));
        System.out.println("getAddress: " + Arrays.toString(GPSTool.getAddress(activity)));

        // Screen projection: the casting SDK's licence check refuses here
        ScreenProjection projection = new ScreenProjection();
        projection.initSDK(activity);
        projection.startBrowse();
        projection.connect("127.0.0.2");
        projection.startMirror(0);
        projection.getConnectList();
        projection.unBindSdk();

        // UVC camera: a USB camera is attached, frames go to the texture plugin's stand-in
        Shadows.shadowOf((UsbManager) activity.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(
                new UsbDevice.Builder("/dev/bus/usb/001/002", 0x1234, 0x5678, 0xEF, 2, 1, "Maker", "Camera", "1.0",
                        new UsbConfiguration[0], "SN1", false, false, false, false, false)
                        .build(new IUsbSerialReader.Default()), true);
        Constructor<?> uvc = Class.forName("com.jaltevik.myuvc.MyUVCManager").getDeclaredConstructor();
        uvc.setAccessible(true);
        Object camera = uvc.newInstance();
        call(camera, "initCameraHelper", 640, 480, "MJPEG", "HORIZONTAL");
        call(camera, "OpenCamera");
        System.out.println("GetIsPreviewing: " + call(camera, "GetIsPreviewing"));
        System.out.println("GetSupportedResolutions: " + Arrays.toString((String[]) call(camera, "GetSupportedResolutions")));
        call(camera, "SetBrightness", 20);
        System.out.println("GetUvcCtrlList: " + call(camera, "GetUvcCtrlList"));
        Thread.sleep(100);
        call(camera, "CloseCamera");
        call(camera, "clearCameraHelper");
        System.out.println("frames: " + ShadowLog.getLogsForTag("TransferTexture").size()
                + ", first: " + ShadowLog.getLogsForTag("TransferTexture").get(0).msg);
    }
}
