/*
 * Shows the order totals fetched from the server before the user commits, and then routes the
 * order by payment type. newInstance puts the payment type into the arguments, and both the label
 * and the confirm button read it back from there. onCreateView reads the saved user and store from
 * the default shared preferences and builds a GET URL from them. If a connection exists, it starts
 * GetOrderConfirmation, whose worker thread fills the string fields and whose onPostExecute copies
 * them into the views. When the response marks a coupon as applied, updateCoupon replaces the
 * plain total with the discounted one.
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
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentConfirmOrder extends Fragment {

	/**
	 * Created in onPreExecute and dismissed both in onPostExecute and in onDestroyView, so it is
	 * closed even if the view goes away while the request runs.
	 */
	private ProgressDialog pDialog;
    JSONParser jParser = new JSONParser();
    String url_all_products, url_apply_coupon;
    ArrayList<HashMap<String, String>> productsList;

    /**
     * These fields are written by doInBackground on the worker thread and read in onPostExecute on
     * the main thread, which AsyncTask runs only after doInBackground has returned.
     */
    Boolean LOGGED;
    String PATH;
    String APP_ID;
    String STORE_CODE, USER_ID;
    String item_count;
    String sub_total;
    String shipping_charges;
    String total;
    String coupon_label;
    String coupon_val;
    String coupon_status;
    String coupon_status_msg;
    String final_order_val;
    String coupon_text;
	TextView tvItemCount, tvSubTotal, tvShipCharges, tvTotal, tvCouponSavings, tvCouponSavingsLabel;
	LinearLayout llCouponSavingGroup;
	SharedPreferences sp;
	Tracker mTracker;
	
	/**
	 * Only the position and the payment type are stored, and PAYMENT_TYPE is what the rest of the
	 * fragment reads.
	 */
	public static FragmentConfirmOrder newInstance(int sectionNumber, String payment_type, String arg1) {
		FragmentConfirmOrder fragment = new FragmentConfirmOrder();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		args.putString("PAYMENT_TYPE", payment_type);
		fragment.setArguments(args);
		return fragment;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View view = inflater.inflate(R.layout.activity_confirm_order, container, false);
		Button confirm_order = (Button) view.findViewById(R.id.confirm_order);
		TextView payment_type = (TextView) view.findViewById(R.id.payment_type);
		
		// Any value other than "COD" is labelled as a payment gateway, which matches the else
		// branch of the click handler.
		if(getArguments().getString("PAYMENT_TYPE").equals("COD"))
			payment_type.setText("Cash On Delivery");
		else
			payment_type.setText("Payment Gateway");
		
		confirm_order.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				if(getArguments().getString("PAYMENT_TYPE").equals("COD"))
				{
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// COD stays in this activity: the container is swapped for the place-order
					// step, and no back-stack entry is added, so Back does not return here.
					Fragment newFrag = FragmentPlaceOrder.newInstance(1, getArguments().getString("PAYMENT_TYPE"), "");
					ft.replace(R.id.container, newFrag, "FragPlaceOrder");
					ft.commit();
				}
				else
				{
					Intent intent=new Intent(getActivity(), CheckoutActivity.class);
					startActivity(intent);
					// Finishing the host activity means Back from checkout does not land on this
					// confirmation screen again.
					getActivity().finish();
				}
			}
		});
		
		tvItemCount = (TextView) view.findViewById(R.id.total_item_count);
		tvSubTotal = (TextView) view.findViewById(R.id.sub_total);
		tvShipCharges = (TextView) view.findViewById(R.id.shipping_charges);
		tvTotal = (TextView) view.findViewById(R.id.total);
		tvCouponSavings = (TextView) view.findViewById(R.id.coupon_saving_text);
		tvCouponSavingsLabel = (TextView) view.findViewById(R.id.coupon_saving_label);
		llCouponSavingGroup = (LinearLayout) view.findViewById(R.id.coupon_saving_group);
		
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Missing keys fall back to false and empty strings, so a user who never saved these sends
		// empty user_id and store_code values.
		LOGGED = sp.getBoolean("LOGGED", false);
		STORE_CODE = sp.getString("STORE_CODE", "");
		USER_ID = sp.getString("USER_ID", "");

		Resources res = getResources();
        Random rand = new Random();
	 	PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		
		// Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
	    mTracker = application.getDefaultTracker();
	   
	    String scrName = "Confirm Order";
	   	Log.i("Setting screen name: ", scrName);
        mTracker.setScreenName(scrName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
         
	   	// This must come after the preference reads above, because USER_ID and STORE_CODE are
	   	// copied into the string at this point.
	   	url_all_products = PATH + "get_confirmation_info.php?APP_ID=" + APP_ID + "&rand=" + rand + "&user_id=" + USER_ID + "&store_code=" + STORE_CODE;
	    ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
	    
		// Without a connection, no request is made and the totals keep whatever text the layout
		// gives them.
		if(net.isConnectingToInternet())
	        new GetOrderConfirmation().execute();
		else
		{
			AlertManager alert = new AlertManager();
	        alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
		
		return view;
	}	

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The task can outlive the view, and a dialog still showing at this point would be left
		// attached to a view that no longer exists.
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
     * Background Async Task to load the order confirmation totals by making HTTP Request
     * */
    class GetOrderConfirmation extends AsyncTask<String, String, String> 
    {

		/**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() 
        {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Getting User Profile, Please wait...");

            pDialog.setIndeterminate(false);
            // It cannot be cancelled, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

			Log.d("USER Profile URL", url_all_products);
        }

        /**
         * getting order totals and coupon details from url
         * */
        @Override
        protected String doInBackground(String... args) 
        {
        	int success;
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

            // Check your log cat for JSON reponse
            Log.d("User Details: ", json.toString());

            try 
            {
                // Checking for SUCCESS TAG
                success = json.getInt("status");
                coupon_label = json.getString("coupon_label");
                coupon_val = json.getString("coupon_val");
                coupon_status = json.getString("coupon_status");
                coupon_status_msg = json.getString("coupon_status_msg");
                final_order_val = json.getString("final_order_val");
                coupon_text = json.getString("coupon_text");
                
                // With any status other than 1, the count and money fields keep their earlier
                // values, or null on the first load.
                if(success == 1)
                { 
                	item_count = json.getString("count");
                	sub_total = json.getString("sub_total");
                	shipping_charges = json.getString("del_charges");
                	total = json.getString("total");
                }
                
            }
            catch (JSONException e) 
            {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) 
        {
        	// dismiss the dialog after getting the order totals
            pDialog.dismiss();
            
			tvItemCount.setText(item_count);
            tvSubTotal.setText(sub_total);
            tvShipCharges.setText(shipping_charges);
            tvTotal.setText(total);

            // The constant is written first so that a null coupon_status simply skips the coupon.
            if("1".equals(coupon_status))
            {
            	updateCoupon(1);
            }

        }

    }
	
    /**
     * Runs right after tvTotal was set, and overwrites it. For example, with total "500",
     * coupon_val "50" and final_order_val "450", the total shows 450 and the savings row appears
     * with 50.
     */
    void updateCoupon(Integer val) {
		tvCouponSavings.setText(coupon_val);
		llCouponSavingGroup.setVisibility(View.VISIBLE);
		tvTotal.setText(final_order_val);
		tvCouponSavingsLabel.setText(coupon_label);
	}
	
	
}
