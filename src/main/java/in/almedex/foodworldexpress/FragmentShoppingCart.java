package in.almedex.foodworldexpress;

import android.support.v4.app.Fragment;

// SHELL: to be written for real.
public class FragmentShoppingCart extends Fragment {
	public static FragmentShoppingCart newInstance(int sectionNumber, String arg0, String arg1) {
		return new FragmentShoppingCart();
	}
	public void replaceContainer(String sku_code, String sku_name) {
	}
	public void updateCart(String cartCount, String cartTotalAmount, String subTotal, String delCharges, String grandTotal) {
	}
}
