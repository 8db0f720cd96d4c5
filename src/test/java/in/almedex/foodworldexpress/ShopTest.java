/*
 * Drives the shop screens of MainActivity under Robolectric and checks what they show and send
 * against the server's replies. Each test starts on the welcome screen, which openShop waits for
 * once the badge shows the server's cart count. Tests then act through small helpers: top and
 * topView give the fragment in the container, row and rowIn find the list row showing a text, and
 * press, tap and menu click. The waits settle, waitTop and waitToast poll through waitUntil rather
 * than assume a reply has already arrived. The fields shop, main and screen hold the activity
 * being driven, and rotate rereads main and screen after recreating it.
 */
package in.almedex.foodworldexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;

/**
 * The shop's jobs from MainActivity, as seed user 1 of store 101, against the replacement server.
 * A tall screen keeps every row of the seed's lists on it.
 */
@Config(qualifiers = "w400dp-h2400dp")
public class ShopTest extends AppTest {

	/**
	 * Controller of the shop activity; rotate recreates through it, after which main and screen
	 * must be read from it again.
	 */
	ActivityController<MainActivity> shop;
	MainActivity main;
	View screen;

	@Before
	public void openShop() {
		loggedInAs("1", "101");
		// setup takes the activity through create, start and resume, so its first screen and its
		// first requests begin here.
		shop = Robolectric.buildActivity(MainActivity.class).setup();
		main = shop.get();
		screen = main.getWindow().getDecorView();
		// The badge shows the count only once the server has answered, and "0" also means this
		// user starts with no cart lines.
		waitUntil("the server's cart count", () -> badge().equals("0"));
		assertTrue(top() instanceof FragmentWelcome);
	}

	/**
	 * The fragment now in the container, that is, the top screen; null while none has been added.
	 */
	Fragment top() {
		return main.getSupportFragmentManager().findFragmentById(R.id.container);
	}

	View topView() {
		return top().getView();
	}

	String badge() {
		return text(main, R.id.action_bar_btn_cart_count);
	}

	void waitTop(final String text) {
		waitUntil("\"" + text + "\" on the top screen", () -> texts(topView()).contains(text));
	}

