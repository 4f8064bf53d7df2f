package at.ncn.topcharts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Hands each incoming GCM message to GCMNotificationIntentService while holding a wake lock,
 * which the service releases through completeWakefulIntent.
 */
public class GcmBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // setClass redirects the received intent itself, so its extras reach the service
        // unchanged.
        startWakefulService(context, intent.setClass(context, GCMNotificationIntentService.class));
        // Marks the ordered broadcast as handled.
        setResultCode(Activity.RESULT_OK);
    }
}
