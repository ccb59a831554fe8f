package jp.co.beltelio.xcp.smartcardio.ccid;

/**
 * The Exception which indicates that End-point was not found, 
 * when CCIDEndpoint is obtained from CCIDInterface.
 *
 */
public class EndpointNotFoundException extends CCIDException {
    /**
     * Attribute and direction appear as plain decimal ints in the message, so the endpoint lookup
     * that failed can be identified.
     */
    public EndpointNotFoundException(int attribute, int direction) {
        super(new StringBuffer()
                .append( "Endpoint was not found in this device. ")
                .append( "Attribute: " ).append(attribute).append( ", " )
                .append( "Direction: " ).append(direction)
                .toString());
    }
}
