package jp.co.beltelio.xcp.smartcardservice;

/**
 * Attributes of a card service (none are defined yet).
 */
public class CardServiceAttributes {

    public CardServiceAttributes() {
    }
}
