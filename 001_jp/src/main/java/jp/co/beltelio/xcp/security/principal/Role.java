/*
 * Base for role principals: identity is the concrete class alone, so all instances of one subclass
 * are equal and share a hashCode.
 */
package jp.co.beltelio.xcp.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * ユーザのロール。ログインモジュールが Subject にプリンシパルとして入れる。
 * 同じクラスのロールは等しい。
 */
public abstract class Role implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    public String getName() {
        return getClass().getName();
    }

    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass();
    }

    public int hashCode() {
        return getClass().hashCode();
    }
}
