/*
 * Keeps the on-disk files and metadata for web UI plugins under the repository's "plugins"
 * directory. Each plugin gets work/conf and work/webapp subdirectories, and its war and config
 * files are extracted into them from a zip. Two properties files in the repository root record a
 * per-plugin web UI flag and a total size. The constructor reloads both files into memory, adds
 * every recorded size to the shared Storage counter and sets up the garbage checker; storePlugin,
 * updatePlugin and removedPlugin then keep the maps, the properties files and the Storage total in
 * step. Every extraction goes through unzip, which runs IOUtil.unzipFile as a GarbageChecker
 * storage action.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.util.IOUtil;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

/**
 * WebUI Plugin storage manager.
 *
 */
public class WebUIStorageManager {
    /**
     * directory used to store webui
     *
     */
    private static final String WORK_DIRNAME = "work";

    /**
     * configuration directory pathname within each plugin directory
     *
     */
    private static final String CONFDIR_PATHNAME = WORK_DIRNAME + File.separator + "conf";
    
    /**
     * webapp pathname within each plugin directory
     *
     */
    private static final String WEBAPP_PATHNAME = WORK_DIRNAME + File.separator + "webapp";
    
    /**
     * war file containing webapp plugin
     *
     */
    private static final String WAR_FILENAME = WEBAPP_PATHNAME + File.separator + "plugin.war";
   
    /**
     * webui metadata file name
     */
    private static final String META_FILE_NAME = "webui.properties";
    
    /**
     * plugin-id and webui flag
     */
    private Map webuiMap = new HashMap();
    
    /**
     * webuisize metadata file name
     */
    private static final String SIZE_FILE_NAME = "webuisize.properties";
    
    /**
     * plugin-id and total size of plugin
     */
    
    private Map sizeMap = new HashMap();
    
    /**
     * garbage file name
     */
    private static final String GARBAGE_FILE_NAME = "webgarbage.properties";
    
    /**
     * Created at the end of the constructor over the garbage properties file and handed to every
     * extraction done by unzip.
     */
    private GarbageChecker gc = null;
    
    /**
     * get garbage checker
     * @return garbage checker
     */
    public GarbageChecker getGarbageChecker() {
        return this.gc;
    }
    
    /**
     * repository path
     */
    private String reposPath;
    
    /**
     * handles the number of bytes
     */
    private Storage storage;
    
    /**
     * restoreProperties creates each properties file when it is absent, so a fresh repository
     * starts with empty maps and adds nothing to st.
     */
    public WebUIStorageManager(String reposPath, Storage st) throws IOException {
        this.reposPath = reposPath;
        this.pluginsDirectory = new File(reposPath + File.separator + "plugins");
        
        IOUtil.restoreProperties(reposPath,META_FILE_NAME,webuiMap);
        IOUtil.restoreProperties(reposPath,SIZE_FILE_NAME,sizeMap);
        storage = st;
        
        /* restore file size */
        Iterator ite = sizeMap.values().iterator();
        // Each value is a decimal string written by setTotalSize; a value that does not parse as a
        // long makes the constructor throw NumberFormatException. Example: entries p1=1200 and
        // p2=300 add 1500 to storage.
        while(ite.hasNext()) {
            String value = (String)ite.next();
            LoggerUtil.info("[RESTORE]"+value);
            storage.addSize(Long.parseLong(value));
        }
        
        // The checker is created and cleared only after the size totals have been restored into
        // storage.
        gc = new GarbageChecker(reposPath,GARBAGE_FILE_NAME);
        gc.clearGarbages();
    }
    
    /**
     * Package-level read-only views over the live maps: they show later changes made by this
     * manager, and any attempt to modify them throws UnsupportedOperationException.
     */
    Map getWebUIs() {
        return Collections.unmodifiableMap(webuiMap);
    }
    Map getSizes() {
        return Collections.unmodifiableMap(sizeMap);
    }
    
    /**
     * get war file
     * @param pluginId
     * @return war file
     */
    private File getWarFile(String pluginId) {
        // Resolves to plugins/<pluginId>/work/webapp/plugin.war, so the war is stored under that
        // fixed name whatever its entry is called in the zip.
        return new File(this.pluginsDirectory, pluginId + File.separator + WAR_FILENAME);
    }
    
    /**
     * get configfile
     * @param pluginId
     * @param fileName
     * @return config file
     */
    private File getConfigFile(String pluginId,String fileName) {
        // fileName is appended as given, so a name containing ".." or nested directories can
        // resolve outside work/conf; storePlugin and updatePlugin pass their names through
        // checkConfigFileNames first.
        return new File(this.pluginsDirectory, pluginId + File.separator + CONFDIR_PATHNAME + File.separator + fileName);
    }
    
