package jp.co.beltelio.xcp.plugin.repository;

import java.util.List;

import jp.co.beltelio.xcp.plugin.internal.repository.PluginChecker;
import jp.co.beltelio.xcp.plugin.internal.repository.PluginInfo;

/**
 * Plugin engine
 *
 */
public interface PluginEngine {

    /**
     * activate plugin
     *
     * @param descriptor plugin descriptor
     * @throws PluginEngineException
     */
    void activatePlugin(PluginDescriptor descriptor) throws PluginEngineException;
    
    /**
     * deactivate plugin
     * 
     * @param descriptor plugin descriptor
     * @throws PluginEngineException
     */
    void deactivatePlugin(PluginDescriptor descriptor) throws PluginEngineException;
    
    /**
     * get plugin information
     * 
     * @param pluginId plugin id
     * @return plugin descriptor
     */
    PluginDescriptor getPlugin(String pluginId);
    
    /**
     * list plugin
     * 
     * @return list of plugin -- List<PluginDescriptor>
     */
    List listPlugins();
    
    /**
     * install plugin
     * 
     * @param srcPath source path of plugin
     * @return plugin descriptor
     * @throws PluginEngineException
     */
    PluginDescriptor installPlugin(String srcPath) throws PluginEngineException;

    /**
     * install plugin
     * 
     * @param srcPath source path of plugin
     * @param enablePluginId plugin id that the version check is skipped
     * @return plugin descriptor
     * @throws PluginEngineException
     */
    PluginDescriptor installPlugin(String srcPath,boolean enablePluginId) 
        throws PluginEngineException;


    /**
     * uninstall plugin
     *
     * @param descriptor plugin descriptor
     * @throws PluginEngineException
     */
    void uninstallPlugin(PluginDescriptor descriptor) throws PluginEngineException;

    /**
     * update plugin
     *
     * @param descriptor original plugin
     * @param srcPath source path of new version plugin
     * @throws PluginEngineException
     */
    void updatePlugin(PluginDescriptor descriptor, String srcPath) 
        throws PluginEngineException;
    
    
    /**
     * update plugin
     * 
     * @param descriptor original plugin
     * @param srcPath source path of new version plugin
     * @param enablePluginId plugin id that the version check is skipped
     */
    void updatePlugin(PluginDescriptor descriptor, String srcPath,boolean enablePluginId) 
            throws PluginEngineException;    
    
    /**
     * add plugin event listener
     * 
     * @param listener plugin event listener
     */
   void addEventListener(PluginEngineEventListener listener);

   /**
    * remove plugin event listener 
    * 
    * @param listener plugin event listener
    */
   void removeEventListener(PluginEngineEventListener listener);

   /**
    * get plugin repository path
    * 
    * @param pluginId plugin descriptor
    * @return reository path
    */
   String getPluginArchivePath(PluginDescriptor pluginId);

   /**
    * load plugin object
    * 
    * @param pluginId plugin id set parameters
    * @return plugin object
    * @throws PluginEngineException
    */
   PluginInfo loadPlugin(String pluginId) throws PluginEngineException;
   
   /**
    * load plugin class loader
    * 
    * @param descriptor plugin descriptor
    * @return plugin class loader
    */
   ClassLoader getPluginClassLoader(PluginDescriptor descriptor);
    
    /**
     * get plugin class loaders
     * 
     * @return plugin class loader
     */
    ClassLoader[] getPluginClassLoaders();

    /**
     * get platform version
     * 
     * @return platform version
     */
    Version getPlatformVersion();
    
    /**
     * plugin checker
     * 
     * @param checker plugin checker
     * @return flag
     */
    boolean addPluginChecker(PluginChecker checker);
    
    /**
     * get max plugin heap size
     * @return max plugin heap size
     */
    long getPluginMaxHeapSize();
    
    /**
     * get max memory usage of plugin
     * @param pdesc
     * @return max memory usage of plugin
     */
    long getMaxMemoryUsage(PluginDescriptor pdesc);
    
    /**
     * get current memory usage
     * @return current memory usage
     */
    long getCurrentMemoryUsage();
}
