/*
 * Shows the instructions screen, fills the sound folder name into one of its texts, reports a
 * screen view to the app's analytics tracker, and closes when its button is pressed.
 */
package at.ncn.topcharts;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Instructions extends AppCompatActivity implements View.OnClickListener {

    Button close;
    TextView inst4;
    Tracker tracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.instructions);

        close = (Button) findViewById(R.id.inst_close);
        close.setOnClickListener(this);

        inst4 = (TextView) findViewById(R.id.inst4);
        // inst_4 is a format string that receives the folder_name string, the same folder the file
        // list reads.
        inst4.setText(String.format(getResources().getString(R.string.inst_4), getResources().getString(R.string.folder_name)));

        // Get tracker.
        tracker = ((Analytics) getApplication()).getTracker(
                Analytics.TrackerName.APP_TRACKER);
        // Set screen name.
        tracker.setScreenName("Instructions");
        // Send a screen view.
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    @Override
    public void onClick(View view) {
        switch(view.getId()){

            // Only the close button is registered with this listener, and it ends the activity.
            case R.id.inst_close:
                finish();
                break;
        }
    }
}
