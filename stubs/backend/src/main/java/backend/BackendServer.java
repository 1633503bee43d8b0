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
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every call is authorised by the app token in the {@value #APP_TOKEN_HEADER} header; without one it answers 401.
 * GET /features answers the features JSON the server was started with; GET /mapped_token answers
 * {"token": ...} with the token mapped to the calling app token, or null when it holds none.
 * POST /session_replay/{session id} takes one multipart file of a session's replay and keeps it
 * under the session id and its file name.
 * POST /sessions/v3 takes a multipart file holding a JSON array of V3 sessions, keeps each by its
 * session_id and answers {"received": [ids]}.
 */
public final class BackendServer {

    public static final String APP_TOKEN_HEADER = "IBG-APP-TOKEN";

    private static final Pattern SESSION_ID = Pattern.compile("\"session_id\":\"([^\"]+)\"");

    private final HttpServer server;
    private final String featuresJson;
    private final Map<String, String> mappedTokens;
    private final Map<String, Map<String, byte[]>> sessionReplayFiles = new ConcurrentHashMap<>();
    private final Map<String, String> v3Sessions = new ConcurrentHashMap<>();

    public BackendServer(int port, String featuresJson, Map<String, String> mappedTokens) throws IOException {
        this.featuresJson = featuresJson;
        this.mappedTokens = new LinkedHashMap<>(mappedTokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/features", get(token -> featuresJson));
        server.createContext("/mapped_token", get(this::mappedTokenJson));
        server.createContext("/session_replay/", this::sessionReplayUpload);
        server.createContext("/sessions/v3", this::storeV3Sessions);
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

    /**
     * The replay files received for a session id, by file name; empty when none came.
     */
    public Map<String, byte[]> getSessionReplayFiles(String sessionId) {
        Map<String, byte[]> files = sessionReplayFiles.get(sessionId);
        return files == null ? Collections.emptyMap() : new LinkedHashMap<>(files);
    }

    private void sessionReplayUpload(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            String[] path = ex.getRequestURI().getPath().split("/");
            String contentType = ex.getRequestHeaders().getFirst("Content-Type");
            String token = ex.getRequestHeaders().getFirst(APP_TOKEN_HEADER);
            if (token == null || token.isEmpty()) {
                send(ex, 401, "{\"error\":\"missing app token\"}");
            } else {
                // ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
                String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
                String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);
                int headStart = body.indexOf(boundary);
                int headEnd = body.indexOf("\r\n\r\n", headStart);
                int nameAt = body.indexOf("filename=\"", headStart);
                int end = body.indexOf("\r\n" + boundary, headEnd);
                String fileName = body.substring(nameAt + 10, body.indexOf('"', nameAt + 10));
                byte[] content = body.substring(headEnd + 4, end).getBytes(StandardCharsets.ISO_8859_1);
                sessionReplayFiles.computeIfAbsent(path[2], id -> new ConcurrentHashMap<>()).put(fileName, content);
                send(ex, 200, "{\"session_id\":\"" + path[2] + "\",\"file\":\"" + fileName + "\",\"size\":" + content.length + "}");
            }
        }
    }

    /**
     * The V3 sessions received so far, by session id, each as the JSON object the SDK sent.
     */
    public Map<String, String> getV3Sessions() {
        return new LinkedHashMap<>(v3Sessions);
    }

    private void storeV3Sessions(HttpExchange exchange) throws IOException {
        try (HttpExchange ex = exchange) {
            String token = ex.getRequestHeaders().getFirst(APP_TOKEN_HEADER);
            if (token == null || token.isEmpty()) {
                send(ex, 401, "{\"error\":\"missing app token\"}");
                return;
            }
            String file = multipartFile(ex.getRequestHeaders().getFirst("Content-Type"), ex.getRequestBody().readAllBytes());
            List<String> ids = new ArrayList<>();
            // Each outermost object is a session, with its session_id first; objects inside it are features' data.
            for (int i = 0, depth = 0, start = 0; file != null && i < file.length(); i++) {
                if (file.charAt(i) == '{' && depth++ == 0) start = i;
                if (file.charAt(i) != '}' || --depth != 0) continue;
                String object = file.substring(start, i + 1);
                Matcher session = SESSION_ID.matcher(object);
                if (session.find()) {
                    v3Sessions.put(session.group(1), object);
                    ids.add("\"" + session.group(1) + "\"");
                }
            }
            send(ex, 200, "{\"received\":[" + String.join(",", ids) + "]}");
        }
    }

    /**
     * The content of the first part of a multipart/form-data body, or null when there is none.
     */
    private static String multipartFile(String contentType, byte[] body) {
        int at = contentType == null ? -1 : contentType.indexOf("boundary=");
        if (at < 0) return null;
        String boundary = "--" + contentType.substring(at + "boundary=".length()).trim();
        String text = new String(body, StandardCharsets.UTF_8);
        int partStart = text.indexOf(boundary);
        int contentStart = partStart < 0 ? -1 : text.indexOf("\r\n\r\n", partStart);
        int contentEnd = contentStart < 0 ? -1 : text.indexOf("\r\n" + boundary, contentStart);
        return contentEnd < 0 ? null : text.substring(contentStart + 4, contentEnd);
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
                if (token == null || token.isEmpty()) {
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
