package in.almedex.foodworldexpress.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.widget.Toast;

import in.almedex.foodworldexpress.R;

/**
 * Shows a message with a title and an OK button; the caller goes on at once.
 */
public class AlertManager {

	public void alert(Context context, String title, String message) {
		// A dialog needs an activity's window; an application context gets a toast instead.
		if (!(context instanceof Activity)) {
			Toast.makeText(context, title + ": " + message, Toast.LENGTH_LONG).show();
			return;
		}
		new AlertDialog.Builder(context)
				.setTitle(title)
				.setMessage(message)
				.setIcon(R.drawable.alert_header_icon)
				.setPositiveButton("OK", null)
				.show();
	}
}
