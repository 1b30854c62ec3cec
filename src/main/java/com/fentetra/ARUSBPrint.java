package com.fentetra;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fentetra.ESC_POS.ARDevice;
import com.fentetra.ESC_POS.ARUSBDevice;
import com.fentetra.ESC_POS.USBPort;

import java.util.ArrayList;

/**
 * Prints to USB printers and handles the Android permission that USB access needs. The constructor
 * gets the UsbManager and registers one receiver for permission answers and for devices being
 * attached or detached. When print finds no permission, it stores a retry and its promise, then
 * asks for permission. The receiver takes that retry and runs it on a grant, or rejects its
 * promise on a denial. Attach and detach only emit usbStateChanged to JS.
 */
public class ARUSBPrint extends ReactContextBaseJavaModule {

    /**
     * Set after the first grant that carries a device, and this class never resets it, so
     * usbPermissionGranted is emitted at most once for the module's lifetime.
     */
    boolean permissionGrantedEventSent = false;
    private static final String ACTION_USB_PERMISSION = "it.ristoranti.USB_PERMISSION";
    private static final String LOG_TAG = "USB_PRINT_NATIVE";
    UsbManager usbManager;
    ReactApplicationContext applicationContext;
    USBPort usbPort;
    PendingIntent usbPendingIntent;
    BroadcastReceiver mUsbReceiver;
    /** A print that waits for the user's answer to the permission request, and its promise. */
    Runnable pendingPrint;
    /**
     * There is a single slot. A second print that waits for permission replaces both pendingPrint
     * and pendingPromise.
     */
    Promise pendingPromise;
    ARPrint arPrint;

    public ARUSBPrint(ReactApplicationContext reactContext) {
        super(reactContext);
        this.applicationContext = reactContext;

        this.usbManager = (UsbManager) this.getReactApplicationContext().getSystemService(Context.USB_SERVICE);
        this.usbPort = new USBPort(this.usbManager);
        this.arPrint = new ARPrint();
        this.mUsbReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                DeviceEventManagerModule.RCTDeviceEventEmitter eventEmitter =
                        getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
                String action = intent.getAction();

                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) || UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    eventEmitter.emit("usbStateChanged", null);
                }

                if (ACTION_USB_PERMISSION.equals(action)) {
                    // The lock is the anonymous receiver object, not the module.
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        // The retry is taken and the slot cleared before it runs, so a retry that
                        // asks for permission again can store itself fresh.
                        Runnable print = pendingPrint;
                        pendingPrint = null;

                        // A denial, or a missing grant extra, is logged and rejects a waiting
                        // print; nothing is emitted to JS.
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                            if(device != null && !permissionGrantedEventSent){
                                // Notify JS only once that permission was granted
                                eventEmitter.emit("usbPermissionGranted", ARUSBDevice.serializeDevice(device));
                                permissionGrantedEventSent = true;
                            }
                            // The retry calls print with the same arguments. hasPermission now
                            // passes, so it connects, prints and settles the original promise.
                            if (print != null) print.run();
                        } else {
                            Log.e(LOG_TAG, "permission denied for device " + device);
                            if (print != null) {
                                pendingPromise.reject(LOG_TAG, "permission denied for device " + device);
                            }
                        }
                    }
                }
            }
        };

        // The PendingIntent broadcasts ACTION_USB_PERMISSION, which the filter registered below
        // routes back to mUsbReceiver.
        this.usbPendingIntent = PendingIntent.getBroadcast(reactContext, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        reactContext.registerReceiver(mUsbReceiver, filter);
    }

    @Override
    public void onCatalystInstanceDestroy() {
        this.applicationContext.unregisterReceiver(this.mUsbReceiver);
    }

    @Override
    public String getName() {
        return "ARUSBPrint";
    }

    ArrayList<ARDevice> getAvailablePrinters() {
        ArrayList<ARDevice> devices = new ArrayList<ARDevice>();
        // Wraps every device that usbPort returns, with no filtering here.
        for (UsbDevice device: this.usbPort.getUsbDeviceList()) {
            devices.add(new ARUSBDevice(device));
        }
        return devices;
    }

    public void print(ReadableArray toPrint, int copies, int PrinterVendorId, int PrinterProductId, Promise promise) {
        try {
            UsbDevice device = this.usbPort.searchDevice(PrinterVendorId, PrinterProductId);
            // Without permission the print waits: the receiver runs it again once the user grants
            // permission, or rejects it on a denial.
            if (!this.usbManager.hasPermission(device)) {
                this.pendingPromise = promise;
                // The lambda captures the original arguments and promise, so the same request is
                // replayed later rather than a new one.
                this.pendingPrint = () -> print(toPrint, copies, PrinterVendorId, PrinterProductId, promise);
                this.usbManager.requestPermission(device, this.usbPendingIntent);
                return;
            }
            this.usbPort.connectDevice(device);
            this.arPrint.escPosPrint(toPrint, copies, this.usbPort, this.applicationContext);
            // The resolved message embeds the string form of the ReadableArray.
            promise.resolve("Printed: " + toPrint);
        }
        catch (Exception e) {
            promise.reject(LOG_TAG, e.getMessage());
        }
    }
}
