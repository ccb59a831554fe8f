package jp.co.beltelio.xcp.plugin.repository;

/**
 * WebUI Plugin descriptor.
 * 
 */
public interface WebUIPluginDescriptor extends PluginDescriptor {

    /**
     * get WebApp name
     * @return WebApp name
     */
    public String getWebAppName();
    /**
     * get WebApp path of adminWebUI 
     * @return WebApp path of adminWebUI
     */
    public String getWebAppPathForAdmin();
    /**
     * get WebApp path of CE 
     * @return WebApp path of CE
     */
    public String getWebAppPathForCe();
    /**
     * get WebApp path of CO
     * @return WebApp path of CO
     */
    public String getWebAppPathForCo();
}
