package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the app's ad server, which can't be had here: a small plain HTTP server on
 * 127.0.0.1 that answers the requests CampaignWorkflowManager and ImageLoader make. It gives each
 * new user a system id, keeps users and their updates, returns the campaigns in campaigns.json of
 * its folder to a known system id, records activity reports, and serves the images in images/.
 * The JVM setting -Djdk.net.hosts.file=stubs/hosts points the app's host names at this machine.
 * Run alone: java stubs/java/adserver/AdServerStub.java [port]
 */
public class AdServerStub {

    private static final String API = "/campaignads/api";

    private final File folder;
    private final HttpServer server;
    /** Users by system id, each the last details sent for it. */
    public final Map<String, Map<String, String>> users = Collections.synchronizedMap(new HashMap<>());
    public final List<Map<String, String>> activities = Collections.synchronizedList(new ArrayList<>());

    public AdServerStub(File folder, int port) throws IOException {
        this.folder = folder;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(API + "/users", this::users);
        server.createContext(API + "/campaigns", this::campaigns);
        server.createContext(API + "/activities", this::activities);
        server.createContext("/CampaignAds/", this::image);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private void users(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (method.equals("PUT")) {
            String systemId = path.substring(path.lastIndexOf('/') + 1);
            if (!users.containsKey(systemId)) {
                answer(exchange, 404, "Unknown user");
                return;
            }
            users.put(systemId, params);
            answer(exchange, 200, "{\"SystemId\":\"" + systemId + "\"}");
            return;
        }
        String known = systemIdOf(params.get("uniqueID"));
        if (method.equals("GET")) {
            answer(exchange, known == null ? 404 : 200, known == null ? "Unknown user" : "{\"SystemId\":\"" + known + "\"}");
        } else if (known != null) {
            answer(exchange, 409, "User already registered");
        } else {
            String systemId = String.valueOf(1000 + users.size());
            users.put(systemId, params);
            answer(exchange, 200, "{\"SystemId\":\"" + systemId + "\"}");
        }
    }

    private void campaigns(HttpExchange exchange) throws IOException {
        if (!users.containsKey(params(exchange).get("systemId"))) {
            answer(exchange, 404, "Unknown user");
            return;
        }
        answer(exchange, 200, new String(Files.readAllBytes(new File(folder, "campaigns.json").toPath()), StandardCharsets.UTF_8));
    }

    private void activities(HttpExchange exchange) throws IOException {
        Map<String, String> params = params(exchange);
        if (!users.containsKey(params.get("systemId"))) {
            answer(exchange, 404, "Unknown user");
            return;
        }
        activities.add(params);
        answer(exchange, 200, "{}");
    }

    private void image(HttpExchange exchange) throws IOException {
        String name = new File(exchange.getRequestURI().getPath()).getName();
        File file = new File(new File(folder, "images"), name);
        if (!file.isFile()) {
            answer(exchange, 404, "No image");
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String systemIdOf(String uniqueId) {
        synchronized (users) {
            for (Map.Entry<String, Map<String, String>> user : users.entrySet()) {
                if (uniqueId != null && uniqueId.equals(user.getValue().get("uniqueID"))) {
                    return user.getKey();
                }
            }
        }
        return null;
    }

    /** The query's and the form body's parameters together. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body).split("&")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(part.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(part.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
        new AdServerStub(new File("stubs"), port);
        System.out.println("Ad server stand-in listening on 127.0.0.1:" + port);
    }
}
