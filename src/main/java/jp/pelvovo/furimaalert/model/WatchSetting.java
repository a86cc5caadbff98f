/*
 * Holds one saved watch condition and converts it to and from a JSONObject. getJsonObject writes
 * snake_case keys plus newArrivalCount, and the JSON constructor reads the same keys back. Enum
 * fields are stored as their integer codes and restored through each enum's valueOf(int). Optional
 * keys fall back to defaults when absent, so JSON lacking them still loads. The field-by-field
 * constructor instead derives watchDiv from whether sellerId is empty.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchSetting {
    public String id;
    public String name;
    public String keyword;// 検索キーワード
    public String excludeWord;// 除外ワード
    public int minPrice;//　下限価格
    public int maxPrice;// 上限価格
    public boolean enable;// 有効・無効を示すフラグ
    /**
     * These initializers are what the JSON constructor keeps when shipping_payer, condition_type
     * or condition_dir is absent.
     */
    public ShippingPayer shippingPayer = ShippingPayer.NONE;//　送料負担
    public ConditionType conditionType = ConditionType.NONE;//　商品状態
    public ConditionDir conditionDir = ConditionDir.OVER; //　商品状態の範囲
    public int targetFurima;// 対象フリマアプリ
    public WatchDiv watchDiv;// 監視区分
    public String excludeSeller;// 除外出品者
    public String sellerId;// 出品者の場合に対象とする出品者のID
    /**
     * Persisted under the camelCase key newArrivalCount, unlike the snake_case keys of the other
     * fields.
     */
    public int newArrivalCount = 0;// 出品者の場合に最後にアラート送信した商品数

    public WatchSetting(String id, String name, String keyword, String excludeWord, int minPrice, int maxPrice, ShippingPayer shippingPayer, ConditionType conditionType, ConditionDir conditionDir, boolean enable, int targetFurima, String sellerId) {
        this.id = id;
        this.name = name;
        this.keyword = keyword;
        this.excludeWord = excludeWord;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.shippingPayer = shippingPayer;
        this.conditionType = conditionType;
        this.conditionDir = conditionDir;
        this.enable = enable;
        this.targetFurima = targetFurima;
        this.sellerId = sellerId;
        // No parameter sets excludeSeller, so it always starts empty here.
        this.excludeSeller = "";
        // An empty sellerId gives Item and any other value gives Seller; sellerId must be
        // non-null.
        this.watchDiv = sellerId.isEmpty() ? WatchDiv.Item : WatchDiv.Seller;
    }

    /**
     * The keys watch_id, name, keyword, excludeword, price_min, price_max and enable are required,
     * and a missing one throws JSONException; the rest are optional.
     */
    public WatchSetting(JSONObject json) throws JSONException {
        id = json.getString("watch_id");
        name = json.getString("name");
        keyword = json.getString("keyword");
        excludeWord = json.getString("excludeword");
        minPrice = json.getInt("price_min");
        maxPrice = json.getInt("price_max");
        // Any stored value other than 1, e.g. 2, reads as disabled.
        enable = json.getInt("enable") == 1;
        // A present but unknown code, e.g. shipping_payer 7, throws IllegalArgumentException from
        // valueOf and aborts the whole load.
        if(json.has("shipping_payer"))
            shippingPayer = ShippingPayer.valueOf(json.getInt("shipping_payer"));
        if(json.has("condition_type"))
            conditionType = ConditionType.valueOf(json.getInt("condition_type"));
        if(json.has("condition_dir"))
            conditionDir = ConditionDir.valueOf(json.getInt("condition_dir"));
        targetFurima = json.has("target_furima") ? json.getInt("target_furima") : 0;
        // Here watchDiv comes from watch_div and defaults to Item, whatever seller_id holds.
        watchDiv = json.has("watch_div") ? WatchDiv.valueOf(json.getInt("watch_div")) : WatchDiv.Item;
        excludeSeller = json.has("exclude_seller") ? json.getString("exclude_seller") : "";
        sellerId = json.has("seller_id") ? json.getString("seller_id") : "";
        if(json.has("newArrivalCount")) {
            newArrivalCount = json.getInt("newArrivalCount");
        }
    }

    /**
     * Writes every key the JSON constructor reads, so a round trip keeps all fields; watchDiv and
     * the three enum fields must be non-null because their getInt is called.
     */
    public JSONObject getJsonObject() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("watch_id", id);
        json.put("name", name);
        json.put("keyword", keyword);
        json.put("excludeword", excludeWord);
        json.put("price_min", minPrice);
        json.put("price_max", maxPrice);
        json.put("enable", enable ? 1 : 0);
        json.put("shipping_payer", shippingPayer.getInt());
        json.put("condition_type", conditionType.getInt());
        json.put("condition_dir", conditionDir.getInt());
        json.put("target_furima", targetFurima);
        json.put("watch_div", watchDiv.getInt());
        json.put("exclude_seller", excludeSeller);
        json.put("seller_id", sellerId);
        json.put("newArrivalCount", newArrivalCount);
        return json;
    }
}
