package com.fentetra;

import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.fentetra.ESC_POS.ARDevice;

import java.util.ArrayList;

/**
 * Serves as the React Native module that JS calls under the name "ARPrint". It owns one USB, one
 * Bluetooth and one network printing helper. print dispatches each job by its printerType string,
 * getAvailablePrinters merges the USB and Bluetooth lists into {printers: [...]}, and
 * checkNetworkPrinter answers through an event instead of a return value.
 */
public class ArreebaPrint extends ReactContextBaseJavaModule {

    final String LOG_TAG = "ARREEBA_PRINT";

    ARUSBPrint usbPrint;
    ARBluetoothPrint bluetoothPrint;
    ARNetworkPrint networkPrint;

    public ArreebaPrint(ReactApplicationContext reactContext) {
        super(reactContext);
        usbPrint = new ARUSBPrint(reactContext);
        bluetoothPrint = new ARBluetoothPrint(reactContext);
        networkPrint = new ARNetworkPrint(reactContext);
    }

    @Override
    public String getName() {
        // The JS module name differs from the Java class name.
        return "ARPrint";
    }

    /**
     * The printer modules are not registered with the bridge, so their receivers are released here.
     */
    @Override
    public void onCatalystInstanceDestroy() {
        usbPrint.onCatalystInstanceDestroy();
        bluetoothPrint.onCatalystInstanceDestroy();
    }

  @ReactMethod
  public void print(ReadableMap args, Promise promise) {
        try {
            String printerType = args.getString("printerType");
            // A missing or empty printerType rejects the promise before any other field is read.
            if (printerType == null || printerType.length() == 0) {
                promise.reject(LOG_TAG, "No printer type found");
                return;
            }
            ReadableArray toPrint = args.getArray("data");
            int copies = args.getInt("copies");

            switch (printerType) {
                case "USB":
                    int vendorId = args.getInt("vendorId");
                    int productId = args.getInt("productId");
                    this.usbPrint.print(toPrint, copies, vendorId, productId, promise);
                    break;
                case "BLUETOOTH":
                    String address = args.getString("address");
                    // Whether "UUIDS" is present decides the path. Without it the job is queued
                    // first and then pairing starts. If the address is unknown, pairDevice throws,
                    // and the catch below rejects the promise.
                    if (!args.hasKey("UUIDS")) {
                        // The device is not paired yet
                        this.bluetoothPrint.enqueueDataToPrint(toPrint, copies, promise);
                        this.bluetoothPrint.pairDevice(address);
                    }
                    else {
                        ReadableArray UUIDS = args.getArray("UUIDS");
                        this.bluetoothPrint.print(toPrint, copies, address, UUIDS, promise);
                    }

                    break;
                case "NETWORK":
                    String netAddress = args.getString("address");
                    int port = args.getInt("port");
                    this.networkPrint.print(toPrint, copies, netAddress, port, promise);
                    break;
                default:
                    // Unknown printer type, need to reject
                    Log.e(LOG_TAG, "Device type error " + printerType);
                    promise.reject(LOG_TAG, "Device type error " + printerType);
            }


        }
        catch (Exception e) {
            promise.reject(LOG_TAG, e.getMessage());
        }
    }

    @ReactMethod
    public void getAvailablePrinters(boolean pullMode, Promise promise) {
        WritableMap wrapper = Arguments.createMap();
        WritableArray devices = Arguments.createArray();

        try {
            ArrayList<ARDevice> usbPrinters = this.usbPrint.getAvailablePrinters();
            // pullMode false also starts a Bluetooth discovery, whose results appear in later
            // calls. Network printers are not part of this list.
            ArrayList<ARDevice> bluetoothPrinters = this.bluetoothPrint.getAvailablePrinters(pullMode);
            ArrayList<ARDevice> allDevices = new ArrayList<>();
            WritableMap serializedDevice;

            allDevices.addAll(usbPrinters);
            allDevices.addAll(bluetoothPrinters);

            for (ARDevice device: allDevices) {
                serializedDevice = device.getSerialized();
                // A device whose serialization is null is left out instead of failing the whole
                // list.
                if (serializedDevice != null) {
                    devices.pushMap(serializedDevice);
                }
            }

            wrapper.putArray("printers", devices);
            promise.resolve(wrapper);
        }
        catch (Exception e) {
            promise.reject(LOG_TAG, e.getMessage());
        }
    }

    @ReactMethod
    public void checkNetworkPrinter(String id, String address, int port) {
        // The result is delivered as a networkPrinterStatusUpdate event carrying the same id.
        this.networkPrint.checkPrinterStatus(id, address, port);
    }
}
