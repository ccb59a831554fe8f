/*
 * Turns a USB card reader that reports through a keyboard interface into a CardTerminal. The
 * constructor opens the device, claims each keyboard-protocol interface, picks its interrupt IN
 * endpoint and reads the version reply. startPolling then runs a thread that feeds each key code
 * to one HIDCommandParser and stores finished reads in currentCardInfo. isCardPresent copies that
 * into transmitCardInfo under the currentCardInfo lock, and connect builds an HIDCard only from
 * transmitCardInfo, so connect sees a card only after isCardPresent has returned true. close sets
 * exitFlag and closes the device, which ends the polling thread.
 */
package jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid;

import java.util.Iterator;

import jp.co.beltelio.xcp.jniusb.JNIUSBException;
import jp.co.beltelio.xcp.jniusb.USBConfigDescriptor;
import jp.co.beltelio.xcp.jniusb.USBDevice;
import jp.co.beltelio.xcp.jniusb.USBDeviceInfo;
import jp.co.beltelio.xcp.jniusb.USBEndpoint;
import jp.co.beltelio.xcp.jniusb.USBEndpointDescriptor;
import jp.co.beltelio.xcp.jniusb.USBInterface;
import jp.co.beltelio.xcp.jniusb.USBInterfaceDescriptor;
import jp.co.beltelio.xcp.jniusb.USBInterfaceInfo;
import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CardNotPresentException;
import jp.co.beltelio.xcp.smartcardio.CardTerminal;
import jp.co.beltelio.xcp.smartcardio.CardTerminalInformation;
import jp.co.beltelio.xcp.smartcardio.ClosableCardTerminal;
import jp.co.beltelio.xcp.util.iccropt.twn3.hid.HIDUtility;

public class HIDCardTerminal extends CardTerminal implements Runnable, ClosableCardTerminal, CardTerminalInformation {
	/**
	 * Only byte 2 of each 8-byte report, the first key code slot, is read; raising USE_KEYCODE_NUM
	 * would take in the slots after it too.
	 */
	private static final int KEYCODE1_POS = 2;
	private static final int USE_KEYCODE_NUM = 1;
	private static final int CARD_DATA_SIZE = 36;
	/**
	 * Stored card data starting with this character marks a read error; it is set on
	 * TYPE_INVALID_DATA and makes connect return an HIDCard with null data.
	 */
	private static final char INVALID_CARD_CODE = '?';
	private static final int INVALID_BIT_LENGTH = -1;
	/**
	 * Each data character is one hex digit, so it carries 4 bits.
	 */
	private static final int BIT_LENGTH_OF_ONE_CHARACTER = 4;

	private volatile boolean exitFlag = false;
	private final USBDeviceInfo deviceInfo;
	private USBDevice device;
	private USBEndpoint interruptInEndpoint;
	private final String terminalName;
	private String terminalVersion;
	private byte[] readBuffer = new byte[8];
	/**
	 * Shared by readVersion during construction and by run afterwards; its state is not reset
	 * between them, so a partial frame left by readVersion carries into polling.
	 */
	private HIDCommandParser commandParser = new HIDCommandParser();

	/**
	 * Card data with its bit count; empty data means no card, and bitLength keeps its old value
	 * when the data is cleared.
	 */
	private class CardInfo{
		private StringBuilder cardData = new StringBuilder(CARD_DATA_SIZE);
		private int bitLength = INVALID_BIT_LENGTH;//データビット数

		StringBuilder getCardData() {
			return cardData;
		}
		int getBitLength() {
			return bitLength;
		}
		void setBitLength( int bitLength ) {
			this.bitLength = bitLength;
		}
		/**
		 * Appends rather than replaces; isCardPresent calls it only when transmitCardInfo is
		 * empty, which makes the result a copy.
		 */
		void appendCardInfo(StringBuilder cardData, int bitLength) {
			this.cardData.append(cardData);
			this.bitLength = bitLength;
		}
		void appendCardInfo(char cardData, int bitLength) {
			this.cardData.append(cardData);
			this.bitLength = bitLength;
		}
	}

	/**
	 * The polling thread writes it only inside blocks synchronized on this object, and
	 * isCardPresent reads it under the same lock.
	 */
	private CardInfo currentCardInfo = new CardInfo();//現在のカード情報
	/**
	 * Filled and cleared only inside isCardPresent; connect reads it.
	 */
	private CardInfo transmitCardInfo = new CardInfo();//通知済みのカード情報


