/*
 * Robolectric tests of the third tab's menu and the screens its rows open, each driven through
 * MainActivity as a user would. A test selects tab index 2, finds a row by its visible name, taps
 * it and then checks the title, dialogs, toasts, started intents, values stored in SharedData and
 * the requests recorded by the test backend. open() returns the tab fragment's view after the
 * tapped row's screen has replaced the menu, so switch and button lookups run against the child
 * screen. Some tests change backend state through direct endpoint calls before opening a screen,
 * so that the screen loads the prepared state.
 */
package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import jp.pelvovo.furimaalert.fragment.OtherTabFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;
import jp.pelvovo.furimaalert.model.PushSetting;

public class OtherTabTest extends AppTestBase {

    /**
     * The expected list names every adapter position in order, so adding, removing or moving any
     * row breaks this test. PR rows are matched by their name field, such as pr_guide, while the
     * text a user reads comes from the separate title view. Plain rows like help keep that title
     * view GONE.
     */
    @Test
    public void otherTabListsSettingsContactAndPrRowsAndPrRowOpensItsUrl() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = otherTab(activity);

        assertEquals("その他", title(activity));
        assertEquals(Arrays.asList("設定", "検索するフリマ", "通知の設定", "表示の設定", "データの引き継ぎ", "ウォッチ優先度ランク",
                "お問い合わせ", "ヘルプ", "メールで問い合わせる", "アプリを評価する", "プライバシーポリシー",
                "おすすめ", "pr_guide", "pr_campaign"), rowNames(list));
        View pr = row(list, "pr_guide");
        assertEquals("フリマアラートの使い方", ((TextView) pr.findViewById(R.id.title)).getText().toString());
        assertEquals(View.VISIBLE, pr.findViewById(R.id.thumbnail).getVisibility());
        assertEquals(View.GONE, row(list, "ヘルプ").findViewById(R.id.title).getVisibility());

