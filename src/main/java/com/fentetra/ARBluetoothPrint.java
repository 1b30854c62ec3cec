/*
 * Exposes Bluetooth receipt printing to React Native and keeps a map of printers, keyed by
 * address, that JS can read. The constructor enables Bluetooth and seeds the map with paired
 * devices whose name contains "printer". It then registers one receiver that updates the same map
 * from discovery and bonding broadcasts and emits events to JS. getAvailablePrinters returns a
 * snapshot of the map and can start a new discovery. pairDevice and print look devices up by
 * address through bluetoothPort.findDevice against that map, and print jobs are turned into
 * ESC/POS bytes by ARPrint on the shared bluetoothPort.
 */
package com.fentetra;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fentetra.ESC_POS.ARBluetoothDevice;
import com.fentetra.ESC_POS.ARDevice;
import com.fentetra.ESC_POS.BluetoothPort;
import com.fentetra.ESC_POS.ESCPOS;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class ARBluetoothPrint extends ReactContextBaseJavaModule {
    final private static String LOG_TAG = "BLUETOOTH_PRINT_NATIVE";
    private ESCPOS escpos;
    private BluetoothPort bluetoothPort;
    /**
     * Keyed by Bluetooth address, so a device seen again replaces or updates one entry instead of
     * adding a duplicate. It is filled by the constructor and by the receiver, and read by
     * getAvailablePrinters, pairDevice and print.
     */
    HashMap<String, ARBluetoothDevice> discoveredDevices;
    private ReactApplicationContext applicationContext;
    private BroadcastReceiver mReceiver;
    ARPrint arPrint;

    private DeviceEventManagerModule.RCTDeviceEventEmitter getRCTEmitter() {
        return this.getReactApplicationContext().getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    /**
     * The match ignores case, so a name like "POS-Printer 58" becomes "pos-printer 58" and passes.
     * A device whose name is still null is rejected, so the receiver drops it.
     */
    private boolean isValidDevice(BluetoothDevice device) {
        return device.getName() != null && device.getName().toLowerCase().contains("printer");
    }

    public ARBluetoothPrint(ReactApplicationContext reactContext) {
        super(reactContext);
        applicationContext = reactContext;
        this.bluetoothPort = new BluetoothPort();
        this.escpos = new ESCPOS(this.bluetoothPort);
        this.arPrint = new ARPrint();
        this.discoveredDevices = new HashMap<String, ARBluetoothDevice>();

        // Returning here leaves mReceiver null and registers nothing, which is why
        // onCatalystInstanceDestroy checks it for null.
        if (!bluetoothPort.deviceSupportBluetooth()) {
            return;
        }

        // Enable bluetooth if not enabled
        bluetoothPort.enable();

        // Get paired devices and add them to our device list
        try {
            // Any exception while reading the paired devices only prints a stack trace. The map
            // may then be empty or partly filled, and the receiver is still registered below.
            Set<BluetoothDevice> devices = bluetoothPort.getPairedDevices();
            for (BluetoothDevice device: devices) {
                if (isValidDevice(device)) {
                    discoveredDevices.put(device.getAddress(), new ARBluetoothDevice(device));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                BluetoothDevice device;
                ARBluetoothDevice arDevice;

                switch (action) {
                    case BluetoothAdapter.ACTION_DISCOVERY_STARTED:
                        getRCTEmitter().emit("bluetoothPrintDiscoveryStart", null);
                        break;
                    case BluetoothDevice.ACTION_FOUND:
                        device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        arDevice = new ARBluetoothDevice(device);
                        if (isValidDevice(device)) {
                            // A new address is stored already flagged as available. An existing
                            // entry, for example one seeded from the paired list, keeps its
                            // object, and only its isAvailable is set.
                            if (!discoveredDevices.containsKey(arDevice.getAddress())) {
                                arDevice.isAvailable = true;
                                discoveredDevices.put(arDevice.getAddress(), arDevice);
                            }
                            else {
                                discoveredDevices.get(arDevice.getAddress()).isAvailable = true;
                            }
                            // The event carries no payload. The updated list is read through
                            // getAvailablePrinters, where pullMode true reads it without starting
                            // another discovery.
                            getRCTEmitter().emit("bluetoothNewDevice", null);
                        }
                        break;
                    case BluetoothDevice.ACTION_BOND_STATE_CHANGED:
                        final int state        = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.ERROR);
                        final int prevState    = intent.getIntExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.ERROR);

                        // Only a finished bonding attempt, bonding to bonded, is handled. A failed
                        // attempt (bonding to none) or a lost bond emits nothing. This is where a
                        // job queued by enqueueDataToPrint before pairing gets its connection, and
                        // the connection gets no promise.
                        if (prevState == BluetoothDevice.BOND_BONDING && state == BluetoothDevice.BOND_BONDED){
                            device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                            arDevice = new ARBluetoothDevice(device);
                            if (isValidDevice(device)) {
                                bluetoothPort.connectDevice(device, arDevice.getSerialized().getArray("UUIDS"), null);
                                getRCTEmitter().emit("bluetoothPairedDevice", arDevice.getSerialized());
                            }
                        }
                        break;
                    case BluetoothAdapter.ACTION_DISCOVERY_FINISHED:
                        getRCTEmitter().emit("bluetoothPrintDiscoveryEnd", null);
                        break;
                }
            }
        };

        // The same receiver is registered four times with separate filters. The single
        // unregisterReceiver call in onCatalystInstanceDestroy removes all four registrations.
        reactContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        reactContext.registerReceiver(mReceiver, new IntentFilter(BluetoothDevice.ACTION_BOND_STATE_CHANGED));
        reactContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED));
        reactContext.registerReceiver(mReceiver, new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
    }

    @Override
    public String getName() {
        return "ARBluetoothPrint";
    }

    @Override
    public void onCatalystInstanceDestroy() {
        if (mReceiver != null) {
            applicationContext.unregisterReceiver(mReceiver);
        }
    }

    public ArrayList<ARDevice> getAvailablePrinters(boolean pullMode) {
        // New devices are found by the BroadcastReceiver so we can use the list directly here;
        // unless 'pullMode' flag is true, a new discovery is started as well
        if (!pullMode) {
            this.bluetoothPort.startDiscovery();
        }
        // Returns a new list, so later receiver updates do not change a list the caller already
        // holds. The order follows the HashMap, not the order of discovery.
        return new ArrayList<>(this.discoveredDevices.values());
    }

    public void pairDevice(String address) throws Exception {
        BluetoothDevice device = this.bluetoothPort.findDevice(address, this.discoveredDevices);
        if (device == null) {
            throw new Exception("pairDevice: device with address " + address + " not found");
        }
        // Only an unbonded device starts bonding. A device that is already bonded or bonding is
        // left as it is, and the result of bonding arrives later through
        // ACTION_BOND_STATE_CHANGED.
        if(device.getBondState() == BluetoothDevice.BOND_NONE){
            device.createBond();
        }
    }

    /**
     * Queues the job on bluetoothPort without connecting. A rendering error rejects the promise,
     * and nothing in this method resolves it.
     */
    public void enqueueDataToPrint(ReadableArray toPrint, int copies, Promise promise) {
        try {
            this.arPrint.escPosPrint(toPrint, copies, this.bluetoothPort, applicationContext);
        }
        catch (Exception e) {
            promise.reject(LOG_TAG, e.getMessage());
        }
    }

    public void print(ReadableArray toPrint, int copies, String address, ReadableArray UUIDS, Promise promise) {
        try {
            // An address that is not in discoveredDevices rejects the promise before anything is
            // queued. Otherwise the promise is handed to connectDevice.
            BluetoothDevice device = this.bluetoothPort.findDevice(address, this.discoveredDevices);
            if (device == null) {
                promise.reject(LOG_TAG, "Device with address " + address + " not found");
                return;
            }
            // The job is queued before connecting, because printing starts only if the queue
            // holds data when the connection completes.
            this.arPrint.escPosPrint(toPrint, copies, this.bluetoothPort, applicationContext);
            this.bluetoothPort.connectDevice(device, UUIDS, promise);
        }
        catch (Exception e) {
            promise.reject(LOG_TAG, e.getMessage());
        }
    }
}
