/*
 * Holds a biometric sample as opaque bytes with a format label, and reports its type as
 * "Biometrics".
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import jp.co.beltelio.xcp.smartcardservice.BiometricsAuthInfo;

public class BiometricsAuthInfoImpl implements BiometricsAuthInfo {
    private final byte[] data;
    private final String format;

    public BiometricsAuthInfoImpl(final String format, final byte[] data) {
        this.format = format;
        this.data = data;
    }

    @Override
    public byte[] getEncoded() {
        // Returns the same array passed to the constructor, so later changes by the caller show
        // through.
        return data;
    }

    @Override
    public String getFormat() {
        return format;
    }

    public String getType() {
        return "Biometrics";
    }

}
