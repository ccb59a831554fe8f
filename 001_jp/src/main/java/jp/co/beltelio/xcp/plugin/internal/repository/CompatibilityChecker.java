/*
 * Rejects install and update with PLUGIN_UNSUPPORTED when the platform version a plugin requires
 * compares greater than the engine's own platform version; both paths use the same test.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.repository.Version;

/**
 * プラットフォームのバージョンと整合性があるかのチェッカー
 */
public class CompatibilityChecker implements PluginChecker{

	private PluginEngine engine;

	public CompatibilityChecker(PluginEngine engine){
		this.engine = engine;
	}

	public void assertInstallable(File file, PluginInfo info, boolean copy)
			throws PluginEngineException {

		if(!isCompatibleWith(info.getPlatformVersion())){
			throw new PluginEngineException(PluginEngineException.PLUGIN_UNSUPPORTED);
		}
	}

	public void assertUpdatable(File file, PluginInfo info,
			PluginDescriptor target, String jarPath, boolean copy)
			throws PluginEngineException {

		if(!isCompatibleWith(info.getPlatformVersion())){
			throw new PluginEngineException(PluginEngineException.PLUGIN_UNSUPPORTED);
		}
	}

	private boolean isCompatibleWith(Version pluginPlatformVersion){
		// Accepts when the engine's version compares equal to or above the plugin's required
		// version, so a plugin built for exactly the running platform passes.
		return engine.getPlatformVersion().compareTo(pluginPlatformVersion)>=0;
	}
}
