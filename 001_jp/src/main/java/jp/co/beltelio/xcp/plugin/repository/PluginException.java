package jp.co.beltelio.xcp.plugin.repository;

/**
 * Thrown by a plugin that fails to start.
 */
public class PluginException extends Exception {

    private static final long serialVersionUID = 1L;

    public PluginException(String msg) {
        super(msg);
    }
}
