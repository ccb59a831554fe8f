/*
 * Context built from a parsed JSON request. The constructor looks up the action named by the
 * request's method key once, and execute runs that action with the remaining JSON object wrapped
 * as a MapProxy. The actionId and args passed to execute are ignored. Because action is set only
 * in the constructor, execute can run the same action repeatedly. cancel and isCancellable work on
 * that action, and getNote reads the note key from the same JSON.
 */
package jp.co.beltelio.xcp.action.api;

import java.util.Map;

import jp.co.beltelio.xcp.action.Action;
import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.action.ActionFactory;
import jp.co.beltelio.xcp.action.Cancellable;
import jp.co.beltelio.xcp.action.CancelledException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * JSON処理 コンテキスト.
 * 
 *
 */
public class JSONActionContext implements ActionContext {
    
    /**
     * ActonContextコンストラクタ.
     *  
     * @param executor アクションのエグジキュータ
     * @param pluginId プラグインID
     * @param jsonActionId JSONオブジェクト用のアクションID
     * @param json JSONオブジェクト
     * @throws JSONException JSONに関する例外
     */
    public JSONActionContext(ActionFactory executor, String pluginId,
            String jsonActionId, JSONObject json) throws JSONException {

        this.service = executor;
        this.pluginId = pluginId;
        this.json = json;
        this.jsonActionId = jsonActionId;
        // With no method key, action stays null, so execute fails with ActionException and cancel
        // returns false.
        if (this.jsonActionId != null) {
            getAction(this.jsonActionId);
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.beltelio.xcp.action.api.ActionContext#cancel()
     */
    public boolean cancel() {
        if (action != null) {
            if (action instanceof Cancellable)
                return ((Cancellable) action).cancel();
            else
                throw new UnsupportedOperationException("Cancel not supported");
        }
        return false;
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.beltelio.xcp.action.api.ActionContext#execute(java.lang.String,
     *      java.util.Map)
     */
    public Map execute(String actionId, Map args) throws ActionException, CancelledException {
        if (action != null) {
            // The MapProxy is built over the same json object that getNote reads, so a note key,
            // if present, is passed to the action as an argument too.
            return action.execute(new MapProxy(json));
        }
        // Also reached when the factory returned null for the ID. ActionFacade reports this as
        // ACTION_FAILED with the default plugin code.
        throw new ActionException("Invalid action ID: " + this.jsonActionId);
    }

    private Action getAction(String actionId) throws IllegalStateException {
        synchronized (lock) {
            if (action != null)
                throw new IllegalStateException("already executes " + actionId
                        + ":" + Thread.currentThread().getName());
            action = service.getAction(actionId);
            return action;
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.beltelio.xcp.action.api.ActionContext#getPluginId()
     */
    public String getPluginId() {
        return this.pluginId;
    }

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.action.api.ActionContext#getActionId()
     */
    public String getActionId() {
        return jsonActionId;
    }

    /* (非 Javadoc)
     * @see jp.co.beltelio.xcp.action.api.ActionContext#getNote()
     */
    public String getNote() {
        try {
            // org.json's getString throws JSONException when the key is absent, so a request
            // without a note yields the empty string.
            return (json == null) ? "" : json.getString(NOTE_KEY);
        } catch (JSONException e) {
            return "";
        }
    }

    /*
     * (非 Javadoc)
     * 
     * @see jp.co.beltelio.xcp.action.api.ActionContext#isCancellable()
     */
    public boolean isCancellable() {
        return (action == null) ? false : (action instanceof Cancellable);
    }

    Map getJsonArgs() {
        return new MapProxy(json);
    }

    private ActionFactory service;

    private String pluginId = null;

    private Action action = null;

    private Object lock = new Object();

    private JSONObject json = null;

    private String jsonActionId = null;

    private static final String NOTE_KEY = "note";
}
