/*
 * Application subclass that sets up shared image loading when the process starts and keeps
 * app-wide static state: the application context, the in-memory watch list, localized strings,
 * news and flags. Each http* helper builds a GET URL with query parameters and passes it to
 * apiAccess, which may show a progress dialog, fetches and parses JSON on a background thread, and
 * then calls a wrapper callback on the main thread. That wrapper updates SharedData and the static
 * lists before it hands the JSON to the caller's callback. getserver is called first because it
 * stores the server id that getApiServer reads. onCreate must run before any helper, because the
 * helpers reach resources and services through the static context it assigns.
 */
package jp.pelvovo.furimaalert;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Process;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDex;
import androidx.multidex.MultiDexApplication;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.crashlytics.android.Crashlytics;
import com.google.firebase.FirebaseApp;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.pelvovo.furimaalert.dialog.PopupImageFragment;
import jp.pelvovo.furimaalert.fragment.ReviewFragment;
import jp.pelvovo.furimaalert.loader.LruBitmapCache;
import jp.pelvovo.furimaalert.loader.MyVolley;
import jp.pelvovo.furimaalert.loader.OnLoadImageCallback;
import jp.pelvovo.furimaalert.model.FurimaType;
import jp.pelvovo.furimaalert.model.Item;
import jp.pelvovo.furimaalert.model.LocalizedStrings;
import jp.pelvovo.furimaalert.model.News;
import jp.pelvovo.furimaalert.model.PR;
import jp.pelvovo.furimaalert.model.PushSetting;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.WatchSetting;
import jp.pelvovo.furimaalert.push.PushNotificationBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"deprecation", "UnusedReturnValue"})

public class FurimaAlert extends MultiDexApplication {

    // Set only from the "furima_enabled" field of a successful init response, so it holds 0 until
    // httpInitUser succeeds in this process.
    public static int gEnableFurima;
    // Code the server returns on init; the separate migrate_user request sends a code back to the
    // base server.
    public static String gMigrateCode;
    // Cleared on every successful init and replaced only when the response carries a non-null
    // "news" object, so news from an earlier init never survives a later one.
    public static News gNews = null;
    // Bold and regular faces are created from assets on first use in setFontFamily and then shared
    // by every TextView for the life of the process.
    public static Typeface kazesawaBold = null;
    public static Typeface kazesawaRegular = null;
    public static final String TAG = "FurimaAlert";

    public static boolean isNowTutorial = false;

    // Holds the Application itself, not an activity, so keeping it static does not keep a screen
    // alive; it is null until onCreate assigns it.
    private static Context app;
    // Created in onCreate with the disk cache size and shared with imageLoader, so image requests
    // and their disk cache use this one queue.
    private static RequestQueue requestQueue;
    // Wall-clock milliseconds at which onCreate ran.
    private static long startTime;
    private static final String API_BASE_SERVER = "master-server.example";
    private static final String API_USER_SERVER = "api-server.example";

    // 1024 * 1024 * 50 = 52,428,800, passed to LruBitmapCache as the limit for decoded bitmaps
    // kept in memory.
    private static final int IMAGE_MEM_CACHE_SIZE = 1024 * 1024 * 50;
    // 1024 * 1024 * 200 = 209,715,200, passed to MyVolley.newRequestQueue as the size of its disk
    // cache.
    private static final int IMAGE_DISK_CACHE_SIZE = 1024 * 1024 * 200;
    // Looks in the memory LRU cache first and only then goes through requestQueue; asyncLoadImage
    // relies on it being created in onCreate.
    private static ImageLoader imageLoader;

    // Shared in-memory watch list: null until getWatchSettingList loads it or httpInitUser
    // replaces it. The API callbacks change this same instance in place and then persist it, so
    // callers holding a reference see those changes.
    private static ArrayList<WatchSetting> gWatchSettingList = null;
    // Filled by a successful init or loaded lazily by localizedStr; an empty list counts as not
    // loaded and makes localizedStr reload it.
    private static List<LocalizedStrings> gLocalizedStringsList = null;
    // Cap on the stored item list for one watch in httpGetwatchitems; entries past 60 are cut from
    // the tail, which holds the oldest ones.
    private static final int SEARCHEDITEM_MAX_COUNT = 60;

    // Keeps the last toast so that showToast can cancel it, which means only one toast is on
    // screen at a time.
    private static Toast uniqueToast = null;

    @Override
    public void onCreate()
    {
        super.onCreate();
        MultiDex.install(this);
        // Assigns the static field through the instance; from here on getContext returns this
        // application.
        this.app = this;

        FirebaseApp.initializeApp(this);
        // The queue has to exist before the ImageLoader below, which takes it as its transport.
        requestQueue = MyVolley.newRequestQueue(getApplicationContext(), IMAGE_DISK_CACHE_SIZE);
        LruBitmapCache mLruBitmapCache = new LruBitmapCache(IMAGE_MEM_CACHE_SIZE);
        imageLoader = new ImageLoader(requestQueue, mLruBitmapCache);

        // Recorded last, after the Firebase and image setup.
        startTime = System.currentTimeMillis();
    }

    public static Context getContext()
    {
        return app;
    }

    // Lazily loads the persisted list on first use and afterwards returns the same instance every
    // time, so edits made through it are shared until someone saves them.
    public static ArrayList<WatchSetting> getWatchSettingList() {
        // A null here means neither init nor an earlier call has filled the list in this process;
        // the load is reported with the size of the list it got.
        if (gWatchSettingList == null ) {
            gWatchSettingList = SharedData.loadWatchSettingList();
            sendGAEvent("WatchSettingList is Null! ", "size = " + gWatchSettingList.size());
        }
        return gWatchSettingList;
    }

