/*
 * Looks up an attached USB device by vendor and product id, opens it and writes byte chunks to it.
 * Calls must come in the order searchDevice, connectDevice, then addDataToPrinter for each chunk,
 * because connectDevice is where the connection and endpoint fields used by every write are set.
 * Each write is a single blocking bulk transfer.
 */
package com.fentetra.ESC_POS;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import java.util.Collection;

/**
 * Writes ESC/POS chunks to a USB printer through its bulk OUT endpoint. Unlike the network and
 * Bluetooth ports there is no queue: each chunk is sent as soon as it is handed over.
 */
public class USBPort implements ARPort {
    /**
     * Milliseconds that one bulk transfer may wait before the platform gives up on it.
     */
    private static final int TIMEOUT = 5 * 1000;

    private UsbManager usbManager;
    private UsbDeviceConnection connection;
    private UsbEndpoint endpoint;

    public USBPort(UsbManager _usbManager) {
        usbManager = _usbManager;
    }

    public Collection<UsbDevice> getUsbDeviceList() {
        return usbManager.getDeviceList().values();
    }

    /**
     * Returns the first attached device whose ids both match; with no match, or no devices at all,
     * it throws with both ids in the message.
     */
    public UsbDevice searchDevice(int vendorId, int productId) throws Exception {
        for (UsbDevice device: getUsbDeviceList()) {
            if (device.getVendorId() == vendorId && device.getProductId() == productId) {
                return device;
            }
        }
        throw new Exception("USB device with vendorId " + vendorId + " and productId " + productId + " not found");
    }

    /**
     * Opens the device and claims the first interface that has a bulk OUT endpoint.
     */
    public void connectDevice(UsbDevice device) throws Exception {
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
                UsbEndpoint candidate = usbInterface.getEndpoint(j);
                if (candidate.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && candidate.getDirection() == UsbConstants.USB_DIR_OUT) {
                    // The device is opened only once a suitable endpoint has been found, and
                    // force-claiming detaches any kernel driver that holds the interface.
                    connection = usbManager.openDevice(device);
                    if (connection == null || !connection.claimInterface(usbInterface, true)) {
                        throw new Exception("Cannot open USB device " + device.getDeviceName());
                    }
                    endpoint = candidate;
                    return;
                }
            }
        }
        throw new Exception("USB device " + device.getDeviceName() + " has no bulk OUT endpoint");
    }

    @Override
    public void addDataToPrinter(byte[] data) {
        // The whole chunk goes out in one transfer; connection and endpoint stay null until
        // connectDevice has succeeded.
        connection.bulkTransfer(endpoint, data, data.length, TIMEOUT);
    }
}
