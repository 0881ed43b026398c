// Stand-in for a local Consul agent's HTTP API, not the agent itself: it serves only what
// ServiceRegistration calls, PUT /v1/agent/service/register on the loopback address, port 8500,
// and keeps the registered services in memory. No other endpoint and no TTL timers.
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsulAgent {
    // Registered service definitions by ID; a new registration replaces one of the same ID.
    final Map<String, JSONObject> catalogue = new ConcurrentHashMap<>();
    private final HttpServer server;

    public ConsulAgent() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8500), 0);
        server.createContext("/v1/agent/service/register", this::register);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        new ConsulAgent();
        System.out.println("Consul agent stand-in listening on 127.0.0.1:8500");
    }

    private void register(HttpExchange exchange) throws IOException {
        if (!"PUT".equals(exchange.getRequestMethod())) {
            answer(exchange, 405, "method not allowed");
            return;
        }
        JSONObject service;
        try {
            service = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            answer(exchange, 400, "request decode failed: " + e.getMessage());
            return;
        }
        String name = service.optString("Name");
        if (name.isEmpty()) {
            answer(exchange, 400, "missing service name");
            return;
        }
        if (service.has("Port") && !(service.get("Port") instanceof Number)) {
            answer(exchange, 400, "Port must be a number");
            return;
        }
        String id = service.optString("ID", name);
        catalogue.put(id, service);
        // The check is stored as sent and never validated, unlike a Consul agent, which rejects an
        // invalid check definition.
        JSONObject check = service.optJSONObject("Check");
        System.out.println("registered " + id + " port " + service.optInt("Port")
                + " check TTL " + (check == null ? "none" : check.optString("TTL", "none")));
        exchange.sendResponseHeaders(200, -1);
        exchange.close();
    }

    private static void answer(HttpExchange exchange, int status, String message) throws IOException {
        byte[] body = (message + "\n").getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
