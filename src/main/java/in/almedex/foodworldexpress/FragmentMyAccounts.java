/*
 * Shows the logged-in user's profile and supplies the account header that the account screens
 * share. On view creation it reads USER_ID from default preferences and the API base and app id
 * from resources, logs a screen view on the shared tracker, binds the header through
 * setAccountHeader, and, when a connection is found, starts GetUserProfile against
 * get_user_profile.php. GetUserProfile resets success and msg, shows a blocking dialog, parses the
 * reply on a background thread into the str_ fields, then fills the four text views or alerts with
 * msg. These fields are shared between the fragment and the task, so the task runs only after
 * onCreateView has set the URL and found the views.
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
import android.support.v4.app.FragmentTransaction;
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

import java.util.ArrayList;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * My Account: the user's profile from the server, under the account header (profile, recent
 * orders, addresses, plan-to-buy, logout).
 */
public class FragmentMyAccounts extends Fragment {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	/**
	 * Created by each GetUserProfile run. It is dismissed both when the run finishes and in
	 * onDestroyView.
	 */
	ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	String url_profile = "";
	Tracker mTracker;
	SharedPreferences sp;
	String PATH, APP_ID, USER_ID;
	TextView tvUserId, tvFullName, tvEmail, tvMobile;
	/**
	 * Written on the background thread and read in onPostExecute. It is 1 only when the server's
	 * status is 1 and all four profile keys were parsed.
	 */
	int success;
	String msg, str_user_id, str_full_name, str_email, str_mobile;

	public static FragmentMyAccounts newInstance(String param1, String param2) {
		FragmentMyAccounts fragment = new FragmentMyAccounts();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	public FragmentMyAccounts() {
		// Required empty public constructor
	}

	/**
	 * Binds the account header buttons shared by the account screens: logout clears the login and
	 * returns to WelcomeActivity; the others add their screen on top.
	 */
	static void setAccountHeader(final Fragment frag, View view) {
		// Precondition: the given view holds all five header button ids, because each findViewById
		// result is used without a null check.
		view.findViewById(R.id.btn_logout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Logout sets LOGGED to false and empties USER_ID and STORE_CODE. The changes are
				// committed before WelcomeActivity starts, so that screen reads the logged-out
				// state.
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(frag.getActivity().getApplicationContext()).edit();
				editor.putBoolean("LOGGED", false);
				editor.putString("USER_ID", "");
				editor.putString("STORE_CODE", "");
				editor.commit();
				frag.startActivity(new Intent(frag.getActivity().getApplicationContext(), WelcomeActivity.class));
			}
		});
		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The profile screen is the default. btn_my_acc_profile matches no branch, so it
				// opens a new FragmentMyAccounts tagged FragMyAcc.
				Fragment next = FragmentMyAccounts.newInstance("", "");
				String tag = "FragMyAcc";
				if (v.getId() == R.id.btn_my_acc_recent_order) {
					next = FragmentMyAccountsRecentOrders.newInstance("", "");
					tag = "FragMyAccRecentOrder";
				} else if (v.getId() == R.id.btn_my_acc_address) {
					next = FragmentMyAccountsAddress.newInstance("", "");
					tag = "FragMyAccAddress";
				} else if (v.getId() == R.id.btn_plan_to_buy) {
					next = FragmentLoadProducts.newInstance("plan_to_buy", "plan_to_buy", "plan_to_buy");
					tag = "FragLoadProds";
				}
				// Each tap adds the chosen screen over the current one and pushes it on the back
				// stack under its tag, so Back returns to the screen beneath. Two taps on the same
				// button stack two copies.
				FragmentTransaction ft = frag.getFragmentManager().beginTransaction();
				ft.add(R.id.container, next, tag);
				ft.addToBackStack(tag);
				ft.commit();
			}
		};
		view.findViewById(R.id.btn_my_acc_profile).setOnClickListener(open);
		view.findViewById(R.id.btn_my_acc_recent_order).setOnClickListener(open);
		view.findViewById(R.id.btn_my_acc_address).setOnClickListener(open);
		view.findViewById(R.id.btn_plan_to_buy).setOnClickListener(open);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_fragment_my_accounts, container, false);
		sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
		USER_ID = sp.getString("USER_ID", "");

		Resources res = getResources();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "My Accounts Profile";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		tvUserId = (TextView) view.findViewById(R.id.user_id);
		tvFullName = (TextView) view.findViewById(R.id.user_fullname);
		tvEmail = (TextView) view.findViewById(R.id.user_email);
		tvMobile = (TextView) view.findViewById(R.id.user_mobile);
		setAccountHeader(this, view);

		if (new ConnectionDetector(getActivity().getApplicationContext()).isConnectingToInternet()) {
			Random rand = new Random();
			// The rand parameter is the Random object's default string form (class name and hash
			// code), not a drawn number. USER_ID is empty when no login is stored.
			url_profile = PATH + "get_user_profile.php?APP_ID=" + APP_ID + "&user_id=" + USER_ID + "&rand=" + rand;
			new GetUserProfile().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Dismissing here keeps a running load's dialog from outliving the view. onPostExecute
		// later dismisses the same dialog again.
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Loads the user's profile and fills the profile views
	 */
	class GetUserProfile extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The reset happens before each run. A reply without a message key therefore alerts
			// with "Please try again" rather than an older message.
			success = 0;
			msg = "Please try again";
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Getting User Profile. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			Log.d("Profile URL", url_profile);
		}

		protected String doInBackground(String... args) {
			JSONObject json = jParser.makeHttpRequest(url_profile, "GET", new ArrayList<NameValuePair>());
			Log.d("Profile", json.toString());
			try {
				// message is read before status. A reply that has message but lacks status ends
				// with success 0, and the alert shows the server's message. A missing profile key
				// after status 1 also drops success to 0.
				msg = json.getString("message");
				success = json.getInt("status");
				if (success == 1) {
					str_user_id = json.getString("user_id");
					str_full_name = json.getString("full_name");
					str_email = json.getString("email");
					str_mobile = json.getString("mobile");
				}
			} catch (JSONException e) {
				success = 0;
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// The screen was left or recreated; a new view loads its own.
			if (getView() == null) return;
			if (success == 1) {
				tvUserId.setText(str_user_id);
				tvFullName.setText(str_full_name);
				tvEmail.setText(str_email);
				tvMobile.setText(str_mobile);
			} else {
				new AlertManager().alert(getActivity(), "Profile", msg);
			}
		}
	}
}
