/*
 * State of an active plugin, code 8. Activating again does nothing, deactivation moves the plugin
 * to the disable-pending state through the manager, and uninstall and update are refused with
 * PLUGIN_PROCESSING.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public class ActiveState implements PluginState{

	private PluginStatusManager manager;

	public ActiveState(PluginStatusManager manager) {
		this.manager = manager;
	}

	public void activate(PluginDescriptor descriptor, boolean forceActivate)
			throws PluginEngineException {
	}

	public void deactivate(PluginDescriptor descriptor)
			throws PluginEngineException {
		// disable中にして保留発行
		manager.stateDisablePending(descriptor);
	}

	public void uninstall(PluginDescriptor descriptor)
			throws PluginEngineException {
		throw new PluginEngineException(PluginEngineException.PLUGIN_PROCESSING);
	}

	public void update(PluginDescriptor target, String pluginPath, boolean force)
			throws PluginEngineException {
			throw new PluginEngineException(PluginEngineException.PLUGIN_PROCESSING);
	}

	public int getCode() {
		return 8;
	}
}
