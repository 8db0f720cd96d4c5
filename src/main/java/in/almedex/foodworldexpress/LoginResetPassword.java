/*
 * Completes a password reset using the email or mobile passed in from LoginRequestOTP, the OTP the
 * user received, and a new password typed twice. After local checks for empty fields and matching
 * passwords, the ForgotPassword task POSTs username, otp, new_password, APP_ID and RAND through
 * JSONParser to change_password_with_otp.php. The reply's status and message are stored in the
 * success and msg fields. onPostExecute reads these on the UI thread: a positive status, and most
 * failures, open an alert whose OK returns to Login. A JSONParser.NO_REPLY message instead shows a
 * plain alert and leaves the form as it is.
 */
package in.almedex.foodworldexpress;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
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

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginResetPassword extends ActionBarActivity{
	EditText et, et_otp, et_new_password, et_confirm_password;
	Button b;
	JSONParser jParser = new JSONParser();

	String count;
	String PATH;
	ListView lv; 
	/**
	 * Status from the last parsed reply, shared between doInBackground and onPostExecute. It
	 * starts at 0 and is left unchanged when the reply has no integer status.
	 */
	int success;
    ProgressDialog pDialog;                
    HttpClient httpclient;
    HttpPost httppost;
    HttpResponse response;
	ArrayList<HashMap<String, String>> productsList;                    
     /**
      * Message paired with success; onPostExecute compares it with JSONParser.NO_REPLY to choose
      * which alert to show.
      */
     String msg;
     ProgressDialog dialog = null;
     String APP_ID;
     
     AlertManager alert = new AlertManager();
     
     String url_change_password = "";
     
     // JSON Node names
     private static final String TAG_STATUS = "status";
     private static final String TAG_MESSAGE = "message";
     
     // products JSONArray
     JSONArray products = null;

     List<NameValuePair> nameValuePairs;
     
     /**
      * Filled from the email_mobile extra in onCreate; it becomes null if the activity is started
      * without that extra.
      */
     String email_mobile="";
     
     Tracker mTracker;
     
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_reset_password);
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple,null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
		// Read before the views are looked up so that it can prefill the username field; the user
		// can still edit that field before sending.
		email_mobile = getIntent().getStringExtra("email_mobile");
		int actionBarColor = getResources().getColor(
		R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Request OTP");
		title.setVisibility(View.VISIBLE);
		
		// All four fields are located here, and the click listener and the task read their text
		// later.
		b=(Button)findViewById(R.id.Button01);
		et=(EditText)findViewById(R.id.username);
		et.setText(email_mobile);
		et_otp=(EditText)findViewById(R.id.et_otp);
		et_new_password=(EditText)findViewById(R.id.et_new_password);
		et_confirm_password=(EditText)findViewById(R.id.et_confirm_password);
		
		Resources res = getResources();
		// Read once per creation; url_change_password is built from PATH at click time.
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		
	    // Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
	    String scrName = "Reset Password";
	    Log.i("Setting screen name: ", scrName);
	    mTracker.setScreenName(scrName);
	    // Sends one screen-view hit each time onCreate runs.
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The checks run in order and only the first failure is shown; for example, with
				// both the OTP and the new password empty, only the OTP alert appears.
				if(isEmpty(et))
					alert.alert(LoginResetPassword.this, "Required Field", "Email / Mobile is mandatory");
				else if(isEmpty(et_otp))
					alert.alert(LoginResetPassword.this, "Required Field", "OTP is mandatory");
				else if(isEmpty(et_new_password))
					alert.alert(LoginResetPassword.this, "Required Field", "New Password is mandatory");
				else if(isEmpty(et_confirm_password))
					alert.alert(LoginResetPassword.this, "Required Field", "Confirm Password is mandatory");
				else if(!et_new_password.getText().toString().equals(et_confirm_password.getText().toString()+""))
					alert.alert(LoginResetPassword.this, "Password Mismatch", "New Password and Confirm Password not matching");
				else{
					url_change_password = PATH+"change_password_with_otp.php";
		
					// Without a connection only an alert is shown and nothing is sent, so the
					// typed values stay in the form.
					ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				
					// Check for internet connection
					if (cd.isConnectingToInternet()) {			
						// A new task object is needed per click. It shares its name with the
						// request screen's task, but this one sends the OTP and the new password.
						new ForgotPassword().execute();				
				
					}else {
						// Internet Connection is not present
						AlertManager alert = new AlertManager();
						// Ask user to connect to Internet
						alert.alert(LoginResetPassword.this, "No Internet Connection", "Please check your data connection or Wifi is ON !");
					}				
				}
				
				
				
			}
		});
		}
	/**
	 * Trims before measuring, so a field holding only spaces is treated as empty.
	 */
	private boolean isEmpty(EditText etText) {
	    if (etText.getText().toString().trim().length() > 0)
	        return false;
	    else
	        return true;
	}
	 /**
	  * Posts only the trimmed username to forgot_password.php, the same request that
	  * LoginRequestOTP.login builds. The reply's status "1", "0" or "-1" selects an alert title,
	  * and any other status shows nothing.
	  */
	 void login(){
        try{
        	Random rand = new Random();
			httpclient=new DefaultHttpClient();
			httppost= new HttpPost(PATH+"forgot_password.php"+"?APP_ID="+APP_ID+"&rand="+rand);

			nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("username",et.getText().toString().trim()));
			
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			
			response = httpclient.execute(httppost);
			ResponseHandler<String> responseHandler = new BasicResponseHandler();
			String response = httpclient.execute(httppost, responseHandler);
			System.out.println("Response : "+response.toString());
			
			runOnUiThread(new Runnable() {
				public void run() {
					dialog.dismiss();
					try {
						
						JSONObject json = new JSONObject(response.toString());
						Log.d("Login Response", json.toString());
		                    String status_code = json.get(TAG_STATUS).toString();  
		                    String msg = json.get(TAG_MESSAGE).toString(); 
		                    if (status_code.equals("1")) { 
		                    	showLoginFailedAlert(msg, "Password Reset done");	                    	
		                    	
		                    }else if(status_code.equals("0")){
		                    	 showLoginFailedAlert(msg, "Record not found");
		                    }else if(status_code.equals("-1")){
			                    	 showLoginFailedAlert("Error: 101", "Error");
		                        }


					} catch (Exception e) {
					    e.printStackTrace();

					}

				}
			});
		}catch(Exception e){
			dialog.dismiss();
			System.out.println("Exception : " + e.getMessage());
			
		}
    }
	  /**
	   * The alert cannot be cancelled, and its OK always opens Login and finishes this activity.
	   * So both "Password Reset done" and "Invalid OTP" end this screen, and the entered values
	   * are gone.
	   */
	  public void showLoginFailedAlert(final String msg,final String title){
	        
	         runOnUiThread(new Runnable() {
	              public void run() {
	            	  AlertDialog.Builder builder = new AlertDialog.Builder(LoginResetPassword.this);
	            	  builder.setTitle(title);
	            	  builder.setMessage(msg)
	            	         .setCancelable(false)
	            	         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            	             public void onClick(DialogInterface dialog, int id) {
	            	            	 // Starts Login as a new activity; finish then removes this
	            	            	 // screen, so back from Login does not come here.
	            	            	 Intent intent = new Intent(LoginResetPassword.this, Login.class);
	            	            	 startActivity(intent);
	            	        		   finish();
	            	             }
	            	         });
	            	  AlertDialog alert = builder.create();
	            	  alert.show();
	                   
	              }
	         });
	}
	  
	 /**
	     * Password reset with OTP request
	     * */
	    class ForgotPassword extends AsyncTask<String, String, String> {
	    	
	        /**
	         * Before starting background thread
	         * Show Progress Dialog
	         * */
	    	
	        @Override
	        protected void onPreExecute() {
	        	productsList = new ArrayList<HashMap<String, String>>(); 
	            super.onPreExecute();
	            pDialog = new ProgressDialog(LoginResetPassword.this);
	            pDialog.setMessage("Validating User/OTP. Please Wait...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	            // Not cancelable, so the form cannot be used until onPostExecute dismisses the
	            // dialog.
	            pDialog.show();
	            Log.d("Forgot Pwd URL", url_change_password);
	        }
	         
	        /**
	         * Sending the OTP and new password to the server
	         * */
	        protected String doInBackground(String... args) {
	            // getting JSON string from URL
	        	try{
	        		// Five pairs are sent. The confirm password is not among them, since it is
	        		// only used for the local match check.
	        		nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("username",et.getText().toString().trim()));  
					nameValuePairs.add(new BasicNameValuePair("otp",et_otp.getText().toString().trim())); 
					// The new password is trimmed before sending, while the match check earlier
					// compared the raw text.
					nameValuePairs.add(new BasicNameValuePair("new_password",et_new_password.getText().toString().trim()));  
					nameValuePairs.add(new BasicNameValuePair("APP_ID",APP_ID)); 
					Random rand = new Random();
					nameValuePairs.add(new BasicNameValuePair("RAND",rand.toString()));
	        		// Sent as POST, unlike the GET that LoginRequestOTP uses to request the OTP.
	        		JSONObject json = jParser.makeHttpRequest(url_change_password, "POST", nameValuePairs);
	        		
	        		// Check your log cat for JSON reponse
    	            Log.d("User Address: ", json.toString());
    	             
    	            try{
    	            	// If status is missing or not numeric, getInt throws before msg is read,
    	            	// so both fields keep their earlier values and onPostExecute sees the
    	            	// previous outcome.
    	            	success = json.getInt(TAG_STATUS);
    	            	msg =  json.getString(TAG_MESSAGE);
    	            	
    	            }catch (JSONException e) {
        				e.printStackTrace();
        			} 
    	       
	        		
	        	}catch(Exception e){
	        		// Other failures end here, such as a null reply object raising an exception on
	        		// toString, and success and msg stay unchanged.
	        		Log.d("ErrorJSONParser",e.getStackTrace().toString());	
	        	}
	        	

	            return null;
	        }
	         
	        /**
	         * After completing background task
	         * **/

	        protected void onPostExecute(String file_url) {
	            // dismiss the dialog
	            pDialog.dismiss();
	            
	            // Any positive status counts as a completed reset, for example 1; the alert's OK
	            // then leads to Login.
	            if (success > 0) {
	            	showLoginFailedAlert(msg, "Password Reset done");
	                
	            }else if(JSONParser.NO_REPLY.equals(msg)){
	            	// No reply came: the form stays as typed, to send it again.
	            	alert.alert(LoginResetPassword.this, "Password not changed", msg);
	            }else{
	            	// Every other non-positive status, and any reply that could not be parsed, is
	            	// reported as "Invalid OTP" with the server's message, which may be null.
	            	showLoginFailedAlert(msg, "Invalid OTP");
	            }

	        }
 
	    }

}
