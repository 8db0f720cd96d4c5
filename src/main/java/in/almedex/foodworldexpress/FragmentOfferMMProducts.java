/*
 * Shows the products of one multi-item offer campaign and lets the shopper add the whole set to
 * the cart with one button. onCreateView reads the API base, app id and saved login, store and
 * user values, then builds the product query from the fragment arguments and starts
 * LoadAllProducts. That task fills productsList and the price labels on a background thread, then
 * binds them through LazyAdapterMM. The buy button starts AddMMOfferToCart, which sends every
 * entry of productsList as parallel array parameters and writes the returned cart count into the
 * action bar badge. Both tasks share pDialog, which onDestroyView dismisses.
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
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LazyAdapterMM;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentOfferMMProducts extends ListFragment {
	 
TextView tvItemName, no_prod_msg, tvOfferText;
    
    /**
     * One map per product, keyed by the JSON tag names plus incart, incartQty, brand, gram,
     * multi_uom_name, UNIQUE_MULTI and multi_value; LoadAllProducts fills it, and LazyAdapterMM
     * and AddMMOfferToCart read it.
     */
    ArrayList<HashMap<String, String>> productsList;
    /**
     * Holds the dialog of whichever task started last, so onDestroyView can close it if the view
     * goes away mid-request.
     */
    private ProgressDialog pDialog;

    JSONParser jParser = new JSONParser();
    
    JSONArray products = null;
    
    String[] imgUrls;
    
    public static final String ITEM_NAME = "itemName";
    public static final String MAJ_CAT_ID = "0";
    /**
     * Static, so it is shared by every instance of this fragment; each onCreateView overwrites it,
     * and LoadAllProducts reads whatever value it holds when the task runs.
     */
    private static String url_all_products = "";
    
    /**
     * LBL_MRP, LBL_OFFER_PRICE, LBL_CURRENCY and IMAGE_PATH come from the load response and are
     * handed to the adapter; the other values are set in onCreateView.
     */
    String PATH, IMAGE_PATH, APP_ID, LBL_MRP, LBL_OFFER_PRICE, LBL_CURRENCY, PAGE_TYPE, STORE_CODE, USER_ID;
    
    // JSON Node names
    private static final String TAG_PRODUCTS = "products";
    private static final String TAG_SKU_CODE = "sku_code";
    private static final String TAG_SKU_NAME = "sku_name";
    private static final String TAG_MRP = "mrp";
    private static final String TAG_OFFER_PRICE = "offer_price";
    private static final String TAG_AVAILABILITY = "availability";
    private static final String TAG_IMAGE = "image";
    private static final String TAG_SUCCESS = "status";
    private static final String TAG_CAT_CODE = "cat_code";
    private static final String TAG_CAT_NAME = "cat_name";
    /**
     * The server's count field; it stays null until a response carrying count is parsed.
     */
    Integer TOTAL_RES_COUNT;
    
	private LinearLayout container;
	ListView lv;
	SharedPreferences sp;
	LinearLayout search_panel;
	String pageTitle;
	Button buy_offer;
	/**
	 * Built on the main thread in AddMMOfferToCart.onPreExecute and read by its doInBackground, so
	 * the two must run in that order.
	 */
	List<NameValuePair> nameValuePairs;
	/**
	 * Cart total returned by the add request; reset to null before each request so a failed parse
	 * leaves the badge alone.
	 */
	String cart_count;
	String url_add_mm_offer_to_cart;
	Tracker mTracker;
	
	ImageButton search_image_button;
	EditText search_text;
	Boolean LOGGED;
	 /**
	    * This Method is used to initiate Instance of this Fragment
	    */
	   public static FragmentOfferMMProducts newInstance(String camp_code, String campName, String offerText, Integer offerTypeId) {
		   FragmentOfferMMProducts f = new FragmentOfferMMProducts();
		   Bundle args = new Bundle();
		   args.putString("camp_code", camp_code);
		   args.putString("camp_name", campName);
		   args.putString("offer_text", offerText);
		   // The four values are read back in onCreateView: camp_name becomes the title,
		   // offer_text fills the offer text view, and offer_type_id and camp_code go into the
		   // query string.
		   args.putInt("offer_type_id", offerTypeId);
		   f.setArguments(args);

		   return f;
		}
	   
	   
	   /**
	    * This Method is used to initiate View of this Fragment
	    */
	   @Override
	   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      View rootView = inflater.inflate(R.layout.fragment_layout_offer_mm_products, container, false);
	      
	      Resources res = getResources();
	      PATH = res.getString(R.string.API_URL);
	      APP_ID = res.getString(R.string.APP_ID);
	      
	      sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
	      // An empty default means no store has been chosen, which triggers the address redirect
	      // below.
	      STORE_CODE = sp.getString("STORE_CODE", ""); 
	      LOGGED = sp.getBoolean("LOGGED", false);
	      USER_ID = sp.getString("USER_ID", "");
	      PAGE_TYPE = "Offer_MM";
	      
          // Track screen by Google Analytics
          AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
          mTracker = application.getDefaultTracker();
          String scrName = "Offer MM Products";
          Log.i("Setting screen name: ", scrName );
          mTracker.setScreenName(scrName);
          mTracker.send(new HitBuilders.ScreenViewBuilder().build()); 
 
          // Starting Login does not return from this method, so the view is still built and the
          // product load below still starts.
          if(!LOGGED){
        	  Intent intent = new Intent();
        	  intent.setClass(getActivity(), Login.class);
        	  Toast.makeText(getActivity().getApplicationContext(),"Please Login to Shop !",Toast.LENGTH_SHORT).show();
        	  startActivity(intent);
          }

          // This check is independent of the login check, so a user with neither login nor store
          // has both activities started.
          if(STORE_CODE.length() <=0 ){
        	  Intent intent = new Intent();
        	  intent.setClass(getActivity(), AddNewAddress.class);
        	  Toast.makeText(getActivity().getApplicationContext(),"!",Toast.LENGTH_SHORT).show();
        	  startActivity(intent);
          }

	      buy_offer = (Button) rootView.findViewById(R.id.buy_offer);
	      tvItemName = (TextView) rootView.findViewById(R.id.frag2_text);
	      tvOfferText = (TextView) rootView.findViewById(R.id.offer_text);
	      // Hashmap for ListView
          productsList = new ArrayList<HashMap<String, String>>();
	      
          buy_offer.setOnClickListener(new View.OnClickListener() {
  			
  			@Override
  			public void onClick(View v) {
  	            // Check if Internet present
  	            ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
  	        	
  			      if (net.isConnectingToInternet()) {


  			    	  // Sends whatever productsList holds at the moment of the tap, together with
  			    	  // each item's incartQty.
  			    	  new AddMMOfferToCart().execute();
  			    	  
  			      }else {
  			    	  AlertManager alert = new AlertManager();
  			    	  alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !" );
  			      }
  			      
  			}
  		});

          
          // PAGE_TYPE is assigned Offer_MM a few lines up, so this branch runs on every view
          // creation.
          if(PAGE_TYPE.equals("Offer_MM")){
        	 
        	  // Concatenating rand appends the Random object's default Object.toString text (class
        	  // name and hash code), not a number drawn from it.
        	  Random rand = new Random();
        	  pageTitle = getArguments().getString("camp_name");
        	  tvOfferText.setText(getArguments().getString("offer_text"));
        	  // Values are joined without URL encoding; for example offer_type_id 3 and camp_code
        	  // C1 give "...&offer_type_id=3&camp_code=C1&user_id=...".
        	  url_all_products = PATH + "get_offer_MM_products.php?APP_ID="+APP_ID+"&store_code="+STORE_CODE+"&offer_type_id="+getArguments().getInt("offer_type_id")+"&camp_code="+getArguments().getString("camp_code")+"&user_id="+USER_ID+"&rand="+rand;
        	  
        	  // Check if Internet present
  	          ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());

	          if (net.isConnectingToInternet()) {

	              new LoadAllProducts().execute();
	    	  
	          }
	          else{
				  AlertManager alert = new AlertManager();
		    	  alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !" );
			  }
          }
	   
	      // Assigned after the task is started, but onPostExecute runs later on the main thread,
	      // after this method returns, so the field is set by then.
	      no_prod_msg = (TextView) rootView.findViewById(R.id.no_product_message);
	      
	      return rootView;
	   }

	   @Override
	   public void onDestroyView() {
	      super.onDestroyView();
	      if (pDialog != null)
	         pDialog.dismiss();
	   }
	   
	  
	   
	   
	   /**
	    * Posts the whole offer set to the cart endpoint and refreshes the cart badge from the
	    * reply.
	    */
	   class AddMMOfferToCart extends AsyncTask<String, String, String> {

	        /**
	         * Before starting background thread Show Progress Dialog
	         * */
	        @Override
	        protected void onPreExecute() {
	            super.onPreExecute();
	            
	            Random rand = new Random();
	            // The URL carries only rand; APP_ID, user_id, store_code and the product arrays
	            // travel as nameValuePairs passed to makeHttpRequest.
	            url_add_mm_offer_to_cart = PATH + "add_mm_offer_products_to_cart.php?rand="+rand;
	            cart_count = null;
	           
	            
	            pDialog = new ProgressDialog(getActivity());
	            pDialog.setMessage("Loading Products, Please wait...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	            pDialog.show();
	            
	            nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID.trim()));
				nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID.trim()));
				nameValuePairs.add(new BasicNameValuePair("store_code", STORE_CODE.trim()));

				// Each product adds four entries in the same order, so index i of sku_code[],
				// qty[], sku_name[] and UM_Text[] describes the same item; two products give 3 + 8
				// = 11 pairs.
				for(int i=0; i< productsList.size(); i++){
					nameValuePairs.add(new BasicNameValuePair("sku_code[]", productsList.get(i).get(TAG_SKU_CODE)));
					nameValuePairs.add(new BasicNameValuePair("qty[]", productsList.get(i).get("incartQty")));
					nameValuePairs.add(new BasicNameValuePair("sku_name[]", productsList.get(i).get(TAG_SKU_NAME)));
					
					// Every map built by LoadAllProducts has UNIQUE_MULTI, so this lookup is not
					// null for those entries; M items send their multi_value, all others the
					// literal string "null".
					if(productsList.get(i).get("UNIQUE_MULTI").equals("M")){
						nameValuePairs.add(new BasicNameValuePair("UM_Text[]", productsList.get(i).get("multi_value")));
					}else{
						nameValuePairs.add(new BasicNameValuePair("UM_Text[]", "null"));
					}
				}
	            
	            Log.d("ProductList URL", url_add_mm_offer_to_cart);
	        }

	        /**
	         * Sending the offer products to the cart
	         * */
	        protected String doInBackground(String... args) {
	        	// getting JSON string from URL
	            JSONObject json = jParser.makeHttpRequest(url_add_mm_offer_to_cart, "GET", nameValuePairs);

	            // Check your log cat for JSON reponse
	            Log.d("Add To Cart Reply: ", json.toString());

	            // A missing status or count ends the try; cart_count then stays null from
	            // onPreExecute.
	            try {
	                // Reading the status tag
	                int success = json.getInt(TAG_SUCCESS);

	                	// count is read without checking status. On a JSONException cart_count
	                	// stays null.
	                	cart_count = json.getString("count");
	            } catch (JSONException e) {
	                e.printStackTrace();
	            }

	            return null;
	        }

	        /**
	         * After completing background task Dismiss the progress dialog
	         * **/
	        protected void onPostExecute(String file_url) {
	            // dismiss the dialog after adding to cart
	            pDialog.dismiss();
	            // The screen was left or recreated; a new view loads its own.
	            if (getView() == null) return;
	            // Repeats the title set after loading, since this task also runs only once the
	            // view is built.
	            tvItemName.setText(pageTitle);
	        	// The badge lives in the activity's action bar, not in this fragment's view.
	        	TextView cart = (TextView) getActivity().findViewById(R.id.action_bar_btn_cart_count);
	            // If count was never read, the badge keeps what it showed.
	            if (cart_count != null)
	            	cart.setText(cart_count);
	        }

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
	            // Replaces any earlier dialog reference; only the newest one is reachable from
	            // onDestroyView.
	            pDialog = new ProgressDialog(getActivity());
	            pDialog.setMessage("Loading Products, Please wait...");
	            pDialog.setIndeterminate(false);
	            pDialog.setCancelable(false);
	            pDialog.show();
	            
	            
	            Log.d("ProductList URL", url_all_products);
	        }

	        /**
	         * getting All products from url
	         * */
	        protected String doInBackground(String... args) {
	            // Building Parameters
	            List<NameValuePair> params = new ArrayList<NameValuePair>();
	            
	            
	        	// getting JSON string from URL
	            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

	            // Check your log cat for JSON reponse
	            Log.d("All Products: ", json.toString());

	            // status, count and the four labels are read before the status test, so a response
	            // missing any of them throws and skips the product list even when status is 1.
	            try {
	                // Checking for SUCCESS TAG
	                int success = json.getInt(TAG_SUCCESS);
	                TOTAL_RES_COUNT = json.getInt("count");
	                LBL_MRP = json.getString("mrp_label");
	                LBL_OFFER_PRICE = json.getString("offer_price_label");
	                LBL_CURRENCY = json.getString("currency");
	                IMAGE_PATH = json.getString("image_path");
	                // Any other status leaves productsList empty, but the count and labels already
	                // read are kept.
	                if (success == 1) {
	                    // products found
	                      // Getting Array of products
	                	
	                	products = json.getJSONArray(TAG_PRODUCTS);

	                    // looping through All products
	                    for (int i = 0; i < products.length(); i++) {
	                        // A missing key in any item makes getString throw and ends the loop;
	                        // items already added stay in the list.
	                        JSONObject c = products.getJSONObject(i);

	                        // Storing each json item in variable
	                        String id = c.getString(TAG_SKU_CODE);
	                        String name = c.getString(TAG_SKU_NAME);
	                        String mrp = c.getString(TAG_MRP);
	                        String offer_price = c.getString(TAG_OFFER_PRICE);
	                        String availability = c.getString(TAG_AVAILABILITY);
	                        String image = c.getString(TAG_IMAGE);
	                        String incart = c.getString("incart");
	                        String unique_multi = c.getString("UNIQUE_MULTI");
	                        String incartQty = c.getString("incartQty");
	                        String brand = c.getString("brand");
	                        String multi_value = c.getString("multi_value");
	                        
	                        String cat_code="";
	                        String cat_name="";
	                        
	                        // Category keys are read and stored only on the top_sellers page type.
	                        if(PAGE_TYPE.equals("top_sellers")){
	                        	cat_code = c.getString(TAG_CAT_CODE);
	                        	cat_name = c.getString(TAG_CAT_NAME);
	                        }
	                 
	                        String gram, uom;
	                        // Gram and unit are read only for U and M items; other items get the
	                        // literal string "null" so the map always has both keys.
	                        if(unique_multi.equals("M") || unique_multi.equals("U")){
	                        	gram = c.getString("gram");
	                        	uom = c.getString("multi_uom_name");
	                        }else{
	                        	gram = "null";
	                        	uom = "null";
	                        }
	                       
	                      //Offer details to check if offer exist or not
	                        String offer_text_exist = c.getString("offer_text_exist");
	                        String offer_text= c.getString("offer_text");
	                        // creating new HashMap
	                        HashMap<String, String> map = new HashMap<String, String>();

	                        // adding each child node to HashMap key => value
	                        map.put(TAG_SKU_CODE, id);
	                        map.put(TAG_SKU_NAME, name);
	                        map.put(TAG_MRP, mrp);
	                        map.put(TAG_OFFER_PRICE, offer_price);
	                        map.put(TAG_AVAILABILITY, availability);
	                        map.put(TAG_IMAGE, image);
	                        map.put("incart", incart);
	                        map.put("incartQty", incartQty);
	                        map.put("brand", brand);
	                        map.put("gram", gram);
	                        map.put("multi_uom_name", uom);
	                        map.put("UNIQUE_MULTI", unique_multi);
	                        map.put("multi_value", multi_value);
	                        
	                        if(PAGE_TYPE.equals("top_sellers")){
		                        map.put(TAG_CAT_CODE, cat_code);
		                        map.put(TAG_CAT_NAME, cat_name);
	                        }
	                        map.put("offer_text_exist", offer_text_exist);
	                        map.put("offer_text", offer_text);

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
	            tvItemName.setText(pageTitle);
	                	lv = getListView();
		                // The adapter receives this fragment plus the labels, currency and
		                // IMAGE_PATH taken from the response.
		                LazyAdapterMM adapter = new LazyAdapterMM(FragmentOfferMMProducts.this, getActivity(), productsList, LBL_MRP, LBL_OFFER_PRICE, IMAGE_PATH, LBL_CURRENCY, PAGE_TYPE);
		                lv.setAdapter(adapter);
		                
		                
		                // The empty state follows the server's count, not productsList size. A
		                // response without count shows it too.
		                if(TOTAL_RES_COUNT == null || TOTAL_RES_COUNT == 0){
		                	no_prod_msg.setVisibility(View.VISIBLE);
		                	tvItemName.setVisibility(View.GONE);
		                }
		                else{
		                	no_prod_msg.setVisibility(View.GONE);
		                	tvItemName.setVisibility(View.VISIBLE);
		                }

	        }

	    }
	   
	   /**
	    * Adds the product detail fragment over this one instead of replacing it, and the back
	    * stack entry lets Back remove it and show this list again; FragmentPDV gets an empty first
	    * argument.
	    */
	   public void replaceContainer(String sku_code, String sku_name){
		   
		   android.support.v4.app.FragmentTransaction ft= getFragmentManager().beginTransaction();
		   ft.add(R.id.container,  FragmentPDV.newInstance("", sku_code, sku_name), "FragProdDetView");
		   ft.addToBackStack("FragProdDetView");
		   ft.commit();
		
	   }
}
