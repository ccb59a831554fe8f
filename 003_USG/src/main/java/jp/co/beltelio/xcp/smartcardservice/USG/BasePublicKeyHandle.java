/*
 * Public key handle with no state of its own; every method goes through the certificate handle it
 * wraps. It takes its name and object id from that handle and its key from the handle's
 * certificate. Each key access calls getCertificate again, so lookup failures surface as
 * SmartCardException at the time of use.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.security.Key;
import java.security.PublicKey;
import java.security.interfaces.RSAKey;

import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class BasePublicKeyHandle implements PublicKeyHandle
{
    private final BaseCertificateHandle certificateHandle;

    BasePublicKeyHandle(BaseCertificateHandle certificateHandle)
    {
        this.certificateHandle = certificateHandle;
    }

    public PublicKey getPublicKey() throws SmartCardException
    {
        return certificateHandle.getCertificate().getPublicKey();
    }

    public Key getKey() throws SmartCardException
    {
        return getPublicKey();
    }

    public byte[] getBytes() throws SmartCardException
    {
        // Returns the key's own encoding from getEncoded, not the certificate bytes.
        return getPublicKey().getEncoded();
    }

    public String getName()
    {
        return certificateHandle.getName();
    }

    public String getObjectId()
    {
        return certificateHandle.getObjectId();
    }

    /*
     * 公開鍵の長さに応じた種別を返すメソッド
     * 
     * @see jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle#getType()
     */
    public int getType() throws SmartCardException
    {
        PublicKey publicKey = getPublicKey();
        if (publicKey instanceof RSAKey)
        {
            RSAKey rsaKey = (RSAKey) publicKey;
            // The type follows the RSA modulus size in bits: 1024 gives 1 and 2048 gives 2, while
            // non-RSA keys or other sizes give 3.
            int bitLength = rsaKey.getModulus().bitLength();
            if (bitLength == 1024)
                return 1;
            if (bitLength == 2048)
                return 2;
        }

        return 3;
    }

}
