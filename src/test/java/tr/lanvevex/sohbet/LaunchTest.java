/*
 * Checks a first launch and a launch with a saved session. The app has a "messages" notification
 * channel before any activity runs. Without a session it shows the login screen and asks for
 * POST_NOTIFICATIONS. After Session.save it opens on the contacts list with the user's handle and
 * the empty-list text.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.NotificationManager;

import org.json.JSONObject;
import org.junit.Test;

public class LaunchTest extends Harness {
    @Test public void launchShowsLoginWithoutSessionAndContactsWithOne() throws Exception {
        assertNotNull(context.getSystemService(NotificationManager.class).getNotificationChannel("messages"));
        MainActivity activity = launch().get();
        assertTrue(screen(activity).contains("Tekrar merhaba"));
        assertTrue(screen(activity).contains("Giriş yap"));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        JSONObject me = account("Ayşe");
        Session.save(context, me);
        activity = launch().get();
        assertTrue(screen(activity).contains("@" + me.getJSONObject("user").getString("username") + " · Bağlı"));
        assertTrue(screen(activity).contains("İlk sohbetin burada başlayacak"));
    }
}
