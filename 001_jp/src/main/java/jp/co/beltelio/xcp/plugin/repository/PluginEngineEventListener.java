package jp.co.beltelio.xcp.plugin.repository;

import java.util.EventListener;

/**
 * Receives the plugin engine's events.
 */
public interface PluginEngineEventListener extends EventListener {

    void fireEvent(PluginEngineEvent event);
}
