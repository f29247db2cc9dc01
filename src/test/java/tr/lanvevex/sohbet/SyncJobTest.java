/*
 * Robolectric tests of SyncJob against the test harness's server and local store. schedule() adds
 * job 717 only once a session is saved, as a persisted expedited job that becomes a plain one when
 * the scheduler refuses expedited work. One run registers the stored push token, sends the outbox
 * and pulls 250 waiting messages, more than the 100 one inbox reply holds. It then marks them
 * delivered and posts a single summary notification. runJob() reports whether a run asked
 * JobScheduler for a retry: a run with a failing upload does, one whose login has ended does not.
 */
package tr.lanvevex.sohbet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class SyncJobTest extends Harness {
    /** Runs the job as JobScheduler would and tells whether it asked for a retry. */
    boolean runJob() {
        // onStartJob must return true, meaning the work goes on after it returns; until() then
        // waits for jobFinished, whose reschedule flag is the result.
        SyncJob job = Robolectric.buildService(SyncJob.class).create().get();
        assertTrue(job.onStartJob(null));
        until(() -> shadowOf(job).getIsJobFinished());
        return shadowOf(job).getIsRescheduleNeeded();
    }

    @Test public void scheduleNeedsSessionAndFallsBackFromExpedited() throws Exception {
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        SyncJob.schedule(context, true);
        // With no saved session, schedule() adds nothing.
        assertNull(scheduler.getPendingJob(717));

        Session.save(context, account("Kaan"));
        SyncJob.schedule(context, true);
        assertTrue(scheduler.getPendingJob(717).isExpedited());
        assertTrue(scheduler.getPendingJob(717).isPersisted());
        // The shadow now refuses expedited jobs, so the next schedule() replaces job 717 with a
        // non-expedited one.
        shadowOf(scheduler).failExpeditedJob(true);
        SyncJob.schedule(context, true);
        assertFalse(scheduler.getPendingJob(717).isExpedited());
    }

    @Test public void jobRegistersPushTokenSendsOutboxAndPullsInboxInBatches() throws Exception {
        JSONObject me = account("Leyla"), peer = account("Mert");
        befriend(me, peer);
        Session.save(context, peer);
        // The peer posts 250 messages, each with its own clientId, so the server keeps all of
        // them.
        for (int index = 0; index < 250; index++)
            new Api(context).call("POST", "/api/messages", Api.json("toId", id(me), "clientId", "c" + index, "text", "mesaj " + index));
        Session.save(context, me);
        context.getSharedPreferences("push", 0).edit().putString("token", "push-1").commit();
        try (LocalStore store = new LocalStore(context)) { store.enqueue("giden-1", id(peer), "giden", null, null, null); }

        assertFalse(runJob());
        assertTrue(server.devices.containsValue("push-1"));
        try (LocalStore store = new LocalStore(context)) {
            assertEquals(0, store.pending().length());
            // 251 is the 250 received messages plus the one outgoing message.
            assertEquals(251, store.messages(id(me), id(peer)).length());
        }
        // An empty inbox means the job marked all 250 messages delivered, across several inbox
        // pages.
        assertEquals(0, ((JSONArray) new Api(context).call("GET", "/api/inbox", null)).length());
        JSONArray sent = (JSONArray) as(peer, "GET", "/api/messages/" + id(me), null);
        assertFalse(sent.getJSONObject(0).isNull("delivered"));
        // The outgoing message is the 251st in the conversation because the job sent it after the
        // 250 were already posted.
        assertEquals("giden", sent.getJSONObject(250).getString("text"));
        Notification notice = shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        assertEquals("250 yeni mesajınız var.", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("messages", notice.getChannelId());

        // With the server's device list cleared, a second run leaves it empty, so an already
        // registered token is not sent again.
        server.devices.clear();
        assertFalse(runJob());
        assertTrue(server.devices.isEmpty());
    }

    @Test public void unauthorizedEndsWithoutRetryAndOtherFailuresRetry() throws Exception {
        JSONObject me = account("Nil"), peer = account("Oya");
        befriend(me, peer);
        Session.save(context, me);
        try (LocalStore store = new LocalStore(context)) {
            // This entry names a file under outbox that the test never writes, and the run ends
            // asking for a retry.
            store.enqueue("kayip", id(peer), "", context.getFilesDir() + "/outbox/kayip", "kayip.txt", "text/plain");
        }
        assertTrue(runJob());

        try (LocalStore store = new LocalStore(context)) { store.sent("kayip"); }
        // Logging out on the server makes the saved token fail, so the job ends without asking for
        // a retry.
        as(me, "POST", "/api/logout", Api.json());
        assertFalse(runJob());
    }
}
