/*
 * Login screen with a custom action bar, a username and password form, and a link to password
 * recovery. The login button checks both fields and the connection, builds the login.php URL and
 * runs UserLogin. UserLogin shows a blocking dialog, sends the trimmed credentials through
 * JSONParser and reads status, message, user_id and store_code. On status 1 the result is written
 * to default preferences, MainActivity starts and this activity finishes; otherwise an alert shows
 * the message.
 */
package in.almedex.foodworldexpress;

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
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Log-in screen: email or mobile and password, checked by login.php. On success it stores LOGGED,
 * USER_ID and STORE_CODE and opens the shop; "Forgot Password" opens LoginRequestOTP.
 */
public class Login extends ActionBarActivity {
	EditText et_username, et_password;
	JSONParser jParser = new JSONParser();
	ProgressDialog pDialog;
	String PATH, APP_ID;
	String url_login = "";
	/**
	 * Shared between UserLogin's steps. onPreExecute resets them, so each attempt starts as a
	 * failure with the default message.
	 */
	int success;
	String msg, user_id, store_code;
	AlertManager alert = new AlertManager();
	Tracker mTracker;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login);
		// The custom view is inflated without a parent and installed as the action bar. It must
		// hold ab_activity_title, because the title lookup below uses that view without a null
		// check.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple, null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Login");
		title.setVisibility(View.VISIBLE);

		et_username = (EditText) findViewById(R.id.username);
		et_password = (EditText) findViewById(R.id.password);

		Resources res = getResources();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Login";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		Button btn_login = (Button) findViewById(R.id.btn_login);
		btn_login.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checks run in order and stop at the first failure: username, then password, then
				// connection. Only one alert shows per tap.
				if (isEmpty(et_username))
					alert.alert(Login.this, "Required Field", "Email / Mobile is mandatory");
				else if (isEmpty(et_password))
					alert.alert(Login.this, "Required Field", "Password is mandatory");
				else if (new ConnectionDetector(getApplicationContext()).isConnectingToInternet()) {
					Random rand = new Random();
					url_login = PATH + "login.php?APP_ID=" + APP_ID + "&rand=" + rand;
					new UserLogin().execute();
				} else
					alert.alert(Login.this, "No Internet Connection", "Please check your data connection or Wifi is ON !");
			}
		});

		Button btn_forgot = (Button) findViewById(R.id.btn_forgot_password);
		btn_forgot.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Login.this, LoginRequestOTP.class));
			}
		});
	}

	/**
	 * Whitespace-only input counts as empty, because the text is trimmed before its length is
	 * checked.
	 */
	private boolean isEmpty(EditText etText) {
		return etText.getText().toString().trim().length() == 0;
	}

	/**
	 * Checks the username and password on the server
	 * */
	class UserLogin extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			success = 0;
			msg = "Please try again";
			pDialog = new ProgressDialog(Login.this);
			pDialog.setMessage("Validating User. Please Wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			Log.d("Login URL", url_login);
		}

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// Values are trimmed here as well, matching the emptiness check.
			params.add(new BasicNameValuePair("username", et_username.getText().toString().trim()));
			params.add(new BasicNameValuePair("password", et_password.getText().toString().trim()));
			JSONObject json = jParser.makeHttpRequest(url_login, "GET", params);
			Log.d("Login Response", json.toString());
			try {
				// message is read first. A reply that has message but no status keeps that message
				// while success stays 0.
				msg = json.getString("message");
				success = json.getInt("status");
				if (success == 1) {
					user_id = json.getString("user_id");
					store_code = json.getString("store_code");
				}
			} catch (JSONException e) {
				// Any parse failure counts as a failed login. That includes a missing user_id or
				// store_code after status 1.
				success = 0;
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			if (success == 1) {
				SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Login.this).edit();
				editor.putBoolean("LOGGED", true);
				editor.putString("USER_ID", user_id);
				editor.putString("STORE_CODE", store_code);
				// commit() writes synchronously, so the shop reads the new login.
				editor.commit();
				Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_SHORT).show();
				startActivity(new Intent(Login.this, MainActivity.class));
				// finish() takes Login off the stack, so Back from the shop does not return here.
				finish();
			} else {
				alert.alert(Login.this, "Login Failed", msg);
			}
		}
	}
}
