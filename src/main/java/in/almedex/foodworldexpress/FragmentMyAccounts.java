package in.almedex.foodworldexpress;

import android.support.v4.app.Fragment;

// SHELL: to be written for real.
public class FragmentMyAccounts extends Fragment {
	public static FragmentMyAccounts newInstance(String param1, String param2) {
		return new FragmentMyAccounts();
	}
}
