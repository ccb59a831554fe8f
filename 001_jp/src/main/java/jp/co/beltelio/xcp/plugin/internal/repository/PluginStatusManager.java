package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * Records plugin state transitions. PendingState calls stateStarting, then stateActivated on
 * success or stateResolved on failure.
 */
public interface PluginStatusManager {
    /**
     * statePended.
     * @param pd PluginDescriptor
     * @throws PluginEngineException ple
     */
    void statePended(PluginDescriptor pd) throws PluginEngineException;

    /**
     * stateActivated.
     * @param pd PluginDescriptor
     * @throws PluginEngineException ple
     */
    void stateActivated(PluginDescriptor pd) throws PluginEngineException;

    /**
     * stateResolved.
     * @param pd PluginDescriptor
     * @throws PluginEngineException ple
     */
    void stateResolved(PluginDescriptor pd, boolean stateChange) throws PluginEngineException;

    /**
     * stateStarting.
     * @param pd PluginDescriptor
     * @throws PluginEngineException ple
     */
    void stateStarting(PluginDescriptor pd) throws PluginEngineException;

    /**
     * stateDisablePending.
     * @param pd PluginDescriptor
     * @throws PluginEngineException ple
     */
    void stateDisablePending(PluginDescriptor pd) throws PluginEngineException;
}
