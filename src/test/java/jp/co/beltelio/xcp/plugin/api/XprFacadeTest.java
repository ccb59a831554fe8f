/*
 * Drives the plugin engine through XprFacade's static methods, using jars that PluginJars packs
 * from six small classes compiled once into a folder shared by the class. Each test gets a fresh
 * storage folder: BeforeEach starts an engine on it, and AfterEach stops it, removing any security
 * provider added since, and clears the i3.started.* properties. The tests cover install,
 * deactivation, reset, update, uninstall and restart, as well as the status codes of refused
 * installs and failed starts. They also cover plugin services, class loaders and the file layout
 * the engine writes under storage.
 */
package jp.co.beltelio.xcp.plugin.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilePermission;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Provider;
import java.security.Security;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.concurrent.Callable;
import jp.co.beltelio.xcp.hotplugd.JNIUsbDeviceDescriptor;
import jp.co.beltelio.xcp.hotplugd.driverinfo.USBDriverInfoRepository;
import jp.co.beltelio.xcp.jniusb.USBDeviceDescriptor;
import jp.co.beltelio.xcp.main.Main;
import jp.co.beltelio.xcp.main.MonoThreadExecutor;
import jp.co.beltelio.xcp.plugin.internal.repository.AccountingPluginChecker;
import jp.co.beltelio.xcp.plugin.repository.PluginDescriptor;
import jp.co.beltelio.xcp.plugin.repository.WebUIPluginDescriptor;
import jp.co.beltelio.xcp.util.ServiceManager;

/**
 * The plugin engine's jobs through XprFacade, with plugin jars built in a temporary folder.
 */
class XprFacadeTest {

    /**
     * In the refusals test this is set to 1 before a soft reset, after which a second install is
     * refused with -109.
     */
    private static final String MAXPLUGIN = "jp.co.beltelio.jcp.pluginengine.maxplugin";

    /**
     * Static, so the compiled classes and built jars are made once and shared by every test.
     */
    @TempDir
    static File root;

    private static PluginJars jars;

    /**
     * An instance field, so each test starts its engine on an empty storage folder.
     */
    @TempDir
    File storage;

    @BeforeAll
    static void compilePlugins() throws IOException {
        jars = new PluginJars(root);
        Map<String, String> src = new LinkedHashMap<String, String>();
        // onStart records the running thread's name under i3.started.<plugin id>, which shows
        // whether onStart ran and on which thread.
        src.put("t.Starter", "package t;\n"
                + "import jp.co.beltelio.xcp.plugin.repository.*;\n"
                + "public class Starter extends Plugin {\n"
                + "  public Starter(PluginDescriptor d) { super(d); }\n"
                + "  public void onStart() {\n"
                + "    System.out.println(\"started \" + getDescriptor().getId());\n"
                + "    System.setProperty(\"i3.started.\" + getDescriptor().getId(),"
                + " Thread.currentThread().getName());\n"
                + "  }\n"
                + "}\n");
        // Registers TerminalFactory I3A with one driver row for vendor 0x1234 and product 0x5678,
        // which the install test later resolves through USBDriverInfoRepository.
        src.put("t.ProvA", "package t;\n"
                + "public class ProvA extends java.security.Provider {\n"
                + "  public ProvA() {\n"
                + "    super(\"I3TestProvA\", 1.0, \"test\");\n"
                + "    put(\"TerminalFactory.I3A\", \"t.None\");\n"
                + "    put(\"TerminalFactory.I3A.FriendlyName.0\", \"Test reader\");\n"
                + "    put(\"TerminalFactory.I3A.VendorID.0\", \"0x1234\");\n"
                + "    put(\"TerminalFactory.I3A.ProductID.0\", \"0x5678\");\n"
                + "  }\n"
                + "}\n");
        // Failing throws a checked PluginException and Crashing an unchecked exception; installs
        // give -105 and -111 for them.
        src.put("t.Failing", "package t;\n"
                + "import jp.co.beltelio.xcp.plugin.repository.*;\n"
                + "public class Failing extends Plugin {\n"
                + "  public Failing(PluginDescriptor d) { super(d); }\n"
                + "  public void onStart() throws PluginException {\n"
                + "    throw new PluginException(\"no start\");\n"
                + "  }\n"
                + "}\n");
        src.put("t.Crashing", "package t;\n"
                + "import jp.co.beltelio.xcp.plugin.repository.*;\n"
                + "public class Crashing extends Plugin {\n"
                + "  public Crashing(PluginDescriptor d) { super(d); }\n"
                + "  public void onStart() { throw new IllegalStateException(\"crash\"); }\n"
                + "}\n");
        src.put("t.Svc", "package t;\n"
                + "public class Svc implements Runnable { public void run() {} }\n");
        // Has the descriptor constructor but does not extend Plugin; as a main class it leaves its
        // plugin at state 2 after a soft reset.
        src.put("t.NotPlugin", "package t;\n"
                + "public class NotPlugin {\n"
                + "  public NotPlugin(jp.co.beltelio.xcp.plugin.repository.PluginDescriptor d) {}\n"
                + "}\n");
        // Writes the sources under root/src and compiles them for release 8 into root/classes
        // against the platform's classes; a compiler error throws IOException.
        jars.compile(src);
    }

