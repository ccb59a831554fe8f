/*
 * Installs a test auth plugin once for the whole class through the plugin engine, then drives
 * AuthFacade end to end. createContext builds a context from a service name and a credential map,
 * login turns that context into a UserHandle, and the handle's id, attributes, roles, permissions,
 * certificate and access control are read back. logout and doAction work on the same context
 * object. Every test relies on the install in installPlugin having succeeded, and the engine is
 * stopped only after the last test has run.
 */
package jp.co.beltelio.xcp.security.authapi;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.security.Permission;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.plugin.api.PluginJars;
import jp.co.beltelio.xcp.security.auth.core.AuthContext;
import jp.co.beltelio.xcp.security.auth.core.UserHandle;
import jp.co.beltelio.xcp.security.principal.Role;
import jp.co.beltelio.xcp.security.principal.SystemAdmin;
import jp.co.beltelio.xcp.testplugin.AuthActionFactory;
import jp.co.beltelio.xcp.testplugin.AuthConfigurationSpi;
import jp.co.beltelio.xcp.testplugin.AuthLoginModule;
import jp.co.beltelio.xcp.testplugin.AuthPolicySpi;
import jp.co.beltelio.xcp.testplugin.AuthProvider;

/** AuthFacade with the provider of a test auth plugin installed through the plugin engine. */
class AuthFacadeTest {

    /**
     * Static, so JUnit creates it once for the class and it outlives every test that uses the
     * plugin jars written into it.
     */
    @TempDir
    static File dir;

    /**
     * Kept so removePlugin can stop the engine that install started.
     */
    private static PluginJars jars;

    @BeforeAll
    static void installPlugin() throws Exception {
        // Provider.0 names the provider class the engine loads. The nested Echo class is listed on
        // its own because a nested class is a separate class file.
        jars = PluginJars.install(dir,
                PluginJars.props("Plugin-Id", "i5.auth", "Need-Restart", "false", "Provider.0", AuthProvider.class.getName()),
                AuthProvider.class, AuthConfigurationSpi.class, AuthLoginModule.class, AuthPolicySpi.class,
                AuthActionFactory.class, AuthActionFactory.Echo.class);
    }

    @AfterAll
    static void removePlugin() {
        // Runs once, after the last test, so every test sees the same installed provider.
        jars.stopEngine();
    }

    /**
     * Only the password varies: "secret" is accepted by the plugin's login module and "guess" is
     * refused.
     */
    private static Map<String, String> credentials(String password) {
        Map<String, String> m = new HashMap<String, String>();
        m.put("USER", "alice");
        m.put("Password", password);
        return m;
    }

    @Test
    void loginGivesWhatTheLoginModulePutIn() throws Exception {
        // Captures the JVM-wide JAAS configuration so the test can check that createContext leaves
        // it in place.
        Configuration installed = Configuration.getConfiguration();
        AuthContext ctx = AuthFacade.createContext("xcptest", credentials("secret"));
        // assertSame rather than assertEquals, so even an equal replacement of the global
        // Configuration fails the test.
        assertSame(installed, Configuration.getConfiguration());
        UserHandle u = AuthFacade.login(ctx);

        // Each value checked below comes from the plugin's login module or policy. The certificate
        // is compared with the module's Base64 constant after decoding it to bytes.
        assertEquals("uid-alice", AuthFacade.getUniqueId(u));
        assertEquals("alice@example.com", AuthFacade.getUserAttribute(u).get("MAIL"));
        Role[] roles = AuthFacade.getRoles(u);
        assertEquals(1, roles.length);
        assertInstanceOf(SystemAdmin.class, roles[0]);
        assertEquals(Arrays.asList(new Permission[] {AuthPolicySpi.ADMIN}), Arrays.asList(AuthFacade.getPermissions(u)));
        assertArrayEquals(Base64.getDecoder().decode(AuthLoginModule.CERT), AuthFacade.getCertificate(u));

        AuthFacade.logout(ctx);
        // After logout the subject's principal set is empty, so the handle no longer carries the
        // roles read above.
        assertTrue(u.getSubject().getPrincipals().isEmpty());
    }

    @Test
    void wrongPasswordFails() throws Exception {
        AuthContext ctx = AuthFacade.createContext("xcptest", credentials("guess"));
        // The module's FailedLoginException arrives wrapped as the cause of an
        // AuthFacadeException, not thrown as is.
        AuthFacadeException e = assertThrows(AuthFacadeException.class, () -> AuthFacade.login(ctx));
        assertInstanceOf(FailedLoginException.class, e.getCause());
    }

    @Test
    void accessControlDecodesLockedAndUnlockedKeys() throws Exception {
        UserHandle u = AuthFacade.login(AuthFacade.createContext("xcptest", credentials("secret")));
        AccessControl ac = AuthFacade.getAccessControl(u);

        // Index 5 of the cui array is expected locked and index 6 unlocked, so both decoding paths
        // are covered in one check.
        assertArrayEquals(new boolean[] {false, true, true}, ac.getPathway());
        assertFalse(ac.getService()[17], "serviceAccess.scan.url");
        assertFalse(ac.getCui()[5]);
        assertTrue(ac.getCui()[6]);
    }

    @Test
    void doActionRunsTheProvidersAction() throws Exception {
        AuthContext ctx = AuthFacade.createContext("xcptest", credentials("secret"));
        // Logs in on ctx before any action is run through it. The handle is not kept because
        // doAction takes the context.
        AuthFacade.login(ctx);

        // The echo action copies the MSG value back under the key echo. The provider refuses
        // reboot, and its ActionException becomes the cause of the facade's exception.
        assertEquals("hi", AuthFacade.doAction(ctx, "echo", Collections.singletonMap("MSG", "hi")).get("echo"));
        AuthFacadeException e = assertThrows(AuthFacadeException.class,
                () -> AuthFacade.doAction(ctx, "reboot", new HashMap<String, String>()));
        assertInstanceOf(ActionException.class, e.getCause());
    }
}
