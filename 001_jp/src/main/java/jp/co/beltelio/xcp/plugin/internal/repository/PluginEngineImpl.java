/*
 * Keeps the set of installed plugin archives and moves each one through install, activation,
 * update, deactivation and uninstall, with archives and per-plugin settings held by a
 * StorageManager and a sequence counter held in a meta file. The constructor reads system
 * properties, builds the storage manager and the ordered checker list, then restores stored
 * archives, registers each one, and activates those whose stored auto-start setting is true. The
 * public lifecycle calls are synchronized and hand off to the descriptor's PluginState object,
 * which is built with a reference to this engine. The state* setters swap that object and write
 * the matching auto-start flag. registerPlugin fills the descriptor-keyed maps (state, class
 * loader, last error, sequence id, memory) together, and unregisterPlugin empties them together.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.jar.JarFile;

import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngine;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineEvent;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineEventListener;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.repository.PluginEnginePermission;
import jp.co.beltelio.xcp.plugin.repository.Version;
import jp.co.beltelio.xcp.plugin.util.IOUtil;
import jp.co.beltelio.xcp.plugin.util.LoggerUtil;

public class PluginEngineImpl implements PluginEngine, PluginStatusManager,
        PluginEngineInternal {

    /**
     * Entry inside a plugin jar that loadPlugin reads into a PluginInfo; install, update and
     * restore all read plugin metadata from here.
     */
    protected static final String PLUGIN_PROPERTIES_PATH = "META-INF/plugin.properties";

    private static final String DEFAULT_REPOSITORY_DIR = "repository";

    private static final String PLUGINS_DIRECTORY = "plugins";
    private static final String META_FILE_NAME = "meta";
    private static final String DEFAULT_VERSION = "1.0.0";

    private static final String WORK_DIR_NAME = "work";

    /**
     * 10 * 1024 * 1024 = 10,485,760 bytes, used as the heap budget unless the maxheapsize system
     * property is set.
     */
    private static final long DEFAULT_PLUGIN_MAX_HEAP_SIZE = 10 * 1024 * 1024;

    /**
     * Set once in loadProperties; restoreInstalledPlugins compares each plugin's required platform
     * version against it.
     */
    private Version platformVersion;
    
    /**
     * A descriptor with no entry here makes activate, deactivate, uninstall and update throw
     * INTERNAL_ERROR, and makes getPluginStatus return 32.
     */
    private Map pluginStates = new HashMap(); // Map<PluginDescriptor, PluginState>

    private Map classLoaders = new HashMap(); // Map<PluginDescriptor, ClassLoader>

    /**
     * registerPlugin stores null for each new descriptor, so a present key with a null value means
     * no failure has been recorded yet.
     */
    private Map lastErrors = new HashMap(); // Map<PluginDescriptor, Throwable>

    private Map idToDescriptor = new HashMap(); // Map<String,
                                                // PluginDescriptor>

    private Map seqIdToDescriptor = new HashMap(); // Map<String,
                                                    // PluginDescriptor>

    private Map descriptorToSeqId = new HashMap(); // Map<PluginDescriptor,
                                                // String>

    private List installedPlugins = new ArrayList(); // List<PluginDescriptor>

    /**
     * Root of the repository: it holds the meta file and the plugins directory, and clear deletes
     * all of it.
     */
    protected String reposPath;

    /**
     * Next id handed to an install. It is written to the meta file after each install and read
     * back at startup, so ids are not reused across restarts.
     */
    private long sequenceNumber = 1L;

    /**
     * Becomes true only at the end of startup and is passed to each state's activate call.
     */
    private boolean isStarted = false;

    private List listeners = new ArrayList();

    /**
     * reposPath/plugins; getPluginWorkFile creates per-plugin work directories under it.
     */
    private File pluginsDirectory;

    private StorageManager storageManager;

    private HotplugIntervalHandler intervalHandler = new HotplugIntervalHandler();

    private USBDriverHandler driverHandler = new USBDriverHandler();

    private ProviderRepository providerRepository = new ProviderRepository();

    private PluginAppLifecycleHandler appHandler = new PluginAppLifecycleHandler();
    
    /**
     * Checkers run in list order, and the first one that throws aborts the install or update,
     * because the loops do not catch.
     */
    private List pluginCheckers = new ArrayList(); //List<PluginChecker>
    
    /**
     * Running sum of the declared maximum memory of every registered plugin, kept equal to the sum
     * of maxMemoryUsageMap's values.
     */
    private long memoryUsage = 0;
    
    /**
     * Budget against which the remaining amount is logged; exposed through getPluginMaxHeapSize.
     */
    private long pluginMaxHeapSize;
    
    /**
     * Map<PluginDescriptor, Long> of each plugin's declared maximum memory, so that unregistering
     * or updating can subtract the right amount.
     */
    private Map maxMemoryUsageMap = new HashMap();

    /**
     * ThreadDeath and VirtualMachineError are rethrown so thread stops and out-of-memory
     * conditions still propagate. Any other throwable is logged and swallowed, which lets
     * restoreInstalledPlugins go on to the next stored entry.
     */
    private static void handleError(Throwable th) {
        if (th instanceof ThreadDeath) {
            ThreadDeath td = (ThreadDeath) th;
            LoggerUtil.severe("[XCP]ThreadDeath was thrown."+th.getMessage());
            throw td;
        }
        if (th instanceof VirtualMachineError) {
            VirtualMachineError vme = (VirtualMachineError) th;
            LoggerUtil.severe("[XCP]VirtualMachineError was thrown."+th.getMessage());
            throw vme;
        }
        th.printStackTrace();
        LoggerUtil.severe("[XCP]"+th.getMessage());
    }

    public Version getPlatformVersion() {
        return platformVersion;
    }

    /**
     * Uses a new Storage; the one-argument constructor does all the setup.
     */
    public PluginEngineImpl() throws PluginEngineException {
        this(new Storage());
    }
    
    /**
     * This list order is the order in which assertInstallable and assertUpdatable run;
     * addPluginChecker appends after these eight. StorageChecker and EncryptedPluginChecker need
     * storageManager, so this must run after it is created.
     */
    private void setupPluginCheckers() {
        pluginCheckers.add(new StorageChecker(this, storageManager));
        pluginCheckers.add(new PluginIdChecker(this));
        pluginCheckers.add(new CompatibilityChecker(this));
        pluginCheckers.add(new EncryptedPluginChecker(storageManager));
        pluginCheckers.add(new AuthPluginChecker(providerRepository));
        pluginCheckers.add(new AccountingPluginChecker(this));
        pluginCheckers.add(new MaxMemoryUsageChecker(this));
        pluginCheckers.add(new USBDeviceChecker(this, 
                USBDriverInfoRepository.getInstance(), providerRepository));
    }

    /**
     * The order is required: loadProperties sets reposPath before StorageManager uses it, the
     * checkers need storageManager, and startup comes last because restoring uses all of them. An
     * IOException from storage setup becomes INTERNAL_ERROR.
     */
    public PluginEngineImpl(Storage storage) throws PluginEngineException {
        loadProperties();
        try {
            storageManager = new StorageManager(reposPath, storage);
        } catch (IOException e) {
            e.printStackTrace();
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR);
        }
        setupPluginCheckers();
        startup();
    }

    /**
     * Any PluginEngineException from the state is stored in lastErrors before it is rethrown, so
     * getPluginLastError can report it afterwards.
     */
    public synchronized void activatePlugin(PluginDescriptor descriptor) throws PluginEngineException {
        if (descriptor == null) {
            throw new NullPointerException();
        }
        PluginState state = (PluginState) pluginStates.get(descriptor);
        if (state == null) {
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR);
        }
        try {
            state.activate(descriptor, isStarted);
        }
        catch (PluginEngineException pee) {
            lastErrors.put(descriptor, pee);
            throw pee;
        }
    }

    /**
     * Walks Starting, then startPlugin, then Activated. Starting writes auto-start false, so a
     * start that never finishes is not retried at the next boot. On failure the error is recorded
     * and the plugin falls back to Resolved with auto-start false.
     */
    public void activatePluginInternal(PluginDescriptor descriptor) 
            throws PluginEngineException {
        try{
            stateStarting(descriptor);
            startPlugin(descriptor);
            stateActivated(descriptor);
        }catch(PluginEngineException pee){
            lastErrors.put(descriptor,pee);
            stateResolved(descriptor, false);
            throw pee;
        }
    }

    /**
     * The listener list is guarded by its own monitor rather than the engine lock, so listeners
     * can be added while a synchronized lifecycle call is running.
     */
    public void addEventListener(PluginEngineEventListener listener) {
        synchronized (listeners) {
            System.out.println("added listeners");
            listeners.add(listener);
        }
    }

    /**
     * The module's properties are parsed here and then handed to every checker with the trusted
     * flag; a checker rejects the module by throwing.
     */
    protected void checkInstallable(File moduleFile, boolean trusted) 
            throws PluginEngineException {
        PluginInfo info = loadPlugin(moduleFile);
        
        for(Iterator itr = pluginCheckers.iterator(); itr.hasNext();){
            PluginChecker checker = (PluginChecker)itr.next();
            checker.assertInstallable(moduleFile, info, trusted);
        }
    }
    
    /**
     * Only trusted operations need the pluginAdmin permission, and only when a security manager is
     * installed; untrusted calls skip the check.
     */
    private void checkPermission(boolean trusted) throws SecurityException {
        if (trusted) {
            SecurityManager manager = System.getSecurityManager();
            if(manager != null){
                manager.checkPermission(new PluginEnginePermission("pluginAdmin"));
            }
        }
        
    }
    
    /**
     * Like checkInstallable, but each checker also gets the existing descriptor and its sequence
     * id so it can compare the new module against the installed one.
     */
    protected void checkUpdatable(PluginDescriptor descriptor,
            File moduleFile, boolean trusted) 
            throws PluginEngineException {
        PluginInfo info = loadPlugin(moduleFile);
        String seqId = getPluginSequenceId(descriptor);

        for(Iterator itr = pluginCheckers.iterator(); itr.hasNext();){
            PluginChecker checker = (PluginChecker)itr.next();
            checker.assertUpdatable(moduleFile, info, descriptor, seqId, trusted);
        }
        
    }

    /**
     * Unregisters the providers of every installed plugin and then deletes the whole repository
     * directory; the in-memory maps and lists are left as they are.
     */
    public void clear() {
        removeAllProviders();
        IOUtil.deleteDirectoryAndFiles(new File(reposPath));
    }

    /**
     * Takes the loader out of the map and still uses it to resolve the old provider classes, so
     * their names can be removed before updatePluginInternal installs a new loader.
     */
    private void clearPluginStatus(PluginDescriptor descriptor) throws PluginEngineException {

        ClassLoader loader = (ClassLoader) classLoaders.remove(descriptor);
        Provider[] addList = ProviderRepository.getProviders(descriptor
                .getProviders(), loader);
        for (int i = 0; i < addList.length; i++) {          //unregist all providers
            providerRepository.removeProvider(addList[i].getName());
        }
    }

    public synchronized void deactivatePlugin(PluginDescriptor descriptor) throws PluginEngineException {
        if (descriptor == null) {
            throw new NullPointerException();
        }
        PluginState state = (PluginState) pluginStates.get(descriptor);
        if (state == null) {
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR);
        }
        state.deactivate(descriptor);
    }

    /**
     * Copies the listeners under the lock and calls them outside it, so a listener can add or
     * remove listeners without a ConcurrentModificationException and without holding the lock.
     */
    private void fireEvent(PluginEngineEvent event) {
        PluginEngineEventListener[] currentListeners = null;
        synchronized (listeners) {
            currentListeners = (PluginEngineEventListener[]) listeners.toArray(new PluginEngineEventListener[0]);
        }
System.out.println("currentListeners = " + currentListeners.length);
        for (int i = 0; i < currentListeners.length; i++) {
            currentListeners[i].fireEvent(event);
        }
    }

    /**
     * Reads the persisted auto-start string for the plugin's sequence id and parses it as a
     * boolean.
     */
    boolean getAutoStart(PluginDescriptor descriptor) {
        String seqId = getPluginSequenceId(descriptor);
        String autoStart = storageManager.getAutoStartSetting(seqId);
        return jp.co.beltelio.xcp.java.lang.Boolean.parseBoolean(autoStart);
    }

    public PluginDescriptor getPlugin(String pluginId) {
        synchronized(idToDescriptor){
            return (PluginDescriptor) idToDescriptor.get(pluginId);
        }
    }

    /**
     * Resolves the stored archive through the descriptor's sequence id.
     */
    public String getPluginArchivePath(PluginDescriptor descriptor) {
        return storageManager.getFullPath(getPluginSequenceId(descriptor));
    }

    public PluginDescriptor getPluginBySeqId(String seqId){
        synchronized(seqIdToDescriptor){
            return (PluginDescriptor)seqIdToDescriptor.get(seqId);
        }
    }
    
    public ClassLoader getPluginClassLoader(PluginDescriptor descriptor) {
        return (ClassLoader) classLoaders.get(descriptor);
    }

    /**
     * Returns a snapshot array; later registrations do not change it.
     */
    public ClassLoader[] getPluginClassLoaders() {
        return (ClassLoader[]) classLoaders.values()
                .toArray(new ClassLoader[0]);
    }

    Throwable getPluginLastError(PluginDescriptor descriptor) {
        return (Throwable) lastErrors.get(descriptor);
    }

    /**
     * Returns null for a descriptor that is not registered.
     */
    public String getPluginSequenceId(PluginDescriptor descriptor){
        return (String) descriptorToSeqId.get(descriptor);
    }

    int getPluginStatus(PluginDescriptor descriptor) {
        if (pluginStates.containsKey(descriptor)) {
            return ((PluginState) pluginStates.get(descriptor)).getCode();
        } else {
            return 32;
        }
    }

    /**
     * Example: with the default repository path and sequence id "3", this gives
     * repository/plugins/3/work, which is created on first request.
     */
    File getPluginWorkFile(PluginDescriptor descriptor) {
        String seqId = getPluginSequenceId(descriptor);
        File f = new File(pluginsDirectory.getPath() + File.separator + seqId,
                WORK_DIR_NAME);

        if (!f.exists()) {
            f.mkdirs();
        }
        return f;
    }

    protected long getSequenceNumber() {
        return sequenceNumber;
    }

    /**
     * Untrusted install, so no permission check is made and the trusted flag false goes to the
     * checkers and the class loader.
     */
    public PluginDescriptor installPlugin(String moduleFilePath) 
            throws PluginEngineException {
        return installPlugin(moduleFilePath, false);
    }
    
    /**
     * Steps: permission, checkers, store the archive under the current sequence id, register,
     * Resolved with auto-start true, write storage metadata with revision 0, advance and persist
     * the counter, then activate. If activation throws, the plugin stays installed and registered,
     * the error is in lastErrors, and the exception reaches the caller. Example: counter 5 gives
     * seqId "5", and the meta file then holds 6.
     */
    public synchronized PluginDescriptor installPlugin(String moduleFilePath, boolean trusted) 
            throws PluginEngineException , SecurityException {
        checkPermission(trusted);
        File moduleFile = new File(moduleFilePath);
        checkInstallable(moduleFile, trusted);
        PluginInfo info = loadPlugin(moduleFile);
        
        String seqId = Long.toString(sequenceNumber);
        File pluginArchive = storageManager.storePlugin(moduleFile, seqId);
        
        PluginDescriptorImpl descriptor = new PluginDescriptorImpl(
                sequenceNumber, this, info);
        registerPlugin(descriptor, pluginArchive, trusted, seqId, info);
        stateResolved(descriptor, true);

        storageManager.setPluginMetaData(seqId, pluginArchive, 
                0L, trusted, info.getClassLoaderType());

        // When the increment reaches Long.MAX_VALUE the counter restarts at 1, so Long.MAX_VALUE
        // itself is never used as an id.
        sequenceNumber++;
        if (sequenceNumber == Long.MAX_VALUE) {
            sequenceNumber = 1L;
        }
        // The meta file is written after the counter advances, so a restart does not hand this
        // seqId out again.
        updateMetaData();
        System.out.println("XPR Installed " + info.getId());
        activatePlugin(descriptor);
        return descriptor;
    }

    /**
     * True when the platform version compares equal to or greater than the version the plugin
     * requires.
     */
    private boolean isCompatibleWith(Version version) {
        return (platformVersion.compareTo(version) >= 0);
    }

    /**
     * Sorts the shared list in place by numeric sequence id, so "10" comes after "9" rather than
     * before it as it would in a string sort. The returned list is a read-only view of the live
     * list and shows later installs and uninstalls.
     */
    public List listPlugins() {
        Collections.sort(installedPlugins, new Comparator() {
            public int compare(Object o1, Object o2) {
                PluginDescriptorImpl desc1 = (PluginDescriptorImpl) o1;
                PluginDescriptorImpl desc2 = (PluginDescriptorImpl) o2;

                Long number1 = Long.valueOf(desc1.getSequenceId());
                Long number2 = Long.valueOf(desc2.getSequenceId());

                return number1.compareTo(number2);
            }
        });

        return Collections.unmodifiableList(installedPlugins);
    }

    /**
     * A missing meta file leaves the counter at its initial 1. Otherwise one DataOutput-format
     * long is read; a file shorter than eight bytes gives an EOFException, which loadSettings
     * turns into INTERNAL_ERROR.
     */
    private void loadMetaData(File metaFile) throws IOException {
        if (!metaFile.exists()) {
            return;
        }
        FileInputStream fis = null;
        DataInputStream dis = null;
        try {
            fis = new FileInputStream(metaFile);
            dis = new DataInputStream(fis);
            sequenceNumber = dis.readLong();
        } finally {
            if (dis != null) {
                try {
                    dis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                }
            }
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
        }
    }

    /**
     * The jar is closed in finally whether or not parsing succeeds. An IOException while opening
     * or reading becomes INTERNAL_ERROR with the cause attached, and a failure to close is only
     * logged.
     */
    public PluginInfo loadPlugin(File moduleFile) throws PluginEngineException {
        JarFile jarFile = null;
        Properties props = null;
        try {
            jarFile = new JarFile(moduleFile);
            props = PropertyUtil.loadProperties(jarFile, PLUGIN_PROPERTIES_PATH);
            return new PluginInfo(props);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR, ioe);
        } finally {
            try {
                if (jarFile != null) {
                    jarFile.close();
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
                LoggerUtil.info(ioe.getMessage());
            }
        }
    }

    public PluginInfo loadPlugin(String moduleFilePath) 
            throws PluginEngineException {
        return loadPlugin(new File(moduleFilePath));
    }

    /**
     * Reads the repository path, platform version and heap budget from system properties, creating
     * the plugins directory if needed. A non-numeric maxheapsize value throws
     * NumberFormatException out of the constructor.
     */
    private void loadProperties() {
        reposPath = System.getProperty(
                "jp.co.beltelio.jcp.pluginengine.storagedir",
                DEFAULT_REPOSITORY_DIR);
        pluginsDirectory = new File(reposPath + File.separator
                + PLUGINS_DIRECTORY);
        if (!pluginsDirectory.exists()) {
            pluginsDirectory.mkdirs();
        }
        platformVersion = new Version(System.getProperty(
                "jp.co.beltelio.jcp.pluginengine.version", DEFAULT_VERSION));
        
        pluginMaxHeapSize = DEFAULT_PLUGIN_MAX_HEAP_SIZE;
        String maxHeapSize = System.getProperty("jp.co.beltelio.xcp.plugin.maxheapsize", null);
        if(maxHeapSize != null){
            pluginMaxHeapSize = Long.parseLong(maxHeapSize);
        }
        LoggerUtil.info("[XPR]Plugin Max Heap Size = " + pluginMaxHeapSize);
    }

    /**
     * Ensures the repository directory exists before the meta file is read from it.
     */
    private void loadSettings() throws PluginEngineException {
        File f = new File(reposPath);
        f.mkdirs();
        File f2 = new File(reposPath, META_FILE_NAME);
        try {
            loadMetaData(f2);
        } catch (IOException ioe) {
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR, ioe);
        }
    }

    /**
     * Creates the plugin's class loader, puts it in Resolved state, and adds its providers to the
     * repository. It then fills the descriptor maps and the installed list and adds its declared
     * memory. unregisterPlugin must undo every entry made here.
     */
    public void registerPlugin(PluginDescriptor pd, File pluginArchive, 
            boolean trusted, String seqId, PluginInfo pinfo)
            throws PluginEngineException {
        ClassLoader classLoader = PluginUtil.createPluginClassLoader(
                pluginArchive, trusted);
        pluginStates.put(pd, new ResolvedState(this, this));
        Provider[] addList = ProviderRepository.getProviders(pd.getProviders(), 
                classLoader);
        for (int i = 0; i < addList.length; i++) {
            providerRepository.addProvider(addList[i]);
        }

        for (int i = 0; i < addList.length; i++) {
            System.out.println("[Provider]" + addList[i].getName());
        }
        classLoaders.put(pd, classLoader);
        lastErrors.put(pd, null);
        synchronized (idToDescriptor) {
            idToDescriptor.put(pd.getId(), pd);
        }
        installedPlugins.add(pd);
        descriptorToSeqId.put(pd, seqId);
        synchronized (seqIdToDescriptor) {
            seqIdToDescriptor.put(seqId, pd);
        }
        
        // Example: with the default budget of 10,485,760 and a plugin declaring 2,097,152,
        // memoryUsage becomes 2,097,152 and the logged rest is 8,388,608.
        memoryUsage += pinfo.getMaxMemoryUsage();
        maxMemoryUsageMap.put(pd, new Long(pinfo.getMaxMemoryUsage()));
        LoggerUtil.info("[XPR:Register]MemoryUsage("+pd.getId()+")= "+pinfo.getMaxMemoryUsage()
                +"(Rest = "+(pluginMaxHeapSize - memoryUsage)+")");
    }

    /**
     * Swaps the old declared amount for the new one in the total; for example, a total of 5 MiB
     * with old 2 MiB and new 3 MiB gives 6 MiB. The descriptor must already be in
     * maxMemoryUsageMap, or unboxing the missing value throws NullPointerException.
     */
    private void updateMemoryUsage(PluginDescriptor descriptor, long newUsage){
        long oldUsage = ((Long)maxMemoryUsageMap.get(descriptor)).longValue();
        maxMemoryUsageMap.put(descriptor, new Long(newUsage));
        memoryUsage = memoryUsage - oldUsage + newUsage;
        LoggerUtil.info("[XPR]MemoryUsage Update("+descriptor.getId()+")= "
                +oldUsage+"->"+newUsage+"(Rest = "+(pluginMaxHeapSize - memoryUsage)+")");
    }
    
    /**
     * Only unregisters provider names; the plugins remain installed and keep their state entries.
     */
    public void removeAllProviders() {
        for (Iterator i = installedPlugins.iterator(); i.hasNext();) {
            PluginDescriptor p = (PluginDescriptor) i.next();
            providerRepository.unregistProviders(p.getProviders());
        }
    }

    public void removeEventListener(PluginEngineEventListener listener) {
        synchronized (listeners) {
            listeners.remove(listener);
        }
    }

    /**
     * Each storage entry maps a sequence-id key to an archive path. The entry is parsed, given a
     * descriptor with that numeric id, and registered with the trust flag returned by getCryption.
     * A plugin needing a newer platform stays registered but is forced to Resolved with auto-start
     * false and PLUGIN_UNSUPPORTED recorded. Entries that fail to load are logged and skipped.
     */
    private void restoreInstalledPlugins() {
        Iterator entries = storageManager.getLocationEntries().iterator();
        for (; entries.hasNext();) {
            Map.Entry entry = (Map.Entry) entries.next();
            String fullPath = (String) entry.getValue();
            File moduleFile = new File(fullPath);
            try {
                PluginInfo pinfo = loadPlugin(moduleFile);
                String seqId = (String) entry.getKey();  
                long seq = Long.parseLong(seqId);

                PluginDescriptorImpl pd = new PluginDescriptorImpl(seq, this,
                        pinfo);
                registerPlugin(pd, moduleFile, storageManager
                        .getCryption(seqId), seqId, pinfo);
                if (!isCompatibleWith(pinfo.getPlatformVersion())) {
                    // Plugin requires a newer platform version
                    PluginEngineException pee = new PluginEngineException(PluginEngineException.PLUGIN_UNSUPPORTED);
                    lastErrors.put(pd, pee);
                    stateResolved(pd, false);
                    LoggerUtil.info("Incompatible plugin:" + pd.getId());
                }
            } catch (PluginEngineException e) {
                e.printStackTrace();
                LoggerUtil.warning("Invalid plugin:" 
                        + moduleFile.getAbsolutePath()
                        + e.getMessage());
            } catch (Throwable th) {
                handleError(th);
            }
        }
    }

    /**
     * The plugin's main application, if one is declared, starts before its providers are
     * registered. If startPluginApp throws, the providers, USB drivers and interval hook are not
     * set up, and activatePluginInternal reverts the plugin to Resolved.
     */
    private void startPlugin(PluginDescriptor descriptor) throws PluginEngineException {
        ClassLoader loader = (ClassLoader) classLoaders.get(descriptor);
        System.out.println("[startPlugin]" + descriptor);
        Provider[] addList = ProviderRepository.getProviders(descriptor
                .getProviders(), loader);

        if(descriptor.getMainClassName() != null){
            appHandler.startPluginApp(descriptor, loader);
        }

        for (int i = 0; i < addList.length; i++) {
            providerRepository.registProvider(addList[i].getName());
        }
        driverHandler.registerDrivers(addList);
        intervalHandler
                .onPluginActivated(descriptor, loader);
    }

    /**
     * The isStarted guard makes this run once. Listeners get STARTED only after restore and
     * auto-start have finished.
     */
    private void startup() throws PluginEngineException {
        if (!isStarted) {
            loadSettings();
            restoreInstalledPlugins();
            LoggerUtil.info("Restore completed(" + storageManager.getCurrentSize() + ")");
            startupInstalledPlugins();
            isStarted = true;
            fireEvent(new PluginEngineEvent(PluginEngineEvent.STARTED, this, null));
        }
    }

    /**
     * A failed activation is logged (activatePlugin also records a PluginEngineException in
     * lastErrors) and the remaining plugins still start.
     */
    private void startupInstalledPlugins() {
        // Only plugins whose stored setting parses true are activated; restore has already set the
        // setting false for incompatible plugins.
        for (int i = 0; i < installedPlugins.size(); i++) {
            PluginDescriptor descriptor = (PluginDescriptor) installedPlugins.get(i);
            String autoStart = storageManager.getAutoStartSetting(getPluginSequenceId(descriptor));
            if (jp.co.beltelio.xcp.java.lang.Boolean.parseBoolean(autoStart)) {
                try {
                    activatePlugin(descriptor);
                } catch (PluginEngineException pee) {
                    pee.printStackTrace();
                    LoggerUtil.warning("Couldn't start plugin:" + descriptor.getId());
                } catch (RuntimeException re) {
                    re.printStackTrace();
                    LoggerUtil.warning("Couldn't start plugin:" + descriptor.getId());
                }
            }
        }
    }

    /**
     * Active and Pended write auto-start true. Starting and DisablePending write false, and
     * Resolved writes what the caller passes. The value is read back by startupInstalledPlugins at
     * the next boot.
     */
    public void stateActivated(PluginDescriptor descriptor) throws PluginEngineException {
        pluginStates.put(descriptor, new ActiveState(this));
        storageManager.setAutoStartSetting(getPluginSequenceId(descriptor), true);
    }

    public void stateDisablePending(PluginDescriptor descriptor) throws PluginEngineException {
        pluginStates.put(descriptor, new DisablePendingState(this));
        storageManager.setAutoStartSetting(getPluginSequenceId(descriptor), false);
    }

    public void statePended(PluginDescriptor descriptor) throws PluginEngineException {
        pluginStates.put(descriptor, new PendingState(this, this));
        storageManager.setAutoStartSetting(getPluginSequenceId(descriptor), true);
    }

    public void stateResolved(PluginDescriptor descriptor, boolean autoStart) throws PluginEngineException {
        pluginStates.put(descriptor, new ResolvedState(this, this));
        storageManager.setAutoStartSetting(getPluginSequenceId(descriptor), autoStart);
    }

    public void stateStarting(PluginDescriptor descriptor) throws PluginEngineException {
        pluginStates.put(descriptor, new StartingState());
        storageManager.setAutoStartSetting(getPluginSequenceId(descriptor), false);
    }

    /**
     * Looks up the descriptor's state and delegates to it, throwing INTERNAL_ERROR if the plugin
     * has no state.
     */
    public synchronized void uninstallPlugin(PluginDescriptor descriptor) throws PluginEngineException {
        if (descriptor == null) {
            throw new NullPointerException();
        }
        PluginState state = (PluginState) pluginStates.get(descriptor);
        if (state == null) {
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR);
        }
        state.uninstall(descriptor);
    }

    /**
     * The sequence id must be read before unregisterPlugin, because that call removes the mapping
     * needed to find the stored archive.
     */
    public void uninstallPluginInternal(PluginDescriptor descriptor) throws PluginEngineException {
        String seqId = getPluginSequenceId(descriptor);
        unregisterPlugin(descriptor);
        storageManager.removePlugin(seqId);
        installedPlugins.remove(descriptor);
    }

    /**
     * The loader is read while it is still mapped so the provider classes can be resolved for
     * removal. The seqId is likewise read before descriptorToSeqId loses its entry.
     */
    private void unregisterPlugin(PluginDescriptor descriptor) throws PluginEngineException {
        ClassLoader loader = (ClassLoader) classLoaders.get(descriptor);
        Provider[] delList = ProviderRepository.getProviders(descriptor
                .getProviders(), loader);
        for (int i = 0; i < delList.length; i++) {
            providerRepository.removeProvider(delList[i].getName());
        }
        pluginStates.remove(descriptor);
        classLoaders.remove(descriptor);
        lastErrors.remove(descriptor);
        synchronized (idToDescriptor) {
            idToDescriptor.remove(descriptor.getId());
        }
        
        String seqId = getPluginSequenceId(descriptor);
        synchronized (seqIdToDescriptor) {
            seqIdToDescriptor.remove(seqId);
        }
        descriptorToSeqId.remove(descriptor);
        
        // Unboxing throws NullPointerException if the descriptor was never registered or was
        // already removed.
        long pluginMaxMemoryUsage =((Long)maxMemoryUsageMap.remove(descriptor)).longValue();
        memoryUsage -= pluginMaxMemoryUsage;
        
        LoggerUtil.info("[XPR:Unregister]MemoryUsage("+descriptor.getId()+")= "+pluginMaxMemoryUsage
                +"(Rest = "+(pluginMaxHeapSize - memoryUsage)+")");
    }

    /**
     * Overwrites the meta file with the single counter value; any IOException becomes
     * INTERNAL_ERROR after a warning is logged.
     */
    private void updateMetaData() throws PluginEngineException {
        FileOutputStream fos = null;
        DataOutputStream dos = null;
        try {
            fos = new FileOutputStream(new File(reposPath, META_FILE_NAME));
            dos = new DataOutputStream(fos);
            dos.writeLong(sequenceNumber);
        } catch (IOException ioe) {
            LoggerUtil.warning(ioe.getMessage());
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR, ioe);
        } finally {
            if (dos != null) {
                try {
                    dos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    LoggerUtil.severe(ioe.getMessage());
                }
            }
        }
    }

    /**
     * Untrusted update, so no permission check is made.
     */
    public void updatePlugin(PluginDescriptor descriptor, String newModulePath)
            throws PluginEngineException {
        updatePlugin(descriptor, newModulePath, false);
    }
    
    /**
     * Permission and checker validation run before the state lookup, and the state then decides
     * whether the update is carried out.
     */
    public synchronized void updatePlugin(PluginDescriptor descriptor, String newModulePath, 
            boolean trusted)
            throws PluginEngineException {
        checkPermission(trusted);
        checkUpdatable(descriptor, new File(newModulePath), trusted);
        PluginState state = (PluginState) pluginStates.get(descriptor);
        if (descriptor == null) {
            throw new NullPointerException();
        }
        if (state == null) {
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR);
        }
        state.update(descriptor, newModulePath, trusted);
    }

    /**
     * Replaces the stored archive, refreshes the descriptor from the new properties, and builds a
     * new class loader whose providers are added to the repository. It then records revision+1 in
     * storage (for example, read 0 and store 1) and replaces the plugin's memory figure.
     */
    public void updatePluginInternal(PluginDescriptor descriptor, 
            String newModulePath, boolean trusted) throws PluginEngineException {
        checkPermission(trusted);
        File moduleFile = new File(newModulePath);
        String seqId = getPluginSequenceId(descriptor);

        // Old providers and the old loader are dropped before storage is touched. The finally
        // block below only logs whether the update completed; it does not restore them if a later
        // step throws.
        clearPluginStatus(descriptor);
        boolean isComplete = false;
        try {
            long revision = storageManager.getRevision(seqId);
            File pluginArchive = storageManager.updatePlugin(
                    moduleFile, seqId, revision);

            PluginInfo pinfo = loadPlugin(pluginArchive);
            ((PluginDescriptorOperation) descriptor).updateInformation(pinfo);

            LoggerUtil.info("[XPR]trust:" + trusted);

            ClassLoader newLoader = PluginUtil.createPluginClassLoader(
                    pluginArchive, trusted);
            classLoaders.put(descriptor, newLoader);
            Provider[] addList = ProviderRepository.getProviders(descriptor
                    .getProviders(), newLoader);
            for (int i = 0; i < addList.length; i++) {
                providerRepository.addProvider(addList[i]);
            }
            revision++;
            storageManager.setPluginMetaData(seqId, pluginArchive,
                    revision, trusted);
            updateMemoryUsage(descriptor, pinfo.getMaxMemoryUsage());
            isComplete = true;
        } finally {
            if (!isComplete) {
                LoggerUtil.info("Incomplete update");
            } else {
                LoggerUtil.info("Complete update");
            }
        }
    }

    /**
     * Advances the counter and returns the new value, with the same wrap to 1 at Long.MAX_VALUE as
     * installPlugin.
     */
    protected long updateSequenceNumber() {
        sequenceNumber++;
        if(sequenceNumber == Long.MAX_VALUE){
            sequenceNumber = 1L;
        }
        return sequenceNumber;
    }

    /**
     * Appended checkers run after the eight built-in ones for every later install and update.
     */
    public boolean addPluginChecker(PluginChecker checker){
        return pluginCheckers.add(checker);
    }

    public long getCurrentMemoryUsage(){
        return memoryUsage;
    }
    
    /**
     * Throws NullPointerException for a descriptor that is not registered, because the missing
     * Long is unboxed.
     */
    public long getMaxMemoryUsage(PluginDescriptor descriptor){
        return ((Long)maxMemoryUsageMap.get(descriptor)).longValue();
    }
    
    public long getPluginMaxHeapSize(){
        return pluginMaxHeapSize;
    }
}
