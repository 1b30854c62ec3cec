/*
 * Sends queued printer bytes to a Bluetooth printer over an RFCOMM socket. Callers put chunks into
 * the shared queue with addDataToPrinter, then call connectDevice. An open socket is reused;
 * otherwise BluetoothConnectThread connects and hands the socket to setSocketConnectionStatus,
 * which starts a BluetoothPrintThread when data is waiting. The writer drains the queue until an
 * exception, which drops the queued data, closes the socket and clears the field so that the next
 * call reconnects. The stored promise resolves when writing starts, not when the bytes reach the
 * printer, and is rejected on socket or stream failures.
 */
package com.fentetra.ESC_POS;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.support.annotation.Nullable;
import android.util.Log;

import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReadableArray;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class BluetoothPort implements ARPort {
    final String TAG = "BLUETOOTH_PORT";
    /**
     * Holds whole chunks, not bytes: up to 5000 arrays wait here, shared by addDataToPrinter and
     * the writer thread.
     */
    private BlockingQueue<byte[]> queue = new ArrayBlockingQueue<>(5000);

    BluetoothAdapter mBluetoothAdapter;
    BluetoothSocket bluetoothSocket;
    BluetoothPrintThread printThread;
    /**
     * Promise of the latest connectDevice call; both settle helpers null it afterwards, so each
     * stored promise is settled at most once.
     */
    Promise printPromise;

    public BluetoothPort() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothSocket = null;
    }

    public boolean deviceSupportBluetooth() {
        return mBluetoothAdapter != null;
    }

    public void startDiscovery() {
        if (mBluetoothAdapter != null) {
            mBluetoothAdapter.startDiscovery();
        }
    }

    public void enable() {
        if (!mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.enable();
        }
    }

    public Set<BluetoothDevice> getPairedDevices() {
        return mBluetoothAdapter.getBondedDevices();
    }

    public @Nullable
    BluetoothDevice findDevice(String address, HashMap<String, ARBluetoothDevice > devices) {
        ARBluetoothDevice foundDevice = devices.get(address);
        return foundDevice == null ? null : foundDevice.device;
    }

    public void connectDevice(BluetoothDevice device, ReadableArray UUIDS, Promise promise) {
        printPromise = promise;
        // Reusing a connected socket resolves the promise at once, before the queued bytes are
        // written.
        if (bluetoothSocket != null && bluetoothSocket.isConnected()){
            Log.d(TAG, "ready to print");
            resolvePrintPromiseWithMessage("Printed");

            // Reuses the open socket and its writer thread, so that one writer drains the queue in
            // order; a writer starts only if none runs.
            if (printThread == null || !printThread.isAlive()) {
                printThread = new BluetoothPrintThread(bluetoothSocket);
                printThread.start();
            }
        }else {
            // Only the first UUID in the list is used; the connect thread settles the promise
            // later.
            new BluetoothConnectThread(device, UUIDS.getString(0)).start();
        }
    }

    @Override
    public void addDataToPrinter(byte[] data) {
        // ArrayBlockingQueue.add throws IllegalStateException instead of waiting when 5000 chunks
        // are already queued.
        queue.add(data);
    }

    private void setSocketConnectionStatus(BluetoothSocket socket) {
        // Runs on the connect thread with a new socket, or on the writer with null after a
        // failure; null makes the next connectDevice open a new connection.
        bluetoothSocket = socket;

        Log.d(TAG, "setSocketConnectionStatus");

        // A writer starts only if bytes are already queued.
        if (socket != null && !queue.isEmpty()) {
            Log.d(TAG, "ready to print");
            resolvePrintPromiseWithMessage("Printed");

            printThread = new BluetoothPrintThread(socket);
            printThread.start();
        }
    }

    private void resolvePrintPromiseWithMessage(String message) {
        if (this.printPromise != null) {
            printPromise.resolve(TAG + message);
            printPromise = null;
        }
    }

    private void rejectPrintPromiseWithMessage(String errorMessage) {
        if (this.printPromise != null) {
            printPromise.reject(TAG, errorMessage);
            printPromise = null;
        }
    }

    private class BluetoothPrintThread extends Thread {
        private final BluetoothSocket socket;
        private final OutputStream outStream;

        public BluetoothPrintThread(BluetoothSocket socket) {
            this.socket = socket;
            OutputStream tmpOut = null;
            try {
                Log.d(TAG, "BluetoothPrintThread: getting stream");

                tmpOut = socket.getOutputStream();
            } catch (IOException e) {
                Log.e(TAG, "BluetoothPrintThread: " + e.getMessage());
                // A failed stream leaves outStream null, so the first write in run throws and
                // takes the failure path.
                rejectPrintPromiseWithMessage("BluetoothPrintThread: " + e.getMessage());

            }
            outStream = tmpOut;
        }

        @Override
        public void run() {
            try {
                while (!Thread.currentThread().isInterrupted()) {
                    try {
                        // The 50 ms timeout returns null when the queue is idle, so the loop keeps
                        // rechecking the interrupt flag.
                        byte[] data = queue.poll(50, TimeUnit.MILLISECONDS);
                        Log.d(TAG, "BluetoothPrintThread: polling queue");
                        if (data != null) {
                            Log.d(TAG, "BluetoothPrintThread: writing to stream");
                            outStream.write(data);
                        }
                    } catch (InterruptedIOException e) {
                        Log.e(TAG, "BluetoothPrintThread: " + e.getMessage());
                        if (queue.isEmpty()) {
                            Thread.sleep(10);
                        }
                    }
                }
            } catch (Exception e) {
                Log.e(TAG, "BluetoothPrintThread: " + e.getMessage());
                // Queued chunks are discarded, so nothing from the failed job goes out on a later
                // connection.
                queue.clear();
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "BluetoothPrintThread: " + e2.getMessage());
                }
                setSocketConnectionStatus(null);
                rejectPrintPromiseWithMessage("BluetoothPrintThread: " + e.getMessage());

            }
        }
    }

    private class BluetoothConnectThread extends Thread {
        private final UUID mmUUID;
        private final BluetoothSocket socket;

        public BluetoothConnectThread(BluetoothDevice device, String uuid) {
            BluetoothSocket tmp = null;
            // A malformed UUID string throws IllegalArgumentException here, on the caller's
            // thread, before any socket exists.
            mmUUID = UUID.fromString(uuid);
            try {
                tmp = device.createRfcommSocketToServiceRecord(mmUUID);
            } catch (IOException e) {
                Log.e(TAG, "BluetoothConnectThread: init " + e.getMessage());
                // On failure the socket stays null, and run returns right after cancelling
                // discovery.
                setSocketConnectionStatus(null);
                rejectPrintPromiseWithMessage("BluetoothConnectThread: init " + e.getMessage());

            }
            socket = tmp;
        }

        @Override
        public void run() {
            // Discovery is cancelled first because an ongoing scan slows down connect().
            mBluetoothAdapter.cancelDiscovery();
            // Without a socket the promise was already rejected in the constructor.
            if (socket == null) return;
            try {
                Log.d(TAG, "BluetoothConnectThread: connecting");
                // connect blocks until the link is up or fails, so it runs off the caller's
                // thread.
                socket.connect();
            } catch (IOException e) {
                Log.e(TAG, "BluetoothConnectThread: connect " + e.getMessage());
                rejectPrintPromiseWithMessage("BluetoothConnectThread: connect " + e.getMessage());
                try {
                    socket.close();
                } catch (IOException e2) {
                    Log.e(TAG, "BluetoothConnectThread: " + e2.getMessage());
                }
                return;
            }
            setSocketConnectionStatus(socket);
        }
    }
}
