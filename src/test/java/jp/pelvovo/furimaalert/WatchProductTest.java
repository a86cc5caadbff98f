/*
 * Tests of one watch's product screen: its list of matches, the seller dialog opened from a row,
 * and the excluded-seller list of the watch form. Almost every test starts through startWithWatch.
 * That launches once so a user exists, registers the watch 人形 on the server, adds the given
 * listings, and relaunches so the app loads the watch. The watchId field holds the server's id for
 * that watch. blockUrl, setting and the SharedData checks read it, so registerWatch must run
 * first. Listings are fetched when the watch is opened, so each openWatch adds one getwatchitems
 * request.
 */
package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import jp.pelvovo.furimaalert.fragment.ExcludeSellerFragment;
import jp.pelvovo.furimaalert.fragment.WatchEditFragment;
import jp.pelvovo.furimaalert.fragment.WatchProductFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;
import jp.pelvovo.furimaalert.model.Item;
import jp.pelvovo.furimaalert.model.WatchDiv;
import jp.pelvovo.furimaalert.model.WatchSetting;

public class WatchProductTest extends AppTestBase {
    /**
     * Set by registerWatch; null until then.
     */
    private String watchId;

    // ---------------------------------------------------------------- the product list

    @Test
    public void openingWatchListsNewArrivalsFirstWithNewMarkClearedAfterLeaving() throws Exception {
        // One listing on market 1, sold by sA, priced 1000.
        MainActivity activity = startWithWatch(listing("d1", 1, "人形A", "sA"));
        RecyclerView list = openWatch(activity);
        assertEquals("人形", title(activity));
        assertEquals("人形A", rowTitles(list).get(0));
        // The price 1000 from the listing is shown with a yen sign and a thousands separator.
        assertEquals("￥1,000", ((TextView) list.getChildAt(0).findViewById(R.id.priceTextView)).getText().toString());
        assertEquals(View.VISIBLE, newMark(list, 0));

        // Back to the tab, one more listing arrives on the server, and the watch is opened again.
        click(activity.findViewById(R.id.toolbar_back));
        addListing(listing("d2", 4, "人形B", "sB"));
        list = openWatch(activity);

        // One fetch per opening, so two in all.
        assertEquals(2, count("getwatchitems"));
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("人形B", rowTitles(list).get(0));
        assertEquals(View.VISIBLE, newMark(list, 0));
        assertEquals("人形A", rowTitles(list).get(1));
        // The old item's mark is INVISIBLE, not GONE, so the row keeps the mark's space.
        assertEquals(View.INVISIBLE, newMark(list, 1));
        // The stored list has the same newest-first order as the screen.
        assertEquals(List.of("d2", "d1"), ids(SharedData.loadSearchedItemList(watchId)));
    }

