// Stands in for the provider HTTP API (BASE_URL .../api/v1/) the app calls, and starts the
// stand-in Pusher channel (PusherServer). State starts from stubs/provider-data.json and changes
// as the app acts; every reply is computed from it. Compiled with the tests only, not the app.
package com.pelverel.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

public class ProviderServer {

    static final Set<Integer> NEW = Set.of(0, 1, 5, 12), ACTIVE = Set.of(2, 6, 8, 10), PAST = Set.of(3, 4, 7, 9, 11);
    private static ProviderServer shared;

    private final Path dataFile;
    private final HttpServer http;
    private final ExecutorService pool;
    private PusherServer pusher;
    private JsonObject db;                                    // the state (a copy of the data file, then changed)
    private final Set<String> acks = new HashSet<>(), pongs = new HashSet<>();
    private final Map<Integer, JsonObject> devices = new HashMap<>();
    private final List<String> forgotLogins = new ArrayList<>();
    private boolean updateRequired, forceUpdate;
    private final AtomicInteger pingCounter = new AtomicInteger();

    /**
     * One server per class loader, started on first use. It listens on the port of system property
     * pelverel.base_url when that is set (the build sets it, as the app reads it at class load),
     * else on a free port, and then sets the property to itself.
     */
    public static synchronized ProviderServer shared() {
        if (shared == null) {
            String url = System.getProperty("pelverel.base_url", "");
            Matcher m = Pattern.compile("^http://127\\.0\\.0\\.1:(\\d+)/").matcher(url);
            shared = new ProviderServer(findDataFile(), m.find() ? Integer.parseInt(m.group(1)) : 0);
            System.setProperty("pelverel.base_url", shared.baseUrl());
        }
        return shared;
    }

    public static void main(String[] args) throws Exception {
        ProviderServer s = new ProviderServer(args.length > 0 ? Paths.get(args[0]) : findDataFile(), 0);
        System.out.println("Provider API stand-in: " + s.baseUrl() + "  (Pusher ws://127.0.0.1:" + s.pusher.getPort() + ")");
        Thread.currentThread().join();
    }

