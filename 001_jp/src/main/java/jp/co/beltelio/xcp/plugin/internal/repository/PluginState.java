package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * <p>Title: PluginState</p>
 * <p>Description: プラグイン状態</p>
 */
public interface PluginState {
    /**
     * 状態コードを取得します.
     * @return 状態コード
     */
    int getCode();

    /**
     * プラグインをアクティブ化します.
     * @param descriptor プラグイン デスクラプタ
     * @param ignoreRestart 再起動チェックの無視
     * @throws PluginEngineException ple
     */
    void activate(PluginDescriptor descriptor, boolean ignoreRestart) throws PluginEngineException;
    /**
     * プラグインを非アクティブ化します.
     * @param descriptor プラグイン デスクラプタ
     * @throws PluginEngineException ple
     */
    void deactivate(PluginDescriptor descriptor) throws PluginEngineException;
    /**
     * プラグインをアップデートします.
     * @param descriptor プラグイン デスクラプタ
     * @param filePath パス
     * @param ignoreRestart 再起動チェックの無視
     * @throws PluginEngineException ple
     */
    void update(PluginDescriptor descriptor, String filePath, boolean ignoreRestart) throws PluginEngineException;
    /**
     * プラグインをアンインストールします.
     * @param descriptor プラグイン デスクラプタ
     * @throws PluginEngineException ple
     */
    void uninstall(PluginDescriptor descriptor) throws PluginEngineException;
}
