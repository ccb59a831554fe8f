/*
 * Creates and starts a plugin's main object, then records it against its descriptor. The main
 * class named by the descriptor is instantiated through the given loader with the descriptor as
 * its only constructor argument. Any failure while starting is wrapped in a PluginEngineException
 * whose code depends on the failure's type.
 */
package jp.co.beltelio.xcp.plugin.internal.repository;

import java.security.AccessControlException;
import java.util.HashMap;
import java.util.Map;

import jp.co.beltelio.xcp.plugin.repository.Plugin;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.repository.PluginException;

/**
 * <p>Title: PluginAppLifecycleHandler</p>
 * <p>Description: PluginApp Life Cycle Handler</p>
 */
public class PluginAppLifecycleHandler {
    /** instances. */
    private Map instances = new HashMap();

    /**
     * コンストラクタ.
     */
    public PluginAppLifecycleHandler() {
        super();
    }

    /**
     *
     * @param descriptor PluginDescriptor
     * @param cl ClassLoader
     * @throws PluginEngineException ple
     */
    public void startPluginApp(PluginDescriptor descriptor, ClassLoader cl)
            throws PluginEngineException {

        // Creation happens outside the try below, so its failures reach the caller exactly as
        // thrown.
        Plugin plugin = (Plugin) InstanceUtil.newInstance(cl, descriptor.getMainClassName(),
                new Class[] { PluginDescriptor.class }, new Object[] { descriptor });
        try {
            InstanceUtil.startPluginInternal(plugin);
            // The plugin is stored only after a start without error, so a failed start leaves no
            // entry.
            instances.put(descriptor, plugin);
        } catch (PluginException pe) {
            throw new PluginEngineException(PluginEngineException.PLUGIN_OPERATION_FAILED,
                    pe.getMessage(), pe);
        } catch (AccessControlException ace) {
            // AccessControlException is a subclass of SecurityException, so it must be caught
            // first; both map to the security code, and anything else falls to the miscellaneous
            // code.
            throw new PluginEngineException(PluginEngineException.PLUGIN_SECURITY_EXCEPTION,
                    ace.getMessage(), ace);
        } catch (java.lang.SecurityException se) {
            throw new PluginEngineException(PluginEngineException.PLUGIN_SECURITY_EXCEPTION,
                    se.getMessage(), se);
        } catch (Throwable t) {
            throw new PluginEngineException(PluginEngineException.ERROR_PLUGIN_MISC_ERROR,
                    t.getMessage(), t);
        }

    }
}
