/*
 * Shows the result of a payment gateway call passed in by intent extras and, on success, fetches
 * and lists the finished order's bill. onCreate reads orderid, statuscode and statusmessage. A
 * status code of "0" shows the success panel and calls getOrderDetails; any other code shows the
 * failure panel. getOrderDetails builds the request URL from string resources, saved preferences
 * and the order id, binds the total views, then runs BillALl. BillALl fills shared fields and
 * productsList on a background thread, and its onPostExecute pushes them into the views and the
 * list adapter. justifyListViewHeightBasedOnChildren then grows the list to the height of all its
 * rows.
 */
package in.almedex.foodworldexpress.response;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import in.almedex.foodworldexpress.MainActivity;
import in.almedex.foodworldexpress.R;
import in.almedex.foodworldexpress.ShutdownActivity;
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
 * As a ListActivity it needs the layout set in onCreate to hold a ListView with the id
 * android.R.id.list, which setListAdapter and getListView use.
 */
public class WalletResponseActivity extends ListActivity {
	
	/**
	 * Shared parser used by BillALl's doInBackground to fetch the bill as a JSONObject.
	 */
	JSONParser jParser 			= new JSONParser();

	TextView tv_sub_total, tv_shipping_charges, tv_invoice_total, order_desc;
	
	/**
	 * Created and shown in BillALl.onPreExecute and dismissed in onPostExecute, so it lives for
	 * exactly one request.
	 */
	private ProgressDialog pDialog;
	
	// url to fetch products list
	String url_all_billproducts;
	
	// JSON Node names
	private static final String TAG_SUCCESS 		= "status",TAG_PRODUCTS 		= "products";
	private static final String TAG_CAT_CODE 		= "slot", TAG_CAT_NAME 			= "slot";

	ListView lv;
	JSONArray products = null;
	/**
	 * The order strings are written on the background thread in doInBackground and read in
	 * onPostExecute; AsyncTask runs the post step after the background step, so it sees these
	 * writes.
	 */
	String order_id, PATH, SUB_TOTAL, SHIPPING_CHARGES, TOTAL, APP_ID, ORDER_ID, str_tv_sub_total, str_tv_invoice_total, str_tv_shipping_charges, str_order_desc, pin, address_id;
	String USER_ID;
	SharedPreferences sp;
	/**
	 * Created fresh in getOrderDetails; each element maps one product's tag keys to its string
	 * values and is read by the SimpleAdapter.
	 */
	ArrayList<HashMap<String, String>> productsList;

