/*
 * Pairs a PIN type with the PIN bytes, copying the array on the way in and out.
 */
package jp.co.beltelio.xcp.smartcardservice;

/**
 * A PIN of a given type and its bytes.
 */
public class Pin {

    /** The kind of PIN. */
    public static final class Type {

        private final String name;

        /**
         * Private, so the only Type instances are those Pin declares. Types can be compared by
         * identity.
         */
        private Type(String name) {
            this.name = name;
        }

        public String toString() {
            return name;
        }
    }

    public static final Type TYPE_USER_PIN = new Type("USER_PIN");

    private final Type type;
    private final byte[] data;

    public Pin(Type type, byte[] data) {
        this.type = type;
        this.data = (byte[]) data.clone();
    }

    public Type getType() {
        return type;
    }

    public byte[] getData() {
        return (byte[]) data.clone();
    }
}
