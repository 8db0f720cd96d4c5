/*
 * Home screen of the shop: five buttons share one click handler that opens the chosen section over
 * this screen. Each tap adds the new fragment to the container and to the back stack under its
 * tag, so Back removes it and shows this screen again.
 */
package in.almedex.foodworldexpress;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * The shop's home. Its buttons add the ways in (categories, offers, quick cart, search) and the
 * top sellers over it, so Back returns here.
 */
public class FragmentWelcome extends Fragment {

	Tracker mTracker;

	public static FragmentWelcome newInstance(int sectionNumber, String arg0, String arg1) {
		FragmentWelcome fragment = new FragmentWelcome();
		Bundle args = new Bundle();
		args.putInt("position", sectionNumber);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_welcome, container, false);

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		mTracker = application.getDefaultTracker();
		String scrName = "Welcome Home";
		Log.i("Setting screen name: ", scrName);
		mTracker.setScreenName(scrName);
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		View.OnClickListener open = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Top sellers is the default and is reached by btn_top_sellers. Search also uses
				// FragmentLoadProducts and keeps the FragLoadProds tag.
				Fragment next = FragmentLoadProducts.newInstance("top_sellers", "", "");
				String tag = "FragLoadProds";
				if (v.getId() == R.id.btn_categories) {
					next = FragmentProductMajorCategory.newInstance(1, "", "");
					tag = "FragMajCat";
				} else if (v.getId() == R.id.btn_offers) {
					next = FragmentOfferType.newInstance(1, "", "");
					tag = "FragOfferType";
				} else if (v.getId() == R.id.btn_quick_cart) {
					next = FragmentQuickCartType.newInstance(1, "", "");
					tag = "FragQuickCartType";
				} else if (v.getId() == R.id.btn_search) {
					next = FragmentLoadProducts.newInstance("search", "", "");
				}
				// add rather than replace keeps this fragment's view alive underneath. Repeated
				// taps stack one copy per tap.
				FragmentTransaction ft = getFragmentManager().beginTransaction();
				ft.add(R.id.container, next, tag);
				ft.addToBackStack(tag);
				ft.commit();
			}
		};
		view.findViewById(R.id.btn_categories).setOnClickListener(open);
		view.findViewById(R.id.btn_offers).setOnClickListener(open);
		view.findViewById(R.id.btn_quick_cart).setOnClickListener(open);
		view.findViewById(R.id.btn_search).setOnClickListener(open);
		view.findViewById(R.id.btn_top_sellers).setOnClickListener(open);
		return view;
	}
}
