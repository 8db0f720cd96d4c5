/*
 * Holds a display name, an image reference and a category code as mutable strings, set together by
 * the constructor and afterwards one at a time through getters and setters.
 */
package in.almedex.foodworldexpress.adaptor;

//Drawer Item Class
public class DrawerItem { 
	int imgResID;
	String ItemName; 
	String MajCatCode;
	String Image;

	/**
	 * Arguments come in the order name, image, code, which differs from the field order, so
	 * callers must pass the image second.
	 */
	public DrawerItem(String itemName, String image, String majCatCode) {
		super();
		ItemName = itemName;
		MajCatCode = majCatCode;
		Image = image;
	}
	public String getItemName() {
		return ItemName;
	}
	public void setItemName(String itemName) {
		ItemName = itemName;
	}
	public String getMajCatCode() {
		return MajCatCode;
	}
	public void setMajCatCode(String majCatCode) {
		MajCatCode = majCatCode;
	}
	public String getImage() {
		return Image;
	}
	public void setImage(String image) {
		Image = image;
	}
	
}
