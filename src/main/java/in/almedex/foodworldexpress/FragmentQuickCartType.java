package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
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

/**
 * Lists quick cart types and opens the product list of the type tapped, in "quick_cart" mode.
 */
public class FragmentQuickCartType extends ListFragment {
	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> productsList;
	/**
	 * This is static, so every instance shares it. onCreateView sets it just before starting the
	 * task, and the task reads it when it runs.
	 */
	private static String url_all_products = "";
	// JSON Node names
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_CAT_CODE = "cat_code";
	private static final String TAG_CAT_NAME = "cat_name";

	// products JSONArray
	JSONArray products = null;
	public static final String ITEM_NAME = "itemName";
	public static final String MAJ_CAT_ID = "0";
	String STORE_CODE, USER_ID,PATH,APP_ID;
	SharedPreferences sp;
	ListView lv;
	TextView tvItemName;
	Boolean LOGGED;
	Tracker mTracker;
	/**
	 * "position", "maj_cat_code" and "maj_cat_name" are stored but not read in this class. The
	 * heading is fixed text.
	 */
	public static FragmentQuickCartType newInstance(int sectionNumber, String maj_cat_code, String maj_cat_name) {
		FragmentQuickCartType fragment = new FragmentQuickCartType();
		Bundle args = new Bundle();
        args.putInt("position", sectionNumber);
		args.putString("maj_cat_code",maj_cat_code);
        args.putString("maj_cat_name",maj_cat_name);
        fragment.setArguments(args);
		return fragment;
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_products_sub_cateogry, container,false);
		Resources res = getResources();
		PATH		=res.getString(R.string.API_URL);
		APP_ID 		=res.getString(R.string.APP_ID);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		STORE_CODE	= sp.getString("STORE_CODE", "");
		LOGGED		= sp.getBoolean("LOGGED", false);
		USER_ID		= sp.getString("USER_ID", "");
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Quick Cart Type";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// startActivity does not end this method, so the list is still loaded behind the login
		// screen.
		if (!LOGGED) {
			Intent i = new Intent();
			i.setClass(getActivity(), Login.class);
			Toast.makeText(getActivity().getApplicationContext(), "Please Login to Shop !", Toast.LENGTH_SHORT).show();
			startActivity(i);
		}
		if (STORE_CODE.length()<=0) {
			Intent i = new Intent();
			i.setClass(getActivity(), AddNewAddress.class);
			Toast.makeText(getActivity().getApplicationContext(), "!", Toast.LENGTH_SHORT).show();
			startActivity(i);
		}
		tvItemName=(TextView)view.findViewById(R.id.frag2_text);
		tvItemName.setText("Quick Cart Types");
		// This URL carries only APP_ID, so the list does not change with the stored store code.
		url_all_products = PATH+"get_quick_cart_type.php?APP_ID="+APP_ID;
			// Hashmap for ListView
			productsList = new ArrayList<HashMap<String, String>>();
			// Loading products in Background Thread
			ConnectionDetector cd = new ConnectionDetector(getActivity().getApplicationContext());
			String title="No Internet Connection";
			String msg="Please check your data connection or Wifi is ON !";
			Boolean isInternetPresent = cd.isConnectingToInternet();
			// With no connection no task runs, so the list never gets an adapter.
			if (isInternetPresent) {
				new LoadAllProducts().execute();
			} else {
				AlertManager alert =new AlertManager();
				alert.alert(getActivity(),title,msg);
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
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Offer Types. Please wait...");
			pDialog.setIndeterminate(false);
			// The user can't dismiss this dialog. onPostExecute closes it, or onDestroyView if the
			// screen goes first.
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

			// A JSONException ends the loop early. Rows added before the bad item stay in the
			// list.
			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);

				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString("quick_cart_id");
						// Both fields read the same key "quick_cart_name", so the name and the
						// description line of a row show the same text.
						String offer_type = c.getString("quick_cart_name");
						String desc = c.getString("quick_cart_name");

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put("offer_type_id", id);
						map.put("offer_type", offer_type);
						map.put("offer_type_desc", desc);

						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
			} catch (JSONException e) {e.printStackTrace();}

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
			ListAdapter adapter = new SimpleAdapter(
					getActivity().getApplicationContext(),productsList,R.layout.offer_type, 
					new String[] { "offer_type_id","offer_type","offer_type_desc" }, 
					new int[] { R.id.pid, R.id.name,R.id.desc });
			// updating listview
			setListAdapter(adapter);
			// The id passed on is read from the row's R.id.pid view, not from productsList, so the
			// adapter must keep mapping "offer_type_id" to that view.
			lv = getListView();
			// on selecting a quick cart type, show its products
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// getting values from selected ListItem
					String offer_type = ((TextView) view.findViewById(R.id.name)).getText().toString();
					String offer_type_id = ((TextView) view.findViewById(R.id.pid)).getText().toString();

					FragmentManager fragmentManager = getFragmentManager();
					FragmentTransaction ft = fragmentManager.beginTransaction();
					// This uses add, not replace. The product list is laid over this fragment, and
					// Back returns to it.
					ft.add(R.id.container, FragmentLoadProducts.newInstance("quick_cart",offer_type_id, offer_type), "FragLoadProds");
					ft.addToBackStack("FragLoadProds");
					ft.commit();
				}
			});

		}
	}

}
