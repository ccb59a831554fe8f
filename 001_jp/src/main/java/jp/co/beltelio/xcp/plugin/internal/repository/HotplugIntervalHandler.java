package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;

/**
 * Told by the engine when a plugin has been activated. The code gives it nothing further to do.
 */
public class HotplugIntervalHandler {

    public void onPluginActivated(PluginDescriptor descriptor, ClassLoader loader) {
    }
}
