/*
 * Identifies the kind of government smartcard in the reader by sending probe APDUs, then gives the
 * smartcard service framework a Service for the matching factory. The constructor registers four
 * factory class names under SmartCardServiceFactory.* keys, and getService builds a Service for
 * one of the four SERVICE_TYPE names. ident runs the detectors in a fixed order over the card's
 * basic channel, each selecting applications or files and checking status words, and the first
 * match wins. isAccept stores its result in lastCardType so that the next getService on the same
 * instance can reuse it instead of probing again; getService clears that field on every call.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardChannel;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceProvider;
import jp.co.beltelio.xcp.smartcardservice.USG.cac.CacSmartcardServiceFactorySpi;
import jp.co.beltelio.xcp.smartcardservice.USG.cac.OldCacSmartcardServiceFactorySpi;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVSmartCardServiceFactorySpi;
import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVTransSmartCardServiceFactorySpi;

/**
 * <p>統合スマートカードプロバイダクラス
 * USGスマートカードを統合的に処理するカードサービスファクトリをsmartcardservice
 * に提供するためのプロバイダクラス。
 *
 * 識別順序:
 * 	１．PIV Transitional
 * 	２．新CAC
 * 	３．PIV EP
 * 	４．旧CAC
 * </p>
 *
 */
public class IntegratedSmartcardServiceProvider extends SmartCardServiceProvider {

	private static final long serialVersionUID = 882623154138001496L;
	private static final String SERVICE_NAME		= "CAC and PIV Smartcard Service Provider";
	private static final double SERVICE_VERSION		= 1.0;
	private static final String SERVICE_DESCRIPTOR	= "This provider provide an implementation of the card service" + " for US govermnet smartcards";
	private static final String SERVICE_TYPE_CAC = "CAC";
	private static final String SERVICE_TYPE_OLD_CAC = "OLD_CAC";
	private static final String SERVICE_TYPE_PIV = "PIV";
	private static final String SERVICE_TYPE_PIV_TRANS = "PIV_TRANS";
	/**
	 * Each key is "SmartCardServiceFactory." followed by one of the SERVICE_TYPE names that
	 * getService passes to Service.newInstance, so the two sets of constants must stay in step.
	 */
	private static final String KEY_OF_NEW_CAC = "SmartCardServiceFactory.CAC";
	private static final String KEY_OF_OLD_CAC = "SmartCardServiceFactory.OLD_CAC";
	private static final String KEY_OF_PIV = "SmartCardServiceFactory.PIV";
	private static final String KEY_OF_PIV_TRANS = "SmartCardServiceFactory.PIV_TRANS";

