/*
 * Builds the search tab: it binds the form's text fields, spinners and hint buttons, and fills
 * each spinner with the display names of a fixed list of enum values. Tapping search reads the
 * form into a SearchWord. An empty keyword stops the search with a toast. Otherwise the word is
 * moved to the front of the search history stored through SharedData and then passed to
 * openSearchProductFragment. The view fields are set only in onCreateView, so search and the form
 * reading rely on the view having been created first.
 */
package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.model.ConditionDir;
import jp.pelvovo.furimaalert.model.ConditionType;
import jp.pelvovo.furimaalert.model.OrderDiv;
import jp.pelvovo.furimaalert.model.SaleStatusDiv;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.ShippingPayer;

public class SearchTabFragment extends TabParentFragment {

    /**
     * Views bound in onCreateView. They are null before that, and every listener and reader below
     * uses them without a null check.
     */
    EditText keywordEditText;
    EditText excludeEditText;
    EditText minPriceEditText;
    EditText maxPriceEditText;
    Spinner conditionTypeSpinner;
    Spinner shippingPayerSpinner;
    Spinner saleStatusSpinner;
    Spinner orderSpinner;
    View hintKeywordBtn;
    View hintExcludeBtn;
    View hintPriceBtn;
    View hintConditionTypeBtn;
    View hintShippingPayerBtn;
    View hintSaleStatusBtn;
    View hintOrderBtn;
    Button searchBtn;

    /**
     * Attaches an empty argument Bundle, so nothing is read back from the arguments.
     */
    public static SearchTabFragment newInstance() {
        SearchTabFragment fragment = new SearchTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_searchtab, container, false);
        
        keywordEditText = view.findViewById(R.id.keywordEditText);
        excludeEditText = view.findViewById(R.id.excludeEditText);
        minPriceEditText = view.findViewById(R.id.minPriceEditText);
        maxPriceEditText = view.findViewById(R.id.maxPriceEditText);
        conditionTypeSpinner = view.findViewById(R.id.conditionTypeSpinner);
        shippingPayerSpinner = view.findViewById(R.id.shippingPayerSpinner);
        saleStatusSpinner = view.findViewById(R.id.saleStatusSpinner);
        orderSpinner = view.findViewById(R.id.orderSpinner);
        hintKeywordBtn = view.findViewById(R.id.hint_keyword);
        hintExcludeBtn = view.findViewById(R.id.hint_exclude);
        hintPriceBtn = view.findViewById(R.id.hint_price);
        hintConditionTypeBtn = view.findViewById(R.id.hint_condition_type);
        hintShippingPayerBtn = view.findViewById(R.id.hint_shipping_payer);
        hintSaleStatusBtn = view.findViewById(R.id.hint_sale_status);
        hintOrderBtn = view.findViewById(R.id.hint_order);
        searchBtn = view.findViewById(R.id.searchButton);

