package jp.co.beltelio.xcp.plugin.repository;

import java.security.BasicPermission;

/**
 * Permission to administer the plugin engine ("pluginAdmin").
 */
public class PluginEnginePermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public PluginEnginePermission(String name) {
        super(name);
    }
}
