/*
 * Robolectric tests of the search tab. The form's fields and spinners become a searchitems_v2
 * request, and results show per market behind tab buttons. Each search is kept in SharedData's
 * search word list, and result actions hand off to the watch tab's editor. query() turns the last
 * recorded request into a decoded map, so each parameter is checked by name. Several tests write
 * the history list into SharedData directly to set up duplicate and full-history cases before
 * searching again.
 */
package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import jp.pelvovo.furimaalert.fragment.SearchHistoryFragment;
import jp.pelvovo.furimaalert.fragment.SearchProductFragment;
import jp.pelvovo.furimaalert.fragment.SearchTabFragment;
import jp.pelvovo.furimaalert.fragment.WatchEditFragment;
import jp.pelvovo.furimaalert.fragment.WatchProductFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;
import jp.pelvovo.furimaalert.model.ConditionDir;
import jp.pelvovo.furimaalert.model.ConditionType;
import jp.pelvovo.furimaalert.model.OrderDiv;
import jp.pelvovo.furimaalert.model.SaleStatusDiv;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.ShippingPayer;
import jp.pelvovo.furimaalert.model.WatchSetting;

public class SearchTest extends AppTestBase {

    @Test
    public void searchWithFiltersShowsEachMarketsItemsWithSoldMarksAndSavesHistory() throws Exception {
        MainActivity activity = launch();
        View form = openSearchTab(activity);
        ((EditText) form.findViewById(R.id.excludeEditText)).setText("フィギュア");
        ((EditText) form.findViewById(R.id.minPriceEditText)).setText("1000");
        ((Spinner) form.findViewById(R.id.orderSpinner)).setSelection(1); // 安い順
        // Fields left untouched are sent as defaults: price_max 0, shipping payer and condition
        // type 0, sale status -1. Order spinner index 1 is sent as sort=2.
        search(form, "ワンピース");

        Map<String, String> q = query(last("searchitems_v2"));
        assertEquals("ワンピース", q.get("keyword"));
        assertEquals("フィギュア", q.get("excludeword"));
        assertEquals("1000", q.get("price_min"));
        assertEquals("0", q.get("price_max"));
        assertEquals("0", q.get("shipping_payer"));
        assertEquals("0", q.get("condition_type"));
        assertEquals("-1", q.get("sale_status"));
        assertEquals("2", q.get("sort"));
        assertEquals("ワンピース", title(activity));

        View result = top(activity, SearchTabFragment.class).getView();
        assertEquals(View.VISIBLE, result.findViewById(R.id.mercari_on).getVisibility());
        RecyclerView list = result.findViewById(R.id.list);
        assertEquals(List.of("花柄 ワンピース ロング レディース Mサイズ", "ワンピース 1〜50巻 セット 漫画", "ワンピース 1〜105巻 全巻セット 漫画"), rowTitles(list));
        // The first result has no sold mark; the third one shows it.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.saleStatus).getVisibility());
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.saleStatus).getVisibility());

        // Tapping another market's tab moves the on indicator there and replaces the list with
        // that market's items only.
        click(result.findViewById(R.id.paypay));
        assertEquals(View.VISIBLE, result.findViewById(R.id.paypay_on).getVisibility());
        assertEquals(View.GONE, result.findViewById(R.id.mercari_on).getVisibility());
        assertEquals(List.of("ワンピースカード 双璧の覇者 BOX"), rowTitles(list));

        // The newest history entry is at index 0 and keeps the exclude word, minimum price and
        // order of the search.
        SearchWord saved = SharedData.loadSearchWordList().get(0);
        assertEquals("ワンピース", saved.keyword);
        assertEquals("フィギュア", saved.excludeWord);
        assertEquals(1000, saved.minPrice);
        assertEquals(OrderDiv.LowPrice, saved.order);
    }

    @Test
    public void reopeningAHistorySearchRunsItFirstAndSwipingOneAwayDeletesIt() throws Exception {
        MainActivity activity = launch();
        View form = openSearchTab(activity);
        search(form, "iPhone");
        click(activity.findViewById(R.id.toolbar_back));
        search(form, "ポケモンカード");
        click(activity.findViewById(R.id.toolbar_back));

        click(activity.findViewById(R.id.toolbar_history));
        assertEquals("検索履歴", title(activity));
        RecyclerView history = top(activity, SearchTabFragment.class).getView().findViewById(R.id.list);
        assertEquals(List.of("ポケモンカード", "iPhone"), rowTitles(history));
        // Opening an older history entry runs it and moves it to the front: the order ポケモンカード,
        // iPhone becomes iPhone, ポケモンカード.
        click(history.getChildAt(1));

        assertTrue(top(activity, SearchTabFragment.class) instanceof SearchProductFragment);
        assertEquals("iPhone", query(last("searchitems_v2")).get("keyword"));
        assertEquals(List.of("iPhone", "ポケモンカード"), keywords(SharedData.loadSearchWordList()));

        click(activity.findViewById(R.id.toolbar_back));
        click(activity.findViewById(R.id.toolbar_history));
        history = top(activity, SearchTabFragment.class).getView().findViewById(R.id.list);
        // After the reorder, row 1 is ポケモンカード. Swiping it left and confirming removes it from both
        // SharedData and the adapter.
        swipeLeft(history, 1);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(List.of("iPhone"), keywords(SharedData.loadSearchWordList()));
        assertEquals(1, history.getAdapter().getItemCount());
    }

    @Test
    public void watchPlusOnAResultCreatesAWatchFromTheSearch() throws Exception {
        MainActivity activity = launch();
        View form = openSearchTab(activity);
        ((Spinner) form.findViewById(R.id.shippingPayerSpinner)).setSelection(1); // 送料込み
        ((Spinner) form.findViewById(R.id.conditionTypeSpinner)).setSelection(2); // USED品
        search(form, "ニンテンドースイッチ");

        click(activity.findViewById(R.id.toolbar_watch_plus));

        // Watch-plus switches to tab 0 and opens the watch editor filled from the search, with a
        // notice dialog.
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        Fragment edit = top(activity, WatchTabFragment.class);
        assertTrue(edit instanceof WatchEditFragment);
        assertEquals(activity.getString(R.string.notice_watch_import_by_search),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        View editView = edit.getView();
        assertEquals("ニンテンドースイッチ", ((EditText) editView.findViewById(R.id.keywordEditText)).getText().toString());
        ((EditText) editView.findViewById(R.id.nameEditText)).setText("スイッチ");
        click(editView.findViewById(R.id.registButton));

        Map<String, String> q = query(last("registwatch"));
        assertEquals("スイッチ", q.get("name"));
        assertEquals("ニンテンドースイッチ", q.get("keyword"));
        // Spinner indices are not the sent codes: shipping payer index 1 goes out as 2. Condition
        // index 2 goes out as condition_type 2 with condition_dir 1, and seller_id stays empty.
        assertEquals("2", q.get("shipping_payer"));
        assertEquals("2", q.get("condition_type"));
        assertEquals("1", q.get("condition_dir"));
        assertEquals("", q.get("seller_id"));
        assertEquals(activity.getString(R.string.toast_watchsetting_add), ShadowToast.getTextOfLatestToast());
        WatchSetting watch = FurimaAlert.getWatchSettingList().get(0);
        assertEquals("スイッチ", watch.name);
        assertTrue(top(activity, WatchTabFragment.class) instanceof WatchProductFragment);
    }

    @Test
    public void sellerButtonOnAResultOpensTheSellerWatchEditor() throws Exception {
        MainActivity activity = launch();
        search(openSearchTab(activity), "ポケモンカード");
        RecyclerView list = top(activity, SearchTabFragment.class).getView().findViewById(R.id.list);
        assertEquals("ポケモンカード まとめ売り 100枚 ノーマル", rowTitles(list).get(0));

        // The seller button opens a dialog. Registering from it opens the editor with the seller
        // id and seller name filled in.
        click(list.getChildAt(0).findViewById(R.id.seller));
        Dialog detail = ShadowDialog.getLatestDialog();
        assertEquals("ゲームショップあおば", ((TextView) detail.findViewById(R.id.seller_name)).getText().toString());
        click(detail.findViewById(R.id.regist_watch));

        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        View editView = top(activity, WatchTabFragment.class).getView();
        assertEquals("mseller01", ((TextView) editView.findViewById(R.id.sellerIdText)).getText().toString());
        assertEquals("ゲームショップあおば", ((EditText) editView.findViewById(R.id.nameEditText)).getText().toString());
        click(editView.findViewById(R.id.registButton));

        Map<String, String> q = query(last("registwatch"));
        assertEquals("mseller01", q.get("seller_id"));
        // A seller watch goes out with watch_div 1 and the result's market as target_furima 1.
        assertEquals("1", q.get("watch_div"));
        assertEquals("1", q.get("target_furima"));
        assertEquals("mseller01", FurimaAlert.getWatchSettingList().get(0).sellerId);
    }

    @Test
    public void emptyKeywordSendsNothingAndABackendRefusalShowsItsMessage() throws Exception {
        MainActivity activity = launch();
        View form = openSearchTab(activity);
        // An empty keyword is refused locally with a toast. No request is sent, no history is
        // saved and the title stays on the form.
        search(form, "");
        assertEquals(activity.getString(R.string.toast_valid_watch_keyword), ShadowToast.getTextOfLatestToast());
        assertEquals(0, count("searchitems_v2"));
        assertTrue(SharedData.loadSearchWordList().isEmpty());
        assertEquals("検索", title(activity));

        ((EditText) form.findViewById(R.id.minPriceEditText)).setText("5000");
        ((EditText) form.findViewById(R.id.maxPriceEditText)).setText("1000");
        // A minimum above the maximum is still sent. The backend's refusal message is shown, no
        // market tab is active and the list gets no adapter.
        search(form, "iPhone");
        AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refusal.isShowing());
        assertEquals("価格の範囲が正しくありません。", shadowOf(refusal).getMessage().toString());
        View result = top(activity, SearchTabFragment.class).getView();
        assertEquals(View.GONE, result.findViewById(R.id.mercari_on).getVisibility());
        assertNull(((RecyclerView) result.findViewById(R.id.list)).getAdapter());
    }

    @Test
    public void historyKeepsOneEntryPerConditionsNewestFirstUpToTheCap() throws Exception {
        MainActivity activity = launch();
        View form = openSearchTab(activity);
        search(form, "iPhone");
        click(activity.findViewById(R.id.toolbar_back));
        search(form, "ポケモンカード");
        click(activity.findViewById(R.id.toolbar_back));
        search(form, "iPhone");
        click(activity.findViewById(R.id.toolbar_back));
        // Repeating the iPhone search with the same conditions keeps one entry and moves it to the
        // front instead of adding a duplicate.
        assertEquals(List.of("iPhone", "ポケモンカード"), keywords(SharedData.loadSearchWordList()));

        // the same keyword with another condition is another search
        ((Spinner) form.findViewById(R.id.saleStatusSpinner)).setSelection(1); // 販売中のみ
        search(form, "iPhone");
        click(activity.findViewById(R.id.toolbar_back));
        List<SearchWord> words = SharedData.loadSearchWordList();
        assertEquals(List.of("iPhone", "iPhone", "ポケモンカード"), keywords(words));
        assertEquals(SaleStatusDiv.OnSale, words.get(0).saleStatus);
        // the same conditions on another market are another search too
        words.get(0).furimaTarget = 1;
        SharedData.saveSearchWordList(new ArrayList<>(words));
        search(form, "iPhone");
        click(activity.findViewById(R.id.toolbar_back));
        assertEquals(List.of("iPhone", "iPhone", "iPhone", "ポケモンカード"), keywords(SharedData.loadSearchWordList()));

        // a full history drops its oldest entry
        int max = activity.getResources().getInteger(R.integer.search_history_maxcount);
        // A full list of max entries is built, w0 at the front as the newest. For example, with a
        // cap of 3 the list w0, w1, w2 becomes ワンピース, w0, w1.
        ArrayList<SearchWord> full = new ArrayList<>();
        for (int i = 0; i < max; i++) {
            full.add(new SearchWord("w" + i, "", 0, 0, 0, ShippingPayer.NONE, ConditionType.NONE,
                    ConditionDir.OVER, SaleStatusDiv.All, OrderDiv.New));
        }
        SharedData.saveSearchWordList(full);
        search(form, "ワンピース");
        words = SharedData.loadSearchWordList();
        assertEquals(max, words.size());
        assertEquals("ワンピース", words.get(0).keyword);
        assertEquals("w" + (max - 2), words.get(max - 1).keyword);
    }

    @Test
    public void aMarketTheUserTurnedOffHasNoTabAndTheFirstShownMarketOpens() throws Exception {
        launch();
        // 214 is the all-markets mask 215 minus the first market's value 1. The relaunch picks up
        // the changed setting.
        call("updateuser.php?user_id=" + SharedData.loadUserId() + "&furima_type=214"); // all but Mercari
        MainActivity activity = relaunch();

        search(openSearchTab(activity), "ワンピース");

        View result = top(activity, SearchTabFragment.class).getView();
        // The turned-off market's tab is hidden, and the first shown market's tab is active with
        // its items.
        assertEquals(View.GONE, result.findViewById(R.id.mercari).getVisibility());
        assertEquals(View.VISIBLE, result.findViewById(R.id.fril_on).getVisibility());
        assertEquals(List.of("ワンピース 膝丈 ネイビー レディース"), rowTitles(result.findViewById(R.id.list)));
    }

    private View openSearchTab(MainActivity activity) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle();
        return tab(activity, SearchTabFragment.class);
    }

    private static void search(View form, String keyword) {
        ((EditText) form.findViewById(R.id.keywordEditText)).setText(keyword);
        click(form.findViewById(R.id.searchButton));
    }

    private static List<String> keywords(List<SearchWord> words) {
        List<String> keywords = new ArrayList<>();
        for (SearchWord word : words) {
            keywords.add(word.keyword);
        }
        return keywords;
    }

    private static Map<String, String> query(String request) {
        Map<String, String> map = new HashMap<>();
        // Parses everything after the first '?'; with no '?', indexOf gives -1 and the whole
        // string is parsed. Each pair splits at its first '=' only, a pair without '=' maps to an
        // empty value, and a repeated key keeps its last value. Values are URL-decoded as UTF-8,
        // so Japanese keywords compare as typed.
        for (String pair : request.substring(request.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", StandardCharsets.UTF_8));
        }
        return map;
    }
}
