package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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

public class FragmentSelectLandmark extends ListFragment {

	/**
	 * The argument keys must match those read in onCreateView. PIN goes into the store query and
	 * ADDRESS_ID into the update query.
	 */
	public static FragmentSelectLandmark newInstance(int sectionNumber, String pin, String address_id) {
		FragmentSelectLandmark fragment = new FragmentSelectLandmark();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		args.putString("PIN", pin);
		args.putString("ADDRESS_ID", address_id);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework recreates fragments through this public no-argument constructor, so state must
	 * come from the arguments Bundle.
	 */
	public FragmentSelectLandmark() {
	}

	// Declare progress pop up
	private ProgressDialog pDialog;
	
	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();

	ArrayList<HashMap<String, String>> productsList;

	ListView lv;
	
	// url to get all products list
	
	String PATH;
	String APP_ID;

	String url_all_products = "";
	String url_update_store;
	
	String pin;
	String address_id;

	// JSON Node names
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_CAT_CODE = "store_id";
	private static final String TAG_CAT_NAME = "store_name";
	// products JSONArray
	JSONArray products = null;
	SharedPreferences sp;

	public static final String ITEM_NAME = "itemName";
	public static final String MAJ_CAT_ID = "0";

	TextView tvItemName;
	TextView err_msg;
	// Google tracker class
	Tracker mTracker;
	int count = 0;
	String message = "";
	String store_code;
	String res_msg;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// ListFragment's getListView() needs this layout to hold a ListView with the id
		// android.R.id.list, besides err_msg and both buttons.
		View view = inflater.inflate(R.layout.fragment_layout_select_store, container, false);
		pin = getArguments().getString("PIN");
		address_id= getArguments().getString("ADDRESS_ID");
		err_msg = (TextView) view.findViewById(R.id.err_msg);

		Resources res =getResources();
		Random rand = new Random();
		
		PATH = res.getString(R.string.API_URL);
		APP_ID=res.getString(R.string.APP_ID);
		//This parameter is used to get the Global tracker
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		
		//Report the current screen name to analytics
		String scrName = "Select Landmark";
		Log.i("Setting screen name: ",scrName );
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// The URL is built once per view creation. A new pin needs a new fragment instance.
		url_all_products=PATH+"get_store_for_pin.php?APP_ID="+APP_ID+"&rand="+rand+"&pin="+pin;
		Log.d("Select Store URL", url_all_products);

		// Hashmap for ListView
		productsList = new ArrayList<HashMap<String, String>>();

		// Check for Internet Connection
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());

		// get connection status
		if (net.isConnectingToInternet()) {
			// Loading products in Background Thread
			new LoadAllProducts().execute();
		} else {
			AlertManager alert = new AlertManager();
			// No Internet Connection
			alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");

		}
		
