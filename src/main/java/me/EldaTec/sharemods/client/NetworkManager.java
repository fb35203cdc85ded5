/*
 * Connects the mod to the sharemods HTTP server through one shared HttpClient and Gson, and turns
 * form, multipart, GET and DELETE calls into result records. Upload, edit and download first take
 * a ticket from a server-side queue through awaitQueue, which polls until the server reports it
 * ready or active, and then send that ticket with the real request. A cancel at any checkpoint
 * deletes the ticket and throws "CANCELLED". Simple calls go through formPostRequest or
 * sendFormPost and turn failures into null or false. Queued calls throw exceptions whose messages
 * come from parseErrorDetail and then translateError.
 */
package me.EldaTec.sharemods.client;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Клиент для связи с API Sharemods.
 * Использует минимальный набор зависимостей: Java HttpClient и Gson.
 * Поддержка progress callback для показа процентов загрузки/выгрузки.
 */
public class NetworkManager {

    /**
     * The JVM system property sharemods.server overrides the base address. Every request URI is
     * this value plus a path that starts with a slash, so a trailing slash here would double it.
     */
    public static final String SERVER_URL = System.getProperty("sharemods.server", "http://203.0.113.10:24738");
    public static final String DISCORD_CONTACT = "@example_contact";

    /**
     * Components keep the server's snake_case JSON keys because this Gson has no naming policy and
     * matches fields by name. A renamed component would be left at its default value.
     */
    public record AuthResult(String status, String role, boolean is_banned, String banned_until, String warning, int modpacks_count) {}
    public record UploadResult(String code, String mega_link) {}
    public record CheckDownloadResult(boolean requires_password, String mods_info, String name, String minecraft_version) {}
    public record DownloadResult(String mega_link, String name, String detail, boolean needs_password, int current_downloads, int max_downloads, String mods_info, String minecraft_version) {}
    public record ExtendResult(boolean success, String message, String new_expiration_time, int remaining_seconds) {}
    public record EditResult(boolean success, String message, String mega_link) {}
    public record ResetResult(boolean success, String message, int remaining_seconds) {}
    public record ModpackEntry(String code, String name, int current_downloads, int max_downloads, String expiration_time, boolean is_extended, String mega_link, String mods_info, boolean has_password) {}
    public record QueueTicket(String ticket, int ahead, boolean ready) {}
    public record QueueStatus(String ticket, int ahead, boolean ready, boolean active) {}

    /**
     * ahead is the number of entries the server reports before this one. active is always false on
     * the first call, because the enqueue reply has no such field.
     */
    public interface QueueStatusCallback {
        void onUpdate(int ahead, boolean ready, boolean active);
    }

    /**
     * This is polled between steps and interrupts nothing, so a cancel takes effect only at the
     * next checkpoint in awaitQueue, upload or editModpack.
     */
    public interface CancellationToken {
        boolean isCancelled();
    }

    /**
     * The percentages are fixed steps, not byte counts: upload reports 10, 50 and 90, and
     * editModpack reports 20, 45 and 95.
     */
    public interface ProgressCallback {
        void onProgress(int percent);
    }

    private static final Gson GSON = new Gson();
    /**
     * TIMEOUT is both the shared client's connect timeout and the per-request timeout for short
     * calls. The longer durations below apply only to their own requests.
     */
    private static final Duration TIMEOUT = Duration.ofSeconds(15);
    private static final Duration UPLOAD_TIMEOUT = Duration.ofMinutes(5);
    private static final Duration EDIT_TIMEOUT = Duration.ofMinutes(5);
    /**
     * This bounds awaitQueue's wait. At one poll per 500 ms, 15 minutes allows about 1800 status
     * requests before the ticket is cancelled.
     */
    private static final Duration QUEUE_TIMEOUT = Duration.ofMinutes(15);
    private static final Duration QUEUE_POLL_INTERVAL = Duration.ofMillis(500);

    /**
     * Redirect.NORMAL follows redirects, except from https to http.
     */
    private final HttpClient client = HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(TIMEOUT)
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();

    /** Авторизация HWID (синхронно) */
    public AuthResult auth(String hwid, String uuid, String nickname) {
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        data.put("uuid", uuid);
        data.put("nickname", nickname);
        String response = sendFormPost("/api/auth", data);
        // sendFormPost also returns the bodies of 4xx replies, so a refusal is parsed into an
        // AuthResult built from the error JSON. Only a 5xx or an exception gives null.
        return response != null ? GSON.fromJson(response, AuthResult.class) : null;
    }

