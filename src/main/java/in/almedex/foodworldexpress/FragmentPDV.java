/*
 * Shows one product's details as a list and links to the screen below, the welcome screen and the
 * cart. onCreateView reads the login flag, store code and user id from default preferences. It
 * starts Login or AddNewAddress when the user is not logged in or has no store code, then builds
 * the product URL from the sku_code argument and starts LoadAllProducts. That task parses the
 * reply into productsList maps off the main thread, and its onPostExecute sets the heading and
 * gives the list, price labels and this fragment to LazyAdaptorPDV. The back button pops this
 * screen and reloads the list or cart beneath it.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LazyAdaptorPDV;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPDV extends ListFragment {
	/**
	 * Created in onPreExecute, dismissed in onPostExecute, and dismissed again in onDestroyView if
	 * the view goes first.
	 */
	private ProgressDialog pDialog;

	// url to get the product details
	private String url_all_products = "";
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_MRP = "mrp";
	private static final String TAG_OFFER_PRICE = "offer_price";
	private static final String TAG_AVAILABILITY = "availability";
	private static final String TAG_IMAGE = "image";
	private static final String TAG_SKU_NAME = "sku_name";
	private static final String TAG_SKU_CODE = "sku_code";
	public static final String MAJ_CAT_ID = "0";
	public static final String ITEM_NAME = "itemName";
	/**
	 * One map per product, keyed by the TAG_ constants plus incart, incartQty, brand, gram,
	 * multi_uom_name, UNIQUE_MULTI, multi_value, offer_text_exist and offer_text.
	 */
	ArrayList<HashMap<String, String>> productsList;
	ListView lv;
	SharedPreferences sp;
	TextView tvItemName;
	Tracker mTracker;
	/**
	 * The label fields, IMAGE_PATH and pageHeading are set by LoadAllProducts and read in its
	 * onPostExecute; the others are set in onCreateView.
	 */
	String PATH, APP_ID, STORE_CODE, LBL_MRP, LBL_OFFER_PRICE, IMAGE_PATH,
			LBL_CURRENCY, PAGE_TYPE, pageHeading, pageTitle , USER_ID;
	Integer TOTAL_RES_COUNT;
	Boolean LOGGED;
	EditText search_text;
	ImageButton search_image_button;
	LinearLayout search_panel;
	private LinearLayout container;
	String[] imgUrls;
	// JSON parser class
	JSONParser jParser = new JSONParser();

	// products JSONArray
	JSONArray products = null;

	/**
	 * Returns a new instance of this fragment for the given product.
	 */
	public static FragmentPDV newInstance(String page_type, String skuCode, String skuName) {

		FragmentPDV fragment = new FragmentPDV();
		Bundle args = new Bundle();

		// sku_code builds the request URL and sku_name becomes the heading.
		args.putString("page_type", page_type);
		args.putString("sku_code", skuCode);
		args.putString("sku_name", skuName);
		fragment.setArguments(args);

		return fragment;
	}

	/**
	 * Public no-argument constructor used when the framework recreates the fragment; the product
	 * it shows comes only from the arguments.
	 */
	public FragmentPDV() {

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_layout_pdv,
				container, false);
		
		 sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 STORE_CODE = sp.getString("STORE_CODE", "");
		 // Missing preferences fall back to not logged in and an empty store code, which starts
		 // the redirects below.
		 LOGGED = sp.getBoolean("LOGGED", false);
		 USER_ID = sp.getString("USER_ID", "");
		 Resources res = getResources();
		 PATH = res.getString(R.string.API_URL);
         APP_ID = res.getString(R.string.APP_ID);
         AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
         mTracker = application.getDefaultTracker();
         String scrName = "Product Detail View";
         Log.i("Setting screen name: ", scrName);
 		 mTracker.setScreenName(scrName);
 		 mTracker.send(new HitBuilders.ScreenViewBuilder().build());
         /***
          * check the user is logged in
          */
         if (!LOGGED){
         	// The two checks are independent, so both Login and AddNewAddress can be started. The
         	// rest of this method still runs and starts the product load either way.
         	Intent intent = new Intent();						       	 
        	intent.setClass(getActivity(), Login.class);
        	Toast.makeText(getActivity().getApplicationContext(), "Please Login to Shop !", Toast.LENGTH_SHORT).show();
        	startActivity(intent);
         }
         if (STORE_CODE.length()<= 0){
         	Intent intent = new Intent();						       	 
        	intent.setClass(getActivity(), AddNewAddress.class);
        	Toast.makeText(getActivity().getApplicationContext(), "!", Toast.LENGTH_SHORT).show();
        	startActivity(intent);
         }
		tvItemName = (TextView) view.findViewById(R.id.frag2_text);
		
		productsList = new ArrayList<HashMap<String, String>>();
		
		search_text = (EditText) view.findViewById(R.id.search_text);
        search_image_button = (ImageButton) view.findViewById(R.id.search_image_btn);
        search_panel = (LinearLayout) view.findViewById(R.id.search_panel);

        // Kept until the task succeeds, when it becomes the heading; it is not shown before then.
        pageTitle = getArguments().getString("sku_name");
        // Each product screen keeps its own URL, so a second one can't change what this one's load
        // fetches. It must be set before LoadAllProducts starts.
        url_all_products = PATH + "get_single_product2.php?APP_ID=" + APP_ID + "&store_code="
				+ STORE_CODE + "&sku_code=" + getArguments().getString("sku_code")+"&user_id="+USER_ID;
        Log.d("PDV Url",url_all_products);
        ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
        // Without a connection, only the alert is shown and the list stays empty.
        if (net.isConnectingToInternet()) {
			new LoadAllProducts().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getActivity(), "No Internet Connection",
					"Please check your data connection or Wifi is ON !");
		}
        
        Button btn_back = (Button) view.findViewById(R.id.btn_back);
		btn_back.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The list or cart below is loaded again, as device Back does for a list, so it
				// shows the quantities changed here.
				FragmentManager fm = getFragmentManager();
				// The pop is done immediately so that findFragmentById below returns the fragment
				// now on top. With a deferred pop it would still find this screen.
				fm.popBackStackImmediate();
				Fragment below = fm.findFragmentById(R.id.container);
				// Only these two screen types are reloaded; any other fragment beneath is left as
				// it is.
				if (below instanceof FragmentLoadProducts) {
					((FragmentLoadProducts) below).MainAction();
				} else if (below instanceof FragmentShoppingCart) {
					((FragmentShoppingCart) below).reload();
				}
			}
		});
		
		Button btn_back_to_welcome = (Button) view.findViewById(R.id.btn_back_to_welcome);
		btn_back_to_welcome.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				 FragmentTransaction ft = getFragmentManager().beginTransaction();
                 // The welcome screen is added on top, not swapped in, so this screen stays in the
                 // container and on the back stack beneath it.
                 ft.add(R.id.container, FragmentWelcome.newInstance(1,"",""), "FragWelcome");
                 ft.addToBackStack("FragWelcome");
                 ft.commit();
			}
		});
		
		Button btn_checkout = (Button) view.findViewById(R.id.btn_checkout1);
		btn_checkout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getFragmentManager().beginTransaction();
                // The cart is also added on top with its own back-stack entry, so Back from the
                // cart returns to this product.
                ft.add(R.id.container, FragmentShoppingCart.newInstance(1,"",""), "FragShopCart");
                ft.addToBackStack("FragShopCart");
                ft.commit();
			}
		});

		return view;
	}

	@Override
	public void onDestroyView() {
		// Closes a dialog the task has not closed yet, so it does not outlive the view.
		super.onDestroyView();
		if (pDialog != null)
			pDialog.dismiss();
	}
	
	public void replaceContainer(String sku_code, String sku_name) {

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
			// Not cancellable, so the screen stays blocked until onPostExecute dismisses the
			// dialog.
			pDialog = new ProgressDialog(getActivity());

			pDialog.setMessage("Loading Products, Please wait...");

			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

		}
		
		

		/**
		 * getting All products from url
		 * */
		@SuppressWarnings("deprecation")
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET",
					params);

			// Check your log cat for JSON reponse
			Log.d("All Products: ", json.toString());

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				// count and the labels are read before the status check, so a reply without any
				// one of them throws here and no products are added, even when status is 1.
				TOTAL_RES_COUNT = json.getInt("count");
				LBL_MRP = json.getString("mrp_label");
				LBL_OFFER_PRICE = json.getString("offer_price_label");
				LBL_CURRENCY = json.getString("currency");
				IMAGE_PATH = json.getString("image_path");

				if (success == 1) {
					// products found
					// Getting Array of Products
					products = json.getJSONArray(TAG_PRODUCTS);
					// pageHeading is set only on status 1; otherwise it stays null and the heading
					// shows no text.
					pageHeading = pageTitle;
					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_SKU_CODE);
						String name = c.getString(TAG_SKU_NAME);
						String mrp = c.getString(TAG_MRP);
						String offer_price = c.getString(TAG_OFFER_PRICE);
						String availability = c.getString(TAG_AVAILABILITY);
						String image = c.getString(TAG_IMAGE);
						String incart = c.getString("incart");
                        String unique_multi = c.getString("UNIQUE_MULTI");
                        String incartQty = c.getString("incartQty");
                        String brand = c.getString("brand");
                        String multi_value = c.getString("multi_value");
                        String gram, uom;
                        // gram and multi_uom_name are read only for types M and U. Any other type
                        // stores the literal text "null" for both, so the map always has these
                        // keys.
                        if (unique_multi.equals("M") || unique_multi.equals("U")) {
                            gram = c.getString("gram");
                            uom = c.getString("multi_uom_name");
                        } else {
                            gram = "null";
                            uom = "null";
                        }
                        String offer_text_exist = c.getString("offer_text_exist");
                        String offer_text = c.getString("offer_text");
						// tmp hashmap for single product
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each element to HashMap key => value
						map.put(TAG_SKU_CODE, id);
						map.put(TAG_SKU_NAME, name);
						map.put(TAG_MRP, mrp);
						map.put(TAG_OFFER_PRICE, offer_price);
						map.put(TAG_AVAILABILITY, availability);
						map.put(TAG_IMAGE, image);
						map.put("incart", incart);
                        map.put("incartQty", incartQty);
						map.put("brand", brand);
                        map.put("gram", gram);
                        map.put("multi_uom_name", uom);
                        map.put("UNIQUE_MULTI", unique_multi);
                        map.put("multi_value", multi_value);
                        map.put("offer_text_exist", offer_text_exist);
                        map.put("offer_text", offer_text);

						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
			} catch (JSONException e) {
				// Products parsed before a malformed entry stay in productsList and are still
				// shown.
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

				// Runs on the main thread after the view check, so the text view set in
				// onCreateView still belongs to a live view.
				tvItemName.setText(pageHeading);
				lv = getListView();

				// The adapter gets this fragment as well as the activity, together with the labels
				// and image path read from the same reply.
				LazyAdaptorPDV adapter1 = new LazyAdaptorPDV(FragmentPDV.this, getActivity(), productsList, LBL_MRP, LBL_OFFER_PRICE, IMAGE_PATH, LBL_CURRENCY); 
                      // updating listview
				lv.setAdapter(adapter1);

		}
	}
}
