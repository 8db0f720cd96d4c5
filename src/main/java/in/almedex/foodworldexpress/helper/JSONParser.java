package in.almedex.foodworldexpress.helper;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Sends a request to the shop's server and returns its reply as a JSON object. It blocks, so it is
 * called from AsyncTask.doInBackground.
 */
public class JSONParser {

	/** The message of the reply made up when no reply came. */
	public static final String NO_REPLY = "Could not reach the server. Please try again.";

	public JSONParser() {
	}

	/**
	 * GET appends the params to the url (after "&" when the url already holds a query); POST sends
	 * them form-encoded. On any failure it returns {"status":0,"message":...}, never null.
	 */
	public JSONObject makeHttpRequest(String url, String method, List<NameValuePair> params) {
		String query = URLEncodedUtils.format(params, "UTF-8");
		try {
			boolean post = method.equals("POST");
			if (!post && query.length() > 0) {
				url += (url.contains("?") ? "&" : "?") + query;
			}
			// Callers build the query without encoding; a space (as in a delivery slot) would end it.
			HttpURLConnection conn = (HttpURLConnection) new URL(url.replace(" ", "%20")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (post) {
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				OutputStream out = conn.getOutputStream();
				out.write(query.getBytes("UTF-8"));
				out.close();
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			in.close();
			return new JSONObject(body.toString("UTF-8"));
		} catch (Exception e) {
			Log.e("JSON Parser", "Request failed: " + url, e);
			JSONObject failure = new JSONObject();
			try {
				failure.put("status", 0);
				failure.put("message", NO_REPLY);
			} catch (Exception ignored) {
			}
			return failure;
		}
	}
}
