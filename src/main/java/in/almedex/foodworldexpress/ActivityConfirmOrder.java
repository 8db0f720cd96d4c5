/*
 * Shows the order confirmation screen and reports a "Confirm Order" screen view through the
 * application's shared analytics tracker. Connectivity is checked only when the confirm button is
 * tapped. With a connection it opens ActivityPlaceOrder and finishes itself, so Back does not
 * return here. Without one it shows an alert and stays on this screen.
 */
package in.almedex.foodworldexpress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;

public class ActivityConfirmOrder extends ActionBarActivity {

	/**
	 * Set in onCreate from AnalyticsApplication; the cast there throws ClassCastException if the
	 * app's Application object is of another class.
	 */
	Tracker mTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_confirm_order);

		Button confirm_order = (Button) findViewById(R.id.confirm_order);
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Confirm Order";		
		Log.i("Setting screen name: " , scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		confirm_order.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				ConnectionDetector net = new ConnectionDetector(
						getApplicationContext());
				String title = "No Internet Connection";
				String msg = "Please check your data connection or Wifi is ON !";

				// Checked at click time, not once in onCreate, so a user who turns data on can
				// simply tap again.
				if (net.isConnectingToInternet()) {
					Intent in1 = new Intent(getApplicationContext(), ActivityPlaceOrder.class);
					// If an ActivityPlaceOrder is already in the task, the activities above it are
					// cleared and that instance is reused rather than a second copy being stacked.
					in1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(in1);
					finish();
				} else {
					AlertManager alert = new AlertManager();
					alert.alert(ActivityConfirmOrder.this, title,
							msg);
				}
			}
		});
	}
}
