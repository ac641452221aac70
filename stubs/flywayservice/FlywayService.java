// Replacement for Flyway Service, the server the plug-in publishes to: a small HTTP server on loopback
// that keeps what is posted to track/... and returns it. Start it with the port to listen on.
package flywayservice;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlywayService {
    private static final String DRIFT = "/track/drift/";
    private static final String SNAPSHOTS = "/track/snapshots/";

    public record HtmlReport(Map<String, String> headers, byte[] content) {}

    public final List<JsonNode> migrateEvents = new CopyOnWriteArrayList<>();
    public final List<HtmlReport> htmlReports = new CopyOnWriteArrayList<>();
    public final Map<String, JsonNode> driftResults = new ConcurrentHashMap<>();
    public final Map<String, byte[]> snapshots = new ConcurrentHashMap<>();
    private final ObjectMapper objectMapper = new ObjectMapper();
    private final HttpServer server;

    public FlywayService(final int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(final String[] args) throws IOException {
        System.out.println("Flyway Service replacement listening at " + new FlywayService(Integer.parseInt(args[0])).getBaseUri());
    }

    public URI getBaseUri() {
        return URI.create("http://localhost:" + server.getAddress().getPort() + "/");
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(final HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getPath();
        final byte[] body = exchange.getRequestBody().readAllBytes();
        final Map<String, String> headers = new TreeMap<>();
        exchange.getRequestHeaders().forEach((name, values) -> {
            if (name.toLowerCase(Locale.ENGLISH).startsWith("rg-")) {
                headers.put(name.toLowerCase(Locale.ENGLISH), values.get(0));
            }
        });
        final boolean json = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type")).startsWith("application/json");
        System.out.println(method + " " + path + " " + headers + " " + (json ? new String(body, StandardCharsets.UTF_8) : body.length + " bytes"));
        try {
            if (method.equals("POST") && path.equals("/track/migrate")) {
                migrateEvents.add(objectMapper.readTree(body));
                respond(exchange, 200, new byte[0]);
            } else if (method.equals("POST") && path.equals("/track/htmlReports")) {
                htmlReports.add(new HtmlReport(headers, body));
                respond(exchange, 200, new byte[0]);
            } else if (method.equals("POST") && path.equals("/track/drift")) {
                final String id = UUID.randomUUID().toString();
                driftResults.put(id, objectMapper.readTree(body));
                respond(exchange, 200, objectMapper.writeValueAsBytes(Map.of("url", getBaseUri() + DRIFT.substring(1) + id)));
            } else if (method.equals("GET") && path.startsWith(DRIFT) && driftResults.containsKey(path.substring(DRIFT.length()))) {
                respond(exchange, 200, objectMapper.writeValueAsBytes(driftResults.get(path.substring(DRIFT.length()))));
            } else if (method.equals("POST") && path.startsWith(SNAPSHOTS)) {
                snapshots.put(path.substring(SNAPSHOTS.length()), body);
                respond(exchange, 200, new byte[0]);
            } else if (method.equals("GET") && path.startsWith(SNAPSHOTS) && snapshots.containsKey(path.substring(SNAPSHOTS.length()))) {
                respond(exchange, 200, snapshots.get(path.substring(SNAPSHOTS.length())));
            } else {
                respond(exchange, 404, ("Nothing at " + method + " " + path).getBytes(StandardCharsets.UTF_8));
            }
        } catch (final JsonProcessingException e) {
            respond(exchange, 400, ("Body is not JSON: " + e.getOriginalMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void respond(final HttpExchange exchange, final int status, final byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
