package jp.co.beltelio.xcp.util.iccropt.twn3.hid;

/**
 * Helpers of the HID proximity reader: its log and the comparison of card data.
 */
public class HIDUtility {

    /**
     * Writes one line of the reader's log to standard output.
     * @param message the line
     */
    public static void writeLog(String message) {
        System.out.println("[HIDPROX] " + message);
    }

    /**
     * @return true when both hold the same characters
     */
    public static boolean compare(StringBuilder a, StringBuilder b) {
        return a.toString().equals(b.toString());
    }
}
