package jp.co.beltelio.xcp.plugin.repository;

import java.io.File;
import java.util.List;

/**
 * Descriptor of an installed plugin, as the plugin engine reports it.
 * State codes: 2 resolved, 4 starting, 8 active, 32 unknown, 64 pending restart,
 * 128 disable pending.
 */
public interface PluginDescriptor {

    String getId();

    String getName();

    String getMainClassName();

    Version getPlatformVersion();

    Version getVersion();

    /**
     * @param path path relative to the plugin's work folder
     * @return the file in the plugin's work folder
     */
    File getWorkFile(String path);

    int getState();

    Throwable getLastError();

    /**
     * @return class names of the plugin's providers
     */
    List getProviders();

    boolean isDisabled();

    boolean needRestart();
}
