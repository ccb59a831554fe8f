/*
 * Static forwards to java.util.Arrays for byte arrays and asList. Each method behaves as the JDK
 * method it calls, including its exceptions.
 */
package jp.co.beltelio.xcp.java.util;

import java.util.List;

/**
 * Arrays class: the array helpers the platform uses, handed on to java.util.Arrays.
 */
public class Arrays {

    public static byte[] copyOf(byte[] original, int newLength) {
        return java.util.Arrays.copyOf(original, newLength);
    }

    public static byte[] copyOfRange(byte[] original, int from, int to) {
        return java.util.Arrays.copyOfRange(original, from, to);
    }

    public static boolean equals(byte[] a, byte[] a2) {
        return java.util.Arrays.equals(a, a2);
    }

    public static void fill(byte[] a, byte val) {
        java.util.Arrays.fill(a, val);
    }

    public static void fill(byte[] a, int fromIndex, int toIndex, byte val) {
        java.util.Arrays.fill(a, fromIndex, toIndex, val);
    }

    /**
     * The list is backed by the array, so writes show through and its size cannot change.
     */
    public static List asList(Object[] a) {
        return java.util.Arrays.asList(a);
    }
}
