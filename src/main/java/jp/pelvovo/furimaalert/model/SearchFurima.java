package jp.pelvovo.furimaalert.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One market's block in the "furima" array of searchitems_v2: the market's FurimaType code and the
 * items found there.
 */
public class SearchFurima {
    public int furimaId;// FurimaType の値
    public List<SearchItem> items = new ArrayList<SearchItem>();// 検索結果の商品

    /**
     * furima_id is required. An absent or null "item" array leaves items empty. Each element is
     * read as SearchItem JSON, so a bad element throws as SearchItem does.
     */
    public SearchFurima(JSONObject json) throws JSONException {
        furimaId = json.getInt("furima_id");
        if (!json.isNull("item")) {
            JSONArray itemArray = json.getJSONArray("item");
            for (int i = 0; i < itemArray.length(); i++) {
                items.add(new SearchItem(itemArray.getJSONObject(i)));
            }
        }
    }
}
