/*
 * STAND-IN: a small replacement for the store's HTTP API (the real store server is not available).
 * It is not the real thing: it keeps its state in memory, starts from the data folder it is given
 * (products.json, store.json, files/, covers/) and answers in the wire format the app's
 * LannelorAPIUtils expects: GET with query parameters, JSON object answers, 2xx = success,
 * 4xx with {"error_message": "..."} = refusal. The licence key endpoint stands in for the licence
 * server and always refuses: it never issues a key.
 */
package storeserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import fi.iki.elonen.NanoHTTPD;

public class StoreServer extends NanoHTTPD {

    private final File dataDir;
    private final JsonArray products;
    private final JsonArray users;
    /** Voucher code (upper case) -> voucher object from store.json. */
    private final Map<String, JsonObject> vouchers = new HashMap<>();
    private final Set<String> redeemedVouchers = new HashSet<>();
    /** Token -> user object. */
    private final Map<String, JsonObject> sessions = new HashMap<>();

    /**
     * Reads the data folder; call {@link #start()} to listen on 127.0.0.1:port (0 = a free port,
     * see {@link #getListeningPort()} and {@link #getBaseUrl()}).
     */
    public StoreServer(int port, File dataDir) throws IOException {
        super("127.0.0.1", port);
        this.dataDir = dataDir.getCanonicalFile();
        products = read("products.json").getAsJsonArray("products");
        JsonObject store = read("store.json");
        users = store.getAsJsonArray("users");
        for (JsonElement voucher : store.getAsJsonArray("vouchers")) {
            vouchers.put(voucher.getAsJsonObject().get("code").getAsString().toUpperCase(),
                    voucher.getAsJsonObject());
        }
    }

    /** The API base URL the app's setting `api_base_url` points at, e.g. http://127.0.0.1:4711/ */
    public String getBaseUrl() {
        return "http://" + getHostname() + ":" + getListeningPort() + "/";
    }

    private JsonObject read(String name) throws IOException {
        byte[] bytes = Files.readAllBytes(new File(dataDir, name).toPath());
        return JsonParser.parseString(new String(bytes, StandardCharsets.UTF_8)).getAsJsonObject();
    }

    @Override
    public Response serve(IHTTPSession session) {
        String path = session.getUri().replaceFirst("^/+", "");
        try {
            if (path.startsWith("files/") || path.startsWith("covers/")) {
                return serveFile(path);
            }
            synchronized (this) {
                switch (path) {
                    case "auth/SignIn":
                        return signIn(session);
                    case "auth/RegisterUser":
                        return register(session);
                    case "auth/ForgotPassword":
                        return forgotPassword(session);
                    case "products":
                        return catalogue();
                    case "entitlements":
                        return entitlements(session);
                    case "vouchers/redeem":
                        return redeemVoucher(session);
                    case "licencekey":
                        return licenceKey(session);
                    default:
                        return error(Response.Status.NOT_FOUND, "Unknown path: " + path);
                }
            }
        } catch (Exception e) {
            return error(Response.Status.INTERNAL_ERROR, String.valueOf(e));
        }
    }

    private Response signIn(IHTTPSession session) {
        JsonObject user = findUser("username", param(session, "username"));
        if (user == null || !user.get("password").getAsString().equals(param(session, "password"))) {
            return error(Response.Status.UNAUTHORIZED, "The username or password is incorrect.");
        }
        return authAnswer(user);
    }

    private Response register(IHTTPSession session) {
        String username = param(session, "username");
        String password = param(session, "password");
        String email = param(session, "email");
        if (username.isEmpty() || password.isEmpty() || email.isEmpty()) {
            return error(Response.Status.BAD_REQUEST, "Username, password and email are required.");
        }
        if (findUser("username", username) != null) {
            return error(Response.Status.CONFLICT, "The username " + username + " is already taken.");
        }
        int userId = 0;
        for (JsonElement user : users) {
            userId = Math.max(userId, user.getAsJsonObject().get("user_id").getAsInt());
        }
        JsonObject user = new JsonObject();
        user.addProperty("user_id", userId + 1);
        user.addProperty("first_name", param(session, "forename"));
        user.addProperty("last_name", param(session, "lastname"));
        user.addProperty("username", username);
        user.addProperty("password", password);
        user.addProperty("email", email);
        user.add("entitlements", new JsonArray());
        users.add(user);
        return authAnswer(user);
    }

