package jp.co.beltelio.xcp.plugin.repository;

/**
 * Result status of a plugin operation.
 */
public interface Status {

    String getMessage();

    String getPluginId();

    int getStatusCode();

    Throwable getThrowable();
}
