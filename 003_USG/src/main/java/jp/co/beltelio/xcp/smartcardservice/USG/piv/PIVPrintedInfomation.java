/*
 * Splits a printed-information object into its fields. The outer TLV is parsed, then tags 0x01 to
 * 0x06 and 0xfe are each looked up one level down in its value during construction. Each text
 * getter decodes the stored bytes with the platform default charset on every call, and the
 * error-detection code stays a TLV.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;

public class PIVPrintedInfomation {
	private final BERTLV name;
	private final BERTLV employeeAffiliationLine1;
	private final BERTLV employeeAffiliationLine2;
	private final BERTLV expirationDate;
	private final BERTLV agencyCardSerialNumber;
	private final BERTLV issuerIdentification;
	private final BERTLV errorDetectionCode;

	/**
	 * Package-private entry for a TLV that is already parsed; the public byte-array constructor
	 * parses the bytes and delegates here, so both share the same lookups.
	 */
	PIVPrintedInfomation(BERTLV printedInformation) throws BERTLVException {
		name = findTag(printedInformation, 0x01);
		employeeAffiliationLine1 = findTag(printedInformation, 0x02);
		employeeAffiliationLine2 = findTag(printedInformation, 0x03);
		expirationDate = findTag(printedInformation, 0x04);
		agencyCardSerialNumber = findTag(printedInformation, 0x05);
		issuerIdentification = findTag(printedInformation, 0x06);
		errorDetectionCode = findTag(printedInformation, 0xfe);
	}

	public PIVPrintedInfomation(byte[] cardObject) throws BERTLVException {
		this(new BERTLV(cardObject));
	}

	private BERTLV findTag(BERTLV tlv, int tag) throws BERTLVException {
		return BERTLV.findTLVByTag(tlv.getValue(), tag);
	}
	public String getName() {
		return new String(name.getValue());
	}
	public String getEmployeeAffiliationLine1() {
		return new String(employeeAffiliationLine1.getValue());
	}
	public String getEmployeeAffiliationLine2() {
		return new String(employeeAffiliationLine2.getValue());
	}
	public String getExpirationDate() {
		return new String(expirationDate.getValue());
	}
	public String getAgencyCardSerialNumber() {
		return new String(agencyCardSerialNumber.getValue());
	}
	public String getIssuerIdentification() {
		return new String(issuerIdentification.getValue());
	}
	public BERTLV getErrorDetectionCode() {
		return errorDetectionCode;
	}
}
