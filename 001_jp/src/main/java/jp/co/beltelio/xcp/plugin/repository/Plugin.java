package jp.co.beltelio.xcp.plugin.repository;

/**
 * Base class of a plugin's main class (Plugin-Main-Class). The engine builds it through a public
 * constructor taking its PluginDescriptor and calls onStart on the platform's main thread.
 */
public abstract class Plugin {

    private final PluginDescriptor descriptor;

    public Plugin(PluginDescriptor descriptor) {
        this.descriptor = descriptor;
    }

    public PluginDescriptor getDescriptor() {
        return descriptor;
    }

    /**
     * Called once when the plugin starts.
     *
     * @throws PluginException if the plugin cannot start
     */
    public abstract void onStart() throws PluginException;
}
