/*
 * Checks plugin identity before an install or an update. An update must keep the plugin ID of the
 * descriptor it replaces, and an install must use an ID the engine does not already return. A
 * failure is reported as a PluginEngineException with a matching code. The directory, path and
 * flag arguments are not read.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * <p>Title: PluginIdChecker</p>
 * <p>Description: プラグイン ID をチェックします.</p>
 */
public class PluginIdChecker implements PluginChecker {
    /**
     * コンストラクタ.
     *
     * @param engine PluginEngine object
     */
    public PluginIdChecker(PluginEngine engine) {
        super();
        this.engine = engine;
    }

    /** Plugin Engine object. */
    private PluginEngine engine;

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginChecker#assertUpdatable(java.io.File, jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo, jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, java.lang.String, boolean)
     */
    public void assertUpdatable(File workFile, PluginInfo info, PluginDescriptor pd, String filePath,
            boolean ignorePendingFlag) throws PluginEngineException {
        // The comparison is exact and case-sensitive; the message puts the installed ID first,
        // e.g. "[ORIG:NEW] = a.b:a.c".
        if (!info.getId().equals(pd.getId())) {
            throw new PluginEngineException(PluginEngineException.ID_MISMATCH,
                    "Invalid ID : [ORIG:NEW] = " + pd.getId() + ":" + info.getId());
        }
    }

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginChecker#assertInstallable(java.io.File, jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo, boolean)
     */
    public void assertInstallable(File workFile, PluginInfo info, boolean ignorePendingFlag)
            throws PluginEngineException {
        // Any non-null plugin returned for this ID counts as already installed.
        if (engine.getPlugin(info.getId()) != null) {
            throw new PluginEngineException(PluginEngineException.PLUGIN_ALREADY_INSTALLED);
        }
    }
}
