/*
 * Sink for raw printer bytes; ESCPOS and ESCPOSImage write every command through it.
 */
package com.fentetra.ESC_POS;

public interface ARPort {
    void addDataToPrinter(byte[] data);
}
