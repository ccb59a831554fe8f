package jp.co.beltelio.xcp.smartcardservice.USG.piv.auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

/**
 * Stand-in for the ID-check server PIVAuthConnection asks (idchecker.cgi; not reachable from
 * these machines). HTTPS on a loopback port, with the key and certificate of a PKCS#12 key store:
 * <ul>
 * <li>?request=check&amp;...&amp;name=NAME: 200 if NAME is a line of the holders file, else 403
 * (the file is read again for every request, so the tester can edit it while it runs);</li>
 * <li>?request=reset: 200;</li>
 * <li>anything else: 400.</li>
 * </ul>
 * Run: java ... IdCheckServer PORT HOLDERS_FILE KEYSTORE STOREPASS, then point PIVAuthConnection
 * at it with -DPIVAuthConnection.AuthServerURL=https://127.0.0.1:PORT/idchecker.cgi and have it
 * trust the certificate (e.g. -Djavax.net.ssl.trustStore=KEYSTORE).
 */
public class IdCheckServer implements HttpHandler {

    private final HttpsServer server;
    private final File holders;

    /** Starts the server on 127.0.0.1:port (0: a free port) with the key store's key. */
    public IdCheckServer(int port, File holders, File keyStore, char[] password)
            throws IOException, GeneralSecurityException {
        this.holders = holders;
        KeyStore ks = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(keyStore);
        try {
            ks.load(in, password);
        } finally {
            in.close();
        }
        KeyManagerFactory kmf =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
                0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public void handle(HttpExchange exchange) throws IOException {
        Map query = parse(exchange.getRequestURI().getRawQuery());
        String request = (String) query.get("request");
        int status;
        if ("reset".equals(request)) {
            status = 200;
        } else if ("check".equals(request)) {
            status = isListed((String) query.get("name")) ? 200 : 403;
        } else {
            status = 400;
        }
        System.out.println("[idcheck] " + exchange.getRequestURI() + " -> " + status);
        exchange.sendResponseHeaders(status, -1);
        OutputStream out = exchange.getResponseBody();
        out.close();
    }

    private boolean isListed(String name) throws IOException {
        if (name == null) {
            return false;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(
                new FileInputStream(holders), "UTF-8"));
        try {
            for (String line = in.readLine(); line != null; line = in.readLine()) {
                if (line.trim().equals(name)) {
                    return true;
                }
            }
        } finally {
            in.close();
        }
        return false;
    }

    private static Map parse(String query) throws IOException {
        Map result = new HashMap();
        if (query == null) {
            return result;
        }
        String[] pairs = query.split("&");
        for (int i = 0; i < pairs.length; i++) {
            int eq = pairs[i].indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
            }
        }
        return result;
    }

    public static void main(String[] args) throws IOException, GeneralSecurityException {
        IdCheckServer s = new IdCheckServer(Integer.parseInt(args[0]), new File(args[1]),
                new File(args[2]), args[3].toCharArray());
        System.out.println("[idcheck] listening on https://127.0.0.1:" + s.getPort()
                + "/idchecker.cgi, holders from " + args[1]);
    }
}
