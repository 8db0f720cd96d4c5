/*
 * Checks the app's info screens against the replacement server, with the preferences logged in as
 * user 1 at store 101. Most screens are opened as a user would, by clicking a menu item on
 * MainActivity and then following the started intent. Content loads in the background, so each
 * check first waits for a known text, marker or image before asserting. Some tests recreate the
 * activity or press Back while content is loading, to show the content loads again and appears
 * once.
 */
package in.almedex.foodworldexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;


/**
 * The info screens: store locator, healthy eating, order feedback, policies, contact us and the
 * product detail activity, against the replacement server.
 */
public class InfoTest extends AppTest {

	@Before
	public void logIn() {
		loggedInAs("1", "101");
	}

	private static View screen(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** Opens the shop and picks the menu item that opens this info screen. */
	private static <T extends Activity> T openFromMenu(int item, Class<T> screen) {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// clickMenuItem returns true only if the activity handled the item; the screen it started
		// is then checked and opened with the same intent.
		assertTrue(shadowOf(main).clickMenuItem(item));
		return follow(main, screen);
	}

	@Test
	public void storeLocatorShowsOneMarkerForEachStore() {
		ActivityStoreLocator activity = openFromMenu(R.id.menu_store_locator, ActivityStoreLocator.class);
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Markers are added once the store list arrives, so the test waits for all three before
		// reading them.
		waitUntil("the store markers", () -> map.markers.size() == 3);
		assertTrue(texts(screen(activity)).contains("Store Locator"));
		MarkerOptions first = map.markers.get(0);
		assertEquals("Fresh Mart MG Road, Ashok Nagar", first.getTitle());
		// The snippet joins the address, landline and landmark fields with newlines, each label
		// followed by two spaces.
		assertEquals("Address: 12 MG Road, Ashok Nagar, Bengaluru, 560001, Karnataka, India"
				+ "\nLandline:  080-25550101\nLandmark:  Near MG Road Metro", first.getSnippet());
		assertEquals(12.9756, first.getPosition().latitude, 1e-9);
		assertEquals(77.6066, first.getPosition().longitude, 1e-9);
		// Index 2 is the third and last store, so markers keep the server's store order.
		assertEquals("Fresh Mart Residency Road, Richmond Town", map.markers.get(2).getTitle());
	}

	@Test
	public void healthyEatingShowsTheTextBulletHeadingAndImageRows() {
		ActivityHealthyEating activity = openFromMenu(R.id.menu_healthy_eating, ActivityHealthyEating.class);
		waitForText(screen(activity), "Eat a rainbow");
		assertTrue(texts(screen(activity)).contains("Healthy Eating"));
		ListView list = ((FragmentPages) activity.getSupportFragmentManager().findFragmentByTag("FragPages")).getListView();
		// Seven rows are expected; rows 0, 1, 2 and 4 each show a different layout.
		assertEquals(7, list.getAdapter().getCount());
		View heading = list.getAdapter().getView(0, null, list), text = list.getAdapter().getView(1, null, list);
		View bullet = list.getAdapter().getView(2, null, list);
		final View image = list.getAdapter().getView(4, null, list);
		// A heading row uses 20 text size and a plain text row 14, so the two differ only in the
		// size set on the same description view.
		assertEquals(20f, ((TextView) heading.findViewById(R.id.description)).getTextSize(), 0.01);
		assertEquals(14f, ((TextView) text.findViewById(R.id.description)).getTextSize(), 0.01);
		assertEquals("Fill half your plate with vegetables and fruits of different colours.", ((TextView) text.findViewById(R.id.description)).getText());
		// A plain text row hides its bullet, while a bullet row shows it.
		assertEquals(View.GONE, text.findViewById(R.id.bullet).getVisibility());
		assertEquals(View.VISIBLE, bullet.findViewById(R.id.bullet).getVisibility());
		// An image row hides its description and loads its picture in the background, so the
		// drawable is awaited rather than asserted directly.
		assertEquals(View.GONE, image.findViewById(R.id.description).getVisibility());
		waitUntil("the page image", () -> ((ImageView) image.findViewById(R.id.image)).getDrawable() != null);
	}

	@Test
	public void healthyEatingTurnedWhileLoadingLoadsItsTipsAgain() {
		// The tips must load even though the first request was still pending when the activity was
		// recreated.
		waitForText(screen(openAndTurn(ActivityHealthyEating.class)), "Eat a rainbow");
	}

	@Test
	public void orderFeedbackSendsTheAnswersAndReturnsToWelcome() {
		ActivityOrderFeedback activity = openFromMenu(R.id.menu_order_feedback, ActivityOrderFeedback.class);
		View screen = screen(activity);
		// The order number appears once the order awaiting feedback has loaded.
		waitForText(screen, "9002");
		assertTrue(texts(screen).contains("How would you rate our delivery?\n"));
		assertTrue(texts(screen).contains("Did you receive every item you ordered?\n"));
		ListView list = ((FragmentOrderFeedback) activity.getSupportFragmentManager().findFragmentByTag("FragPages")).getListView();
		// Rows must be laid out before getChildAt can return the star row and the Yes/No row to
		// tap.
		shadowOf(list).populateItems();
		list.getChildAt(0).findViewById(R.id.Star4).performClick();
		tap(list.getChildAt(1), "No");
		// Scrolling hands the rated row's view to the unrated star row, and a star row's view to
		// the answered Yes/No row: each shows its own answer.
		View rated = list.getChildAt(0), other = list.getChildAt(2);
		// Each getView call reuses a view from another row, as scrolling would, so leftover state
		// from a reused view would show up here.
		list.getAdapter().getView(2, rated, list);
		assertEquals(R.drawable.inner_star_02, shadowOf(((ImageButton) rated.findViewById(R.id.Star2)).getDrawable()).getCreatedFromResId());
		list.getAdapter().getView(1, other, list);
		assertTrue(((RadioButton) other.findViewById(R.id.Button_No)).isChecked());
		tap(screen, "Submit");
		// The thanks toast comes from the server's reply, and only after it does the screen
		// finish.
		waitUntil("the thanks", () -> "Thank you for your feedback".equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(activity.isFinishing());
		follow(activity, WelcomeActivity.class);
		// The logged URL must end with the order, the user and the answer list built from the taps
		// above.
		assertTrue(ShadowLog.getLogsForTag("Save Feedback URL").get(0).msg.endsWith("&order_id=9002&user_id=1&answers=5,1,4_5,2,N_5,3,1"));
		// The server kept them: the order no longer awaits feedback.
		assertEquals(0, server("get_feedback.php", new ArrayList<>()).optInt("status"));
	}

	@Test
	public void policiesListOpensAPolicyFromTheServer() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_policies));
		// The policy titles load from the server into a list fragment inside MainActivity, not a
		// separate activity.
		waitForText(screen(main), "Returns and Refunds");
		ListView list = ((ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.container)).getListView();
		shadowOf(list).populateItems();
		// Position 1 is the Returns and Refunds policy, whose page title is checked below.
		list.performItemClick(list.getChildAt(1), 1, 1);
		shadowOf(Looper.getMainLooper()).idle();
		final View page = main.getSupportFragmentManager().findFragmentByTag("FragLoadProds").getView();
		waitForText(page, "Return any item at the door or within 24 hours of delivery.");
		assertEquals("Returns and Refunds", ((TextView) page.findViewById(R.id.frag2_text)).getText().toString());
		// The page is fetched from a URL under API_URL, which is logged under this tag.
		assertEquals(app.getString(R.string.API_URL) + "policy/returns.html", ShadowLog.getLogsForTag("Policy HTML URL").get(0).msg);

