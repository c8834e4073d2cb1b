/*
 * Stand-in for the licence and sign-in server that LoginActivity posts its form to. It is not that
 * server and grants nothing: it answers ERROR when mobile or device_id is missing and refuses every
 * other sign-in as EXPIRED, never ACTIVE, TRIAL or PENDING.
 *
 * Start: java stubs/LoginServer.java <port>   (listens on 127.0.0.1, serves POST /api/login.php)
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class LoginServer {

    public static void main(String[] args) throws IOException {
        int port = Integer.parseInt(args[0]);
        HttpServer server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/api/login.php", LoginServer::login);
        server.start();
        System.out.println("Login stand-in on http://127.0.0.1:" + port + "/api/login.php");
    }

    private static void login(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Map<String, String> form = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        System.out.println("form: " + form);

        String reply = form.getOrDefault("mobile", "").isEmpty()
                || form.getOrDefault("device_id", "").isEmpty()
                ? "{\"status\":\"ERROR\",\"msg\":\"mobile and device_id are required\"}"
                : "{\"status\":\"EXPIRED\"}";
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
