/*
 * Collects a delivery address from a form, checks it field by field, sends it to the server, and
 * then moves on to landmark selection with the new address id. On creation it records an analytics
 * screen view, reads the user id from default shared preferences, and starts getAddressString,
 * which fills jsonState and jsonCity with the server's state and city lists. Tapping the state or
 * city text opens showPopUp on those lists and writes the picked item back into the tapped view.
 * The submit button runs the checks and, when a connection is reported, starts addNewAddress. Both
 * tasks overwrite the shared res, PATH, APP_ID, url, jParser, nameValuePairs and pDialog fields in
 * onPreExecute.
 */
package in.almedex.foodworldexpress;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.ArrayAdapterItemState;
import in.almedex.foodworldexpress.lazyload.ObjectItemState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AddNewAddress extends ActionBarActivity {
	
	EditText label, address_line_1, address_line_2, pin;
	TextView city, state;
	Button btnAddNewAddress;
	
	/**
	 * Filled from resources in each task's onPreExecute rather than in onCreate, so they are only
	 * set once a task has started.
	 */
	String PATH, APP_ID;
	Resources res;

	Boolean LOGGED;
	/**
	 * Empty string when no user id is stored; it is sent unchanged as the userid parameter.
	 */
	String USER_ID;	
	
    SharedPreferences sp;
    Tracker mTracker;
    
    CheckBox makeDefault;
    
	/**
	 * Set only when the add-address response has status 1, and passed on to SelectLandmark as
	 * ADDRESS_ID.
	 */
	String address_id; 
	
	// JSON Parser instance
	JSONParser jParser;
	
	List<NameValuePair> nameValuePairs;
	ArrayList<HashMap<String, String>> productsList;
	ProgressDialog dialog = null;
	
	// Progress Dialog
	ProgressDialog pDialog;
	
	AlertDialog alertDialogStores;
	
	AlertManager alert = new AlertManager();
	
	/**
	 * response_code starts at 0, so on a first attempt a response without a readable status leads
	 * to the failure alert in onPostExecute.
	 */
	int response_code;
	String response_message;
	
	/**
	 * Holds the script URL of whichever task ran onPreExecute last, for example PATH plus
	 * add_new_address.php once the form is submitted.
	 */
	String url;
	
	/**
	 * These stay null until getAddressString receives status 1; the state and city pickers
	 * serialise these arrays when tapped, and open empty while they are null.
	 */
	JSONArray jsonState = null;
	JSONArray jsonCity = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_address);		

		// Replaces the default title with a custom layout whose ab_activity_title view is filled
		// further down.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple, null);
		ActionBar actionBar = getSupportActionBar();
		
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
	    
		int actionBarColor = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		
        // Get tracker.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        // The tracker comes from the application object, so the screen name set here is sent with
        // the screen-view hit just after it.
        mTracker = application.getDefaultTracker();
        
        // Set screen name.
        String scrName = "Add New Address";
        Log.i("Setting screen name: ", scrName);
        mTracker.setScreenName(scrName);
        
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
    	TextView title = (TextView) findViewById(R.id.ab_activity_title);
    	title.setText("Your Address");
    	title.setVisibility(View.VISIBLE);
    	
    	btnAddNewAddress = (Button) findViewById(R.id.btn_add_new_address);
    	
    	label = (EditText) findViewById(R.id.label);
    	address_line_1 = (EditText) findViewById(R.id.address_line1);
    	address_line_2 = (EditText) findViewById(R.id.address_line2);
    	city = (TextView) findViewById(R.id.city);
    	state = (TextView) findViewById(R.id.state);
    	pin = (EditText) findViewById(R.id.pin);
    	
    	makeDefault = (CheckBox) findViewById(R.id.make_default);
		
    	// LOGGED and USER_ID are read once here, so a change to the stored values while this
    	// screen is open is not seen.
    	sp = PreferenceManager.getDefaultSharedPreferences(AddNewAddress.this);
    	LOGGED = sp.getBoolean("LOGGED", false);
    	USER_ID = sp.getString("USER_ID", "");
    	
		productsList = new ArrayList<HashMap<String, String>>();

    	btnAddNewAddress.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {

				// A whole string matches only when it contains at least one of @ # $ % ^ & + = and
				// no whitespace. For example "A@B" matches and is rejected, while "A @B" contains
				// a space, does not match and passes.
				String regex = "^(?=.*[@#$%^&+=])(?=\\S+$).{1,}$";  
		        Pattern pattern = Pattern.compile(regex);
		        // Each matcher works on trimmed text, so leading or trailing spaces do not stop a
		        // match.
		        Matcher label_match = pattern.matcher(label.getText().toString().trim());
		        Matcher address_line_1_match = pattern.matcher(address_line_1.getText().toString().trim());
		        Matcher address_line_2_match = pattern.matcher(address_line_2.getText().toString().trim());
		        Matcher city_match = pattern.matcher(city.getText().toString().trim());
		        Matcher state_match = pattern.matcher(state.getText().toString().trim());
		        
		        // Checks run in form order and only the first failing one is alerted. The request
		        // is sent only when every branch above the final else is passed.
		        if (isEmpty(label)) {
					alert.alert(AddNewAddress.this, "Required Field", "Label is mandatory");
				}
		        else if (label_match.matches()) {
					alert.alert(AddNewAddress.this, "Valid Label?", "Special Characters are not allowed for Label");
				}
		        else if (isEmpty(address_line_1)) {
					alert.alert(AddNewAddress.this, "Required Field", "Address Line 1 is mandatory");
				}
		        else if (address_line_1_match.matches()) {
					alert.alert(AddNewAddress.this, "Valid Text?", "Special Characters are not allowed for Address Line 1");
				}
		        else if (address_line_2_match.matches()) {
					alert.alert(AddNewAddress.this, "Valid Text?", "Special Characters are not allowed for Address Line 2");
				}
		        else if (city.getText().equals("Select City")) {
					alert.alert(AddNewAddress.this, "Required Field", "City is mandatory");
				}
		        else if (city_match.matches()) {
					alert.alert(AddNewAddress.this, "Valid Text?", "Special Characters are not allowed for City");
				}
		        else if (state.getText().equals("Select State")) {
					alert.alert(AddNewAddress.this, "Required Field", "State name is mandatory");
				}
		        else if (state_match.matches()) {
					alert.alert(AddNewAddress.this, "Valid Text?", "Special Characters are not allowed for State");
				}
		        else if (isEmpty(pin)) {
		        	alert.alert(AddNewAddress.this, "Required Field", "Pin is mandatory !!");
	        	}
		        else {
		        	// check for Internet status
			        ConnectionDetector net = new ConnectionDetector(getApplicationContext());
			        
			        String title = "No Internet Connection";
			    	String msg = "Please check your data connection or Wifi is ON !";
			    	
			        // Without a connection only an alert is shown and the form keeps its contents
			        // for another tap.
			        if (net.isConnectingToInternet()) {
		        		new addNewAddress().execute();	
			        	}
		        else {
		        	AlertManager alert = new AlertManager();
					alert.alert(AddNewAddress.this, title, msg);
		        	}
				}
			}
		});
    	
    	// Runs once per onCreate, so a failed load is not retried while this screen stays open.
    	new getAddressString().execute();
    	state.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showPopUp(state, String.valueOf(jsonState), "Select State");
			}
		});
    	
    	city.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				showPopUp(city, String.valueOf(jsonCity), "Select City");
			}
		});    	
		
	}
	
	// Show PopUp Window
  	public void showPopUp(final TextView srcTV, String jsonArr, String title) {

  		// Starts as a zero-length array, so a parse failure still hands the adapter a valid empty
  		// list.
  		ObjectItemState[] ObjectItemData = new ObjectItemState[0];
          try {
              // Expects an array of objects, each with an item string; the loop index becomes the
              // row's id.
              JSONArray json = new JSONArray(jsonArr);

              ObjectItemData = new ObjectItemState[json.length()];

              // looping through all items
              for (int i = 0; i < json.length(); i++) {
                  JSONObject c = json.getJSONObject(i);
             	ObjectItemData[i] = new ObjectItemState(i, c.getString("item"));
              }
          } catch (Exception ex) {
              Log.d("Stack", ex.getStackTrace().toString());
          }

          // Populate the List
          ArrayAdapterItemState adapter = new ArrayAdapterItemState(AddNewAddress.this, R.layout.list_view_row_item_state, ObjectItemData);
          // The list is built in code and used as the dialog's whole content view.
          ListView listViewItems = new ListView(getApplicationContext());
          listViewItems.setAdapter(adapter);
          listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
              @Override
              public void onItemClick(AdapterView<?> parent, View view,
                      int position, long id) {
                  // Both the state and city lists use the same row layout, so the chosen text is
                  // always read from its R.id.state view.
                  TextView statePop = (TextView) view.findViewById(R.id.state);
                  srcTV.setText(statePop.getText().toString());
                  alertDialogStores.cancel();
              }
          });

          // Kept in a field so the row listener can cancel it; each new popup replaces the
          // reference.
          alertDialogStores = new AlertDialog.Builder(AddNewAddress.this).setView(listViewItems).setTitle(title).show();

      } 
	
	/**
	 * Function to validate if any EditText is left blank
	 * */
	private boolean isEmpty(EditText etText) {
	    // Trimming first means a field holding only spaces counts as empty.
	    if (etText.getText().toString().trim().length() > 0)
	        return false;
	 
	    return true;
		}
	
	/**
	 * Background Async Task to Add New Address
	 * */
	class addNewAddress extends AsyncTask<String, String, String> {
		
	    /**
	     * Before starting background thread Show Progress Dialog
	     * */
		@Override
	    protected void onPreExecute() {
			// Recomputes the path here because getAddressString also writes url, and this script
			// name must be the one requested.
			res = getResources();
			PATH = res.getString(R.string.API_URL);
			APP_ID = res.getString(R.string.APP_ID);				
			url = PATH + "add_new_address.php";
			Log.d("Add New Address URL", url);
			
	        super.onPreExecute();
	        
	        // A new parser for each request replaces the one the state and city load used.
	        jParser = new JSONParser();
	        
			// Showing progress dialog in the background
			pDialog = new ProgressDialog(AddNewAddress.this);
			pDialog.setMessage("Communicating to server, Please wait...");
			pDialog.setIndeterminate(false);
			// Non-cancelable, so the form cannot be resubmitted until onPostExecute dismisses the
			// dialog.
			pDialog.setCancelable(false);
			pDialog.show();
	    	}
	
	    /**
	     * sending the new address to the server
	     * */
		@Override
	    protected String doInBackground(String... args) {

			// Building Parameters
			nameValuePairs = new ArrayList<NameValuePair>();
			String dftVal;
			// The checkbox is sent as the text 1 when ticked and 0 otherwise.
			if(makeDefault.isChecked())
			{
				dftVal = "1";
			}
			else
			{
				dftVal = "0";
			}
			
			
			Random rand = new Random();										
			nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));
			nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID));
			nameValuePairs.add(new BasicNameValuePair("userid", USER_ID));
			// The field views are read here on the background thread, using the same trimmed
			// values that onClick validated.
			nameValuePairs.add(new BasicNameValuePair("label", label.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("add1", address_line_1.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("add2", address_line_2.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("city", city.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("state", state.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("pin", pin.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("default",dftVal));
			
			// getting JSON Object from URL
			JSONObject json = jParser.makeHttpRequest(url, "GET", nameValuePairs);
			Log.d("Add Address Response: ", json.toString());
			
			try {

				// If status cannot be read, message and address_id keep the values from any
				// earlier attempt.
				response_code = json.getInt("status");
				response_message = json.getString("message");
				if (response_code == 1) {
					address_id = json.getString("address_id");
				}
			} catch (JSONException e) {
				e.printStackTrace();
				}
			return null;
			}
			
	    /**
	     * After completing background task
	     * **/
		@Override
	    protected void onPostExecute(String file_url) {
	        // dismiss the dialog
	        pDialog.dismiss();
	        
	        // On status 1 the pin goes on as typed, untrimmed, while the request carried a trimmed
	        // copy. finish() removes this form from the back stack.
	        if (response_code == 1) {
				Intent i = new Intent();
		        i.setClass(getApplicationContext(), SelectLandmark.class);
		        i.putExtra("PIN", pin.getText().toString());
		        i.putExtra("ADDRESS_ID", String.valueOf(address_id));
		        startActivity(i);
		        finish();			
			} else {
				// Address Not Registered
				// Show Alert
				alert.alert(AddNewAddress.this, "Address not registered...", response_message);
				}
			}	
		}	
	
	/**
	 * Background Async Task to get address strings
	 * */
	class getAddressString extends AsyncTask<String, String, String> {

	    /**
	     * Before starting background thread Show Progress Dialog
	     * */
		@Override
	    protected void onPreExecute() {
			res = getResources();
			PATH = res.getString(R.string.API_URL);
			APP_ID = res.getString(R.string.APP_ID);				
			// Same resource lookup as addNewAddress, but with the strings script, and no
			// parameters are sent.
			url = PATH + "get_new_address_strings.php";
			Log.d("Address String URL", url);
			
			super.onPreExecute();
			
			jParser = new JSONParser();
			
			// Showing progress dialog in the background
			pDialog = new ProgressDialog(AddNewAddress.this);
			pDialog.setMessage("Communicating to server, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
	        }

	    /**
	     * getting state and city lists JSON
	     * */
		@Override
	    protected String doInBackground(String... args) {

			// Building Parameters
			nameValuePairs = new ArrayList<NameValuePair>();
			
			// getting JSON Object from URL
			JSONObject json = jParser.makeHttpRequest(url, "GET", nameValuePairs);
			// The response is logged in full before its status is checked.
			Log.d("String Response: ", json.toString());
			
			try {

				// Only status 1 fills the arrays. If the state key is present but city is missing,
				// getJSONArray throws after jsonState is set, leaving only the city list null.
				if(json.getInt("status") == 1) {
					
					jsonState = json.getJSONArray("state");
					jsonCity = json.getJSONArray("city");
					}
				}
			catch (JSONException e) {
					e.printStackTrace();
					}

			return null;
			}

	    /**
	     * After completing background task
	     * **/
		@Override
		protected void onPostExecute(String file_url) {
			// dismiss the dialog
			pDialog.dismiss();
			}
		}
	
}
