/*
 * Fetches a policy page as raw HTML and renders it as styled text. newInstance stores a heading
 * (maj_cat_code) and a page name (maj_cat_name) in the arguments. onCreateView shows the heading
 * and builds the page URL from the page name. If a connection exists, it starts LoadAllProducts,
 * which reads the page into html on a worker thread and hands it to the text view in
 * onPostExecute. Before that, onCreateView may launch the login or new-address screens, but it
 * still goes on to build the view and load the page.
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
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class FragmentDisplayPolicy extends ListFragment {

	// JSON Node names
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_CAT_CODE = "cat_code";
	private static final String TAG_CAT_NAME = "cat_name";

	// products JSONArray
	JSONArray products = null;
	JSONObject json;
	public static final String MAJ_CAT_ID = "0";
	public static final String ITEM_NAME = "itemName";

	// Progress Dialog
	private ProgressDialog pDialog;

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();

	ArrayList<HashMap<String, String>> productsList;

	// url of the policy page
	private static String url_all_products = "";
	
	Boolean LOGGED;
	SharedPreferences sp;
	String PATH, APP_ID, STORE_CODE, USER_ID;
	TextView tvItemName, tvHTML;

	Tracker mTracker;
	/**
	 * Built up by doInBackground and read by onPostExecute; onPreExecute resets it so lines from
	 * an earlier run are not kept.
	 */
	String html = "";

	public static FragmentDisplayPolicy newInstance(int sectionNumber, String maj_cat_code, String maj_cat_name) {
		FragmentDisplayPolicy fragment = new FragmentDisplayPolicy();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		args.putString("maj_cat_code", maj_cat_code);
		args.putString("maj_cat_name", maj_cat_name);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_layout_policy_html, container, false);
		
		Resources res = getResources();
	 	PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		sp=PreferenceManager.getDefaultSharedPreferences(getActivity());
		STORE_CODE = sp.getString("STORE_CODE", "");
		LOGGED = sp.getBoolean("LOGGED", false);
		USER_ID = sp.getString("USER_ID", "");
		
		// Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
	    mTracker = application.getDefaultTracker();
	   
	    String scrName = "Display Policy";
	   	Log.i("Setting screen name: ", scrName);
        mTracker.setScreenName(scrName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
         
		// Starting Login does not stop this method, so the view is still built and the page still
		// loads behind the login screen.
		if(!LOGGED)
		{
			Intent i = new Intent();
            i.setClass(getActivity(), Login.class);
            Toast.makeText(getActivity().getApplicationContext(), "Please Login to Shop !", Toast.LENGTH_SHORT).show();
            startActivity(i);
		}
		
		// An empty store code, which is also the default when none is saved, opens AddNewAddress.
		// If the user is also logged out, both screens are started.
		if(STORE_CODE.length() <= 0)
		{
			Intent i = new Intent();
	        i.setClass(getActivity(), AddNewAddress.class);
	        Toast.makeText(getActivity().getApplicationContext(), "!", Toast.LENGTH_SHORT).show();
	        startActivity(i);
		}

		tvItemName = (TextView) view.findViewById(R.id.frag2_text);
		tvHTML = (TextView) view.findViewById(R.id.html);

        tvItemName.setText(getArguments().getString("maj_cat_code"));
        // The page name becomes the last path segment. For example, a name of "refund" requests
        // PATH + "policy/refund".
        url_all_products = PATH + "policy/" + getArguments().getString("maj_cat_name");

		productsList = new ArrayList<HashMap<String, String>>();
		
		String title = "No Internet Connection";
		String msg = "Please check your data connection or Wifi is ON !";
		
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
		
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
	 * Background Async Task to load the policy page HTML
	 * */
	class LoadAllProducts extends AsyncTask<String, String, String> 
	{

		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Offer Types. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
	
			Log.d("Policy HTML URL", url_all_products);
			// Each run reads the page afresh; a view created again runs this task again.
			html = "";
		}

		/**
		 * reading the policy HTML from url
		 * */
		@Override
		protected String doInBackground(String... args) 
		{
			try {
		    	// Create a URL for the desired page
		    	URL url = new URL(url_all_products);
		
		    	// Read all the text returned by the server
		    	BufferedReader in1 = new BufferedReader(new InputStreamReader(url.openStream()));
		    	String str;

		    	// readLine drops line breaks, so lines are joined with nothing between them.
		    	// "<p>a" and "b</p>" become "<p>ab</p>".
		    	while ((str = in1.readLine()) != null) 
		    	{
		    	    // str is one line of text; readLine() strips the newline character(s)
					html += str;
		    	}
		
		    	// If opening or reading fails, the exception is caught with no action. html then
		    	// keeps whatever was read so far, possibly nothing, and that is what gets
		    	// rendered.
		    	in1.close();
		    } catch (MalformedURLException e) {
		    } catch (IOException e) {
		    }
		
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		@Override
		protected void onPostExecute(String file_url) 
		{
			// dismiss the dialog after loading the page
			pDialog.dismiss();
			// The screen was left or recreated; a new view loads its own.
			if (getView() == null) return;
	
			// Html.fromHtml turns the tags into styled text, so the view shows formatted text
			// rather than markup.
			tvHTML.setText(Html.fromHtml(html));
			
		}

	}	
	
}