    @BeforeEach
    void launch() throws Exception {
        jars.startEngine(storage);
    }

    @AfterEach
    void clear() {
        jars.stopEngine();
        // Keys are copied to an array first, so properties can be cleared while walking them.
        for (Object key : System.getProperties().keySet().toArray()) {
            if (((String) key).startsWith("i3.started.")) {
                System.clearProperty((String) key);
            }
        }
    }

    /**
     * A jar with plugin.properties only and no classes; more holds key/value pairs, and Plugin-Id
     * is always set from id last.
     */
    private File plain(String name, String id, String... more) throws IOException {
        Properties p = PluginJars.props(more);
        p.setProperty("Plugin-Id", id);
        return jars.jar(name, p);
    }

    @Test
    void launchOnNewStorageGivesEmptyEngine() {
        // A fresh storage gives an initialized engine with no plugins and creates storage/plugins.
        assertTrue(XprFacade.isInitialized());
        assertEquals(0, XprFacade.listPlugin().length);
        assertTrue(new File(storage, "plugins").isDirectory());
    }

    @Test
    void installStartsPluginOnMainThread() throws Exception {
        Properties p = PluginJars.props("Plugin-Id", "test.a", "Need-Restart", "false",
                "Plugin-Main-Class", "t.Starter", "Provider.0", "t.ProvA");
        File jar = jars.jar("a.jar", p, "t.Starter", "t.ProvA");

        final MonoThreadExecutor[] exec = new MonoThreadExecutor[1];
        // The executor needs its thread at construction, and the thread's Runnable needs the
        // executor, so the array lets the Runnable read it once it exists.
        Thread main = new Thread(new Runnable() {
            public void run() {
                exec[0].run();
            }
        }, "xcp-main");
        exec[0] = new MonoThreadExecutor(main);
        main.setDaemon(true);
        main.start();
        // Main's private static executorService is swapped for this executor during install and
        // restored in finally, so onStart is expected on xcp-main.
        Field service = Main.class.getDeclaredField("executorService");
        service.setAccessible(true);
        Object before = service.get(null);
        service.set(null, exec[0]);
        PluginDescriptor d;
        try {
            d = XprFacade.installPlugin(jar.getAbsolutePath());
        } finally {
            service.set(null, before);
            // A task throwing ThreadDeath is submitted before join waits up to 5 s; the thread is
            // a daemon, so it cannot outlive the JVM either way.
            exec[0].submit(new Callable() {
                public Object call() {
                    throw new ThreadDeath();
                }
            });
            main.join(5000);
        }

        // With Need-Restart false the installed plugin is at state 8 at once.
        assertEquals(8, d.getState());
        assertEquals("xcp-main", System.getProperty("i3.started.test.a"));
        assertNotNull(Security.getProvider("I3TestProvA"));
        // ProvA's driver row now resolves a device with vendor 0x1234 and product 0x5678 to I3A.
        assertEquals("I3A", USBDriverInfoRepository.getInstance().getService(new JNIUsbDeviceDescriptor(new USBDeviceDescriptor(0, 0, 0, 0x1234, 0x5678))));
        assertEquals(1, XprFacade.listPlugin().length);
        assertEquals("test.a", XprFacade.listPlugin()[0].getId());
        assertEquals(d, XprFacade.getPlugin("test.a"));
        File archive = new File(XprFacade.getPluginArchivePath("test.a"));
        assertTrue(archive.isFile());
        // The first install is stored under storage/plugins/1; canonical forms are compared
        // because the engine's path and the test's may be written differently.
        assertEquals(new File(storage, "plugins/1").getCanonicalFile(),
                archive.getParentFile().getCanonicalFile());
    }

