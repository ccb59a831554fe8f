/*
 * Returns true only for "true" in any letter case; null and every other string give false.
 */
package jp.co.beltelio.xcp.java.lang;

/**
 * Boolean class.
 */
public class Boolean {
    
    public static boolean parseBoolean(String s) {
        if ("true".equalsIgnoreCase(s)) {
            return true;
        } else {
            return false;
        }
    }
}
