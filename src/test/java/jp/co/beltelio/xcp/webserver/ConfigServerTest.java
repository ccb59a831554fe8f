/*
 * Starts the config web server once for the whole class, with a generated web UI plugin installed,
 * and then drives it over HTTP on 127.0.0.1. Each test sends a session cookie, an Authorization
 * header or neither, and checks the status, the WWW-Authenticate header or the page body that
 * SessionFilter lets through, denies ("Login failed.") or forwards. Some tests temporarily set the
 * rsc.700.* system properties, which open free access, and clear them in finally blocks so later
 * tests see the default. The key-store test watches the server's log to check that it restarts and
 * still serves pages afterwards.
 */
package jp.co.beltelio.xcp.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import jp.co.beltelio.xcp.message.DefaultTopic;
import jp.co.beltelio.xcp.message.Message;
import jp.co.beltelio.xcp.plugin.api.PluginJars;
import jp.co.beltelio.xcp.plugin.api.XprFacade;
import jp.co.beltelio.xcp.sys.KeyStoreEventManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The config web server as Main's task 200 starts it, with one web UI plugin installed through
 * XprFacade before the start. Its war maps SessionFilter under /ko, /co (with errorForward), /ce
 * and /xx (an unknown authType). Ports 58001 and 59001 are fixed by the code on Linux.
 */
class ConfigServerTest {

    /**
     * The test expects the war to be served under this context path; webUIPlugin names the plugin
     * test.webui.
     */
    private static final String CTX = "/test_webui";

    /**
     * These cookie values carry the session ids that VirtualSessionWrapper defines for the KO and
     * CO roles and for the unknown case.
     */
    private static final String KO = "sid=" + VirtualSessionWrapper.SESSION_ID_KO;
    private static final String CO = "sid=" + VirtualSessionWrapper.SESSION_ID_CO;
    private static final String UNKNOWN = "sid=" + VirtualSessionWrapper.SESSION_ID_UNKNOWN;

    @TempDir
    static File dir;

    private static PluginJars jars;

    @BeforeAll
    static void launch() throws Exception {
        // The order matters: the engine is started first, then the plugin is installed, then
        // ConfigServer.launch is called, so the plugin is in place when the server starts.
        jars = new PluginJars(dir);
        jars.startEngine(new File(dir, "repo"));
        XprFacade.installPlugin(webUIPlugin().getPath());
        ConfigServer.launch();
    }

    @AfterAll
    static void stop() throws Exception {
        // ConfigServer has no public stop: free the fixed ports through its private one.
        final Method m = ConfigServer.class.getDeclaredMethod("stop", new Class[0]);
        m.setAccessible(true);
        // The private stop is invoked on the running instance so the fixed ports are freed, and
        // only then is the plugin engine stopped.
        m.invoke(ConfigServer.getInstance(), new Object[0]);
        jars.stopEngine();
    }

    @Test
    void answersOnBothPortsAfterLaunch() throws Exception {
        assertTrue(ConfigServer.getInstance().isStarted());
        // A 404 for a missing path on each port shows that both listeners answer. The page request
        // on 59001 shows that the plugin context is served there too.
        assertEquals(404, get("http://127.0.0.1:58001/nothing", null, null).code);
        assertEquals(404, get("http://127.0.0.1:59001/nothing", null, null).code);
        assertEquals("ko page", get("http://127.0.0.1:59001" + CTX + "/ko/page.html", KO, null).body);
    }

    @Test
    void koPassesItsRoleOrFreeAccessOnly() throws Exception {
        assertEquals("ko page", page("/ko/page.html", KO, null).body);
        assertTrue(page("/ko/page.html", CO, null).body.indexOf("Login failed.") >= 0);
        assertTrue(page("/ko/page.html", null, null).body.indexOf("Login failed.") >= 0);
        // With all three properties set to INTEGER:0, a request without a cookie passes the KO
        // filter. Setting rsc.700.854 to INTEGER:1 alone is enough to refuse it again.
        final String[] free = {"rsc.700.212", "rsc.700.215", "rsc.700.854"};
        try {
            for (int i = 0; i < free.length; i++) {
                System.setProperty(free[i], "INTEGER:0");
            }
            assertEquals("ko page", page("/ko/page.html", null, null).body);
            System.setProperty("rsc.700.854", "INTEGER:1");
            assertTrue(page("/ko/page.html", null, null).body.indexOf("Login failed.") >= 0);
        } finally {
            for (int i = 0; i < free.length; i++) {
                System.clearProperty(free[i]);
            }
        }
    }

    @Test
    void coPassesAStaffRoleOrFreeAccessElseForwards() throws Exception {
        assertEquals("co page", page("/co/page.html", CO, null).body);
        // The unknown session fails the CO check, so the filter forwards to its errorForward page,
        // /denied.html, whose body is "denied".
        assertEquals("denied", page("/co/page.html", UNKNOWN, null).body);
        try {
            // Here rsc.700.212 alone is enough to let a request without a cookie through the CO
            // filter, unlike the KO case above.
            System.setProperty("rsc.700.212", "INTEGER:0");
            assertEquals("co page", page("/co/page.html", null, null).body);
        } finally {
            System.clearProperty("rsc.700.212");
        }
    }

