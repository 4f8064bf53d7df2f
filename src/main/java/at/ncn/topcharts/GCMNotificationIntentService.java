/*
 * Handles incoming cloud messages and turns them into a delayed notification by scheduling an
 * alarm broadcast to AlarmReceiver. A message whose "m" value is "charts_updated" gets a random
 * text from the update_message array, while any other "m" value is used as the text itself.
 * Deleted-message notices are also scheduled, and send errors are only logged. The wakeful intent
 * is completed on every path.
 */
package at.ncn.topcharts;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.Calendar;
import java.util.Random;

public class GCMNotificationIntentService extends IntentService {

    public static final int NOTIFICATION_ID = 1;
    private NotificationManager mNotificationManager;
    NotificationCompat.Builder builder;

    public static final String TAG = "GCMNotificationIntent";

    public GCMNotificationIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
        String messageType = gcm.getMessageType(intent);

        // An intent with empty extras skips all handling but is still completed below.
        if (!extras.isEmpty()) {
            if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
                Log.e("TAG", "GCM Error: " + extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
                sendNotification("Deleted messages on server: "+extras.toString());
                Log.e("TAG", "Deleted messages on server: "+extras.toString());
            } else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType) && extras.containsKey("m")) {
                if(extras.get("m").equals("charts_updated")){
                    String[] updateMessage = getResources().getStringArray(R.array.update_message);
                    Random random = new Random();
                    String randMessage = updateMessage[random.nextInt(updateMessage.length)];
                    sendNotification(randMessage);
                } else {
                    sendNotification(extras.get("m").toString());
                }
                Log.i(TAG, "Received: " + extras.toString());
            }
        }

        // Reached on every path, after handling or when extras are empty.
        GcmBroadcastReceiver.completeWakefulIntent(intent);
    }

    /**
     * Posts nothing itself; it schedules the message as the "msg" extra for AlarmReceiver.
     */
    private void sendNotification(String msg) {
        Intent alarmIntent = new Intent(this, AlarmReceiver.class);
        alarmIntent.putExtra("msg", msg);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a newer message
        // replaces the extra and the alarm of an earlier one that has not fired yet.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        Random random = new Random();
        // nextInt(58) gives 0 to 57, so the minute is 1 to 58; a draw of 29 schedules 11:30:12.
        int rand = random.nextInt(58) + 1;

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 11);
        calendar.set(Calendar.MINUTE, rand);
        calendar.set(Calendar.SECOND, 12);

        AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        // The time is today's date; if 11:xx has already passed, AlarmManager fires the alarm
        // right away.
        am.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), pendingIntent);
        Log.d(TAG, "Notification scheduled successfully.");
    }
}
