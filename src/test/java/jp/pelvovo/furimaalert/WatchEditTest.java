/*
 * Tests of the watch form (create, edit, delete) and of switching a watch on and off from the
 * watch tab. The UI is driven with click and the local type helper. After each action the test
 * checks the backend request recorded, the toast or dialog shown, and the list SharedData holds.
 * registerWatchOnServer returns the id the server gave a watch, and later URL checks compare
 * against it. Refusals come from the server's own answers, and the app is expected to show them
 * and keep its state.
 */
package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import jp.pelvovo.furimaalert.fragment.WatchEditFragment;
import jp.pelvovo.furimaalert.fragment.WatchProductFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;
import jp.pelvovo.furimaalert.model.WatchSetting;

public class WatchEditTest extends AppTestBase {

    @Test
    public void userCreatesKeywordWatchAndLandsOnItsMatches() throws Exception {
        MainActivity activity = launch();
        click(activity.findViewById(R.id.toolbar_watch_create));
        // The cast asserts that the watch tab's top screen is the form; a different fragment fails
        // with ClassCastException.
        View form = ((WatchEditFragment) top(activity, WatchTabFragment.class)).getView();
        assertEquals("ウォッチ作成", title(activity));

        type(form, R.id.nameEditText, "スイッチ中古");
        type(form, R.id.keywordEditText, "ニンテンドースイッチ");
        type(form, R.id.excludeEditText, "ジャンク");
        type(form, R.id.maxPriceEditText, "20000");
        ((Spinner) form.findViewById(R.id.conditionTypeSpinner)).setSelection(2); // USED品
        // Spinner position 2 reaches the request as condition_type=2.
        click(form.findViewById(R.id.registButton));

        // An empty watch_id marks a new watch; the name goes out percent-encoded, as enc produces
        // it.
        assertTrue(last("registwatch").contains("&watch_id=&name=" + enc("スイッチ中古") + "&"));
        // The blank minimum price is sent as 0, and a new watch is sent enabled (enable=1).
        assertTrue(last("registwatch").contains("&price_min=0&price_max=20000&enable=1&shipping_payer=0&condition_type=2&condition_dir=1&seller_id="));
        assertEquals("ウォッチを登録しました", ShadowToast.getTextOfLatestToast());
        List<WatchSetting> stored = SharedData.loadWatchSettingList();
        assertEquals(1, stored.size());
        assertEquals("ニンテンドースイッチ", stored.get(0).keyword);
        assertEquals("ジャンク", stored.get(0).excludeWord);
        // on sale, at most 20000, used, without ジャンク: newest first
        WatchProductFragment products = (WatchProductFragment) top(activity, WatchTabFragment.class);
        // After registering, the form is replaced by the new watch's product list, opened with the
        // stored watch's id.
        assertEquals(stored.get(0).id, products.getArgWatchId());
        assertEquals("スイッチ中古", title(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.toolbar_watch_edit).getVisibility());
        assertEquals(List.of("ニンテンドースイッチ プロコントローラー",
                "ニンテンドースイッチ ソフト ゼルダの伝説 ティアーズ オブ ザ キングダム",
                "ニンテンドースイッチ ライト ターコイズ"), rowTitles(products.getView().findViewById(R.id.list)));
    }

