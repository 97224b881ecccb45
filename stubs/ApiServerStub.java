/*
 * Stand-in for the brand's API server, for tests and tries only: not the real server.
 * An HTTP proxy on 127.0.0.1 that the app reaches through the JVM settings http.proxyHost and
 * http.proxyPort, so BuildConfig's hosts stay as they are. It answers for the hosts it is told to
 * serve and with 502 for any other, as a proxy that cannot reach one would. Each request is
 * printed as "METHOD host path" once answered.
 *
 *   java stubs/ApiServerStub.java PORT serve=HOST,... brand=B version=V domains=URL,... sessionKey=K
 *
 * PORT 0 takes a free port; the first line printed is "listening PORT".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ApiServerStub {

    private static final Map<String, String> SETTINGS = new HashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            SETTINGS.put(pair[0], pair[1]);
        }
        List<String> served = Arrays.asList(setting("serve").split(","));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            String host = exchange.getRequestURI().getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
            }
            String path = exchange.getRequestURI().getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            if (!served.contains(host)) {
                exchange.sendResponseHeaders(502, -1);
            } else {
                reply(exchange, answer(host, path, body, exchange.getRequestHeaders().getFirst("Cookie")));
            }
            exchange.close();
            System.out.println(exchange.getRequestMethod() + " " + host + " " + path);
        });
        server.start();
        System.out.println("listening " + server.getAddress().getPort());
    }

    private static String answer(String host, String path, String body, String cookie) {
        switch (path) {
            case "/mobile/api/getVersion":
                if (!setting("brand").equals(field(body, "brand"))) {
                    return "{\"status\":\"1\",\"error\":\"Unknown brand\"}";
                }
                String domains = setting("domains").isEmpty() ? "" : "\"" + setting("domains").replace(",", "\",\"") + "\"";
                return "{\"status\":\"200\",\"android\":{\"force\":\"0\",\"version\":\"" + setting("version")
                        + "\",\"downloadAppUrl\":\"http://" + host + "/app.apk\"},\"domains\":[" + domains + "]}";
            case "/mobile/api/keepSession":
                return cookie != null && cookie.contains("JSESSIONID=") ? "{\"result\":\"0\"}" : "{\"result\":\"1\"}";
            case "/mobile/api/getQuickLoginToken":
                String token = UUID.randomUUID().toString();
                TOKENS.put(field(body, "loginName"), token);
                return "{\"status\":\"200\",\"token\":\"" + token + "\"}";
            case "/mobile/api/quickLogin":
                String issued = TOKENS.get(field(body, "loginName"));
                if (issued != null && sha1(issued + setting("sessionKey")).equals(field(body, "token"))) {
                    return "{\"status\":\"200\"}";
                }
                return "{\"status\":\"1009\",\"error\":\"Quick login token is invalid\"}";
            default:
                return null;
        }
    }

    private static void reply(HttpExchange exchange, String json) throws IOException {
        if (json == null) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    private static String setting(String name) {
        return SETTINGS.getOrDefault(name, "");
    }

    /** A string field of a flat JSON object, or null. */
    private static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return matcher.find() ? matcher.group(1).replaceAll("\\\\(.)", "$1") : null;
    }

    private static String sha1(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
