/*
 * Collects an email or mobile number, asks the server to send a one-time password for it, and on a
 * positive reply opens LoginResetPassword with that value. The button listener in onCreate checks
 * the field and connectivity, then starts the ForgotPassword task. Its background step sends the
 * username, APP_ID and RAND through JSONParser and stores the reply's status and message in the
 * success and msg fields. onPostExecute then reads those fields on the UI thread and shows either
 * a toast with navigation or an alert. PATH and APP_ID are read from string resources in onCreate,
 * and every request built later depends on them.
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
import android.widget.Toast;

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

public class LoginRequestOTP extends ActionBarActivity{
	EditText et;
	Button b;
	JSONParser jParser = new JSONParser();

	String count;
	/**
	 * Base API address from R.string.API_URL; endpoint file names are appended to it directly, as
	 * in PATH + "forgot_password.php".
	 */
	String PATH;
	ListView lv; 
	/**
	 * Status from the last parsed reply, written by doInBackground and read by onPostExecute. It
	 * starts at 0 and keeps its old value when a reply yields no integer status, so a failed
	 * attempt falls into the not-found branch.
	 */
	int success;
    ProgressDialog pDialog;                
    HttpClient httpclient;
    HttpPost httppost;
    HttpResponse response;
	ArrayList<HashMap<String, String>> productsList;                    
     /**
      * Server message paired with success; it stays null until a reply carrying both status and
      * message has been parsed.
      */
     String msg;
     ProgressDialog dialog = null;
     String APP_ID;
     
     AlertManager alert = new AlertManager();
     
     /**
      * Assigned on each valid click just before the task starts, so onPreExecute logs the full
      * endpoint and doInBackground uses it.
      */
     String url_forgot_password = "";
     
     // JSON Node names
     private static final String TAG_STATUS = "status";
     private static final String TAG_MESSAGE = "message";
     
     // products JSONArray
     JSONArray products = null;

     List<NameValuePair> nameValuePairs;
     
     Tracker mTracker;
     
	@Override
	public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_login_request_otp);
		// The custom bar layout supplies the ab_activity_title TextView that gets this screen's
		// title below.
		ViewGroup actionBarLayout = (ViewGroup) getLayoutInflater().inflate(R.layout.action_bar_simple,null);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(actionBarLayout);
		actionBar.setTitle("");
		int actionBarColor = getResources().getColor(
		R.color.action_bar);
		actionBar.setBackgroundDrawable(new ColorDrawable(actionBarColor));
		TextView title = (TextView) findViewById(R.id.ab_activity_title);
		title.setText("Forgot Password");
		title.setVisibility(View.VISIBLE);
		
		b=(Button)findViewById(R.id.Button01);
		et=(EditText)findViewById(R.id.username);
		
		Resources res = getResources();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		
	    // Obtain the shared Tracker instance.
	    AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    mTracker = application.getDefaultTracker();
	    
	    String scrName = "Request OTP";
	    Log.i("Setting screen name: ", scrName);
	    mTracker.setScreenName(scrName);
	    // Sends one screen-view hit every time onCreate runs, which includes a recreation after a
	    // configuration change.
	    mTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    
		b.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// Whitespace-only input counts as empty, so no request is sent for it.
				if(isEmpty(et))
					alert.alert(LoginRequestOTP.this, "Required Field", "Email / Mobile is mandatory");
				else{
					url_forgot_password = PATH+"forgot_password.php";
		
					// Without a connection the user only sees an alert, and no task is started.
					ConnectionDetector cd = new ConnectionDetector(getApplicationContext());
				
					// Check for internet connection
					if (cd.isConnectingToInternet()) {			
						// A fresh task object is created on each click, because an AsyncTask
						// instance can be executed only once.
						new ForgotPassword().execute();				
				
					}else {
						// Internet Connection is not present
						AlertManager alert = new AlertManager();
						// Ask user to connect to Internet
						alert.alert(LoginRequestOTP.this, "No Internet Connection", "Please check your data connection or Wifi is ON !");
					}				
				}
				
				
				
			}
		});
		}
	/**
	 * Trims before measuring, so "  " gives true and " a " gives false.
	 */
	private boolean isEmpty(EditText etText) {
	    if (etText.getText().toString().trim().length() > 0)
	        return false;
	    else
	        return true;
	}
	 /**
	  * Posts the trimmed username to forgot_password.php with blocking HttpClient calls. It then
	  * parses the reply text on the UI thread, and status "1", "0" or "-1" selects the alert
	  * title; any other status shows nothing.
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
	   * Used for failure and success messages alike. The dialog can only be closed with OK, and OK
	   * does nothing further, so the user stays on this screen.
	   */
	  public void showLoginFailedAlert(final String msg,final String title){
	        
	         runOnUiThread(new Runnable() {
	              public void run() {
	            	  AlertDialog.Builder builder = new AlertDialog.Builder(LoginRequestOTP.this);
	            	  builder.setTitle(title);
	            	  builder.setMessage(msg)
	            	         .setCancelable(false)
	            	         .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            	             public void onClick(DialogInterface dialog, int id) {
	            	                
	            	             }
	            	         });
	            	  AlertDialog alert = builder.create();
	            	  alert.show();
	                   
	              }
	         });
	}
	 /**
	     * Forgot password (OTP) request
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
	            pDialog = new ProgressDialog(LoginRequestOTP.this);
	            pDialog.setMessage("Validating User. Please Wait...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	            // The dialog is not cancelable, so back cannot close it while the request runs;
	            // onPostExecute dismisses it.
	            pDialog.show();
	            Log.d("Forgot Pwd URL", url_forgot_password);
	        }
	         
	        /**
	         * Sending the OTP request to the server
	         * */
	        protected String doInBackground(String... args) {
	            // getting JSON string from URL
	        	try{
	        		// Rebuilt on each run with three pairs: the trimmed field text, APP_ID and a
	        		// RAND value.
	        		nameValuePairs = new ArrayList<NameValuePair>(2);
					nameValuePairs.add(new BasicNameValuePair("username",et.getText().toString().trim()));  
					nameValuePairs.add(new BasicNameValuePair("APP_ID",APP_ID)); 
					Random rand = new Random();
					nameValuePairs.add(new BasicNameValuePair("RAND",rand.toString()));
	        		// Sent as a GET request through the activity's shared JSONParser instance.
	        		JSONObject json = jParser.makeHttpRequest(url_forgot_password, "GET", nameValuePairs);
	        		
	        		// Check your log cat for JSON reponse
    	            Log.d("User Address: ", json.toString());
    	             
    	            try{
    	            	// org.json's getInt also accepts a numeric string such as "1". If status
    	            	// is missing or not numeric, the exception skips the msg line, so both
    	            	// fields keep their earlier values.
    	            	success = json.getInt(TAG_STATUS);
    	            	msg =  json.getString(TAG_MESSAGE);
    	            	
    	            }catch (JSONException e) {
        				e.printStackTrace();
        			} 
    	       
	        		
	        	}catch(Exception e){
	        		// Any other failure ends here, including a null reply object, which raises an
	        		// exception on toString. In that case success and msg are left as they were.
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
	            
	            // Any positive status counts as sent, for example 1 or 2. Zero, a negative value
	            // or an unparsed reply shows the "Record not found" alert with msg.
	            if (success > 0) {
	            	Toast.makeText(
							getApplicationContext(),
							msg, Toast.LENGTH_SHORT)
							.show();
	            	
	            	Intent intent = new Intent(LoginRequestOTP.this, LoginResetPassword.class);
	            	// The trimmed text is passed as the email_mobile extra, which
	            	// LoginResetPassword uses to prefill its username field.
	            	intent.putExtra("email_mobile", et.getText().toString().trim());
	                startActivity(intent);
	                // Finishing removes this screen, so pressing back on the reset screen does not
	                // return here.
	                finish();	            	
	            	
	                
	            }else{
	            	showLoginFailedAlert(msg, "Record not found");
	            }

	        }
 
	    }


}
