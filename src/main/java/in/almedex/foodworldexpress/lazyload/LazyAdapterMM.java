/*
 * Shows a list of product rows, each a map of string fields, with prices, stock, image and
 * quantity controls, and sends cart updates to a server on a background thread. getView inflates a
 * row or reuses one, caches its views in a ViewHolder, and calls setViewHolderData to fill it and
 * attach click handlers. Those handlers record the clicked position, message and unit text in
 * adapter fields that every row shares, so the fields hold only the most recent request.
 * updateToserver reads the user and store from the default shared preferences and starts
 * AddItemToShoppingCart, whose onPostExecute applies the reply on the UI thread. showPopUp parses
 * a JSON array of unit options into a dialog whose selection rewrites one row's views.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.almedex.foodworldexpress.FragmentOfferMMProducts;
import in.almedex.foodworldexpress.R;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapterMM extends BaseAdapter{
	/**
	 * Every position passed to updateToserver is appended here, so a position clicked twice
	 * appears twice.
	 */
	ArrayList<Integer> selectedPosiion=new ArrayList<Integer>();
	String response_message="";
	/**
	 * Set by the click handlers to the row's multi_value text for "M" rows, or to the literal
	 * string "null" for other rows, and sent as the UM_Text request parameter.
	 */
	String UM_Text="";
	ProgressDialog pDialog;
	private Activity activity;
    ArrayList<HashMap<String,String>> data;
    /**
     * Static, so all instances share it and each constructor call reassigns it.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    SharedPreferences sp;
    String SKU_CODE,SKU_NAME;
    String USER_ID;
    String STORE_CODE;
    String U_M;
    Boolean LOGGED;
    String lbl_mrp,lbl_offer_price,img_path,lbl_currency;
    Integer QTY_TEXT;
    JSONParser jParser = new JSONParser();
    /**
     * Holds the dialog from showPopUp so that its item click handler can close it.
     */
    AlertDialog alertDialogStores;
    FragmentOfferMMProducts frag;
    String PAGE_TYPE;
    String urlServerUpdate;
    String json_gramage;
    int response_status=0;
    String updateInfoMsg="";
    String cart_count="";
    String cart_total_amount="";
    /**
     * The position last recorded by a click handler; onPostExecute writes the reply into the data
     * map at this index.
     */
    Integer pos=0;
    String incart="";
    /**
     * Stores the caller's list object itself, so quantities written by the plus and minus handlers
     * show up in the caller's list too.
     */
    public LazyAdapterMM(FragmentOfferMMProducts frag, Activity act,ArrayList<HashMap<String,String>> productsList,String label_mrp,String label_offer_price,String image_path,String label_currency,String PAGE_TYPE) {
        activity = act;
        data=productsList;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        lbl_mrp=label_mrp;
        lbl_offer_price=label_offer_price;
        img_path=image_path;
        lbl_currency=label_currency;
        this.frag=frag;
        this.PAGE_TYPE=PAGE_TYPE;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, boxed, rather than the row's map; getItemId does the same.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View vi, ViewGroup parent) {
        final ViewHolder holder ;
        if (vi == null) {

			// With a null root the third argument has no effect, and the inflated row itself is
			// returned.
			vi = inflater.inflate(R.layout.products_simple_list, null,true);
            holder = new ViewHolder();
            holder.sku_code1=(TextView) vi.findViewById(R.id.pid);
    		holder.name=(TextView) vi.findViewById(R.id.name);
    		holder.mrp_label=(TextView) vi.findViewById(R.id.mrp_label);
    		holder.offer_price_label=(TextView) vi.findViewById(R.id.offer_price_label);
    		holder.mrp_currency=(TextView) vi.findViewById(R.id.mrp_currency);
    		holder.offer_price_currency=(TextView) vi.findViewById(R.id.offer_price_currency);
    		holder.mrp=(TextView) vi.findViewById(R.id.mrp);
    		holder.offer_price=(TextView) vi.findViewById(R.id.offer_price);
    		holder.stock=(TextView) vi.findViewById(R.id.no_stock);
    		holder.add_to_cart_row=(LinearLayout) vi.findViewById(R.id.row_add_to_cart_btn);
    		holder.qty_change_row=(LinearLayout) vi.findViewById(R.id.row_quantitiy_change);
    		holder.add_to_cart=(Button) vi.findViewById(R.id.add_to_cart);
    		holder.image=(ImageView) vi.findViewById(R.id.image);
    		holder.minus=(ImageButton) vi.findViewById(R.id.cart_item_minus);
    		holder.plus=(ImageButton) vi.findViewById(R.id.cat_item_plus);
    		holder.qty=(EditText) vi.findViewById(R.id.qty_text);
    		holder.multi_value=(TextView) vi.findViewById(R.id.multi_code);
    		holder.brand=(TextView) vi.findViewById(R.id.brand);
    		holder.gram_spinner=(Button) vi.findViewById(R.id.gram_spinner);
    		holder.cat_header=(TextView) vi.findViewById(R.id.cat_header);
    		holder.offer_text=(TextView) vi.findViewById(R.id.offer_text);
    		holder.offer_text_LL=(LinearLayout) vi.findViewById(R.id.LL_offer_text);
    		vi.setTag(holder);
    	} else{
    		 holder = (ViewHolder) vi.getTag();
    	}

		// Binding runs for new and reused rows alike, because a reused row still carries the
		// previous row's text, visibility and listeners.
		setViewHolderData(holder,position);

        return vi;
    }

    /**
     * Static, so it holds no reference to the adapter; each inflated row gets one, stored as the
     * row view's tag.
     */
    private static class ViewHolder {
		private TextView name,sku_code1,stock,mrp,offer_price,mrp_currency,offer_price_currency,mrp_label,offer_price_label,multi_value,brand,cat_header,offer_text;
		private Button add_to_cart,gram_spinner;
		private LinearLayout add_to_cart_row,qty_change_row,offer_text_LL;
		private ImageView image;
		private ImageButton minus,plus;
		private EditText qty;
		
	}
     /**
      * Every visibility is set again on each call because rows are reused. Each map must hold
      * "availability" and "offer_price" strings that parse as numbers, and it must hold
      * "UNIQUE_MULTI" for the click handlers.
      */
     void setViewHolderData(final ViewHolder holder, final int position){
   	   

 		holder.sku_code1.setText(data.get(position).get("sku_code"));
 		holder.name.setText(data.get(position).get("sku_name"));
 		holder.brand.setText(data.get(position).get("brand"));
 		holder.mrp_label.setText(lbl_mrp);
 		holder.offer_price_label.setText(lbl_offer_price);
 		holder.mrp_currency.setText(lbl_currency);
 		holder.offer_price_currency.setText(lbl_currency);
 		holder.mrp.setText(data.get(position).get("mrp"));
 		holder.multi_value.setText(data.get(position).get("multi_value"));
 		holder.offer_price.setText(data.get(position).get("offer_price"));
 		imageLoader.DisplayImage(img_path+data.get(position).get("image"),holder.image);
 		// Restores the defaults before the stock check below, which may hide the quantity row
 		// again.
 		holder.offer_text_LL.setVisibility(View.GONE);
 		holder.cat_header.setVisibility(View.GONE);
 		holder.qty_change_row.setVisibility(View.VISIBLE);
 		

 		// For example, an availability of "0" parses to 0.0, which is <= 0, so both cart controls
 		// are hidden and the out-of-stock label is shown.
 		if(Double.parseDouble(data.get(position).get("availability"))<=0.00){
          	holder.add_to_cart_row.setVisibility(View.GONE);
          	holder.qty_change_row.setVisibility(View.GONE);
          	holder.stock.setVisibility(View.VISIBLE);
          }else{
        	  holder.stock.setVisibility(View.GONE);
          }
 		
 		// An offer price of "0" or less hides the offer price, its label and its currency, leaving
 		// only the MRP shown.
 		if(Double.parseDouble(data.get(position).get("offer_price"))<=0.00){
 			holder.offer_price.setVisibility(View.GONE);
 			holder.offer_price_label.setVisibility(View.GONE);
 			holder.offer_price_currency.setVisibility(View.GONE);
 		}else{
 			holder.offer_price.setVisibility(View.VISIBLE);
 			holder.offer_price_label.setVisibility(View.VISIBLE);
 			holder.offer_price_currency.setVisibility(View.VISIBLE);
 		}
 		holder.add_to_cart.setTag(position);
      	holder.add_to_cart_row.setTag(position);
      	// Hidden whatever the stock level, so an in-stock row shows only the quantity controls.
      	holder.add_to_cart_row.setVisibility(View.GONE);
      	holder.qty_change_row.setTag(position);
      	holder.qty.setTag(position);
      	holder.minus.setTag(position);
      	holder.plus.setTag(position);
        holder.qty.setText(data.get(position).get("incartQty"));
     	holder.gram_spinner.setVisibility(View.GONE);
    
    

 		
 		// Records only the unit text, the progress message and the position for a later request;
 		// it sends nothing to the server.
 		holder.add_to_cart.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
          
            	// For "M" rows the unit text is read from the view, which showPopUp may have
            	// changed, and not from the data map.
            	if(data.get(position).get("UNIQUE_MULTI").equals("M")){
					UM_Text=holder.multi_value.getText().toString();
				}else{
					UM_Text="null";
				}
            	updateInfoMsg="Adding to Cart, Please Wait...";
            	pos=position;
            }
        });
 		
 		holder.image.setOnClickListener(new View.OnClickListener()
		    {
			 @Override
        	 public void onClick(View arg0) {
				 openProductDetailView(holder,position);
			 }
		    });
 		
 		// Decreases the quantity by one, stopping at 0; for example, 0 becomes -1 and is then
 		// clamped back to 0. Only the text field and the row map change here. An empty field
 		// counts as 0.
 		holder.minus.setOnClickListener(new View.OnClickListener()
		    {
			 @Override
        	 public void onClick(View arg0) {
					updateInfoMsg="Updating Quantitity, Please Wait...";
					pos=position;
					String i = holder.qty.getText().toString();
					int qty=i.isEmpty()?0:Integer.parseInt(i);
					qty=qty-1;
					if(qty<0){
						qty=0;
					}
					holder.qty.setText(String.valueOf(qty));
					data.get(position).put("incartQty", String.valueOf(qty));
					if(data.get(position).get("UNIQUE_MULTI").equals("M")){
						UM_Text=holder.multi_value.getText().toString();
					}else{
						UM_Text="null";
					}
        	 }
		    });
 		
 		// Raises the quantity by one and caps it at 999; for example, 999 becomes 1000 and is
 		// clamped back to 999, and an empty field becomes 1.
 		holder.plus.setOnClickListener(new View.OnClickListener()
		    {
			 @Override
        	 public void onClick(View arg0) {	
				                pos=position;
				 				updateInfoMsg="Updating Quantity, Please Wait...";
	    					    String i = holder.qty.getText().toString();
								int qty=i.isEmpty()?0:Integer.parseInt(i);
								qty=qty+1;
								
								if(qty>999){
									qty=999;
								}
								holder.qty.setText(String.valueOf(qty));
								data.get(position).put("incartQty", String.valueOf(qty));
								if(data.get(position).get("UNIQUE_MULTI").equals("M")){
									UM_Text=holder.multi_value.getText().toString();									
								}else{
									UM_Text="null";
								}
        	 }
		    });
     }
     
     
    /**
     * Uses the sku code and name from the data map, so a unit chosen in showPopUp, which changes
     * only the holder's views, has no effect here.
     */
    private void openProductDetailView(ViewHolder view,Integer position){
    	frag.replaceContainer(data.get(position).get("sku_code"), data.get(position).get("sku_name"));
    }
    
   
      /**
       * Reads the sku code and name from the holder's views, so a unit chosen in showPopUp is what
       * gets sent. It sets the shared fields first, because doInBackground reads them.
       */
      private void updateToserver(ViewHolder view,Integer position,String url,View arg0,Integer qty){
  		selectedPosiion.add(position);
  		QTY_TEXT=qty;
  		SKU_CODE=view.sku_code1.getText().toString();
  		SKU_NAME=view.name.getText().toString();
  		
  		 // Preferences are read on each call, so the current user and store are the ones sent.
  		 sp = PreferenceManager.getDefaultSharedPreferences(activity);
  		 LOGGED = sp.getBoolean("LOGGED", false);
  		 USER_ID=sp.getString("USER_ID", "");
  		 STORE_CODE=sp.getString("STORE_CODE", "");
  		
  		
  		/******** Server Request Function Start ************/
  		
  		  Resources res =activity.getResources(); 
  		  String PATH = res.getString(R.string.API_URL);
  		  // The url argument is appended to the base API_URL string resource.
  		  urlServerUpdate = PATH+url;
  		  // Switches the row to the quantity controls at once, before the server replies.
  		  showQuantity(view);
  		  AddItemToShoppingCart newTask=new AddItemToShoppingCart(arg0,position);
  		  newTask.execute();

  		/******** Server Request Function End ************/
  		
  	}

      private void showQuantity(ViewHolder view){
    	  
    	     view.add_to_cart_row.setVisibility(View.GONE);
    	     view.qty_change_row.setVisibility(View.VISIBLE);
    
      }

    /**
     * Runs one cart update. mView supplies only the dialog's context, and the request itself is
     * built from the adapter's shared fields.
     */
    class AddItemToShoppingCart extends AsyncTask<String, String, String> {
      	private View mView;
      	private int mPosition;
      public AddItemToShoppingCart(View view,int position) {
      	mView=view;
      	mPosition = position;
          
      }
      /**
       * Before starting background thread Show Progress Dialog
       * */

      protected void onPreExecute() {
          super.onPreExecute();
          pDialog = new ProgressDialog(mView.getContext());
          pDialog.setMessage(updateInfoMsg);
          pDialog.setIndeterminate(false);
          // Not cancelable, so the dialog stays up until onPostExecute dismisses it.
          pDialog.setCancelable(false);
          json_gramage="";
          // No reply yet, so a failure shows no earlier request's message or count.
          response_status=0;
          response_message="";
          pDialog.show();
          Log.d("Cart Update URL",urlServerUpdate);
      }

      /**
       * Sends the cart update to the server
       * */
      protected String doInBackground(String... args) {
         
          // Building Parameters
          List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
          // The request is a GET carrying the user, store, sku code, name, quantity and unit text,
          // plus APP_ID from resources and a rand value taken from a new Random object.
          nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID));	
          nameValuePairs.add(new BasicNameValuePair("store_code", STORE_CODE));
          nameValuePairs.add(new BasicNameValuePair("sku_code", SKU_CODE));
          nameValuePairs.add(new BasicNameValuePair("sku_name", SKU_NAME));
          nameValuePairs.add(new BasicNameValuePair("qty", String.valueOf(QTY_TEXT)));
          nameValuePairs.add(new BasicNameValuePair("UM_Text", UM_Text));
          Resources res =activity.getResources(); 
          Random rand = new Random();
          String APP_ID = res.getString(R.string.APP_ID);
          nameValuePairs.add(new BasicNameValuePair("APP_ID",APP_ID));
          nameValuePairs.add(new BasicNameValuePair("rand",rand.toString()));
          
          try {
              // getting JSON Object
              JSONObject json = jParser.makeHttpRequest(urlServerUpdate,
                      "GET", nameValuePairs);
              // check log cat for response
              Log.d("Add to cart response: ", json.toString());
              // Only a status above zero updates cart_count and json_gramage. Otherwise the toast
              // shows the server's reason, and the badge keeps its count.
              int success = json.getInt("status");
              
              // Checking for SUCCESS TAG
              
              if (success > 0) {
            	      cart_count=json.getString("count");
            	      response_status=success;
            	      response_message=json.getString("message");
            	      json_gramage="";
            	      json_gramage=json.getString("gram");
              }else{
            	      response_message=json.getString("message");
              }
          } catch (JSONException e) {
              // If a key is missing, reading stops there; fields not yet set keep their
              // onPreExecute values, so the toast may be empty and the badge stays unchanged.
              e.printStackTrace();
          }

          // The result is not used, because onPostExecute reads the adapter fields instead.
          return null;
      }

      /**
       * After completing background task Dismiss the progress dialog
       * **/
      protected void onPostExecute(String file_url) {
          // dismiss the dialog once done
      	pDialog.dismiss();
      	// The cart badge is found in the activity's own layout, not in the list row.
      	TextView cart = (TextView) activity.findViewById(R.id.action_bar_btn_cart_count);
      	if(response_status>0)
      		cart.setText(cart_count);
      	// The toast is shown on failure as well, with the server's reason or an empty text.
      	Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();
        data.get(pos).remove("gram");
      	// Stores the reply's gram JSON, which is empty when the request failed, along with the
      	// incart field.
      	data.get(pos).put("gram", json_gramage);
      	data.get(pos).put("incart", incart);
          
      }

  }
    
    /**
     * Each array element needs every key read below, spelled exactly as written, including
     * "availablity". If parsing fails, the dialog gets either the empty array or the sized array
     * filled up to the element that failed.
     */
    public void showPopUp(int position,String jsonData,final ViewHolder holder){
    	
    	 ObjectItem[] ObjectItemData = {};
    	
		try {
			JSONArray json = new JSONArray(jsonData);
			  ObjectItemData = new ObjectItem[json.length()];
			  for(int i =0; i <json.length(); i++){
				  JSONObject e = json.getJSONObject(i);
					ObjectItemData[i] =new ObjectItem(i,e.getString("multi_uom_name"),e.getString("mrp"),e.getString("offer_mrp"),e.getString("sku_code"),e.getString("sku_name"),e.getString("availablity"),e.getString("incart"),e.getString("incartqty"),e.getString("multi_value"),e.getString("offer_text_exist"),e.getString("offer_text"));
			  }
		} catch (Exception ex) {
			 Log.d("Stack",ex.getStackTrace().toString());
		}  
    	
		
		final ArrayAdapterItem adapter = new ArrayAdapterItem(activity,
                R.layout.list_view_row_item, ObjectItemData);

        ListView listViewItems = new ListView(activity);
        listViewItems.setAdapter(adapter);
        // Reads the chosen option back from the clicked row's text views by id and copies it into
        // the holder's views. The data map is not updated, so rebinding this row restores the
        // map's values.
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapter, View view,
                    int position, long id) {
            	
            	TextView multi_uom_name = (TextView)view.findViewById(R.id.multi_uom_name);
            	TextView sku_code = (TextView)view.findViewById(R.id.sku_code);
            	TextView sku_name = (TextView)view.findViewById(R.id.sku_name);
            	TextView mrp = (TextView)view.findViewById(R.id.mrp);
            	TextView offer_mrp = (TextView)view.findViewById(R.id.offer_mrp);
            	TextView incart = (TextView)view.findViewById(R.id.incart);
            	TextView incartQty = (TextView)view.findViewById(R.id.incartQty);
            	TextView availability = (TextView)view.findViewById(R.id.availability);
            	TextView multi_value = (TextView)view.findViewById(R.id.multi_value);
            	TextView offer_text_exist = (TextView) view.findViewById(R.id.m_offer_text_exist);
    			TextView offer_text = (TextView) view.findViewById(R.id.m_offer_text);
            	
            	holder.gram_spinner.setText(multi_uom_name.getText().toString());
            	holder.mrp.setText(mrp.getText().toString());
            	holder.offer_price.setText(offer_mrp.getText().toString());
            	holder.sku_code1.setText(sku_code.getText().toString());
            	// Both cart rows are hidden first, then one is shown again according to incart and
            	// stock.
            	holder.add_to_cart_row.setVisibility(View.GONE);
             	holder.qty_change_row.setVisibility(View.GONE);
             	holder.name.setText(sku_name.getText().toString());
             	holder.qty.setText(incartQty.getText().toString());
             	holder.multi_value.setText(multi_value.getText().toString());
             	
             	// Any value other than "0" shows the offer text block.
             	if(!offer_text_exist.getText().toString().equals("0")){
             		holder.offer_text_LL.setVisibility(View.VISIBLE);
         			holder.offer_text.setText(offer_text.getText().toString());
             	}else{
             		holder.offer_text_LL.setVisibility(View.GONE);
             	}
             	
             	// "Y" keeps the quantity already in the cart. Any other value shows Add to Cart
             	// with the quantity reset to "1".
             	if(incart.getText().toString().equals("Y")){
             		holder.qty_change_row.setVisibility(View.VISIBLE);
                 } else{
                	 holder.add_to_cart_row.setVisibility(View.VISIBLE);
                	 holder.qty.setText("1");
                 }
             	
             	
             	// Stock is checked last, so it overrides the incart choice: an availability of 0
             	// or less hides both rows.
             	if(Double.parseDouble(availability.getText().toString())<=0.00){
             		holder.qty_change_row.setVisibility(View.GONE);
                 	holder.add_to_cart_row.setVisibility(View.GONE);
                 	holder.stock.setVisibility(View.VISIBLE);
                 }else{
               	  holder.stock.setVisibility(View.GONE);
                 }
     			
             	alertDialogStores.cancel();
            }
        });

        // Assigned here, before any item can be clicked, so the cancel call in the click handler
        // has a dialog to close.
        alertDialogStores = new AlertDialog.Builder(activity).setView(listViewItems).setTitle("Select Weight").show();     
    }
        
    
    
       
}
