package jp.co.beltelio.xcp.sys.cert;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.cert.CertPathValidator;
import java.security.cert.CertificateFactory;
import java.security.cert.PKIXParameters;
import java.security.cert.TrustAnchor;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

/**
 * Stand-in helper for the chain validation of the device's certificate store library libvkcm
 * (stubs/src/main/c/vkcm.c calls it with the trust certificates it read). The chain is checked
 * with the JDK's PKIX validator against the trust certificates, revocation off; for the server
 * the leaf must also name the server (subjectAltName DNS/IP entries, else the subject CN).
 */
public class VkcmChainValidator {

    /** The chain is valid (and names the server). */
    public static final int VALID = 0;
    /** The chain does not lead to a trust certificate, or a certificate is broken or expired. */
    public static final int NOT_TRUSTED = 1;
    /** The server certificate does not name the server. */
    public static final int NAME_MISMATCH = 2;

    public static int validateClient(byte[][] chain, byte[][] trust) {
        return validateChain(chain, trust) == null ? NOT_TRUSTED : VALID;
    }

    public static int validateServer(byte[][] chain, byte[][] trust, String serverName) {
        X509Certificate leaf = validateChain(chain, trust);
        if (leaf == null) {
            return NOT_TRUSTED;
        }
        return namesServer(leaf, serverName) ? VALID : NAME_MISMATCH;
    }

    /** Returns the leaf of a chain that leads to a trust certificate, else null. */
    private static X509Certificate validateChain(byte[][] chain, byte[][] trust) {
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            Set anchors = new HashSet();
            List trustCerts = new ArrayList();
            for (int i = 0; i < trust.length; i++) {
                X509Certificate t = parse(cf, trust[i]);
                anchors.add(new TrustAnchor(t, null));
                trustCerts.add(t);
            }
            if (chain.length == 0) {
                return null;
            }
            X509Certificate leaf = parse(cf, chain[0]);
            // The path ends before the first certificate that is itself a trust certificate.
            List path = new ArrayList();
            for (int i = 0; i < chain.length; i++) {
                X509Certificate c = (i == 0) ? leaf : parse(cf, chain[i]);
                if (trustCerts.contains(c)) {
                    break;
                }
                path.add(c);
            }
            if (path.isEmpty()) {
                leaf.checkValidity();
                return leaf;
            }
            PKIXParameters params = new PKIXParameters(anchors);
            params.setRevocationEnabled(false);
            CertPathValidator.getInstance("PKIX").validate(cf.generateCertPath(path), params);
            return leaf;
        } catch (GeneralSecurityException e) {
            return null;
        }
    }

    private static X509Certificate parse(CertificateFactory cf, byte[] der) throws GeneralSecurityException {
        return (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(der));
    }

    private static boolean namesServer(X509Certificate leaf, String serverName) {
        if (serverName == null) {
            return false;
        }
        boolean hasDnsName = false;
        try {
            Collection names = leaf.getSubjectAlternativeNames();
            if (names != null) {
                for (Iterator it = names.iterator(); it.hasNext();) {
                    List entry = (List) it.next();
                    int type = ((Integer) entry.get(0)).intValue();
                    if (type == 2) {
                        hasDnsName = true;
                    }
                    if ((type == 2 || type == 7) && matches((String) entry.get(1), serverName)) {
                        return true;
                    }
                }
            }
            if (hasDnsName) {
                return false;
            }
            List rdns = new LdapName(leaf.getSubjectX500Principal().getName()).getRdns();
            for (int i = rdns.size() - 1; i >= 0; i--) {
                Rdn rdn = (Rdn) rdns.get(i);
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return matches(rdn.getValue().toString(), serverName);
                }
            }
        } catch (GeneralSecurityException e) {
            return false;
        } catch (InvalidNameException e) {
            return false;
        }
        return false;
    }

    /** Case-insensitive match; "*.example.com" matches one leftmost label. */
    private static boolean matches(String pattern, String name) {
        if (pattern.startsWith("*.")) {
            int dot = name.indexOf('.');
            return dot > 0 && name.substring(dot).equalsIgnoreCase(pattern.substring(1));
        }
        return pattern.equalsIgnoreCase(name);
    }
}
