/*
 * Static entry points for running plugin actions. Contexts come from a shared ActionContextFactory
 * created in the static initializer, and execute, cancel and the getters forward to the given
 * context. Checked failures are turned into ActionFacadeException, whose status code reflects the
 * kind of failure. toJson wraps an action's result in a response envelope encoded as UTF-8 JSON.
 */
package jp.co.beltelio.xcp.action.api;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.action.CancelledException;

import org.json.JSONObject;

/**
 * プラグインを扱うファサード.
 */
public class ActionFacade {

    private static final String CONFIG_PROP_KEY = "xcp.action.mode";
    private static final String MODE_TEST = "test";
    private static final String MODE_PRODUCTION = "production";

    private static ActionContextFactory factory;
    static {
        // The mode property defaults to production when it is unset. The flag only flows into
        // testInitialize, which builds the same factory in either mode.
        boolean isTest = MODE_TEST.equals(System.getProperty(CONFIG_PROP_KEY, MODE_PRODUCTION));
        testInitialize(isTest);
    }

    /**
     * Package-private. Each call replaces the shared factory with a new one and returns its
     * argument unchanged.
     */
    static boolean testInitialize(boolean isTest) {
        factory = new ActionContextFactory();
        return isTest;
    }

    /**
     * プラグインIDからActionContextインスタンスを得る.
     * 
     * @param pluginId プラグインID
     * @return ActionContext
     * @throws ActionFacadeException Actionに関するラッパー例外
     */
    public static ActionContext createContext(String pluginId) throws ActionFacadeException {
        ActionContext ctx = factory.createContext(pluginId);
        if (ctx == null) {
            // Wrapping an IllegalArgumentException gives status PLUGIN_NOT_FOUND (-4) through
            // ActionFacadeException's class mapping.
            throw new ActionFacadeException(new IllegalArgumentException("Plugin Not Found: " + pluginId));
        } else {
            return ctx;
        }
    }

    /**
     * ActionContextの削除.
     * 
     * @param ctx ActionContext
     * @throws ActionFacadeException Actionに関するラッパー例外
     */
    public static void deleteContext(ActionContext ctx) throws ActionFacadeException {
    }

    /**
     * 指定されたactionIdの処理を行う.
     * 
     * @param ctx ActionContext
     * @param actionId アクションID
     * @param args 引数(マップ)
     * @return アクション実行結果を格納したマップ
     * @throws ActionFacadeException Actionに関するラッパー例外
     */
    @SuppressWarnings("unchecked")
    public static Map execute(ActionContext ctx, String actionId, Map args) throws ActionFacadeException {
        try {
            return ctx.execute(actionId, args);
        } catch (CancelledException e) {
            throw new ActionFacadeException(e);
        } catch (ActionException e) {
            // This catch passes a statically typed ActionException, so the ActionException
            // constructor is chosen, setting ACTION_FAILED and the action's own code. The other
            // two catches use the Throwable constructor and map to CANCELLED and BUSY. Other
            // runtime exceptions escape unwrapped.
            throw new ActionFacadeException(e);
        } catch (IllegalStateException e) {
            throw new ActionFacadeException(e);
        }
    }

    /**
     * キャンセルさせる. キャンセル非対応の場合は例外を投げる.
     * 
     * @param ctx ActionContext
     * @throws ActionFacadeException Actionに関するラッパー例外
     */
    public static void cancel(ActionContext ctx) throws ActionFacadeException {
        try {
            // The boolean result is discarded. Only a context that refuses cancellation produces
            // an error, with status CANCEL_NOT_SUPPORTED.
            ctx.cancel();
        } catch (UnsupportedOperationException e) {
            throw new ActionFacadeException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Map createResponseMap(Map src) {
        // For src {"a":1} the map holds ok=true, errCode=null, errMsg=null and results={"a":1}.
        // With a null src the results key is left out.
        Map dst = new HashMap();
        dst.put("ok", Boolean.TRUE);
        dst.put("errCode", null);
        dst.put("errMsg", null);
        if (src != null) {
            dst.put("results", src);
        }
        return dst;
    }
    
    @SuppressWarnings("unchecked")
    public static InputStream toJson(Map args) throws ActionFacadeException {
        JSONObject json = new JSONObject(createResponseMap(args));
        try {
            // The whole response is serialized to a string first and served from an in-memory byte
            // array.
            return new BufferedInputStream(new ByteArrayInputStream(json.toString().getBytes("UTF-8")));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw new ActionFacadeException(e);
        }
    }
    
    public static ActionContext createContext(OutputStream source) throws ActionFacadeException {
        // A null here covers unknown plugins, a missing or empty plugin key and JSON parse
        // failures alike, all reported as PLUGIN_NOT_FOUND.
        ActionContext ctx = factory.createContext(source);
        if (ctx == null) {
            throw new ActionFacadeException(new IllegalArgumentException("Plugin Not Found(JSON)"));
        } else {
            return ctx;
        }
    }

    /** プラグインIDの取得. */
    public static String getPluginId(ActionContext ctx) {
        return ctx.getPluginId();
    }

    /** アクションIDの取得. */
    public static String getActionId(ActionContext ctx) {
        return ctx.getActionId();
    }

    /**
     * このコンテキストについての注記を取得する.
     * 
     * @param ctx ActionContext
     * @return 注記
     */
    public static String getNote(ActionContext ctx) {
        return ctx.getNote();
    }

    /**
     * 処理がキャンセルできるかを返す.
     * 
     * @param ctx ActionContext
     * @return true:キャンセルできる false:キャンセルできない
     */
    public static boolean isCancellable(ActionContext ctx) {
        return ctx.isCancellable();
    }

}
