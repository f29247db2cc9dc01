/*
 * Creates the high-importance messages notification channel when the process starts, and posts
 * status notices on it. notify always uses id 10, so each notice replaces the last one instead of
 * stacking. Tapping it opens MainActivity and dismisses the notice, and private visibility hides
 * the text on a secure lock screen.
 */
package tr.lanvevex.sohbet;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public final class SohbetApp extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("messages", "Yeni mesajlar", NotificationManager.IMPORTANCE_HIGH));
    }

    static void notify(Context context, String text) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pending = PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        context.getSystemService(NotificationManager.class).notify(10, new Notification.Builder(context, "messages")
                .setSmallIcon(R.drawable.ic_sohbet).setContentTitle("Mesajlaşma")
                .setContentText(text).setContentIntent(pending).setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE).build());
    }
}
