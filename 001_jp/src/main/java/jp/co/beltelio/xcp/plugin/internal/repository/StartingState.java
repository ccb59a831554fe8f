package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * Plugin status <code>STARTING</code>. Plugins in this state are in operation. Any operation to such plugins are not permitted.
 *
 */
public class StartingState implements PluginState {

	/**
	 * Fail. Cannot activate a plugin in <code>STARTING</code> state.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#activate(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, boolean)
	 */
	public void activate(PluginDescriptor desc, boolean isRestart) throws PluginEngineException {
		// activate and update fail with checked code -102. deactivate and uninstall throw
		// unchecked IllegalArgumentException instead, so a caller catching only
		// PluginEngineException does not catch those.
		throw new PluginEngineException(PluginEngineException.PLUGIN_PROCESSING);
	}

	/**
	 * Fail. Cannot deactivate a <code>STARTING</code> plugin.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#deactivate(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
	 */
	public void deactivate(PluginDescriptor desc) throws PluginEngineException {
		throw new IllegalArgumentException("Already deactivated.");
	}

	/**
	 * Fail. Cannot uninstall a <code>STARTING</code> plugin.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#uninstall(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
	 */
	public void uninstall(PluginDescriptor desc) throws PluginEngineException {
		throw new IllegalArgumentException("Already deactivated.");
	}

	/**
	 * Fail. Cannot update a <code>STARTING</code> plugin.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#update(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, java.lang.String, boolean)
	 */
	public void update(PluginDescriptor desc, String path, boolean enable) throws PluginEngineException {
		throw new PluginEngineException(PluginEngineException.PLUGIN_PROCESSING);
	}

	/**
	 * Get <code>STARTING</code> code.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginState#getCode()
	 */
	public int getCode() {
		// Must differ from the other states' codes. RESOLVED uses 2.
		return 4;
	}
}
