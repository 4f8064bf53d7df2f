/*
 * Runs when the alarm that GCMNotificationIntentService scheduled goes off. It posts under the
 * service's shared NOTIFICATION_ID, so a later alarm replaces the notification still showing
 * instead of adding a second one, and setAutoCancel removes it once tapped.
 */
package at.ncn.topcharts;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

/**
 * Posts the notification for the text that GCMNotificationIntentService put on the alarm as "msg".
 * A tap opens the sound list.
 */
public class AlarmReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String msg = intent.getStringExtra("msg");
        // Request code 0 and flags 0 with an equal FileExplorer intent give back the same
        // PendingIntent each time, so repeated alarms share one tap target.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                new Intent(context, FileExplorer.class), 0);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(msg)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(GCMNotificationIntentService.NOTIFICATION_ID, builder.build());
    }
}
