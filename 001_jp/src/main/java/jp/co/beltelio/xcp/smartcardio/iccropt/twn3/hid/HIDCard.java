/*
 * Carries one read from the keyboard-style reader: the card data string and its bit count, as
 * built by HIDCardTerminal.connect. It never talks to hardware, so the Card lifecycle and channel
 * methods do nothing or return null.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import jp.co.beltelio.xcp.smartcardio.ATR;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;

public class HIDCard extends Card {
	/**
	 * Null when the terminal saw a read error; otherwise the first ceil(bitLength/4) characters of
	 * the received data.
	 */
	private final String cardData;
	private final int bitLength;

	/**
	 * constructor<br>
	 * @param cardData カード情報
	 * @param bitLength カードのデータビット数
	 */
	public HIDCard(String cardData, int bitLength ) {
		this.cardData = cardData;
		this.bitLength = bitLength;
	}

	/**
	 * カード情報を取得する<br>
	 * null返却時はCardError<br>
	 * @return
	 */
	public String getCardData() {
		return cardData;
	}

	/**
	 * カードのデータビット数を取得する<br>
	 * @return
	 */
	public int getBitLength() {
		return bitLength;
	}

	public void beginExclusive() throws CardException {
		return;
	}
	public void disconnect(boolean reset) throws CardException {
		return;
	}
	public void endExclusive() throws CardException {
		return;
	}
	/**
	 * No ATR, channel or protocol exists for this card, so these return null.
	 */
	public ATR getATR() {
		return null;
	}
	public CardChannel getBasicChannel() {
		return null;
	}
	public String getProtocol() {
		return null;
	}
	public CardChannel openLogicalChannel() throws CardException {
		return null;
	}
	public byte[] transmitControlCommand(int controlCode, byte[] command)
			throws CardException {
		return null;
	}

}
