/*
 * Asks a remote authentication server over HTTP whether a PIV card's printed information is valid,
 * or tells the server to reset. Both requests are query URLs built on a base address that a system
 * property can override. Both go through one connect step, whose only verdict is whether the
 * server answered with status 200.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import jp.co.beltelio.xcp.smartcardservice.USG.piv.PIVPrintedInfomation;

public class PIVAuthConnection {
    private static final String DEFAULT_SERVER_URL = "https://203.0.113.10/~authadmin/idchecker/idchecker.cgi";
    private static final String CARD_TYPE = "PIV";

    /**
     * Read on every request, so changing the system property takes effect without a new instance.
     */
    private String getAuthServerURL() {
        return System.getProperty("PIVAuthConnection.AuthServerURL", DEFAULT_SERVER_URL);
    }

    /**
     * Percent-encodes each query value as UTF-8, so spaces, ampersands and non-ASCII names stay
     * inside their parameter; for example "A B&C" becomes "A+B%26C".
     */
    private String encode(String utf8) throws UnsupportedEncodingException {
        return URLEncoder.encode(utf8, "UTF-8");
    }
    public boolean check(PIVPrintedInfomation pi) throws IOException {
        URL url = new URL(
                getAuthServerURL() +
                "?request=check"
                + "&cardtype=" + encode(CARD_TYPE)
                + "&cardid=" + encode(pi.getAgencyCardSerialNumber())
                + "&name=" + encode(pi.getName())
                + "&eal1=" + encode(pi.getEmployeeAffiliationLine1())
                + "&eal2=" + encode(pi.getEmployeeAffiliationLine2())
                + "&ed=" + encode(pi.getExpirationDate())
                + "&acsn=" + encode(pi.getAgencyCardSerialNumber())
                + "&ii=" + encode(pi.getIssuerIdentification())
        );
        return connect(url);
    }

    public boolean reset() throws IOException {
        URL url = new URL(
                getAuthServerURL() +
                "?request=reset"
        );
        return connect(url);
    }

    private boolean connect(URL url) throws IOException {
        System.out.println("[Debug] AuthRequest: " + url);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        try {
            con.connect();

            System.out.println("[Debug] AuthResponse: " + con.getResponseCode()
                + ": " + con.getResponseMessage());
            // Any other status, such as 404 or 500, yields false rather than an exception, while
            // network errors still throw IOException.
            if(con.getResponseCode() == HttpURLConnection.HTTP_OK){
                return true;
            }
            return false;
        } finally {
            con.disconnect();
        }
    }
}
