/*
 * Groups a product's plan_to_buy value, codes, name, page and line identifiers and UM_Text string.
 */
package in.almedex.foodworldexpress.lazyload;

public class ObjectItemPlanToBuy{
    public String plan_to_buy;
    public String page_id;
    public String line_no;
    public String sku_code;
    public String sku_name;
    public String UM_Text;

    /**
     * The argument order differs from the field order, with sku_code and sku_name before page_id
     * and line_no.
     */
    public ObjectItemPlanToBuy(String plan_to_buy,String sku_code,String sku_name,String page_id,String line_no,String UM_Text) {
        this.plan_to_buy = plan_to_buy;
        this.sku_code = sku_code;
        this.sku_name = sku_name;
        this.page_id = page_id;
        this.line_no = line_no;
        this.UM_Text = UM_Text;
    }
}
