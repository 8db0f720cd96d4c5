/*
 * Shows a static contact screen under a custom action bar. The bar's default home icon and title
 * are hidden, the inflated action_bar_simple view is shown instead, its title text is set, and the
 * bar is painted with the action_bar color. A "Contact Us" screen view is reported through the
 * application's default tracker.
 */
package in.almedex.foodworldexpress;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityContactUs extends ActionBarActivity {

	Tracker mTracker;
		
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_contact_us);
		// Inflated with a null parent, so no parent layout params apply; setCustomView below
		// attaches it to the bar.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
		int actionBarColor = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		
		// The bar's own title display is turned off above, so the visible title comes only from
		// this text view.
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Contact Us");
		title.setVisibility(View.VISIBLE);
		
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Contact Us";
		Log.i("Setting screen name: " , scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}
}