    private Response forgotPassword(IHTTPSession session) {
        String email = param(session, "email");
        if (findUser("email", email) == null) {
            return error(Response.Status.NOT_FOUND, "No account is registered with " + email + ".");
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("email", email);
        answer.addProperty("sent", true);
        return json(Response.Status.OK, answer);
    }

    /** The catalogue with absolute file and cover URLs and the real file sizes. */
    private Response catalogue() {
        JsonArray list = new JsonArray();
        for (JsonElement element : products) {
            JsonObject product = element.getAsJsonObject().deepCopy();
            String file = product.get("product_download_url").getAsString();
            product.addProperty("download_size", new File(dataDir, file).length());
            product.addProperty("product_download_url", getBaseUrl() + file);
            product.addProperty("product_image_url",
                    getBaseUrl() + product.get("product_image_url").getAsString());
            list.add(product);
        }
        JsonObject answer = new JsonObject();
        answer.add("products", list);
        return json(Response.Status.OK, answer);
    }

    private Response entitlements(IHTTPSession session) {
        JsonObject user = sessions.get(param(session, "token"));
        if (user == null) {
            return error(Response.Status.UNAUTHORIZED, "Please sign in again.");
        }
        JsonObject answer = new JsonObject();
        answer.add("entitlements", user.getAsJsonArray("entitlements"));
        return json(Response.Status.OK, answer);
    }

    private Response redeemVoucher(IHTTPSession session) {
        JsonObject user = sessions.get(param(session, "token"));
        if (user == null) {
            return error(Response.Status.UNAUTHORIZED, "Please sign in to redeem a voucher.");
        }
        String code = param(session, "code").toUpperCase();
        JsonObject voucher = vouchers.get(code);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        if (voucher == null || redeemedVouchers.contains(code)) {
            answer.addProperty("valid", false);
            answer.addProperty("error_message", voucher == null
                    ? "The voucher code " + code + " is not valid."
                    : "The voucher code " + code + " has already been redeemed.");
            return json(Response.Status.OK, answer);
        }
        redeemedVouchers.add(code);
        JsonArray granted = voucher.getAsJsonArray("products");
        for (JsonElement productName : granted) {
            if (!isEntitled(user, productName.getAsString())) {
                JsonObject entitlement = new JsonObject();
                entitlement.add("product_name", productName);
                entitlement.addProperty("date_created", System.currentTimeMillis());
                user.getAsJsonArray("entitlements").add(entitlement);
            }
        }
        answer.addProperty("valid", true);
        answer.add("products", granted);
        return json(Response.Status.OK, answer);
    }

    /**
     * Stand-in for the licence server: the request is checked, then always refused in the form
     * LicenceKeyUtil.createLicenceKey reads ({"status": http code, "type": LICENCE_REQUEST_STATUS}).
     */
    private Response licenceKey(IHTTPSession session) throws IOException, ResponseException {
        Map<String, String> body = new HashMap<>();
        session.parseBody(body);
        JsonObject request = body.containsKey("postData")
                ? JsonParser.parseString(body.get("postData")).getAsJsonObject() : new JsonObject();
        String token = session.getHeaders().get("token");
        if (token == null && request.has("authToken") && !request.get("authToken").isJsonNull()) {
            token = request.get("authToken").getAsString();
        }
        JsonObject user = token == null ? null : sessions.get(token);
        String productName = null;
        for (JsonElement product : products) {
            JsonObject p = product.getAsJsonObject();
            if (request.has("entityId") && p.get("product_id").getAsString()
                    .equals(request.get("entityId").getAsString())) {
                productName = p.get("product_name").getAsString();
            }
        }
        if (user == null) {
            return refuse(Response.Status.UNAUTHORIZED, "INVALID_AUTH_TOKEN");
        } else if (productName == null) {
            return refuse(Response.Status.NOT_FOUND, "ASSET_NOT_FOUND");
        } else if (!isEntitled(user, productName)) {
            return refuse(Response.Status.BAD_REQUEST, "NOT_ENTITLED");
        }
        return refuse(Response.Status.FORBIDDEN, "FORBIDDEN");
    }

    private Response refuse(Response.Status status, String type) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status.getRequestStatus());
        answer.addProperty("type", type);
        answer.addProperty("error_message", "No licence key issued (" + type + ").");
        return json(status, answer);
    }

    private Response serveFile(String path) throws IOException {
        File folder = new File(dataDir, path.substring(0, path.indexOf('/'))).getCanonicalFile();
        File file = new File(dataDir, path).getCanonicalFile();
        if (!file.isFile() || !file.getPath().startsWith(folder.getPath() + File.separator)) {
            return error(Response.Status.NOT_FOUND, "No such file: " + path);
        }
        return newFixedLengthResponse(Response.Status.OK, getMimeTypeForFile(file.getName()),
                new FileInputStream(file), file.length());
    }

    private Response authAnswer(JsonObject user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        JsonObject answer = new JsonObject();
        for (String key : new String[]{"user_id", "first_name", "last_name", "username", "email"}) {
            answer.add(key, user.get(key));
        }
        answer.addProperty("token", token);
        return json(Response.Status.OK, answer);
    }

    private JsonObject findUser(String key, String value) {
        for (JsonElement user : users) {
            if (user.getAsJsonObject().get(key).getAsString().equalsIgnoreCase(value)) {
                return user.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean isEntitled(JsonObject user, String productName) {
        for (JsonElement entitlement : user.getAsJsonArray("entitlements")) {
            if (entitlement.getAsJsonObject().get("product_name").getAsString().equals(productName)) {
                return true;
            }
        }
        return false;
    }

    private static String param(IHTTPSession session, String name) {
        List<String> values = session.getParameters().get(name);
        return values == null || values.isEmpty() ? "" : values.get(0).trim();
    }

    private static Response error(Response.Status status, String message) {
        JsonObject answer = new JsonObject();
        answer.addProperty("error_message", message);
        return json(status, answer);
    }

    private static Response json(Response.Status status, JsonObject answer) {
        return newFixedLengthResponse(status, "application/json", answer.toString());
    }
}