    public ProviderServer(Path dataFile, int port) {
        this.dataFile = dataFile;
        pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "provider-stand-in"); t.setDaemon(true); return t; });
        try {
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        http.createContext("/", this::handle);
        http.setExecutor(pool);
        reset();
        // started from a daemon thread so the dispatcher thread is a daemon too
        Thread starter = new Thread(http::start);
        starter.setDaemon(true);
        starter.start();
        try { starter.join(); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    static Path findDataFile() {
        String p = System.getProperty("pelverel.stub.data");
        if (p != null) return Paths.get(p);
        List<Path> starts = new ArrayList<>(List.of(Paths.get("").toAbsolutePath()));
        try { starts.add(Paths.get(ProviderServer.class.getProtectionDomain().getCodeSource().getLocation().toURI())); }
        catch (Exception ignored) { }
        for (Path start : starts)
            for (Path d = start; d != null; d = d.getParent())
                if (Files.isRegularFile(d.resolve("stubs/provider-data.json"))) return d.resolve("stubs/provider-data.json");
        throw new IllegalStateException("stubs/provider-data.json not found (set -Dpelverel.stub.data)");
    }

    // ---------------------------------------------------------------- test hooks

    /** Reloads the state from the data file; clears acks, pongs, devices, update flags, the pushed-events log. */
    public synchronized void reset() {
        try {
            db = new JsonParser().parse(new String(Files.readAllBytes(dataFile), StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        acks.clear(); pongs.clear(); devices.clear(); forgotLogins.clear();
        updateRequired = forceUpdate = false;
        JsonObject p = db.getAsJsonObject("pusher");
        if (pusher == null) pusher = new PusherServer(p.get("key").getAsString(), p.get("secret").getAsString(),
                p.get("activity_timeout").getAsInt()).startAndWait();
        pusher.clearSent();
    }

    public String baseUrl() { return root() + "api/v1/"; }
    public int port() { return http.getAddress().getPort(); }
    public PusherServer pusher() { return pusher; }
    public static String channelOf(int userId) { return "private-provider-" + userId; }

    public void stop() {
        http.stop(0);
        try { pusher.stop(); } catch (Exception ignored) { }
        pool.shutdownNow();
    }

    /** The request as the app would get it from GET provider/requests/{id} (owner's view). */
    public synchronized JsonObject request(int id) { return requestJson(req(id), owner()); }
    public synchronized int statusOf(int requestId) { return i(req(requestId), "status"); }
    public synchronized JsonObject user(int id) { return loginJson(user0(id)); }
    public synchronized boolean isOnline(int userId) { return i(user0(userId), "online") == 1; }
    /** {lat, lon, updated_at} or null. */
    public synchronized JsonObject locationOf(int userId) { return obj(user0(userId), "location"); }
    public synchronized String passwordOf(int userId) { return str(user0(userId), "password"); }
    public synchronized JsonObject deviceOf(int userId) { return devices.get(userId); }
    public synchronized List<String> forgotPasswordLogins() { return new ArrayList<>(forgotLogins); }
    public synchronized void setOnline(int userId, boolean online) { user0(userId).addProperty("online", online ? 1 : 0); }
    public synchronized void setAppUpdate(boolean required, boolean force) { updateRequired = required; forceUpdate = force; }
    public synchronized boolean acked(int requestId) { return acks.stream().anyMatch(a -> a.startsWith(requestId + "/")); }
    public synchronized boolean acked(int requestId, int userId) { return acks.contains(requestId + "/" + userId); }
    public synchronized boolean ponged(String ping) { return pongs.contains(ping); }
    public synchronized String otpOf(int requestId) { return str(obj(req(requestId), "invoice"), "otp"); }
    public synchronized void expireOtp(int requestId) { obj(req(requestId), "invoice").addProperty("otp_expires", 0L); }
    /** The customer pays online: the next GET payment/online closes the request. */
    public synchronized void markPaidOnline(int requestId) { req(requestId).addProperty("paid_online", true); }

    /**
     * The customer asks for a service: a request in status 1 at the customer's location, with the
     * customer's vehicle, pushed as requests.new (with ttl) to the given users; with none given, to
     * the owner and, unless scheduled, every online mechanic without an active request.
     */
    public synchronized int newRequest(int customerId, int serviceId, boolean scheduled, int... toUserIds) {
        JsonObject c = find("customers", customerId);
        find("services", serviceId);
        int id = 0;
        for (JsonElement e : db.getAsJsonArray("requests")) id = Math.max(id, i(e.getAsJsonObject(), "id"));
        JsonObject r = new JsonObject();
        r.addProperty("id", ++id);
        r.addProperty("status", 1);
        r.addProperty("scheduled", scheduled);
        r.addProperty("created_at_unix", now() / 1000);
        r.addProperty("customer", customerId);
        r.addProperty("service", serviceId);
        r.add("mechanic", JsonNull.INSTANCE);
        r.add("location", obj(c, "location").deepCopy());
        r.add("notified", new JsonArray());
        db.getAsJsonArray("requests").add(r);
        List<Integer> to = new ArrayList<>();
        for (int u : toUserIds) to.add(u);
        if (to.isEmpty())
            for (JsonElement e : db.getAsJsonArray("users")) {
                JsonObject u = e.getAsJsonObject();
                if (!isMechanic(u) || (!scheduled && i(u, "online") == 1 && activeOf(u) == null)) to.add(i(u, "id"));
            }
        for (int u : to) pushNewRequest(id, u);
        return id;
    }

    /** Pushes requests.new for an existing request to one user's channel (and marks the user notified). */
    public synchronized void pushNewRequest(int requestId, int userId) {
        JsonObject r = req(requestId);
        if (!ints(r.getAsJsonArray("notified")).contains(userId)) r.getAsJsonArray("notified").add(userId);
        JsonObject data = requestJson(r, user0(userId));
        data.addProperty("ttl", i(db, "request_ttl_seconds"));
        push(userId, "requests.new", data);
    }

    /** Nobody took it in time: status 0/1 → 5, requests.timeout to those notified. */
    public synchronized void timeout(int requestId) {
        JsonObject r = req(requestId);
        if (i(r, "status") == 0 || i(r, "status") == 1) r.addProperty("status", 5);
        for (int u : ints(r.getAsJsonArray("notified"))) push(u, "requests.timeout", brief(r));
    }

    /** The customer cancels: status 3, requests.cancelled to the owner and the mechanic (or those notified). */
    public synchronized void customerCancels(int requestId) {
        JsonObject r = req(requestId);
        r.addProperty("status", 3);
        Set<Integer> to = new HashSet<>(ownerIds());
        if (mechId(r) > 0) to.add(mechId(r)); else to.addAll(ints(r.getAsJsonArray("notified")));
        for (int u : to) push(u, "requests.cancelled", brief(r));
    }

    /** The mechanic cancels (as DELETE/cancel by him do): status 4, requests.cancelled.mechanic to the owner. */
    public synchronized void mechanicCancels(int requestId, JsonObject reason) {
        JsonObject r = req(requestId);
        r.addProperty("status", 4);
        if (reason != null) r.add("cancel_reason", reason);
        JsonObject data = brief(r);
        JsonObject m = new JsonObject();
        m.addProperty("id", mechId(r));
        m.addProperty("name", str(user0(mechId(r)), "name"));
        data.add("mechanic", m);
        for (int u : ownerIds()) push(u, "requests.cancelled.mechanic", data);
    }

    /** The workshop cancels (as DELETE/cancel by the owner do): status 11, requests.cancelled.workshop to the mechanic. */
    public synchronized void workshopCancels(int requestId, JsonObject reason) {
        JsonObject r = req(requestId);
        r.addProperty("status", 11);
        if (reason != null) r.add("cancel_reason", reason);
        if (mechId(r) > 0) push(mechId(r), "requests.cancelled.workshop", brief(r));
    }

    /** The customer applies a promotion to a generated invoice: the total is recomputed and requests.invoice.updated goes to the mechanic. */
    public synchronized void applyPromotion(int requestId, String code, double discount) {
        JsonObject r = req(requestId);
        JsonObject inv = obj(r, "invoice");
        if (inv == null) throw new IllegalStateException("request " + requestId + " has no invoice");
        JsonObject promo = new JsonObject();
        promo.addProperty("code", code);
        promo.addProperty("discount", discount);
        inv.add("promotion", promo);
        JsonObject data = new JsonObject();
        data.add("request", requestJson(r, user0(mechId(r))));
        data.add("promotion", promo.deepCopy());
        data.add("render", render(r));
        if (mechId(r) > 0) push(mechId(r), "requests.invoice.updated", data);
    }

    /** Pushes requests.completed (the request: number, status, mechanic, amount) to the owner. */
    public synchronized void pushCompleted(int requestId) {
        for (int u : ownerIds()) push(u, "requests.completed", requestJson(req(requestId), user0(u)));
    }

    /** Pushes a ping to a user's channel; the app answers GET provider/pong/{ping}, see ponged(). */
    public synchronized String ping(int userId) {
        String ping = "ping-" + pingCounter.incrementAndGet() + "-" + ThreadLocalRandom.current().nextInt(1000, 9999);
        JsonObject data = new JsonObject();
        data.addProperty("ping", ping);
        push(userId, "ping", data);
        return ping;
    }

    /** Pushes any event to a user's channel; returns how many sockets got it. */
    public int push(int userId, String event, JsonElement data) {
        return pusher.push(channelOf(userId), event, data.toString());
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Reply {
        final int code;
        final JsonElement body;
        Reply(int code, JsonElement body) { this.code = code; this.body = body; }
    }

    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        Fail(int code, String message) { super(message); this.code = code; }
    }

    private static Fail fail(int code, String message) { return new Fail(code, message); }

    private String root() { return "http://127.0.0.1:" + http.getAddress().getPort() + "/"; }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher img = Pattern.compile(".*/img/([A-Za-z0-9_.-]+)\\.png").matcher(path);
            if (img.matches()) {
                byte[] png = png(img.group(1));
                ex.getResponseHeaders().set("Content-Type", "image/png");
                ex.sendResponseHeaders(200, png.length);
                try (OutputStream o = ex.getResponseBody()) { o.write(png); }
                return;
            }
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Reply reply;
            try {
                if (!path.startsWith("/api/v1/")) throw fail(404, "Not found");
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), path.substring("/api/v1/".length()), body,
                            ex.getRequestHeaders().getFirst("PELVEREL-API-TOKEN"));
                }
            } catch (Fail f) {
                JsonObject e = new JsonObject();
                e.addProperty("message", f.getMessage());
                reply = new Reply(f.code, e);
            }
            byte[] out = reply.body.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(reply.code, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        } catch (RuntimeException e) {
            e.printStackTrace();
            byte[] out = ("{\"message\":\"stand-in error: " + e + "\"}").replace("\\", "/").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, out.length);
            try (OutputStream o = ex.getResponseBody()) { o.write(out); }
        } finally {
            ex.close();
        }
    }

    private static void need(String method, String... allowed) {
        for (String a : allowed) if (a.equals(method)) return;
        throw fail(405, "Method " + method + " not allowed");
    }

    private static final Pattern REQ = Pattern.compile("provider/requests/(\\d+)(?:/(.+))?"),
            SERVICE = Pattern.compile("services/(\\d+)(?:/charge)?"), PONG = Pattern.compile("provider/pong/(.+)");

    private Reply route(String m, String p, String body, String token) {
        JsonObject in = p.equals("pusher/auth") || body.isBlank() ? new JsonObject() : parseObject(body);
        switch (p) {
            case "provider/login": need(m, "POST"); return ok(login(in));
            case "provider/forgotPassword": {
                need(m, "POST");
                String login = str(in, "login");
                if (login == null || userByLogin(login) == null) throw fail(404, "No account for this login");
                forgotLogins.add(login);
                return ok(status(true));
            }
            case "settings": need(m, "GET"); return ok(settings());
            default:
        }
        JsonObject u = token == null ? null : first("users", x -> token.equals(str(x, "token")));
        if (u == null) throw fail(401, "Missing or invalid PELVEREL-API-TOKEN");
        int uid = i(u, "id");
        switch (p) {
            case "pusher/auth": {
                need(m, "POST");
                Map<String, String> form = form(body);
                String channel = form.getOrDefault("channel_name", ""), socket = form.getOrDefault("socket_id", "");
                if (!channel.equals(channelOf(uid))) throw fail(403, "Not your channel");
                if (socket.isEmpty()) throw fail(400, "socket_id missing");
                JsonObject a = new JsonObject();
                a.addProperty("auth", pusher.auth(socket, channel));
                return ok(a);
            }
            case "provider/changePassword": {
                need(m, "POST");
                String old = str(in, "old"), neu = str(in, "new");
                if (old == null || !old.equals(str(u, "password"))) throw fail(400, "Old password is wrong");
                if (neu == null || neu.isEmpty()) throw fail(400, "New password missing");
                u.addProperty("password", neu);
                return ok(status(true));
            }
            case "provider/logout": need(m, "POST"); u.add("token", JsonNull.INSTANCE); return ok(status(true));
            case "provider/status": {
                need(m, "POST");
                if (in.has("device")) devices.put(uid, in.getAsJsonObject("device"));
                JsonObject o = new JsonObject();
                o.addProperty("online", i(u, "online"));
                JsonObject app = new JsonObject();
                app.addProperty("updateRequired", updateRequired);
                app.addProperty("forceUpdate", forceUpdate);
                o.add("app", app);
                JsonObject cur = isMechanic(u) ? activeOf(u) : null;
                if (cur != null) o.add("current_request", brief(cur));
                return ok(o);
            }
            case "provider/status/online":
            case "provider/status/offline": {
                need(m, "POST");
                boolean on = p.endsWith("online");
                if (on && i(u, "online") == 1) throw fail(403, "Already online");
                if (in.has("device")) devices.put(uid, in.getAsJsonObject("device"));
                JsonObject loc = obj(in, "location");
                if (loc != null && loc.has("lat") && loc.has("lon")) setLocation(u, d(loc, "lat"), d(loc, "lon"));
                u.addProperty("online", on ? 1 : 0);
                JsonObject o = new JsonObject();
                o.addProperty("online", on);
                return ok(o);
            }
            case "provider/location": {
                need(m, "POST");
                try { setLocation(u, Double.parseDouble(str(in, "lat")), Double.parseDouble(str(in, "lon"))); }
                catch (RuntimeException e) { throw fail(400, "lat and lon required"); }
                return ok(new JsonObject());
            }
            case "provider/workshop/mechanics": {
                need(m, "GET");
                owner(u);
                JsonObject w = db.getAsJsonObject("workshop");
                return ok(mechanics(obj(w, "location")));
            }
            case "provider/requests": need(m, "GET"); return ok(list(u, r -> true, 1));
            case "provider/requests/new": need(m, "GET"); return ok(list(u, r -> NEW.contains(i(r, "status"))));
            case "provider/requests/current": need(m, "GET"); return ok(list(u, r -> ACTIVE.contains(i(r, "status"))));
            case "provider/requests/past": need(m, "GET"); return ok(list(u, r -> PAST.contains(i(r, "status"))));
            case "provider/requests/scheduled":
                need(m, "GET");
                return ok(list(u, r -> bool(r, "scheduled") && !PAST.contains(i(r, "status"))));
            default:
        }
        Matcher x;
        if ((x = PONG.matcher(p)).matches()) {
            need(m, "GET");
            pongs.add(URLDecoder.decode(x.group(1), StandardCharsets.UTF_8));
            return ok(new JsonObject());
        }
        if ((x = SERVICE.matcher(p)).matches()) {
            need(m, "GET", "POST");
            JsonObject s = find("services", Integer.parseInt(x.group(1)));
            JsonObject o = new JsonObject();
            o.addProperty("amount", i(s, "base_charge"));
            return ok(o);
        }
        if ((x = REQ.matcher(p)).matches()) return requestAction(m, x.group(2) == null ? "" : x.group(2), u,
                Integer.parseInt(x.group(1)), in);
        throw fail(404, "No such endpoint: " + p);
    }

    private Reply requestAction(String m, String action, JsonObject u, int id, JsonObject in) {
        JsonObject r = first("requests", q -> i(q, "id") == id);
        if (r == null || !(isOwner(u) || mechId(r) == i(u, "id") || (mechId(r) == 0 && ints(r.getAsJsonArray("notified")).contains(i(u, "id")))))
            throw fail(404, "Request not found");
        int uid = i(u, "id"), st = i(r, "status");
        JsonObject inv = obj(r, "invoice");
        switch (action) {
            case "":
                if (m.equals("GET")) return ok(requestJson(r, u));
                need(m, "DELETE");
                if (PAST.contains(st)) throw fail(403, "Request already closed");
                if (isOwner(u)) workshopCancels(id, null);
                else if (mechId(r) == uid) mechanicCancels(id, null);
                else {                                                   // a notified mechanic declines
                    JsonArray n = r.getAsJsonArray("notified");
                    for (int k = n.size() - 1; k >= 0; k--) if (n.get(k).getAsInt() == uid) n.remove(k);
                }
                return ok(status(true));
            case "ack": need(m, "POST"); acks.add(id + "/" + uid); return ok(new JsonObject());
            case "cancel": {
                need(m, "POST");
                if (PAST.contains(st)) throw fail(403, "Request already closed");
                JsonObject reason = new JsonObject();
                reason.add("id", in.get("id"));
                reason.add("title", in.get("title"));
                if (isOwner(u)) workshopCancels(id, reason); else mechanicCancels(id, reason);
                return ok(requestJson(r, u));
            }
            case "mechanics": need(m, "GET"); owner(u); return ok(mechanics(obj(r, "location")));
            case "assign": {
                need(m, "POST");
                owner(u);
                if (!NEW.contains(st)) throw fail(403, "Request can no longer be assigned");
                int mid = in.has("mechanic_id") ? in.get("mechanic_id").getAsInt() : in.has("id") ? in.get("id").getAsInt() : 0;
                JsonObject mech = first("users", q -> i(q, "id") == mid && isMechanic(q));
                if (mech == null) throw fail(404, "No such mechanic");
                r.addProperty("mechanic", mid);
                r.addProperty("status", 2);
                pushNewRequest(id, mid);
                return ok(requestJson(r, u));
            }
            case "accept": {
                need(m, "POST");
                if (!isMechanic(u)) throw fail(403, "Mechanics only");
                if (!(NEW.contains(st) || st == 2) || (mechId(r) != 0 && mechId(r) != uid)) throw fail(404, "Already accepted by another mechanic");
                JsonObject other = activeOf(u);
                if (other != null && i(other, "id") != id) throw fail(403, "Finish your current request first");
                if (in.has("lat") && in.has("lon")) setLocation(u, d(in, "lat"), d(in, "lon"));
                r.addProperty("mechanic", uid);
                r.addProperty("status", 2);
                return ok(requestJson(r, u));
            }
            case "resume": {
                need(m, "POST");
                JsonObject other = isMechanic(u) ? activeOf(u) : null;
                if (other != null && i(other, "id") != id) throw fail(403, "Finish your current request first");
                if (NEW.contains(st)) {
                    if (mechId(r) != uid) throw fail(404, "Request not available");
                    r.addProperty("status", 2);
                }
                return ok(requestJson(r, u));
            }
            case "reached": {
                need(m, "POST");
                if (st != 2 && st != 8) throw fail(403, "Request is not on the way");
                if (in.has("lat") && in.has("lon")) setLocation(u, d(in, "lat"), d(in, "lon"));
                r.addProperty("status", 8);
                return ok(requestJson(r, u));
            }
            case "checklist": {
                need(m, "GET");
                String seg = str(find("services", i(r, "service")), "segment");
                JsonArray a = new JsonArray();
                for (JsonElement e : db.getAsJsonArray("checklist")) {
                    JsonObject c = e.getAsJsonObject();
                    if (str(c, "segment") == null || seg.equals(str(c, "segment"))) a.add(part(c, -1));
                }
                return ok(a);
            }
            case "invoice": {
                if (m.equals("GET")) {
                    if (inv == null) throw fail(404, "No invoice yet");
                    JsonObject o = new JsonObject();
                    o.add("request", requestJson(r, u));
                    o.add("dispute", r.has("dispute") ? r.get("dispute") : JsonNull.INSTANCE);
                    o.add("render", render(r));
                    return ok(o);
                }
                need(m, "POST");
                if (inv != null) throw fail(403, "Invoice already generated");
                if (st != 8) throw fail(403, "Mechanic has not reached the customer");
                JsonObject n = new JsonObject();
                n.addProperty("base", i(find("services", i(r, "service")), "base_charge"));
                JsonArray parts = new JsonArray();
                JsonArray given = in.has("parts") ? in.getAsJsonArray("parts") : new JsonArray();
                for (JsonElement e : given) {
                    JsonObject g = e.getAsJsonObject();
                    int pid = g.get("id").getAsInt(), q = g.has("quantity") ? g.get("quantity").getAsInt() : 1;
                    if (first("checklist", c -> i(c, "id") == pid) == null || q < 1) throw fail(400, "Unknown part " + pid);
                    JsonObject pp = new JsonObject();
                    pp.addProperty("id", pid);
                    pp.addProperty("quantity", q);
                    parts.add(pp);
                }
                n.add("parts", parts);
                r.add("invoice", n);
                r.addProperty("status", 6);
                JsonObject o = new JsonObject();
                o.add("request", requestJson(r, u));
                o.add("render", render(r));
                return ok(o);
            }
            case "payment/cash": {
                need(m, "POST");
                if (inv == null || (st != 6 && st != 10)) throw fail(403, "No open invoice");
                JsonObject pay = new JsonObject();
                pay.addProperty("mode", "CASH");
                pay.addProperty("verified", false);
                inv.add("payment", pay);
                newOtp(inv);
                r.addProperty("status", 10);
                return ok(requestJson(r, u));
            }
            case "payment/resend": {
                need(m, "POST");
                if (inv == null || st != 10) throw fail(403, "No OTP pending");
                newOtp(inv);
                return ok(status(true));
            }
            case "payment/verify": {
                need(m, "POST");
                if (inv == null || st != 10) throw fail(403, "No OTP pending");
                if (inv.get("otp_expires").getAsLong() < now()) throw fail(410, "OTP expired");
                if (!String.valueOf(str(in, "otp")).equals(str(inv, "otp"))) throw fail(400, "Wrong OTP");
                inv.getAsJsonObject("payment").addProperty("verified", true);
                r.addProperty("status", 7);
                pushCompleted(id);
                return ok(requestJson(r, u));
            }
            case "payment/online": {
                need(m, "GET", "POST");
                if (inv == null) throw fail(403, "No invoice");
                if (st != 7) {
                    if (!bool(r, "paid_online") || (st != 6 && st != 10)) throw fail(410, "Customer has not paid online");
                    JsonObject pay = new JsonObject();
                    pay.addProperty("mode", "ONLINE");
                    pay.addProperty("verified", true);
                    inv.add("payment", pay);
                    r.addProperty("status", 7);
                    pushCompleted(id);
                }
                JsonObject o = status(true);
                o.add("request", requestJson(r, u));
                return ok(o);
            }
            case "disputes": {
                if (m.equals("GET")) return ok(db.getAsJsonArray("dispute_reasons").deepCopy());
                need(m, "POST");
                if (inv == null || (st != 6 && st != 10)) throw fail(403, "Nothing to dispute");
                int did = in.has("id") ? in.get("id").getAsInt() : -1;
                JsonObject reason = first("dispute_reasons", q -> i(q, "id") == did);
                if (reason == null) throw fail(400, "Unknown dispute reason");
                r.add("dispute", reason.deepCopy());
                r.addProperty("status", 9);
                pushCompleted(id);
                return ok(requestJson(r, u));
            }
            default:
                throw fail(404, "No such endpoint: provider/requests/" + id + "/" + action);
        }
    }

    // ---------------------------------------------------------------- replies built from state

    private JsonObject login(JsonObject in) {
        String login = str(in, "login"), password = str(in, "password");
        JsonObject u = login == null ? null : userByLogin(login);
        if (u == null || !str(u, "password").equals(password)) throw fail(401, "Wrong login or password");
        if (!u.has("token") || u.get("token").isJsonNull())
            u.addProperty("token", "tok-" + i(u, "id") + "-" + Long.toHexString(ThreadLocalRandom.current().nextLong()));
        if (in.has("device")) devices.put(i(u, "id"), in.getAsJsonObject("device"));
        return loginJson(u);
    }

    private JsonObject loginJson(JsonObject u) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "token", "name", "email", "mobile_prefix", "mobile", "roles", "type", "address"})
            if (u.has(k)) o.add(k, u.get(k).deepCopy());
        o.addProperty("picture", img(str(u, "picture")));
        JsonObject w = db.getAsJsonObject("workshop"), wo = new JsonObject();
        wo.add("id", w.get("id"));
        wo.add("name", w.get("name"));
        wo.add("address", w.get("address").deepCopy());
        o.add("workshop", wo);
        return o;
    }

    private JsonObject settings() {
        JsonObject o = new JsonObject(), p = new JsonObject();
        p.add("key", db.getAsJsonObject("pusher").get("key"));
        p.addProperty("host", "127.0.0.1");
        p.addProperty("port", pusher.getPort());
        p.addProperty("encrypted", false);
        p.add("cluster", JsonNull.INSTANCE);
        o.add("pusher", p);
        o.add("support", db.get("support").deepCopy());
        return o;
    }

    private JsonArray list(JsonObject u, Predicate<JsonObject> keep) {
        return list(u, keep, -1);
    }

    /** The caller's requests (owner: the workshop's; mechanic: assigned to him) matching, oldest first for order 1, newest first for -1. */
    private JsonArray list(JsonObject u, Predicate<JsonObject> keep, int order) {
        List<JsonObject> rs = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("requests")) {
            JsonObject r = e.getAsJsonObject();
            if ((isOwner(u) || mechId(r) == i(u, "id")) && keep.test(r)) rs.add(r);
        }
        rs.sort((a, b) -> order * Long.compare(a.get("created_at_unix").getAsLong(), b.get("created_at_unix").getAsLong()));
        JsonArray a = new JsonArray();
        for (JsonObject r : rs) a.add(requestJson(r, u));
        return a;
    }

    private JsonObject requestJson(JsonObject r, JsonObject viewer) {
        JsonObject o = new JsonObject();
        int id = i(r, "id");
        o.addProperty("id", id);
        o.addProperty("number", "PLV-" + id);
        o.add("status", r.get("status"));
        o.add("scheduled", r.get("scheduled"));
        long created = r.get("created_at_unix").getAsLong();
        o.addProperty("created_at_unix", created);
        o.addProperty("created_at", date(created * 1000));
        int amount = (int) (obj(r, "invoice") != null ? totals(r)[3] : i(find("services", i(r, "service")), "base_charge"));
        int share = (int) Math.round(amount * d(db, "commission_percent") / 100);
        o.addProperty("amount", amount);
        o.addProperty("pelverel_amount", share);
        o.addProperty("provider_amount", amount - share);
        JsonObject loc = obj(r, "location");
        JsonObject from = viewer != null && obj(viewer, "location") != null ? obj(viewer, "location") : obj(db.getAsJsonObject("workshop"), "location");
        o.addProperty("distance", km(from, loc));
        o.add("location", loc.deepCopy());
        JsonObject s = find("services", i(r, "service")), so = new JsonObject(), seg = new JsonObject();
        so.add("id", s.get("id"));
        so.add("name", s.get("name"));
        so.addProperty("icon_small_url", img(str(s, "icon")));
        so.addProperty("icon_url", img(str(s, "icon")));
        seg.add("id", s.get("segment"));
        seg.addProperty("name", str(s, "segment").equals("2") ? "Bike" : "Car");
        so.add("segment", seg);
        o.add("service", so);
        JsonObject c = find("customers", i(r, "customer"));
        JsonObject v = first("vehicles", q -> i(q, "customer") == i(c, "id")).deepCopy();
        v.remove("customer");
        o.add("vehicle", v);
        o.add("customer", person(c));
        o.add("mechanic", mechId(r) > 0 ? person(user0(mechId(r))) : JsonNull.INSTANCE);
        JsonObject inv = obj(r, "invoice");
        if (inv != null) {
            JsonObject io = new JsonObject();
            io.addProperty("total_final", (long) totals(r)[3]);
            if (inv.has("payment")) io.add("payment", inv.get("payment").deepCopy());
            o.add("invoice", io);
        }
        for (String k : new String[]{"dispute", "cancel_reason"}) if (r.has(k)) o.add(k, r.get(k).deepCopy());
        return o;
    }

    private JsonObject person(JsonObject p) {
        JsonObject o = new JsonObject();
        for (String k : new String[]{"id", "name", "mobile_prefix", "mobile"}) o.add(k, p.get(k));
        o.addProperty("picture", img(str(p, "picture")));
        return o;
    }

    private static JsonObject brief(JsonObject r) {
        JsonObject o = new JsonObject();
        o.add("id", r.get("id"));
        o.addProperty("number", "PLV-" + i(r, "id"));
        o.add("status", r.get("status"));
        return o;
    }

    /** The workshop's mechanics, with distance from `from` (the workshop, or the request's location). */
    private JsonArray mechanics(JsonObject from) {
        JsonArray a = new JsonArray();
        for (JsonElement e : db.getAsJsonArray("users")) {
            JsonObject u = e.getAsJsonObject();
            if (!isMechanic(u)) continue;
            JsonObject o = person(u), loc = obj(u, "location"), lo = new JsonObject(), st = new JsonObject();
            o.add("email", u.get("email"));
            o.add("type", u.get("type").deepCopy());
            if (loc == null) lo.addProperty("location_updated_at", false);
            else lo.add("location_updated_at", loc.get("updated_at"));
            lo.add("latitude", loc == null ? JsonNull.INSTANCE : loc.get("lat"));
            lo.add("longitude", loc == null ? JsonNull.INSTANCE : loc.get("lon"));
            o.add("location", lo);
            JsonArray cur = new JsonArray();
            for (JsonElement re : db.getAsJsonArray("requests"))
                if (mechId(re.getAsJsonObject()) == i(u, "id") && ACTIVE.contains(i(re.getAsJsonObject(), "status")))
                    cur.add(brief(re.getAsJsonObject()));
            st.addProperty("online", i(u, "online") == 1);
            st.addProperty("available", i(u, "online") == 1 && cur.size() == 0);
            o.add("status", st);
            o.add("current_requests", cur);
            if (loc != null && from != null) {
                JsonObject dist = new JsonObject(), inner = new JsonObject();
                inner.addProperty("display", km(loc, from));
                inner.addProperty("value", Math.round(meters(loc, from)));
                dist.add("distance", inner);
                o.add("distance", dist);
            }
            a.add(o);
        }
        return a;
    }

    private JsonObject part(JsonObject c, int quantity) {
        JsonObject o = new JsonObject();
        o.add("id", c.get("id"));
        o.add("name", c.get("name"));
        o.add("cost", c.get("cost"));
        if (quantity >= 0) o.addProperty("quantity", quantity);
        return o;
    }

    /** {subtotal, discount, tax, total_final} plus the unrounded total at [4]. */
    private double[] totals(JsonObject r) {
        JsonObject inv = obj(r, "invoice");
        double sub = d(inv, "base");
        for (JsonElement e : inv.getAsJsonArray("parts")) {
            JsonObject p = e.getAsJsonObject();
            sub += d(find("checklist", i(p, "id")), "cost") * i(p, "quantity");
        }
        double disc = obj(inv, "promotion") == null ? 0 : Math.min(sub, d(obj(inv, "promotion"), "discount"));
        double tax = Math.round((sub - disc) * d(db, "tax_percent")) / 100.0;
        double total = sub - disc + tax;
        return new double[]{sub, disc, tax, Math.round(total), total};
    }

    /** The receipt as InvoiceFragment reads it: sections[subsections[items{item1,item2,item3,bold}]], total, rounding, total_final. */
    private JsonObject render(JsonObject r) {
        JsonObject inv = obj(r, "invoice");
        double[] t = totals(r);
        JsonArray lines = new JsonArray();
        lines.add(item(str(find("services", i(r, "service")), "name"), "1", money(d(inv, "base")), false));
        for (JsonElement e : inv.getAsJsonArray("parts")) {
            JsonObject p = e.getAsJsonObject(), c = find("checklist", i(p, "id"));
            lines.add(item(str(c, "name"), String.valueOf(i(p, "quantity")), money(d(c, "cost") * i(p, "quantity")), false));
        }
        JsonArray head = new JsonArray(), sub = new JsonArray(), extra = new JsonArray();
        head.add(item("Description", "Qty", "Amount", true));
        sub.add(item("Subtotal", "", money(t[0]), true));
        JsonObject promo = obj(inv, "promotion");
        if (promo != null) extra.add(item("Discount (" + str(promo, "code") + ")", "", "-" + money(t[1]), false));
        extra.add(item("Tax (" + i(db, "tax_percent") + "%)", "", money(t[2]), false));
        JsonArray s1 = new JsonArray(), s2 = new JsonArray(), sections = new JsonArray();
        s1.add(subsection(head)); s1.add(subsection(lines)); s1.add(subsection(sub));
        s2.add(subsection(extra));
        for (JsonArray s : List.of(s1, s2)) {
            JsonObject sec = new JsonObject();
            sec.add("subsections", s);
            sections.add(sec);
        }
        JsonObject o = new JsonObject();
        o.add("sections", sections);
        o.addProperty("total", money(t[4]));
        o.addProperty("rounding", money(t[3] - t[4]));
        o.addProperty("total_final", String.valueOf((long) t[3]));
        return o;
    }

    private static JsonObject subsection(JsonArray items) {
        JsonObject o = new JsonObject();
        o.add("items", items);
        return o;
    }

    private static JsonObject item(String a, String b, String c, boolean bold) {
        JsonObject o = new JsonObject();
        o.addProperty("item1", a);
        o.addProperty("item2", b);
        o.addProperty("item3", c);
        o.addProperty("bold", bold);
        return o;
    }

    private void newOtp(JsonObject inv) {
        inv.addProperty("otp", String.valueOf(ThreadLocalRandom.current().nextInt(1000, 10000)));
        inv.addProperty("otp_expires", now() + 1000L * i(db, "otp_ttl_seconds"));
    }

    private void setLocation(JsonObject u, double lat, double lon) {
        JsonObject l = new JsonObject();
        l.addProperty("lat", lat);
        l.addProperty("lon", lon);
        l.addProperty("updated_at", date(now()));
        u.add("location", l);
    }

    // ---------------------------------------------------------------- state lookups

    private JsonObject first(String table, Predicate<JsonObject> p) {
        for (JsonElement e : db.getAsJsonArray(table)) if (p.test(e.getAsJsonObject())) return e.getAsJsonObject();
        return null;
    }

    private JsonObject find(String table, int id) {
        JsonObject o = first(table, q -> i(q, "id") == id);
        if (o == null) throw fail(404, "No " + table + " " + id);
        return o;
    }

    private JsonObject user0(int id) { return find("users", id); }
    private JsonObject req(int id) { return find("requests", id); }

    private JsonObject userByLogin(String login) {
        String l = login.trim();
        return first("users", u -> l.equalsIgnoreCase(str(u, "email")) || l.equals(str(u, "mobile"))
                || l.equals(str(u, "mobile_prefix") + str(u, "mobile")));
    }

    private static boolean isMechanic(JsonObject u) {
        return "mechanic".equals(str(u.getAsJsonArray("roles").get(0).getAsJsonObject(), "name"));
    }

    private static boolean isOwner(JsonObject u) { return !isMechanic(u); }

    private static void owner(JsonObject u) { if (!isOwner(u)) throw fail(403, "Workshop owners only"); }

    private JsonObject owner() { return first("users", ProviderServer::isOwner); }

    private List<Integer> ownerIds() {
        List<Integer> ids = new ArrayList<>();
        for (JsonElement e : db.getAsJsonArray("users")) if (isOwner(e.getAsJsonObject())) ids.add(i(e.getAsJsonObject(), "id"));
        return ids;
    }

    /** The mechanic's request in status 2/6/8/10, newest first, or null. */
    private JsonObject activeOf(JsonObject u) {
        JsonObject best = null;
        for (JsonElement e : db.getAsJsonArray("requests")) {
            JsonObject r = e.getAsJsonObject();
            if (mechId(r) == i(u, "id") && ACTIVE.contains(i(r, "status"))
                    && (best == null || r.get("created_at_unix").getAsLong() > best.get("created_at_unix").getAsLong())) best = r;
        }
        return best;
    }

    private static int mechId(JsonObject r) {
        return r.has("mechanic") && !r.get("mechanic").isJsonNull() ? r.get("mechanic").getAsInt() : 0;
    }

    // ---------------------------------------------------------------- small helpers

    private static Reply ok(JsonElement body) { return new Reply(200, body); }

    private static JsonObject status(boolean b) {
        JsonObject o = new JsonObject();
        o.addProperty("status", b);
        return o;
    }

    private static JsonObject parseObject(String body) {
        try {
            return new JsonParser().parse(body).getAsJsonObject();
        } catch (RuntimeException e) {
            throw fail(400, "Body is not a JSON object");
        }
    }

    private static Map<String, String> form(String body) {
        Map<String, String> m = new HashMap<>();
        for (String kv : body.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0) m.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
                    URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return m;
    }

    private static List<Integer> ints(JsonArray a) {
        List<Integer> l = new ArrayList<>();
        for (JsonElement e : a) l.add(e.getAsInt());
        return l;
    }

    private static int i(JsonObject o, String k) { return o.get(k).getAsInt(); }
    private static double d(JsonObject o, String k) { return o.get(k).getAsDouble(); }
    private static boolean bool(JsonObject o, String k) { return o.has(k) && !o.get(k).isJsonNull() && o.get(k).getAsBoolean(); }

    private static String str(JsonObject o, String k) {
        return o == null || !o.has(k) || o.get(k).isJsonNull() ? null : o.get(k).getAsString();
    }

    private static JsonObject obj(JsonObject o, String k) {
        return o == null || !o.has(k) || !o.get(k).isJsonObject() ? null : o.getAsJsonObject(k);
    }

    /** Wall-clock time; Instant is not rewritten by Robolectric the way System.currentTimeMillis() is. */
    private static long now() { return Instant.now().toEpochMilli(); }

    private String img(String name) { return root() + "img/" + name + ".png"; }

    private static String money(double v) { return String.format(Locale.US, "%.2f", v); }

    private static String date(long millis) { return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis)); }

    private static double meters(JsonObject a, JsonObject b) {
        double la1 = Math.toRadians(d(a, "lat")), la2 = Math.toRadians(d(b, "lat")), dl = Math.toRadians(d(b, "lon") - d(a, "lon"));
        double h = Math.pow(Math.sin((la2 - la1) / 2), 2) + Math.cos(la1) * Math.cos(la2) * Math.pow(Math.sin(dl / 2), 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(h));
    }

    private static String km(JsonObject a, JsonObject b) { return String.format(Locale.US, "%.1f km", meters(a, b) / 1000); }

    /** A 48x48 solid PNG whose colour follows the name: the placeholder behind every picture and icon URL. */
    static byte[] png(String name) {
        int w = 48, h = 48, rgb = name.hashCode() & 0x7F7F7F | 0x404040;
        byte[] raw = new byte[h * (1 + 3 * w)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int at = y * (1 + 3 * w) + 1 + 3 * x;
                raw[at] = (byte) (rgb >> 16); raw[at + 1] = (byte) (rgb >> 8); raw[at + 2] = (byte) rgb;
            }
        Deflater def = new Deflater();
        def.setInput(raw);
        def.finish();
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        while (!def.finished()) z.write(buf, 0, def.deflate(buf));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(out, "IHDR", new byte[]{0, 0, 0, (byte) w, 0, 0, 0, (byte) h, 8, 2, 0, 0, 0});
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        int n = data.length;
        out.writeBytes(new byte[]{(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
        out.writeBytes(t);
        out.writeBytes(data);
        long c = crc.getValue();
        out.writeBytes(new byte[]{(byte) (c >> 24), (byte) (c >> 16), (byte) (c >> 8), (byte) c});
    }
}
