package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LazyAdapterPages;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one named content page. It fetches the page's entries from the server and lists them
 * through LazyAdapterPages.
 */
public class FragmentPages extends ListFragment {
	
	Tracker mTracker;
	
	private ProgressDialog pDialog;

	JSONParser jParser = new JSONParser();

	public static final String MAJ_CAT_ID = "0";
	public static final String ITEM_NAME = "itemName";

	ArrayList<HashMap<String, String>> productsList;

	// url to get all products list
	private static String url_all_products = "";

	// JSON Node names
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";


	// products JSONArray
	JSONArray products = null;
	ListView lv;
	TextView tvItemName;
	String PATH;
	String APP_ID;
	String IMAGE_PATH;
	String STORE_CODE;
	String USER_ID;

	/**
	 * Only position and page_name go into the arguments, and onCreateView reads page_name back to
	 * build the request URL.
	 */
	public static FragmentPages newInstance(int sectionNumber, String page_name, String rand) {
		FragmentPages fragment = new FragmentPages();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		args.putString("page_name", page_name);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentPages() {
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_layout_pages, container, false);

		Resources res =getResources();
		Random rand = new Random(); 

		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		
		// Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Pages";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		// Must be built before the task starts, because doInBackground reads this static field
		// instead of taking the URL as a parameter.
		url_all_products = PATH+"get_page.php?APP_ID="+APP_ID+"&rand="+rand+"&page_name="+getArguments().getString("page_name");

		// Hashmap for ListView
		productsList = new ArrayList<HashMap<String, String>>();

		productsList = new ArrayList<HashMap<String, String>>();

		// Loading products in Background Thread
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
		String header_title = "No Internet Connection";
		String proper_message = "Please check your data connection or Wifi is ON !";

		// The task runs only when a connection is detected; otherwise an alert is shown and the
		// list never gets an adapter.
		if(net.isConnectingToInternet())
		{
			new LoadAllProducts().execute();
		}
		else
		{
			AlertManager alert = new AlertManager();
			alert.alert(FragmentPages.this.getActivity(),header_title,proper_message);
		}


		return rootView;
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
			pDialog = new ProgressDialog(FragmentPages.this.getActivity());
			pDialog.setMessage("Loading Tips for Healthy Eating from Foodworld, Please Wait...");
			pDialog.setIndeterminate(false);
			// The dialog cannot be cancelled and is dismissed only in onPostExecute, so it stays
			// up until the request returns.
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
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

			// Check your log cat for JSON reponse
			Log.d("All Products: ", json.toString());

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				// Only status 1 fills the list and IMAGE_PATH. Any other status or a JSONException
				// still reaches onPostExecute, which then shows whatever rows were added so far,
				// often none.
				if (success == 1) {
					// products found
					// Getting Array of Products
					IMAGE_PATH = json.getString("image_path");
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						
						String type = c.getString("type"); 
						// Both keys are required; a missing one throws, ending the loop while
						// keeping the earlier rows.
						String description = c.getString("description"); 
						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();
						// adding each child node to HashMap key => value

						map.put("type",type);
						map.put("description", description);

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
			// the screen was left or recreated; a new view loads its own
			if (getView() == null) return;
			// Runs on the UI thread after the request, so the list view created by onCreateView is
			// available here.
			lv =  getListView();
			
			LazyAdapterPages adapter = new LazyAdapterPages(FragmentPages.this.getActivity(), productsList,IMAGE_PATH);
			// updating listview
			lv.setAdapter(adapter);
		}

	}

}
