package jp.co.beltelio.xcp.testplugin;

import java.io.File;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.List;

import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;

/**
 * The plugin engine on a storage folder of the test's own; close() takes out the providers its
 * plugins added to java.security.Security and restores the storage folder property.
 */
public final class TestEngine {

    private static final String STORAGE = "jp.co.beltelio.jcp.pluginengine.storagedir";

    private final String oldStorage;
    private final List<Provider> oldProviders = Arrays.asList(Security.getProviders());

    public TestEngine(File storage) throws Exception {
        oldStorage = System.getProperty(STORAGE);
        System.setProperty(STORAGE, storage.getPath());
        XprFacade.softReset();
    }

    public PluginDescriptor install(File jar) throws Exception {
        return XprFacade.installPlugin(jar.getAbsolutePath());
    }

    public void close() {
        for (Provider p : Security.getProviders()) {
            if (!oldProviders.contains(p)) {
                Security.removeProvider(p.getName());
            }
        }
        if (oldStorage == null) {
            System.clearProperty(STORAGE);
        } else {
            System.setProperty(STORAGE, oldStorage);
        }
    }
}