    /**
     * verify that every config file of the plugin lies within its configuration directory
     * @param pluginId
     * @param fileNames
     * @throws PluginEngineException
     */
    private void checkConfigFileNames(String pluginId, String[] fileNames) throws PluginEngineException {
        try {
            // Canonical paths resolve ".." and symbolic links before the comparison. The trailing
            // separator added next makes the prefix test reject both a sibling such as work/confX
            // and the conf directory itself. Example: pluginId p1 with name "../x" resolves to
            // .../p1/work/x, which does not start with .../p1/work/conf/, so INVALID_PLUGIN_FORMAT
            // is thrown naming "../x".
            File confDir = new File(this.pluginsDirectory, pluginId + File.separator + CONFDIR_PATHNAME).getCanonicalFile();
            String dirPath = confDir.getPath() + File.separator;
            for (int i = 0; i < fileNames.length; i++) {
                String path = getConfigFile(pluginId, fileNames[i]).getCanonicalPath();
                if (!path.startsWith(dirPath)) {
                    throw new PluginEngineException(PluginEngineException.INVALID_PLUGIN_FORMAT,
                            "invalid config file name: " + fileNames[i]);
                }
            }
        } catch (IOException e) {
            // A failure to resolve a canonical path is reported as INTERNAL_ERROR, which keeps it
            // distinct from a rejected name.
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR, e.getMessage());
        }
    }
    
    /**
     * Each entry maps a plugin id to the flag string written by setWebUIFlag; the returned set
     * cannot be modified.
     */
    public Set getWebUIPluginList() {
        return Collections.unmodifiableSet(webuiMap.entrySet());
    }
    
    public long getWebUIPluginSize(String pluginId) {
        // When pluginId has no recorded size the lookup yields null, and Long.parseLong then
        // throws NumberFormatException.
        return Long.parseLong((String)sizeMap.get(pluginId));
    }
    
    /**
     * Each call rewrites the whole size file from the in-memory map, so after a successful write
     * the file matches sizeMap.
     */
    private void setTotalSize(String pluginId, long totalLen) throws PluginEngineException {
        sizeMap.put(pluginId, Long.toString(totalLen));
        PropertyUtil.storeProperties(new File(reposPath,SIZE_FILE_NAME),sizeMap);
    }
    
    /**
     * update webui meta data
     * @param pluginId
     * @param isAdd
     * @throws PluginEngineException
     */
    private void setWebUIFlag(String pluginId, boolean isAdd) throws PluginEngineException {
        // Uses the same whole-file rewrite as setTotalSize, applied to the flag file; storePlugin
        // only ever writes true here.
        webuiMap.put(pluginId, Boolean.toString(isAdd));
        PropertyUtil.storeProperties(new File(reposPath,META_FILE_NAME),webuiMap);
    }
    
    /**
     * Directory where the plug-in storage
     */
    private File pluginsDirectory;
    
    /**
     * The mkdirs results are not checked; a directory that cannot be created shows up later as a
     * failure when extracting into it.
     */
    private void setupDirectoryTree(String pluginId) throws IOException {
        (new File(this.pluginsDirectory, pluginId + File.separator + CONFDIR_PATHNAME)).mkdirs();
        (new File(this.pluginsDirectory, pluginId + File.separator + WEBAPP_PATHNAME)).mkdirs();
    }
    
    /**
     * Only conf and webapp are removed; the plugin directory and its work directory stay in place.
     */
    private void clearDirectoryTree(String pluginId) throws IOException {
        IOUtil.deleteDirectoryAndFiles(new File(this.pluginsDirectory, pluginId + File.separator + CONFDIR_PATHNAME));
        IOUtil.deleteDirectoryAndFiles(new File(this.pluginsDirectory, pluginId + File.separator + WEBAPP_PATHNAME));
    }
    
    /**
     * Any failure, including an IOException from unzipFile, is printed and rethrown as a
     * PluginEngineException that keeps only the message, so its status code is left at 0.
     */
    public void unzip(final File source, final File target, final String name) throws PluginEngineException {
        try {
            GarbageChecker.doStorageAction(gc,target , new GarbageChecker.StorageAction() {
                public void run() throws Exception {
                    IOUtil.unzipFile(source,target,name);
                }
            });
        } catch(Exception e) {
            e.printStackTrace();
            throw new PluginEngineException(e.getMessage());
        }
    }

    public void storePlugin(File zipFile,String pluginId, WebUIPluginZipFileInfo info) 
    throws PluginEngineException {
        
        // Names are validated before anything is created, so a rejected name leaves no directory
        // behind.
        checkConfigFileNames(pluginId, info.getConfigFileNames());
        
        try {
            // Create directory to store data
            setupDirectoryTree(pluginId);
            
            // Extract file to store data
            unzip(zipFile,this.getWarFile(pluginId),info.getWarFileName());

            // A config entry that is missing from the zip yields no file, because unzipFile
            // returns without writing anything when the entry is absent.
            String[] configFileNames =  info.getConfigFileNames();
            for(int i = 0; i < configFileNames.length; i++) {
                unzip(zipFile,this.getConfigFile(pluginId,configFileNames[i]),configFileNames[i]);
            }
            
            // Both properties files are written before storage.addSize, so Storage is charged only
            // after the metadata has been stored. The size comes from info, not from the extracted
            // files.
            setTotalSize(pluginId,info.getTotalSize());
            
            // Set webui flag
            setWebUIFlag(pluginId,true);
            
            // handle file size
            LoggerUtil.info("[Add]"+info.getTotalSize());
            storage.addSize(info.getTotalSize());
            
        } catch (IOException e) {
            // delete directory if anything failed
            IOUtil.deleteDirectoryAndFiles(new File(this.pluginsDirectory,pluginId));
            // Cleanup removes the whole plugins/<pluginId> tree, including anything extracted
            // before the failure, and reports the IOException as INTERNAL_ERROR.
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR,e.getMessage());
        } catch (PluginEngineException e) {
            // unzip and the metadata writes fail this way; the same cleanup applies.
            IOUtil.deleteDirectoryAndFiles(new File(this.pluginsDirectory,pluginId));
            // Rethrown unchanged after the same cleanup, so the original status code reaches the
            // caller.
            throw e;
        }
        
        
    }
    
    /**
     * replace the existing war and config files of a plugin
     * @param srcFile
     * @param pluginId
     * @param info
     * @throws PluginEngineException
     */
    public synchronized void updatePlugin(File srcFile,String pluginId,WebUIPluginZipFileInfo info) 
    throws PluginEngineException {
        // total size
        long totalSize = Long.parseLong((String)sizeMap.get(pluginId));
        
        // The running total above is parsed from sizeMap, so pluginId must already have a recorded
        // size. The name check runs before any file is touched.
        checkConfigFileNames(pluginId, info.getConfigFileNames());
        
        // war file
        File warFile = getWarFile(pluginId);
        // Only files already on disk are replaced; a war or config file that does not exist there
        // is skipped even when info supplies it.
        if (warFile.exists()) {
            // The length is read before the delete because it is the amount taken off Storage and
            // off the running total. Example: an old war of 1000 bytes with a total of 1500 leaves
            // 500, and the new war's length is then added back.
            long warSize = warFile.length();
            if (warFile.delete()) {
                // file size update
                storage.removeSize(warSize);
                totalSize -= warSize;
                unzip(srcFile,warFile,info.getWarFileName());
                // handle file size
                storage.addSize(info.getWarFileSize());
                totalSize += warFile.length();
            }
            else {
                // When the delete fails the old file stays, and neither Storage nor the total
                // changes for it.
                LoggerUtil.warning("failed to remove "+warFile);
            }
        }
        
        // conf files
        String[] configFileNames =  info.getConfigFileNames();
        for(int i = 0; i < configFileNames.length; i++) {
            File confFile = getConfigFile(pluginId,configFileNames[i]);
            if (confFile.exists()) {
                long confSize = confFile.length();
                if (confFile.delete()) {
                    // file size update
                    storage.removeSize(confSize);
                    totalSize -= confSize;
                    unzip(srcFile,confFile,configFileNames[i]);
                    // handle file size
                    storage.addSize(info.getConfigFileSize(configFileNames[i]));
                    // For config files, both the Storage charge and the running total use the size
                    // reported by info.
                    totalSize += info.getConfigFileSize(configFileNames[i]);
                }
                else {
                    LoggerUtil.warning("failed to remove "+confFile);
                }
            }
        }
        
        // store total size
        setTotalSize(pluginId,totalSize);
        
    }
    
    /**
     * @param pluginId
     * @throws PluginEngineException
     */
    public void removedPlugin(String pluginId) throws PluginEngineException {
        // update file size
        long removeSize = Long.parseLong((String)sizeMap.get(pluginId));
        // Throws NumberFormatException before any state changes when pluginId has no recorded
        // size. Storage is reduced by the recorded total rather than by what is on disk, and no
        // plugin files are deleted here.
        storage.removeSize(removeSize);
        
        // update in memory metadata
        webuiMap.remove(pluginId);
        sizeMap.remove(pluginId);
        
        // update metadata
        updateMetaData();
    }
    
    /**
     * Rewrites both properties files from the current maps; if the first write throws, the flag
     * file is left as it was.
     */
    private void updateMetaData() throws PluginEngineException {
        PropertyUtil.storeProperties(new File(reposPath,SIZE_FILE_NAME),sizeMap);
        PropertyUtil.storeProperties(new File(reposPath,META_FILE_NAME),webuiMap);
    }
    
    /**
     * Ids with no entry count as not web UI; otherwise the stored string decides the result.
     */
    boolean isWebUIPlugin(String pluginId) {
        String wf = (String)webuiMap.get(pluginId);
        if (wf == null) return false;
        return jp.co.beltelio.xcp.java.lang.Boolean.parseBoolean(wf);
    }

}
