/*
 * TreeMap ordered by String.CASE_INSENSITIVE_ORDER, so "UserID" and "userid" hit one entry; keys
 * must be non-null Strings.
 */
package jp.co.beltelio.xcp.security.auth.core;

import java.util.Map;
import java.util.TreeMap;

/**
 * キーの大文字小文字を区別しないMap。与えられたMapの内容をコピーして持つ。
 */
public class CaseInsensitiveMap extends TreeMap {

    private static final long serialVersionUID = 1L;

    public CaseInsensitiveMap(Map map) {
        super(String.CASE_INSENSITIVE_ORDER);
        putAll(map);
    }
}
