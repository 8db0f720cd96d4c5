/*
 * Shows the healthy-eating content, which comes entirely from FragmentPages created with 1 and
 * "Healthy_Eating". The activity itself only sets up the same custom action bar used elsewhere,
 * titles it and reports a "Healthy Eating" screen view. It then places the fragment into
 * R.id.container under the tag "FragPages".
 */
package in.almedex.foodworldexpress;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class ActivityHealthyEating extends ActionBarActivity {

	TextView mWebView;
	Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthy_eating);
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
		int actionBarColor = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Healthy Eating";		
		Log.i("Setting screen name: " , scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Healthy Eating");
		title.setVisibility(View.VISIBLE);
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace removes whatever is already in the container, and the tag lets other code fetch
		// this fragment with findFragmentByTag. onCreate does not check savedInstanceState, so
		// after a configuration change this runs again and swaps the restored fragment for a fresh
		// one.
		ft.replace(R.id.container, FragmentPages.newInstance(1,"Healthy_Eating",""), "FragPages");
		// commit is asynchronous: the fragment is attached on a later main-thread pass, not before
		// onCreate returns.
		ft.commit();
	}
}
