/*
 * Base of the classic and BLE helpers. It holds the adapter, target device, connection flags,
 * stream manager and listeners that subclasses fill in, and passes each event to every registered
 * listener. createInstance picks the subclass and then calls BTinit, which throws when the phone
 * has no adapter. The constructor registers every helper under an integer id so GetInstanceById
 * can find it again. When a subclass reports a connection, invokeOnConnected starts the stream
 * manager's Listen on a new thread, and send hands bytes to that same manager, so a reader starts
 * only if a stream manager was attached before connecting.
 */
package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One connection to one target device, named by its name (or address). The caller creates a
 * classic or a BLE helper with createInstance, listens with setOnDataReceivedListener, then scans,
 * connects and sends.
 */
public abstract class BluetoothHelper implements EmptyActivity.EmptyActivityEvent {
    /** Every helper created, by id; ids start at 1, since EmptyActivity reads 0 as none. */
    private static final Map<Integer, BluetoothHelper> instances = new HashMap<>();
    /**
     * Last id handed out, guarded like instances by locking instances. It is incremented before
     * use, so the first helper gets 1 and the next gets 2.
     */
    private static int lastId;
    private final int id;

    protected final Context context;
    protected BluetoothAdapter bluetoothAdapter;
    protected String deviceName;
    protected String deviceAddress;
    /** The target device once a search has found it. */
    protected BluetoothDeviceAddress device;
    protected ScanResultBluetoothDevice bt_device;
    protected boolean devicePaired;
    /**
     * Volatile so that a write on one thread, such as the caller's, is seen by another, such as
     * the listen thread.
     */
    protected volatile boolean connected;
    protected volatile boolean isConnecting;
    protected volatile boolean isScanning;
    protected volatile boolean stopThread;
    protected BluetoothStreamManager streamManager;
    /**
     * Copy-on-write so the invoke methods can iterate while another thread adds a listener; each
     * loop sees the list as it was when the loop began. Adding the same listener twice makes it
     * called twice.
     */
    protected final List<BluetoothEventListener> listeners = new CopyOnWriteArrayList<>();
    protected final List<BluetoothDeviceAddress> nearbyDevices = new ArrayList<>();
    /** EmptyActivity's CDM_FILTER_FLAG_* bits: by default all, each filter added when its value is set. */
    private int cdmDeviceFilterFlags = 0x0007;

    BluetoothHelper(Context context, String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
        // One lock covers both the increment and the put, so two helpers built at once never get
        // the same id.
        synchronized (instances) {
            id = ++lastId;
            instances.put(id, this);
        }
    }

    /** Creates and initialises a helper for the device of that name. */
    public static BluetoothHelper createInstance(Context context, String deviceName, boolean isBLE) {
        BluetoothHelper helper = isBLE ? new BLEBluetoothHelper(context, deviceName)
                : new ClassicBluetoothHelper(context, deviceName);
        // Runs after construction, so on a phone with no adapter createInstance throws
        // BluetoothHelperException instead of returning.
        helper.BTinit();
        return helper;
    }

    public static BluetoothHelper GetInstanceById(int id) {
        synchronized (instances) {
            // Gives null for an id never issued.
            return instances.get(id);
        }
    }

    public int getId() {
        return id;
    }

    protected void BTinit() throws BluetoothHelperException {
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            throw new BluetoothHelperException("This device has no Bluetooth");
        }
    }

    /** Searches for the target device, then answers whether it was found. */
    public boolean isDevicePaired() {
        // Subclasses set devicePaired inside searchForDevice, so every call searches again before
        // answering.
        searchForDevice();
        return devicePaired;
    }

    public boolean areLocationPermissionsGranted() {
        // Both permissions are needed: fine alone or coarse alone gives false.
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }

    public String getDeviceAddress() {
        return deviceAddress;
    }

    public void setDeviceAddress(String deviceAddress) {
        this.deviceAddress = deviceAddress;
    }

    public int getCdmDeviceFilterFlags() {
        return cdmDeviceFilterFlags;
    }

    /**
     * Replaces the whole mask: starting from the default 0x0007, setting 0x0001 drops the other
     * two bits.
     */
    public void setCdmDeviceFilterFlags(int cdmDeviceFilterFlags) {
        this.cdmDeviceFilterFlags = cdmDeviceFilterFlags;
    }

    /** The devices the last scan found. */
    public List<BluetoothDeviceAddress> getNearbyDevices() {
        // Returns the field itself, not a copy, so a holder sees any later change made to it.
        return nearbyDevices;
    }

    public BluetoothStreamManager getStreamManager() {
        return streamManager;
    }

    /** Sends the bytes through the stream manager. */
    public void send(byte[] data) {
        // data_out must be set first, since sendData sends whatever data_out holds; streamManager
        // must already be attached.
        streamManager.data_out = data;
        streamManager.sendData();
    }

    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        listeners.add(listener);
    }

    /** Marks the helper connected and starts one reader for this connection. */
    protected void invokeOnConnected() {
        // Only a change from not connected to connected starts a reader. A repeated call notifies
        // listeners again without a second thread, and with no stream manager attached no reader
        // starts.
        boolean wasConnected = connected;
        connected = true;
        isConnecting = false;
        if (!wasConnected && streamManager != null) {
            // Clears the stop flag before the thread starts, so a flag left true by an earlier
            // stop does not end the new loop at once.
            streamManager.setStopThread(false);
            new Thread(streamManager::Listen, "BluetoothAPI listen").start();
        }
        for (BluetoothEventListener listener : listeners) listener.OnConnected();
    }

    protected void invokeOnConnectionFailed() {
        isConnecting = false;
        connected = false;
        for (BluetoothEventListener listener : listeners) listener.OnConnectionFailed();
    }

    protected void invokeOnScanEnded() {
        // Listeners get the live list, not a snapshot.
        for (BluetoothEventListener listener : listeners) listener.OnScanEnded(nearbyDevices);
    }

    protected void invokeDataReceivedEvent(CharArrayWrapper data) {
        for (BluetoothEventListener listener : listeners) listener.OnDataReceived(data);
    }

    protected void invokeOnCharacteristicChanged(byte[] value, BluetoothHelperCharacteristic characteristic) {
        for (BluetoothEventListener listener : listeners) listener.OnCharacteristicChanged(value, characteristic);
    }

    protected void invokeOnServiceNotFound(String service) {
        for (BluetoothEventListener listener : listeners) listener.OnServiceNotFound(service);
    }

    protected void invokeOnCharacteristicNotFound(String service, String characteristic) {
        for (BluetoothEventListener listener : listeners) listener.OnCharacteristicNotFound(service, characteristic);
    }

    protected abstract void searchForDevice();

    public abstract List<BluetoothDeviceAddress> getPairedDevicesList();

    public abstract boolean scanNearbyDevices(int seconds);

    public abstract boolean scanNearbyDevices();

    public abstract void connect();

    public abstract void disconnect();

    public abstract ITransceiver getTransceiver();

    public abstract boolean isBLE();

    public abstract void setMtu(int mtu);

    public abstract void subscribe(BluetoothHelperService service);

    public abstract void subscribe(BluetoothHelperCharacteristic characteristic);

    public abstract void unsubscribe(BluetoothHelperService service);

    public abstract void unsubscribe(BluetoothHelperCharacteristic characteristic);

    public abstract void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data);

    public abstract void readCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setTxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract void setRxCharacteristic(BluetoothHelperCharacteristic characteristic);

    public abstract List<BluetoothHelperService> getGattServices();
}
