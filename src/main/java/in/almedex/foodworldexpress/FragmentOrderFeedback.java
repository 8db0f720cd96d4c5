/*
 * Shows the feedback questions for an order whose id the server returns, and sends the user's
 * answers back. onCreateView builds the question URL and, when net reports a connection, starts
 * LoadAllProducts. That task fills productsList with one map per question and sets Order_id, then
 * its onPostExecute binds the list and sizes it to fit its rows. The submit button joins
 * productsList into one answers string and runs StoreFeedback, which shows a message and returns
 * to WelcomeActivity. Both tasks share the pDialog field, and StoreFeedback sends the Order_id
 * that LoadAllProducts stored.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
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
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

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

public class FragmentOrderFeedback extends ListFragment {
	/**
	 * Shared by both tasks: each onPreExecute replaces it with a new dialog, and onDestroyView
	 * dismisses whichever one was made last.
	 */
	private ProgressDialog pDialog;
			// url to get the feedback questions
	private static String url_all_products = "";
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	public static final String MAJ_CAT_ID = "0";
	public static final String ITEM_NAME = "itemName";
	/**
	 * One map per question, with keys type, description, line_no, pages_id and answer.
	 * LoadAllProducts fills it off the main thread; the adapter and the submit handler read it
	 * afterwards.
	 */
	ArrayList<HashMap<String, String>> productsList;
	ListView lv;
	SharedPreferences sp;
	TextView tvItemName;
	Tracker mTracker;
	/**
	 * IMAGE_PATH and Order_id stay null until LoadAllProducts gets a reply whose status is 1.
	 */
	String PATH, APP_ID, USER_ID, IMAGE_PATH, Order_id ;
	TextView tvOrderId;
	private Button submit_btn;
	ConnectionDetector net;
	JSONParser jParser = new JSONParser();
	String title = "No Internet Connection";
	String msg = "Please check your data connection or Wifi is ON !";
    JSONArray products = null;
    /**
     * url_store_feedback is rebuilt on each submit before StoreFeedback starts. toast_msg is set
     * in StoreFeedback's doInBackground and shown in its onPostExecute.
     */
    String url_store_feedback , toast_msg;

	/**
	 * Returns a new instance of this fragment for the given section number.
	 */
	public static FragmentOrderFeedback newInstance(int sectionNumber, String page_name, String itemName) { 

		// Only position and page_name go into the arguments; itemName is not stored.
		FragmentOrderFeedback fragment = new FragmentOrderFeedback();
		Bundle args = new Bundle();

		args.putInt("position", sectionNumber);
		args.putString("page_name", page_name);
		fragment.setArguments(args);

		return fragment; 
	}

	/**
	 * Empty public constructor, which the framework uses when it recreates the fragment; any
	 * arguments travel in the Bundle set by newInstance.
	 */
	public FragmentOrderFeedback() { 

	}

	@Override 

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) { 

		View view = inflater.inflate(R.layout.fragment_layout_order_feedback,
				container, false);
		
		tvOrderId = (TextView) view.findViewById(R.id.order_id);
		 sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		 
		 net = new ConnectionDetector(getActivity().getApplicationContext());
		 String USER_ID = sp.getString("USER_ID", "");
		 Resources res = getResources();
		 Random rand = new Random();			            
			
		 // PATH and APP_ID come from string resources and begin every request URL built here, both
		 // for loading and for saving.
		 PATH = res.getString(R.string.API_URL);
         APP_ID = res.getString(R.string.APP_ID);
         AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
         mTracker = application.getDefaultTracker();
         String scrName = "Order Feedback";
         Log.i("Setting screen name: ", scrName);
 		 // One screen-view hit is sent each time the view is created, so returning to this screen
 		 // counts again.
 		 mTracker.setScreenName(scrName);
 		 mTracker.send(new HitBuilders.ScreenViewBuilder().build());
         // Every value goes in the query string, so each task passes an empty parameter list and
         // uses GET.
         url_all_products =  PATH+"get_feedback.php?APP_ID="+APP_ID+"&rand="+rand+"&user_id="+USER_ID;
         productsList = new ArrayList<HashMap<String, String>>();
      
   

		productsList = new ArrayList<HashMap<String, String>>();
		// Without a connection, only the alert is shown, productsList stays empty and no questions
		// are listed.
		if(net.isConnectingToInternet())
        {
		new LoadAllProducts().execute();
        }else{
        	AlertManager alert = new AlertManager();
        	alert.alert(getActivity(), title, msg);
        }
		
		submit_btn = (Button) view.findViewById(R.id.btn_submit);
		
		
		submit_btn.setOnClickListener(new View.OnClickListener() {
             
		    @Override
		    public void onClick(View v) {
		    	// answers are sent as "pages_id,line_no,answer" entries joined by "_"
		    	String answers = "";
		    	// Example: with two questions (pages_id 5, line_no 1, answer 1) and (pages_id 5,
		    	// line_no 2, answer Y), the loop builds "5,1,1_5,2,Y". The last entry gets no
		    	// trailing underscore, and an empty list gives an empty string.
		    	for(int i=0; i< productsList.size(); i++)
		        {
		          if (i == productsList.size()-1)
		          {
		        	 answers += productsList.get(i).get("pages_id") + ","+  productsList.get(i).get("line_no") + ","+ productsList.get(i).get("answer"); 
		          }else{
		        	  answers += productsList.get(i).get("pages_id") + ","+  productsList.get(i).get("line_no") + ","+ productsList.get(i).get("answer")+ "_";
		          }
		        }
		        Random rand = new Random();
		        // answers is appended as it is, with no URL encoding applied here.
		        url_store_feedback = PATH+"save_feedback.php?APP_ID="+APP_ID +"&rand="+rand +
		        		"&order_id="+ Order_id+"&user_id="+USER_ID+
		        		"&answers="+answers;
		        String title = "No Internet Connection";
		        String msg = "Please check your data connection or Wifi is ON !";
		        // The connection is checked again at submit time, because it may have changed
		        // since the questions were loaded.
		        if(net.isConnectingToInternet()){
		        new StoreFeedback().execute();
		        }else{
		        	AlertManager alert = new AlertManager();
		        	alert.alert(getActivity(), title, msg);
		        }
		    }
		});
		
		return view;
	}
	
	/**
	 * Sets the list's height to the sum of its rows so that it can sit inside a scrolling layout
	 * without scrolling itself. Each row is built from the adapter and measured; the method
	 * returns early if no adapter is set.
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
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height, not
            // a height limited by the list.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        
        ViewGroup.LayoutParams par = listView.getLayoutParams();
        // Example: three rows of 100 px with a divider of 2 px give 300 + 20 + 2 × 2 = 324 px.
        // With zero rows the divider term is negative, so a 2 px divider gives 18.
        par.height = totalHeight + 20 + (listView.getDividerHeight() * (adapter.getCount() - 1));
        listView.setLayoutParams(par);
        // requestLayout makes the new height take effect on the next layout pass.
        listView.requestLayout();


    
    }
	
	
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismisses any dialog still open, so it does not outlive the view it belongs to.
		// Dismissing one already closed by onPostExecute has no effect.
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
     * Background Async Task to store the feedback by making HTTP Request
     * */
    class StoreFeedback extends AsyncTask<String, String, String> {
 
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            
            pDialog.setMessage("Saving your feedback, Please Wait...");
            pDialog.setIndeterminate(false);
            // A dialog that cannot be cancelled blocks taps, including a second submit, until
            // onPostExecute dismisses it.
            pDialog.setCancelable(false);
            Log.d("Save Feedback URL",url_store_feedback);
            pDialog.show();
        }
 
        /**
         * sending the feedback to url
         * */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_store_feedback, "GET", params);

            // Check your log cat for JSON reponse
            Log.d("Save Feed JSON: ", json.toString());

            // A reply that cannot be read gets the fixed failure text too.
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);

                // Only status 1 shows the server's own msg. Any other status, or a reply that has
                // no readable status or msg, shows the fixed failure text.
                if (success == 1) {
                    // feedback stored
                    toast_msg = json.getString("msg");
                } else {
                	toast_msg = "Unable to store this time, please try later";
                }
            } catch (JSONException e) {
                e.printStackTrace();
                toast_msg = "Unable to store this time, please try later";
            }

            return null;
        }
 
        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog and go back to the welcome screen
        	 
            pDialog.dismiss();
            // the screen was left or recreated; its new view asks the server for the questions again
            if (getView() == null) return;
            // Both success and failure end here: the toast shows, this activity finishes and
            // WelcomeActivity starts. The intent's class is set from getActivity() while the
            // fragment is still attached.
            Toast.makeText(getActivity(), toast_msg, Toast.LENGTH_SHORT).show();
       	 Intent intent = new Intent();
       	 intent.setClass(getActivity(), WelcomeActivity.class);
       	 getActivity().finish();
       	 startActivity(intent);
        }
 
    }

	
	
	/**
     * Background Async Task to Load the feedback questions by making HTTP Request
     * */
    class LoadAllProducts extends AsyncTask<String, String, String> {
 
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Same shared field as StoreFeedback. If both tasks ran at once, only the later dialog
            // is reachable from onDestroyView.
            pDialog = new ProgressDialog(getActivity());
            Log.d("GetFeedback URL",url_all_products);
            pDialog.setMessage("Loading Tips for Healthy Eating from GreenBasket, Please Wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
 
        /**
         * getting the feedback questions from url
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

                if (success == 1) {
                	// image_path and order_id are read before the array, so a reply missing either
                	// of them adds no questions.
                	IMAGE_PATH = json.getString("image_path");
                	Order_id = json.getString("order_id");
                    // Getting Array of questions
                    products = json.getJSONArray(TAG_PRODUCTS);

                    // looping through all questions
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);
                        String type = c.getString("type");
                        String line_no = c.getString("line_no");
                        String pages_id = c.getString("pages_id");
                        String desc = c.getString("description");
                        // tmp hashmap for single question
                        HashMap<String, String> map = new HashMap<String, String>();
                        // adding each element to HashMap
                        map.put("type", type);
                        map.put("description", desc);
                        map.put("line_no", line_no);
                        map.put("pages_id", pages_id);
                        // default answer depends on the question type
                        if(type.equals("Star")){
                        	// A Star question starts at "1" and any other type starts at "Y".
                        	// These defaults are what get sent for questions left unchanged.
                        	map.put("answer", "1");
                        }else{
                        	map.put("answer", "Y");
                        	}
                        // adding HashList to ArrayList
                        productsList.add(map);
                }
                }
            } catch (JSONException e) {
                // Questions parsed before a malformed entry stay in productsList, so the list may
                // show only the first part of the questions.
                e.printStackTrace();
            }

            return null;
        }
 
        /**
         * After completing background task Dismiss the progress dialog
         * **/
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all questions
        	 
            pDialog.dismiss();
            // the screen was left or recreated; a new view loads its own
            if (getView() == null) return;
        		lv = getListView();
        		   
        		// IMAGE_PATH is passed with the rows; it is null if the reply's status was not 1.
        		LazyAdapterPages adapter1 = new LazyAdapterPages(getActivity(), productsList, IMAGE_PATH); 
                      // updating listview
        		lv.setAdapter(adapter1);
        		// Shows the order id from the reply, or no text if none was stored.
        		tvOrderId.setText(Order_id);
        		
        		// This has to run after setAdapter, because the sizing method measures rows
        		// through the list's adapter and does nothing without one.
        		justifyListViewHeightBasedOnChildren(lv);
 
       }
	}

}
