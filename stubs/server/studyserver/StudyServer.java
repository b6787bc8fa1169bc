/*
 * Stand-in for the study's server (stubs/, see README): a small working replacement on this
 * machine for the three calls the app makes. It keeps accounts (given at its start or made by
 * registration), logs them in by xAuth with fresh OAuth tokens, checks the PLAINTEXT signature of
 * each event upload and stores (and prints) the events it accepts.
 *
 * Start: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=studyserver.StudyServer -Dexec.args="8089 name:password ..."
 */
package studyserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StudyServer {
    private static final String CONSUMER_KEY = "consumer";
    private static final String CONSUMER_SECRET = "secret";
    private static final Pattern OAUTH_PARAMETER = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    private final HttpServer server;
    private final Map<String, String> passwords = new ConcurrentHashMap<>();
    /** token: its secret */
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    private final List<JsonObject> events = new CopyOnWriteArrayList<>();
    private final SecureRandom random = new SecureRandom();

    public StudyServer(int port, Map<String, String> accounts) throws IOException {
        passwords.putAll(accounts);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/oauth/access_token/", this::login);
        server.createContext("/api/v2/user/", this::register);
        server.createContext("/api/v2/event/", this::storeEvents);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The events accepted so far, as they arrived */
    public List<JsonObject> getEvents() {
        return events;
    }

    private void login(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String username = form.get("x_auth_username");
        String password = form.get("x_auth_password");
        if (!"POST".equals(exchange.getRequestMethod()) || username == null || password == null
                || !"client_auth".equals(form.get("x_auth_mode"))
                || !CONSUMER_KEY.equals(form.get("oauth_consumer_key"))
                || !"PLAINTEXT".equals(form.get("oauth_signature_method"))
                || !(CONSUMER_SECRET + "&").equals(form.get("oauth_signature"))) {
            answer(exchange, 400, "Malformed login request");
        } else if (!password.equals(passwords.get(username))) {
            answer(exchange, 403, "Invalid username or password");
        } else {
            String token = randomHex();
            String secret = randomHex();
            tokens.put(token, secret);
            System.out.println("login: " + username);
            answer(exchange, 200, "oauth_token_secret=" + secret + "&oauth_token=" + token);
        }
    }

    private void register(HttpExchange exchange) throws IOException {
        Map<String, String> form = readForm(exchange);
        String username = form.get("username");
        String password = form.get("password");
        if (!"POST".equals(exchange.getRequestMethod()) || isEmpty(username) || isEmpty(password)
                || isEmpty(form.get("email"))) {
            answer(exchange, 400, "Malformed registration");
        } else if (passwords.putIfAbsent(username, password) != null) {
            answer(exchange, 409, "Username taken");
        } else {
            System.out.println("registered: " + username);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            answer(exchange, 201, "\"" + username + "\"");
        }
    }

    private void storeEvents(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        if (!"POST".equals(exchange.getRequestMethod())
                || !"PATCH".equals(exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
            answer(exchange, 405, "POST with X-HTTP-Method-Override: PATCH only");
            return;
        }
        if (!isSigned(exchange.getRequestHeaders().getFirst("Authorization"))) {
            answer(exchange, 401, "Bad OAuth signature");
            return;
        }
        JsonArray objects;
        try {
            objects = JsonParser.parseString(body).getAsJsonObject().getAsJsonArray("objects");
            for (JsonElement element : objects) {
                JsonObject event = element.getAsJsonObject();
                event.getAsJsonArray("data");
                event.getAsJsonPrimitive("time").getAsLong();
                event.getAsJsonPrimitive("type").getAsInt();
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, "Malformed events");
            return;
        }
        for (JsonElement element : objects) {
            events.add(element.getAsJsonObject());
            System.out.println("stored event: " + element);
        }
        answer(exchange, 202, "");
    }

    /**
     * PLAINTEXT: the signature is the consumer secret and the token's secret, joined by "&"
     */
    private boolean isSigned(String authorization) {
        if (authorization == null || !authorization.startsWith("OAuth ")) {
            return false;
        }
        Map<String, String> oauth = new HashMap<>();
        Matcher matcher = OAUTH_PARAMETER.matcher(authorization);
        while (matcher.find()) {
            oauth.put(matcher.group(1), URLDecoder.decode(matcher.group(2), StandardCharsets.UTF_8));
        }
        String secret = oauth.get("oauth_token") == null ? null : tokens.get(oauth.get("oauth_token"));
        return secret != null && CONSUMER_KEY.equals(oauth.get("oauth_consumer_key"))
                && "PLAINTEXT".equals(oauth.get("oauth_signature_method"))
                && (CONSUMER_SECRET + "&" + secret).equals(oauth.get("oauth_signature"));
    }

    private static Map<String, String> readForm(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                form.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    private String randomHex() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder hex = new StringBuilder();
        for (byte b : bytes) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    /**
     * Arguments: the port, then accounts as name:password
     */
    public static void main(String[] args) throws IOException {
        Map<String, String> accounts = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] account = args[i].split(":", 2);
            accounts.put(account[0], account[1]);
        }
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new StudyServer(port, accounts).start();
        System.out.println("study server on http://localhost:" + port + " with accounts " + accounts.keySet());
    }
}
