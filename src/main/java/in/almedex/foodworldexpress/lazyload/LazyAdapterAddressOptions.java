/*
 * Shows addresses as list rows, each backed by one string map and carrying a default radio button,
 * an edit button and a delete button. Tapping the radio button builds a set-default URL and runs
 * SetSelectedDefault. It then either saves the row's store code to shared preferences and opens
 * MainActivity, or, when the row has no usable store, opens SelectLandmark with the pin and
 * address id. Delete asks for confirmation, builds a delete URL and runs DeleteSelectedAddress,
 * whose completion reloads the list through the owning fragment. Both tasks share pDialog,
 * response_message and the URL fields, so each URL must be written before its task runs.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import in.almedex.foodworldexpress.EditAddress;
import in.almedex.foodworldexpress.FragmentMyAccountsAddress;
import in.almedex.foodworldexpress.MainActivity;
import in.almedex.foodworldexpress.R;
import in.almedex.foodworldexpress.SelectLandmark;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdapterAddressOptions extends BaseAdapter {

	Boolean LOGGED;
	Integer QTY_TEXT;
	String SKU_CODE;
	String SKU_NAME;
	String img_path;
	String lbl_currency;
	String lbl_mrp;
	String lbl_offer_price;
	SharedPreferences sp;
	String incart = "";

	ArrayList<Integer> selectedPosiion = new ArrayList<Integer>();
	String response_message = "";

	private Activity activity;
	ArrayList<HashMap<String, String>> data;
	/**
	 * Static, so it is shared by all instances and replaced by each constructor call.
	 */
	private static LayoutInflater inflater = null;
	public ImageLoader imageLoader;

	AlertDialog alertDialogStores;
	ProgressDialog pDialog;

	String urlServerUpdate;

	/**
	 * Position of the last row whose radio, edit or delete button was tapped; each click listener
	 * writes it.
	 */
	Integer pos = 0;
	FragmentMyAccountsAddress frag;


	String PATH;
	String APP_ID;
	/**
	 * Each URL is written by a click handler just before its task starts, and that task reads it
	 * in onPreExecute and doInBackground.
	 */
	String url_set_default;
	String url_delete_address;

	// Creating JSON Parser object
	JSONParser jParser = new JSONParser();


	public LazyAdapterAddressOptions(Activity a, FragmentMyAccountsAddress frag, ArrayList<HashMap<String, String>> d) {
		activity = a;
		data = d;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Resources res = activity.getResources();
		this.frag = frag;
		// API_URL is used as a prefix that script names are appended to directly, as in PATH +
		// "delete_selected_address.php".
		PATH = res.getString(R.string.API_URL);
		APP_ID = res.getString(R.string.APP_ID);
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return position;
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder holder = new ViewHolder();

		View vi = convertView;
		// Only new rows are inflated and searched; recycled rows bring their holder in their tag.
		if (vi == null) {
			vi = inflater.inflate(R.layout.my_account_address_options, null, true);
			holder.dft = (RadioButton) vi.findViewById(R.id.dft);

			holder.pid = (TextView) vi.findViewById(R.id.pid);
			holder.name = (TextView) vi.findViewById(R.id.name);

			holder.store_code = (TextView) vi.findViewById(R.id.store_code);
			holder.store_line_no = (TextView) vi.findViewById(R.id.store_line_no);
			holder.pin = (TextView) vi.findViewById(R.id.pin);

			holder.btn_delete = (ImageButton) vi.findViewById(R.id.btn_delete);
			holder.btn_edit = (ImageButton) vi.findViewById(R.id.btn_edit);
			vi.setTag(holder);
		} else {
			holder = (ViewHolder) vi.getTag();
		}

		setViewHolderData(holder, position);

		return vi;
	}

	void setViewHolderData(final ViewHolder holder, final int position) {

		holder.pid.setText(data.get(position).get("id"));
		holder.name.setText(data.get(position).get("address"));
		holder.store_code.setText(data.get(position).get("store_code"));
		holder.store_line_no.setText(data.get(position).get("store_line_no"));
		holder.pin.setText(data.get(position).get("pin"));

		// Each text view's tag is set to the row position, replacing any position left from a
		// recycled row.
		holder.pid.setTag(position);
		holder.name.setTag(position);
		holder.store_code.setTag(position);
		holder.store_line_no.setTag(position);
		holder.pin.setTag(position);

		// Every map needs a dft key, or equals throws NullPointerException; "1" checks the button
		// and any other value unchecks it. Both branches run so a recycled row is not left
		// checked.
		if (data.get(position).get("dft").equals("1")) {
			holder.dft.setChecked(true);
		} else {
			holder.dft.setChecked(false);
		}

		// Listeners are replaced on every bind and capture the final position, so a recycled row's
		// buttons act on the record it now shows.
		holder.dft.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pos = position;

				Random rand = new Random();

				// The URL must be stored before execute, because the task reads url_set_default
				// when it starts.
				url_set_default = PATH + "set_selected_address_dft.php?APP_ID=" + APP_ID + "&rand=" + rand + "&id=" + data.get(position).get("id") + "&userid=" + data.get(position).get("userid");
				// The task runs asynchronously, so the store check and navigation below go ahead
				// without waiting for the server's answer.
				new SetSelectedDefault(arg0, position).execute();

				// A store counts as set only when code and line number are both non-empty and
				// neither is the placeholder "-". For example, code "S1" with line "-" goes to
				// landmark selection, while "S1" with "2" saves S1.
				if (holder.store_code.getText().toString().length() > 0 && holder.store_line_no.getText().toString().length() > 0 && !holder.store_code.getText().toString().equals("-") && !holder.store_line_no.getText().toString().equals("-")) {

					SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(activity);
					SharedPreferences.Editor editor = sp.edit();
					editor.putString("STORE_CODE", holder.store_code.getText().toString());
					Toast.makeText(activity.getApplicationContext(), "Store set to " + holder.store_code.getText().toString(), Toast.LENGTH_SHORT).show();
					// commit writes the preference synchronously before MainActivity is started on
					// the next line.
					editor.commit();
					activity.startActivity(new Intent(activity, MainActivity.class));
				} else {
					Intent i = new Intent();
					i.setClass(activity, SelectLandmark.class);
					// Pin and id are read from the row's TextViews, which setViewHolderData filled
					// from the same map.
					i.putExtra("PIN", holder.pin.getText().toString());
					i.putExtra("ADDRESS_ID", holder.pid.getText().toString());
					activity.startActivity(i);
				}
			}
		});

		holder.btn_edit.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				pos = position;
				// Only the address id is passed; EditAddress receives it under the ADDRESS_ID
				// extra.
				Intent i = new Intent(activity, EditAddress.class);
				i.putExtra("ADDRESS_ID", data.get(position).get("id"));
				activity.startActivity(i);

			}
		});

		holder.btn_delete.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View arg0) {

				pos = position;

				// The delete URL is built and the task started only when Yes is pressed; No closes
				// the dialog and does nothing else.
				new AlertDialog.Builder(activity).setTitle("Delete Address").setMessage("Delete selected Address?").setPositiveButton("Yes", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						Random rand = new Random();
						url_delete_address = PATH + "delete_selected_address.php?APP_ID=" + APP_ID + "&rand=" + rand + "&id=" + data.get(position).get("id");
						new DeleteSelectedAddress(arg0, position).execute();
					}
				}).setNegativeButton("No", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
					}
				}).setIcon(R.drawable.alert_header_icon).show();

			}
		});
	}				

	/**
	 * Sends the delete request off the main thread behind a non-cancellable progress dialog. When
	 * it finishes it shows the server's message and asks the fragment to reload.
	 */
	class DeleteSelectedAddress extends AsyncTask<String, String, String> {

		private View mView;
		private int mPosition;

		public DeleteSelectedAddress(final View view, final int position) {
			mView = view;
			mPosition = position;
		}


		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Built from the tapped view's context, which belongs to the activity hosting the
			// list.
			pDialog = new ProgressDialog(mView.getContext());
			pDialog.setMessage("Deleting Selected Address");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			Log.d("Delete Address URL", url_delete_address);
		}

		/**
		 * Deletes the selected address on the server
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			try {
				// The response must be non-null, since only JSONException is caught below.
				JSONObject json = jParser.makeHttpRequest(url_delete_address, "GET", params);

				// Check your log cat for JSON reponse
				Log.d("Add to cart response: ", json.toString());

				int status = json.getInt("status");
				// A missing status or message key throws JSONException, which is printed, leaving
				// response_message with whatever text it held before.
				response_message = json.getString("message");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The result is always null; the outcome reaches onPostExecute through the shared
			// response_message field.
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// Runs on the main thread, so it can dismiss the dialog and update the UI.
			pDialog.dismiss();
			Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();
			// reloadAddress is called after every finished request, whether or not the delete
			// succeeded.
			frag.reloadAddress();
		}
	}	

	/**
	 * Follows the same steps as DeleteSelectedAddress with url_set_default, but on completion it
	 * only dismisses the dialog and shows the message, without reloading.
	 */
	class SetSelectedDefault extends AsyncTask<String, String, String> {

		private View mView;
		private int mPosition;

		public SetSelectedDefault(final View view, final int position) {
			mView = view;
			mPosition = position;
		}


		/**
		 * Before starting background thread Show Progress Dialog
		 * */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pDialog = new ProgressDialog(mView.getContext());
			pDialog.setMessage("Setting Default");
			pDialog.setIndeterminate(false);
			pDialog.setCancelable(false);
			pDialog.show();

			Log.d("Set Default URL", url_set_default);
		}

		/**
		 * Marks the selected address as default on the server
		 * */
		@Override
		protected String doInBackground(String... args) {
			// Building Parameters
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			// getting JSON string from URL
			try {
				JSONObject json = jParser.makeHttpRequest(url_set_default, "GET", params);

				// Check your log cat for JSON reponse
				Log.d("Add to cart response: ", json.toString());

				int status = json.getInt("status");
				// As with delete, a JSONException leaves response_message holding its previous
				// text, which is then shown.
				response_message = json.getString("message");

			} catch (JSONException e) {
				e.printStackTrace();
			}
			return null;
		}

		/**
		 * After completing background task Dismiss the progress dialog
		 * **/
		protected void onPostExecute(String file_url) {
			// No reload follows, so the radio states on screen stay as the tap left them until the
			// list is rebuilt.
			pDialog.dismiss();
			Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();

		}
	}	

	/**
	 * Caches a row's views so setViewHolderData can rebind a recycled row without searching it
	 * again.
	 */
	private static class ViewHolder {
		private RadioButton dft;
		private TextView pid;
		private TextView name;
		private TextView store_code;
		private TextView store_line_no;
		private TextView pin;
		private ImageButton btn_delete, btn_edit;
	}

}
