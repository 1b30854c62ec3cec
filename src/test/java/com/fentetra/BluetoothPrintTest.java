/*
 * Checks Bluetooth printing through ArreebaPrint on Robolectric's shadow adapter. A bonded printer
 * is known from the start, while others arrive through discovery broadcasts, and the printed bytes
 * are read back from the sink of the shadow RFCOMM socket. Broadcasts reach receivers only once
 * the main looper is idled, and writing happens on background threads, so reads poll until a
 * deadline.
 */
package com.fentetra;

import static com.fentetra.NetworkPrintTest.ROW_RESET;
import static com.fentetra.NetworkPrintTest.bytes;
import static com.fentetra.NetworkPrintTest.rejection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;
import android.os.ParcelUuid;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fentetra.ESC_POS.ARBluetoothDevice;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BluetoothPrintTest {
    /**
     * Every test device advertises this service UUID, and both the print requests and the
     * read-back socket ask for RFCOMM under it.
     */
    private static final String SERIAL_PORT = "00001101-0000-1000-8000-00805f9b34fb";
    /**
     * One copy of the single "Grazie" row: the text and a line feed, the row reset, then GS V 1,
     * the partial cut.
     */
    private static final byte[] RECEIPT = bytes("Grazie\n", ROW_RESET, 0x1D, 'V', 1);

    private final Application app = RuntimeEnvironment.getApplication();
    private final BluetoothDevice paired = device("00:11:22:33:44:55", "Bar Printer", BluetoothDevice.BOND_BONDED);
    private final JsSide js = new JsSide(app);
    private ArreebaPrint arPrint;

    @Before
    public void start() {
        // Bonded devices are set before ArreebaPrint is built, and the tests print to the paired
        // printer without any discovery, so it must already be known from this list.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.singleton(paired));
        arPrint = new ArreebaPrint(js.context);
    }

    /**
     * Builds a shadow device that advertises the serial UUID, with the given name and bond state.
     */
    private static BluetoothDevice device(String address, String name, int bondState) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        shadowOf(device).setBondState(bondState);
        shadowOf(device).setUuids(new ParcelUuid[] {ParcelUuid.fromString(SERIAL_PORT)});
        return device;
    }

    private void broadcast(Intent... intents) {
        for (Intent intent : intents) {
            app.sendBroadcast(intent);
        }
        // sendBroadcast only queues delivery; idling the main looper runs the receivers before the
        // test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Intent found(BluetoothDevice device) {
        return new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device);
    }

    private JsSide.JsPromise print(String address, Object... uuids) {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        // copies 1 and a single plain row produce exactly RECEIPT; UUIDS is left out when no uuid
        // is passed, as in the pairing test.
        JavaOnlyMap args = JavaOnlyMap.of("printerType", "BLUETOOTH", "address", address, "copies", 1,
                "data", JavaOnlyArray.of(JavaOnlyMap.of("text", "Grazie")));
        if (uuids.length > 0) {
            args.putArray("UUIDS", JavaOnlyArray.of(uuids));
        }
        arPrint.print(args, promise);
        return promise;
    }

    /** Waits, for 10 s at most, until the printer has received count bytes over RFCOMM. */
    private byte[] received(int count) throws Exception {
        // The sink is reached through the paired device's RFCOMM socket for the serial UUID, the
        // same UUID the print request names.
        InputStream sink = shadowOf(paired.createRfcommSocketToServiceRecord(UUID.fromString(SERIAL_PORT)))
                .getOutputStreamSink();
        for (long deadline = System.nanoTime() + 10_000_000_000L; sink.available() < count && System.nanoTime() < deadline; ) {
            Thread.sleep(10);
        }
        // Reading only what is available never blocks, so a print that sent too little fails the
        // comparison instead of hanging.
        return sink.readNBytes(Math.min(count, sink.available()));
    }

    @Test
    public void printsToATrackedPrinterOverRfcomm() throws Exception {
        JsSide.JsPromise promise = print(paired.getAddress(), SERIAL_PORT);

        assertArrayEquals(RECEIPT, received(RECEIPT.length));
        assertEquals("BLUETOOTH_PORTPrinted", promise.await());
    }

    /** The live threads of that BluetoothPort kind, of every port in this JVM. */
    private static List<Thread> threads(String kind) {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getClass().getName().endsWith(kind)).collect(Collectors.toList());
    }

    @Test
    public void aSecondPrintOnTheOpenSocketKeepsOneWriter() throws Exception {
        print(paired.getAddress(), SERIAL_PORT);
        assertArrayEquals(RECEIPT, received(RECEIPT.length));
        // This count is taken after the first print's bytes have arrived, so its writer thread is
        // already included; the second print on the open socket must add none.
        int writers = threads("BluetoothPrintThread").size();
        JsSide.JsPromise second = print(paired.getAddress(), SERIAL_PORT);

        assertEquals("BLUETOOTH_PORTPrinted", second.await());
        assertArrayEquals(RECEIPT, received(RECEIPT.length));
        assertEquals(writers, threads("BluetoothPrintThread").size());
    }

    @Test
    public void aSocketThatCannotBeMadeRejectsWithoutACrash() throws Exception {
        BluetoothDevice noService = mock(BluetoothDevice.class);
        when(noService.createRfcommSocketToServiceRecord(any())).thenThrow(new IOException("no service"));
        // Putting the device straight into the tracked devices skips discovery and yields a device
        // whose socket creation fails.
        arPrint.bluetoothPrint.discoveredDevices.put("66:55:44:33:22:11", new ARBluetoothDevice(noService));
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // A failure in the connect thread would otherwise reach the default handler unseen.
        // Collecting into a thread-safe list lets the test assert that nothing escaped, and
        // finally restores the old handler for later tests.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            JsSide.JsPromise promise = print("66:55:44:33:22:11", SERIAL_PORT);
            // Each connect thread is joined for up to 5 s, so the rejection and any crash have
            // happened before the asserts run.
            for (Thread thread : threads("BluetoothConnectThread")) {
                thread.join(5000);
            }

            assertEquals("BluetoothConnectThread: init no service", rejection(promise));
            assertEquals(List.of(), crashes);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void anUntrackedAddressRejects() {
        assertEquals("Device with address 66:55:44:33:22:11 not found",
                rejection(print("66:55:44:33:22:11", SERIAL_PORT)));
    }

    @Test
    public void anUnpairedPrinterIsBondedThenPrintsTheQueuedReceipt() throws Exception {
        BluetoothDevice kitchen = device("66:55:44:33:22:11", "Kitchen printer", BluetoothDevice.BOND_NONE);
        // Makes createBond succeed on the shadow; the bond-state assert after print shows that the
        // print asked for bonding.
        shadowOf(kitchen).setCreatedBond(true);
        broadcast(found(kitchen));

        // No UUIDS are passed, and the receipt is held until the bond-state broadcast below
        // arrives.
        print(kitchen.getAddress());
        assertEquals(BluetoothDevice.BOND_BONDED, kitchen.getBondState());
        broadcast(new Intent(BluetoothDevice.ACTION_BOND_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, kitchen)
                .putExtra(BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE, BluetoothDevice.BOND_BONDING)
                .putExtra(BluetoothDevice.EXTRA_BOND_STATE, BluetoothDevice.BOND_BONDED));

        assertArrayEquals(RECEIPT, received(RECEIPT.length));
        // The index is 1 because the found broadcast has already sent the first event for this
        // printer.
        assertEquals("bluetoothPairedDevice", js.events.get(1).getKey());
        assertEquals(kitchen.getAddress(), ((ReadableMap) js.events.get(1).getValue()).getString("address"));
    }

    @Test
    public void discoveryFindsPrintersAndTellsJs() throws Exception {
        JsSide.JsPromise before = new JsSide.JsPromise();
        // The first listing holds only the bonded printer, not yet seen in range, and it leaves
        // the adapter discovering.
        arPrint.getAvailablePrinters(false, before);
        ReadableArray listed = ((ReadableMap) before.await()).getArray("printers");
        assertTrue(BluetoothAdapter.getDefaultAdapter().isDiscovering());
        assertEquals(1, listed.size());
        assertFalse(listed.getMap(0).getBoolean("isAvailable"));

        BluetoothDevice headset = device("77:00:00:00:00:01", "Headset", BluetoothDevice.BOND_NONE);
        BluetoothDevice kitchen = device("77:00:00:00:00:02", "Kitchen PRINTER", BluetoothDevice.BOND_NONE);
        // Three devices are found, yet only two bluetoothNewDevice events follow and two printers
        // are listed afterwards, so the headset is left out of both, while the bonded printer
        // turns available once found.
        broadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_STARTED), found(paired), found(headset),
                found(kitchen), new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));

        assertEquals("bluetoothPrintDiscoveryStart", js.events.get(0).getKey());
        assertEquals("bluetoothNewDevice", js.events.get(1).getKey());
        assertEquals("bluetoothNewDevice", js.events.get(2).getKey());
        assertEquals("bluetoothPrintDiscoveryEnd", js.events.get(3).getKey());
        JsSide.JsPromise after = new JsSide.JsPromise();
        arPrint.getAvailablePrinters(true, after);
        listed = ((ReadableMap) after.await()).getArray("printers");
        assertEquals(2, listed.size());
        assertTrue(listed.getMap(0).getBoolean("isAvailable"));
        assertTrue(listed.getMap(1).getBoolean("isAvailable"));
    }
}
