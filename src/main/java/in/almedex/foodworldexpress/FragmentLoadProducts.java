/*
 * Shows a list of store products fetched as JSON for one page type, such as a subcategory, brand,
 * offer set, top sellers, plan-to-buy or a text search. newInstance stores the page type and its
 * code and name as arguments. onCreateView reads the API base, app id and the saved store, user
 * and login state, builds the screen and calls MainAction. MainAction picks the endpoint for the
 * page type into the shared static URL and starts LoadAllProducts, which fetches and parses rows
 * off the main thread and then hands them to a new LazyAdapter on the list. The search button and
 * the back-key handler start the same load again, while other screens are stacked above this one
 * in R.id.container.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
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
import in.almedex.foodworldexpress.lazyload.LazyAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentLoadProducts extends ListFragment {

    // Progress Dialog
    private ProgressDialog pDialog;

    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();

    /**
     * Rows shown by the list, one map per product keyed by the JSON field names. Each finished
     * load replaces it with its own rows and builds a new adapter over it.
     */
    ArrayList<HashMap<String, String>> productsList;

    // products JSONArray
    JSONArray products = null;

    String pageTitle;
    String pageHeading;
    /**
     * API base URL from resources. Every endpoint in MainAction and in the search is appended to
     * it.
     */
    String PATH;
    String APP_ID;
    /**
     * Read from default shared preferences. An empty store code opens the address screen, but this
     * screen still builds and queries with the empty value.
     */
    String STORE_CODE;
    String USER_ID;
    String PAGE_TYPE;
    String[] imgUrls;
    EditText search_text;
    ImageButton search_image_button;
    LinearLayout search_panel;
    String IMAGE_PATH;
    /**
     * Result count from the last parsed response. It stays null until some response carried a
     * count, and onPostExecute treats null like zero.
     */
    Integer TOTAL_RES_COUNT;
    String LBL_MRP;
    String LBL_OFFER_PRICE;
    String LBL_CURRENCY;
    String strMsg;
    String strPlanToBuy;

    public static final String MAJ_CAT_ID = "0";
    public static final String ITEM_NAME = "itemName";

    private LinearLayout container;
    LinearLayout llMyAccountsHeader;
    LinearLayout llMyAccountsLinkGroup;

    ListView lv;
    TextView no_prod_msg;
    TextView tvItemName;

    Tracker mTracker;
    SharedPreferences sp;
    Boolean LOGGED;

    // JSON response keys
    private static final String TAG_PRODUCTS = "products";
    /**
     * Response status key. Only the value 1 makes the products array get read.
     */
    private static final String TAG_SUCCESS = "status";

    // product JSON keys
    private static final String TAG_SKU_NAME = "sku_name";
    private static final String TAG_SKU_CODE = "sku_code";
    private static final String TAG_MRP = "mrp";
    private static final String TAG_OFFER_PRICE = "offer_price";
    private static final String TAG_AVAILABILITY = "availability";
    private static final String TAG_IMAGE = "image";

    //url to get all products list
    private static String url_all_products = "";

    /**
     * The argument keys depend on the page type. products_list and top_brands store code and name
     * as sub_cat_code and sub_cat_name, and the offer and quick_cart types store them as
     * offer_type_id and offer_type. top_sellers, plan_to_buy and search keep only page_type and
     * drop both. MainAction reads them back under the same keys, and a null page_type throws at
     * the first equals.
     */
    public static FragmentLoadProducts newInstance(String page_type, String code, String name) {

        FragmentLoadProducts fragment = new FragmentLoadProducts();
        Bundle args = new Bundle();
        args.putString("page_type", page_type);

        if(page_type.equals("products_list") || page_type.equals("top_brands")) {
            args.putString("sub_cat_code", code);
            args.putString("sub_cat_name", name);
        }

        if(page_type.equals("offers") || page_type.equals("offersSetProducts") || page_type.equals("quick_cart")) {
            args.putString("offer_type_id", code);
            args.putString("offer_type", name);
        }

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();
        //back button action
        getView().setFocusableInTouchMode(true);
        // The root view has to hold focus for its key listener to receive the back key.
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                // Back is handled on the key-up event and consumed. The key-down event returns
                // false, so it passes on.
                if (event.getAction() == KeyEvent.ACTION_UP && keyCode == KeyEvent.KEYCODE_BACK) {
                    Fragment fragment = getFragmentManager().findFragmentById(R.id.container);
                    String fragTag = fragment.getTag();
                    removeFragment(fragTag);

                    // Only a return from the cart or the product detail view reloads the list and
                    // sends another screen view. Popping the account screens does neither.
                    if (fragTag.equals("FragShopCart") || fragTag.equals("FragProdDetView")) {
                        MainAction();
                    }
                    return true;
                } else {
                    return false;
                }
            }
        });
    }

    /**
     * The popBackStack call undoes the latest back-stack transaction, such as the adds in
     * replaceContainer and in the account buttons, which takes the top fragment off the screen.
     */
    public void removeFragment(String fragTag) {
        final FragmentTransaction transaction = getFragmentManager().beginTransaction();
        Fragment currentFrag = getFragmentManager().findFragmentByTag(fragTag);
        transaction.remove(currentFrag);
        getFragmentManager().popBackStack();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_layout_products_simple_list, container, false);

        // Inflating Path Variables
        Resources res = getResources();
        // The API base URL and the app id are read from resource strings and sent with every
        // request.
        PATH = res.getString(R.string.API_URL);
        APP_ID = res.getString(R.string.APP_ID);
        // Getting Share Preferences and its values
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        STORE_CODE = sp.getString("STORE_CODE", "");
        LOGGED = sp.getBoolean("LOGGED", false);
        USER_ID = sp.getString("USER_ID","");

        // page_type decides the layout below, the endpoint in MainAction and which extra fields
        // the parser reads.
        PAGE_TYPE = getArguments().getString("page_type");

        //To check whether user logged in or not.
        if(!LOGGED)
        {
            // Login is started but this method goes on. When no one is logged in, the list still
            // loads with USER_ID as an empty string.
            Intent intent = new Intent();
            intent.setClass(getActivity(), Login.class);
            Toast.makeText(getActivity().getApplicationContext(), "please login to shop !", Toast.LENGTH_SHORT).show();
            startActivity(intent);
        }

        //Check if Store is added to account or not
        if(STORE_CODE.length() <= 0) {

            // This can start together with the login screen when neither a login nor a store is
            // saved.
            Intent intent = new Intent();
            intent.setClass(getActivity(), AddNewAddress.class);
            startActivity(intent);
        }

        tvItemName = (TextView) view.findViewById(R.id.frag2_text);

        llMyAccountsHeader = (LinearLayout) view.findViewById(R.id.my_account_header);
        llMyAccountsLinkGroup = (LinearLayout) view.findViewById(R.id.my_account_links_group);

        // The plan-to-buy page reuses the account header. The item heading is hidden, and the four
        // account buttons push their screens on top of this one.
        if(PAGE_TYPE.equals("plan_to_buy")) {

            tvItemName.setVisibility(View.GONE);

            llMyAccountsHeader.setVisibility(View.VISIBLE);
            llMyAccountsLinkGroup.setVisibility(View.VISIBLE);

            Button btn_profile = (Button) view.findViewById(R.id.btn_my_acc_profile);
            Button btn_recent_orders = (Button) view.findViewById(R.id.btn_my_acc_recent_order);
            Button btn_address = (Button) view.findViewById(R.id.btn_my_acc_address);
            Button btn_plan_to_buy = (Button) view.findViewById(R.id.btn_plan_to_buy);

            btn_profile.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each button adds its screen over this fragment with a back-stack entry, so
                    // the back key returns here.
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.container,FragmentMyAccounts.newInstance("",""),"FragMyAcc");
                    ft.addToBackStack("FragMyAcc");
                    ft.commit();
                }
            });

            btn_plan_to_buy.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // This opens a second plan-to-buy list on top of this one rather than
                    // refreshing the current one.
                    ft.add(R.id.container,FragmentLoadProducts.newInstance("plan_to_buy", "plan_to_buy", "plan_to_buy"),"FragLoadProds");
                    ft.addToBackStack("FragLoadProds");
                    ft.commit();
                }
            });

            btn_recent_orders.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.container,FragmentMyAccountsRecentOrders.newInstance("",""),"FragMyAccRecentOrder");
                    ft.addToBackStack("FragMyAccRecentOrder");
                    ft.commit();
                }
            });

            btn_address.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    final FragmentTransaction ft = getFragmentManager().beginTransaction();
                    ft.add(R.id.container,FragmentMyAccountsAddress.newInstance("",""),"FragMyAccAddress");
                    ft.addToBackStack("FragMyAccAddress");
                    ft.commit();
                }
            });

        } else {
            tvItemName.setVisibility(View.VISIBLE);

            llMyAccountsHeader.setVisibility(View.GONE);
            llMyAccountsLinkGroup.setVisibility(View.GONE);
        }

        productsList = new ArrayList<>();
        search_text = (EditText) view.findViewById(R.id.search_text);
        search_image_button = (ImageButton) view.findViewById(R.id.search_image_btn);
        // search_panel must be found before MainAction runs, because MainAction shows it for the
        // search page type.
        search_panel = (LinearLayout) view.findViewById(R.id.search_panel);

        // Starts the first load. no_prod_msg is found only after this call, which works because
        // onPostExecute runs on the main thread after onCreateView has returned.
        MainAction();

        search_image_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Random rand = new Random();
                // Spaces become "+" as in form-encoded query strings. The length check runs after
                // this, so "a b" passes with three characters. The rest of the text is encoded
                // into the query, so "&", "#", "%" or "=" in it stay part of the search.
                String search_string = search_text.getText().toString().replace(" ","+");
                // For example, "rice" builds search_string=rice and loads. "ab" shows the alert
                // and starts no request.
                if(search_string.length()>=3) {
                    url_all_products = PATH + "get_search_products1.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&search_string=" + Uri.encode(search_string, "+") + "&user_id=" + USER_ID + "&rand=" + rand;
                    Log.d("Search List URL",url_all_products);
                    new LoadAllProducts().execute();
                }
                else{
                    AlertManager al = new AlertManager();
                    al.alert(getActivity(),"Search Text is Very Small","Please Enter atleast 3 Characters");
                }

                // The keyboard is hidden whether or not a search started.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(search_text.getWindowToken(), 0);
            }
        });

        no_prod_msg = (TextView) view.findViewById(R.id.no_product_message);
        return view;
    }

    @Override
    public void onDestroyView() {
        // Dismissing here keeps the progress dialog from outliving the view. A load that finishes
        // later finds no view and stops.
        super.onDestroyView();
        if (pDialog != null)
            pDialog.dismiss();
    }

    /**
     * Runs from onCreateView and again on return from the cart or the product view. It sets
     * pageTitle and url_all_products for the page type, then loads unless the page is search.
     * Every call reports pageTitle as an analytics screen view.
     */
    public void MainAction() {
        if (PAGE_TYPE.equals("products_list")) {
            // Appending a Random object puts its default toString, the class name and hash code,
            // into the URL, not a random number.
            Random rand = new Random();
            pageTitle = getArguments().getString("sub_cat_name");
            url_all_products = PATH + "get_products1.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&sub_cat_code=" + getArguments().getString("sub_cat_code") + "&user_id=" + USER_ID + "&rand=" + rand;
        }
        else if (PAGE_TYPE.equals("offers")) {
            Random rand = new Random();
            pageTitle = getArguments().getString("offer_type");
            url_all_products = PATH + "get_offers2.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&user_id=" + USER_ID + "&offer_type_id=" + getArguments().getString("offer_type_id") + "&rand=" + rand + "ADFAS";

        }
        else if(PAGE_TYPE.equals("quick_cart")){
            Random rand = new Random();
            pageTitle = getArguments().getString("offer_type");
            url_all_products = PATH + "get_quick_cart_products.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&user_id=" + USER_ID + "&quick_cart_type=" + getArguments().getString("offer_type_id") + "&rand=" + rand + "ADFAS";

        }
        else if (PAGE_TYPE.equals("offersSetProducts")) {
            Random rand = new Random();
            pageTitle = getArguments().getString("offer_type");
            url_all_products = PATH + "get_offers_camp_OA.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE  + "&user_id=" + USER_ID + "&camp_code=" + getArguments().getString("offer_type_id") + "&rand=" + rand + "ADFAS";
        }
        else if (PAGE_TYPE.equals("top_sellers")) {
            Random rand = new Random();
            pageTitle = "Top Sellers";
            url_all_products = PATH + "get_top_sellers.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&user_id=" + USER_ID + "&rand=" + rand;
        }
        else if (PAGE_TYPE.equals("top_brands")) {
            Random rand = new Random();
            pageTitle = getArguments().getString("sub_cat_name");
            url_all_products = PATH + "get_brand_products.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&brand_code=" + getArguments().getString("sub_cat_code") + "&user_id=" + USER_ID + "&rand=" + rand;
        }
        else if (PAGE_TYPE.equals("plan_to_buy")) {
            Random rand = new Random();
            pageTitle = "Plan to Buy";
            // Plan-to-buy always asks with quick_cart_type=1, whatever arguments were passed.
            url_all_products = PATH + "get_plan_to_buy_products.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&user_id=" + USER_ID + "&quick_cart_type=1&rand=" + rand;
        }
        else if (PAGE_TYPE.equals("search")) {
            // Search only shows the panel. No load starts until the search button has at least
            // three characters.
            pageTitle = "Search";
            search_panel.setVisibility(View.VISIBLE);
        }

        // The network check comes before the load. When offline, an alert shows and the list keeps
        // whatever it had.
        if(!PAGE_TYPE.equals("search")) {
            ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
            // Get Internet status
            if (net.isConnectingToInternet()) {
                new LoadAllProducts().execute();
            } else {
                // Internet connection is not present
                AlertManager alert = new AlertManager();
                // Ask user to connect to Internet
                alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
            }
        }

        // Get a Tracker and report the screen view
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The activity's Application must be an AnalyticsApplication, or the cast above throws
        // ClassCastException.
        mTracker = application.getDefaultTracker();
        Log.i("Setting screen name: ", pageTitle);
        mTracker.setScreenName(pageTitle);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());


    }
    /**
     * Adds the product detail view over this list instead of replacing it, under the tag
     * FragProdDetView. The back handler pops it and, seeing that tag, reloads this list.
     */
    public void replaceContainer(String sku_code, String sku_name) {

        final FragmentTransaction ft = getFragmentManager().beginTransaction();
        final FragmentPDV fragment = FragmentPDV.newInstance("",sku_code, sku_name);
        ft.add(R.id.container, fragment, "FragProdDetView");
        ft.addToBackStack("FragProdDetView");
        ft.commit();
    }

    /**
     * Background Async Task to Load all products by making HTTP Request
     * */
    class LoadAllProducts extends AsyncTask<String, String, String> {

        // This load's own rows. They replace the shown list only in onPostExecute, so neither the
        // background thread nor another load changes the list behind its adapter.
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A load started while another runs takes over its dialog, which would else stay up.
            if (pDialog != null) pDialog.dismiss();
            // The dialog can't be cancelled, so it stays up until onPostExecute or onDestroyView
            // dismisses it.
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading Products, Please wait...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
            Log.d("ProductList URL",url_all_products);
        }

        /**
         * getting All products from url
         */
        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

            // Check your log cat for JSON reponse
            Log.d("All Products: ", json.toString());

            // Every get call throws JSONException on a missing or mistyped key, which ends parsing
            // at that point. Fields and rows set before it are kept, while later fields keep their
            // old values and later products stay out.
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
                // These fields are written on the background thread and read in onPostExecute.
                // AsyncTask makes the writes from doInBackground visible there.
                TOTAL_RES_COUNT = json.getInt("count");
                LBL_MRP = json.getString("mrp_label");
                LBL_OFFER_PRICE = json.getString("offer_price_label");
                LBL_CURRENCY = json.getString("currency");
                IMAGE_PATH = json.getString("image_path");
                strMsg = json.getString("message");
                // Kept as a raw string and passed unchanged to the adapter.
                strPlanToBuy = json.getString("master_ptb_json");

                // For example, pageTitle "Top Sellers" with a count of 12 gives "Top Sellers
                // (12)".
                pageHeading = pageTitle + " (" + TOTAL_RES_COUNT + ")";

                // When status is not 1, the list stays empty because this load's rows start empty.
                // The heading, labels and message are still set.
                if (success == 1) {
                    // products found
                    // Getting Array of products
                    products = json.getJSONArray(TAG_PRODUCTS);


                    // looping through All products
                    for (int i = 0; i < products.length(); i++) {
                        JSONObject c = products.getJSONObject(i);

                        // Storing each json item in variable
                        String id = c.getString(TAG_SKU_CODE);
                        String name = c.getString(TAG_SKU_NAME);
                        String mrp = c.getString(TAG_MRP);
                        String offer_price = c.getString(TAG_OFFER_PRICE);
                        String availability = c.getString(TAG_AVAILABILITY);
                        String image = c.getString(TAG_IMAGE);
                        String incart = c.getString("incart");
                        String unique_multi = c.getString("UNIQUE_MULTI");//U- Unique M-Multi N-None
                        String incartQty = c.getString("incartQty");
                        String plan_to_buy = c.getString("plan_to_buy");
                        String plan_to_buy_qty = c.getString("plan_to_buy_qty");
                        String brand= c.getString("brand");
                        String multi_value = c.getString("multi_value");
                        String cat_code = "";
                        String cat_name = "";

                        // Only top_sellers responses are read for category code and name. Other
                        // pages leave both empty and keep them out of the row.
                        if(PAGE_TYPE.equals("top_sellers")) {
                            cat_code = c.getString("cat_code");
                            cat_name = c.getString("cat_name");
                        }

                        // Products whose UNIQUE_MULTI is neither M nor U keep the literal text
                        // "null" for gram and unit.
                        String gram= "null";
                        String uom = "null";


                        if(unique_multi.equals("M") || unique_multi.equals("U")){
                            gram = c.getString("gram");
                            uom = c.getString("multi_uom_name");
                        }

                        String offer_text_exist = c.getString("offer_text_exist");
                        String offer_text = c.getString("offer_text");

                        // Adding value HashMap key => value
                        HashMap<String, String> map = new HashMap<>();
                        // Rows use the JSON key names as map keys, so any reader of a row looks
                        // values up under those same names.
                        map.put(TAG_SKU_CODE, id);
                        map.put(TAG_SKU_NAME, name);
                        map.put(TAG_MRP, mrp);
                        map.put(TAG_OFFER_PRICE, offer_price);
                        map.put(TAG_AVAILABILITY, availability);
                        map.put(TAG_IMAGE, image);
                        map.put("incart", incart);
                        map.put("incartQty", incartQty);
                        map.put("plan_to_buy", plan_to_buy);
                        map.put("plan_to_buy_qty", plan_to_buy_qty);
                        map.put("brand", brand);
                        map.put("gram", gram);
                        map.put("multi_uom_name", uom);
                        map.put("UNIQUE_MULTI", unique_multi);
                        map.put("multi_value", multi_value);

                        if(PAGE_TYPE.equals("top_sellers")) {
                            map.put("cat_code", cat_code);
                            map.put("cat_name", cat_name);
                        }
                        map.put("offer_text_exist", offer_text_exist);
                        map.put("offer_text", offer_text);
                        // Adding HashList to ArrayList
                        rows.add(map);
                    }
                }
            } catch (JSONException e) {
                // The error is only printed. onPostExecute still runs and shows whatever was
                // parsed.
                e.printStackTrace();
            }

            // The result is unused, because onPostExecute reads the fields and this load's rows
            // instead.
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         * **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all products
            pDialog.dismiss();
            // The screen was left or recreated; a new view loads its own.
            if (getView() == null) return;
            productsList = rows;

            // Plan-to-buy keeps its heading hidden. Other pages show the title with the server
            // count.
            if(!PAGE_TYPE.equals("plan_to_buy")) {
                tvItemName.setText(pageHeading);
                tvItemName.setVisibility(View.VISIBLE);
            }

            // getListView needs the inflated layout to contain a ListView with the android list
            // id, or it throws.
            lv = getListView();

            /**
             * Updating parsed JSON data into ListView
             * */
            LazyAdapter adapter = new LazyAdapter(FragmentLoadProducts.this, FragmentLoadProducts.this.getActivity(), productsList,LBL_MRP,LBL_OFFER_PRICE,IMAGE_PATH, LBL_CURRENCY, PAGE_TYPE,strPlanToBuy );
            lv.setAdapter(adapter);

            // Show the message when no results were found
            no_prod_msg.setText(strMsg);
            // The empty message depends on the server count, not on how many rows were parsed. A
            // first load whose response had no count shows it too.
            if(TOTAL_RES_COUNT == null || TOTAL_RES_COUNT == 0)
                no_prod_msg.setVisibility(View.VISIBLE);
            else
                no_prod_msg.setVisibility(View.GONE);

        }
    }
}