    public static void restartApp()
    {
        // 3秒後にMainActivityを起動するようアラームを設定し、プロセスを終了する
        Intent intent = new Intent(getContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_CANCEL_CURRENT replaces any pending restart intent, so a second
        // call does not add a second launch.
        PendingIntent pendingIntent = PendingIntent.getActivity(getContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(ALARM_SERVICE);
        // RTC does not wake a sleeping device, so the relaunch fires at the first wakeup after the
        // three seconds.
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 3000, pendingIntent);
        // Kills the current process right away, so no code after a call to restartApp runs.
        Process.killProcess(Process.myPid());
    }

    // One scheme shared by the base server, the API server and the PR image URLs.
    public static String getDomainProtocol() {
        return "https://";
    }

    // Per-user API host: a "furimaalert.backend" system property overrides it, and a stored server
    // id below zero yields an empty prefix, so the URL starts with the bare script name.
    private static String getApiServer() {
        if (SharedData.loadUserServerId() < 0) {
            return "";
        }

        return System.getProperty("furimaalert.backend", getDomainProtocol() + API_USER_SERVER + "/");
    }

    // Host for the endpoints that do not depend on a user's server (getserver, migrate_user and PR
    // images); the same system property overrides it.
    private static String getBaseServer() {
        return System.getProperty("furimaalert.backend", getDomainProtocol() + API_BASE_SERVER + "/");
    }

    // The JSON may be null when no parsable response came back and no activity was given, since
    // apiAccess then skips its fatal dialog and passes null through.
    public interface OnApiResultCallback {
        public void onResult(JSONObject json);
    }

    // The first call in the sequence: on "ok" it stores server_id, which later lets getApiServer
    // return a host. The caller's callback runs whatever the result, even after an error dialog.
    public static void httpGetServer(final Activity activity, final OnApiResultCallback callback)
    {
        // Goes to the base server, because the user's API server is not known yet.
        String url = getBaseServer() +  "getserver.php?user_id=" + SharedData.loadUserId() + "&platform=2";
        apiAccess(url, getContext().getString(R.string.dialog_api_pushtoken), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if(result.equals("ok")) {
                        // A missing "server_id" throws a JSONException here; the catch swallows
                        // it, so the id stays as it was and the callback still runs.
                        SharedData.saveUserServerId(json.getInt("server_id"));

                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                // Gets the raw JSON, so the caller has to check "result" itself.
                callback.onResult(json);
            }
        });
    }

    // Full sync after getserver. On "ok" it replaces the watch list, news, PR list, enable flag,
    // migrate code, push setting, optional list switch and localized strings, and then calls the
    // caller back. On any other result, or if any expected key is missing, it shows the finalize
    // dialog and never calls the callback. Steps saved before a missing key stay saved.
    public static void httpInitUser(final Activity activity, final OnApiResultCallback callback)
    {
        // The device model is URL-encoded because it contains spaces and colons, for example
        // "acme:X 1:Android10".
        String url = getApiServer() + "inituser.php?user_id=" + SharedData.loadUserId() + "&device_model=" + urlEncode(getDeviceModel());
        apiAccess(url, getContext().getString(R.string.dialog_api_inituser), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {

                    String result = json.getString("result");
                    if (result.equals("ok")) {
                        SharedData.saveUserId(json.getString("user_id"));
                        SharedData.saveTargetFurima(json.getInt("furima_type"));

                        // Starts a fresh list, so watches that exist only locally are dropped in
                        // favour of the server's set.
                        gWatchSettingList = new ArrayList<WatchSetting>();
                        JSONArray watch_array = json.getJSONArray("watch");
                        for (int i = 0; i < watch_array.length(); i++) {
                            JSONObject watch_json = (JSONObject) watch_array.get(i);
                            gWatchSettingList.add(new WatchSetting(watch_json));
                        }
                        SharedData.saveWatchSettingList(gWatchSettingList);

                        // Cleared first so that a response without news leaves no stale news from
                        // an earlier init.
                        gNews = null;
                        if (!json.isNull("news")) {
                            gNews = new News(json.getJSONObject("news"));
                        }

                        List<PR> prList = new ArrayList<PR>();
                        JSONArray jsonPrArray = json.getJSONArray("pr");
                        for (int i = 0; i < jsonPrArray.length(); i++) {
                            JSONObject jsonObject = jsonPrArray.getJSONObject(i);
                            PR pr = new PR();
                            pr.setJsonObject(jsonObject);
                            prList.add(pr);
                        }
                        SharedData.savePRList(prList);

                        // Read after the PR list is saved, so if this key is missing the watches
                        // and PRs are already stored but the callback is skipped.
                        gEnableFurima = json.getInt("furima_enabled");
                        gMigrateCode = json.getString("migrate_code");

                        SharedData.savePushSetting(new PushSetting(json));

                        // Written only when the key is present and not null; 1 means enabled and
                        // any other number disabled, and when the key is absent the stored value
                        // stays as it was.
                        if (!json.isNull("watch_list_switch")) {
                            SharedData.saveWatchListSwitchEnable(json.getInt("watch_list_switch") == 1);
                        }

                        //ローカライズ文言 保存
                        String lang = "ja";
                        // The language id is saved before the strings, because localizedStr later
                        // reloads strings under whatever loadLanguageId returns.
                        SharedData.saveLanguageId(lang);

                        List<LocalizedStrings> loclizedList = new ArrayList<LocalizedStrings>();
                        JSONArray jsonLoclizedArray = json.getJSONArray("strings");
                        for (int i = 0; i < jsonLoclizedArray.length(); i++) {
                            JSONObject jsonLoclizedObject = jsonLoclizedArray.getJSONObject(i);
                            LocalizedStrings loclizedStrings = new LocalizedStrings();
                            loclizedStrings.setJsonObject(jsonLoclizedObject);
                            loclizedList.add(loclizedStrings);
                        }
                        SharedData.saveLocalizedStringsList(lang, loclizedList);
                        // Sets the in-memory copy as well, so localizedStr uses the new strings at
                        // once instead of reading the old stored ones.
                        gLocalizedStringsList = loclizedList;

                        // This success path returns before the finalize dialog below.
                        callback.onResult(json);
                        return;

                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                // Reached on a non-"ok" result or a JSONException, so after a server error message
                // both that dialog and this one can appear.
                showFinalizeAppDialog(activity, null);
            }
        });
    }

