package jp.co.beltelio.xcp.testplugin;

import java.security.Provider;

/** A test auth plugin's provider: JAAS Configuration, AuthzPolicy and ActionFactory of type XcpTest. */
public class AuthProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public static final String TYPE = "XcpTest";

    @SuppressWarnings("deprecation")
    public AuthProvider() {
        super("XcpTestAuth", 1.0, "test auth plugin");
        put("Configuration." + TYPE, AuthConfigurationSpi.class.getName());
        put("AuthzPolicy." + TYPE, AuthPolicySpi.class.getName());
        put("ActionFactory." + TYPE, AuthActionFactory.class.getName());
    }
}