	void waitToast(final String text) {
		// Matches only the latest toast, so an earlier toast with the same text would pass unless
		// press has reset the toasts first.
		waitUntil("toast " + text, () -> text.equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The list row, on the top screen, that shows this text. */
	View row(String text) {
		return rowIn(topView(), text);
	}

	static View rowIn(final View root, final String text) {
		// Polls until the row appears, then looks it up again so the returned view is the current
		// one, not one seen during the wait.
		waitUntil("row " + text, () -> rowOf(root, text) != null);
		return rowOf(root, text);
	}

	private static View rowOf(View root, String text) {
		// Climbs from the view showing the text to the ancestor whose parent is a ListView, which
		// is the row; null if the text is not shown or is not inside a list.
		View v = viewWithText(root, text);
		while (v != null && !(v.getParent() instanceof ListView)) {
			// A parent that is not a View, such as the view root, ends the climb with null.
			v = v.getParent() instanceof View ? (View) v.getParent() : null;
		}
		return v;
	}

	static void tapRowIn(View root, String text) {
		clickRowIn(root, text);
		waitUntil("idle", () -> true);
	}

	/** Clicks the row; what the click starts is left to run. */
	static void clickRowIn(View root, String text) {
		View row = rowIn(root, text);
		// rowOf only returns a view whose parent is a ListView, so this cast holds.
		ListView list = (ListView) row.getParent();
		int position = list.getPositionForView(row);
		// Going through performItemClick with the adapter's position and id reaches the list's
		// item-click listener, as a tap on the row would.
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
	}

	/**
	 * Recreates the shop, as a rotation does, before the running request's reply is handled; the
	 * new top screen shows this row.
	 */
	void rotate(String row) {
		// recreate destroys this activity and builds a new one from its saved state, so the old
		// main and screen no longer show anything and are read again below.
		shop.recreate();
		main = shop.get();
		screen = main.getWindow().getDecorView();
		// Waiting for the row shows that the recreated screen has loaded again.
		row(row);
	}

	void tapRow(String text) {
		tapRowIn(topView(), text);
	}

	void press(View row, int id) {
		// Clearing the toasts first lets the next waitToast tell this click's toast from an
		// earlier one with the same text, such as two "Cart updated" in a row.
		ShadowToast.reset();
		row.findViewById(id).performClick();
	}

	void menu(int id) {
		// clickMenuItem calls the activity's options-item handling directly; settle then waits for
		// the new screen's load.
		shadowOf(main).clickMenuItem(id);
		settle();
	}

	/** Waits until the latest request's progress dialog is gone. */
	static void settle() {
		// Done when no dialog has been shown yet or the latest one is hidden; dialogs shown before
		// the latest are not looked at.
		waitUntil("the reply", () -> ShadowDialog.getLatestDialog() == null || !ShadowDialog.getLatestDialog().isShowing());
	}

	void pressBack() {
		// Back needs both events, because the activity acts on the key-up that follows a tracked
		// key-down.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		waitUntil("idle", () -> true);
	}

	String qty(View row) {
		// The field's text as shown, not the server's count; it is empty after a setText("").
		return ((EditText) row.findViewById(R.id.qty_text)).getText().toString();
	}

	/** On the detail of a product 2 in the cart, + then the screen's own Back button. */
	void plusOnTheDetailThenItsBack() {
		// The field reads 2 only after the product's reply has filled the screen, so the + below
		// starts from 2 and should make 3.
		waitUntil("the detail view", () -> top() instanceof FragmentPDV && qty(topView()).equals("2"));
		press(topView(), R.id.cat_item_plus);
		waitToast("Cart updated");
		tap(topView(), "Back");
	}

	void openRice() {
		menu(R.id.menu_categories);
		tapRow("Staples");
		tapRow("Rice and Poha");
		tapRow("Rice");
		// The title carries the product count, here 2, and only appears once the list has loaded.
		waitTop("Rice (2)");
	}

	@Test
	public void browsesFromMajorCategoryToTheProductList() {
		openRice();
		assertTrue(texts(topView()).contains("Sona Masoori Rice 5 kg"));
		assertTrue(texts(topView()).contains("Basmati Rice 1 kg"));
		assertTrue(top() instanceof FragmentLoadProducts);
	}

	@Test
	public void productDetailAddsAndChangesTheQuantityAndTheListShowsItOnBack() {
		openRice();
		// Tapping the product's name, not its Add button, opens the detail.
		tap(row("Basmati Rice 1 kg"), "Basmati Rice 1 kg");
		waitUntil("the detail view", () -> top() instanceof FragmentPDV && viewWithText(topView(), "Add") != null);
		tap(topView(), "Add");
		waitToast("Basmati Rice 1 kg added to your cart");
		// The badge counts cart lines, so the first Add makes 1.
		assertEquals("1", badge());
		((EditText) topView().findViewById(R.id.qty_text)).setText("");
		// With the field cleared to none, this + asks for 1 and the next for 2, which is what the
		// list must show after Back.
		press(topView(), R.id.cat_item_plus);
		waitToast("Cart updated");
		press(topView(), R.id.cat_item_plus);
		waitToast("Cart updated");
		pressBack();
		assertTrue(top() instanceof FragmentLoadProducts);
		// Back reloads the list, so the row shows 2 only once the list's new reply has arrived.
		waitUntil("the reloaded row", () -> qty(row("Basmati Rice 1 kg")).equals("2"));
		// A product in the cart shows the quantity stepper in place of Add.
		assertTrue(row("Basmati Rice 1 kg").findViewById(R.id.row_quantitiy_change).isShown());
		assertTrue(viewWithText(row("Basmati Rice 1 kg"), "Add") == null);

		// The detail's own Back reloads the list as device Back does.
		tap(row("Basmati Rice 1 kg"), "Basmati Rice 1 kg");
		plusOnTheDetailThenItsBack();
		assertTrue(top() instanceof FragmentLoadProducts);
		// One more + on the detail took 2 to 3.
		waitUntil("the reloaded row", () -> qty(row("Basmati Rice 1 kg")).equals("3"));
	}

	@Test
	public void productListAddsChangesAndPicksAWeightVariant() {
		openRice();
		tap(row("Basmati Rice 1 kg"), "Add");
		waitToast("Basmati Rice 1 kg added to your cart");
		assertEquals("1", badge());
		press(row("Basmati Rice 1 kg"), R.id.cat_item_plus);
		waitToast("Cart updated");
		// 1 from Add plus one makes 2, both on the server and in the field.
		assertEquals("2", qty(row("Basmati Rice 1 kg")));
		press(row("Basmati Rice 1 kg"), R.id.cart_item_minus);
		waitToast("Cart updated");
		// A cleared quantity field counts as none.
		((EditText) row("Basmati Rice 1 kg").findViewById(R.id.qty_text)).setText("");
		press(row("Basmati Rice 1 kg"), R.id.cat_item_plus);
		waitToast("Cart updated");
		// 0 from the cleared field plus one gives 1, not the 1 + 1 the server held before.
		assertEquals("1", qty(row("Basmati Rice 1 kg")));

		// Tapping the weight opens a dialog listing the product's weights.
		tap(row("Sona Masoori Rice 5 kg"), "5 kg");
		tapRowIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "10 kg");
		// Picking 10 kg redraws the same row as the 10 kg item, with its own price of 820.
		View variant = row("Sona Masoori Rice 10 kg");
		assertTrue(texts(variant).contains("820"));
		tap(variant, "Add");
		waitToast("Sona Masoori Rice 10 kg added to your cart");
		// Each weight is its own cart line, so the badge reaches 2.
		assertEquals("2", badge());

		tap(screen, "Cart");
		waitTop("Items: 2");
		assertEquals("1", qty(row("Basmati Rice 1 kg")));
		assertEquals("1", qty(row("Sona Masoori Rice 10 kg")));
	}

	@Test
	public void aRefusedAddOnTheDetailKeepsItsWeightsAndTheBadge() {
		openRice();
		tap(row("Sona Masoori Rice 5 kg"), "Sona Masoori Rice 5 kg");
		waitUntil("the detail view", () -> top() instanceof FragmentPDV && viewWithText(topView(), "Add") != null);
		// The user logs out in another shop screen, comes back to this detail and taps Add.
		MainActivity other = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(other).clickMenuItem(R.id.menu_my_account);
		settle();
		tap(other.findViewById(R.id.container), "Logout");
		press(topView(), R.id.add_to_cart);
		waitToast("Please log in to use the cart");
		// A refused add leaves the badge at the server's 0.
		assertEquals("0", badge());
		tap(topView(), "5 kg");
		// The weight picker still opens and still lists 10 kg after the refusal.
		assertTrue(texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("10 kg"));
	}

	@Test
	public void searchListsTheMatchesOfThreeOrMoreCharactersAndRefusesFewer() {
		menu(R.id.menu_search);
		EditText text = (EditText) topView().findViewById(R.id.search_text);
		text.setText("ri");
		press(topView(), R.id.search_image_btn);
		// Two characters only raise this alert; no result list with a "Search (" title appears.
		assertEquals("Please Enter atleast 3 Characters", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(texts(topView()).contains("Search ("));

		text.setText("rice");
		press(topView(), R.id.search_image_btn);
		// "rice" matches 2 products; Red Poha, whose name does not contain the word, is left out.
		waitTop("Search (2)");
		assertTrue(texts(topView()).contains("Basmati Rice 1 kg"));
		assertTrue(texts(topView()).contains("Sona Masoori Rice 5 kg"));
		assertFalse(texts(topView()).contains("Red Poha 500 g"));
	}

	@Test
	public void offersOpenTheirProductsAndBuyOfferFillsTheCart() {
		menu(R.id.menu_offers);
		tapRow("Price Drop");
		waitTop("Price Drop (3)");
		assertTrue(texts(topView()).contains("Toor Dal 1 kg"));
		pressBack();

		tapRow("Mix and Match");
		tapRow("Breakfast Combo");
		waitTop("Filter Coffee 200 g");
		tap(topView(), "Buy Offer");
		// After Buy Offer the badge counts 3 cart lines.
		waitUntil("the offer in the cart", () -> badge().equals("3"));
		// Back from the campaign's products returns to the campaign list.
		pressBack();
		assertTrue(top() instanceof FragmentOfferCampMM);
		pressBack();

		tapRow("Offer Sets");
		tapRow("Monthly Staples Set");
		waitTop("Monthly Staples Set (3)");
		assertTrue(texts(topView()).contains("Onion 1 kg"));
		tap(screen, "Cart");
		// Opening the offer set left the cart at the combo's 3 lines.
		waitTop("Items: 3");
		assertEquals("2", qty(row("Tomato")));
	}

	@Test
	public void mixAndMatchRowsShowTheirOfferPriceAndTakeAClearedQuantity() {
		menu(R.id.menu_offers);
		tapRow("Mix and Match");
		tapRow("Dal Rice Combo");
		View basmati = row("Basmati Rice 1 kg");
		// The basmati has no offer price here, so that field is hidden.
		assertFalse(basmati.findViewById(R.id.offer_price).isShown());
		// Scrolling hands the basmati's row, which has no offer price, to the dal, which has one.
		ListView list = (ListView) basmati.getParent();
		// Passing the basmati's row as the convertView makes the adapter fill that same view for
		// position 1.
		list.getAdapter().getView(1, basmati, list);
		assertTrue(texts(basmati).contains("Toor Dal 1 kg"));
		// The hidden offer price must be shown again for a product that has one.
		assertTrue(basmati.findViewById(R.id.offer_price).isShown());
		// A cleared quantity field counts as none.
		((EditText) basmati.findViewById(R.id.qty_text)).setText("");
		press(basmati, R.id.cat_item_plus);
		// 0 from the cleared field plus one gives 1.
		assertEquals("1", qty(basmati));
	}

	@Test
	public void quickCartTypeListsItsProducts() {
		menu(R.id.menu_quick_cart);
		tapRow("Monthly Staples");
		waitTop("Monthly Staples (4)");
		assertTrue(texts(topView()).contains("Red Poha 500 g"));
		assertTrue(texts(topView()).contains("Out of Stock"));
	}

	@Test
	public void topSellersAreGroupedByCategoryAndTopBrandsListTheBrand() {
		tap(topView(), "Top Sellers");
		waitTop("Top Sellers (6)");
		String shown = texts(topView());
		// Each category's header comes before its products and appears once: Fresh Vegetables is
		// shown in one place only, and the onion ends before the fruits begin.
		assertTrue(shown.indexOf("Rice and Poha") < shown.indexOf("Sona Masoori Rice 5 kg"));
		assertTrue(shown.indexOf("Fresh Vegetables") < shown.indexOf("Tomato"));
		assertEquals(shown.indexOf("Fresh Vegetables"), shown.lastIndexOf("Fresh Vegetables"));
		assertTrue(shown.indexOf("Onion 1 kg") < shown.indexOf("Fresh Fruits"));

		// The brand list is opened by adding FragmentLoadProducts with the top_brands type, brand
		// B04 and its title straight into the container, and kept on the back stack.
		main.getSupportFragmentManager().beginTransaction()
				.add(R.id.container, FragmentLoadProducts.newInstance("top_brands", "B04", "Farm Fresh"), "FragLoadProds")
				.addToBackStack("FragLoadProds").commit();
		// The brand has 3 products; Green Tea belongs to another brand and must be absent.
		waitTop("Farm Fresh (3)");
		assertTrue(texts(topView()).contains("Banana Robusta 1 dozen"));
		assertFalse(texts(topView()).contains("Green Tea 25 bags"));
	}

	@Test
	public void aRecycledRowShowsTheStateOfItsNewProduct() {
		tap(topView(), "Top Sellers");
		View first = row("Sona Masoori Rice 5 kg");
		tap(first, "Add");
		waitUntil("one line", () -> badge().equals("1"));
		ListView list = (ListView) first.getParent();
		// Scrolling hands the first row's view to the last product.
		assertTrue(first == list.getAdapter().getView(5, first, list));
		assertTrue(texts(first).contains("Green Tea 25 bags"));
		assertTrue(texts(first).contains("Tea and Coffee"));
		// Green Tea is not in the cart, so the reused row must show Add again and hide the stepper
		// it had for the rice.
		assertTrue(viewWithText(first, "Add") != null);
		assertFalse(first.findViewById(R.id.row_quantitiy_change).isShown());
	}

	@Test
	public void homeLeadsToTheWaysInAndBackReturnsHome() {
		// buttons and screens pair up by index: each button must open the screen class at the same
		// index.
		String[] buttons = { "Shop by Category", "Offers", "Quick Cart", "Search" };
		Class<?>[] screens = { FragmentProductMajorCategory.class, FragmentOfferType.class, FragmentQuickCartType.class, FragmentLoadProducts.class };
		for (int i = 0; i < buttons.length; i++) {
			tap(topView(), buttons[i]);
			settle();
			// An exact class match, so a subclass of the expected screen would fail.
			assertEquals(screens[i], top().getClass());
			pressBack();
			assertTrue(top() instanceof FragmentWelcome);
		}
	}

	@Test
	public void planToBuyAddsGroupsChangesAndDeletes() {
		openRice();
		tap(row("Basmati Rice 1 kg"), "Plan to Buy");
		// Picking Daily in the plan dialog adds the product to that plan.
		tapRowIn(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "Daily");
		waitToast("Basmati Rice 1 kg added to your Daily plan");

		menu(R.id.menu_my_account);
		tap(topView(), "Plan to Buy");
		waitTop("Onion 1 kg");
		String shown = texts(topView());
		// The list is grouped by plan, each header before its products: Daily with the new
		// basmati, then Weekly with the onion.
		assertTrue(shown.indexOf("Daily") < shown.indexOf("Basmati Rice 1 kg"));
		assertTrue(shown.indexOf("Basmati Rice 1 kg") < shown.indexOf("Weekly"));
		assertTrue(shown.indexOf("Weekly") < shown.indexOf("Onion 1 kg"));

		// The plan rows have their own + and delete buttons, with ids apart from the cart's.
		press(row("Onion 1 kg"), R.id.cat_item_plus_ptb);
		waitToast("Plan quantity updated");
		press(row("Basmati Rice 1 kg"), R.id.ib_delete);
		waitToast("Removed from your plan");
		waitUntil("the row gone", () -> !texts(topView()).contains("Basmati Rice 1 kg"));
		// The deleted row's view now shows the onion, with its offer price.
		View onion = row("Onion 1 kg");
		assertTrue(onion.findViewById(R.id.offer_price).isShown());

		// Reloading the plan checks that the server kept both changes: the delete stayed, and the
		// onion's + left its quantity at 3.
		tap(topView(), "Plan to Buy");
		waitTop("Onion 1 kg");
		assertFalse(texts(topView()).contains("Basmati Rice 1 kg"));
		assertEquals("3", ((EditText) row("Onion 1 kg").findViewById(R.id.qty_text_ptb)).getText().toString());
		((EditText) row("Onion 1 kg").findViewById(R.id.qty_text_ptb)).setText("");
		press(row("Onion 1 kg"), R.id.cat_item_plus_ptb);
		waitToast("Plan quantity updated");
		// 0 from the cleared field plus one gives 1.
		assertEquals("1", ((EditText) row("Onion 1 kg").findViewById(R.id.qty_text_ptb)).getText().toString());
	}

	@Test
	public void cartChangesQuantitiesDeletesOpensAProductAndChecksOut() {
		openRice();
		tap(row("Sona Masoori Rice 5 kg"), "Add");
		waitUntil("one line", () -> badge().equals("1"));
		tap(row("Basmati Rice 1 kg"), "Add");
		waitUntil("two lines", () -> badge().equals("2"));
		tap(screen, "Cart");
		// The sub total of 569 is one Sona Masoori at 389 plus one basmati at 180, and each + on
		// the basmati adds 180: 749, then 929.
		waitTop("Sub Total: Rs.569.00");
		// At 569 there is no delivery charge.
		assertTrue(texts(topView()).contains("Delivery Charges: Rs.0.00"));

		press(row("Basmati Rice 1 kg"), R.id.cat_item_plus);
		waitTop("Sub Total: Rs.749.00");
		press(row("Basmati Rice 1 kg"), R.id.cat_item_plus);
		waitTop("Sub Total: Rs.929.00");
		// 3 basmati at 180 make the line's 540.
		assertTrue(texts(row("Basmati Rice 1 kg")).contains("Rs.540.00"));
		press(row("Sona Masoori Rice 5 kg"), R.id.delete_cart_item);
		waitTop("Items: 1");
		waitUntil("the row gone", () -> !texts(topView()).contains("Sona Masoori Rice 5 kg"));
		assertTrue(texts(topView()).contains("Delivery Charges: Rs.0.00"));
		// With only the basmati left, the grand total is its 540 and delivery is still free.
		assertTrue(texts(topView()).contains("Grand Total: Rs.540.00"));
		assertEquals("1", badge());
		// The redrawn row keeps the server's quantity, and the next tap counts from it.
		assertEquals("3", qty(row("Basmati Rice 1 kg")));
		press(row("Basmati Rice 1 kg"), R.id.cart_item_minus);
		// Minus from 3 gives 2 at 180, which is 360; a grand total of 390 means a delivery charge
		// of 30 applies below the free-delivery limit that 540 reached.
		waitTop("Grand Total: Rs.390.00");
		assertTrue(texts(row("Basmati Rice 1 kg")).contains("Rs.360.00"));

		// Tapping the product's image in the cart opens its detail.
		press(row("Basmati Rice 1 kg"), R.id.image);
		plusOnTheDetailThenItsBack();
		// The detail's Back returns to the cart, not to a product list.
		assertTrue(top() instanceof FragmentShoppingCart);
		waitUntil("the reloaded cart", () -> qty(row("Basmati Rice 1 kg")).equals("3"));
		tap(topView(), "Checkout");
		follow(main, ActivitySelectDeliverySlot.class);
	}

	@Test
	public void minusAtOneRemovesFromTheListButKeepsOneInTheCart() {
		openRice();
		tap(row("Basmati Rice 1 kg"), "Add");
		waitUntil("one line", () -> badge().equals("1"));
		press(row("Basmati Rice 1 kg"), R.id.cart_item_minus);
		// On a list, minus at 1 removes the line: the toast appears, the badge drops to 0 and the
		// field shows 0.
		waitToast("Item removed from your cart");
		assertEquals("0", badge());
		assertEquals("0", qty(row("Basmati Rice 1 kg")));

		press(row("Basmati Rice 1 kg"), R.id.cat_item_plus);
		waitUntil("one line again", () -> badge().equals("1"));
		tap(screen, "Cart");
		waitTop("Items: 1");
		// In the cart, minus at 1 keeps the quantity at 1: the line and its 180 sub total stay.
		press(row("Basmati Rice 1 kg"), R.id.cart_item_minus);
		settle();
		assertEquals("1", qty(row("Basmati Rice 1 kg")));
		assertTrue(texts(topView()).contains("Items: 1"));
		assertTrue(texts(topView()).contains("Sub Total: Rs.180.00"));
	}

	@Test
	public void badgeCountsCartLinesAsTheServerDoesAndANewShopStartsWithIt() {
		openRice();
		tap(row("Basmati Rice 1 kg"), "Add");
		waitUntil("one line", () -> badge().equals("1"));
		press(row("Basmati Rice 1 kg"), R.id.cat_item_plus);
		waitToast("Cart updated");
		// + on an existing line changes its quantity, not the number of lines.
		assertEquals("1", badge());
		// A new activity asks the server for the count, so its badge must start at 1; main is
		// replaced because badge reads through it.
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitUntil("the server's count", () -> badge().equals("1"));
	}

	@Test
	public void backReturnsThroughTheRootScreensAndLeavesFromHome() {
		menu(R.id.menu_categories);
		View drawer = main.findViewById(R.id.left_drawer);
		((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(drawer, false);
		// The drawer was opened without animation (false), so its rows can be tapped at once;
		// Beverages puts a category screen over the major categories.
		tapRowIn(drawer, "Beverages");
		settle();
		menu(R.id.menu_offers);
		menu(R.id.menu_search);
		// Each Back shows the screen before; the user waits for it to load, as its dialog asks.
		Class<?>[] before = { FragmentOfferType.class, FragmentProductCategory.class, FragmentProductMajorCategory.class };
		// Going back from search, the screens come in reverse order of opening: offers, then the
		// Beverages category screen, then the major categories.
		for (Class<?> shown : before) {
			pressBack();
			settle();
			assertEquals(shown, top().getClass());
		}
		menu(R.id.menu_home);
		pressBack();
		// Back on the home screen finishes the activity instead of going back to another screen.
		assertTrue(main.isFinishing());
	}

	@Test
	public void drawerListsTheMajorCategoriesAndOpensOne() {
		DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout);
		final View list = main.findViewById(R.id.left_drawer);
		drawer.openDrawer(list, false);
		final View beverages = rowIn(list, "Beverages");
		assertTrue(texts(list).contains("Staples"));
		assertTrue(viewWithText(beverages, "Add") == null);
		// The category image is waited for, since it can be set after the row's text.
		waitUntil("the category image", () -> ((ImageView) beverages.findViewById(R.id.image)).getDrawable() != null);
		tapRowIn(list, "Beverages");
		assertTrue(top() instanceof FragmentProductCategory);
		waitTop("Tea and Coffee");
	}

	@Test
	public void menuOpensEachRootScreen() {
		// ids and screens pair up by index, like the arrays below.
		int[] ids = { R.id.menu_categories, R.id.menu_offers, R.id.menu_quick_cart, R.id.menu_search, R.id.menu_my_account, R.id.menu_policies, R.id.menu_home };
		Class<?>[] screens = { FragmentProductMajorCategory.class, FragmentOfferType.class, FragmentQuickCartType.class, FragmentLoadProducts.class,
				FragmentMyAccounts.class, FragmentPolicies.class, FragmentWelcome.class };
		for (int i = 0; i < ids.length; i++) {
			menu(ids[i]);
			assertEquals(screens[i], top().getClass());
		}
		int[] starts = { R.id.menu_store_locator, R.id.menu_healthy_eating, R.id.menu_order_feedback, R.id.menu_contact_us };
		Class<?>[] activities = { ActivityStoreLocator.class, ActivityHealthyEating.class, ActivityOrderFeedback.class, ActivityContactUs.class };
		for (int i = 0; i < starts.length; i++) {
			menu(starts[i]);
			// These items start other activities, not screens; getNextStartedActivity takes each
			// recorded start in turn, so each check sees the intent of its own menu item.
			assertEquals(activities[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void aSecondSearchTappedBeforeTheFirstIsAnsweredShowsEachMatchOnce() {
		menu(R.id.menu_search);
		((EditText) topView().findViewById(R.id.search_text)).setText("rice");
		// The server answers the first tap after the second: a task ahead of both holds the queue.
		CountDownLatch secondTap = new CountDownLatch(1);
		// SERIAL_EXECUTOR runs its tasks one at a time in the order given, so nothing queued after
		// this task starts until the latch opens.
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				secondTap.await();
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		});
		press(topView(), R.id.search_image_btn);
		press(topView(), R.id.search_image_btn);
		// Both taps are in, so opening the latch lets the queued loads run in their order.
		secondTap.countDown();
		// A task queued after both loads runs once both have handed their replies to the main looper.
		FutureTask<Void> later = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(later);
		waitUntil("both replies", later::isDone);
		// Idling the main looper runs the results posted by both loads, the second after the
		// first.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(texts(topView()).contains("Search (2)"));
		// Two rows: the second reply replaced the first instead of being added to it, which would
		// have made 4.
		assertEquals(2, ((ListFragment) top()).getListView().getAdapter().getCount());
		// Each tap's progress dialog must have been closed.
		for (Dialog shown : ShadowDialog.getShownDialogs())
			assertFalse(shown.isShowing());
	}

	@Test
	public void rotatingWhileACatalogueScreenLoadsShowsItAgain() {
		// No settle here, so the rotation comes before the categories' reply is handled; the later
		// clickRowIn calls keep the same order.
		shadowOf(main).clickMenuItem(R.id.menu_categories);
		rotate("Staples");
		clickRowIn(topView(), "Staples");
		rotate("Rice and Poha");
		clickRowIn(topView(), "Rice and Poha");
		rotate("Rice");
		clickRowIn(topView(), "Rice");
		rotate("Basmati Rice 1 kg");
		// A plain click on the name opens the detail, and the rotation again comes before its
		// reply.
		viewWithText(row("Basmati Rice 1 kg"), "Basmati Rice 1 kg").performClick();
		// Add shows on the recreated detail once it has loaded.
		rotate("Add");
		assertTrue(top() instanceof FragmentPDV);
		assertTrue(texts(topView()).contains("Basmati Rice 1 kg"));
	}

	@Test
	public void rotatingWhileAnOfferOrQuickCartScreenLoadsShowsItAgain() {
		shadowOf(main).clickMenuItem(R.id.menu_quick_cart);
		rotate("Monthly Staples");
		shadowOf(main).clickMenuItem(R.id.menu_offers);
		rotate("Mix and Match");
		clickRowIn(topView(), "Mix and Match");
		rotate("Breakfast Combo");
		clickRowIn(topView(), "Breakfast Combo");
		rotate("Filter Coffee 200 g");
		// Buy Offer is clicked without waiting, so the rotation comes before its reply.
		viewWithText(topView(), "Buy Offer").performClick();
		rotate("Filter Coffee 200 g");
		// The one Buy Offer gave the cart its 3 lines.
		waitUntil("the offer in the cart", () -> badge().equals("3"));
		// BackendServer's serve takes this same class lock before answering, so holding it keeps
		// the Cart request's reply back until recreate has run.
		synchronized (BackendServer.class) { // the server answers after the turn
			tap(screen, "Cart");
			shop.recreate();
		}
		// Only main is read again, because waitTop reads the top screen through main.
		main = shop.get();
		waitTop("Items: 3");
	}
}
