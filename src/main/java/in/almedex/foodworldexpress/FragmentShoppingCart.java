/*
 * Shows the user's cart for the stored store and user, with the item count and totals, and starts
 * checkout. onCreateView binds the views, logs the screen view, builds the get_cart_products.php
 * URL once and calls reload. reload gives productsList a new list and runs LoadCart when a
 * connection is found. LoadCart reads the labels, totals and rows in the background. It then binds
 * LazyAdapterShoppingCart with this fragment, the rows and the labels, refreshes the totals
 * through updateCart and copies the count into the host activity's cart badge.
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
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LazyAdapterShoppingCart;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's cart from the server, shown through LazyAdapterShoppingCart, with the item count and
 * totals that the adapter's updates refresh through updateCart. Checkout opens the delivery slots.
 */
public class FragmentShoppingCart extends ListFragment {

	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> productsList = new ArrayList<HashMap<String, String>>();
	String url_cart = "";
	String PATH, APP_ID, STORE_CODE, USER_ID;
	/**
	 * These are defaults used until a load succeeds. LBL_CURRENCY starts empty, so totals drawn
	 * before the first reply have no currency prefix.
	 */
	String LBL_MRP = "", LBL_OFFER_PRICE = "", IMAGE_PATH = "", LBL_CURRENCY = "", strMsg = "";
	String cart_count = "0", total_cart_amount = "0", sub_total = "0", del_charges = "0", grand_total = "0";
	TextView tvMessage, tvCount, tvSubTotal, tvDelCharges, tvGrandTotal;
	Tracker mTracker;
	SharedPreferences sp;

	/**
	 * Each cart row must hold every one of these keys, or JSONException stops parsing at that row.
	 */
	private static final String[] ROW_KEYS = { "sku_code", "sku_name", "mrp", "offer_price", "qty", "brand", "image", "price", "amount", "multi_code", "availability" };

	public static FragmentShoppingCart newInstance(int sectionNumber, String arg0, String arg1) {
		FragmentShoppingCart fragment = new FragmentShoppingCart();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_shopping_cart, container, false);
		tvMessage = (TextView) view.findViewById(R.id.cart_message);
		tvCount = (TextView) view.findViewById(R.id.cart_count);
		tvSubTotal = (TextView) view.findViewById(R.id.sub_total);
		tvDelCharges = (TextView) view.findViewById(R.id.del_charges);
		tvGrandTotal = (TextView) view.findViewById(R.id.grand_total);

		view.findViewById(R.id.btn_checkout).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkout opens ActivitySelectDeliverySlot as a new activity on top, leaving this
				// cart activity beneath it.
				startActivity(new Intent(getActivity(), ActivitySelectDeliverySlot.class));
			}
		});

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Shopping Cart";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		STORE_CODE = sp.getString("STORE_CODE", "");
		USER_ID = sp.getString("USER_ID", "");
		Resources res = getResources();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		Random rand = new Random();
		// Built once per view. Every reload therefore reuses the same URL, including the same rand
		// string.
		url_cart = PATH + "get_cart_products.php?APP_ID=" + APP_ID + "&user_id=" + USER_ID + "&store_code=" + STORE_CODE + "&rand=" + rand;
		reload();
		return view;
	}

	/**
	 * Loads the cart lines and totals from the server into a new list
	 */
	public void reload() {
		// A fresh list per call, so rows from an earlier load are never appended to. LoadCart
		// fills this new list.
		productsList = new ArrayList<HashMap<String, String>>();
		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
		if (net.isConnectingToInternet()) {
			new LoadCart().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Adds the detail screen over the cart, as the product lists do.
	 */
	public void replaceContainer(String sku_code, String sku_name) {
		// add plus addToBackStack keeps the cart under the detail screen, so Back shows the cart
		// again.
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.add(R.id.container, FragmentPDV.newInstance("", sku_code, sku_name), "FragProdDetView");
		ft.addToBackStack("FragProdDetView");
		ft.commit();
	}

	/**
	 * Each total is prefixed with LBL_CURRENCY. Example: a currency of Rs. and a sub total of 250
	 * give "Sub Total: Rs.250", and a count of 3 gives "Items: 3".
	 */
	public void updateCart(String cartCount, String cartTotalAmount, String subTotal, String delCharges, String grandTotal) {
		tvCount.setText("Items: " + cartCount);
		tvSubTotal.setText("Sub Total: " + LBL_CURRENCY + subTotal);
		tvDelCharges.setText("Delivery Charges: " + LBL_CURRENCY + delCharges);
		tvGrandTotal.setText("Grand Total: " + LBL_CURRENCY + grandTotal);
	}

	/**
	 * Loads the cart lines and totals
	 */
	class LoadCart extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading your Cart, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			Log.d("Cart URL", url_cart);
		}

		protected String doInBackground(String... args) {
			JSONObject json = jParser.makeHttpRequest(url_cart, "GET", new ArrayList<NameValuePair>());
			Log.d("Cart: ", json.toString());
			try {
				// All header keys are read before status is checked. One missing key ends parsing
				// with no rows and leaves the later fields at their previous values.
				int success = json.getInt("status");
				strMsg = json.getString("message");
				cart_count = json.getString("count");
				LBL_MRP = json.getString("mrp_label");
				LBL_OFFER_PRICE = json.getString("offer_price_label");
				IMAGE_PATH = json.getString("image_path");
				LBL_CURRENCY = json.getString("currency");
				total_cart_amount = json.getString("total_cart_amount");
				sub_total = json.getString("sub_total");
				del_charges = json.getString("del_charges");
				grand_total = json.getString("grand_total");
				// Rows are read only when status is 1. The count and totals are taken whatever the
				// status.
				if (success == 1) {
					JSONArray products = json.getJSONArray("products");
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						for (String key : ROW_KEYS) {
							map.put(key, c.getString(key));
						}
						productsList.add(map);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// The screen was left or recreated; a new view loads its own.
			if (getView() == null) return;
			setListAdapter(new LazyAdapterShoppingCart(FragmentShoppingCart.this, getActivity(), productsList, LBL_MRP, LBL_OFFER_PRICE, IMAGE_PATH, LBL_CURRENCY));
			tvMessage.setText(strMsg);
			updateCart(cart_count, total_cart_amount, sub_total, del_charges, grand_total);
			// Expects the host activity to have a view with the id action_bar_btn_cart_count. It
			// is used without a null check.
			TextView cart = (TextView) getActivity().findViewById(R.id.action_bar_btn_cart_count);
			cart.setText(cart_count);
		}
	}
}
