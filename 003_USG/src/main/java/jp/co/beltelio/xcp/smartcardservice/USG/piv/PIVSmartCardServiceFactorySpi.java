/*
 * Connects a card to the PIV service. Each call to getSmartCardServices selects the PIV
 * application on the basic channel, parses the select response as an application property
 * template, and builds one PIVSmartcardService from that channel and template. Transmission and
 * parse failures surface as TransmitException or SmartCardException, and disconnect passes the
 * reset flag straight to the card.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardio.CommandAPDU;
import jp.co.beltelio.xcp.smartcardio.ResponseAPDU;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi;
import jp.co.beltelio.xcp.smartcardservice.USG.BERTLVException;
import jp.co.beltelio.xcp.smartcardservice.USG.BaseCommandAPDUFactory;
import jp.co.beltelio.xcp.smartcardservice.USG.TransmitException;

public class PIVSmartCardServiceFactorySpi extends SmartCardServiceFactorySpi {

	protected final Card card;
	private static final int SUCCESSFUL_EXECUTION = 0x9000;

	private static final byte[] PIV_AID = new byte[]
	                            		                                    {
	                            		(byte) 0xa0, 0x00, 0x00, 0x03,
	                            		(byte) 0x08, 0x00, 0x00, 0x10,
	                            		0x00
	                        };

	/**
	 * The argument must be a Card; anything else fails here with ClassCastException.
	 */
	public PIVSmartCardServiceFactorySpi(Object card) {
		this.card = (Card)(card);
	}

	public SmartCardService[] getSmartCardServices() throws SmartCardException {
		return new SmartCardService[]{ new PIVSmartcardService(card.getBasicChannel(), fetchApplicationPropertyTemplate()) };
	}

	protected ApplicationPropertyTemplate fetchApplicationPropertyTemplate() throws SmartCardException {
		try {
			return new ApplicationPropertyTemplate(doSelectPIVCardApplication());
		} catch (BERTLVException e) {
			throw new SmartCardException(e);
		}
	}

	public void disconnect(boolean reset) throws SmartCardException {
		try {
			card.disconnect(reset);
		} catch (CardException e) {
			throw new SmartCardException(e);
		}
	}

	private byte[] doSelectPIVCardApplication() throws SmartCardException {
		BaseCommandAPDUFactory commandAPDUFactory = new PIVCommandAPDUFactory();
		CommandAPDU commandAPDU =
			commandAPDUFactory.createSelectAidCommand(PIV_AID);

		ResponseAPDU responseAPDU = null;
		try {
			responseAPDU = card.getBasicChannel().transmit(commandAPDU);
			// Any status word other than 0x9000 ends the select with an exception, even when the
			// response still carries data.
			if(responseAPDU.getSW() != SUCCESSFUL_EXECUTION) {
				throw new TransmitException(commandAPDU, responseAPDU, "Select Command not successful");
			}

		} catch (CardException e) {
			throw new TransmitException(commandAPDU, responseAPDU, e);
		}
		// Returns only the response body without the status word, which
		// ApplicationPropertyTemplate then expects to contain tag 0x61.
		return responseAPDU.getData();
	}
}
