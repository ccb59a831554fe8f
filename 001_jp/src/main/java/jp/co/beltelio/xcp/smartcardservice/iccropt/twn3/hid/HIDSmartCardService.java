package jp.co.beltelio.xcp.smartcardservice.iccropt.twn3.hid;

import jp.co.beltelio.xcp.iccgrsc.iccropt.twn3.hid.HIDICCGViewMode;
import jp.co.beltelio.xcp.smartcardio.iccropt.twn3.hid.HIDCard;
import jp.co.beltelio.xcp.smartcardservice.AuthCardService;
import jp.co.beltelio.xcp.smartcardservice.AuthInfo;
import jp.co.beltelio.xcp.smartcardservice.CardServiceAttributes;
import jp.co.beltelio.xcp.smartcardservice.CeCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.util.iccropt.twn3.hid.HIDUtility;

public class HIDSmartCardService implements AuthCardService, CeCardService {

    private static final String SERVICE_NAME = "HID Prox";
    private static final int CORPORATE1000_SIZE = 35;
    private static final long CE_FACILITY_CODE = 2823;
    private static final long CE_CARD_NO = 917504;
    private static final String CE_USER_NAME = "0";

    /**
     * Whether this service's card is a CE card, worked out once when the service is built.
     */
    private boolean ceCapability = false;

    private final HIDCard card;

    /**
     * Constructs an HIDSmartCardService for the specified card.
     * 
     * @param card
     */
    public HIDSmartCardService(HIDCard card) {
        this.card = card;
        // The card must not be null here. isCECard reads it directly, so this line fails before
        // the null check in getAuthInfos can throw SmartCardException.
        ceCapability = isCECard();
        HIDUtility.writeLog("hasCeCapability[" + ceCapability + "]");
    }

    /**
     * Returns card information.
     * 
     * @return the card information.
     * @throws SmartCardException
     *             throws if card information cannot be retrieved.
     */
    public AuthInfo[] getAuthInfos() throws SmartCardException {
     
        if (card == null|| card.getCardData() == null) {
            throw new SmartCardException();
        }
        
        AuthInfo[] info = new AuthInfo[1];

        HIDICCGViewMode hidICCGViewMode = HIDICCGViewMode.getInstance();
        

        // View mode picks the info type. In both modes a CE card reports user name "0" in place of
        // its card data.
        if (hidICCGViewMode.isIccgViewMode()) {
        	if (ceCapability) {
        		info[0] = new HIDContactlessCardInfo(CE_USER_NAME,  card.getCardData());
            } else {
                info[0] = new HIDContactlessCardInfo(card.getCardData(), card.getCardData());
            }
        } else {
            if (ceCapability) {
                info[0] = new HIDUserIdAuthInfo(CE_USER_NAME);
            } else {
                info[0] = new HIDUserIdAuthInfo(card.getCardData());
            }
        }
       
        return info;
    }

    /**
     * Returns card service attributes.
     * 
     * @return the card service attributes.
     * @throws SmartCardException
     *             throws if card service attributes cannot be retrieved.
     */
    public CardServiceAttributes getAttributes() throws SmartCardException {
        return new CardServiceAttributes();
    }

    /**
     * Returns card service name.
     * 
     * @return the card service name.
     * @throws SmartCardException
     *             throws if card service name cannot be retrieved.
     */
    public String getName() throws SmartCardException {
        return SERVICE_NAME;
    }

    /**
     * Returns card service Unique ID.
     * 
     * @return the card service Unique ID.
     * @throws SmartCardException
     *             throws if card service Unique ID cannot be retrieved.
     */
    public String getUniqueId() throws SmartCardException {
        if (card == null || card.getCardData() == null) {
            throw new SmartCardException();
        }
        
        return card.getCardData();
    }

    /**
     * Returns whether card has CE Capability.
     * 
     * @return true if card has CE Capability.
     * @throws SmartCardException
     *             throws if card information cannot be retrieved.
     */
    public boolean hasCeCapability() throws SmartCardException {
        return ceCapability;
    }

    /**
     * Only 35-bit Corporate 1000 reads can be CE cards; any other length returns false before
     * parsing.
     */
    private boolean isCECard() {
        if (card.getBitLength() != CORPORATE1000_SIZE) {
            return false;
        }

        String rawData = card.getCardData();
        long LFacilityCode;
        long LCardNumber;
        long wk = 0;
        // The first 9 hex digits give 36 bits. Data shorter than 9 characters, or containing
        // non-hex characters, throws a runtime exception here.
        wk = Long.parseLong(rawData.substring(0, 9), 16);

        // Corporate 1000 format: drop the trailing bit, then take the 12-bit facility code and 20-bit card number
        wk >>>= 1;
        // After the shift, bits 32..21 hold the 12-bit facility code and bits 20..1 hold the
        // 20-bit card number.
        LFacilityCode = (wk >>> 21) & 0xFFFL;
        LCardNumber = (wk >>> 1) & 0xFFFFFL;
        // A card is CE when its facility code is 2823 and its card number is 917504 (0xE0000) or
        // more. That covers numbers up to 1048575, the top 131072 values of the 20-bit range.
        if ((LFacilityCode == CE_FACILITY_CODE) && (LCardNumber >= CE_CARD_NO)) {
            return true;
        }
        return false;
    }
}
