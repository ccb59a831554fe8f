/*
 * Layers WebUI plugin handling over an inner PluginEngineImpl, which receives plain-jar archives
 * and most other calls directly. An archive counts as WebUI when it cannot be opened as a jar
 * carrying META-INF/plugin.properties; it must then be a zip holding exactly one .jar entry, one
 * root plugin.war and at most five short config files. Install and update validate that layout,
 * extract the inner jar to a temporary file under the repository directory, and let the inner
 * engine check it. They then store the war and config files through WebUIStorageManager, run the
 * inner operation, and wrap the resulting descriptor with WebUI info read from the jar. The map of
 * wrappers is rebuilt at construction from the storage manager's WebUI flags.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineEventListener;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.repository.Version;
import jp.co.beltelio.xcp.plugin.util.IOUtil;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * Description: Webユーザインターフェースアプリケーションを実行するプラグインエンジン
 */
public class WebUIPluginEngine implements PluginEngine
{

	/** 内部のプラグインエンジン */
	private PluginEngineImpl innerEngine;
	
	/**
	 * WebUIプラグインのストレージ管理
	 */
	private WebUIStorageManager storageManager;
	
	/** インストール済みのWebUIプラグイン */
	private Map installedWebUIPlugins = new HashMap(); //key PluginId value PluginDescriptor

	/** default repository directory */
	private static final String DEFAULT_REPOSITORY_DIR = "repository";

	/** repository directory */
	private static String reposPath;

	/**
	 * Only an entry with exactly this name at the archive root is taken as the web application; a
	 * war under any other name or folder is handled as a config file.
	 */
	private static final String PLUGIN_WAR = "plugin.war";

	/** 一時ファイルの拡張子 */
	private static final String TEMPFILE_SUFFIX = ".tmp";

	/** 一時ファイルのプレフィックス */
	private static final String TEMPFILE_PREFIX = "XCP_TMP";

	/** default max webUIPlugins */
	private static final int DEFAULT_MAX_WEBUIPLUGINS = 5;

	/** max webUIPlugins */
	private int maxWebUIPlugins = DEFAULT_MAX_WEBUIPLUGINS;

	/** storage store */
	private Storage storage;


	/** plugin.jar suffix */
	private static final String JAR_SUFFIX = ".jar";

	/** max config files */
	private static final int MAX_CONFIG_FILES = 5;
	/** valid config filename pattern*/
	private static final Pattern VALID_FILENAME_PATTERN = Pattern.compile("[\\p{ASCII}&&[^\\/:\\|<>;,\\*\\?\\\\]]*");
	/** max config filename length */
	private static final int MAX_CONFIG_FILENAME = 32;

	/**
	 * コンストラクタ
	 * @throws PluginEngineException
	 */
	public WebUIPluginEngine() throws PluginEngineException
	{
		// Uses a fresh Storage so that both constructors go through the same initialisation and
		// restore sequence.
		this(new Storage());
	}
	
	Map getWebUIs()
	{
		return storageManager.getWebUIs();
	}
	
	Map getSizes()
	{
		return storageManager.getSizes();
	}
	
	/**
	 * コンストラクタ
	 * プラグインエンジンの初期化を行う
	 * @param store 外部から指定されたStorage
	 * @throws PluginEngineException 初期化に失敗した
	 */
	public WebUIPluginEngine(Storage store) throws PluginEngineException
	{
		// This directory is also where install, update and loadPlugin create their temporary jar
		// files.
		reposPath = System.getProperty("jp.co.beltelio.jcp.pluginengine.storagedir", DEFAULT_REPOSITORY_DIR);
		innerEngine = new PluginEngineImpl(store);
		try
		{
			// The inner engine must already exist at this point, because restoring WebUI plugins
			// asks it for each plugin's descriptor and archive path.
			storageManager = new WebUIStorageManager(reposPath, store); 
			restoreWebUIPlugins();
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
			// Storage-manager I/O failures abort construction as a PluginEngineException that
			// carries only the message.
			throw new PluginEngineException(ioe.getMessage());
		}
		this.storage = store;
	}

