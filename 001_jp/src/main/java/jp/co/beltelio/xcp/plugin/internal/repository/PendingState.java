/*
 * Handles a plugin in the state with code 64, in which activation was put off. Activating again
 * either keeps the plugin pended or runs the start sequence through the status manager and the
 * engine. Deactivating only returns it to resolved. Uninstall and update go straight to the
 * engine.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public class PendingState implements PluginState {
    /** インスタンス. */
    private PluginEngineInternal engine;
    /** 状態管理インスタンス. */
    private PluginStatusManager manager;

    /**
     * コンストラクタ.
     *
     * @param engine インスタンス
     * @param manager 状態管理
     */
    public PendingState(PluginEngineInternal engine, PluginStatusManager manager) {
        this.engine = engine;
        this.manager = manager;
    }
    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#getCode()
     */
    public int getCode() {
        return 64;
    }
    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#activate(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, boolean)
     */
    public void activate(final PluginDescriptor descriptor, boolean ignoreRestart)
            throws PluginEngineException {
        // A plugin is only marked pended again when ignoreRestart is set and its descriptor asks
        // for a restart; in every other case the start path below runs.
        if (ignoreRestart && descriptor.needRestart()) {
            manager.statePended(descriptor);
        } else {
            try {
                // The plugin is marked starting before the engine activates it, and marked
                // activated only after activation returns normally.
                manager.stateStarting(descriptor);
                engine.activatePluginInternal(descriptor);
                manager.stateActivated(descriptor);
            } catch (PluginEngineException ple) {
                // On failure the status goes back to resolved with false, and the same exception
                // is rethrown to the caller; an Error skips this reset.
                manager.stateResolved(descriptor, false);
                throw ple;
            } catch (RuntimeException re) {
                manager.stateResolved(descriptor, false);
                throw re;
            }
        }
    }
    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#deactivate(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
     */
    public void deactivate(PluginDescriptor descriptor) throws PluginEngineException {
        // Only the status changes here; the engine is not called.
        manager.stateResolved(descriptor, false);
    }
    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#uninstall(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
     */
    public void uninstall(PluginDescriptor descriptor) throws PluginEngineException {
        engine.uninstallPluginInternal(descriptor);
    }
    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#update(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, java.lang.String, boolean)
     */
    public void update(PluginDescriptor descriptor, String filePath, boolean ignoreRestart)
            throws PluginEngineException {
        engine.updatePluginInternal(descriptor, filePath, ignoreRestart);
    }
}
