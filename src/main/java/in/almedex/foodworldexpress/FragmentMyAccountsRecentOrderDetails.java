/*
 * Shows one past order and lets the user reorder it. When the view is created, the fragment reads
 * the login state and store code from the default shared preferences. It builds an order-details
 * URL from string resources and the order id, then fetches it on a background task if a connection
 * is available. That task fills a list of row maps and the total strings, which onPostExecute
 * binds to the list and the total views before stretching the list to fit every row. A reorder
 * button runs a second task that shows the server's message and, on success, writes the returned
 * count into the activity's cart badge.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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

/**
 * A list fragment whose list holds the order's line items. Its fields are shared between the UI
 * thread and the two AsyncTask inner classes: each task writes them in doInBackground and reads
 * them back in onPostExecute.
 */
public class FragmentMyAccountsRecentOrderDetails extends ListFragment {
	 private static final String ARG_PARAM1 = "param1";
	    private static final String ARG_PARAM2 = "param2";
	    Tracker mTracker;
	   
	    ListView lv;
	    /**
	     * order_id is read from the arguments in onCreate, and APP_ID is read from resources in
	     * onCreateView.
	     */
	    String APP_ID,order_id;
	    TextView tvUserId,tvFullName,tvEmail,tvMobile,fw_cart_count;
	    private String mParam1,mParam2;
	    TextView tv_sub_total,tv_shipping_charges,tv_invoice_total,order_desc;
	    /**
	     * Starts at "0" and is overwritten by ReOrder with the badge text before the request, then
	     * with the server's count when the request succeeds.
	     */
	    String cart_count="0";
	    String SUB_TOTAL,SHIPPING_CHARGES,TOTAL;
	    /**
	     * UpdateMesssage keeps its earlier value if the reorder response cannot be read, so the
	     * toast then repeats the last message or shows an empty one.
	     */
	    String ORDER_ID,TAG_AMOUNT,UpdateMesssage="";
	    /**
	     * The tag keys stay null until GetRecentOrderDetails.onPreExecute assigns them. They serve
	     * both as JSON keys and as map keys for the adapter.
	     */
	    String TAG_SNO,TAG_SKU_CODE,TAG_SKU_NAME,TAG_PRICE,TAG_QTY,TAG_RATE_x_QTY;
	    /**
	     * Static, so it is shared by every instance of this fragment; it is rebuilt on each
	     * reorder click.
	     */
	    private static String url_reorder = "";
	    
	    private static String url_all_products = "";
	    String url_order_details,STORE_CODE;
	    private static final String TAG_SUCCESS = "status";
	    private static final String TAG_PRODUCTS = "products";
	    JSONParser jParser = new JSONParser();
	    JSONArray products = null; 
	    ProgressDialog pDialog;
	    String str_tv_sub_total,str_tv_shipping_charges,str_tv_invoice_total,str_order_desc;
	    /**
	     * Each task's onPreExecute replaces this list. An adapter already set keeps the list it
	     * was built with, so replacing it in ReOrder leaves the shown rows as they are.
	     */
	    ArrayList<HashMap<String, String>> productsList;
		SharedPreferences sp;
		Boolean LOGGED;
		String USER_ID,PATH;
	    /**
	     * Use this factory method to create a new instance of
	     * this fragment for the given order.
	     *
	     * @param param1 Order id.
	     * @param param2 Unused.
	     * @return A new instance of fragment FragmentMyAccountsRecentOrderDetails.
	     */
	    public static FragmentMyAccountsRecentOrderDetails newInstance(String param1, String param2) {
	        FragmentMyAccountsRecentOrderDetails fragment = new FragmentMyAccountsRecentOrderDetails();
	        Bundle args = new Bundle();
	        // This key must match the one read in onCreate; param2 is not stored.
	        args.putString("order_id", param1);
	        fragment.setArguments(args);
	        return fragment;
	    }
	    public FragmentMyAccountsRecentOrderDetails() {
	        // Required empty public constructor
	    }