    /** Загрузка модпака (синхронно, с progress callback 0-100) */
    public UploadResult upload(
            String hwid,
            String name,
            int hours,
            String password,
            String modsInfo,
            String minecraftVersion,
            Path zipFile,
            QueueStatusCallback queueStatusCallback,
            CancellationToken cancellationToken,
            ProgressCallback progressCallback
    ) throws Exception {
        if (progressCallback != null) progressCallback.onProgress(10);
        // This blocks until the server's "upload" queue lets the call through. The returned ticket
        // goes into the form so the server can tie the upload to its queue slot.
        String queueTicket = awaitQueue("upload", queueStatusCallback, cancellationToken);
        // A UUID without dashes gives a random 32-hex-character boundary, which is unlikely to
        // appear inside the field values or the zip bytes.
        String boundary = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> fields = new HashMap<>();
        fields.put("hwid", hwid);
        fields.put("name", name);
        fields.put("hours", String.valueOf(hours));
        fields.put("queue_ticket", queueTicket);
        // Blank optional fields are left out entirely rather than sent empty.
        if (password != null && !password.isBlank()) fields.put("password", password);
        if (modsInfo != null && !modsInfo.isBlank()) fields.put("mods_info", modsInfo);
        if (minecraftVersion != null && !minecraftVersion.isBlank()) fields.put("minecraft_version", minecraftVersion);

        // The whole zip is read into memory, so the body is about the file size plus the part
        // headers.
        byte[] body = buildMultipartBody(boundary, fields, zipFile);
        // A cancel that arrives after the queue wait still deletes the ticket before failing, so
        // the server slot is not held.
        if (isCancelled(cancellationToken)) {
            cancelQueueTicket("upload", queueTicket);
            throw new Exception("CANCELLED");
        }
        if (progressCallback != null) progressCallback.onProgress(50);

        HttpResponse<String> resp = client.send(HttpRequest.newBuilder()
                .uri(URI.create(SERVER_URL + "/api/upload"))
                .timeout(UPLOAD_TIMEOUT)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build(), HttpResponse.BodyHandlers.ofString());

        if (progressCallback != null) progressCallback.onProgress(90);

        if (resp.statusCode() == 200) {
            return GSON.fromJson(resp.body(), UploadResult.class);
        }
        // A non-200 reply becomes an exception whose message is already readable text. For
        // example, the body {"detail":"NOT_FOUND"} yields the sharemods.download.not_found
        // translation.
        throw new Exception(translateError(parseErrorDetail(resp)));
    }

    /** Редактирование модпака (синхронно) */
    public EditResult editModpack(
            String code,
            String hwid,
            String modsInfo,
            Path zipFile,
            QueueStatusCallback queueStatusCallback,
            CancellationToken cancellationToken,
            ProgressCallback progressCallback
    ) throws Exception {
        if (progressCallback != null) progressCallback.onProgress(20);
        // Edits use the same "upload" queue as new uploads, so the two kinds wait behind each
        // other.
        String queueTicket = awaitQueue("upload", queueStatusCallback, cancellationToken);
        String boundary = UUID.randomUUID().toString().replace("-", "");
        Map<String, String> fields = new HashMap<>();
        fields.put("hwid", hwid);
        fields.put("queue_ticket", queueTicket);
        if (modsInfo != null && !modsInfo.isBlank()) fields.put("mods_info", modsInfo);

        byte[] body = buildMultipartBody(boundary, fields, zipFile);
        if (isCancelled(cancellationToken)) {
            cancelQueueTicket("upload", queueTicket);
            throw new Exception("CANCELLED");
        }
        if (progressCallback != null) progressCallback.onProgress(45);

        // Codes are upper-cased with Locale.ROOT, so a lower-case code typed by the user still
        // matches. The result also does not vary with the default locale, for example Turkish
        // dotted and dotless i.
        HttpResponse<String> resp = client.send(HttpRequest.newBuilder()
                .uri(URI.create(SERVER_URL + "/api/edit/" + code.toUpperCase(Locale.ROOT)))
                .timeout(EDIT_TIMEOUT)
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofByteArray(body))
                .build(), HttpResponse.BodyHandlers.ofString());

