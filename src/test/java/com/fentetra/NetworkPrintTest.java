/*
 * Prints over TCP to a ServerSocket on the loopback address and checks the bytes, the promise and
 * the events JS receives. It also holds the byte and promise helpers that the Bluetooth, USB and
 * ESC/POS tests import. A listening socket plays the printer, and a port closed right after
 * binding gives a refused connection.
 */
package com.fentetra;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class NetworkPrintTest {
    private final JsSide js = new JsSide(RuntimeEnvironment.getApplication());
    private final ArreebaPrint arPrint = new ArreebaPrint(js.context);

    /** What ARPrint sends after each row: emphasis and every size mode off. */
    static final byte[] ROW_RESET = bytes(0x1B, 'E', 0, 0x1B, '!', 0, 0x1B, '!', 0, 0x1B, '!', 0);

    /** Concatenates strings (as UTF-8), byte arrays, characters and single byte values. */
    public static byte[] bytes(Object... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (Object part : parts) {
            if (part instanceof String) {
                out.writeBytes(((String) part).getBytes(StandardCharsets.UTF_8));
            } else if (part instanceof byte[]) {
                out.writeBytes((byte[]) part);
            } else {
                // char and Integer both widen to int, and write keeps only the low 8 bits, so 0x8A
                // goes out as that single byte, whereas a String is UTF-8 encoded.
                out.write(part instanceof Character ? (Character) part : (Integer) part);
            }
        }
        return out.toByteArray();
    }

    /** The message that the promise was rejected with. */
    static String rejection(JsSide.JsPromise promise) {
        try {
            // AssertionError is an Error, not an Exception, so a resolved promise fails the test
            // instead of being returned, while a rejection surfaces from await as an Exception
            // whose message is returned.
            throw new AssertionError("resolved with " + promise.await());
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    static ServerSocket printer() throws Exception {
        // Port 0 lets the system pick a free port, and a backlog of 1 lets one connection complete
        // before accept is called, which the print test relies on by accepting only after the
        // print has finished.
        return new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    }

    static int closedPort() throws Exception {
        // Binds a free port and closes it at once, so connecting to the returned port is refused.
        try (ServerSocket socket = printer()) {
            return socket.getLocalPort();
        }
    }

    private JsSide.JsPromise print(int port) {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        arPrint.print(JavaOnlyMap.of("printerType", "NETWORK", "address", "127.0.0.1", "port", port, "copies", 2,
                "data", JavaOnlyArray.of(
                        JavaOnlyMap.of("text", "Total", "emphasized", true, "doubleHeight", true, "doubleWidth", true),
                        JavaOnlyMap.of("text", "Pizza", "doubleHeight", true),
                        JavaOnlyMap.of("text", "Vino", "doubleWidth", true))), promise);
        return promise;
    }

    @Test
    public void printsEachCopyEndingInAPartialCutAndReportsTheEnd() throws Exception {
        // In row 1, ESC E 0x0F turns emphasis on and ESC ! 0x38 sets emphasized, double height and
        // double width (0x08 | 0x10 | 0x20); rows 2 and 3 use 0x10 and 0x20 alone, with no ESC E.
        // Every row ends in ROW_RESET, and each copy ends in GS V 1.
        byte[] copy = bytes(0x1B, 'E', 0x0F, 0x1B, '!', 0x38, "Total\n", ROW_RESET,
                0x1B, '!', 0x10, "Pizza\n", ROW_RESET,
                0x1B, '!', 0x20, "Vino\n", ROW_RESET,
                0x1D, 'V', 1);
        try (ServerSocket printer = printer()) {
            JsSide.JsPromise promise = print(printer.getLocalPort());

            assertEquals("printed", promise.await());
            // The connection is accepted only after the promise has resolved, so the whole job is
            // already waiting in the backlogged connection; the read timeout keeps a short job
            // from hanging the test.
            try (Socket job = printer.accept()) {
                job.setSoTimeout(5000);
                assertArrayEquals(bytes(copy, copy), job.getInputStream().readNBytes(2 * copy.length));
            }
            assertEquals("networkPrintEnd", js.events.get(0).getKey());
            ReadableMap device = (ReadableMap) js.events.get(0).getValue();
            assertEquals("NETWORK", device.getString("type"));
            assertEquals("127.0.0.1", device.getString("address"));
            assertEquals(printer.getLocalPort(), device.getInt("port"));
        }
    }

    @Test
    public void aPortWhereNothingListensRejects() throws Exception {
        JsSide.JsPromise promise = print(closedPort());

        // The promise is already settled when print returns, so the refused connect rejects inside
        // the call, and no event is sent.
        assertTrue(promise.isSettled());
        assertTrue(rejection(promise).contains("refused"));
        assertTrue(js.events.isEmpty());
    }

    @Test
    public void aRequestWithoutAKnownPrinterTypeRejects() {
        JsSide.JsPromise missing = new JsSide.JsPromise();
        JsSide.JsPromise empty = new JsSide.JsPromise();
        JsSide.JsPromise unknown = new JsSide.JsPromise();
        // A missing key and an empty string get the same message, while an unknown type is named
        // in its own message.
        arPrint.print(JavaOnlyMap.of("copies", 1), missing);
        arPrint.print(JavaOnlyMap.of("printerType", "", "copies", 1), empty);
        arPrint.print(JavaOnlyMap.of("printerType", "SERIAL", "copies", 1, "data", new JavaOnlyArray()), unknown);

        assertEquals("No printer type found", rejection(missing));
        assertEquals("No printer type found", rejection(empty));
        assertEquals("Device type error SERIAL", rejection(unknown));
    }

    @Test
    public void checkNetworkPrinterReportsWhetherThePrinterAnswers() throws Exception {
        try (ServerSocket printer = printer()) {
            arPrint.checkNetworkPrinter("bar", "127.0.0.1", printer.getLocalPort());
        }
        arPrint.checkNetworkPrinter("kitchen", "127.0.0.1", closedPort());

        // Each check sends one networkPrinterStatusUpdate, in call order, with the id passed in
        // and whether the connection succeeded.
        assertEquals(2, js.events.size());
        ReadableMap open = (ReadableMap) js.events.get(0).getValue();
        ReadableMap closed = (ReadableMap) js.events.get(1).getValue();
        assertEquals("networkPrinterStatusUpdate", js.events.get(1).getKey());
        assertEquals("bar", open.getString("id"));
        assertTrue(open.getBoolean("isAvailable"));
        assertEquals("kitchen", closed.getString("id"));
        assertFalse(closed.getBoolean("isAvailable"));
    }
}
