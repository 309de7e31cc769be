/*
 * Stand-in for the Comunica relay service (BuildConfig.OCCHIO_SERVICE), an HTTPS server that
 * can't be had here. It does the service's work in memory on 127.0.0.1:443, where the tests' and
 * the start command's JVM resolves connect.example (stubs/hosts), with the key pair the build
 * makes (-Drelay.keystore). Every action is a POST of JSON under the service path, answered 200
 * with JSON, or 400 (bad request), 401 (unknown key) or 404 (unknown room or member):
 * room {name} -> {key, invite}; join {name, invite} -> {key}; inbox {after} -> {self, members,
 * counts, events}; send {nonce, kind, value, to}; receipt {id, played}. GET invito and index.php
 * answer small HTML pages.
 */
package connect;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Relay {
    private static final String PATH = "/AppArecchio-Connect/";
    private static final Set<String> COUNTED = Set.of("text", "audio", "position");
    private static final SecureRandom RANDOM = new SecureRandom();
    private static HttpsServer server;

    private static final Map<String, Room> rooms = new HashMap<>();
    private static final Map<String, Member> members = new HashMap<>();
    private static final Set<String> nonces = new HashSet<>();
    private static long lastEvent;
    private static int lastMember;

    private record Member(String id, String name, Room room) {}

    private static final class Room {
        final List<Member> members = new ArrayList<>();
        final List<Event> events = new ArrayList<>();
    }

    private static final class Event {
        final long id = ++lastEvent;
        final long time = System.currentTimeMillis();
        final Member from;
        final String kind;
        final Object value;
        final String to;
        boolean delivered;
        boolean played;

        Event(Member from, String kind, Object value, String to) {
            this.from = from;
            this.kind = kind;
            this.value = value;
            this.to = to;
        }
    }

    private static final class Failure extends Exception {
        final int status;

        Failure(int status) {
            this.status = status;
        }
    }

    private Relay() {}

    /**
     * Starts the service once per JVM; when another copy of this class (another Robolectric
     * sandbox) already listens on the port, that one serves.
     */
    public static synchronized void start() throws Exception {
        if (server != null) return;
        var password = "changeit".toCharArray();
        var keys = KeyStore.getInstance("PKCS12");
        try (var input = new FileInputStream(System.getProperty("relay.keystore"))) {
            keys.load(input, password);
        }
        var managers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        managers.init(keys, password);
        var tls = SSLContext.getInstance("TLS", "SunJSSE");
        tls.init(managers.getKeyManagers(), null, null);
        try {
            server = HttpsServer.create(
                    new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool(work -> {
            var thread = new Thread(work, "Relay");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext(PATH, Relay::exchange);
        server.start();
    }

    private static void exchange(HttpExchange exchange) throws IOException {
        var action = exchange.getRequestURI().getPath().substring(PATH.length());
        int status = 200;
        String reply;
        var type = "application/json";
        try {
            if ("GET".equals(exchange.getRequestMethod())) {
                if (!action.equals("invito") && !action.equals("index.php")) throw new Failure(404);
                type = "text/html; charset=utf-8";
                reply = "<!doctype html><title>AppArecchio Comunica</title><p>"
                        + (action.equals("invito") ? "Apri questo invito con AppArecchio."
                        : "Stanze J-IRC") + "</p>";
            } else {
                var body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(),
                        StandardCharsets.UTF_8));
                var auth = exchange.getRequestHeaders().getFirst("Authorization");
                synchronized (Relay.class) {
                    reply = handle(action, auth, body).toString();
                }
            }
        } catch (Failure failure) {
            status = failure.status;
            reply = "{}";
        } catch (Exception malformed) {
            status = 400;
            reply = "{}";
        }
        var bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (var output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static JSONObject handle(String action, String auth, JSONObject body) throws Exception {
        switch (action) {
            case "room": {
                var room = new Room();
                var key = join(room, body);
                var invite = hex();
                rooms.put(invite, room);
                return new JSONObject().put("key", key).put("invite", invite);
            }
            case "join": {
                var room = rooms.get(body.getString("invite"));
                if (room == null) throw new Failure(404);
                return new JSONObject().put("key", join(room, body));
            }
            default:
                break;
        }
        var self = auth == null || !auth.startsWith("Bearer ") ? null
                : members.get(auth.substring(7));
        if (self == null) throw new Failure(401);
        var room = self.room();
        switch (action) {
            case "inbox": {
                var after = body.optLong("after");
                var events = new JSONArray();
                int sent = 0, delivered = 0, played = 0;
                for (var event : room.events) {
                    if (event.from == self && COUNTED.contains(event.kind)) {
                        sent++;
                        if (event.delivered) delivered++;
                        if (event.played) played++;
                    }
                    if (event.id > after && (event.to.equals(self.id())
                            || event.to.equals("all") && event.from != self))
                        events.put(new JSONObject().put("id", event.id)
                                .put("from", event.from.id()).put("kind", event.kind)
                                .put("value", event.value).put("to", event.to)
                                .put("time", event.time));
                }
                var list = new JSONArray();
                for (var member : room.members)
                    list.put(new JSONObject().put("id", member.id()).put("name", member.name()));
                return new JSONObject().put("self", self.id()).put("members", list)
                        .put("counts", new JSONObject().put("sent", sent)
                                .put("delivered", delivered).put("played", played))
                        .put("events", events);
            }
            case "send": {
                var to = body.getString("to");
                if (!to.equals("all") && room.members.stream().noneMatch(m -> m.id().equals(to)))
                    throw new Failure(404);
                if (nonces.add(body.getString("nonce")))
                    room.events.add(new Event(self, body.getString("kind"), body.get("value"), to));
                return new JSONObject();
            }
            case "receipt": {
                var id = body.getLong("id");
                for (var event : room.events)
                    if (event.id == id) {
                        event.delivered = true;
                        event.played |= body.optBoolean("played");
                        return new JSONObject();
                    }
                throw new Failure(404);
            }
            default:
                throw new Failure(404);
        }
    }

    private static String join(Room room, JSONObject body) throws Exception {
        var name = body.getString("name").trim();
        if (name.isEmpty()) throw new Failure(400);
        var key = hex();
        var member = new Member("p" + ++lastMember, name, room);
        room.members.add(member);
        members.put(key, member);
        return key;
    }

    private static String hex() {
        var bytes = new byte[24];
        RANDOM.nextBytes(bytes);
        return HexFormat.of().formatHex(bytes);
    }
}
