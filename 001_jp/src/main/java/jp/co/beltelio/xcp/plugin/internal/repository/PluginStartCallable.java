package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.concurrent.Callable;
import jp.co.beltelio.xcp.plugin.repository.Plugin;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * <p>Title: PluginStartCallable</p>
 * <p>Description: <B>Plugin Start</B> コールバック.</p>
 */
public class PluginStartCallable implements Callable {

    /** プラグイン オブジェクト. */
    private Plugin plugin = null;

    PluginStartCallable(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * コールバックメソッドです.
     * @return Object
     * @throws Exception 例外
     */
    public Object call() throws Exception {
        // The log line is written only if onStart returns normally; an exception propagates
        // without logging.
        plugin.onStart();
        LoggerUtil.info("Starting:" + plugin.getDescriptor().getId());
        return null;
    }
}