        if (resp.statusCode() == 200) {
            // Unlike upload, the last progress step is reported only when the edit succeeds.
            if (progressCallback != null) progressCallback.onProgress(95);
            return GSON.fromJson(resp.body(), EditResult.class);
        }
        throw new Exception(translateError(parseErrorDetail(resp)));
    }

    /** Предпроверка скачивания (синхронно) */
    public Object checkDownload(String code, String hwid, String password) {
        // The result is either a CheckDownloadResult on 200 or one of the strings
        // "INVALID_PASSWORD", "BLOCKED" or "ERROR", so callers must test its type.
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        // Only a null password is left out. An empty one is still sent, unlike upload, which drops
        // blank passwords.
        if (password != null) data.put("password", password);
        try {
            HttpRequest request = formPostRequest("/api/download/" + code.toUpperCase(Locale.ROOT) + "/check", data);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            if (response.statusCode() == 200) return GSON.fromJson(response.body(), CheckDownloadResult.class);
            if (response.statusCode() == 401) return "INVALID_PASSWORD";
            if (response.statusCode() == 403) return "BLOCKED";
            return "ERROR";
        } catch (Exception e) {
            return "ERROR";
        }
    }

    /** Скачивание модпака (синхронно) */
    public DownloadResult download(String code, String hwid, String password, QueueStatusCallback queueStatusCallback, CancellationToken cancellationToken) throws Exception {
        // The "download" queue is separate from "upload", so downloads never wait behind uploads.
        String queueTicket = awaitQueue("download", queueStatusCallback, cancellationToken);
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        data.put("queue_ticket", queueTicket);
        if (password != null) data.put("password", password);
        HttpRequest request = formPostRequest("/api/download/" + code.toUpperCase(Locale.ROOT), data);

        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            return GSON.fromJson(response.body(), DownloadResult.class);
        }
        throw new Exception(translateError(parseErrorDetail(response)));
    }

    /** Продление модпака (синхронно) */
    public ExtendResult extend(String code, String hwid) {
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        // As in auth, a 4xx error body is parsed into the record, and only a 5xx or an exception
        // gives null.
        String response = sendFormPost("/api/extend/" + code.toUpperCase(Locale.ROOT), data);
        return response != null ? GSON.fromJson(response, ExtendResult.class) : null;
    }

    /**
     * A refusal also comes back as a ResetResult built from the error JSON. Fields missing from
     * that JSON are left at false, 0 or null.
     */
    public ResetResult resetDownloads(String code, String hwid) {
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        String response = sendFormPost("/api/reset_downloads/" + code.toUpperCase(Locale.ROOT), data);
        return response != null ? GSON.fromJson(response, ResetResult.class) : null;
    }

    /**
     * The reply and any failure are discarded, so the caller gets no sign of whether the delete
     * happened.
     */
    public void delete(String code, String hwid) {
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        sendFormPost("/api/delete/" + code.toUpperCase(Locale.ROOT), data);
    }

    public boolean changePassword(String code, String hwid, String newPassword) {
        Map<String, String> data = new HashMap<>();
        data.put("hwid", hwid);
        // When the new password is blank, the request carries only hwid.
        if (newPassword != null && !newPassword.isBlank()) {
            data.put("new_password", newPassword);
        }
        try {
            HttpResponse<String> response = client.send(formPostRequest("/api/change_password/" + code.toUpperCase(Locale.ROOT), data),
                    HttpResponse.BodyHandlers.ofString());
            // A refusal (4xx) has a body too, so only the status tells success
            return response.statusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    /** Получение библиотеки модпаков (синхронно) */
    public ModpackEntry[] getLibrary(String hwid) {
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(SERVER_URL + "/api/library/" + hwid))
                    .timeout(TIMEOUT)
                    .GET()
                    .build();
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            // Null stands for any failure: a non-200 status, a timeout or bad JSON. An empty
            // library comes back as an empty array instead.
            return response.statusCode() == 200 ? GSON.fromJson(response.body(), ModpackEntry[].class) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replies are split at status 500: bodies of 2xx to 4xx replies are returned for the caller to
     * parse, while a 5xx or any exception, including a timeout, gives null.
     */
    private String sendFormPost(String path, Map<String, String> data) {
        try {
            HttpRequest request = formPostRequest(path, data);
            HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
            return response.statusCode() < 500 ? response.body() : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** A form-encoded POST to the server, with the standard timeout */
    private HttpRequest formPostRequest(String path, Map<String, String> data) {
        return HttpRequest.newBuilder()
                .uri(URI.create(SERVER_URL + path))
                .timeout(TIMEOUT)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(buildFormData(data)))
                .build();
    }

    /**
     * This sends an empty POST. The reply gives the ticket id, how many entries are ahead and
     * whether it may run at once.
     */
    private QueueTicket enqueueOperation(String queueName) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(SERVER_URL + "/api/queue/" + queueName))
                .timeout(TIMEOUT)
                .POST(HttpRequest.BodyPublishers.noBody())
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            return GSON.fromJson(response.body(), QueueTicket.class);
        }
        throw new Exception(translateError(parseErrorDetail(response)));
    }

    private QueueStatus getQueueStatus(String queueName, String ticket) throws Exception {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(SERVER_URL + "/api/queue/" + queueName + "/" + ticket))
                .timeout(TIMEOUT)
                .GET()
                .build();
        HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
        if (response.statusCode() == 200) {
            return GSON.fromJson(response.body(), QueueStatus.class);
        }
        throw new Exception(translateError(parseErrorDetail(response)));
    }

    /**
     * Cancellation is best effort: a blank ticket is skipped, the reply is discarded and errors
     * are swallowed. It never throws, so cleanup paths can call it freely.
     */
    public void cancelQueueTicket(String queueName, String ticket) {
        if (ticket == null || ticket.isBlank()) return;
        try {
            HttpRequest request = HttpRequest.newBuilder()
                    .uri(URI.create(SERVER_URL + "/api/queue/" + queueName + "/" + ticket))
                    .timeout(TIMEOUT)
                    .DELETE()
                    .build();
            client.send(request, HttpResponse.BodyHandlers.discarding());
        } catch (Exception ignored) {
        }
    }

    /**
     * Each pass checks for a cancel before sleeping and again after the poll, so a cancel that
     * arrives during a status request still deletes the ticket. An error thrown by getQueueStatus,
     * such as an expired ticket, propagates without deleting the ticket.
     */
    private String awaitQueue(String queueName, QueueStatusCallback callback, CancellationToken cancellationToken) throws Exception {
        QueueTicket ticket = enqueueOperation(queueName);
        if (callback != null) callback.onUpdate(ticket.ahead(), ticket.ready(), false);
        if (isCancelled(cancellationToken)) {
            cancelQueueTicket(queueName, ticket.ticket());
            throw new Exception("CANCELLED");
        }
        if (ticket.ready()) {
            return ticket.ticket();
        }

        // System.nanoTime is monotonic, so changes to the wall clock cannot shorten or stretch the
        // deadline.
        long deadline = System.nanoTime() + QUEUE_TIMEOUT.toNanos();
        while (System.nanoTime() < deadline) {
            if (isCancelled(cancellationToken)) {
                cancelQueueTicket(queueName, ticket.ticket());
                throw new Exception("CANCELLED");
            }
            sleepQuietly(QUEUE_POLL_INTERVAL.toMillis());
            QueueStatus status = getQueueStatus(queueName, ticket.ticket());
            if (callback != null) callback.onUpdate(status.ahead(), status.ready(), status.active());
            if (isCancelled(cancellationToken)) {
                cancelQueueTicket(queueName, ticket.ticket());
                throw new Exception("CANCELLED");
            }
            // Either flag ends the wait, and the ticket returned is the one in the status reply.
            if (status.ready() || status.active()) {
                return status.ticket();
            }
        }
        // On timeout the ticket is deleted first, so the server does not keep the slot.
        cancelQueueTicket(queueName, ticket.ticket());
        throw new Exception(translateError("QUEUE_TIMEOUT"));
    }

    /**
     * Keys and values are percent-encoded as UTF-8, with spaces written as '+'. For example, the
     * value "a b&c" becomes "a+b%26c". A null value makes URLEncoder throw.
     */
    private String buildFormData(Map<String, String> data) {
        return data.entrySet().stream()
                .map(e -> URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8) + "=" +
                          URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
    }

    /** Строит multipart/form-data тело с данными поля и .zip файлом */
    private byte[] buildMultipartBody(String boundary, Map<String, String> fields, Path zipFile) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The PrintStream only encodes the text parts. The zip bytes are copied straight into
        // baos.
        try (PrintStream out = new PrintStream(baos, true, "UTF-8")) {
            for (var field : fields.entrySet()) {
                writeField(out, boundary, field.getKey(), field.getValue());
            }
            // Multipart lines end in CRLF on every platform, not in the platform's line separator
            out.print("--" + boundary + "\r\n");
            out.print("Content-Disposition: form-data; name=\"file\"; filename=\"modpack.zip\"\r\n");
            out.print("Content-Type: application/zip\r\n");
            out.print("\r\n");
            // The PrintStream may still be holding text, so it is flushed before Files.copy writes
            // to baos directly. Otherwise the part headers could land after the zip bytes.
            out.flush();
            Files.copy(zipFile, baos);
            out.print("\r\n");
            // The closing delimiter is the boundary with a trailing "--", which marks the last
            // part.
            out.print("--" + boundary + "--\r\n");
        }
        return baos.toByteArray();
    }

    /**
     * Each part has a form-data disposition, a blank line and then the value, and carries no
     * content type of its own.
     */
    private void writeField(PrintStream out, String boundary, String name, String value) {
        out.print("--" + boundary + "\r\n");
        out.print("Content-Disposition: form-data; name=\"" + name + "\"\r\n");
        out.print("\r\n");
        out.print(value + "\r\n");
    }

    /**
     * The raw body is the fallback when it is not JSON or has no non-null "detail". For example,
     * the text "Bad Gateway" is kept as is, and translateError then returns it unchanged.
     */
    private String parseErrorDetail(HttpResponse<String> response) {
        String detail = response.body();
        try {
            JsonObject obj = GSON.fromJson(response.body(), JsonObject.class);
            if (obj != null && obj.has("detail") && !obj.get("detail").isJsonNull()) {
                detail = obj.get("detail").getAsString();
            }
        } catch (Exception ignored) {
        }
        return detail;
    }

    /**
     * The interrupt flag is restored and the interrupt is reported as "CANCELLED", so interrupting
     * the thread acts like a user cancel.
     */
    private void sleepQuietly(long millis) throws Exception {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new Exception("CANCELLED");
        }
    }

    private boolean isCancelled(CancellationToken cancellationToken) {
        return cancellationToken != null && cancellationToken.isCancelled();
    }

    /** Переводит ключ ошибки с сервера в читаемый текст. */
    public static String translateError(String detail) {
        // With a null detail, the generic error text and the contact are returned.
        if (detail == null) return I18n.t("sharemods.error") + ". Discord: " + DISCORD_CONTACT;
        // Parts are split on '|'. For example, "BANNED|spam" gives the banned text plus the reason
        // "spam", and a third part is added as the end time followed by " UTC".
        if (detail.startsWith("BANNED")) {
            String[] parts = detail.split("\\|");
            String msg = I18n.t("sharemods.error.banned") + ". Discord: " + DISCORD_CONTACT;
            if (parts.length > 1) msg += ". " + I18n.t("sharemods.error.ban_reason") + ": " + parts[1];
            if (parts.length > 2) msg += ". " + I18n.t("sharemods.error.ban_ends") + ": " + parts[2] + " UTC";
            return msg;
        }
        return switch (detail) {
            case "NOT_FOUND" -> I18n.t("sharemods.download.not_found");
            case "USER_NOT_FOUND" -> I18n.t("sharemods.error.user_not_found");
            case "WRONG_PASSWORD" -> I18n.t("sharemods.download.wrong_password");
            case "BLOCKED" -> I18n.t("sharemods.download.too_many_attempts");
            case "MODPACK_LIMIT" -> I18n.t("sharemods.error.modpack_limit");
            case "SERVER_ERROR" -> I18n.t("sharemods.error.server") + " Discord: " + DISCORD_CONTACT;
            case "DISK_ERROR" -> I18n.t("sharemods.error.disk") + " Discord: " + DISCORD_CONTACT;
            case "DELETE_ERROR" -> I18n.t("sharemods.error.delete") + " Discord: " + DISCORD_CONTACT;
            case "QUEUE_TIMEOUT" -> I18n.t("sharemods.queue.timeout");
            case "QUEUE_TICKET_NOT_FOUND" -> I18n.t("sharemods.queue.expired");
            case "QUEUE_NOT_READY" -> I18n.t("sharemods.queue.not_ready");
            case "FILE_FETCH_ERROR" -> I18n.t("sharemods.download.server_error");
            // Unknown keys and raw fallback bodies are returned verbatim.
            default -> detail;
        };
    }
}
