/*
 * News entry built either from values or from JSON with the keys news_id, title and description.
 * getJsonObject writes the same keys back. A missing key makes the JSON constructor throw
 * JSONException.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class News {
    public int id;
    public String title;
    public String desc;

    public News(int _id, String _title, String _desc){
        id = _id;
        title = _title;
        desc = _desc;
    }

    public News(JSONObject json) throws JSONException {
        id = json.getInt("news_id");
        title = json.getString("title");
        desc = json.getString("description");
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("news_id", id);
        json.put("title", title);
        json.put("description", desc);
        return json;
    }
}
