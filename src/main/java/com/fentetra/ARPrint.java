package com.fentetra;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.fentetra.ESC_POS.ARPort;
import com.fentetra.ESC_POS.ESCPOS;

import java.util.ArrayList;

/**
 * Turns a list of text rows into ESC/POS bytes and sends them through the given port, once for
 * each copy. Every copy builds one byte list: each row is wrapped in style on and off commands,
 * and a paper feed and partial cut are added at the end. That list then goes to ESCPOS.printData.
 */
public class ARPrint {

    private void escPosSinglePrint(ReadableArray toPrint, ARPort port, ReactApplicationContext applicationContext) throws Exception {
        ESCPOS escpos = new ESCPOS(port);
        ReadableMap row;
        ArrayList<Byte> serializedToPrint = new ArrayList<>();

        for (int i = 0; i < toPrint.size(); i++) {
            row = toPrint.getMap(i);
            String text = row.getString("text");
            // A missing style key counts as false, so a row with only "text" prints plain.
            boolean isEmphasized = row.hasKey("emphasized") && row.getBoolean("emphasized");
            boolean isDoubleHeight = row.hasKey("doubleHeight") && row.getBoolean("doubleHeight");
            boolean isDoubleWidth = row.hasKey("doubleWidth") && row.getBoolean("doubleWidth");

            if (isEmphasized) {
                serializedToPrint.addAll(escpos.getEmphasizedOn());
            }

            // At most one size command is chosen. For example, doubleHeight true with doubleWidth
            // missing adds only getDoubleHeightOn.
            if (isDoubleWidth && isDoubleHeight) {
                serializedToPrint.addAll(escpos.getDoubleHeightWidthOn());
            }

            if (isDoubleHeight && !isDoubleWidth) {
                serializedToPrint.addAll(escpos.getDoubleHeightOn());
            }

            if (isDoubleWidth && !isDoubleHeight) {
                serializedToPrint.addAll(escpos.getDoubleWidthOn());
            }

            serializedToPrint.addAll(escpos.getPrintLine(text));

            // All four off commands follow every row, whatever was turned on, so the next row
            // always starts plain.
            serializedToPrint.addAll(escpos.getEmphasizedOff());
            serializedToPrint.addAll(escpos.getDoubleHeightWidthOff());
            serializedToPrint.addAll(escpos.getDoubleHeightOff());
            serializedToPrint.addAll(escpos.getDoubleWidthOff());
        }

        // The cut is added once per copy, so copies = 2 prints two separately cut tickets.
        serializedToPrint.addAll(escpos.getFeedpapercutPartial());
        escpos.printData(serializedToPrint);
    }

    public void escPosPrint(ReadableArray toPrint, int copies, ARPort port, ReactApplicationContext applicationContext) throws Exception {
        // A copies value of 0 or less prints nothing and raises no error.
        for (int i = 0; i < copies; i++) {
            this.escPosSinglePrint(toPrint, port, applicationContext);
        }
    }
}
