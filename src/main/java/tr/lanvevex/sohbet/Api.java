/*
 * Wraps HttpURLConnection requests to the chat server. connection builds every request with the
 * stored bearer token and the timeouts; call, upload and download add their own body or stream
 * handling on top of it. call sends optional JSON and parses the reply as a JSON object or array.
 * upload streams a local file with a fixed length, and download saves a file into the cache under
 * its id, renaming a temporary part file only after its size matches. Every status of 400 or above
 * becomes an ApiException that carries the status.
 */
package tr.lanvevex.sohbet;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.json.JSONTokener;

/** Sunucunun REST API'si için küçük istemci. */
public final class Api {
    /**
     * Keeps the HTTP status so callers can tell failures apart: SyncJob stops retrying on 401 and
     * marks an outbox entry failed on 400, 403, 404 or 413.
     */
    public static class ApiException extends IOException {
        public final int status;
        ApiException(int status, String message) { super(message); this.status = status; }
    }

    final Context context;

    /**
     * Holds the application context, so an Api kept by a background task does not keep an activity
     * alive.
     */
    public Api(Context context) { this.context = context.getApplicationContext(); }

    /**
     * Only opens the connection; the request goes out later, when the caller calls getOutputStream
     * or getResponseCode, so callers can still add headers. The token is read and decrypted again
     * for every request.
     */
    HttpURLConnection connection(String path, String method) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(Session.SERVER + path).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(15000);
        connection.setReadTimeout(25000);
        // Redirects are not followed, so a 3xx status comes back to the caller; in call it is
        // below 400 and its body is parsed as a normal result.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("Authorization", "Bearer " + Session.token(context));
        return connection;
    }

    public Object call(String method, String path, JSONObject body) throws Exception {
        HttpURLConnection connection = connection(path, method);
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            // The error stream can be null when a failed reply has no body, which the empty-string
            // fallback covers.
            InputStream stream = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = stream == null ? "" : new String(read(stream), StandardCharsets.UTF_8);
            if (status >= 400) {
                String message = "Sunucu hatası: " + status;
                // A JSON body such as {"error":"x"} with status 403 gives the message x; any other
                // body keeps the "Sunucu hatası: 403" text.
                try { message = new JSONObject(text).optString("error", message); } catch (Exception ignored) {}
                throw new ApiException(status, message);
            }
            // An empty success body gives an empty JSONObject; otherwise nextValue returns a
            // JSONObject or JSONArray by the first token, and callers cast it to the type they
            // expect.
            return text.isEmpty() ? new JSONObject() : new JSONTokener(text).nextValue();
        } finally {
            connection.disconnect();
        }
    }

    public JSONObject upload(String peer, File file, String name, String mime) throws Exception {
        // The limit is checked before connecting, so a file of 100,000,001 bytes fails without
        // sending any request.
        if (file.length() > 100_000_000L) throw new IOException("Dosya 100 MB sınırını aşıyor.");
        HttpURLConnection connection = connection("/api/files/" + peer, "POST");
        try {
            connection.setReadTimeout(120000);
            connection.setDoOutput(true);
            // Fixed-length streaming sends Content-Length from file.length() and streams the body
            // instead of buffering it all in memory.
            connection.setFixedLengthStreamingMode(file.length());
            connection.setRequestProperty("Content-Type", mime);
            // Encodes the name for the header and turns the '+' used for spaces into %20, so "a
            // b.txt" is sent as a%20b.txt.
            connection.setRequestProperty("X-File-Name", URLEncoder.encode(name, "UTF-8").replace("+", "%20"));
            try (InputStream input = new FileInputStream(file); OutputStream output = connection.getOutputStream()) {
                copy(input, output);
            }
            int status = connection.getResponseCode();
            if (status >= 400) {
                InputStream stream = connection.getErrorStream();
                String text = stream == null ? "" : new String(read(stream), StandardCharsets.UTF_8);
                String message = "Dosya gönderilemedi.";
                // The error body is parsed as JSON; a fixed message is used when it has no error
                // field, is empty or is not JSON, such as a proxy's page.
                try { message = new JSONObject(text).optString("error", message); } catch (Exception ignored) {}
                throw new ApiException(status, message);
            }
            return new JSONObject(new String(read(connection.getInputStream()), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** Dosyayı indirir; boyutu tutan dosya zaten varsa yeniden indirmez. */
    public File download(JSONObject file) throws Exception {
        String identifier = file.getString("fileId");
        // Each file id gets its own cache directory, so two files with the same name do not
        // overwrite each other.
        File directory = new File(context.getCacheDir(), "received/" + identifier);
        directory.mkdirs();
        // Backslashes become slashes before getName, so only the last path segment is kept:
        // "a\b/../c.txt" gives c.txt. Blank, "." and ".." fall back to dosya.
        String name = new File(file.getString("fileName").replace('\\', '/')).getName();
        if (name.trim().isEmpty() || name.equals(".") || name.equals("..")) name = "dosya";
        File target = new File(directory, name);
        File part = new File(directory, "download.part");
        // A cached copy counts as complete when only its length matches fileSize.
        if (target.exists() && target.length() == file.getLong("fileSize")) return target;
        HttpURLConnection connection = connection("/api/files/" + identifier, "GET");
        try {
            connection.setReadTimeout(120000);
            // Any status other than 200 fails, redirects included, because they are not followed.
            if (connection.getResponseCode() != 200) throw new IOException("Dosya indirilemedi.");
            try (InputStream input = connection.getInputStream(); FileOutputStream output = new FileOutputStream(part)) {
                byte[] buffer = new byte[65536];
                long total = 0;
                for (int count; (count = input.read(buffer)) != -1; ) {
                    total += count;
                    // Reading stops once more than 100,000,000 bytes have arrived, whatever
                    // fileSize claims.
                    if (total > 100_000_000L) throw new IOException("Dosya boyutu geçersiz.");
                    output.write(buffer, 0, count);
                }
            }
            // part is renamed only when its length equals fileSize, so target never holds a
            // partial download.
            if (part.length() != file.getLong("fileSize")) throw new IOException("İndirme tamamlanamadı.");
            if (!part.renameTo(target)) throw new IOException("Dosya kaydedilemedi.");
            return target;
        } finally {
            connection.disconnect();
            // Removes the part file left by any failure; after a successful rename no file has
            // that name any more.
            part.delete();
        }
    }

    /**
     * Closes the input through try-with-resources, so a connection stream passed in is closed
     * after it is read.
     */
    static byte[] read(InputStream input) throws IOException {
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            copy(input, output);
            return output.toByteArray();
        }
    }

    /**
     * Closes neither stream; the callers own them.
     */
    static void copy(InputStream input, OutputStream output) throws IOException {
        byte[] buffer = new byte[65536];
        for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
    }

    /**
     * Takes keys and values in turn: json("ids", ids, "read", false) gives
     * {"ids":[…],"read":false}. An odd count or a failed put is rethrown as
     * IllegalArgumentException.
     */
    public static JSONObject json(Object... values) {
        JSONObject value = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) value.put(values[index].toString(), values[index + 1]);
        } catch (Exception error) { throw new IllegalArgumentException(error); }
        return value;
    }
}
