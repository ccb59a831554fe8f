package jp.co.beltelio.xcp.message;

/**
 * The topic of a message.
 */
public interface Topic {
}
