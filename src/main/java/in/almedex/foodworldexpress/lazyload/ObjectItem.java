/*
 * Holds one variant entry that showPopUp parses from a product's variant JSON. It carries its
 * array index, display name, prices, codes, availability, cart state and offer text, all as
 * strings. showPopUp passes an array of these to ArrayAdapterItem to fill the variant list.
 */
package in.almedex.foodworldexpress.lazyload;

public class ObjectItem {
    /**
     * The entry's index in the parsed JSON array.
     */
    public int itemId;
    public String itemName;
    public String mrp;
    public String offer_mrp;
    public String sku_code;
    public String sku_name;
    public String availablity;
    public String incart;
    public String incartqty;
    public String multi_value;
    public String offer_text_exist;
    public String offer_text;
    /**
     * The constructor does not set this, so it stays null until assigned.
     */
    public String plan_to_buy;

    public ObjectItem(int itemId, String itemName, String mrp, String offer_mrp, String sku_code, String sku_name, String availablity, String incart, String incartqty, String multi_value, String offer_text_exist, String offer_text) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.mrp = mrp;
        this.offer_mrp = offer_mrp;
        this.sku_code = sku_code;
        this.sku_name = sku_name;
        this.availablity = availablity;
        this.incart = incart;
        this.incartqty = incartqty;
        this.multi_value = multi_value;
        this.offer_text_exist = offer_text_exist;
        this.offer_text = offer_text;
    }
}
