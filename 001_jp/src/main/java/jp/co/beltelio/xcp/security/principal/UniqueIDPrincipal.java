/*
 * Principal named by the ID given at construction. Without equals, two principals with the same ID
 * stay distinct in a Set.
 */
package jp.co.beltelio.xcp.security.principal;

import java.io.Serializable;
import java.security.Principal;

/**
 * ユーザを一意に識別するIDのプリンシパル。ログインモジュールが Subject にちょうど1つ入れる。
 */
public class UniqueIDPrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;

    public UniqueIDPrincipal(String id) {
        this.id = id;
    }

    public String getName() {
        return id;
    }
}
