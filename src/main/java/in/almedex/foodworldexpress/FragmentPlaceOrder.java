/*
 * Request and bill display are tied together by instance fields. onCreateView finds the views,
 * builds the GET URL from string resources, shared preferences and the PAYMENT_TYPE argument, then
 * starts BillALl at most once per argument Bundle. BillALl parses the JSON into the str_ fields
 * and productsList on a worker thread. Its onPostExecute writes them into the views, sizes the
 * list and updates the badge and coupon row. Views must be looked up before the task starts,
 * because onPostExecute writes to them without null checks.
 */
package in.almedex.foodworldexpress;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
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
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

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
 * Places an order with a GET request when the first view is created, then shows the billed lines,
 * the totals and any coupon saving, and resets the cart badge to 0 once the order is placed.
 */
public class FragmentPlaceOrder extends ListFragment {
	Tracker mTracker;
	
	String PATH;
	String APP_ID;
	String USER_ID;
	
	public static final String ITEM_NAME = "itemName";

	public static final String MAJ_CAT_ID = "0";
	String SUB_TOTAL;
	String SHIPPING_CHARGES;
	String TOTAL;
	String ORDER_ID;
	String pin;
	String address_id;
	SharedPreferences sp;

	/**
	 * Shared by BillALl, which creates and dismisses it, and onDestroyView, which dismisses it
	 * when the view goes away so the dialog does not outlive the screen.
	 */
	private ProgressDialog pDialog;
	/**
	 * Written in doInBackground and read in onPostExecute; it stays 0 when the request returns no
	 * status or a JSONException is thrown before it is set.
	 */
	int success;

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();

	ArrayList<HashMap<String, String>> productsList;

	// url to place the order and get the bill
	String url_all_billproducts;

	// ITEM JSON Data Recieve Params
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	String TAG_SNO;
	String TAG_SKU_CODE;
	String TAG_SKU_NAME;
	String TAG_PRICE;
	String TAG_QTY;
	String TAG_RATE_x_QTY;
	String TAG_AMOUNT;
	
	private static final String TAG_CAT_CODE = "slot";
	private static final String TAG_CAT_NAME = "slot";
	
	// products JSONArray
	JSONArray products = null;
	ListView lv;
	TextView tvItemName,tv_coupon_saving_text,tv_coupon_saving_label,tv_sub_total,tv_shipping_charges,tv_invoice_total,order_desc;
	/**
	 * str_discount starts at "0" so updateCoupon leaves the coupon row as inflated when the bill
	 * was not filled.
	 */
	String str_tv_sub_total,str_tv_shipping_charges,str_tv_invoice_total,str_order_desc,str_discount = "0",str_discount_label ="";
	LinearLayout ll_coupon_saving_group;  
	
	public static FragmentPlaceOrder newInstance(int sectionNumber, String payment_type, String rand) {
		FragmentPlaceOrder fragment = new FragmentPlaceOrder();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		args.putString("PAYMENT_TYPE", payment_type);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentPlaceOrder() {
	}

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_layout_place_order, container, false);
		pin = getArguments().getString("PIN");
		address_id = getArguments().getString("ADDRESS_ID");
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		Resources res =getResources();
		Random rand = new Random(); 

		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		
		// Google Analytics
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Place Order";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
 		
		// This USER_ID is a local, so the field of the same name is not set here.
		String USER_ID = sp.getString("USER_ID","");
		String store_code   = sp.getString("STORE_CODE", "");
		String del_slot   = sp.getString("DELIVERY_SLOT", "");
		// PAYMENT_TYPE comes from newInstance, and DELIVERY_SLOT and STORE_CODE from shared
		// preferences; an empty preference still goes into the URL as an empty parameter.
		String payment_type   = getArguments().getString("PAYMENT_TYPE");
		
		// The arguments remember that the order was sent, so a view recreated (also after a
		// rotation) does not submit it again.
		url_all_billproducts = PATH + "place_order_cash_on_delivery1.php?APP_ID="+APP_ID+"&rand="+rand+"&user_id="+USER_ID+"&store_id="+store_code+"&delivery_slot="+del_slot+"&payment_type="+payment_type+"&device=ANDROID";
		Log.d("PlaceORder URL", url_all_billproducts);
		// Hashmap for ListView
		productsList = new ArrayList<HashMap<String, String>>();

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
		tv_sub_total = (TextView) rootView.findViewById(R.id.sub_total);
		tv_shipping_charges = (TextView) rootView.findViewById(R.id.shipping_details);
		