    @Test
    public void userEditsWatchFromItsProductListThenDeletesIt() throws Exception {
        launch();
        String first = registerWatchOnServer("iPhone", "iPhone", true);
        registerWatchOnServer("ワンピース", "ワンピース 漫画", true);
        MainActivity activity = relaunch();

        RecyclerView watchList = tab(activity, WatchTabFragment.class).findViewById(R.id.list);
        // The row is found by title, because the tab's order is the app's own sort and not the
        // order of registration.
        click(watchList.getChildAt(rowTitles(watchList).indexOf("iPhone")));
        click(activity.findViewById(R.id.toolbar_watch_edit));
        View form = ((WatchEditFragment) top(activity, WatchTabFragment.class)).getView();
        assertEquals("ウォッチ編集", title(activity));
        assertEquals("iPhone", ((EditText) form.findViewById(R.id.nameEditText)).getText().toString());
        // In edit mode the same button is labelled as an update.
        assertEquals("更新する", ((TextView) form.findViewById(R.id.registButton)).getText().toString());

        type(form, R.id.nameEditText, "iPhone13");
        type(form, R.id.keywordEditText, "iPhone 13");
        click(form.findViewById(R.id.registButton));

        // The request reuses the first watch's id, so this is an update and not a second watch.
        // The space in the keyword is sent as %20.
        assertTrue(last("registwatch").contains("&watch_id=" + first + "&name=iPhone13&keyword=iPhone%2013&"));
        assertEquals("ウォッチを更新しました", ShadowToast.getTextOfLatestToast());
        // replaced where it was: the first of the two stays first
        assertEquals(List.of("iPhone13", "ワンピース"), names(SharedData.loadWatchSettingList()));
        // The edited watch keeps its id and its place at index 0.
        assertEquals(first, SharedData.loadWatchSettingList().get(0).id);
        WatchProductFragment products = (WatchProductFragment) top(activity, WatchTabFragment.class);
        assertEquals("iPhone13", title(activity));
        // The product list is reloaded for the new keyword, so only iPhone 13 listings remain.
        assertEquals(List.of("iPhone 13 mini 128GB ピンク", "iPhone 13 128GB ミッドナイト SIMフリー"),
                rowTitles(products.getView().findViewById(R.id.list)));

        click(activity.findViewById(R.id.toolbar_watch_edit));
        form = ((WatchEditFragment) top(activity, WatchTabFragment.class)).getView();
        click(form.findViewById(R.id.deleteButton));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ウォッチの削除", shadowOf(confirm).getTitle().toString());
        // The negative button cancels, and no deletewatch request may be sent.
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(0, count("deletewatch"));
        click(form.findViewById(R.id.deleteButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The delete request carries only the user id and the watch id.
        assertEquals("/deletewatch.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + first, last("deletewatch"));
        assertEquals("ウォッチを削除しました", ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("ワンピース"), names(SharedData.loadWatchSettingList()));
        // A null top means both the form and the product list were popped and the tab shows its
        // own list again.
        assertNull(top(activity, WatchTabFragment.class));
        assertEquals("ウォッチ", title(activity));
        // The RecyclerView taken before the delete is still the one on screen and already shows
        // the shorter list.
        assertEquals(List.of("ワンピース"), rowTitles(watchList));

        // deleting the last watch leaves no row of it, only the introduction
        click(watchList.getChildAt(0));
        click(activity.findViewById(R.id.toolbar_watch_edit));
        click(((WatchEditFragment) top(activity, WatchTabFragment.class)).getView().findViewById(R.id.deleteButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        // Deleting the only watch leaves the list with no rows.
        assertEquals(List.of(), rowTitles(watchList));
        assertEquals(View.VISIBLE, tab(activity, WatchTabFragment.class).findViewById(R.id.introduction).getVisibility());
    }

    @Test
    public void userTurnsWatchOffFromListAndSwitchesHideWhenSettingIsOff() throws Exception {
        launch();
        String id = registerWatchOnServer("iPhone", "iPhone", true);
        MainActivity activity = relaunch();
        RecyclerView watchList = tab(activity, WatchTabFragment.class).findViewById(R.id.list);
        View row = watchList.getChildAt(0);
        // An enabled watch hides its watchOff control.
        assertEquals(View.GONE, row.findViewById(R.id.watchOff).getVisibility());

        // Tapping watchOn only opens a confirmation; the request goes out after the positive
        // button.
        click(row.findViewById(R.id.watchOn));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("ウォッチのON/OFF", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // Confirming on an enabled watch sends enable=0, and the stored setting follows.
        assertEquals("/watch_onoff.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + id + "&enable=0", last("watch_onoff"));
        assertFalse(SharedData.loadWatchSettingList().get(0).enable);
        row = watchList.getChildAt(0);
        assertEquals(View.GONE, row.findViewById(R.id.watchOn).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.watchOff).getVisibility());

        // With the switch setting off and the list rebound, the whole on/off layout of the row is
        // hidden.
        SharedData.saveWatchListSwitchEnable(false);
        reselectWatchTab(activity);
        assertEquals(View.GONE, watchList.getChildAt(0).findViewById(R.id.watchEnableLayout).getVisibility());
    }

    @Test
    public void createFormRefusesMissingNameOrKeywordAndShowsServerRefusal() {
        MainActivity activity = launch();
        click(activity.findViewById(R.id.toolbar_watch_create));
        View form = ((WatchEditFragment) top(activity, WatchTabFragment.class)).getView();

        // The name is left blank first, then the keyword, and each refusal has its own toast.
        type(form, R.id.keywordEditText, "iPhone");
        click(form.findViewById(R.id.registButton));
        assertEquals("ウォッチ名を入力してください", ShadowToast.getTextOfLatestToast());
        type(form, R.id.nameEditText, "iPhone");
        type(form, R.id.keywordEditText, "");
        click(form.findViewById(R.id.registButton));
        assertEquals("キーワードを入力してください", ShadowToast.getTextOfLatestToast());
        // Both refusals are checked in the app, so no registwatch request was sent.
        assertEquals(0, count("registwatch"));

        // the app sends a reversed price range as it is; the server refuses it with a message
        type(form, R.id.keywordEditText, "iPhone");
        type(form, R.id.minPriceEditText, "50000");
        type(form, R.id.maxPriceEditText, "10000");
        click(form.findViewById(R.id.registButton));
        // The reversed range does go out once. The server's refusal opens a dialog titled with the
        // watch name, nothing is stored, and the form stays open.
        assertEquals(1, count("registwatch"));
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("iPhone", shadowOf(refusal).getTitle().toString());
        assertEquals("価格の範囲が正しくありません。", shadowOf(refusal).getMessage().toString());
        assertTrue(SharedData.loadWatchSettingList().isEmpty());
        assertTrue(top(activity, WatchTabFragment.class) instanceof WatchEditFragment);
    }

    @Test
    public void changesToWatchDeletedOnAnotherDeviceShowServerMessageAndKeepList() throws Exception {
        launch();
        String id = registerWatchOnServer("iPhone", "iPhone", true);
        MainActivity activity = relaunch();
        // The watch is deleted straight on the server, so the app still lists it and each later
        // change meets the server's not-found answer.
        call("deletewatch.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + id);
        RecyclerView watchList = tab(activity, WatchTabFragment.class).findViewById(R.id.list);

        click(watchList.getChildAt(0).findViewById(R.id.watchOn));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ウォッチが見つかりません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused switch leaves the local setting enabled.
        assertTrue(SharedData.loadWatchSettingList().get(0).enable);

        click(watchList.getChildAt(0));
        click(activity.findViewById(R.id.toolbar_watch_edit));
        View form = ((WatchEditFragment) top(activity, WatchTabFragment.class)).getView();

        type(form, R.id.nameEditText, "iPhone2");
        click(form.findViewById(R.id.registButton));
        assertEquals("ウォッチが見つかりません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused edit keeps the old name, and the form stays on top so the user can retry.
        assertEquals(List.of("iPhone"), names(SharedData.loadWatchSettingList()));
        assertTrue(top(activity, WatchTabFragment.class) instanceof WatchEditFragment);

        click(form.findViewById(R.id.deleteButton));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("ウォッチが見つかりません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused delete keeps the watch in the stored list.
        assertEquals(List.of("iPhone"), names(SharedData.loadWatchSettingList()));
        assertTrue(top(activity, WatchTabFragment.class) instanceof WatchEditFragment);
    }

    /** Leaves the watch tab and comes back to it, which reloads its list. */
    private static void reselectWatchTab(MainActivity activity) {
        // Relies on the watch tab being at position 0 and another tab at position 1. Leaving and
        // coming back is what makes the list reload.
        com.google.android.material.tabs.TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.getTabAt(1).select();
        idle();
        tabs.getTabAt(0).select();
        idle();
    }

    /**
     * setText replaces the field's text; an empty string clears it.
     */
    private static void type(View form, int id, String text) {
        ((EditText) form.findViewById(id)).setText(text);
    }

    /**
     * Keeps the stored order, so list equality also checks position.
     */
    private static List<String> names(List<WatchSetting> watches) {
        List<String> names = new ArrayList<>();
        for (WatchSetting w : watches) {
            names.add(w.name);
        }
        return names;
    }
}