    @Test
    void ceAsksForBasicAndTakesTheCeUser() throws Exception {
        // A session cookie does not satisfy the CE filter: the filter answers 401 with a Basic
        // challenge whose realm is the context path.
        final Reply ask = page("/ce/page.html", KO, null);
        assertEquals(401, ask.code);
        assertEquals("Basic realm=" + CTX, ask.authenticate);
        // The test expects the first Basic credential to be accepted and the second to be refused
        // with the login-failed page.
        assertEquals("ce page", page("/ce/page.html", null, "Basic Y2U6cGFzcw==").body);
        assertTrue(page("/ce/page.html", null, "Basic Y2U6d3Jvbmc=").body.indexOf("Login failed.") >= 0);
    }

    @Test
    void unknownAuthTypeRefusesEveryone() throws Exception {
        assertTrue(page("/xx/page.html", KO, null).body.indexOf("Login failed.") >= 0);
    }

    @Test
    void keyStoreChangeOfPurposeZeroRestarts() throws Exception {
        final List lines = new ArrayList();
        // The handler collects the message of every record the ConfigServer logger publishes, so
        // the test can count the stop and start lines.
        final Handler h = new Handler() {
            public void publish(LogRecord r) {
                lines.add(r.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        final Logger log = Logger.getLogger(ConfigServer.class.getName());
        log.addHandler(h);
        try {
            KeyStoreEventManager.getInstance().onMessage(new Message(new DefaultTopic("keystore"), "1"));
            assertEquals(0, lines.size());
            // A key-store message with "1" logs nothing, while "0" logs a stop followed by a
            // start. The handler is removed before the page check, which then shows that the
            // server answers again after the restart.
            KeyStoreEventManager.getInstance().onMessage(new Message(new DefaultTopic("keystore"), "0"));
            assertEquals(2, lines.size());
            assertTrue(((String) lines.get(0)).startsWith("ConfigServer stop"));
            assertTrue(((String) lines.get(1)).startsWith("ConfigServer start"));
        } finally {
            log.removeHandler(h);
        }
        assertEquals("ko page", page("/ko/page.html", KO, null).body);
    }

    private static Reply page(String path, String cookie, String authorization) throws IOException {
        // Every role-check request goes to port 58001 under the plugin's context.
        return get("http://127.0.0.1:58001" + CTX + path, cookie, authorization);
    }

    private static Reply get(String url, String cookie, String authorization) throws IOException {
        // NO_PROXY makes sure a configured system proxy cannot intercept requests meant for the
        // local server.
        final HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        // "Connection: close" asks for the connection to be closed after the request, so no
        // connection is left open once the test ends.
        c.setRequestProperty("Connection", "close");
        if (cookie != null) {
            c.setRequestProperty("Cookie", cookie);
        }
        if (authorization != null) {
            c.setRequestProperty("Authorization", authorization);
        }
        final Reply r = new Reply();
        r.code = c.getResponseCode();
        r.authenticate = c.getHeaderField("WWW-Authenticate");
        // HttpURLConnection throws from getInputStream on status 400 and above, so the error
        // stream is read instead. It may be null when there is no body, and the check below
        // handles that.
        final InputStream in = r.code < 400 ? c.getInputStream() : c.getErrorStream();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (in != null) {
            final byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) > 0;) {
                out.write(buf, 0, n);
            }
            in.close();
        }
        // ISO-8859-1 maps each byte to one character, and trim drops surrounding whitespace so
        // bodies compare equal to the plain page texts.
        r.body = out.toString("ISO-8859-1").trim();
        return r;
    }

    private static class Reply {
        int code;
        String body;
        String authenticate;
    }

    /** A WebUI plugin zip: the plugin jar and plugin.war at its root. */
    private static File webUIPlugin() throws IOException {
        // The war holds web.xml with four filtered folders, a page in each and denied.html, which
        // is the CO filter's forward target.
        final Map war = new LinkedHashMap();
        war.put("WEB-INF/web.xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<web-app xmlns=\"http://java.sun.com/xml/ns/javaee\" version=\"2.5\">\n"
            + filter("ko", "KO", null) + filter("co", "CO", "/denied.html") + filter("ce", "CE", null)
            + filter("xx", "XX", null) + "</web-app>\n");
        war.put("ko/page.html", "ko page");
        war.put("co/page.html", "co page");
        war.put("ce/page.html", "ce page");
        war.put("xx/page.html", "xx page");
        war.put("denied.html", "denied");
        final Map zip = new LinkedHashMap();
        // The plugin zip holds the plugin jar, whose manifest sets Plugin-Id and
        // Need-Restart=false, and plugin.war at its root.
        zip.put("test-webui.jar", jars.jar("test-webui.jar", PluginJars.props("Plugin-Id", "test.webui",
            "Need-Restart", "false")));
        zip.put("plugin.war", jars.zip("plugin.war", war));
        return jars.zip("webui.zip", zip);
    }

    private static String filter(String name, String authType, String errorForward) {
        return "<filter><filter-name>" + name + "</filter-name>"
            + "<filter-class>jp.co.beltelio.xcp.webserver.SessionFilter</filter-class>"
            + "<init-param><param-name>authType</param-name><param-value>" + authType
            + "</param-value></init-param>"
            + (errorForward == null ? "" : "<init-param><param-name>errorForward</param-name><param-value>"
                + errorForward + "</param-value></init-param>")
            + "</filter>\n<filter-mapping><filter-name>" + name + "</filter-name><url-pattern>/" + name
            + "/*</url-pattern></filter-mapping>\n";
    }
}
