package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * Checks storage before installation.
 *
 */
public class StorageChecker implements PluginChecker {
	private static final String DEFAULT_MAXPLUGINS = "10";
	private int maxPlugins;
	
	private PluginEngine engine;
	private StorageManager manager;
	
	/**
	 * @param engine plugin engine whose installed plugins are counted
	 * @param storageManager storage manager used for space checks
	 */
	public StorageChecker(PluginEngine engine, StorageManager storageManager) {
		this.engine = engine;
		this.manager = storageManager;
		// The property is read once, at construction. A non-numeric value throws
		// NumberFormatException from this constructor.
		this.maxPlugins = Integer.parseInt(System.getProperty("jp.co.beltelio.jcp.pluginengine.maxplugin", DEFAULT_MAXPLUGINS));
	}

	/**
	 * Check plugin count and available space for installation.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginChecker#assertInstallable(java.io.File, jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo, boolean)
	 */
	public void assertInstallable(File targetFile, PluginInfo info, boolean decompressed) throws PluginEngineException {
		// The 11th plugin is refused when the limit is 10 and 10 are installed.
		if (engine.listPlugins().size() >= maxPlugins) {
			throw new PluginEngineException(PluginEngineException.NO_SPACE);
		}
		manager.checkRemain(targetFile);
	}

	/**
	 * Check available space for update.
	 * @see jp.co.beltelio.xcp.plugin.internal.repository.PluginChecker#assertUpdatable(java.io.File, jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo, jp.co.beltelio.xcp.plugin.repository.PluginDescriptor, java.lang.String, boolean)
	 */
	public void assertUpdatable(File targetFile, PluginInfo info, PluginDescriptor oldDesc, String classLoaderType, boolean decompressed) throws PluginEngineException {
		// An update does not change the plugin count, so only space is checked. The full new file
		// size is checked because updatePlugin counts the new jar before removing the old one.
		manager.checkRemain(targetFile);
	}
}
