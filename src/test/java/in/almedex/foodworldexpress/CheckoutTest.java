/*
 * Drives checkout under Robolectric, starting each test from a server-side cart of two lines for
 * user 1 at store 101. chooseSlot is the shared path: it loads the slot list, taps a payment type,
 * picks the slot and waits for the 425.00 total, and placeCashOrder and openWallet build on it.
 * Outcomes are checked on screen and also by asking the server for recent orders and the cart.
 * Several tests recreate an activity while a request is still pending, to show that the order is
 * neither sent nor placed twice.
 */
package in.almedex.foodworldexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.mobikwik.sdk.MobikwikSDK;
import com.mobikwik.sdk.lib.MKTransactionResponse;

import in.almedex.foodworldexpress.response.WalletResponseActivity;

import backend.BackendServer;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Checkout: delivery slot, confirmation, cash on delivery, wallet payment, exit. */
public class CheckoutTest extends AppTest {

	/**
	 * Must match the slot text the server lists, since chooseSlot waits for it and the bill and
	 * preferences are checked against it.
	 */
	static final String SLOT = "Tomorrow 10 AM - 1 PM";

	@Before
	public void cartOfTwoLines() throws Exception {
		// The cart calls send user 1 and store 101, so the app's preferences must name the same
		// user and store or the screens would load another cart.
		loggedInAs("1", "101");
		// Both lines go through the server before any screen opens, so every screen in a test
		// reads the same cart: 2 x 180.00 = 360.00, plus 35.00 gives 395.00, plus 30.00 delivery
		// gives the 425.00 the tests wait for.
		addToCart("P1003", 2); // 2 x 180.00
		addToCart("P2002", 1); // 35.00; sub total 395.00 + delivery 30.00
	}

	/** Adds to the cart through the server's cart endpoint, as the product lists call it. */
	JSONObject addToCart(String sku, int qty) {
		List<NameValuePair> p = new ArrayList<NameValuePair>();
		p.add(new BasicNameValuePair("user_id", "1"));
		p.add(new BasicNameValuePair("store_code", "101"));
		p.add(new BasicNameValuePair("sku_code", sku));
		p.add(new BasicNameValuePair("qty", String.valueOf(qty)));
		// The unit text goes as the literal string "null", the same way the product lists send it.
		p.add(new BasicNameValuePair("UM_Text", "null"));
		p.add(new BasicNameValuePair("APP_ID", "FWX01"));
		return server("add_item_to_cart1.php", p);
	}

	/** Opens the delivery slot screen, picks the payment type and the slot, and waits for the totals. */
	ActivitySelectDeliverySlot chooseSlot(String payment) {
		ActivitySelectDeliverySlot a = Robolectric.buildActivity(ActivitySelectDeliverySlot.class).setup().get();
		final View root = a.getWindow().getDecorView();
		// The slot list loads in the background, so the payment tap waits until the slot is on
		// screen.
		waitForText(root, SLOT);
		tap(root, payment);
		ListView lv = (ListView) a.findViewById(android.R.id.list);
		// Robolectric lays out no list rows by itself; without populateItems, getChildAt would
		// return null and the item click would have no row to act on.
		shadowOf(lv).populateItems();
		// Position 1 is the row whose slot is SLOT; the first test checks this through the
		// DELIVERY_SLOT preference.
		lv.performItemClick(lv.getChildAt(1), 1, 1);
		// The totals arrive from the server only after a slot is chosen, so 425.00 on screen shows
		// that the reply was handled.
		waitForText(root, "425.00");
		return a;
	}

	ActivitySelectDeliverySlot placeCashOrder() {
		ActivitySelectDeliverySlot a = chooseSlot("Cash On Delivery");
		tap(a.getWindow().getDecorView(), "Confirm Order");
		// A product name from the cart appears only once the placed order's bill comes back.
		waitForText(a.getWindow().getDecorView(), "Basmati Rice 1 kg");
		return a;
	}

	String recentOrders() {
		// The server's helper query runs as user 1 at store 101, so this returns the orders placed
		// by the tests' logged-in user.
		return server("get_recent_orders.php", new ArrayList<NameValuePair>()).toString();
	}

	@Test
	public void choosingSlotAndPaymentShowsTheCartsCountAndTotals() {
		ActivitySelectDeliverySlot a = chooseSlot("Cash On Delivery");
		assertEquals(SLOT, prefs.getString("DELIVERY_SLOT", ""));
		assertEquals("Cash On Delivery", text(a, R.id.payment_type));
		// This counts cart lines, not units: P1003 x 2 and P2002 x 1 give 2, not 3.
		assertEquals("2", text(a, R.id.total_item_count));
		assertEquals("395.00", text(a, R.id.sub_total));
		assertEquals("30.00", text(a, R.id.shipping_charges));
		assertEquals("425.00", text(a, R.id.total));
	}

