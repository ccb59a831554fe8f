package jp.co.beltelio.xcp.plugin.repository;

import java.util.EventObject;

/**
 * Event of the plugin engine; its source is the engine.
 */
public class PluginEngineEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The engine has started. */
    public static final int STARTED = 1;

    private final int type;

    private final PluginDescriptor plugin;

    public PluginEngineEvent(int type, PluginEngine source, PluginDescriptor plugin) {
        super(source);
        this.type = type;
        this.plugin = plugin;
    }

    public int getType() {
        return type;
    }

    /**
     * @return the plugin concerned, or null for engine events
     */
    public PluginDescriptor getPlugin() {
        return plugin;
    }
}
