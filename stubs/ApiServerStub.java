/*
 * Stand-in for the brand's API server, for tests and tries only: not the real server.
 * A proxy on 127.0.0.1 that the app reaches through the JVM settings http(s).proxyHost and
 * http(s).proxyPort, so BuildConfig's hosts stay as they are. It answers for the hosts it is told to
 * serve and with 502 for any other, as a proxy that cannot reach one would. HTTPS tunnels end in a
 * key and self-signed certificate for the served hosts, made with keytool into the PKCS12 file
 * KEYSTORE (password "stand-in"), which the client is to trust. Each request is printed as
 * "METHOD scheme://host path" once answered.
 *
 *   java stubs/ApiServerStub.java PORT keystore=KEYSTORE serve=HOST,... brand=B version=V domains=URL,... sessionKey=K
 *
 * PORT 0 takes a free port; the first line printed is "listening PORT".
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServerStub {

    private static final Map<String, String> SETTINGS = new HashMap<>();
    private static final Map<String, String> TOKENS = new ConcurrentHashMap<>();
    private static final char[] PASSWORD = "stand-in".toCharArray();

    public static void main(String[] args) throws Exception {
        for (int i = 1; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            SETTINGS.put(pair[0], pair[1]);
        }
        List<String> served = Arrays.asList(setting("serve").split(","));
        HttpHandler handler = exchange -> {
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
            String scheme = exchange instanceof HttpsExchange ? "https://" : "http://";
            System.out.println(exchange.getRequestMethod() + " " + scheme + host + " " + path);
        };
        HttpServer plain = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        plain.createContext("/", handler);
        plain.start();
        HttpsServer tls = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        tls.setHttpsConfigurator(new HttpsConfigurator(sslContext(served)));
        tls.createContext("/", handler);
        tls.start();
        ServerSocket proxy = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress());
        System.out.println("listening " + proxy.getLocalPort());
        while (true) {
            Socket client = proxy.accept();
            new Thread(() -> tunnel(client, served, plain.getAddress(), tls.getAddress())).start();
        }
    }

    /** A new key and certificate for the hosts, stored in the keystore setting's file. */
    private static SSLContext sslContext(List<String> hosts) throws Exception {
        File keystore = new File(setting("keystore"));
        Files.deleteIfExists(keystore.toPath());
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-keystore", keystore.getPath(), "-storetype", "PKCS12", "-storepass", new String(PASSWORD),
                "-alias", "stand-in", "-keyalg", "EC", "-validity", "2", "-dname", "CN=" + hosts.get(0),
                "-ext", "SAN=dns:" + String.join(",dns:", hosts))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, PASSWORD), PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Hands a CONNECT tunnel to a served host on to the HTTPS server, and any other request, head included, to the
     * HTTP server. A tunnel to another host gets 502 and is printed as "CONNECT host:port".
     */
    private static void tunnel(Socket client, List<String> served, InetSocketAddress plain, InetSocketAddress tls) {
        try (client) {
            InputStream in = client.getInputStream();
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) {
                int b = in.read();
                if (b < 0) {
                    return;
                }
                head.write(b);
            }
            String[] requestLine = head.toString(StandardCharsets.ISO_8859_1).split(" ", 3);
            boolean connect = requestLine[0].equals("CONNECT");
            if (connect && !served.contains(requestLine[1].replaceAll(":\\d+$", ""))) {
                client.getOutputStream().write("HTTP/1.1 502 Bad Gateway\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                System.out.println("CONNECT " + requestLine[1]);
                return;
            }
            InetSocketAddress target = connect ? tls : plain;
            try (Socket server = new Socket(target.getAddress(), target.getPort())) {
                if (connect) {
                    client.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                } else {
                    server.getOutputStream().write(head.toByteArray());
                }
                Thread back = new Thread(() -> pipe(server, client));
                back.start();
                pipe(client, server);
                back.join();
            }
        } catch (IOException | InterruptedException e) {
            // the client or the server has gone
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
            to.shutdownOutput();
        } catch (IOException e) {
            // one side has closed
        }
    }

    private static String answer(String host, String path, String body, String cookie) {
        switch (path) {
            case "/mobile/api/getVersion":
                if (!setting("brand").equals(field(body, "brand"))) {
                    return "{\"status\":\"1\",\"error\":\"Unknown brand\"}";
                }
                String domains = setting("domains").isEmpty() ? "" : "\"" + setting("domains").replace(",", "\",\"") + "\"";
                return "{\"status\":\"200\",\"android\":{\"force\":\"0\",\"version\":\"" + setting("version")
                        + "\",\"downloadAppUrl\":\"https://" + host + "/app.apk\"},\"domains\":[" + domains + "]}";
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
