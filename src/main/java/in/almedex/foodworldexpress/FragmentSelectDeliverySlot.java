/*
 * Shows the delivery slots offered for the stored STORE_CODE and, on a tap, records the chosen
 * slot and moves on to order confirmation. onCreateView reads the store code and API settings,
 * logs the screen view, builds the get_delivery_slots.php URL and starts LoadDeliverySlots when a
 * connection is found. The task fills productsList with one map per slot under the key slot. It
 * then binds that list to a plain one-line list view and sets the click handler. The handler reads
 * the cash-on-delivery radio when the slot is tapped, so the payment type follows whatever is
 * checked at that moment.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioButton;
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
 * Lists the store's delivery slots. The user picks the payment type, then taps a slot: it is saved
 * as DELIVERY_SLOT and the order confirmation opens for that payment type.
 */
public class FragmentSelectDeliverySlot extends ListFragment {
	private ProgressDialog pDialog;
	JSONParser jParser = new JSONParser();
	ArrayList<HashMap<String, String>> productsList;
	/**
	 * strNegMsg holds the server message. It is shown only when status is not 1.
	 */
	String url_all_products, STORE_CODE, PATH, APP_ID, strNegMsg;
	/**
	 * Not reset between runs. It starts at 0, so a reply whose status key cannot be read keeps it
	 * at 0 and the message view is shown.
	 */
	int success;
	private static final String TAG_SUCCESS = "status";
	private static final String TAG_PRODUCTS = "products";
	private static final String TAG_SLOT = "slot";
	SharedPreferences sp;
	TextView negMsg;
	RadioButton radio_cod;
	Tracker mTracker;

	/**
	 * Only sectionNumber is stored, under position. arg0 and arg1 do not reach the fragment.
	 */
	public static FragmentSelectDeliverySlot newInstance(int sectionNumber, String arg0, String arg1) {
		FragmentSelectDeliverySlot fragment = new FragmentSelectDeliverySlot();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_layout_select_delivery_slot, container, false);
		Resources res = getResources();
		Random rand = new Random();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);

		sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
		STORE_CODE = sp.getString("STORE_CODE", "");

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Select Delivery Slot";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		negMsg = (TextView) view.findViewById(R.id.neg_msg);
		radio_cod = (RadioButton) view.findViewById(R.id.radio_cod);

		url_all_products = PATH + "get_delivery_slots.php?APP_ID=" + APP_ID + "&store_code=" + STORE_CODE + "&rand=" + rand;
		// Created once per view. LoadDeliverySlots appends to it, and the click handler indexes it
		// by list position, so rows and list positions line up one to one.
		productsList = new ArrayList<HashMap<String, String>>();

		ConnectionDetector net = new ConnectionDetector(getActivity().getApplicationContext());
		if (net.isConnectingToInternet()) {
			new LoadDeliverySlots().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(getActivity(), "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
		return view;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		if (pDialog != null)
			pDialog.dismiss();
	}

	/**
	 * Background Async Task to load the delivery slots by making HTTP Request
	 * */
	class LoadDeliverySlots extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(getActivity());
			pDialog.setMessage("Loading Delivery Slots. Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
			Log.d("Delivery Slots URL", url_all_products);
		}

		protected String doInBackground(String... args) {
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			JSONObject json = jParser.makeHttpRequest(url_all_products, "GET", params);
			Log.d("Delivery Slots: ", json.toString());
			try {
				success = json.getInt(TAG_SUCCESS);
				strNegMsg = json.getString("message");
				if (success == 1) {
					// Only status 1 reads the slots. Each object must have a slot key, or parsing
					// stops there and only the earlier slots are kept.
					JSONArray products = json.getJSONArray(TAG_PRODUCTS);
					for (int i = 0; i < products.length(); i++) {
						HashMap<String, String> map = new HashMap<String, String>();
						map.put(TAG_SLOT, products.getJSONObject(i).getString(TAG_SLOT));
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
			// On failure the message is shown, but the empty adapter and the click handler are
			// still set.
			if (success != 1) {
				negMsg.setText(strNegMsg);
				negMsg.setVisibility(View.VISIBLE);
			}
			ListAdapter adapter = new SimpleAdapter(getActivity(), productsList, android.R.layout.simple_list_item_1,
					new String[] { TAG_SLOT }, new int[] { android.R.id.text1 });
			setListAdapter(adapter);
			ListView lv = getListView();
			// on selecting a slot, save it and confirm the order with the chosen payment type
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Example: tapping the third row saves the slot of productsList.get(2).
					// commit() writes it synchronously, before the confirmation screen is created.
					sp.edit().putString("DELIVERY_SLOT", productsList.get(position).get(TAG_SLOT)).commit();
					// Any state other than radio_cod checked gives PG.
					String payment_type = radio_cod.isChecked() ? "COD" : "PG";
					FragmentManager fm = getFragmentManager();
					FragmentTransaction ft = fm.beginTransaction();
					// replace is used without addToBackStack, so Back from confirmation does not
					// return to the slot list.
					ft.replace(R.id.container, FragmentConfirmOrder.newInstance(1, payment_type, ""), "FragConfirmOrder");
					ft.commit();
				}
			});
		}
	}
}
