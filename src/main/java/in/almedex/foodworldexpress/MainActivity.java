/*
 * Builds the shop's main screen: a custom action bar with a cart badge, a drawer of major
 * categories, and a container whose screens are swapped through showRoot. On a fresh start
 * onCreate shows the home fragment. It then reads the user and store from shared preferences into
 * fixed request urls, and starts LoadDrawerAndCart when a network is up. That task runs both
 * requests on one background thread and fills cart_count, IMAGE_PATH and the two category lists;
 * only its onPostExecute touches the views. Back on the home screen finishes the activity, and
 * anywhere else it pops the back stack.
 */
package in.almedex.foodworldexpress;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import in.almedex.foodworldexpress.adaptor.DrawerItem;
import in.almedex.foodworldexpress.helper.AlertManager;
import in.almedex.foodworldexpress.helper.ConnectionDetector;
import in.almedex.foodworldexpress.helper.JSONParser;
import in.almedex.foodworldexpress.lazyload.LayAdaptorMajCategory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The shop. Fragments go in R.id.container, starting with FragmentWelcome. The drawer lists the
 * major categories, the options menu opens the root screens, and the action bar's cart button
 * opens the cart; its badge shows the cart count the server holds.
 */
public class MainActivity extends ActionBarActivity {

	/**
	 * Created in onPreExecute and dismissed only in onPostExecute, since the dialog cannot be
	 * cancelled by the user.
	 */
	private ProgressDialog pDialog;
	/**
	 * makeHttpRequest never returns null; on failure it returns {"status":0,"message":...}, so the
	 * json.toString() calls below cannot throw.
	 */
	JSONParser jParser = new JSONParser();
	Tracker mTracker;
	SharedPreferences sp;
	/**
	 * USER_ID and STORE_CODE are read once in onCreate, so the urls keep the values the
	 * preferences held then for the life of this activity. IMAGE_PATH stays null until the
	 * category reply sets it.
	 */
	String PATH, APP_ID, USER_ID, STORE_CODE, IMAGE_PATH;
	/**
	 * cart_count keeps "0" when the reply has no "count" field, as with a failure reply, so the
	 * badge then shows 0.
	 */
	String url_cart = "", url_maj_category = "", cart_count = "0";
	/**
	 * majCatList and drawerItems are filled in the same loop and in the same order, so index i
	 * names the same category in both; the drawer click relies on this.
	 */
	ArrayList<HashMap<String, String>> majCatList = new ArrayList<HashMap<String, String>>();
	ArrayList<DrawerItem> drawerItems = new ArrayList<DrawerItem>();
	DrawerLayout drawerLayout;
	ListView drawerList;
	TextView tvCartCount;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayShowHomeEnabled(false);
		actionBar.setDisplayShowCustomEnabled(true);
		actionBar.setCustomView(getLayoutInflater().inflate(R.layout.action_bar_main, null));
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.action_bar)));

		tvCartCount = (TextView) findViewById(R.id.action_bar_btn_cart_count);
		findViewById(R.id.action_bar_btn_cart).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
				// The cart is added, not replaced, so it stacks over the current screen. Its
				// back-stack entry lets Back pop it, and onBackPressed sees the cart, not the home
				// screen, as the top fragment.
				ft.add(R.id.container, FragmentShoppingCart.newInstance(1, "", ""), "FragShopCart");
				ft.addToBackStack("FragShopCart");
				ft.commit();
			}
		});

		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerList = (ListView) findViewById(R.id.left_drawer);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				DrawerItem item = drawerItems.get(position);
				// Drawer rows come from majCatList, so the row position indexes the parallel
				// drawerItems. The first row passes 1 as the first argument.
				showRoot(FragmentProductCategory.newInstance(position + 1, item.getMajCatCode(), item.getItemName()), null);
				drawerLayout.closeDrawer(drawerList);
			}
		});

		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Main";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		// After a recreation the fragment manager restores the shown screen itself, so adding the
		// home screen again would stack a second one.
		if (savedInstanceState == null) {
			showRoot(FragmentWelcome.newInstance(1, "", ""), "FragWelcome");
		}

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		USER_ID = sp.getString("USER_ID", "");
		STORE_CODE = sp.getString("STORE_CODE", "");
		Resources res = getResources();
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
		Random rand = new Random();
		// When a preference is missing, its empty default gives parts such as
		// "user_id=&store_code=" in the url.
		url_cart = PATH + "get_cart_products.php?APP_ID=" + APP_ID + "&user_id=" + USER_ID + "&store_code=" + STORE_CODE + "&rand=" + rand;
		url_maj_category = PATH + "get_maj_category_alone.php?APP_ID=" + APP_ID + "&rand=" + rand + "&store_code=" + STORE_CODE;

		ConnectionDetector net = new ConnectionDetector(getApplicationContext());
		// Offline, the task never runs, so the badge keeps its layout text and the drawer stays
		// empty. Passing this activity lets AlertManager show a dialog rather than a toast.
		if (net.isConnectingToInternet()) {
			new LoadDrawerAndCart().execute();
		} else {
			AlertManager alert = new AlertManager();
			alert.alert(this, "No Internet Connection", "Please check your data connection or Wifi is ON !");
		}
	}

	/**
	 * Root screens replace the container. Each but the first home screen gets a back stack entry,
	 * so Back returns to the screen shown before it.
	 */
	void showRoot(Fragment fragment, String tag) {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, tag);
		// The container is empty only on the first call, so the first home screen gets no entry.
		// Example: home, then Categories, then Offers gives two entries; Back shows Categories,
		// then home.
		if (getSupportFragmentManager().findFragmentById(R.id.container) != null) {
			ft.addToBackStack(tag);
		}
		ft.commit();
	}

	/**
	 * Back on the home screen leaves the shop, whatever screens were shown before it.
	 */
	@Override
	public void onBackPressed() {
		// Because home finishes at once, any entries left under a home screen opened from the menu
		// are never popped.
		if (getSupportFragmentManager().findFragmentById(R.id.container) instanceof FragmentWelcome) {
			finish();
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Opening home from the menu puts a new FragmentWelcome on top with a back-stack entry;
		// Back there still finishes the activity through onBackPressed.
		case R.id.menu_home:
			showRoot(FragmentWelcome.newInstance(1, "", ""), "FragWelcome");
			return true;
		case R.id.menu_categories:
			showRoot(FragmentProductMajorCategory.newInstance(1, "", ""), null);
			return true;
		case R.id.menu_offers:
			showRoot(FragmentOfferType.newInstance(1, "", ""), null);
			return true;
		case R.id.menu_quick_cart:
			showRoot(FragmentQuickCartType.newInstance(1, "", ""), null);
			return true;
		case R.id.menu_search:
			showRoot(FragmentLoadProducts.newInstance("search", "", ""), "FragLoadProds");
			return true;
		case R.id.menu_my_account:
			showRoot(FragmentMyAccounts.newInstance("", ""), "FragMyAcc");
			return true;
		case R.id.menu_policies:
			showRoot(FragmentPolicies.newInstance(1, "", ""), null);
			return true;
		case R.id.menu_store_locator:
			// The four screens from here on are separate activities that start over this one; the
			// earlier cases swap fragments in the container.
			startActivity(new Intent(this, ActivityStoreLocator.class));
			return true;
		case R.id.menu_healthy_eating:
			startActivity(new Intent(this, ActivityHealthyEating.class));
			return true;
		case R.id.menu_order_feedback:
			startActivity(new Intent(this, ActivityOrderFeedback.class));
			return true;
		case R.id.menu_contact_us:
			startActivity(new Intent(this, ActivityContactUs.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Loads the cart count for the badge and the major categories for the drawer
	 */
	class LoadDrawerAndCart extends AsyncTask<String, String, String> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Runs on the UI thread before doInBackground, so the dialog shows before either
			// request is sent.
			pDialog = new ProgressDialog(MainActivity.this);
			pDialog.setMessage("Loading Categories, Please wait...");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();
		}

		protected String doInBackground(String... args) {
			// The two requests run one after the other on this thread. A failed cart request only
			// leaves cart_count as it was and does not stop the category request.
			JSONObject json = jParser.makeHttpRequest(url_cart, "GET", new ArrayList<NameValuePair>());
			Log.d("Cart Count: ", json.toString());
			try {
				cart_count = json.getString("count");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			json = jParser.makeHttpRequest(url_maj_category, "GET", new ArrayList<NameValuePair>());
			Log.d("Drawer Categories: ", json.toString());
			try {
				// Any status but 1 leaves both lists empty. A JSONException partway through the
				// loop keeps the categories already added.
				if (json.getInt("status") == 1) {
					IMAGE_PATH = json.getString("image_path");
					JSONArray products = json.getJSONArray("products");
					for (int i = 0; i < products.length(); i++) {
						JSONObject c = products.getJSONObject(i);
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("maj_cat_code", c.getString("maj_cat_code"));
						map.put("maj_cat_name", c.getString("maj_cat_name"));
						map.put("image", c.getString("image"));
						majCatList.add(map);
						drawerItems.add(new DrawerItem(map.get("maj_cat_name"), map.get("image"), map.get("maj_cat_code")));
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result is not used; onPostExecute reads the fields this method set.
			return null;
		}

		protected void onPostExecute(String file_url) {
			pDialog.dismiss();
			// Set here on the UI thread, since doInBackground may not touch views.
			tvCartCount.setText(cart_count);
			// The rows share the product row layout; its cart and plan buttons have no use here.
			drawerList.setAdapter(new LayAdaptorMajCategory(MainActivity.this, majCatList, IMAGE_PATH) {
				@Override
				public View getView(int position, View convertView, ViewGroup parent) {
					View row = super.getView(position, convertView, parent);
					row.findViewById(R.id.row_add_to_cart_btn).setVisibility(View.GONE);
					return row;
				}
			});
		}
	}
}
