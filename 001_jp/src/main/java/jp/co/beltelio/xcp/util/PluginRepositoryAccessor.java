package jp.co.beltelio.xcp.util;

/**
 * 自身のPluginRepositoryにアクセスするためのインターフェース。
 */
public interface PluginRepositoryAccessor {
    /**
     * 自身のプラグインリポジトリからClassLoaderを取得する。
     *
     * @param pluginId プラグインID
     */
    ClassLoader getPluginClassLoader(String pluginId);

    /**
     * 自身のプラグインリポジトリからClassLoaderの一覧を取得する。
     */
    ClassLoader[] getPluginClassLoaders();

    /**
     * 自身のプラグインリポジトリのプラグインIDの一覧を取得する。
     */
    String[] getPluginIdList();

    /**
     * プラグインが稼働状態であることを確認する。
     *
     * @param pluginId プラグインID
     * @return true:稼働中 false:停止中
     */
    boolean isPluginActive(String pluginId);
}
