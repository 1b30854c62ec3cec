/*
 * Boots the app the way the start test does, takes ARPrint from the running React host, sends one
 * network print of four rows, and writes the promise result and the recorded events to standard
 * output. It asserts nothing, so a failed print shows up only as an exception from await.
 */
package com.fentetra;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.JavaOnlyArray;
import com.facebook.react.bridge.JavaOnlyMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;

/**
 * The app's start, as the host runs it: MainApplication, then MainActivity. As the JS app would,
 * it then prints a short receipt through ARPrint to the network printer at -Dprinter.host and
 * -Dprinter.port (a listener on this machine, e.g. nc -l 9100), and prints what JS gets back.
 */
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptExample {

    @Test
    public void printAReceipt() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // A temporary native library folder lets the activity start under Robolectric.
        app.getApplicationInfo().nativeLibraryDir = Files.createTempDirectory("lib").toString();
        Robolectric.buildActivity(MainActivity.class).setup();

        JsSide js = new JsSide(app);
        ArreebaPrint arPrint = (ArreebaPrint) js.nativeModule((ReactApplication) app, "ARPrint");
        JsSide.JsPromise promise = new JsSide.JsPromise();
        arPrint.print(JavaOnlyMap.of("printerType", "NETWORK", "address", System.getProperty("printer.host", "127.0.0.1"),
                "port", Integer.getInteger("printer.port", 9100), "copies", 1,
                "data", JavaOnlyArray.of(
                        JavaOnlyMap.of("text", "Trattoria", "emphasized", true, "doubleHeight", true, "doubleWidth", true),
                        JavaOnlyMap.of("text", "1 x Margherita   8.00"),
                        JavaOnlyMap.of("text", "1 x Acqua        2.00"),
                        JavaOnlyMap.of("text", "Totale          10.00", "emphasized", true, "doubleWidth", true))), promise);

        // await blocks until the print settles and throws if it is rejected, which ends the
        // example.
        System.out.println("print: " + promise.await());
        System.out.println("events: " + js.events);
    }
}
