/*
 * State of a plugin whose deactivation is pending, code 128. Activating reverts it to active
 * through the manager. Deactivate, uninstall and update throw IllegalArgumentException, which is
 * unchecked, so a caller catching only PluginEngineException will not catch it.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public class DisablePendingState implements PluginState{

	private PluginStatusManager manager;
	public DisablePendingState(PluginStatusManager manager) {
		this.manager = manager;
	}

	public void activate(PluginDescriptor descriptor, boolean forceActivate)
			throws PluginEngineException {

		manager.stateActivated(descriptor);
	}

	public void deactivate(PluginDescriptor descriptor)
			throws PluginEngineException {
		throw new IllegalArgumentException("Already deactivated.");
	}

	public void uninstall(PluginDescriptor descriptor)
			throws PluginEngineException {
		throw new IllegalArgumentException("Already deactivated.");
	}

	public void update(PluginDescriptor target, String pluginPath, boolean force)
			throws PluginEngineException {
		throw new IllegalArgumentException("Already deactivated.");
	}

	public int getCode() {
		return 128;
	}
}
