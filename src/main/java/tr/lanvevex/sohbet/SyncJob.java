/*
 * Runs the sync as a JobScheduler job on one background thread. schedule queues job 717 while a
 * token exists; onStartJob hands sync to the executor and tells JobScheduler whether to retry;
 * firebase stores the current push token. sync registers a changed push token with the server,
 * sends the outbox, and pulls the inbox in batches, acknowledging each one. It can also refresh
 * one conversation.
 */
package tr.lanvevex.sohbet;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Giden kutusunu gönderir, gelen kutusunu alır ve yerel depoya kaydeder. */
public final class SyncJob extends JobService {
    /**
     * A single thread, so job runs never overlap; sync is also synchronized against direct
     * callers.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Reusing id 717 replaces a pending sync instead of adding another. If the expedited request
     * is refused, the job is scheduled again without expedited or backoff settings.
     */
    public static void schedule(Context context, boolean expedited) {
        if (Session.token(context).isEmpty()) return;
        JobInfo.Builder builder = new JobInfo.Builder(717, new ComponentName(context, SyncJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
                .setBackoffCriteria(30000, JobInfo.BACKOFF_POLICY_EXPONENTIAL)
                .setPersisted(true);
        if (expedited && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) builder.setExpedited(true);
        JobScheduler scheduler = context.getSystemService(JobScheduler.class);
        if (scheduler.schedule(builder.build()) == JobScheduler.RESULT_FAILURE)
            scheduler.schedule(new JobInfo.Builder(717, new ComponentName(context, SyncJob.class))
                    .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY).setPersisted(true).build());
    }

    @Override public boolean onStartJob(JobParameters job) {
        executor.execute(() -> {
            boolean retry = false;
            // A 401 means the server rejects the session, so the job ends without retry; any other
            // failure asks for a retry with the backoff set in schedule.
            try { sync(this, null); } catch (Exception error) { retry = !(error instanceof Api.ApiException apiError && apiError.status == 401); }
            jobFinished(job, retry);
        });
        return true;
    }

    /**
     * Asks to be run again only while a token is stored.
     */
    @Override public boolean onStopJob(JobParameters job) { return !Session.token(this).isEmpty(); }

    /**
     * Does nothing when no FirebaseApp is set up. The token is stored where sync reads it.
     */
    public static void firebase(Context context) {
        try {
            if (FirebaseApp.getApps(context).isEmpty()) return;
            FirebaseMessaging.getInstance().getToken().addOnSuccessListener(token -> {
                context.getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
                schedule(context, false);
            });
        } catch (Exception ignored) {}
    }

    public static synchronized void sync(Context context, String peer) throws Exception {
        if (Session.token(context).isEmpty()) return;
        Api api = new Api(context);
        LocalStore store = new LocalStore(context);
        try {
            String push = context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("token", "");
            // Joins the push token with the stored encrypted session value, so the device is
            // registered again when either one changes, for example after a new login.
            String registered = push + Session.prefs(context).getString("token", "");
            if (!push.isEmpty() && !registered.equals(context.getSharedPreferences("push", Context.MODE_PRIVATE).getString("registered", ""))) {
                api.call("PUT", "/api/device", Api.json("token", push));
                context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString("registered", registered).apply();
            }
            JSONArray outgoing = store.pending();
            for (int index = 0; index < outgoing.length(); index++) {
                JSONObject item = outgoing.getJSONObject(index);
                // Entries that have a recorded error are skipped on every run.
                if (item.has("error")) continue;
                try {
                    String fileId = item.optString("fileId", "");
                    // Uploads only when no fileId is stored; the id is saved before the message is
                    // posted, so a retry after a failed POST reuses it.
                    if (item.has("path") && fileId.isEmpty()) {
                        JSONObject uploaded = api.upload(item.getString("peer"), new File(item.getString("path")),
                                item.getString("name"), item.getString("mime"));
                        fileId = uploaded.getString("id");
                        store.fileId(item.getString("id"), fileId);
                    }
                    // The reply is saved as a message before the outbox row and the local file are
                    // removed; clientId carries the outbox id.
                    JSONObject sent = (JSONObject) api.call("POST", "/api/messages",
                            Api.json("toId", item.getString("peer"), "clientId", item.getString("id"),
                                    "text", item.getString("text"), "fileId", fileId.isEmpty() ? JSONObject.NULL : fileId));
                    store.save(new JSONArray().put(sent));
                    store.sent(item.getString("id"));
                    if (item.has("path")) new File(item.getString("path")).delete();
                } catch (Api.ApiException error) {
                    // Kalıcı hatalar kaydedilir, diğerleri işi yeniden denemeye bırakır.
                    if (error.status == 400 || error.status == 403 || error.status == 404 || error.status == 413) store.error(item.getString("id"), error.getMessage());
                    else throw error;
                }
            }
            int stored = 0;
            // Runs at most 20 requests per pass, and a batch shorter than 100 is taken as the last
            // one: with 250 waiting, the batches are 100, 100 and 50.
            for (int batch = 0; batch < 20; batch++) {
                JSONArray messages = (JSONArray) api.call("GET", "/api/inbox", null);
                if (messages.length() == 0) break;
                store.save(messages);
                JSONArray ids = new JSONArray();
                for (int index = 0; index < messages.length(); index++) ids.put(messages.getJSONObject(index).getLong("id"));
                // Receipts are sent only after the batch is stored, so a message is never
                // acknowledged before it is saved locally.
                api.call("POST", "/api/receipts", Api.json("ids", ids, "read", false));
                stored += messages.length();
                if (messages.length() < 100) break;
            }
            if (stored > 0) SohbetApp.notify(context, stored + " yeni mesajınız var.");
            // Refreshes the whole conversation with peer when one is given.
            if (peer != null) store.save((JSONArray) api.call("GET", "/api/messages/" + peer, null));
        } finally {
            store.close();
        }
    }
}
