/*
 * Runs the library the way a Unity script would, with Robolectric as the Android host and results
 * printed, not asserted. The single test, run, goes through the Unity bridge, screen projection
 * and a USB camera reached by reflection. It then runs a classic Bluetooth connection, followed by
 * a BLE scan, connection and service discovery against one shadowed device named Bow. Everything
 * runs in one activity with location and Bluetooth permissions granted, and short sleeps give
 * background threads, such as the Bluetooth reader, time to work.
 */
package com.example.smartbowlib;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.example.smartbowlib.lebo.ScreenProjection;
import com.norretro.bluetoothunityapi.BLEBluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothDeviceAddress;
import com.norretro.bluetoothunityapi.BluetoothHelper;
import com.norretro.bluetoothunityapi.BluetoothOneCharStreamManager;
import com.norretro.bluetoothunityapi.ClassicBluetoothHelper;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import org.robolectric.shadows.ShadowLog;

import java.io.PipedOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Does Unity's part, and no more: Robolectric is the Android host, this class is the Unity script.
 * Run it with: mvn -B test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample
{
    /** Calls a method by name as Unity's AndroidJavaObject does, whatever the class's access. */
    static Object call(Object target, String name, Object... args) throws Exception {
        // Only methods declared on the target's own class are searched, not inherited ones. The
        // match is by name and argument count alone: if two overloads share both, whichever
        // getDeclaredMethods lists first is used.
        for (Method method : target.getClass().getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                method.setAccessible(true);
                // Primitive arguments arrive boxed and invoke unboxes them to the parameter types;
                // a method with no such name and count throws NoSuchMethodException.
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
        // Loads the camera class by name and builds it through its declared no-argument
        // constructor, opened whatever its visibility.
        Constructor<?> uvc = Class.forName("com.jaltevik.myuvc.MyUVCManager").getDeclaredConstructor();
        uvc.setAccessible(true);
        Object camera = uvc.newInstance();
        call(camera, "initCameraHelper", 640, 480, "MJPEG", "HORIZONTAL");
        call(camera, "OpenCamera");
        System.out.println("GetIsPreviewing: " + call(camera, "GetIsPreviewing"));
        System.out.println("GetSupportedResolutions: " + Arrays.toString((String[]) call(camera, "GetSupportedResolutions")));
        call(camera, "SetBrightness", 20);
        System.out.println("GetUvcCtrlList: " + call(camera, "GetUvcCtrlList"));
        // Gives frames time to arrive before the camera closes; the count below needs at least one
        // TransferTexture log, or get(0) throws.
        Thread.sleep(100);
        call(camera, "CloseCamera");
        call(camera, "clearCameraHelper");
        System.out.println("frames: " + ShadowLog.getLogsForTag("TransferTexture").size()
                + ", first: " + ShadowLog.getLogsForTag("TransferTexture").get(0).msg);

        // Classic Bluetooth: a bonded device named Bow
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice bow = adapter.getRemoteDevice("00:11:22:33:44:55");
        Shadows.shadowOf(bow).setName("Bow");
        // Bow is made a bonded device and the adapter enabled, so the classic helper's search can
        // find it by name.
        Shadows.shadowOf(adapter).setBondedDevices(Collections.singleton(bow));
        Shadows.shadowOf(adapter).setEnabled(true);
        ClassicBluetoothHelper.EnablePermission(activity);
        BluetoothHelper classic = BluetoothHelper.createInstance(activity, "Bow", false);
        classic.setOnDataReceivedListener(new PrintingListener());
        // Its constructor makes it the classic helper's stream manager, so it must come before
        // connect for invokeOnConnected to start a reader. The bytes fed from the device below end
        // with the same "\n".
        new BluetoothOneCharStreamManager(classic, "\n", true);
        // isDevicePaired runs searchForDevice first, then reports the result.
        System.out.println("isDevicePaired: " + classic.isDevicePaired());
        for (BluetoothDeviceAddress paired : classic.getPairedDevicesList()) {
            System.out.println("paired: " + paired.getDeviceName() + " " + paired.getDeviceAddress());
        }
        classic.connect();
        // Waits for the connection attempt before feeding data.
        Thread.sleep(300);
        PipedOutputStream fromDevice = Shadows.shadowOf(bow.createRfcommSocketToServiceRecord(
                UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"))).getInputStreamFeeder();
        // Bytes written to the socket shadow's feeder act as bytes sent by the device; flush makes
        // them visible to the reading side.
        fromDevice.write("ready\n".getBytes());
        fromDevice.flush();
        // Gives the reader thread time to pass the bytes through the stream manager to
        // PrintingListener.
        Thread.sleep(100);
        // send sets data_out and then calls sendData on the stream manager attached above.
        classic.send("hello".getBytes());
        classic.disconnect();

        // Bluetooth LE: a device named Bow in range
        Shadows.shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(bow, null, -55, 0));
        BluetoothHelper ble = BluetoothHelper.createInstance(activity, "Bow", true);
        ble.setOnDataReceivedListener(new PrintingListener());
        System.out.println("scanNearbyDevices: " + ble.scanNearbyDevices(2));
        // Runs main-looper tasks due within two seconds, matching the scan's length, without
        // waiting in real time.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        ble.connect();
        BluetoothGattService serial = new BluetoothGattService(UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb"),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        serial.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE, 0));
        BluetoothGatt gatt = ((BLEBluetoothHelper) ble).getGatt();
        Shadows.shadowOf(gatt).addDiscoverableService(serial);
        // The service must be added as discoverable before the connection is reported, so that
        // discovery finds it; getGattServices then reads the first one found.
        Shadows.shadowOf(gatt).notifyConnection(bow.getAddress());
        System.out.println("getGattServices: " + ble.getGattServices().get(0).getName());
        ble.disconnect();
    }
}
