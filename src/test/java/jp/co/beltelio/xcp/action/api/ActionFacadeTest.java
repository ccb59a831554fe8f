/*
 * Runs ActionFacade against a test action plugin installed once per class by PluginJars together
 * with its Sum, Fail and Wait classes. A context is made either from a plugin id or from a JSON
 * request in a byte stream; execute returns a result map, toJson renders it as a JSON response,
 * and failures carry ActionFacadeException status codes. One test runs an action on another thread
 * and cancels it from the test thread.
 */
package jp.co.beltelio.xcp.action.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import jp.co.beltelio.xcp.action.ActionFactory;
import jp.co.beltelio.xcp.plugin.api.PluginJars;
import jp.co.beltelio.xcp.testplugin.ActionPlugin;

/** ActionFacade with a test action plugin installed through the plugin engine. */
class ActionFacadeTest {

    /**
     * The id in the installed jar's properties, and the one every working context is created with.
     */
    private static final String PLUGIN = "i5.action";

    @TempDir
    static File dir;

    private static PluginJars jars;

    @BeforeAll
    static void installPlugin() throws Exception {
        // ActionPlugin is registered as the ".0" ActionFactory entry of this plugin.
        jars = PluginJars.install(dir, PluginJars.props("Plugin-Id", PLUGIN, "Need-Restart", "false",
                ActionFactory.class.getName() + ".0", ActionPlugin.class.getName()),
                ActionPlugin.class, ActionPlugin.Sum.class, ActionPlugin.Fail.class, ActionPlugin.Wait.class);
    }

    @AfterAll
    static void stopEngine() {
        jars.stopEngine();
    }

    /**
     * With 2 and 3 the sum action reports 5 under "sum".
     */
    private static Map<String, Object> args(int a, int b) {
        Map<String, Object> m = new HashMap<String, Object>();
        m.put("a", Integer.valueOf(a));
        m.put("b", Integer.valueOf(b));
        return m;
    }

    /**
     * The JSON text itself names the plugin and method, so execute is later given null for both
     * method and arguments.
     */
    private static ActionContext jsonContext(String json) throws Exception {
        ByteArrayOutputStream source = new ByteArrayOutputStream();
        source.write(json.getBytes("UTF-8"));
        return ActionFacade.createContext(source);
    }

    @Test
    void executeGivesThePluginsResult() throws Exception {
        ActionContext ctx = ActionFacade.createContext(PLUGIN);
        assertEquals(PLUGIN, ActionFacade.getPluginId(ctx));
        assertEquals(Integer.valueOf(5), ActionFacade.execute(ctx, "sum", args(2, 3)).get("sum"));
    }

    @Test
    void jsonRequestGivesAJsonResponse() throws Exception {
        // Besides plugin and method, the fields a and b serve as the action's arguments.
        ActionContext ctx = jsonContext("{\"plugin\":\"" + PLUGIN + "\",\"method\":\"sum\",\"a\":2,\"b\":3}");
        InputStream in = ActionFacade.toJson(ActionFacade.execute(ctx, null, null));
        // The "\\A" delimiter makes the whole stream one token.
        JSONObject response = new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next());

        assertEquals(Boolean.TRUE, response.get("ok"));
        // A successful call leaves errCode and errMsg present but null.
        assertTrue(response.isNull("errCode"));
        assertTrue(response.isNull("errMsg"));
        assertEquals(5, response.getJSONObject("results").getInt("sum"));
    }

    @Test
    void cancelEndsARunningCancellableAction() throws Exception {
        final ActionContext ctx = ActionFacade.createContext(PLUGIN);
        // A one-element array lets the anonymous thread hand its exception back to the test
        // thread.
        final ActionFacadeException[] failure = new ActionFacadeException[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    ActionFacade.execute(ctx, "wait", new HashMap<String, Object>());
                } catch (ActionFacadeException e) {
                    failure[0] = e;
                }
            }
        };
        t.start();
        // cancel is issued only once the running wait action reports itself cancellable.
        while (!ActionFacade.isCancellable(ctx)) {
            Thread.sleep(5);
        }
        ActionFacade.cancel(ctx);
        // If the thread has not ended within 10 s, failure[0] may still be null and the assertion
        // below fails.
        t.join(10000);

        assertEquals(ActionFacadeException.CANCELLED, failure[0].getStatusCode());
    }

    @Test
    void failuresGiveTheirStatusCodes() throws Exception {
        // An unknown plugin gives PLUGIN_NOT_FOUND whether named directly or inside a JSON
        // request.
        assertEquals(ActionFacadeException.PLUGIN_NOT_FOUND, assertThrows(ActionFacadeException.class,
                () -> ActionFacade.createContext("i5.none")).getStatusCode());
        assertEquals(ActionFacadeException.PLUGIN_NOT_FOUND, assertThrows(ActionFacadeException.class,
                () -> jsonContext("{\"plugin\":\"i5.none\",\"method\":\"sum\"}")).getStatusCode());

        ActionContext failing = ActionFacade.createContext(PLUGIN);
        ActionFacadeException e = assertThrows(ActionFacadeException.class,
                () -> ActionFacade.execute(failing, "fail", args(0, 0)));
        assertEquals(ActionFacadeException.ACTION_FAILED, e.getStatusCode());
        // The plugin's own code 42 travels separately from the facade's ACTION_FAILED.
        assertEquals(42, e.getPluginStatusCode());
        // After the failed call the same context answers BUSY to a further execute.
        assertEquals(ActionFacadeException.BUSY, assertThrows(ActionFacadeException.class,
                () -> ActionFacade.execute(failing, "sum", args(1, 1))).getStatusCode());
        // This context runs no cancellable action, so cancel is refused.
        assertEquals(ActionFacadeException.CANCEL_NOT_SUPPORTED, assertThrows(ActionFacadeException.class,
                () -> ActionFacade.cancel(failing)).getStatusCode());
    }
}
