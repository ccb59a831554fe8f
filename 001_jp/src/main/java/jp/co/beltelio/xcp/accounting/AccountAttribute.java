/*
 * Holds account attributes in a map whose values are either single strings or string arrays under
 * string keys; the other methods pass straight through to that map.
 */
package jp.co.beltelio.xcp.accounting;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AccountAttribute {

    /**
     * Values are String or String[], and the caller tracks which one a key holds; get and getArray
     * cast to the type they expect.
     */
    private Map attributes = new HashMap();

    /**
     * Throws ClassCastException if the key was stored with putArray; returns null if the key is
     * absent.
     */
    public String get(String attribute) {
        return (String) attributes.get(attribute);
    }

    public String[] getArray(String attribute) {
        return (String[]) attributes.get(attribute);
    }

    /**
     * Rejecting nulls here and in putArray keeps null keys and values from entering the map
     * through these methods.
     */
    public Object put(String attribute, String value) {
        if (attribute == null || value == null) {
            throw new NullPointerException();
        }

        return attributes.put(attribute, value);
    }

    public Object putArray(String attribute, String[] value) {
        if (attribute == null || value == null) {
            throw new NullPointerException();
        }

        return attributes.put(attribute, value);
    }

    public void clear() {
        attributes.clear();
    }

    public boolean containsKey(Object key) {
        return attributes.containsKey(key);
    }

    public boolean containsValue(Object value) {
        return attributes.containsValue(value);
    }

    /**
     * The key, entry and value views are backed by the internal map, so removing through them
     * changes this object.
     */
    public Set entrySet() {
        return attributes.entrySet();
    }

    public boolean isEmpty() {
        return attributes.isEmpty();
    }

    public Set keySet() {
        return attributes.keySet();
    }

    public Object remove(Object key) {
        return attributes.remove(key);
    }

    public Object get(Object key) {
        return attributes.get(key);
    }

    public int size() {
        return attributes.size();
    }

    public Collection values() {
        return attributes.values();
    }
}
