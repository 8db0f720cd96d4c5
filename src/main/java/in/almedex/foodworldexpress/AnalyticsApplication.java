package in.almedex.foodworldexpress;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * The application: hands every screen one shared analytics tracker.
 */
public class AnalyticsApplication extends Application {

	// No tracking id is known for this app; this one is a placeholder.
	private static final String TRACKING_ID = "UA-00000000-1";

	private Tracker mTracker;

	synchronized public Tracker getDefaultTracker() {
		if (mTracker == null) {
			mTracker = GoogleAnalytics.getInstance(this).newTracker(TRACKING_ID);
		}
		return mTracker;
	}
}
