/*
 * Shows the logged-in user's recent orders as a list, with buttons to log out or open the other
 * account screens. onCreateView reads login state and user id from the default shared preferences,
 * takes the API base and app id from resources, and sends an analytics screen view. It then starts
 * GetRecentOrders only if a connection is detected. The task builds the URL on the UI thread,
 * fetches and parses JSON into productsList on a worker thread, and binds the rows back on the UI
 * thread. pDialog is shared by the task and onDestroyView, so the dialog is dismissed whichever
 * finishes first.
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
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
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

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * ListFragment supplies setListAdapter and getListView, which onPostExecute uses to show the rows
 * and attach the click handler.
 */
public class FragmentMyAccountsRecentOrders extends ListFragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Bundle keys under which newInstance stores its two strings and onCreate reads them back.
     */
    private static final String ARG_PARAM2 = "param2";

    // Progress Dialog
    ProgressDialog pDialog;
    // Creating JSON Parser object
    JSONParser jParser = new JSONParser();
    /**
     * One map per order, keyed by the same names as the adapter's from-array; onPreExecute
     * replaces it so each load starts empty.
     */
    ArrayList<HashMap<String, String>> productsList;
    // url to get the recent orders list
    private static String url_all_products = "";
    // JSON Node names
    private static final String TAG_SUCCESS = "status";
    private static final String TAG_PRODUCTS = "products";
    Boolean LOGGED;
    /**
     * Empty when nobody is logged in, and then sent as an empty user_id parameter.
     */
    String USER_ID;
    // orders JSONArray
    JSONArray products = null;
    ListView lv;
    Tracker mTracker;
    SharedPreferences sp;
    /**
     * Request names are appended directly to PATH, so PATH must already end with the path
     * separator.
     */
    String PATH, APP_ID;
    TextView tvUserId, tvFullName, tvEmail, tvMobile;
    private String mParam1;
    private String mParam2;


    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment FragmentMyAccountsRecentOrders.
     */
    public static FragmentMyAccountsRecentOrders newInstance(String param1, String param2) {
        FragmentMyAccountsRecentOrders fragment = new FragmentMyAccountsRecentOrders();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // Arguments go in a Bundle because the framework recreates fragments through the
        // no-argument constructor and restores only the Bundle.
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentMyAccountsRecentOrders() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Null when the fragment was built through the constructor instead of newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_fragment_my_accounts_recent_orders, container, false);
        sp = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext());
        // Defaults of false and an empty id apply when the preferences were never written.
        LOGGED = sp.getBoolean("LOGGED", false);
        USER_ID = sp.getString("USER_ID", "");

        // Resources Declaration
        Resources res = getResources();
        PATH = res.getString(R.string.API_URL);
        APP_ID = res.getString(R.string.APP_ID);

        // Google Analytic Code
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The cast requires the host Application to be AnalyticsApplication; any other type throws
        // ClassCastException.
        mTracker = application.getDefaultTracker();
        String scrName = "My Accounts Recent Orders";
        Log.i("Setting screen name: ", scrName);
        mTracker.setScreenName(scrName);
        mTracker.send(new HitBuilders.ScreenViewBuilder().build());

        Button btn_logout = (Button) view.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                SharedPreferences.Editor editor = sp.edit();

                editor.putBoolean("LOGGED", false);
                editor.putString("USER_ID", "");
                editor.putString("STORE_CODE", "");
                // commit writes synchronously, so WelcomeActivity and any later preference read
                // already see the logged-out state.
                editor.commit();

                Intent intent = new Intent(getActivity().getApplicationContext(), WelcomeActivity.class);
                startActivity(intent);

            }
        });

        Button btn_profile = (Button) view.findViewById(R.id.btn_my_acc_profile);
        Button btn_recent_orders = (Button) view.findViewById(R.id.btn_my_acc_recent_order);
        Button btn_address = (Button) view.findViewById(R.id.btn_my_acc_address);
        Button btn_plan_to_buy = (Button) view.findViewById(R.id.btn_plan_to_buy);

        btn_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // add, not replace, stacks the new fragment over this one in R.id.container, and
                // the back-stack entry lets Back remove it.
                ft.add(R.id.container, FragmentMyAccounts.newInstance("", ""), "FragMyAcc");
                ft.addToBackStack("FragMyAcc");
                ft.commit();
            }
        });

        btn_plan_to_buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.container, FragmentLoadProducts.newInstance("plan_to_buy", "plan_to_buy", "plan_to_buy"), "FragLoadProds");
                ft.addToBackStack("FragLoadProds");
                ft.commit();
            }
        });

        btn_recent_orders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                // Stacks a fresh copy of this same screen, which fetches the orders again.
                ft.add(R.id.container, FragmentMyAccountsRecentOrders.newInstance("", ""), "FragMyAccRecentOrder");
                ft.addToBackStack("FragMyAccRecentOrder");
                ft.commit();
            }
        });

        btn_address.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                FragmentTransaction ft = getFragmentManager().beginTransaction();
                ft.add(R.id.container, FragmentMyAccountsAddress.newInstance("", ""), "FragMyAccAddress");
                ft.addToBackStack("FragMyAccAddress");
                ft.commit();
            }
        });


        // Checked once per view creation; with no connection only an alert appears and the list is
        // never filled.
        ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
        // get Internet status
        Boolean isInternetPresent = net.isConnectingToInternet();
        // check for Internet status
        if (isInternetPresent) {
            // Internet Connection is Present
            // make HTTP requests
            // Loading orders in Background Thread
            new GetRecentOrders().execute();
        } else {
            // Internet connection is not present
            // Ask user to connect to Internet

            AlertManager alert = new AlertManager();
            alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
        }


        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dismissing here avoids leaving the dialog's window attached after the view is gone while
        // the task is still running.
        if (pDialog != null)
            pDialog.dismiss();
    }

    /**
     * Background Async Task to load the user's recent orders by making HTTP Request
     */
    class GetRecentOrders extends AsyncTask<String, String, String> {

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            // Created on the UI thread before the worker thread appends to it, so a reload never
            // mixes in rows from an earlier one.
            productsList = new ArrayList<HashMap<String, String>>();
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage("Loader Recent Orders. Please wait...");
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits until onPostExecute dismisses it.
            pDialog.setCancelable(false);
            pDialog.show();

            Random rand = new Random();
            // Values are concatenated without URL encoding; for example, USER_ID 42 makes the URL
            // end in "&user_id=42".
            url_all_products = PATH + "get_recent_orders.php" + "?APP_ID=" + APP_ID + "&rand=" + rand + "&user_id=" + USER_ID;
            Log.d("Recent Order URL", url_all_products);
        }

        /**
         * getting recent orders from url
         */
        @Override
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> params = new ArrayList<NameValuePair>();
            // getting JSON string from URL
            JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);

            // Check your log cat for JSON reponse
            Log.d("Recent Orders", json.toString());

            // A missing key or a non-numeric status jumps to the catch: orders added before the
            // bad element stay, and later ones are dropped.
            try {
                // Checking for SUCCESS TAG
                int success = json.getInt(TAG_SUCCESS);
                if (success == 1) {
                    // orders found
                    // Getting Array of orders
                    products = json.getJSONArray(TAG_PRODUCTS);
                    // looping through all orders
                    for (int i = 0; i < products.length(); i++) {
                        // Every order object must carry all six keys read below, or getString
                        // throws and ends the loop.
                        JSONObject c = products.getJSONObject(i);

                        // Storing each json item in variable
                        String id = c.getString("id");
                        String order_number = c.getString("order_number");
                        String order_date = c.getString("order_date");
                        String order_value = c.getString("order_value");
                        String order_type = c.getString("order_type");
                        String order_status = c.getString("order_status");

                        // creating new HashMap
                        HashMap<String, String> map = new HashMap<String, String>();

                        // adding each child node to HashMap key => value
                        map.put("id", id);
                        map.put("order_number", order_number);
                        map.put("order_date", order_date);
                        map.put("order_value", order_value);
                        map.put("order_type", order_type);
                        map.put("order_status", order_status);

                        // adding HashList to ArrayList
                        productsList.add(map);

                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The result is unused; onPostExecute works only from productsList.
            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        @Override
        protected void onPostExecute(String file_url) {
            // dismiss the dialog after getting all orders
            pDialog.dismiss();
            // the screen was left or recreated; a new view loads its own
            if (getView() == null) return;

            // The from and to arrays pair by position, so "id" goes into the R.id.pid view that
            // the click handler later reads back.
            ListAdapter adapter = new SimpleAdapter(getActivity().getApplicationContext(), productsList,
                    R.layout.orders_list,
                    new String[]{"id", "order_number", "order_date", "order_value", "order_type", "order_status"},
                    new int[]{R.id.pid, R.id.order_number, R.id.order_date, R.id.order_value, R.id.order_type, R.id.order_status});

            // updating listview
            setListAdapter(adapter);

            lv = getListView();


            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                    // The order id is taken from the row's rendered R.id.pid text rather than from
                    // productsList by position.
                    String order_id = ((TextView) view.findViewById(R.id.pid)).getText().toString();

                    FragmentTransaction ft = getFragmentManager().beginTransaction();
                    // The order id is the first argument and the second is left empty; the details
                    // screen is stacked like the others.
                    ft.add(R.id.container, FragmentMyAccountsRecentOrderDetails.newInstance(order_id, ""), "FragMyAccRecOrderDetails");
                    ft.addToBackStack("FragMyAccRecOrderDetails");
                    ft.commit();

                }
            });
        }

    }

}
