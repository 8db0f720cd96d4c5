package in.almedex.foodworldexpress;

import android.support.v4.app.Fragment;

// SHELL: to be written for real.
public class FragmentMyAccountsAddress extends Fragment {
	public static FragmentMyAccountsAddress newInstance(String param1, String param2) {
		return new FragmentMyAccountsAddress();
	}
	public void reloadAddress() {
	}
}
