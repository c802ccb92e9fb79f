// Stands in for the Pusher service the app's realtime channel uses: a WebSocket server on
// 127.0.0.1 speaking Pusher protocol 5 as pusher-java-client 1.8.2 does (connection established,
// private-channel subscription checked against the /pusher/auth signature, ping/pong, events).
package com.pelverel.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pusher.java_websocket.WebSocket;
import com.pusher.java_websocket.handshake.ClientHandshake;
import com.pusher.java_websocket.server.WebSocketServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ThreadLocalRandom;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class PusherServer extends WebSocketServer {

    /** One event sent on a channel: kept so tests can see what went out. */
    public static final class Sent {
        private final String channel, event, data;
        Sent(String channel, String event, String data) { this.channel = channel; this.event = event; this.data = data; }
        public String channel() { return channel; }
        public String event() { return event; }
        public String data() { return data; }
        @Override public String toString() { return channel + " " + event + " " + data; }
    }

    private final String key;
    private final String secret;
    private final int activityTimeout;
    private final Map<WebSocket, String> socketIds = new ConcurrentHashMap<>();
    private final Map<WebSocket, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final List<Sent> sent = new CopyOnWriteArrayList<>();

    public PusherServer(String key, String secret, int activityTimeout) {
        super(new InetSocketAddress("127.0.0.1", 0));
        this.key = key;
        this.secret = secret;
        this.activityTimeout = activityTimeout;
    }

    /** Starts the selector on a daemon thread and waits until the port is bound. */
    public PusherServer startAndWait() {
        Thread t = new Thread(this, "pusher-stand-in");
        t.setDaemon(true);
        t.start();
        // counted sleeps, not clock reads: Robolectric rewrites System.currentTimeMillis() in test classes
        for (int n = 0; getPort() == 0 && n < 1000; n++) {
            try { Thread.sleep(10); } catch (InterruptedException e) { Thread.currentThread().interrupt(); break; }
        }
        if (getPort() == 0) throw new IllegalStateException("Pusher stand-in did not bind");
        return this;
    }

    /** HMAC-SHA256 of text with the secret, lower-case hex: the signature /pusher/auth hands out. */
    public static String sign(String secret, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            StringBuilder hex = new StringBuilder();
            for (byte b : mac.doFinal(text.getBytes(StandardCharsets.UTF_8))) hex.append(String.format("%02x", b));
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The auth value a client must present to subscribe socketId to channel. */
    public String auth(String socketId, String channel) {
        return key + ":" + sign(secret, socketId + ":" + channel);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();           // /app/<key>?client=...&protocol=5
        String askedKey = path.replaceFirst("^/app/([^?]*).*$", "$1");
        if (!path.startsWith("/app/") || !askedKey.equals(key)) {
            send(conn, "pusher:error", null, error(4001, "App key " + askedKey + " not in this cluster."));
            conn.close(4001, "unknown app key");
            return;
        }
        ThreadLocalRandom r = ThreadLocalRandom.current();
        String socketId = r.nextInt(100000, 999999) + "." + r.nextInt(1000000, 9999999);
        socketIds.put(conn, socketId);
        subscriptions.put(conn, ConcurrentHashMap.newKeySet());
        JsonObject data = new JsonObject();
        data.addProperty("socket_id", socketId);
        data.addProperty("activity_timeout", activityTimeout);
        send(conn, "pusher:connection_established", null, data.toString());
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        JsonObject msg;
        try {
            msg = new JsonParser().parse(message).getAsJsonObject();
        } catch (RuntimeException e) {
            send(conn, "pusher:error", null, error(null, "Invalid JSON"));
            return;
        }
        String event = msg.has("event") ? msg.get("event").getAsString() : "";
        JsonElement d = msg.get("data");
        JsonObject data = d == null || d.isJsonNull() ? new JsonObject()
                : d.isJsonPrimitive() ? new JsonParser().parse(d.getAsString()).getAsJsonObject() : d.getAsJsonObject();
        switch (event) {
            case "pusher:ping" -> send(conn, "pusher:pong", null, "{}");
            case "pusher:pong" -> { }
            case "pusher:subscribe" -> subscribe(conn, data);
            case "pusher:unsubscribe" -> {
                Set<String> subs = subscriptions.get(conn);
                if (subs != null && data.has("channel")) subs.remove(data.get("channel").getAsString());
            }
            default -> send(conn, "pusher:error", null, error(null, "Unsupported event " + event));
        }
    }

    private void subscribe(WebSocket conn, JsonObject data) {
        String channel = data.has("channel") ? data.get("channel").getAsString() : "";
        String given = data.has("auth") && !data.get("auth").isJsonNull() ? data.get("auth").getAsString() : "";
        String socketId = socketIds.get(conn);
        boolean needsAuth = channel.startsWith("private-") || channel.startsWith("presence-");
        if (channel.isEmpty() || socketId == null || (needsAuth && !auth(socketId, channel).equals(given))) {
            send(conn, "pusher:error", null, error(null, "Invalid signature: Expected HMAC SHA256 hex digest of "
                    + socketId + ":" + channel));
            return;
        }
        subscriptions.get(conn).add(channel);
        send(conn, "pusher_internal:subscription_succeeded", channel, "{}");
    }

    private static String error(Integer code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("code", code);
        e.addProperty("message", message);
        return e.toString();
    }

    /** Sends one frame; data is a JSON text and goes as a string, except pusher:error's object. */
    private void send(WebSocket conn, String event, String channel, String data) {
        JsonObject frame = new JsonObject();
        frame.addProperty("event", event);
        if (channel != null) frame.addProperty("channel", channel);
        if (event.equals("pusher:error")) frame.add("data", new JsonParser().parse(data));
        else frame.addProperty("data", data);
        if (conn.isOpen()) conn.send(frame.toString());
    }

    /** Pushes event with data (a JSON text) to every socket subscribed to channel; returns how many got it. */
    public int push(String channel, String event, String data) {
        sent.add(new Sent(channel, event, data));
        int n = 0;
        for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet()) {
            if (e.getValue().contains(channel) && e.getKey().isOpen()) {
                send(e.getKey(), event, channel, data);
                n++;
            }
        }
        return n;
    }

    public boolean isSubscribed(String channel) {
        for (Map.Entry<WebSocket, Set<String>> e : subscriptions.entrySet())
            if (e.getValue().contains(channel) && e.getKey().isOpen()) return true;
        return false;
    }

    /** Waits up to millis for a live subscription to channel. */
    public boolean awaitSubscribed(String channel, long millis) {
        for (long n = 0; !isSubscribed(channel); n += 20) {
            if (n > millis) return false;
            try { Thread.sleep(20); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return false; }
        }
        return true;
    }

    /** Every event pushed so far (also those no socket was subscribed to receive), oldest first. */
    public List<Sent> sent() { return new ArrayList<>(sent); }

    public void clearSent() { sent.clear(); }

    /** Closes every client socket at once, with code: 4200-4299 ask the clients to come back, 4000-4099 not to. */
    public void dropConnections(int code) {
        for (WebSocket c : new ArrayList<>(connections())) c.closeConnection(code, "closed by the stand-in");
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        socketIds.remove(conn);
        subscriptions.remove(conn);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn != null) { socketIds.remove(conn); subscriptions.remove(conn); }
    }
}
