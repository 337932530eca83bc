/*
 * Drives a Bluetooth Low Energy peripheral for the BluetoothHelper API: scanning, choosing the
 * target device, connecting with a timeout and retry, discovering services and subscribing to
 * notifications or indications. A scan either runs the platform LE scanner for a set time or,
 * without location permission or location service, opens an activity and ends when OnDeviceChosen
 * runs. Both scan paths publish into the static sharedBleDevices list and nearbyDevices, and
 * searchForDevice reads from them. After connect() opens the GATT link, gattCallback carries
 * control on through connection state, service discovery, and then either the serial-port
 * subscription or a queue of selected characteristics whose descriptor writes are chained one at a
 * time through onDescriptorWrite. Incoming values go to listeners or to the
 * CharacteristicTransceiver depending on streamManager, and BTinit must run first because it
 * creates the lists every path uses.
 */
package com.norretro.bluetoothunityapi;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Handler;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperCharacteristic;
import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;
import com.norretro.bluetoothunityapi.transceiver.CharacteristicTransceiver;
import com.norretro.bluetoothunityapi.transceiver.ITransceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Semaphore;

public class BLEBluetoothHelper extends BluetoothHelper {

    /**
     * Static, so every instance sees the same list. It holds the last finished scan's results and
     * is what searchForDevice matches against, while bleDevices collects the scan still in
     * progress.
     */
    private static final LinkedList<ScanResultBluetoothDevice> sharedBleDevices = new LinkedList<>();
    /**
     * subscribeToSerialServices tries these service and characteristic UUIDs in a fixed order when
     * no custom TX/RX characteristic was set. ADA_CONFIG_CHAR is the descriptor that is written to
     * turn notifications or indications on and off.
     */
    private final UUID PORT_UUID = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private final UUID PORT_UUID_CHAR = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private final UUID ADA_DATA_OUT_CHAR = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_DATA_IN_CHAR = UUID.fromString("6e400003-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_SERVICE_UUID = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private final UUID ADA_CONFIG_CHAR = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    private final UUID DF_ROBOT_SERVICE_UUID = UUID.fromString("0000dfb0-0000-1000-8000-00805f9b34fb");
    private final UUID DF_ROBOT_SERVICE_UUID_CHAR = UUID.fromString("0000dfb1-0000-1000-8000-00805f9b34fb");

    /**
     * Set by the serial path. txCharacteristic is what getTxCharacteristic exposes, and
     * rxCharacteristic is the one subscribed for incoming data; either stays null when the
     * matching service or characteristic is absent.
     */
    private BluetoothGattCharacteristic txCharacteristic;
    private BluetoothGattCharacteristic rxCharacteristic;
    private BluetoothGatt gatt;

    /**
     * Rebuilt from the peripheral's GATT table on each service discovery and handed out live by
     * getGattServices. It is cleared on disconnect and on connection failures.
     */
    private List<BluetoothHelperService> peripheralServices;
    /**
     * Per-scan accumulator filled by scanCallback or OnDeviceChosen and copied into
     * sharedBleDevices when the scan ends.
     */
    private LinkedList<ScanResultBluetoothDevice> bleDevices;

    /**
     * Services requested through subscribe before a connection exists. startSubscription drains
     * them after discovery, and the list is cleared once every queued characteristic has been
     * subscribed.
     */
    private LinkedList<BluetoothHelperService> services;

    /**
     * Stops discovery from starting twice when STATE_CONNECTED is reported more than once. It is
     * cleared when discovery completes or a new connection starts.
     */
    private boolean discoveringServices;
    private CharacteristicTransceiver transceiver;

    /**
     * FIFO queues of characteristics whose configuration descriptor still has to be written. Only
     * one write is issued at a time, and onDescriptorWrite pulls the next entry.
     */
    private LinkedList<BluetoothGattCharacteristic> pendingCharacteristics;
    private LinkedList<BluetoothGattCharacteristic> pendingUnsCharacteristics;

    /**
     * Caller-chosen TX/RX characteristics. When either is set, startSubscription takes the serial
     * path and resolves these instead of the built-in service list.
     */
    private BluetoothHelperCharacteristic cTxCharacteristic;
    private BluetoothHelperCharacteristic cRxCharacteristic;
    /**
     * Connection attempts left. connect() sets it to 2 on a fresh attempt, and connectionRunnable
     * decrements it on each timeout.
     */
    private int retries;


    /**
     * Receives LE scan results between startScan in scanNearbyDevices and stopScan in
     * scanningRunnable; every single or batched result goes through processResult.
     */
    private final ScanCallback scanCallback = new ScanCallback() {
        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            super.onScanResult(callbackType, result);

            processResult(result);
        }

        @Override
        public void onBatchScanResults(List<ScanResult> results) {
            super.onBatchScanResults(results);

            Log.d("BluetoothAPI", "found devices ...");

            // iterate over each result
            for (ScanResult result : results) {
                processResult(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            super.onScanFailed(errorCode);
            Log.d("BluetoothAPI", "Scan failed [" + errorCode + "] ...");
        }

        // Merges one result into bleDevices. Unnamed devices are dropped and a new device is
        // appended. A device already present has its RSSI replaced by the mean of the stored and
        // new readings: stored -60 and new -70 give -65, and stored -61 with new -70 gives -131 /
        // 2, which truncates toward zero to -65. Each new reading weighs half, so the value
        // follows recent readings rather than a true average.
        private void processResult(ScanResult result) {
            Log.d("BluetoothAPI", "found device ...");
            BluetoothDevice device = result.getDevice();
            int rssi = result.getRssi();

            ScanResultBluetoothDevice crtDevice = new ScanResultBluetoothDevice(device, result.getRssi());
            Log.d("BluetoothAPI", "found device [" + device.getName() + "][" + device.getAddress() + "]");

            if (device.getName() == null) {
                // name is required
                return;
            }

            // indexOf matches through ScanResultBluetoothDevice's equals, so whether a repeat
            // sighting is merged depends on that definition.
            int index = bleDevices.indexOf(crtDevice);
            if (index == -1) {
                bleDevices.add(crtDevice);
            } else {
                int storedRssi = bleDevices.get(index).getRssi();
                rssi = (result.getRssi() + storedRssi) / 2;
                bleDevices.get(index).setRssi(rssi);
            }
        }
    };

    /**
     * Receives every GATT event for the connection opened in connect() and moves setup forward
     * from connection, to discovery, to subscription.
     */
    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        // Any non-success status ends the attempt at once, whatever newState says: the GATT is
        // disconnected and closed, and listeners are told the connection failed.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);

            Log.d("BluetoothAPI", "onConnectionStateChange " + status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothAPI", "onConnectionStateChange failed");
                gatt.disconnect();
                gatt.close();
                invokeOnConnectionFailed();
                return;
            }

            // connection state changed
            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if (!discoveringServices) {

                    discoveringServices = true;
                    // With retries at 0, a connectionRunnable timeout that fires before setup
                    // completes takes it to -1 and reports failure instead of trying again.
                    retries = 0;
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH);

                    Log.d("BluetoothAPI", "Discovering services " + gatt.getServices().size());


                    // it seems like sometimes the services have already been discovered before getting here
                    try {
                        // Blocks this callback for 500 ms before the service table is checked
                        // again.
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        Log.e("BluetoothAPI", "Error", e);
                    }

                    // already discovered
                    if (gatt.getServices().size() != 0) {
                        // The status passed on is GATT_SUCCESS, since every failing status
                        // returned earlier.
                        onServicesDiscovered(gatt, status);
                        return;
                    }

                    // discover services
                    if (!gatt.discoverServices()) {
                        Log.w("BluetoothAPI", "Unable to discover services");
                        gatt.disconnect();
                        gatt.close();
                        invokeOnConnectionFailed();
                    } else {
                        Log.d("BluetoothAPI", "Discovering services started");
                    }
                }
            } else {
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A disconnect is reported as a failure only while connected or isConnecting
                    // is set; otherwise it is ignored.
                    if (connected || isConnecting) {
                        Log.w("BluetoothAPI", "disconnecting!");
                        gatt.disconnect();
                        gatt.close();

                        peripheralServices.clear();
                        invokeOnConnectionFailed();
                    }
                } else {
                    if (newState == BluetoothProfile.STATE_CONNECTING) {
                        Log.d("BluetoothAPI", "Connecting");
                        // Reset so that the next STATE_CONNECTED starts discovery again.
                        discoveringServices = false;
                    }
                }
            }
        }

        // Reached either from the platform after discoverServices or directly from
        // onConnectionStateChange when services were already cached. It stores this gatt for the
        // other methods, mirrors its services into peripheralServices, and then starts
        // subscribing.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            discoveringServices = false;
            BLEBluetoothHelper.this.gatt = gatt;

            Log.d("BluetoothAPI", "onServicesDiscovered");

            peripheralServices.clear();

            // An empty table fails the connection. The cache refresh result is only logged, so the
            // failure is reported either way.
            if (gatt.getServices().size() == 0) {
                Log.w("BluetoothAPI", "no services discovered, disconnecting");
                // refresh cache and disconnect
                if (!refreshDeviceCache(gatt)) {
                    Log.w("BluetoothAPI", "failed to refresh cache");
                }
                gatt.disconnect();
                gatt.close();

                peripheralServices.clear();
                invokeOnConnectionFailed();
                return;
            }

            // Each helper service and characteristic is built from the UUID string alone.
            for (BluetoothGattService service : gatt.getServices()) {
                Log.d("BluetoothAPI", service.getUuid().toString());
                BluetoothHelperService bluetoothHelperService = new BluetoothHelperService(service.getUuid().toString());

                List<BluetoothGattCharacteristic> cList = service.getCharacteristics();
                for (BluetoothGattCharacteristic c : cList) {
                    BluetoothHelperCharacteristic btChar = new BluetoothHelperCharacteristic(c.getUuid().toString());
                    bluetoothHelperService.addCharacteristic(btChar);
                }
                peripheralServices.add(bluetoothHelperService);
            }

            startSubscription(gatt);

        }

        // Handles an incoming notification or indication. The one-permit semaphore lets only one
        // value be handled at a time. Without a streamManager, the raw bytes go to listeners along
        // with the service and characteristic UUID strings. With one, they go only to the
        // transceiver and listeners see nothing.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);

            try {
                semaphore.acquire();
                if (streamManager == null) {

                    BluetoothHelperCharacteristic bChar = new BluetoothHelperCharacteristic();
                    bChar.setService(characteristic.getService().getUuid().toString());
                    bChar.setName(characteristic.getUuid().toString());
                    invokeOnCharacteristicChanged(characteristic.getValue(), bChar);

                } else {
                    if (transceiver != null) {

                        transceiver.InvokeMessageReceived(characteristic.getValue());
                    }
                }
            } catch (Exception e) {
                Log.e("BluetoothAPI", "Error", e);
            } finally {
                semaphore.release();

            }
        }

        // Result of the request made by setMtu. It is only logged, and the new size is not stored.
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            if (status != BluetoothGatt.GATT_SUCCESS) {
                Log.d("BluetoothAPI", "onMtuChanged failed");
            } else {
                Log.d("BluetoothAPI", "MTU changed successfully");
            }
        }

        // The selected-services path runs only when services were queued and no custom TX/RX
        // characteristic is set. Every other case takes the serial path, including the case where
        // no services are queued at all.
        private void startSubscription(BluetoothGatt gatt) {
            Log.d("BluetoothAPI", "Ready to subscribe");

            if (services.size() != 0 && cTxCharacteristic == null && cRxCharacteristic == null) {
                subscribeToSelectedServices(gatt);
            } else {
                subscribeToSerialServices(gatt);
            }
        }


        // Completion of readCharacteristic. The value is reported through the same
        // invokeOnCharacteristicChanged call as notifications, and status is not checked.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);

            Log.d("BluetoothAPI", "Characteristic read");

            BluetoothHelperCharacteristic bChar = new BluetoothHelperCharacteristic();
            bChar.setService(characteristic.getService().getUuid().toString());
            bChar.setName(characteristic.getUuid().toString());
            invokeOnCharacteristicChanged(characteristic.getValue(), bChar);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            Log.d("BluetoothAPI", "Subscription Completed " + status);

            // Every descriptor write completion lands here, including writes from the serial setup
            // and from unsubscription. Android GATT allows one outstanding operation at a time, so
            // the next queued unsubscription, else the next queued subscription, starts only after
            // the previous write has finished. With both queues empty a disable write goes to the
            // unsubscription's end, and any other write to the subscription completion branch.
            if (!pendingUnsCharacteristics.isEmpty() || (pendingCharacteristics.isEmpty()
                    && Arrays.equals(descriptor.getValue(), BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE))) {
                unsubscribeSingleCharacteristics(gatt);
            } else {
                subscribeSingleCharacteristics(gatt);
            }
        }
    };

    /**
     * Posted by scanNearbyDevices to end an LE scan after the requested time. The shared list is
     * filled before isDevicePaired runs, so a lookup through searchForDevice sees this scan's
     * devices, and invokeOnScanEnded comes last.
     */
    private final Runnable scanningRunnable = new Runnable() {
        @Override
        public void run() {

            isScanning = false;


            Log.d("BluetoothAPI", "Stopping scan");
            bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            bluetoothAdapter.getBluetoothLeScanner().flushPendingScanResults(scanCallback);


            // add devices to nearbyDevices
            sharedBleDevices.clear();
            nearbyDevices.clear();
            sharedBleDevices.addAll(bleDevices);


            Log.d("BluetoothAPI", "found " + sharedBleDevices.size() + " devices");

            for (ScanResultBluetoothDevice aDevice : sharedBleDevices) {
                BluetoothDeviceAddress bDevice = new BluetoothDeviceAddress(aDevice.getName(),
                        aDevice.getAddress(), aDevice.getRssi());
                nearbyDevices.add(bDevice);
            }

            // check if the device was found already
            isDevicePaired();

            invokeOnScanEnded();


        }
    };
    /**
     * Posted by connect() as a 10-second timeout. If the link is still not connected, it closes
     * the pending GATT and sets it to null, which lets connect() pass its re-entry guard and try
     * again. With retries at 2 from a fresh connect, the first timeout leaves 1 and retries, and
     * the second leaves 0 and reports failure, so at most two attempts are made.
     */
    private final Runnable connectionRunnable = new Runnable() {
        @Override
        public void run() {
            if (isConnecting && !connected) {
                retries--;
                try {
                    gatt.disconnect();
                    gatt.close();
                    gatt = null;

                    if (retries > 0) {
                        connect();
                    } else {
                        Log.d("BluetoothAPI", "No more retries, disconnecting");
                        invokeOnConnectionFailed();
                    }
                } catch (Exception ignored) {

                }
            }
        }

    };


    /**
     * One permit, so onCharacteristicChanged handles one incoming value at a time.
     */
    private final Semaphore semaphore = new Semaphore(1);

    /**
     * The collections are created in BTinit, not here.
     */
    BLEBluetoothHelper(Context context, String deviceName) {

        super(context, deviceName);
    }

    /**
     * Finds the characteristics used for serial-style traffic. With no custom TX/RX set, it tries
     * the built-in services in a fixed order and uses the first one present. With a custom pair,
     * each is resolved from its service and characteristic UUID strings, and missing ones are
     * reported through the not-found callbacks. Only RX is subscribed; TX is just resolved.
     * invokeOnConnected follows whenever nothing throws, even when no known service exists, and an
     * exception closes the link and reports failure.
     */
    private void subscribeToSerialServices(BluetoothGatt gatt) {
        try {

            if (cRxCharacteristic == null && cTxCharacteristic == null) {// nothing was set!

                BluetoothGattService service = gatt.getService(PORT_UUID);
                if (service != null) {// uart device
                    Log.d("BluetoothAPI", "TX RX [" + PORT_UUID.toString() + "]");
                    // The service's first characteristic is taken as TX. A service with no
                    // characteristics makes get(0) throw, which lands in the catch below and fails
                    // the connection.
                    txCharacteristic = service.getCharacteristics().get(0);


                    rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, PORT_UUID_CHAR);

                } else {

                    service = gatt.getService(ADA_SERVICE_UUID);
                    if (service != null) {//adafruit
                        Log.d("BluetoothAPI", "TX RX [" + ADA_SERVICE_UUID.toString() + "]");


                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, ADA_DATA_IN_CHAR);
                        txCharacteristic = service.getCharacteristic(ADA_DATA_OUT_CHAR);

                    } else {
                        service = gatt.getService(DF_ROBOT_SERVICE_UUID);
                        if (service != null) {// df robot
                            Log.d("BluetoothAPI", "TX RX [" + DF_ROBOT_SERVICE_UUID.toString() + "]");
                            txCharacteristic = service.getCharacteristics().get(0);
                            rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, DF_ROBOT_SERVICE_UUID_CHAR);
                        } else {
                            Log.d("BluetoothAPI", "Not subscribing");
                        }
                    }
                }



            } else {
                if (cTxCharacteristic != null) {
                    BluetoothGattService service = gatt.getService(GetUUIDFromString(cTxCharacteristic.getService()));
                    if (service != null) {
                        txCharacteristic = service.getCharacteristic(GetUUIDFromString(cTxCharacteristic.getName()));
                        if (txCharacteristic == null) {
                            invokeOnCharacteristicNotFound(cTxCharacteristic.getService(), cTxCharacteristic.getName());
                        }
                    } else {
                        invokeOnServiceNotFound(cTxCharacteristic.getService());
                    }
                }

                if (cRxCharacteristic != null) {
                    BluetoothGattService service = gatt.getService(GetUUIDFromString(cRxCharacteristic.getService()));
                    if (service != null) {

                        rxCharacteristic = subscribeNotifyIndicateCharacteristic(gatt, service, GetUUIDFromString(cRxCharacteristic.getName()));

                    } else {
                        invokeOnServiceNotFound(cRxCharacteristic.getService());
                    }
                }
            }
            invokeOnConnected();

        } catch (Exception e) {
            Log.d("BluetoothAPI", "Error", e);
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();
        }
    }

    /**
     * Returns the result of the hidden refresh method. Any failure to find or call that method
     * yields false.
     */
    private boolean refreshDeviceCache(BluetoothGatt gatt) {
        try {
            // hidden API, reached through reflection
            return (Boolean) gatt.getClass().getMethod("refresh").invoke(gatt);
        } catch (Exception e) {
            Log.e("BluetoothAPI", "An exception occurred while refreshing device", e);
            return false;
        }
    }

    /**
     * Enables local notification delivery and then writes the configuration descriptor. Indication
     * wins when both properties are present, notification is used otherwise, and nothing is
     * written when neither is set or the descriptor is missing. A refused local enable is only
     * logged and the write still goes ahead, and the write completes in onDescriptorWrite. A
     * missing characteristic is reported and null is returned, so rxCharacteristic ends up null.
     */
    private BluetoothGattCharacteristic subscribeNotifyIndicateCharacteristic(BluetoothGatt gatt, BluetoothGattService service, UUID characteristicUUID) {
        BluetoothGattCharacteristic characteristic = service.getCharacteristic(characteristicUUID);
        if (characteristic == null) {
            invokeOnCharacteristicNotFound(service.getUuid().toString(), characteristicUUID.toString());
            return null;
        }
        if (!gatt.setCharacteristicNotification(characteristic, true)) {
            Log.d("BluetoothAPI", "subscription failed for [" + characteristicUUID.toString() + "]");

        }

        BluetoothGattDescriptor descriptor = characteristic.getDescriptor(ADA_CONFIG_CHAR);
        if (descriptor != null) {

            int properties = characteristic.getProperties();
            if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                gatt.writeDescriptor(descriptor);
            } else {
                if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                    descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                    gatt.writeDescriptor(descriptor);
                }
            }
        }
        return characteristic;
    }

    /**
     * Queues the characteristics of every service requested before connecting, then starts the
     * one-at-a-time descriptor chain. A throw closes the link and reports failure.
     */
    private void subscribeToSelectedServices(BluetoothGatt gatt) {
        try {

            for (BluetoothHelperService service : services) {
                subscribeBleService(service);
            }

            subscribeSingleCharacteristics(gatt);

        } catch (Exception e) {
            Log.d("BluetoothAPI", "Error", e);
            gatt.disconnect();
            gatt.close();
            invokeOnConnectionFailed();
        }
    }


    /**
     * Resolves a helper service against the gatt field stored by onServicesDiscovered and appends
     * each characteristic found to pendingCharacteristics. It issues no writes, so
     * subscribeSingleCharacteristics must follow to start the chain. Missing services or
     * characteristics are reported and skipped.
     */
    private void subscribeBleService(BluetoothHelperService service) {

        Log.d("BluetoothAPI", "Service Name : " + service.getName());
        BluetoothGattService bluetoothGattService = gatt.getService(GetUUIDFromString(service.getName()));
        if (bluetoothGattService == null) {
            Log.d("BluetoothAPI", "service is null");
            invokeOnServiceNotFound(service.getName());

        } else {

            for (BluetoothHelperCharacteristic aChar : service.getCharacteristics()) {
                Log.d("BluetoothAPI", aChar.getName());

                BluetoothGattCharacteristic tmpChar = bluetoothGattService.getCharacteristic(GetUUIDFromString(aChar.getName()));

                if (tmpChar == null) {
                    Log.d("BluetoothAPI", "characteristic is null");
                    invokeOnCharacteristicNotFound(aChar.getService(), aChar.getName());

                } else {

                    Log.d("BluetoothAPI", "Adding " + aChar.getName());
                    pendingCharacteristics.add(tmpChar);
                }
            }
        }
    }

    /**
     * Mirror of subscribeBleService that fills pendingUnsCharacteristics instead;
     * unsubscribeSingleCharacteristics must follow.
     */
    private void unsubscribeBleService(BluetoothHelperService service) {

        Log.d("BluetoothAPI", "Service Name : " + service.getName());
        BluetoothGattService bluetoothGattService = gatt.getService(GetUUIDFromString(service.getName()));
        if (bluetoothGattService == null) {
            Log.d("BluetoothAPI", "service is null");
            invokeOnServiceNotFound(service.getName());

        } else {

            for (BluetoothHelperCharacteristic aChar : service.getCharacteristics()) {
                Log.d("BluetoothAPI", aChar.getName());

                BluetoothGattCharacteristic tmpChar = bluetoothGattService.getCharacteristic(GetUUIDFromString(aChar.getName()));

                if (tmpChar == null) {
                    Log.d("BluetoothAPI", "characteristic is null");
                    invokeOnCharacteristicNotFound(aChar.getService(), aChar.getName());

                } else {

                    Log.d("BluetoothAPI", "Removing " + aChar.getName());
                    pendingUnsCharacteristics.add(tmpChar);
                }
            }
        }
    }

    /**
     * Takes one characteristic per call. When a descriptor write is issued, the method returns,
     * and onDescriptorWrite calls it again once the write completes. A characteristic with no
     * configuration descriptor, or with neither notify nor indicate, is skipped by recursing
     * straight to the next. An empty queue ends the batch by clearing services and firing
     * invokeOnConnected. Example: for a queue of A(notify), B(no descriptor), C(indicate), it
     * writes A, then on completion skips B and writes C, then on C's completion finishes.
     */
    private void subscribeSingleCharacteristics(BluetoothGatt gatt) {

        if (pendingCharacteristics.size() == 0) {
            Log.d("BluetoothAPI", "Done subscribing ... " + connected);

            services.clear();
            invokeOnConnected();
        } else {
            Log.d("BluetoothAPI", "Subscribing...");
            BluetoothGattCharacteristic tempChar = pendingCharacteristics.poll();
            if (tempChar != null) {

                Log.d("BluetoothAPI", "Subscribing to : " + tempChar.getUuid().toString());

                tempChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.setCharacteristicNotification(tempChar, true);

                BluetoothGattDescriptor descriptor = tempChar.getDescriptor(ADA_CONFIG_CHAR);
                if (descriptor != null) {
                    Log.d("BluetoothAPI", "descr uuid : " + descriptor.getUuid().toString());

                    int properties = tempChar.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        Log.d("BluetoothAPI", "indication : " + descriptor.getUuid().toString());
                    } else {
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                            Log.d("BluetoothAPI", "notification : " + descriptor.getUuid().toString());
                        } else {
                            subscribeSingleCharacteristics(gatt);
                        }
                    }
                } else {
                    subscribeSingleCharacteristics(gatt);
                }
            } else {
                Log.w("BluetoothAPI", "NO characteristic, should not reach here");
            }
        }
    }

    /**
     * Mirror of subscribeSingleCharacteristics for disabling, writing the same disable value for
     * indicate and notify characteristics. After the last disable write completes with both queues
     * empty, onDescriptorWrite routes back here, and the empty queue only logs. services is not
     * touched and no callback fires.
     */
    private void unsubscribeSingleCharacteristics(BluetoothGatt gatt) {

        if (pendingUnsCharacteristics.size() == 0) {
            Log.d("BluetoothAPI", "Done unsubscribing ... ");
        } else {
            Log.d("BluetoothAPI", "Unsubscribing...");
            BluetoothGattCharacteristic tempChar = pendingUnsCharacteristics.poll();
            if (tempChar != null) {

                Log.d("BluetoothAPI", "Unsubscribing from : " + tempChar.getUuid().toString());

                tempChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                gatt.setCharacteristicNotification(tempChar, false);

                BluetoothGattDescriptor descriptor = tempChar.getDescriptor(ADA_CONFIG_CHAR);
                if (descriptor != null) {
                    Log.d("BluetoothAPI", "descr uuid : " + descriptor.getUuid().toString());

                    int properties = tempChar.getProperties();
                    if ((properties & BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0) {
                        descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                        gatt.writeDescriptor(descriptor);
                        Log.d("BluetoothAPI", "disable indication : " + descriptor.getUuid().toString());
                    } else {
                        if ((properties & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                            Log.d("BluetoothAPI", "disable notification : " + descriptor.getUuid().toString());
                        } else {
                            unsubscribeSingleCharacteristics(gatt);
                        }
                    }
                } else {
                    unsubscribeSingleCharacteristics(gatt);
                }
            } else {
                Log.w("BluetoothAPI", "No characteristic, should not reach here");
            }
        }
    }

    /**
     * Creates the lists and the transceiver used throughout. Until this has run, scanning and
     * every GATT callback would dereference null fields.
     */
    @Override
    protected void BTinit() {

        super.BTinit();
        peripheralServices = new ArrayList<>();
        bleDevices = new LinkedList<>();
        services = new LinkedList<>();
        transceiver = new CharacteristicTransceiver(this);
        pendingCharacteristics = new LinkedList<>();
        pendingUnsCharacteristics = new LinkedList<>();

        retries = 0;

    }

    /**
     * Returns false if a scan is already running. isScanning is set before the branch, so in the
     * companion path it stays set until OnDeviceChosen clears it. Otherwise it clears the previous
     * scan's devices, starts the LE scanner, and posts scanningRunnable after secs seconds; for
     * example, 8 gives 8000 ms, and the long multiply keeps large values from overflowing int. new
     * Handler() binds to the calling thread's Looper, so the call needs a thread that has one.
     */
    @Override
    public boolean scanNearbyDevices(int secs) {
        if (isScanning) {
            return false;
        }


        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }
        isScanning = true;
        Log.d("BluetoothAPI", "Preparing scanning");
        if (!areLocationPermissionsGranted() || isLocationServiceOff()) {

            return startCompanionScanning();

        } else {

            bleDevices.clear();
            Log.d("BluetoothAPI", "Start scanning");
            bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);

            Log.d("BluetoothAPI", "Scan started");
            new Handler().postDelayed(scanningRunnable, secs * 1000L);

            return true;
        }
    }

    /**
     * Default scan length of 8 seconds.
     */
    @Override
    public boolean scanNearbyDevices() {
        return scanNearbyDevices(8);
    }

    /**
     * Always throws MethodNotSupportedException for this helper.
     */
    @Override
    public List<BluetoothDeviceAddress> getPairedDevicesList() {
        throw new MethodNotSupportedException();
    }

    /**
     * The requested size is applied asynchronously, and the outcome only reaches onMtuChanged,
     * which logs it.
     */
    @Override
    public void setMtu(int mtu) {

        if (!connected || gatt == null) {
            throw new BlueToothNotReadyException();
        }
        if (connected) {
            gatt.requestMtu(mtu);
        }
    }

    /**
     * Matches the configured target against the last finished scan in sharedBleDevices. A non-null
     * deviceName takes precedence and deviceAddress is then ignored, and the first match wins.
     * Device names were checked non-null before entering that list. On a match, bt_device keeps
     * the scan record that connect needs, and device gets its name, address and RSSI.
     */
    @Override
    protected void searchForDevice() {
        Log.d("BluetoothAPI", "searchForDevice");

        devicePaired = false;
        device = null;


        if (deviceName == null && deviceAddress == null) {
            return;
        }


        Log.d("BluetoothAPI", "Checking for  [" + deviceName + "] [" + deviceAddress + "]");
        if (bluetoothAdapter == null) {
            return;
        }


        for (ScanResultBluetoothDevice bDevice : sharedBleDevices) {

            Log.d("BluetoothAPI", "against [" + bDevice.getName() + "] [" + bDevice.getAddress() + "]");
            if (deviceName != null) {
                if (bDevice.getName().equals(deviceName)) {
                    bt_device = bDevice;
                    devicePaired = true;
                    Log.d("BluetoothAPI", "Device found by name");
                    break;
                }

            } else {
                if (bDevice.getAddress().equals(deviceAddress)) {
                    bt_device = bDevice;
                    devicePaired = true;
                    Log.d("BluetoothAPI", "Device found by address");
                    break;
                }
            }
        }

        if (devicePaired) {
            device = new BluetoothDeviceAddress(bt_device.getName(), bt_device.getAddress(), bt_device.getRssi());
        }
    }

    /**
     * Opens a GATT connection to the bt_device chosen by searchForDevice, and throws if the
     * adapter is off or no device matched. A fresh call allows two attempts. The retry from
     * connectionRunnable arrives with isConnecting still set and gatt null, so it passes the guard
     * without resetting retries. autoConnect false asks for a direct connection, and TRANSPORT_LE
     * forces LE.
     */
    @Override
    public void connect() {

        if (connected) {
            return;
        }

        // Re-entry is ignored while an attempt is in flight; a retry comes after the timeout has
        // closed the pending GATT.
        if (isConnecting && gatt != null) {
            return;
        }

        if (!isConnecting) {
            retries = 2;
        }

        if (!bluetoothAdapter.isEnabled()) {
            throw new BlueToothNotEnabledException();
        }

        if (!devicePaired) {
            throw new BlueToothNotReadyException();
        }
        connected = false;
        Log.d("BluetoothAPI", "Connecting " + retries);
        isConnecting = true;
        discoveringServices = false;
        gatt = bt_device.getBluetoothDevice().connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);

        new Handler().postDelayed(connectionRunnable, 10000);

    }

    /**
     * Tears down the link and forgets the target. Name and address are cleared, so searchForDevice
     * returns early until new ones are set. The stream thread, if any, is told to stop.
     */
    @Override
    public void disconnect() {

        connected = false;
        peripheralServices.clear();
        if (gatt != null) {

            gatt.disconnect();
            gatt.close();

            Log.d("BluetoothAPI", "Disconnected");
        }

        if (streamManager != null) {
            streamManager.setStopThread(true);
        }
        gatt = null;
        device = null;
        bt_device = null;
        deviceName = null;
        deviceAddress = null;
    }

    @Override
    public ITransceiver getTransceiver() {
        return transceiver;
    }

    /**
     * Null until service discovery stores it, and null again after disconnect or a connection
     * timeout.
     */
    public BluetoothGatt getGatt() {
        return gatt;
    }


    /**
     * Null unless the serial path resolved a TX characteristic.
     */
    public BluetoothGattCharacteristic getTxCharacteristic() {
        return txCharacteristic;
    }


    /**
     * Before the link and gatt are ready, the service is only queued, once per equal service, for
     * startSubscription to handle. Once ready, its characteristics are queued and the descriptor
     * chain starts at once.
     */
    @Override
    public void subscribe(BluetoothHelperService service) {

        if (!connected || gatt == null) {
            // add to services
            if (services.contains(service)) {
                // already subscribed
                return;
            } else {
                services.add(service);
                return;
            }
        }

        subscribeBleService(service);

        subscribeSingleCharacteristics(gatt);
    }

    /**
     * Wraps the characteristic in a service entry named by its service UUID, reusing a queued
     * entry for the same service so characteristics gather under one service. When not connected,
     * the entry is appended to services. Otherwise all of that entry's characteristics are queued
     * and subscribed now.
     */
    @Override
    public void subscribe(BluetoothHelperCharacteristic characteristic) {

        //must find the service
        BluetoothHelperService helperService = new BluetoothHelperService(characteristic.getService());

        if (services.contains(helperService)) {
            // we already have it
            int index = services.indexOf(helperService);
            helperService = services.get(index);
        }
        helperService.addCharacteristic(characteristic);

        if (!connected || gatt == null) {
            // add to services

            services.add(helperService);
            return;
        }

        subscribeBleService(helperService);

        subscribeSingleCharacteristics(gatt);
    }

    /**
     * While disconnected, each of the service's characteristics is removed from the queued
     * services whose name equals that characteristic's service string, and the service entries
     * themselves remain. While connected, disable writes are queued and chained.
     */
    @Override
    public void unsubscribe(BluetoothHelperService service) {

        if (!connected || gatt == null) {
            // remove from pending services
            for (BluetoothHelperCharacteristic hChar : service.getCharacteristics()) {
                for (BluetoothHelperService hSer : services) {
                    if (hSer.getName().equals(hChar.getService())) {
                        hSer.getCharacteristics().remove(hChar);
                    }
                }
            }
            return;
        }

        unsubscribeBleService(service);

        unsubscribeSingleCharacteristics(gatt);
    }

    /**
     * Same split as above for one characteristic. When connected, a throwaway service wrapper
     * carries it into unsubscribeBleService.
     */
    @Override
    public void unsubscribe(BluetoothHelperCharacteristic characteristic) {

        if (!connected || gatt == null) {
            // remove from pending services

            for (BluetoothHelperService hSer : services) {
                if (hSer.getName().equals(characteristic.getService())) {
                    hSer.getCharacteristics().remove(characteristic);
                }
            }
            return;
        }

        BluetoothHelperService helperService = new BluetoothHelperService(characteristic.getService());

        helperService.addCharacteristic(characteristic);

        unsubscribeBleService(helperService);

        unsubscribeSingleCharacteristics(gatt);
    }

    /**
     * Resolves the characteristic by UUID and starts a write. A missing service or characteristic
     * throws, while a write the stack refuses to start is only logged. onCharacteristicWrite is
     * not overridden, so completion is not observed.
     */
    @Override
    public void writeCharacteristic(BluetoothHelperCharacteristic characteristic, byte[] data) {
        if (!connected) {
            throw new BlueToothNotConnectedException();
        }

        BluetoothGattService bluetoothGattService = gatt.getService(GetUUIDFromString(characteristic.getService()));

        if (bluetoothGattService == null) {
            throw new ServiceNotFoundException();
        }

        BluetoothGattCharacteristic bChar = bluetoothGattService.getCharacteristic(GetUUIDFromString(characteristic.getName()));

        if (bChar == null) {
            throw new CharacteristicNotFoundException();
        }

        bChar.setValue(data);

        if (!gatt.writeCharacteristic(bChar)) {
            Log.d("BluetoothAPI", "Writing failed");
        }
    }

    /**
     * Same lookup as writeCharacteristic; the value arrives later in onCharacteristicRead.
     */
    @Override
    public void readCharacteristic(BluetoothHelperCharacteristic characteristic) {
        if (!connected) {
            throw new BlueToothNotConnectedException();
        }

        BluetoothGattService bluetoothGattService = gatt.getService(GetUUIDFromString(characteristic.getService()));

        if (bluetoothGattService == null) {
            throw new ServiceNotFoundException();
        }

        BluetoothGattCharacteristic bChar = bluetoothGattService.getCharacteristic(GetUUIDFromString(characteristic.getName()));

        if (bChar == null) {
            throw new CharacteristicNotFoundException();
        }


        Log.d("BluetoothAPI", "Reading characteristic [" + characteristic.getName() + "]");

        if (!gatt.readCharacteristic(bChar)) {
            Log.d("BluetoothAPI", "Reading failed");
        }
    }

    /**
     * Accepts full UUID strings or 4-character short forms, in any case. A short form is placed
     * into the Bluetooth base UUID, so "FFE1" becomes "0000ffe1-0000-1000-8000-00805f9b34fb".
     * Other lengths go straight to UUID.fromString, which throws IllegalArgumentException when the
     * string is malformed. null returns null.
     */
    private static UUID GetUUIDFromString(String uuidString) {

        if (uuidString == null) {
            return null;
        }
        uuidString = uuidString.toLowerCase();
        if (uuidString.length() == 4) {
            uuidString = "0000" + uuidString + "-0000-1000-8000-00805f9b34fb";
        }
        return UUID.fromString(uuidString);
    }

    /**
     * Read only when startSubscription runs after discovery, so it has to be set before connecting
     * to take effect.
     */
    @Override
    public void setTxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        cTxCharacteristic = characteristic;
    }

    @Override
    public void setRxCharacteristic(BluetoothHelperCharacteristic characteristic) {
        cRxCharacteristic = characteristic;
    }

    /**
     * Returns the live list, which is refilled on each discovery and cleared on disconnect.
     */
    @Override
    public List<BluetoothHelperService> getGattServices() {
        return peripheralServices;
    }

    /**
     * Reports location as off only when both the GPS and network providers are disabled. A
     * provider whose check throws counts as disabled.
     */
    private boolean isLocationServiceOff() {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);

        boolean gps_enabled = false;
        boolean network_enabled = false;


        try {
            gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
            Log.d("BluetoothAPI", "GPS Enabled [" + gps_enabled + "]");
        } catch (Exception ex) {
            Log.e("BluetoothAPI", "error", ex);
        }

        try {
            network_enabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
            Log.d("BluetoothAPI", "Network Enabled [" + network_enabled + "]");
        } catch (Exception ex) {
            Log.e("BluetoothAPI", "error", ex);
        }

        if (!gps_enabled && !network_enabled) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Starts EmptyActivity with this helper's id under the "BluetoothAPI" extra and returns true
     * at once. No LE scan starts and scanningRunnable is not posted, so this scan ends only when
     * OnDeviceChosen runs.
     */
    private boolean startCompanionScanning() {

        Log.d("BluetoothAPI", "Starting companion scanning in new activity");

        Intent intent = new Intent(context, EmptyActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("BluetoothAPI", getId());
        context.startActivity(intent);
        return true;
    }


    /**
     * Ends a companion scan. A device with a name is added with RSSI 0, since there is no signal
     * reading. A null or unnamed device adds nothing, but the scan still ends. bleDevices is not
     * cleared on the companion path, so devices from earlier scans stay listed. The publish steps
     * match scanningRunnable.
     */
    @Override
    public void OnDeviceChosen(BluetoothDevice device) {

        isScanning = false;

        if (device != null && device.getName() != null) {


            ScanResultBluetoothDevice crtDevice = new ScanResultBluetoothDevice(device, 0);
            Log.d("BluetoothAPI", "got device [" + device.getName() + "][" + device.getAddress() + "]");

            bleDevices.add(crtDevice);
        }

        // add devices to nearbyDevices
        sharedBleDevices.clear();
        nearbyDevices.clear();
        sharedBleDevices.addAll(bleDevices);


        Log.d("BluetoothAPI", "found " + sharedBleDevices.size() + " devices");

        for (ScanResultBluetoothDevice aDevice : sharedBleDevices) {
            BluetoothDeviceAddress bDevice = new BluetoothDeviceAddress(aDevice.getName(),
                    aDevice.getAddress(), aDevice.getRssi());
            nearbyDevices.add(bDevice);
        }

        // check if the device was found already
        isDevicePaired();

        invokeOnScanEnded();
    }

    /**
     * Live queue of pending services. Changes made by the caller change what startSubscription
     * subscribes.
     */
    public LinkedList<BluetoothHelperService> getServices() {
        return services;
    }

    @Override
    public boolean isBLE() {
        return true;
    }
}