		tv_coupon_saving_label = (TextView) rootView.findViewById(R.id.coupon_saving_label);
		tv_coupon_saving_text = (TextView) rootView.findViewById(R.id.coupon_saving_text);
		
		ll_coupon_saving_group = (LinearLayout) rootView.findViewById(R.id.coupon_saving_group);
		
		tv_sub_total = (TextView) rootView.findViewById(R.id.sub_total);
		tv_shipping_charges = (TextView) rootView.findViewById(R.id.shipping_details);
		tv_invoice_total = (TextView) rootView.findViewById(R.id.invoice_total);
		order_desc = (TextView) rootView.findViewById(R.id.order_desc);
		
		

		// Placing the order in Background Thread
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
		String header_title = "No Internet Connection";
		String proper_message = "Please check your data connection or Wifi is ON !";

		// The flag lives in the arguments Bundle, which survives view recreation while the fields
		// above are rebuilt each time.
		if(getArguments().getBoolean("PLACED"))
		{
			// already sent from an earlier view of this screen
		}
		else if(net.isConnectingToInternet())
		{
			// Set before execute, so a request that is still running or that fails is also never
			// repeated from this fragment.
			getArguments().putBoolean("PLACED", true);
			new BillALl().execute();
		}
		else
		{
			AlertManager alert = new AlertManager();
			alert.alert(FragmentPlaceOrder.this.getActivity(),header_title,proper_message);
		}
		
		Button exit_app  	 = (Button) rootView.findViewById(R.id.btn_exit_app);
		Button back_to_home  = (Button) rootView.findViewById(R.id.btn_back_to_welcome);
		
