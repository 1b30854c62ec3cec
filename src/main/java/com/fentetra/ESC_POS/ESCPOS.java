/*
 * Builds ESC/POS command bytes for a receipt printer in two styles. The get methods return a
 * List<Byte> and touch no port, so the caller concatenates them and sends the result through
 * printData. initPrinter, printLine, the feed, drawer, barcode and tab methods write straight to
 * the ARPort passed to the constructor, and some also return those bytes. The printer sees
 * commands in the order of the addDataToPrinter calls, so a style built as a list applies only
 * from where printData places it.
 */
package com.fentetra.ESC_POS;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ESCPOS {
    //Line feed
    public static final byte LF = (byte)0x000A;
    //Carriage return
    public static final byte CR = (byte)0x000D;

    //Horizontal tab
    public static final byte HT = (byte)0x0009;

    //Clear data in buffer and reset select mode
    public static final byte CAN = (byte)0x0018;

    //Character delete key
    public static final byte DLE = (byte)0x0010;

    //Transmit computer’s model and version and the connective printer’s model and version
    public static final byte EOT = (byte)0x0004;

    //Transmit scheduled Response
    public static final byte ENQ = (byte)0x0005;

    //Print data in page mode
    public static final byte FF = (byte)0x000C;

    //Escape
    public static final byte ESC = (byte)0x001B;

    //Blank go ahead
    public static final byte SP = (byte)0x0020;

    //FS SYMBOL
    public static final byte FS = (byte)0x001C;

    //GS SYMBOL
    public static final byte GS = (byte)0x001D;

    /**
     * Values for the n of ESC t, passed to getSelectCodeTab; PC437 is the table that printLine and
     * getPrintLine encode text for.
     */
    public static class CodePage {
        public static final byte PC437 = 0x00;
        public static final byte KATAKANA = 0x01;
        public static final byte PC850 = 0x02;
        public static final byte PC860 = 0x03;
        public static final byte PC863 = 0x04;
        public static final byte PC865 = 0x05;
        public static final byte WPC1252 = 0x10;
        public static final byte PC866 = 0x11;
        public static final byte PC852 = 0x12;
        public static final byte PC858 = 0x13;
    }

    /**
     * Values for m in GS k as printBarCode sends it, the NUL-terminated form that takes 0 to 6.
     */
    public static class BarCode {
        public static final byte UPC_A = 0;
        public static final byte UPC_E = 1;
        public static final byte EAN13 = 2;
        public static final byte EAN8 = 3;
        public static final byte CODE39 = 4;
        public static final byte ITF = 5;
        public static final byte NW7 = 6;
    }

    private ARPort mPort;

    public ESCPOS(ARPort _port) {
        mPort = _port;
    }

    private List<Byte> serialize(Byte[] b){
        // Arrays.asList gives a fixed-size view backed by the array, so add or remove on the
        // result throws UnsupportedOperationException.
        return Arrays.asList(b);
    }

    public List<Byte> getLinefeed() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(LF);
        return bytes;
    }

    /**
     * Fai partire la stampante
     * <p>
     * ESC @
     */
    public byte[] initPrinter() {
        // ESC @ clears the print buffer and resets modes to their defaults. It goes out at once,
        // so style lists sent earlier are undone while later ones still apply.
        byte[] bytes = new byte[2];
        bytes[0] = ESC;
        bytes[1] = (byte) '@';
        mPort.addDataToPrinter(bytes);
        return bytes;
    }

    public List<Byte> getUnderline2dotOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        // ESC - n: 0 turns underline off; 1 and 2 set one- or two-dot thickness.
        bytes.add((byte) 0x002D);
        bytes.add((byte) 0x0002);
        return bytes;
    }

    public List<Byte> getUnderline1dotOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x002D);
        bytes.add((byte) 0x0001);
        return bytes;
    }

    public List<Byte> getUnderlineOff() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x002D);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getEmphasizedOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        // ESC E reads only the lowest bit of n, so 0x0F (binary 1111) turns emphasis on just as 1
        // would.
        bytes.add((byte) 0x0045);
        bytes.add((byte) 0x000F);
        return bytes;
    }

    public List<Byte> getEmphasizedOff() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0045);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getDoubleStrikeOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        // ESC G likewise checks only bit 0, so 0x0F enables double strike.
        bytes.add((byte) 0x0047);
        bytes.add((byte) 0x000F);
        return bytes;
    }

    public List<Byte> getDoubleStrikeOff() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0047);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getSelectFontA() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        // ESC M n selects font A, B or C for n = 0, 1, 2.
        bytes.add((byte) 0x004D);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getSelectFontB() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x004D);
        bytes.add((byte) 0x0001);
        return bytes;
    }

    public List<Byte> getSelectFontC() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x004D);
        bytes.add((byte) 0x0002);
        return bytes;
    }

    public List<Byte> getDoubleHeightWidthOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        // ESC ! sets all print-mode bits at once: 0x38 = 0x20 double width + 0x10 double height +
        // 0x08 emphasized, and it clears the font and underline bits.
        bytes.add((byte) 0x0021);
        bytes.add((byte) 0x0038);
        return bytes;
    }

    public List<Byte> getDoubleHeightWidthOff() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0021);
        // ESC ! 0 resets every print-mode bit, so this and the other two Off getters also end
        // emphasis and whichever size flag was on.
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getDoubleWidthOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0021);
        // 0x20 alone sets double width and clears double height and any emphasis set through ESC
        // !.
        bytes.add((byte) 0x0020);
        return bytes;
    }

    public List<Byte> getDoubleWidthOff() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0021);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getDoubleHeightOn() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0021);
        // 0x10 alone sets double height and clears the other ESC ! bits.
        bytes.add((byte) 0x0010);
        return bytes;
    }

    public List<Byte> getDoubleHeightOff() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0021);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    /**
     * ESC a n: 0 left, 1 center, 2 right.
     */
    public List<Byte> getJustificationLeft() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0061);
        bytes.add((byte) 0x0000);
        return bytes;
    }

    public List<Byte> getJustificationCenter() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0061);
        bytes.add((byte) 0x0001);
        return bytes;
    }

    public List<Byte> getJustificationRight() {
        ArrayList<Byte> bytes = new ArrayList<>();
        bytes.add(ESC);
        bytes.add((byte) 0x0061);
        bytes.add((byte) 0x0002);
        return bytes;
    }

    public void printAndFeedLines(byte n) { //Stampa e avanza di n righe
        byte[] buf = new byte[3];
        buf[0] = ESC;
        buf[1] = (byte) 'd';
        // ESC d prints the buffer and feeds n lines; n above 127 must be passed as a negative
        // byte, e.g. (byte) 200.
        buf[2] = n;
        mPort.addDataToPrinter(buf);
    }

    public void printAndReverseFeedLines(byte n) { //Stampa e torna indietro di n righe
        byte[] buf = new byte[3];
        buf[0] = ESC;
        buf[1] = (byte) 'e';
        // ESC e feeds backward instead; the same byte range applies.
        buf[2] = n;
        mPort.addDataToPrinter(buf);
    }

    public void drawerKick() { //Apri cassetto
        byte[] buf = new byte[5];
        buf[0] = ESC;
        buf[1] = (byte) 'p';

        // ESC p m t1 t2: m = 0 pulses the first drawer pin, with on time t1 and off time t2
        // counted in 2 ms steps, here 60 and 120.
        buf[2] = (byte)0x00;
        buf[3] = (byte)0x3C;
        buf[4] = (byte)0x78;

        mPort.addDataToPrinter(buf);
    }

    public List<Byte> getSelectColor1() {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(ESC);
        // ESC r n: 0 selects the first colour and 1 the second, on printers that have two.
        b.add((byte) 'r');
        b.add((byte) 0x00);
        return b;
    }

    public List<Byte> getSelectColor2() {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(ESC);
        b.add((byte) 'r');
        b.add((byte) 0x01);
        return b;
    }

    /**
     * ESC t n selects the character table; pass a CodePage constant. printLine encodes text in
     * PC437, the table after ESC @, so with another table the bytes above 0x7F read differently.
     */
    public List<Byte> getSelectCodeTab(byte _codetab) {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(ESC);
        b.add((byte) 't');
        b.add(_codetab);
        return b;
    }

    public List<Byte> getWhitePrintingOn() {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(GS);
        // GS B n turns reverse printing (white on black) on when bit 0 is set.
        b.add((byte) 'B');
        b.add((byte) 0x01);
        return b;
    }

    public List<Byte> getWhitePrintingOff() {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(GS);
        b.add((byte) 'B');
        b.add((byte) 0x00);
        return b;
    }

    public List<Byte> getFeedpapercut() {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(GS);
        // GS V 65 n feeds paper to the cut position plus n dot-lines, then cuts fully; n is 0
        // here.
        b.add((byte) 'V');
        b.add((byte) 0x41);
        b.add((byte) 0x00);
        return b;
    }

    public List<Byte> getFeedpapercutPartial() {
        ArrayList<Byte> b = new ArrayList<>();
        b.add(GS);
        // GS V 1 is the immediate partial cut, with no feed.
        b.add((byte) 'V');
        b.add((byte) 0x01);
        return b;
    }

    /**
     * Set barcode height
     * <p>
     * <p>
     * GS h
     * </p>
     *
     * @param height
     */
    public byte[] barcodeHeight(byte height) {
        byte[] buf = new byte[3];
        buf[0] = GS;
        buf[1] = (byte) 'h';
        // GS h n sets bar height in dots, 1 to 255; heights over 127 are passed as negative bytes.
        buf[2] = height;
        mPort.addDataToPrinter(buf);
        return buf;
    }
    /**
     * Select font for HRI
     * <p>
     * <p>
     * GS f n
     * </p>
     *
     * @param n
     */
    public byte[] selectFontHri(byte n){
        byte[] bytes = new byte[3];
        bytes[0] = GS;
        bytes[1] = (byte) 'f';
        // GS f n picks the font for the human-readable text printed with a barcode: 0 for font A,
        // 1 for font B.
        bytes[2] = n;
        mPort.addDataToPrinter(bytes);
        return bytes;
    }

    /**
     * Set HRI positiom
     * <p>
     * <p>
     * GS H n
     * </p>
     *
     * @param n
     */
    public byte[] selectPositionHri(byte n){
        byte[] bytes = new byte[3];
        bytes[0] = GS;
        bytes[1] = (byte) 'H';
        // GS H n: 0 hides the human-readable text, 1 prints it above, 2 below and 3 both.
        bytes[2] = n;
        mPort.addDataToPrinter(bytes);
        return bytes;
    }

    /**
     * Set barcode
     * <p>
     * <p>
     * GS k
     * </p>
     *
     * @param barcode_typ, barcode2print
     */
    public byte[] printBarCode(byte barcode_typ, String barcode2print){
        // getBytes uses the platform default charset, unlike the IBM437 used for text lines.
        byte[] barcodebytes = barcode2print.getBytes();
        // Three header bytes plus a NUL: barcode "123" gives GS, 'k', type, '1', '2', '3', 0,
        // which is seven bytes.
        byte[] bytes = new byte[barcodebytes.length + 3 + 1];
        bytes[0] = GS;
        bytes[1] = (byte) 'k';
        bytes[2] = barcode_typ;
        int tmp = 3;
        for (int i = 0; i < barcodebytes.length; i++) {
            bytes[tmp] = barcodebytes[i];
            tmp++;
        }
        // The NUL ends the data in this form of GS k, so the text must not contain a zero byte.
        bytes[tmp] = 0x000;
        mPort.addDataToPrinter(bytes);

        return bytes;
    }

    /**
     * Set horizontal Tab position
     * <p>
     *
     * ESC D
     * <p/>
     *
     * @param col
     */
    public void setHTPosition(byte col) {
        byte[] buf = new byte[4];
        buf[0] = ESC;
        buf[1] = (byte) 'D';
        // ESC D lists tab stops ending with NUL; this sets one stop at column col and clears the
        // rest.
        buf[2] = col;
        buf[3] = 0x0000;
        mPort.addDataToPrinter(buf);
    }

    /**
     * Stampa una riga di testo
     *
     * @param text Testo da stampare
     */
    public void printLine(String text) {
        // Empty text sends nothing, not even a line feed.
        if (!text.isEmpty()) {
            // Characters with no IBM437 code become the charset's replacement byte.
            byte[] bytes = text.getBytes(Charset.forName("IBM437"));
            int size = bytes.length;
            byte[] buf = new byte[size + 1];
            System.arraycopy(bytes, 0, buf, 0, size);
            // The LF prints the line and advances the paper, e.g. "Hi" goes out as 0x48 0x69 0x0A.
            buf[size] = LF;
            mPort.addDataToPrinter(buf);
        }
    }

    public void printData(List<Byte> data) {
        byte[] bytes = new byte[data.size()];
        for (int i = 0; i < data.size(); i++) {
            // Unboxes each Byte into the array, so list order becomes send order.
            bytes[i] = data.get(i);
        }
        mPort.addDataToPrinter(bytes);
    }

    public List<Byte> getPrintLine(String text) {
        // Unlike printLine, empty text still yields a lone LF, which prints a blank line.
        byte[] bytes = text.getBytes(Charset.forName("IBM437"));
        List<Byte> buf = new ArrayList<>();
        for (byte b: bytes){
            buf.add(b);
        }
        buf.add(LF);
        return buf;
    }

}
