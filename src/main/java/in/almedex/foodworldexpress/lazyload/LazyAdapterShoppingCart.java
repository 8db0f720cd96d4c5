/*
 * Shows shopping cart rows, each a map of strings, and sends quantity changes and deletions for a
 * row to the server. The plus, minus and delete handlers set the unit text and dialog message in
 * adapter fields, then call updateToserver. That method copies the row's codes, the chosen
 * quantity, the user and store from the default preferences, and the request address into more
 * adapter fields, then starts an AddItemToShoppingCart task. The task reads those fields in the
 * background and saves the cart total in preferences on a positive status. Back on the UI thread
 * it updates the row, the action bar count and the fragment's totals.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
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
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import in.almedex.foodworldexpress.FragmentShoppingCart;
import in.almedex.foodworldexpress.R;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapterShoppingCart extends BaseAdapter {

	
	
    private Activity activity;
    ArrayList<HashMap<String, String>> data;
    /**
     * Static, so it is shared by every instance; each constructor call reassigns it.
     */
    private static LayoutInflater inflater=null;
    public ImageLoader imageLoader; 
    String lbl_mrp,lbl_offer_price,img_path,lbl_currency;
    
	
	/**
	 * Positions that have sent an update; setViewHolderData shows the quantity controls instead of
	 * the add button for these rows.
	 */
	ArrayList<Integer> selectedPosiion = new ArrayList<Integer>();
	
	FragmentShoppingCart cart;
	
	ProgressDialog pDialog;
	
	/**
	 * Read from the default preferences on each updateToserver call; the task reads USER_ID and
	 * STORE_CODE and writes through sp.
	 */
	SharedPreferences sp;
	Boolean LOGGED;
	String USER_ID;
	String STORE_CODE;
	String MULTI_CODE;


	String SKU_CODE;
	String SKU_NAME;
	
	/**
	 * Inputs and results passed between updateToserver, doInBackground and onPostExecute; they
	 * always hold the values of the most recent request.
	 */
	String urlServerUpdate;
	Integer QTY_TEXT;
	int response_status=0;
	String response_message="";
	Integer cart_count;
	String updateInfoMsg="";
	String grand_total,del_charges,sub_total,cart_total_amount="";
	
	JSONParser jParser = new JSONParser();

	/**
	 * Status of the latest response. doInBackground sets it to 0 before each request, and
	 * onPostExecute checks it.
	 */
	Integer success;
	String delete;
	
    /**
     * cart receives the totals and product-detail requests. The labels and currency text are drawn
     * on every row, and path is put in front of each row's image name.
     */
    public LazyAdapterShoppingCart(FragmentShoppingCart cart, Activity a, ArrayList<HashMap<String, String>> d,String label_mrp,String label_offer_price, String path,String currency) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        lbl_mrp = label_mrp;
        lbl_offer_price = label_offer_price;
        img_path = path;
        lbl_currency = currency;
        this.cart = cart;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row's map.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    public void setQtyChangerVisibilityOn(int position)
    {
    }
    private static class ViewHolder {
        private TextView name,mrp_label,mrp,offer_price_label,offer_price,stock,brand,
        mrp_currency,offer_price_currency,cart_price;
        private EditText qty;
        private ImageView image;
        private LinearLayout add_to_cart_row,qty_change_row;
        private TextView sku_code1;
        private Button add_to_cart;
        private LinearLayout mrp_row,offer_row;
        private ImageButton iBDelete,minus,plus;
        private TextView multi_code,amount;
    }
    

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is filled only for a newly inflated view; a recycled view supplies its
        // stored holder instead.
        ViewHolder holder = new ViewHolder();
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.shopping_cart_list, null, true);
            
        

            holder.sku_code1 = (TextView) vi.findViewById(R.id.pid);
            holder.name = (TextView) vi.findViewById(R.id.name);
            holder.brand = (TextView) vi.findViewById(R.id.brand);
            holder.mrp_label = (TextView) vi.findViewById(R.id.mrp_label);
            holder.offer_price_label = (TextView) vi.findViewById(R.id.offer_price_label);
            holder.mrp_currency = (TextView) vi.findViewById(R.id.mrp_currency);
            holder.offer_price_currency = (TextView) vi.findViewById(R.id.offer_price_currency);
            holder.mrp = (TextView) vi.findViewById(R.id.mrp);
            holder.offer_price = (TextView) vi.findViewById(R.id.offer_price);
            holder.stock = (TextView) vi.findViewById(R.id.no_stock);
            holder.add_to_cart_row = (LinearLayout) vi.findViewById(R.id.row_add_to_cart_btn);
            holder.qty_change_row = (LinearLayout) vi.findViewById(R.id.row_quantitiy_change);
            holder.add_to_cart = (Button) vi.findViewById(R.id.add_to_cart);
            holder.image = (ImageView) vi.findViewById(R.id.image);
            holder.minus = (ImageButton) vi.findViewById(R.id.cart_item_minus);
            holder.plus = (ImageButton) vi.findViewById(R.id.cat_item_plus);
            holder.iBDelete = (ImageButton) vi.findViewById(R.id.delete_cart_item);
            holder.qty = (EditText) vi.findViewById(R.id.qty_text);
            holder.cart_price = (TextView) vi.findViewById(R.id.price_on_cart);
            holder.mrp_row = (LinearLayout) vi.findViewById(R.id.row_mrp);
            holder.offer_row = (LinearLayout) vi.findViewById(R.id.row_offer);
            holder.multi_code = (TextView) vi.findViewById(R.id.multi_code);
            holder.amount = (TextView) vi.findViewById(R.id.amount);
            vi.setTag(holder);
        } else {
        	holder=(ViewHolder)vi.getTag();
        }
        setViewHolderData(holder, position);
        return vi;
    }

    void setViewHolderData(final ViewHolder holder, final int position) {
       
        holder.sku_code1.setText(data.get(position).get("sku_code"));
        holder.name.setText(data.get(position).get("sku_name"));
        holder.mrp_label.setText(lbl_mrp);
        holder.offer_price_label.setText(lbl_offer_price);
        holder.mrp_currency.setText(lbl_currency);
        holder.offer_price_currency.setText(lbl_currency);
        holder.mrp.setText(data.get(position).get("mrp"));
        holder.offer_price.setText(data.get(position).get("offer_price"));
        holder.qty.setText(data.get(position).get("qty"));
        holder.brand.setText(data.get(position).get("brand"));
        
        // The quantity field can't be edited, so it only holds text set from data or by the plus
        // and minus handlers, which parse it as an integer.
        holder.qty.setEnabled(false);
        imageLoader.DisplayImage(img_path+data.get(position).get("image"), holder.image);
        // The currency text goes in front of the value, so a currency of $ and a price of 4.50
        // show as $4.50.
        holder.cart_price.setText(lbl_currency+data.get(position).get("price"));
        
        holder.amount.setText(lbl_currency+data.get(position).get("amount"));
        holder.multi_code.setText(data.get(position).get("multi_code"));
       
        holder.cart_price.setVisibility(View.VISIBLE);
        
        // An available row, meaning availability other than 0, hides the add row and shows the
        // quantity controls in the check below, whatever this check chose.
        if(selectedPosiion.contains(position)){
        	holder.add_to_cart.setVisibility(View.GONE);
        	holder.qty_change_row.setVisibility(View.VISIBLE);
        	
        }
        else{
        	holder.add_to_cart.setVisibility(View.VISIBLE);
        	holder.qty_change_row.setVisibility(View.GONE);
        }
        // Each row needs an availability entry; the value 0 marks the row as out of stock.
        if(data.get(position).get("availability").equals("0")){
            holder.stock.setText("No Stock");
            holder.stock.setVisibility(View.VISIBLE);
        }
        else{
        	holder.stock.setVisibility(View.GONE);
        	holder.add_to_cart_row.setVisibility(View.GONE);
        	holder.qty_change_row.setVisibility(View.VISIBLE);
        }
        if(data.get(position).get("offer_price").equals("0")){
            holder.offer_price.setVisibility(View.GONE);
            holder.offer_price_label.setVisibility(View.GONE);
            holder.offer_price_currency.setVisibility(View.GONE);
        }
        
        holder.qty.setText(data.get(position).get("qty"));
       
        holder.mrp_row.setVisibility(View.GONE);
        holder.offer_row.setVisibility(View.GONE);
       
        
        

        holder.qty_change_row.setTag(position);
        holder.qty.setTag(position);
        holder.minus.setTag(position);
        holder.plus.setTag(position);
        holder.iBDelete.setTag(position);
        holder.multi_code.setTag(position);
        
        
        
        
        // Lowers the quantity by one but never below 1. At 1 it becomes 0, is set back to 1, and 1
        // is still sent. MULTI_CODE is read from the row's unit view before the call because the
        // request takes it from that field.
        holder.minus.setOnClickListener(new View.OnClickListener(){
        	
        	public void onClick(View v){
        		
        		String i = holder.qty.getText().toString();
        		int qty = Integer.parseInt(i);
        		--qty;
        		if(qty<1){
        			qty = 1;
        		}
        		MULTI_CODE = holder.multi_code.getText().toString();
        		holder.qty.setText(String.valueOf(qty));
        		
        		// the progress dialog reads this message as soon as the task starts
        		updateInfoMsg = "Updating Quantity, Please wait...";
        		
        		updateToserver(holder, position, "update_item_in_cart2.php",v,qty);
        	}
        });
        
        // Deletion sends quantity 0. updateToserver must run before data.remove because the task's
        // constructor captures data.get(position); removing first would capture the following row,
        // or throw on the last row. The row disappears at once, before the server answers.
        holder.iBDelete.setOnClickListener(new View.OnClickListener(){
        	
        	public void onClick(View v){

        		MULTI_CODE = holder.multi_code.getText().toString();
        		updateInfoMsg = "Deleting Item from your Cart, Please wait...";
        		updateToserver(holder, position, "update_item_in_cart2.php",v,0);
        		
        		data.remove(position);
        		LazyAdapterShoppingCart.this.notifyDataSetChanged();
        	}
        });
        
        // Raises the quantity by one, capped at 999: 999 becomes 1000, is set back to 999, and 999
        // is sent again.
        holder.plus.setOnClickListener(new View.OnClickListener(){
        	
        	public void onClick(View v){
        		
        		String i = holder.qty.getText().toString();
        		
        		int qty = Integer.parseInt(i);
        		++qty;
        		if(qty>999){
        			qty = 999;
        		}
        		holder.qty.setText(String.valueOf(qty));
        		MULTI_CODE = holder.multi_code.getText().toString();
        		updateInfoMsg = "Updating Quantity, Please wait...";
        		
        		updateToserver(holder, position, "update_item_in_cart2.php",v,qty);
        	}
        });
        
        holder.image.setOnClickListener(new View.OnClickListener() {
    	    @Override
    	    public void onClick(View v) {
    	    	openProductDetailView(holder, position);   
    	    }
        });
        
        	
        
    }
    
    /**
     * Passes the row's sku code and name to the fragment's replaceContainer.
     */
    private void openProductDetailView(ViewHolder view, Integer position){
    	 
    		cart.replaceContainer(data.get(position).get("sku_code"),data.get(position).get("sku_name"));
    	
    	
    }
    
    /**
     * Records the position in selectedPosiion, then fills the fields the task reads: the quantity,
     * the row's sku code and name, the user and store from the default preferences (empty text if
     * absent), and urlServerUpdate, which is the API_URL resource followed by url. sp is kept for
     * the task, which writes CART_TOTAL through it. The row switches to quantity controls before
     * the task starts.
     */
    private void updateToserver(ViewHolder view, Integer position, String url, View v, Integer qty){
    	selectedPosiion.add(position);
    	QTY_TEXT = qty;
    	SKU_CODE = data.get(position).get("sku_code");
    	SKU_NAME = data.get(position).get("sku_name");
    	
    	sp = PreferenceManager.getDefaultSharedPreferences(activity);
		LOGGED = sp.getBoolean("LOGGED", false);
    	USER_ID = sp.getString("USER_ID", "");
    	STORE_CODE = sp.getString("STORE_CODE", "");
		String PATH = activity.getResources().getString(R.string.API_URL);
		
		urlServerUpdate = PATH+url;
		
		Log.d("UpdateCart", url);
		
		
		showQuantity(view);
    	 
    	new AddItemToShoppingCart(v,position).execute();
    	
    	
    }
    
    private void showQuantity(ViewHolder view){
    	
    	view.add_to_cart.setVisibility(View.GONE);
    	view.qty_change_row.setVisibility(View.VISIBLE);
 
    }
    
    /**
     * One task runs per click. Apart from mView, mPosition and mRow, its inputs and results live
     * in adapter fields rather than in the task.
     */
    class AddItemToShoppingCart extends AsyncTask<String, String, String> {
    	private View mView;
    	private int mPosition;
    	// the clicked row's data; a delete removes it from data before the reply comes
    	private HashMap<String, String> mRow;
    	
    	public AddItemToShoppingCart(View v, int position){
    		mView = v;
    		mPosition = position;
    		mRow = data.get(position);
    	}
    	             
        /**
         * Before starting background thread Show Progress Dialog
         * */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog uses the clicked view's context and can't be cancelled, so it stays up
            // until onPostExecute dismisses it.
            pDialog = new ProgressDialog(mView.getContext());
            pDialog.setMessage(updateInfoMsg);
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }
 
        /**
         * Sends the cart update to the server
         * */
        
		@Override
		protected String doInBackground(String... args) {
           
            // Reset first, so a response whose status can't be read leaves 0 and onPostExecute
            // treats the update as refused.
            success = 0;
            // The query carries the values updateToserver left in the adapter fields, with the
            // unit text as UM_Text, plus the APP_ID resource and a rand entry.
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID));
    		nameValuePairs.add(new BasicNameValuePair("store_code", STORE_CODE));
    		nameValuePairs.add(new BasicNameValuePair("sku_code", SKU_CODE));
    		nameValuePairs.add(new BasicNameValuePair("sku_name", SKU_NAME));
    		nameValuePairs.add(new BasicNameValuePair("qty", String.valueOf(QTY_TEXT)));
    		nameValuePairs.add(new BasicNameValuePair("UM_Text", MULTI_CODE));
    		Resources res = activity.getResources();
			Random rand = new Random();
			String APP_ID = res.getString(R.string.APP_ID);
			nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID));
			nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));
            try {

                // making HTTP request using GET
                JSONObject json = jParser.makeHttpRequest(urlServerUpdate, "GET", nameValuePairs);
                     
                // check your log for json response
                Log.d("Update cart response: ", json.toString());
                
                // json success tag
                success = json.getInt("status");
                String msg = json.getString("message");
                // Only a positive status updates the count, the totals and the saved CART_TOTAL;
                // any other status leaves the previous values in these fields. commit runs on this
                // background thread and writes the entry before the task finishes.
                if (success>0) {
                   response_status = success;
                   cart_count = json.getInt("count");
                   
                   response_message = msg;
                   cart_total_amount = json.getString("total_cart_amount");
               	   SharedPreferences.Editor editor = sp.edit();
               	   editor.putString("CART_TOTAL",cart_total_amount);
               	   sub_total = json.getString("sub_total");
               	   del_charges = json.getString("del_charges");
               	   grand_total = json.getString("grand_total");
               	   editor.commit();
                }
                
            } catch (JSONException e) {
                e.printStackTrace();
            }
            
            return null;
		}
		
		
		/**
		 * Runs on the UI thread. The action bar counter shows the cart_count of this response when
		 * it succeeded, and keeps its count otherwise.
		 */
		protected void onPostExecute(String file_url) {
            // dismiss the dialog
            pDialog.dismiss();

            // The counter is looked up in the activity on each response and left unchanged when
            // the update failed.
            TextView cartCounter = (TextView) activity.findViewById(R.id.action_bar_btn_cart_count);
    		
    		if (success>0)
    			cartCounter.setText(String.valueOf(cart_count));
    		
    		// The row keeps the quantity and amount the server accepted. Redrawing fills every row
    		// from its data, so a refused change shows the last accepted quantity again.
    		if (success>0){
    			mRow.put("qty", String.valueOf(QTY_TEXT));
    			// The amount is price times the quantity sent, with two decimals and a dot as
    			// separator whatever the device locale: a price of 12.5 and a quantity of 3 give
    			// 37.50.
    			mRow.put("amount", String.format(Locale.US, "%.2f", Double.parseDouble(mRow.get("price")) * QTY_TEXT));
    		}
    		notifyDataSetChanged();
    		
    		// Totals reach the fragment only when this response reported a positive status.
    		if (success>0){
    			cart.updateCart(String.valueOf(cart_count),cart_total_amount,sub_total,del_charges,grand_total);
    		}
    			

        }
     
        
    }
}
