package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * Checks run before an install or update; an implementation rejects by throwing
 * PluginEngineException and allows by returning normally.
 */
public interface PluginChecker {
    /**
     * AssertUpdatable.
     * @param info PluginInfo
     * @param pd PluginDescriptor
     * @param path String
     * @param saveDir File
     * @param withInstall boolean
     * @throws PluginEngineException ple
     */
    void assertUpdatable(File saveDir, PluginInfo info, PluginDescriptor pd, String path,
            boolean withInstall) throws PluginEngineException;

    /**
     * assertInstallable.
     * @param info PluginInfo
     * @param saveDir File
     * @param withInstall whether install setting
     * @throws PluginEngineException ple
     */
    void assertInstallable(File saveDir, PluginInfo info, boolean withInstall)
            throws PluginEngineException;
}
