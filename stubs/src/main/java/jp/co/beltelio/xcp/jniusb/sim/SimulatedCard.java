package jp.co.beltelio.xcp.jniusb.sim;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Stand-in for a smart card in the simulated reader (no card is on these machines): its ATR and
 * its answers to command APDUs. A card is a properties file the tester writes; its key "type"
 * (default piv) picks the kind of card.
 */
public abstract class SimulatedCard {

    /** Reads a card properties file. */
    public static SimulatedCard load(File file) throws IOException {
        Properties p = new Properties();
        InputStream in = new FileInputStream(file);
        try {
            p.load(in);
        } finally {
            in.close();
        }
        String type = p.getProperty("type", "piv");
        if (type.equals("piv")) {
            return new SimulatedPIVCard(p, file.getAbsoluteFile().getParentFile());
        }
        if (type.equals("cac") || type.equals("old-cac")) {
            return new SimulatedCACCard(p, file.getAbsoluteFile().getParentFile(),
                    type.equals("old-cac"));
        }
        throw new IOException("unknown card type " + type);
    }

    public abstract byte[] getATR();

    /** Power-on: the card's volatile state (PIN status, pending answers) is cleared. */
    public abstract void reset();

    /** Answers one command APDU with a response APDU (data + SW1 SW2). */
    public abstract byte[] transmit(byte[] apdu);

    /** Parses hex digits, ignoring white space. */
    public static byte[] hex(String s) {
        String h = s.replaceAll("\\s+", "");
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
