package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * Plugin status <code>RESOLVED</code>. 
 * Plugins in <code>RESOLVED</code> state have following characteristics.
 * <ul> 
 * <li>Could be activated.</li>
 * <li>Could be uninstalled.</li>
 * <li>Could be updated.</li>
 * </ul>
 *
 */
public class ResolvedState implements PluginState {
	
	/**
	 * Plugin status manager
	 */
	private PluginStatusManager manager;

	/**
	 * Plugin engine internal 
	 */
	private PluginEngineInternal engine;
	
	/**
	 * Create a <code>ResolvedState</code> object.
	 * @param engine plugin engine internal 
	 * @param manager plugin status manager
	 */
	public ResolvedState(PluginEngineInternal engine, PluginStatusManager manager) {
		this.engine = engine;
		this.manager = manager;
	}
	
	/**
	 * Pend if restart required.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#activate(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, boolean)
	 */
	public void activate(PluginDescriptor desc, boolean isRestart) throws PluginEngineException {
		// The plugin is pended only when the caller allows it and the descriptor needs a restart;
		// otherwise it is activated now.
		if (isRestart && desc.needRestart()) {
			/*
			 * If the instance requires restart, put the target plugin into <code>PENDED</code> state and return. 
			 */
			manager.statePended(desc);
			return;
		}
		try {
			// STARTING is set before the engine call, so while activatePluginInternal runs every
			// other operation on this plugin is rejected by StartingState.
			manager.stateStarting(desc);
			engine.activatePluginInternal(desc);
			manager.stateActivated(desc);
		} catch (PluginEngineException e) {
			// On failure the plugin returns to RESOLVED before the exception is rethrown.
			manager.stateResolved(desc, false);
			throw e;
		} catch (RuntimeException e) {
			manager.stateResolved(desc, false);
			throw e;
		}
	}

	/**
	 * Get <code>RESOLVED</code> code.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#getCode()
	 */
	public int getCode() {
		// RESOLVED is 2 and STARTING is 4; each state's code must stay distinct.
		return 2;
	}

	/**
	 * Fail. Cannot deactivate a <code>RESOLVED</code> plugin.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#deactivate(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
	 */
	public void deactivate(PluginDescriptor desc) throws PluginEngineException {
		// This is an unchecked exception, not PluginEngineException.
		throw new IllegalArgumentException("Already deactivated.");
	}

	/**
	 * Uninstall the plugin directly. No status change happens.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#uninstall(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
	 */
	public void uninstall(PluginDescriptor desc) throws PluginEngineException {
		// This class does not change the state; any transition is left to the engine.
		engine.uninstallPluginInternal(desc);
	}

	/**
	 * Update the plugin directly. No status change happens.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#update(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, java.lang.String, boolean)
	 */
	public void update(PluginDescriptor desc, String path, boolean enable) throws PluginEngineException {
		engine.updatePluginInternal(desc, path, enable);
	}
}