	// ７バイトのAID : A0 00 00 01 16 DB 00
	private static final byte[] AID_OF_CCC = new byte[]{
		(byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x01, (byte)0x16, (byte)0xDB, (byte)0x00};
	// ７バイトのAID　：　A0 00 00 00 79 01 00
	private static final byte[] AID_OF_CAC = new byte[]{
		(byte)0xA0, (byte)0x00, (byte)0x00, (byte)0x00, (byte)0x79, (byte)0x01, (byte)0x00};
	// ９バイトのAID 　：　A0 00 00 03 08 00 00 10 00
	private static final byte[] AID_OF_PIV = new byte[]{
		(byte)0xA0, (byte)0x00, (byte)0x00,  (byte)0x03,  (byte)0x08, (byte)0x00, (byte)0x00, (byte)0x10, (byte)0x00};

	// 2バイトのファイル識別子 : DB 00
	private static final byte[] EF_OF_CCC = new byte[]{
		(byte)0xDB, (byte)0x00};


	// 2バイトのファイル識別子 : 01 01
	private static final byte[] EF_OF_AUTH_CERTIFICATE = new byte[]{
		(byte)0x01, (byte)0x01};

	/**
	 * Result codes of ident; TYPE_UNKNOWN (0) also marks lastCardType as holding no cached result.
	 */
	private static final int TYPE_UNKNOWN = 0;
	private static final int TYPE_PIV = 1;
	private static final int TYPE_CAC = 2;
	private static final int TYPE_OLD_CAC = 3;
	private static final int TYPE_PIV_TRANS = 4;
	// 読み出しバッファサイズ
	private static final int CAC_BUFFER_TYPE_V = 0x02;
	/**
	 * Status word 90 00 as returned by getSW(); every probe below treats any other value as
	 * failure.
	 */
	private static final int EXECUTE_SUCCESS = 0x9000;

	/**
	 * Written by isAccept and consumed by the next getService, which resets it to TYPE_UNKNOWN
	 * whether or not it was used.
	 */
	private int lastCardType = TYPE_UNKNOWN;
	/**
	 * Shared by all instances; with the threshold at LOG_INFO, info, warning and error messages
	 * are printed and debug messages are dropped.
	 */
	protected static Logger logger = new Logger(Logger.LOG_INFO);

	/**
	 * Uses put to map each of the four factory keys to the fully qualified class name of its
	 * factory SPI.
	 */
	public IntegratedSmartcardServiceProvider() {
		super(SERVICE_NAME, SERVICE_VERSION, SERVICE_DESCRIPTOR);
		// CAC SmartCardServiceFactory
		put(KEY_OF_NEW_CAC,
			CacSmartcardServiceFactorySpi.class.getName());
		put(KEY_OF_OLD_CAC,
			OldCacSmartcardServiceFactorySpi.class.getName());
		// PIV SmartCardServiceFactory
		put(KEY_OF_PIV,
			PIVSmartCardServiceFactorySpi.class.getName());
		// PIV_TRANS SmartCardServiceFactory
		put(KEY_OF_PIV_TRANS,
			PIVTransSmartCardServiceFactorySpi.class.getName());
	}

	/**
	 * 引数のカードに対応するサービスを提供するFactoryのインスタンスを返す。
	 * 直前のisAccept(card)で識別済みの場合、その結果を利用する。
	 * @param	card	スマートカード
	 * @return	Serviceインスタンス。対応しないカードの場合null
	 *
	 * @see	SmartCardServiceProvider#getService(Card)
	 * @see	IntegratedSmartcardServiceProvider#isAccept(Card)
	 */
	public jp.co.beltelio.xcp.java.security.Provider.Service getService(final Card card) {
		logger.log(Logger.LOG_INFO, "getService:start");
		// The cached type is read and cleared together, so a cached result is used at most once; a
		// second getService, or one with no prior isAccept, probes the card again through ident.
		int type = lastCardType;
		lastCardType = TYPE_UNKNOWN;
		if (type == TYPE_UNKNOWN) {
			type = ident(card);
		}
		// For example, a card identified as TYPE_CAC yields a Service of type
		// SmartCardServiceFactory with the name CAC; TYPE_UNKNOWN reaches default and returns
		// null.
		switch (type) {
		case TYPE_PIV_TRANS: {
			logger.log(Logger.LOG_INFO, "getService:PIV Trans");
			return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory",
									   SERVICE_TYPE_PIV_TRANS);
		}
		case TYPE_PIV: {
			logger.log(Logger.LOG_INFO, "getService:PIV EP");
			return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory",
									   SERVICE_TYPE_PIV);
		}
		case TYPE_CAC: {
			logger.log(Logger.LOG_INFO, "getService:New CAC");
			return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory",
									   SERVICE_TYPE_CAC);
		}
		case TYPE_OLD_CAC: {
			logger.log(Logger.LOG_INFO, "getService:Old CAC");
			return jp.co.beltelio.xcp.java.security.Provider.Service.newInstance(this, "SmartCardServiceFactory",
									   SERVICE_TYPE_OLD_CAC);
		}
		default: {
			return null;
		}
		}
	}

	/**
	 * 本プロバイダーが指定されたカードサービスを提供するファクトリが存在するか否かを判別するメソッド<br />
	 * @param	card	スマートカード
	 * @return	PIVとCACに対応しているカードと判別された場合、true
	 * @see		IntegratedSmartcardServiceProvider#getService(Card)
	 */
	public boolean isAccept(final Card card) {
		// Each of the four known types gives true; TYPE_UNKNOWN is cached as well, which leaves
		// the following getService to run ident again.
		int type = ident(card);
		lastCardType = type;	// getServiceで識別処理を繰り返さないために保存
		switch (type) {
		case TYPE_PIV_TRANS: {
			logger.log(Logger.LOG_INFO, "isAccept:PIV Trans");
			return true;
		}
		case TYPE_PIV: {
			logger.log(Logger.LOG_INFO, "isAccept:PIV EP");
			return true;
		}
		case TYPE_CAC: {
			logger.log(Logger.LOG_INFO, "isAccept:NEW CAC");
			return true;
		}
		case TYPE_OLD_CAC: {
			logger.log(Logger.LOG_INFO, "isAccept:Old CAC");
			return true;
		}
		default: {
			return false;
		}
		}
	}

	/**
	 * カードの種類を識別する
	 * @param card カード
	 * @return カードのタイプ
	 */
	private int ident(final Card card) {
		logger.log(Logger.LOG_INFO, "ident:start");

		// All probes share the basic channel and change the card's current selection, so each
		// detector selects what it needs first instead of relying on earlier state.
		CardChannel channel = card.getBasicChannel();

		// Order matters: PIV Transitional and PIV EP select the same PIV AID and pass the same
		// data-model check, and only the RID check tells them apart.
		if (detectPIVTrans(channel)) {
			return TYPE_PIV_TRANS;
		}

		if (detectNewCAC(channel)) {
			// 新CAC
			return TYPE_CAC;
		}
		if (detectPIV(channel)) {
			return TYPE_PIV;
		}
		// detectNewCAC also selects the CAC AID along its chain, so this looser test comes last
		// and catches cards that fail the later new-CAC steps.
		if (detectOldCAC(channel)) {
			return TYPE_OLD_CAC;
		}
		return TYPE_UNKNOWN;
	}

	/**
	 * 旧ＣＡＣを識別する。
	 * @param channel
	 * @return
	 */
	private boolean detectOldCAC(final CardChannel channel) {
		// 選択処理が成功することを確認
		if (selectAID(channel, AID_OF_CAC)) {
			return true;
		}

		return false;
	}


	/**
	 * PIV EPを識別する。
	 * PIVのAID選択後、CCCのデータモデルとRIDで判断する。
	 * @param channel
	 * @return
	 */
	private boolean detectPIV(final CardChannel channel) {
		// True only when the PIV AID selects, getCCC returns a 90 00 response, the data model
		// matches and the RID after the first F0 tag matches; any failed step gives false.
		if (selectAID(channel, AID_OF_PIV)) {
			logger.log(Logger.LOG_INFO, "detectPIV:select PIV AID");
			ResponseAPDU response = getCCC(channel);
			if (response != null && checkCCCDataModel(response) && checkCCCRID(response)) {
				logger.log(Logger.LOG_INFO, "detectPIV:true");
				return true;
			}
		}
		logger.log(Logger.LOG_INFO, "detectPIV:false");
		return false;
	}

	/**
	 * PIV Transitionalを識別する。
	 * @param channel
	 * @return
	 */
	private boolean detectPIVTrans(final CardChannel channel) {
		if (selectAID(channel, AID_OF_PIV)) {
			logger.log(Logger.LOG_INFO, "detectPIVTrans:select PIV AID");
			// Same steps as detectPIV but with the RID check negated, so for one response and a
			// matching data model, only one of the two detectors succeeds.
			ResponseAPDU response = getCCC(channel);
			// データモデルが一致し、RIDがPIVのものでない場合
			if (response != null && checkCCCDataModel(response) && !checkCCCRID(response)) {
				logger.log(Logger.LOG_INFO, "detectPIVTrans:true");
				return true;
			}
		}
		logger.log(Logger.LOG_INFO, "detectPIVTrans:false");
		return false;
	}

	/**
	 * 新ＣＡＣを識別する。
	 * @param channel
	 * @return
	 */
	private boolean detectNewCAC(final CardChannel channel) {
		// Walks a fixed chain: select the CCC AID, select EF DB 00, select the CAC AID, select EF
		// 01 01, then a read with length CAC_BUFFER_TYPE_V. Any failed select returns false.
		boolean result = selectAID(channel, AID_OF_CCC);

		if (result) {
			logger.log(Logger.LOG_INFO, "detectNewCAC:AID of CCC");
			// 結果は判定に使わない
			readBuffer(channel, EF_OF_AUTH_CERTIFICATE, 0, 10);
			if (selectEF(channel, EF_OF_CCC)) {	
				logger.log(Logger.LOG_INFO, "detectNewCAC:EF of CCC");
				readBuffer(channel, EF_OF_AUTH_CERTIFICATE, 0, 10);

				if (selectAID(channel, AID_OF_CAC)) {
					logger.log(Logger.LOG_INFO, "detectNewCAC:AID of CAC");
					readBuffer(channel, EF_OF_AUTH_CERTIFICATE, 0, 10);

					if (selectEF(channel, EF_OF_AUTH_CERTIFICATE)) {
						logger.log(Logger.LOG_INFO, "detectNewCAC:EF of Certificate");
						// With offset 0 and mLen 2 the command data is 02 02; this final read's
						// status alone decides whether the card counts as new CAC.
						if (readBuffer(channel, EF_OF_AUTH_CERTIFICATE, 0, CAC_BUFFER_TYPE_V)) {
							logger.log(Logger.LOG_INFO, "detectNewCAC:READ BUFFER");
							return true;
						}
					}
				}
			}
		}
		return false;
	}

	private boolean getData(final CardChannel ch) {
		try {
			CommandAPDU c = new CommandAPDU(0x00, 0xCB, 0x3F, 0xFF,
					new byte[] {0x5C, 0x03, 0x5F, (byte) 0xC1, 0x05}, 0x02);
			ResponseAPDU r = ch.transmit(c);
			if (r.getSW() != EXECUTE_SUCCESS) {
				return false;
			}
		} catch (CardException e) {
			return false;
		}
		return true;
	}

	/**
	 * Sends CLA 80, INS 52 with P1 taken from the low byte of offset and P2 from the next byte, so
	 * offset 0x0123 gives P1 23 and P2 01. The data field is 02 and then the low byte of mLen; id
	 * is not placed in the command. Returns true only on 90 00, and false on another status or a
	 * CardException.
	 */
	private boolean readBuffer(final CardChannel ch, final byte[] id, final int offset,
			final int mLen) {
		try {
			CommandAPDU c = new CommandAPDU(0x80, 0x52,
					offset >> (0 * 8) & 0xff, offset >> (1 * 8) & 0xff,
					new byte[] {0x02, (byte) (mLen & 0xff)});
			ResponseAPDU r = ch.transmit(c);
			if (r.getSW() != EXECUTE_SUCCESS) {
				return false;
			}
		} catch (CardException e) {
			return false;
		}
		return true;
	}
	/**
	 * Sends CLA 00, INS CB, P1 3F, P2 FF with the data field shown, and logs the whole response as
	 * hex. Returns the response only on 90 00, otherwise null, and both detectors check for null
	 * before parsing.
	 */
	private ResponseAPDU getCCC(final CardChannel ch) {
		try {
			CommandAPDU c = new CommandAPDU(0x00, 0xCB, 0x3F, 0xFF,
					new byte[] {0x5C, 0x03, 0x5F, (byte) 0xC1, 0x07});
			
			ResponseAPDU r = ch.transmit(c);
			byte[] res = r.getBytes();
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < res.length; i++) {
				sb.append( String.format("%02X", res[i] & 0xff));
			}
			logger.log(Logger.LOG_INFO, sb.toString());
			if (r.getSW() == EXECUTE_SUCCESS) {
				return r;
			}
		} catch (CardException e) {
			return null;
		}
		return null;
	}

	/**
	 * CCCのデータモデル（F5 01 10）を確認する。
	 * @param r
	 * @return
	 */
	private boolean checkCCCDataModel(final ResponseAPDU r) {
		// The scan keeps the index of the last F5 byte, not the first, and leaves it at 0 when
		// there is none. For example, with F5 01 10 at indices 20 to 22 and no later F5, the check
		// reads res[20..22] and passes.
		int f5_index = 0;
		byte[] res = r.getBytes();
		for (int i = 0; i < res.length; i++) {
			if ((res[i] & 0xff) == 0xF5) {
				f5_index = i;
			}
		}
		// for debug
		if (f5_index != 0 ) {
			StringBuilder sb = new StringBuilder();
			sb.append( String.format("%02X ", res[f5_index] & 0xff) );
			sb.append( String.format("%02X ", res[f5_index + 1] & 0xff) );
			sb.append( String.format("%02X ", res[f5_index + 2] & 0xff) );
			logger.log(Logger.LOG_INFO, sb.toString());
		}

		// F5 01 10
		if ((res[f5_index] & 0xff) == 0xF5 && (res[f5_index + 1] & 0xff) == 0x01 && (res[f5_index + 2] & 0xff) == 0x10 ) {
			return true;
		}
		return false;
	}

	/**
	 * CCCのRID（F0の2バイト後から A0 00 00 03 08）を確認する。
	 * @param r
	 * @return
	 */
	private boolean checkCCCRID(final ResponseAPDU r) {
		// The first 0xF0 is the card identifier's tag (the first tag inside 53), and the RID is
		// read from two bytes after it (tag, length, then value). For example, F0 15 A0 00 00 03 08
		// matches.
		int f0_index = 0;
		byte[] res = r.getBytes();
		// Unlike the data-model scan, this one stops at the first F0; with no F0 the index stays 0
		// and bytes 2 to 6 are compared instead.
		for (int i = 0; i < res.length; i++) {
			if ((res[i] & 0xff) == 0xF0) {
				f0_index = i;
				break;
			}
		}
		StringBuilder sb = new StringBuilder();
		sb.append( String.format("%02X ", res[f0_index + 2] & 0xff) );
		sb.append( String.format("%02X ", res[f0_index + 3] & 0xff) );
		sb.append( String.format("%02X ", res[f0_index + 4] & 0xff) );
		sb.append( String.format("%02X ", res[f0_index + 5] & 0xff) );
		sb.append( String.format("%02X ", res[f0_index + 6] & 0xff) );
		logger.log(Logger.LOG_INFO, sb.toString());

		if ((res[f0_index + 2] & 0xff) == 0xA0 && (res[f0_index + 3] & 0xff) == 0x00 && 
			(res[f0_index + 4] & 0xff) == 0x00 && (res[f0_index + 5] & 0xff) == 0x03 && 
			(res[f0_index + 6] & 0xff) == 0x08) {
			return true;
		}
		return false;
	}


	/**
	 * ＥＦ選択。
	 *
	 * @param id ＥＦ識別子
	 * @return 処理結果
	 */
	private boolean selectEF(final CardChannel ch, final byte[] id) {
		// P1 02 selects by the given two-byte file identifier; only the status word is checked and
		// the response data is discarded.
		try {
			CommandAPDU c = new CommandAPDU(0x00, 0xA4, 0x02, 0x00, id);
			ResponseAPDU r = ch.transmit(c);

			if (r.getSW() != EXECUTE_SUCCESS) {
				return false;
			}
		} catch (CardException e) {
			return false;
		}
		return true;
	}

	/**
	 * ＡＩＤ選択。
	 *
	 * @param aid アプリケーションＩＤ
	 * @return 処理結果
	 */
	private boolean selectAID(final CardChannel ch, final byte[] aid) {
		try {
			// P1 04 selects by application identifier; a card without that application returns a
			// non-90 00 status, and the calling detector simply fails.
			CommandAPDU c = new CommandAPDU(0x00, 0xA4, 0x04, 0x00, aid);
			ResponseAPDU r = ch.transmit(c);

			if (r.getSW() != EXECUTE_SUCCESS) {
				return false;
			}
		} catch (CardException e) {
			return false;
		}
		return true;
	}
}
