/*
 * Presents an Android UsbDevice to JS as a map of its device name, vendor id, product id and the
 * USB type tag.
 */
package com.fentetra.ESC_POS;

import android.hardware.usb.UsbDevice;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

/**
 * Wraps an attached USB device for the printer list. JS hands vendorId and productId back to
 * print on it.
 */
public class ARUSBDevice implements ARDevice {
    UsbDevice device;

    public ARUSBDevice(UsbDevice _device) {
        device = _device;
    }

    /**
     * Static, so a bare UsbDevice can be turned into the same map without being wrapped first;
     * getSerialized only delegates here.
     */
    public static WritableMap serializeDevice(UsbDevice device) {
        WritableMap wm = Arguments.createMap();

        wm.putString("deviceName", device.getDeviceName());
        wm.putInt("vendorId", device.getVendorId());
        wm.putInt("productId", device.getProductId());
        wm.putString("type", DEVICE_USB);
        return wm;
    }

    @Override
    public String getName() {
        return device.getDeviceName();
    }

    @Override
    public WritableMap getSerialized() {
        return serializeDevice(device);
    }
}