	@Test
	public void cashOnDeliveryPlacesTheOrderAndShowsTheBill() {
		ActivitySelectDeliverySlot a = placeCashOrder();
		String bill = texts(a.getWindow().getDecorView());
		assertTrue(bill, bill.contains("Onion 1 kg") && bill.contains("360.00") && bill.contains("425.00"));
		assertTrue(bill, bill.contains(SLOT));
		assertEquals("0", text(a, R.id.action_bar_btn_cart_count));
		// After the order the server's cart must be empty, not just the badge on screen.
		assertEquals("Your cart is empty", server("get_cart_products.php", new ArrayList<NameValuePair>()).optString("message"));
		assertTrue(recentOrders(), recentOrders().contains("Cash on Delivery"));
	}

	/** Opens the wallet from the confirmation and waits for the pending order's total. */
	CheckoutActivity openWallet() {
		ActivitySelectDeliverySlot a = chooseSlot("Wallet");
		// Tapping Wallet shows the label "Payment Gateway" in the payment type field.
		assertEquals("Payment Gateway", text(a, R.id.payment_type));
		tap(a.getWindow().getDecorView(), "Confirm Order");
		// Confirming with the wallet closes the slot screen and hands over to CheckoutActivity,
		// which follow then opens with the same intent.
		assertTrue(a.isFinishing());
		CheckoutActivity checkout = follow(a, CheckoutActivity.class);
		// The pending order's total reaches the screen from the server in the background.
		waitForText(checkout.getWindow().getDecorView(), "Rs. 425.00");
		return checkout;
	}

	@Test
	public void walletAnswersUnpaidAndTheOrderStaysUnpaid() {
		CheckoutActivity checkout = openWallet();
		String orderId = text(checkout, R.id.tv_order_id);
		ShadowActivity.IntentForResult sent = shadowOf(checkout).getNextStartedActivityForResult();
		assertEquals(MobikwikSDK.class.getName(), sent.intent.getComponent().getClassName());
		// The wallet activity is run with the exact intent the checkout sent, and its own result
		// code and intent are then handed back, so no payment is made.
		Activity sdk = Robolectric.buildActivity(MobikwikSDK.class, sent.intent).setup().get();
		shadowOf(checkout).receiveResult(sent.intent, shadowOf(sdk).getResultCode(), shadowOf(sdk).getResultIntent());
		WalletResponseActivity response = follow(checkout, WalletResponseActivity.class);
		String shown = texts(response.getWindow().getDecorView());
		// The response screen names the order id read from the checkout screen, which ties the
		// result to that order.
		assertTrue(shown, shown.contains("1: Wallet payment for order " + orderId + " was not made"));
		assertTrue(shown, shown.contains("The payment was not completed."));
		// Without a payment the order stays on the server as Payment Pending, not Placed or Paid.
		assertTrue(recentOrders(), recentOrders().contains("Payment Pending"));
	}

	@Test
	public void paidWalletMarksTheOrderPaidAndShowsTheBill() {
		CheckoutActivity checkout = openWallet();
		ShadowActivity.IntentForResult sent = shadowOf(checkout).getNextStartedActivityForResult();
		MKTransactionResponse paid = new MKTransactionResponse();
		// A transaction response built by hand with status code "0" and OK stands in for a
		// completed payment, under the extra key the response path reads.
		paid.statusCode = "0";
		paid.statusMessage = "Payment successful";
		shadowOf(checkout).receiveResult(sent.intent, Activity.RESULT_OK, new Intent().putExtra("MK_EXT_TXN_RESP", paid));
		WalletResponseActivity response = follow(checkout, WalletResponseActivity.class);
		View root = response.getWindow().getDecorView();
		waitForText(root, "Basmati Rice 1 kg");
		String bill = texts(root);
		assertTrue(bill, bill.contains("Payment successful") && bill.contains("425.00") && bill.contains("paid by wallet"));
		// The quotes match the whole status value, so a status such as "Unpaid" would not match.
		assertTrue(recentOrders(), recentOrders().contains("\"Paid\""));
		assertEquals("Your cart is empty", server("get_cart_products.php", new ArrayList<NameValuePair>()).optString("message"));
	}

	@Test
	public void confirmOrderScreenOpensPlaceOrderWhichPlacesCashOnDelivery() {
		// This test skips the slot screen, so the slot the later screens read is written directly.
		prefs.edit().putString("DELIVERY_SLOT", SLOT).commit();
		ActivityConfirmOrder confirm = Robolectric.buildActivity(ActivityConfirmOrder.class).setup().get();
		tap(confirm.getWindow().getDecorView(), "Confirm Order");
		ActivityPlaceOrder placed = follow(confirm, ActivityPlaceOrder.class);
		waitForText(placed.getWindow().getDecorView(), "Basmati Rice 1 kg");
		assertEquals("0", text(placed, R.id.action_bar_btn_cart_count));
		assertTrue(recentOrders(), recentOrders().contains("Cash on Delivery"));
	}

