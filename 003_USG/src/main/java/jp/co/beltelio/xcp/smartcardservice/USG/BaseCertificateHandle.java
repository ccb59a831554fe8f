/*
 * Certificate handle whose data comes from the owning service. getCertificate asks the service for
 * the decoded certificate, and getBytes returns the DER encoding through the service cache. The
 * public key handle is built on top of this handle.
 */
package jp.co.beltelio.xcp.smartcardservice.USG;

import java.security.cert.X509Certificate;

import jp.co.beltelio.xcp.smartcardservice.CertificateHandle;
import jp.co.beltelio.xcp.smartcardservice.PublicKeyHandle;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;

public class BaseCertificateHandle extends BaseObjectHandle
        implements CertificateHandle
{

    public BaseCertificateHandle(BaseSmartcardService service, int id,
            int tag, String name)
            throws SmartCardException
    {
        super(service, id, tag, name);
    }

    public X509Certificate getCertificate() throws SmartCardException
    {
        return service.getCertificate(this);

    }

    public PublicKeyHandle getPublicKeyHandle()
    {
        return new BasePublicKeyHandle(this);
    }

    public int getType()
    {
        return 0;
    }

    @Override
    public byte[] getBytes() throws SmartCardException
    {
        // Checks the cache first; on a miss, the DER bytes are fetched from the service and
        // registered so later calls reuse them.
        byte[] derEncoded = service.getCached(this);
        if (derEncoded == null)
        {
            derEncoded = service.getDERCertificate(this);
            service.registCaching(this, derEncoded);
        }
        return derEncoded;
    }

}
