/*
 * Lists the offer campaigns for one offer type and opens a product screen for the campaign the
 * user taps. newInstance puts the offer type id, name and description in the arguments.
 * onCreateView reads them along with the store code and login state, may start Login or
 * AddNewAddress, builds the request URL, and runs LoadAllProducts when a connection is detected.
 * The task's worker thread stores the status, the message and the campaign rows in fields, and
 * onPostExecute reads them on the UI thread to show either the list or the server's message.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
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

public class FragmentOfferCampMM extends ListFragment {
    public static final String ITEM_NAME = "itemName";
    public static final String MAJ_CAT_ID = "0";
    // Progress Dialog
    private ProgressDialog pDialog;
    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();
    /**
     * Created in onCreateView and filled only by doInBackground, so each new view starts with an
     * empty list.
     */
    ArrayList<HashMap<String, String>> productsList;
    // url to get the offers list
    private static String url_all_products = "";
    // JSON Node names
    private static final String TAG_SUCCESS = "status";
    private static final String TAG_PRODUCTS = "products";
    /**
     * Key names for category fields; this class reads only status, message, products and the
     * campaign keys.
     */
    private static final String TAG_CAT_CODE = "cat_code";
    private static final String TAG_CAT_NAME = "cat_name";
    // offers JSONArray
    JSONArray products = null;

    /**
     * STORE_CODE is empty until an address has been chosen, which sends the user to AddNewAddress
     * below.
     */
    String PATH, APP_ID, STORE_CODE, USER_ID;
    Boolean LOGGED;
    TextView tvItemName;
    TextView negMsg;
    String strNegMsg;
    /**
     * Written on the worker thread and read afterwards in onPostExecute; the int field starts at 0
     * until a status is parsed.
     */
    int success;
    ListView lv;
    Tracker mTracker;
    SharedPreferences sp;

    public static FragmentOfferCampMM newInstance(int offer_type_id, String offer_type, String offer_type_desc) {
        FragmentOfferCampMM fragment = new FragmentOfferCampMM();
        Bundle args = new Bundle();
        // Stored as an int because the click handler compares it numerically to choose the target
        // fragment.
        args.putInt("offer_type_id", offer_type_id);
        args.putString("offer_type", offer_type);
        args.putString("offer_type_desc", offer_type_desc);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.fragment_layout_products_sub_cateogry, container, false);
        // Resources Declaration
        Resources res = getResources();
        PATH = res.getString(R.string.API_URL);
        APP_ID = res.getString(R.string.APP_ID);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
        STORE_CODE = sp.getString("STORE_CODE", "");
        LOGGED = sp.getBoolean("LOGGED", false);
        USER_ID = sp.getString("USER_ID", "");

        // Google Analytic Code
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        mTracker = application.getDefaultTracker();
        String scrName = "OfferCampMM";
        Log.i("Setting screen name: ", scrName);
        mTracker.setScreenName(scrName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        // startActivity does not end this method, so the view is still built and the fetch still
        // starts after Login opens.
        if (!LOGGED) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), Login.class);
            Toast.makeText(getActivity().getApplicationContext(), "Please Login to Shop !", Toast.LENGTH_SHORT).show();
            startActivity(intent);
        }

        // A length of 0 covers the empty-string default when no store code was saved.
        if (STORE_CODE.length() <= 0) {
            Intent intent = new Intent();
            intent.setClass(getActivity(), AddNewAddress.class);
            Toast.makeText(getActivity().getApplicationContext(), "!", Toast.LENGTH_SHORT).show();
            startActivity(intent);

        }

        tvItemName = (TextView) view.findViewById(R.id.frag2_text);
        negMsg = (TextView) view.findViewById(R.id.neg_msg);
        // getArguments must be non-null, which newInstance guarantees; otherwise this line throws
        // NullPointerException.
        tvItemName.setText(getArguments().getString("offer_type"));

        // With offer_type_id 3 the URL ends in "get_offer_MM.php?APP_ID=" plus the app id, then
        // "&offer_type_id=3".
        url_all_products = PATH + "get_offer_MM.php" + "?APP_ID=" + APP_ID + "&offer_type_id=" + getArguments().getInt("offer_type_id");
        Log.d("MM Camp Codes", url_all_products);

        productsList = new ArrayList<HashMap<String, String>>();

        ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
        String title = "No Internet Connection";
        String msg = "Please check your data connection or Wifi is ON !";

        // get Internet status
        Boolean isInternetPresent = net.isConnectingToInternet();
        // check for Internet status
        if (isInternetPresent) {
            // Internet Connection is Present
            // make HTTP requests
            // Loading offers in Background Thread
            new LoadAllProducts().execute();
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet

            AlertManager alert = new AlertManager();
            alert.alert(getActivity(), title, msg);
        }
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here avoids leaving the dialog's window attached after the view is destroyed
        // while the task is still running.
        if (pDialog != null)
            pDialog.dismiss();
    }

    /**
     * Background Async Task to load the offer campaigns by making HTTP Request
     */
    class LoadAllProducts extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loading Offers. Please wait...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the dialog stays until onPostExecute or onDestroyView dismisses
            // it.
            pDialog.setCancelable(false);
            pDialog.show();

        }

        /**
         * getting offer campaigns from url
         */
        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

            // Check your log cat for JSON reponse
            Log.d("All Products: ", json.toString());

            // The message is read right after the status, so a reply that lacks it throws before
            // any campaign rows are parsed.
            try {
                // Checking for SUCCESS TAG
                success = json.getInt(TAG_SUCCESS);
                strNegMsg = json.getString("message");
                if (success == 1) {
                    // offers found
                    // Getting Array of offers
                    products = json.getJSONArray(TAG_PRODUCTS);
                    // looping through all offers
                    for (int i = 0; i < products.length(); i++) {
                        // Each campaign must carry camp_code, camp_det_desc and offer_text, or
                        // getString throws and the remaining rows are skipped.
                        JSONObject c = products.getJSONObject(i);
                        // Storing each json item in variable
                        String id = c.getString("camp_code");
                        String desc = c.getString("camp_det_desc");
                        String offer_text = c.getString("offer_text");

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        map.put("camp_code", id);
                        map.put("camp_det_desc", desc);
                        map.put("offer_text", offer_text);

                        // adding HashList to ArrayList
                        productsList.add(map);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is unused; onPostExecute relies on the fields set above.
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all offers
            pDialog.dismiss();
            // The screen was left or recreated; a new view loads its own.
            if (getView() == null) return;

            // Keys map by position: camp_code to R.id.pid, camp_det_desc to R.id.name, offer_text
            // to R.id.offer_text, which the click handler reads back.
            ListAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), productsList, R.layout.offer_type_mm,
                    new String[]{"camp_code", "camp_det_desc", "offer_text"},
                    new int[]{R.id.pid, R.id.name, R.id.offer_text});

            // Only a status of 0 shows the server's message; other non-1 statuses show neither
            // rows nor a message.
            if (success == 0) {
                negMsg.setText(strNegMsg);
                negMsg.setVisibility(View.VISIBLE);
            }

            // updating listview
            setListAdapter(adapter);

            // Fetched after setListAdapter so the click listener attaches to the list that now
            // holds the rows.
            lv = getListView();


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // Campaign fields are read from the tapped row's views, not from productsList.
                    String camp_code = ((TextView) view.findViewById(R.id.pid)).getText().toString();
                    String camp_name = ((TextView) view.findViewById(R.id.name)).getText().toString();
                    String offer_text = ((TextView) view.findViewById(R.id.offer_text)).getText().toString();
                    // The same offer type id that was sent in the request URL, read again from the
                    // fragment arguments.
                    Integer offer_type_id = getArguments().getInt("offer_type_id");
                    FragmentTransaction ft = getFragmentManager().beginTransaction();

                    // Offer type 3 opens FragmentOfferMMProducts with the code, name, text and id,
                    // and type 5 opens FragmentLoadProducts in "offersSetProducts" mode with the
                    // code and name.
                    if (offer_type_id == 3) {
                        ft.add(R.id.container, FragmentOfferMMProducts.newInstance(camp_code, camp_name, offer_text, offer_type_id), "FragLoadProds");
                    } else if (offer_type_id == 5) {
                        ft.add(R.id.container, FragmentLoadProducts.newInstance("offersSetProducts", camp_code, camp_name), "FragLoadProds");
                    }
                    // Both target screens share the back-stack name "FragLoadProds", so Back pops
                    // whichever was added.
                    ft.addToBackStack("FragLoadProds");
                    ft.commit();
                }
            });
        }

    }

}
