/*
 * Checks two ways of finding services for an interface. In the first, a plugin is declared through
 * a config file and ServiceManager is loaded reflectively in a loader of its own with test mode
 * switched on through system properties. In the second, AggregatedServiceLoader reads a
 * META-INF/services entry from a bare jar. Both use the Runnable class s.Svc, which is compiled
 * once and shared by the tests.
 */
package jp.co.beltelio.xcp.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.plugin.api.PluginJars;

/**
 * ServiceManager in test mode (its mode is read once per class loader, so it runs in a loader of
 * its own) and AggregatedServiceLoader. Production mode is in XprFacadeTest.
 */
class ServiceManagerTest {

    /**
     * A static temp folder is shared by every test in the class, so the compiled class, the jars
     * and config.properties all sit side by side in one folder.
     */
    @TempDir
    static File root;

    private static PluginJars jars;

    @BeforeAll
    static void compile() throws IOException {
        // s.Svc is compiled only once, before any test runs. Each test then packs its class file
        // into a jar of its own.
        jars = new PluginJars(root);
        Map<String, String> src = new LinkedHashMap<String, String>();
        src.put("s.Svc", "package s;\npublic class Svc implements Runnable { public void run() {} }\n");
        jars.compile(src);
    }

    @Test
    void testModeReadsPluginsFromConfig() throws Exception {
        // The manifest properties give the jar the plugin id test.mock and list s.Svc as entry 0
        // for java.lang.Runnable.
        File jar = jars.jar("mock.jar", PluginJars.props("Plugin-Id", "test.mock",
                "java.lang.Runnable.0", "s.Svc"), "s.Svc");
        Properties config = new Properties();
        // The config file maps the plugin id to the jar's absolute path, and xcp.action.config
        // below points at the folder holding this file.
        config.setProperty("test.mock", jar.getAbsolutePath());
        OutputStream out = new FileOutputStream(new File(root, "config.properties"));
        try {
            config.store(out, null);
        } finally {
            out.close();
        }

        // System.setProperty returns the previous value, or null if none was set, so the finally
        // block can put the old value back.
        String oldMode = System.setProperty("xcp.action.mode", "test");
        String oldConfig = System.setProperty("xcp.action.config", root.getPath());
        URL platform = ServiceManager.class.getProtectionDomain().getCodeSource().getLocation();
        // The parent is the system loader's parent, so the test classpath is invisible.
        // ServiceManager is therefore defined afresh from its own code location, while Runnable
        // still resolves through the bootstrap loader and stays the same Class on both sides.
        URLClassLoader isolated = new URLClassLoader(new URL[] { platform },
                ClassLoader.getSystemClassLoader().getParent());
        try {
            // The second argument, true, runs the static initialisation inside the isolated
            // loader, after the two properties have been set.
            Class manager = Class.forName(ServiceManager.class.getName(), true, isolated);
            // Reflection is needed because this ServiceManager is a different Class from the one
            // compiled into the test, so a cast to it would fail.
            Object def = manager.getMethod("getDefault").invoke(null);
            Object[] services = (Object[]) manager.getMethod("getServices", Class.class,
                    String.class).invoke(def, Runnable.class, "test.mock");

            assertEquals(1, services.length);
            assertEquals("s.Svc", services[0].getClass().getName());
        } finally {
            isolated.close();
            restore("xcp.action.mode", oldMode);
            restore("xcp.action.config", oldConfig);
        }
    }

    /**
     * Null means the property was absent before, so it is cleared rather than set to a value.
     */
    private static void restore(String key, String value) {
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    @Test
    void aggregatedLoaderFindsMetaInfServices() throws Exception {
        Map<String, Object> entries = new LinkedHashMap<String, Object>();
        // The entry holds a comment line and a trailing comment. The test expects both to be
        // ignored, leaving s.Svc as the only provider.
        entries.put("META-INF/services/java.lang.Runnable", "# services\ns.Svc # the one\n");
        entries.put("s/Svc.class", jars.classFile("s.Svc"));
        File jar = jars.zip("services.jar", entries);
        // With a null parent, only the bootstrap classes and this jar are visible, so no other
        // Runnable providers can be found.
        URLClassLoader loader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, null);
        try {
            Iterator it = new AggregatedServiceLoader(Runnable.class, loader).iterator();

            assertEquals("s.Svc", it.next().getClass().getName());
            // The iterator must be exhausted after one provider.
            assertFalse(it.hasNext());
        } finally {
            loader.close();
        }
    }
}
