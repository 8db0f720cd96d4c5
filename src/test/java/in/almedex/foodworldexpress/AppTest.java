package in.almedex.foodworldexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.apache.http.NameValuePair;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import backend.BackendServer;
import in.almedex.foodworldexpress.helper.JSONParser;

/**
 * Runs the app under Robolectric against the replacement server, started in-process at API_URL and
 * reset to its seed before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	protected Application app;
	protected SharedPreferences prefs;

	@Before
	public void startServer() {
		app = RuntimeEnvironment.getApplication();
		BackendServer.start(app.getString(R.string.API_URL));
		BackendServer.reset();
		prefs = PreferenceManager.getDefaultSharedPreferences(app);
	}

	/**
	 * Waits until no thread runs the app's background work and the main looper has handed on all that
	 * it posted, so that none of it runs in the next test's set-up.
	 */
	@After
	public void finishBackgroundWork() {
		waitUntil("the app's background work to end", () -> {
			for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement frame : thread.getValue())
					if (thread.getKey() != Thread.currentThread() && (frame.getClassName().startsWith("in.almedex.") || frame.getClassName().startsWith("android.os.AsyncTask")))
						return false;
			return shadowOf(Looper.getMainLooper()).isIdle();
		});
	}

	/** Leaves the preferences as a log-in of this user with this store does. */
	protected void loggedInAs(String userId, String storeCode) {
		prefs.edit().putBoolean("LOGGED", true).putString("USER_ID", userId).putString("STORE_CODE", storeCode).commit();
	}

	/** Asks the replacement server directly, as user 1 at store 101. */
	protected JSONObject server(String endpoint, List<NameValuePair> params) {
		return new JSONParser().makeHttpRequest(app.getString(R.string.API_URL) + endpoint + "?APP_ID=FWX01&user_id=1&store_code=101", "GET", params);
	}

	/** Runs the main looper until the condition holds; replies come from the AsyncTasks' own threads. */
	protected static void waitUntil(String what, Callable<Boolean> condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				if (condition.call()) {
					return;
				}
			} catch (Exception ignored) {
				// not there yet
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for: " + what);
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The text of the activity's TextView with this id. */
	protected static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Waits until the view's shown texts hold the text. */
	protected static void waitForText(final View root, final String text) {
		waitUntil("\"" + text + "\" on screen", new Callable<Boolean>() {
			public Boolean call() {
				return texts(root).contains(text);
			}
		});
	}

	/** The texts of every shown TextView and Button under the view, one per line. */
	protected static String texts(View view) {
		StringBuilder out = new StringBuilder();
		collect(view, out);
		return out.toString();
	}

	private static void collect(View view, StringBuilder out) {
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	/** The first shown view under root whose text is exactly this text. */
	protected static View viewWithText(View root, String text) {
		if (!root.isShown()) {
			return null;
		}
		if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Taps the first shown view with this text, as a user would. */
	protected static void tap(View root, String text) {
		View view = viewWithText(root, text);
		assertNotNull("no \"" + text + "\" on screen:\n" + texts(root), view);
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Opens the activity and recreates it, as a turn does, before the server answers its first request. */
	protected static <T extends Activity> T openAndTurn(Class<T> screen) {
		ActivityController<T> c;
		synchronized (BackendServer.class) { // the server answers after the turn
			c = Robolectric.buildActivity(screen).setup();
			c.recreate();
		}
		return c.get();
	}

	/** Checks that the activity started the expected one, and opens it with the same intent. */
	protected static <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull(from.getClass().getSimpleName() + " started nothing", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(expected, next).setup().get();
	}
}
