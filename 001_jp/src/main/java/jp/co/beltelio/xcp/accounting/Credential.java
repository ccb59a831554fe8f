/*
 * Empty marker interface that declares no methods and serves only as a type.
 */
package jp.co.beltelio.xcp.accounting;

public interface Credential {
}
