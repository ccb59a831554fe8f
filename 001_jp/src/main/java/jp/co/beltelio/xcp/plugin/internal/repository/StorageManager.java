package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.IOUtil;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * Provides utility for storage management
 *
 */
public class StorageManager {

	/**
	 * File name of "locations.properties"
	 */
	private static final String LOCATION_FILE_NAME = "locations.properties";

	/**
	 * File name of "processing.properties"
	 */
	private static final String PROCESSING_FILE_NAME = "processing.properties";

	/**
	 * File name of "revision.properties"
	 */
	private static final String REVISION_FILE_NAME = "revision.properties";

	/**
	 * Plugin storage
	 */
	private Storage storage;

	/**
	 * Locations of plugin files
	 */
	private Map locations = new TreeMap(new Comparator() {
		// Every key put into or looked up in locations must parse as a long, for example "12".
		// Keys sort numerically, so "10" comes after "9", and any other string throws
		// NumberFormatException.
		public int compare(Object o1, Object o2) {
			return Long.valueOf((String) o1).compareTo(Long.valueOf((String) o2));
		}
	});

	/**
	 * Files in process.
	 */
	private Map processingFiles = new HashMap();

	/**
	 * Revisions of plugins
	 */
	private Map revisions = new HashMap();

	/**
	 * Directory in which plugins are stored
	 */
	private File pluginsDirectory;

	/**
	 * Garbage checker
	 */
	private GarbageChecker gc;

	/**
	 * Return plugins directory
	 * @return plugins directory
	 */
	public File getPluginDirectory() {
		return this.pluginsDirectory;
	}

	/**
	 * Create a <code>StorageManager</code> object with default file size.
	 * @param directory repository directory
	 * @throws IOException
	 */
	public StorageManager(String directory) throws IOException {
		this(directory, new Storage());
	}

	/**
	 * Create a <code>StorageManager</code> object with specified file size.
	 * @param directory repository directory
	 * @param storage plugin storage
	 * @throws IOException
	 */
	public StorageManager(String directory, Storage storage) throws IOException {
		// cryptMap, loaderTypes and autoStartSettings are declared further down but are
		// initialized before this body runs, as all field initializers are. reposPath must be set
		// before any store method writes files.
		this.storage = storage;
		this.reposPath = directory;

		this.pluginsDirectory = new File(directory + File.separator
				+ PLUGINS_DIRECTORY);
		IOUtil.restoreProperties(directory, LOCATION_FILE_NAME, locations);
		IOUtil.restoreProperties(directory, REVISION_FILE_NAME, revisions);
		IOUtil.restoreProperties(directory, CRYPTION_FILE_NAME, cryptMap);
		IOUtil.restoreProperties(directory, CLASSLOADER_TYPE_NAME, loaderTypes);
		IOUtil.restoreProperties(directory, AUTOSTART_FILE_NAME, autoStartSettings);
		// Garbage is cleared before sizes are summed from the restored locations.
		gc = new GarbageChecker(directory);
		gc.clearGarbages();
		calculateFileSizes();
	}
	
	/**
	 * This sums File.length of every recorded location, which is 0 for a missing file. Because
	 * addSize accumulates, calling it a second time would count each file twice.
	 */
	private void calculateFileSizes() {
		Set es = locations.entrySet();
		for (Iterator itr = es.iterator(); itr.hasNext(); ) {
			Entry e = (Entry) itr.next();
			String location = (String) e.getValue();
			addedFile(new File(location).length());
		}
	}

	/**
	 * Save the size of installing file.
	 * @param l The size of installing file
	 */
	protected void addedFile(long l) {
		storage.addSize(l);
	}

	/**
	 * Check if there are any remaining spaces on maintenance directory.
	 * @param file file to be verified.
	 * @throws PluginEngineException If there are no space left on disk.
	 */
	public void checkRemain(File file) throws PluginEngineException {
		// A missing file has length 0, so it always passes this check.
		checkRemain(file.length());
	}

	/**
	 * Check if there are any remaining spaces on maintenance directory.
	 * @param expectedSize size of files to be verified.
	 * @throws PluginEngineException If there are no space left on disk.
	 */
	public void checkRemain(long expectedSize) throws PluginEngineException {
		// Code -113 is also used for copy IOExceptions in storePlugin and updatePlugin.
		if (!storage.isSpaceAvailable(expectedSize)) {
			throw new PluginEngineException(PluginEngineException.HDD_FULL, "HDD Full");
		}
	}

