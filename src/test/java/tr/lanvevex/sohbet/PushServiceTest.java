/*
 * Drives PushService directly, built through Robolectric, with no activity running. A new push
 * token is stored in the "push" preferences and schedules job 717 as expedited; calling
 * SyncJob.sync afterwards registers the token, which shows up in the server's devices map. An
 * incoming message is ignored while no session is saved; once one is, it posts a notice and
 * schedules the same expedited job.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PushServiceTest extends Harness {
    @Test public void newTokenIsStoredAndRegisteredByTheNextSync() throws Exception {
        Session.save(context, account("Pelin"));
        PushService service = Robolectric.buildService(PushService.class).create().get();
        service.onNewToken("push-2");
        assertEquals("push-2", context.getSharedPreferences("push", 0).getString("token", ""));
        assertTrue(context.getSystemService(JobScheduler.class).getPendingJob(717).isExpedited());
        // Runs the sync at once, with a null second argument, instead of waiting for the scheduled
        // job.
        SyncJob.sync(context, null);
        assertTrue(server.devices.containsValue("push-2"));
    }

    @Test public void messageShowsNoticeAndSchedulesSyncOnlyWhileLoggedIn() throws Exception {
        PushService service = Robolectric.buildService(PushService.class).create().get();
        NotificationManager notifications = context.getSystemService(NotificationManager.class);
        // An empty Bundle gives a message with no data; with no session saved, nothing is posted
        // or scheduled.
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        assertEquals(0, shadowOf(notifications).size());
        assertNull(context.getSystemService(JobScheduler.class).getPendingJob(717));

        Session.save(context, account("Rıza"));
        service.onMessageReceived(new RemoteMessage(new Bundle()));
        // The notice text is fixed and does not depend on the message contents.
        assertEquals("Yeni bir güncelleme var. Mesajlar alınıyor…",
                shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TEXT));
        assertTrue(context.getSystemService(JobScheduler.class).getPendingJob(717).isExpedited());
    }
}
