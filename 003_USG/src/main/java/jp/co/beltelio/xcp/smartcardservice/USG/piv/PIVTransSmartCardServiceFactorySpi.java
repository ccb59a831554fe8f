/*
 * Builds the PIV card service for one connected card. Before the service is created, the PIV
 * application is selected on the card's basic channel, and the select response is parsed into an
 * ApplicationPropertyTemplate that is passed to PIVTransSmartcardService. The card is fixed at
 * construction, and card errors from disconnect are wrapped as SmartCardException.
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
import jp.co.beltelio.xcp.smartcardservice.USG.Logger;
import jp.co.beltelio.xcp.smartcardservice.USG.TransmitException;

public class PIVTransSmartCardServiceFactorySpi extends SmartCardServiceFactorySpi {

    protected final Card card;
    private static final int SUCCESSFUL_EXECUTION = 0x9000;

    public PIVTransSmartCardServiceFactorySpi(Object card) {
        // The argument must be a Card. Anything else throws ClassCastException here.
        this.card = (Card)card;
    }

    //constructs a new smart card service
    public SmartCardService[] getSmartCardServices() throws SmartCardException {
    	// Each call selects the application again and returns an array holding exactly one new
    	// service over the card's basic channel.
    	return new SmartCardService[] {
    	        new PIVTransSmartcardService(
    	                card.getBasicChannel(),
    	                fetchApplicationPropertyTemplate() ) };
    }

    /**
	 * Selects the PIV application and parses its property template.
	 *
	 * @return the application property template
	 * @throws SmartCardException
	 */
	protected ApplicationPropertyTemplate fetchApplicationPropertyTemplate()
			throws SmartCardException {
        try{
            // Errors while parsing the select response are rewrapped as SmartCardException.
            return new ApplicationPropertyTemplate(doSelectPIVCardApplication());
        } catch (BERTLVException ex) {
            throw new SmartCardException(ex);
        }
	}

    public void disconnect(boolean reset) throws SmartCardException {
        try{
            // The reset flag is passed unchanged to the card's disconnect.
            card.disconnect(reset);
        }catch (CardException ex){
            throw new SmartCardException(ex);
        }
    }




	protected static Logger logger = new Logger(Logger.LOG_INFO);

    /**
     * Application identifier sent in the SELECT command.
     */
    private static final byte[] PIV_AID
    = { (byte)0xA0, 0x00, 0x00, 0x03, 0x08, 0x00, 0x00, 0x10, 0x00};


    /**
     * Builds the command with its own new factory rather than with a service's. Only status 0x9000
     * lets the response data through as template input. Card errors are wrapped with the command
     * and the response, which is still null when transmit itself fails.
     */
    private byte[] doSelectPIVCardApplication() throws SmartCardException {
        final BaseCommandAPDUFactory factory = new PIVCommandAPDUFactory();
        final CommandAPDU command = factory.createSelectAidCommand(PIV_AID);
        ResponseAPDU response = null;
        try{
            response = card.getBasicChannel().transmit(command);
            if(response.getSW() != SUCCESSFUL_EXECUTION)
                throw new TransmitException(
                        command,
                        response,
                        "Select Command not successful");
            return response.getData();
        } catch (CardException ex){
            throw new TransmitException(command, response, ex);
        }
    }

}
