package com.fentetra;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.fentetra.ESC_POS.ARNetworkDevice;
import com.fentetra.ESC_POS.NetworkPort;
import com.fentetra.ESC_POS.NetworkPrintQueueDelegate;

import java.io.IOException;

/**
 * Prints to a printer reached by address and port, and probes whether such a printer answers.
 * print connects networkPort, records the printer in lastUsedPrinter, queues the ESC/POS bytes
 * through ARPrint, then lets networkPort consume the queue with this object as its delegate.
 * onQueueConsumed emits networkPrintEnd with the recorded printer, and checkPrinterStatus reports
 * reachability as a networkPrinterStatusUpdate event.
 */
public class ARNetworkPrint implements NetworkPrintQueueDelegate {
    final String LOG = "NETWORK_PRINT_NATIVE";
    NetworkPort networkPort;
    ReactApplicationContext applicationContext;
    ARPrint arPrint;
    /**
     * This is one shared field, set on each print and read in onQueueConsumed, so a later print
     * replaces the printer that an earlier job will report.
     */
    ARNetworkDevice lastUsedPrinter;

    public ARNetworkPrint(ReactApplicationContext applicationContext) {
        this.networkPort = new NetworkPort();
        this.applicationContext = applicationContext;
        this.arPrint = new ARPrint();
    }

    public void print(ReadableArray toPrint, int copies, String address, int port, Promise promise) {
        try {
            // Connecting first means an unreachable printer rejects the promise before any data is
            // queued or lastUsedPrinter changes.
            this.networkPort.connectDevice(address, port);
            this.lastUsedPrinter = new ARNetworkDevice("Network printer: " + address, address, port);
            this.arPrint.escPosPrint(toPrint, copies, this.networkPort, this.applicationContext);
            this.networkPort.consumeQueue(this, promise);
        }
        catch (Exception e) {
            promise.reject(LOG, e.getMessage());
        }
    }

    private DeviceEventManagerModule.RCTDeviceEventEmitter getEventEmitter() {
        return this.applicationContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class);
    }

    @Override
    public void onQueueConsumed() {
        this.getEventEmitter().emit("networkPrintEnd", this.lastUsedPrinter.getSerialized());
    }

    /**
     * The id is echoed back so JS can match the event to its request. For example, an unreachable
     * host emits {id, isAvailable: false}. Only an IOException maps to false.
     */
    public void checkPrinterStatus(String id, String address, int port) {
        String eventName = "networkPrinterStatusUpdate";
        WritableMap response = Arguments.createMap();
        response.putString("id", id);
        try {
            this.networkPort.connectDevice(address, port);
            response.putBoolean("isAvailable", true);
            this.getEventEmitter().emit(eventName, response);
        }
        catch (IOException e) {
            response.putBoolean("isAvailable", false);
            this.getEventEmitter().emit(eventName, response);
        }
    }
}
