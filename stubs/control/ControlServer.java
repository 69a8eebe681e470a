/*
 * Stand-in for the maker's control server, which can't be had here: a small HTTP server on
 * 127.0.0.1 that answers the app from a JSON data file (see control-sample.json beside it).
 * POST /v1/activate checks a key's public_id and secret and issues a token; GET /v1/config answers
 * the token's key; GET /sub/... answers that key's lines in base64; GET /update/<file> serves the
 * update file. A path in the data that starts with '/' is answered on this server's own origin.
 * Start: mvn -q compile exec:java -Dexec.mainClass=control.ControlServer
 *        -Dexec.classpathScope=compile -Dexec.arguments=PORT,stubs/control-sample.json
 */
package control;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ControlServer implements HttpHandler {
    public final File dataFile;
    public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

    public ControlServer(File dataFile) {
        this.dataFile = dataFile;
    }

    public static HttpServer start(int port, File dataFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new ControlServer(dataFile));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Control server on http://127.0.0.1:" + server.getAddress().getPort());
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            JSONObject data = new JSONObject(Files.readString(dataFile.toPath()));
            String path = exchange.getRequestURI().getPath();
            String origin = "http://" + exchange.getRequestHeaders().getFirst("Host");
            if (path.equals("/v1/activate") && exchange.getRequestMethod().equals("POST")) {
                JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                JSONObject key = findKey(data, "public_id", body.optString("public_id"));
                if (key == null) {
                    sendJson(exchange, 401, new JSONObject().put("error", "Неизвестный ключ"));
                } else if (!key.optString("secret").equals(body.optString("secret"))) {
                    sendJson(exchange, 403, new JSONObject().put("error", "Неверный секрет ключа"));
                } else {
                    String token = UUID.randomUUID().toString();
                    tokens.put(token, key);
                    sendJson(exchange, 200, new JSONObject().put("token", token).put("uuid", key.optString("uuid")));
                }
            } else if (path.equals("/v1/config")) {
                String authorization = exchange.getRequestHeaders().getFirst("Authorization");
                JSONObject key = authorization == null ? null : tokens.get(authorization.replaceFirst("^Bearer ", ""));
                if (key == null) {
                    sendJson(exchange, 401, new JSONObject().put("error", "Нужен токен"));
                    return;
                }
                JSONArray mirrors = new JSONArray();
                JSONArray given = key.optJSONArray("mirrors");
                for (int i = 0; given != null && i < given.length(); i++) {
                    mirrors.put(onOrigin(origin, given.getString(i)));
                }
                JSONObject configuration = new JSONObject().put("lines", key.optJSONArray("lines")).put("subscription_url", onOrigin(origin, key.optString("subscription_url")));
                JSONObject config = new JSONObject().put("configuration", configuration).put("mirrors", mirrors);
                JSONObject update = data.optJSONObject("update");
                if (update != null) {
                    config.put("update", new JSONObject().put("version", update.getString("version")).put("url", origin + "/update/" + update.getString("file")));
                }
                sendJson(exchange, 200, config);
            } else if (path.startsWith("/sub/") && findKey(data, "subscription_url", path) != null) {
                JSONObject key = findKey(data, "subscription_url", path);
                StringBuilder lines = new StringBuilder();
                JSONArray given = key.getJSONArray("lines");
                for (int i = 0; i < given.length(); i++) {
                    lines.append(given.getString(i)).append('\n');
                }
                if (key.has("userinfo")) {
                    exchange.getResponseHeaders().set("subscription-userinfo", key.getString("userinfo"));
                }
                send(exchange, 200, Base64.getEncoder().encode(lines.toString().getBytes(StandardCharsets.UTF_8)));
            } else if (data.has("update") && path.equals("/update/" + data.getJSONObject("update").getString("file"))) {
                send(exchange, 200, Files.readAllBytes(new File(dataFile.getParentFile(), data.getJSONObject("update").getString("file")).toPath()));
            } else {
                sendJson(exchange, 404, new JSONObject().put("error", "Нет такого адреса"));
            }
        } catch (JSONException e) {
            send(exchange, 400, e.getMessage().getBytes(StandardCharsets.UTF_8));
        }
    }

    // The key whose field equals value; a subscription_url matches by its path.
    private static JSONObject findKey(JSONObject data, String field, String value) throws JSONException {
        JSONArray keys = data.getJSONArray("keys");
        for (int i = 0; i < keys.length(); i++) {
            String own = keys.getJSONObject(i).optString(field);
            if (!own.isEmpty() && (own.equals(value) || own.endsWith(value) && field.equals("subscription_url"))) {
                return keys.getJSONObject(i);
            }
        }
        return null;
    }

    private static String onOrigin(String origin, String url) {
        return url.startsWith("/") ? origin + url : url;
    }

    private static void sendJson(HttpExchange exchange, int status, JSONObject body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
