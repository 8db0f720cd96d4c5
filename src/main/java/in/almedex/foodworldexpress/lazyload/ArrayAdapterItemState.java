/*
 * Fills each picker row with an ObjectItemState's id and text. It reuses the recycled row when the
 * list passes one, and inflates layoutResourceId otherwise.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import in.almedex.foodworldexpress.R;

/**
 * Rows of the state and city pickers: the item id and the state (or city) text.
 */
public class ArrayAdapterItemState extends ArrayAdapter<ObjectItemState> {
    Context mContext;
    int layoutResourceId;
    ObjectItemState data[] = null;

    public ArrayAdapterItemState(Context mContext, int layoutResourceId, ObjectItemState[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The cast requires the adapter to be built with an Activity; any other context throws
            // ClassCastException here.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // data is the same array given to super, so every position below getCount indexes it
        // directly.
        ObjectItemState objectItem = data[position];

        TextView tv_itemId = (TextView) row.findViewById(R.id.itemId);
        TextView tv_state = (TextView) row.findViewById(R.id.state);

        // String.valueOf turns the id into text whatever its type.
        tv_itemId.setText(String.valueOf(objectItem.itemId));
        tv_state.setText(objectItem.state);
        return row;
    }

}
