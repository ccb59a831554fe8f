/*
 * Handle for a private key held by the service, recording its algorithm name and key length. The
 * key object itself comes from the service. Raw bytes are never exposed, because getBytes always
 * throws.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.security.Key;
import java.security.PrivateKey;

import jp.co.beltelio.xcp.smartcardservice.PrivateKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class BasePrivateKeyHandle extends BaseObjectHandle
        implements PrivateKeyHandle
{
    private final String algorithm;

    private final int keyLength;

    public BasePrivateKeyHandle(BaseSmartcardService service, int id, int tag,
            String name, String algorithm, int keyLength) throws SmartCardException
    {
        super(service, id, tag, name);

        this.algorithm = algorithm;
        this.keyLength = keyLength;
    }

    public int getPrivateKeyLength()
    {
        return keyLength;
    }

    public PrivateKey getPrivateKey() throws SmartCardException
    {
        return service.getPrivateKey(this);
    }

    public Key getKey() throws SmartCardException
    {
        return getPrivateKey();
    }

    public String getAlgorithm()
    {
        return algorithm;
    }

    /*
     * 
     * @see jp.co.beltelio.xcp.smartcardservice.ObjectHandle#getBytes()
     */
    @Override
    public byte[] getBytes() throws SmartCardException
    {
        // Fails on every call, so callers must use getPrivateKey or getKey instead.
        throw new SmartCardException("Can't convert to bytes");
    }

    @Override
    public String toString()
    {
        return super.toString() + " algorithm = "
                + getAlgorithm() + "(" + keyLength + ")";
    }

    public int getType()
    {
        // Only "JSCA-RSA" keys of 1024 or 2048 bits get types 1 and 2. Any other algorithm or
        // length falls back to 3, the same value BaseObjectHandle returns by default.
        if (algorithm.equals("JSCA-RSA"))
        {
            if (keyLength == 1024)
                return 1;
            if (keyLength == 2048)
                return 2;
        }

        return 3;
    }
}
