/*
 * Stand-in for the app's own chat server, which can't be had here: an in-memory REST server on the
 * JDK's com.sun.net.httpserver with just the endpoints the app calls. Accounts with unique
 * usernames and passwords of at least 10 characters, bearer tokens per login, contact requests
 * that need the other side's consent, messages only between accepted contacts (a repeated
 * clientId gives back the same message), an inbox of undelivered messages (100 a call), delivery
 * and read receipts, and files of at most 100,000,000 bytes for their sender and recipient.
 * Errors are {"error": "..."} with the status. Start it standalone with
 * `java server.ChatServer [port]` (the README has the Maven command), or from a test with start(0).
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ChatServer {
    static final long FILE_LIMIT = 100_000_000L;

    /** A refusal that becomes the reply's status and {"error": message}. */
    static final class Failure extends Exception {
        final int status;
        Failure(int status, String message) { super(message); this.status = status; }
    }

    record User(String id, String username, String name, String password) {
        JSONObject json() { return new JSONObject(Map.of("id", id, "username", username, "name", name)); }
    }
    record StoredFile(String owner, String peer, String name, String mime, byte[] bytes) {}

    public final HttpServer http;
    final SecureRandom random = new SecureRandom();
    final Map<String, User> users = new LinkedHashMap<>();
    /** Bearer token -> user id; the push token each login registered is kept in devices. */
    final Map<String, String> sessions = new HashMap<>();
    public final Map<String, String> devices = new HashMap<>();
    /** "smaller id|larger id" -> {status, requestedBy}. */
    final Map<String, JSONObject> contacts = new LinkedHashMap<>();
    final List<JSONObject> messages = new ArrayList<>();
    final Map<String, JSONObject> byClientId = new HashMap<>();
    final Map<String, StoredFile> files = new HashMap<>();

    ChatServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", this::handle);
    }

    /** Starts on 127.0.0.1 at the given port; 0 takes a free one. */
    public static ChatServer start(int port) throws IOException {
        ChatServer server = new ChatServer(port);
        server.http.start();
        return server;
    }

    public String url() { return "http://127.0.0.1:" + http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    public static void main(String[] arguments) throws IOException {
        ChatServer server = start(arguments.length > 0 ? Integer.parseInt(arguments[0]) : 8080);
        System.out.println("Chat server stand-in at " + server.url());
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        Object reply;
        try {
            synchronized (this) { reply = route(exchange); }
        } catch (Failure failure) {
            status = failure.status;
            reply = new JSONObject(Map.of("error", failure.getMessage()));
        } catch (Exception error) {
            status = 400;
            reply = new JSONObject(Map.of("error", "Geçersiz istek: " + error.getMessage()));
        }
        if (reply instanceof StoredFile file) {
            exchange.getResponseHeaders().set("Content-Type", file.mime());
            send(exchange, status, file.bytes());
        } else {
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            send(exchange, status, reply.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(body); }
    }

    Object route(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestMethod(), path = exchange.getRequestURI().getPath();
        String[] parts = path.substring("/api/".length()).split("/");
        if (method.equals("POST") && path.equals("/api/auth/register")) return register(body(exchange));
        if (method.equals("POST") && path.equals("/api/auth/login")) return login(body(exchange));
        String token = bearer(exchange);
        User me = users.get(sessions.get(token));
        if (me == null) throw new Failure(401, "Oturum geçersiz.");
        if (method.equals("POST") && path.equals("/api/logout")) {
            sessions.remove(token);
            devices.remove(token);
            return new JSONObject();
        }
        if (method.equals("PUT") && path.equals("/api/device")) {
            devices.put(token, body(exchange).getString("token"));
            return new JSONObject();
        }
        if (method.equals("GET") && path.equals("/api/contacts")) return contacts(me);
        if (method.equals("POST") && path.equals("/api/contacts/request")) return request(me, body(exchange).optString("username").trim());
        if (method.equals("POST") && parts.length == 3 && parts[0].equals("contacts") && parts[2].equals("respond"))
            return respond(me, parts[1], body(exchange).getBoolean("accept"));
        if (method.equals("POST") && path.equals("/api/messages")) return post(me, body(exchange));
        if (method.equals("GET") && parts.length == 2 && parts[0].equals("messages")) return conversation(me, parts[1]);
        if (method.equals("GET") && path.equals("/api/inbox")) return inbox(me);
        if (method.equals("POST") && path.equals("/api/receipts")) return receipts(me, body(exchange));
        if (method.equals("POST") && parts.length == 2 && parts[0].equals("files")) return upload(me, parts[1], exchange);
        if (method.equals("GET") && parts.length == 2 && parts[0].equals("files")) return download(me, parts[1]);
        throw new Failure(404, "Bulunamadı.");
    }

    static String bearer(HttpExchange exchange) {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        return header != null && header.startsWith("Bearer ") ? header.substring(7).trim() : "";
    }

    static JSONObject body(HttpExchange exchange) throws Exception {
        try (InputStream input = exchange.getRequestBody()) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            return text.isBlank() ? new JSONObject() : new JSONObject(text);
        }
    }

    JSONObject register(JSONObject request) throws Exception {
        String username = request.optString("username").trim(), name = request.optString("name").trim();
        if (username.isEmpty() || name.isEmpty()) throw new Failure(400, "Kullanıcı adı ve görünen ad gerekli.");
        if (request.optString("password").length() < 10) throw new Failure(400, "Şifre en az 10 karakter olmalı.");
        if (find(username) != null) throw new Failure(409, "Bu kullanıcı adı alınmış.");
        User user = new User(String.valueOf(users.size() + 1), username, name, request.getString("password"));
        users.put(user.id(), user);
        return session(user);
    }

    JSONObject login(JSONObject request) throws Exception {
        User user = find(request.optString("username").trim());
        if (user == null || !user.password().equals(request.optString("password")))
            throw new Failure(401, "Kullanıcı adı veya şifre hatalı.");
        return session(user);
    }

    JSONObject session(User user) throws Exception {
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        sessions.put(token, user.id());
        return new JSONObject().put("token", token).put("user", user.json());
    }

    User find(String username) {
        for (User user : users.values()) if (user.username().equals(username)) return user;
        return null;
    }

    static String pair(String first, String second) {
        return first.compareTo(second) < 0 ? first + "|" + second : second + "|" + first;
    }

    /** Messages and files pass only between accepted contacts. */
    void requireAccepted(User me, String peer) throws Exception {
        JSONObject contact = contacts.get(pair(me.id(), peer));
        if (contact == null || !contact.getString("status").equals("accepted"))
            throw new Failure(403, "Mesajlaşmak için karşılıklı onay gerekir.");
    }

    JSONArray contacts(User me) throws Exception {
        JSONArray result = new JSONArray();
        for (Map.Entry<String, JSONObject> entry : contacts.entrySet()) {
            String[] ids = entry.getKey().split("\\|");
            if (!ids[0].equals(me.id()) && !ids[1].equals(me.id())) continue;
            User other = users.get(ids[0].equals(me.id()) ? ids[1] : ids[0]);
            int unread = 0;
            for (JSONObject message : messages)
                if (message.getString("fromId").equals(other.id()) && message.getString("toId").equals(me.id())
                        && message.isNull("read")) unread++;
            result.put(other.json().put("status", entry.getValue().getString("status"))
                    .put("requestedBy", entry.getValue().getString("requestedBy")).put("unread", unread));
        }
        return result;
    }

    JSONObject request(User me, String username) throws Exception {
        User other = find(username);
        if (other == null) throw new Failure(404, "Bu kullanıcı adı bulunamadı.");
        if (other == me) throw new Failure(400, "Kendine istek gönderemezsin.");
        if (contacts.containsKey(pair(me.id(), other.id()))) throw new Failure(409, "Bu kişiyle zaten bir istek var.");
        JSONObject contact = new JSONObject().put("status", "pending").put("requestedBy", me.id());
        contacts.put(pair(me.id(), other.id()), contact);
        return contact;
    }

    /** Only the one who received a pending request answers it; a refusal removes it. */
    JSONObject respond(User me, String requester, boolean accept) throws Exception {
        JSONObject contact = contacts.get(pair(me.id(), requester));
        if (contact == null || !contact.getString("status").equals("pending") || !contact.getString("requestedBy").equals(requester))
            throw new Failure(404, "İstek bulunamadı.");
        if (accept) contact.put("status", "accepted");
        else contacts.remove(pair(me.id(), requester));
        return new JSONObject().put("status", accept ? "accepted" : "rejected");
    }

    JSONObject post(User me, JSONObject request) throws Exception {
        String to = request.getString("toId"), clientId = request.optString("clientId");
        requireAccepted(me, to);
        JSONObject earlier = byClientId.get(me.id() + "|" + clientId);
        if (earlier != null) return earlier;
        String text = request.optString("text"), fileId = request.isNull("fileId") ? null : request.getString("fileId");
        if (text.length() > 10000) throw new Failure(400, "Mesaj en fazla 10.000 karakter olabilir.");
        StoredFile file = fileId == null ? null : files.get(fileId);
        if (fileId != null && (file == null || !file.owner().equals(me.id()) || !file.peer().equals(to)))
            throw new Failure(404, "Dosya bulunamadı.");
        if (text.isEmpty() && file == null) throw new Failure(400, "Boş mesaj gönderilemez.");
        JSONObject message = new JSONObject().put("id", messages.size() + 1).put("fromId", me.id()).put("toId", to)
                .put("text", text).put("fileId", fileId == null ? JSONObject.NULL : fileId)
                .put("fileName", file == null ? JSONObject.NULL : file.name())
                .put("fileMime", file == null ? JSONObject.NULL : file.mime())
                .put("fileSize", file == null ? JSONObject.NULL : file.bytes().length)
                .put("created", Instant.now().toString()).put("delivered", JSONObject.NULL).put("read", JSONObject.NULL);
        messages.add(message);
        if (!clientId.isEmpty()) byClientId.put(me.id() + "|" + clientId, message);
        return message;
    }

    JSONArray conversation(User me, String peer) throws Exception {
        requireAccepted(me, peer);
        JSONArray result = new JSONArray();
        for (JSONObject message : messages)
            if (pair(message.getString("fromId"), message.getString("toId")).equals(pair(me.id(), peer))) result.put(message);
        return result;
    }

    JSONArray inbox(User me) throws Exception {
        JSONArray result = new JSONArray();
        for (JSONObject message : messages)
            if (result.length() < 100 && message.getString("toId").equals(me.id()) && message.isNull("delivered"))
                result.put(message);
        return result;
    }

    /** Marks the caller's received messages delivered, and read too when read is true. */
    JSONObject receipts(User me, JSONObject request) throws Exception {
        JSONArray ids = request.getJSONArray("ids");
        boolean read = request.optBoolean("read");
        String now = Instant.now().toString();
        int updated = 0;
        for (int index = 0; index < ids.length(); index++) {
            long id = ids.getLong(index);
            if (id < 1 || id > messages.size()) continue;
            JSONObject message = messages.get((int) id - 1);
            if (!message.getString("toId").equals(me.id())) continue;
            if (message.isNull("delivered")) message.put("delivered", now);
            if (read && message.isNull("read")) message.put("read", now);
            updated++;
        }
        return new JSONObject().put("updated", updated);
    }

    JSONObject upload(User me, String peer, HttpExchange exchange) throws Exception {
        requireAccepted(me, peer);
        String length = exchange.getRequestHeaders().getFirst("Content-Length");
        if (length != null && Long.parseLong(length) > FILE_LIMIT) throw new Failure(413, "Dosya 100 MB sınırını aşıyor.");
        byte[] bytes;
        try (InputStream input = exchange.getRequestBody()) { bytes = input.readAllBytes(); }
        if (bytes.length == 0) throw new Failure(400, "Boş dosya gönderilemez.");
        String name = exchange.getRequestHeaders().getFirst("X-File-Name"),
                mime = exchange.getRequestHeaders().getFirst("Content-Type");
        name = name == null || name.isBlank() ? "dosya" : URLDecoder.decode(name, StandardCharsets.UTF_8);
        String id = UUID.randomUUID().toString();
        files.put(id, new StoredFile(me.id(), peer, name, mime == null ? "application/octet-stream" : mime, bytes));
        return new JSONObject().put("id", id);
    }

    StoredFile download(User me, String id) throws Exception {
        StoredFile file = files.get(id);
        if (file == null || !(file.owner().equals(me.id()) || file.peer().equals(me.id())))
            throw new Failure(404, "Dosya bulunamadı.");
        return file;
    }
}