        // Each hint button opens a message dialog whose title and body come from paired
        // localizedStr keys, "_title" and "_explain". The null last argument is passed the same
        // way for all seven buttons.
        hintKeywordBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_keyword_title"),
                        FurimaAlert.localizedStr("search_keyword_explain"), null);
            }
        });

        hintExcludeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_exclude_title"),
                        FurimaAlert.localizedStr("search_exclude_explain"), null);
            }
        });

        hintPriceBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_price_title"),
                        FurimaAlert.localizedStr("search_price_explain"), null);
            }
        });

        hintConditionTypeBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_condition_title"),
                        FurimaAlert.localizedStr("search_condition_explain"), null);
            }
        });

        hintShippingPayerBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_shippingpayer_title"),
                        FurimaAlert.localizedStr("search_shippingpayer_explain"), null);
            }
        });

        hintSaleStatusBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_salestatus_title"),
                        FurimaAlert.localizedStr("search_salestatus_explain"), null);
            }
        });

        hintOrderBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                FurimaAlert.showMessageDialog(getActivity(), FurimaAlert.localizedStr("search_order_title"),
                        FurimaAlert.localizedStr("search_order_explain"), null);
            }
        });

        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                search();
            }
        });

        // The spinners hold display strings, not enums, so these arrays fix both the item order
        // and the first (default) selection. getSearchWordFromLayout maps the selected string back
        // with valueNameOf, which only works while every getName in a list is distinct.
        ConditionType[] conditionTypes = {ConditionType.NONE, ConditionType.LEVEL_A, ConditionType.LEVEL_B};
        String[] conditionTypeStrs = {
                conditionTypes[0].getName(), conditionTypes[1].getName(), conditionTypes[2].getName()
        };
        ArrayAdapter<String> conditionTypeAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, conditionTypeStrs);
        conditionTypeSpinner.setAdapter(conditionTypeAdapter);

        ShippingPayer[] shippingPayers = {ShippingPayer.NONE, ShippingPayer.SELLER};
        String[] shippingPayerStrs = {shippingPayers[0].getName(), shippingPayers[1].getName()};
        ArrayAdapter<String> shippingPayerAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, shippingPayerStrs);
        shippingPayerSpinner.setAdapter(shippingPayerAdapter);

        SaleStatusDiv[] saleStatuses = {SaleStatusDiv.All, SaleStatusDiv.OnSale};
        String[] saleStatusStrs = {saleStatuses[0].getName(), saleStatuses[1].getName()};
        ArrayAdapter<String> saleStatusAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, saleStatusStrs);
        saleStatusSpinner.setAdapter(saleStatusAdapter);

        OrderDiv[] orderDivs = {OrderDiv.New, OrderDiv.LowPrice, OrderDiv.HighPrice};
        String[] orderStrs = {orderDivs[0].getName(), orderDivs[1].getName(), orderDivs[2].getName()};
        ArrayAdapter<String> orderAdapter = new ArrayAdapter<String>(getActivity(),
                R.layout.support_simple_spinner_dropdown_item, orderStrs);
        orderSpinner.setAdapter(orderAdapter);

        // Tapping the empty background of contentLayout hides the soft keyboard.
        setBaseLayoutClickHideKeyboard(view.findViewById(R.id.contentLayout));

        return view;
    }

    @Override public void onResume() {
        super.onResume();
    }

    /**
     * The toolbar buttons change only when the parent's setup returns no fragment. In that case
     * the history button is shown and the watch-add button is hidden; otherwise the toolbar is
     * left as the parent set it.
     */
    @Override protected Fragment setupToolbar() {
        Fragment modal = super.setupToolbar();
        if (modal == null) {
            mListener.onToolbarButtonVisible(R.id.toolbar_history, true);
            mListener.onToolbarButtonVisible(R.id.toolbar_watch_plus, false);
        }
        return modal;
    }

    /**
     * Fixed Japanese toolbar title, not looked up through localizedStr.
     */
    @Override protected String getToolbarTitle() {
        return "検索";
    }

    /**
     * Returns null after showing a toast when the keyword is empty. Both prices are parsed before
     * that check, and an empty price field becomes 0. For example, min "" and max "5000" give
     * minPrice 0 and maxPrice 5000. The exclude text is passed through even when empty.
     */
    private SearchWord getSearchWordFromLayout() {
        String keyword = keywordEditText.getText().toString();
        String exclude = excludeEditText.getText().toString();
        String minPriceStr = minPriceEditText.getText().toString();
        int minPrice = minPriceStr.length() == 0 ? 0 : Integer.parseInt(minPriceStr);
        String maxPriceStr = maxPriceEditText.getText().toString();
        int maxPrice = maxPriceStr.length() == 0 ? 0 : Integer.parseInt(maxPriceStr);
        if (keyword.length() == 0) {
            FurimaAlert.showToast(getString(R.string.toast_valid_watch_keyword), Toast.LENGTH_SHORT);
            return null;
        }

        // Enums are recovered from the selected display string. getSelectedItem is non-null here
        // because each adapter set in onCreateView has at least two items.
        ShippingPayer shippingPayer = ShippingPayer.valueNameOf(shippingPayerSpinner.getSelectedItem().toString());
        ConditionType conditionType = ConditionType.valueNameOf(conditionTypeSpinner.getSelectedItem().toString());
        // The direction is UNDER only for LEVEL_B; NONE and LEVEL_A both keep OVER.
        ConditionDir conditionDir = ConditionDir.OVER;
        if (conditionType == ConditionType.LEVEL_B) {
            conditionDir = ConditionDir.UNDER;
        }
        SaleStatusDiv saleStatusDiv = SaleStatusDiv.valueNameOf(saleStatusSpinner.getSelectedItem().toString());
        OrderDiv orderDiv = OrderDiv.valueNameOf(orderSpinner.getSelectedItem().toString());
        // The fifth constructor argument is always 0 from this form.
        return new SearchWord(keyword, exclude, minPrice, maxPrice, 0,
                shippingPayer, conditionType, conditionDir, saleStatusDiv, orderDiv);
    }

    /**
     * History is saved before the results are opened, so a search is recorded even if opening the
     * results fails later.
     */
    private void search() {
        SearchWord searchWord = getSearchWordFromLayout();
        if (searchWord == null) {
            return;
        }
        saveSearchWord(searchWord);
        openSearchProductFragment(searchWord);
    }

    // Moves the word to the top of the history, dropping any entry with the same condition
    private void saveSearchWord(SearchWord searchWord) {
        ArrayList<SearchWord> searchWords = SharedData.loadSearchWordList();
        for (int i = 0; i < searchWords.size(); i++) {
            SearchWord word = searchWords.get(i);
            if (searchWord.isSameCondition(word)) {
                searchWords.remove(i);
                break;
            }
        }
        searchWords.add(0, searchWord);
        // getActivity must be non-null here. search only runs from a click while the fragment is
        // attached.
        int historyMax = getActivity().getResources().getInteger(R.integer.search_history_maxcount);
        if (searchWords.size() > historyMax) {
            searchWords.remove(searchWords.size() - 1);
        }
        // The whole trimmed list is written back, replacing the stored history.
        SharedData.saveSearchWordList(searchWords);
    }
}
