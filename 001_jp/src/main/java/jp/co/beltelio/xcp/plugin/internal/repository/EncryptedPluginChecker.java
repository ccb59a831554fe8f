/*
 * Checks the archive's class loader type. On install, type "system" without copy is rejected with
 * INVALID_PLUGIN_FORMAT. On update, the type must first equal the one the storage manager records
 * for the existing jarPath, otherwise INVALID_PLUGIN_PROPERTY is thrown. After that, the same
 * "system" without copy rule applies.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public class EncryptedPluginChecker implements PluginChecker{

	private StorageManager manager;

	public EncryptedPluginChecker(StorageManager manager) {
		this.manager = manager;
	}

	public void assertInstallable(File file, PluginInfo info, boolean copy)
			throws PluginEngineException {

		// The constant-first equals also treats a null type as not "system".
		if("system".equals(info.getClassLoaderType()) && !copy)
			throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_FORMAT);
	}

	public void assertUpdatable(File file,  PluginInfo info,
			PluginDescriptor target, String jarPath, boolean copy)
			throws PluginEngineException {
		if(!info.getClassLoaderType().equals(manager.getClassLoaderType(jarPath))){
			// policyが変更されるようなパッケージは無効にする。
				throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_PROPERTY);

		}else if("system".equals(info.getClassLoaderType()) && !copy){
			// インストールパッケージがEncryptなので無効。
				throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_FORMAT);

		}
	}

}