	@Test
	public void aWalletOrderTheServerRefusesShowsItsMessageAndOpensNoWallet() {
		loggedInAs("2", "101"); // whose cart is empty
		CheckoutActivity checkout = Robolectric.buildActivity(CheckoutActivity.class).setup().get();
		AccountTest.alertSays("Your cart is empty");
		// A refused order must start no activity for a result, so the wallet SDK never opens.
		assertNull(shadowOf(checkout).getNextStartedActivityForResult());
		assertFalse(checkout.findViewById(R.id.btn_proceed_to_payment).isEnabled());
	}

	@Test
	public void walletCheckoutTurnedKeepsItsOrderAndPlacesNoOther() {
		prefs.edit().putString("DELIVERY_SLOT", SLOT).commit();
		ActivityController<CheckoutActivity> c = Robolectric.buildActivity(CheckoutActivity.class).setup();
		// The first order id must be on screen before the turn, so it can be compared afterwards.
		waitForText(c.get().getWindow().getDecorView(), "Rs. 425.00");
		String orderId = text(c.get(), R.id.tv_order_id);
		// The lock keeps back any server answer until after recreate; any request the recreated
		// activity sends would then still show its progress dialog here.
		synchronized (BackendServer.class) { // a second order would still be on its way
			c.recreate();
			assertFalse("the order is placed again", ShadowDialog.getLatestDialog().isShowing());
		}
		// The same order id and total after the turn show that the recreated screen kept its order
		// rather than asking for a new one.
		assertEquals(orderId, text(c.get(), R.id.tv_order_id));
		assertEquals("Rs. 425.00", text(c.get(), R.id.tv_total_amout));
		assertTrue(c.get().findViewById(R.id.btn_proceed_to_payment).isEnabled());
	}

	@Test
	public void placeOrderTurnedWhileSendingSendsTheOrderOnce() {
		prefs.edit().putString("DELIVERY_SLOT", SLOT).commit();
		// Building and recreating the activity inside the lock means the first request's reply can
		// only arrive after the turn.
		synchronized (BackendServer.class) { // the server answers after the turn
			ActivityController<ActivityPlaceOrder> c = Robolectric.buildActivity(ActivityPlaceOrder.class).setup();
			c.recreate();
			assertFalse("the order is sent again", ShadowDialog.getLatestDialog().isShowing());
		}
		// The bill is logged under this tag when a reply is handled, so waiting for one entry
		// shows that the order's reply arrived.
		waitUntil("the order's reply", () -> ShadowLog.getLogsForTag("Bill Products: ").size() > 0);
		assertTrue(recentOrders(), recentOrders().contains("\"Placed\""));
		// Exactly one log entry shows that the reply was handled once, even though the activity
		// was created twice.
		assertEquals(1, ShadowLog.getLogsForTag("Bill Products: ").size());
	}

	@Test
	public void exitAfterAnOrderClosesTheApp() {
		ActivitySelectDeliverySlot a = placeCashOrder();
		tap(a.getWindow().getDecorView(), "Exit App");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The exit starts ShutdownActivity from the application, so the check reads the
		// application's started intents rather than the activity's.
		Intent exit = shadowOf(app).getNextStartedActivity();
		assertEquals(ShutdownActivity.class.getName(), exit.getComponent().getClassName());
		// The flags must be exactly clear task plus new task, which removes every other screen of
		// the app.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK, exit.getFlags());
		// ShutdownActivity finishes itself as soon as it is set up.
		assertTrue(Robolectric.buildActivity(ShutdownActivity.class, exit).setup().get().isFinishing());
	}

	@Test
	public void deliverySlotsTurnedWhileLoadingLoadAgain() {
		// The turn comes before the server answers, so the slot appearing shows that the recreated
		// screen loads the list again.
		waitForText(openAndTurn(ActivitySelectDeliverySlot.class).getWindow().getDecorView(), SLOT);
	}

	@Test
	public void withoutAStoreTheServersMessageIsShownAndNoSlotListed() {
		// An empty store code makes the server answer with a message instead of slots.
		loggedInAs("2", "");
		ActivitySelectDeliverySlot a = Robolectric.buildActivity(ActivitySelectDeliverySlot.class).setup().get();
		waitForText(a.getWindow().getDecorView(), "Please select a store first");
		// The adapter stays empty, so the message is the only thing shown.
		assertEquals(0, ((ListView) a.findViewById(android.R.id.list)).getAdapter().getCount());
	}
}
