package in.almedex.foodworldexpress;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started with CLEAR_TASK after "Exit App": it is the task's only screen, so finishing it closes
 * the app.
 */
public class ShutdownActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
