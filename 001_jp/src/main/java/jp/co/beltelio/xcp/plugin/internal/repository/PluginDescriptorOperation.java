package jp.co.beltelio.xcp.plugin.internal.repository;

/**
 * <p>Title: PluginDescriptorOperation</p>
 * <p>Description: PluginDescriptor の情報を変更するためのインタフェースです. </p>
 */
public interface PluginDescriptorOperation {
    /**
     * 情報を更新します.
     *
     * @param info PluginInfo
     */
    void updateInformation(PluginInfo info);
}
