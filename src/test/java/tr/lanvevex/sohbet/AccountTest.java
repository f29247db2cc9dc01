/*
 * Drives the account screens of MainActivity through Robolectric against the chat server that
 * Harness starts. The tests cover registering, logging in, the settings dialog with logout, and a
 * token the server has ended. Each test first puts state in place: local rows through
 * seedLocalData, a saved session, job 717 or a notification. It then launches the activity, clicks
 * views found by their text or hint, and checks the screen text, the Session preferences,
 * LocalStore, JobScheduler and the server. seedLocalData and assertLocalDataEmpty work as a pair:
 * the first writes rows, the second expects them gone once a session starts or ends.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends Harness {
    void seedLocalData() throws Exception {
        try (LocalStore store = new LocalStore(context)) {
            // One message from user 9 to user 8; this is the row assertLocalDataEmpty looks for
            // through messages("8", "9").
            store.save(new JSONArray().put(Api.json("id", 1, "fromId", "9", "toId", "8", "text", "eski")));
            // One queued row keyed q1 for user 9, with text and no file, so pending() reports 1
            // until the store is wiped.
            store.enqueue("q1", "9", "eski", null, null, null);
        }
    }

    void assertLocalDataEmpty() throws Exception {
        try (LocalStore store = new LocalStore(context)) {
            assertEquals(0, store.messages("8", "9").length());
            assertEquals(0, store.pending().length());
        }
    }

    /**
     * Goes through Harness.view, so an input is named by the first words of its hint, as in
     * "Kullanıcı adı".
     */
    void fill(MainActivity activity, String field, String value) { view(activity, field).setText(value); }

    /**
     * Starts with seeded local rows so the test can show that registering wipes them.
     */
    @Test public void registerSavesEncryptedSessionAndShowsContacts() throws Exception {
        seedLocalData();
        MainActivity activity = launch().get();
        click(activity, "Yeni hesap oluştur");
        assertTrue(screen(activity).contains("Aramıza katıl"));
        String username = unique("zeynep");
        fill(activity, "Görünen adın", "Zeynep");
        // The spaces around the name are deliberate: the check on Session.username below expects
        // the bare name, so registration must trim it.
        fill(activity, "Kullanıcı adı", " " + username + " ");
        fill(activity, "Şifre", "parola12345");
        click(activity, "Hesap oluştur");

        assertTrue(screen(activity).contains("@" + username + " · Bağlı"));
        String token = Session.token(context), stored = Session.prefs(context).getString("token", "");
        assertFalse(token.isEmpty());
        // The stored preference is two Base64-alphabet parts joined by a colon and does not
        // contain the token that Session.token returns, so the token is never kept as plain text.
        assertTrue(stored.matches("[A-Za-z0-9+/=]+:[A-Za-z0-9+/=]+") && !stored.contains(token));
        assertEquals(username, Session.username(context));
        // A new session starts with an empty LocalStore: the message and queued row from
        // seedLocalData are gone.
        assertLocalDataEmpty();
        // Being logged in leaves job 717 pending with the JobScheduler.
        assertNotNull(context.getSystemService(JobScheduler.class).getPendingJob(717));
    }

    @Test public void loginRefusesWrongPasswordThenTogglesAndLogsIn() throws Exception {
        JSONObject account = account("Mehmet");
        String username = account.getJSONObject("user").getString("username");
        MainActivity activity = launch().get();
        fill(activity, "Kullanıcı adı", username);
        fill(activity, "Şifre", "yanlis-parola");
        click(activity, "Giriş yap");
        // A wrong password ends in a toast, the login screen stays, and no token is saved.
        assertEquals("Kullanıcı adı veya şifre hatalı.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity).contains("Tekrar merhaba"));
        assertEquals("", Session.token(context));

        click(activity, "Yeni hesap oluştur");
        // screen() shows an empty input as its hint in brackets, so this finds the display-name
        // field that only the register form has.
        assertTrue(screen(activity).contains("[Görünen adın]"));
        click(activity, "Hesabım var");
        assertFalse(screen(activity).contains("[Görünen adın]"));
        fill(activity, "Kullanıcı adı", username);
        fill(activity, "Şifre", "parola12345");
        click(activity, "Giriş yap");
        assertTrue(screen(activity).contains("@" + username + " · Bağlı"));
        // Session.uid holds the server id of the account that logged in.
        assertEquals(Session.uid(context), id(account));
    }

    @Test public void settingsDialogAndLogoutClearEverything() throws Exception {
        JSONObject me = account("Elif");
        Session.save(context, me);
        seedLocalData();
        SyncJob.schedule(context, false);
        // Posts a notification so the count of 0 after logout shows that logout cleared it.
        SohbetApp.notify(context, "1 yeni mesajınız var.");
        MainActivity activity = launch().get();

        click(activity, "Ayarlar");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("@" + me.getJSONObject("user").getString("username"), shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString().startsWith("Bildirim izni"));
        // The neutral button opens the system notification settings for this package.
        press(activity, AlertDialog.BUTTON_NEUTRAL);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(context.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));

        click(activity, "Ayarlar");
        // The negative button of the settings dialog asks for a logout confirmation, and the
        // positive one below confirms it.
        press(activity, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Çıkış yapılsın mı?", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        press(activity, AlertDialog.BUTTON_POSITIVE);

        assertTrue(screen(activity).contains("Tekrar merhaba"));
        assertEquals("", Session.token(context));
        assertLocalDataEmpty();
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(717));
        assertEquals(0, shadowOf(context.getSystemService(NotificationManager.class)).size());
        // Sending the old token again through Harness.as is refused with 401, so logout also ended
        // the session on the server.
        try { as(me, "GET", "/api/contacts", null); fail(); }
        catch (Api.ApiException error) { assertEquals(401, error.status); }
    }

    @Test public void tokenTheServerNoLongerKnowsShowsLogin() throws Exception {
        JSONObject me = account("Can");
        Session.save(context, me);
        // Ends the session on the server before launch, while the saved token stays on the device.
        as(me, "POST", "/api/logout", Api.json());
        MainActivity activity = launch().get();
        // On launch the app finds the token refused, shows this toast, returns to login and clears
        // the token.
        assertEquals("Oturum kapatılmış. Yeniden giriş yapın.", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(activity).contains("Tekrar merhaba"));
        assertEquals("", Session.token(context));
    }
}
