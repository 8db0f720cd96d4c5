/*
 * Drives the account screens under Robolectric, tapping views and menu items as a user would. It
 * checks shared preferences, toasts, alerts and started activities against replies from
 * BackendServer. The static helpers wait for alerts, started screens and list rows, and read rows
 * by building them through the list's adapter. The instance helpers chain these into login, My
 * Account and the address form. In this data user 1 has store 101 and an address on Cubbon Road;
 * user 2 has neither a store nor an address.
 */
package in.almedex.foodworldexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.util.ArrayList;
import java.util.List;

/** The account jobs: start, login, forgotten password, profile, addresses, recent orders, logout. */
public class AccountTest extends AppTest {

	/** Types into the EditText with this id. */
	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Waits until the app shows an alert with this message, and returns it. */
	static AlertDialog alertSays(final String message) {
		// The alert must both be showing and carry this message, so a dismissed alert with the
		// same text does not count. String.valueOf makes a missing message "null", which never
		// matches.
		waitUntil("alert \"" + message + "\"", () -> ShadowAlertDialog.getLatestAlertDialog().isShowing()
				&& message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Waits until the activity has started the next one. */
	static void waitForStart(final Activity from) {
		// peek leaves the intent queued, so a later follow can still read it.
		waitUntil(from.getClass().getSimpleName() + " starting a screen", () -> shadowOf(from).peekNextStartedActivity() != null);
	}

	/** The position of the list's row whose view textId shows text holding this part. */
	static int rowAt(final ListView list, int textId, String part) {
		// Each row is built fresh with getView(i, null, list), so its text can be read without the
		// list being laid out. The first row whose text contains the part wins.
		waitUntil("rows in the list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((TextView) list.getAdapter().getView(i, null, list).findViewById(textId)).getText().toString().contains(part))
				return i;
		throw new AssertionError("no row " + part);
	}

	static View row(ListView list, int textId, String part) {
		int i = rowAt(list, textId, part);
		// The view is newly built by the adapter, not the one on screen; tests click its buttons
		// directly.
		return list.getAdapter().getView(i, null, list);
	}

	/** Taps the list's row, as a user would. */
	static void tapRow(ListView list, int textId, String part) {
		int i = rowAt(list, textId, part);
		list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
		// Idling runs the work the click posted to the main looper before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The list of the top screen in the activity's container. */
	static ListView list(FragmentActivity activity) {
		// The screen on top must be a ListFragment, or the cast throws ClassCastException.
		return ((ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
	}

	/** Opens My Account from the shop's menu, logged in as this user, then taps this button on it. */
	MainActivity myAccount(String userId, String storeCode, String button) {
		loggedInAs(userId, storeCode);
		MainActivity shop = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Idling runs the fragment transaction the menu item committed, which commit does not run
		// at once.
		shadowOf(shop).clickMenuItem(R.id.menu_my_account);
		shadowOf(Looper.getMainLooper()).idle();
		// A null button leaves My Account's own screen shown.
		if (button != null)
			tap(shop.findViewById(R.id.container), button);
		return shop;
	}

	/** Fills the address form and saves it. */
	void saveAddress(final AddNewAddress form, String city, String pin) {
		waitUntil("the state and city lists", () -> !ShadowDialog.getLatestDialog().isShowing());
		type(form, R.id.label, "Office");
		type(form, R.id.address_line1, "12 Park Street");
		// A null city skips both pickers, leaving city and state unset; the tests use this to
		// reach "City is mandatory". The city is picked before the state.
		if (city != null) {
			tap(form.getWindow().getDecorView(), "Select City");
			tapRow((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.state, city);
			tap(form.getWindow().getDecorView(), "Select State");
			tapRow((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView(), R.id.state, "Karnataka");
		}
		type(form, R.id.pin, pin);
		tap(form.getWindow().getDecorView(), "Add Address");
	}

	Login openLogin() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		tap(welcome.getWindow().getDecorView(), "Start Shopping");
		return follow(welcome, Login.class);
	}

	void logIn(Login login, String username, String password) {
		type(login, R.id.username, username);
		type(login, R.id.password, password);
		tap(login.getWindow().getDecorView(), "Login");
	}

	@Test
	public void startLeadsToLoginWhenLoggedOutAndToTheShopWhenLoggedIn() {
		WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
		View screen = welcome.getWindow().getDecorView();
		assertTrue(texts(screen).contains("Welcome to Food World Express"));
		tap(screen, "Start Shopping");
		follow(welcome, Login.class);
		// The same button is tapped again after the login state changes, so it must read LOGGED at
		// tap time rather than when the screen was created.
		loggedInAs("1", "101");
		tap(screen, "Start Shopping");
		follow(welcome, MainActivity.class);
	}

	@Test
	public void loginWithTheRightPasswordOpensTheShopOnTheUsersStore() {
		Login login = openLogin();
		logIn(login, "asha@example.com", "asha123");
		waitForStart(login);
		assertTrue(prefs.getBoolean("LOGGED", false));
		assertEquals("1", prefs.getString("USER_ID", null));
		assertEquals("101", prefs.getString("STORE_CODE", null));
		assertEquals("Welcome Asha Rao", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing());
		follow(login, MainActivity.class);
	}

	@Test
	public void loginRefusesAnEmptyFieldAndAWrongPasswordWithTheServersMessage() {
		Login login = openLogin();
		// A password of one space counts as empty. OK and an idle close the alert before the next
		// try.
		logIn(login, "asha@example.com", " ");
		alertSays("Password is mandatory").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		logIn(login, "", "asha123");
		alertSays("Email / Mobile is mandatory");
		logIn(login, "9876543210", "wrong");
		alertSays("Invalid username or password");
		assertFalse(prefs.getBoolean("LOGGED", false));
		// get, unlike peek, takes the intent; null means nothing was started after the failed
		// logins.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void forgottenPasswordIsResetWithTheOtpAndLoginTakesTheNewOne() {
		Login login = openLogin();
		tap(login.getWindow().getDecorView(), "Forgot Password");
		LoginRequestOTP request = follow(login, LoginRequestOTP.class);
		type(request, R.id.username, "9876543210");
		tap(request.getWindow().getDecorView(), "Request OTP");
		waitForStart(request);
		LoginResetPassword reset = follow(request, LoginResetPassword.class);
		assertEquals("9876543210", ((EditText) reset.findViewById(R.id.username)).getText().toString());
		// The OTP the server issued is read straight from BackendServer.
		type(reset, R.id.et_otp, BackendServer.otpFor("9876543210"));
		type(reset, R.id.et_new_password, "fresh456");
		type(reset, R.id.et_confirm_password, "fresh456");
		tap(reset.getWindow().getDecorView(), "Change Password");
		alertSays("Your password has been changed, please log in").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		login = follow(reset, Login.class);
		logIn(login, "asha@example.com", "fresh456");
		waitForStart(login);
		assertEquals("1", prefs.getString("USER_ID", null));
	}

	@Test
	public void aWrongOtpOrAnUnknownUserIsRefused() {
		LoginRequestOTP request = Robolectric.buildActivity(LoginRequestOTP.class).setup().get();
		type(request, R.id.username, "nobody@example.com");
		tap(request.getWindow().getDecorView(), "Request OTP");
		alertSays("No account found for nobody@example.com").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		type(request, R.id.username, "asha@example.com");
		tap(request.getWindow().getDecorView(), "Request OTP");
		waitForStart(request);
		LoginResetPassword reset = follow(request, LoginResetPassword.class);
		String otp = BackendServer.otpFor("asha@example.com");
		// Picks an OTP sure to differ from the real one: if the real one is "000000" it types
		// "111111", and "000000" otherwise.
		type(reset, R.id.et_otp, otp.equals("000000") ? "111111" : "000000");
		type(reset, R.id.et_new_password, "fresh456");
		type(reset, R.id.et_confirm_password, "fresh456");
		tap(reset.getWindow().getDecorView(), "Change Password");
		alertSays("Invalid OTP").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The refused reset must leave the old password in place, so the new one fails at login.
		Login login = follow(reset, Login.class);
		logIn(login, "asha@example.com", "fresh456");
		alertSays("Invalid username or password");
	}

	@Test
	public void profileShowsTheUsersDetails() {
		MainActivity shop = myAccount("1", "101", null);
		waitForText(shop.findViewById(R.id.container), "Asha Rao");
		String screen = texts(shop.findViewById(R.id.container));
		assertTrue(screen, screen.contains("asha@example.com") && screen.contains("9876543210"));
	}

	@Test
	public void aNewAddressGetsAnActiveStoreForItsPinAndTheShopOpensOnIt() {
		// User 2 starts with an empty store code and no address.
		MainActivity shop = myAccount("2", "", "Addresses");
		waitForText(shop.findViewById(R.id.container), "No address found");
		tap(shop.findViewById(R.id.container), "Add New Address");
		AddNewAddress form = follow(shop, AddNewAddress.class);
		saveAddress(form, "Bengaluru", "560001");
		waitForStart(form);
		SelectLandmark landmark = follow(form, SelectLandmark.class);
		tapRow(list(landmark), R.id.name, "Rex Theatre");
		// An unserved landmark leaves STORE_CODE empty; only MG Road Metro Station sets store 101.
		alertSays("Service not available in Selected Landmark");
		assertEquals("", prefs.getString("STORE_CODE", null));
		tapRow(list(landmark), R.id.name, "MG Road Metro Station");
		waitForStart(landmark);
		assertEquals("101", prefs.getString("STORE_CODE", null));
		assertEquals("Your store is Fresh Mart MG Road", ShadowToast.getTextOfLatestToast());
		follow(landmark, MainActivity.class);
	}

	@Test
	public void theAddressFormRefusesAMissingFieldAndAnUnknownPinHasNoStore() {
		loggedInAs("2", "");
		AddNewAddress form = Robolectric.buildActivity(AddNewAddress.class).setup().get();
		saveAddress(form, null, "560001");
		alertSays("City is mandatory").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The same form is saved again after the refusal. The unknown pin 999999 still opens the
		// landmark picker, which shows the no-delivery text.
		saveAddress(form, "Mysuru", "999999");
		waitForStart(form);
		SelectLandmark landmark = follow(form, SelectLandmark.class);
		waitForText(landmark.getWindow().getDecorView(), "Sorry, we do not deliver to pin 999999 yet");
	}

	@Test
	public void anAddressIsEditedMadeDefaultAndDeleted() throws Exception {
		List<NameValuePair> address = new ArrayList<NameValuePair>();
		for (String[] kv : new String[][] { { "userid", "1" }, { "label", "Office" }, { "add1", "12 Park Street" }, { "add2", "Richmond Town" },
				{ "city", "Bengaluru" }, { "state", "Karnataka" }, { "pin", "560001" }, { "default", "0" } })
			address.add(new BasicNameValuePair(kv[0], kv[1]));
		// Adding the address through the server gives user 1 two addresses, Cubbon Road and 12
		// Park Street, before the screens open.
		JSONObject added = server("add_new_address.php", address);
		MainActivity shop = myAccount("1", "101", "Addresses");
		row(list(shop), R.id.name, "12 Park Street").findViewById(R.id.dft).performClick();
		assertEquals("560001", follow(shop, SelectLandmark.class).getIntent().getStringExtra("PIN"));
		waitUntil("the default saved", () -> "Default address changed".equals(ShadowToast.getTextOfLatestToast()));
		row(list(shop), R.id.name, "12 Park Street").findViewById(R.id.btn_edit).performClick();
		final EditAddress edit = follow(shop, EditAddress.class);
		waitUntil("the address in the form", () -> text(edit, R.id.state).equals("Karnataka")
				&& !ShadowDialog.getLatestDialog().isShowing());
		// The default set just above must show as a checked box in the edit form.
		assertTrue(((CheckBox) edit.findViewById(R.id.make_default)).isChecked());
		type(edit, R.id.pin, "560002");
		tap(edit.getWindow().getDecorView(), "Update Address");
		waitForStart(edit);
		SelectLandmark landmark = follow(edit, SelectLandmark.class);
		assertEquals(added.getString("address_id"), landmark.getIntent().getStringExtra("ADDRESS_ID"));
		tapRow(list(landmark), R.id.name, "Richmond Circle");
		waitForStart(landmark);
		// The Richmond Circle landmark puts the user on store 102.
		assertEquals("102", prefs.getString("STORE_CODE", null));

		tap(shop.findViewById(R.id.container), "Addresses");
		CompoundButton oldDefault = (CompoundButton) row(list(shop), R.id.name, "Cubbon Road").findViewById(R.id.dft);
		assertFalse(oldDefault.isChecked());
		oldDefault.performClick();
		// Making Cubbon Road the default again restores store 101 before its landmark picker is
		// followed.
		assertEquals("101", prefs.getString("STORE_CODE", null));
		follow(shop, MainActivity.class);
		row(list(shop), R.id.name, "Richmond Circle").findViewById(R.id.btn_delete).performClick();
		alertSays("Delete selected Address?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		final ListView list = list(shop);
		// Deleting one of the two addresses must leave one row and the toast.
		waitUntil("the address list without it", () -> list.getAdapter().getCount() == 1 && "Address deleted".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void offlineTheEditFormsStateAndCityPickersOpenEmpty() {
		loggedInAs("1", "101");
		// With no active network ConnectionDetector reports offline, so both pickers must open
		// with no rows.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		EditAddress edit = Robolectric.buildActivity(EditAddress.class, new Intent(app, EditAddress.class).putExtra("ADDRESS_ID", "1")).setup().get();
		for (String picker : new String[] { "Select State", "Select City" }) {
			tap(edit.getWindow().getDecorView(), picker);
			assertEquals(0, ((ListView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView()).getAdapter().getCount());
			ShadowAlertDialog.getLatestAlertDialog().dismiss();
		}
	}

	@Test
	public void addressesAndOrderDetailsTurnedWhileLoadingLoadAgain() {
		loggedInAs("1", "101");
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		shadowOf(c.get()).clickMenuItem(R.id.menu_my_account);
		shadowOf(Looper.getMainLooper()).idle();
		synchronized (BackendServer.class) { // the server answers after the turn
			tap(c.get().findViewById(R.id.container), "Addresses");
			// The recreated activity must send the request again and show its reply once the lock
			// is released, here the Cubbon Road address.
			c.recreate();
		}
		waitForText(c.get().findViewById(R.id.container), "Cubbon Road");
		tap(c.get().findViewById(R.id.container), "Recent Orders");
		ListView orders = list(c.get());
		rowAt(orders, R.id.order_number, "FWX9002");
		synchronized (BackendServer.class) {
			tapRow(orders, R.id.order_number, "FWX9002");
			c.recreate();
		}
		// Order FWX9002 has three lines, which the new activity must load after the turn.
		waitUntil("the order's lines", () -> list(c.get()).getAdapter().getCount() == 3);
	}

	@Test
	public void recentOrdersShowAnOrdersDetailsAndReorderFillsTheCart() {
		MainActivity shop = myAccount("1", "101", "Recent Orders");
		tapRow(list(shop), R.id.order_number, "FWX9002");
		View screen = shop.findViewById(R.id.container);
		waitForText(screen, "Reorder");
		waitUntil("the order's lines", () -> list(shop).getAdapter().getCount() == 3);
		tap(screen, "Reorder");
		// Reordering FWX9002's three lines sets the badge to 3.
		waitUntil("the cart badge", () -> text(shop, R.id.action_bar_btn_cart_count).equals("3"));
		assertEquals("3 items of order FWX9002 added to your cart", ShadowToast.getTextOfLatestToast());

		// A store that sells none of the order's items refuses it: its message shows and the badge keeps the cart's count.
		final MainActivity elsewhere = myAccount("1", "999", "Recent Orders");
		// A new shop's badge already shows 3, the count the server keeps from the reorder above.
		waitUntil("the cart badge", () -> text(elsewhere, R.id.action_bar_btn_cart_count).equals("3"));
		tapRow(list(elsewhere), R.id.order_number, "FWX9002");
		View there = elsewhere.findViewById(R.id.container);
		waitForText(there, "Reorder");
		waitUntil("the order's lines", () -> list(elsewhere).getAdapter().getCount() == 3);
		tap(there, "Reorder");
		waitUntil("the refusal", () -> "None of the items of this order are available now".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("3", text(elsewhere, R.id.action_bar_btn_cart_count));
	}

	@Test
	public void logoutClearsTheLoginAndReturnsToWelcome() {
		MainActivity shop = myAccount("1", "101", "Logout");
		// Logout must clear all three login values, leaving no user or store for the next start.
		assertFalse(prefs.getBoolean("LOGGED", true));
		assertEquals("", prefs.getString("USER_ID", null));
		assertEquals("", prefs.getString("STORE_CODE", null));
		follow(shop, WelcomeActivity.class);
	}
}
