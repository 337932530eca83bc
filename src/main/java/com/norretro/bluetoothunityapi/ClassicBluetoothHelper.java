package com.norretro.bluetoothunityapi;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;
import com.norretro.bluetoothunityapi.transceiver.SocketTransceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**This is the connection class for nonBLE Bluetooth connections*/
public class ClassicBluetoothHelper extends BluetoothHelper {
    /**
     * If the intent has been initialized with
     * android.bluetooth.device.action.ACL_DISCONNECTED
     */
    private boolean initializedIntent;



    public boolean isStopThread() {
        // Reads the inherited stopThread flag.
        return stopThread;
    }

    /**
     * UUID of the RFCOMM service record to connect to
     */
    private final UUID PORT_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /** inputStream from socket to get incoming data */
    private InputStream inputStream;
    /** outputStream from socket to send data out */
    private OutputStream outputStream;
    /** Transceiver that bridges the gap between streams */
    private SocketTransceiver transceiver;

    /**BluetoothSocket from which streams are derived */
    private BluetoothSocket socket;

    /**This is the on state changed to disconnected */
    private final BroadcastReceiver stateChanged = new BroadcastReceiver() {
        // Registered only for ACL_DISCONNECTED in connect(), and stays registered for later
        // connections.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts with no device, or for a device other than the current target, are
            // ignored by comparing addresses.
            BluetoothDevice changedDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // Test if the device is the desired device
            if (changedDevice == null || bt_device == null || !changedDevice.getAddress().equals(bt_device.getAddress())) {
                return;
            }

            Log.d("BluetoothAPI", "State Changed! " + action);

            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                Log.d("BluetoothAPI", "DISCONNECTED");
            }
            // Every matching broadcast reports a failure and clears connected. The action check
            // above only affects logging.
            invokeOnConnectionFailed();
            connected = false;
        }
    };

    /**Device discovery*/
    private final BroadcastReceiver discoveryReceiver = new BroadcastReceiver() {

        // Found devices collect in tempList and are only published to nearbyDevices when the scan
        // timer fires.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("BluetoothAPI", "action [" + action + "]");
            // When discovery finds a device
            if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                // Get the BluetoothDevice object from the Intent
                BluetoothDevice foundDevice = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                if (foundDevice != null) {
                    // Short.MIN_VALUE (-32768) marks a result that carried no RSSI extra.
                    short rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    BluetoothDeviceAddress bda = new BluetoothDeviceAddress(foundDevice.getName(), foundDevice.getAddress(), rssi);
                    tempList.add(bda);
                    Log.d("BluetoothAPI", "Found device [" + bda.getDeviceName() + "]");
                } else {
                    Log.w("BluetoothAPI", "no device found");
                }
            }
        }
    };

    /**This is a temporary buffer for device discovery*/
    private final List<BluetoothDeviceAddress> tempList = new LinkedList<>();

    /**
     * package-private constructor
     */
    ClassicBluetoothHelper(Context context, String deviceName){
        super(context, deviceName);
    }

    @Override
    public void setOnDataReceivedListener(BluetoothEventListener listener) {
        this.listeners.add(listener);
    }



    @Override
    protected void BTinit() throws BluetoothHelperException {
        // Order matters here: base init first, then the registration flag is reset so connect()
        // registers the disconnect receiver again, then a fresh transceiver, then the
        // bonded-device lookup.
        super.BTinit();
        initializedIntent = false;
        transceiver = new SocketTransceiver(this);

        searchForDevice();
    }

    /**
     * Searches the bonded devices for the configured device name or address
     */
    @Override
    protected void searchForDevice() {
        // Both results are reset before the early returns, so a search that cannot run or finds
        // nothing leaves device null and devicePaired false.
        devicePaired = false;

        device = null;

        if (deviceName == null && deviceAddress == null) {
            return;
        }

        if (bluetoothAdapter == null) {
            return;
        }

        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        Log.d("BluetoothAPI", "Bonded devices [" + pairedDevices.size() + "]");

        // There are paired devices. Get the name and address of each paired device.
        for (BluetoothDevice pairedDevice : pairedDevices) {
            Log.d("BluetoothAPI", "Checking device [" + pairedDevice.getName() + "] against [" + deviceName + "] [" + deviceAddress + "]");
            // When a name is configured it is the only thing compared. The address is used only
            // when the name is null, and the first bonded match wins. A bonded device whose name is
            // unavailable never matches a name.
            if (deviceName != null) {
                if (deviceName.equals(pairedDevice.getName())) {
                    // RSSI 0 because bonded devices come from the adapter, not from a scan.
                    bt_device = new ScanResultBluetoothDevice(pairedDevice, 0);
                    devicePaired = true;
                    break;
                }
            } else {
                if (pairedDevice.getAddress().equals(deviceAddress)) {
                    bt_device = new ScanResultBluetoothDevice(pairedDevice, 0);
                    devicePaired = true;
                    break;
                }
            }

        }
        Log.d("BluetoothAPI", "Device paired [" + devicePaired + "]");

        if(devicePaired){
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress(), bt_device.getRssi());
        }
    }

    /**
     * Gets a list of paired Devices from the Bluetooth device
     * @return a list of BluetoothDeviceAddress(es) of paired devices
     */
    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        // Lists every bonded device with RSSI 0, regardless of the configured name or address.
        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
        List<BluetoothDeviceAddress> addresses = new ArrayList<>();
        for (BluetoothDevice device : pairedDevices) {
            addresses.add(new BluetoothDeviceAddress(device.getName(), device.getAddress(), 0));
        }
        return addresses;
    }

    @Override
    public void setMtu(int mtu){
        // BLE-only operations throw here because classic connections have no MTU, services or
        // characteristics.
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperService service) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void unsubscribe(BluetoothHelperService service) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void unsubscribe(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        throw new MethodNotSupportedException();
    }

    @Override
    public List<BluetoothHelperService> getGattServices() {
        throw new MethodNotSupportedException();
    }

    /**
     * Scans for nearby devices
     * @param seconds - seconds until the search is killed. Default = 8
     * @return if scan has started
     */
    @Override
    public boolean scanNearbyDevices(int seconds){
        Log.d("BluetoothAPI", "Scan to be started");
        // Returns false while a scan is running, and throws if the adapter is off.
        if(isScanning) return false;

        if(!bluetoothAdapter.isEnabled()){
            throw new BlueToothNotEnabledException();
        }

        IntentFilter filter = new IntentFilter();
        // Clearing before registering the receiver keeps results of an earlier scan out of this
        // one.
        tempList.clear();

        // Enables nearby scan
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        context.registerReceiver(discoveryReceiver, filter);

        // search for all devices in range.
        if(bluetoothAdapter.startDiscovery())
        {
            isScanning = true;

        }else{
            context.unregisterReceiver(discoveryReceiver);
            return false;
        }


        // new Handler() uses the calling thread's Looper, so this must be called on a thread that
        // has one. After the delay (8 s gives 8000 ms, computed as a long), discovery is
        // cancelled, the receiver unregistered, results copied, and the scan-ended event fired.
        new Handler().postDelayed(() -> {
            Log.d("BluetoothAPI", "Scan completed ["+tempList.size()+"]");
            bluetoothAdapter.cancelDiscovery();
            context.unregisterReceiver(discoveryReceiver);
            isScanning = false;

            nearbyDevices.clear();
            nearbyDevices.addAll(tempList);

            invokeOnScanEnded();
        }, seconds * 1000L);
        Log.d("BluetoothAPI", "Scan started");

        return true;
    }

    @Override
    public boolean scanNearbyDevices(){
        // Default scan length is 8 seconds.
        return scanNearbyDevices(8);

    }


    @Override
    public void connect()  {
        // Returns silently while a connection attempt is in flight or already established.
        if(isConnecting || connected)
            return;



        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }

        if(!devicePaired){
            // Requires searchForDevice() to have matched a bonded device.
            throw new BlueToothNotReadyException();
        }


        // The receiver is registered at most once per BTinit(), which resets this flag.
        if(!initializedIntent){
            IntentFilter intentFilter = new IntentFilter(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            initializedIntent = true;
            // Disconnecting event
            context.registerReceiver(stateChanged, intentFilter);
        }

        connected = false;
        // Set before the worker starts so repeated connect() calls return at the guard above.
        isConnecting = true;
        // Connecting
        new Thread(() -> {



            // socket.connect() blocks, so the connection runs on its own thread and reports
            // through the connected or failed events.
            try {
                // First attempt uses the service UUID to find the RFCOMM channel.
                socket = bt_device.getBluetoothDevice().createRfcommSocketToServiceRecord(PORT_UUID);
                socket.connect();
                outputStream = socket.getOutputStream();
                inputStream = socket.getInputStream();

                invokeOnConnected();

            } catch (Exception e) {
                Log.e("BluetoothAPI", e.getMessage());
                e.printStackTrace();
                
                // Fallback calls the non-public createRfcommSocket(int) by reflection on channel
                // 1, after the first socket is closed. If the method is missing or the connect
                // fails, this is caught below, the socket closed and a failure reported.
                try {
                    if (socket != null) socket.close();
                } catch (IOException ignored) {}
                try {

                    // Fall back to the hidden createRfcommSocket(int) method on channel 1
                    Class<?> clazz = bt_device.getBluetoothDevice().getClass();
                    Class<?>[] paramTypes = new Class<?>[]{Integer.TYPE};

                    Method m = clazz.getMethod("createRfcommSocket", paramTypes);
                    Object[] params = new Object[]{1};

                    socket = (BluetoothSocket) m.invoke(bt_device.getBluetoothDevice(), params);


                    // A null socket from the reflective call is reported as a failure.
                    if (socket == null) invokeOnConnectionFailed();
                    else {
                        socket.connect();
                        outputStream = socket.getOutputStream();
                        inputStream = socket.getInputStream();

                        invokeOnConnected();
                    }

                } catch (Exception e2) {
                    Log.e("BluetoothAPI", "Error", e2);
                    e2.printStackTrace();
                    try {
                        if (socket != null) socket.close();
                    } catch (IOException ignored) {}
                    invokeOnConnectionFailed();
                }
            }

            // Cleared on every path, success or failure, so connect() can be called again.
            isConnecting = false;
        }).start();
    }

    @Override
    public void disconnect() {
        // connected is cleared first. The stream manager's thread is told to stop before the
        // socket it reads from is closed.
        connected = false;

        try {
            if(streamManager != null)
            streamManager.setStopThread(true);
            if(socket != null)
                socket.close();
        } catch (IOException ignored) {
        }

        try {
            if(outputStream != null)
                outputStream.close();
            if(inputStream != null)
                inputStream.close();
        } catch (IOException ignored) {
        }

        // inputStream is closed again here so it still gets closed if outputStream.close() threw
        // above.
        try {
            if(inputStream!=null)
                inputStream.close();
        } catch (IOException ignored) {}

        // References are dropped so getInputStream() and getOutputStream() return null after a
        // disconnect.
        socket = null;
        inputStream = null;
        outputStream = null;
    }


    /**
     * Used to check if permissions are enabled
     * @param activity The activity for which this Bluetooth Helper is being enabled
     */
    public static void EnablePermission(Context activity){
        // The context must be an Activity, or the cast throws ClassCastException. Each missing
        // permission is requested on its own with request code 1.
        if (activity.checkSelfPermission(Manifest.permission.BLUETOOTH) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) activity).requestPermissions(new String[]{Manifest.permission.BLUETOOTH}, 1);
        }

        if (activity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ((Activity) activity).requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 1);
        }

        if(activity.checkSelfPermission(Manifest.permission.BLUETOOTH_ADMIN) != PackageManager.PERMISSION_GRANTED){
            ((Activity)activity).requestPermissions(new String[]{Manifest.permission.BLUETOOTH_ADMIN}, 1);
        }

    }

    /**
     * Used by the Transceiver for receiving data
     * @return inputStream
     */
    public InputStream getInputStream() {
        // Null before a successful connect and after disconnect().
        return inputStream;
    }

    /**
     * Gets the output stream of the socket
     * @return outputStream
     */
    public OutputStream getOutputStream() {
        return outputStream;
    }

    /**
     * Returns the Transceiver object used for this BluetoothHelper
     * @return the Transceiver for Receiving and sending data
     */
    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
        }

    @Override
    public void OnDeviceChosen(BluetoothDevice device) {
        // Not Implemented for Classic Bluetooth connections
        Log.d("BluetoothAPI", "No implementation here");
    }

    @Override
    public boolean isBLE() {
        return false;
    }

}
