/*
 * Seller record made either from values or from JSON. The JSON constructor reads the id from
 * item_id and the name from name, the same keys Item uses for its own id and name. It throws
 * IllegalArgumentException for an unknown furima_id.
 */
package jp.pelvovo.furimaalert.model;

import org.json.JSONException;
import org.json.JSONObject;

public class Seller {
    public String id;
    public String name;
    public FurimaType furimaType;

    public Seller(String _id, String _name, FurimaType _furimaType){
        id = _id;
        name = _name;
        furimaType = _furimaType;
    }

    public Seller(JSONObject json) throws JSONException {
        id = json.getString("item_id");
        name = json.getString("name");
        furimaType = FurimaType.valueOf(json.getInt("furima_id"));
    }
}
