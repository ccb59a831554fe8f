/*
 * Declares the engine operations that plugin states call; PendingState, for example, calls
 * activatePluginInternal between marking a plugin starting and marking it activated.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public interface PluginEngineInternal {

     void activatePluginInternal(PluginDescriptor descriptor) throws PluginEngineException;

     void uninstallPluginInternal(PluginDescriptor descriptor) throws PluginEngineException;

     void updatePluginInternal(PluginDescriptor oldDescriptor, String filePath,
             boolean ignorePendingFlag) throws PluginEngineException;
}
