/*
 * Works out, once in the constructor, where a plugin's web app files live: the directory holding
 * its archive, a work directory there, a search root at work/webapp, the first plugin.war found
 * below that root, and a work directory beside that war. For example, an archive /p/x.jar with a
 * war at /p/work/webapp/a/plugin.war gives parent /p, permission path /p/work and temp directory
 * /p/work/webapp/a/work. The getters only return these stored values.
 */
package jp.co.beltelio.xcp.webserver;

import java.io.File;

import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.plugin.api.XprFacadeException;

/**
 * WEBアプリのpluginruntimeからのファイル構成情報を保持するクラス。
 * 
 */
public class WebAppFileInfo {
	private File parentPath;
	private File searchBasePath;
	private File warFile;
	private File permissionPath;
	private File tempDirectory;

	/**
	 * コンストラクタ。parentPathとwarファイルのPathを取得する。
	 * @param pluginId pluginID
	 * @throws XprFacadeException
	 */
	public WebAppFileInfo(String pluginId) throws XprFacadeException {
		parentPath = getParentPath(pluginId);
		searchBasePath = new File(parentPath + "/work" + "/webapp");
		permissionPath = new File(parentPath + "/work");
		warFile = this.findWarFile();
		// When no war is found, both warFile and tempDirectory stay null.
		if(warFile != null ) {
			tempDirectory = new File(warFile.getParent() + "/work");
		}
	}

	/**
	 * SDKからプラグインアーカイブのパスを取り出し、その親のパスを取得する。
	 * @param pluginId
	 * @throws XprFacadeException
	 */
	private File getParentPath(String pluginId) throws XprFacadeException {
		String archivePath = XprFacade.getPluginArchivePath(pluginId);
		File confFile = new File(archivePath);
		return new File(confFile.getParent());
	}

	/**
	 * searchBasePath配下からWebアプリのwarファイルを探し、Fileオブジェクトを取得する。
	 */
	private File findWarFile() throws XprFacadeException {
		return findFile(searchBasePath, "plugin.war");
	}

	/**
	 * Fileオブジェクトを再帰的に探す。
	 * @param file
	 * @param fileName
	 */
	private File findFile(File file, String fileName) {
		// listFiles gives null for a missing or unreadable directory and an empty array for an
		// empty one; both end this branch with null.
		File[] contentFile = file.listFiles();
		if(contentFile == null || contentFile.length == 0) {
			return null;
		}
		for(int i=0; i<contentFile.length; i++) {
			if(contentFile[i].isDirectory()) {
				File targetFile = findFile(contentFile[i], fileName);
				if(targetFile != null) {
					return targetFile;
				}
			} else if(contentFile[i].isFile()) {
				// Only the candidate's name is lowercased, so "PLUGIN.WAR" matches because the
				// target name is already lowercase.
				if(contentFile[i].getName().toLowerCase().equals(fileName)) {
					return contentFile[i];
				}
			}
		}
		return null;
	}

	/**
	 * parentPathをgetする。
	 * @return parentPath
	 */
	public File getParentPath() {
		return parentPath;
	}

	/**
	 * warFileをgetする。
	 * @return warFile
	 */
	public File getWarFile() {
		return warFile;
	}

	/**
	 * permissionPathをgetする。
	 * @return permissionPath
	 */
	public File getPermissionPath() {
		return permissionPath;
	}

	/**
	 * tempDirectoryをgetする。
	 * @return tempDirectory
	 */
	public File getTempDirectory() {
		return tempDirectory;
	}

}
