/*
 * Checks that the Instructions screen puts the folder name into its inst4 text, sends a screenview
 * hit with screen name Instructions, and finishes when inst_close is clicked.
 */
package at.ncn.topcharts;

import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class InstructionsTest {

    @Test
    public void showsTheFolderSendsTheScreenViewAndCloses() {
        Instructions activity = Robolectric.setupActivity(Instructions.class);

        String text = ((TextView) activity.findViewById(R.id.inst4)).getText().toString();
        assertTrue(text, text.contains(activity.getString(R.string.folder_name)));
        // The Tracker stub logs each hit under the tag "Tracker", with cd holding the screen name
        // and t the hit type.
        String hit = ShadowLog.getLogsForTag("Tracker").get(0).msg;
        assertTrue(hit, hit.contains("cd=Instructions") && hit.contains("t=screenview"));

        activity.findViewById(R.id.inst_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
