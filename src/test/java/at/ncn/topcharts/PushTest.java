/*
 * Robolectric tests for the push path. A GCM broadcast reaches GcmBroadcastReceiver, which starts
 * GCMNotificationIntentService under a wake lock; the service schedules an alarm carrying the
 * notification text in "msg", and firing that alarm posts the notification. Robolectric records
 * the started service but does not run it, so deliver() creates it and calls onHandleIntent
 * itself, then checks that the wake lock was taken and then released.
 */
package at.ncn.topcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.Arrays;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application application = RuntimeEnvironment.getApplication();
    private final AlarmManager alarmManager = (AlarmManager) application.getSystemService(Context.ALARM_SERVICE);

    @Test
    public void aMessageBecomesANotificationAtElevenThroughTheAlarm() {
        // The "m" extra carries the message text.
        ScheduledAlarm alarm = deliver(message().putExtra("m", "New number one"));

        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        Calendar at = Calendar.getInstance();
        Calendar now = (Calendar) at.clone();
        at.setTimeInMillis(alarm.triggerAtTime);
        assertEquals(now.get(Calendar.DAY_OF_YEAR), at.get(Calendar.DAY_OF_YEAR));
        assertEquals(11, at.get(Calendar.HOUR_OF_DAY));
        // The alarm must fall today at 11:MM:12, with MM anywhere from 1 to 58, for example
        // 11:37:12.
        assertTrue(at.get(Calendar.MINUTE) >= 1 && at.get(Calendar.MINUTE) <= 58);
        assertEquals(12, at.get(Calendar.SECOND));

        // Firing the alarm sends its pending broadcast, and idling the main looper delivers it, so
        // the notification exists by the next lines.
        shadowOf(alarmManager).fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        NotificationManager notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notificationManager).getNotification(GCMNotificationIntentService.NOTIFICATION_ID);
        assertEquals(application.getString(R.string.app_name), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("New number one", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(FileExplorer.class.getName(),
                shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void theServiceSendsChartsAndDeletedNoticesAndSkipsErrorsAndEmptyMessages() {
        // A send_error and a message without an "m" extra must both schedule no alarm.
        assertNull(deliver(message().putExtra("message_type", "send_error")));
        assertNull(deliver(message()));
        String[] updates = application.getResources().getStringArray(R.array.update_message);
        // The text "charts_updated" is replaced by one of the update_message strings.
        assertTrue(Arrays.asList(updates).contains(text(deliver(message().putExtra("m", "charts_updated")))));
        assertTrue(text(deliver(message().putExtra("message_type", "deleted_messages")))
                .startsWith("Deleted messages on server: "));
    }

    /**
     * Uses the action and category of an incoming GCM message so the broadcast reaches
     * GcmBroadcastReceiver.
     */
    private static Intent message() {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("at.ncn.topcharts");
    }

    private static String text(ScheduledAlarm alarm) {
        // Reads the "msg" extra from the intent saved in the alarm's PendingIntent.
        return shadowOf(alarm.operation).getSavedIntent().getStringExtra("msg");
    }

    /** Broadcasts the message, runs the service it starts and returns the alarm it set, if any. */
    private ScheduledAlarm deliver(Intent broadcast) {
        application.sendBroadcast(broadcast);
        shadowOf(Looper.getMainLooper()).idle();
        Intent serviceIntent = shadowOf(application).getNextStartedService();
        assertEquals(GCMNotificationIntentService.class.getName(), serviceIntent.getComponent().getClassName());
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());

        // onHandleIntent is called directly on the test thread. The service must release the wake
        // lock before it returns, or the assertion below fails.
        Robolectric.buildService(GCMNotificationIntentService.class, serviceIntent).create().get()
                .onHandleIntent(serviceIntent);

        assertFalse(wakeLock.isHeld());
        // Gives null when no alarm is scheduled.
        return shadowOf(alarmManager).peekNextScheduledAlarm();
    }
}
