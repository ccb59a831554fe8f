package jp.co.beltelio.xcp.sys;

/**
 * Receives the key store changes.
 */
public interface KeyStoreEventListener {

    void onKeyStoreChanged(KeyStoreEvent event);
}
