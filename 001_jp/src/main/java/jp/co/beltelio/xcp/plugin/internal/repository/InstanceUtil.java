package jp.co.beltelio.xcp.plugin.internal.repository;

import jp.co.beltelio.xcp.concurrent.Callable;
import jp.co.beltelio.xcp.concurrent.ExecutorService;
import jp.co.beltelio.xcp.main.Main;
import jp.co.beltelio.xcp.plugin.repository.Plugin;
import jp.co.beltelio.xcp.plugin.repository.PluginEngineException;
import jp.co.beltelio.xcp.plugin.repository.PluginException;

/**
 * Runs plugin code (constructors, onStart) on the platform's main thread: through
 * Main.getService() when the platform runs, directly when the engine is used outside Main.
 */
public class InstanceUtil {

    private InstanceUtil() {
    }

    /**
     * Builds an instance through the public constructor whose parameter types are exactly
     * <code>types</code>.
     *
     * @throws PluginEngineException any failure, with code -1 unless it is a
     * PluginEngineException already
     */
    public static Object newInstance(ClassLoader cl, String className, Class[] types,
            Object[] args) throws PluginEngineException {
        try {
            return run(new NewInstanceCallable(cl, className, types, args));
        } catch (PluginEngineException pee) {
            throw pee;
        } catch (Exception e) {
            throw new PluginEngineException(PluginEngineException.INTERNAL_ERROR,
                    className + ": " + e, e);
        }
    }

    /**
     * Calls the plugin's onStart. PluginException, RuntimeException and Error pass unchanged.
     */
    public static void startPluginInternal(Plugin plugin) throws PluginException {
        try {
            run(new PluginStartCallable(plugin));
        } catch (PluginException pe) {
            throw pe;
        } catch (RuntimeException re) {
            throw re;
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static Object run(Callable c) throws Exception {
        ExecutorService service = Main.getService();
        if (service == null) {
            return c.call();
        }
        return service.submit(c).get();
    }
}
