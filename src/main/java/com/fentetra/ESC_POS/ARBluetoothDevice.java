/*
 * Wraps an Android BluetoothDevice for the React Native bridge. getSerialized turns its name,
 * address, bond state, availability flag and service UUIDs into a map, and two wrappers are equal
 * when they share a hardware address.
 */
package com.fentetra.ESC_POS;

import android.bluetooth.BluetoothDevice;
import android.os.ParcelUuid;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;

public class ARBluetoothDevice implements ARDevice {
    BluetoothDevice device;
    public boolean isAvailable;

    public ARBluetoothDevice(BluetoothDevice _device) {
        device = _device;
        isAvailable = false;
    }

    public String getAddress(){
        return device.getAddress();
    }

    @Override
    public String getName() {
        return device.getName();
    }

    @Override
    public WritableMap getSerialized() {
        WritableMap wm = Arguments.createMap();

        wm.putString("deviceName", device.getName());
        wm.putString("address", device.getAddress());
        wm.putString("type", DEVICE_BLUETOOTH);
        // isPaired is true only for BOND_BONDED, so a device that is still bonding reports false.
        wm.putBoolean("isPaired", device.getBondState() == BluetoothDevice.BOND_BONDED);
        wm.putBoolean("isAvailable", isAvailable);

        WritableArray uuids = Arguments.createArray();
        // The UUIDS key is added only when the device reports UUIDs, so the map may lack it.
        if (device.getUuids() != null) {
            for (ParcelUuid uuid :
                    device.getUuids()) {
                uuids.pushString(uuid.getUuid().toString());
            }
            wm.putArray("UUIDS", uuids);
        }
        return wm;
    }

    @Override
    public boolean equals(Object obj) {
        // Two wrappers match when their addresses match, whatever their names or availability.
        return ((ARBluetoothDevice)obj).getAddress().equals(getAddress());
    }
}
