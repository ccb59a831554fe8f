package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.util.Collections;
import java.util.List;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.Version;

/**
 * <p>Title: PluginDescriptorImpl</p>
 * <p>Description: PluginEngine が管理している Plugin のデスクリプタです.</p>
 * <p>内部情報として、PluginEngineに対する参照を持っています.</p>
 */
public class PluginDescriptorImpl implements PluginDescriptor, PluginDescriptorOperation {
    /** シーケンス ID. */
    private String sequenceId;
    /** PluginEngine. */
    private PluginEngine engine;
    /** プラグイン情報. */
    private PluginInfo info;

    /**
     * コンストラクタ.
     *
     * @param sequenceId long
     * @param engine PluginEngine
     * @param info PluginInfo
     */
    public PluginDescriptorImpl(long sequenceId, PluginEngine engine, PluginInfo info) {
        // Kept as its decimal string; for example, 42 becomes "42".
        this.sequenceId = Long.toString(sequenceId);
        this.engine = engine;
        this.info = info;
    }

    /**
     * シーケンス ID を取得します.
     *
     * @return シーケンス ID
     */
    String getSequenceId() {
        return sequenceId;
    }

    /**
     * プラグイン ID を取得します.
     *
     * @return プラグイン ID
     */
    public String getId() {
        return info.getId();
    }

    /**
     * 最後のエラーを取得します.
     *
     * @return エラーオブジェクト
     */
    public Throwable getLastError() {
        // These engine lookups assume a PluginEngineImpl; any other PluginEngine causes a
        // ClassCastException.
        return ((PluginEngineImpl) engine).getPluginLastError(this);
    }

    /**
     * メインクラス名を取得します.
     *
     * @return メインクラス名
     */
    public String getMainClassName() {
        return info.getMainClassName();
    }

    /**
     * プラグイン名を取得します.
     *
     * @return プラグイン名
     */
    public String getName() {
        return info.getName();
    }

    /**
     * Platform Version を取得します.
     *
     * @return Platform Version
     */
    public Version getPlatformVersion() {
        return info.getPlatformVersion();
    }

    /**
     * プロバイダリストを取得します.
     * 文字列の集合です. 別の集合に移し替えて扱てください.
     * @return プロバイダリスト
     */
    public List getProviders() {
        return Collections.unmodifiableList(info.getProviders());
    }

    /**
     * 状態を取得します.
     *
     * @return 状態
     */
    public int getState() {
        return ((PluginEngineImpl) engine).getPluginStatus(this);
    }

    /**
     * プラグインバージョンを取得します.
     *
     * @return プラグインバージョン
     */
    public Version getVersion() {
        return info.getVersion();
    }

    /**
     * 再起動を要求するかどうかを取得します
     * .
     * @return True : 再起動が必要, False : 再起動が不要
     */
    public boolean needRestart() {
        return info.isNeedRestart();
    }

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginDescriptorOperation#updateInformation(jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo)
     */
    public void updateInformation(PluginInfo info) {
        // Equality and hash use the ID from info, so a new info with a different ID changes both
        // while this object may sit in a map.
        this.info = info;
    }

    /**
     * ワークディレクトリを取得します.
     *
     * @param path パス名
     * @return File オブジェクト
     */
    public File getWorkFile(String path) {
        // Rejects any path containing "..", even inside a name such as "a..b". Absolute paths are
        // also rejected, so the result stays under the plugin work directory.
        if (path.indexOf("..") != -1) {
            throw new SecurityException("forbidden(\"..\"");
        }
        if (new File(path).isAbsolute()) {
            throw new SecurityException("forbidden(abs)" + path);
        }

        PluginEngineImpl plugin = (PluginEngineImpl) engine;
        File pluginWorkFile = plugin.getPluginWorkFile(this);

        return new File(pluginWorkFile, path);
    }

    /**
     * プラグインが無効かどうかを取得します.
     *
     * @return True : 無効, False : 有効
     */
    public boolean isDisabled() {
        // Disabled is simply the inverse of the engine's auto-start flag.
        return !((PluginEngineImpl) engine).getAutoStart(this);
    }

    /**
     * 文字列表現を取得します.
     *
     * @return String
     */
    public String toString() {
        StringBuilder res = new StringBuilder();

        res.append(info.getId());
        res.append(":" + info.getVersion());
        // getState queries the engine, so toString does too.
        res.append(":" + getState());

        return res.toString();
    }

    /**
     * 比較を行います.
     *
     * @param target もう一つのオブジェクト
     * @return True : 同一, False : その他
     */
    public boolean equals(Object target) {
        // Equality is by plugin ID alone against any PluginDescriptor, so two versions of one
        // plugin compare equal; hashCode follows the same ID.
        if (target instanceof PluginDescriptor) {
            return ((PluginDescriptor) target).getId().equals(getId());
        } else {
            return false;
        }
    }

    /**
     * hashCode を取得します.
     *
     * @return hashCode
     */
    public int hashCode() {
        return getId().hashCode();
    }

}
