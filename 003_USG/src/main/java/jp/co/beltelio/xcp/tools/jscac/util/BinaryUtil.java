package jp.co.beltelio.xcp.tools.jscac.util;

/**
 * Hex dumps of bytes: two lowercase hex digits per byte, separated by single spaces (the same
 * form as SCTool.btos).
 */
public class BinaryUtil {

    public static String btos(byte[] b) {
        if (b == null || b.length == 0) return "";
        StringBuffer sb = new StringBuffer(btos(b[0]));
        for (int i = 1; i < b.length; i++) {
            sb.append(" ");
            sb.append(btos(b[i]));
        }
        return sb.toString();
    }

    public static String btos(byte b) {
        String s = "00" + Integer.toHexString(b & 0xff);
        return s.substring(s.length() - 2);
    }
}
