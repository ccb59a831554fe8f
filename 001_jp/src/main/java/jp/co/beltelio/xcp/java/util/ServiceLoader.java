/*
 * Declares reload and a raw, untyped iterator; implementations supply both.
 */
package jp.co.beltelio.xcp.java.util;

import java.util.Iterator;

public interface ServiceLoader {
    
    public void reload();
    
    public Iterator iterator();
}
