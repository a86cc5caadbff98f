/*
 * Persists the app's settings and cached lists in one private SharedPreferences file, one key per
 * value. Single values go through typed load/save helpers. Lists go through loadList and saveList,
 * which turn each element to or from JSON with a JsonReader or JsonWriter; the ISharedModel
 * variants reuse them for PR and LocalizedStrings. Searched items and localized strings get one
 * key per watch or language, made by appending that id to a prefix. Each public save opens its own
 * editor and commits it with apply, so no two saves are grouped into one write.
 */
package jp.pelvovo.furimaalert;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.model.ISharedModel;
import jp.pelvovo.furimaalert.model.Item;
import jp.pelvovo.furimaalert.model.LocalizedStrings;
import jp.pelvovo.furimaalert.model.PR;
import jp.pelvovo.furimaalert.model.PushSetting;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.WatchSetting;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * アプリのローカル保存データ。FurimaAlert.getContext() の SharedPreferences に読み書きする。
 * Lists are stored as the JSON text of a JSONArray of each model's getJsonObject(). Every load
 * returns a new mutable object, so callers may change it and save it back; a missing or corrupt
 * entry reads as the default (an empty list for lists).
 */
public class SharedData {

    /**
     * The file name. Changing it would leave every value already saved on devices unread.
     */
    private static final String PREF_NAME = "furimaalert";

    /**
     * These key strings are what devices have stored, so renaming one makes its saved value read
     * as the default.
     */
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_SERVER_ID = "user_server_id";
    private static final String KEY_TARGET_FURIMA = "target_furima";
    private static final String KEY_WATCH_SETTING_LIST = "watch_setting_list";
    // ウォッチIDごとに保存する (例: "searched_item_list_" + watchId)
    private static final String KEY_SEARCHED_ITEM_LIST = "searched_item_list_";
    private static final String KEY_PR_LIST = "pr_list";
    // 言語IDごとに保存する (例: "localized_strings_list_ja")
    private static final String KEY_LOCALIZED_STRINGS_LIST = "localized_strings_list_";
    private static final String KEY_PUSH_SETTING = "push_setting";
    private static final String KEY_WATCH_LIST_SWITCH_ENABLE = "watch_list_switch_enable";
    private static final String KEY_ITEM_DELETE_CONFIRM_ENABLE = "item_delete_confirm_enable";
    private static final String KEY_LANGUAGE_ID = "language_id";
    private static final String KEY_SEARCH_WORD_LIST = "search_word_list";
    private static final String KEY_BOOT_COUNT = "boot_count";
    private static final String KEY_FIRST_BOOT_TIME = "first_boot_time";
    private static final String KEY_LAST_NEWS_ID = "last_news_id";
    private static final String KEY_PREV_APP_VERSION = "prev_app_version";
    private static final String KEY_REQUESTED_REVIEW = "requested_review";
    private static final String KEY_REQUEST_REVIEW_TIME = "request_review_time";
    private static final String KEY_BANNER_TAP_TIME_LIST = "banner_tap_time_list";
    private static final String KEY_WATCH_TUTORIAL_SEQUENCE = "watch_tutorial_sequence";

    // 既定値
    // -1 means no server id yet: getApiServer then returns "" and bootMailer shows 0.
    private static final int DEFAULT_USER_SERVER_ID = -1;
    // Mercari, the value the app falls back to elsewhere (for example ItemDetailDialog). A zero
    // mask is never valid, since FurimaSettingFragment refuses to save one.
    private static final int DEFAULT_TARGET_FURIMA = 1;
    // Below any news id, so the first news the server sends is shown once.
    private static final int DEFAULT_LAST_NEWS_ID = -1;
    /**
     * Returned by loadLanguageId until saveLanguageId stores another id.
     */
    private static final String DEFAULT_LANGUAGE_ID = "ja";

