/*
 * Read-only parameter lookup: a null map becomes empty, and get returns String values only,
 * otherwise null.
 */
package jp.co.beltelio.xcp.accounting;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Parameters {
    public Parameters(Map parameters) {
        // The map is wrapped rather than copied, so later changes to the caller's map show
        // through.
        this.parameters = Collections.unmodifiableMap(parameters == null
                ? new HashMap(0)
                : parameters);

        return;
    }

    public String get(String key) {
        Object value = parameters.get(key);

        return value instanceof String ? (String) value : null;
    }

    private Map parameters;
}