	// assigned in BillALl.onPreExecute
	String TAG_SNO;
	String TAG_SKU_CODE;
	String TAG_SKU_NAME;
	String TAG_PRICE;
	String TAG_QTY;
	String TAG_RATE_x_QTY;
	/**
	 * Each tag serves both as the JSON field read in doInBackground and as the HashMap key the
	 * adapter looks up, so the values must be set before doInBackground runs; onPreExecute runs
	 * first on the UI thread.
	 */
	String TAG_AMOUNT;
	
	
	@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.fragment_layout_place_order);
			
			sp 		= PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			
			TextView tv_payment_type =  (TextView) findViewById(R.id.tv_payment_type);
	        tv_payment_type.setText("Payment Gateway");
	        
	        LinearLayout on_success =  (LinearLayout) findViewById(R.id.on_success);
	        LinearLayout on_failure =  (LinearLayout) findViewById(R.id.on_failure);
	        // Both panels start hidden, and the status branch below reveals one of them.
	        on_success.setVisibility(View.GONE);
	        on_failure.setVisibility(View.GONE);
			
	        
			Intent intent 	= getIntent();
			order_id 		= intent.getStringExtra("orderid");
	        String statuscode 	= intent.getStringExtra("statuscode");
	        String statusmessage 	= intent.getStringExtra("statusmessage");
	        
	        LinearLayout ll_response 	= (LinearLayout) findViewById(R.id.ll_payment_status);
	        TextView response_pos 		= (TextView) findViewById(R.id.payment_status_positive);
	        TextView response_neg 		= (TextView) findViewById(R.id.payment_status_negative);
	        ll_response.setVisibility(View.VISIBLE);
	        // Both texts are filled but only one is shown; for example, statuscode "5" with
	        // message "Declined" shows "5: Declined" in the negative view.
	        response_neg.setText(statuscode+": "+statusmessage);
	        response_pos.setText(statusmessage);
	        // Only the exact string "0" counts as success; a value like "00" takes the failure
	        // branch.
	        if(statuscode.equals("0")){
	        	response_pos.setVisibility(View.VISIBLE);
	        	response_neg.setVisibility(View.GONE);
	        	// Returns right after starting the request, so the totals and list fill in later
	        	// while the success panel is already visible.
	        	getOrderDetails();
	        	on_success.setVisibility(View.VISIBLE);
	            on_failure.setVisibility(View.GONE);	        	
	        	}else{
	        	response_pos.setVisibility(View.GONE);
	        	response_neg.setVisibility(View.VISIBLE);
	            on_success.setVisibility(View.GONE);
	            on_failure.setVisibility(View.VISIBLE);
	        }
	        
	        Button exit_app =  (Button) findViewById(R.id.btn_exit_app);
	        Button back_to_home =  (Button) findViewById(R.id.btn_back_to_welcome);
	        
	        exit_app.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	                new AlertDialog.Builder(WalletResponseActivity.this).setIcon(R.drawable.alert_header_icon).setTitle("Exit App")
	                .setMessage("Are you sure you want to exit?")
	                .setNegativeButton(android.R.string.no, null)
	                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                    public void onClick(DialogInterface arg0, int arg1) {
	                        Application app = getApplication();
	                        Intent intent = new Intent(app, ShutdownActivity.class);
	                        // With NEW_TASK, CLEAR_TASK removes the activities already in the
	                        // task, leaving ShutdownActivity as the only one.
	                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
	                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	                        app.startActivity(intent);
	                     		}
	                }
	                ).create().show();
	           
	        }
	        });
	        
	        back_to_home.setOnClickListener(new View.OnClickListener() {
	            public void onClick(View v) {
	            	// finish only marks this activity to close, so startActivity below still runs,
	            	// and Back from MainActivity does not return here.
	            	finish();
            		Intent i = new Intent();
            		i.setClass(
            		getApplicationContext(),
            		MainActivity.class	);
            		startActivity(i);
	                }
	        });
	        
			
		}
	
	
	public void getOrderDetails(){
		Resources res = getResources();
		Random rand = new Random();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		
		// Both fall back to empty strings when the preferences were never saved.
		String user_id = sp.getString("USER_ID", "");
		String store_code = sp.getString("STORE_CODE", "");
		
		// Values are joined straight into the query string; for example, order_id "A1" yields
		// "...&order_id=A1&user_id=" followed by the stored user id.
		url_all_billproducts = PATH + "setPaymentSuccess1.php?"
		+ "APP_ID="+APP_ID+"&rand="+rand+"&order_id="+order_id+
		"&user_id="+user_id+
		"&store_id="+store_code+"";
		Log.d("PlaceORder URL", url_all_billproducts);
		
		// Hashmap for ListView
		productsList = new ArrayList<HashMap<String, String>>();

		// Kept in fields because onPostExecute writes the totals into them after the request
		// finishes.
		tv_sub_total 		= (TextView) findViewById(R.id.sub_total);
		tv_shipping_charges = (TextView) findViewById(R.id.shipping_details);
		tv_sub_total 		= (TextView) findViewById(R.id.sub_total);
		tv_shipping_charges = (TextView) findViewById(R.id.shipping_details);
		tv_invoice_total 	= (TextView) findViewById(R.id.invoice_total);
		order_desc 			= (TextView) findViewById(R.id.order_desc);
		

		// Loading products in Background Thread
		ConnectionDetector net = new ConnectionDetector(getApplicationContext());
		// The request runs only when isConnectingToInternet returns true; otherwise an alert is
		// shown and the list and totals stay empty.
		if (net.isConnectingToInternet()) {
			new BillALl().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getApplicationContext(),"No Internet Connection","Please check your data connection or Wifi is ON !");
		}
	}
	
	/**
	 * Background Async Task to Load all products by making HTTP Request
	 * */
	class BillALl extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// A non-cancelable dialog blocks user input until onPostExecute dismisses it.
			pDialog = new ProgressDialog(WalletResponseActivity.this);
			pDialog.setMessage("Placing Order. Please Wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			
			TAG_SNO 	= "s_no";
			TAG_SKU_CODE 	= "sku_code";
			TAG_SKU_NAME 	= "sku_name";
			TAG_PRICE 		= "price";
			TAG_QTY 		= "qty";
			TAG_AMOUNT 		= "amount";
			
		}

		/**
		 * getting All products from url
		 * */
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();

			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_billproducts, "GET", params);

			// Check your log cat for JSON reponse
			Log.d("Bill Products: ", json.toString());

			try {
				// Checking for SUCCESS TAG
				int success = json.getInt(TAG_SUCCESS);
				
				
				// Only status 1 fills the fields. Any other value leaves productsList empty and
				// the strings null, so the totals show as empty text and the list shows no rows.
				if (success == 1) {
					SUB_TOTAL   		= json.getString("sub_total");
					SHIPPING_CHARGES   	= json.getString("shipping_charges");
					TOTAL   			= json.getString("total");
					ORDER_ID     		= json.getString("order_id");
					str_tv_sub_total   	= json.getString("sub_total");
					str_tv_shipping_charges   	= json.getString("shipping_charges");
					str_tv_invoice_total   	= json.getString("total");
					str_order_desc   	= json.getString("order_desc");
							

					
					// products found
					// Getting Array of products
					products = json.getJSONArray(TAG_PRODUCTS);

					// looping through All products
					for (int i = 0; i < products.length(); i++) {
						// A missing key in any product throws JSONException, which is caught
						// below. Rows added before it remain, and later products are skipped.
						JSONObject c = products.getJSONObject(i);

						// Storing each json item in variable
						String id = c.getString(TAG_SNO);
						String sku_code = c.getString(TAG_SKU_CODE);
						String sku_name = c.getString(TAG_SKU_NAME);
						String price = c.getString(TAG_PRICE);
						String qty = c.getString(TAG_QTY);
						String amount = c.getString(TAG_AMOUNT);

						// creating new HashMap
						HashMap<String, String> map = new HashMap<String, String>();

						// adding each child node to HashMap key => value
						map.put(TAG_SNO, id);
						map.put(TAG_SKU_CODE, sku_code);
						map.put(TAG_SKU_NAME, sku_name);
						map.put(TAG_PRICE, price);
						map.put(TAG_QTY, qty);
						map.put(TAG_AMOUNT, amount);

						// adding HashList to ArrayList
						productsList.add(map);
					}
				}
			} catch (JSONException e) {
				// The task returns null because onPostExecute ignores its argument and reads the
				// shared fields instead.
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
			// updating parsed JSON data into ListView
			ListAdapter adapter = new SimpleAdapter(
					getApplicationContext(),
					productsList, R.layout.place_order_bill_grid,
					new String[] { TAG_SNO, TAG_SKU_NAME, TAG_AMOUNT, TAG_QTY, TAG_PRICE},
					new int[] {R.id.sno, R.id.sku_name, R.id.row_total, R.id.qty, R.id.price });
			
			tv_sub_total.setText(str_tv_sub_total);
			tv_shipping_charges.setText(str_tv_shipping_charges);
			tv_invoice_total.setText(str_tv_invoice_total);
			order_desc.setText(str_order_desc);
				// The adapter is set before getListView so that the height routine below finds an
				// adapter to measure.
				setListAdapter(adapter);
			// Get ListView object from xml
			lv = getListView();
			lv.setScrollContainer(false);
			// Sets a fixed height tall enough for every row, so the list never needs to scroll on
			// its own.
			justifyListViewHeightBasedOnChildren(lv);
		}
		
		
	}
	
	
	/**
	 * Sums the measured height of every row, adds the dividers between rows plus 20 pixels, and
	 * writes the total into the list's layout params. It returns early without an adapter.
	 */
	public void justifyListViewHeightBasedOnChildren (ListView listView) {

	    ListAdapter adapter = listView.getAdapter(); 

	    if (adapter == null) {
	        return;
	    } 
	    ViewGroup vg = listView;
	    int totalHeight = 0;
	    for (int i = 0; i < adapter.getCount(); i++) {
	        // Passing a null convertView builds a fresh row for each position, so each row is
	        // measured independently.
	        View listItem = adapter.getView(i, null, vg);
	        // measure(0, 0) passes UNSPECIFIED specs in both directions, so each row reports its
	        // natural height.
	        listItem.measure(0, 0); 
	        totalHeight += listItem.getMeasuredHeight(); 
	    }

	    ViewGroup.LayoutParams par = listView.getLayoutParams();
	    // For example, 3 rows of 40 px each with 2 px dividers give 120 + 20 + 2*2 = 144. With no
	    // rows, the count minus one is -1, so the height becomes 20 minus the divider height.
	    par.height = totalHeight+20 + (listView.getDividerHeight() * (adapter.getCount()-1));
	    listView.setLayoutParams(par);
	    // Forces a new layout pass so the changed height takes effect.
	    listView.requestLayout();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		// Returning true lets the inflated menu be shown.
		return true;
	}
    
}
