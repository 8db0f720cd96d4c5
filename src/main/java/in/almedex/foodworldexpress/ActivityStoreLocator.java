/*
 * Shows stores as markers on a Google map. Once the map fragment yields a GoogleMap and the device
 * is online, a background task fetches the store list as JSON from the API's get_all_stores.php.
 * The task fills parallel per-field arrays indexed by store, and onPostExecute then adds one
 * marker per store on the UI thread. The fields count and the arrays are shared state:
 * doInBackground writes them, and onPostExecute reads them after the background step has finished.
 * Setup runs once per activity instance, because a non-null mMap stops setUpMapIfNeeded from
 * repeating it on resume.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityStoreLocator extends ActionBarActivity {


	/**
	 * Null until the map fragment returns a map; once set, it is never cleared, so the store load
	 * is attempted only once.
	 */
	GoogleMap mMap;
	TextView mWebView;
	JSONParser jParser = new JSONParser();
	ProgressDialog pDialog;
	ArrayList<HashMap<String, String>> productsList;
	JSONArray products = null;

	/**
	 * Number of stores from the last successful response; it stays 0 when status isn't 1, so
	 * onPostExecute then adds no markers.
	 */
	int count;
	/**
	 * Parallel arrays: index i in every one of them describes the same store, in the order the
	 * response lists them.
	 */
	Double lat[];
	Double lang[];
	String store_code[];
	String store_name[];
	String address_line1[];
	String address_line2[];
	String city[];
	String state[];
	String country[];
	String pin[];
	String[] landmark;
	String[] land_line;
	String[] mobile;

	String PATH;
	String TOTAL_RES_COUNT;
	String APP_ID;
	String IMAGE_PATH;
	String USER_ID;
	String SUB_TOTAL;
	String LBL_CURRENCY;
	String LBL_OFFER_PRICE;
	String LBL_MRP;
	String STORE_CODE;
	String minVal;

	String cartText = "My Cart (0)";
	String totalAmount = "";
	String subTotal = "";
	String delCharges = "";
	String grandTotal = "";

	Tracker mTracker;

	/**
	 * Built in onPreExecute on the UI thread before doInBackground reads it.
	 */
	String url_all_products;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_locator);
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(
				R.layout.action_bar_simple, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Store Locator");
		title.setVisibility(View.VISIBLE);
		int actionBarColor = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Store Locator";		
		Log.i("Setting screen name: " , scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		setUpMapIfNeeded();
	}

	/**
	 * Retries map setup if getMap returned null earlier; otherwise the non-null mMap makes this a
	 * no-op.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		setUpMapIfNeeded();
	}

	private void setUpMapIfNeeded() {
		if (mMap == null) {
			// getMap can return null when the map isn't ready, so setup is deferred to a later
			// onResume.
			mMap = ((SupportMapFragment) getSupportFragmentManager()
					.findFragmentById(R.id.map)).getMap();
			if (mMap != null) {
				setUpMap();
			}
		}
	}

	private void setUpMap() {
		ConnectionDetector net = new ConnectionDetector(
				getApplicationContext());

		// When offline, the alert is shown but mMap is already set, so later onResume calls do not
		// retry the load.
		if (net.isConnectingToInternet()) {
			new LoadAllProducts().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getApplicationContext(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
	}

	/**
	 * Every call adds one marker with the map_marker icon, then recentres on the same fixed
	 * coordinates at zoom 15 and animates to zoom 11 over 2000 ms. With 5 stores, the camera
	 * therefore ends at that fixed point at zoom 11, whichever stores were added.
	 */
	void addMarker(Double lat, Double lang, String title, String snippet) {
		mMap.addMarker(new MarkerOptions().position(new LatLng(lat, lang))
				.title(title).snippet(snippet)
				.icon(BitmapDescriptorFactory.fromResource(R.drawable.map_marker)));
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(12.971563,
				77.593689),15));
		mMap.animateCamera(CameraUpdateFactory.zoomTo(11), 2000, null);
	}	

	/**
	 * onPreExecute builds the URL on the UI thread, doInBackground fetches and parses it off the
	 * UI thread, and onPostExecute places the markers. The String parameters and result are
	 * unused.
	 */
	class LoadAllProducts extends AsyncTask<String, String, String> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Random rand = new Random();
			Resources res = getResources();
			PATH=res.getString(R.string.API_URL);
			APP_ID=res.getString(R.string.APP_ID);
			// The query carries APP_ID and a rand value taken from the string form of a new Random
			// object.
			url_all_products = PATH + "get_all_stores.php?APP_ID="+APP_ID+"&rand="+rand;
			Log.d("STore locator Url", url_all_products);
		}

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// GET with an empty parameter list, since the whole query is already in the URL.
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",
					params);
			Log.d("StoreLocator JSon: ", json.toString());
			try {
				// Only status 1 counts as success; any other value leaves count and the arrays
				// untouched.
				int success = json.getInt("status");
				if (success == 1) {
					products = json.getJSONArray("products");
					count = products.length();
					Log.d("Store Length", String.valueOf(products.length()));
					lat = new Double[count];
					lang = new Double[count];
					store_code = new String[count];
					store_name = new String[count];
					address_line1 = new String[count];
					address_line2 = new String[count];
					city = new String[count];
					state = new String[count];
					country = new String[count];
					pin = new String[count];
					landmark = new String[count];
					land_line = new String[count];
					mobile = new String[count];

					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// getString throws JSONException on a missing key, and the catch then ends
						// parsing. Example: with 5 stores and index 2 lacking "pin", entries 0 and
						// 1 are complete, index 2 stops before mobile, and onPostExecute shows 2
						// markers.
						lat[i] = Double.parseDouble(c.getString("lat"));
						lang[i] = Double.parseDouble(c.getString("lang"));
						store_code[i] = c.getString("store_code");
						store_name[i] = c.getString("store_name");
						address_line1[i] = c.getString("address_line1");
						address_line2[i] = c.getString("address_line2");
						city[i] = c.getString("city");
						state[i] = c.getString("state");
						country[i] = c.getString("country");
						pin[i] = c.getString("pin");
						landmark[i] = c.getString("landmark");
						land_line[i] = c.getString("landline");
						mobile[i] = c.getString("mobile");
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// onPostExecute reads the fields filled above, not this return value.
			return null;
		}

		/**
		 * Runs on the UI thread, where map calls must happen; it reads only the first count
		 * entries of each array, and stops at a store whose record lacked a field: its last
		 * field, mobile, was never read.
		 */
		protected void onPostExecute(String file_url) {
			for(int i=0;i<count && mobile[i] != null;i++){
				// Title example: store name, a comma, then the second address line; the snippet
				// puts the landline and landmark on lines of their own, and mobile is not shown.
				String title= store_name[i]+", "+address_line2[i];
				String snippet= "Address: "+ address_line1[i] + ", "+ address_line2[i]
						+  ", "+  city[i]
								+  ", "+  pin[i]
										+  ", "+  state[i]
												+  ", "+  country[i] 
														+ "\nLandline:  "+land_line[i]
																+ "\nLandmark:  "+landmark[i] ;
				addMarker(lat[i], lang[i], title, snippet);
			}
		}
	}
}
