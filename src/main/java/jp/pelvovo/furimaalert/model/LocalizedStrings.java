/*
 * Key and text pair kept as JSON through ISharedModel. setJsonObject overwrites both fields from
 * the key and str entries and returns this, throwing JSONException if either is missing.
 * getJsonObject writes the same two entries.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalizedStrings implements ISharedModel<LocalizedStrings> {
    public String key;
    public String str;

    @Override
    public LocalizedStrings newInstance(){
        return new LocalizedStrings();
    }

    @Override
    public LocalizedStrings setJsonObject(JSONObject json) throws JSONException {
        key = json.getString("key");
        str = json.getString("str");

        return this;
    }

    @Override
    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("key", key);
        json.put("str", str);

        return json;
    }
}
