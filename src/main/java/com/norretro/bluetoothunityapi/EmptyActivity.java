package com.norretro.bluetoothunityapi;

import android.app.Activity;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.companion.AssociationRequest;
import android.companion.BluetoothDeviceFilter;
import android.companion.BluetoothLeDeviceFilter;
import android.companion.CompanionDeviceManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.os.Parcelable;
import android.util.Log;

import com.norretro.bluetoothunityapi.ble.BluetoothHelperService;

import java.util.LinkedList;
import java.util.regex.Pattern;

/**
 * Activity used for implementing the Companion Device Manager Scanning
 */
public class EmptyActivity extends Activity {
    /** The BluetoothHelper*/
    private BluetoothHelper helper;
    /**A chosen device slot; not assigned in this class*/
    private BluetoothDevice device;

    public interface EmptyActivityEvent {
        void OnDeviceChosen(BluetoothDevice device);
    }

    /**A callback to communicate that an object has been chosen by the user in the CDM process*/
    private EmptyActivityEvent listener;
    /** Selected Devices Flag - device to search for must have the device name */
    private final int CDM_FILTER_FLAG_DEVICE_NAME = 0x0001;
    /** Selected Devices Flag - device to search for must have the device address */
    private final int CDM_FILTER_FLAG_DEVICE_ADDRESS = 0x0002;
    /** Selected Devices Flag - device to search for must have the service UUID */
    private final int CDM_FILTER_FLAG_SERVICE_UUID = 0x0004;


    /**
     * Called upon creation of the Companion Device Selector
     * @param savedInstanceState the instance state
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // The helper id comes from the "BluetoothAPI" extra. 0 means the extra is absent, which
        // leaves listener null so onStart() finishes straight away.
        int id = getIntent().getIntExtra("BluetoothAPI", 0);

        // If the intent is valid then it is used
        if (id != 0) {
            helper = BluetoothHelper.GetInstanceById(id);
            // The helper itself receives the chosen device.
            listener =  helper;
        }

        Log.d("BluetoothAPI", "Activity Created");
    }

    /**
     * A constant for start intent API
     */
    private final int SELECT_DEVICE_REQUEST_CODE = 6862;

    @Override
    protected void onStart() {
        super.onStart();
        if(this.listener == null){
            finish();
            return;
        }

        // setSingleDevice(false) lets the chooser offer several candidates.
        AssociationRequest.Builder builder = new AssociationRequest.Builder().setSingleDevice(false);

        // Bitmask of the three flags above. For example 0x0005 adds the name and service UUID
        // filters but not the address filter.
        int flags = helper.getCdmDeviceFilterFlags();

        if ((flags & CDM_FILTER_FLAG_DEVICE_NAME) != 0) {
            addDeviceNameFilter(builder);
        }

        if ((flags & CDM_FILTER_FLAG_DEVICE_ADDRESS) != 0) {
            addDeviceAddressFilter(builder);
        }

        if ((flags & CDM_FILTER_FLAG_SERVICE_UUID) != 0) {
            addServiceUuidFilter(builder);
        }

        AssociationRequest request = builder.build();
        // Manager for Companion Devices
        CompanionDeviceManager deviceManager = (CompanionDeviceManager) getSystemService(Context.COMPANION_DEVICE_SERVICE);

        Log.d("BluetoothAPI", "Starting scan");

        deviceManager.associate(request, new CompanionDeviceManager.Callback() {
            // Called when a device is found. Launch the IntentSender so the user
            // can select the device they want to pair with.
            @Override
            public void onDeviceFound(IntentSender chooserLauncher) {
                try {
                    Log.d("BluetoothAPI", "Found something");
                    // This request code is matched in onActivityResult().
                    startIntentSenderForResult(chooserLauncher,SELECT_DEVICE_REQUEST_CODE, null, 0, 0, 0);
                } catch (IntentSender.SendIntentException e) {
                    Log.e("BluetoothAPI", "Error", e);
                }
            }

            @Override
            public void onFailure(CharSequence error) {
                // Handle the failure.
                Log.d("BluetoothAPI", "Failure");

                // A failed association is reported once as a null device, and the activity
                // finishes.
                if (listener != null) listener.OnDeviceChosen(null);
                listener = null;
                finish();
            }
        }, null);
    }

