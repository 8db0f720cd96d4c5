/*
 * Opens the detail view for one product. It reads "sku_code" and "sku_name" from the launching
 * Intent's extras and hands them to FragmentPDV inside the place-order layout. Back then starts
 * MainActivity.
 */
package in.almedex.foodworldexpress;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

public class ActivityProductDetailVie extends ActionBarActivity {

	String SKU_CODE;
	String SKU_NAME;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_place_order);
		SKU_CODE = getIntent().getExtras().getString("sku_code");
		SKU_NAME = getIntent().getExtras().getString("sku_name");
		getSupportFragmentManager().beginTransaction().replace(R.id.container, FragmentPDV.newInstance("", SKU_CODE, SKU_NAME), "FragProdDetView").commit();
	}
	
	@Override
	public void onBackPressed() {
		// super pops a fragment back-stack entry if one exists, otherwise finishes; in either case
		// MainActivity is then started and this activity finished.
		super.onBackPressed();
		startActivity(new Intent(getApplicationContext(), MainActivity.class));
		finish();
	}
	

}
