/*
 * Backs a product list where each row shows one product's name, brand, prices, offer text and
 * image from a list of string maps. Each row lets the user add the product to the cart, change its
 * quantity, open its detail view or pick another variant from a popup. Every cart change goes
 * through updateToserver, which copies the row's codes, the quantity and the saved user and store
 * ids into adapter fields, then starts AddItemToShoppingCart. That task sends them as GET
 * parameters, then updates the cart badge, shows the server's message and writes the returned
 * "gram" and in-cart flag back into the map at pos. The three cart click handlers each set pos,
 * UM_Text and updateInfoMsg before calling updateToserver, because the task reads those shared
 * fields.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import in.almedex.foodworldexpress.FragmentPDV;
import in.almedex.foodworldexpress.R;
import in.almedex.foodworldexpress.helper.JSONParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LazyAdaptorPDV extends BaseAdapter {

    private Activity activity;
    /**
     * Positions already sent to the server. setViewHolderData shows quantity controls for these
     * rows even when the map's "incart" is not "Y", so a recycled row keeps them.
     */
    ArrayList<Integer> selectedPosiion = new ArrayList<Integer>();
    ArrayList<HashMap<String, String>> data;
    /**
     * Static, so it is shared by all instances, and each constructor replaces it with its own
     * activity's inflater.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;
    /**
     * Set once in the constructor and used the same way on every row; img_path is prefixed to each
     * row's "image" value to form the image address.
     */
    String lbl_mrp, lbl_offer_price, img_path, lbl_currency;
    ProgressDialog pDialog;
    /**
     * UM_Text is sent as the "UM_Text" parameter: the row's multi_value for "M" products,
     * otherwise the literal string "null".
     */
    String response_message = "", UM_Text = "";
    JSONParser jParser = new JSONParser();
    /**
     * Reset to 0 in onPreExecute and set only when the server status is above 0; onPostExecute
     * updates the badge only in that case.
     */
    int response_status = 0;
    String updateInfoMsg = "";
    private static final String TAG_STATUS = "status";
    String cart_count = "";
    String cart_total_amount = "";
    /**
     * Request inputs filled by updateToserver on the UI thread and read later by doInBackground,
     * so they must be set before execute is called.
     */
    String urlServerUpdate, SKU_CODE, SKU_NAME, USER_ID, STORE_CODE, U_M;
    /**
     * pos is the row index whose map the running task writes back to; QTY_TEXT is the quantity
     * sent.
     */
    Integer QTY_TEXT, pos = 0;
    Boolean LOGGED;
    SharedPreferences sp;
    /**
     * Carry the row's variant JSON and cart flag from onPreExecute through doInBackground to
     * onPostExecute.
     */
    String json_gramage;
    String incart = "";
    /**
     * Kept so the variant list's click handler can close the dialog that contains it.
     */
    AlertDialog alertDialogStores;
    FragmentPDV frag;

    public LazyAdaptorPDV(FragmentPDV frag, Activity a, ArrayList<HashMap<String, String>> d,
                          String label_mrp, String label_offer_price, String image_path, String label_currency) {
        activity = a;
        // The list is held by reference, so quantity and cart edits made here are visible to the
        // caller's list.
        data = d;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader = new ImageLoader(activity.getApplicationContext());
        lbl_mrp = label_mrp;
        lbl_offer_price = label_offer_price;
        img_path = image_path;
        lbl_currency = label_currency;
        this.frag=frag;
    }

    public int getCount() {
        return data.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View vi, ViewGroup parent) {
        // A recycled view brings its holder as its tag, so the child lookups run once per inflated
        // view; setViewHolderData then rebinds values and listeners for the new position.
        ViewHolder holder = new ViewHolder();
        if (vi == null) {
            vi = inflater.inflate(R.layout.products_pdv, null, true);
            holder.sku_code1 = (TextView) vi.findViewById(R.id.pid);
            holder.name = (TextView) vi.findViewById(R.id.name);
            holder.mrp_label = (TextView) vi.findViewById(R.id.mrp_label);
            holder.offer_price_label = (TextView) vi.findViewById(R.id.offer_price_label);
            holder.mrp_currency = (TextView) vi.findViewById(R.id.mrp_currency);
            holder.offer_price_currency = (TextView) vi.findViewById(R.id.offer_price_currency);
            holder.mrp = (TextView) vi.findViewById(R.id.mrp);
            holder.offer_price = (TextView) vi.findViewById(R.id.offer_price);
            holder.stock = (TextView) vi.findViewById(R.id.no_stock);
            holder.add_to_cart_row = (LinearLayout) vi.findViewById(R.id.row_add_to_cart_btn);
            holder.qty_change_row = (LinearLayout) vi.findViewById(R.id.row_quantitiy_change);
            holder.add_to_cart = (Button) vi.findViewById(R.id.add_to_cart);
            holder.image = (ImageView) vi.findViewById(R.id.image);
            holder.minus = (ImageButton) vi.findViewById(R.id.cart_item_minus);
            holder.plus = (ImageButton) vi.findViewById(R.id.cat_item_plus);
            holder.qty = (EditText) vi.findViewById(R.id.qty_text);
            holder.multi_value = (TextView) vi.findViewById(R.id.multi_code);
            holder.brand = (TextView) vi.findViewById(R.id.brand);
            holder.gram_spinner = (Button) vi.findViewById(R.id.gram_spinner);
            holder.cat_header = (TextView) vi.findViewById(R.id.cat_header);
            holder.offer_text = (TextView) vi.findViewById(R.id.offer_text);
            holder.offer_text_LL = (LinearLayout) vi.findViewById(R.id.LL_offer_text);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }
        setViewHolderData(holder, position);
        return vi;
    }

    /**
     * Method to set the values to the respective views
     */
    void setViewHolderData(final ViewHolder holder, final int position) {

        //Setting the data for the TextViews
        holder.sku_code1.setText(data.get(position).get("sku_code"));
        // Every row map needs non-null offer_text_exist, incart, availability, offer_price and
        // UNIQUE_MULTI values, because they are compared or parsed below; availability and
        // offer_price must parse as numbers.
        holder.name.setText(data.get(position).get("sku_name"));
        holder.brand.setText(data.get(position).get("brand"));
        holder.mrp_label.setText(lbl_mrp);
        holder.offer_price_label.setText(lbl_offer_price);
        holder.mrp_currency.setText(lbl_currency);
        holder.offer_price_currency.setText(lbl_currency);
        holder.mrp.setText(data.get(position).get("mrp"));
        holder.multi_value.setText(data.get(position).get("multi_value"));
        holder.offer_price.setText(data.get(position).get("offer_price"));
        imageLoader.DisplayImage(img_path + data.get(position).get("image"), holder.image);

        //check for Offers
        if (data.get(position).get("offer_text_exist").equals("0")) {
            holder.offer_text_LL.setVisibility(View.GONE);
        } else {
            holder.offer_text_LL.setVisibility(View.VISIBLE);
            holder.offer_text.setText(data.get(position).get("offer_text"));
        }


        //show quantity controls for items already in the cart or just added
        if ((data.get(position).get("incart").equals("Y") || selectedPosiion.contains(position))) {
            holder.add_to_cart_row.setVisibility(View.GONE);
            holder.qty_change_row.setVisibility(View.VISIBLE);
        } else {
            holder.add_to_cart_row.setVisibility(View.VISIBLE);
            holder.qty_change_row.setVisibility(View.GONE);
        }
        // Runs after the cart choice so that stock wins. For example, availability "0" with incart
        // "Y" hides both the add and quantity rows and shows the stock label.
        if (Double.parseDouble(data.get(position).get("availability")) <= 0) {
            holder.add_to_cart_row.setVisibility(View.GONE);
            holder.qty_change_row.setVisibility(View.GONE);
            holder.stock.setVisibility(View.VISIBLE);
        } else {
            holder.stock.setVisibility(View.GONE);
        }

        // A price of zero or less, such as "0.00", hides the offer price with its label and
        // currency; the MRP stays visible.
        if (Double.parseDouble(data.get(position).get("offer_price")) <= 0) {
            holder.offer_price.setVisibility(View.GONE);
            holder.offer_price_label.setVisibility(View.GONE);
            holder.offer_price_currency.setVisibility(View.GONE);
        } else {
            holder.offer_price.setVisibility(View.VISIBLE);
            holder.offer_price_label.setVisibility(View.VISIBLE);
            holder.offer_price_currency.setVisibility(View.VISIBLE);
        }

        //Setting tags
        holder.add_to_cart.setTag(position);
        holder.add_to_cart_row.setTag(position);
        holder.qty_change_row.setTag(position);
        holder.qty.setTag(position);
        holder.minus.setTag(position);
        holder.plus.setTag(position);
        // The minus and plus handlers write their new value back to "incartQty", so a recycled row
        // shows the changed count.
        holder.qty.setText(data.get(position).get("incartQty"));

        // Only "M" and "U" products get the variant button; their "gram" value is the JSON array
        // that showPopUp parses.
        if (data.get(position).get("UNIQUE_MULTI").equals("M") || data.get(position).get("UNIQUE_MULTI").equals("U")) {
            holder.gram_spinner.setTag(position);
            holder.gram_spinner.setText(data.get(position).get("multi_uom_name"));
            holder.gram_spinner.setVisibility(View.VISIBLE);
            holder.gram_spinner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View arg0) {
                    Log.d("GRAM JSON", data.get(position).get("gram"));
                    showPopUp(position, data.get(position).get("gram"), holder);
                }
            });
        } else {
            holder.gram_spinner.setVisibility(View.GONE);
        }

        //ADD TO CART
        holder.add_to_cart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Only "M" products send the shown multi_value, which a variant pick may have
                // changed; every other product sends "null".
                if (data.get(position).get("UNIQUE_MULTI").equals("M")) {
                    UM_Text = holder.multi_value.getText().toString();
                } else {
                    UM_Text = "null";
                }
                updateInfoMsg = "Adding to Cart, Please Wait...";
                pos = position;
                // Adding always sends quantity 1, whatever the quantity field holds.
                updateToserver(holder, position, "add_item_to_cart1.php", arg0, 1);
            }
        });

        holder.image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                openProductDetailView(holder, position);
            }
        });


        //REMOVE FROM CART
        holder.minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                updateInfoMsg = "Updating Quantitity, Please Wait...";
                pos = position;
                // The quantity comes from the EditText; an empty field counts as 0.
                String i = holder.qty.getText().toString();
                int qty = i.isEmpty() ? 0 : Integer.parseInt(i);
                // Clamped at zero: "1" becomes 0 and is sent, and "0" stays 0 and is still sent.
                // After a successful reply incart becomes "N", because the quantity is not above
                // 0.
                qty = qty - 1;
                if (qty < 0) {
                    qty = 0;
                }
                holder.qty.setText(String.valueOf(qty));
                // The map is changed before the request, so the new count is kept on rebinding
                // whatever the server replies.
                data.get(position).put("incartQty", String.valueOf(qty));
                if (data.get(position).get("UNIQUE_MULTI").equals("M")) {
                    UM_Text = holder.multi_value.getText().toString();
                } else {
                    UM_Text = "null";
                }
                updateToserver(holder, position, "update_item_in_cart2.php", arg0, qty);
            }
        });
        //ADD MORE IN CART
        holder.plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                pos = position;
                updateInfoMsg = "Updating Quantity, Please Wait...";
                String i = holder.qty.getText().toString();
                int qty = i.isEmpty() ? 0 : Integer.parseInt(i);
                qty = qty + 1;
                // Capped at 999: "998" becomes 999, and "999" stays 999 and is sent again.
                if (qty > 999) {
                    qty = 999;
                }
                holder.qty.setText(String.valueOf(qty));
                data.get(position).put("incartQty", String.valueOf(qty));
                if (data.get(position).get("UNIQUE_MULTI").equals("M")) {
                    UM_Text = holder.multi_value.getText().toString();
                } else {
                    UM_Text = "null";
                }
                updateToserver(holder, position, "update_item_in_cart2.php", arg0, qty);
            }
        });
    }

    private void openProductDetailView(ViewHolder view, Integer position) {
        // Hands the row's map code and name, not the displayed ones, to the fragment.
        frag.replaceContainer(data.get(position).get("sku_code"),data.get(position).get("sku_name"));
    }

    private void updateToserver(ViewHolder view, Integer position, String url, View arg0, Integer qty) {
        // Recorded first, so rebinding this row shows quantity controls even before the server
        // answers.
        selectedPosiion.add(position);
        QTY_TEXT = qty;
        // Read from the views rather than the map, so after a variant pick the request names the
        // chosen variant.
        SKU_CODE = view.sku_code1.getText().toString();
        SKU_NAME = view.name.getText().toString();
        sp = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read from the default shared preferences on every call, so a change of user or store
        // applies to the next request.
        LOGGED = sp.getBoolean("LOGGED", false);
        USER_ID = sp.getString("USER_ID", "");
        STORE_CODE = sp.getString("STORE_CODE", "");
        Resources res = activity.getResources();
        String PATH = res.getString(R.string.API_URL);

        // The script name is appended to the API_URL resource, for example API_URL followed by
        // "add_item_to_cart1.php".
        urlServerUpdate = PATH + url;
        // Switches the row to quantity controls at once, before the reply arrives.
        showQuantity(view);
        AddItemToShoppingCart newTask = new AddItemToShoppingCart(arg0, position);
        newTask.execute();
    }

    private void showQuantity(ViewHolder view) {
        view.add_to_cart_row.setVisibility(View.GONE);
        view.qty_change_row.setVisibility(View.VISIBLE);
    }

    public void showPopUp(int position, String jsonData, ViewHolder holder) {
        // If jsonData is not a JSON array, the catch leaves this empty and the dialog shows no
        // entries.
        ObjectItem[] ObjectItemData = new ObjectItem[0];
        try {
            JSONArray json = new JSONArray(jsonData);
            ObjectItemData = new ObjectItem[json.length()];
            for (int i = 0; i < json.length(); i++) {
                JSONObject e = json.getJSONObject(i);

                // Each object must carry all these keys exactly as spelled, "availablity"
                // included, or getString throws and parsing stops.
                ObjectItemData[i] = new ObjectItem(i,
                        e.getString("multi_uom_name"),
                        e.getString("mrp"),
                        e.getString("offer_mrp"),
                        e.getString("sku_code"),
                        e.getString("sku_name"),
                        e.getString("availablity"),
                        e.getString("incart"),
                        e.getString("incartqty"),
                        e.getString("multi_value"),
                        e.getString("offer_text_exist"),
                        e.getString("offer_text")
                );
            }
        } catch (Exception e) {
            Log.d("Stack",e.getStackTrace().toString());
        }

        ArrayAdapterItem adapter = new ArrayAdapterItem(
                activity, R.layout.list_view_row_item, ObjectItemData);
        ListView listViewItems = new ListView(activity);
        listViewItems.setAdapter(adapter);
        // Copies the clicked variant's values from that list row's text views into the product
        // row. Only the views change; the row's map is untouched, so a later rebind shows the
        // map's values again.
        listViewItems.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                TextView multi_uom_name = (TextView) view.findViewById(R.id.multi_uom_name);
                TextView sku_code = (TextView) view.findViewById(R.id.sku_code);
                TextView sku_name = (TextView) view.findViewById(R.id.sku_name);
                TextView mrp = (TextView) view.findViewById(R.id.mrp);
                TextView offer_mrp = (TextView) view.findViewById(R.id.offer_mrp);
                TextView incart = (TextView) view.findViewById(R.id.incart);
                TextView incartQty = (TextView) view.findViewById(R.id.incartQty);
                TextView availability = (TextView) view.findViewById(R.id.availability);
                TextView multi_value = (TextView) view.findViewById(R.id.multi_value);
                TextView offer_text_exist = (TextView) view.findViewById(R.id.m_offer_text_exist);
                TextView offer_text = (TextView) view.findViewById(R.id.m_offer_text);
                holder.gram_spinner.setText(multi_uom_name.getText().toString());
                holder.mrp.setText(mrp.getText().toString());
                holder.offer_price.setText(offer_mrp.getText().toString());
                holder.sku_code1.setText(sku_code.getText().toString());
                // Both rows are hidden first, and then exactly one is shown from the variant's
                // incart flag. A variant not in the cart gets the add button and its quantity
                // resets to "1".
                holder.add_to_cart_row.setVisibility(View.GONE);
                holder.qty_change_row.setVisibility(View.GONE);
                holder.name.setText(sku_name.getText().toString());
                holder.qty.setText(incartQty.getText().toString());
                holder.multi_value.setText(multi_value.getText().toString());

                if (!offer_text_exist.getText().toString().equals("0")) {
                    holder.offer_text_LL.setVisibility(View.VISIBLE);
                    holder.offer_text.setText(offer_text.getText().toString());
                } else {
                    holder.offer_text_LL.setVisibility(View.GONE);
                }

                if (incart.getText().toString().equals("Y")) {
                    holder.qty_change_row.setVisibility(View.VISIBLE);
                } else {
                    holder.add_to_cart_row.setVisibility(View.VISIBLE);
                    holder.qty.setText("1");
                }

                // Checked last so that an out-of-stock variant hides whichever row was just shown.
                if (Double.parseDouble(availability.getText().toString()) <= 0) {
                    holder.qty_change_row.setVisibility(View.GONE);
                    holder.add_to_cart_row.setVisibility(View.GONE);
                    holder.stock.setVisibility(View.VISIBLE);
                } else {
                    holder.stock.setVisibility(View.GONE);
                }
                // The dialog field is assigned once show() returns, and a click can only come
                // after that, so it is set by the time this runs.
                alertDialogStores.cancel();

            }
        });
        alertDialogStores = new AlertDialog.Builder(activity)
                .setView(listViewItems)
                .setTitle("Select Weight")
                .show();

    }


    /**
     * Runs one cart request. mView is the clicked button and supplies the context for the progress
     * dialog.
     */
    class AddItemToShoppingCart extends AsyncTask<String, String, String> {
        private View mView;
        private int mPosition;

        public AddItemToShoppingCart(View view, int position) {
            mView = view;
            mPosition = position;

        }

        /**
         * Before starting background thread Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            pDialog = new ProgressDialog(mView.getContext());
            pDialog.setMessage(updateInfoMsg);
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user cannot start another change until onPostExecute
            // dismisses it.
            pDialog.setCancelable(false);
            // Starts from the row's own variants and cart state, so a failed request keeps them,
            // and from no reply, so a failure shows no earlier request's message or count.
            json_gramage = data.get(pos).get("gram");
            incart = data.get(pos).get("incart");
            response_status = 0;
            response_message = "";
            pDialog.show();
            Log.d("Cart Update URL", urlServerUpdate);

        }

        /**
         * Sending the cart update to the server
         */
        protected String doInBackground(String... args) {
            // Building Parameters
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
            // Every value comes from fields that updateToserver set just before execute.
            nameValuePairs.add(new BasicNameValuePair("user_id", USER_ID));
            nameValuePairs.add(new BasicNameValuePair("store_code", STORE_CODE));
            nameValuePairs.add(new BasicNameValuePair("sku_code", SKU_CODE));
            nameValuePairs.add(new BasicNameValuePair("sku_name", SKU_NAME));
            nameValuePairs.add(new BasicNameValuePair("qty", String.valueOf(QTY_TEXT)));
            nameValuePairs.add(new BasicNameValuePair("UM_Text", UM_Text));
            Resources res = activity.getResources();
            Random rand = new Random();
            String APP_ID = res.getString(R.string.APP_ID);
            nameValuePairs.add(new BasicNameValuePair("APP_ID", APP_ID));
            nameValuePairs.add(new BasicNameValuePair("rand", rand.toString()));

            // updating the cart by making HTTP request
            try {
                // A JSONException from here down leaves the defaults set in onPreExecute, so the
                // toast is empty and the map keeps its old values.
                JSONObject json = jParser.makeHttpRequest(urlServerUpdate, "GET", nameValuePairs);
                // check log cat for response
                Log.d("Add to cart response: ", json.toString());



                // json success tag
                int success =  json.getInt(TAG_STATUS);
                // Any status above 0 counts as success. Otherwise the badge keeps its count and
                // the toast shows the server's reason.
                if (success > 0) {
                    cart_count = json.getString("count");
                    response_status = success;
                    response_message = json.getString("message");
                    // The cart flag follows the quantity sent: 0 gives "N", and 1 or more gives
                    // "Y".
                    incart = QTY_TEXT > 0 ? "Y" : "N";
                    json_gramage = "";
                    // The server's variant JSON replaces the row's copy, so the next popup shows
                    // its cart state.
                    json_gramage = json.getString("gram");
                } else {
                    response_message = json.getString("message");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * After completing background task Dismiss the progress dialog
         **/
        protected void onPostExecute(String file_url) {
            pDialog.dismiss();// dismiss the dialog once done
            // Looked up in the activity each time; the badge changes only when the reply's status
            // was above 0.
            TextView cart = (TextView) activity.findViewById(R.id.action_bar_btn_cart_count);
            if (response_status > 0)
                cart.setText(cart_count);
            Toast.makeText(activity, response_message, Toast.LENGTH_SHORT).show();
            // Writes into the map at pos, not mPosition. There is no notifyDataSetChanged here, so
            // the new values show the next time the row is bound.
            data.get(pos).remove("gram");
            data.get(pos).put("gram", json_gramage);
            data.get(pos).put("incart", incart);

        }

    }

    /**
     * View references for one inflated row, created once per view and kept as its tag.
     */
    private static class ViewHolder {
        private LinearLayout offer_text_LL;
        private TextView sku_code1;
        private TextView stock;
        private TextView name;
        private TextView mrp_label;
        private TextView offer_price_label;
        private TextView mrp_currency;
        private TextView offer_price_currency;
        private TextView offer_price;
        private TextView mrp;
        private TextView offer_text;
        private LinearLayout add_to_cart_row;
        private LinearLayout qty_change_row;
        private Button add_to_cart;
        private ImageView image;
        private ImageButton plus;
        private ImageButton minus;
        private EditText qty;
        private TextView multi_value;
        private TextView brand;
        private Button gram_spinner;
        private TextView cat_header;
    }

}
