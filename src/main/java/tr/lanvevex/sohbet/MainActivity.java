/*
 * Runs the chat app's single screen, which switches between login, contact list and conversation
 * views by rebuilding its whole content through frame(). Network and storage work runs on the
 * one-thread executor io, and results come back to the UI thread via runOnUiThread or the main
 * handler. The field peer records which view is showing: it is null on login and contacts, and
 * holds a contact id in a chat. Async results check peer so they never draw onto a screen the user
 * has left. Outgoing texts and files are written to LocalStore first, then SyncJob uploads them,
 * while a 3.5 second poll keeps the view current.
 */
package tr.lanvevex.sohbet;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.OpenableColumns;
import android.provider.Settings;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public final class MainActivity extends ComponentActivity {
    final int INK = Color.rgb(17, 47, 52), TEAL = Color.rgb(19, 125, 115);
    final int MUTED = Color.rgb(103, 123, 126), BG = Color.rgb(243, 247, 246);
    /**
     * Main-thread handler; it drives the polling loop and so only ever runs UI-side work.
     */
    final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so refreshes, login, logout, file copies and receipts run one at a
     * time in submission order and never overlap on LocalStore or the session.
     */
    final ExecutorService io = Executors.newSingleThreadExecutor();
    /**
     * These are reassigned every time frame() or a screen builder runs, so they always point at
     * the views of the screen currently shown.
     */
    LinearLayout root, body, list, composer;
    EditText message;
    TextView subtitle;
    ScrollView scroll;
    /**
     * peer is null outside a chat. rendered holds the JSON last drawn, so identical poll results
     * skip rebuilding the list.
     */
    String peer = null, peerName = "", rendered = "";
    /**
     * refreshing is set and cleared only on the UI thread, which keeps at most one refresh in
     * flight.
     */
    boolean resumed, refreshing, showingChat;
    /**
     * Shared items from another app wait here until the user picks a chat; openChat then hands
     * them over and empties them.
     */
    ArrayList<Uri> shares = new ArrayList<>(); String sharedText = "";
    /**
     * Reposts itself every 3500 ms for as long as it stays queued. It refreshes only while the
     * activity is resumed and a session token exists, and refresh() itself drops ticks that land
     * while a refresh is still running.
     */
    final Runnable poll = new Runnable() {
        public void run() {
            if (resumed && !Session.token(MainActivity.this).isEmpty()) refresh(false);
            handler.postDelayed(this, 3500);
        }
    };

    /**
     * Handles the share intent before the first screen is built, so home() can show the
     * pending-share banner.
     */
    @Override public void onCreate(Bundle saved) {
        super.onCreate(saved);
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            // Back from a chat returns to the contact list. From login or contacts it closes the
            // activity.
            public void handleOnBackPressed() { if (peer != null) home(); else finish(); }
        });
        // Resize mode lets the window shrink for the keyboard, so the message composer stays
        // visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        readShare(getIntent());
        // With no stored token the user starts at login; otherwise the contact list loads straight
        // away.
        if (Session.token(this).isEmpty()) login(false); else home();
        // On API 33 and later, notification permission is requested when it is not granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED)
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 4);
        SyncJob.firebase(this);
    }

    /**
     * A new share while the activity is alive replaces any earlier pending share. With a session,
     * it jumps back to the contact list so the user can pick a target chat.
     */
    @Override public void onNewIntent(Intent intent) {
        super.onNewIntent(intent); setIntent(intent); readShare(intent);
        if (!Session.token(this).isEmpty()) home();
    }
    /**
     * handler.post starts the loop now rather than after 3.5 seconds. onPause removes every queued
     * copy, so polling stops in the background.
     */
    @Override public void onResume() { super.onResume(); resumed = true; handler.post(poll); }
    @Override public void onPause() { super.onPause(); resumed = false; handler.removeCallbacks(poll); }
    /**
     * Shutting the executor down lets already-queued work finish but accepts no new tasks.
     */
    @Override public void onDestroy() { super.onDestroy(); io.shutdown(); }

    /**
     * Ignores any intent that is not a send. A missing EXTRA_TEXT becomes an empty string, so
     * later isEmpty() checks never meet null.
     */
    void readShare(Intent intent) {
        if (!Intent.ACTION_SEND.equals(intent.getAction()) &&
                !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) return;
        sharedText = intent.getStringExtra(Intent.EXTRA_TEXT); if (sharedText == null) sharedText = "";
        // A new share replaces any earlier unsent share rather than adding to it.
        shares.clear();
        if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList<Uri> list = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (list != null) shares.addAll(list);
        } else {
            Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM); if (uri != null) shares.add(uri);
        }
        // Consume the share so it is not handled again on recreation
        intent.setAction(Intent.ACTION_MAIN);
    }

    /**
     * The small factories below build every view in code; sizes pass through dp() so they scale
     * with screen density.
     */
    LinearLayout column() {
        LinearLayout value = new LinearLayout(this); value.setOrientation(LinearLayout.VERTICAL); return value;
    }
    TextView text(String value, int size, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(size); view.setTextColor(color);
        view.setPadding(dp(3), dp(5), dp(3), dp(5)); return view;
    }
    GradientDrawable shape(int color, int radius) {
        GradientDrawable value = new GradientDrawable(); value.setColor(color); value.setCornerRadius(dp(radius));
        return value;
    }
    /**
     * Full-width button 48dp tall. The callback runs on the UI thread.
     */
    Button button(String label, Runnable click) {
        Button value = new Button(this); value.setText(label); value.setAllCaps(false); value.setTextSize(14);
        value.setTextColor(Color.WHITE); value.setBackground(shape(TEAL, 14));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, dp(48));
        parameters.setMargins(0, dp(7), 0, dp(5)); value.setLayoutParams(parameters);
        value.setOnClickListener(view -> click.run()); return value;
    }
    /**
     * Single-line input 54dp tall. When secret is set, the password input type masks the typed
     * characters.
     */
    EditText field(String hint, boolean secret) {
        EditText value = new EditText(this); value.setTextSize(16); value.setHint(hint); value.setSingleLine(true);
        value.setTextColor(INK); value.setPadding(dp(14), dp(10), dp(14), dp(10));
        value.setBackground(shape(Color.WHITE, 12));
        if (secret) value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, dp(54));
        parameters.setMargins(0, dp(6), 0, dp(6)); value.setLayoutParams(parameters); return value;
    }
    /**
     * Replaces the whole content view on each call, so every screen change throws away the
     * previous views and listeners. root's first child is always the header, which openChat relies
     * on.
     */
    void frame(String title, String small) {
        root = column(); root.setBackgroundColor(BG);
        root.setFitsSystemWindows(true);
        // Pad the content so it stays clear of system bars and the keyboard
        root.setOnApplyWindowInsetsListener((view, insets) -> {
            // From API 30 the keyboard inset is read directly; the padding then keeps content
            // above the keyboard as well as the system bars.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets padding = insets.getInsets(
                        WindowInsets.Type.systemBars() | WindowInsets.Type.ime());
                view.setPadding(padding.left, padding.top, padding.right, padding.bottom);
                return insets;
            }
            // Older releases fall back to the deprecated system-window insets.
            view.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(),
                    insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
            return insets;
        });
        setContentView(root);
        LinearLayout header = column(); header.setPadding(dp(20), dp(10), dp(20), dp(12));
        header.setBackgroundColor(INK); TextView heading = text(title, 25, Color.WHITE);
        heading.setTypeface(null, Typeface.BOLD); header.addView(heading);
        header.addView(subtitle = text(small, 12, Color.rgb(159, 211, 204))); root.addView(header);
        body = column(); body.setPadding(dp(18), dp(12), dp(18), dp(8));
        // Height 0 with weight 1 makes body take all the space below the header.
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
    }
    /**
     * Converts density-independent pixels to pixels, truncating; with a density of 2.75, dp(48)
     * gives 132.
     */
    int dp(int value) { return (int) (value * getResources().getDisplayMetrics().density); }

    /**
     * One builder serves both modes; the mode toggle button calls it again with the flag flipped.
     */
    void login(boolean registering) {
        peer = null; showingChat = false;
        frame("Odax Sohbet", "Kendi sunucunda · Kendi çevrenle");
        ScrollView scrollView = new ScrollView(this); LinearLayout form = column(); scrollView.addView(form);
        body.addView(scrollView);
        form.addView(text(registering ? "Aramıza katıl" : "Tekrar merhaba", 28, INK));
        form.addView(text("Mesajlar ve dosyalar ev sunucunda saklanır.", 14, MUTED));
        EditText name = field("Görünen adın", false), user = field("Kullanıcı adı (örn. mavi_kedi)", false),
                pass = field("Şifre · en az 10 karakter", true);
        user.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        // Only the display-name field depends on registering; username and password fields are
        // always added.
        if (registering) form.addView(name); form.addView(user); form.addView(pass);
        form.addView(button(registering ? "Hesap oluştur" : "Giriş yap", () -> {
            // The username is trimmed but the password is taken exactly as typed.
            String username = user.getText().toString().trim(), password = pass.getText().toString();
            // The request runs off the UI thread. A failure, for example wrong credentials,
            // surfaces as a toast from task() and leaves the form in place.
            task(() -> {
                JSONObject value = (JSONObject) new Api(this).call("POST",
                        registering ? "/api/auth/register" : "/api/auth/login",
                        Api.json("username", username, "password", password, "name", name.getText().toString()));
                // Shares the lock with the background sync so local data is not mixed between accounts
                synchronized (SyncJob.class) {
                    // Local data is wiped before the new session is saved, so messages cached for
                    // a previous account never show under this one.
                    try (LocalStore store = new LocalStore(this)) { store.clear(); }
                    Session.save(this, value);
                }
                return value;
            }, result -> { SyncJob.firebase(this); SyncJob.schedule(this, false); home(); });
        }));
        form.addView(button(registering ? "Hesabım var" : "Yeni hesap oluştur",
                () -> { login(!registering); }));
        form.addView(text("Bir kez giriş yapman yeterli. Çıkış yapana kadar oturumun korunur. "
                + "Kullanıcı adını paylaşarak kişi ekleyebilirsin; mesajlaşmak için karşılıklı onay gerekir.",
                14, MUTED));
        form.addView(text("Sunucu: https://server.example"
                + "\nİlk sürüm · 0.1.0"
                + "\nBildirim için Google Play hizmetleri ve bildirim izni gerekir.", 12, MUTED));
    }

    /**
     * Clearing rendered forces the first contact list to be drawn even if it matches what was last
     * drawn.
     */
    void home() {
        peer = null; showingChat = false; rendered = "";
        frame("Odax Sohbet", "@" + Session.username(this) + " · Sohbetlerin");
        LinearLayout row = new LinearLayout(this);
        Button add = button("+ Kişi ekle", this::addContact), settings = button("Ayarlar", this::settings);
        row.addView(add, new LinearLayout.LayoutParams(0, dp(48), 1));
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(dp(100), dp(48));
        gap.setMargins(dp(8), 0, 0, 0); row.addView(settings, gap); body.addView(row);
        // The banner tells the user a share is pending; it stays until a chat is opened.
        if (!shares.isEmpty() || !sharedText.isEmpty())
            body.addView(text("Paylaşmak için bir sohbet seç · " + shares.size() + " dosya", 14, TEAL));
        scroll = new ScrollView(this); list = column(); scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        // Passing true means a failure here is shown as a toast.
        refresh(true);
    }

    /**
     * Logout sits behind a second confirmation dialog, so one mis-tap cannot end the session.
     */
    void settings() {
        NotificationManager notifications = getSystemService(NotificationManager.class);
        String state = notifications.areNotificationsEnabled() ? "Bildirim izni açık" : "Bildirim izni kapalı";
        new AlertDialog.Builder(this).setTitle("@" + Session.username(this))
                .setMessage(state + "\n\n✓ Gönderildi\n✓✓ Teslim edildi\nMavi ✓✓ Okundu\n\n"
                        + "Dosya sınırı: 100 MB\nKişiler telefon rehberinden alınmaz.\n"
                        + "Bağlantı HTTPS ile şifrelenir. Bu sürüm uçtan uca şifreleme içermez."
                        + "\n\nSunucu: https://server.example")
                .setPositiveButton("Tamam", null)
                .setNeutralButton("Bildirim ayarları", (dialog, pick) -> startActivity(new Intent(
                        Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, getPackageName())))
                .setNegativeButton("Çıkış yap", (dialog, pick) -> new AlertDialog.Builder(this)
                        .setTitle("Çıkış yapılsın mı?")
                        .setMessage("Bu cihazın oturumu sunucudan kapatılacak. Tekrar giriş yapana kadar bildirim gelmez.")
                        .setPositiveButton("Çıkış yap", (ignored, action) -> logout())
                        .setNegativeButton("Vazgeç", null).show())
                .show();
    }

    /**
     * All steps run under the SyncJob class lock, so a background sync cannot run between clearing
     * the session and wiping local data. If the server call throws, the rest is skipped and the
     * user stays logged in.
     */
    void logout() {
        task(() -> {
            synchronized (SyncJob.class) {
                new Api(this).call("POST", "/api/logout", Api.json());
                Session.clear(this);
                // Cancels the scheduled job with id 717 so no background sync runs without a
                // session.
                getSystemService(JobScheduler.class).cancel(717);
                try (LocalStore store = new LocalStore(this)) { store.clear(); }
                getSystemService(NotificationManager.class).cancelAll();
            }
            return null;
        }, result -> login(false));
    }

    /**
     * The request goes through task(), so an unknown username appears as a toast; on success the
     * list is reloaded and shows the new pending request.
     */
    void addContact() {
        EditText user = field("Tam kullanıcı adı", false);
        new AlertDialog.Builder(this).setTitle("Kişi ekle")
                .setMessage("Telefon numarası gerekmez. Karşı tarafın kullanıcı adını yaz; onay isteği gönderelim.")
                .setView(user)
                .setPositiveButton("İstek gönder", (dialog, pick) -> task(() -> new Api(this).call(
                        "POST", "/api/contacts/request", Api.json("username", user.getText().toString())),
                        result -> { toast("Onay isteği gönderildi."); refresh(true); }))
                .setNegativeButton("Vazgeç", null).show();
    }

    /**
     * Each contact has one of three states. Accepted contacts open the chat when tapped. Requests
     * the user sent (requestedBy equals own uid) show as waiting. Requests received get Accept and
     * Reject buttons.
     */
    void drawContacts(JSONArray contacts) throws Exception {
        // Skip redrawing when the list has not changed since the last poll
        String key = contacts.toString(); if (key.equals(rendered)) return; rendered = key;
        list.removeAllViews(); list.addView(text("SOHBETLER VE İSTEKLER", 12, MUTED));
        // An empty list gets an onboarding hint in place of cards; the loop below then adds
        // nothing.
        if (contacts.length() == 0) {
            list.addView(text("İlk sohbetin burada başlayacak", 22, INK));
            list.addView(text("Kullanıcı adını paylaş veya + Kişi ekle ile bir arkadaşına onay isteği gönder.",
                    15, MUTED));
        }
        for (int i = 0; i < contacts.length(); i++) {
            JSONObject contact = contacts.getJSONObject(i);
            String id = contact.getString("id"), name = contact.getString("name");
            boolean accepted = contact.getString("status").equals("accepted"),
                    mine = contact.getString("requestedBy").equals(Session.uid(this));
            LinearLayout card = column(); card.setPadding(dp(14), dp(10), dp(14), dp(10));
            card.setBackground(shape(Color.WHITE, 16));
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT);
            parameters.setMargins(0, dp(8), 0, 0); list.addView(card, parameters);
            // The unread count is appended only when positive; 3 unread shows as the name followed
            // by a dot and 3.
            TextView heading = text(name + (contact.optInt("unread") > 0
                    ? "  • " + contact.optInt("unread") : ""), 19, INK);
            card.addView(heading);
            String state = accepted ? "Sohbeti aç" : mine ? "Onay bekleniyor"
                    : "Sana kişi isteği gönderdi";
            card.addView(text("@" + contact.getString("username") + " · " + state, 13, MUTED));
            if (accepted) card.setOnClickListener(view -> openChat(id, name));
            else if (!mine) {
                card.addView(button("Kabul et", () -> respond(id, true)));
                card.addView(button("Reddet", () -> respond(id, false)));
            }
        }
    }

    /**
     * After answering a request, the list is refreshed so the card changes state or disappears.
     */
    void respond(String id, boolean accept) {
        task(() -> new Api(this).call("POST", "/api/contacts/" + id + "/respond",
                Api.json("accept", accept)), result -> refresh(true));
    }

    /**
     * Setting peer before building the screen makes refresh results for the contact list be
     * discarded from now on.
     */
    void openChat(String id, String name) {
        peer = id; peerName = name; showingChat = true; rendered = "";
        frame("‹  " + name, "Sohbet · 100 MB dosya paylaşımı");
        // The header doubles as a back button to the contact list.
        root.getChildAt(0).setOnClickListener(view -> home());
        scroll = new ScrollView(this); scroll.setFillViewport(true); list = column(); scroll.addView(list);
        body.addView(scroll, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        composer = new LinearLayout(this); composer.setGravity(Gravity.CENTER_VERTICAL);
        Button attach = button("+", () -> {
            // Request code 8 is the only one onActivityResult accepts. Multiple selection lets
            // several files be queued at once.
            Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT); pick.setType("*/*");
            pick.addCategory(Intent.CATEGORY_OPENABLE);
            pick.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); startActivityForResult(pick, 8);
        });
        composer.addView(attach, new LinearLayout.LayoutParams(dp(44), dp(48)));
        message = field("Mesaj yaz…", false); message.setSingleLine(false); message.setMaxLines(4);
        LinearLayout.LayoutParams inputParameters = new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1);
        inputParameters.setMargins(dp(7), dp(4), dp(7), dp(4)); composer.addView(message, inputParameters);
        Button send = button("Gönder", this::sendText);
        composer.addView(send, new LinearLayout.LayoutParams(dp(82), dp(48))); body.addView(composer);
        // Shared text only fills the input; the user still has to press send.
        if (!sharedText.isEmpty()) { message.setText(sharedText); sharedText = ""; }
        if (!shares.isEmpty()) {
            // Copying then clearing the list means that, if the chat is left and another opened,
            // the same files are not offered again.
            ArrayList<Uri> pending = new ArrayList<>(shares); shares.clear();
            new AlertDialog.Builder(this).setTitle("Dosya paylaş")
                    .setMessage(pending.size() + " dosya " + peerName + " kişisine gönderilsin mi?")
                    .setPositiveButton("Gönder", (dialog, pick) -> queueFiles(pending))
                    .setNegativeButton("Vazgeç", null).show();
        }
        // Cached messages show at once from local storage, before the network refresh finishes.
        drawCached(); refresh(true);
    }

    /**
     * Text never goes straight to the server; it is queued locally with a fresh UUID and uploaded
     * by SyncJob.
     */
    void sendText() {
        String value = message.getText().toString().trim();
        if (value.isEmpty()) return;
        // Text longer than 10,000 characters is refused and stays in the input so it can be
        // shortened.
        if (value.length() > 10000) { toast("Mesaj en fazla 10.000 karakter olabilir."); return; }
        try (LocalStore store = new LocalStore(this)) {
            store.enqueue(UUID.randomUUID().toString(), peer, value, null, null, null);
        }
        // drawCached shows the new text at once as a queued bubble.
        message.setText(""); drawCached(); SyncJob.schedule(this, true); refresh(true);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Ignores other request codes, cancelled picks and empty results.
        if (request != 8 || result != RESULT_OK || data == null) return;
        ArrayList<Uri> selected = new ArrayList<>();
        // Multi-select results arrive as ClipData; a single pick comes through getData().
        if (data.getClipData() != null)
            for (int i = 0; i < data.getClipData().getItemCount(); i++)
                selected.add(data.getClipData().getItemAt(i).getUri());
        else if (data.getData() != null) selected.add(data.getData());
        queueFiles(selected);
    }

    void queueFiles(ArrayList<Uri> uris) {
        // The chat is captured now so files go to the chat that was open when queued, even if the
        // user switches chats while copying runs.
        String target = peer; if (target == null) return;
        toast("Dosyalar gönderim kuyruğuna hazırlanıyor…");
        task(() -> {
            // Files are copied into app storage so the sync job can upload them later
            File outbox = new File(getFilesDir(), "outbox"); outbox.mkdirs();
            for (Uri uri : uris) {
                if (!ContentResolver.SCHEME_CONTENT.equals(uri.getScheme()))
                    throw new IOException("Dosya sağlayıcısı geçersiz.");
                // The name stays a default when the provider gives no display name.
                String id = UUID.randomUUID().toString(), name = "dosya";
                try (Cursor info = getContentResolver().query(uri, null, null, null, null)) {
                    if (info != null && info.moveToFirst()) {
                        int nameIndex = info.getColumnIndex(OpenableColumns.DISPLAY_NAME),
                                sizeIndex = info.getColumnIndex(OpenableColumns.SIZE);
                        if (nameIndex >= 0) name = info.getString(nameIndex);
                        // The declared size is checked first, so a file declared as too large
                        // fails before any copying. The limit is 100,000,000 bytes, decimal
                        // megabytes.
                        if (sizeIndex >= 0 && !info.isNull(sizeIndex)
                                && info.getLong(sizeIndex) > 100000000L)
                            throw new IOException(name + ": 100 MB sınırını aşıyor.");
                    }
                }
                String type = getContentResolver().getType(uri);
                if (type == null) type = "application/octet-stream";
                File copy = new File(outbox, id);
                try (InputStream input = getContentResolver().openInputStream(uri);
                     OutputStream output = new FileOutputStream(copy)) {
                    byte[] buffer = new byte[65536]; long total = 0; int read;
                    while ((read = input.read(buffer)) != -1) {
                        total += read;
                        // The limit is checked again while copying, since a provider may report no
                        // size or a wrong one; the copy stops once the running total passes the
                        // limit.
                        if (total > 100000000L)
                            throw new IOException("Dosya 100 MB sınırını aşıyor.");
                        output.write(buffer, 0, read);
                    }
                } catch (Exception error) { copy.delete(); throw error; }
                try {
                    // Zero-byte files are rejected after copying, since the size is only known for
                    // sure then.
                    if (copy.length() == 0) throw new IOException("Boş dosya gönderilemez.");
                    try (LocalStore store = new LocalStore(this)) {
                        store.enqueue(id, target, "", copy.getAbsolutePath(), name, type);
                    }
                } catch (Exception error) { copy.delete(); throw error; }
            }
            return null;
        }, result -> { drawCached(); SyncJob.schedule(this, true); refresh(true); });
    }

    /**
     * Reads the conversation and the whole pending queue from local storage on the UI thread;
     * errors become a toast.
     */
    void drawCached() {
        if (peer == null) return;
        try (LocalStore store = new LocalStore(this)) {
            drawMessages(store.messages(Session.uid(this), peer), store.pending());
        } catch (Exception error) { toast(error.getMessage()); }
    }

    void drawMessages(JSONArray sent, JSONArray queued) throws Exception {
        // The key joins both arrays, so a change in either sent or queued messages triggers a
        // redraw.
        String key = sent.toString() + queued.toString(); if (key.equals(rendered)) return; rendered = key;
        list.removeAllViews();
        list.addView(text("✓ Gönderildi   ✓✓ Teslim edildi   Mavi ✓✓ Okundu", 11, MUTED));
        for (int i = 0; i < sent.length(); i++) {
            JSONObject value = sent.getJSONObject(i);
            bubble(value, value.getString("fromId").equals(Session.uid(this)), false);
        }
        for (int i = 0; i < queued.length(); i++) {
            JSONObject value = queued.getJSONObject(i);
            // The pending queue holds items for every chat, so only this peer's items are shown. A
            // stored error replaces the default waiting label.
            if (value.getString("peer").equals(peer))
                bubble(Api.json("text", value.optString("text"), "fileName", value.optString("name"),
                        "queued", value.has("error") ? value.optString("error") : "Gönderim bekliyor…"), true, true);
        }
        // Posting the scroll waits for layout, so it reaches the bottom of the newly added
        // bubbles.
        scroll.post(() -> scroll.fullScroll(View.FOCUS_DOWN));
    }

    /**
     * Own messages are right-aligned with a green background and a left margin; received ones
     * mirror this on the left.
     */
    void bubble(JSONObject value, boolean mine, boolean queued) throws Exception {
        LinearLayout row = new LinearLayout(this);
        row.setGravity(mine ? Gravity.RIGHT : Gravity.LEFT);
        LinearLayout item = column(); item.setPadding(dp(12), dp(8), dp(12), dp(8));
        item.setBackground(shape(mine ? Color.rgb(216, 241, 232) : Color.WHITE, 16));
        LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT);
        parameters.setMargins(mine ? dp(32) : 0, dp(6), mine ? 0 : dp(32), dp(2));
        row.addView(item, parameters);
        String text = value.optString("text");
        if (!text.isEmpty()) {
            TextView view = text(text, 16, INK); view.setTextIsSelectable(true); item.addView(view);
        }
        // Needs a non-empty, non-null fileName. For a JSON null, optString returns the text
        // "null", which the isNull check keeps out.
        if (!value.optString("fileName").isEmpty() && !value.isNull("fileName")) {
            String type = value.optString("fileMime", "");
            item.addView(text((type.startsWith("image/") ? "▧ " : type.startsWith("video/") ? "▶ " : "↧ ")
                    + value.optString("fileName"), 15, TEAL));
            if (!queued)
                item.addView(text(String.format(Locale.US, "%.2f MB · Açmak için dokun",
                        value.optLong("fileSize") / 1000000.0), 11, MUTED));
            // Only sent files can be opened; queued ones are not on the server yet.
            if (!queued) item.setOnClickListener(view -> openFile(value));
        }
        String time = value.optString("created", "");
        // Parses an ISO-8601 instant into local "dd.MM HH:mm". If parsing fails, characters 11 to
        // 15, the HH:mm part of an ISO timestamp, are used as they stand.
        if (time.length() >= 16) try {
            time = Instant.parse(time).atZone(ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("dd.MM HH:mm"));
        } catch (Exception ignored) { time = time.substring(11, 16); }
        // A receipt counts only when the key exists with a non-null value. Read outranks
        // delivered, and read also turns the status text blue.
        boolean read = !value.isNull("read") && value.has("read"),
                delivered = !value.isNull("delivered") && value.has("delivered");
        item.addView(text(queued ? value.optString("queued")
                        : time + (mine ? (read ? "  ✓✓ Okundu" : delivered ? "  ✓✓" : "  ✓") : ""),
                10, read ? Color.rgb(32, 133, 200) : MUTED));
        list.addView(row);
    }

    /**
     * Downloads off the UI thread, then hands the file to a viewer through a content URI with read
     * permission granted.
     */
    void openFile(JSONObject value) {
        toast("Dosya hazırlanıyor…");
        task(() -> new Api(this).download(value), downloaded -> {
            // The authority must match the FileProvider declared for the app, or getUriForFile
            // throws.
            Uri uri = FileProvider.getUriForFile(this, "tr.lanvevex.sohbet.files", (File) downloaded);
            Intent view = new Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, value.optString("fileMime", "application/octet-stream"))
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // When no app can view the type, a send chooser lets the user open or save the file
            // elsewhere.
            try { startActivity(view); } catch (ActivityNotFoundException missing) {
                startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND)
                                .setType(value.optString("fileMime", "application/octet-stream"))
                                .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION),
                        "Dosyayı aç veya kaydet"));
            }
        });
    }

    /**
     * fromButton decides whether a network error is shown as a toast; silent polls pass false.
     * targetPeer is captured so the result can be checked against the screen showing later.
     */
    void refresh(boolean fromButton) {
        if (refreshing || Session.token(this).isEmpty()) return;
        refreshing = true; String targetPeer = peer;
        io.execute(() -> {
            try {
                // Sync runs first, so the cached messages drawn afterwards include anything just
                // fetched.
                SyncJob.sync(this, targetPeer);
                Object contacts = null;
                if (targetPeer == null) contacts = new Api(this).call("GET", "/api/contacts", null);
                Object result = contacts;
                runOnUiThread(() -> {
                    try {
                        // Ignore results for a screen the user has already left
                        if (!Objects.equals(peer, targetPeer)) return;
                        subtitle.setText(targetPeer == null
                                ? "@" + Session.username(this) + " · Bağlı" : "Bağlı · " + peerName);
                        // The contact list comes from the server directly; a chat is redrawn from
                        // the freshly synced local store and then marked read.
                        if (targetPeer == null) drawContacts((JSONArray) result);
                        else { drawCached(); markRead(targetPeer); }
                    } catch (Exception error) { toast(error.getMessage()); }
                });
            } catch (Exception error) {
                runOnUiThread(() -> {
                    // If logout or a 401 already cleared the session, the late error is ignored.
                    if (Session.token(this).isEmpty()) return;
                    subtitle.setText("Bağlantı bekleniyor · Tekrar denenecek");
                    if (error instanceof Api.ApiException
                            && ((Api.ApiException) error).status == 401) {
                        toast("Oturum kapatılmış. Yeniden giriş yapın."); Session.clear(this); login(false);
                    } else if (fromButton) toast(error.getMessage());
                });
                // After a failure, a background sync is scheduled so pending items can still go
                // out later.
                SyncJob.schedule(this, false);
            } finally { runOnUiThread(() -> refreshing = false); }
        });
    }

    /**
     * Sends read receipts only while this chat is open and the activity is resumed. Only incoming
     * messages with no read mark are sent, at most 100 per call.
     */
    void markRead(String target) {
        if (!resumed || !Objects.equals(peer, target)) return;
        try (LocalStore store = new LocalStore(this)) {
            JSONArray rows = store.messages(Session.uid(this), target), ids = new JSONArray();
            for (int i = 0; i < rows.length(); i++) {
                JSONObject value = rows.getJSONObject(i);
                if (value.optString("toId").equals(Session.uid(this)) && value.isNull("read")) ids.put(value.getLong("id"));
                if (ids.length() == 100) break;
            }
            if (ids.length() == 0) return;
            io.execute(() -> { try {
                // Checked again on the worker thread, since the user may have left the chat or
                // paused the app while the call was queued. Failures are dropped; a later refresh
                // tries again.
                if (resumed && Objects.equals(peer, target))
                    new Api(this).call("POST", "/api/receipts", Api.json("ids", ids, "read", true));
            } catch (Exception ignored) { } });
        } catch (Exception ignored) { }
    }

    interface Work { Object run() throws Exception; }
    interface Done { void accept(Object value); }
    /**
     * Runs work on the io thread and hands its result to done on the UI thread, unless the
     * activity has been destroyed. Errors become a toast, with a fallback text when the exception
     * has no message.
     */
    void task(Work work, Done done) {
        io.execute(() -> {
            try { Object value = work.run(); runOnUiThread(() -> { if (!isDestroyed()) done.accept(value); }); }
            catch (Exception error) {
                runOnUiThread(() -> toast(error.getMessage() == null ? "İşlem tamamlanamadı."
                        : error.getMessage()));
            }
        });
    }
    void toast(String value) { Toast.makeText(this, value, Toast.LENGTH_LONG).show(); }
}