		// Another root screen, then Back: the policy loads its page again and shows it once.
		assertTrue(shadowOf(main).clickMenuItem(R.id.menu_offers));
		waitForText(screen(main), "Mix and Match");
		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		final View again = main.getSupportFragmentManager().findFragmentByTag("FragLoadProds").getView();
		waitForText(again, "Return any item at the door or within 24 hours of delivery.");
		String shown = texts(again);
		// If the first and last matches are at the same index, the policy text appears only once
		// after returning.
		assertEquals(shown.indexOf("Return any item"), shown.lastIndexOf("Return any item"));
	}

	@Test
	public void policiesShowAgainWhenTheScreenIsRecreatedWhileTheyLoad() {
		ActivityController<MainActivity> shop = Robolectric.buildActivity(MainActivity.class).setup();
		assertTrue(shadowOf(shop.get()).clickMenuItem(R.id.menu_policies));
		// Recreating right after the click, while the titles are loading, must not lose them.
		shop.recreate();
		waitForText(screen(shop.get()), "Returns and Refunds");
	}

	@Test
	public void contactUsShowsItsDetailsUnderTheActionBar() {
		ActivityContactUs activity = openFromMenu(R.id.menu_contact_us, ActivityContactUs.class);
		String shown = texts(screen(activity));
		// The trailing newline means a shown text ends with these words, since texts puts one text
		// per line.
		assertTrue(shown, shown.contains("Contact Us\n") && shown.contains("Food World Express\n"));
	}

	@Test
	public void productDetailActivityShowsItsProductAddsItAndBackLeadsToMain() {
		// The activity is opened directly, with the extras the product lists pass to it.
		Intent intent = new Intent(app, ActivityProductDetailVie.class).putExtra("sku_code", "P1001").putExtra("sku_name", "Sona Masoori Rice 5 kg");
		ActivityProductDetailVie activity = Robolectric.buildActivity(ActivityProductDetailVie.class, intent).setup().get();
		final View screen = screen(activity);
		// The product loads in the background, so the test waits until both its name and the Add
		// button are shown.
		waitUntil("the product", () -> texts(screen).contains("Sona Masoori Rice 5 kg") && viewWithText(screen, "Add") != null);
		tap(screen, "Add");
		// The badge is updated from the server's reply, so it is awaited before the toast is
		// checked.
		waitUntil("the cart badge", () -> text(activity, R.id.action_bar_btn_cart_count).equals("1"));
		assertEquals("Sona Masoori Rice 5 kg added to your cart", ShadowToast.getTextOfLatestToast());
		activity.onBackPressed();
		// Back finishes this screen and starts MainActivity, which follow checks.
		assertTrue(activity.isFinishing());
		follow(activity, MainActivity.class);
	}
}
