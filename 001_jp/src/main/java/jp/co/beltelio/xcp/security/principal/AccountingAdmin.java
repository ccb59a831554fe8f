/*
 * Role whose name is this class's name; all instances are equal.
 */
package jp.co.beltelio.xcp.security.principal;

/**
 * 課金管理者のロール。
 */
public class AccountingAdmin extends Role {

    private static final long serialVersionUID = 1L;
}
