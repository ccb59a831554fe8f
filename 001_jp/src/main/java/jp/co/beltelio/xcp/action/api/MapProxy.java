/*
 * Presents a JSONObject as a read-only java.util.Map. Lookups and entry values go through decode,
 * which turns nested JSON objects into new MapProxy views, JSON arrays into ArrayListProxy, and
 * JSON null into Java null, so callers can walk a JSON tree with plain Map calls. entrySet builds
 * a fresh set over the same JSONObject on each call. Its iterator walks the object's keys and
 * hands out entries that read their value only when asked.
 */
package jp.co.beltelio.xcp.action.api;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * MapProxyクラスです。
 *
 */
public class MapProxy extends AbstractMap {

    /**
     * JSONオブジェクト
     */
    private JSONObject json = null;

    /**
     * コンストラクタ
     */
    public MapProxy() {
        json = new JSONObject();
    }

    /**
     * コンストラクタ
     * @param aMap 任意のマップ
     */
    public MapProxy(Map aMap) {
        json = new JSONObject(aMap);
    }

    /**
     * コンストラクタ
     * @param aJSON JSONオブジェクト
     */
    public MapProxy(JSONObject aJSON) {
        json = aJSON;
    }

    /**
     * JSONコンテナクラスをコンテナインタフェースに変換して返す
     * @param value JSONコンテナ
     * @return コンテナ
     */
    private static Object decode(Object value) {
        // JSONObject.NULL is org.json's marker for a JSON null and comes out as Java null. Because
        // a missing key also gives null, get cannot tell a null value from an absent key.
        if (value instanceof JSONObject) {
            return new MapProxy((JSONObject) value);
        } else if (value instanceof JSONArray) {
            return new ArrayListProxy((JSONArray) value);
        } else if (value == JSONObject.NULL) {
            return null;
        } else {
            return value;
        }
    }

    /**
     * 任意のキーに対応する値を取得する
     * @param key キー
     * @return 任意のキーに対応する値
     */
    public Object get(Object key) {
        // A JSONObject holds only String keys, so any other key, null included, gives null without
        // touching json.
        if (key instanceof String) {
            try {
                // org.json's get throws JSONException for a missing key. That case is caught, its
                // stack trace printed and null returned, so a plain miss still writes a trace to
                // stderr.
                return decode(json.get((String) key));
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * キーと値のセットを取得する
     * @return キーと値のセット
     */
    public Set entrySet() {
        // AbstractMap builds size, containsKey, equals and the rest on this set, so those scan
        // keys one by one. put is not overridden and stays unsupported.
        return new MapProxyEntrySet(json);
    }

    /**
     * JSONオブジェクトを取得する
     * @return JSONオブジェクト
     */
    public JSONObject getJSON() { return json; }

    /**
     * MapProxyEntrySetIteratorクラスです。
     */
    private static class MapProxyEntrySetIterator implements Iterator {

        private JSONObject json;
        private Iterator iterator;
        
        private Object currentKey;

        /**
         * コンストラクタ
         * @param aJSON JSONオブジェクト
         */
        public MapProxyEntrySetIterator(JSONObject aJSON) {
            this.json = aJSON;
            this.iterator = aJSON.keys();
            this.currentKey = null;
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#hasNext()
         */
        
        public boolean hasNext() {
            return iterator.hasNext();
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#next()
         */
        
        public Object next() {
            this.currentKey = iterator.next();
            // エントリごとにキーを保持する
            final Object key = currentKey;

            return new Map.Entry() {

                public Object setValue(Object value) {
                    throw new UnsupportedOperationException();
                }

                // Looked up and decoded on every call, not when the iterator advanced. A nested
                // object yields a new MapProxy each time, and a key no longer in json gives null
                // instead of an error.
                public Object getValue() {
                    Object obj;

                    try {
                        if (key instanceof String) {
                            obj = MapProxy.decode(json.get((String) key));
                        } else {
                            return null;
                        }
                    } catch (JSONException e) {
                        return null;
                    }
                    return obj;
                }

                public Object getKey() {
                    return key;
                }

                // Follows the Map.Entry contract, comparing key and decoded value with equals.
                // Since getValue makes a fresh wrapper on each call, identity comparison would
                // fail for nested values.
                public boolean equals(Object ob) {
                    if (!(ob instanceof Map.Entry)) {
                        return false;
                    }
                    Map.Entry e = (Map.Entry) ob;
                    return (getKey() == null ? e.getKey() == null
                            : getKey().equals(e.getKey())) && (
                            getValue() == null ? e.getValue() == null
                            : getValue().equals(e.getValue()));
                }

                public int hashCode() {
                    return (getKey() == null ? 0 : getKey().hashCode())
                            ^ (getValue() == null ? 0 : getValue().hashCode());
                }

                public String toString() {
                    return "" + getKey() + ":" + getValue();
                }
            };
        }

        /* (非 Javadoc)
         * @see java.util.Iterator#remove()
         */
        
        public void remove() {
            // Entries cannot be removed through the iterator, so the map stays read-only through
            // entrySet as well.
            throw new UnsupportedOperationException();
        }
    }

    /**
     * MapProxyEntrySetクラスです。
     */
    private static class MapProxyEntrySet extends AbstractSet {

        private JSONObject json = null;

        /**
         * コンストラクタ
         * @param aJSON JSONオブジェクト
         */
        public MapProxyEntrySet(JSONObject aJSON) {
            json = aJSON;
        }

        /* (非 Javadoc)
         * @see java.util.AbstractCollection#iterator()
         */
        
        public Iterator iterator() {
            return new MapProxyEntrySetIterator(json);
        }

        /* (非 Javadoc)
         * @see java.util.AbstractCollection#size()
         */
        
        public int size() {
            return json.length();
        }
    }
}
