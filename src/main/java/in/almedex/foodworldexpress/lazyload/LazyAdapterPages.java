/*
 * Binds a list of page rows, each a map of strings, to recycled row views, choosing what to show
 * from the row's type value. An Image row loads a picture from img_path plus its description.
 * YesNo and Star rows show answer controls, Bullet shows a marker and H3 enlarges the text.
 * getView inflates a row view once and keeps its child views in a ViewHolder tag, and
 * setViewHolderData fills it on every bind. Clicks on the Yes/No buttons and on the five stars
 * write the chosen answer back into that row's map under answer, so a later bind of the same
 * position shows it again.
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import in.almedex.foodworldexpress.FragmentLoadProducts;
import in.almedex.foodworldexpress.R;

import java.util.ArrayList;
import java.util.HashMap;

public class LazyAdapterPages extends BaseAdapter {

	
	
    private Activity activity;
    ArrayList<HashMap<String, String>> data;
    /**
     * Static, so it is shared by every instance; each constructor call reassigns it from the
     * activity it is given.
     */
    private static LayoutInflater inflater=null;
    /**
     * Built per adapter from the application context rather than the activity; it receives the
     * image address of each Image row.
     */
    public ImageLoader imageLoader; 
    String lbl_mrp,lbl_offer_price,img_path,lbl_currency;
    
    AlertDialog alertDialogStores;
	
	ArrayList<Integer> selectedPosiion = new ArrayList<Integer>();
	
	FragmentLoadProducts frag;
	
	ProgressDialog pDialog;


	String SKU_CODE;
	String SKU_NAME;
	
	String urlServerUpdate;
	Integer QTY_TEXT;
	String response_message="";
    
	
    /**
     * Keeps the list d itself, so answers written by the click handlers land in the caller's maps.
     * path is put in front of an Image row's description to form the address passed to
     * imageLoader.
     */
    public LazyAdapterPages(Activity a, ArrayList<HashMap<String, String>> d,String path) {
        activity = a;
        data = d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
  
        img_path = path;
    }

    public int getCount() {
        return data.size();
    }

    /**
     * Returns the position itself, not the row's map; row data is read from data by index.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }
    
    /**
     * Caches a row's child views so findViewById runs only when a row view is first inflated, not
     * on every bind.
     */
    private static class ViewHolder {
        private TextView desc,Answer;
        private ImageView image;
        private ImageView bullet;
        private TextView sku_code1;
        private ImageButton Star1;
        private ImageButton Star2;
        private ImageButton Star3;
        private ImageButton Star4;
        private ImageButton Star5;
        private LinearLayout Star_Rating;
        private RadioButton Yes;
        private RadioButton No;
        private LinearLayout YesNo;
    }
    

    public View getView(final int position, View convertView, ViewGroup parent) {
        // A fresh holder is filled only for a newly inflated view; for a recycled view it is
        // replaced by the holder stored in that view's tag.
        ViewHolder holder = new ViewHolder();
        View vi = convertView;
        if (convertView == null) {
            vi = inflater.inflate(R.layout.pages_list, null, true);
            
        

            holder.desc = (TextView) vi.findViewById(R.id.description);
            holder.image = (ImageView) vi.findViewById(R.id.image);
            holder.bullet = (ImageView) vi.findViewById(R.id.bullet);
            holder.YesNo = (LinearLayout) vi.findViewById(R.id.YesNo);
            holder.Yes = (RadioButton) vi.findViewById(R.id.Button_Yes);
            holder.No = (RadioButton) vi.findViewById(R.id.Button_No);
            holder.Answer = (TextView) vi.findViewById(R.id.Answer);
            holder.Star_Rating = (LinearLayout) vi.findViewById(R.id.star_rating);
            holder.Star1 = (ImageButton) vi.findViewById(R.id.Star1);
            holder.Star2 = (ImageButton) vi.findViewById(R.id.Star2);
            holder.Star3 = (ImageButton) vi.findViewById(R.id.Star3);
            holder.Star4 = (ImageButton) vi.findViewById(R.id.Star4);
            holder.Star5 = (ImageButton) vi.findViewById(R.id.Star5);
            
            vi.setTag(holder);
        } else {
        	holder=(ViewHolder)vi.getTag();
        }
        setViewHolderData(holder, position);
        return vi;
    }

    /**
     * Each check sets visibility, size or state in both branches because a recycled view still
     * carries what its previous row set; without the else branches, one row's look would leak into
     * the next. Every row needs a non-null type entry, since each check calls equals on it.
     */
    void setViewHolderData(final ViewHolder holder, final int position) {
       
        holder.desc.setText(data.get(position).get("description"));
        
        if(data.get(position).get("type").equals("Image")){
        	holder.image.setVisibility(View.VISIBLE);
            // For an Image row the description holds the image name, not display text: img_path
            // followed by that name is the address given to the loader, and the text view is
            // hidden in its place.
            imageLoader.DisplayImage(img_path+data.get(position).get("description"), holder.image);
        	holder.desc.setVisibility(View.GONE);
        }
        else{
        	holder.image.setVisibility(View.GONE);
        	holder.desc.setVisibility(View.VISIBLE);
        }
        
        if(data.get(position).get("type").equals("YesNo")){
        	holder.YesNo.setVisibility(View.VISIBLE);
        	// The buttons show this row's answer, not the one of the row the view showed before.
        	holder.Yes.setChecked(!"N".equals(data.get(position).get("answer")));
        	holder.No.setChecked("N".equals(data.get(position).get("answer")));
        }
        else{
        	holder.YesNo.setVisibility(View.GONE);
        }
        
        if(data.get(position).get("type").equals("Star")){
        	holder.Star_Rating.setVisibility(View.VISIBLE);
        	// The stars show this row's rating (one star until it is rated), as the clicks below set them.
        	int stars = Integer.parseInt(data.get(position).containsKey("answer") ? data.get(position).get("answer") : "1");
        	holder.Star1.setImageResource(R.drawable.inner_star_01);
        	holder.Star2.setImageResource(stars >= 2 ? R.drawable.inner_star_01 : R.drawable.inner_star_02);
        	holder.Star3.setImageResource(stars >= 3 ? R.drawable.inner_star_01 : R.drawable.inner_star_02);
        	holder.Star4.setImageResource(stars >= 4 ? R.drawable.inner_star_01 : R.drawable.inner_star_02);
        	holder.Star5.setImageResource(stars >= 5 ? R.drawable.inner_star_01 : R.drawable.inner_star_02);
        }
        else{
        	holder.Star_Rating.setVisibility(View.GONE);
        }
        
        // Listeners are set again on every bind, replacing those from the view's earlier row, so a
        // click always writes into the map at the position shown now. They are attached for every
        // type, even where the controls are hidden.
        holder.Yes.setOnClickListener(new View.OnClickListener() {
			
			
      		
  			public void onClick(View v) {
  				
  				data.get(position).put("answer","Y");
  				
  			}
  		});
          
          holder.No.setOnClickListener(new View.OnClickListener() {
  			
  			
      		
  			public void onClick(View v) {
  				data.get(position).put("answer","N");
  				
  			}
  		});
          
          // Each star handler sets all five images itself, since nothing redraws the list after a
          // click. Star N gives the first drawable to stars 1 to N and the second drawable to the
          // rest, then stores N as text. For example, a click on Star3 stores 3, and the bind code
          // above later reads 3 and draws the same pattern: stars 1 to 3 with the first drawable,
          // 4 and 5 with the second.
          holder.Star1.setOnClickListener(new View.OnClickListener() {
  			
  			  			
  			public void onClick(View v) {
  				holder.Star1.setImageResource(R.drawable.inner_star_01);
  				holder.Star2.setImageResource(R.drawable.inner_star_02);
  				holder.Star3.setImageResource(R.drawable.inner_star_02);
  				holder.Star4.setImageResource(R.drawable.inner_star_02);
  				holder.Star5.setImageResource(R.drawable.inner_star_02);
  				data.get(position).put("answer","1");
  			}
  		});
          
          holder.Star2.setOnClickListener(new View.OnClickListener() {
    			
    			  			
    			public void onClick(View v) {
    				holder.Star1.setImageResource(R.drawable.inner_star_01);
    				holder.Star2.setImageResource(R.drawable.inner_star_01);
    				holder.Star3.setImageResource(R.drawable.inner_star_02);
    				holder.Star4.setImageResource(R.drawable.inner_star_02);
    				holder.Star5.setImageResource(R.drawable.inner_star_02);
    				data.get(position).put("answer","2");
    			}
    		});
          
          holder.Star3.setOnClickListener(new View.OnClickListener() {
	  			
  			  			
	  			public void onClick(View v) {
	  				holder.Star1.setImageResource(R.drawable.inner_star_01);
	  				holder.Star2.setImageResource(R.drawable.inner_star_01);
	  				holder.Star3.setImageResource(R.drawable.inner_star_01);
	  				holder.Star4.setImageResource(R.drawable.inner_star_02);
	  				holder.Star5.setImageResource(R.drawable.inner_star_02);
	  				data.get(position).put("answer","3");
	  			}
	  		});
          
          holder.Star4.setOnClickListener(new View.OnClickListener() {
	  			
  			  			
	  			public void onClick(View v) {
	  				holder.Star1.setImageResource(R.drawable.inner_star_01);
	  				holder.Star2.setImageResource(R.drawable.inner_star_01);
	  				holder.Star3.setImageResource(R.drawable.inner_star_01);
	  				holder.Star4.setImageResource(R.drawable.inner_star_01);
	  				holder.Star5.setImageResource(R.drawable.inner_star_02);
	  				data.get(position).put("answer","4");
	  			}
	  		});
          
          holder.Star5.setOnClickListener(new View.OnClickListener() {
	  			
  			  			
	  			public void onClick(View v) {
	  				holder.Star1.setImageResource(R.drawable.inner_star_01);
	  				holder.Star2.setImageResource(R.drawable.inner_star_01);
	  				holder.Star3.setImageResource(R.drawable.inner_star_01);
	  				holder.Star4.setImageResource(R.drawable.inner_star_01);
	  				holder.Star5.setImageResource(R.drawable.inner_star_01);
	  				data.get(position).put("answer","5");
	  			}
	  		});
          if(data.get(position).get("type").equals("Bullet")){
          	holder.bullet.setVisibility(View.VISIBLE);
          }
          else{
          	holder.bullet.setVisibility(View.GONE);
          }
          
          // H3 rows get size 20 and every other type goes back to 14, in scaled pixels, so a
          // recycled heading view does not leave large text on the next row.
          if(data.get(position).get("type").equals("H3")){
          	holder.desc.setTextSize(20);
          }
          else{
          	holder.desc.setTextSize(14);
          }
        	 
    }
    

}
