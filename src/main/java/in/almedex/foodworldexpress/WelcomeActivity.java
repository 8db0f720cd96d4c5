package in.almedex.foodworldexpress;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The launcher and landing screen. Its button leads a logged-in user to the shop and any other
 * user to Login.
 */
public class WelcomeActivity extends ActionBarActivity {

	Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_welcome);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Welcome";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		Button btn_start = (Button) findViewById(R.id.btn_start_shopping);
		btn_start.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Read on each tap, since a logout may have brought the user back here.
				boolean LOGGED = PreferenceManager.getDefaultSharedPreferences(WelcomeActivity.this).getBoolean("LOGGED", false);
				startActivity(new Intent(WelcomeActivity.this, LOGGED ? MainActivity.class : Login.class));
			}
		});
	}
}