	/**
	 * 
	 * WebUIPluginをstorageManagerから復元する
	 */
	private void restoreWebUIPlugins()
	{
		Set lists = storageManager.getWebUIPluginList();
		for (Iterator i = lists.iterator(); i.hasNext();) {
			Map.Entry entry = (Map.Entry) i.next();
			/* webUIPlugin*/
			if(jp.co.beltelio.xcp.java.lang.Boolean.parseBoolean((String)entry.getValue())) {
				String seqId = (String)entry.getKey();
				PluginDescriptor plugin = innerEngine.getPluginBySeqId(seqId);
				String path = innerEngine.getPluginArchivePath(plugin);
				JarFile jar = null;
		        try 
		        {
			        jar = new JarFile(path);
			        // The WebUI info is read again from META-INF/plugin.properties inside the
			        // installed archive on every start.
			        WebUIPluginInfo info = loadWebUIPluginInfo(jar,plugin);
			        WebUIPluginDescriptorImpl descriptor = new WebUIPluginDescriptorImpl(plugin, info);
			        installedWebUIPlugins.put(plugin.getId(), descriptor);
		        }
		        catch (IOException ioe) 
		        {
		            ioe.printStackTrace();
		            // A plugin whose archive cannot be read is logged and left out of the map, so
		            // construction continues with the others; that plugin is then listed only as a
		            // plain descriptor.
		            LoggerUtil.severe("failed to restore plugin :" + plugin.getId());
		        }
		        finally
		        {
		        	if (jar != null) {
		        		try {
							jar.close();
						} catch (IOException ioe) {
							ioe.printStackTrace();
						}
		        	}
		        }
			}//webUIPlugin
		}//for
	}

	/**
	 * プラグインをアクティベートする。
	 * @param descriptor 対象となるプラグイン
	 * @throws PluginEngineException
	 */
	public void activatePlugin(PluginDescriptor descriptor)
					throws PluginEngineException
	{
		innerEngine.activatePlugin(descriptor);
	}

	/**
	 * イベントリスナーを追加する
	 * @param listener 追加対象となるイベントリスナー
	 */
	public void addEventListener(PluginEngineEventListener listener)
	{
		innerEngine.addEventListener(listener);
	}

	/**
	 * プラグインをディアクティベートする
	 * @param descriptor ディアクティベート対象となるプラグイン
	 * @throws PluginEngineException
	 */
	public void deactivatePlugin(PluginDescriptor descriptor)
					throws PluginEngineException
	{
		innerEngine.deactivatePlugin(descriptor);
	}


	/**
	 * 指定された PluginID を持つプラグインを取得する
	 * 取得できない場合は null を返す
	 * @param id 取得対象のプラグインID
	 * @return プラグイン定義、存在しない場合はnull
	 */
	public PluginDescriptor getPlugin(String id)
	{
		// A WebUI wrapper takes precedence; otherwise the inner engine's lookup is returned, which
		// may be null.
		PluginDescriptor webUIPluginDescriptor = (PluginDescriptor) installedWebUIPlugins.get(id);
		if (webUIPluginDescriptor == null)
			return innerEngine.getPlugin(id);
		return webUIPluginDescriptor;
	}


	/**
	 * 指定されたプラグインアーカイブファイルで表されるプラグインをインストールする。
	 * 整合性で問題が発生した場合は、例外が発行される。
	 * @param pluginUrl アーカイブファイルのURL
	 * @throws PluginEngineException
	 */
	public PluginDescriptor installPlugin(String pluginUrl)
					throws PluginEngineException
	{
		return installPlugin(pluginUrl, false);
	}

	/**
	 * string が空文字列であるか判定する。
	 * 
	 * @param string 判定対象文字列
	 * @return true: string が空文字列の場合、false: string が空文字列ではない場合。
	 */
	private static boolean isEmpty(String string)
	{
		return (string == null) || string.length() == 0;
	}

