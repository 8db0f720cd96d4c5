/*
 * Shows the order feedback form, which comes entirely from FragmentOrderFeedback created with 1
 * and "Feedback_Form". The activity sets up the shared custom action bar, titles it "Order
 * Feedback" and reports a screen view of that name. It then swaps the fragment into
 * R.id.container, following the same pattern as ActivityHealthyEating.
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

public class ActivityOrderFeedback  extends ActionBarActivity{

	TextView mWebView;
	Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Reuses ActivityHealthyEating's layout, which supplies the R.id.container that the
		// transaction at the end targets.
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
		String scrName = "Order Feedback";		
		Log.i("Setting screen name: " , scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Order Feedback");
		title.setVisibility(View.VISIBLE);
		
		FragmentManager fragmentManager = getSupportFragmentManager();
		FragmentTransaction ft = fragmentManager.beginTransaction();
		// Uses the same tag "FragPages" as ActivityHealthyEating; within this activity, a lookup
		// by that tag returns the feedback fragment. The transaction is committed asynchronously.
		ft.replace(R.id.container, FragmentOrderFeedback.newInstance(1,"Feedback_Form",""), "FragPages");
		ft.commit();
	}
}
