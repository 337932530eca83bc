package com.norretro.bluetoothunityapi.ble;

import java.util.ArrayList;
import java.util.List;

/** A GATT service by UUID string, with its characteristics; equal by name. */
public class BluetoothHelperService {
    private final String name;
    private final List<BluetoothHelperCharacteristic> characteristics = new ArrayList<>();

    public BluetoothHelperService(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The live list. */
    public List<BluetoothHelperCharacteristic> getCharacteristics() {
        return characteristics;
    }

    /** The characteristic becomes one of this service's. */
    public void addCharacteristic(BluetoothHelperCharacteristic characteristic) {
        characteristic.setService(name);
        characteristics.add(characteristic);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BluetoothHelperService && name.equals(((BluetoothHelperService) o).name);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }
}
