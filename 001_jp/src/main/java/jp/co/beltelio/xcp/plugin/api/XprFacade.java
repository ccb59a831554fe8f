/*
 * Static facade over one shared PluginEngine, a WebUIPluginEngine that launch() creates and that
 * every plugin call below is routed to. Callers must call launch() first. Until then, most
 * operations throw FAILED_INIT, and listPlugin returns an empty array instead. Operations that
 * take a plugin id look the descriptor up first and turn an unknown id into status -100.
 * PluginEngineException is rethrown as XprFacadeException with the engine's status code. The
 * package-private restart, clear and restoreProviders methods tear the engine down and put the JVM
 * security provider list back to the one captured when this class was initialized.
 */
package jp.co.beltelio.xcp.plugin.api;

import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo;
import jp.co.beltelio.xcp.plugin.internal.repository.WebUIPluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * PluginEngineの機能をインターフェイス化したファサードクラス
 */
public final class XprFacade {

	/**
	 * Null means not launched yet, or dropped by clear, restart or softReset; nearly every
	 * operation checks this field first.
	 */
	private static PluginEngine engine = null;
	/**
	 * Snapshot of the installed security providers, taken at class initialization;
	 * restoreProviders re-registers exactly these.
	 */
	private static final Provider[] defaultProvider = Security.getProviders();

	/**
	 * Set by launch() even when engine creation fails. clear() leaves it unchanged, so
	 * isInitialized can be true while engine is null.
	 */
	private static boolean launchExecuted = false;

	/**
	 * Unlike restart, the old engine is dropped without its clear() being called, and the security
	 * providers are not restored before relaunching.
	 */
	public static void softReset() throws XprFacadeException {
		engine = null;
		launchExecuted = false;
		launch();
	}

