/*
 * Allows at most one "Configuration" service across installed providers. The archive's declared
 * provider classes are loaded through a new plugin class loader, and their keys starting with
 * "Configuration." are counted. Zero passes; more than one gives INVALID_PLUGIN_FORMAT; exactly
 * one gives PROVIDER_ALREADY_INSTALLED if the repository already has a Configuration service that
 * passes the filter. Install uses an accept-all filter. Update skips registered providers whose
 * names match one in the new archive.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.security.Provider;
import java.util.Iterator;
import java.util.Set;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * Authentication 用のテンプレートをチェックします
 *
 * @see jp.co.beltelio.xcp.plugin.internal.repository.AccountingPluginChecker
 */
public class AuthPluginChecker implements PluginChecker{

	private ProviderRepository repository;

	public AuthPluginChecker(ProviderRepository repository) {
		this.repository = repository;
	}

	public void assertInstallable(File file, PluginInfo info, boolean copy)
			throws PluginEngineException {

		ClassLoader loader = PluginUtil.createPluginClassLoader(file, false);

		Provider[] newProviders = ProviderRepository.getProviders(info.getProviders(), loader);

		validateJustOneConfigurationProvider(file, newProviders);

	}

	public void assertUpdatable(File file, PluginInfo info,
			PluginDescriptor target, String jarPath, boolean copy)
			throws PluginEngineException {

		ClassLoader loader = PluginUtil.createPluginClassLoader(file, false);

		final Provider[] newProviders = ProviderRepository.getProviders(info.getProviders(), loader);

		validateJustOneConfigurationProvider(file, newProviders, new ProviderRepository.Filter() {
			public boolean isAccept(Provider provider) {
				// 同一のプラグインである場合は、同じプロバイダーがあっても許可する
				for (int i = 0; i < newProviders.length; i++) {
					if (newProviders[i].getName().equals(provider.getName()))
						return false;
				}
				return true;
			}

		});
	}

	/**
	 * 設定系のプロバイダはひとつだけ存在可能
	 * 同一のファイルをアップデートする場合を除く
	 * @param file
	 * @param newProviders
	 * @throws PluginEngineException
	 */
	private void validateJustOneConfigurationProvider(File file, Provider[] newProviders) throws PluginEngineException{
		validateJustOneConfigurationProvider(file, newProviders, new ProviderRepository.Filter() {
			public boolean isAccept(Provider provider) {
				return true;
			}
		});
	}

	private void validateJustOneConfigurationProvider(File file, Provider[] newProviders,ProviderRepository.Filter filter) throws PluginEngineException{
		int configProviderCount = getConfigurationProviderCount(file, newProviders);
		if (configProviderCount == 1) {
			if (repository.existService("Configuration", filter))
				throw new PluginEngineException(PluginEngineException.PROVIDER_ALREADY_INSTALLED);
		} else if (configProviderCount > 1) {
			throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_FORMAT);
		}
	}

	/**
	 * Counts keys, not providers. One provider with "Configuration.A" and "Configuration.B" counts
	 * as 2 and is rejected. Attribute keys such as "Configuration.A Attr" also start with the
	 * prefix and are counted.
	 */
	private int getConfigurationProviderCount(File file, Provider[] newProviders) throws PluginEngineException{
		int configProviderCount = 0;
		for (int i = 0; i < newProviders.length; i++) {
			Set keys = newProviders[i].keySet();

			for (Iterator itt = keys.iterator(); itt.hasNext();) {
				String key = (String)itt.next();
				if (key.startsWith("Configuration."))
					configProviderCount++;
			}
		}
		return configProviderCount;
	}
}
