package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Properties;
import java.util.Set;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * Provides utility methods related to property files. 
 *
 */
public class PropertyUtil {
	/**
	 * Properties.store writes this as a "#Header" comment line at the top of every saved file,
	 * followed by a timestamp line.
	 */
	private static final String PROPERTY_HEADER = "Header";

	/**
	 * Creates a <code>Properties</code> object from a property file.
	 * @param clsLoader target class loader
	 * @param name name of the target file
	 * @return a <code>Properties</code> object which loads the specified property
	 * @throws IOException an I/O error occurred while the target file is being opened
	 */
	public static Properties loadProperties(ClassLoader clsLoader,
			String name) throws IOException {
		InputStream in = null;
		try {
			// getResource returns null for a missing resource; it is turned into an IOException so
			// every not-found case fails the same way.
			URL url = clsLoader.getResource(name);
			if (url == null) {
				throw new IOException(name + " not found");
			}
			URLConnection URLConnection = url
					.openConnection();
			// This sets the shared default for URLConnections created after this call, not a flag
			// on this connection alone.
			URLConnection.setDefaultUseCaches(false);
			in = URLConnection.getInputStream();
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			// A close failure is only logged, so properties that loaded successfully are still
			// returned.
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					LoggerUtil.severe(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Creates a <code>Properties</code> from a property file in a JAR.
	 * @param jarfile target JAR file
	 * @param name name of the property file in the JAR
	 * @return a <code>Properties</code> object which loads the specified property
	 * @throws IOException an I/O error occurred while the target file is being opened
	 */
	public static Properties loadProperties(JarFile jarfile,
			String name) throws IOException {
		InputStream in = null;
		try {
			// getEntry returns null for a name not in the JAR.
			ZipEntry ze = jarfile.getEntry(name);
			if (ze == null) {
				throw new IOException(name + " not found.");
			}
			in = jarfile.getInputStream(ze);
			Properties props = new Properties();
			props.load(in);
			return props;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
					LoggerUtil.severe(e.getMessage());
				}
			}
		}
	}
	
	/**
	 * Creates a <code>Properties</code> from a property file, which is stored in a file system.
	 * @param file target file 
	 * @return a <code>Properties</code> object which loads the specified property
	 * @throws IOException an I/O error occurred while the target file is being opened
	 */
	public static Properties loadProperties(File file) throws IOException {
		// A missing file fails in the FileInputStream constructor with FileNotFoundException, so
		// no separate existence check is needed.
		Properties ret = new Properties();
		InputStream in = null;
		try {
			in = new FileInputStream(file);
			ret.load(in);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					LoggerUtil.severe(e.getMessage());
				}
			}
		}
		return ret;
	}
	
	/**
	 * Loads properties from a file to a <code>Map</code>
	 * @param propFile file which includes property data
	 * @param map a <code>Map</code> into which properties are loaded
	 * @throws IOException an I/O error occurred while the target file is being loaded
	 */
	public static void load(File propFile, Map map) throws IOException {
		// Keys read from the file overwrite the same keys in map; keys already in map but absent
		// from the file are kept.
		Properties props = loadProperties(propFile);
		Set propSet = props.entrySet();
		for (Iterator itr = propSet.iterator(); itr.hasNext();) {
			Entry obj = (Entry) itr.next();
			map.put(obj.getKey(), obj.getValue());
		}
	}
	
	/**
	 * Records data of a <code>Map</code> into a file in a property format.
	 * @param propFile file into which properties are to be saved
	 * @param propMap data to be recorded
	 * @throws PluginEngineException such exception is thrown when an I/O error occurred 
	 * while the target file is being opened or saved
	 */
	public static void storeProperties(File propFile, Map propMap)
			throws PluginEngineException {
		// FileOutputStream truncates the file, so every call rewrites the whole map. Any
		// IOException is wrapped with code -1.
		Properties props = toProperties(propMap);
		OutputStream out = null;
		try {
			out = new FileOutputStream(propFile);
			props.store(out, PROPERTY_HEADER);
		} catch (IOException e) {
			throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR,
					e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Constructs <code>Properties</code> object from <code>Map</code>.
	 * @param map original map
	 * @return constructed <code>Properties</code>
	 */
	private static Properties toProperties(Map map) {
		// Properties rejects null keys and values, and store expects String keys and values, so
		// map entries must be non-null Strings.
		Properties ret = new Properties();
		Set entrySet = map.entrySet();
		for (Iterator itr = entrySet.iterator(); itr.hasNext();) {
			Entry obj = (Entry) itr.next();
			ret.put(obj.getKey(), obj.getValue());
		}
		return ret;
	}
}
