/*
 * Fetches the list of policies from the server, shows it in a list, and opens a detail fragment
 * for the tapped entry. onCreateView reads the base URL and app id from resources and the login
 * state and store code from default preferences. It logs a screen view, sends the user to Login or
 * AddNewAddress when needed, builds the request URL, and starts LoadAllProducts only when a
 * connection is reported. The task shows a blocking progress dialog and fetches and parses the
 * JSON on a background thread into productsList. Back on the main thread it binds that list to the
 * ListView and installs the click handler.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPolicies extends ListFragment {
	private ProgressDialog pDialog;

	JSONParser jParser = new JSONParser();

	ArrayList<HashMap<String, String>> productsList;

	TextView tvItemName;
	ListView lv;

	String PATH;
	String APP_ID;

	Boolean LOGGED;
	String USER_ID;
	String STORE_CODE;

	public static final String ITEM_NAME = "itemName";
	public static final String MAJ_CAT_ID = "0";

	/**
	 * Static, so it is shared by every instance of this class; each onCreateView overwrites it
	 * before starting the task, and the task reads whatever value was written last.
	 */
	private static String url_all_products = "";

	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_CAT_CODE = "cat_code";
	private static final String TAG_CAT_NAME = "cat_name";

	SharedPreferences sp;

	JSONArray products = null;

	Tracker mTracker;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static FragmentPolicies newInstance(int sectionNumber,
			String maj_cat_code, String maj_cat_name) {

		// Arguments go in a Bundle so they survive when the framework recreates the fragment
		// through the empty constructor; onCreateView here never reads them.
		FragmentPolicies fragment = new FragmentPolicies();

		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);

		args.putString("maj_cat_code", maj_cat_code);
		args.putString("maj_cat_name", maj_cat_name);

		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * The framework needs a public no-argument constructor to recreate the fragment.
	 */
	public FragmentPolicies() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_products_sub_cateogry,
				container, false);

		Resources res = getResources();
		// The script name is appended directly to this value at the URL step below, so the
		// resource must already end with the path separator.
		this.PATH = res.getString(R.string.API_URL);
		this.APP_ID = res.getString(R.string.APP_ID);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Missing keys default to "" and false, so on a fresh install both redirect branches below
		// run.
		STORE_CODE = sp.getString("STORE_CODE", "");
		LOGGED = sp.getBoolean("LOGGED", false);
		USER_ID = sp.getString("USER_ID", "");

		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();
		mTracker = application.getDefaultTracker();

		// Set screen name.
		// Where scrName is a String representing the screen name.
		String scrName = "Policies";

		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Each redirect only starts another activity; this method keeps going and still starts the
		// load, and both redirects can fire in one call.
		if (!LOGGED) {
			Intent intent = new Intent();

			intent.setClass(getActivity(), Login.class);

			Toast.makeText(getActivity().getApplicationContext(),
					"Please Login to Shop !", Toast.LENGTH_SHORT).show();

			startActivity(intent);
		}

		if (STORE_CODE.length() <= 0) {
			Intent intent = new Intent();

			intent.setClass(getActivity(), AddNewAddress.class);

			Toast.makeText(getActivity().getApplicationContext(),
					"!", Toast.LENGTH_SHORT).show();

			startActivity(intent);

		}

		tvItemName = (TextView) view.findViewById(R.id.frag2_text);
		tvItemName.setText("Policies");

		// For example, PATH "X/" and APP_ID "5" give "X/get_policy_list.php?APP_ID=5"; no store
		// code or user id is sent.
		url_all_products = PATH + "get_policy_list.php?APP_ID=" + APP_ID ;

		// Hashmap for ListView
		productsList = new ArrayList<HashMap<String, String>>();

		String title = "No Internet Connection";
		String msg = "Please check your data connection or Wifi is ON !";
		
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());

		// When offline, only an alert is shown; no task runs and the list stays empty until the
		// view is created again.
		if(net.isConnectingToInternet())
			new LoadAllProducts().execute();
		else
		{
			AlertManager alert = new AlertManager();
			alert.alert(getActivity(), title, msg);
		}
		
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here keeps the non-cancelable dialog from outliving the view when it goes
		// before the task finishes.
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	class LoadAllProducts extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Stored in the shared field so that both onPostExecute and onDestroyView can dismiss
			// it.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Offer Types. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			
			Log.d("Policy List URL", url_all_products);
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",
					params);

			// Check your log cat for JSON reponse
			Log.d("Policy List: ", json.toString());

			// A missing or non-1 status leaves the list empty; any JSONException ends parsing, but
			// rows added before it stay in the list.
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						// Each element must carry policy_id, policy_name and policy_file; a
						// missing key throws and stops the loop at that element.
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString("policy_id");
						String policy_name = c.getString("policy_name");
						String policy_file = c.getString("policy_file");

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put("policy_id", id);
						map.put("policy_name", policy_name);
						map.put("policy_file", policy_file);

						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// The result is unused; onPostExecute receives null.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// dismiss the dialog after getting all products
			pDialog.dismiss();
			// The screen was left or recreated; a new view loads its own.
			if (getView() == null) return;
			/**
			 * Updating parsed JSON data into ListView
			 * */
			ListAdapter adapter = new SimpleAdapter(getActivity()
					.getApplicationContext(), productsList,
					R.layout.policy_list, new String[] { "policy_id",
							"policy_name", "policy_file" }, new int[] {
							R.id.pid, R.id.name, R.id.desc });
			// updating listview
			setListAdapter(adapter);

			// Get listview
			lv = getListView();

			// Launching new screen on Selecting Single ListItem
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// The values are read back from the row's TextViews, not from productsList. This
				// works only because the adapter binds policy_name to R.id.name and policy_file to
				// R.id.desc, so that mapping and the row layout must stay in step.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getting values from selected ListItem
					
					String policy_file = 
							((TextView) view.findViewById(R.id.desc))
							.getText().toString();
					
					String policy_name = ((TextView) view.findViewById(R.id.name))
							.getText().toString();

					FragmentTransaction ft = getFragmentManager()
							.beginTransaction();

				// The section number is fixed at 1; the clicked position is not passed on.
				Fragment fragment = FragmentDisplayPolicy.newInstance(1,policy_name,policy_file);
					
				 // add keeps this list under the detail fragment, and the back-stack entry lets
				 // Back remove the detail and show the list again.
				 ft.add(R.id.container, fragment, "FragLoadProds");

					ft.addToBackStack("FragLoadProds");

					ft.commit();
				}
			});
		}
	}

}
