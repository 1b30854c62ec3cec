/*
 * Feeds ESCPOS and ESCPOSImage a port that records and counts every chunk, then compares the bytes
 * with hand-built ESC/POS sequences.
 */
package com.fentetra.ESC_POS;

import static com.fentetra.NetworkPrintTest.bytes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;

@RunWith(RobolectricTestRunner.class)
public class EscPosTest {
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    private int chunks;
    /**
     * ARPort's single method is addDataToPrinter, so a lambda serves; chunks counts the calls and
     * sent keeps their bytes in order.
     */
    private final ARPort port = data -> {
        chunks++;
        sent.writeBytes(data);
    };

    /** Text goes out in PC437, the printer's table after ESC @, where è is 0x8A. */
    @Test
    public void printLineSendsTheTextAndALineFeedAndNothingForEmptyText() {
        ESCPOS escpos = new ESCPOS(port);
        escpos.printLine("Conto è");
        escpos.printLine("");

        // è is given as one byte because bytes would encode a String as UTF-8.
        assertArrayEquals(bytes("Conto ", 0x8A, '\n'), sent.toByteArray());
    }

    /** GS B n reads only the lowest bit of n. */
    @Test
    public void whitePrintingTurnsReversePrintingOnAndOff() {
        ESCPOS escpos = new ESCPOS(port);
        escpos.printData(escpos.getWhitePrintingOn());
        escpos.printData(escpos.getWhitePrintingOff());

        assertArrayEquals(bytes(0x1D, 'B', 1, 0x1D, 'B', 0), sent.toByteArray());
    }

    @Test
    public void anImageThatIsNotThereSendsNothing() {
        ESCPOSImage.printImage(port, new ReactApplicationContext(RuntimeEnvironment.getApplication()), "missing.bmp");

        assertEquals(0, sent.size());
    }

    /** The logo is a 48x30 white image with a dark rectangle over columns 8-39 and rows 4-25. */
    @Test
    public void theLogoPrintsAsBandsOf24Dots() {
        ESCPOSImage.printRistorantiLogo(port, new ReactApplicationContext(RuntimeEnvironment.getApplication()));

        ByteArrayOutputStream expected = new ByteArrayOutputStream();
        expected.writeBytes(bytes(0x1B, '3', 24));
        // The 30 rows take two 24-dot bands with tops 0 and 24, and rows 30 to 47 of the second
        // band are white. For example, column 8 has rows 4 to 23 dark in band 0, so dots is
        // 0x0FFFFF and goes out as 0x0F 0xFF 0xFF; in band 1 only rows 24 and 25 are dark, which
        // gives 0xC0 0x00 0x00.
        for (int top = 0; top < 30; top += 24) {
            // ESC * mode 33 selects 24-dot double density; 48 and 0 are the low and high bytes of
            // the 48-column width.
            expected.writeBytes(bytes(0x1B, '*', 33, 48, 0));
            for (int x = 0; x < 48; x++) {
                int dots = 0;
                for (int y = top; y < top + 24; y++) {
                    dots = dots << 1 | (x >= 8 && x < 40 && y >= 4 && y < 26 ? 1 : 0);
                }
                expected.writeBytes(bytes(dots >> 16 & 0xFF, dots >> 8 & 0xFF, dots & 0xFF));
            }
            expected.write('\n');
        }
        expected.writeBytes(bytes(0x1B, '3', 30, '\n'));
        // Each band has 5 header bytes, 48 * 3 dot bytes and a line feed, 150 in all, so two bands
        // plus ESC 3 24, ESC 3 30 and the last line feed make 307.
        assertEquals(2 * (3 + 2 + 48 * 3 + 1) + 3 + 3 + 1, sent.size());
        assertArrayEquals(expected.toByteArray(), sent.toByteArray());
        // A band goes out as one chunk, so a tall image fits in a port's bounded queue.
        assertEquals(1 + 2 * 4 + 2, chunks);
    }
}
