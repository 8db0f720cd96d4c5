/*
 * Backs a list of major categories held as string maps, one map per row. getView inflates
 * products_simple_list for each new row, caches its code, name and image views in a ViewHolder and
 * stores that holder as the row's tag. setViewHolderData then fills those views from the map's
 * maj_cat_name, maj_cat_code and image keys. The picture is handed to the ImageLoader under the
 * constructor's image path prefix joined to the image value.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.almedex.foodworldexpress.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LayAdaptorMajCategory extends BaseAdapter {

    ArrayList<Integer> selectedPosiion = new ArrayList<Integer>();
    String response_message = "";

    private Activity activity;
    ArrayList<HashMap<String, String>> data;
    /**
     * Static, so one inflater is shared by all instances and each constructor call replaces it
     * with the newest activity's inflater.
     */
    private static LayoutInflater inflater = null;
    public ImageLoader imageLoader;

    AlertDialog alertDialogStores;
    ProgressDialog pDialog;

    String urlServerUpdate;

    String img_path;

    public LayAdaptorMajCategory(Activity a, ArrayList<HashMap<String, String>> list, String image_path) {
        activity = a;
        data = list;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Built from the application context, so the loader is not tied to this activity.
        imageLoader = new ImageLoader(activity.getApplicationContext());
        img_path = image_path;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row's map, so callers receive an Integer.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = new ViewHolder();

        View vi = convertView;
        // Only a new row is inflated and searched; a recycled row brings its holder in its tag, so
        // the view lookups run once per row view.
        if (vi == null) {
            vi = inflater.inflate(R.layout.products_simple_list, null, true);
            holder.maj_cat_code = (TextView) vi.findViewById(R.id.pid);
            holder.maj_cat_name = (TextView) vi.findViewById(R.id.name);
            holder.image = (ImageView) vi.findViewById(R.id.image); // thumb image
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        setViewHolderData(holder, position);

        return vi;
    }

    void setViewHolderData(ViewHolder holder, int position) {

        holder.maj_cat_name.setText(data.get(position).get("maj_cat_name"));
        holder.maj_cat_code.setText(data.get(position).get("maj_cat_code"));
        // The URL is plain concatenation: prefix "p/" and image "a.png" give "p/a.png", and a
        // missing image key appends the text "null".
        imageLoader.DisplayImage(img_path+data.get(position).get("image"), holder.image);

    }

    /**
     * Holds the three views of one row so rebinding needs no findViewById.
     */
    private static class ViewHolder {

        private TextView maj_cat_code;
        private TextView maj_cat_name;
        private ImageView image;
    }


}