	/**
	 * XPRプラットフォームを起動します。
	 *
	 * @throws XprFacadeException
	 * 起動に失敗した場合
	 */
	public static void launch() throws XprFacadeException{

		// A repeated launch is a no-op while an engine exists, so at most one engine instance is
		// held at a time.
		if (engine != null)
			return;

		try {
			engine = new WebUIPluginEngine();
		} catch (PluginEngineException pe) {
			pe.printStackTrace();
			// On failure engine stays null, so later operations keep reporting FAILED_INIT until
			// launch succeeds.
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);
		}finally {
			// インスタンス生成に失敗した場合でも起動が試行されたものとする
			launchExecuted = true;

			// Runs in finally, so the INITIALIZED event is sent on that operating system after a
			// failed creation as well as a successful one.
			if (System.getProperty("os.name").startsWith("WindRiver"))
				 new XprEventJniNotifier().fireEvent(XprEvent.INITIALIZED);
		}
	}

	/**
	 * 初期化メッソッドが実行されているかを返します
	 *
	 * @return true 実行されている
	 */
	public static boolean isInitialized(){
		// Reports that a launch was attempted, not that it succeeded.
		return launchExecuted;
	}


	/**
	 * プラグインのアップデートを行います。
	 * <br> <br>
	 * プラグインを更新します。<BR>
	 * 該当IDのプラグインが存在しなかった場合は例外がスローされます。
	 *
	 * @param pluginId プラグインのID
	 * @param path JARファイルのURL
	 * @return 更新されたプラグインの情報
	 * @throws XprFacadeException
	 * 未初期化
	 * 該当IDのプラグインが存在しない
	 */
	public static PluginDescriptor updatePlugin(String pluginId, String path) throws XprFacadeException {
		// Defaults forceCopy to false.
		return updatePlugin(pluginId, path, false);
	}

	public static PluginDescriptor updatePlugin(String pluginId, String path, boolean forceCopy) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		// 更新対称となるIDが空の場合はpath中にプラグインのIDが記述されている
		// プラグインを更新しに来ているとみなし、pathのjarファイルよりIDを取得します。
		if (pluginId == null || pluginId.length() == 0){
			try {
				// A failure here is rethrown with the status code only; the engine's message is
				// dropped.
				pluginId = engine.loadPlugin(path).getId();
			} catch (PluginEngineException e) {
				e.printStackTrace();
				throw new XprFacadeException(e.getStatusCode());
			}
		}

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if (plugin == null)
			throw new XprFacadeException(-100, "pluginId not found: " + pluginId);

		try{
			engine.updatePlugin(plugin, path, forceCopy);

			// Returns the descriptor looked up before the update, the same object that was passed
			// to the engine's updatePlugin.
			return plugin;

		}catch(PluginEngineException e){
			e.printStackTrace();
			throw new XprFacadeException(e.getStatusCode(), e.getMessage());
		}
	}


	/**
	 * プラグインをインストールします<br>
	 * <br>
	 * @param path プラグインアーカイブのパス
	 * @return プラグインの情報
	 * @Throws XprFacadeException
     *             未初期化<br>
     *             未対応コンポーネント<br>
     *             バージョン未対応<br>
     *             二重登録<br>
     *             依存関係が満たされていない<br>
	 */
	public static PluginDescriptor installPlugin(String path) throws XprFacadeException{
		return installPlugin(path,false);
	}

	public static PluginDescriptor installPlugin(String path , boolean forceCopy) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		try{
			PluginDescriptor plugin = engine.installPlugin(path, forceCopy);

			// Logs the descriptor's runtime class name, not the plugin id.
			LoggerUtil.info("InstallPluign:"+plugin.getClass().getName());

			return plugin;

		}catch(PluginEngineException e){
			e.printStackTrace();
			throw new XprFacadeException(e.getStatusCode() , e.getMessage());
		}
	}


	/**
	 * プラグインのアクティベートを行います
	 * <br><br>
	 * 対象プラグインが存在しないか、プラグインの状態がインストール済み、
	 * アクティベート済みでない場合は例外がスローされます
	 * <br><br>
	 *
	 * @param pluginId プラグインのID
	 * @Throws XprFacadeException<br>
     *             未初期化<br>
     *             未登録<br>
     *             未対応状態<br>
     *             アクティベートに失敗した<br>
	 */
	public static void activatePlugin(String pluginId) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if(plugin == null)
			throw new XprFacadeException(-100);

		try{
			engine.activatePlugin(plugin);

		}catch(PluginEngineException e){
			e.printStackTrace();
			throw new XprFacadeException(e.getStatusCode() , e.getMessage());
		}
	}

	/**
	 * プラグインの無効化を行います
	 * <br><br>
	 * 対象プラグインが存在しない場合は例外がスローされます
	 * <br><br>
	 *
	 * @param pluginId プラグインのID
	 * @Throws XprFacadeException<br>
     *             未初期化<br>
     *             未登録<br>
     *             未対応状態<br>
     *             無効化に失敗した<br>
	 */
	public static void deactivatePlugin(String pluginId) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if(plugin == null)
			throw new XprFacadeException(-100);

		try{
			engine.deactivatePlugin(plugin);
		}catch(PluginEngineException e){
			e.printStackTrace();
			throw new XprFacadeException(e.getStatusCode(), e.getMessage());
		}
	}

	public static void uninstallPlugin(String pluginId) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if( plugin == null)
			throw new XprFacadeException(-100);

		try{
			engine.uninstallPlugin(plugin);
		} catch (PluginEngineException e) {
			e.printStackTrace();
			throw new XprFacadeException(e.getStatusCode(), e.getMessage());
		}
	}

	/**
	 * プラグインアーカイブのパスを取得します。
	 *
	 * @param pluginId プラグインID
	 * @return プラグインアーカイブファイルのパス
	 * @throws XprFacadeException
	 * 未初期化の場合
	 */
	public static String getPluginArchivePath(String pluginId) throws XprFacadeException{
		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if(plugin == null)
			throw new XprFacadeException(-100);

		return engine.getPluginArchivePath(plugin);
	}


	/**
	 * プラグインの一覧を取得する<br>
	 * <br>
	 * @return プラグインの情報
	 */
	public static PluginDescriptor[] listPlugin(){

		// Returns an empty array rather than throwing when not launched.
		if(engine == null)
			return new PluginDescriptor[0];

		return (PluginDescriptor[])engine.listPlugins().toArray(new PluginDescriptor[0]);
	}

	/**
	 * 該当IDのプラグインを取得する<br>
	 *
	 * @param id プラグインID
	 * @return プラグインの情報
	 * @throw XprFacadeException プラグインID無効<br>
     *            初期化されていない
	 */
	public static PluginDescriptor getPlugin(String id) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);
		PluginDescriptor plugin = engine.getPlugin(id);

		if(plugin == null)
			throw new XprFacadeException(-100);

		return plugin;
	}

	/**
	 * SPI Provider 一覧を取得する
	 * @param targetService
	 * @return
	 * 	サービスのタイプ一覧
	 */
	public static String[] getServiceTypes(String targetService){
		// Collects the type part of every provider key that starts with targetService plus a dot.
		// For example, with "Cipher", the key "Cipher.AES" yields "AES". The same type listed by
		// two providers appears twice in the result.
		List list = new ArrayList();

		Provider[] providers = Security.getProviders();

		for(int i = 0; i < providers.length; i++){
			Set keyset = providers[i].keySet();
			Iterator itt = keyset.iterator();

			while(itt.hasNext()){
				String service = (String)itt.next();
				if(!service.startsWith(targetService + ".")) continue;
				// Cuts at the first dot in the key. So a target that itself contains a dot, such
				// as "a.b", turns the key "a.b.X" into "b.X".
				String type = service.substring(service.indexOf(".") + 1);

				// A key equal to the prefix itself yields an empty type and is skipped, and so does
				// an attribute key such as "Cipher.AES SupportedModes".
				if(type.length() > 0 && type.indexOf(' ') < 0) list.add(type);
			}
		}

		return (String[])list.toArray(new String[0]);
	}

	static void restart() {
		// Lets the old engine release its state before the reference is dropped.
		if (engine  != null)
			((WebUIPluginEngine) engine).clear();
		// As in clear(), the cleared engine is dropped, so launch() below builds a new one.
		engine = null;

		// Providers are restored before launch() so the new engine starts from the provider list
		// captured at class initialization. A launch failure is only printed and is not passed to
		// the caller.
		restoreProviders();

		try {
			launch();
		} catch (XprFacadeException e) {
			e.printStackTrace();
		}
	}

	static void clear() {
		if (engine != null )
			((WebUIPluginEngine) engine).clear();


		engine = null;
	}

	/**
	 * Removes every current provider, then adds back the snapshot in its original order. Because
	 * addProvider appends, the resulting order matches the snapshot.
	 */
	static void restoreProviders(){
		Provider[] provider = Security.getProviders();
		// 現在のProviderをすべて削除
		for (int i = 0; i < provider.length; i++) {
			Security.removeProvider(provider[i].getName());
		}
		// 初期状態に戻す
		for (int i = 0; i < defaultProvider.length; i++) {
			Security.addProvider(defaultProvider[i]);
		}
	}
	/**
	 * Plugin jarの情報を取得します。
	 *
	 * @param jarFilePath
	 *            Jarファイルパス
	 * @return Plugin情報
	 * @throws XprFacadeException
	 *             情報の取得に失敗したとき
	 */
	public static PluginInfo loadPlugin(String jarFilePath) throws XprFacadeException {

		if (engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);
		try {
			return engine.loadPlugin(jarFilePath);
		} catch (PluginEngineException e) {
			e.printStackTrace();
			// Like the id-less path in updatePlugin, only the status code is kept.
			throw new XprFacadeException(e.getStatusCode());
		}
	}

	public static ClassLoader getPluginClassLoader(String pluginId) throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if(plugin == null){
			// Writes the missing id to standard output before throwing -100.
			System.out.println("[XCP]" + pluginId + " is not installed or activated.");
			throw new XprFacadeException(-100);
		}

		return engine.getPluginClassLoader(plugin);
	}

	public static ClassLoader[] getPluginClassLoaders() throws XprFacadeException{

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		return engine.getPluginClassLoaders();

	}

	public static long getPluginMaxMemoryUsage(String pluginId) throws XprFacadeException {

		if(engine == null)
			throw new XprFacadeException(XprFacadeException.FAILED_INIT);

		PluginDescriptor plugin = engine.getPlugin(pluginId);

		if (plugin == null){
			System.out.println("[XCP]" + pluginId +" is not installed or activated.");
			throw new XprFacadeException(-100);
		}

		return engine.getMaxMemoryUsage(plugin);
	}
}
