/*
 * Binds an array of ObjectItemPlanToBuy records to list rows. getView reuses or inflates a row and
 * looks up its six TextViews and one icon ImageView. It writes six text fields of the record at
 * that position into the TextViews. It then picks the icon's background drawable from the
 * plan_to_buy frequency text.
 */
package in.almedex.foodworldexpress.lazyload;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import in.almedex.foodworldexpress.R;

public class ArrayAdapterPlanToBuy extends ArrayAdapter<ObjectItemPlanToBuy> {
    Context mContext;
    int layoutResourceId;
    ObjectItemPlanToBuy data[] = null;

    public ArrayAdapterPlanToBuy(Context mContext, int layoutResourceId, ObjectItemPlanToBuy[] data) {
        super(mContext, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.mContext = mContext;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // The constructor's context must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }

        // position indexes this class's own array and must be within its length.
        ObjectItemPlanToBuy objectItem = data[position];

        //Plan to buy, SKU Code, SKU Name, Page id, Line No, unit text and icon
        TextView tv_plan_to_buy = (TextView) row.findViewById(R.id.plan_to_buy);
        TextView tv_sku_code = (TextView) row.findViewById(R.id.sku_code);
        TextView tv_sku_name = (TextView) row.findViewById(R.id.sku_name);
        TextView tv_page_id = (TextView) row.findViewById(R.id.page_id);
        TextView tv_line_no = (TextView) row.findViewById(R.id.line_no);
        TextView tv_UM_Text = (TextView) row.findViewById(R.id.UM_Text);
        ImageView iv_icon_ptb = (ImageView) row.findViewById(R.id.icon_PTB);


        // All six texts are set on every call, so a recycled row shows only the current record.
        tv_plan_to_buy.setText(objectItem.plan_to_buy);
        tv_sku_code.setText(objectItem.sku_code);
        tv_sku_name.setText(objectItem.sku_name);
        tv_page_id.setText(objectItem.page_id);
        tv_line_no.setText(objectItem.line_no);
        tv_UM_Text.setText(objectItem.UM_Text);

        // Matching is exact and case-sensitive, and plan_to_buy must not be null. Any other value
        // shows no icon, not the one a recycled row last showed.
        iv_icon_ptb.setBackgroundResource(0);
        // For example "Weekly" selects the weekly drawable, while "weekly" or "Yearly" matches no
        // branch and leaves the background cleared by the line above.
        if (objectItem.plan_to_buy.equals("Daily")) {
            iv_icon_ptb.setBackgroundResource(R.drawable.icon_ptb_daily);
        } else if (objectItem.plan_to_buy.equals("Weekly")) {
            iv_icon_ptb.setBackgroundResource(R.drawable.icon_ptb_weekly);
        } else if (objectItem.plan_to_buy.equals("Monthly")) {
            iv_icon_ptb.setBackgroundResource(R.drawable.icon_ptb_monthly);
        } else if (objectItem.plan_to_buy.equals("Monthly")) {
            iv_icon_ptb.setBackgroundResource(R.drawable.icon_ptb_monthly);
        }
        return row;
    }

}
