/*
 * Holds answer-to-reset bytes, cloned on the way in and out, so callers cannot change the stored
 * array.
 */
package jp.co.beltelio.xcp.smartcardio;

/**
 * A card's answer to reset.
 */
public final class ATR {

    private final byte[] atr;

    public ATR(byte[] atr) {
        this.atr = (byte[]) atr.clone();
    }

    public byte[] getBytes() {
        return (byte[]) atr.clone();
    }

    public String toString() {
        return "ATR: " + atr.length + " bytes";
    }
}