    /**
     * Adds a Service UUID Filter
     * @param builder AssociationRequest.Builder
     */
    private void addServiceUuidFilter(AssociationRequest.Builder builder) {
        // Service filters apply only to BLE helpers, and the cast below depends on this check.
        if(!helper.isBLE())
            return;

        BLEBluetoothHelper bleBluetoothHelper = (BLEBluetoothHelper) helper;
        LinkedList<BluetoothHelperService> list = bleBluetoothHelper.getServices();

        if (list == null || list.size() == 0) return;

        Log.d("BluetoothAPI", "Add Service UUID Filter");
        // Each service's name is parsed as a UUID string. A name that is not a UUID makes
        // ParcelUuid.fromString throw.
        for (BluetoothHelperService service: list) {
            // Get Service UUID for the filter
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(ParcelUuid.fromString(service.getName())).build();

            BluetoothLeDeviceFilter deviceFilter = new BluetoothLeDeviceFilter.Builder()
                    .setScanFilter(scanFilter).build();

            builder.addDeviceFilter(deviceFilter);
        }


    }

    private void addDeviceAddressFilter(AssociationRequest.Builder builder) {
        String deviceAddr = helper.getDeviceAddress();
        // With no configured address, no address filter is added.
        if(deviceAddr == null) return;
        Log.d("BluetoothAPI", "Add Device Address Filter");

        BluetoothDeviceFilter deviceFilter;
        if (helper.isBLE()) {
            BluetoothLeDeviceFilter bleDeviceFilter = new BluetoothLeDeviceFilter.Builder()
            .setScanFilter(new ScanFilter.Builder().setDeviceAddress(deviceAddr).build())

            .build();
            builder.addDeviceFilter(bleDeviceFilter);
        }else {
            deviceFilter = new BluetoothDeviceFilter.Builder().setAddress(deviceAddr).build();
            builder.addDeviceFilter(deviceFilter);
        }
    }

    private void addDeviceNameFilter(AssociationRequest.Builder builder){
        String deviceName = helper.getDeviceName();
        if(deviceName == null) return;
        Log.d("BluetoothAPI", "Add Device Name Filter");

        // The name is compiled as a regular expression, so characters such as '.' or '(' act as
        // pattern syntax. A pattern that does not compile throws PatternSyntaxException.
        if (helper.isBLE()) {
            BluetoothLeDeviceFilter bleDeviceFilter = new BluetoothLeDeviceFilter.Builder()
                    .setNamePattern(Pattern.compile(deviceName))
                    .build();
            builder.addDeviceFilter(bleDeviceFilter);
        }else {
            Pattern pattern = Pattern.compile(deviceName);
            BluetoothDeviceFilter deviceFilter = new BluetoothDeviceFilter.Builder()
                    .setNamePattern(pattern)
                    .build();
            builder.addDeviceFilter(deviceFilter);
        }
    }

    /**
     * Called on Stop. This calls the OnDeviceChosen notifier and so, if stopped manually will set
     * the chosen device as null and break the Bluetooth chain.
     */
    @Override
    protected void onStop(){
        // Runs whenever the activity stops. A listener already told of a chosen device or of a
        // failure has been dropped, so null is reported only when no answer was given.
        super.onStop();

        if(listener != null)
            listener.OnDeviceChosen(null);
    }

    /**
     * Function that processes the onFinishActivity data with regard to the device found
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("BluetoothAPI", "onActivityResult ");

        // Other request codes are passed to the superclass.
        if (requestCode == SELECT_DEVICE_REQUEST_CODE){
            // A cancelled chooser or a result without data just finishes the activity without
            // notifying the listener.
            if (resultCode == RESULT_OK && data != null) {
                if(listener != null){
                    Parcelable object = data.getParcelableExtra(CompanionDeviceManager.EXTRA_DEVICE);

                    // Classic filters return a BluetoothDevice and BLE filters a ScanResult. Both
                    // are reduced to a BluetoothDevice for the listener.
                    if (object instanceof  BluetoothDevice){
                        BluetoothDevice device = (BluetoothDevice)object;
                        listener.OnDeviceChosen(device);
                        listener = null;
                    }
                    else if (object instanceof ScanResult) {
                        ScanResult scanResult = (ScanResult)object;
                        listener.OnDeviceChosen(scanResult.getDevice());
                        listener = null;
                    } else {
                        // Any other result type is only logged, and the listener is not called.
                        Log.d("BluetoothAPI", "Unknown processing for class [" + object.getClass() + "]");
                    }

                }
            }

            // The activity finishes after any result for this request code.
            finish();
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
