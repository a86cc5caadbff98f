/*
 * Saved search condition: keyword, excluded word, price range, a marketplace target number and
 * five enum filters. The field constructor gives each new search a random UUID id. The JSON
 * constructor restores the stored id and reads the five enum filters only when their keys exist,
 * leaving the defaults otherwise. getJsonObject writes every field as a plain value or numeric
 * code, and isSameCondition compares all fields except the id.
 */
package jp.pelvovo.furimaalert.model;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchWord {
    public String id;
    public String keyword;
    public String excludeWord;
    public int minPrice;
    public int maxPrice;
    /**
     * Stored under the key furima_type, unlike Item, which uses furima_id.
     */
    public int furimaTarget;

    public ShippingPayer shippingPayer = ShippingPayer.NONE;
    public ConditionType conditionType = ConditionType.NONE;
    public ConditionDir conditionDir = ConditionDir.OVER;
    public SaleStatusDiv saleStatus = SaleStatusDiv.All;
    public OrderDiv order = OrderDiv.New;

    public SearchWord(String inKeyword, String inExclude, int inMinPrice, int inMaxPrice, int inFurimaTarget,
                      ShippingPayer inShippingPayer, ConditionType inConditionType, ConditionDir inConditionDir, SaleStatusDiv inSaleStatus, OrderDiv inOrder){
        // A fresh random id on each construction means two searches with equal conditions still
        // get different ids; isSameCondition is what detects equal conditions.
        id = UUID.randomUUID().toString();
        keyword = inKeyword;
        excludeWord = inExclude;
        minPrice = inMinPrice;
        maxPrice = inMaxPrice;
        furimaTarget = inFurimaTarget;

        // Enum arguments are stored as passed, so a null here replaces the field default and makes
        // getJsonObject throw NullPointerException.
        shippingPayer = inShippingPayer;
        conditionType = inConditionType;
        conditionDir = inConditionDir;
        saleStatus = inSaleStatus;
        order = inOrder;
    }

    public SearchWord(JSONObject json) throws JSONException {
        id = json.getString("id");
        keyword = json.getString("keyword");
        // The key excludeword is all lower case, and the prices use price_min and price_max;
        // getJsonObject must keep these same names for a round trip.
        excludeWord = json.getString("excludeword");
        minPrice = json.getInt("price_min");
        maxPrice = json.getInt("price_max");
        furimaTarget = json.getInt("furima_type");
        // A JSON object lacking a filter key keeps the default: NONE for shipping and condition,
        // OVER, All and New.
        if(json.has("shipping_payer"))
            shippingPayer = ShippingPayer.valueOf(json.getInt("shipping_payer"));

        if(json.has("condition_type"))
            conditionType = ConditionType.valueOf(json.getInt("condition_type"));

        if(json.has("condition_dir"))
            conditionDir = ConditionDir.valueOf(json.getInt("condition_dir"));

        if(json.has("sale_status"))
            saleStatus = SaleStatusDiv.valueOf(json.getInt("sale_status"));

        if(json.has("order"))
            order = OrderDiv.valueOf(json.getInt("order"));
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("keyword", keyword);
        json.put("excludeword", excludeWord);
        json.put("price_min", minPrice);
        json.put("price_max", maxPrice);
        json.put("furima_type", furimaTarget);
        json.put("shipping_payer", shippingPayer.getInt());
        json.put("condition_type", conditionType.getInt());
        json.put("condition_dir", conditionDir.getInt());
        json.put("sale_status", saleStatus.getInt());
        json.put("order", order.getInt());
        return json;
    }

    /**
     * 指定した検索ワードと検索条件が一致するか
     */
    public boolean isSameCondition(SearchWord other){
        // Strings compare by content; a null keyword on this object throws NullPointerException,
        // while a null in other only gives false.
        if(keyword.equals(other.keyword) == false)
            return false;
        if(excludeWord.equals(other.excludeWord) == false)
            return false;
        if(minPrice != other.minPrice)
            return false;
        if(maxPrice != other.maxPrice)
            return false;
        if(furimaTarget != other.furimaTarget)
            return false;
        // Enum filters compare by reference, which is exact because each constant has one
        // instance.
        if(shippingPayer != other.shippingPayer)
            return false;
        if(conditionType != other.conditionType)
            return false;
        if(conditionDir != other.conditionDir)
            return false;
        if(saleStatus != other.saleStatus)
            return false;
        if(order != other.order)
            return false;

        // The id is not compared, e.g. two separately created searches with the same keyword and
        // filters differ in id but still return true.
        return true;
    }
}