    // Sends the token with no local state change and hands the raw response to the caller.
    public static void httpPushToken(final String pushToken, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "pushtoken.php?user_id=" + SharedData.loadUserId() + "&token=" + pushToken + "&platform=2";
        apiAccess(url, getContext().getString(R.string.dialog_api_pushtoken), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                callback.onResult(json);
            }
        });
    }

    // Stores the furima type echoed in the response, not the requested furimaType, so the server's
    // value wins.
    public static void httpUpdateUser(final int furimaType, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "updateuser.php?user_id=" + SharedData.loadUserId() + "&furima_type=" + furimaType;
        apiAccess(url, getContext().getString(R.string.dialog_api_updateuser), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try{

                    String result = json.getString("result");
                    if(result.equals("ok")) {
                        SharedData.saveTargetFurima(json.getInt("furima_type"));

                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e)
                {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Creates a watch. Text fields are URL-encoded and enum fields go as their getInt values. On
    // "ok" it appends the watch the server returns, which carries the id the server assigned, and
    // stores the first search results under that id.
    public static void httpRegistWatch(final WatchSetting watchSetting, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "registwatch.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&watch_id=" + watchSetting.id +
                "&name=" + urlEncode(watchSetting.name) +
                "&target_furima=" + watchSetting.targetFurima +
                "&watch_div=" + watchSetting.watchDiv.getInt() +
                "&keyword=" + urlEncode(watchSetting.keyword) +
                "&excludeword=" + urlEncode(watchSetting.excludeWord) +
                "&price_min=" + watchSetting.minPrice +
                "&price_max=" + watchSetting.maxPrice +
                "&enable=" + (watchSetting.enable ? 1 : 0) +
                "&shipping_payer=" + watchSetting.shippingPayer.getInt() +
                "&condition_type=" + watchSetting.conditionType.getInt() +
                "&condition_dir=" + watchSetting.conditionDir.getInt() +
                "&seller_id=" + watchSetting.sellerId;
        apiAccess(url, getContext().getString(R.string.dialog_api_registwatch), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (result.equals("ok")) {
                        // Built from the server's copy rather than the argument, so any id or
                        // normalised field from the server is what gets stored.
                        WatchSetting added = new WatchSetting(json.getJSONObject("watch"));
                        ArrayList<WatchSetting> watchList = getWatchSettingList();
                        // Adds to the shared list returned by getWatchSettingList, which loads it
                        // first if init has not run.
                        watchList.add(added);
                        SharedData.saveWatchSettingList(watchList);

                        ArrayList<Item> searchedItems = new ArrayList<Item>();
                        JSONArray item_array = json.getJSONArray("item");

                        for (int i = 0; i < item_array.length(); i++) {
                            JSONObject json_item = (JSONObject) item_array.get(i);
                            searchedItems.add(new Item(json_item));
                        }
                        // Keyed by added.id, the id httpGetwatchitems and httpDeleteWatch later
                        // use to find this list.
                        SharedData.saveSearchedItemList(searchedItems, added.id);
                    } else {
                        showApiErrorMessage(json, activity, watchSetting.name);
                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Same endpoint and parameters as httpRegistWatch. On "ok" it swaps the watch whose id matches
    // the server's copy, and replaces stored results only when the response has "item"; if no id
    // matches, the list is saved unchanged.
    public static void httpUpdateWatch(final WatchSetting watchSetting, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "registwatch.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&watch_id=" + watchSetting.id +
                "&name=" + urlEncode(watchSetting.name) +
                "&keyword=" + urlEncode(watchSetting.keyword) +
                "&target_furima=" + watchSetting.targetFurima +
                "&watch_div=" + watchSetting.watchDiv.getInt() +
                "&excludeword=" + urlEncode(watchSetting.excludeWord) +
                "&price_min=" + watchSetting.minPrice +
                "&price_max=" + watchSetting.maxPrice +
                "&enable=" + (watchSetting.enable ? 1 : 0) +
                "&shipping_payer=" + watchSetting.shippingPayer.getInt() +
                "&condition_type=" + watchSetting.conditionType.getInt() +
                "&condition_dir=" + watchSetting.conditionDir.getInt() +
                "&seller_id=" + watchSetting.sellerId;
        apiAccess(url, getContext().getString(R.string.dialog_api_updatewatch), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (result.equals("ok")) {
                        WatchSetting updated = new WatchSetting(json.getJSONObject("watch"));

                        // Only the first entry with a matching id is replaced, because the loop
                        // breaks there.
                        List<WatchSetting> watchList = getWatchSettingList();
                        for(int i=0; i< watchList.size(); i++) {
                            WatchSetting tempWatch = watchList.get(i);
                            if(tempWatch.id.equals(updated.id)) {
                                // Removing and re-inserting at the same index keeps the watch in
                                // its place in the list order.
                                watchList.remove(i);
                                watchList.add(i, updated);
                                break;
                            }
                        }
                        SharedData.saveWatchSettingList(watchList);

                        // Without "item" the previously stored results for this watch stay as they
                        // were.
                        if (json.has("item")) {
                            ArrayList<Item> searchedItems = new ArrayList<Item>();
                            JSONArray item_array = json.getJSONArray("item");

                            for (int i = 0; i < item_array.length(); i++) {
                                JSONObject json_item = (JSONObject) item_array.get(i);
                                searchedItems.add(new Item(json_item));
                            }
                            SharedData.saveSearchedItemList(searchedItems, updated.id);
                        }
                    } else {
                        showApiErrorMessage(json, activity, watchSetting.name);
                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Deletes by the id the server echoes back, removing both the first matching watch and its
    // stored item list.
    public static void httpDeleteWatch(final String watchId, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "deletewatch.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&watch_id=" + watchId;
        apiAccess(url, getContext().getString(R.string.dialog_api_deletewatch), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {

                    String result = json.getString("result");
                    if (result.equals("ok")) {
                        String deletedWatchId = json.getString("watch_id");
                        List<WatchSetting> watchList = getWatchSettingList();
                        for (int i = 0; i < watchList.size(); i++) {
                            WatchSetting tempWatch = watchList.get(i);
                            if (tempWatch.id.equals(deletedWatchId)) {
                                watchList.remove(i);
                                break;
                            }
                        }
                        SharedData.saveWatchSettingList(watchList);
                        // Removed even when no local watch matched, so the id's item list is
                        // cleared whatever the list held.
                        SharedData.removeSearchedItemList(deletedWatchId);
                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Uses the server's echoed enable value rather than isOn, so the local flag follows what the
    // server actually stored.
    public static void httpWatchOnOff(final String watchId, final boolean isOn, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "watch_onoff.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&watch_id=" + watchId +
                "&enable=" + (isOn ? "1" : "0");

        apiAccess(url, getContext().getString(R.string.dialog_api_updatewatch), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (result.equals("ok")) {
                        String retWatchId = json.getString("watch_id");
                        // Only 1 means on; 0 or any other number turns the local flag off.
                        boolean retEnable = (json.getInt("enable") == 1);

                        List<WatchSetting> watchList = getWatchSettingList();
                        for(int i=0; i< watchList.size(); i++) {
                            WatchSetting tempWatch = watchList.get(i);
                            if(tempWatch.id.equals(retWatchId)) {
                                // Changes the object inside the shared list, so the save below
                                // persists the change.
                                tempWatch.enable = retEnable;
                                break;
                            }
                        }
                        SharedData.saveWatchSettingList(watchList);
                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Merges newly fetched items into the stored list for a watch: new items first, then
    // duplicates removed, then the list cut to SEARCHEDITEM_MAX_COUNT.
    public static void httpGetwatchitems(final String watchId, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "getwatchitems.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + watchId;
        apiAccess(url, getContext().getString(R.string.dialog_api_getwatchitems), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (result.equals("ok")) {
                        // Stores under the id in the response, not the argument, so results land
                        // under the watch the server answered for.
                        String retWatchId = json.getString("watch_id");

                        ArrayList<Item> itemlist = new ArrayList<Item>();
                        JSONArray item_array = json.getJSONArray("item");
                        for (int i = 0; i < item_array.length(); i++) {
                            JSONObject itemJson = (JSONObject) item_array.get(i);
                            itemlist.add(new Item(itemJson));
                        }

                        //アイテムリストを追加
                        ArrayList<Item> item_list = SharedData.loadSearchedItemList(retWatchId);
                        // Putting the new items at index 0 keeps the newest first, and the
                        // duplicate pass below keeps the earlier entry, so a fresh copy of an item
                        // wins over its stored one.
                        item_list.addAll(0, itemlist);

                        //重複削除
                        if(item_list.size() > 0) {//1件以上リストがあれば
                            // Pairwise scan in which b only advances when nothing was removed,
                            // because a removal shifts the next item into index b. Example:
                            // [A(new), B, A(old)] — for a=0 the entry at b=2 matches and is
                            // removed, giving [A(new), B].
                            for(int a = 0; a < item_list.size() - 1; a++) {
                                for(int b = a + 1; b < item_list.size(); ) {
                                    Item itemA = item_list.get(a);
                                    Item itemB = item_list.get(b);
                                    // Two items count as the same only when both the id and the
                                    // furima type match, so equal ids from different marketplaces
                                    // are both kept.
                                    if(itemA.id.equals(itemB.id) && itemA.furimaType == itemB.furimaType) {
                                        item_list.remove(b);
                                    } else {
                                        b++;
                                    }
                                }
                            }
                        }

                        //上限超えたもの削除
                        while(item_list.size() > SEARCHEDITEM_MAX_COUNT) {
                            item_list.remove(item_list.size() - 1);
                        }

                        SharedData.saveSearchedItemList(item_list, retWatchId);

                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Updates newArrivalCount on each local watch the response names; ids with no local match are
    // ignored.
    public static void httpNewItemCount(final Activity activity, final OnApiResultCallback callback)
    {
        String userId = SharedData.loadUserId();
        // With no stored user id it returns at once, without a request and without calling the
        // callback.
        if(userId.length() == 0) {
            return;
        }
        String url = getApiServer() + "newitemcount.php?user_id=" + userId;
        apiAccess(url, getContext().getString(R.string.dialog_api_newitemcount), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (result.equals("ok")) {

                        ArrayList<WatchSetting> watchList = getWatchSettingList();
                        JSONArray watchArray = json.getJSONArray("watch");
                        for(int i = 0; i < watchArray.length(); i++) {
                            JSONObject watchJson = (JSONObject) watchArray.get(i);
                            String watchId = watchJson.getString("watch_id");
                            int newItemCount = watchJson.getInt("item_count");
                            for(int w = 0; w < watchList.size(); w++) {
                                WatchSetting setting = watchList.get(w);
                                // Only the first watch with a matching id is updated; watches
                                // missing from the response keep their previous counts.
                                if(setting.id.equals(watchId)) {
                                    setting.newArrivalCount = newItemCount;
                                    break;
                                }
                            }
                        }
                        SharedData.saveWatchSettingList(watchList);

                    } else {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    ///error
                }
                callback.onResult(json);
            }
        });
    }

    // Search with no local state change; text fields are URL-encoded, enum filters go as their
    // getInt values, and the raw JSON goes to the caller.
    public static void httpSearchItems(final SearchWord word, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "searchitems_v2.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&keyword=" + urlEncode(word.keyword) +
                "&excludeword=" + urlEncode(word.excludeWord) +
                "&price_min=" + word.minPrice +
                "&price_max=" + word.maxPrice +
                "&price_max=" + word.maxPrice +
                "&shipping_payer=" + word.shippingPayer.getInt() +
                "&condition_type=" + word.conditionType.getInt() +
                "&condition_dir=" + word.conditionDir.getInt() +
                "&sale_status=" + word.saleStatus.getInt() +
                "&sort=" + word.order.getInt();
        apiAccess(url, getContext().getString(R.string.dialog_api_searchitems), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (!result.equals("ok")) {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Goes to the base server because this request has to reach the user before any server id
    // applies; nothing is saved locally.
    public static void httpMigrateUser(final String migrateCode, final Activity activity, final OnApiResultCallback callback)
    {
        // The migrate code is URL-encoded, since it is typed in by the user.
        String url = getBaseServer() + "migrate_user.php?user_id=" + SharedData.loadUserId() + "&migrate_code=" + urlEncode(migrateCode);
        apiAccess(url, getContext().getString(R.string.dialog_api_migrateuser), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (!result.equals("ok")) {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Only the two push flags carry values; the three sleep parameters are sent with empty values.
    public static void httpPushPriceSetting(final boolean enable_price, final  boolean enable_image, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "push_setting.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&sleep_enable=" +
                "&sleep_starttime=" +
                "&sleep_endtime=" +
                "&push_price_enable=" + (enable_price ? 1 : 0)+ //価格変更をPush通知する:有効ならば1、無効ならば0
                "&push_image_enable=" + (enable_image ? 1 : 0); //画像変更をPush通知する:有効ならば1、無効ならば0
        apiAccess(url, getContext().getString(R.string.dialog_api_pushpriceenable), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (!result.equals("ok")) {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // Blocks or unblocks a seller for one watch; no local state changes, so the caller decides
    // what to refresh.
    public static void httpWatchBlockSeller(final String watchId, final FurimaType furimaType, final String sellerId, final boolean block, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "watch_block_seller.php?" +
                "user_id=" + SharedData.loadUserId() +
                "&watch_id=" + watchId +
                "&furima_id=" + furimaType.getInt() +
                "&seller_id=" + sellerId +
                "&block=" + (block ? 1 : 0);
        apiAccess(url, getContext().getString(R.string.dialog_api_watchblockseller), activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (!result.equals("ok")) {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // An empty dialog message still shows a progress dialog with only the title, since the
    // activity is passed; the raw response goes to the caller unchecked.
    public static void httpGetRewardId(final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "get_reward_id.php?user_id=" + SharedData.loadUserId();
        apiAccess(url, "", activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                callback.onResult(json);
            }
        });
    }

    // The reward id comes from the caller, normally from httpGetRewardId; only the error dialog is
    // handled here.
    public static void httpWatchPriorityUp(final String rewardId, final Activity activity, final OnApiResultCallback callback)
    {
        String url = getApiServer() + "watch_priority_up.php?user_id=" + SharedData.loadUserId() + "&reward_id=" + rewardId;
        apiAccess(url, "", activity, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                try {
                    String result = json.getString("result");
                    if (!result.equals("ok")) {
                        showApiErrorMessage(json, activity, "");

                    }
                } catch (JSONException e) {
                    //error
                }
                callback.onResult(json);
            }
        });
    }

    // The startTime parameter hides the static field of the same name inside this method, so the
    // value sent is the argument.
    public static void httpAdBlock(final int adType, final long startTime, final long endTime, final int tapCount)
    {
        String url = getApiServer() + "ad_block.php?user_id=" + SharedData.loadUserId() + "&ad_type=" + adType + "&start_time=" + startTime + "&end_time=" + endTime + "&tap_count=" + tapCount;
        // With a null activity there is no progress dialog and no fatal dialog, and the empty
        // callback ignores the result.
        apiAccess(url, "", null, new OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
            }
        });
    }

    // All requests go through here. onPreExecute shows the progress dialog on the main thread,
    // doInBackground fetches and parses, and onPostExecute dismisses the dialog and calls back on
    // the main thread. It must be started from the main thread.
    private static void apiAccess(final String url, final String dialogMsg, final Activity activity, final OnApiResultCallback callback)
    {
        // execute() runs on the default serial executor, so requests made one after another
        // complete one at a time and in order.
        new AsyncTask<Void, Void, Void>() {
            public ProgressDialog dialog;
            JSONObject resultJson = null;

            protected Void doInBackground(Void... voids) {//request
                // Null means a non-200 status or an exception in the connection.
                String jsonStr = getNetworkJson(url, "UTF-8");
                if (jsonStr != null) {
                    log(jsonStr);
                    try {
                        // A body that is not a JSON object leaves resultJson null, and the failure
                        // is reported with the URL.
                        this.resultJson = new JSONObject(jsonStr);
                    } catch (Exception e) {
                        sendGAEvent("APIFailed", url);
                        sendGAException(e);
                    }
                } else {
                    sendGAEvent("doInBackground", "json null");
                }

                return null;
            }

            protected void onPostExecute(Void nothing) {
                try {
                    if (this.dialog != null) {
                        if (this.dialog.isShowing()) {
                            this.dialog.dismiss();
                        }
                    }

                    // A null result with an activity ends in the fatal dialog and the callback is
                    // skipped; with no activity the callback gets null.
                    if ((this.resultJson == null) && (activity != null)) {
                        showFinalizeAppDialog(activity, app.getString(R.string.dialog_api_fatalerror));
                        return;
                    }
                    // Exceptions thrown inside callbacks, including those from a null JSON, are
                    // caught below and dropped, so a failing callback leaves no trace.
                    callback.onResult(this.resultJson);
                } catch (Exception e) {
                    //error
                }
            }

            protected void onPreExecute() {//progress
                if (activity != null) {
                    // Built only when an activity exists, because a dialog needs an activity
                    // window; dialog stays null otherwise, hence the null checks.
                    this.dialog = new ProgressDialog(activity);
                    this.dialog.setTitle("通信中");
                    this.dialog.setMessage(dialogMsg);
                    // Blocks only taps outside the dialog; the back key can still cancel it, while
                    // the request keeps running.
                    this.dialog.setCanceledOnTouchOutside(false);
                    this.dialog.show();
                }
            }

            // Nothing here cancels the task; if it were cancelled the callback would still get
            // whatever resultJson holds, possibly null.
            protected void onCancelled() {
                try {
                    if (this.dialog != null) {
                        if (this.dialog.isShowing()) {
                            this.dialog.dismiss();
                        }
                    }
                    // Unlike onPostExecute, this path has no fatal dialog for a null result.
                    callback.onResult(this.resultJson);
                } catch (Exception e) {
                    //error
                }
            }
        }.execute();
    }

    // Hands title, message, watch id and thumbnail URL to PushNotificationBuilder, which builds
    // and posts the alert.
    public static void notificationFindItemAlert(String watchName, String itemName, String watchId, String thumbnailUrl)
    {
        new PushNotificationBuilder()
                .setTitle(watchName)
                .setMessage(itemName)
                .setWatchId(watchId)
                .setThumbnailUrl(thumbnailUrl)
                .execute();
    }

    // Posts a new-item alert at once. A null bitmap falls back to the app's notification icon, and
    // tapping it opens MainActivity with the watch id.
    public static void notificationFindItemAlertWithThumbnail(String watchName, String itemName, String watchId, Bitmap bitmap)
    {
        // On Android 8.0 and later the notification shows only if a channel with the id
        // "new_arrival" has been registered.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(app, "new_arrival");
        builder.setSmallIcon(R.drawable.appicon_statusbar);

        if(bitmap != null) {
            builder.setLargeIcon(bitmap);
        } else {
            Bitmap bm = BitmapFactory.decodeResource(FurimaAlert.getContext().getResources(), R.drawable.appicon_notification);
            builder.setLargeIcon(bm);
        }
        builder.setContentTitle(watchName);
        builder.setContentText(itemName);
        builder.setPriority(NotificationCompat.PRIORITY_HIGH);
        builder.setTicker(watchName);

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            //Android Oより前のバージョンだけ必要
            builder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        }

        Intent intent = new Intent(app, MainActivity.class);
        intent.putExtra(MainActivity.ARG_WATCH_ID, watchId);
        // PendingIntent（直接アクティビティを起動する）を作成
        int rcode = (int)(Math.random() * 10000);
        // FLAG_ONE_SHOT lets this PendingIntent be sent once; after the first tap it cannot start
        // the activity again.
        PendingIntent pi = PendingIntent.getActivity(app, rcode, intent, PendingIntent.FLAG_ONE_SHOT);

        // PendingIntent をセットして NotificationCompat オブジェクトを作成
        builder.setContentIntent(pi);
        builder.setAutoCancel(true);

        NotificationManagerCompat mgr = NotificationManagerCompat.from(app);

        // 出力
        int nid = (int)(Math.random() * 1000) + 100;
        mgr.notify(nid, builder.build());

        sendGAEvent("Alert", "finditem");
    }

    // Builds a deep-link URI for the item's marketplace app. When no installed app handles it, the
    // ActivityNotFoundException branch opens the item's web page instead.
    public static void openFurimaItemPage(Item item) {

        String id = item.id;
        String code = "";
        if(item.furimaType == FurimaType.Mercari) {
            code = "mercari://item/openDetail?id=" + id;

        } else if(item.furimaType == FurimaType.Fril) {
            // Takes the last path segment as the id. Example: "a/b/xyz" splits into
            // ["a","b","xyz"], giving "xyz"; split drops trailing empty strings, so "a/b/xyz/"
            // gives "xyz" as well.
            String[] array = item.pageUrl.split("/");
            if(array.length > 0) {
                code = "fril://item/" + array[array.length - 1];
            }

        } else if(item.furimaType == FurimaType.Paypay) {
            code = "paypayfleamarket://item?item_id=" + id;

        } else if(item.furimaType == FurimaType.Shoppies) {
            code = "";

        } else if(item.furimaType == FurimaType.Otamart) {
            code = "otamart://items/" + id;

        } else if(item.furimaType == FurimaType.Zozo) {
            code = "zozo-f://itemBuyDetail/show?id=" + id;

        } else if(item.furimaType == FurimaType.Yafuoku) {
            code = "yjauctions://auctionitem?auctionid=" + id;

        } else if(item.furimaType == FurimaType.Mobaoku) {
            code = "mbokscheme://?s=productDetail&i=" + id;
        }

        try {
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            Intent ln = new Intent(Intent.ACTION_VIEW, Uri.parse(code)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ln);

        } catch (ActivityNotFoundException e) {
            // The fallback opens pageUrl in whatever handles ACTION_VIEW for it.
            Intent ln = new Intent(Intent.ACTION_VIEW, Uri.parse(item.pageUrl)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ln);
        }
    }

    // Opens a seller's web profile. For two types it shows a toast instead, and for types with no
    // URL nothing happens, because the empty-string check skips the launch.
    public static void openSellerDetail(String seller_id, FurimaType furimaType) {
        String url = "";
        // A switch on an enum throws NullPointerException for a null furimaType, so callers must
        // pass a value.
        switch (furimaType) {
            case Mercari:
                url = "https://www.mercari.com/jp/u/" + seller_id + "/";
                break;
            case Fril:
                showToast(getContext().getString(R.string.item_detail_error_fril), Toast.LENGTH_LONG);
                break;
            case Paypay:
                showToast(getContext().getString(R.string.item_detail_error_paypay), Toast.LENGTH_LONG);
                break;
            case Shoppies:

                break;
            case Otamart:
                url = "https://otamart.com/users/" + seller_id + "/";
                break;
            case Zozo:

                break;
            case Yafuoku:
                url = "https://auctions.yahoo.co.jp/seller/" + seller_id;
                break;
            case Mobaoku:
                url = "https://www.mbok.jp/_u?u=" + seller_id;

                break;
            case Minne:
                url = "https://minne.com/@" + seller_id + "/profile";
                break;
            case Creema:
                url = "https://www.creema.jp/c/" + seller_id + "/item/onsale";
                break;
        }
        // Also covers types handled by a toast, which leave url empty.
        if(!url.isEmpty()) {
            Intent ln = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(ln);
        }
    }

    // Only two furima types get an avatar URL; every other type returns "", which callers must
    // treat as "no image".
    public static String getSellerImageUrl(String seller_id, FurimaType furimaType) {
        String url = "";
        switch (furimaType) {
            case Mercari:
                url = "https://static-mercari-jp.akamaized.net/members/" + seller_id + ".jpg";
                break;
            case Fril:
                url = "https://img.fril.jp/user/" + seller_id + "/s/" + seller_id + ".jpg";
                break;
        }
        return url;
    }

    // Shows the server's "msg" only when there is an activity and the message is non-empty. A
    // result of "reboot" makes OK restart the app; a missing "result" ends quietly in the catch.
    public static void showApiErrorMessage(JSONObject json, Activity activity, String watchName) {
        if(activity != null) {
            try {
                String result = json.getString("result");
                if(json.has("msg")) {
                    String msg = json.getString("msg");
                    if(msg.length() > 0) {
                        // Captured as final so the click listener can read it after this method
                        // returns.
                        final boolean forceReboot = result.equals("reboot");
                        showMessageDialog(activity, watchName, msg, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if(forceReboot) {
                                    restartApp();
                                }
                            }
                        });
                    }
                }
            } catch (JSONException e) {
                //error
            }
        }
    }

    // Builds a two-part action-bar title, with the subtitle coloured by an HTML font tag and both
    // parts framed by ideographic spaces.
    public static Spanned getActionBarTitleString(String title, String subTitle, int color) {
        // Keeps only the RGB bits. Example: a color of 0xFF3366CC becomes argb(0, 0x33, 0x66,
        // 0xCC), the mask keeps 0x3366CC, and the format gives "#3366CC".
        String formatted = String.format(Locale.US, "#%06X", 0xFFFFFF & Color.argb(0, Color.red(color), Color.green(color), Color.blue(color)));
        // title and subTitle go in as HTML, so any markup inside them is read as markup.
        return Html.fromHtml(title + "　<font color=\"" + formatted + "\">" + subTitle + "</font>　");
    }

    // Cancelling the previous toast first means rapid calls replace what is on screen instead of
    // queueing for their full durations.
    public static void showToast(String text, int duration) {
        if(uniqueToast != null) {
            uniqueToast.cancel();
        }
        uniqueToast = Toast.makeText(getContext(), text, duration);
        uniqueToast.show();
    }

    // The positive and negative buttons share one listener, which tells them apart by its which
    // argument.
    public static void showMessageDialog(Activity activity, String title, String message, boolean cancel, DialogInterface.OnClickListener onClickListener) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(activity);
        alertDialog.setTitle(title);
        alertDialog.setMessage(message);
        alertDialog.setCancelable(cancel);
        // Button labels come from localizedStr, so they are empty strings until localized strings
        // have been saved.
        alertDialog.setPositiveButton(localizedStr("dialog_common_positive"), onClickListener);
        if(cancel) {
            alertDialog.setNegativeButton(localizedStr("dialog_common_negative"), onClickListener);
        }
        alertDialog.show();
    }

    public static void showMessageDialog(Activity activity, String title, String message, DialogInterface.OnClickListener onClickListener)
    {
        showMessageDialog(activity, title, message, false, onClickListener);
    }

    // A null or empty msg falls back to the common finalize text. The dialog cannot be cancelled,
    // so the only way out is OK.
    public static void showFinalizeAppDialog(final Activity activity, String msg) {
        String message = msg;
        if(msg == null || msg.length() == 0) {
            message = getContext().getString(R.string.finalize_common_dialog);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Sends the whole task to the background; the activity is not finished, so it
                // stays as it was when the user returns.
                activity.moveTaskToBack(true);
            }
        });
        // A failure to show, for instance when the activity's window is already gone, is ignored.
        try {
            builder.show();
        } catch (Exception e) {
            //error
        }
    }

    // Shown through the platform FragmentManager with an empty tag.
    public static void showReviewRequestDialog(final Activity activity)
    {
        ReviewFragment dialog = ReviewFragment.newInstance();
        dialog.show(activity.getFragmentManager(), "");
    }

    // Same as the review dialog, but passes the image resource to the fragment.
    public static void showPopupImage(final Activity activity, int resourceId) {
        PopupImageFragment dialog = PopupImageFragment.newInstance(resourceId);
        dialog.show(activity.getFragmentManager(), "");
    }

    // First shows a caution dialog; the email is composed only when OK is pressed.
    public static void bootMailer(final Activity activity) {
        FurimaAlert.showMessageDialog(activity, FurimaAlert.localizedStr("mail_subject"), FurimaAlert.localizedStr("mail_caution"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SENDTO);
                String userId = SharedData.loadUserId();
                // Stored server id plus one: an id of 0 is written as 1, and the -1 case, which
                // getApiServer treats as unset, is written as 0.
                int seqNo = SharedData.loadUserServerId() + 1;
                String deviceModel = FurimaAlert.getDeviceModel();
                String[] toId = new String[]{FurimaAlert.localizedStr("mail_to")};
                // ACTION_SENDTO with a "mailto:" URI limits the chooser to apps that handle email.
                intent.setData(Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_EMAIL, toId);
                intent.putExtra(Intent.EXTRA_SUBJECT, FurimaAlert.localizedStr("mail_subject"));
                // The body appends the numbered user id and the device model, so a support reply
                // can be matched to this user and device.
                intent.putExtra(Intent.EXTRA_TEXT, FurimaAlert.localizedStr("mail_body") + "\n" + seqNo + " - " + userId + "\n" + deviceModel + "\n405");
                activity.startActivity(Intent.createChooser(intent, null));
            }
        });
    }

    public static String urlEncode(String url)  {
        return urlEncode(url, "UTF-8");
    }

    // Encodes a form value and then turns '+' into "%20". Example: "a b+c" is first "a+b%2Bc" and
    // then "a%20b%2Bc"; a literal plus is already "%2B" and so stays as it is.
    public static String urlEncode(String url, String encoding)  {
        String encodeUrl = "";
        try {
            encodeUrl = URLEncoder.encode(url, encoding);
            encodeUrl = encodeUrl.replace("+", "%20");
        } catch (Exception e) {
            //エンコード失敗時は空文字を返す
        }
        // Returns "" when encoding throws, for example on a null input or an unknown charset name,
        // so a bad field becomes an empty parameter.
        return encodeUrl;
    }

    public static void sendGAEvent(String category, String action) {
        sendGAEvent(category, action, 0);
    }

    public static void sendGAEvent(String category, String action, int value) {
        getDeviceModel();
    }

    // Reports the exception to Crashlytics as a non-fatal error; the app keeps running.
    public static void sendGAException(Exception exception) {
        Crashlytics.logException(exception);
    }

    // Joins maker, model and release with colons; MANUFACTURER "acme", MODEL "X1" and RELEASE "10"
    // give "acme:X1:Android10".
    public static String getDeviceModel() {
        return Build.MANUFACTURER + ":" + Build.MODEL + ":Android" + Build.VERSION.RELEASE;
    }

    // Loads an image into a view that may be recycled. The previous request kept in the view's tag
    // is cancelled first, so a late response cannot draw an old image into this view.
    public static void asyncLoadImage(String url, ImageView imageView, OnLoadImageCallback callback) {
        // The tag must be null or an ImageContainer; any other tag on the view causes a
        // ClassCastException here.
        ImageLoader.ImageContainer container = (ImageLoader.ImageContainer)imageView.getTag();
        if (container != null) {
            container.cancelRequest();
        }

        ImageLoader.ImageListener listener = getImageListener(imageView, R.drawable.nowloading, callback);
        // Volley calls the listener right away, with a null bitmap when the image is not yet
        // cached, and later with the loaded bitmap.
        container = imageLoader.get(url, listener);
        imageView.setTag(container);
    }

    // Builds the listener: an error shows the default image if one is given (0 means none), and a
    // response updates the view only when it holds a bitmap.
    public static ImageLoader.ImageListener getImageListener(final ImageView view, final int defaultImageResId, final OnLoadImageCallback callback) {
        return new ImageLoader.ImageListener() {
            public void onErrorResponse(VolleyError error) {
                if (defaultImageResId != 0) {
                    view.setImageResource(defaultImageResId);
                }
                view.setVisibility(View.VISIBLE);
            }

            // Responses with no bitmap, such as the first call for an uncached image, leave the
            // view and the callback untouched.
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                if (response.getBitmap() != null) {
                    view.setImageBitmap(response.getBitmap());
                    view.setVisibility(View.VISIBLE);
                    if (callback != null) {
                        callback.onLoaded();
                    }

                }
            }
        };
    }

    // Each typeface is read from assets only once per process and then shared; the bold flag picks
    // which face is used.
    public static void setFontFamily(TextView view, boolean bold) {
        if(bold) {
            if (kazesawaBold == null) {
                kazesawaBold = Typeface.createFromAsset(FurimaAlert.app.getAssets(), "fonts/Kazesawa-Bold.ttf");
            }
            view.setTypeface(kazesawaBold);
        } else {
            if (kazesawaRegular == null) {
                kazesawaRegular = Typeface.createFromAsset(FurimaAlert.app.getAssets(), "fonts/Kazesawa-Regular.ttf");
            }
            view.setTypeface(kazesawaRegular);
        }
    }

    // Walks the view tree depth-first. Subclasses of TextView such as Button and EditText get the
    // font too, since instanceof matches them.
    public static void setFontFamilyChildren(ViewGroup contentView, boolean bold) {
        for (int i = 0; i < contentView.getChildCount(); i++) {
            View view = contentView.getChildAt(i);
            if (view instanceof TextView) {
                FurimaAlert.setFontFamily((TextView)view, bold);
            } else if (view instanceof ViewGroup) {
                setFontFamilyChildren((ViewGroup)view, bold);
            }
        }
    }

    // Looks up a localized string by key with a linear search; the first match wins and a missing
    // key returns "".
    public static String localizedStr(String key) {
        // An empty list is also treated as not loaded, so each call reloads the strings until some
        // are stored.
        if(gLocalizedStringsList == null || gLocalizedStringsList.size() == 0) {
            gLocalizedStringsList = SharedData.loadLocalizedStringsList(SharedData.loadLanguageId());
        }

        String msg = "";
        for(LocalizedStrings item : gLocalizedStringsList) {
            if(item.key.equals(key)) {
                // Turns the two-character sequence backslash-n from the stored text into a real
                // newline, so "a\\nb" shows on two lines.
                msg = item.str.replace("\\n", "\n");
                break;
            }
        }

        return msg;
    }

    // Types with no branch here leave the view's current image as it is, so a recycled view can
    // keep an earlier icon.
    public static void setFurimaTypeImage(ImageView imageView, FurimaType furimaType) {
        if(furimaType == FurimaType.Mercari) {
            imageView.setImageResource(R.drawable.icon_furima1);

        } else if (furimaType == FurimaType.Fril) {
            imageView.setImageResource(R.drawable.icon_furima2);

        } else if (furimaType == FurimaType.Paypay) {
            imageView.setImageResource(R.drawable.icon_furima3);

        } else if (furimaType == FurimaType.Shoppies) {
            imageView.setImageResource(R.drawable.icon_furima4);

        } else if (furimaType == FurimaType.Otamart) {
            imageView.setImageResource(R.drawable.icon_furima5);

        } else if (furimaType == FurimaType.Zozo) {
            imageView.setImageResource(R.drawable.icon_furima6);

        } else if (furimaType == FurimaType.Yafuoku) {
            imageView.setImageResource(R.drawable.icon_furima7);

        } else if (furimaType == FurimaType.Mobaoku) {
            imageView.setImageResource(R.drawable.icon_furima8);
        }
    }

    public static String getPRImageUrl(String resID) {
        String baseUri = getBaseServer();
        return baseUri + "img/pr/" + resID + "@2x.png";
    }

    // Performs a blocking GET and returns the body decoded with the given charset, or null on a
    // non-200 status or any exception; it must not be called on the main thread.
    private static String getNetworkJson(String strUrl, String encoding) {
        log("getHtml " + strUrl);

        HttpURLConnection conn = null;
        String html = null;
        try {
            URL url = new URL(strUrl );
            conn = (HttpURLConnection)url.openConnection();
            // A 10-second limit between reads and a 20-second limit for the connection itself.
            conn.setReadTimeout(10000 /* milliseconds */ );
            conn.setConnectTimeout(20000 /* milliseconds */ );
            conn.setRequestMethod("GET");
            // Redirects are not followed, so a 3xx answer falls into the non-200 branch and
            // returns null.
            conn.setInstanceFollowRedirects(false);
            conn.setRequestProperty( "Content-type", "application/json; charset=utf-8" );
            conn.setRequestProperty("Accept-Language", "ja-JP");
            conn.setRequestProperty("Accept-Charset", "UTF-8");
            conn.setRequestProperty("X-App", "2/" + Build.VERSION.RELEASE + "/405");
            conn.connect();

            int status = conn.getResponseCode();
            // Only 200 counts as success; any other status is reported with its code and leaves
            // html null.
            if( status == HttpURLConnection.HTTP_OK ) {
                InputStream is = conn.getInputStream();
                BufferedReader bfReader = new BufferedReader(new InputStreamReader(is, encoding));
                StringBuilder sb =  new StringBuilder() ;
                int rdSize;
                char[] buff = new char[1024];

                while(true)
                {
                    // Reads in chunks of up to 1024 chars until read returns -1 at the end of the
                    // stream.
                    rdSize = bfReader.read(buff);
                    if(rdSize < 0 ) {
                        break;
                    }
                    sb.append(buff, 0, rdSize);
                }
                html = sb.toString();

                is.close();
            } else {
                sendGAEvent("getNetworkJson", "OtherCode " + status);
            }
        } catch ( Exception e ) {
            sendGAEvent("getNetworkJson", e.getMessage());
            e.printStackTrace();
        } finally {
            // Runs on success and on failure alike, so the connection is released whatever
            // happened.
            if (conn != null) {
                conn.disconnect();
            }
        }

        return html;
    }

    public static void log(String msg)
    {
    }

    public static void timingLog(String msg)
    {
    }
}
