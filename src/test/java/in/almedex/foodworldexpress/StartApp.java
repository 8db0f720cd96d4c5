/*
 * Launches the app as a device would, against the in-process server, and reports its first screen
 * as text and as a PNG image. The launcher activity comes from the manifest's launch intent, runs
 * until some text shows, and its decor view is drawn into a bitmap.
 */
package in.almedex.foodworldexpress;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The start command (README): starts the replacement server, opens the app at the manifest's
 * launcher activity, prints the texts of the first screen and saves it to target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		BackendServer.start(RuntimeEnvironment.getApplication().getString(R.string.API_URL));
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The intent's component class name is loaded and checked to be an Activity before
		// Robolectric builds it.
		Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
		View screen = activity.getWindow().getDecorView();
		// The first screen's text can depend on a reply, so it is polled until not empty.
		AppTest.waitUntil("the first screen", () -> AppTest.texts(screen).length() > 0);
		System.out.println("First screen (" + launcher.getSimpleName() + "):\n" + AppTest.texts(screen));
		// The bitmap takes the laid-out decor view's size; native graphics mode makes draw paint
		// real pixels.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		// The path is relative to the working directory, and the target folder must already exist
		// for the stream to open.
		try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: target/start-screen.png");
	}
}
