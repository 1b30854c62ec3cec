package com.fentetra.ESC_POS;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.facebook.react.bridge.ReactApplicationContext;

import java.io.IOException;
import java.io.InputStream;

/**
 * Prints asset bitmaps as ESC * bands 24 dots tall.
 */
public class ESCPOSImage {
    /** ESC 3 n: line spacing in dots */
    private static final byte[] SET_LINE_SPACE_24 = new byte[] { ESCPOS.ESC, 0x33, 24 };
    private static final byte[] SET_LINE_SPACE_30 = new byte[] { ESCPOS.ESC, 0x33, 30 };
    /**
     * Mode 33 is 24-dot double density. Each column takes 3 bytes of 8 vertical dots, with the top
     * dot in the high bit.
     */
    private static byte[] SELECT_BIT_IMAGE_MODE = new byte[] { ESCPOS.ESC, 0x2A, 33 };
    private static final int LINE_HEIGHT = 24;
    private static final String LOG = "ESCPOSImage";
    /**
     * Returns ARGB pixels indexed [row][column], or null if the asset is missing or cannot be
     * decoded.
     */
    private static int[][] readImage(ReactApplicationContext context, String imageName) {
        Bitmap bitmap = null;
        try (InputStream inSt = context.getAssets().open(imageName)) {
            bitmap = BitmapFactory.decodeStream(inSt);
        } catch (IOException e) {
            Log.e(LOG, e.getMessage());
        }
        if (bitmap == null) return null;
        int bitMapWidth = bitmap.getWidth();
        int bitMapHeight = bitmap.getHeight();

        int[][] res = new int[bitmap.getHeight()][bitMapWidth];
        for (int i = 0; i < bitMapHeight; i++)
            for (int j = 0; j < bitMapWidth ; j++) {
                res[i][j] = bitmap.getPixel(j,i);
            }
        return res;
    }

    /**
     * given the color returns true if it should be printed
     */
    private static boolean shouldPrintColor(int color) {
        int a = (color >> 24) & 0x000000ff;
        int r = (color >> 16) & 0x000000ff;
        int g = (color >> 8) & 0x000000ff;
        int b = color & 0x000000ff;

        if (a != 255) {
            return false;
        }

        if ((int)(r*0.299 + g*0.587 + b*0.114) < 127) {
            return true;
        };

        return false;
    }

    /**
     * Returns the biggest chunk of data that will fit in one printer slicec of the imag
     * @param y the top of the given line of printer slice
     * @param x the x position of the given point
     */
    private static byte[] recollectSlice(int y, int x, int[][] img) {
        byte[] slices = new byte[] { 0, 0, 0 };

        // Three 8-dot groups starting at y. Rows past the image bottom stay 0, which is white.
        for (int yy = y, i = 0; yy < y + LINE_HEIGHT && i < slices.length; yy += 8, i++) {
            byte slice = 0;
            for (int b = 0; b < 8; b++) {
                int yyy = yy + b;

                if (yyy >= img.length) {
                    continue;
                }
                int col = img[yyy][x];
                boolean v = shouldPrintColor(col);
                slice |= (byte) ((v ? 1 : 0) << (7 - b));
            }
            slices[i] = slice;
        }

        return slices;
    }

    public static void printImage(ARPort mPort, ReactApplicationContext context, String imageName) {
        int[][] image = readImage(context, imageName);
        // A missing or undecodable image prints nothing.
        if (image == null) return;
        // Line spacing equals the band height, so consecutive bands join without white gaps.
        mPort.addDataToPrinter(SET_LINE_SPACE_24);
        for (int y = 0; y < image.length; y += LINE_HEIGHT) {

            mPort.addDataToPrinter(SELECT_BIT_IMAGE_MODE);
            // Width as nL, nH little-endian. A width of 300 sends 0x2C, 0x01.
            mPort.addDataToPrinter(new byte[] { (byte) (image[y].length & 0xff), (byte) ((image[y].length & 0xff00) >> 8) });

            // The band's columns, 3 bytes each, go out as one chunk, so a tall image queues only a
            // few chunks per band against the port's capacity.
            byte[] band = new byte[image[y].length * 3];
            for (int x = 0; x < image[y].length; ++x) {
                System.arraycopy(recollectSlice(y, x, image), 0, band, x * 3, 3);
            }
            mPort.addDataToPrinter(band);

            // LF prints the band and advances 24 dots.
            mPort.addDataToPrinter(new byte[] { ESCPOS.LF });
        }
        // Restores 30-dot spacing for text after the image.
        mPort.addDataToPrinter(SET_LINE_SPACE_30);

        mPort.addDataToPrinter(new byte[] { ESCPOS.LF });
    }

    public static void printRistorantiLogo(ARPort mPort, ReactApplicationContext context) {

        printImage(mPort, context, "logo_ristoranti@x2.bmp");
    }
}
