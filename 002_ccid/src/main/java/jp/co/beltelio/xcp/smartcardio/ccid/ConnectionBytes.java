/*
 * Holds the up to four interface bytes that follow one structure byte in an ATR, laid out as in
 * ISO/IEC 7816-3. The byte-array constructor reads the structure byte and tests its high nibble
 * through each nested type's isAvailable. It then takes TA, TB, TC and TD, in that order, from the
 * bytes that follow, and leaves absent ones null. getBytes writes the present bytes back in the
 * same order, and getProtocol reads the protocol number from TD.
 */
package jp.co.beltelio.xcp.smartcardio.ccid;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionBytes {
    /**
     * Both getProtocol methods return this when there is no TD or when TD's low nibble maps to no
     * protocol.
     */
    private static final int DEFAULT_PROTOCOL = 0x00;
    private TA ta;
    private TB tb;
    private TC tc;
    private TD td;
    
    /**
     * Wraps one raw interface byte; the subclasses differ only in which structure-byte bit marks
     * them present.
     */
    public static class ConnectionByte {
        protected byte b;
        protected ConnectionByte(byte b) {
            this.b = b;
        }
        public byte toByte() {
            return b;
        }
        public String toString() {
            return Utility.toHexString(b);
        }
    }
    
    public static class TA extends ConnectionByte {
        private static final byte DEFAULT_VALUE = 0x11;
        public static TA getDefault() {
            return new TA(DEFAULT_VALUE);
        }
        
        public TA(byte b) {
            super(b);
        }
        
        public static boolean isAvailable(byte structByte) {
            return (structByte & 0x10) != 0; 
        }
    }
    
    public static class TB extends ConnectionByte {
        public TB(byte b) {
            super(b);
        }
        
        public static boolean isAvailable(byte structByte) {
            return (structByte & 0x20) != 0; 
        }
    }
    
    public static class TC extends ConnectionByte {
        public TC(byte b) {
            super(b);
        }
        
        public static boolean isAvailable(byte structByte) {
            return (structByte & 0x40) != 0; 
        }
    }
    
    public static class TD extends ConnectionByte {
        public TD(byte b) {
            super(b);
        }
        
        /**
         * Looks up the low nibble of TD in SmartCardProtocolFactory, so TD 0x81 asks for 1; if the
         * lookup yields null it falls back to DEFAULT_PROTOCOL.
         */
        public int getProtocol() {
            SmartCardProtocol protocol = SmartCardProtocolFactory.valueOf(b & 0x0F);
            if(protocol == null)
                return DEFAULT_PROTOCOL;
            else
                return protocol.getType();
        }
        
        public static boolean isAvailable(byte structByte) {
            // The byte is promoted to int with sign extension, so bit 7 still tests correctly for
            // negative bytes such as 0x90.
            return (structByte & 0x80) != 0; 
        }
    }
    
    ConnectionBytes(TA ta, TB tb, TC tc, TD td) {
        this.ta = ta;
        this.tb = tb;
        this.tc = tc;
        this.td = td;
    }

    public ConnectionBytes(byte[] atr, int structByteIndex) {
        // Any index inside the array passes this check, but the reads below are unchecked, so a
        // structure byte announcing more bytes than the array holds ends in
        // ArrayIndexOutOfBoundsException.
        if(atr.length - 1 < structByteIndex) Utility.notImplementedThrowException();
        
        // Each present byte pre-increments this offset; for example, structure byte 0x90 at index
        // 1 gives TA from index 2 and TD from index 3, with TB and TC null.
        int connectionByteOffset = structByteIndex;
        byte structByte = atr[structByteIndex];
        ta = TA.isAvailable(structByte) ? new TA(atr[++connectionByteOffset]) : null;
        tb = TB.isAvailable(structByte) ? new TB(atr[++connectionByteOffset]) : null;
        tc = TC.isAvailable(structByte) ? new TC(atr[++connectionByteOffset]) : null;
        td = TD.isAvailable(structByte) ? new TD(atr[++connectionByteOffset]) : null;
    }
    
    public boolean containsTA() {
        return ta != null;
    }
    
    public boolean containsTD() {
        return td != null;
    }

    public int getProtocol() {
        return containsTD() ? getTD().getProtocol() : DEFAULT_PROTOCOL;
    }
    
    /**
     * The result holds zero to four bytes in TA, TB, TC, TD order, matching what the parsing
     * constructor consumed.
     */
    public byte[] getBytes() {
        List<ConnectionByte> list = new ArrayList<ConnectionByte>();
        if(ta != null) list.add(ta);
        if(tb != null) list.add(tb);
        if(tc != null) list.add(tc);
        if(td != null) list.add(td);
        
        ByteBuffer bb = ByteBuffer.allocate(list.size());
        Iterator it = list.iterator();
        while(it.hasNext()) {
            ConnectionByte cb = (ConnectionByte) it.next();
            bb.put(cb.toByte());
        }
        
        return bb.array();
    }
    
    /**
     * Absent bytes print as null.
     */
    public String toString() {
        return new StringBuffer()
            .append("TA: ").append(ta).append(", ")
            .append("TB: ").append(tb).append(", ")
            .append("TC: ").append(tc).append(", ")
            .append("TD: ").append(td).append(", ")
            .append("Bytes: ").append(Utility.btos(getBytes()))
            .toString();
    }

    public TA getTA() {
        return ta;
    }

    public TB getTB() {
        return tb;
    }

    public TC getTC() {
        return tc;
    }

    public TD getTD() {
        return td;
    }
}
