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
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the ID-check server PIVAuthConnection asks (idchecker.cgi; not reachable from
 * these machines). HTTP on a loopback port:
 * <ul>
 * <li>?request=check&amp;...&amp;name=NAME: 200 if NAME is a line of the holders file, else 403
 * (the file is read again for every request, so the tester can edit it while it runs);</li>
 * <li>?request=reset: 200;</li>
 * <li>anything else: 400.</li>
 * </ul>
 * Run: java ... IdCheckServer PORT HOLDERS_FILE, then point PIVAuthConnection at it with
 * -DPIVAuthConnection.AuthServerURL=http://127.0.0.1:PORT/idchecker.cgi
 */
public class IdCheckServer implements HttpHandler {

    private final HttpServer server;
    private final File holders;

    /** Starts the server on 127.0.0.1:port (0: a free port). */
    public IdCheckServer(int port, File holders) throws IOException {
        this.holders = holders;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port),
                0);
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

    public static void main(String[] args) throws IOException {
        IdCheckServer s = new IdCheckServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("[idcheck] listening on http://127.0.0.1:" + s.getPort()
                + "/idchecker.cgi, holders from " + args[1]);
    }
}
