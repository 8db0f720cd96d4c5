/*
 * Lists the logged-in user's saved addresses and links to the add-address screen, beneath the
 * shared account header. onCreateView only reads USER_ID, the API base and the app id, logs the
 * screen view and binds the buttons. The list loads in onResume through reloadAddress, so it
 * refreshes each time the screen comes back. LoadAddress builds a fresh addressList from
 * get_address_list.php, one map per address holding the KEYS fields. It then hands that list, with
 * this fragment, to LazyAdapterAddressOptions and shows the server message only when no address
 * came back.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LazyAdapterAddressOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's addresses (default, edit, delete through LazyAdapterAddressOptions) and a button to
 * add one, under the account header.
 */
public class FragmentMyAccountsAddress extends ListFragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";
	/**
	 * Every address object must carry each of these keys. A missing key raises JSONException and
	 * ends parsing, keeping only the rows added before it.
	 */
	private static final String[] KEYS = { "id", "address", "store_code", "store_line_no", "pin", "dft", "userid" };

	ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> addressList;
	String url_address_list = "";
	Tracker mTracker;
	String PATH, APP_ID, USER_ID;
	TextView err_msg;
	String message;

	public static FragmentMyAccountsAddress newInstance(String param1, String param2) {
		FragmentMyAccountsAddress fragment = new FragmentMyAccountsAddress();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentMyAccountsAddress() {
		// Required empty public constructor
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fragment_my_accounts_address, container, false);
		USER_ID = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getString("USER_ID", "");
		Resources res = getResources();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "My Accounts Address";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		err_msg = (TextView) view.findViewById(R.id.err_msg);
		FragmentMyAccounts.setAccountHeader(this, view);
		view.findViewById(R.id.btn_add_address).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// AddNewAddress is a separate activity. Returning from it resumes this fragment,
				// and onResume reloads the list.
				startActivity(new Intent(getActivity(), AddNewAddress.class));
			}
		});
		return view;
	}

	/**
	 * Lists the addresses each time the screen shows, so changes made on the address screens show
	 * on return.
	 */
	@Override
	public void onResume() {
		super.onResume();
		reloadAddress();
	}

	/**
	 * Public. Each call builds a new URL and starts a new LoadAddress when a connection is found;
	 * otherwise it only shows the no-connection alert and leaves the current list in place.
	 */
	public void reloadAddress() {
		if (new ConnectionDetector(getActivity().getApplicationContext()).isConnectingToInternet()) {
			Random rand = new Random();
			url_address_list = PATH + "get_address_list.php?APP_ID=" + APP_ID + "&user_id=" + USER_ID + "&rand=" + rand;
			new LoadAddress().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Loads the user's addresses and lists them
	 */
	class LoadAddress extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Each run gets a new list and an empty message. A reload therefore replaces the rows
			// instead of appending duplicates, and no earlier message carries over.
			addressList = new ArrayList<HashMap<String, String>>();
			message = "";
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Addresses. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			Log.d("Address List URL", url_address_list);
		}

		protected String doInBackground(String... args) {
			JSONObject json = jParser.makeHttpRequest(url_address_list, "GET", new ArrayList<NameValuePair>());
			Log.d("Address List", json.toString());
			try {
				message = json.getString("message");
				// Only status 1 reads the products array. Any other status leaves the list empty,
				// so only the message is shown.
				if (json.getInt("status") == 1) {
					JSONArray products = json.getJSONArray("products");
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						for (String key : KEYS)
							map.put(key, c.getString(key));
						addressList.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// The screen was left or recreated; a new view loads its own.
			if (getView() == null) return;
			setListAdapter(new LazyAdapterAddressOptions(getActivity(), FragmentMyAccountsAddress.this, addressList));
			err_msg.setText(message);
			// Example: status 0 leaves zero rows, so err_msg shows the server message; a reply
			// with two addresses hides it.
			err_msg.setVisibility(addressList.isEmpty() ? View.VISIBLE : View.GONE);
		}
	}
}
