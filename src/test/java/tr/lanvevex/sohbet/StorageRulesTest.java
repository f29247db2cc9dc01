/*
 * Calls Api and LocalStore directly, with no activity, for rules the file and cache jobs need. The
 * tests cover where download() puts a file and when it reuses one, the upload size limit, and how
 * LocalStore.save treats a repeated id and a batch with a bad row.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The rules the file and cache jobs rest on: download naming, completeness and cache, limits, batches. */
public class StorageRulesTest extends Harness {
    @Test public void downloadKeepsLastNameSegmentRefusesShortFilesAndReusesCompleteCopies() throws Exception {
        JSONObject me = account("Sena"), peer = account("Tarık");
        befriend(me, peer);
        Session.save(context, me);
        File source = new File(context.getCacheDir(), "kaynak");
        Files.writeString(source.toPath(), "12345");
        Api api = new Api(context);
        String fileId = api.upload(id(peer), source, "x", "text/plain").getString("id");

        // Only the last segment after either kind of slash is kept: "a\\b/../c.txt" becomes c.txt
        // inside received/<fileId>/.
        File saved = api.download(Api.json("fileId", fileId, "fileName", "a\\b/../c.txt", "fileSize", 5));
        assertEquals(new File(context.getCacheDir(), "received/" + fileId + "/c.txt"), saved);
        // A name of ".." leaves no usable segment, so the file is saved as "dosya".
        assertEquals("dosya", api.download(Api.json("fileId", fileId, "fileName", "..", "fileSize", 5)).getName());

        // Asking for 6 bytes when the server holds 5 ("12345") ends with this IOException instead
        // of a short file.
        IOException error = assertThrows(IOException.class,
                () -> api.download(Api.json("fileId", fileId, "fileName", "eksik.txt", "fileSize", 6)));
        assertEquals("İndirme tamamlanamadı.", error.getMessage());
        assertEquals(Set.of("c.txt", "dosya"), Set.of(saved.getParentFile().list())); // no part file left

        // A complete copy is served from the cache, without asking the server, which has no such id.
        File cached = new File(context.getCacheDir(), "received/yok/eski.txt");
        cached.getParentFile().mkdirs();
        Files.writeString(cached.toPath(), "abc");
        // The size 3 matches the 3 bytes of "abc", so the cached copy is returned even though the
        // server has no id "yok".
        assertEquals(cached, api.download(Api.json("fileId", "yok", "fileName", "eski.txt", "fileSize", 3)));
    }

    @Test public void uploadOverTheLimitIsRefusedBeforeConnecting() throws Exception {
        File large = new File(context.getCacheDir(), "buyuk");
        // 100,000,001 bytes is one byte over the 100,000,000 limit, so the refusal comes before
        // the request for id "1" is sent.
        try (RandomAccessFile file = new RandomAccessFile(large, "rw")) { file.setLength(100_000_001L); }
        IOException error = assertThrows(IOException.class, () -> new Api(context).upload("1", large, "buyuk", "application/octet-stream"));
        assertEquals("Dosya 100 MB sınırını aşıyor.", error.getMessage());
    }

    @Test public void saveReplacesByIdAndRollsBackABrokenBatch() throws Exception {
        try (LocalStore store = new LocalStore(context)) {
            store.save(new JSONArray().put(Api.json("id", 1, "fromId", "a", "toId", "b", "text", "ilk")));
            // A row with an id already stored replaces it, so only the corrected text remains.
            store.save(new JSONArray().put(Api.json("id", 1, "fromId", "a", "toId", "b", "text", "düzeltildi")));
            // The second row has no id, so save throws and the whole batch rolls back, including
            // row 2.
            assertThrows(Exception.class, () -> store.save(new JSONArray()
                    .put(Api.json("id", 2, "fromId", "b", "toId", "a", "text", "yarım"))
                    .put(Api.json("fromId", "b", "toId", "a", "text", "kimliksiz"))));
            // The query returns rows in both directions between a and b, so a length of 1 shows
            // that row 2 was not kept.
            JSONArray stored = store.messages("b", "a");
            assertEquals(1, stored.length());
            assertEquals("düzeltildi", stored.getJSONObject(0).getString("text"));
        }
    }
}
