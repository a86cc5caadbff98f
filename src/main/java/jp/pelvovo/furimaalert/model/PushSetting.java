/*
 * Notification settings stored in JSON, with flags encoded as ints. Reading treats only 1 as true,
 * so 0, 2 or -1 all become false; writing emits only 1 or 0. The image flag is optional on input
 * and stays true when absent, while the other four keys are required.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PushSetting {
    public boolean sleepEnable;
    /**
     * Start and end times are kept as the raw strings from JSON, with no parsing or format check.
     */
    public String sleepStarttime;
    public String sleepEndtime;
    public boolean pushPriceEnable;
    public boolean pushImageEnable = true;  // デフォルトはtrue

    public PushSetting(){

    }

    public PushSetting(JSONObject json) throws JSONException {
        sleepEnable = json.getInt("sleep_enable") == 1;
        sleepStarttime = json.getString("sleep_starttime");
        sleepEndtime = json.getString("sleep_endtime");
        pushPriceEnable = json.getInt("push_price_enable") == 1;
        if(json.has("push_image_enable")){
            pushImageEnable = json.getInt("push_image_enable") == 1;
        }
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("sleep_enable", sleepEnable ? 1:0);
        json.put("sleep_starttime", sleepStarttime);
        json.put("sleep_endtime", sleepEndtime);
        json.put("push_price_enable", pushPriceEnable ? 1:0);
        json.put("push_image_enable", pushImageEnable ? 1:0);
        return json;
    }
}
