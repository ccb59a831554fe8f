/*
 * Exercises AccountingFacade against a test accounting plugin that PluginJars installs into the
 * plugin engine once for the whole class and stops after the last test. The first two tests share
 * that single installed provider: a context is created from a user, a password and attributes,
 * queried through the facade's static methods, then destroyed, and failures arrive as
 * AccountingFacadeException with the provider's exception as cause. The two-provider case cannot
 * use this engine, so it writes a config file naming two plugin jars, runs a separate JVM in test
 * mode and compares its whole printed output.
 */
package jp.co.beltelio.xcp.accounting.api;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.accounting.AccountingException;
import jp.co.beltelio.xcp.accounting.Feature;
import jp.co.beltelio.xcp.accounting.InvalidCredentialException;
import jp.co.beltelio.xcp.accounting.spi.AccountingModule;
import jp.co.beltelio.xcp.accounting.spi.AccountingProvider;
import jp.co.beltelio.xcp.plugin.api.PluginJars;
import jp.co.beltelio.xcp.testplugin.AccountingPlugin;
import jp.co.beltelio.xcp.testplugin.TestModeAccounting;

/** AccountingFacade with a test accounting plugin installed through the plugin engine. */
class AccountingFacadeTest {

    @TempDir
    static File dir;

    private static PluginJars jars;

    /**
     * Manifest-style properties for a plugin jar: its id, no restart, and AccountingPlugin
     * registered as the ".0" AccountingProvider entry; the installed plugin and both extra jars
     * differ only in id.
     */
    private static Properties props(String id) {
        return PluginJars.props("Plugin-Id", id, "Need-Restart", "false",
                AccountingProvider.class.getName() + ".0", AccountingPlugin.class.getName());
    }

    /**
     * Builds a jar holding the plugin and its Module class under the given id without installing
     * it; only the out-of-process test uses such jars.
     */
    private static File pluginJar(String id) throws Exception {
        return jars.jar(id + ".jar", props(id), AccountingPlugin.class.getName(), AccountingPlugin.Module.class.getName());
    }

    @BeforeAll
    static void installPlugin() throws Exception {
        // Every test but the last relies on this being the only accounting provider present.
        jars = PluginJars.install(dir, props("i5.accounting"), AccountingPlugin.class, AccountingPlugin.Module.class);
    }

    @AfterAll
    static void stopEngine() {
        jars.stopEngine();
    }

    @Test
    void oneProviderServesTheUsersAccounts() throws Exception {
        assertTrue(AccountingFacade.isEnable());
        // "alice"/"secret" is the pair the test plugin accepts; the dept attribute given here
        // comes back through getAttribute below.
        AccountingModule m = AccountingFacade.createContext("alice", "secret", Collections.singletonMap("dept", "sales"));

        // The account list and the counts 12 and 500 are the values the test plugin reports,
        // passed through the facade.
        assertArrayEquals(new String[] {"A-100", "A-200"}, AccountingFacade.getAccountIDList(m));
        assertEquals(12, AccountingFacade.getCurrentImpressions(m).getCurrentImpression(Feature.COPY_MONOCHROME));
        assertEquals(500, AccountingFacade.getUpperLimitCollections(m).getUpperLimit(Feature.COPY_MONOCHROME));
        assertEquals("sales", AccountingFacade.getAttribute(m).get("dept"));
        // Returns normally for a listed account; an unlisted one throws, as the next test shows.
        AccountingFacade.validateAccountID(m, "A-200");
        AccountingFacade.destroyContext(m);
        // The context is the plugin's own Module object, so the cast shows destroyContext reached
        // the module's termination.
        assertTrue(((AccountingPlugin.Module) m).terminated);
    }

    @Test
    void badCredentialAndUnknownAccountFail() throws Exception {
        // A wrong password fails createContext, with null attributes accepted; the cause is the
        // plugin's InvalidCredentialException.
        AccountingFacadeException e = assertThrows(AccountingFacadeException.class,
                () -> AccountingFacade.createContext("alice", "guess", null));
        assertInstanceOf(InvalidCredentialException.class, e.getCause());

        AccountingModule m = AccountingFacade.createContext("alice", "secret", null);
        e = assertThrows(AccountingFacadeException.class, () -> AccountingFacade.validateAccountID(m, "B-1"));
        // An exact class check, so the credential subclass would not pass here.
        assertEquals(AccountingException.class, e.getCause().getClass());
    }

    /**
     * The engine refuses a second accounting plugin, so two providers are set up in
     * ServiceManager's test mode, which is read once per JVM: in a JVM of its own.
     */
    @Test
    void twoProvidersAreAnIllegalConfiguration() throws Exception {
        Properties config = new Properties();
        // Each key names a plugin and its value the jar path; both jars register the same provider
        // class, giving two providers.
        config.setProperty("i5.acc1", pluginJar("i5.acc1").getPath());
        config.setProperty("i5.acc2", pluginJar("i5.acc2").getPath());
        File configDir = new File(dir, "config");
        configDir.mkdir();
        OutputStream out = new FileOutputStream(new File(configDir, "config.properties"));
        try {
            config.store(out, null);
        } finally {
            out.close();
        }

        // The child uses the same java binary and class path; the two properties switch test mode
        // on and point it at configDir, and stderr is merged so one read captures both streams.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dxcp.action.mode=test",
                "-Dxcp.action.config=" + configDir.getPath(), TestModeAccounting.class.getName())
                .redirectErrorStream(true).start();
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        InputStream in = p.getInputStream();
        byte[] b = new byte[4096];
        // Reads until the child closes its output and read returns -1.
        for (int n; (n = in.read(b)) > 0;) {
            output.write(b, 0, n);
        }
        // waitFor returns false on timeout, failing the test instead of hanging.
        assertTrue(p.waitFor(30, TimeUnit.SECONDS));
        // The trailing 2 is the number of providers found.
        assertEquals("false\nIllegal Configuration: No AccountingProvider or Multiple AccountingProvider is found : 2\n",
                output.toString("UTF-8"));
    }
}
