/*
 * Lists the available offer types and opens the matching offer screen when one is tapped.
 * onCreateView checks login and store, builds the get_offer_type request from APP_ID and starts
 * LoadAllProducts when a connection is present. The task parses each offer type into productsList
 * on a background thread, then binds it with SimpleAdapter to a row layout's pid, name and desc
 * text views. The item click handler reads those three texts back from the tapped row and pushes
 * either a product list fragment or a campaign fragment onto the back stack. pDialog is shared
 * with onDestroyView, which dismisses it.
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
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOfferType extends ListFragment {

    ListView lv;
    
      // Progress Dialog 
    private ProgressDialog pDialog;

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();
    
    /**
     * One map per offer type with keys offer_type_id, offer_type and offer_type_desc; these keys
     * must match the SimpleAdapter key array for the rows to show data.
     */
    ArrayList<HashMap<String, String>> productsList;
    TextView tvItemName;
    // products JSONArray
    JSONArray products = null;
    
    public static final String ITEM_NAME = "itemName";
    public static final String MAJ_CAT_ID = "0";
    /**
     * Static, so shared by every instance; each onCreateView overwrites it before starting the
     * task.
     */
    private static String url_all_products = "";
    
    String PATH, APP_ID;
    
    // JSON Node names
    private static final String TAG_PRODUCTS = "products";
    private static final String TAG_CAT_CODE = "cat_code";
    private static final String TAG_CAT_NAME = "cat_name";
    private static final String TAG_SUCCESS = "status";
    
	SharedPreferences sp;
	String STORE_CODE, USER_ID;
	Boolean LOGGED;
	Tracker mTracker;
	

	 
	 /**
	    * This Method is used to initiate Instance of this Fragment
	    */
	   public static FragmentOfferType newInstance(int sectionNumber, String maj_cat_code, String maj_cat_name) {
		   FragmentOfferType f = new FragmentOfferType();
		   Bundle args = new Bundle();
		   // Stored in the arguments bundle for the fragment to read later.
		   args.putInt("position", sectionNumber);
		   args.putString("maj_cat_code", maj_cat_code);
		   args.putString("maj_cat_name", maj_cat_name);
		   
		   f.setArguments(args);

		   return f;
		}
	   
	   
	   /**
	    * This Method is used to initiate View of this Fragment
	    */
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      View rootView = inflater.inflate(R.layout.fragment_layout_products_sub_cateogry, container, false);
	      Resources res = getResources();
	      
	      PATH = res.getString(R.string.API_URL);
	      APP_ID = res.getString(R.string.APP_ID);
	      
	      sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		  STORE_CODE = sp.getString("STORE_CODE", "");
		  
		  LOGGED = sp.getBoolean("LOGGED", false);
	      USER_ID = sp.getString("USER_ID", "");
		  // Track screen by Google Analytics
	      AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
          mTracker = application.getDefaultTracker();
          String scrName = "Offer Type";
          Log.i("Setting screen name: ", scrName );
          mTracker.setScreenName(scrName);
          mTracker.send(new HitBuilders.ScreenViewBuilder().build());

          // Starting Login does not return; the list is still requested below.
          if(!LOGGED){
        	  Intent intent = new Intent();
        	  intent.setClass(getActivity(), Login.class);
        	  Toast.makeText(getActivity().getApplicationContext(),"Please Login to Shop !",Toast.LENGTH_SHORT).show();
        	  startActivity(intent);
          }
          
          // Independent of the login check, so both redirects can start one after the other.
          if(STORE_CODE.length() <=0 ){
        	  Intent intent = new Intent();
        	  intent.setClass(getActivity(), AddNewAddress.class);
        	  Toast.makeText(getActivity().getApplicationContext(),"!",Toast.LENGTH_SHORT).show();
        	  startActivity(intent);
          }
	     
	      tvItemName = (TextView) rootView.findViewById(R.id.frag2_text);
	      tvItemName.setText("Offer Types");
	      
	      // The query carries only APP_ID; the store, user and login values read above are not
	      // sent.
	      url_all_products = PATH + "get_offer_type.php?APP_ID="+APP_ID;
	      productsList = new ArrayList<HashMap<String, String>>();
	     
	        
	      // Check if Internet present
          ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
          String title = "No Internet Connection";
          String msg = "Please check your data connection or Wifi is ON !";

          // Without a connection only an alert is shown and the list stays empty.
          if (net.isConnectingToInternet()) {
        	  new LoadAllProducts().execute();
          }
          else{
			  AlertManager alert = new AlertManager();
	    	  alert.alert(getActivity(), title, msg );
		}
	                
	   
	      return rootView;
	   }

	   @Override
	   public void onDestroyView() {
	      super.onDestroyView();
	      if (pDialog != null)
	         pDialog.dismiss();
	   }
	   
	   /**
	    * Background Async Task to Load all products by making HTTP Request
	    * */
	   class LoadAllProducts extends AsyncTask<String, String, String> {

	        /**
	         * Before starting background thread Show Progress Dialog
	         * */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            // Kept in the field so onDestroyView can dismiss it if the view is destroyed
	            // before onPostExecute.
	            pDialog = new ProgressDialog(getActivity());
	            pDialog.setMessage("Loading Offer Types. Please wait...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	            pDialog.show();
	        }

	        /**
	         * getting All offer types from url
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

	                // Any status other than 1 leaves the list empty, and the adapter then shows no
	                // rows.
	                if (success == 1) {
	                    // products found
	                      // Getting Array of products
	                	
	                	products = json.getJSONArray(TAG_PRODUCTS);

	                    // looping through All products
	                    for (int i = 0; i < products.length(); i++) {
	                        // A missing key in an item makes getString throw, ending the loop with
	                        // earlier items kept.
	                        JSONObject c = products.getJSONObject(i);

	                        // Storing each json item in variable
	                        String id = c.getString("offer_type_id");
	                        String offer_type = c.getString("offer_type");
	                        String desc = c.getString("offer_type_desc");
	                      
	                        // creating new HashMap
	                        HashMap<String, String> map = new HashMap<String, String>();

	                        // adding each child node to HashMap key => value
	                        map.put("offer_type_id", id);
	                        map.put("offer_type", offer_type);
	                        map.put("offer_type_desc", desc);

	                        // adding HashList to ArrayList
	                        productsList.add(map);

	                    }
	                } 
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }

	            return null;
	        }

	        /**
	         * After completing background task Dismiss the progress dialog
	         * **/
	        protected void onPostExecute(String file_url) {
	            // dismiss the dialog after getting all products
	            pDialog.dismiss();
	            // The screen was left or recreated; a new view loads its own.
	            if (getView() == null) return;
	           
	        	 /**
	             * Updating parsed JSON data into ListView
	             * */
	            ListAdapter adapter = new SimpleAdapter(
	                    getActivity().getApplicationContext(), productsList,
	                    R.layout.offer_type,
	                    new String[] {"offer_type_id", "offer_type", "offer_type_desc"  }, //Key
	                    new int[] { R.id.pid, R.id.name, R.id.desc }); //TextView ID's
	            // updating listview
	            setListAdapter(adapter);

	            // selecting single ListView item
	            lv = getListView();

	            // Launching new screen on Selecting Single ListItem
	            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					
					// Values are taken from the tapped row's text views rather than productsList,
					// so routing relies on the id being bound to R.id.pid.
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// getting values from selected ListItem
                      String offer_type_desc = ((TextView) view.findViewById(R.id.desc)).getText().toString();
                      String offer_type = ((TextView) view.findViewById(R.id.name)).getText().toString();
                      String offer_type_id = ((TextView) view.findViewById(R.id.pid)).getText().toString();
                      
                      // Ids other than 3 and 5 open FragmentLoadProducts with "offers" as its
                      // first argument; 3 and 5 open the campaign list.
                      if(!offer_type_id.equals("3") && !offer_type_id.equals("5")){
                    	  // add plus addToBackStack keeps this list underneath, so Back returns to
                    	  // it.
                    	  android.support.v4.app.FragmentTransaction ft= getFragmentManager().beginTransaction();
        	  			  ft.add(R.id.container,  FragmentLoadProducts.newInstance("offers", offer_type_id, offer_type), "FragLoadProds");
        	  			  ft.addToBackStack("FragLoadProds");
        	  			  ft.commit();
                      }else{
                    	  android.support.v4.app.FragmentTransaction ft= getFragmentManager().beginTransaction();
                    	  // Only "3" or "5" reach this branch, so parseInt yields 3 or 5 and
                    	  // cannot throw here.
                    	  ft.add(R.id.container,  FragmentOfferCampMM.newInstance(Integer.parseInt(offer_type_id), offer_type, offer_type_desc), "FragCampMM");
                    	  ft.addToBackStack("FragCampMM");
                    	  ft.commit();
                      }
					}
				});
	        }

	    }
	   
	   
}
