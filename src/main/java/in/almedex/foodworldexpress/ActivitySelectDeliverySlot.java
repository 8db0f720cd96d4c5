/*
 * Screen content comes entirely from FragmentSelectDeliverySlot, created with 1 and two empty
 * strings and placed in the container of the activity_select_sotore layout.
 */
package in.almedex.foodworldexpress;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

public class ActivitySelectDeliverySlot extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_sotore);
		FragmentManager fragmentManager = ActivitySelectDeliverySlot.this.getSupportFragmentManager();
		// Added without a tag, so later code can find it only by its container id.
		fragmentManager.beginTransaction().replace(R.id.container,FragmentSelectDeliverySlot.newInstance(1, "", "")).commit();
	}
}
