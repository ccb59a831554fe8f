/*
 * Role whose name is this class's name; all instances are equal.
 */
package jp.co.beltelio.xcp.security.principal;

/**
 * システム管理者のロール。
 */
public class SystemAdmin extends Role {

    private static final long serialVersionUID = 1L;
}
