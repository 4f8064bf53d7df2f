/*
 * Robolectric tests for the Rate screen's two ways out, both of which finish the activity. Rating
 * returns RESULT_OK with the stars as a float "rating" extra, stores "rated" as true and logs an
 * event hit. Cancelling straight away returns RESULT_CANCELED with rating 0 and stores nothing.
 */
package at.ncn.topcharts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RateTest {

    @Test
    public void ratingThreeStarsReturnsThemAndRemembersIt() {
        Rate activity = Robolectric.setupActivity(Rate.class);
        String text = ((TextView) activity.findViewById(R.id.rate_text)).getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.app_name)));

        ((RatingBar) activity.findViewById(R.id.stars)).setRating(3);
        activity.findViewById(R.id.btn_rate).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        // The delta of 0 demands exactly 3.0f, and the default of -1 would show up if the extra
        // were missing.
        assertEquals(3.0f, shadow.getResultIntent().getFloatExtra("rating", -1), 0);
        assertTrue(prefs(activity).getBoolean("rated", false));
        List<ShadowLog.LogItem> hits = ShadowLog.getLogsForTag("Tracker");
        // Reads the last Tracker hit, since earlier hits may be logged too. Its event action must
        // include the rating, as in "rated with 3.0 Stars".
        assertTrue(hits.get(hits.size() - 1).msg.contains("ea=rated with 3.0 Stars"));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingAtOnceReturnsNoStarsAndLeavesRatedUnset() {
        Rate activity = Robolectric.setupActivity(Rate.class);

        activity.findViewById(R.id.btn_cancel).performClick();

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_CANCELED, shadow.getResultCode());
        // Cancel still sets a result intent, and its rating is 0 because no star was chosen.
        assertEquals(0.0f, shadow.getResultIntent().getFloatExtra("rating", -1), 0);
        assertFalse(prefs(activity).contains("rated"));
        assertTrue(activity.isFinishing());
    }

    private static SharedPreferences prefs(Rate activity) {
        // Opens the preferences file named by the activity's filename field, which is where
        // "rated" is checked.
        return activity.getSharedPreferences(activity.filename, Context.MODE_PRIVATE);
    }
}
