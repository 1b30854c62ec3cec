/*
 * Buffers byte chunks for a printer reached over TCP and later writes them, in order, to the
 * socket stream. connectDevice must succeed before consumeQueue, because only it sets the stream;
 * addDataToPrinter can fill the queue beforehand. consumeQueue drains the queue, resolves the
 * promise, then notifies the optional delegate.
 */
package com.fentetra.ESC_POS;

import android.util.Log;

import com.facebook.react.bridge.Promise;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

public class NetworkPort implements ARPort {
    final String TAG = "NETWORK_PORT";

    private Socket socket;

    private DataOutputStream outputStream;

    private BlockingQueue<byte[]> queue;

    public NetworkPort() {
        // Caps pending chunks at 5000; add throws IllegalStateException once the queue is full
        // instead of blocking.
        queue = new ArrayBlockingQueue<>(5000);
    }

    public void connectDevice(String host, int port) throws IOException {
        // A still-connected earlier socket is closed before being replaced.
        if (this.socket != null && this.socket.isConnected()) {
            this.socket.close();
        }

        this.socket = new Socket();
        InetAddress addr = Inet4Address.getByName(host);
        SocketAddress sockaddr = new InetSocketAddress(addr, port);
        // Gives up after 5000 ms with an IOException.
        this.socket.connect(sockaddr, 5 * 1000);
        this.outputStream = new DataOutputStream(this.socket.getOutputStream());
    }


    @Override
    public void addDataToPrinter(byte[] data) {
        // Add data to the queue to be sent to the printer
        queue.add(data);
    }


    public void consumeQueue(NetworkPrintQueueDelegate delegate, Promise promise) throws IOException {
        while (!queue.isEmpty()) {
            try {
                byte[] dataBuffer = queue.poll(100, TimeUnit.MILLISECONDS);
                this.outputStream.write(dataBuffer);
            } catch (InterruptedException e) {
                // Log the interruption and report it as an I/O failure
                Log.e(TAG, "consumeQueue: " + e.getMessage());

                throw new IOException();
            }
        }

        // Reached only when every write returned; a failed write propagates IOException and leaves
        // the promise unresolved.
        promise.resolve("printed");

        // Notify the delegate once the queue is fully consumed
        if (delegate != null) {
            delegate.onQueueConsumed();
        }
    }

}
