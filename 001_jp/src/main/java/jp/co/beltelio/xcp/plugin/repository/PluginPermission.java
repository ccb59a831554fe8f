package jp.co.beltelio.xcp.plugin.repository;

import java.security.BasicPermission;

/**
 * Permission granted to trusted plugins (for example "notifyCeCard").
 */
public class PluginPermission extends BasicPermission {

    private static final long serialVersionUID = 1L;

    public PluginPermission(String name) {
        super(name);
    }
}
