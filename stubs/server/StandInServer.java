// Stand-in for the servers the app calls and that can't be reached here: its backend
// (R.string.Domain, /mobileapp/...), the push API (auth. and www.exacttargetapis.com) and
// Salesforce (login. and na17.salesforce.com). One HTTPS server on 127.0.0.1 serves them all;
// the app's JVM maps those host names here with a hosts file and trusts this server's certificate.
//
// Run: java StandInServer.java <folder of settings.properties and data/> <keystore.jks> [port]
// The keystore's password is "standin". State lives in memory for the server's life.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInServer {
    private final Path folder;
    private final Properties settings = new Properties();
    private final Map<String, String> subscriberIds = new ConcurrentHashMap<>();
    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, String> emails = new ConcurrentHashMap<>();
    private final Set<String> welcomedDevices = ConcurrentHashMap.newKeySet();
    private final Set<String> pushTokens = ConcurrentHashMap.newKeySet();
    private final Set<String> salesforceTokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> contacts = new ConcurrentHashMap<>();

    StandInServer(Path folder) throws IOException {
        this.folder = folder;
        try (InputStream in = Files.newInputStream(folder.resolve("settings.properties"))) {
            settings.load(in);
        }
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Paths.get(args[0]));
        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(args[1])) {
            keyStore.load(in, "standin".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "standin".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        int port = args.length > 2 ? Integer.parseInt(args[2]) : 443;
        HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", server::handle);
        https.start();
        System.out.println("Stand-in server listening on 127.0.0.1:" + port);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            route(exchange);
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, "{\"error\":\"" + e + "\"}");
        } finally {
            exchange.close();
        }
    }

    /**
     * Routing looks only at the path: the Host header and the request method are never checked, so
     * every host mapped here answers every path below, unlike the real servers, which each serve
     * their own API.
     */
    private void route(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Host") + path);
        if (path.equals("/mobileapp/XWelcomePushMessage")) {
            welcome(exchange, query);
        } else if (path.startsWith("/mobileapp/icons/")) {
            icon(exchange, path.substring("/mobileapp/icons/".length()));
        } else if (path.startsWith("/mobileapp/")) {
            if (!basicAuthorized(exchange)) {
                send(exchange, 401, "{\"isSuccess\":false,\"message\":\"Unauthorized\"}");
            } else if (path.equals("/mobileapp/mobile/getSubscriberId")) {
                String subscriberId = subscriberIds.get(String.valueOf(query.get("uniqueId")));
                send(exchange, 200, subscriberId == null ? "{\"isSuccess\":false}"
                        : "{\"isSuccess\":true,\"subscriberId\":\"" + subscriberId + "\"}");
            } else if (path.equals("/mobileapp/mobile/storeDeviceInfo")) {
                storeDeviceInfo(exchange, query);
            } else if (path.equals("/mobileapp/mobile/devicedata")) {
                deviceData(exchange, form(body(exchange)));
            } else if (path.equals("/mobileapp/applications")) {
                send(exchange, 200, new String(Files.readAllBytes(folder.resolve("data/applications.json")), StandardCharsets.UTF_8));
            } else if (path.equals("/mobileapp/notification")) {
                homeMessage(exchange, query);
            } else {
                send(exchange, 404, "{\"error\":\"not found\"}");
            }
        } else if (path.equals("/v1/requestToken")) {
            Map<String, String> fields = form(body(exchange));
            boolean known = settings.getProperty("push.clientId").equals(fields.get("clientId"))
                    && settings.getProperty("push.clientSecret").equals(fields.get("clientSecret"));
            // The token is kept for the server's life and the expiresIn of 3600 seconds is never
            // enforced, unlike the push API, where a token lapses after that time.
            send(exchange, known ? 200 : 401, known ? "{\"accessToken\":\"" + newToken(pushTokens) + "\",\"expiresIn\":3600}"
                    : "{\"message\":\"Unauthorized\",\"errorcode\":1}");
        } else if (path.startsWith("/push/v1/message/")) {
            // Any message id after the prefix gets the same contents of data/message.json, unlike
            // the push API, which answers for the message named.
            boolean authorized = pushTokens.contains(bearer(exchange));
            send(exchange, authorized ? 200 : 401, authorized
                    ? new String(Files.readAllBytes(folder.resolve("data/message.json")), StandardCharsets.UTF_8)
                    : "{\"message\":\"Not Authorized\",\"errorcode\":0}");
        } else if (path.equals("/services/oauth2/token")) {
            salesforceToken(exchange, form(body(exchange)));
        } else if (path.equals("/services/apexrest/restcreatecontact")) {
            createContact(exchange, body(exchange));
        } else {
            send(exchange, 404, "{\"error\":\"not found\"}");
        }
    }

    private void welcome(HttpExchange exchange, Map<String, String> query) throws IOException {
        String device = query.get("userDeviceId");
        if (device == null || device.isEmpty()) {
            send(exchange, 400, "{\"status\":\"error\",\"message\":\"userDeviceId is required\"}");
        } else {
            send(exchange, 200, welcomedDevices.add(device) ? "{\"status\":\"success\"}" : "{\"status\":\"registered\"}");
        }
    }

    private void storeDeviceInfo(HttpExchange exchange, Map<String, String> query) throws IOException {
        String uniqueId = query.get("uniqueId");
        String subscriberId = query.get("subscriberId");
        if (uniqueId == null || subscriberId == null) {
            send(exchange, 200, "{\"isSuccess\":false,\"message\":\"uniqueId and subscriberId are required\"}");
            return;
        }
        devices.put(uniqueId, query);
        subscriberIds.put(uniqueId, subscriberId);
        send(exchange, 200, "{\"isSuccess\":true}");
    }

    private void deviceData(HttpExchange exchange, Map<String, String> fields) throws IOException {
        String contactKey = fields.get("contactKey");
        String email = fields.get("initEmail");
        boolean valid = contactKey != null && email != null && email.contains("@");
        if (valid) {
            emails.put(contactKey, email);
        }
        send(exchange, 200, "{\"isSuccess\":" + valid + "}");
    }

    private void homeMessage(HttpExchange exchange, Map<String, String> query) throws IOException {
        String newest = settings.getProperty("app.newestVersion");
        String version = query.get("appVersion");
        if (version == null) {
            send(exchange, 400, "{\"message\":\"appVersion is required\"}");
            return;
        }
        boolean older = compareVersions(version, newest) < 0;
        boolean majorBehind = older && Integer.parseInt(version.split("\\.")[0]) < Integer.parseInt(newest.split("\\.")[0]);
        String message = older ? String.format(settings.getProperty("app.updateMessage"), newest) : "";
        send(exchange, 200, "{\"notificationRequired\":" + older + ",\"notificationMessage\":\"" + message
                + "\",\"forceUpdate\":" + majorBehind + "}");
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.compare(i < x.length ? Integer.parseInt(x[i]) : 0, i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    private void salesforceToken(HttpExchange exchange, Map<String, String> fields) throws IOException {
        boolean valid = "password".equals(fields.get("grant_type"))
                && settings.getProperty("salesforce.clientId").equals(fields.get("client_id"))
                && settings.getProperty("salesforce.clientSecret").equals(fields.get("client_secret"))
                && settings.getProperty("salesforce.username").equals(fields.get("username"))
                && settings.getProperty("salesforce.password").equals(fields.get("password"));
        // The reply carries only access_token, a fixed instance_url and token_type, and the token
        // never lapses, whereas Salesforce's password flow also returns fields such as id,
        // issued_at and signature, and its tokens expire.
        send(exchange, valid ? 200 : 400, valid
                ? "{\"access_token\":\"" + newToken(salesforceTokens) + "\",\"instance_url\":\"https://na17.salesforce.com\",\"token_type\":\"Bearer\"}"
                : "{\"error\":\"invalid_grant\",\"error_description\":\"authentication failure\"}");
    }

    private void createContact(HttpExchange exchange, String json) throws IOException {
        if (!salesforceTokens.contains(bearer(exchange))) {
            send(exchange, 401, "[{\"message\":\"Session expired or invalid\",\"errorCode\":\"INVALID_SESSION_ID\"}]");
            return;
        }
        for (String field : new String[]{"Email", "Firstname", "Lastname"}) {
            if (jsonString(json, field) == null || jsonString(json, field).trim().isEmpty()) {
                send(exchange, 400, "\"Missing field: " + field + "\"");
                return;
            }
        }
        contacts.put(jsonString(json, "Email"), jsonString(json, "Firstname") + " " + jsonString(json, "Lastname"));
        send(exchange, 200, "\"success\"");
    }

    private void icon(HttpExchange exchange, String name) throws IOException {
        Path file = folder.resolve("data/icons").resolve(name).normalize();
        if (!file.startsWith(folder.resolve("data/icons")) || !Files.isRegularFile(file)) {
            send(exchange, 404, "{\"error\":\"not found\"}");
            return;
        }
        byte[] bytes = Files.readAllBytes(file);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private boolean basicAuthorized(HttpExchange exchange) {
        String expected = "Basic " + Base64.getEncoder().encodeToString((settings.getProperty("backend.username")
                + ":" + settings.getProperty("backend.password")).getBytes(StandardCharsets.UTF_8));
        return expected.equals(exchange.getRequestHeaders().getFirst("Authorization"));
    }

    private static String bearer(HttpExchange exchange) {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        return authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : "";
    }

    private static String newToken(Set<String> tokens) {
        String token = UUID.randomUUID().toString();
        tokens.add(token);
        return token;
    }

    private static String jsonString(String json, String field) {
        Matcher m = Pattern.compile("\"" + field + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    private static String body(HttpExchange exchange) throws IOException {
        return new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                values.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return values;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