    @Test
    public void tappingItemOpensItInItsMarketApp() throws Exception {
        MainActivity activity = startWithWatch(listing("m55", 1, "人形C", "sA"));
        click(openWatch(activity).getChildAt(0));

        // Robolectric resolves no app scheme but, by default, does not throw for it either, so the
        // market app's intent is what gets started.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        // The scheme and the id come from listing m55 on market 1.
        assertEquals("mercari://item/openDetail?id=m55", started.getDataString());
        // The flag lets the app start another app's activity from the product list.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void swipingItemAwayAndConfirmingRemovesIt() throws Exception {
        MainActivity activity = startWithWatch(listing("d1", 1, "人形A", "sA"), listing("d2", 1, "人形B", "sB"));
        RecyclerView list = openWatch(activity);

        swipeLeft(list, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("削除の確認", shadowOf(confirm).getTitle().toString());
        assertEquals("この項目を削除しますか？", shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        // The later listing d2 sits at row 0, so swiping row 0 removes 人形B and leaves d1.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("人形A", rowTitles(list).get(0));
        assertEquals(List.of("d1"), ids(SharedData.loadSearchedItemList(watchId)));
    }

    // ---------------------------------------------------------------- the seller dialog

    @Test
    public void blockingSellerFromItemTellsServerAndExcludesSeller() throws Exception {
        MainActivity activity = startWithWatch(listing("d1", 1, "人形A", "sA"));
        Dialog seller = openSellerDialog(openWatch(activity), 0);
        // The dialog shows the seller id and the seller name the listing gave it (the id followed
        // by 屋).
        assertEquals("sA", ((TextView) seller.findViewById(R.id.seller_id)).getText().toString());
        assertEquals("sA屋", ((TextView) seller.findViewById(R.id.seller_name)).getText().toString());

        click(seller.findViewById(R.id.block_seller));

        // furima_id 1 is the listing's market, and block=1 adds the seller.
        assertTrue(last("watch_block_seller").endsWith("&watch_id=" + watchId + "&furima_id=1&seller_id=sA&block=1"));
        assertEquals(activity.getString(R.string.watch_block_seller_complete),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The stored exclude entry has the form market&seller.
        assertEquals("1&sA", setting(watchId).excludeSeller);
    }

    @Test
    public void watchingSellerFromItemOpensFilledSellerWatchEditorThatRegisters() throws Exception {
        // The listing is on market 4, which the registration below must carry as target_furima=4.
        MainActivity activity = startWithWatch(listing("d1", 4, "人形A", "sA"));
        click(openSellerDialog(openWatch(activity), 0).findViewById(R.id.regist_watch));

        View editor = ((WatchEditFragment) top(activity, WatchTabFragment.class)).getView();
        assertEquals("ウォッチ作成", title(activity));
        assertEquals(View.VISIBLE, editor.findViewById(R.id.sellerWatchGroup).getVisibility());
        assertEquals("sA", ((TextView) editor.findViewById(R.id.sellerIdText)).getText().toString());
        // The new watch's name is prefilled with the seller's name.
        assertEquals("sA屋", ((TextView) editor.findViewById(R.id.nameEditText)).getText().toString());

        click(editor.findViewById(R.id.registButton));
        String regist = last("registwatch");
        // watch_div=1 marks a seller watch, and the seller id ends the request.
        assertTrue(regist, regist.contains("&target_furima=4&watch_div=1&") && regist.endsWith("&seller_id=sA"));
        // Index 1, because the 人形 watch is already first in the stored list.
        WatchSetting added = SharedData.loadWatchSettingList().get(1);
        assertEquals(WatchDiv.Seller, added.watchDiv);
        // After registering, the screen returns to the product list and not to the tab.
        assertTrue(top(activity, WatchTabFragment.class) instanceof WatchProductFragment);
    }

    @Test
    public void excludeSellerScreenListsBlockedSellersAndUnblocksOne() throws Exception {
        // Two sellers on markets 1 and 4 are blocked straight on the server, so the app learns of
        // them only through relaunch.
        registerWatch();
        call(blockUrl(1, "aa"));
        call(blockUrl(4, "bb"));
        MainActivity activity = relaunch();
        openWatch(activity);
        click(activity.findViewById(R.id.toolbar_watch_edit));
        TextView excludeBtn = top(activity, WatchTabFragment.class).getView().findViewById(R.id.excludeSellerBtn);
        // The button's label counts the excluded sellers.
        assertEquals("除外出品者 2人", excludeBtn.getText().toString());

        RecyclerView sellers = openExcludeSellers(activity, excludeBtn);
        assertEquals(List.of("aa", "bb"), sellerIds(sellers));
        click(sellers.getChildAt(0).findViewById(R.id.remove_btn));

        // Unblocking sends block=0 with the market of that entry.
        assertTrue(last("watch_block_seller").endsWith("&furima_id=1&seller_id=aa&block=0"));
        assertEquals(List.of("bb"), sellerIds(sellers));
        click(activity.findViewById(R.id.toolbar_back));
        // The count on the form's button drops to 1 after going back.
        assertEquals("除外出品者 1人", excludeBtn.getText().toString());
    }

    // ---------------------------------------------------------------- rules and error paths

    /** New items go in front; a repeat (same id and market) replaces the stored copy; 60 are kept. */
    @Test
    public void newItemsMergeInFrontReplacingRepeatsAndKeepSixty() throws Exception {
        // A worked case: the fetch brings x1 (market 1) and n1, with n1 newer. Stored are x1 on
        // market 1, x1 on market 2 and s3 to s60, 60 items. The merge gives n1, then the new x1 in
        // place of the old market 1 copy, then x1 on market 2 (another market, so not a repeat),
        // then s3 to s60. That is 61 items, and the cap of 60 drops s60.
        MainActivity activity = startWithWatch(listing("x1", 1, "人形 新", "sA"), listing("n1", 1, "人形N", "sA"));
        List<Item> stored = new ArrayList<>();
        stored.add(item("x1", 1, "人形 旧"));
        stored.add(item("x1", 2, "人形 ラクマ"));
        for (int i = 3; i <= 60; i++) {
            stored.add(item("s" + i, 1, "人形" + i));
        }
        // Saved after relaunch but before openWatch, so the fetch on opening merges into this
        // list.
        SharedData.saveSearchedItemList(stored, watchId);

        RecyclerView list = openWatch(activity);

        List<Item> items = SharedData.loadSearchedItemList(watchId);
        assertEquals(60, items.size());
        assertEquals(60, list.getAdapter().getItemCount());
        assertEquals(List.of("n1", "x1", "x1"), ids(items.subList(0, 3)));
        assertEquals("人形 新", items.get(1).name);
        assertEquals("人形 ラクマ", items.get(2).name);
        // s59 is last because s60 fell past the cap.
        assertEquals("s59", items.get(59).id);
    }

    /** Tapping a Rakuma item opens fril://item/<last page-url segment>; without the app, the web page. */
    @Test
    public void itemPageUsesMarketSchemeAndFallsBackToWebPageWithoutTheApp() throws Exception {
        MainActivity activity = startWithWatch(listing("m9", 1, "人形M", "sA"), listing("abc", 2, "人形F", "sB"));
        RecyclerView list = openWatch(activity);
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

        // Row 0 is listing abc on market 2, the later of the two.
        click(list.getChildAt(0));
        assertEquals("fril://item/abc", app.getNextStartedActivity().getDataString());

        // no market app installed: only a browser resolves the item's web page
        app.checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://market.example/m9"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, browser);
        click(list.getChildAt(1));
        assertEquals("https://market.example/m9", app.getNextStartedActivity().getDataString());
        // Only the web page intent was recorded for the second tap.
        assertNull(app.getNextStartedActivity());
    }

    /** Cancel slides the row back and keeps it; with the confirm setting off a swipe deletes at once. */
    @Test
    public void swipeCancelKeepsItemAndConfirmOffDeletesWithoutDialog() throws Exception {
        MainActivity activity = startWithWatch(listing("d1", 1, "人形A", "sA"), listing("d2", 1, "人形B", "sB"));
        RecyclerView list = openWatch(activity);

        swipeLeft(list, 0);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        // Cancel keeps the item both on screen and in storage.
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals(2, SharedData.loadSearchedItemList(watchId).size());

        SharedData.saveItemDeleteConfirmEnable(false);
        swipeLeft(list, 1);
        // No new dialog was created, so the latest one is still the cancelled confirmation.
        assertSame(confirm, ShadowAlertDialog.getLatestAlertDialog());
        // Row 1 was d1, so only d2 remains.
        assertEquals(List.of("d2"), ids(SharedData.loadSearchedItemList(watchId)));
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The watch was deleted on another device: both calls answer ng with a msg, which is shown. */
    @Test
    public void serverErrorsShowTheirMessageAndChangeNothing() throws Exception {
        MainActivity activity = startWithWatch(listing("d1", 1, "人形A", "sA"));
        RecyclerView list = openWatch(activity);
        // The watch is deleted on the server behind the app's back.
        call("deletewatch.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + watchId);

        click(openSellerDialog(list, 0).findViewById(R.id.block_seller));
        assertEquals("ウォッチが見つかりません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The exclude list stays empty, as it was before the refused block.
        assertEquals("", setting(watchId).excludeSeller);

        click(activity.findViewById(R.id.toolbar_back));
        // The reset makes the dialog found next belong to the reopening and not to the block.
        ShadowDialog.reset();
        list = openWatch(activity);
        assertEquals("ウォッチが見つかりません。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // The refused fetch keeps the stored items on screen.
        assertEquals("人形A", rowTitles(list).get(0));
        assertEquals(List.of("d1"), ids(SharedData.loadSearchedItemList(watchId)));
    }

    /** "furimaId&sellerId" entries: malformed ones are skipped, and an empty list shows no rows. */
    @Test
    public void excludeSellerListSkipsMalformedEntriesAndEmptiesOnEmptyAnswer() throws Exception {
        // No listings, only the watch.
        MainActivity activity = startWithWatch();
        openWatch(activity);
        click(activity.findViewById(R.id.toolbar_watch_edit));
        // This changes the app's in-memory setting object directly. The list mixes valid
        // market&seller entries with one lacking &, an empty one and one with an extra &.
        setting(watchId).excludeSeller = "1&aa,bad,,2&x&y,4&bb";

        // Only the two well-formed entries, aa and bb, become rows.
        RecyclerView sellers = openExcludeSellers(activity, top(activity, WatchTabFragment.class).getView().findViewById(R.id.excludeSellerBtn));
        assertEquals(List.of("aa", "bb"), sellerIds(sellers));

        // the server holds no blocked seller for this watch, so it answers exclude_seller ""
        click(sellers.getChildAt(0).findViewById(R.id.remove_btn));
        // The empty answer clears both the stored entry and the rows.
        assertEquals("", setting(watchId).excludeSeller);
        assertEquals(0, sellers.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- helpers

    /** Registers a watch "人形" as another device of the same user would. */
    private void registerWatch() throws Exception {
        // Launch comes first so the app has a user id before the watch is registered for it.
        launch();
        watchId = registerWatchOnServer("人形", "人形", true);
    }

    /** The watch "人形" with the given listings arriving after it was registered. */
    private MainActivity startWithWatch(String... listings) throws Exception {
        registerWatch();
        for (String line : listings) {
            addListing(line);
        }
        // Relaunch is what makes the app load the watch and, once opened, its listings.
        return relaunch();
    }

    /**
     * Reads watchId, so it needs registerWatch to have run.
     */
    private String blockUrl(int furima, String seller) {
        return "watch_block_seller.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + watchId
                + "&furima_id=" + furima + "&seller_id=" + seller + "&block=1";
    }

    private static String listing(String id, int furima, String name, String seller) {
        // A tab-separated line for addListing: id, market, name, price 1000, three fixed fields,
        // seller id, seller name (the id followed by 屋) and a page URL ending in the id.
        return id + "\t" + furima + "\t" + name + "\t1000\t0\t2\t3\t" + seller + "\t" + seller + "屋\thttps://market.example/" + id;
    }

    /**
     * Stored items have newArrival false and seller sZ, so they carry no new mark and cannot be
     * confused with fetched listings.
     */
    private static Item item(String id, int furima, String name) throws Exception {
        return new Item(new JSONObject().put("item_id", id).put("name", name).put("price", 500)
                .put("thumbnail_url", "").put("page_url", "https://market.example/" + id).put("sale_status", 0)
                .put("furima_id", furima).put("seller_id", "sZ").put("newArrival", false));
    }

    /** Taps the watch's row on the watch tab and returns the product list it opens. */
    private RecyclerView openWatch(MainActivity activity) {
        // Row 0 assumes the 人形 watch is the first row on the tab.
        RecyclerView watches = tab(activity, WatchTabFragment.class).findViewById(R.id.list);
        click(watches.getChildAt(0));
        return ((WatchProductFragment) top(activity, WatchTabFragment.class)).getView().findViewById(R.id.list);
    }

    private RecyclerView openExcludeSellers(MainActivity activity, View excludeSellerBtn) {
        click(excludeSellerBtn);
        return ((ExcludeSellerFragment) top(activity, WatchTabFragment.class)).getView().findViewById(R.id.list);
    }

    /**
     * The seller view of the row opens the dialog, which is taken as the latest dialog created.
     */
    private static Dialog openSellerDialog(RecyclerView list, int row) {
        click(list.getChildAt(row).findViewById(R.id.seller));
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Searches the app's in-memory list, not SharedData, so a change to the returned object is
     * seen by the app. A missing id fails the test.
     */
    private static WatchSetting setting(String id) {
        for (WatchSetting setting : FurimaAlert.getWatchSettingList()) {
            if (setting.id.equals(id)) {
                return setting;
            }
        }
        throw new AssertionError("no watch " + id);
    }

    /**
     * Returns a View visibility constant such as VISIBLE or INVISIBLE.
     */
    private static int newMark(RecyclerView list, int row) {
        return list.getChildAt(row).findViewById(R.id.newImageView).getVisibility();
    }

    private static List<String> ids(List<Item> items) {
        List<String> ids = new ArrayList<>();
        for (Item item : items) {
            ids.add(item.id);
        }
        return ids;
    }

    /**
     * Reads only the attached child views, not the adapter's full count.
     */
    private static List<String> sellerIds(RecyclerView sellers) {
        List<String> ids = new ArrayList<>();
        for (int i = 0; i < sellers.getChildCount(); i++) {
            ids.add(((TextView) sellers.getChildAt(i).findViewById(R.id.seller_id)).getText().toString());
        }
        return ids;
    }
}
