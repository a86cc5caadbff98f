/*
 * Listing record built from a JSONObject and written back under the same keys. Required keys throw
 * JSONException when absent. Shipping payer, condition, the seller fields and the new-arrival flag
 * are optional and keep their defaults when absent. getJsonObject writes every field, including
 * the optional ones.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Item {
    public String id;
    public String name;
    public int price;
    public String pageUrl;
    public String imgUrl;
    public boolean soldout;
    public FurimaType furimaType;
    public String sellerId;
    public String sellerName;
    public ShippingPayer shippingPayer = ShippingPayer.NONE;
    public ConditionType conditionType = ConditionType.NONE;

    /**
     * Defaults to true, so an item parsed from JSON without the newArrival key counts as new.
     */
    public boolean newArrival = true;

    public Item(JSONObject json) throws JSONException {
        id = json.getString("item_id");
        name = json.getString("name");
        price = json.getInt("price");
        imgUrl = json.getString("thumbnail_url");
        pageUrl = json.getString("page_url");
        // Only a sale_status of 1 marks the item sold out; 0, -1 or any other value counts as not
        // sold out.
        soldout = json.getInt("sale_status") == 1;
        // Throws IllegalArgumentException for a code that is not exactly one FurimaType value,
        // such as a combined mask.
        furimaType = FurimaType.valueOf(json.getInt("furima_id"));
        if(json.has("shipping_payer"))
            shippingPayer = ShippingPayer.valueOf(json.getInt("shipping_payer"));
        if(json.has("condition_type"))
            conditionType = ConditionType.valueOf(json.getInt("condition_type"));
        // Missing seller keys become empty strings rather than null.
        sellerId = json.has("seller_id")?json.getString("seller_id") : "";
        sellerName = json.has("seller_name")?json.getString("seller_name") : "";
        if(json.has("newArrival")){
            newArrival = json.getBoolean("newArrival");
        }
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("item_id", id);
        json.put("name", name);
        json.put("price", price);
        json.put("thumbnail_url", imgUrl);
        json.put("page_url", pageUrl);
        json.put("sale_status", soldout ? 1 : 0);
        json.put("furima_id", furimaType.getInt());
        json.put("shipping_payer", shippingPayer.getInt());
        json.put("condition_type", conditionType.getInt());
        json.put("seller_id", sellerId);
        json.put("seller_name", sellerName);
        json.put("newArrival", newArrival);
        return json;
    }
}
