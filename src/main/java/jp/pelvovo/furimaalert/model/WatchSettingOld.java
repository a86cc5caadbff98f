/*
 * Older watch-setting record converted to and from JSONObject. It uses camelCase keys, a boolean
 * enable and a newCount counter, so its JSON is not readable by WatchSetting's constructor, nor
 * WatchSetting's by this one.
 */
package jp.pelvovo.furimaalert.model;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchSettingOld {
    public String id;
    public String name;
    public String keyword;// 検索キーワード
    public String excludeWord;// 除外ワード
    public int minPrice;//　下限価格
    public int maxPrice;// 上限価格
    public boolean enable;// 有効・無効を示すフラグ
    public int newCount;// 新着商品数

    public WatchSettingOld(String name, String keyword, String excludeWord, int minPrice, int maxPrice) {
        // Each new setting gets a random UUID string as its id, starts enabled and has newCount 0.
        this.id = UUID.randomUUID().toString();
        this.name = name;
        this.keyword = keyword;
        this.excludeWord = excludeWord;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
        this.enable = true;
        this.newCount = 0;
    }

    /**
     * Every key is required and a missing one throws JSONException; enable is read with
     * getBoolean, not as WatchSetting's 0/1 int.
     */
    public WatchSettingOld(JSONObject json) throws JSONException {
        id = json.getString("id");
        name = json.getString("name");
        keyword = json.getString("keyword");
        excludeWord = json.getString("excludeWord");
        minPrice = json.getInt("minPrice");
        maxPrice = json.getInt("maxPrice");
        enable = json.getBoolean("enable");
        newCount = json.getInt("newCount");
    }

    public JSONObject getJsonObject() throws JSONException{
        JSONObject json = new JSONObject();
        json.put("id", id);
        json.put("name", name);
        json.put("keyword", keyword);
        json.put("excludeWord", excludeWord);
        json.put("minPrice", minPrice);
        json.put("maxPrice", maxPrice);
        json.put("enable", enable);
        json.put("newCount", newCount);
        return json;
    }
}
