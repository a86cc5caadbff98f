/*
 * Name, title and URL record used through ISharedModel. A blank instance from newInstance is
 * filled by setJsonObject, which requires all three string keys and returns the same object.
 * getJsonObject writes them back under the same keys.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class PR implements ISharedModel<PR> {
    public String name;
    public String title;
    public String url;

    @Override
    public PR newInstance(){
        return new PR();
    }

    @Override
    public PR setJsonObject(JSONObject json) throws JSONException {
        name = json.getString("name");
        title = json.getString("title");
        url = json.getString("url");

        return this;
    }

    @Override
    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("name", name);
        json.put("title", title);
        json.put("url", url);

        return json;
    }
}
