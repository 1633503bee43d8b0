// Stand-in for the SDK's backend API server: serves, on 127.0.0.1, the endpoints the SDK calls.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Every call is authorised by the app token in the {@value #APP_TOKEN_HEADER} header; without one it answers 401.
 * GET /features answers the features JSON the server was started with; GET /mapped_token answers
 * {"token": ...} with the token mapped to the calling app token, or null when it holds none.
 */
public final class BackendServer {

    public static final String APP_TOKEN_HEADER = "IBG-APP-TOKEN";

    private final HttpServer server;
    private final String featuresJson;
    private final Map<String, String> mappedTokens;

    public BackendServer(int port, String featuresJson, Map<String, String> mappedTokens) throws IOException {
        this.featuresJson = featuresJson;
        this.mappedTokens = new LinkedHashMap<>(mappedTokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/features", get(token -> featuresJson));
        server.createContext("/mapped_token", get(this::mappedTokenJson));
    }

    public BackendServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    private String mappedTokenJson(String appToken) {
        String mapped = mappedTokens.get(appToken);
        return "{\"token\":" + (mapped == null ? "null" : "\"" + mapped.replace("\\", "\\\\").replace("\"", "\\\"") + "\"") + "}";
    }

    private interface Endpoint {
        String answer(String appToken) throws IOException;
    }

    private static HttpHandler get(Endpoint endpoint) {
        return exchange -> {
            try (HttpExchange ex = exchange) {
                String token = ex.getRequestHeaders().getFirst(APP_TOKEN_HEADER);
                if (!"GET".equals(ex.getRequestMethod())) {
                    send(ex, 405, "{\"error\":\"method not allowed\"}");
                } else if (token == null || token.isEmpty()) {
                    send(ex, 401, "{\"error\":\"missing app token\"}");
                } else {
                    send(ex, 200, endpoint.answer(token));
                }
            }
        };
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * Arguments: port, path of the features JSON file, then appToken=mappedToken pairs.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BackendServer <port> <features.json> [appToken=mappedToken ...]");
            System.exit(2);
        }
        Map<String, String> mapped = new LinkedHashMap<>();
        for (int i = 2; i < args.length; i++) {
            String[] pair = args[i].split("=", 2);
            mapped.put(pair[0], pair.length > 1 ? pair[1] : "");
        }
        String features = new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8);
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), features, mapped).start();
        System.out.println("backend stand-in listening on http://127.0.0.1:" + server.getPort());
    }
}