	public HIDCardTerminal( USBDeviceInfo deviceInfo, int terminalCount ) throws JNIUSBException {
		HIDUtility.writeLog( "HIDCardTerminal() called" );
		// The name is the fixed prefix followed by terminalCount, so count 0 gives the prefix plus
		// "0".
		terminalName =
				new StringBuffer( "ElatecTWN3HIDPROX" ).append( Integer.toString( terminalCount ) ).toString();
		this.deviceInfo = deviceInfo;
		try {
			setupUSB();
		} catch( JNIUSBException e ) {
			// Releases a device opened before the failure, then rethrows.
			close();
			throw e;
		}
	}

	public String getName() {
		return terminalName;
	}

	/* (非 Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardio.CardTerminal#connect(java.lang.String)
	 */
	public Card connect(String protocol) throws CardException {
		if( protocol == null ) {
			throw new NullPointerException( "connect() protocol is null" );
		}
		// Empty until isCardPresent has copied a card from currentCardInfo.
		if( transmitCardInfo.getCardData().length() == 0 ) {//カードがない場合
			throw new CardNotPresentException( "connect() card not present" );
		}
		if( transmitCardInfo.getCardData().charAt(0) == INVALID_CARD_CODE ) { //カードエラーの場合
			HIDUtility.writeLog( "CardError" );
			return new HIDCard(null, INVALID_BIT_LENGTH);
		}
		String cardData;

		//カードデータのbit長(bitLength)から文字数(byteLength)を計算
		int byteLength = transmitCardInfo.getBitLength() / BIT_LENGTH_OF_ONE_CHARACTER;
        // Rounds the bit count up to whole hex characters: 26 bits gives 26/4 = 6 remainder 2, so
        // 7 characters are kept.
        if( transmitCardInfo.getBitLength() % BIT_LENGTH_OF_ONE_CHARACTER > 0 ) {
        	byteLength++;
        }
        cardData = transmitCardInfo.getCardData().toString().substring( 0, byteLength );

		HIDUtility.writeLog( new StringBuffer( "CardData " ).append( cardData ).toString() );
		return new HIDCard( cardData, transmitCardInfo.getBitLength() );
	}

	public boolean isCardPresent() throws CardException {
		// No current card clears the reported one and returns false; nothing reported yet copies
		// the current card and returns true; HIDUtility.compare returning true gives true;
		// otherwise the reported card is cleared and false returned, so a swapped card gives one
		// false and then true on the next call.
		synchronized( currentCardInfo ) {
			if( currentCardInfo.getCardData().length() == 0 ) {//カード無し
				if( transmitCardInfo.getCardData().length() > 0 ) {
					transmitCardInfo.getCardData().setLength(0);
				}
				return false;
			}
			if( transmitCardInfo.getCardData().length() == 0 ) {//カードはあるが、通知カード情報がない場合(未通知の場合)
				transmitCardInfo.appendCardInfo( currentCardInfo.getCardData(), currentCardInfo.getBitLength() );
				return true;
			} else if( HIDUtility.compare( currentCardInfo.getCardData(), transmitCardInfo.getCardData() ) ) {
				return true;
			} else {
				transmitCardInfo.getCardData().setLength(0);
				return false;
			}
		}
	}

	/**
	 * Neither wait method blocks or watches the card; both return false at once, so callers poll
	 * isCardPresent.
	 */
	public boolean waitForCardAbsent(long timeout) throws CardException {
		return false;
	}

	public boolean waitForCardPresent(long timeout) throws CardException {
		return false;
	}



	private void updateCardData() {
		// TYPE_PENDING has no case, so partial frames leave the card data unchanged.
		switch( commandParser.getType() ) {
		case HIDCommandParser.TYPE_CARD_IN:
			synchronized( currentCardInfo ) {
				currentCardInfo.getCardData().setLength(0);
				commandParser.getData( currentCardInfo.getCardData() );
				if( currentCardInfo.getCardData().length() > 0 ) {
					// The bit count comes from the two hex digits after the command letter; it is
					// left unchanged if getData wrote nothing.
					currentCardInfo.setBitLength(commandParser.getCardDataLength());
				}
			}
			HIDUtility.writeLog( new StringBuffer( "CardIn " ).append( Integer.toString( currentCardInfo.getBitLength() ) ).toString() );
			break;

		case HIDCommandParser.TYPE_CARD_OUT:
			synchronized( currentCardInfo ) {
				currentCardInfo.getCardData().setLength(0);
			}
			HIDUtility.writeLog( "CardOut" );
			break;

		case HIDCommandParser.TYPE_INVALID_DATA:
			synchronized( currentCardInfo ) {
				currentCardInfo.getCardData().setLength(0);
				// Stores "?" with bit length -1 so connect reports a card error.
				currentCardInfo.appendCardInfo(INVALID_CARD_CODE,INVALID_BIT_LENGTH);
			}
			break;
		}
	}

