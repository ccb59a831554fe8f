package jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid;

import jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo;

/**
 * Card info for one HID Prox read. Only the two constructor strings vary; IDm, identification
 * number and user segment are always a single space.
 */
public class HIDContactlessCardInfo implements ContactlessCardInfo {
	private final static String HIDPROX_IDM = " ";
	private final static String IDENTIFICATION_NO = " ";
	private final static String USER_SEGMENT = " ";
    private static final String AUTH_INFO_TYPE = "HID Prox";
    private final String textName, byteName;

	/**
	 * @param textName the card data as text
	 * @param byteName the raw card data
	 */
	public HIDContactlessCardInfo(String textName, String byteName) {
		super();
		this.textName = textName;
		this.byteName = byteName;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getName()
	 */
	public String getName() {
		return this.textName;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getType()
	 */
	public String getType() {
		return AUTH_INFO_TYPE;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getIDm()
	 */
	public String getIDm() {
		return HIDPROX_IDM;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getUserID()
	 */
	public String getUserID() {
		// Returns the same text as getName, so both follow whatever the caller passed as textName.
		return this.textName;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getByteID()
	 */
	public String getByteID() {
		return byteName;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getIdentificationNo()
	 */
	public String getIdentificationNo() {
		return IDENTIFICATION_NO;
	}

	/* (non-Javadoc)
	 * @see jp.co.beltelio.xcp.smartcardservice.ContactlessCardInfo#getUserSegment()
	 */
	public String getUserSegment() {
		return USER_SEGMENT;
	}
}
