/*
 * Contract for JSON-backed models: newInstance gives a blank object, which setJsonObject fills and
 * returns.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public interface ISharedModel<T> {
    T newInstance();
    T setJsonObject(JSONObject json) throws JSONException;
    JSONObject getJsonObject() throws JSONException;
}
