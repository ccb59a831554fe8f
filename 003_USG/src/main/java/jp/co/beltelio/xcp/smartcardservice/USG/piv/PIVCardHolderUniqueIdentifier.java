/*
 * Splits a CHUID object into its fields. The outer TLV is parsed once, and six tags are looked up
 * in its value while the object is built, so later getters only read the stored TLVs. Text fields
 * are turned into strings on each call, while the key map, signature and error-detection code are
 * handed back as TLVs.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;
import jp.co.beltelio.xcp.tools.jscac.util.BinaryUtil;

public class PIVCardHolderUniqueIdentifier {
	private final BERTLV fascn;
	private final BERTLV guid;
	private final BERTLV expirationDate;
	private final BERTLV authenticationKeyMap;
	private final BERTLV issuerAsymmetricSignature;
	private final BERTLV errorDetectionCode;

	public PIVCardHolderUniqueIdentifier(byte[] chuid) throws BERTLVException {
		this(new BERTLV(chuid));
	}
	public PIVCardHolderUniqueIdentifier(BERTLV chuid) throws BERTLVException {
		fascn = findTag(chuid, 0x30);
		guid = findTag(chuid, 0x34);
		expirationDate = findTag(chuid, 0x35);
		authenticationKeyMap = findTag(chuid, 0x3d);
		issuerAsymmetricSignature = findTag(chuid, 0x3e);
		errorDetectionCode = findTag(chuid, 0xfe);
	}

	/**
	 * Searches the value of the outer TLV, not the TLV itself, so tags are matched one level down.
	 * Any BERTLVException from the lookup stops construction.
	 */
	private BERTLV findTag(BERTLV tlv, int tag) throws BERTLVException {
		return BERTLV.findTLVByTag(tlv.getValue(), tag);
	}
	public String getFASCN() {
		return BinaryUtil.btos(fascn.getValue());
	}
	/**
	 * The GUID's 16 bytes are given in hex, as the FASC-N is; the expiration date is decoded with
	 * the platform default charset.
	 */
	public String getGUID() {
		return BinaryUtil.btos(guid.getValue());
	}
	public String getExpirationDate() {
		return new String(expirationDate.getValue());
	}
	public BERTLV getAuthenticationKeyMap() {
		return authenticationKeyMap;
	}
	public BERTLV getIssuerAsymmetricSignature() {
		return issuerAsymmetricSignature;
	}
	public BERTLV getErrorDetectionCode() {
		return errorDetectionCode;
	}

}