	/**
	 * WebUIプラグインのzipファイル構成を調べる
	 * @param zipFile zipファイル
	 * @return zipファイル内に存在するファイル
	 * @throws PluginEngineException zipファイルがWebUIプラグインとは見なせない
	 */
	private WebUIPluginZipFileInfo loadZipInfo(final File zipFile)
		throws PluginEngineException
	{
		ZipFile zf = null;
		final WebUIPluginZipFileInfo info = new WebUIPluginZipFileInfo();
		try
		{
			// Scans every entry once and classifies it by name. A name ending in .jar is the
			// plugin jar, the exact name plugin.war is the web application, and anything else is a
			// config file subject to count, character and length limits.
			zf = new ZipFile(zipFile);

			boolean foundWar = false;
			boolean foundJar = false;

			final Enumeration entries = zf.entries();
			while (entries.hasMoreElements())
			{
				ZipEntry entry = (ZipEntry) entries.nextElement();
				final String filename = entry.getName();
				final long size = entry.getSize();

				// This runs before directories are skipped, so any entry whose size the zip does
				// not record rejects the archive, directory or not; the sizes are needed for the
				// space check.
				if (size == -1)
				{
					throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "couldn't get file size");
				}

				if (entry.isDirectory() || isEmpty(filename))
				{
					continue;
				}

				// The suffix test matches a jar at any depth, for example lib/core.jar, and a
				// second jar of any name is rejected.
				if(filename.endsWith(JAR_SUFFIX))
				{
					if (foundJar) {
						throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "found many jar files");
					} else {
						info.setJarFileName(filename);
						foundJar = true;
					}
				} else if (PLUGIN_WAR.equals(filename))
				{
					if (foundWar) {
						throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "found many war files");
					} else {
						info.setWarFileName(filename, size);
						foundWar = true;
					}
				} else {
					//ConfigFile
					if (info.getConfigFileCount() + 1 > MAX_CONFIG_FILES) //file is "+1"
					{
						throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "too many config files");
					}
					// The pattern admits ASCII characters except / : | < > ; , * ? and backslash,
					// so config files cannot sit in subfolders. For example, conf/app.xml fails
					// here while app.xml passes.
					if (!VALID_FILENAME_PATTERN.matcher(filename).matches())
					{
						throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "illegal file name: " + filename);
					}

					// The limit is 32 characters including any extension, so a 33-character name
					// is rejected.
					if(filename.length() > MAX_CONFIG_FILENAME)
					{
						throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "filename is too long");
					}
					info.addConfigFile(filename, size);
				}
			}

			// Both parts are mandatory: config files alone, or a jar without plugin.war, are not a
			// WebUI plugin.
			if ( !(foundJar && foundWar) )
			{
				throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "jar or war");
			}
			// Only the war and config sizes count toward free space; the jar is not part of the
			// total.
			if (!storage.isSpaceAvailable(info.getTotalSize()))
			{
				throw new PluginEngineException(PluginEngineException.HDD_FULL, "HDD Full");
			}
		}
		catch (IOException e)
		{
			// Unreadable or malformed zips are reported as a format error rather than an I/O
			// error.
			throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, e.getMessage());
		}
		finally
		{
			try
			{
				if(zf != null)
				{
					zf.close();
				}
			}
			catch (IOException ioe)
			{
				// A close failure is only logged, so it cannot replace the result or an exception
				// already being thrown.
				LoggerUtil.severe("unable to close zip file " + zipFile.getName());
			}
		}

		return info;
	}

	/**
	 * 上限数をチェック
	 * @throws PluginEngineException 上限数に達していた
	 */
	private void validateMaxWebUIPlugins() throws PluginEngineException
	{
		// Counts only wrappers in the map, that is, WebUI plugins restored or installed by this
		// engine; plain plugins never use up this limit. With the default of 5, a sixth WebUI
		// install is refused even when disk space remains.
		if (installedWebUIPlugins.size() >= maxWebUIPlugins)
		{
			throw new PluginEngineException(PluginEngineException.NO_SPACE);
		}
	}

	public synchronized PluginDescriptor installPlugin(String pluginUrl, boolean direction)
					throws PluginEngineException
	{
		// The archive type decides the path; a plain archive goes straight to the inner engine
		// without the WebUI count limit.
		if (isWebUIPlugin(pluginUrl)) {
			//WebPlugin->WebPluginインストール
			validateMaxWebUIPlugins();

			// The URL is used directly as a local file path for reading the zip.
			final File pluginFile = new File(pluginUrl);

			/* loadZipInfo may raise an exception.*/
			final WebUIPluginZipFileInfo zipFileInfo = loadZipInfo(pluginFile);

			/* jarファイルを展開して, 一時的に保存 */
			File jarFile = null;
			JarFile jar = null;
			try
			{
				/* jarファイルを保存する */
				jarFile = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX, new File(reposPath));
				/* ガーベージチェッカーにマーク */
				storageManager.getGarbageChecker().setMark(jarFile);
				// The temp file is marked before extraction and unmarked in finally, so the mark
				// covers the whole time the file may exist.
				storageManager.unzip(
								pluginFile,
								jarFile,
								zipFileInfo.getJarFileName());


				/* jarファイルが既存のプラグインと整合しているかチェックされ、OK だった場合、インストール続行 */
				innerEngine.checkInstallable(jarFile, direction);

				/* check(update処理含む)が通ったことが確認されたので,warファイルやconfigファイルをストレージに保存 */
				storageManager.storePlugin(pluginFile, Long.toString(innerEngine.getSequenceNumber()), zipFileInfo);

				/* 内部エンジンでインストールを行う */
				PluginDescriptor plainDescriptor = innerEngine.installPlugin(jarFile.getPath(), direction);

				// The descriptor comes from the inner engine, but the WebUI paths are read from
				// the extracted temp jar, which must still exist here; it is deleted in finally.
				jar = new JarFile(jarFile);
				WebUIPluginInfo info = loadWebUIPluginInfo(jar, plainDescriptor);

				WebUIPluginDescriptorImpl webDescriptor = new WebUIPluginDescriptorImpl(plainDescriptor, info);

				// Registration happens only after every earlier step has succeeded, so a failed
				// install adds no wrapper.
				installedWebUIPlugins.put(plainDescriptor.getId(), webDescriptor);
				return webDescriptor;
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// PluginEngineExceptions from the check or the inner install propagate unchanged;
				// only I/O errors become INTERNAL_ERROR.
				throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR, ioe.getMessage());
			}
			finally
			{
				if (jar != null)
				{
					try
					{
						jar.close();
					}
					catch (IOException ignored)
					{
						//ignored
					}
				}
				//後始末
				if (jarFile != null && jarFile.exists())
				{
					// Cleanup runs on both success and failure, and a temp file that cannot be
					// deleted is only logged.
					final boolean deleted = jarFile.delete();
					if (!deleted)
					{
						LoggerUtil.info("unable to delete " + jarFile);
					}
				}

				if(jarFile != null)
				{
					storageManager.getGarbageChecker().clearMark(jarFile);
				}
			}
		}else {
		//Jar-Jar インストール
			return innerEngine.installPlugin(pluginUrl, direction);
		}
	}//installPlugin

	/**
	 * インストールされている全プラグインを取得する。
	 * 取得順は sequence number の昇順であること。
	 * 取得できるものがない場合は空のリストを返却する。
	 * 
	 * @return 全プラグイン定義のリスト (sequence number 昇順)
	 */
	public synchronized List listPlugins()
	{
		// Rebuilds the inner list, substituting each plugin's registered WebUI wrapper, so WebUI
		// plugins come back as WebUIPluginDescriptor instances.
		List list = innerEngine.listPlugins();

		final Iterator it = list.iterator();
		List imap = new ArrayList(list.size());
		while (it.hasNext())
		{
			final PluginDescriptor desc = (PluginDescriptor) it.next();
			if (installedWebUIPlugins.containsKey(desc.getId()))
			{
				imap.add(installedWebUIPlugins.get(desc.getId()));
			}
			else
			{
				imap.add(desc);
			}
		}
		
		Collections.sort(imap, new Comparator() {

			public int compare(Object o1, Object o2) {
				PluginDescriptor p1 = (PluginDescriptor) o1;
				PluginDescriptor p2 = (PluginDescriptor) o2;
				// Sequence ids are parsed as numbers, so 9 sorts before 10, unlike a string
				// comparison; a non-numeric id would throw NumberFormatException.
				Long s1 = Long.valueOf(innerEngine.getPluginSequenceId(p1));
				Long s2 = Long.valueOf(innerEngine.getPluginSequenceId(p2));
				return s1.compareTo(s2);
			}
			
		});
		
		// The list is read-only, so callers cannot change the engine's view, although the
		// descriptors themselves are shared.
		return Collections.unmodifiableList(imap);
	}

	/**
	 * イベントリスナーをはずす。
	 * @param listener 削除対象となるイベントリスナー
	 */
	public void removeEventListener(PluginEngineEventListener listener)
	{
		innerEngine.removeEventListener(listener);
	}

	/**
	 * (排他制御下での動作を想定している)
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginEngine#uninstallPlugin(PluginDescriptor)
	 */
	public synchronized void uninstallPlugin(PluginDescriptor plugin)
					throws PluginEngineException
	{
		// Captured before the inner uninstall, while the plugin is still registered there.
		final String pluginSequenceId = innerEngine.getPluginSequenceId(plugin);
		innerEngine.uninstallPlugin(plugin);		
		
		/* installedWebUIPluginsから削除*/
		// The stored flag decides, since a WebUI plugin that failed to start at install has no
		// WebUI entry in installedWebUIPlugins until the next launch.
		if(storageManager.isWebUIPlugin(pluginSequenceId)) {
			// The wrapper and the storage record are removed only after the inner uninstall has
			// succeeded; if it throws, both remain.
			installedWebUIPlugins.remove(plugin.getId());
			storageManager.removedPlugin(pluginSequenceId);	
		}
	}

	/**
	 * プラグインのアップデートを行う。
	 * 既存のプラグインについては削除が行われる。
	 * @param descriptor アップデート対象となるプラグイン
	 * @param pluginUrl 新しく置き換えるプラグインのURL
	 * @throws PluginEngineException アップデート処理中の整合性で問題が発生
	 */
	public void updatePlugin(PluginDescriptor descriptor, String pluginUrl)
					throws PluginEngineException
	{
		updatePlugin(descriptor, pluginUrl, false);
	}

	private WebUIPluginInfo loadWebUIPluginInfo(JarFile jar, 
		PluginDescriptor plainDescriptor)
		throws IOException
	{
		// Only META-INF/plugin.properties is read, and the plugin id supplies the default web app
		// name and the URL base path.
		final Properties properties = PropertyUtil.loadProperties(jar, "META-INF/plugin.properties");
		return new WebUIPluginInfo(properties, plainDescriptor.getId());
	}

	/**
	 * プラグインの更新を行う。
	 * アップデートするものが WebUIプラグインを使用する場合に特殊処理が必要
	 * @param descriptor アップデート対象となるプラグイン
	 * @param pluginUrl 新しく置き換えるプラグインのURL
	 * @param direction ダウングレードの可否
	 * @throws PluginEngineException アップデート処理中の整合性で問題が発生
	 */
	public synchronized void updatePlugin(
					PluginDescriptor descriptor, String pluginUrl, boolean direction)
					throws PluginEngineException
	{
		//pluginUrlのアーカイブ形式がWeb用であるか否かで特殊処理が必要になる
		if (isWebUIPlugin(pluginUrl)) {
			// The existing plugin must be WebUI both in the stored flags and in the in-memory map.
			// A stored flag without a wrapper, as after a failed restore, is refused as well.
			if (!storageManager.isWebUIPlugin(innerEngine.getPluginSequenceId(descriptor))) {
				throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "should be webui plugin");
			}
			WebUIPluginDescriptorImpl old = (WebUIPluginDescriptorImpl)installedWebUIPlugins.get(descriptor.getId());
			if(old == null) {
				throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, "should be webui plugin");
			}
			// There is no plugin-count check here, because an update replaces a plugin and leaves
			// the count unchanged.
			WebUIPluginZipFileInfo check = loadZipInfo(new File(pluginUrl));
			File temp = null;
			JarFile jar = null;
			try
			{
				temp = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX, new File(reposPath));
				
				IOUtil.unzipFile(new File(pluginUrl), temp, check.getJarFileName());
				
				// Same order as install: check, then store the files, then update the inner
				// engine. A failed check therefore leaves the stored files and the old plugin as
				// they were.
				innerEngine.checkUpdatable(descriptor, temp, direction);
				
				storageManager.updatePlugin(new File(pluginUrl), innerEngine.getPluginSequenceId(descriptor), check);
				innerEngine.updatePlugin(descriptor, temp.getPath(), direction);
				jar = new JarFile(temp);
				WebUIPluginInfo info = loadWebUIPluginInfo(jar,descriptor);
				// The existing wrapper is updated in place, so the map entry and any held
				// reference keep working and now report the new paths.
				old.updateWebUIInformation(info);
				
			} catch (IOException ioe) {
				// Unlike install, I/O failures here are reported as a format error.
				throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, ioe.getMessage());
			} finally
			{
				if (jar != null)
				{
					try
					{
						jar.close();
					} catch (IOException ignored)
					{
						//ignored
					}
				}
				// A failed delete only produces a warning.
				if (temp != null && !temp.delete()) {
					LoggerUtil.warning("failed to delete tempJarFile");
				}
				
			}
		} else {
			//JAR -> JAR -> Plainpluginと同じ処理を行う
			if (storageManager.isWebUIPlugin(innerEngine.getPluginSequenceId(descriptor)))
			{
				//WebUI -> JARは許容しない
				throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_FORMAT, "JAR -> ZIPの更新は禁止");
			}
			// Plain-to-plain updates are left entirely to the inner engine.
			innerEngine.updatePlugin(descriptor, pluginUrl, direction);
		}
	}

	long supersedeUpperLimit(long limit) {
		return storage.supersedeUpperLimit(limit);
	}

	/**
	 * Swaps in a new cap and returns the old one so a caller can restore it. Lowering the cap
	 * below the installed count removes nothing and only blocks further WebUI installs.
	 */
	int supersedeMaxWebUIPlugins(int maxWebUIPlugins) {
		int result = this.maxWebUIPlugins;
		this.maxWebUIPlugins = maxWebUIPlugins;
		return result;
	}

	/**
	 * リポジトリをクリアする。
	 */
	public void clear()
	{
		// Both the inner engine and the wrapper map are emptied, so getPlugin cannot return a
		// wrapper for a plugin the inner engine no longer knows.
		innerEngine.clear();
		installedWebUIPlugins.clear();
	}

	/**
	 * プラグインアーカイブのパスを取得する
	 * @param descriptor 取得対象のプラグイン
	 * @return プラグインアーカイブのパス
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginEngine#getPluginArchivePath(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor)
	 */
	public String getPluginArchivePath(PluginDescriptor descriptor)
	{
		// Resolves the plugin by id in the inner engine, so a WebUI wrapper is translated into the
		// inner engine's own descriptor; an unknown id raises IllegalArgumentException naming it.
		final PluginDescriptor plugin = innerEngine.getPlugin(descriptor.getId());
		if (plugin != null)
		{
			return innerEngine.getPluginArchivePath(plugin);
		}
		throw new IllegalArgumentException(descriptor.getId());
	}

	/**
	 * プラグイン情報を読み込む。
	 * @param pluginUrl 読み込み対象のプラグインURL
	 * @return 読み込んだ結果のプラグイン情報
	 * @see jp.co.beltelio.xcp.plugin.repository.PluginEngine#loadPlugin(java.lang.String)
	 */
	public PluginInfo loadPlugin(String pluginUrl) throws PluginEngineException
	{
		// For WebUI archives the zip layout and space check still run first, and the jar is
		// extracted only long enough for the inner engine to read its info.
		if (isWebUIPlugin(pluginUrl)) {
			File jarFile = null;
			File zipFile = new File(pluginUrl);
			WebUIPluginZipFileInfo check = loadZipInfo(zipFile);
			try {
				jarFile = File.createTempFile(TEMPFILE_PREFIX, TEMPFILE_SUFFIX, new File(reposPath));
				
				IOUtil.unzipFile(zipFile, jarFile, check.getJarFileName());
				return innerEngine.loadPlugin(jarFile);
			} catch (IOException ioe) {
				throw new PluginEngineException(PluginEngineException.INVALID_WEPAPP_PLUGIN_FORMAT, ioe.getMessage());
			} finally {
				if (jarFile != null) {
					// The temp file is removed whether loading succeeds or not, and the delete
					// result is ignored.
					jarFile.delete();

				}
			}
		} else {
			return innerEngine.loadPlugin(pluginUrl);
		}
	}

	/**
	 * プラグインのクラスローダを取得する。
	 * @param descriptor 取得対象のプラグインのデスクリプタ
	 * @return プラグインのクラスローダ
	 */
	public ClassLoader getPluginClassLoader(PluginDescriptor descriptor)
	{
		// Uses the same id translation as getPluginArchivePath, so wrappers and plain descriptors
		// resolve to the same loader.
		final PluginDescriptor plugin = innerEngine.getPlugin(descriptor.getId());
		if (plugin != null)
		{
			return innerEngine.getPluginClassLoader(plugin);
		}
		throw new IllegalArgumentException(descriptor.getId());
	}

	public ClassLoader[] getPluginClassLoaders()
	{
		return innerEngine.getPluginClassLoaders();
	}

	/**
	 * Archiveからplugin.propertiesを読み込めた場合はfalseを返す
	 * 
	 * Archiveの読み込みでIOExceptionが発生した場合(例えばplugin.propertiesが存在しない場合)は,
	 * WebUIPluginとみなしてtrueを返す.
	 */
	private static boolean isWebUIPlugin(String url)
	{
		JarFile jar = null;
		try {
			// Any IOException makes the archive count as WebUI, including a missing or non-zip
			// file or a jar without plugin.properties; install and update then fail in the zip
			// layout check instead.
			jar = new JarFile(url);
			PropertyUtil.loadProperties(jar, "META-INF/plugin.properties");
			return false;
		} catch (IOException ioe) {
			return true;
		} finally {
			if (jar != null) {
				try {
					jar.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	long getStorageSize()
	{
		return storage.getCurrentSize();
	}

	public Version getPlatformVersion()
	{
		return innerEngine.getPlatformVersion();
	}

	public boolean addPluginChecker(PluginChecker checker) {
		return innerEngine.addPluginChecker(checker);
	}

	public long getCurrentMemoryUsage() {
		return innerEngine.getCurrentMemoryUsage();
	}

	public long getMaxMemoryUsage(PluginDescriptor pd) {
		return innerEngine.getMaxMemoryUsage(pd);
	}

	/**
	 * warプラグインで動作する全アプリケーションに対して確保できる最大ヒープサイズを返す。
	 */
	public long getPluginMaxHeapSize() {
		return innerEngine.getPluginMaxHeapSize();
	}
}