    @Test
    void deactivateThenResetThenUninstall() throws Exception {
        XprFacade.installPlugin(plain("b.jar", "test.b", "Need-Restart", "false")
                .getAbsolutePath());
        XprFacade.deactivatePlugin("test.b");
        // Deactivation gives state 128, and a soft reset then brings the plugin to state 2.
        assertEquals(128, XprFacade.getPlugin("test.b").getState());

        XprFacade.softReset();
        assertEquals(2, XprFacade.getPlugin("test.b").getState());

        XprFacade.uninstallPlugin("test.b");
        assertEquals(0, XprFacade.listPlugin().length);
        assertFalse(new File(storage, "plugins/1").exists());
        XprFacadeException e = assertThrows(XprFacadeException.class,
                () -> XprFacade.getPlugin("test.b"));
        // Once uninstalled, its folder is gone and getPlugin throws with status -100.
        assertEquals(-100, e.getStatusCode());
    }

    @Test
    void needRestartWaitsForNextLaunch() throws Exception {
        Properties p = PluginJars.props("Plugin-Id", "test.c", "Plugin-Main-Class", "t.Starter");
        XprFacade.installPlugin(jars.jar("c.jar", p, "t.Starter").getAbsolutePath());
        // Without Need-Restart the plugin waits at state 64 and onStart has not run; the next soft
        // reset starts it at state 8.
        assertEquals(64, XprFacade.getPlugin("test.c").getState());
        assertNull(System.getProperty("i3.started.test.c"));

        XprFacade.softReset();
        assertEquals(8, XprFacade.getPlugin("test.c").getState());
        assertNotNull(System.getProperty("i3.started.test.c"));
    }

    @Test
    void updateStoresNewRevision() throws Exception {
        XprFacade.installPlugin(plain("d1.jar", "test.d", "Need-Restart", "false",
                "Plugin-Version", "1.0.0").getAbsolutePath());
        XprFacade.deactivatePlugin("test.d");
        XprFacade.softReset();

        // The update goes to a plugin that was deactivated and reset, and it keeps state 2 with
        // version 2.0.0.
        XprFacade.updatePlugin("test.d", plain("d2.jar", "test.d", "Need-Restart", "false",
                "Plugin-Version", "2.0.0").getAbsolutePath());

        PluginDescriptor d = XprFacade.getPlugin("test.d");
        assertEquals("2.0.0", d.getVersion().toString());
        assertEquals(2, d.getState());
        // The new archive's name ends with 1-0.jar, and storage/revision.properties maps key 1 to
        // 1.
        assertTrue(XprFacade.getPluginArchivePath("test.d").endsWith("1-0.jar"));
        Properties revisions = new Properties();
        FileInputStream in = new FileInputStream(new File(storage, "revision.properties"));
        try {
            revisions.load(in);
        } finally {
            in.close();
        }
        assertEquals("1", revisions.getProperty("1"));
    }

    @Test
    void webUiPluginLandsUnderWork() throws Exception {
        Map<String, Object> entries = new LinkedHashMap<String, Object>();
        // The zip holds the plugin jar under lib/, a war and a conf file; the war ends up in
        // work/webapp and the conf file in work/conf.
        entries.put("lib/web.jar", plain("web.jar", "test.web", "Need-Restart", "false"));
        entries.put("plugin.war", "war");
        entries.put("app.conf", "key=value");
        File zip = jars.zip("web.zip", entries);

        PluginDescriptor d = XprFacade.installPlugin(zip.getAbsolutePath());

        assertTrue(d instanceof WebUIPluginDescriptor);
        assertEquals(8, d.getState());
        assertTrue(new File(storage, "plugins/1/work/webapp/plugin.war").isFile());
        assertTrue(new File(storage, "plugins/1/work/conf/app.conf").isFile());

        Provider[] providers = Security.getProviders();
        XprFacade.restart();
        // Any provider present before restart that is gone after it is added back, so the JVM-wide
        // provider list is the same for later tests.
        for (Provider p : providers) {
            if (Security.getProvider(p.getName()) == null) {
                Security.addProvider(p);
            }
        }
        // After restart the engine lists no plugins and no longer knows test.web.
        assertEquals(0, XprFacade.listPlugin().length);
        assertEquals(-100, assertThrows(XprFacadeException.class,
                () -> XprFacade.getPlugin("test.web")).getStatusCode());
    }

    @Test
    void refusals() throws Exception {
        XprFacade.installPlugin(plain("e.jar", "test.e").getAbsolutePath());
        // Refusal codes: a duplicate id gives -101, Platform-Version 9.9.9 gives -106,
        // MaxMemoryUsage 20MB gives -4, and a missing Plugin-Id gives -103.
        assertRefused(-101, plain("e2.jar", "test.e"));
        assertRefused(-106, plain("f.jar", "test.f", "Platform-Version", "9.9.9"));
        assertRefused(-4, plain("g.jar", "test.g", "MaxMemoryUsage", "20MB"));
        assertRefused(-103, jars.jar("h.jar", PluginJars.props("Plugin-Name", "no id")));

        String old = System.setProperty(MAXPLUGIN, "1");
        try {
            // The reset follows the property change, so the new engine starts with the limit of 1
            // while test.e is installed.
            XprFacade.softReset();
            assertRefused(-109, plain("i.jar", "test.i"));
        } finally {
            if (old == null) {
                System.clearProperty(MAXPLUGIN);
            } else {
                System.setProperty(MAXPLUGIN, old);
            }
        }
        // Only test.e, the first install, is still present after all the refusals.
        assertEquals(1, XprFacade.listPlugin().length);
    }

