package jp.co.beltelio.xcp.plugin.repository;

import java.util.EventObject;

/**
 * Event of the plugin engine; its source is the engine.
 */
public class PluginEngineEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    /** The engine has started. */
    public static final int STARTED = 1;

    /**
     * type and plugin (null for engine events) tell what happened; nothing reads them.
     */
    public PluginEngineEvent(int type, PluginEngine source, PluginDescriptor plugin) {
        super(source);
    }
}
