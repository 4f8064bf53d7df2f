/*
 * Shows a star-rating screen and hands the chosen value back to the calling activity as the float
 * extra "rating" when either button is pressed, then finishes. The bar's listener keeps the latest
 * value in a field, so both buttons read the same state, and it is 0 if the stars were never
 * touched. Only the rate button stores the "rated" flag and returns RESULT_OK; cancel returns
 * RESULT_CANCELED. Each outcome also sends an analytics event.
 */
package at.ncn.topcharts;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class Rate extends AppCompatActivity implements View.OnClickListener, RatingBar.OnRatingBarChangeListener {
	RatingBar stars;
	TextView rateText;
	Button close, rate;
	Tracker tracker;
	/**
	 * Stays 0 until the bar's listener first fires.
	 */
	float resultRating = 0;

	SharedPreferences someData;
	public String filename = "MySharedString";

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rate);
		// Opened in private mode under the same file name other screens may read; the "rated"
		// flag written on confirm lives here.
		someData = getSharedPreferences(filename, MODE_PRIVATE);

		rateText = (TextView) findViewById(R.id.rate_text);
		// The app name fills the placeholder in the rate_text string resource.
		rateText.setText(String.format(getResources().getString(R.string.rate_text),getResources().getString(R.string.app_name)));

		close = (Button) findViewById(R.id.btn_cancel);
		rate = (Button) findViewById(R.id.btn_rate);
		close.setOnClickListener(this);
		rate.setOnClickListener(this);

		stars = (RatingBar) findViewById(R.id.stars);
		stars.setOnRatingBarChangeListener(this);

		//Get Tracker
		tracker = ((Analytics) getApplication()).getTracker(Analytics.TrackerName.APP_TRACKER);
		//Screen Anzeige
		tracker.setScreenName("Rate");
		// The screen-view hit is sent on every onCreate, so a recreated activity reports the
		// screen again.
		tracker.send(new HitBuilders.AppViewBuilder().build());

	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.btn_cancel) { // Cancel
			Intent myResult = new Intent();
			myResult.putExtra("rating", resultRating);
			setResult(Activity.RESULT_CANCELED, myResult);
			// The float goes into the action text as written, e.g. 3.5 gives "canceled with 3.5
			// Stars".
			tracker.send(new HitBuilders.EventBuilder().setCategory("Rate").setAction("canceled with " + resultRating + " Stars").setLabel("").setValue(1).build());
			finish();
		} else if (v.getId() == R.id.btn_rate) { // Rate
			SharedPreferences.Editor edit = someData.edit();
			edit.putBoolean("rated", true);
			// commit writes synchronously, so the flag is on disk before finish returns control to
			// the caller.
			edit.commit();

			Intent myResult = new Intent();
			myResult.putExtra("rating", resultRating);
			setResult(Activity.RESULT_OK, myResult);
			tracker.send(new HitBuilders.EventBuilder().setCategory("Rate").setAction("rated with " + resultRating + " Stars").setLabel("").setValue(1).build());
			finish();
		}
	}
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		// fromUser is ignored, so changes made in code also update the returned value.
		resultRating = rating;
	}
}
