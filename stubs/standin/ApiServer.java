// Stand-in for the mod's API server: a small working replacement written from NetworkManager's calls.
// It listens on 127.0.0.1 at the port of its command line and keeps its packs in memory.
package standin;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;

public final class ApiServer {
    static final int MAX_WRONG_PASSWORDS = 5;
    static final int MAX_DOWNLOADS = 100;
    static final Duration EXTEND_BY = Duration.ofHours(5);
    /** A queue ticket that is neither polled nor presented for this long expires. */
    static final Duration TICKET_TTL = Duration.ofSeconds(30);
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";
    private static final Gson GSON = new Gson();

    private static final class Pack {
        String code, owner, name, password, modsInfo, minecraftVersion;
        byte[] zip;
        Instant expires;
        int downloads;
        boolean extended;
    }

    private record Reply(int status, byte[] body, String contentType) {}

    private static final class ApiError extends Exception {
        final int status;

        ApiError(int status, String detail) {
            super(detail);
            this.status = status;
        }
    }

    private final HttpServer http;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Pack> packs = new LinkedHashMap<>();
    private final Map<String, Integer> wrongPasswords = new HashMap<>();
    private final Map<String, List<String>> queues = new HashMap<>();
    private final Map<String, Instant> ticketSeen = new HashMap<>();

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(Executors.newCachedThreadPool());
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public static void main(String[] args) throws IOException {
        ApiServer server = new ApiServer(args.length > 0 ? Integer.parseInt(args[0]) : 24738);
        System.out.println("API server stand-in listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            byte[] body = ex.getRequestBody().readAllBytes();
            reply = route(ex.getRequestMethod(), ex.getRequestURI().getPath(), body, ex.getRequestHeaders().getFirst("Content-Type"));
        } catch (ApiError e) {
            String message = e.getMessage().charAt(0) + e.getMessage().substring(1).toLowerCase().replace('_', ' ');
            reply = json(e.status, Map.of("detail", e.getMessage(), "success", false, "message", message));
        } catch (Exception e) {
            reply = json(500, Map.of("detail", "SERVER_ERROR"));
        }
        ex.getResponseHeaders().set("Content-Type", reply.contentType());
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(reply.body().length));
            ex.sendResponseHeaders(reply.status(), -1);
        } else {
            ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
            ex.getResponseBody().write(reply.body());
        }
        ex.close();
    }

    private synchronized Reply route(String method, String path, byte[] body, String contentType) throws ApiError {
        String[] p = path.replaceAll("^/+|/+$", "").split("/");
        String op = p.length > 1 ? p[1] : "";
        if (p[0].equals("files") && p.length == 2 && (method.equals("GET") || method.equals("HEAD"))) {
            Pack pack = find(p[1].replace(".zip", ""));
            return new Reply(200, pack.zip, "application/zip");
        }
        if (!p[0].equals("api")) throw new ApiError(404, "NOT_FOUND");
        if (op.equals("queue")) return queue(method, p);
        if (op.equals("library") && p.length == 3 && method.equals("GET")) return library(p[2]);
        if (!method.equals("POST")) throw new ApiError(405, "METHOD_NOT_ALLOWED");
        Map<String, Object> f = contentType != null && contentType.startsWith("multipart/")
            ? multipart(body, contentType.substring(contentType.indexOf("boundary=") + 9)) : form(body);
        String hwid = required(f, "hwid");
        String code = p.length > 2 ? p[2].toUpperCase() : "";
        switch (op) {
            case "auth" -> {
                long count = packs.values().stream().filter(x -> x.owner.equals(hwid) && !expired(x)).count();
                return json(200, Map.of("status", "ok", "role", "USER", "is_banned", false, "modpacks_count", count));
            }
            case "upload" -> {
                String ticket = present("upload", required(f, "queue_ticket"));
                try {
                    Pack pack = new Pack();
                    pack.code = newCode();
                    pack.owner = hwid;
                    pack.name = required(f, "name");
                    pack.password = (String) f.get("password");
                    pack.modsInfo = (String) f.get("mods_info");
                    pack.minecraftVersion = (String) f.get("minecraft_version");
                    pack.zip = requiredFile(f);
                    pack.expires = Instant.now().plus(Duration.ofHours(Integer.parseInt(required(f, "hours"))));
                    packs.put(pack.code, pack);
                    return json(200, Map.of("code", pack.code, "mega_link", link(pack)));
                } finally {
                    leave("upload", ticket);
                }
            }
            case "download" -> {
                Pack pack = find(code);
                String password = (String) f.get("password");
                if (p.length > 3 && p[3].equals("check")) {
                    if (pack.password != null && password == null) return json(200, Map.of("requires_password", true));
                    checkPassword(pack, hwid, password);
                    Map<String, Object> r = new HashMap<>();
                    r.put("requires_password", false);
                    r.put("mods_info", pack.modsInfo);
                    r.put("name", pack.name);
                    r.put("minecraft_version", pack.minecraftVersion);
                    return json(200, r);
                }
                String ticket = present("download", required(f, "queue_ticket"));
                try {
                    checkPassword(pack, hwid, password);
                    pack.downloads++;
                    Map<String, Object> r = new HashMap<>();
                    r.put("mega_link", link(pack));
                    r.put("name", pack.name);
                    r.put("needs_password", pack.password != null);
                    r.put("current_downloads", pack.downloads);
                    r.put("max_downloads", MAX_DOWNLOADS);
                    r.put("mods_info", pack.modsInfo);
                    r.put("minecraft_version", pack.minecraftVersion);
                    return json(200, r);
                } finally {
                    leave("download", ticket);
                }
            }
            case "edit" -> {
                String ticket = present("upload", required(f, "queue_ticket"));
                try {
                    Pack pack = owned(code, hwid);
                    pack.zip = requiredFile(f);
                    pack.modsInfo = (String) f.get("mods_info");
                    return json(200, Map.of("success", true, "message", "Modpack updated", "mega_link", link(pack)));
                } finally {
                    leave("upload", ticket);
                }
            }
            case "extend" -> {
                Pack pack = owned(code, hwid);
                pack.expires = pack.expires.plus(EXTEND_BY);
                pack.extended = true;
                return json(200, Map.of("success", true, "message", "Extended by 5 hours",
                    "new_expiration_time", iso(pack.expires), "remaining_seconds", remaining(pack)));
            }
            case "reset_downloads" -> {
                Pack pack = owned(code, hwid);
                pack.downloads = 0;
                return json(200, Map.of("success", true, "message", "Downloads reset", "remaining_seconds", remaining(pack)));
            }
            case "delete" -> {
                packs.remove(owned(code, hwid).code);
                return json(200, Map.of("success", true, "message", "Deleted"));
            }
            case "change_password" -> {
                String newPassword = (String) f.get("new_password");
                owned(code, hwid).password = newPassword == null || newPassword.isBlank() ? null : newPassword;
                return json(200, Map.of("success", true, "message", "Password changed"));
            }
            default -> throw new ApiError(404, "NOT_FOUND");
        }
    }

    // ── Queues ────────────────────────────────────────────────────────────────

    private Reply queue(String method, String[] p) throws ApiError {
        if (p.length < 3) throw new ApiError(404, "NOT_FOUND");
        List<String> q = queues.computeIfAbsent(p[2], k -> new ArrayList<>());
        q.removeIf(t -> ticketSeen.get(t).isBefore(Instant.now().minus(TICKET_TTL)) && ticketSeen.remove(t) != null);
        if (method.equals("POST") && p.length == 3) {
            String ticket = UUID.randomUUID().toString().replace("-", "");
            q.add(ticket);
            ticketSeen.put(ticket, Instant.now());
            return json(200, Map.of("ticket", ticket, "ahead", q.size() - 1, "ready", q.size() == 1));
        }
        if (p.length != 4 || !q.contains(p[3])) throw new ApiError(404, "QUEUE_TICKET_NOT_FOUND");
        if (method.equals("DELETE")) {
            leave(p[2], p[3]);
            return json(200, Map.of());
        }
        ticketSeen.put(p[3], Instant.now());
        int ahead = q.indexOf(p[3]);
        return json(200, Map.of("ticket", p[3], "ahead", ahead, "ready", ahead == 0, "active", false));
    }

    /** A ticket may be presented when it heads its queue; it leaves when the request ends. */
    private String present(String queue, String ticket) throws ApiError {
        List<String> q = queues.getOrDefault(queue, List.of());
        if (!q.contains(ticket)) throw new ApiError(404, "QUEUE_TICKET_NOT_FOUND");
        if (q.indexOf(ticket) != 0) throw new ApiError(409, "QUEUE_NOT_READY");
        return ticket;
    }

    private void leave(String queue, String ticket) {
        queues.getOrDefault(queue, new ArrayList<>()).remove(ticket);
        ticketSeen.remove(ticket);
    }

    // ── Packs ─────────────────────────────────────────────────────────────────

    private Pack find(String code) throws ApiError {
        Pack pack = packs.get(code.toUpperCase());
        if (pack == null || expired(pack)) throw new ApiError(404, "NOT_FOUND");
        return pack;
    }

    private Pack owned(String code, String hwid) throws ApiError {
        Pack pack = find(code);
        if (!pack.owner.equals(hwid)) throw new ApiError(404, "NOT_FOUND");
        return pack;
    }

    private void checkPassword(Pack pack, String hwid, String password) throws ApiError {
        if (pack.password == null) return;
        String key = pack.code + "|" + hwid;
        if (wrongPasswords.getOrDefault(key, 0) >= MAX_WRONG_PASSWORDS) throw new ApiError(403, "BLOCKED");
        if (!pack.password.equals(password)) {
            wrongPasswords.merge(key, 1, Integer::sum);
            throw new ApiError(401, "WRONG_PASSWORD");
        }
    }

    private Reply library(String hwid) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Pack pack : packs.values()) {
            if (!pack.owner.equals(hwid) || expired(pack)) continue;
            Map<String, Object> e = new HashMap<>();
            e.put("code", pack.code);
            e.put("name", pack.name);
            e.put("current_downloads", pack.downloads);
            e.put("max_downloads", MAX_DOWNLOADS);
            e.put("expiration_time", iso(pack.expires));
            e.put("is_extended", pack.extended);
            e.put("mega_link", link(pack));
            e.put("mods_info", pack.modsInfo);
            e.put("has_password", pack.password != null);
            list.add(e);
        }
        return json(200, list);
    }

    private String newCode() {
        String code;
        do {
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            code = sb.toString();
        } while (packs.containsKey(code));
        return code;
    }

    private boolean expired(Pack pack) { return pack.expires.isBefore(Instant.now()); }
    private long remaining(Pack pack) { return Duration.between(Instant.now(), pack.expires).toSeconds(); }
    private String link(Pack pack) { return "http://127.0.0.1:" + port() + "/files/" + pack.code + ".zip"; }

    private static String iso(Instant t) {
        return LocalDateTime.ofInstant(t.truncatedTo(ChronoUnit.SECONDS), ZoneOffset.UTC).toString();
    }

    // ── Bodies ────────────────────────────────────────────────────────────────

    private static Reply json(int status, Object value) {
        return new Reply(status, GSON.toJson(value).getBytes(StandardCharsets.UTF_8), "application/json");
    }

    private static String required(Map<String, Object> f, String name) throws ApiError {
        if (!(f.get(name) instanceof String s) || s.isBlank()) throw new ApiError(422, "MISSING_" + name.toUpperCase());
        return s;
    }

    private static byte[] requiredFile(Map<String, Object> f) throws ApiError {
        if (!(f.get("file") instanceof byte[] zip) || zip.length == 0) throw new ApiError(422, "MISSING_FILE");
        return zip;
    }

    private static Map<String, Object> form(byte[] body) {
        Map<String, Object> f = new HashMap<>();
        for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) f.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return f;
    }

    /** Text parts become strings and the part named "file" stays bytes. Lines end in CRLF, as multipart asks. */
    private static Map<String, Object> multipart(byte[] body, String boundary) {
        Map<String, Object> f = new HashMap<>();
        // The CRLF before each later delimiter belongs to it; the first one opens the body without one
        byte[] first = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(body, first, 0);
        while (at >= 0) {
            int start = at + first.length;
            if (start + 1 >= body.length || body[start] != '\r' || body[start + 1] != '\n') break;
            int next = indexOf(body, delimiter, start);
            int headersEnd = indexOf(body, blankLine, start);
            if (next < 0 || headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, start + 2, headersEnd - start - 2, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            byte[] content = java.util.Arrays.copyOfRange(body, headersEnd + blankLine.length, next);
            f.put(name, name.equals("file") ? content : new String(content, StandardCharsets.UTF_8));
            at = next + 2;
        }
        return f;
    }

    private static int indexOf(byte[] b, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= b.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) if (b[i + j] != pattern[j]) continue outer;
            return i;
        }
        return -1;
    }
}