    /**
     * Looked up on every call instead of being held in a field. getSharedPreferences with the same
     * name returns the same in-memory instance, so the lookup is cheap.
     */
    private static SharedPreferences getPreferences() {
        return FurimaAlert.getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    //
    // 文字列・数値の読み書き
    //

    private static String loadString(String key, String defValue) {
        return getPreferences().getString(key, defValue);
    }

    private static void saveString(String key, String value) {
        // apply changes the in-memory value at once and writes the file later on another thread,
        // so a load right after a save already sees the new value.
        getPreferences().edit().putString(key, value).apply();
    }

    private static int loadInt(String key, int defValue) {
        return getPreferences().getInt(key, defValue);
    }

    private static void saveInt(String key, int value) {
        getPreferences().edit().putInt(key, value).apply();
    }

    private static long loadLong(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    private static void saveLong(String key, long value) {
        getPreferences().edit().putLong(key, value).apply();
    }

    private static boolean loadBoolean(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    private static void saveBoolean(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    /**
     * Reads the stored text as a JSONArray. Nothing stored, or text that is not a JSON array,
     * gives null.
     */
    private static JSONArray loadJsonArray(String key) {
        String str = loadString(key, null);
        // Both the null default (no entry) and an empty string mean there is nothing to parse.
        if (str == null || str.length() == 0) {
            return null;
        }
        try {
            // Text that parses but is not an array, such as an object, also throws JSONException
            // here and reads as null.
            return new JSONArray(str);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void saveJsonArray(String key, JSONArray array) {
        // The whole list is rewritten as one string; elements are never updated one by one.
        saveString(key, array.toString());
    }

    /**
     * Builds one element of a stored list from its JSON.
     */
    private interface JsonReader<T> {
        T read(JSONObject json) throws JSONException;
    }

    /**
     * Gives the JSON that a stored list keeps for one element.
     */
    private interface JsonWriter<T> {
        JSONObject write(T data) throws JSONException;
    }

    /**
     * If any element fails to parse (an unknown enum code throws IllegalArgumentException, which
     * is treated the same), the whole entry reads as an empty list.
     */
    private static <T> ArrayList<T> loadList(String key, JsonReader<T> reader) {
        ArrayList<T> list = new ArrayList<T>();
        JSONArray array = loadJsonArray(key);
        if (array == null) {
            return list;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                // getJSONObject throws when an element is not an object. For example, stored text
                // [{...}, 5] fails on the 5, and the good first element is dropped as well,
                // because the list is cleared rather than cut short.
                list.add(reader.read(array.getJSONObject(i)));
            }
        } catch (JSONException | RuntimeException e) {
            // 壊れたデータは空として扱う
            list.clear();
        }
        return list;
    }

    private static <T> void saveList(String key, List<T> list, JsonWriter<T> writer) {
        JSONArray array = new JSONArray();
        try {
            for (T data : list) {
                // If the writer throws for any element, the loop stops and the save below is
                // skipped.
                array.put(writer.write(data));
            }
        } catch (JSONException e) {
            // The exception is reported and the stored entry keeps its previous value, so a failed
            // save leaves the old data rather than a partial list.
            FurimaAlert.sendGAException(e);
            return;
        }
        saveJsonArray(key, array);
    }

    /**
     * PR and LocalizedStrings are read through ISharedModel: factory.newInstance().setJsonObject.
     */
    private static <T extends ISharedModel<T>> ArrayList<T> loadSharedModelList(String key, final ISharedModel<T> factory) {
        return loadList(key, new JsonReader<T>() {
            @Override
            public T read(JSONObject json) throws JSONException {
                // Each element is the object that factory.newInstance() returns, filled by
                // setJsonObject, whose return value is what goes into the list. The factory itself
                // is used only to make these objects.
                return factory.newInstance().setJsonObject(json);
            }
        });
    }

    private static <T extends ISharedModel<T>> void saveSharedModelList(String key, List<T> list) {
        saveList(key, list, new JsonWriter<T>() {
            @Override
            public JSONObject write(T data) throws JSONException {
                // Unlike the per-type writers below, this one needs no type-specific code, since
                // ISharedModel supplies getJsonObject.
                return data.getJsonObject();
            }
        });
    }

    //
    // ユーザー
    //

    public static String loadUserId() {
        // Gives an empty string when nothing has been saved.
        return loadString(KEY_USER_ID, "");
    }

    public static void saveUserId(String userId) {
        saveString(KEY_USER_ID, userId);
    }

    public static int loadUserServerId() {
        return loadInt(KEY_USER_SERVER_ID, DEFAULT_USER_SERVER_ID);
    }

    public static void saveUserServerId(int serverId) {
        saveInt(KEY_USER_SERVER_ID, serverId);
    }

    /**
     * 対象フリマのビットマスク (FurimaType の値の OR)
     */
    public static int loadTargetFurima() {
        // The mask is returned as stored; this method does not check it.
        return loadInt(KEY_TARGET_FURIMA, DEFAULT_TARGET_FURIMA);
    }

    public static void saveTargetFurima(int target) {
        saveInt(KEY_TARGET_FURIMA, target);
    }

    //
    // ウォッチ設定
    //

    public static ArrayList<WatchSetting> loadWatchSettingList() {
        return loadList(KEY_WATCH_SETTING_LIST, new JsonReader<WatchSetting>() {
            @Override
            public WatchSetting read(JSONObject json) throws JSONException {
                // If one WatchSetting's JSON constructor throws, the whole list reads as empty, as
                // loadList does for any element.
                return new WatchSetting(json);
            }
        });
    }

    public static void saveWatchSettingList(List<WatchSetting> list) {
        saveList(KEY_WATCH_SETTING_LIST, list, new JsonWriter<WatchSetting>() {
            @Override
            public JSONObject write(WatchSetting setting) throws JSONException {
                return setting.getJsonObject();
            }
        });
    }

    //
    // ウォッチごとの検索済み商品
    //

    public static ArrayList<Item> loadSearchedItemList(String watchId) {
        // The key is the prefix plus the id, so watchId "12" reads searched_item_list_12. An id
        // that was never saved gives an empty list.
        return loadList(KEY_SEARCHED_ITEM_LIST + watchId, new JsonReader<Item>() {
            @Override
            public Item read(JSONObject json) throws JSONException {
                return new Item(json);
            }
        });
    }

    /**
     * The list comes before the watch id here, the opposite order from saveLocalizedStringsList.
     */
    public static void saveSearchedItemList(List<Item> list, String watchId) {
        saveList(KEY_SEARCHED_ITEM_LIST + watchId, list, new JsonWriter<Item>() {
            @Override
            public JSONObject write(Item item) throws JSONException {
                return item.getJsonObject();
            }
        });
    }

    /**
     * ウォッチ削除時に、そのウォッチの商品リストを消す
     */
    public static void removeSearchedItemList(String watchId) {
        // Removing the key leaves no entry behind, and a later load for the same id still gives an
        // empty list.
        getPreferences().edit().remove(KEY_SEARCHED_ITEM_LIST + watchId).apply();
    }

    //
    // PR・ローカライズ文言
    //

    public static List<PR> loadPRList() {
        // The new PR() serves only as the factory for the loaded elements.
        return loadSharedModelList(KEY_PR_LIST, new PR());
    }

    public static void savePRList(List<PR> list) {
        saveSharedModelList(KEY_PR_LIST, list);
    }

    public static List<LocalizedStrings> loadLocalizedStringsList(String languageId) {
        // Each language has its own entry, so loading one languageId never returns strings saved
        // under another.
        return loadSharedModelList(KEY_LOCALIZED_STRINGS_LIST + languageId, new LocalizedStrings());
    }

    public static void saveLocalizedStringsList(String languageId, List<LocalizedStrings> list) {
        saveSharedModelList(KEY_LOCALIZED_STRINGS_LIST + languageId, list);
    }

    public static String loadLanguageId() {
        return loadString(KEY_LANGUAGE_ID, DEFAULT_LANGUAGE_ID);
    }

    public static void saveLanguageId(String languageId) {
        saveString(KEY_LANGUAGE_ID, languageId);
    }

    //
    // プッシュ設定
    //

    /**
     * Nothing stored, or a corrupt entry, gives a new PushSetting with its own defaults.
     */
    public static PushSetting loadPushSetting() {
        // The null default, like an empty string, skips parsing and falls through to the default
        // object.
        String str = loadString(KEY_PUSH_SETTING, null);
        if (str != null && str.length() > 0) {
            try {
                // Only JSONException falls back to the default. The PushSetting constructor
                // decides which fields it requires.
                return new PushSetting(new JSONObject(str));
            } catch (JSONException e) {
                // 壊れたデータは既定値にする
            }
        }
        return new PushSetting();
    }

    public static void savePushSetting(PushSetting setting) {
        try {
            // If getJsonObject throws, nothing is written and the previous setting stays.
            saveString(KEY_PUSH_SETTING, setting.getJsonObject().toString());
        } catch (JSONException e) {
            FurimaAlert.sendGAException(e);
        }
    }

    //
    // UI設定
    //

    /**
     * ウォッチリストにON/OFFスイッチを表示するか。既定は表示する。
     */
    public static boolean loadWatchListSwitchEnable() {
        return loadBoolean(KEY_WATCH_LIST_SWITCH_ENABLE, true);
    }

    public static void saveWatchListSwitchEnable(boolean enable) {
        saveBoolean(KEY_WATCH_LIST_SWITCH_ENABLE, enable);
    }

    /**
     * 商品をスワイプ削除する前に確認するか。既定は確認する。
     */
    public static boolean loadItemDeleteConfirmEnable() {
        return loadBoolean(KEY_ITEM_DELETE_CONFIRM_ENABLE, true);
    }

    public static void saveItemDeleteConfirmEnable(boolean enable) {
        saveBoolean(KEY_ITEM_DELETE_CONFIRM_ENABLE, enable);
    }

    //
    // 検索履歴
    //

    public static ArrayList<SearchWord> loadSearchWordList() {
        return loadList(KEY_SEARCH_WORD_LIST, new JsonReader<SearchWord>() {
            @Override
            public SearchWord read(JSONObject json) throws JSONException {
                return new SearchWord(json);
            }
        });
    }

    public static void saveSearchWordList(List<SearchWord> list) {
        saveList(KEY_SEARCH_WORD_LIST, list, new JsonWriter<SearchWord>() {
            @Override
            public JSONObject write(SearchWord word) throws JSONException {
                return word.getJsonObject();
            }
        });
    }

    //
    // 起動・バージョン・お知らせ
    //

    public static int loadBootCount() {
        // Gives 0 until the first saveBootCount.
        return loadInt(KEY_BOOT_COUNT, 0);
    }

    public static void saveBootCount(int count) {
        saveInt(KEY_BOOT_COUNT, count);
    }

    /**
     * 初回起動時刻 (millisec)。0 は未保存。
     */
    public static long loadFirstBootTime() {
        return loadLong(KEY_FIRST_BOOT_TIME, 0);
    }

    public static void saveFirstBootTime(long time) {
        saveLong(KEY_FIRST_BOOT_TIME, time);
    }

    public static int loadLastNewsId() {
        return loadInt(KEY_LAST_NEWS_ID, DEFAULT_LAST_NEWS_ID);
    }

    public static void saveLastNewsId(int newsId) {
        saveInt(KEY_LAST_NEWS_ID, newsId);
    }

    /**
     * 前回起動時のアプリバージョン。0 は未保存 (どのバージョンよりも小さい)。
     */
    public static int loadPrevAppVersion() {
        return loadInt(KEY_PREV_APP_VERSION, 0);
    }

    public static void savePrevAppVersion(int version) {
        saveInt(KEY_PREV_APP_VERSION, version);
    }

    //
    // レビュー依頼
    //

    public static boolean loadRequestedReview() {
        return loadBoolean(KEY_REQUESTED_REVIEW, false);
    }

    public static void saveRequestedReview(boolean requested) {
        saveBoolean(KEY_REQUESTED_REVIEW, requested);
    }

    /**
     * レビュー依頼の基準時刻 (millisec)。0 は未保存。
     */
    public static long loadRequestReviewTime() {
        return loadLong(KEY_REQUEST_REVIEW_TIME, 0);
    }

    public static void saveRequestReviewTime(long time) {
        saveLong(KEY_REQUEST_REVIEW_TIME, time);
    }

    //
    // バナータップ時刻
    //

    /**
     * バナーをタップした時刻 (millisec) のリスト。古い順。
     */
    public static List<Long> loadBannerTapTimeList() {
        // Same shape as loadList, but the elements are plain numbers rather than objects, so no
        // reader is used.
        List<Long> list = new ArrayList<Long>();
        JSONArray array = loadJsonArray(KEY_BANNER_TAP_TIME_LIST);
        if (array == null) {
            return list;
        }
        try {
            for (int i = 0; i < array.length(); i++) {
                // getLong throws for a value that cannot be read as a number, which empties the
                // whole list. For example, [100, "x"] reads as [].
                list.add(array.getLong(i));
            }
        } catch (JSONException e) {
            list.clear();
        }
        return list;
    }

    public static void saveBannerTapTimeList(List<Long> list) {
        JSONArray array = new JSONArray();
        // Times are stored in the list's order, so a load returns them oldest first only if
        // callers save them that way.
        for (Long time : list) {
            array.put(time.longValue());
        }
        saveJsonArray(KEY_BANNER_TAP_TIME_LIST, array);
    }

    //
    // チュートリアル
    //

    /**
     * ウォッチタブのチュートリアル進行。0 は未表示。
     */
    public static int loadWatchTutorialSequence() {
        // Gives 0 until saveWatchTutorialSequence stores a step.
        return loadInt(KEY_WATCH_TUTORIAL_SEQUENCE, 0);
    }

    public static void saveWatchTutorialSequence(int sequence) {
        saveInt(KEY_WATCH_TUTORIAL_SEQUENCE, sequence);
    }
}