		exit_app.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	            // Only the positive button acts; the negative button passes a null listener and
	            // just closes the dialog.
	            new AlertDialog.Builder(FragmentPlaceOrder.this.getActivity())
	            .setIcon(R.drawable.alert_header_icon)
	            .setTitle("Exit App")
	            .setMessage("Are you sure you want to exit?")
	            .setNegativeButton(android.R.string.no, null)
	            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface arg0, int arg1) {
	                	Application app = FragmentPlaceOrder.this.getActivity().getApplication(); 
	                    Intent intent = new Intent(app, ShutdownActivity.class);
	                    // FLAG_ACTIVITY_CLEAR_TASK takes effect only together with
	                    // FLAG_ACTIVITY_NEW_TASK, which is also required when starting from the
	                    // application context.
	                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                    app.startActivity(intent);
	                }
	            }).create().show();
	        }
	    	  });
		
		back_to_home.setOnClickListener(new View.OnClickListener(){
	        @Override
	        public void onClick(View v) {
	        	// The current activity is finished first, then a new MainActivity is started, so
	        	// back does not return to this bill.
	        	FragmentPlaceOrder.this.getActivity().finish();
				Intent i =new Intent();
				i.setClass(FragmentPlaceOrder.this.getActivity(), MainActivity.class);
				FragmentPlaceOrder.this.startActivity(i);
	        }
	    	  });
		
		return rootView;
	}
	/**
	 * Background Async Task to place the order and get the bill by making HTTP Request
	 * */
	class BillALl extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(FragmentPlaceOrder.this.getActivity());
			pDialog.setMessage("Placing Order. Please Wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			
			// The keys are set here on the UI thread before doInBackground runs; both parsing and
			// the SimpleAdapter column mapping read them, so they must not be null by then.
			TAG_SNO = "s_no";
			TAG_SKU_CODE = "sku_code";
			TAG_SKU_NAME = "sku_name";
			TAG_PRICE = "price";
			TAG_QTY = "qty";
			TAG_AMOUNT = "amount";
			
		}

		/**
		 * getting the billed products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_billproducts, "GET", params);

			// Check your log cat for JSON reponse
			Log.d("Bill Products: ", json.toString());

			// A missing key aborts the rest of the parse, while fields read earlier keep their
			// values. For example, a response without "discount_label" still sets str_discount,
			// but productsList stays empty and the label keeps its default "".
			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);

				// Any status other than 1 leaves the totals null and the list empty; onPostExecute
				// still runs and shows those values.
				if (success == 1) {
					// products found
					// Getting Array of Products
					SUB_TOTAL 			= json.getString("sub_total");
					SHIPPING_CHARGES  	= json.getString("shipping_charges");
					TOTAL  				= json.getString("total");
					ORDER_ID 			= json.getString("order_id");
					
					str_tv_sub_total 			= json.getString("sub_total");
					str_tv_shipping_charges  	= json.getString("shipping_charges");
					str_tv_invoice_total  		= json.getString("total");
					str_order_desc   	= json.getString("order_desc");
					str_discount   	 	= json.getString("discount");
					str_discount_label  = json.getString("discount_label");

					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All Products
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						
						// Storing each json item in variable
						String id 			= c.getString(TAG_SNO);
						String sku_code     = c.getString(TAG_SKU_CODE);
						String sku_name     = c.getString(TAG_SKU_NAME);
						String price 		= c.getString(TAG_PRICE);
						String qty 			= c.getString(TAG_QTY);
						String amount 		= c.getString(TAG_AMOUNT);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_SNO,		 	id);
						map.put(TAG_SKU_CODE,	 	sku_code);
						map.put(TAG_SKU_NAME, 	sku_name);
						map.put(TAG_PRICE, 	 	price);
						map.put(TAG_QTY, 		qty);
						map.put(TAG_AMOUNT,  	amount);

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
			// the screen was left or recreated; the order is not sent again, so this bill is not shown
			if (getView() == null) return;
			// Columns bind by position: s_no to sno, sku_name to sku_name, amount to row_total,
			// qty to qty and price to price.
			ListAdapter adapter = new SimpleAdapter(
					FragmentPlaceOrder.this.getActivity().getApplicationContext(), productsList,
					R.layout.place_order_bill_grid, new String[] { TAG_SNO, TAG_SKU_NAME,TAG_AMOUNT,TAG_QTY,
						TAG_PRICE }, new int[] {R.id.sno,R.id.sku_name,R.id.row_total, R.id.qty,R.id.price });
			
			tv_sub_total.setText(str_tv_sub_total);
			tv_shipping_charges.setText(str_tv_shipping_charges);
			tv_invoice_total.setText(str_tv_invoice_total);
			order_desc.setText(str_order_desc);
			
			// updating listview
			setListAdapter(adapter);
			// The height fix must follow setListAdapter, because
			// justifyListViewHeightBasedOnChildren returns early when the list has no adapter.
			lv =  getListView();
			lv.setScrollContainer(false);
			justifyListViewHeightBasedOnChildren(lv);
			// Only a placed order empties the cart.
			if (success == 1)
				resetCartTo0();
			// This runs whether or not the order succeeded; with the default "0" discount it
			// changes nothing.
			updateCoupon();
		}

	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pDialog != null)
			pDialog.dismiss();
	}
	/**
	 * The comparison is exact text, so any value other than "0" (for example "25") shows the
	 * group. The group is never hidden again here.
	 */
	void updateCoupon() {
		if(!str_discount.equals("0"))
		{
			tv_coupon_saving_text.setText(str_discount);
			tv_coupon_saving_label.setText(str_discount_label);
			ll_coupon_saving_group.setVisibility(View.VISIBLE);
		}
	}
	public void resetCartTo0(){
		// The badge is looked up in the activity's layout, not this fragment's view, so it must
		// exist in the host activity or setText fails.
		TextView cart_count_OB  = (TextView) getActivity().findViewById(R.id.action_bar_btn_cart_count);
		cart_count_OB.setText("0");
	}
	/**
	 * Sets the list's height to the sum of its rows so every row shows at once instead of
	 * scrolling within the list. Each row is built through the adapter just for measuring.
	 */
	public void justifyListViewHeightBasedOnChildren (ListView listView) {

	    ListAdapter adapter = listView.getAdapter(); 

	    if (adapter == null) {
	        return;
	    }
	    ViewGroup vg = listView;
	    int totalHeight = 0;
	    for (int i = 0; i < adapter.getCount(); i++) {
	        View listItem = adapter.getView(i, null, vg);
	        // measure(0, 0) passes UNSPECIFIED for both axes, so each row reports its natural
	        // height without a width limit.
	        listItem.measure(0, 0); 
	        totalHeight += listItem.getMeasuredHeight(); 
	    }

	    ViewGroup.LayoutParams par = listView.getLayoutParams();
	    // Adds 20 and one divider between each pair of rows. For example, 3 rows of 48 with
	    // divider 1 give 144 + 20 + 2 = 166; with no rows the count term is -1, so the height
	    // becomes 20 minus the divider height.
	    par.height = totalHeight+20 + (listView.getDividerHeight() * (adapter.getCount() - 1));
	    listView.setLayoutParams(par);
	    listView.requestLayout();
	}
}
