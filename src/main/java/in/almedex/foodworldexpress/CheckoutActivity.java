/*
 * Places an order for the stored user, store and delivery slot, shows its total and order id, and
 * hands payment to the Mobikwik wallet SDK, passing the SDK's result on to WalletResponseActivity.
 * On a fresh start with a connection, onCreate builds the order URL and starts BillALl. BillALl
 * fills the str_ fields that submitToWallet reads to build the SDK transaction.
 * onSaveInstanceState stores those fields, so a recreated screen restores them instead of placing
 * a second order, and the proceed button can reopen the wallet for that same order.
 */
package in.almedex.foodworldexpress;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.mobikwik.sdk.MobikwikSDK;
import com.mobikwik.sdk.lib.MKTransactionResponse;
import com.mobikwik.sdk.lib.Transaction;
import com.mobikwik.sdk.lib.TransactionConfiguration;
import com.mobikwik.sdk.lib.User;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.response.WalletResponseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutActivity extends Activity {
	
	
	// JSON Parser class
	JSONParser jParser = new JSONParser();

	ListView lv;
	Tracker mTracker;

	// Progress Dialog
	private ProgressDialog pDialog;

	// Products JSONArray
	JSONArray products = null;
	
	// SharedPreferences
	SharedPreferences sp;
        
    // Address Variables
    String PATH, url_all_billproducts, APP_ID, USER_ID, ORDER_ID, address_id;    
    
	/**
	 * Filled by BillALl on status 1 and kept across recreation; str_invoice_total is the amount
	 * given to the wallet, and str_invoice_total_text is the form shown on screen.
	 */
	String str_order_id, str_invoice_total, str_invoice_total_text;		
	String str_email, str_mobile, str_message;

	/**
	 * Stays at its default 0 until BillALl reads a status, and is set back to 0 when any required
	 * field is missing.
	 */
	int success;

	/**
	 * The request code that onActivityResult matches before reading the SDK response.
	 */
	static final int REQ_CODE = 1;

	private static final String TAG_PRODUCTS = "products";
	String TAG_AMOUNT;

	// JSON Node names	
	private static final String TAG_SUCCESS = "status";	
	
	ArrayList<HashMap<String, String>> productsList;

	String pin;
	
	LinearLayout ll_card_part;
	Button btn_proceed_to_payment; 
	RadioButton radio_cc, radio_dc, radio_nb;
	TextView tv_total_amount, tv_order_id;	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_checkout);

		sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        
        Resources res = getResources();

		Random rand = new Random();

		// Setting Paths
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();

		// Set screen name.
		String scrName = "Checkout Activity";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);

		// Send a screen view.
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// Path for confirm purchase
		String user_id = sp.getString("USER_ID", "");
		String store_code = sp.getString("STORE_CODE", "");
		String del_slot = sp.getString("DELIVERY_SLOT", "");
		String payment_type = "PG";

		// Every order parameter is in this query string, so BillALl sends an empty parameter list;
		// payment_type is always PG and device is always ANDROID.
		url_all_billproducts = PATH + "place_order_payment_gateway1.php?APP_ID="+ APP_ID + "&rand="+ rand + "&user_id=" + user_id + "&store_id=" + store_code + "&delivery_slot=" + del_slot + "&payment_type=" + payment_type + "&device=ANDROID";
		
		Log.d("PlaceORder URL", url_all_billproducts);

		productsList = new ArrayList<HashMap<String, String>>();

		// check for Internet status
		ConnectionDetector net = new ConnectionDetector(getApplicationContext());
        
        String title = "No Internet Connection";
    	String msg = "Please check your data connection or Wifi is ON !";
        
        if (savedInstanceState != null) {
        	// recreated: the order was placed before, and is shown again at the end of onCreate
        	}
        else if (net.isConnectingToInternet()) {
        	// The order is requested only on a fresh start; a recreated screen takes the saved
        	// order further down instead.
        	new BillALl().execute();	
        	}
        else {
        	AlertManager alert = new AlertManager();
    		alert.alert(CheckoutActivity.this, title, msg);
        	}


		// Setting Button
		btn_proceed_to_payment = (Button) findViewById(R.id.btn_proceed_to_payment);

		btn_proceed_to_payment.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				submitToWallet();
			}
		});

		ll_card_part = (LinearLayout) findViewById(R.id.ll_card_part);
		
		radio_cc = (RadioButton) findViewById(R.id.radio_cc);
		// Credit card is preselected, matching the card section's starting visibility.
		radio_cc.setChecked(true);
		radio_dc = (RadioButton) findViewById(R.id.radio_dc);
		radio_nb = (RadioButton) findViewById(R.id.radio_nb);
		
		tv_total_amount = (TextView) findViewById(R.id.tv_total_amout);
		tv_order_id = (TextView) findViewById(R.id.tv_order_id);

		// The three radio buttons only show or hide the card section; submitToWallet does not read
		// which one is checked.
		radio_cc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ll_card_part.setVisibility(View.VISIBLE);
			}
		});

		radio_dc.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ll_card_part.setVisibility(View.VISIBLE);
			}
		});

		radio_nb.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				ll_card_part.setVisibility(View.GONE);
			}
		});
		
		// A recreated screen (a turned device) pays for the order it placed, and places no other.
		if (savedInstanceState != null) {
			// Array positions follow the order written in onSaveInstanceState: order id, amount,
			// amount text, email, mobile.
			String[] order = savedInstanceState.getStringArray("ORDER");
			str_order_id = order[0];
			str_invoice_total = order[1];
			str_invoice_total_text = order[2];
			str_email = order[3];
			str_mobile = order[4];
			tv_total_amount.setText(str_invoice_total_text);
			tv_order_id.setText(str_order_id);
			// With a null saved order id the button stays disabled, as when the screen is turned
			// after an order that failed on the first attempt.
			btn_proceed_to_payment.setEnabled(str_order_id != null);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the five order fields, which may be null when no order has been placed yet.
		outState.putStringArray("ORDER", new String[] { str_order_id, str_invoice_total, str_invoice_total_text, str_email, str_mobile });
	}

	/**
	 * Background Async Task to place the order and get the billing details
	 * */
	class BillALl extends AsyncTask<String, String, String> {

		/**
		 * Before starting background thread Show Progress Dialog
		 * 
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Non-cancelable, so the user waits on this screen until the order response arrives.
			pDialog = new ProgressDialog(CheckoutActivity.this);
			pDialog.setMessage("Placing Order. Please Wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			Log.d("Payment Gateway URL:",
					url_all_billproducts);
			}

		/**
		 * getting Billing details from url
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			JSONObject json = jParser.makeHttpRequest(url_all_billproducts,
					"GET", params);
			
			// Check your log cat for JSON reponse
			Log.d("Bill Products: ", json.toString());

			try {
				// Checking for SUCCESS TAG
				success = json.getInt(TAG_SUCCESS);
				// The server's reason, shown when the order is not placed.
				str_message = json.optString("message");

				// All five fields must be present; a missing one throws and the catch turns the
				// result into a failure.
				if (success == 1) {
					str_order_id = json.getString("order_id");
					str_invoice_total = json.getString("total");
					str_invoice_total_text = json.getString("total_text");
					str_email = json.getString("email");
					str_mobile = json.getString("mobile");

				}
			} catch (JSONException e) {
				e.printStackTrace();
				// Without every field there is no order to pay for.
				success = 0;
			}

			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			pDialog.dismiss();
			// No order was placed: say why, and open no wallet for it.
			if (success != 1) {
				// str_message comes from optString, so a response without a message shows an empty
				// alert body.
				new AlertManager().alert(CheckoutActivity.this, "Order not placed", str_message);
				// Disabling the button keeps submitToWallet from running with no order id or
				// amount.
				btn_proceed_to_payment.setEnabled(false);
				return;
			}
			
			tv_total_amount.setText(str_invoice_total_text.toString());
			tv_order_id.setText(str_order_id.toString());
			
			// The wallet opens at once after a successful order; the button lets the user open it
			// again for the same order.
			submitToWallet();
		}

	}
	
	public void submitToWallet(){
		// Each call builds a fresh configuration and transaction from the str_ fields, so repeated
		// taps pay for the same order id and amount.
		TransactionConfiguration config = new TransactionConfiguration();
		config.setDebitWallet(true);
		config.setPgResponseUrl("https://shop.example/sdkresponse.php");
		config.setChecksumUrl("https://shop.example/sdkchecksum.php");
		config.setMerchantName("Sample Grocery Store");
		config.setMbkId("YOUR_MBK_ID");
		config.setMode("1");
		
		// create a user object
		User usr = new User(str_email, str_mobile);
		
		// The amount passes to the SDK as the server's total string, without conversion.
		Transaction newTransaction = Transaction.Factory.newTransaction(usr, str_order_id, str_invoice_total);
		
		Intent mobikwikIntent = new Intent(this, MobikwikSDK.class);
		mobikwikIntent.putExtra("MK_EXT_TXN_CONFIG" , config);
		mobikwikIntent.putExtra("MK_EXT_TXN" , newTransaction);
		// The SDK's answer returns to onActivityResult under REQ_CODE.
		startActivityForResult(mobikwikIntent, REQ_CODE);
	}
	
	/**
	 * Receives the transaction response from the wallet SDK
	 */
	 @Override
	 protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	 	super.onActivityResult(requestCode, resultCode, data);

	 	// A result with another code or with no data is ignored, and this screen stays open with
	 	// the proceed button.
	 	if (requestCode == REQ_CODE) {
	 		if (data != null) {
	 			
	 			// The SDK's status code and message are read from this response object.
	 			MKTransactionResponse response = (MKTransactionResponse) data.getSerializableExtra("MK_EXT_TXN_RESP");

	 			System.out.println("CheckoutActivity.onActivityResult() " +response.statusMessage);
	 			System.out.println("CheckoutActivity.onActivityResult() "+response.statusCode);
	 			
	 			Intent intent = new Intent(this, WalletResponseActivity.class);
	 			Bundle b = new Bundle();
			    
			    // Add your data
	 			b.putString("orderid", str_order_id);
			    b.putString("statuscode", response.statusCode);
			    b.putString("statusmessage", response.statusMessage);			    

			    // Pass the bundle to the intent
			    intent.putExtras(b);
			    
				startActivity(intent);
				// Finishing keeps the back button from returning to a checkout whose payment has
				// already been attempted.
				finish();
	 		}
	 	}
	 }
}
