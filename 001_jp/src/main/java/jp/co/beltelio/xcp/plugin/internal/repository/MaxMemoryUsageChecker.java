/*
 * Rejects install or update with OUT_OF_MEMORY when the plugin's declared maximum memory usage
 * exceeds the room left under the engine's plugin heap limit.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public class MaxMemoryUsageChecker implements PluginChecker{

	private PluginEngine engine;

	public MaxMemoryUsageChecker(PluginEngine engine) {
		this.engine = engine;
	}

	public void assertInstallable(File file, PluginInfo info, boolean copy)
			throws PluginEngineException {

		// With limit 100, current use 70 and a need of 40, 30 < 40 is rejected. A need of exactly
		// 30 passes.
		if(engine.getPluginMaxHeapSize() - engine.getCurrentMemoryUsage() < info.getMaxMemoryUsage())
			throw new PluginEngineException(PluginEngineException.OUT_OF_MEMORY);
	}

	public void assertUpdatable(File file, PluginInfo info,
			PluginDescriptor target, String jarPath, boolean copy)
			throws PluginEngineException {

			// 最大プロセスメモリー
			long pluginTotalMemory = engine.getPluginMaxHeapSize();
			// 現在のプロセスで消費しているメモリー容量
			long pluginProcessUseMemory = engine.getCurrentMemoryUsage();
			// 消費しているメモリ容量から、アップデート対象パッケージを引き、実際に消費しているメモリ
			long pluginMemoryUsage = pluginProcessUseMemory - engine.getMaxMemoryUsage(target);

			// The target's own budget is freed first. With limit 100, use 70 and target 20, use
			// becomes 50, so the new package may declare up to 50.
			if(pluginTotalMemory - pluginMemoryUsage < info.getMaxMemoryUsage())
				throw new PluginEngineException(PluginEngineException.OUT_OF_MEMORY);
	}

}
