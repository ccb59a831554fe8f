/*
 * Derives a WebUI plugin's web application name and per-role URL paths from its plugin.properties
 * and plugin id, once, at construction.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.util.Properties;

public class WebUIPluginInfo {
    private String webAppName;
    private String adminPath;
    private String coPath;
    private String cePath;

    private static final String WEBAPP_KEY_CUSTOMER_ENGINEER = "Webapp-Ce";
    private static final String WEBAPP_KEY_CASUAL_OPERATOR = "Webapp-Co";
    private static final String WEBAPP_KEY_ADMINISTRATOR = "Webapp-Admin";
    private static final String WEBAPP_KEY_NAME = "Webapp-Name";

    public WebUIPluginInfo(final Properties properties, String id)
    {
        // Without a Webapp-Name entry, the plugin id is used as the name.
        webAppName = properties.getProperty(WEBAPP_KEY_NAME, id);
        // Dots become underscores, so the id a.b.c gives the base /a_b_c.
        final String basePath = "/" + id.replace('.', '_');

        // Only the exact lowercase value true enables a role; any other value or a missing key
        // yields an empty path rather than null. For example, Webapp-Admin=true gives
        // /a_b_c/admin/.
        adminPath = "true".equals(properties.getProperty(WEBAPP_KEY_ADMINISTRATOR, "false")) ?
            basePath + "/admin/" :
            "";
        coPath = "true".equals(properties.getProperty(WEBAPP_KEY_CASUAL_OPERATOR, "false")) ?
            basePath + "/co/" :
            "";
        cePath = "true".equals(properties.getProperty(WEBAPP_KEY_CUSTOMER_ENGINEER, "false")) ?
            basePath + "/ce/" :
            "";
    }

    public String getWebAppName()
    {
        return webAppName;
    }

    public String getWebAppPathForAdmin()
    {
        return adminPath;
    }

    public String getWebAppPathForCo()
    {
        return coPath;
    }

    public String getWebAppPathForCe()
    {
        return cePath;
    }
}
