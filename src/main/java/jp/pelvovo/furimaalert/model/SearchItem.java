/*
 * Item that also keeps the raw sale_status as a SaleStatusDiv. Parsing throws
 * IllegalArgumentException for a status outside -1, 0 and 1. getJsonObject overwrites the parent's
 * 0 or 1 sale_status with this code.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchItem extends Item {
    public SaleStatusDiv saleStatus;

    public SearchItem(JSONObject json) throws JSONException {
        super(json);
        saleStatus = SaleStatusDiv.valueOf(json.getInt("sale_status"));
    }

    @Override
    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = super.getJsonObject();
        json.put("sale_status", saleStatus.getInt());
        return json;
    }
}
