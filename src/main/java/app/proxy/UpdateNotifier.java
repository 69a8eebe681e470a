/* Shows the update download's progress as one notification on its own channel. */
package app.proxy;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

public final class UpdateNotifier {

    /**
     * percent is read out of 100. When indeterminate is true the bar shows no amount.
     */
    public static void showProgress(Context ctx, String text, int percent, boolean indeterminate) {
        NotificationManager manager = ctx.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not make a second one, so calling this
        // on every progress step is harmless.
        manager.createNotificationChannel(new NotificationChannel("update", "Обновление", NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(ctx, "update").setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle(text).setProgress(100, percent, indeterminate).setOnlyAlertOnce(true).build();
        // The fixed id 1 makes each call replace the previous notification. setOnlyAlertOnce keeps
        // these updates silent after the first one.
        manager.notify(1, notification);
    }
}
