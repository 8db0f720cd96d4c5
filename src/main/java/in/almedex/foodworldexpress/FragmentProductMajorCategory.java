package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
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
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Top-level list of major categories for the stored store. Tapping one replaces this screen with
 * FragmentProductCategory for that code.
 */
public class FragmentProductMajorCategory extends ListFragment {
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

	private static String url_all_products = "";

	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	/**
	 * Here the tags are maj_cat_code and maj_cat_name. They are used for JSON keys, map keys and
	 * the adapter's from-array.
	 */
	private static final String TAG_CAT_CODE = "maj_cat_code";
	private static final String TAG_CAT_NAME = "maj_cat_name";

	SharedPreferences sp;

	JSONArray products = null;

	Tracker mTracker;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static FragmentProductMajorCategory newInstance(int sectionNumber,
			String maj_cat_code, String maj_cat_name) {

		FragmentProductMajorCategory fragment = new FragmentProductMajorCategory();

		Bundle args = new Bundle();
		// Only position is stored. onCreateView never reads arguments, so the code and name
		// parameters are not needed here.
		args.putInt("position", sectionNumber);

		fragment.setArguments(args);

		return fragment;
	}

	public FragmentProductMajorCategory() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_products_sub_cateogry,
				container, false);

		tvItemName = (TextView) view.findViewById(R.id.frag2_text);
		tvItemName.setText("All Major Cateogry");

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());

		// Missing keys default to "" and false, which triggers the redirects below.
		STORE_CODE = sp.getString("STORE_CODE", "");
		LOGGED = sp.getBoolean("LOGGED", false);
		USER_ID = sp.getString("USER_ID", "");

		AnalyticsApplication application = (AnalyticsApplication) getActivity()
				.getApplication();
		mTracker = application.getDefaultTracker();

		// Set screen name.
		// Where scrName is a String representing the screen name.
		String scrName = "Major Category";

		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Redirects do not return early; the request below still runs.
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

		Resources res = getResources();
		Random rand = new Random();
		this.PATH = res.getString(R.string.API_URL);
		this.APP_ID = res.getString(R.string.APP_ID);

		// The query carries APP_ID, rand and store_code. An empty STORE_CODE is sent as an empty
		// store_code parameter.
		url_all_products = PATH + "get_maj_category_alone.php?APP_ID=" + APP_ID
				+ "&rand=" + rand + "&store_code=" + STORE_CODE;

		// Hashmap for ListView
		productsList = new ArrayList<HashMap<String, String>>();

		String title = "No Internet Connection";
		String msg = "Please check your data connection or Wifi is ON !";
		
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());

		// Without a connection only the alert is shown, and the list has no adapter.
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
		if (pDialog != null)
			pDialog.dismiss();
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
			// Not cancelable; onPostExecute dismisses it, or onDestroyView if the screen goes first.
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Major Category, Please Wait...");
			pDialog.setIndeterminate(false);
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
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",
					params);

			// Check your log cat for JSON reponse
			Log.d("All Products: ", json.toString());

			// A missing key stops the loop, but earlier rows are kept and shown.
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// Only status 1 fills the list; any other status shows an empty list.
				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_CAT_CODE);
						String name = c.getString(TAG_CAT_NAME);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_CAT_CODE, id);
						map.put(TAG_CAT_NAME, name);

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
					R.layout.sub_cat_list_items, new String[] { TAG_CAT_CODE,
							TAG_CAT_NAME }, new int[] { R.id.pid, R.id.name });
			// updating listview
			setListAdapter(adapter);

			// Get listview
			lv = getListView();

			// Launching new screen on Selecting Single ListItem
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				// Values are read from the row's pid and name views. The code becomes the
				// maj_cat_code query parameter in FragmentProductCategory.
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getting values from selected ListItem

					String cat_code = ((TextView) view.findViewById(R.id.pid))
							.getText().toString();
					String cat_name = ((TextView) view.findViewById(R.id.name))
							.getText().toString();

					// replace with no addToBackStack drops this list, so Back does not return to
					// it through the fragment back stack. The deeper screens use add with
					// back-stack entries instead.
					FragmentManager fragmentManager = getFragmentManager();

					// position + 1 gives a one-based section number, so the first row is 1.
					fragmentManager
							.beginTransaction()
							.replace(
									R.id.container,
									FragmentProductCategory.newInstance(position + 1, cat_code, cat_name))
							.commit();
				}
			});
		}
	}
}
