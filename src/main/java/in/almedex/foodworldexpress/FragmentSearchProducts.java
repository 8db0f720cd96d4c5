/*
 * Searches products for the user's store and lists the results. Building the view reads the store
 * code, login flag and user id from the default shared preferences, sends an analytics screen
 * view, and opens the login or address screen when those values are missing. Each search-button
 * click builds a GET URL from the typed text and starts LoadAllProducts. That task shows a
 * blocking dialog, parses the JSON response on a background thread into productsList and the label
 * fields, and then binds everything to the list through a LazyAdapter.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LazyAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentSearchProducts extends ListFragment {
	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> productsList;
	/**
	 * Static, so one value is shared by every instance of this class; the click handler writes it
	 * just before starting LoadAllProducts, which reads it in doInBackground.
	 */
	private static String url_all_products = "";
	// JSON Node names
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_SKU_NAME = "sku_name";
	private static final String TAG_MRP = "mrp";
	private static final String TAG_OFFER_PRICE = "offer_price";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_SKU_CODE = "sku_code";
	private static final String TAG_AVAILABILITY = "availability";

	// products JSONArray
	JSONArray products = null;
	/**
	 * The label and image-path fields are filled by doInBackground and read by onPostExecute, so
	 * they hold the values from the most recent response that parsed that far.
	 */
	String STORE_CODE, USER_ID,LBL_MRP,LBL_OFFER_PRICE,LBL_CURRENCY,IMAGE_PATH;
	String[] imgUrls;
	EditText search_text;
	ImageButton search_image_button;
	TextView tvItemName;
	public static final String MAJ_CAT_ID = "0";
	public static final String ITEM_NAME = "itemName";
	ListView lv;	
	SharedPreferences sp;
	Boolean LOGGED;
	Tracker mTracker;
	Integer TOTAL_RES_COUNT;
	String PATH,APP_ID;
	/**
	 * Only sub_cat_name is read back in this class, as the title; page_type and sub_cat_code are
	 * stored in the arguments but not used here.
	 */
	public static FragmentSearchProducts newInstance(String page_type, String subCatCode,String subCatName) {
		FragmentSearchProducts fragment = new FragmentSearchProducts();
		Bundle args = new Bundle();
		args.putString("page_type",page_type);
		args.putString("sub_cat_code",subCatCode);
		args.putString("sub_cat_name",subCatName);
		fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_search_products_list, container,false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		STORE_CODE	= sp.getString("STORE_CODE", "");
		LOGGED		= sp.getBoolean("LOGGED", false);
		USER_ID		= sp.getString("USER_ID", "");
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Search Products";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// Neither check returns early, so the view is still built and returned after the other
		// activity is started, and both activities can be started on one call.
		if (!LOGGED) {
			Intent i = new Intent();
			i.setClass(getActivity(), Login.class);
			Toast.makeText(getActivity().getApplicationContext(), "Please Login to shop !", Toast.LENGTH_SHORT).show();
			startActivity(i);
		}
		// An empty stored store code sends the user to add an address, since the search URL needs
		// a store code.
		if (STORE_CODE.length()<=0) {
			Intent i = new Intent();
			i.setClass(getActivity(), AddNewAddress.class);
			Toast.makeText(getActivity().getApplicationContext(), "!", Toast.LENGTH_SHORT).show();
			startActivity(i);
		}
		tvItemName=(TextView)view.findViewById(R.id.frag2_text);
		tvItemName.setText(getArguments().getString("sub_cat_name"));

		search_text 		= (EditText)view.findViewById(R.id.search_text);
		search_image_button = (ImageButton)view.findViewById(R.id.search_image_btn);
		Resources res = getResources();
		PATH		=res.getString(R.string.API_URL);
		APP_ID 		=res.getString(R.string.APP_ID);
		// Each click rebuilds the URL and makes a fresh productsList, so a new search never
		// appends to the rows of the previous one.
		search_image_button.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				Random rand = new Random();
				String search_string = search_text.getText().toString();
				// Uri.encode escapes the query text, so "red rice" is sent as "red%20rice" and
				// characters such as '&' cannot split the query string.
				url_all_products = PATH+"get_search_products.php?APP_ID="+APP_ID+"&rand="+rand+"&store_code="+STORE_CODE+"&search_string="+Uri.encode(search_string)+"&user_id="+USER_ID;
				// Hashmap for ListView
				productsList = new ArrayList<HashMap<String, String>>();

				// Loading products in Background Thread
				ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
				// When offline only the alert is shown; no task starts and the list keeps whatever
				// adapter it already had.
				Boolean isInternetPresent = cd.isConnectingToInternet();
				if (isInternetPresent) {
					new LoadAllProducts().execute();
				} else {
					AlertManager alert =new AlertManager();
					alert.alert(getActivity(),"No Internet Connection","Please check your data connection or Wifi is ON !");
				}
				// Moves focus from the text field to the button once the search has been started
				// or refused.
				search_image_button.requestFocus();
			}
		});
		return view;
	}
	/**
	 * Background Async Task to Load all product by making HTTP Request
	 * */
	class LoadAllProducts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading products. Please wait...");
			pDialog.setIndeterminate(false);
			// The user can't dismiss this dialog; only onPostExecute closes it.
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",params);

			// Check your log cat for JSON reponse
			Log.d("All Products: ", json.toString());

			// The count, both labels, the currency and the image path are read before success is
			// checked, so if any of them is missing a JSONException skips the whole list and
			// productsList stays empty.
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				TOTAL_RES_COUNT =json.getInt("count");
				LBL_MRP =json.getString("mrp_label");
				LBL_OFFER_PRICE =json.getString("offer_price_label");
				LBL_CURRENCY =json.getString("currency");
				IMAGE_PATH =json.getString("image_path");
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						// Every product object must carry all eight keys. If the third object
						// lacks "incart", getString throws, the loop stops there, and only the
						// first two rows are kept.
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_SKU_CODE);
						String name = c.getString(TAG_SKU_NAME);
						String mrp = c.getString(TAG_MRP);
						String offer_price = c.getString(TAG_OFFER_PRICE);
						String availability = c.getString(TAG_AVAILABILITY);
						String image = c.getString(TAG_IMAGE);
						String incart = c.getString("incart");
						String incartQty = c.getString("incartQty");
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_SKU_CODE, id);
						map.put(TAG_SKU_NAME, name);
						map.put(TAG_MRP, mrp);
						map.put(TAG_OFFER_PRICE, offer_price);
						map.put(TAG_AVAILABILITY, availability);
						map.put(TAG_IMAGE, image);
						map.put("incart", incart);
						map.put("incartQty", incartQty);
						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
			} catch (JSONException e) {e.printStackTrace();}

			// The result is not used; onPostExecute ignores its argument and reads the shared
			// fields instead.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();

			/**
			 * Updating parsed JSON data into ListView
			 * */
			lv = getListView();

			// The adapter gets the rows together with the labels, currency and image path taken
			// from the same response, plus the mode string "search" and an empty last argument.
			LazyAdapter adapter1 = new LazyAdapter(new FragmentLoadProducts(), getActivity(), productsList,LBL_MRP,LBL_OFFER_PRICE,IMAGE_PATH,LBL_CURRENCY,"search","");

			// Sets the adapter on the ListView itself, replacing the previous results each time a
			// search finishes.
			lv.setAdapter(adapter1);

		}

	}

}
