/*
 * Loads one saved address by the id passed in the starting intent and fills the form with it. The
 * user then edits the fields, picks state and city from lists the server supplies, and the update
 * is sent before moving on to SelectLandmark. Three AsyncTasks run in a fixed chain: onCreate
 * starts getAddressWithId, its onPostExecute always starts getAddressString, and updateAddress
 * starts only from the button once every field passes validation. The tasks share the activity's
 * fields for request URL, parser, progress dialog, status code and message. Each task shows a
 * non-cancelable progress dialog while it runs.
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
import java.util.List;
import java.util.Random;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EditAddress extends ActionBarActivity {

	/**
	 * Communicating to server, Please wait...
	 */
	ProgressDialog pDialog;
	HttpClient httpclient;
	HttpPost httppost;
	HttpResponse response;
	StringBuffer buffer;
	ProgressDialog dialog = null;
	/**
	 * Analytics tracker taken from the application object; onCreate uses it once to report a
	 * screen view named "Edit Address".
	 */
	Tracker mTracker;
	
	/**
     * 	Alert Dialog Manager
     */
    AlertManager alert = new AlertManager();

    Button btnAddNewAddress;
    /**
     * url is shared: getAddressString and updateAddress each overwrite it in onPreExecute before
     * use, while url_get_address is built once in onCreate. address_id holds the id the update
     * reply returns, which is passed on to SelectLandmark.
     */
    String url, url_get_address, USER_ID, address_id;
	/**
	 * add_id is the ADDRESS_ID extra; it selects which address is loaded and is sent back as the
	 * id parameter of the update.
	 */
	String APP_ID, PATH, add_id;
	Boolean LOGGED;
	SharedPreferences sp;
	JSONParser jParser;
	EditText label, address_line_1, address_line_2, pin;
	List<NameValuePair> nameValuePairs;
	/**
	 * Set by each task's onPreExecute; onCreate reads resources through a local variable of the
	 * same name instead.
	 */
	Resources res;
    CheckBox makeDefault;
    TextView city, state;
    /**
     * Holds the most recently shown picker dialog so a row click can close it; the state and city
     * pickers share this one field.
     */
    AlertDialog alertDialogStores;
	
	/**
	 * Written by getAddressWithId and updateAddress in the background and read in their
	 * onPostExecute. It starts at 0, so a first reply without a readable status counts as a
	 * failure.
	 */
	int response_code;
	/**
	 * These stay null until getAddressString gets a status of 1. The state and city pickers read
	 * them through String.valueOf(), and open empty while they are null.
	 */
	JSONArray jsonState = null, jsonCity = null;
	/**
	 * Shared the same way as response_code; shown in the alert whenever a status is not 1.
	 */
	String response_message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_new_address);
		
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		// The default title and icon are hidden and replaced by this inflated layout, so
		// findViewById below finds ab_activity_title inside the action bar.
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");  
		int actionBarColor = getResources().getColor(R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
    	TextView title = (TextView) findViewById(R.id.ab_activity_title);
    	title.setText("Edit Address");
		title.setVisibility(View.VISIBLE);
		
		// Get tracker.
        AnalyticsApplication application = (AnalyticsApplication) getApplication();
        mTracker = application.getDefaultTracker();
        // Set screen name.
        
        String scrName = "Edit Address";
        Log.i("Setting screen name: ", scrName);
        mTracker.setScreenName(scrName);
        // Send a screen view.
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		
		
        btnAddNewAddress = (Button) findViewById(R.id.btn_add_new_address);
        label = (EditText) findViewById(R.id.label);
        address_line_1 = (EditText) findViewById(R.id.address_line1);
        address_line_2 = (EditText) findViewById(R.id.address_line2);
        city = (TextView) findViewById(R.id.city);
        state = (TextView) findViewById(R.id.state);
        pin = (EditText) findViewById(R.id.pin);
        makeDefault = (CheckBox) findViewById(R.id.make_default);

        // LOGGED and USER_ID fall back to false and an empty string when the preferences lack
        // them.
        sp = PreferenceManager.getDefaultSharedPreferences(EditAddress.this);
        LOGGED = sp.getBoolean("LOGGED", false);
		USER_ID = sp.getString("USER_ID", "");
		
        Resources res = getResources();
        PATH = res.getString(R.string.API_URL);
        APP_ID = res.getString(R.string.APP_ID);
        Random rand = new Random();
        
        // Without extras nothing is loaded: no address request, no state and city lists, and the
        // form keeps its layout defaults.
        Bundle extras = getIntent().getExtras();
		if (extras != null) {
			add_id = extras.getString("ADDRESS_ID");
			// The id travels in this query string, which is why getAddressWithId sends an empty
			// parameter list.
			url_get_address = PATH+"get_single_address.php?APP_ID="+APP_ID+"&rand="+rand+"&id="+add_id;

			// Check for Internet connection
			ConnectionDetector net = new ConnectionDetector(getApplicationContext());
			// When offline the alert is shown and neither load task runs, so the pickers stay
			// empty for the life of this screen.
			if (net.isConnectingToInternet()) {
				new getAddressWithId().execute();
			} else {
				AlertManager alert = new AlertManager();
				alert.alert(getApplicationContext(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
			}
		}

        btnAddNewAddress.setText("Update Address");
        
        btnAddNewAddress.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Checks run in form order, so only the first missing field is reported. Label,
				// both address lines and pin count as empty when they hold only whitespace. City
				// and state must instead differ from their placeholder text and from an empty
				// string.
				if (!isEmpty(label)) {
					if (!isEmpty(address_line_1)) {
						if (!isEmpty(address_line_2)) {
							if (city.getText().equals("Select City") || city.getText().equals("")) {
								alert.alert(EditAddress.this, "Required Field", "City is mandatory");
							} else if (state.getText().equals("Select State") || state.getText().equals("")) {
								alert.alert(EditAddress.this, "Required Field", "State name is mandatory");
							} else if (!isEmpty(pin)) {
								new updateAddress().execute();
							} else {
								alert.alert(EditAddress.this, "Required Field", "Pin is mandatory !!");
							}
						} else {
							alert.alert(EditAddress.this, "Required Field", "Address Line 2 is mandatory");
						}
					} else {
						alert.alert(EditAddress.this, "Required Field", "Address Line 1 is mandatory");
					}
				} else {
					alert.alert(EditAddress.this, "Required Field", "Label is mandatory");
				}
			}
		});
		
		state.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// A picked row's text is written straight into this TextView, which updateAddress
				// later sends after trimming.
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
	
	@Override
    public void onBackPressed() {
		super.onBackPressed();
	}
	
	/**
	 * Turns a JSON array of objects, each with an "item" string, into rows of a ListView shown in
	 * a dialog titled title. A tapped row's text replaces srcTV's text. Example:
	 * [{"item":"A"},{"item":"B"}] gives two rows with indexes 0 and 1.
	 */
	public void showPopUp(final TextView srcTV, String jsonData, String title) {
        ObjectItemState[] ObjectItemData = {};
        // If jsonData is not a JSON array, such as "null", the constructor throws before
        // ObjectItemData is replaced, so the adapter gets zero rows. If an element lacks "item",
        // the array already has its full length and the slots from that element on stay null.
        try {
            JSONArray json = new JSONArray(jsonData);
            ObjectItemData = new ObjectItemState[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject e = json.getJSONObject(i);
                ObjectItemData[i] = new ObjectItemState(i, e.getString("item"));
            }
        } catch (Exception e) {
            Log.d("Stack", e.getStackTrace().toString());

        }
        ArrayAdapterItemState adapter = new ArrayAdapterItemState(EditAddress.this, R.layout.list_view_row_item_state, ObjectItemData);
        ListView listViewItems = new ListView(getApplicationContext());
        listViewItems.setAdapter(adapter);
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row layout's TextView with id state holds the item text for both pickers,
                // the city picker included.
                TextView statePop = (TextView) view.findViewById(R.id.state);
                srcTV.setText(statePop.getText().toString());
                // alertDialogStores is assigned below before any row can be tapped, so this closes
                // the dialog that holds this list.
                alertDialogStores.cancel();
            }
        });

        alertDialogStores = new AlertDialog.Builder(EditAddress.this).setView(listViewItems).setTitle(title).show();
    }
	
	/**
	 * Returns true when the text, trimmed of surrounding whitespace, has length zero, so "  "
	 * counts as empty and " a " does not.
	 */
	private boolean isEmpty(EditText etText) {
		if (etText.getText().toString().trim().length() > 0)
			return false;
		else
			return true;
	}
	
	/**
	 * Fetches the state and city lists for the pickers; it is started only from getAddressWithId's
	 * onPostExecute.
	 */
	class getAddressString extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			res = getResources();
	        PATH = res.getString(R.string.API_URL);
	        APP_ID = res.getString(R.string.APP_ID);
	        url = PATH+"get_new_address_strings.php";
			Log.d("Address String URL", url);
			super.onPreExecute();
			jParser = new JSONParser();
			pDialog = new ProgressDialog(EditAddress.this);
			pDialog.setMessage("Communicating to server, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Loads the state and city lists.
		 * */
		@Override
		protected String doInBackground(String... args) {
			// No parameters are sent; the request is just the URL set in onPreExecute.
			nameValuePairs = new ArrayList<NameValuePair>();
			// Getting JSON from URL
			JSONObject json = jParser.makeHttpRequest(url, "GET", nameValuePairs);

			// Check your log cat for JSON response
			Log.d("Address String: ", json.toString());
			
			try {
				int status = json.getInt("status");
				// Any other status leaves both lists as they were. If "state" parses but "city" is
				// missing, jsonState is already set when the exception is caught.
				if (status == 1) {
					jsonState = json.getJSONArray("state");
					jsonCity = json.getJSONArray("city");
				} 
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {
			
			// The lists are read only when a picker opens, so no view needs updating here.
			pDialog.dismiss();
		}
	}
	
	/**
	 * Loads the address named by add_id, fills the form, then starts getAddressString whatever the
	 * result.
	 */
	class getAddressWithId extends AsyncTask<String, String, String> {

		/**
		 * Hold the reply's values between doInBackground and onPostExecute; they stay null when
		 * the status is not 1.
		 */
		String str_label, str_line1, str_line2, str_city, str_state, str_pin, str_dft;

		@Override
		protected void onPreExecute() {
			res = getResources();
	        PATH = res.getString(R.string.API_URL);
	        APP_ID = res.getString(R.string.APP_ID);

			Log.d("Single Address URL", url_get_address);
			super.onPreExecute();
			jParser = new JSONParser();
			pDialog = new ProgressDialog(EditAddress.this);
			pDialog.setMessage("Communicating to server, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Loads the address being edited.
		 * */
		@Override
		protected String doInBackground(String... args) {
			nameValuePairs = new ArrayList<NameValuePair>();
			// Getting JSON from URL
			JSONObject json = jParser.makeHttpRequest(url_get_address, "GET", nameValuePairs);

			// Check your log cat for JSON response
			Log.d("Single Add Response: ", json.toString());

			try {
				// If status cannot be read, response_code keeps its prior value, which is 0 on the
				// first load.
				response_code = json.getInt("status");
				response_message = json.getString("message");

				if (response_code == 1) {
					str_label = json.getString("label");
					str_line1 = json.getString("line1");
					str_line2 = json.getString("line2");
					str_city = json.getString("city");
					str_state = json.getString("state");
					str_pin = json.getString("pin");
					str_dft = json.getString("dft");
				}

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (response_code == 1) {
				label.setText(str_label);
				address_line_1.setText(str_line1);
				address_line_2.setText(str_line2);
				city.setText(str_city);
				state.setText(str_state);
				pin.setText(str_pin);
				// Only the exact string "1" checks the box; "0" or any other value clears it.
				if (str_dft.equals("1")) {
					makeDefault.setChecked(true);
				} else {
					makeDefault.setChecked(false);
				}
			} else {
				// With any status other than 1, the form keeps its layout defaults and the reply's
				// message is shown.
				alert.alert(EditAddress.this, "Invalid Address Id...", response_message);
			}
			// Started after pDialog.dismiss() because getAddressString's onPreExecute replaces the
			// pDialog field with a new dialog. Dismissing first keeps the old dialog from being
			// left on screen.
			new getAddressString().execute();
		}
	}
	
	/**
	 * Sends the form to update_address.php. On status 1 it opens SelectLandmark for the saved
	 * address and closes this screen.
	 */
	class updateAddress extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			res = getResources();
	        PATH = res.getString(R.string.API_URL);
	        APP_ID = res.getString(R.string.APP_ID);
	        url = PATH+"update_address.php";
			Log.d("Add New Address URL", url);
			super.onPreExecute();
			jParser = new JSONParser();
			pDialog = new ProgressDialog(EditAddress.this);
			pDialog.setMessage("Communicating to server, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		/**
		 * Sends the edited address to the server.
		 * */
		@Override
		protected String doInBackground(String... args) {
			nameValuePairs = new ArrayList<NameValuePair>();
			// The checkbox maps to "1" when checked and "0" otherwise.
			String dftVal="0";
			if (makeDefault.isChecked()) {
				dftVal="1";
			} 
			Random rand = new Random();
			nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));
	        nameValuePairs.add(new BasicNameValuePair("APP_ID",APP_ID));
	        nameValuePairs.add(new BasicNameValuePair("id", add_id));
			// Text fields are trimmed before sending, matching the trimming isEmpty applied during
			// validation.
			nameValuePairs.add(new BasicNameValuePair("label", label.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("add1", address_line_1.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("add2", address_line_2.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("city", city.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("state", state.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("pin", pin.getText().toString().trim()));
			nameValuePairs.add(new BasicNameValuePair("default", dftVal));
			
			// Getting JSON from URL
			JSONObject json = jParser.makeHttpRequest(url, "GET", nameValuePairs);

			// Check your log cat for JSON response
			Log.d("Add Address Response: ", json.toString());
			
			// A reply without a status is a failed update, not the address load's earlier 1.
			response_code = 0;
			try {
				response_code = json.getInt("status");
				response_message = json.getString("message");
				
				// Only a status of 1 reads address_id. Because response_message is shared with the
				// address load, a reply whose message cannot be read leaves the earlier message
				// for the alert.
				if (response_code == 1) {
					address_id = json.getString("address_id");
			} 
			
			} catch (JSONException e) {
				e.printStackTrace();
			}
			
			return null;

		}

		@Override
		protected void onPostExecute(String file_url) {
			
			pDialog.dismiss();
			
			if (response_code == 1) {
				// PIN is the untrimmed field text, though the request sent it trimmed. ADDRESS_ID
				// goes through String.valueOf, which gives "null" if the reply had status 1 but no
				// readable address_id.
				Intent i = new Intent();
				i.setClass(getApplicationContext(), SelectLandmark.class);
				i.putExtra("PIN", pin.getText().toString());
				i.putExtra("ADDRESS_ID", String.valueOf(address_id));
				startActivity(i);
				// finish() removes this screen from the back stack, so going back from
				// SelectLandmark skips the edit form.
				finish();
			} else {
				alert.alert(EditAddress.this, "Address not registered...", response_message);
			}
		}
	}
}
