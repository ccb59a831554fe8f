/*
 * Checks, before a plugin is installed or updated, that the USB driver entries declared by its
 * providers still fit within the driver repository's maximum count. Both public entry points first
 * resolve provider arrays: the installed set from the provider repository, the new set through a
 * class loader created over the plugin base and, for updates, the old set through the engine's
 * class loader for the existing descriptor. They then sum the entry counts per provider and
 * compare that sum with the room left. A shortage raises USB_DEVICE_NO_SPACE, and any driver-info
 * repository failure is reported as INVALID_PLUGIN_PROPERTY.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.security.Provider;

import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoException;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

public class USBDeviceChecker implements PluginChecker {
	/**プラグインエンジン*/
	private PluginEngine engine;
	/**USBドライバリポジトリ*/
	private USBDriverInfoRepository driverInfoRepository;
	/**USBプロバイダリポジトリ*/
	private ProviderRepository providerRepository;

	public USBDeviceChecker(PluginEngine engine,
			USBDriverInfoRepository driverInfoRepository,
			ProviderRepository providerRepository) {
		this.engine = engine;
		this.driverInfoRepository = driverInfoRepository;
		this.providerRepository = providerRepository;
	}

	/**USBプロバイダ毎にドライバ定義を読み取り、行数を確認する
	 *
	 * @param providers USBプロバイダ
	 * @return USBドライバ情報の総数
	 * @throws USBDriverInfoException USBドライバ情報リポジトリエラー
	 */
	private int getDriverCount(Provider[] providers)
			throws USBDriverInfoException {
		// Adds up the length of the array each provider loads. An empty provider array gives 0,
		// and one failing load aborts the whole sum with USBDriverInfoException.
		int totalRows = 0;
		for (int i = 0; i < providers.length; i++) {
			totalRows += driverInfoRepository.load(providers[i]).length;
		}
		return totalRows;
	}

	/**インストール対象の要求行数が、最大行数からインストール済みの行数を除いた残りに収まるかチェックする
	 *
	 * @param newProviders インストール対象のUSBプロバイダ
	 * @param currentProviders インストール済みプラグインのUSBプロバイダ
	 * @return true: インストール可能, false: インストール不可
	 * @throws USBDriverInfoException USBドライバ情報リポジトリエラー
	 */
	private boolean isInstallable(Provider[] newProviders,
			Provider[] currentProviders) throws USBDriverInfoException {
		// Room left is the maximum minus the entries installed providers already use. With max 10
		// and 7 installed, a new set needing 3 passes (3 >= 3), while one needing 4 fails.
		int rowsToTest = driverInfoRepository.getMaxDriverCount()
				- getDriverCount(currentProviders);
		int rowsToInstall = getDriverCount(newProviders);

		return rowsToTest >= rowsToInstall;
	}

	/**
	 * インストール済みプラグインから要求行数を読み込み、現在の行数を除外して、アップデートできるかどうかチェックする
	 *
	 * @param oldProviders インストール済みプラグインのUSBプロバイダ
	 * @param newProviders アップデート対象のUSBプロバイダ
	 * @param currentProviders 全USBプロバイダ
	 * @return true: アップデート可能, false: アップデート不可
	 * @throws USBDriverInfoException USBドライバ情報リポジトリエラー
	 */
	private boolean isUpdatable(Provider[] oldProviders,
			Provider[] newProviders, Provider[] currentProviders)
			throws USBDriverInfoException {
		// The plugin being replaced gives back its own entries, because they are already counted
		// in currentProviders. With max 10, current 8 and old 3, room is 5, so a new version
		// needing 4 passes even though a fresh install of it would not.
		int rowsToTest = driverInfoRepository.getMaxDriverCount()
				- getDriverCount(currentProviders)
				+ getDriverCount(oldProviders);
		int rowsToInstall = getDriverCount(newProviders);

		return rowsToTest >= rowsToInstall;
	}

	public void assertInstallable(File pluginBase, PluginInfo info,
			boolean shared) throws PluginEngineException {
		Provider[] currentProviders = providerRepository.list();
		Provider[] newProviders = ProviderRepository.getProviders(info
				.getProviders(), PluginUtil.createPluginClassLoader(pluginBase,
				shared));

		try {
			if (!isInstallable(newProviders, currentProviders)) {
				throw new PluginEngineException(PluginEngineException.USB_DEVICE_NO_SPACE);
			}
		} catch (USBDriverInfoException e) {
			// The repository exception's cause is dropped; callers see only the property error
			// code.
			throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_PROPERTY);
		}
	}

	public void assertUpdatable(File pluginBase, PluginInfo info,
			PluginDescriptor descriptor, String id, boolean shared)
			throws PluginEngineException {
		Provider[] currentProviders = providerRepository.list();
		Provider[] oldProviders = ProviderRepository.getProviders(descriptor
				.getProviders(), engine.getPluginClassLoader(descriptor));
		Provider[] newProviders = ProviderRepository.getProviders(info
				.getProviders(), PluginUtil.createPluginClassLoader(pluginBase,
				shared));

		try {
			if (!isUpdatable(oldProviders, newProviders, currentProviders)) {
				throw new PluginEngineException(PluginEngineException.USB_DEVICE_NO_SPACE);
			}
		} catch (USBDriverInfoException e) {
			throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_PROPERTY);
		}
	}
}
