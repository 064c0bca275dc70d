/*
 * Stand-in for the SDK's backend (the CMS that com.welbezo.rest talks to), which cannot be had here.
 * A small HTTP server on 127.0.0.1: OAuth tokens checked against the data file's "config" (each issued token
 * is kept in tokens.jsonl with the install id it was asked for), the account
 * snapshot from its "account" (etag = SHA-1 of it), beacon configs from "beacon_configs", nearby geofences
 * from "regions"; everything posted is answered from the post and appended to <state dir>/<kind>.jsonl
 * (uploaded log files go to <state dir>/logs/). The data file is read again on every request. Files in the
 * data file's folder are served as they are at /files/<name> (e.g. coupon images), with no token.
 * Start alone: java -cp <classes>:<gson jar> backend.BackendServer <data file> [port] [state dir]
 * and point the SDK at the printed URL (WelbeZoManager.setAPIEndpoint).
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer implements HttpHandler {

    private static final String API = "/api/v2.1.5/";
    private static final Charset UTF8 = Charset.forName("UTF-8"), RAW = Charset.forName("ISO-8859-1");

    private final HttpServer server;
    private final File dataFile;
    private final File stateDir;
    /** Issued tokens and their expiry (ms); kept in tokens.jsonl so a restarted server still knows them. */
    private final Map<String, Long> tokens = new HashMap<>();

    public static BackendServer start(int port, File dataFile, File stateDir) throws IOException {
        return new BackendServer(port, dataFile, stateDir);
    }

    private BackendServer(int port, File dataFile, File stateDir) throws IOException {
        this.dataFile = dataFile;
        this.stateDir = stateDir;
        stateDir.mkdirs();
        File tokenFile = new File(stateDir, "tokens.jsonl");
        if (tokenFile.exists()) {
            for (String line : Files.readAllLines(tokenFile.toPath(), UTF8)) {
                JsonObject t = JsonParser.parseString(line).getAsJsonObject();
                tokens.put(t.get("access_token").getAsString(), t.get("expires_at").getAsLong());
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** What was posted of one kind so far: the lines of <state dir>/<kind>.jsonl. */
    public List<String> posted(String kind) throws IOException {
        File f = new File(stateDir, kind + ".jsonl");
        return f.exists() ? Files.readAllLines(f.toPath(), UTF8) : new ArrayList<String>();
    }

    public static void main(String[] args) throws IOException {
        BackendServer s = start(args.length > 1 ? Integer.parseInt(args[1]) : 0, new File(args[0]),
                new File(args.length > 2 ? args[2] : "backend-state"));
        System.out.println(s.getUrl());
    }

    @Override
    public synchronized void handle(HttpExchange ex) throws IOException {
        File file = new File(dataFile.getAbsoluteFile().getParentFile(), new File(ex.getRequestURI().getPath()).getName());
        if (ex.getRequestURI().getPath().startsWith("/files/") && file.isFile()) {
            byte[] bytes = Files.readAllBytes(file.toPath());
            ex.sendResponseHeaders(200, bytes.length);
            ex.getResponseBody().write(bytes);
            ex.close();
            return;
        }
        int code = 200;
        JsonObject reply;
        try {
            String path = ex.getRequestURI().getPath();
            byte[] body = read(ex.getRequestBody());
            JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(dataFile.toPath()), UTF8)).getAsJsonObject();
            JsonObject conf = data.getAsJsonObject("config");
            if (path.equals("/oauth/client") || path.equals("/oauth/demo")) {
                JsonObject in = json(body).getAsJsonObject();
                boolean ok = path.endsWith("client")
                        ? same(conf, "client_id", in, "client_id") && same(conf, "client_secret", in, "client_secret")
                        : same(conf, "demo_pin", in, "demo_token");
                if (ok) {
                    reply = issueToken(conf.get("token_expires_in").getAsLong(), in.get("installid"));
                } else {
                    code = 401;
                    reply = status(401, "Unauthorized", "error", "invalid credentials");
                }
            } else if (!path.startsWith(API)) {
                code = 404;
                reply = status(404, "Not Found", "error", "no such call " + path);
            } else if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                code = 401;
                reply = status(401, "Unauthorized", "error", "missing or unknown bearer token");
            } else {
                reply = api(ex, ex.getRequestMethod() + " " + path.substring(API.length()), body, data, conf);
                if (reply == null) {
                    code = 404;
                    reply = status(404, "Not Found", "error", "no such call " + ex.getRequestMethod() + " " + path);
                }
            }
        } catch (Exception e) {
            code = 500;
            reply = status(500, "Internal Server Error", "error", String.valueOf(e));
        }
        byte[] out = reply.toString().getBytes(UTF8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        OutputStream os = ex.getResponseBody();
        os.write(out);
        os.close();
    }

    private JsonObject api(HttpExchange ex, String call, byte[] body, JsonObject data, JsonObject conf) throws Exception {
        if (call.equals("GET account")) {
            JsonObject account = data.getAsJsonObject("account");
            String etag = String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(account.toString().getBytes(UTF8))));
            boolean init = !etag.equals(ex.getRequestHeaders().getFirst("Etag"));
            JsonObject reply = status(200, "OK", "success", init ? "account snapshot" : "no changes");
            JsonObject unchanged = new JsonObject();
            for (String key : account.keySet()) {
                unchanged.add(key, new JsonArray());
            }
            reply.addProperty("init", init);
            reply.addProperty("etag", etag);
            reply.add("account", init ? account : unchanged);
            return reply;
        }
        Matcher m = Pattern.compile("GET beacons/([^/]+)/configs/0").matcher(call);
        if (m.matches()) {
            JsonElement all = data.get("beacon_configs");
            JsonElement configs = all != null && all.getAsJsonObject().has(m.group(1)) ? all.getAsJsonObject().get(m.group(1)) : new JsonArray();
            JsonObject reply = status(200, "OK", "success", configs.getAsJsonArray().size() + " configs");
            reply.addProperty("etag_state", configs.getAsJsonArray().size() > 0 ? 2 : 1);
            reply.add("configs", configs);
            return reply;
        }
        if (call.equals("POST logs")) {
            return logs(ex.getRequestHeaders().getFirst("Content-Type"), body);
        }
        if (!call.startsWith("POST ")) {
            return null;
        }
        JsonElement in = json(body);
        m = Pattern.compile("POST beacons/([^/]+)/info").matcher(call);
        if (m.matches()) {
            in.getAsJsonObject().addProperty("system_id", m.group(1));
            append("beacon-info", in);
            boolean known = in.getAsJsonObject().has("sysids") && in.getAsJsonObject().getAsJsonObject("sysids").has(m.group(1));
            return result(known, known ? "info saved for " + m.group(1) : "no info for " + m.group(1));
        }
        switch (call) {
            case "POST metrics": {
                JsonObject o = in.getAsJsonObject();
                if (o.has("couponMetrics")) {
                    JsonObject cm = o.getAsJsonObject("couponMetrics");
                    append("coupon-metrics", cm);
                    return wrap("couponMetrics", result(true, "metric " + cm.get("couponaction") + " saved for coupon " + cm.get("couponid")));
                }
                if (o.has("eventLog")) {
                    for (JsonElement e : o.getAsJsonArray("eventLog")) {
                        append("event-log", e);
                    }
                    return wrap("eventLog", result(true, o.getAsJsonArray("eventLog").size() + " events saved"));
                }
                if (o.has("timings") && o.get("timings").isJsonArray()) {
                    append("visits", o);
                    return wrap("timings", result(true, o.getAsJsonArray("timings").size() + " beacon timings saved for visit " + o.get("id")));
                }
                append("user-profiles", o);
                return wrap("userMetrics", result(true, "profile saved with " + o.size() + " fields"));
            }
            case "POST realtime":
                append("realtime", in);
                return wrap("timings", result(true, "realtime sample saved for " + in.getAsJsonObject().get("id")));
            case "POST consumer/save-device-token": {
                JsonObject o = in.getAsJsonObject();
                append("device-tokens", o);
                boolean ok = o.has("device_token");
                JsonObject reply = status(ok ? 200 : 400, ok ? "OK" : "Bad Request", ok ? "success" : "error", ok ? "device token saved" : "no device token");
                reply.add("ibm_device_id_info", o.get("ibm_device_id"));
                reply.add("device_token_info", o.get("device_token"));
                reply.add("device_token", o.get("device_token"));
                reply.add("bluemix_app", conf.get("bluemix_app"));
                return reply;
            }
            case "POST beacons/location-update":
                for (JsonElement e : in.getAsJsonArray()) {
                    append("location-updates", e);
                }
                return result(true, in.getAsJsonArray().size() + " beacon locations saved");
            case "POST locations/regions/enter": {
                JsonObject o = in.getAsJsonObject();
                append("geofence-entries", o);
                JsonObject region = null;
                for (JsonElement r : regions(data)) {
                    if (r.getAsJsonObject().get("id").getAsString().equals(o.get("id").getAsString())) {
                        region = r.getAsJsonObject();
                    }
                }
                JsonObject reply = status(200, "OK", region != null ? "success" : "error",
                        region != null ? "entry saved" : "entry saved, unknown region " + o.get("id"));
                JsonObject info = o.getAsJsonObject("device_info");
                reply.addProperty("bluetooth", info != null && info.get("bluetooth").getAsBoolean());
                reply.add("region", region);
                JsonArray keys = new JsonArray();
                if (info != null) {
                    for (String k : info.keySet()) {
                        keys.add(k);
                    }
                }
                reply.add("device_info_keys", keys);
                return reply;
            }
            case "POST locations/regions/check": {
                JsonObject o = in.getAsJsonObject();
                append("region-checks", o);
                double lat = o.get("lat").getAsDouble(), lng = o.get("lng").getAsDouble();
                JsonArray near = new JsonArray();
                for (JsonElement r : regions(data)) {
                    JsonObject g = r.getAsJsonObject();
                    if (meters(lat, lng, g.get("lat").getAsDouble(), g.get("lng").getAsDouble())
                            <= g.get("radius").getAsDouble() + conf.get("nearby_meters").getAsDouble()) {
                        near.add(g);
                    }
                }
                JsonObject reply = status(200, "OK", "success", near.size() + " regions nearby");
                reply.add("regions", near);
                return reply;
            }
            default:
                return null;
        }
    }

    /** Multipart upload: the part with a filename is the log file, the other parts (the sender name) are kept as text. */
    private JsonObject logs(String contentType, byte[] body) throws IOException {
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9).replace("\"", "");
        JsonObject entry = new JsonObject();
        String saved = null;
        for (String part : new String(body, RAW).split(Pattern.quote(boundary))) {
            int h = part.indexOf("\r\n\r\n");
            Matcher name = Pattern.compile("; name=\"([^\"]*)\"").matcher(part);
            if (h < 0 || !name.find() || name.start() > h) {
                continue;
            }
            String content = part.substring(h + 4, part.endsWith("\r\n") ? part.length() - 2 : part.length());
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(part.substring(0, h));
            if (file.find()) {
                File dir = new File(stateDir, "logs");
                dir.mkdirs();
                File f = new File(dir, System.currentTimeMillis() + "-" + new File(file.group(1)).getName());
                Files.write(f.toPath(), content.getBytes(RAW));
                saved = f.getName();
                entry.addProperty(name.group(1), "logs/" + saved);
                entry.addProperty("size", f.length());
            } else {
                entry.addProperty(name.group(1), new String(content.getBytes(RAW), UTF8));
            }
        }
        append("logs", entry);
        return result(saved != null, saved != null ? "log file " + saved + " saved" : "no log file in the upload");
    }

    private JsonObject issueToken(long expiresIn, JsonElement installId) throws IOException {
        String token = UUID.randomUUID().toString().replace("-", "");
        long expiresAt = System.currentTimeMillis() + expiresIn * 1000;
        tokens.put(token, expiresAt);
        JsonObject stored = new JsonObject();
        stored.addProperty("access_token", token);
        stored.addProperty("expires_at", expiresAt);
        stored.add("installid", installId);
        append("tokens", stored);
        JsonObject reply = new JsonObject();
        reply.addProperty("access_token", token);
        reply.addProperty("token_type", "Bearer");
        reply.addProperty("expires_in", expiresIn);
        return reply;
    }

    private boolean authorized(String header) {
        Long expiresAt = header != null && header.startsWith("Bearer ") ? tokens.get(header.substring(7)) : null;
        return expiresAt != null && expiresAt > System.currentTimeMillis();
    }

    private void append(String kind, JsonElement e) throws IOException {
        Files.write(new File(stateDir, kind + ".jsonl").toPath(), (e + "\n").getBytes(UTF8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private static JsonArray regions(JsonObject data) {
        return data.has("regions") ? data.getAsJsonArray("regions") : new JsonArray();
    }

    /** Great-circle distance in meters. */
    private static double meters(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static boolean same(JsonObject a, String aKey, JsonObject b, String bKey) {
        return a.has(aKey) && b.has(bKey) && !b.get(bKey).isJsonNull() && a.get(aKey).getAsString().equals(b.get(bKey).getAsString());
    }

    private static JsonObject status(int code, String text, String status, String message) {
        JsonObject o = new JsonObject();
        o.addProperty("status_code", code);
        o.addProperty("status_text", text);
        o.addProperty("status", status);
        o.addProperty("message", message);
        return o;
    }

    private static JsonObject result(boolean result, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("result", result);
        o.addProperty("msg", msg);
        return o;
    }

    private static JsonObject wrap(String key, JsonObject inner) {
        JsonObject o = new JsonObject();
        o.add(key, inner);
        return o;
    }

    private static JsonElement json(byte[] body) {
        return JsonParser.parseString(new String(body, UTF8));
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
