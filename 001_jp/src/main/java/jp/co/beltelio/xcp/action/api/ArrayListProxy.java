/*
 * List view over an org.json JSONArray. get and set convert between JSON values and Java values on
 * each access, size reads the array's length, and the list and getJSON share one array. Nested
 * objects and arrays come back as MapProxy and ArrayListProxy wrappers, and JSONObject.NULL comes
 * back as null. AbstractList supplies the remaining methods, so add and remove throw
 * UnsupportedOperationException.
 */
package jp.co.beltelio.xcp.action.api;

import java.util.AbstractList;
import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * リストのJSONラッパー.
 */
public class ArrayListProxy extends AbstractList {

    public ArrayListProxy() {
        json = new JSONArray();
    }

    /**
     * 
     * @param c コレクション
     */
    public ArrayListProxy(Collection c) {
        json = new JSONArray(c);
    }

    /**
     * 
     * @param json JSON配列
     */
    public ArrayListProxy(JSONArray json) {
        this.json = json;
    }

    /*
     * (非 Javadoc)
     * @see java.util.AbstractList#get(int)
     */
    @Override
    public Object get(int index) {
        try {
            // A JSONException, such as for an index past the end, is printed and the element reads
            // as null.
            return decode(json.get(index));
        } catch (JSONException e) {
            e.printStackTrace();
            // fall thru
        }
        return null;
    }

    private Object decode(Object src) {
        if (src instanceof JSONObject)
            return new MapProxy((JSONObject) src);
        if (src instanceof JSONArray)
            return new ArrayListProxy((JSONArray) src);
        if (src == JSONObject.NULL)
            return null;
        return src;
    }

    private Object encode(Object src) {
        if (src instanceof ArrayListProxy)
            return ((ArrayListProxy) src).getJSON();
        if (src instanceof MapProxy)
            return ((MapProxy) src).getJSON();
        if (src == null)
            return JSONObject.NULL;
        return src;
    }

    /*
     * (非 Javadoc)
     * @see java.util.AbstractList#set(int, java.lang.Object)
     */
    @Override
    public Object set(int index, Object element) {
        try {
            // The old value is decoded before it is overwritten, so the caller gets it in list
            // form, with null instead of JSONObject.NULL.
            Object old = decode(json.get(index));
            json.put(index, encode(element));
            return old;
        } catch (JSONException e) {
            // Unlike get, a failing index is reported here as IllegalArgumentException.
            throw new IllegalArgumentException();
        }
    }

    /*
     * (非 Javadoc)
     * @see java.util.Collection#size()
     */
    public int size() {
        return json.length();
    }

    /**
     * JSONオブジェクトを取得する.
     * 
     * @return JSONオブジェクト
     */
    public JSONArray getJSON() {
        return json;
    }

    private JSONArray json;
}
