/*
 * Handles Firebase push events. A new push token is stored for SyncJob to register with the
 * server. An incoming message, while logged in, shows a notice and schedules an expedited sync.
 */
package tr.lanvevex.sohbet;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public final class PushService extends FirebaseMessagingService {
    @Override
    public void onNewToken(String token) {
        getSharedPreferences("push", MODE_PRIVATE).edit().putString("token", token).apply();
        SyncJob.schedule(this, true);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        if (Session.token(this).isEmpty()) return;
        SohbetApp.notify(this, "Yeni bir güncelleme var. Mesajlar alınıyor…");
        SyncJob.schedule(this, true);
    }
}
