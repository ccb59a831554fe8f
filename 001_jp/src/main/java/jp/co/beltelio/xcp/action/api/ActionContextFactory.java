/*
 * Builds ActionContext objects from either a plugin ID or a JSON request, finding the plugin's
 * ActionFactory through ServiceManager and using the first match. The plugin-ID path yields an
 * ActionContextImpl that chooses its action when execute is called. The JSON path takes the plugin
 * and method keys out of the request and yields a JSONActionContext whose remaining JSON becomes
 * the action's arguments. Both paths return null when no factory is registered, which ActionFacade
 * turns into a plugin-not-found error.
 */
package jp.co.beltelio.xcp.action.api;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import jp.co.beltelio.xcp.action.ActionFactory;
import jp.co.beltelio.xcp.util.ServiceManager;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionContextFactory {

    private static final String PLUGIN_ID_KEY = "plugin";

    private static final String ACTION_ID_KEY = "method";

    /**
     * プラグインIDからActionContextのインスタンスを得る.
     * 
     * @param pluginId プラグインID
     * @return ActionContext
     */
    public ActionContext createContext(String pluginId) {
        if (pluginId == null)
            throw new NullPointerException();

        Object[] svcs = ServiceManager.getDefault().getServices(ActionFactory.class, pluginId);
        if (svcs.length == 0)
            return null;
        ActionFactory svc = (ActionFactory) svcs[0];
        return new ActionContextImpl(svc, pluginId);
    }

    /**
     * JSONデータからActionContextのインスタンスを得る.
     * 
     * @param source JSON形式のデータ
     * @return ActionContext
     */
    public ActionContext createContext(OutputStream source) {
        try {
            JSONObject json = null;
            // Only a ByteArrayOutputStream has its buffered bytes decoded as UTF-8. Any other
            // stream is parsed from whatever its toString returns.
            if (source instanceof ByteArrayOutputStream) {
                json = new JSONObject(((ByteArrayOutputStream) source).toString("UTF-8"));
            } else {
                json = new JSONObject(source.toString());
            }
            // remove both reads and deletes the key. So for {"plugin":"p","method":"m","x":1} the
            // context gets plugin p, method m and arguments {"x":1}.
            String plugin = (String) json.remove(PLUGIN_ID_KEY);
            if (plugin == null || plugin.length() == 0)
                return null;

            String method = (String) json.remove(ACTION_ID_KEY);

            Object[] svcs = ServiceManager.getDefault().getServices(ActionFactory.class, plugin);
            if (svcs.length == 0)
                return null;
            ActionFactory svc = (ActionFactory) svcs[0];

            return new JSONActionContext(svc, plugin, method, json);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // fall thru
        } catch (JSONException e) {
            e.printStackTrace();
            // fall thru
        }
        return null;
    }

    public static void main(String[] args) {
        Map m0 = Collections.singletonMap("key", "value");
        Map m = Collections.unmodifiableMap(m0);
        Set entrySet = m.entrySet();
        Iterator iterator = entrySet.iterator();
        Object e = iterator.next();
        Object result = entrySet.remove(e);
        System.out.println(result);
    }
}