		// Back to address page button
		Button btn_add_new_address=(Button) view.findViewById(R.id.btn_back);
		btn_add_new_address.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				getActivity().onBackPressed();
			}
		});
		
		Button btn_back_to_welcome=(Button) view.findViewById(R.id.btn_back_to_welcom);
		btn_back_to_welcome.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // WelcomeActivity is started on top of this one without finishing it.
                startActivity(new Intent(getActivity(),WelcomeActivity.class));
			}
		});
		
		//Method to get Shared Preference
		sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Background Async Task to assign the selected store to the address by making HTTP Request
	 * */
	
	class UpdateStoreInfoToAddress extends AsyncTask<String, String, String> {

		// 1 once the server has tied the store to the address
		int status;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Updating store info, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		@Override
		protected String doInBackground(String... args) {

			// getting JSON string from URL
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// url_update_store is assigned by the list click handler before this task is executed.
			JSONObject json = jParser.makeHttpRequest(url_update_store, "GET", params);

			// Check your log cat for JSON reponse
			Log.d("All Products: ", json.toString());
			// The store_code value is only read, not used. If a field is missing, the catch leaves
			// res_msg at its previous value.
			try {
				// Reading response fields; a missing field throws
				status = json.getInt(TAG_SUCCESS);
				json.getInt("store_code");
				res_msg = json.getString("message");
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after the update
			pDialog.dismiss();
			// Only a store that the server tied to the address is kept for later purpose.
			if (status == 1) {
				SharedPreferences.Editor editor = sp.edit();
				editor.putString("STORE_CODE", store_code);
				// commit() writes synchronously on the UI thread.
				editor.commit();
			}
			// the screen was left or recreated; a new view loads its own
			if (getView() == null) return;

			Toast.makeText(getActivity().getApplicationContext(), res_msg, Toast.LENGTH_SHORT).show();

			// On any other answer the user stays on the list to choose again. Otherwise MainActivity
			// is restarted on the new store, and the current activity is finished.
			if (status != 1) return;
			Intent i = new Intent();
			i.setClass(getActivity().getApplication(), MainActivity.class);
			getActivity().finish();
			startActivity(i);

		}

	}
	/**
	 * Background Async Task to Load all stores for the pin code by making HTTP Request
	 * */
	class LoadAllProducts extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// pDialog is shared with UpdateStoreInfoToAddress. It cannot be cancelled, so the
			// screen is blocked until onPostExecute dismisses it.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Available Stores, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {

			// getting JSON string from URL
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

			// Check your log cat for JSON reponse
			Log.d("All Products: ", json.toString());
			
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				// count and message are read before the success check, so onPostExecute can show
				// the message even when status is not 1.
				count = json.getInt("count");
				message = json.getString("message");

				// Any status other than 1 leaves productsList empty, and the list shows no rows.
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						// A missing field in any entry throws here and skips the rest of the
						// array. Entries added before it stay in productsList.
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						
						String store_code = c.getString("store_code");
						String service_line_no = c.getString("service_line_no");
						String area_landmark = c.getString("area_landmark");
						String area_name = c.getString("area_name");
						String active_ind = c.getString("active_ind");

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put("store_code", store_code);
						map.put("service_line_no", service_line_no);
						map.put("area_landmark", area_landmark);
						map.put("area_name", area_name);
						map.put("active_ind", active_ind);

						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// the screen was left or recreated; a new view loads its own
			if (getView() == null) return;

			/**
			 * Updating parsed JSON data into ListView
			 * */
			ListAdapter adapter = new SimpleAdapter(
					getActivity().getApplicationContext(), productsList,
					R.layout.select_service_area,
					new String[] { "store_code", "area_landmark","active_ind","service_line_no"},
					new int[] { R.id.pid, R.id.name, R.id.active_ind, R.id.service_line_no});

			// updating listview
			setListAdapter(adapter);
			lv = getListView();
			
			// on selecting a landmark, assign its store to the address
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {

					// getting values from selected ListItem
					String pid = ((TextView) view.findViewById(R.id.pid))
							.getText().toString();
					// These values are read back from the row's TextViews, not from productsList.
					// They work only because the SimpleAdapter binds store_code to R.id.pid,
					// active_ind to R.id.active_ind and service_line_no to R.id.service_line_no.
					String service_line_no = ((TextView) view.findViewById(R.id.service_line_no))
							.getText().toString();
					String active_ind = ((TextView) view.findViewById(R.id.active_ind))
							.getText().toString();

					Toast.makeText(getActivity(), active_ind, Toast.LENGTH_SHORT).show();
					// Only "N" or "n" blocks the selection. Any other value, including an empty
					// one, goes on to save the store and update the address.
					if(active_ind.equals("N") || active_ind.equals("n")){
						AlertManager al=new AlertManager();
						al.alert(getActivity(), "No Service Avalialble", "Service not available in Selected Landmark");
					}else{
						// Kept as STORE_CODE once the update request has tied it to the address.
						store_code = pid;
						
						// Building the update store url
 						Random rand = new Random();
						
						// pid, address_id and service_line_no are concatenated without URL
						// encoding, so they must already be query-safe.
						url_update_store=PATH+"update_store_to_address.php?APP_ID="+APP_ID+"&rand="+rand+"&store_code="+pid+"&address_id="+address_id+"&service_line_no="+service_line_no;
						Log.d("Update STore URL", url_update_store);

						// Check for Internet Connection
						ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());

						// get connection status
						if (net.isConnectingToInternet()) {
							// Updating store info in Background Thread
							new UpdateStoreInfoToAddress().execute();
						} else {
							AlertManager alert = new AlertManager();
							// No Internet Connection
							alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");

						}
						
					}


				}
			});
			// count and message come from the last LoadAllProducts response. If that response had
			// no "count" field, count keeps its earlier value (0 at first), so the error view is
			// shown, possibly with an empty message.
			if(count <= 0){
				err_msg.setText(message);
				err_msg.setVisibility(View.VISIBLE);

			}
		}
	}
}
