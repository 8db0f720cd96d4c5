/*
 * Opens the landmark picker for one address by putting FragmentSelectLandmark, built from the PIN
 * and ADDRESS_ID extras, in the container. Either extra is null when absent and is passed on as it
 * is. The replace runs on every onCreate, so after a recreation the restored fragment is swapped
 * for a new one.
 */
package in.almedex.foodworldexpress;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBarActivity;

/**
 * Hosts FragmentSelectLandmark for the address in the PIN and ADDRESS_ID extras.
 */
public class SelectLandmark extends ActionBarActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_sotore);
		String pin = getIntent().getStringExtra("PIN");
		String address_id = getIntent().getStringExtra("ADDRESS_ID");
		FragmentManager fragmentManager = SelectLandmark.this.getSupportFragmentManager();
		fragmentManager.beginTransaction().replace(R.id.container, FragmentSelectLandmark.newInstance(1, pin, address_id)).commit();
	}
}
