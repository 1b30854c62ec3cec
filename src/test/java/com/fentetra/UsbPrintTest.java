/*
 * Prints through ArreebaPrint to a USB printer built with Robolectric's USB shadows and reads the
 * written bytes from the shadow connection. Tests cover printing, waiting for and answering a
 * permission request, unknown ids, listing attached devices, and the events that USB broadcasts
 * send to JS. attachPrinter both adds the device and grants permission, so the permission test
 * revokes it afterwards.
 */
package com.fentetra;

import static com.fentetra.NetworkPrintTest.ROW_RESET;
import static com.fentetra.NetworkPrintTest.bytes;
import static com.fentetra.NetworkPrintTest.rejection;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.Parcelable;

import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;

@RunWith(RobolectricTestRunner.class)
public class UsbPrintTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) app.getSystemService(Context.USB_SERVICE);
    private final JsSide js = new JsSide(app);
    private final ArreebaPrint arPrint = new ArreebaPrint(js.context);

    /** An attached printer whose interface has a bulk IN endpoint before its bulk OUT one. */
    private UsbDevice attachPrinter() {
        // Address bit 0x80 marks 0x81 as IN and 0x01 as OUT, both bulk with 64-byte packets, so
        // only the direction check in connectDevice selects the second endpoint.
        UsbInterface printerInterface = new UsbInterface(0, 0, "printer", UsbConstants.USB_CLASS_PRINTER, 1, 2);
        printerInterface.setEndpoints(new Parcelable[] {
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, "default", 0, 50);
        configuration.setInterfaces(new Parcelable[] {printerInterface});
        // Vendor 0x0416 and product 0x5011 are the ids that the print requests use to find this
        // device.
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x0416, 0x5011, 0, 0, 0, "Maker",
                "Receipt printer", "1.0", new UsbConfiguration[] {configuration}, null,
                false, false, false, false, false).build(mock(IUsbSerialReader.class));
        // Passing true grants this app permission for the device at the same moment it is
        // attached.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        return device;
    }

    private JsSide.JsPromise print(int vendorId, int productId) {
        JsSide.JsPromise promise = new JsSide.JsPromise();
        arPrint.print(JavaOnlyMap.of("printerType", "USB", "vendorId", vendorId, "productId", productId, "copies", 1,
                "data", JavaOnlyArray.of(JavaOnlyMap.of("text", "Caffè"))), promise);
        return promise;
    }

    @Test
    public void printsThroughTheBulkOutEndpoint() throws Exception {
        attachPrinter();
        JsSide.JsPromise promise = print(0x0416, 0x5011);

        assertTrue(((String) promise.await()).startsWith("Printed"));
        assertReceiptSent();
    }

    /** The printer reads the receipt in its default code page, PC437, where è is 0x8A. */
    private void assertReceiptSent() throws Exception {
        byte[] expected = bytes("Caff", 0x8A, '\n', ROW_RESET, 0x1D, 'V', 1);
        // connection is private, so reflection reads it, and it is set only once connectDevice has
        // run.
        UsbDeviceConnection connection = ReflectionHelpers.getField(arPrint.usbPrint.usbPort, "connection");
        InputStream sent = shadowOf(connection).getOutgoingDataStream();
        // The shadow connection keeps the bytes of every bulk transfer in this stream.
        assertArrayEquals(expected, sent.readNBytes(expected.length));
    }

    @Test
    public void withoutPermissionAPrintWaitsForTheUsersAnswer() throws Exception {
        UsbDevice device = attachPrinter();
        // Without permission, the print asks for it and stays pending until the answer broadcast
        // arrives.
        shadowOf(usbManager).revokePermission(device, app.getPackageName());
        JsSide.JsPromise denied = print(0x0416, 0x5011);
        assertFalse(denied.isSettled());
        answer(device, false);
        // The rejection names the device through its toString.
        assertEquals("permission denied for device " + device, rejection(denied));

        JsSide.JsPromise granted = print(0x0416, 0x5011);
        assertFalse(granted.isSettled());
        // Granting in the manager before the answer lets the device open when the held print
        // resumes.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, true);
        answer(device, true);
        assertTrue(((String) granted.await()).startsWith("Printed"));
        assertReceiptSent();
    }

    private void answer(UsbDevice device, boolean granted) {
        // The tests rely on this action reaching the module's permission receiver;
        // EXTRA_PERMISSION_GRANTED decides whether the held print goes on or is rejected.
        app.sendBroadcast(new Intent("it.ristoranti.USB_PERMISSION")
                .putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        // Receivers run only when the main looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void idsOfNoAttachedDeviceReject() {
        attachPrinter();

        // Product 0x9999 matches no attached device, so the rejection carries the not-found
        // message.
        assertTrue(rejection(print(0x0416, 0x9999)).contains("not found"));
    }

    @Test
    public void attachedDevicesAreListed() throws Exception {
        attachPrinter();
        JsSide.JsPromise promise = new JsSide.JsPromise();
        arPrint.getAvailablePrinters(true, promise);

        ReadableArray printers = ((ReadableMap) promise.await()).getArray("printers");
        assertEquals(1, printers.size());
        assertEquals("USB", printers.getMap(0).getString("type"));
        assertEquals(0x0416, printers.getMap(0).getInt("vendorId"));
        assertEquals(0x5011, printers.getMap(0).getInt("productId"));
    }

    @Test
    public void broadcastsReachJs() {
        UsbDevice device = attachPrinter();
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
        // The attach broadcast is still queued here and is delivered during the first answer's
        // idle, which keeps the events in order.
        answer(device, true);
        answer(device, true);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
        shadowOf(Looper.getMainLooper()).idle();

        // Two granted answers give only one usbPermissionGranted event, while attach and detach
        // each give usbStateChanged, the attach one without a payload.
        assertEquals(3, js.events.size());
        assertEquals("usbStateChanged", js.events.get(0).getKey());
        assertNull(js.events.get(0).getValue());
        assertEquals("usbPermissionGranted", js.events.get(1).getKey());
        assertEquals(0x5011, ((ReadableMap) js.events.get(1).getValue()).getInt("productId"));
        assertEquals("usbStateChanged", js.events.get(2).getKey());
    }
}
