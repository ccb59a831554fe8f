package jp.co.beltelio.xcp.sys;

/**
 * Tells that the device's key store of a purpose changed.
 */
public class KeyStoreEvent {

    private final int purpose;

    public KeyStoreEvent(final int purpose) {
        this.purpose = purpose;
    }

    public int getPurpose() {
        return purpose;
    }
}
