/*
 * Implements the plugin repository lookups by passing each call to the static XprFacade API. The
 * class-loader and state queries catch XprFacadeException, print the stack trace and return a
 * neutral value: null, an empty array or false. Callers therefore see a missing plugin rather than
 * an exception. The ID list has no such handler, so any exception from listPlugin reaches the
 * caller.
 */
package jp.co.beltelio.xcp.util;

import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.plugin.api.XprFacadeException;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;

/**
 * XCP環境におけるPluginRepositoryAccessorの実装。
 */
public class XcpPluginRepositoryAccessor implements PluginRepositoryAccessor {
    public XcpPluginRepositoryAccessor() {
    }

    /**
     * 指定したプラグインIDのクラスローダを取得します。
     *
     * @param pluginId プラグインID
     */
    public ClassLoader getPluginClassLoader(String pluginId) {
        try {
            return XprFacade.getPluginClassLoader(pluginId);
        } catch (XprFacadeException e) {
            // FIXME 未実装
            e.printStackTrace();
            return null;
        }
    }

    /**
     * プラグインのクラスローダを取得します。<br>
     *
     * @return クラスローダ
     */
    public ClassLoader[] getPluginClassLoaders() {
        try {
            return XprFacade.getPluginClassLoaders();
        } catch (XprFacadeException e) {
            // FIXME 未実装
            e.printStackTrace();
            return new ClassLoader[0];
        }
    }

    /**
     * 全てのプラグイン ID の配列を取得します。
     *
     * @return プラグイン ID の配列
     */
    public String[] getPluginIdList() {
        // Builds a parallel array with one ID per descriptor, in the order listPlugin returns
        // them, so an empty repository yields an empty array.
        final PluginDescriptor[] pluginDescriptors = XprFacade.listPlugin();
        final String[] pluginIds = new String[pluginDescriptors.length];
        for (int i=0; i<pluginDescriptors.length; i++) {
            pluginIds[i] = pluginDescriptors[i].getId();
        }
        return pluginIds;
    }

    /**
     * プラグインの稼働状態を判定します。
     *
     * @param pluginId プラグインID
     * @return true:稼働中の場合
     */
    public boolean isPluginActive(String pluginId) {
        try {
            final PluginDescriptor pluginDescriptor = XprFacade.getPlugin(pluginId);
            // A plugin the facade does not know about is reported as inactive instead of failing
            // on getState.
            if (pluginDescriptor == null) {
                return false;
            }
            // 状態値 8 が稼働中
            return pluginDescriptor.getState() == 8;
        } catch (XprFacadeException e) {
            // FIXME 未実装
            e.printStackTrace();
            return false;
        }
    }
}