    @Test
    void accountingCheckClosesTheJar() throws Exception {
        File jar = plain("acc.jar", "test.acc");
        new AccountingPluginChecker(null).assertInstallable(jar, null, false);
        // /proc/self/fd holds one link per open descriptor of this process; its canonical path is
        // the target, so a match would mean the checker left the jar open.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(fd.getCanonicalPath().equals(jar.getCanonicalPath()));
        }
    }

    @Test
    void failedStartGivesCodeAndLeavesPluginResolved() throws Exception {
        File failing = jars.jar("j.jar", PluginJars.props("Plugin-Id", "test.j", "Need-Restart",
                "false", "Plugin-Main-Class", "t.Failing"), "t.Failing");
        File crashing = jars.jar("k.jar", PluginJars.props("Plugin-Id", "test.k", "Need-Restart",
                "false", "Plugin-Main-Class", "t.Crashing"), "t.Crashing");

        assertRefused(-105, failing);
        assertRefused(-111, crashing);
        PluginDescriptor d = XprFacade.getPlugin("test.j");
        // The plugin whose start failed stays installed at state 2 with its last error recorded.
        assertEquals(2, d.getState());
        assertNotNull(d.getLastError());

        Map<String, Object> web = new LinkedHashMap<String, Object>();
        web.put("lib/wf.jar", jars.jar("wf.jar", PluginJars.props("Plugin-Id", "test.wf",
                "Need-Restart", "false", "Plugin-Main-Class", "t.Failing"), "t.Failing"));
        web.put("plugin.war", "war");
        // A web zip whose jar's main class fails is refused with the same -105 as a plain jar.
        assertRefused(-105, jars.zip("wf.zip", web));
        XprFacade.uninstallPlugin("test.wf");
        XprFacade.installPlugin(jars.jar("n.jar", PluginJars.props("Plugin-Id", "test.n",
                "Plugin-Main-Class", "t.NotPlugin"), "t.NotPlugin").getAbsolutePath());
        XprFacade.softReset();
        assertEquals(2, XprFacade.getPlugin("test.n").getState());
        XprFacade.uninstallPlugin("test.n");
    }

    private static void assertRefused(int code, File jar) {
        // installPlugin must throw XprFacadeException carrying exactly this status code.
        XprFacadeException e = assertThrows(XprFacadeException.class,
                () -> XprFacade.installPlugin(jar.getAbsolutePath()));
        assertEquals(code, e.getStatusCode());
    }

    @Test
    void serviceManagerGivesActivePluginServices() throws Exception {
        File folder = new File(storage, "a b");
        // The engine is restarted on a folder whose name has a space, so the plugin paths below
        // contain one.
        jars.stopEngine();
        jars.startEngine(folder);
        Properties p = PluginJars.props("Plugin-Id", "test.svc", "Need-Restart", "false",
                "java.lang.Runnable.0", "t.Svc");
        XprFacade.installPlugin(jars.jar("svc.jar", p, "t.Svc").getAbsolutePath());

        Object[] services = ServiceManager.getDefault().getServices(Runnable.class, "test.svc");

        // One service instance is expected, loaded by the plugin's own class loader.
        assertEquals(1, services.length);
        assertEquals("t.Svc", services[0].getClass().getName());
        assertEquals(XprFacade.getPluginClassLoader("test.svc"),
                services[0].getClass().getClassLoader());
        // Its protection domain grants read and write on a file under the plugin's work folder.
        assertTrue(services[0].getClass().getProtectionDomain().implies(new FilePermission(
                new File(folder, "plugins/1/work/f").getPath(), "read,write")));
    }

    @Test
    void serviceTypesAreAlgorithmNames() {
        List<String> types = Arrays.asList(XprFacade.getServiceTypes("MessageDigest"));
        // Algorithm names such as SHA-256 are listed, while attribute entries such as "SHA-256
        // ImplementedIn" are left out.
        assertTrue(types.contains("SHA-256"));
        assertFalse(types.contains("SHA-256 ImplementedIn"));
    }
}
