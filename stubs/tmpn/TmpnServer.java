/*
 * Stand-in for the TMPN push server (not available here): a small HTTP server on this machine
 * that takes the app's device registrations. A POST whose body is a RegisterDestinationIDRequest
 * holding UniqueID, PID, DestinationID, PNServiceID and HashKey is kept and answered with
 * ReturnCode 200; any other body gets ReturnCode 400.
 *
 * Run: java stubs/tmpn/TmpnServer.java [port]   (port 18091 by default, the app's server_url)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TmpnServer {
    private static final String[] FIELDS = {"UniqueID", "PID", "DestinationID", "PNServiceID", "HashKey"};
    /** Accepted registrations: DestinationID to the request's fields. */
    private static final Map<String, Map<String, String>> REGISTRATIONS = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18091;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", TmpnServer::handle);
        server.start();
        System.out.println("TMPN stand-in listening on 127.0.0.1:" + port);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> request = "POST".equals(exchange.getRequestMethod()) ? parse(body) : null;
        String code = "400";
        if (request != null) {
            synchronized (REGISTRATIONS) {
                REGISTRATIONS.put(request.get("DestinationID"), request);
                System.out.println("registered " + request + " (" + REGISTRATIONS.size() + " devices)");
            }
            code = "200";
        } else {
            System.out.println("refused " + exchange.getRequestMethod() + " " + body);
        }
        byte[] answer = ("{\"RegisterDestinationIDResponse\":{\"ReturnCode\":\"" + code + "\"}}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    /** The request's five fields, or null when the body is not a complete request. */
    private static Map<String, String> parse(String body) {
        Matcher outer = Pattern.compile("^\\s*\\{\\s*\"RegisterDestinationIDRequest\"\\s*:\\s*\\{([^{}]*)\\}\\s*\\}\\s*$")
                .matcher(body);
        if (!outer.matches()) {
            return null;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        for (String name : FIELDS) {
            Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]+)\"").matcher(outer.group(1));
            if (!m.find()) {
                return null;
            }
            fields.put(name, m.group(1));
        }
        return fields;
    }
}