        // Tapping a PR row must start an ACTION_VIEW intent for that row's URL; assertView takes
        // the next started activity, so it sees only this click's intent.
        click(row(list, "pr_guide"));
        assertView("https://example.com/furimaalert/guide");
    }

    /**
     * Every switch starts checked, so toggling each of the six leaves no market selected. Save
     * must then refuse with a hint dialog before any request is sent.
     */
    @Test
    public void marketSettingsRefuseNoMarketThenSaveTheChosenMask() throws Exception {
        MainActivity activity = launch();
        View screen = open(activity, "検索するフリマ");
        assertEquals("検索するフリマ", title(activity));
        int[] switches = {R.id.switch1, R.id.switch2, R.id.switch3, R.id.switch5, R.id.switch7, R.id.switch8};
        for (int id : switches) {
            assertTrue(checked(screen, id)); // the backend's mask 215: every market
            toggle(screen, id);
        }

        click(screen.findViewById(R.id.saveBtn));
        AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hint.isShowing());
        assertEquals("フリマを1つ以上選んでください", shadowOf(hint).getMessage().toString());
        // A zero count proves that the refusal happens before the updateuser request is built.
        assertEquals(0, count("updateuser"));
        hint.dismiss();

        toggle(screen, R.id.switch1); // Mercari 1
        toggle(screen, R.id.switch5); // Otamart 16
        click(screen.findViewById(R.id.saveBtn));
        // 17 is 1 + 16, the values of the only two switches turned back on. The same mask is sent
        // to the backend and kept locally.
        assertTrue(last("updateuser").endsWith("&furima_type=17"));
        assertEquals(17, SharedData.loadTargetFurima());
        assertEquals("フリマの設定を保存しました", ShadowToast.getTextOfLatestToast());
        // A successful save pops the child screen, so the toolbar shows the menu's title again.
        assertEquals("その他", title(activity));

        // Reopening reads the saved mask, so only the two kept switches come back checked and the
        // others stay off.
        screen = open(activity, "検索するフリマ");
        assertTrue(checked(screen, R.id.switch1) && checked(screen, R.id.switch5));
        assertFalse(checked(screen, R.id.switch2) || checked(screen, R.id.switch3));
    }

    @Test
    public void pushSettingsSaveSendsBothSwitchesAndStoresTheAnswer() throws Exception {
        MainActivity activity = launch();
        View screen = open(activity, "通知の設定");
        assertEquals("通知の設定", title(activity));
        assertFalse(checked(screen, R.id.switch1)); // new user: price off, image on
        assertTrue(checked(screen, R.id.switch2));

        toggle(screen, R.id.switch1);
        toggle(screen, R.id.switch2);
        click(screen.findViewById(R.id.saveBtn));

        // Both flags go out in the order price then image, as 1 or 0. After toggling from off/on,
        // the price flag becomes 1 and the image flag becomes 0.
        assertTrue(last("push_setting").endsWith("&push_price_enable=1&push_image_enable=0"));
        PushSetting stored = SharedData.loadPushSetting();
        assertTrue(stored.pushPriceEnable);
        assertFalse(stored.pushImageEnable);
        assertEquals("通知の設定を保存しました", ShadowToast.getTextOfLatestToast());
        assertEquals("その他", title(activity));
    }

    /**
     * These two switches are only asserted against SharedData; unlike the market and push screens,
     * the test checks no backend request here.
     */
    @Test
    public void uiSettingsSaveBothSwitchesLocally() throws Exception {
        MainActivity activity = launch();
        View screen = open(activity, "表示の設定");
        assertEquals("表示の設定", title(activity));
        assertTrue(checked(screen, R.id.switch1) && checked(screen, R.id.switch2));

        toggle(screen, R.id.switch1);
        toggle(screen, R.id.switch2);
        click(screen.findViewById(R.id.saveBtn));

        assertFalse(SharedData.loadWatchListSwitchEnable());
        assertFalse(SharedData.loadItemDeleteConfirmEnable());
        assertEquals("表示の設定を保存しました", ShadowToast.getTextOfLatestToast());
        assertEquals("その他", title(activity));
    }

    /**
     * assertView takes one started activity per call, so each check must follow its own click;
     * checking after all three clicks would compare the wrong intents.
     */
    @Test
    public void helpPolicyAndReviewRowsOpenTheirPages() throws Exception {
        MainActivity activity = launch();
        RecyclerView list = otherTab(activity);

        click(row(list, "ヘルプ"));
        assertView("https://furimaalert.example/help");
        click(row(list, "プライバシーポリシー"));
        assertView("https://furimaalert.example/policy");
        click(row(list, "アプリを評価する"));
        assertView("market://details?id=jp.pelvovo.furimaalert");
    }

    @Test
    public void mailRowShowsCautionThenOpensMailerWithUserDetails() throws Exception {
        MainActivity activity = launch();
        click(row(otherTab(activity), "メールで問い合わせる"));

        AlertDialog caution = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("フリマアラートへのお問い合わせ", shadowOf(caution).getTitle().toString());
        assertTrue(shadowOf(caution).getMessage().toString().startsWith("お問い合わせの内容と、不具合の場合は起きた手順をできるだけ詳しくご記入ください。\n返信"));
        // No activity is started until the caution dialog is confirmed, so the mailer depends on
        // the positive button and not on the row tap.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        click(caution.getButton(AlertDialog.BUTTON_POSITIVE));

        // The mail intent arrives wrapped in a chooser; the real SENDTO intent with mailto: data
        // is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[]{"support@example.com"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("フリマアラートへのお問い合わせ", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.startsWith("お問い合わせ内容をご記入ください。\n"));
        // server id 1 shows as 2, then the user id, the device model and the app version
        assertTrue(body, body.endsWith("\n2 - " + SharedData.loadUserId() + "\n" + FurimaAlert.getDeviceModel() + "\n405"));
    }

    @Test
    public void migrationScreenShowsThisDevicesCodeAndCopiesIt() throws Exception {
        MainActivity activity = launch();
        // The test expects inituser, called with this device's existing user id, to answer with
        // that user's migrate_code. That code is what the screen must display and copy.
        String code = new JSONObject(call("inituser.php?user_id=" + SharedData.loadUserId() + "&device_model=x")).getString("migrate_code");
        View screen = open(activity, "データの引き継ぎ");
        assertEquals("データの引き継ぎ", title(activity));
        assertEquals(code, ((TextView) screen.findViewById(R.id.migrateCodeTextView)).getText().toString());

        click(screen.findViewById(R.id.copy_btn));
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is read back from the system clipboard's first item, not from the view,
        // so the copy itself is checked.
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("引き継ぎコードをコピーしました", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void migrationWithAnotherDevicesCodeMovesThatAccountHereAndRestarts() throws Exception {
        MainActivity activity = launch();
        String userId = SharedData.loadUserId();
        // An empty user_id creates a second backend account. The watch named OLD registered next
        // gives the migration a visible effect after the restart.
        JSONObject other = new JSONObject(call("inituser.php?user_id=&device_model=x"));
        call("registwatch.php?user_id=" + other.getString("user_id") + "&watch_id=&name=OLD&target_furima=0&watch_div=0&keyword=iPhone&excludeword=&price_min=0&price_max=0&enable=1&shipping_payer=0&condition_type=0&condition_dir=0&seller_id=");
        View screen = open(activity, "データの引き継ぎ");

        // an unknown code: the backend's msg, and nothing moves
        migrate(screen, "ZZZZZZZZ");
        assertEquals("引き継ぎコードが見つかりません。コードをご確認ください。", message(ShadowAlertDialog.getLatestAlertDialog()));
        // A rejected code shows the backend's message and leaves the process running, so nothing
        // is moved or restarted.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        migrate(screen, other.getString("migrate_code"));
        // The request pairs this device's user id with the other account's code; the account moves
        // to this device, not the other way round.
        assertEquals("/migrate_user.php?user_id=" + userId + "&migrate_code=" + other.getString("migrate_code"), last("migrate_user"));
        AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("データの引き継ぎ", shadowOf(done).getTitle().toString());
        assertEquals("引き継ぎが完了しました。アプリを再起動します。", message(done));
        // The process is still alive until the completion dialog is confirmed, so the restart
        // waits for the user.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        click(done.getButton(AlertDialog.BUTTON_POSITIVE));

        AlarmManager alarms = (AlarmManager) activity.getSystemService(Context.ALARM_SERVICE);
        // Before the process is killed, a restart is scheduled through AlarmManager. The
        // PendingIntent saved there must target MainActivity, or the app would not come back.
        Intent restart = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));

        // the app starts again: the moved account's watch is here, under this device's user id
        activity = relaunch();
        // After relaunch the user id is unchanged, yet the watch list holds the other account's
        // single watch, OLD. So this device's id now owns the moved data.
        assertEquals(userId, SharedData.loadUserId());
        RecyclerView watches = tab(activity, WatchTabFragment.class).findViewById(R.id.list);
        assertEquals(1, watches.getAdapter().getItemCount());
        assertEquals("OLD", rowTitles(watches).get(0));
    }

    @Test
    public void priorityRankScreenShowsRankAndRanksUpThroughRewardedAd() throws Exception {
        MainActivity activity = launch();
        String user = SharedData.loadUserId();
        View screen = open(activity, "ウォッチ優先度ランク");

        assertEquals(activity.getString(R.string.other_settings_watch_priority_rank), title(activity));
        // A new user starts at rank_1, with the rank-up button shown and the top-rank notice
        // hidden.
        assertEquals(R.drawable.rank_1, rankImage(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rankup_btn_Layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.notice_txt_Layout).getVisibility());
        // The screen fetched a reward id when it opened. The expected request below reuses this
        // id, so a second get_reward_id call must return the same unspent id.
        String rewardId = new JSONObject(call("get_reward_id.php?user_id=" + user)).getString("reward_id");

        // The assertions right after this click expect the rewarded-ad step to finish, and
        // watch_priority_up to be sent, within the click.
        click(screen.findViewById(R.id.priority_rank_up_btn));

        assertEquals("/watch_priority_up.php?user_id=" + user + "&reward_id=" + rewardId, last("watch_priority_up"));
        // A successful rank-up moves the image from rank_1 to rank_2 and hides the button.
        assertEquals(R.drawable.rank_2, rankImage(screen));
        assertEquals(View.GONE, screen.findViewById(R.id.rankup_btn_Layout).getVisibility());
        assertEquals("ウォッチの優先度がアップしました！", message(ShadowAlertDialog.getLatestAlertDialog()));
    }

    @Test
    public void priorityRankScreenAtTopRankShowsNoticeWithoutButton() throws Exception {
        MainActivity activity = launch();
        String user = SharedData.loadUserId();
        // Four rank-ups through the backend, each spending a fresh reward id, take the user from
        // rank 1 to rank 5 before the screen opens.
        for (int rank = 1; rank < 5; rank++) {
            String id = new JSONObject(call("get_reward_id.php?user_id=" + user)).getString("reward_id");
            call("watch_priority_up.php?user_id=" + user + "&reward_id=" + id);
        }
        View screen = open(activity, "ウォッチ優先度ランク");

        assertEquals(R.drawable.rank_5, rankImage(screen));
        assertEquals("優先度はすでに最高ランクです。", ((TextView) screen.findViewById(R.id.notice_txt)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.notice_txt_Layout).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rankup_btn_Layout).getVisibility());
    }

    @Test
    public void rankUpWithARewardSpentElsewhereShowsMsgAndNoCompletion() throws Exception {
        MainActivity activity = launch();
        String user = SharedData.loadUserId();
        View screen = open(activity, "ウォッチ優先度ランク");
        // The screen already fetched this id on open. Spending it directly here makes the screen's
        // later request reuse a spent id, which the backend rejects.
        String id = new JSONObject(call("get_reward_id.php?user_id=" + user)).getString("reward_id");
        call("watch_priority_up.php?user_id=" + user + "&reward_id=" + id);

        click(screen.findViewById(R.id.priority_rank_up_btn));

        assertTrue(last("watch_priority_up").endsWith("&reward_id=" + id));
        assertEquals("この特典は無効です。もう一度お試しください。", message(ShadowAlertDialog.getLatestAlertDialog()));
        // After the rejection the screen keeps the rank it first loaded and keeps the button, so
        // the user can try again.
        assertEquals(R.drawable.rank_1, rankImage(screen));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.rankup_btn_Layout).getVisibility());
    }

    @Test
    public void watchTabPriorityButtonOpensRankScreenInOtherTab() throws Exception {
        MainActivity activity = launch();
        View button = activity.findViewById(R.id.toolbar_watch_priority);
        assertEquals(View.VISIBLE, button.getVisibility());

        click(button);

        // The watch tab's toolbar button switches to tab index 2 and opens the rank screen
        // directly, without going through the menu.
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        assertEquals("ウォッチ優先度ランク", title(activity));
        View screen = tab(activity, OtherTabFragment.class);
        // Exactly one get_reward_id request shows that opening the rank screen fetches an id once.
        assertEquals(1, count("get_reward_id"));
        assertEquals(R.drawable.rank_1, rankImage(screen));
    }

    // ---- helpers

    private RecyclerView otherTab(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        // Selecting a tab commits fragment work on the main looper. Idling first makes sure that
        // tab's fragment view exists before it is looked up.
        idle();
        return tab(activity, OtherTabFragment.class).findViewById(R.id.list);
    }

    /** Taps the other tab's row with that name; the child screen opens inside the tab. */
    private View open(MainActivity activity, String rowName) {
        click(row(otherTab(activity), rowName));
        return tab(activity, OtherTabFragment.class);
    }

    /** The rows' names, scrolling down the list as a user would. */
    private static List<String> rowNames(RecyclerView list) {
        // Each position is scrolled into view before it is read, because the RecyclerView binds
        // only visible rows and rows further down would have no view holder.
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            names.add(((TextView) rowAt(list, i).findViewById(R.id.name)).getText().toString());
        }
        return names;
    }

    private static View row(RecyclerView list, String name) {
        // indexOf picks the first row with that name, so a duplicated name always resolves to its
        // upper row.
        int i = rowNames(list).indexOf(name);
        assertTrue("no row " + name, i >= 0);
        return rowAt(list, i);
    }

    private static View rowAt(RecyclerView list, int position) {
        // Scrolling and then idling lays the row out. Without this,
        // findViewHolderForAdapterPosition returns null for an off-screen position and the lookup
        // fails.
        list.scrollToPosition(position);
        idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static boolean checked(View screen, int id) {
        // The cast fails if the id names anything but a framework Switch, so each screen's
        // switches must be that type.
        return ((android.widget.Switch) screen.findViewById(id)).isChecked();
    }

    private static void toggle(View screen, int id) {
        screen.findViewById(id).performClick(); // a Switch without a click listener answers false
        idle();
    }

    /**
     * Types the code into the input, taps migrate and accepts the warning dialog. Both unknown and
     * valid codes pass through this confirmation before the request is sent.
     */
    private static void migrate(View screen, String code) {
        ((TextView) screen.findViewById(R.id.migrateExecTextView)).setText(code);
        click(screen.findViewById(R.id.migrateBtn));
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("データの引き継ぎ", shadowOf(confirm).getTitle().toString());
        assertTrue(message(confirm).startsWith("引き継ぎを行うと"));
        click(confirm.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static String message(AlertDialog dialog) {
        // The dialog must still be showing. A dismissed earlier dialog returned by
        // getLatestAlertDialog would fail here instead of giving a stale message.
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static int rankImage(View screen) {
        ImageView image = screen.findViewById(R.id.priority_rank_img);
        assertEquals(View.VISIBLE, image.getVisibility());
        // getCreatedFromResId gives the drawable's resource id, so ranks are compared as
        // R.drawable ids rather than as pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    private static void assertView(String url) {
        // getNextStartedActivity removes the intent it returns, so each call checks one new
        // launch.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }
}
