/*
 * Builds an Echo for every action name and leaves the name check to execute, so an unknown name
 * fails only when run, with ActionException.
 */
package jp.co.beltelio.xcp.testplugin;

import java.util.Collections;
import java.util.Map;

import jp.co.beltelio.xcp.action.ActionException;
import jp.co.beltelio.xcp.security.action.Action;
import jp.co.beltelio.xcp.security.action.ActionFactory;

/** Action "echo" gives {"echo": the "msg" parameter}; any other action fails. */
public class AuthActionFactory extends ActionFactory {

    public Action getAction(String actionName, Map params) {
        return new Echo(actionName, params);
    }

    public static class Echo implements Action {
        private final String actionName;
        private final Map params;

        Echo(String actionName, Map params) {
            this.actionName = actionName;
            // The map is kept by reference, so changes the caller makes before execute show up in
            // the result.
            this.params = params;
        }

        public Map execute() throws ActionException {
            if (!"echo".equals(actionName)) {
                throw new ActionException("no action " + actionName);
            }
            // A missing msg key still gives a one-entry map whose value is null.
            return Collections.singletonMap("echo", params.get("msg"));
        }
    }
}