	    @Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        // Requires arguments, so the fragment must be built through newInstance; with the bare
	        // constructor, getArguments() returns null and this line throws.
	        order_id = getArguments().getString("order_id");
	        mParam2 = getArguments().getString(ARG_PARAM2);
	    }
	    @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	    		final Bundle savedInstanceState) {
	        // Inflate the layout for this fragment
		View view  = inflater.inflate(R.layout.fragment_fragment_my_accounts_recent_order_details, container, false); 
		
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // The defaults (false and empty strings) apply when no one is logged in or the values were
        // cleared by logout.
        LOGGED = sp.getBoolean("LOGGED", false);
        USER_ID = sp.getString("USER_ID", "");
        STORE_CODE = sp.getString("STORE_CODE", "");
	    // The cast requires the activity's Application to be an AnalyticsApplication.
	    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
		String scrName="My Accounts Order Details";
		Log.i("Setting screen name: " , scrName);
	    mTracker.setScreenName(scrName);
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		tvUserId = (TextView) view.findViewById(R.id.user_id);
		tvFullName = (TextView) view.findViewById(R.id.user_fullname);
		tvEmail = (TextView) view.findViewById(R.id.user_email);
		tvMobile = (TextView) view.findViewById(R.id.user_mobile);
		// Looked up in the activity rather than in this fragment's view, because the cart badge
		// lives in the action bar and outlives this view.
		fw_cart_count = (TextView) getActivity().findViewById(R.id.action_bar_btn_cart_count);
		
		 Button btn_logout = (Button) view.findViewById(R.id.btn_logout);
		 btn_logout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					
				    // commit writes synchronously, so WelcomeActivity, started right after,
				    // already sees the cleared login values.
				    SharedPreferences.Editor editor = sp.edit();
				    editor.putBoolean("LOGGED",false);
				    editor.putString("USER_ID","");
				    editor.putString("STORE_CODE","");
				    editor.commit();
					
					Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
					startActivity(intent);
				}
				});
		  Button btn_reorder = (Button) view.findViewById(R.id.btn_reorder);
			btn_reorder.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					
					Random rand = new Random();
					// PATH and APP_ID are assigned later in onCreateView, but a click can only
					// happen after that method returns, so both are set by then.
					url_reorder = PATH + "reorder_items.php?APP_ID="+APP_ID+"&rand="+rand+"&order_id="+order_id+"&user_id="+USER_ID+"&store_code="+STORE_CODE;
					ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
					// Each request checks connectivity first; when offline, only an alert is shown
					// and no task runs.
					if(net.isConnectingToInternet())
					{new ReOrder().execute();}
					     else{AlertManager alert = new AlertManager();alert.alert(getActivity(),"No Internet Connection", "Please check your data connection or Wifi is ON !");}
				}});
			 Button btn_profile = (Button) view.findViewById(R.id.btn_my_acc_profile);
				Button btn_recent_orders = (Button) view.findViewById(R.id.btn_my_acc_recent_order);
				Button btn_address = (Button) view.findViewById(R.id.btn_my_acc_address);
				 btn_profile.setOnClickListener(new View.OnClickListener() {
						 public void onClick(View v) {														
						 		// add rather than replace keeps this fragment underneath, and the
						 		// back stack entry lets Back return to it.
						 		FragmentTransaction ft = getFragmentManager().beginTransaction();
						 		ft.add(R.id.container, FragmentMyAccounts.newInstance("", ""),"FragMyAcc");
						 		ft.addToBackStack("FragMyAcc");
								ft.commit();
						 	}});
				 btn_recent_orders.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View v) {														
					 		FragmentTransaction ft = getFragmentManager().beginTransaction();
					 		ft.add(R.id.container, FragmentMyAccountsRecentOrders.newInstance("", ""),"FragMyAccRecentOrder");
					 		ft.addToBackStack("FragMyAccRecentOrder");
							ft.commit();
					 	}});
				 btn_address.setOnClickListener(new View.OnClickListener() {
					 public void onClick(View v) {														
					 		FragmentTransaction ft = getFragmentManager().beginTransaction();
					 		ft.add(R.id.container, FragmentMyAccountsAddress.newInstance("", ""),"FragMyAccAddress");
					 		ft.addToBackStack("FragMyAccAddress");
							ft.commit();
					 	}});
					 
					 Resources res = getResources();
					 Random rand = new Random();
					 // PATH is the base for both the details URL and the reorder URL.
					 PATH = res.getString(R.string.API_URL);
					 APP_ID = res.getString(R.string.APP_ID);
					
					tv_sub_total = (TextView) view.findViewById(R.id.sub_total);
					tv_shipping_charges = (TextView) view.findViewById(R.id.shipping_details);
					tv_sub_total = (TextView) view.findViewById(R.id.sub_total);
					tv_shipping_charges = (TextView) view.findViewById(R.id.shipping_details);
					tv_invoice_total = (TextView) view.findViewById(R.id.invoice_total);
					
					
			        // For example, an order id of 42 makes the URL end in "&order_id=42".
			        url_order_details = PATH + "get_order_details1.php?APP_ID="+APP_ID+"&rand="+rand+"&order_id="+order_id;
					
					ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
					// Runs every time the view is created, so a recreated view fetches the order
					// again.
					if(net.isConnectingToInternet())
					{new GetRecentOrderDetails().execute();}
					     else{AlertManager alert = new AlertManager();alert.alert(getActivity(),"No Internet Connection", "Please check your data connection or Wifi is ON !");}
			
		return view;
	    }
	    
	    /**
	     * Measures each row with unspecified specs and sums the heights, adding the dividers and
	     * 20 pixels, so the list shows every row inside its scrolling parent. For example, 3 rows
	     * of 60 with a divider of 2 give 180 + 20 + 4 = 204. An empty adapter gives 20 minus one
	     * divider.
	     */
	    public void justifyListViewHeightBasedOnChildren (ListView listView) {
	    	    
		    ListAdapter adapter = listView.getAdapter(); 
		    
		    // Without an adapter there is nothing to measure, so the height is left as it is.
		    if (adapter == null) {
		        return;
		    } 
		    ViewGroup vg = listView;
		    int totalHeight = 0;
		    for (int i = 0; i < adapter.getCount(); i++) {
		    	View listItem = adapter.getView(i, null, vg);
		        listItem.measure(0, 0);
		        totalHeight += listItem.getMeasuredHeight(); 
		    }
		    
		    ViewGroup.LayoutParams par = listView.getLayoutParams();
		    par.height = totalHeight+20 + (listView.getDividerHeight() * (adapter.getCount() - 1));
		    listView.setLayoutParams(par);
		    listView.requestLayout();
		}   
	    /**
	     * Loads the order and fills productsList and the total strings for the UI thread.
	     */
	    class GetRecentOrderDetails extends AsyncTask<String, String, String> {

	    	@Override
	    	protected void onPreExecute() {
	    		// A fresh list stops rows from an earlier run from being appended to again.
	    		productsList = new ArrayList<HashMap<String, String>>();
	    		super.onPreExecute();
	    		// A non-cancelable dialog blocks input until onPostExecute or onDestroyView
	    		// dismisses it.
	    		pDialog = new ProgressDialog(getActivity());
	    		pDialog.setMessage("Loading Order Details. Please Wait...");
	    		pDialog.setIndeterminate(false);
	    		pDialog.setCancelable(false);
	    		pDialog.show();
	    		
	    		 // The keys are set here on the UI thread, before doInBackground reads them.
	    		 TAG_SNO = "s_no";
	    		 TAG_SKU_CODE = "sku_code";
	    		 TAG_SKU_NAME = "sku_name";
	    		 TAG_PRICE = "price";
	    		 TAG_QTY = "qty";
	    		 TAG_AMOUNT = "amount";
	    		 Log.d("ORder Det URL", url_order_details);
	    	}

	    	protected String doInBackground(String... args) {
	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    		try{
	    		   JSONObject json = jParser.makeHttpRequest(url_order_details, "GET", params);
	    		    // If the parser returns null, this call throws; the outer catch logs it and
	    		    // leaves the list empty.
	    		    Log.d("Order Details: ", json.toString());
	    		    try {
	    		    // Checking for SUCCESS TAG
	    			  if ((json.getInt(TAG_SUCCESS) == 1) ) {
	    				  int i;
	    				  SUB_TOTAL=json.getString("sub_total");
	    				  SHIPPING_CHARGES=json.getString("shipping_charges");
	    				  TOTAL=json.getString("total");
	    				  ORDER_ID=json.getString("order_id");
	    				  str_tv_sub_total=json.getString("sub_total");
	    				  str_tv_shipping_charges=json.getString("shipping_charges");
	    				  str_tv_invoice_total=json.getString("total");
	    				  str_order_desc=json.getString("order_desc");
	    				  products = json.getJSONArray(TAG_PRODUCTS);
	    				  // Every row field is read with getString, so a missing key throws. The
	    				  // inner catch then keeps the rows already added and drops the rest.
	    				  for(i = 0; i < products.length(); i++){ 
	    				  JSONObject c = products.getJSONObject(i);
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
						
						productsList.add(map);
	  					    }
	    		          }
	    		    } catch (JSONException e) {e.printStackTrace();}
	    	      }
	    		catch(Exception e){Log.d("ErrorJSONParser", e.getStackTrace().toString());}
	    		// The result is unused; onPostExecute reads the fields instead.
	    		return null;
	    	}
	        protected void onPostExecute(String file_url) {
	        	pDialog.dismiss();
	        	// the screen was left or recreated; a new view loads its own
	        	if (getView() == null) return;
	        	// The key array and the view-id array pair by position: s_no to sno, sku_name to
	        	// sku_name, amount to row_total, qty to qty, and price to price.
	        	ListAdapter adapter = new SimpleAdapter(
	        			getActivity().getApplicationContext(),productsList,R.layout.place_order_bill_grid,
	        			new String[] {TAG_SNO,TAG_SKU_NAME,TAG_AMOUNT,TAG_QTY,TAG_PRICE },
	        			new int[] { R.id.sno, R.id.sku_name,R.id.row_total,R.id.qty,R.id.price});
	        	tv_sub_total.setText(str_tv_sub_total);
	    	    tv_shipping_charges.setText(str_tv_shipping_charges);
	    	    tv_invoice_total.setText(str_tv_invoice_total);
				// The height fix must follow setListAdapter, because it measures through the
				// list's adapter.
				setListAdapter(adapter);lv = getListView();lv.setScrollContainer(false);justifyListViewHeightBasedOnChildren(lv);
	        }   }
	    @Override
	    public void onDestroyView() {
	    	// Dismisses any dialog still showing when the view goes away; a task finishing
	    	// afterwards then returns early because getView() is null.
	    	super.onDestroyView();
	    	if (pDialog != null)
	    		pDialog.dismiss();
	    }
	    /**
	     * Sends the reorder request and reports its message and the new cart count.
	     */
	    class ReOrder extends AsyncTask<String, String, String> {
	    	@Override
	    	protected void onPreExecute() {
	    		productsList = new ArrayList<HashMap<String, String>>();
	    		// a refused reorder leaves the badge as it was
	    		cart_count = fw_cart_count.getText().toString();
	    		// The dialog blocks input until onPostExecute dismisses it.
	    		super.onPreExecute();pDialog = new ProgressDialog(getActivity());pDialog.setMessage("Re-Order in Process. Please Wait...");pDialog.setIndeterminate(false);pDialog.setCancelable(false);pDialog.show();
	    		 Log.d("ReOrder URL", url_reorder);
	    	}
	    	protected String doInBackground(String... args) {
	    		List<NameValuePair> params = new ArrayList<NameValuePair>();
	    		try{
	    		   JSONObject json = jParser.makeHttpRequest(url_reorder, "GET", params);
	    		    Log.d("Order Details: ", json.toString());
	    		    try {
	    		    // Checking for SUCCESS TAG. The message is shown either way; the cart count
	    		    // changes only when status is 1.
	    			  UpdateMesssage=json.getString("message");
	    			  if ((json.getInt(TAG_SUCCESS) == 1) ) {
	    				  // For example, with the badge at "2", status 1 with count "5" sets the
	    				  // badge to "5", while status 0 leaves it at "2".
	    				  cart_count=json.getString("count");
	    				  }
	    		    } catch (JSONException e) {e.printStackTrace();}
	    	      }
	    		catch(Exception e){Log.d("ErrorJSONParser", e.getStackTrace().toString());}
	    		return null;
	    	}
	        protected void onPostExecute(String file_url) {
	        	pDialog.dismiss();
	        	// the screen was left or recreated; a recreated shop reads the cart count again
	        	if (getView() == null) return;
	    	   // The toast text is whatever doInBackground stored, which may be left over from an
	    	   // earlier reorder.
	    	   Toast.makeText(getActivity(), UpdateMesssage, Toast.LENGTH_SHORT).show();
	    	   fw_cart_count.setText(cart_count);
	        } }   }
