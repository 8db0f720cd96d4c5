package in.almedex.foodworldexpress;

import android.support.v4.app.Fragment;

// SHELL: to be written for real.
public class FragmentSelectDeliverySlot extends Fragment {
	public static FragmentSelectDeliverySlot newInstance(int sectionNumber, String arg0, String arg1) {
		return new FragmentSelectDeliverySlot();
	}
}
