/*
 * Implements a JAAS login module for tests. login asks the callback handler to fill a MapCallback
 * and accepts one fixed user and password. commit then fills the Subject with a unique-id
 * principal, an attribute principal, the SystemAdmin principal and a certificate parsed from the
 * embedded Base64 DER. The user field carries login's result to commit; abort clears it, and
 * logout clears the subject's principals and X509 public credentials. JAAS calls initialize, then
 * login, then commit or abort, then logout.
 */
package jp.co.beltelio.xcp.testplugin;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import jp.co.beltelio.xcp.security.auth.callback.MapCallback;
import jp.co.beltelio.xcp.security.principal.AttributePrincipal;
import jp.co.beltelio.xcp.security.principal.SystemAdmin;
import jp.co.beltelio.xcp.security.principal.UniqueIDPrincipal;

/** Accepts user "alice" with password "secret"; she is a system admin with a certificate. */
public class AuthLoginModule implements LoginModule {

    /** Self-signed certificate "CN=alice". */
    public static final String CERT = "MIIBODCB36ADAgECAggSZ+P6pxyQBDAKBggqhkjOPQQDAjAQMQ4wDAYDVQQDEwVhbGljZTAgFw0yNjEy"
            + "MTcwNTIyMDJaGA8yMTI2MTEyMzA1MjIwMlowEDEOMAwGA1UEAxMFYWxpY2UwWTATBgcqhkjOPQIBBggqhkjOPQMBBwNCAARArBDtxOQF"
            + "7/XVjriqyCLfUeTum1C2i5nx3FwUPKUU8Z+dzeVp/SM/0nucqnv/QioVR8JYfvDu33h4SVFbD+NqoyEwHzAdBgNVHQ4EFgQUHr6rhP3p"
            + "1DZ8MoHW9YaC9GNeypcwCgYIKoZIzj0EAwIDSAAwRQIgeC/lbtJwnGv5kHvXJQe0CeqXAGC14STOR2ojDBn9zIECIQCKZIPCnwgGMPUp"
            + "eIb7kXa4Y7cxd3AMg8LVkFjRMJNDoQ==";

    private Subject subject;
    private CallbackHandler handler;
    /**
     * Set by a successful login and read by commit to build the unique id "uid-" plus the name.
     */
    private String user;

    public void initialize(Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options) {
        this.subject = subject;
        this.handler = handler;
    }

    public boolean login() throws LoginException {
        MapCallback cb = new MapCallback();
        try {
            // Any failure of the handler, including one that does not support MapCallback, becomes
            // a plain LoginException holding that exception's text.
            handler.handle(new Callback[] {cb});
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        Map<?, ?> m = cb.getMap();
        // Both values must equal the fixed strings exactly; a missing key reads as null and fails
        // the check.
        if (!"alice".equals(m.get("user")) || !"secret".equals(m.get("password"))) {
            throw new FailedLoginException("bad user or password");
        }
        user = "alice";
        return true;
    }

    public boolean commit() throws LoginException {
        Map<String, String> attrs = new HashMap<String, String>();
        attrs.put("mail", "alice@example.com");
        attrs.put("pathwayAccess.serviceFeature", "locked");
        attrs.put("pathwayAccess.jobStatus", "Unlocked");
        attrs.put("serviceAccess.scan.url", "locked");
        attrs.put("cuiAccess.5", "locked");
        subject.getPrincipals().add(new UniqueIDPrincipal("uid-" + user));
        subject.getPrincipals().add(new AttributePrincipal(attrs));
        subject.getPrincipals().add(new SystemAdmin());
        try {
            // The certificate is decoded and parsed on each commit; if parsing fails,
            // LoginException is thrown after the three principals have already been added.
            subject.getPublicCredentials().add(CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(Base64.getDecoder().decode(CERT))));
        } catch (Exception e) {
            throw new LoginException(e.toString());
        }
        return true;
    }

    public boolean abort() {
        // Clears only the user recorded by login; the subject is left as it is.
        user = null;
        return true;
    }

    public boolean logout() {
        // Removes every principal, including any the subject held before this module's commit, but
        // only X509Certificate public credentials; other credential types stay.
        subject.getPrincipals().clear();
        subject.getPublicCredentials(X509Certificate.class).clear();
        user = null;
        return true;
    }
}
