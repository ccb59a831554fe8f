/*
 * Checked exception raised when BER-TLV data cannot be read or parsed; it carries a message, a
 * cause, or both.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

public class BERTLVException extends Exception
{
    private static final long serialVersionUID = 2010832562438711478L;

    public BERTLVException(String message)
    {
        super(message);
    }

    public BERTLVException(String message, Throwable cause)
    {
        super(message, cause);
    }

    public BERTLVException(Throwable cause)
    {
        super(cause);
    }
}
