/*
 * Install and update check that allows at most one accounting provider across all plugins.
 * Provider class names are read from the numbered keys ACCOUNTING_PROVIDER_CLASSNAME.0, .1 and so
 * on in each archive's META-INF/plugin.properties. A new archive that declares more than one is
 * rejected. If it declares exactly one, any other installed plugin declaring one causes
 * PROVIDER_ALREADY_INSTALLED. Archives that declare none always pass.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.jar.JarFile;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;

/**
 * アカウンティング用のテンプレートをチェックします
 *
 * @see jp.co.beltelio.xcp.plugin.internal.repository.AuthPluginChecker
 */
public class AccountingPluginChecker implements PluginChecker{

	private PluginEngine engine;

	private final static String ACCOUNTING_PROVIDER_CLASSNAME = "jp.co.beltelio.xcp.accounting.spi.AccountingProvider";

	public AccountingPluginChecker(PluginEngine engine){
		this.engine = engine;
	}

	/**
	 * プラグインが持つPropertiesファイルからAccountingProvider 定義部名を取得する
	 * 特定名称を保持するpluginであるかを確認する
	 * @param plugin
	 * @return
	 */
	private String[] getAccountingProviderNames(File plugin){

		// An IOException while opening or reading the jar is printed and not rethrown, so an
		// unreadable archive counts as declaring the names gathered so far, often none.
		List providerNames = new ArrayList();

		List serviceList = null;

		JarFile jar = null;
		try{
			jar = new JarFile(plugin);

			Properties prop = PropertyUtil.loadProperties(jar, "META-INF/plugin.properties");

			// Stops at the first missing index. With keys .0 and .2 but no .1, only .0 is read. An
			// empty value does not stop the loop: .0="" and .1="X" yields just "X".
			for(int count = 0;  ; count++){
				String name = prop.getProperty(ACCOUNTING_PROVIDER_CLASSNAME + "." + count);
				if(name == null) break;

				if(name != null && name.length() != 0 )
					providerNames.add(name);
			}
		}catch(IOException e){
			e.printStackTrace();
		}finally{
			if(jar != null){
				try{
					// Closed in finally so the archive file is released on both paths.
					jar.close();
				}catch(IOException e){
					e.printStackTrace();
				}
			}
		}

		return (String[])providerNames.toArray(new String[0]);
	}

	/**
	 * プロパティファイルで定義された内容から
	 * インストール済みの providerクラスを取得する
	 * @param filter
	 * @return
	 */
	private String[] getInstalledAccountingProviderNames(Filter filter){

		List names = new ArrayList();

		// Each installed plugin that the filter accepts has its archive reopened from
		// getPluginArchivePath and scanned with the same numbered-key rule.
		List plugins = engine.listPlugins();

		for(Iterator itt = plugins.iterator(); itt.hasNext();){
		    PluginDescriptor next = (PluginDescriptor)itt.next();

		    if(!filter.isAccept(next)) continue;

		    String jarPath = engine.getPluginArchivePath(next);

		    String[] acPluginNames = getAccountingProviderNames(new File(jarPath));

		    for(int i = 0; i < acPluginNames.length ;i++)
		    	names.add(acPluginNames[i]);
		}

		return (String[])names.toArray(new String[0]);
	}



	/**
	 * Chooses which installed plugins are counted as already holding an accounting provider.
	 */
	private interface Filter{
		boolean isAccept(PluginDescriptor descriptor);
	}

	public void assertInstallable(File file, PluginInfo pluginInfo,
			boolean forceCopy) throws PluginEngineException {


		// プラグイン情報(プロパティ)からアカウンティング用Providerを取得
		String[] names = getAccountingProviderNames(file);

		if( names.length > 0 ){ // 一つ以上アカウンティングサービス提供

			if(names.length > 1) // 最大一つしか許可しない
				throw new PluginEngineException(PluginEngineException.PROVIDER_ALREADY_INSTALLED, "multiple AccountingProvider is found");

			// On install every installed plugin is counted, so any provider already present blocks
			// a second one.
			String[] installed  = getInstalledAccountingProviderNames(new Filter(){
				public boolean isAccept(PluginDescriptor descriptor){
					return true;
				}
			});

			if(installed.length > 0 )
				throw new PluginEngineException(PluginEngineException.PROVIDER_ALREADY_INSTALLED,
						"AccountingProvider is already installed :" + installed[0]);
		}

	}

	public void assertUpdatable(File file, PluginInfo pluginInfo,
			PluginDescriptor target, String jarPath, boolean forceCopy)
			throws PluginEngineException {

		final PluginDescriptor fDesc = target;

		String[] names = getAccountingProviderNames(file);

		if(names.length > 0 ){ // インストールパッケージがアカウンティングサービスを一つ以上提供

			if(names.length > 1){ // 最大一つしか許可しない
				throw new PluginEngineException(PluginEngineException.PROVIDER_ALREADY_INSTALLED,"multiple AccountingProvider is found");
			}

			// アカウンティングパッケージは一つしかインストールは出来ない
			String[] installed  = getInstalledAccountingProviderNames(new Filter(){
				public boolean isAccept(PluginDescriptor descriptor){
					// Excludes the plugin being updated by id, so an update that keeps the same
					// provider is not rejected as a duplicate of itself.
					return !descriptor.getId().equals(fDesc.getId());
				}
			});

			if(installed.length > 0 )
				throw new PluginEngineException(PluginEngineException.PROVIDER_ALREADY_INSTALLED,
						"AccountingProvider is already installed :" + installed[0]);
		}

	}

}