	/**
	 * ポーリングスレッド
	 */
	public void run() {
		while( true ) {
			try {
				while( true ) {
					// Blocks until a report arrives; failures go to the catch below.
					interruptInEndpoint.interruptRead( readBuffer );

					for( int kk = KEYCODE1_POS; kk < KEYCODE1_POS + USE_KEYCODE_NUM; kk++ ) {
						if( readBuffer[ kk ] != 0 ) {
							commandParser.input( readBuffer[ kk ] );
							updateCardData();
						}
					}
				}
			} catch( JNIUSBException e ) {
				// close() sets the flag and closes the device, which fails the read, so the thread
				// ends. Other failures are retried after 200 ms.
				if( exitFlag ) {
					HIDUtility.writeLog( "thread exit" );
					return;
				}
				// ignore
				try {
					Thread.sleep( 200 );
				} catch( InterruptedException ex ) {
					// ignore
				}
			}
		}
	}
	/**
	 * 準備完了時に ポーリングスレッド を起動します。<br>
	 */
	public void startPolling() {
		new Thread( this ).start();
	}

	private void readVersion() {
		try {
			while( true ) {
				// Reads with a 5000 timeout argument; a JNIUSBException ends the wait with only a
				// log entry, leaving terminalVersion null.
				interruptInEndpoint.interruptRead( readBuffer, 5000 );
				for( int kk = KEYCODE1_POS; kk < KEYCODE1_POS + USE_KEYCODE_NUM; kk++ ) {
					if( readBuffer[ kk ] != 0 ) {
						commandParser.input( readBuffer[ kk ] );
						// Pending frames keep reading; a version frame stores its text; any other
						// finished or invalid frame ends the wait without a version.
						switch( commandParser.getType() ) {
						case HIDCommandParser.TYPE_PENDING:
							break;
						case HIDCommandParser.TYPE_VERSION:
							{
								StringBuilder str = new StringBuilder();
								commandParser.getData( str );
								terminalVersion = str.toString();
								return;
							}
						default:
							return;
						}
					}
				}
			}
		} catch( JNIUSBException e ) {
			HIDUtility.writeLog( "readVersion() catch JNIUSBException" );
		}
	}

	private void getEndPoint( USBInterface usbInterface ) throws JNIUSBException {
		// The interface is claimed before its endpoints are scanned; if several match, the last
		// interrupt IN endpoint found wins.
		usbInterface.claimInterface();
		Iterator i;
		for(i = usbInterface.getEndpoints().iterator();i.hasNext();) {
			USBEndpoint endPoint = (USBEndpoint)i.next();
			USBEndpointDescriptor endPointDesc = endPoint.getDescriptor();
			// インタラプト転送 かつ IN方向のエンドポイント
			if (endPointDesc.getBmAttributes() == 3) {
				if ( (endPointDesc.getBEndpointAddress() & 0x80) == 0x80 ) {
					interruptInEndpoint = endPoint;
				}
			}
		}
	}

	private void setupUSB() throws JNIUSBException {
		Iterator i, j, k;
		USBDevice device = new USBDevice(deviceInfo);
		USBConfigDescriptor configDesc;
		// The device is opened before any interface is claimed, and kept for close().
		device.open();
		this.device = device;
		for (i = deviceInfo.getConfigurations().iterator(); i.hasNext();) {
			configDesc = (USBConfigDescriptor) i.next();
			for (j = configDesc.getInterfaces().iterator(); j.hasNext();) {
				USBInterfaceInfo interfaceInfo = (USBInterfaceInfo) j.next();
				for (k = interfaceInfo.getAltsettings().iterator(); k.hasNext();) {
					USBInterfaceDescriptor interfaceDesc = (USBInterfaceDescriptor) k.next();
					// キーボードプロトコルのインタフェースのみ対象
					if (interfaceDesc.getBInterfaceProtocol() == 1) {
						// readVersion runs once for each matching alternate setting, each time
						// using the endpoint just chosen.
						getEndPoint( device.getInterface( interfaceDesc ) );

						//リーダーのバージョンを読み取る
						readVersion();
					}
				}
			}
		}
	}
	/**
	 * The key is not used; every call returns the version read at setup or throws when none was
	 * read.
	 */
	public String getInformation(String key) throws CardException {
		if( terminalVersion == null || terminalVersion.length() == 0 ) {
			throw new CardException( "getInformation() unknown version" );
		} else {
			HIDUtility.writeLog( new StringBuffer( "getInformation call[" ).append( terminalVersion ).append( "]" ).toString() );
			return terminalVersion;
		}
	}


	public void close() {
		HIDUtility.writeLog( "close() called" );
		// Closing the device fails the blocking read; run() then sees this flag and ends.
		exitFlag = true;
		if( device != null ) {
			try {
				device.close();
			} catch( JNIUSBException e ) {
				HIDUtility.writeLog( "close() catch JNIUSBException" );
			}
			device = null;
		}
	}
}
