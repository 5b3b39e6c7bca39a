/*
 * Stand-in for the app's server, which this project does not have: the calls that the app makes,
 * on the JDK's own HTTP server, with its state in memory, seeded from stubs/data/seed.json.
 * Run: java apistub.ApiServer [port] [data folder] (defaults 8090 and stubs/data).
 */
package apistub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class ApiServer {
    private final File dataDir;
    private final HttpServer server;
    /** The seed as it is now: users (with their accounts), apps' courier icons, forms, submissions, items. */
    public JSONObject state;
    private final Map<String, JSONObject> bearerTokens = new HashMap<>();
    private final Map<String, JSONObject> userTokens = new HashMap<>();

    public ApiServer(int port, File dataDir) throws IOException, JSONException {
        this.dataDir = dataDir;
        reset();
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException, JSONException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        new ApiServer(port, new File(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("API stand-in listening on http://localhost:" + port + "/");
    }

    /** Back to the seed, with no one signed in. */
    public synchronized void reset() throws IOException, JSONException {
        state = new JSONObject(new String(Files.readAllBytes(new File(dataDir, "seed.json").toPath()), StandardCharsets.UTF_8));
        bearerTokens.clear();
        userTokens.clear();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // the fixed calls by their whole path, the calls of one record by the path before its id
        String route = exchange.getRequestMethod() + " " + path;
        String id = path.substring(path.lastIndexOf('/') + 1);
        String recordRoute = exchange.getRequestMethod() + " " + path.substring(0, path.lastIndexOf('/'));
        try {
            if (path.startsWith("/storage/")) {
                file(exchange, id);
                return;
            }
            Map<String, String> params = params(exchange);
            JSONObject answer;
            if (route.equals("POST /api/login")) {
                answer = login(params.get("username"), params.get("password"));
            } else if (route.equals("POST /api/account/balance")) {
                answer = balance(params);
            } else if (recordRoute.equals("GET /api/items")) {
                answer = found(state.getJSONObject("items").optJSONObject(id));
            } else {
                JSONObject user = bearerTokens.get(bearer(exchange));
                answer = user == null ? refusal("Please sign in again") : signedIn(route, recordRoute, id, user, params);
            }
            send(exchange, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject signedIn(String route, String recordRoute, String id, JSONObject user, Map<String, String> params) throws JSONException {
        JSONObject account = user.getJSONObject("account");
        if (route.equals("GET /api/driver/account")) {
            return success(new JSONObject()
                    .put("update_location_duration", user.getInt("update_location_duration"))
                    .put("guide_link", user.opt("guide_link"))
                    .put("account", account));
        } else if (route.equals("PUT /api/driver/order")) {
            return updateDriver(account, params);
        }
        switch (recordRoute) {
            case "GET /api/courier-icons":
                JSONArray icons = state.getJSONObject("apps").optJSONArray(id);
                return success(icons == null ? new JSONArray() : icons);
            case "GET /api/orders":
                JSONArray orders = account.getJSONArray("orders");
                for (int i = 0; i < orders.length(); i++) {
                    if (orders.getJSONObject(i).getString("unique_id").equals(id)) {
                        return success(orders.getJSONObject(i));
                    }
                }
                return refusal("No order " + id);
            case "GET /api/admin/forms":
                return found(state.getJSONObject("forms").optJSONObject(id));
            case "GET /api/admin/form-submits":
                return found(state.getJSONObject("submits").optJSONObject(id));
            default:
                return refusal("Unknown call " + route);
        }
    }

    private JSONObject login(String username, String password) throws JSONException {
        JSONArray users = state.getJSONArray("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (user.getString("username").equals(username) && user.getString("password").equals(password)) {
                String bearer = UUID.randomUUID().toString(), token = UUID.randomUUID().toString();
                bearerTokens.put(bearer, user);
                userTokens.put(token, user);
                return success(new JSONObject().put("access_token", bearer).put("token", token));
            }
        }
        return refusal("Wrong user name or password");
    }

    /** The driver's new state; the stored values come back. */
    private JSONObject updateDriver(JSONObject account, Map<String, String> params) throws JSONException {
        for (String key : new String[]{"driver_order", "driver_auto_accept"}) {
            if (params.containsKey(key)) {
                account.put(key, Integer.parseInt(params.get(key)));
            }
        }
        for (String key : new String[]{"driver_lat", "driver_lng"}) {
            if (params.containsKey(key)) {
                account.put(key, params.get(key));
            }
        }
        if (params.containsKey("driver_types_active_flag")) {
            String types = params.get("driver_types_active_flag");
            account.put("driver_types_active_flag", types.equals(",") ? "" : types);
        }
        JSONObject data = new JSONObject();
        for (String key : new String[]{"driver_order", "driver_auto_accept", "driver_lat", "driver_lng", "driver_types_active_flag"}) {
            data.put(key, account.opt(key));
        }
        return success(data);
    }

    /** The profile of the user token; an unknown token gets none, an unknown app is refused. */
    private JSONObject balance(Map<String, String> params) throws JSONException {
        if (!state.getJSONObject("apps").has(String.valueOf(params.get("appuid")))) {
            return new JSONObject().put("error", true).put("error_msg", "Unknown app " + params.get("appuid"));
        }
        JSONObject user = userTokens.get(params.get("token"));
        return new JSONObject().put("error", false).put("profile", user == null ? null : user.getJSONObject("profile"));
    }

    private static JSONObject found(JSONObject data) throws JSONException {
        return data == null ? refusal("Not found") : success(data);
    }

    private static JSONObject success(Object data) throws JSONException {
        return new JSONObject().put("success", true).put("data", data);
    }

    private static JSONObject refusal(String message) throws JSONException {
        return new JSONObject().put("success", false).put("message", message).put("error", true).put("error_msg", message);
    }

    private void file(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(dataDir, "files"), name);
        if (!file.isFile() || name.contains("..")) {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else {
            send(exchange, 200, Files.probeContentType(file.toPath()), Files.readAllBytes(file.toPath()));
        }
    }

    private static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7) : null;
    }

    /** The form fields of the body. */
    private static Map<String, String> params(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type == null ? "application/octet-stream" : type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
