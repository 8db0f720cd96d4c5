/*
 * Binds an array of ObjectItem records to list rows, one row per array index. getView reuses the
 * recycled row it is given, or inflates the layout passed to the constructor when there is none.
 * It then copies eleven fields of the record at that position into same-named TextViews of the row
 * and tags each of those views with the record's itemId. The last field also decides whether its
 * view is shown at all.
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

public class ArrayAdapterItem extends ArrayAdapter<ObjectItem> {
    Context mContext;
    int layoutResourceId;
    ObjectItem data[] = null;

    public ArrayAdapterItem(Context mContext,int layoutResourceId, ObjectItem[] data ) {
        super(mContext,layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if(row == null) {
            // Inflating goes through an Activity, so the context given to the constructor must be
            // one, or this cast throws ClassCastException.
            LayoutInflater inflater = ((Activity)mContext).getLayoutInflater();
            // attachToRoot is false so the row is returned unattached, with layout params from
            // parent, and the list adds it itself.
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // Reads the array kept by this class; position must lie between zero and its length minus
        // one.
        ObjectItem objectItem = data[position];


        TextView multi_uom_name = (TextView) row.findViewById(R.id.multi_uom_name);
        // Every text and tag is rewritten on each call, so a recycled row never shows an earlier
        // record's values.
        multi_uom_name.setText(objectItem.itemName);
        multi_uom_name.setTag(objectItem.itemId);

        TextView sku_code = (TextView)row.findViewById(R.id.sku_code);
        sku_code.setText(objectItem.sku_code);
        sku_code.setTag(objectItem.itemId);

        TextView mrp = (TextView)row.findViewById(R.id.mrp);
        mrp.setText(objectItem.mrp);
        mrp.setTag(objectItem.itemId);

        TextView sku_name = (TextView)row.findViewById(R.id.sku_name);
        sku_name.setText(objectItem.sku_name);
        sku_name.setTag(objectItem.itemId);


        TextView offer_mrp = (TextView)row.findViewById(R.id.offer_mrp);
        offer_mrp.setText(objectItem.offer_mrp);
        offer_mrp.setTag(objectItem.itemId);


        TextView availability=(TextView)row.findViewById(R.id.availability);
        availability.setText(objectItem.availablity);
        availability.setTag(objectItem.itemId);

        TextView incart = (TextView)row.findViewById(R.id.incart);
        incart.setText(objectItem.incart);
        incart.setTag(objectItem.itemId);

        TextView incartQty = (TextView)row.findViewById(R.id.incartQty);
        incartQty.setText(objectItem.incartqty);
        incartQty.setTag(objectItem.itemId);

        TextView multi_value = (TextView)row.findViewById(R.id.multi_value);
        multi_value.setText(objectItem.multi_value);
        multi_value.setTag(objectItem.itemId);


        TextView m_offer_text_exist=(TextView)row.findViewById(R.id.m_offer_text_exist);
        m_offer_text_exist.setText(objectItem.offer_text_exist);
        m_offer_text_exist.setTag(objectItem.itemId);

        TextView m_offer_text = (TextView)row.findViewById(R.id.m_offer_text);
        m_offer_text.setText(objectItem.offer_text);
        m_offer_text.setTag(objectItem.itemId);
        // The offer line shows only when its text has two or more characters, so a one-character
        // value such as "-" hides it while "5% off" shows it; offer_text must not be null. Setting
        // visibility in both branches keeps a recycled row from keeping an earlier record's state.
        if (objectItem.offer_text.length()>1) {
            m_offer_text.setVisibility(View.VISIBLE);
        } else {
            m_offer_text.setVisibility(View.GONE);
        }
        return row;
    }

}