	/**
	 * Delete files listed in <code>processingFiles</code>.
	 */
	private void deleteProcessingFiles() {
		// The mark is cleared only after the delete. A failure to clear it is logged so the
		// remaining files are still handled.
		Set es = processingFiles.keySet();
		for (Iterator itr = es.iterator(); itr.hasNext(); ) {
			String filename = (String) itr.next();
			File garbage = new File(filename);
			if (garbage.exists()) {
				LoggerUtil.info("Delete garbage:" + garbage.getName());
				IOUtil.deleteDirectoryAndFiles(garbage);
				try {
					gc.clearMark(garbage);
				} catch (PluginEngineException e) {
					LoggerUtil.warning(e.getMessage());
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Return whether the plugin is encrypted.
	 * @param name symbolic name of a plugin
	 * @return <code>true</code> if the plugin is encrypted
	 * @throws PluginEngineException
	 */
	public boolean getCryption(String name) throws PluginEngineException {
		// An unknown name throws IllegalArgumentException instead of returning false.
		String ret = (String) cryptMap.get(name);
		if (ret == null) {
			throw new IllegalArgumentException(name);
		}
		return jp.co.beltelio.xcp.java.lang.Boolean.parseBoolean(ret);
	}

	/**
	 * Return class loader type of the plugin.
	 * @param pluginName symbolic name of a plugin
	 * @return class loader type
	 * @throws PluginEngineException
	 */
	public String getClassLoaderType(String pluginName)
			throws PluginEngineException {
		// Returns null for an unknown name.
		return (String) loaderTypes.get(pluginName);
	}

	/**
	 * Return current plugin size.
	 * @return current plugin size
	 */
	public long getCurrentSize() {
		return this.storage.getCurrentSize();
	}

	/**
	 * Return full path of maintenance directory.
	 * @param name symbolic name of a plugin
	 * @return full path of maintenance directory
	 */
	public String getFullPath(String name) {
		String ret = getLocation(name);
		if (ret == null) {
			throw new IllegalArgumentException(name);
		}
		return new File(ret).getAbsolutePath();
	}

	/**
	 * Return location of maintenance directory.
	 * @param name symbolic name of a plugin
	 * @return location
	 */
	public String getLocation(String name) {
		return (String) locations.get(name);
	}
	
	/**
	 * Return auto start setting.
	 * @param name symbolic name of a plugin
	 * @return auto start setting
	 */
	public String getAutoStartSetting(String name) {
		return (String) this.autoStartSettings.get(name);
	}

	/**
	 * Return a set of <code>key: symbolic name/value: location</code> pair.
	 * Returned set is <code>unmodifiableSet</code>, so cannot be changed by client implementations.
	 * @return a set of <code>key: symbolic name/value: location</code> pair
	 */
	public Set getLocationEntries() {
		// This is a live view of locations, not a copy.
		return Collections.unmodifiableSet(locations.entrySet());
	}

	/**
	 * Return revision of the plugin.
	 * @param name symbolic name of a plugin
	 * @return revision
	 */
	public long getRevision(String name) {
		// An unknown name makes parseLong receive null, which throws NumberFormatException.
		return Long.parseLong((String) revisions.get(name));
	}

	/**
	 * Cryption map.
	 * If a plugin is encrypted, <code>cryptMap</code> is true.

	 */
	private Map cryptMap = new HashMap();

	/**
	 * Remove encryption setting of the plugin.
	 * @param symbolicName symbolic name of a plugin
	 * @throws PluginEngineException
	 */
	private void removeCryption(String symbolicName)
			throws PluginEngineException {
		// Like every set and remove method here, this changes the map first and then rewrites the
		// whole file. If the write fails, the map has already changed.
		cryptMap.remove(symbolicName);
		PropertyUtil.storeProperties(new File(reposPath,
				CRYPTION_FILE_NAME), cryptMap);
	}

	/**
	 * Decrease the size of removed files.
	 * @param l The file size to be removed
	 */
	protected void removedFile(long l) {
		storage.removeSize(l);
	}

	/**
	 * Remove the location information about the plugin
	 * @param symbolicName P-name
	 * @throws PluginEngineException Failed to write <code>locations.properties</code>
	 */
	private void removeLocation(String symbolicName)
			throws PluginEngineException {
		locations.remove(symbolicName);
		PropertyUtil.storeProperties(new File(reposPath, LOCATION_FILE_NAME), locations);
	}

	/**
	 * Remove the plugin specified by P-name from storage. 
	 * @param pluginName symbolic name of the specified plugin
	 * @throws PluginEngineException Failed to write property files
	 */
	public void removePlugin(String pluginName) throws PluginEngineException {
		// The location must be read before removeLocation drops it. pluginName must have a
		// recorded location, because the File is built from it only after all metadata files have
		// been rewritten.
		String loc = getLocation(pluginName);
		removeLocation(pluginName);
		removeRevision(pluginName);
		removeCryption(pluginName);
		removeLoaderType(pluginName);
		removeAutoStartSetting(pluginName);
		File file = new File(loc);
		// The whole directory holding the jar is deleted, not just the jar.
		gc.setMark(file.getParentFile());
		// The length is read before deletion because File.length returns 0 once the file is gone.
		long size = file.length();
		IOUtil.deleteDirectoryAndFiles(file.getParentFile());
		removedFile(size);
		gc.clearMark(file.getParentFile());
	}

	/**
	 * Remove revision data from property.
	 * @param pluginName symbolic name of a plugin
	 * @throws PluginEngineException
	 */
	private void removeRevision(String pluginName)
			throws PluginEngineException {
		revisions.remove(pluginName);
		PropertyUtil.storeProperties(new File(reposPath, REVISION_FILE_NAME), revisions);
	}

	/**
	 * Record encryption setting of the plugin.
	 * @param symbolicName symbolic name of a plugin
	 * @param encrypted whether the plugin is encrypted
	 * @throws PluginEngineException
	 */
	private void setCryption(String symbolicName, boolean encrypted)
			throws PluginEngineException {
		// Boolean.toString gives "true" or "false", the form getCryption parses back.
		cryptMap.put(symbolicName, Boolean.toString(encrypted));
		PropertyUtil.storeProperties(new File(reposPath,
				CRYPTION_FILE_NAME), cryptMap);
	}
	
	/**
	 * Set auto start setting property
	 * @param symbolicName
	 * @param autoStart
	 * @throws PluginEngineException
	 */
	public void setAutoStartSetting(String symbolicName, boolean autoStart)
		throws PluginEngineException {
		this.autoStartSettings.put(symbolicName, Boolean.toString(autoStart));
		PropertyUtil.storeProperties(new File(reposPath,
				AUTOSTART_FILE_NAME), this.autoStartSettings);
	}
	
	/**
	 * Record class loader type of the plugin.
	 * @param symbolicName
	 * @param classLoaderType
	 * @throws PluginEngineException
	 */
	private void setLoaderType(String symbolicName, String classLoaderType)
			throws PluginEngineException {
		loaderTypes.put(symbolicName, classLoaderType);
		PropertyUtil.storeProperties(new File(reposPath,
				CLASSLOADER_TYPE_NAME), loaderTypes);
	}

	/**
	 * Remove class loader type of the plugin.
	 * @param name symbolic name of a plugin
	 * @throws PluginEngineException
	 */
	private void removeLoaderType(String name) throws PluginEngineException {
		loaderTypes.remove(name);
		PropertyUtil.storeProperties(new File(reposPath,
				CLASSLOADER_TYPE_NAME), loaderTypes);
	}

	/**
	 * Record location of specified plugin
	 * @param symbolicName
	 * @param file
	 * @throws PluginEngineException
	 */
	private void setLocation(String symbolicName, File file)
			throws PluginEngineException {
		locations.put(symbolicName, file.getAbsolutePath());
		PropertyUtil.storeProperties(new File(reposPath, LOCATION_FILE_NAME),
				locations);
	};
	
	/**
	 * Remove AutoStart setting of specified plugin
	 * @param symbolicName
	 * @throws PluginEngineException
	 */
	private void removeAutoStartSetting(String symbolicName) throws PluginEngineException {
		this.autoStartSettings.remove(symbolicName);
		PropertyUtil.storeProperties(new File(reposPath,
				AUTOSTART_FILE_NAME), this.autoStartSettings);
	}

	/**
	 * Set metadata of specified plugin.
	 * @param symbolicName
	 * @param file
	 * @param revision
	 * @param encrypted
	 * @throws PluginEngineException
	 */
	public void setPluginMetaData(String symbolicName, File file,
			long revision, boolean encrypted) throws PluginEngineException {
		// Three files are written in turn, so a failure in a later write leaves the earlier ones
		// already updated.
		setLocation(symbolicName, file);
		setRevision(symbolicName, revision);
		setCryption(symbolicName, encrypted);
	}

	/**
	 * Set metadata and class loader type of specified plugin.
	 * @param string
	 * @param targetDirectory
	 * @param revision
	 * @param encrypted
	 * @param classLoaderType
	 * @throws PluginEngineException
	 */
	public void setPluginMetaData(String string, File targetDirectory,
			long revision, boolean encrypted, String classLoaderType)
			throws PluginEngineException {
		setPluginMetaData(string, targetDirectory, revision, encrypted);
		setLoaderType(string, classLoaderType);
	}
	
	/**
	 * Store Plugin metadata
	 * @param string
	 * @param targetDirectory
	 * @param revision
	 * @param encrypted
	 * @param classLoaderType
	 * @param autoStart
	 * @throws PluginEngineException
	 */
	public void setPluginMetaData(String string, File targetDirectory,
			long revision, boolean encrypted, String classLoaderType, boolean autoStart)
			throws PluginEngineException {
		// Each overload builds on the previous one. The loader type and auto start setting are
		// written only after the core metadata succeeds.
		setPluginMetaData(string, targetDirectory, revision, encrypted);
		setLoaderType(string, classLoaderType);
		setAutoStartSetting(string, autoStart);
	}

	/**
	 * Set revision of specified plugin
	 * @param symbolicName
	 * @param rev revision of specified plugin
	 * @throws PluginEngineException
	 */
	private void setRevision(String symbolicName, long rev)
			throws PluginEngineException {
		revisions.put(symbolicName, Long.toString(rev));
		PropertyUtil.storeProperties(new File(reposPath, REVISION_FILE_NAME), revisions);
	}

	/**
	 * Copy jar data to the plugin's maintenance directory.
	 * @param source source file
	 * @param symbolicName symbolic name of a plugin
	 * @return copied file
	 * @throws PluginEngineException Failed to copy jar data.
	 */
	public File storePlugin(File source, String symbolicName)
			throws PluginEngineException {
		// The layout is plugins/<symbolicName>/<symbolicName>.jar. The result of mkdirs is not
		// checked; a missing directory surfaces as a copy failure.
		File directory = new File(pluginsDirectory, symbolicName);
		directory.mkdirs();
		File jarFile = new File(directory, symbolicName + ".jar");
		try {
			gc.setMark(directory);
			IOUtil.fileCopy(source, jarFile);
			// The size is taken from the copied file, after the copy completes.
			addedFile(jarFile.length());
			return jarFile;
		} catch (FileNotFoundException e) {
			// FileNotFoundException is caught before IOException because it is a subclass, and it
			// maps to -1 instead of -113.
			throw new PluginEngineException(
					PluginEngineException.INTERNAL_ERROR, e);
		} catch (IOException e) {
			throw new PluginEngineException(
					PluginEngineException.HDD_FULL, e);
		} finally {
			// The mark is cleared whether or not the copy succeeded.
			gc.clearMark(directory);
		}
	}

	/**
	 * Updates specified plugin.
	 * Specified file is copied in new directory.
	 * Old data and information is removed after that.
	 * @param source
	 * @param symbolicName
	 * @param revision
	 * @return copied file
	 * @throws PluginEngineException
	 */
	public File updatePlugin(File source, String symbolicName,
			long revision) throws PluginEngineException {
		File newFile = null;
		File oldFile = null;
		try {
			// For name "foo" and revision 3, the path is plugins/foo/foo-3.jar. This sits beside
			// the old jar instead of overwriting it.
			newFile = new File(pluginsDirectory + File.separator
					+ symbolicName + File.separator + symbolicName + "-"
					+ revision + ".jar");
			/*
			 * Set garbage mark.
			 */
			gc.setMark(newFile);
			IOUtil.fileCopy(source, newFile);
			// The new jar is counted before the old one is removed, so for a moment both sizes are
			// in the total.
			addedFile(newFile.length());
			// locations still names the old file after this returns. The new path is recorded only
			// through setPluginMetaData.
			String location = getLocation(symbolicName);
			oldFile = new File(location);
			/*
			 * Reset the old location as a target file of garbage check.
			 */
			gc.setMark(oldFile);
			// The length is read before deletion, since it is 0 afterwards.
			long size = oldFile.length();
			IOUtil.deleteDirectoryAndFiles(oldFile);
			removedFile(size);
			return newFile;
		} catch (FileNotFoundException e) {
			throw new PluginEngineException(
					PluginEngineException.INTERNAL_ERROR, e);
		} catch (IOException e) {
			throw new PluginEngineException(
					PluginEngineException.HDD_FULL, e);
		} finally {
			// oldFile is null when the failure happened before the old location was read.
			if (oldFile != null) {
				gc.clearMark(oldFile);
			}
			if (newFile != null) {
				gc.clearMark(newFile);
			}
		}
	}

	/**
	 * Delete all maintenance directories.
	 */
	void clear() {
		// Only files are deleted. The metadata maps, their property files and the storage size
		// stay as they are.
		IOUtil.deleteDirectoryAndFiles(pluginsDirectory);
	}

	/**
	 * Overwrite current plugin size.
	 * @param l new current size
	 */
	void setCurrentSize(long l) {
		storage.setCurrentSize(l);
	}
	
	private static final String CRYPTION_FILE_NAME = "crypt.properties";
	
	protected String reposPath;
	
	private static final String CLASSLOADER_TYPE_NAME = "cl.properties";
	
	/**
	 * Plugins are stored under <repository directory>/plugins.
	 */
	public static final String PLUGINS_DIRECTORY = "plugins";
	
	private Map autoStartSettings = new HashMap();
	
	public static final String AUTOSTART_FILE_NAME = "auto.properties";
	
	private Map loaderTypes = new HashMap();
	
	private Map metaDatas = new HashMap();
}
