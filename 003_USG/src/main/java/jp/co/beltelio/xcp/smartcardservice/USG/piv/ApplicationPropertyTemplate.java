/*
 * Reads a select-response buffer: the constructor keeps only the value of its 0x61 template, and
 * each getter then looks for a child tag inside that stored value. The AID is required when asked
 * for and the label is optional. getApplicationName combines the two, so callers get a name or an
 * exception.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import jp.co.beltelio.xcp.smartcardservice.USG.BERTLV;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;
import jp.co.beltelio.xcp.tools.jscac.util.BinaryUtil;

public class ApplicationPropertyTemplate {
	private final byte[] template;

	static final int APPLICATION_PROPERTY_TEMPLATE_TAG = 0x61;
	static final int APPLICATION_LABEL_TAG = 0x50;
	static final int AID_TAG = 0x4F;

	public ApplicationPropertyTemplate(byte[] applicationPropertyTemplate) throws BERTLVException {
		this.template = getApplicationPropertyTemplate(applicationPropertyTemplate);
	}

	/**
	 * Fails at construction rather than later when 0x61 is absent, so every instance holds a
	 * template value.
	 */
	private byte[] getApplicationPropertyTemplate(byte[] applicationPropertyTemplate) throws BERTLVException {
		if(BERTLV.doesExist(applicationPropertyTemplate, APPLICATION_PROPERTY_TEMPLATE_TAG)) {
			return BERTLV.findTLVByTag(applicationPropertyTemplate, APPLICATION_PROPERTY_TEMPLATE_TAG).getValue();
		} else {
			throw new BERTLVException("ApplicationPropertyTemplate(tag0x61) not found");
		}
	}

	public byte[] getAid() throws BERTLVException {
		if(BERTLV.doesExist(template, AID_TAG)) {
			return BERTLV.findTLVByTag(template, AID_TAG).getValue();
		}else {
			throw new BERTLVException("AID(tag0x4F) not found");
		}
	}

	/**
	 * Returns an empty string instead of throwing when 0x50 is missing, and decodes the label
	 * bytes with the platform default charset.
	 */
	public String getApplicationLabel() throws BERTLVException {
		if(BERTLV.doesExist(template, APPLICATION_LABEL_TAG)) {
			return new String(BERTLV.findTLVByTag(template, APPLICATION_LABEL_TAG).getValue());
		}else {
			return "";
		}
	}

	/**
	 * A label that is missing or present but zero-length both fall back to the AID text. That
	 * fallback throws if the AID is missing too.
	 */
	public String getApplicationName() throws BERTLVException {
		return getApplicationLabel().length() == 0 ? getStringAid() : getApplicationLabel();
	}

	// AIDの各バイトをBinaryUtil.btosで文字列化して連結する
	private String getStringAid() throws BERTLVException {
		byte[] aid = this.getAid();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < aid.length; i++) {
			sb.append(BinaryUtil.btos(aid[i]));
		}
		return sb.toString();
	}
}
