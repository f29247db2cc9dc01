/*
 * Tests the chat screen of MainActivity for two accounts that are contacts; friends() saves the
 * session of me before each test. The UI is driven through Harness (launch, click, settle). Server
 * state is checked from the peer's side through conversation(), and local state through pending(),
 * the count of queued LocalStore rows. shared() writes files into the cache and returns
 * FileProvider content URIs like those a picker or share sheet delivers. Polling is driven by
 * advancing the main looper's clock by 3500 ms, after which settle lets the activity's io worker
 * finish before anything is asserted.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ChatTest extends Harness {
    /**
     * The logged-in account and its accepted contact; friends() makes both afresh for each test.
     */
    JSONObject me, peer;

    @Before public void friends() throws Exception {
        me = account("Nehir");
        peer = account("Ali");
        befriend(me, peer);
        Session.save(context, me);
    }

    MainActivity chat() {
        MainActivity activity = launch().get();
        // Opens the chat by tapping the contact's display name in the contacts list.
        click(activity, "Ali");
        return activity;
    }

    /**
     * Read as peer, so the list is what the server holds for the pair, in the send order the index
     * checks below rely on.
     */
    JSONArray conversation() throws Exception { return (JSONArray) as(peer, "GET", "/api/messages/" + id(me), null); }

    Uri shared(String name, String text) throws Exception {
        // Kept under received/, the folder the files authority serves downloads from;
        // getUriForFile throws for paths outside its roots.
        File file = new File(context.getCacheDir(), "received/paylasim/" + name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
        return FileProvider.getUriForFile(context, "tr.lanvevex.sohbet.files", file);
    }

    int pending() throws Exception {
        // Counts queued rows still waiting to be sent; 0 means every send reached the server or
        // was never queued.
        try (LocalStore store = new LocalStore(context)) { return store.pending().length(); }
    }

    @Test public void openChatDrawsCacheSyncsAndSendsReadReceipts() throws Exception {
        // Me sends "ilk", peer marks it read, and peer replies. This gives the chat one read
        // message of mine and one unread message from peer.
        JSONObject mine = (JSONObject) as(me, "POST", "/api/messages", Api.json("toId", id(peer), "clientId", "m1", "text", "ilk"));
        as(peer, "POST", "/api/receipts", Api.json("ids", new JSONArray().put(mine.getLong("id")), "read", true));
        as(peer, "POST", "/api/messages", Api.json("toId", id(me), "clientId", "p1", "text", "merhaba"));
        try (LocalStore store = new LocalStore(context)) {
            // Id 999999 exists only in the local cache, so seeing it shows the chat draws cached
            // rows before any sync.
            store.save(new JSONArray().put(Api.json("id", 999999, "fromId", id(peer), "toId", id(me), "text", "önbellekten")));
        }
        MainActivity activity = launch().get();
        ((View) view(activity, "Ali  • 1").getParent()).performClick();
        // Checked before settle, so the cached row is on screen before the worker has synced.
        assertTrue(screen(activity).contains("önbellekten"));
        settle(activity);

        String screen = screen(activity);
        assertTrue(screen.contains("Bağlı · Ali") && screen.contains("ilk") && screen.contains("merhaba"));
        // Finds the status line of a message that peer has read; its "✓✓ Okundu" suffix marks the
        // read state.
        TextView status = texts(activity.getWindow().getDecorView()).stream()
                .filter(view -> view.getText().toString().endsWith("  ✓✓ Okundu")).findFirst().orElseThrow();
        // Read ticks are drawn in rgb(32, 133, 200).
        assertEquals(Color.rgb(32, 133, 200), status.getCurrentTextColor());
        JSONObject received = conversation().getJSONObject(1);
        assertEquals("merhaba", received.getString("text"));
        // Opening the chat sent a read receipt for peer's message, so the server now has a read
        // value for it.
        assertFalse(received.isNull("read"));
    }

    @Test public void sendTextIgnoresEmptyRefusesTooLongAndSends() throws Exception {
        MainActivity activity = chat();
        TextView input = view(activity, "Mesaj yaz…");
        // Sending an empty input does nothing: no row is queued.
        view(activity, "Gönder").performClick();
        assertEquals(0, pending());

        // 10001 characters is one over the 10,000 limit: a toast is shown, the text stays in the
        // input and nothing is queued.
        input.setText("a".repeat(10001));
        view(activity, "Gönder").performClick();
        assertEquals("Mesaj en fazla 10.000 karakter olabilir.", ShadowToast.getTextOfLatestToast());
        assertEquals(10001, input.length());
        assertEquals(0, pending());

        input.setText("  Merhaba dünya ");
        view(activity, "Gönder").performClick();
        // The trimmed text shows at once with the waiting label, before the worker sends it.
        assertTrue(screen(activity).contains("Merhaba dünya\nGönderim bekliyor…"));
        assertEquals("", input.getText().toString());
        settle(activity);
        assertFalse(screen(activity).contains("Gönderim bekliyor…"));
        assertEquals(0, pending());
        assertEquals("Merhaba dünya", conversation().getJSONObject(0).getString("text"));
        // After syncing, the waiting label is replaced by a date, a time and a single ✓, and the
        // text reaches the server trimmed.
        assertTrue(screen(activity).matches("(?s).*Merhaba dünya\n[0-9.]+ [0-9:]+  ✓\n.*"));
    }

    @Test public void pickedFilesAreCopiedQueuedAndSentAndRefusalsShown() throws Exception {
        MainActivity activity = chat();
        Intent picked = new Intent();
        // Two URIs arrive as ClipData items of one result; the second name has a space to show
        // names are kept as given.
        picked.setClipData(ClipData.newRawUri("", shared("a.txt", "dosya bir")));
        picked.getClipData().addItem(new ClipData.Item(shared("b b.bin", "iki")));
        // Delivers the picked files as an activity result with request code 8.
        activity.onActivityResult(8, MainActivity.RESULT_OK, picked);
        settle(activity);

        JSONArray sent = conversation();
        assertEquals(2, sent.length());
        assertEquals("a.txt", sent.getJSONObject(0).getString("fileName"));
        // 9 is the byte length of "dosya bir": five letters, a space and three letters.
        assertEquals(9, sent.getJSONObject(0).getLong("fileSize"));
        assertEquals("text/plain", sent.getJSONObject(0).getString("fileMime"));
        assertEquals("b b.bin", sent.getJSONObject(1).getString("fileName"));
        assertEquals(0, pending());
        // The copies kept in files/outbox are deleted once their uploads succeed.
        assertEquals(0, new File(context.getFilesDir(), "outbox").list().length);
        // 9 bytes rounds to 0.00 MB in the file bubble.
        assertTrue(screen(activity).contains("↧ a.txt\n0.00 MB · Açmak için dokun"));

        // A single file can also arrive through setData; an empty file is refused with a toast and
        // leaves no queued row and no outbox copy.
        activity.onActivityResult(8, MainActivity.RESULT_OK, new Intent().setData(shared("bos.txt", "")));
        settle(activity);
        assertEquals("Boş dosya gönderilemez.", ShadowToast.getTextOfLatestToast());
        assertEquals(0, pending());
        assertEquals(0, new File(context.getFilesDir(), "outbox").list().length);

        // The server no longer has the upload this row points at: it refuses, the row is kept failed.
        File copy = new File(context.getFilesDir(), "outbox/eski");
        Files.writeString(copy.toPath(), "eski");
        try (LocalStore store = new LocalStore(context)) {
            store.enqueue("eski", id(peer), "", copy.getPath(), "eski.txt", "text/plain");
            // Points the queued row at upload id silinmis, which the server never issued.
            store.fileId("eski", "silinmis");
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500)); // the next poll syncs
        settle(activity);
        // The refused row stays queued (count 1), and its bubble shows the not-found text.
        assertEquals(1, pending());
        assertTrue(screen(activity).contains("↧ eski.txt\nDosya bulunamadı."));

        // A proxy before the server refuses an upload with its own HTML page: that row is kept failed too.
        server.http.createContext("/api/files/" + id(peer), exchange -> {
            // Overrides the upload path for peer with a 413 status and an HTML body instead of
            // JSON.
            byte[] page = "<html>413 Request Entity Too Large</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(413, page.length);
            // Closing the exchange ends the response.
            try (exchange) { exchange.getResponseBody().write(page); }
        });
        File large = new File(context.getFilesDir(), "outbox/buyuk");
        Files.writeString(large.toPath(), "büyük");
        try (LocalStore store = new LocalStore(context)) { store.enqueue("buyuk", id(peer), "", large.getPath(), "buyuk.txt", "text/plain"); }
        // The finally block removes the override, because the static server is shared by later
        // tests.
        try {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
            settle(activity);
        } finally { server.http.removeContext("/api/files/" + id(peer)); }
        // This refusal shows a different text from the not-found case above.
        assertTrue(screen(activity).contains("↧ buyuk.txt\nDosya gönderilemedi."));
    }

    @Test public void tappingAReceivedFileDownloadsAndOpensIt() throws Exception {
        File source = new File(context.getCacheDir(), "gelen.txt");
        Files.writeString(source.toPath(), "dosya içeriği");
        // Saves peer's session so the upload and message go out as peer; me is saved again before
        // launch.
        Session.save(context, peer);
        Api api = new Api(context);
        String fileId = api.upload(id(me), source, "not.txt", "text/plain").getString("id");
        api.call("POST", "/api/messages", Api.json("toId", id(me), "clientId", "f1", "text", "", "fileId", fileId));
        Session.save(context, me);

        MainActivity activity = launch().get();
        // One unread message from peer, the file message, shows on the contact row as "• 1".
        click(activity, "Ali  • 1");
        click(activity, "↧ not.txt");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("tr.lanvevex.sohbet.files", view.getData().getAuthority());
        assertEquals("text/plain", view.getType());
        // The viewer gets a content URI from the files authority with read permission granted, not
        // a raw file path.
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File saved = new File(context.getCacheDir(), "received/" + fileId + "/not.txt");
        assertEquals("dosya içeriği", Files.readString(saved.toPath(), StandardCharsets.UTF_8));
    }

    @Test public void sharedTextAndFilesWaitForAChat() throws Exception {
        // Launches with shared text, so the contacts list first asks which chat to use, showing 0
        // files.
        ActivityController<MainActivity> controller = launch(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "paylaşılan yazı"));
        MainActivity activity = controller.get();
        assertTrue(screen(activity).contains("Paylaşmak için bir sohbet seç · 0 dosya"));
        click(activity, "Ali");
        // Choosing a chat puts the shared text into the input instead of sending it.
        assertEquals("paylaşılan yazı", view(activity, "Mesaj yaz…").getText().toString());

        ArrayList<Uri> files = new ArrayList<>(List.of(shared("x.txt", "x"), shared("y.txt", "yy")));
        // A second share arrives through newIntent while the activity runs, with two file URIs.
        controller.newIntent(new Intent(Intent.ACTION_SEND_MULTIPLE).setType("*/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, files));
        settle(activity);
        assertTrue(screen(activity).contains("Paylaşmak için bir sohbet seç · 2 dosya"));
        click(activity, "Ali");
        // Files, unlike text, are sent only after a confirmation that names the count and the
        // contact.
        assertEquals("2 dosya Ali kişisine gönderilsin mi?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        press(activity, AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, conversation().length());
        // The earlier shared text does not return to the input after the files are sent.
        assertEquals("", view(activity, "Mesaj yaz…").getText().toString());
    }

    @Test public void backAndHeaderReturnToContactsAndPollingFollowsResume() throws Exception {
        ActivityController<MainActivity> controller = launch();
        MainActivity activity = controller.get();
        click(activity, "Ali");
        // Back from a chat returns to the contacts list, recognised by its add button.
        activity.onBackPressed();
        settle(activity);
        assertNotNull(view(activity, "+ Kişi ekle"));
        click(activity, "Ali");
        // The header arrow with the name also leads back to the list.
        click(activity, "‹  Ali");
        assertNotNull(view(activity, "+ Kişi ekle"));

        click(activity, "Ali");
        as(peer, "POST", "/api/messages", Api.json("toId", id(me), "clientId", "p1", "text", "yeni"));
        // 3500 ms of looper time lets a poll fetch peer's new message while the chat is open.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        settle(activity);
        assertTrue(screen(activity).contains("yeni"));
        // After pause, the same wait fetches nothing, so polling stops while the activity is
        // paused.
        controller.pause();
        as(peer, "POST", "/api/messages", Api.json("toId", id(me), "clientId", "p2", "text", "sonra"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        settle(activity);
        assertFalse(screen(activity).contains("sonra"));

        controller.resume();
        activity.onBackPressed();
        // With polling back on resume, back from the chat goes to the list and a second back
        // finishes the activity.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
