/*
 * Holds app-wide settings as public fields with defaults and converts them to and from a
 * JSONObject. The JSON constructor requires the first four keys and throws JSONException if any of
 * them is missing. The boot count and review request time fall back together to fixed values if
 * either is absent. The limits, interval and span are written out but not read back by the
 * constructor, so a round trip restores them to their field defaults.
 */
package jp.pelvovo.furimaalert.model;

import android.text.format.DateFormat;

import java.util.Calendar;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AppSettingOld {
    public boolean welcomeChecked = false;

    public int targetFurimaType = 0;

    public long watchEndTime = 0;

    public boolean notifyWatchEnd = true;

    public int bootCount = 0;

    public long reviewRequestTime = 0;

    public int watchCountLimit = 10;

    public int watchEnableCountLimit = 4;

    public int watchInterval = 90;

    /**
     * Evaluates to 24 * 60 * 60 = 86400.
     */
    public int watchSpan = 24 * 60 * 60 ;

    public AppSettingOld(){
    }

    public AppSettingOld(JSONObject json) throws JSONException {
        welcomeChecked = json.getBoolean("welcomeChecked");
        targetFurimaType = json.getInt("targetFurimaType");
        watchEndTime = json.getLong("watchEndTime");
        notifyWatchEnd = json.getBoolean("notifyWatchEnd");

        // Both keys sit in one try, so if bootCount is found but reviewRequestTime is not, the
        // bootCount already read is overwritten by the default as well.
        try {
            bootCount = json.getInt("bootCount");
            reviewRequestTime = json.getLong("reviewRequestTime");
        }catch (Exception e){
            // 値が無い場合は起動回数とレビュー依頼時刻を既定値にする
            bootCount = 8;
            // Current epoch milliseconds plus 12 * 60 * 60 * 1000 = 43,200,000 ms, which is twelve
            // hours from now.
            reviewRequestTime = (new Date()).getTime() + 12 * 60 * 60 * 1000;
        }
    }

    public JSONObject getJsonObject() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("welcomeChecked", welcomeChecked);
        json.put("targetFurimaType", targetFurimaType);
        json.put("watchEndTime", watchEndTime);
        json.put("notifyWatchEnd", notifyWatchEnd);
        json.put("bootCount", bootCount);
        json.put("reviewRequestTime", reviewRequestTime);
        json.put("watchCountLimit", watchCountLimit);
        json.put("watchEnableCountLimit", watchEnableCountLimit);
        json.put("watchInterval", watchInterval);
        json.put("watchSpan", watchSpan);

        // Adds the current local time as text, with kk giving the hour as 1 to 24; the JSON
        // constructor does not read this key.
        json.put("nowDate", DateFormat.format("yyyy/MM/dd kk:mm:ss", Calendar.getInstance()).toString());

        return json;
    }
}
