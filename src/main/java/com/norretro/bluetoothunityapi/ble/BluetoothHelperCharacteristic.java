/*
 * Names a GATT characteristic by its UUID string together with its service's UUID string; both are
 * settable and either may be null. Equality and hash combine both fields through Objects, so null
 * fields match null, and one characteristic name under two services gives two unequal values.
 * Changing a field after use as a map key leaves the entry under its old hash.
 */
package com.norretro.bluetoothunityapi.ble;

import java.util.Objects;

/** A GATT characteristic by UUID string, with the UUID string of its service; equal by both. */
public class BluetoothHelperCharacteristic {
    private String name;
    private String service;

    public BluetoothHelperCharacteristic() {
    }

    public BluetoothHelperCharacteristic(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BluetoothHelperCharacteristic)) return false;
        BluetoothHelperCharacteristic other = (BluetoothHelperCharacteristic) o;
        return Objects.equals(name, other.name) && Objects.equals(service, other.service);
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, service);
    }
}
