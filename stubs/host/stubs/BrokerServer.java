/*
 * Stand-in for the broker's server, HTTPS on this machine with the key that the build makes
 * (the JVM's trust store). It serves the URL configuration (GET /mobile/urls: the login, demo,
 * registration and reset-password URLs, on itself, for the _lang, campaign and promo_code it is
 * asked with) and the login form (POST /{lang}/login: login and password checked against the
 * accounts it was started with; a yes is JSON with user_id and the main screen's url, with
 * session cookies; a no is the body false).
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public class BrokerServer {
    private final HttpsServer server;
    private final List<String> logins;
    private final Map<String, String> accounts;
    public final String address;

    public BrokerServer(int port, Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        this.logins = new ArrayList<>(accounts.keySet());
        char[] password = System.getProperty("javax.net.ssl.trustStorePassword").toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("javax.net.ssl.trustStore"))) {
            keys.load(in, password);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keyManagers.init(keys, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(keyManagers.getKeyManagers(), null, null);
        // Robolectric puts Conscrypt first, whose EC parameters the JDK's TLS cannot start its
        // named groups with: they start once here without it.
        Provider first = Security.getProviders()[0];
        Security.removeProvider(first.getName());
        ssl.createSSLEngine();
        Security.insertProviderAt(first, 1);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        address = "https://localhost:" + server.getAddress().getPort();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parse(exchange.getRequestURI().getRawQuery());
        if (exchange.getRequestMethod().equals("GET") && path.equals("/mobile/urls")) {
            String lang = query.getOrDefault("_lang", "en");
            query.remove("_lang");
            StringBuilder params = new StringBuilder();
            for (Map.Entry<String, String> param : query.entrySet()) {
                params.append(params.length() == 0 ? "?" : "&").append(param.getKey()).append('=')
                        .append(URLEncoder.encode(param.getValue(), StandardCharsets.UTF_8));
            }
            String pages = address + "/" + lang;
            send(exchange, 200, new JSONObject(Map.of(
                    "login", pages + "/login",
                    "demo", pages + "/demo" + params,
                    "registration", pages + "/registration" + params,
                    "reset_password", pages + "/reset-password")).toString());
        } else if (exchange.getRequestMethod().equals("POST") && path.endsWith("/login")) {
            Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String login = form.get("login");
            if (login == null || !accounts.containsKey(login) || !accounts.get(login).equals(form.get("password"))) {
                send(exchange, 200, "false");
                return;
            }
            int userId = 1000 + logins.indexOf(login);
            exchange.getResponseHeaders().add("Set-Cookie", "session=" + UUID.randomUUID() + "; Path=/; Secure");
            exchange.getResponseHeaders().add("Set-Cookie", "user=" + userId + "; Path=/; Secure");
            send(exchange, 200, new JSONObject(Map.of(
                    "user_id", userId,
                    "url", address + path.substring(0, path.length() - "/login".length()) + "/trading")).toString());
        } else {
            send(exchange, 404, "");
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new LinkedHashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                String[] parts = pair.split("=", 2);
                values.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
