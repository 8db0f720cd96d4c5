package in.almedex.foodworldexpress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

/**
 * Places a cash on delivery order through FragmentPlaceOrder and shows its bill.
 */
public class ActivityPlaceOrder extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		FragmentManager fragmentManager = ActivityPlaceOrder.this.getSupportFragmentManager();
		// A recreated activity keeps its restored fragment, which has already sent the order.
		if (savedInstanceState == null)
			fragmentManager.beginTransaction().replace(R.id.container, FragmentPlaceOrder.newInstance(1, "COD", ""), "FragPlaceOrder").commit();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}
}
