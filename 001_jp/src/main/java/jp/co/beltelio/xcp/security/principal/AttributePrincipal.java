/*
 * Principal whose name is always "attribute" and which keeps the given attribute map itself. It
 * defines no equals, so two instances compare by identity.
 */
package jp.co.beltelio.xcp.security.principal;

import java.io.Serializable;
import java.security.Principal;
import java.util.Map;

/**
 * ユーザの属性一式 (アクセス権を含む) を持つプリンシパル。
 */
public class AttributePrincipal implements Principal, Serializable {

    private static final long serialVersionUID = 1L;

    private final Map attribute;

    public AttributePrincipal(Map attribute) {
        this.attribute = attribute;
    }

    public Map getAttribute() {
        return attribute;
    }

    public String getName() {
        return "attribute";
    }
}
