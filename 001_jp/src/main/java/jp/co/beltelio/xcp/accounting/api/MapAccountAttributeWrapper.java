package jp.co.beltelio.xcp.accounting.api;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import jp.co.beltelio.xcp.accounting.AccountAttribute;

/**
 * 属性のMapラッパー
 */
public class MapAccountAttributeWrapper implements Map {
    /**
     * Every read and removal goes straight to parent, so the map always shows the attribute's
     * current state.
     */
    private AccountAttribute parent;

    /**
     * コンストラクタ.
     * 
     * @param attr 属性情報の格納されたAccountAttribute
     */
    public MapAccountAttributeWrapper(AccountAttribute attr) {
        // attr is not checked. A null attr makes every delegated call throw NullPointerException.
        this.parent = attr;
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#clear()
     */
    public void clear() {
        parent.clear();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#containsKey(java.lang.Object)
     */
    public boolean containsKey(Object key) {
        return parent.containsKey(key);
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#containsValue(java.lang.Object)
     */
    public boolean containsValue(Object value) {
        return parent.containsValue(value);
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#entrySet()
     */
    public Set entrySet() {
        // The entry, key and value views come directly from parent, so what they allow depends on
        // AccountAttribute.
        return parent.entrySet();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#get(java.lang.Object)
     */
    public Object get(Object key) {
        return parent.get(key);
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#isEmpty()
     */
    public boolean isEmpty() {
        return parent.isEmpty();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#keySet()
     */
    public Set keySet() {
        return parent.keySet();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#put(java.lang.Object, java.lang.Object)
     */
    public Object put(Object key, Object value) {
        // Adding entries is always refused. This wrapper can only read, remove or clear.
        throw new UnsupportedOperationException();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#putAll(java.util.Map)
     */
    public void putAll(Map map) {
        throw new UnsupportedOperationException();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#remove(java.lang.Object)
     */
    public Object remove(Object key) {
        return parent.remove(key);
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#size()
     */
    public int size() {
        return parent.size();
    }

    /*
     * (非 Javadoc)
     * @see java.util.Map#values()
     */
    public Collection values() {
        return parent.values();
    }

}
