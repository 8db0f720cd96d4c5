/*
 * Shows a list of products, one string map per row, and sends cart and plan-to-buy changes for
 * them to a server. getView inflates or reuses a row view, and setViewHolderData fills it from the
 * row map and attaches its click listeners. The listeners copy the row's SKU, the quantity and the
 * user details from shared preferences into adapter fields, then start one of three AsyncTasks,
 * which read those fields to build a GET request through JSONParser. Two popups list a row's
 * weight variants and its plan options, both built from JSON strings. After a cart reply, the new
 * variant list and in-cart flag are written back into the row at pos.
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
import android.view.View.OnClickListener;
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

import in.almedex.foodworldexpress.FragmentLoadProducts;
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

public class LazyAdapter extends BaseAdapter {
	/**
	 * Request values shared between the click handlers and the background tasks. A handler sets
	 * them just before it starts a task, and that task's doInBackground reads them later, so the
	 * task sends whatever values they hold when it runs.
	 */
	String SKU_CODE, SKU_NAME, STORE_CODE, USER_ID, json_gramage, Plan_to_Buy, U_M, PAGE_ID, LINE_NO, UM_TEXT;
	/**
	 * Quantity sent as "qty" by the cart and plan-to-buy tasks. In a successful cart reply it also
	 * sets the in-cart flag: a value above 0 gives "Y", and 0 gives "N".
	 */
	Integer QTY_TEXT;
    private Activity activity; 
    public ImageLoader imageLoader;
    /**
     * Static, so every adapter instance shares it; each constructor call replaces it with an
     * inflater from its own activity.
     */
    private static LayoutInflater inflater=null;
    /**
     * Row maps supplied by the caller. setViewHolderData calls equals on offer_text_exist,
     * plan_to_buy, incart and UNIQUE_MULTI, and parses availability and offer_price as doubles, so
     * those keys must be present, and the last two must be numeric.
     */
    ArrayList<HashMap<String, String>> data;
    /**
     * Row indexes that have had a cart or plan-to-buy update sent. Binding shows the quantity
     * controls for these rows even when the row's incart value is not "Y". Indexes are only ever
     * added, and the same index can appear more than once.
     */
    ArrayList<Integer> selectedPosiion =  new ArrayList<Integer>();
    
    
    /**
     * One progress dialog shared by all three tasks: each onPreExecute replaces it, and each
     * onPostExecute dismisses whatever it holds at that moment.
     */
    ProgressDialog pDialog;
    /**
     * UM_Text is the unit value sent by the cart task: the row's multi_value text for "M" rows,
     * and the literal string "null" for any other row. The plan-to-buy tasks send UM_TEXT instead.
     */
    String response_message = "", UM_Text = "";
    /**
     * The API_URL string resource followed by an endpoint name, rebuilt before each task is
     * started.
     */
    String urlServerUpdate;
    JSONParser jParser = new JSONParser();
    /**
     * The status from the last successful cart reply. onPreExecute resets it to 0, and the cart
     * badge is updated only when it is above 0.
     */
    int response_status = 0;
    String lbl_mrp, lbl_offer_price, img_path, lbl_currency, PAGE_TYPE, json_plan_to_buy;
    String updateInfoMsg = "";
    String cart_count = "";
    String cart_total_amount = "";
    /**
     * Index of the row that AddItemToShoppingCart reads in onPreExecute and writes its result into
     * in onPostExecute.
     */
    Integer pos = 0;
    String incart = "";
	Boolean LOGGED;
	SharedPreferences sp;
	/**
	 * The popup currently shown. The item-click listeners of both popups cancel whichever dialog
	 * this field refers to.
	 */
	AlertDialog alertDialogStores;
	FragmentLoadProducts frag;
    
    /**
     * json_plan_to_buy is a JSON array of plan options. Each option has detail_description,
     * page_id and line_no, and showPopUpPlanToBuy lists them.
     */
    public LazyAdapter(FragmentLoadProducts frag, Activity a, ArrayList<HashMap<String, String>> productsList, String label_mrp, String label_offer_price, String image_path, String label_currency, String PageType, String product_plan_to_buy_list) {
        activity = a;
        data=productsList;
        // Built from the given activity and stored in the static field, so the most recently
        // constructed adapter decides which inflater every instance uses.
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext()); 
        lbl_mrp = label_mrp;
        lbl_offer_price = label_offer_price;
        img_path = image_path;
        lbl_currency = label_currency;
        this.frag = frag;
        PAGE_TYPE = PageType;
        json_plan_to_buy = product_plan_to_buy_list;
        
    }

    /**
     * The row count follows data directly, so removing a map from data and calling
     * notifyDataSetChanged shortens the list.
     */
    public int getCount() {
        return data.size();
    }

    /**
     * Returns the boxed position, not the row map; code that needs a row's values reads them
     * through data.get(position).
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Child lookups happen only when a new row view is inflated; a recycled view brings its
     * ViewHolder in its tag. setViewHolderData then rebinds every field and listener, because a
     * recycled view still holds the text, visibility and listeners of the row it showed before.
     */
    public View getView(final int position, View vi, ViewGroup parent) {
    	final ViewHolder holder;
        if (vi == null) {
        	vi = inflater.inflate(R.layout.products_simple_list, null, true);
        	holder = new ViewHolder();
        	holder.sku_code1 = (TextView)vi.findViewById(R.id.pid); // Product code
        	holder.name = (TextView)vi.findViewById(R.id.name); // Name of Product
        	holder.mrp_label = (TextView)vi.findViewById(R.id.mrp_label); // MRP_label
        	holder.offer_price_label = (TextView)vi.findViewById(R.id.offer_price_label); // Offer_price_label        	
        	holder.mrp_currency = (TextView)vi.findViewById(R.id.mrp_currency); // MRP currency
        	holder.offer_price_currency = (TextView)vi.findViewById(R.id.offer_price_currency); // Offer price currency
        	holder.mrp = (TextView)vi.findViewById(R.id.mrp); // MRP
    		holder.offer_price = (TextView)vi.findViewById(R.id.offer_price); // Offer Price
    		holder.stock = (TextView)vi.findViewById(R.id.no_stock);
    		holder.qty_change_row = (LinearLayout)vi.findViewById(R.id.row_quantitiy_change);
    		holder.qty_change_row_ptb = (LinearLayout)vi.findViewById(R.id.row_quantitiy_change_ptb);
    		holder.add_to_cart = (Button)vi.findViewById(R.id.add_to_cart);
    		holder.btn_paln_to_buy = (Button)vi.findViewById(R.id.plan_to_buy);
            holder.image = (ImageView)vi.findViewById(R.id.image); // thumb image
            holder.minus = (ImageButton)vi.findViewById(R.id.cart_item_minus);
            holder.minus_ptb = (ImageButton)vi.findViewById(R.id.cart_item_minus_ptb);
            holder.plus = (ImageButton)vi.findViewById(R.id.cat_item_plus);
            holder.plus_ptb = (ImageButton)vi.findViewById(R.id.cat_item_plus_ptb);
            holder.qty = (EditText)vi.findViewById(R.id.qty_text);
            holder.qty_ptb = (EditText)vi.findViewById(R.id.qty_text_ptb);
            holder.multi_value = (TextView)vi.findViewById(R.id.multi_code);
            holder.brand = (TextView)vi.findViewById(R.id.brand);
        	holder.gram_spinner = (Button)vi.findViewById(R.id.gram_spinner);
        	holder.cat_header = (TextView)vi.findViewById(R.id.cat_header);
        	
        	holder.offer_text = (TextView)vi.findViewById(R.id.offer_text);
        	holder.offer_text_LL = (LinearLayout)vi.findViewById(R.id.LL_offer_text);
        	
        	holder.ib_delete = (ImageButton)vi.findViewById(R.id.ib_delete);
        	
        	// Keeping the holder as the tag is what lets the recycled-view branch skip the
        	// findViewById calls.
        	vi.setTag(holder);
        }else{
            holder = (ViewHolder)vi.getTag();
        }
        setViewHolderData(holder, position);
        
        return vi;
    }
    
    /**
     * Sets text, visibility and listeners in a fixed order, and later steps override earlier ones.
     * For example, availability at or below 0 hides the add button that the in-cart check may have
     * shown, and the plan_to_buy page type then hides the cart controls altogether.
     */
    void setViewHolderData(final ViewHolder holder, final int position){
    	// Each control is tagged with its row index; the listeners below use the captured final
    	// position instead.
    	holder.add_to_cart.setTag(Integer.valueOf(position));
    	holder.qty_change_row.setTag(Integer.valueOf(position));
    	holder.qty_change_row_ptb.setTag(Integer.valueOf(position));
    	holder.qty.setTag(Integer.valueOf(position));
    	holder.qty_ptb.setTag(Integer.valueOf(position));
    	holder.minus.setTag(Integer.valueOf(position));
    	holder.minus_ptb.setTag(Integer.valueOf(position));
    	holder.plus.setTag(Integer.valueOf(position));
    	holder.plus_ptb.setTag(Integer.valueOf(position));
    	holder.ib_delete.setTag(Integer.valueOf(position));
    	holder.qty.setText(data.get(position).get("incartQty"));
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
        
        // The image address is img_path with the row's image value appended directly, with no
        // separator added between them.
        imageLoader.DisplayImage(img_path + data.get(position).get("image"), holder.image);
        // Only the exact string "0" hides the offer strip; any other value shows it with the row's
        // offer_text.
        if (data.get(position).get("offer_text_exist").equals("0")) {
        	holder.offer_text_LL.setVisibility(View.GONE);
        }else{
        	holder.offer_text_LL.setVisibility(View.VISIBLE);
            holder.offer_text.setText(data.get(position).get("offer_text"));
        }
        
        // Only "Daily", "Weekly" and "Monthly" are shown as the button label; any other value,
        // including an empty one, shows "Plan to Buy". The same three values choose the button
        // background below.
        if(data.get(position).get("plan_to_buy").equals("Daily") || data.get(position).get("plan_to_buy").equals("Weekly") || data.get(position).get("plan_to_buy").equals("Monthly")){
        	holder.btn_paln_to_buy.setText(data.get(position).get("plan_to_buy"));
        }else{
        	holder.btn_paln_to_buy.setText("Plan to Buy");
        }
        holder.qty_ptb.setText(data.get(position).get("plan_to_buy_qty"));
        if(data.get(position).get("plan_to_buy").equals("Daily")){
        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_ptb_daily);
        }else if(data.get(position).get("plan_to_buy").equals("Weekly")){
        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_ptb_weekly);
        }else if(data.get(position).get("plan_to_buy").equals("Monthly")){
        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_ptb_monthly);
        }else{
        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_plan_to_buy);
        }
        // A category header appears on the first row and wherever cat_code changes from the row
        // above. For example, cat_codes A, A, B show headers on rows 0 and 2.
        if(PAGE_TYPE.equals("top_sellers")){
        	holder.cat_header.setText(data.get(position).get("cat_name"));
        	if(position==0)
        		holder.cat_header.setVisibility(View.VISIBLE);
           	if(position>0){
           		if(data.get(position).get("cat_code").equals(data.get(position-1).get("cat_code")))
				   holder.cat_header.setVisibility(View.GONE);
			   else
				   holder.cat_header.setVisibility(View.VISIBLE);
			}
        }
        // The quantity controls replace the add button when the server marks the row as in the
        // cart or when this adapter has already sent an update for this index.
        if(data.get(position).get("incart").equals("Y") || selectedPosiion.contains(position)){
        	holder.add_to_cart.setVisibility(View.GONE);
        	//set layout for quantity change
        	holder.qty_change_row.setVisibility(View.VISIBLE);
        }else{
        	holder.add_to_cart.setVisibility(View.VISIBLE);
        	holder.qty_change_row.setVisibility(View.GONE);
        }
        // Runs after the in-cart check, so an out-of-stock row never shows the add button; its
        // quantity row keeps whatever the in-cart check set.
        if(Double.parseDouble(data.get(position).get("availability"))<=0){
			holder.add_to_cart.setVisibility(View.GONE);
			holder.stock.setVisibility(View.VISIBLE);
        }else{
			holder.stock.setVisibility(View.GONE);
        }
        // hide offer price if offer price is not set
        if(Double.parseDouble(data.get(position).get("offer_price"))<=0){
			holder.offer_price.setVisibility(View.GONE);
			holder.offer_price_label.setVisibility(View.GONE);
			holder.offer_price_currency.setVisibility(View.GONE);
        }else{
			holder.offer_price.setVisibility(View.VISIBLE);
			holder.offer_price_label.setVisibility(View.VISIBLE);
			holder.offer_price_currency.setVisibility(View.VISIBLE);
        }
		// Show the weight selector only for unique/multi items
        if(!data.get(position).get("UNIQUE_MULTI").equals("M") && !data.get(position).get("UNIQUE_MULTI").equals("U"))
        	holder.gram_spinner.setVisibility(View.GONE);
        else{
			holder.gram_spinner.setTag(Integer.valueOf(position));
			holder.gram_spinner.setText(data.get(position).get("multi_uom_name"));
			holder.gram_spinner.setVisibility(View.VISIBLE);
			// Reads the row's "gram" JSON when clicked rather than when bound, so the picker lists
			// the variants from the latest cart reply stored for this row.
			holder.gram_spinner.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	Log.d("GRAM JSON",data.get(position).get("gram"));
	            	showPopUp(position, data.get(position).get("gram"), holder);
	            }
	        });
        }
			// Plan to buy
		holder.btn_paln_to_buy.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	Log.d("Plan To Buy",data.get(position).get("plan_to_buy"));
            	sp = PreferenceManager.getDefaultSharedPreferences(activity);
        		USER_ID = sp.getString("USER_ID", "");
        		showPopUpPlanToBuy(position, json_plan_to_buy, data.get(position).get("sku_code"), data.get(position).get("sku_name"), holder);
            }
        });
        // On Click of Add Button - Add item in cart
        holder.add_to_cart.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	if(data.get(position).get("UNIQUE_MULTI").equals("M")){
            		UM_Text = holder.multi_value.getText().toString();
            	}else{
            		UM_Text = "null";
            	}
            	
            	updateInfoMsg = "Adding to Cart, Please Wait...";
            	pos = position;
            	updateToserver(holder, position, "add_item_to_cart1.php", v,1);
            }
        });
        holder.image.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	openProductDetailView(holder, position);
            }
        });
        holder.name.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	openProductDetailView(holder, position);
            }
        });
        holder.brand.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	openProductDetailView(holder, position);
            }
        });
        // Lowers the quantity by one but not below 0, and stores the new value in both the field
        // and the row map before sending it. For example, "1" becomes 0, and the cart reply then
        // sets incart to "N".
        holder.minus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	updateInfoMsg = "Updating Quantitity, Please Wait...";
            	pos = position;
            	// An empty quantity field counts as 0.
            	final String i = holder.qty.getText().toString();
            	// Integer.parseInt throws on any text that is not a whole number.
            	int qty = i.isEmpty() ? 0 : Integer.parseInt(i);
            	qty--;
            	if(qty < 0)
            		qty = 0;
            	holder.qty.setText(String.valueOf(qty));
            	data.get(position).put("incartQty", String.valueOf(qty));
            	if(data.get(position).get("UNIQUE_MULTI").equals("M")){
            		UM_Text = holder.multi_value.getText().toString();
            	}else{
            		UM_Text = "null";
            	}
            	updateToserver(holder, position, "update_item_in_cart2.php", v,qty);
            }
        });
        // Raises the quantity by one, capped at 999. A field already showing "999" stays at 999
        // and still sends an update.
        holder.plus.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	pos = position;
            	updateInfoMsg = "Updating Quantity, Please Wait...";
            	final String i = holder.qty.getText().toString();
            	int qty = i.isEmpty() ? 0 : Integer.parseInt(i);
            	qty++;
            	if(qty > 999)
            		qty = 999;
            	holder.qty.setText(String.valueOf(qty));
            	data.get(position).put("incartQty", String.valueOf(qty));
            	if(data.get(position).get("UNIQUE_MULTI").equals("M")){
            		UM_Text = holder.multi_value.getText().toString();
            	}else{
            		UM_Text = "null";
            	}
            	updateToserver(holder, position, "update_item_in_cart2.php", v, qty);
            }
        });
        // On the plan-to-buy page the cart controls and variant picker are hidden, and the delete
        // button and plan quantity row are shown. The header groups rows by their plan_to_buy
        // value, in the same way the top_sellers page groups them by cat_code.
        if(PAGE_TYPE.equals("plan_to_buy")){
        	holder.cat_header.setText(data.get(position).get("plan_to_buy"));
        	holder.add_to_cart.setVisibility(View.GONE);
        	holder.qty_change_row.setVisibility(View.GONE);
        	holder.gram_spinner.setVisibility(View.GONE);        	
        	holder.ib_delete.setVisibility(View.VISIBLE);
        	holder.qty_change_row_ptb.setVisibility(View.VISIBLE);
        	
        	if(position==0)
        		holder.cat_header.setVisibility(View.VISIBLE);
           	if(position>0){
           		if(data.get(position).get("plan_to_buy").equals(data.get(position-1).get("plan_to_buy")))
           			holder.cat_header.setVisibility(View.GONE);
           		else
           			holder.cat_header.setVisibility(View.VISIBLE);
           	}
	        // Sends quantity 0 for the plan item and then removes the row at once, without waiting
	        // for the reply. updateToserverPTB copies the SKU from the holder before the removal,
	        // so the request still names the deleted product.
	        holder.ib_delete.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
		           	updateToserverPTB(holder, position, "update_ptb_item_in_cart.php", v,0);
	            	// Removing a row shifts every later row up by one index; notifyDataSetChanged
	            	// rebinds the visible rows so their listeners capture the new positions.
	            	data.remove(position);
	            	notifyDataSetChanged();
	            }
	        });
	        // Same clamping as the cart minus button, but it works on the plan quantity field and
	        // plan_to_buy_qty, and it posts through updateToserverPTB.
	        holder.minus_ptb.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	updateInfoMsg = "Updating PTB Quantitity, Please Wait...";
	            	pos = position;
	            	final String i = holder.qty_ptb.getText().toString();
	            	int qty = i.isEmpty() ? 0 : Integer.parseInt(i);
	            	qty--;
	            	if(qty < 0)
	            		qty = 0;
	            	holder.qty_ptb.setText(String.valueOf(qty));
	            	data.get(position).put("plan_to_buy_qty", String.valueOf(qty));
		           	updateToserverPTB(holder, position, "update_ptb_item_in_cart.php", v,qty);
	            }
	        });
	        holder.plus_ptb.setOnClickListener(new OnClickListener() {
	            @Override
	            public void onClick(View v) {
	            	pos = position;
	            	updateInfoMsg = "Updating PTB Quantity, Please Wait...";
	            	final String i = holder.qty_ptb.getText().toString();
	            	int qty = i.isEmpty() ? 0 : Integer.parseInt(i);
	            	qty++;
	            	if(qty > 999)
	            		qty = 999;
	            	holder.qty_ptb.setText(String.valueOf(qty));
	            	data.get(position).put("plan_to_buy_qty", String.valueOf(qty));
	            	updateToserverPTB(holder, position, "update_ptb_item_in_cart.php", v, qty);
	            }
	        });
        }
    }
    	/**
    	 * Opens the detail view through the fragment, using the SKU code and name stored in the
    	 * row map.
    	 */
    	private void openProductDetailView(ViewHolder view, Integer position){
    		frag.replaceContainer(data.get(position).get("sku_code"), data.get(position).get("sku_name"));
    	}
    	/**
    	 * Steps in order: record the index, copy the quantity and the SKU code and name from the
    	 * holder's views, load login, user and store values from preferences, build the URL,
    	 * switch the row to quantity controls, then start the task. The SKU is taken from the
    	 * views rather than the map, so after a variant is picked in showPopUp the chosen
    	 * variant's code is sent.
    	 */
    	private void updateToserver(ViewHolder view, Integer position, String url, View v, Integer qty){

    		selectedPosiion.add(position);
    		QTY_TEXT = qty;
    		SKU_CODE = view.sku_code1.getText().toString();
    		SKU_NAME = view.name.getText().toString();
    		sp = PreferenceManager.getDefaultSharedPreferences(activity);
    		LOGGED = sp.getBoolean("LOGGED", false);
    		USER_ID = sp.getString("USER_ID", "");
    		STORE_CODE = sp.getString("STORE_CODE", "");
    		Resources res = activity.getResources();
    		String PATH = res.getString(R.string.API_URL);
    		urlServerUpdate = PATH + url;
    		showQuantity(view);
    		AddItemToShoppingCart newTask = new AddItemToShoppingCart(v,position);
		    newTask.execute();
    	}
    	
       	/**
       	 * Same field setup as updateToserver, but it also copies the variant text into UM_TEXT and
       	 * leaves the row's controls unchanged. Both plan item deletion and plan quantity changes
       	 * go through this path, which runs DeleteItemInPlanToBuy.
       	 */
       	private void updateToserverPTB(ViewHolder view, Integer position, String url, View v, Integer qty){

    		selectedPosiion.add(position);
    		QTY_TEXT = qty;
    		SKU_CODE = view.sku_code1.getText().toString();
    		SKU_NAME = view.name.getText().toString();
    		sp = PreferenceManager.getDefaultSharedPreferences(activity);
    		LOGGED = sp.getBoolean("LOGGED", false);
    		USER_ID = sp.getString("USER_ID", "");
    		STORE_CODE = sp.getString("STORE_CODE", "");
    		UM_TEXT = view.multi_value.getText().toString();
    		Resources res = activity.getResources();
    		String PATH = res.getString(R.string.API_URL);
    		urlServerUpdate = PATH + url;
    		DeleteItemInPlanToBuy newTask = new DeleteItemInPlanToBuy(v, position);
		    newTask.execute();
    	}
    	
    	private void showQuantity(ViewHolder view){
    		//REMOVE INCART BUTTON AND SET VISIBLE QUANTITY BUTTONS
    	view.add_to_cart.setVisibility(View.GONE);
    	//set layout for quantity change
    	view.qty_change_row.setVisibility(View.VISIBLE);
    	
    	}
    	/**
    	 * Parses jsonData as an array of variant objects into ObjectItem entries for the popup
    	 * list. If the string is not a JSON array, the list is empty; if one object lacks a key,
    	 * the array keeps its full length, and the entries from that object onward stay unset.
    	 */
    	public void showPopUp(int position, String jsonData, final ViewHolder holder){

			 ObjectItem[] ObjectItemData = new ObjectItem[0];
			 try {
				   JSONArray json = new JSONArray(jsonData);
				   
				   ObjectItemData = new ObjectItem[json.length()];

				   for (int i = 0; i < json.length(); i++) {
						   JSONObject e = json.getJSONObject(i);
						   ObjectItemData[i] = new ObjectItem(i,
								   e.getString("multi_uom_name"), 
								   e.getString("mrp"),  
								   e.getString("offer_mrp"),
								   e.getString("sku_code"),
								   e.getString("sku_name"),
								   e.getString("availablity"),
								   e.getString("incart"),
								   e.getString("incartqty"),
								   e.getString("multi_value"),
								   e.getString("offer_text_exist"),
								   e.getString("offer_text")
								   );
					}
			   } catch (Exception e1) {
			         Log.d("Stack", e1.getStackTrace().toString());
			   }
			 ArrayAdapterItem adapter = new ArrayAdapterItem(activity,
					 R.layout.list_view_row_item, ObjectItemData);		 
			 ListView listViewItems = new ListView(activity);
	         listViewItems.setAdapter(adapter);
	         // Reads the chosen variant from the clicked popup row's views and copies it into the
	         // product row's views. Only the views change, not the row map, so a later rebind of
	         // this row shows the map's values again.
	         listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int position, long id) {
					
					final TextView multi_uom_name = (TextView) view.findViewById(R.id.multi_uom_name);
					final TextView sku_code = (TextView) view.findViewById(R.id.sku_code);
					final TextView sku_name = (TextView) view.findViewById(R.id.sku_name);
					final TextView mrp = (TextView) view.findViewById(R.id.mrp);
					final TextView offer_mrp = (TextView) view.findViewById(R.id.offer_mrp);
					final TextView incart = (TextView) view.findViewById(R.id.incart);
					final TextView incartQty = (TextView) view.findViewById(R.id.incartQty);
					final TextView availability = (TextView) view.findViewById(R.id.availability);
					final TextView multi_value = (TextView) view.findViewById(R.id.multi_value);
					final TextView offer_text_exist = (TextView) view.findViewById(R.id.m_offer_text_exist);
					final TextView offer_text = (TextView) view.findViewById(R.id.m_offer_text);
					holder.gram_spinner.setText(multi_uom_name.getText().toString());
					holder.mrp.setText(mrp.getText().toString());
					holder.offer_price.setText(offer_mrp.getText().toString());
					holder.sku_code1.setText(sku_code.getText().toString());
					// Both cart controls are hidden first, and then exactly one comes back
					// depending on the variant's incart value. A variant not yet in the cart shows
					// the add button, with the quantity field reset to "1".
					holder.add_to_cart.setVisibility(View.GONE);
					holder.qty_change_row.setVisibility(View.GONE);
					holder.name.setText(sku_name.getText().toString());
					holder.qty.setText(incartQty.getText().toString());
					holder.multi_value.setText(multi_value.getText().toString());
					
					if(!offer_text_exist.getText().toString().equals("0")){
						holder.offer_text_LL.setVisibility(View.VISIBLE);
						holder.offer_text.setText(offer_text.getText().toString());
					}else{
						holder.offer_text_LL.setVisibility(View.GONE);
					}
					if((incart.getText().toString()).equals("Y"))
						holder.qty_change_row.setVisibility(View.VISIBLE);
					else{
						holder.add_to_cart.setVisibility(View.VISIBLE);
						holder.qty.setText("1");
		            	holder.qty_change_row.setVisibility(View.GONE);
					}
					// The variant's stock check runs last, so an unavailable variant never shows
					// the add button.
					if(Double.parseDouble(availability.getText().toString())<=0){
						holder.add_to_cart.setVisibility(View.GONE);
						holder.stock.setVisibility(View.VISIBLE);
					}else{
						holder.stock.setVisibility(View.GONE);
					}
					
					alertDialogStores.cancel();
				}
	        });
			 AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
			 builderSingle.setView(listViewItems);
			 builderSingle.setTitle("Select Weight");
	         alertDialogStores = builderSingle.show();
      
    	}
    	
        /**
         * Builds one popup entry per plan option, each carrying the product's SKU code and name
         * and the holder's current variant text, so the chosen entry holds everything the request
         * needs.
         */
        public void showPopUpPlanToBuy(final int position, String json_plan_to_buy, String sku_code, String sku_name, final ViewHolder holder){

			 ObjectItemPlanToBuy[] ObjectItemData = new ObjectItemPlanToBuy[0];
			 try {
				   JSONArray json = new JSONArray(json_plan_to_buy);
				   
				   ObjectItemData = new ObjectItemPlanToBuy[json.length()];
				   Log.d("Json PTB Master Length", String.valueOf(json.length()));

				   for (int i = 0; i < json.length(); i++) {
						   JSONObject e = json.getJSONObject(i);
						   ObjectItemData[i] = new ObjectItemPlanToBuy(
								   e.getString("detail_description"), 
								   sku_code, 
								   sku_name,
								   e.getString("page_id"),
								   e.getString("line_no"),
								   holder.multi_value.getText().toString()
								   );
					}
			   } catch (Exception e1) {
			         Log.d("Stack", e1.getStackTrace().toString());
			   }
			 ArrayAdapterPlanToBuy adapter = new ArrayAdapterPlanToBuy(activity,
					 R.layout.list_view_row_item_plan_to_buy, ObjectItemData);		 
			 ListView listViewItems = new ListView(activity);
	         listViewItems.setAdapter(adapter);
	         // Unlike the variant popup, this choice is also stored in the row map, so a rebind
	         // keeps the chosen plan label. The popup is cancelled, the chosen entry's values are
	         // copied into the shared request fields, and then the request to add_plan_to_buy.php
	         // is started.
	         listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, final View view,
						int itemPosition, long id) {
					
					final TextView tv_plan_to_buy = (TextView) view.findViewById(R.id.plan_to_buy);
					final TextView tv_sku_code = (TextView) view.findViewById(R.id.sku_code);
					final TextView tv_sku_name = (TextView) view.findViewById(R.id.sku_name);
					final TextView tv_page_id = (TextView) view.findViewById(R.id.page_id);
					final TextView tv_line_no = (TextView) view.findViewById(R.id.line_no);
					final TextView tv_UM_Text = (TextView) view.findViewById(R.id.UM_Text);
					
					holder.btn_paln_to_buy.setText(tv_plan_to_buy.getText().toString());
			        if(tv_plan_to_buy.getText().toString().equals("Daily")){
			        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_ptb_daily);
			        }else if(tv_plan_to_buy.getText().toString().equals("Monthly")){
			        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_ptb_monthly);
			        }else if(tv_plan_to_buy.getText().toString().equals("Weekly")){
			        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_ptb_weekly);
			        }else{
			        	holder.btn_paln_to_buy.setBackgroundResource(R.drawable.btn_plan_to_buy);
			        }
			        data.get(position).put("plan_to_buy", tv_plan_to_buy.getText().toString());
			        alertDialogStores.cancel();
					SKU_CODE = tv_sku_code.getText().toString();
					SKU_NAME = tv_sku_name.getText().toString();
					Plan_to_Buy = tv_plan_to_buy.getText().toString();
					PAGE_ID = tv_page_id.getText().toString();
					LINE_NO = tv_line_no.getText().toString();
					UM_TEXT = tv_UM_Text.getText().toString();
		            
		            Resources res = activity.getResources();
		            urlServerUpdate = res.getString(R.string.API_URL) + "add_plan_to_buy.php";
					AddItemToPlanToBuy newTask = new AddItemToPlanToBuy(view,itemPosition);
				    newTask.execute();
				}
	        });
			 AlertDialog.Builder builderSingle = new AlertDialog.Builder(activity);
			 builderSingle.setView(listViewItems);
			 builderSingle.setTitle("Plan to Buy");
	         alertDialogStores = builderSingle.show();
      
    	}

        /**
         * Sends one plan choice to the server using the shared fields set by the plan popup, while
         * a progress dialog that cannot be cancelled is shown.
         */
        class AddItemToPlanToBuy extends AsyncTask<String, String, String> {
    		  private View mView;
    		  private int mPosition;
    		  
    		 //constructor for getting position, view
    		  public AddItemToPlanToBuy(View view,int position) {
    		    mView = view;
    		    mPosition = position;
    		  }

    		  @Override
    		  protected void onPreExecute() {
    		    super.onPreExecute();
    		    pDialog = new ProgressDialog(mView.getContext());
    		    pDialog.setMessage("Updating Plan to Buy...");
    		    pDialog.setIndeterminate(false);
    		    pDialog.setCancelable(false);
    		    pDialog.show();
    		    Log.d("Plan to Buy ADD URL",urlServerUpdate);
    		  }

    		  @Override
    		  protected String doInBackground(String... args) {
    		    // Building Parameters
    		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		    nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID));
    		    nameValuePairs.add(new BasicNameValuePair("sku_code", SKU_CODE));
    		    nameValuePairs.add(new BasicNameValuePair("sku_name", SKU_NAME));
    		    nameValuePairs.add(new BasicNameValuePair("plan_to_buy", Plan_to_Buy));
    		    nameValuePairs.add(new BasicNameValuePair("page_id", PAGE_ID));
    		    nameValuePairs.add(new BasicNameValuePair("line_no", LINE_NO));
    		    nameValuePairs.add(new BasicNameValuePair("UM_Text", UM_TEXT));
    		    
    		    Resources res = activity.getResources();
    		    Random rand = new Random();
    		    String APP_ID = res.getString(R.string.APP_ID);
    		    nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID));
    		    nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));
    		    JSONObject json;
    			try {
    				json = jParser.makeHttpRequest(urlServerUpdate, "GET", nameValuePairs);
    				Log.d("Add to cart response: ", json.toString());
    				// A status above 0 stores the server's message; on any other status or a JSON
    				// error, response_message keeps its current value, and the toast shows that
    				// value.
    				int success = json.getInt("status");
                	if (success > 0) {
                		//success
                		response_message = json.getString("message");
                	}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		    return null;
    		  }

    		  protected void onPostExecute(String result) {
    			  pDialog.dismiss();
    			  Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();
    		  }

    		  
    	}
        
        /**
         * Sends the plan item quantity for the current SKU and variant; the delete button and the
         * plan plus and minus buttons all use it, and the delete button sends a quantity of 0.
         */
        class DeleteItemInPlanToBuy extends AsyncTask<String, String, String> {
    		  private View mView;
    		  private int mPosition;
    		  
    		 //constructor for getting position, view
    		  public DeleteItemInPlanToBuy(View view,int position) {
    		    mView = view;
    		    mPosition = position;
    		  }

    		  @Override
    		  protected void onPreExecute() {
    		    super.onPreExecute();
    		    pDialog = new ProgressDialog(mView.getContext());
    		    pDialog.setMessage("Updating Plan to Buy...");
    		    pDialog.setIndeterminate(false);
    		    pDialog.setCancelable(false);
    		    pDialog.show();
    		    Log.d("Plan to Buy ADD URL",urlServerUpdate);
    		  }

    		  @Override
    		  protected String doInBackground(String... args) {
    		    // Building Parameters
    		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		    nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID));
    		    nameValuePairs.add(new BasicNameValuePair("sku_code", SKU_CODE));
    		    nameValuePairs.add(new BasicNameValuePair("qty", String.valueOf(QTY_TEXT)));
    		    nameValuePairs.add(new BasicNameValuePair("UM_Text", UM_TEXT));
    		    
    		    Resources res = activity.getResources();
    		    Random rand = new Random();
    		    String APP_ID = res.getString(R.string.APP_ID);
    		    nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID));
    		    nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));
    		    JSONObject json;
    			try {
    				json = jParser.makeHttpRequest(urlServerUpdate, "GET", nameValuePairs);
    				Log.d("Add to cart response: ", json.toString());
    				int success = json.getInt("status");
                	if (success > 0) {
                		//success
                		response_message = json.getString("message");
                	}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		    return null;
    		  }

    		  protected void onPostExecute(String result) {
    			  pDialog.dismiss();
    			  Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();
    		  }

    		  
    	}

    /**
     * Sends an add or a quantity change for the row at pos, then writes the reply into the
     * action-bar cart count and back into the row map.
     */
    class AddItemToShoppingCart extends AsyncTask<String, String, String> {
    		  private View mView;
    		  private int mPosition;
    		  
    		 //constructor for getting position, view
    		  public AddItemToShoppingCart(View view,int position) {
    		    mView = view;
    		    mPosition = position;
    		  }

    		  @Override
    		  protected void onPreExecute() {
    		    super.onPreExecute();
    		    pDialog = new ProgressDialog(mView.getContext());
    		    pDialog.setMessage(updateInfoMsg);
    		    pDialog.setIndeterminate(false);
    		    pDialog.setCancelable(false);
    		    // Starts from the row's own variants and cart state, so a failed request keeps
    		    // them, and from no reply, so a failure shows no earlier request's message or count.
    		    json_gramage = data.get(pos).get("gram");
    		    incart = data.get(pos).get("incart");
    		    response_status = 0;
    		    response_message = "";
    		    pDialog.show();
    		    Log.d("Cart Update URL",urlServerUpdate);
    		  }

    		  @Override
    		  protected String doInBackground(String... args) {
    		    // Building Parameters
    		    List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
    		    nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID));
    		    nameValuePairs.add(new BasicNameValuePair("store_code", STORE_CODE));
    		    nameValuePairs.add(new BasicNameValuePair("sku_code", SKU_CODE));
    		    nameValuePairs.add(new BasicNameValuePair("sku_name", SKU_NAME));
    		    nameValuePairs.add(new BasicNameValuePair("qty", String.valueOf(QTY_TEXT)));
    		    nameValuePairs.add(new BasicNameValuePair("UM_Text", UM_Text));
    		    Resources res = activity.getResources();
    		    Random rand = new Random();
    		    String APP_ID = res.getString(R.string.APP_ID);
    		    nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID));
    		    nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));
    		    JSONObject json;
    			try {
    				json = jParser.makeHttpRequest(urlServerUpdate, "GET", nameValuePairs);
    				Log.d("Add to cart response: ", json.toString());
    				
    				
    				// On success, the count and message are kept, the row's in-cart flag follows
    				// the quantity sent (so 0 gives "N"), and the row's variant list is replaced
    				// by the reply's "gram" value.
    				int success = json.getInt("status");
                	if (success > 0) {
                		//success
                		cart_count = json.getString("count");
                		response_status = success;
                		response_message = json.getString("message");
                		incart = QTY_TEXT > 0 ? "Y" : "N";
                		json_gramage = "";
                		json_gramage = json.getString("gram");
                	} else {
                		// a refusal shows the server's reason, and the badge keeps its count
                		response_message = json.getString("message");
                	}
    			} catch (JSONException e) {
    				e.printStackTrace();
    			}
    		    
    		    return null;
    		  }

    		  /**
    		   * Runs on the main thread after the request. The badge is updated only when the
    		   * reply succeeded; the toast is empty when no message was read.
    		   */
    		  protected void onPostExecute(String result) {
    			  pDialog.dismiss();
    				    		      
    			  		TextView cart = (TextView) activity.findViewById(R.id.action_bar_btn_cart_count);
    		    		if (response_status > 0)
    		    			cart.setText(cart_count);
    				    Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();
    				    // On failure json_gramage and incart still hold the row's own values from
    				    // onPreExecute, so these writes leave the row as it was.
    				    data.get(pos).remove("gram");
    		    
    				    data.get(pos).put("gram", json_gramage);    				    
    				    data.get(pos).put("incart", incart);
    		  }
    		}


        /**
         * Holds the child views of one row layout, kept as the row view's tag, so a reused row can
         * be rebound without searching its view tree again.
         */
        private static class ViewHolder {
                private TextView sku_code1, mrp_label, mrp_currency, mrp, offer_price_label, offer_price_currency, offer_price, name, stock, multi_value, brand, cat_header, offer_text;
                private ImageView image;
                private Button btn_paln_to_buy, add_to_cart, gram_spinner;
                private LinearLayout qty_change_row, qty_change_row_ptb, offer_text_LL;
                private ImageButton minus, plus, minus_ptb, plus_ptb, ib_delete;
                private EditText qty, qty_ptb;
        }
}
