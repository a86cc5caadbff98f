/*
 * Shows the search results for one saved search word, with one tab per market. onCreate finds the
 * word whose id came in the arguments and moves it to the top of the stored list. onCreateView
 * wires each tab group, hides markets that are not enabled, shows every tab as off and starts the
 * request. When the response arrives, each entry of its "furima" array becomes a SearchFurima in
 * furimaList, and the first visible tab is selected; that picks the market's entry and rebuilds
 * the list from its items. Tapping an item opens ItemDetailDialog, and a result asking to watch a
 * seller opens the watch settings for that seller.
 */
package jp.pelvovo.furimaalert.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.dialog.ItemDetailDialog;
import jp.pelvovo.furimaalert.holder.ProductViewHolder;
import jp.pelvovo.furimaalert.model.FurimaType;
import jp.pelvovo.furimaalert.model.Item;
import jp.pelvovo.furimaalert.model.SearchFurima;
import jp.pelvovo.furimaalert.model.SearchItem;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.Seller;
import jp.pelvovo.furimaalert.model.WatchDiv;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchProductFragment extends TabChildFragment implements ProductViewHolder.OnClickProductViewHolder {

    /**
     * Bundle key for the saved word's id; newInstance writes it and onCreate reads it.
     */
    private static final String ARG_SEARCH_ID = "SearchId";

    /**
     * Stays null when no saved word has the argument id; the toolbar title is then empty and no
     * request is sent.
     */
    private SearchWord searchWord;
    private String argSearchId;
    private RecyclerView recyclerView;
    /**
     * Each market has a clickable group plus an on/off pair of child views; setFurimaTabEnable
     * keeps exactly one view of each pair visible.
     */
    ViewGroup mercariTabGroup;
    ViewGroup mercariOffBtn;
    ViewGroup mercariOnBtn;
    ViewGroup frilTabGroup;
    ViewGroup frilOffBtn;
    ViewGroup frilOnBtn;
    ViewGroup otamartTabGroup;
    ViewGroup otamartOffBtn;
    ViewGroup otamartOnBtn;
    ViewGroup yafuokuTabGroup;
    ViewGroup yafuokuOffBtn;
    ViewGroup yafuokuOnBtn;
    ViewGroup mobaokuTabGroup;
    ViewGroup mobaokuOffBtn;
    ViewGroup mobaokuOnBtn;
    ViewGroup paypayTabGroup;
    ViewGroup paypayOffBtn;
    ViewGroup paypayOnBtn;
    /**
     * Null until the first successful response; switchFurima does nothing while it is null.
     */
    List<SearchFurima> furimaList;
    /**
     * The market entry whose items are listed, chosen by switchFurima.
     */
    private SearchFurima currentFurima;

    public static SearchProductFragment newInstance(String searchId) {
        SearchProductFragment fragment = new SearchProductFragment();
        Bundle args = new Bundle();
        // The id is kept in the arguments Bundle, so onCreate can read it again after the fragment
        // is re-created.
        args.putString(ARG_SEARCH_ID, searchId);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchProductFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            argSearchId = getArguments().getString(ARG_SEARCH_ID);

            searchWord = null;
            // Searches the stored list by id and stops at the first match.
            ArrayList<SearchWord> keywordList = SharedData.loadSearchWordList();
            for (int i=0; i < keywordList.size(); i++) {
                SearchWord data = keywordList.get(i);
                if(data.id.equals(argSearchId)) {
                    searchWord = data;

                    //表示順を更新するため
                    keywordList.add(0, keywordList.remove(i)); // リストの一番上に無理やり追加
                    // Saving the reordered list lets the history screen show recently opened words
                    // first. Example: stored [A, B, C]; opening C at i = 2 removes it and inserts
                    // it at 0, giving [C, A, B].
                    SharedData.saveSearchWordList(keywordList);

                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_searchproduct_view, container, false);

        recyclerView = root.findViewById(R.id.list);

        mercariTabGroup = root.findViewById(R.id.mercari);
        mercariOffBtn   = root.findViewById(R.id.mercari_off);
        mercariOnBtn    = root.findViewById(R.id.mercari_on);

        frilTabGroup = root.findViewById(R.id.fril);
        frilOffBtn   = root.findViewById(R.id.fril_off);
        frilOnBtn    = root.findViewById(R.id.fril_on);

        otamartTabGroup = root.findViewById(R.id.otamart);
        otamartOffBtn   = root.findViewById(R.id.otamart_off);
        otamartOnBtn    = root.findViewById(R.id.otamart_on);

        yafuokuTabGroup = root.findViewById(R.id.yafuoku);
        yafuokuOffBtn   = root.findViewById(R.id.yafuoku_off);
        yafuokuOnBtn    = root.findViewById(R.id.yafuoku_on);

        mobaokuTabGroup = root.findViewById(R.id.mobaoku);
        mobaokuOffBtn   = root.findViewById(R.id.mobaoku_off);
        mobaokuOnBtn    = root.findViewById(R.id.mobaoku_on);

        paypayTabGroup = root.findViewById(R.id.paypay);
        paypayOffBtn   = root.findViewById(R.id.paypay_off);
        paypayOnBtn    = root.findViewById(R.id.paypay_on);

        // Each tab click selects that market and passes that market's own on/off pair.
        mercariTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedFurima(FurimaType.Mercari, mercariOnBtn, mercariOffBtn);
            }
        });
        frilTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedFurima(FurimaType.Fril, frilOnBtn, frilOffBtn);
            }
        });
        otamartTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedFurima(FurimaType.Otamart, otamartOnBtn, otamartOffBtn);
            }
        });

        yafuokuTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedFurima(FurimaType.Yafuoku, yafuokuOnBtn, yafuokuOffBtn);
            }
        });

        mobaokuTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedFurima(FurimaType.Mobaoku, mobaokuOnBtn, mobaokuOffBtn);
            }
        });

        paypayTabGroup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onSelectedFurima(FurimaType.Paypay, paypayOnBtn, paypayOffBtn);
            }
        });

        // Tabs are hidden before any data arrives, so setEnableFurimaInit later sees only the
        // markets the user can pick.
        setFurimaBtnHidden(mercariTabGroup, FurimaType.Mercari);
        setFurimaBtnHidden(frilTabGroup, FurimaType.Fril);
        setFurimaBtnHidden(otamartTabGroup, FurimaType.Otamart);
        setFurimaBtnHidden(yafuokuTabGroup, FurimaType.Yafuoku);
        setFurimaBtnHidden(mobaokuTabGroup, FurimaType.Mobaoku);
        setFurimaBtnHidden(paypayTabGroup, FurimaType.Paypay);

        // Until the response arrives, every visible tab shows its off view and the list has no
        // adapter.
        allFurimaDisable();

        setBaseLayoutClickHideKeyboard(root);

        getLatestDataAndRefresh();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public String getToolbarTitle() {
        // The title is the keyword when onCreate found the saved word, and empty otherwise.
        if(searchWord != null) {
            return searchWord.keyword;
        } else {
            return "";
        }
    }

    public String getArgSearchId() {
        return argSearchId;
    }

    /**
     * A tab is visible only when the market's bit is set in both the global enabled mask and the
     * saved target mask; otherwise it is GONE. Example: with a type code of 4, a global mask of 6
     * and a saved mask of 5, 6 & 4 = 4 and 5 & 4 = 4, so the tab shows; a saved mask of 3 gives 3
     * & 4 = 0 and hides it.
     */
    private void setFurimaBtnHidden(ViewGroup btn, FurimaType furimaType) {
        if((FurimaAlert.gEnableFurima & furimaType.getInt()) != 0) {
            int targetFurima = SharedData.loadTargetFurima();
            if((targetFurima & furimaType.getInt()) != 0) {
                btn.setVisibility(View.VISIBLE);
                return;
            }
        }

        btn.setVisibility(View.GONE);
    }

    /**
     * Selects the first visible tab in the order of this chain. If every tab is hidden, nothing is
     * selected and the list keeps whatever adapter it had.
     */
    private void setEnableFurimaInit() {
        if(mercariTabGroup.getVisibility() == View.VISIBLE) {
            onSelectedFurima(FurimaType.Mercari, mercariOnBtn, mercariOffBtn);
        } else if(frilTabGroup.getVisibility() == View.VISIBLE) {
            onSelectedFurima(FurimaType.Fril, frilOnBtn, frilOffBtn);
        } else if(otamartTabGroup.getVisibility() == View.VISIBLE) {
            onSelectedFurima(FurimaType.Otamart, otamartOnBtn, otamartOffBtn);
        } else if(yafuokuTabGroup.getVisibility() == View.VISIBLE) {
            onSelectedFurima(FurimaType.Yafuoku, yafuokuOnBtn, yafuokuOffBtn);
        } else if(mobaokuTabGroup.getVisibility() == View.VISIBLE) {
            onSelectedFurima(FurimaType.Mobaoku, mobaokuOnBtn, mobaokuOffBtn);
        } else if(paypayTabGroup.getVisibility() == View.VISIBLE) {
            onSelectedFurima(FurimaType.Paypay, paypayOnBtn, paypayOffBtn);
        }
    }

    /**
     * Resets all six pairs to off; onSelectedFurima calls it first so that only one tab ends up
     * on.
     */
    private void allFurimaDisable() {
        setFurimaTabEnable(mercariOnBtn, mercariOffBtn, false);
        setFurimaTabEnable(frilOnBtn, frilOffBtn, false);
        setFurimaTabEnable(otamartOnBtn, otamartOffBtn, false);
        setFurimaTabEnable(yafuokuOnBtn, yafuokuOffBtn, false);
        setFurimaTabEnable(mobaokuOnBtn, mobaokuOffBtn, false);
        setFurimaTabEnable(paypayOnBtn, paypayOffBtn, false);
    }

    /**
     * The two views are always opposite: true shows the on view and hides the off view, and false
     * does the reverse.
     */
    private void setFurimaTabEnable(View btn_on, View btn_off, boolean onoff) {
        btn_on.setVisibility(onoff ? View.VISIBLE : View.GONE);
        btn_off.setVisibility(onoff ? View.GONE : View.VISIBLE);
    }

    /**
     * If no entry matches the type, currentFurima becomes null.
     */
    private void switchFurima(FurimaType furimaType) {
        // Search results may not have arrived yet
        if(furimaList == null) {
            return;
        }
        currentFurima = null;
        for (SearchFurima furima: furimaList) {
            // Matches by comparing the entry's numeric furimaId with the type's int code.
            if(furima.furimaId == furimaType.getInt()) {
                currentFurima = furima;
                break;
            }
        }
    }

    /**
     * Tab visuals change before the data is chosen. A tap before results arrive still lights the
     * tab, and because switchFurima returns early, currentFurima keeps its earlier value; at first
     * that is null, so the list is empty.
     */
    private void onSelectedFurima(FurimaType furimaType, View btn_on, View btn_off) {
        allFurimaDisable();

        setFurimaTabEnable(btn_on, btn_off, true);

        switchFurima(furimaType);

        if(currentFurima != null) {
            refreshListView(currentFurima.items);
        } else {
            // A zero-row adapter clears the rows left from the previously selected market.
            refreshListView(new ArrayList<SearchItem>());
        }
    }

    private void getLatestDataAndRefresh() {
        // Without a resolved word no request is made, so the tabs stay off and the list stays
        // empty.
        if(searchWord == null) {
            return;
        }

        FurimaAlert.httpSearchItems(searchWord, getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject api_result_json) {

                // Entries are gathered in a temporary list and assigned only after the whole array
                // parses, so a JSONException partway through leaves furimaList as it was.
                List<SearchFurima> tmpFurimaList = new ArrayList<>();

                try {
                    String result = api_result_json.getString("result");
                    // Any result other than "ok" returns before a tab is selected, leaving the
                    // screen as onCreateView built it.
                    if (!result.equals("ok")) {
                        return;
                    }

                    JSONArray jsonfurimaArray = api_result_json.getJSONArray("furima");

                    for (int i = 0; i < jsonfurimaArray.length(); i++) {

                        SearchFurima searchFurima = new SearchFurima((JSONObject) jsonfurimaArray.get(i));

                        tmpFurimaList.add(searchFurima);
                    }

                    furimaList = tmpFurimaList;

                } catch (JSONException e) {

                }

                // Reached after a successful parse and also after a JSONException, so the first
                // visible tab is selected either way.
                setEnableFurimaInit();
            }
        });
    }

    /**
     * Each refresh wraps every item in a row, builds a new adapter with this fragment as the item
     * click listener, and swaps it in for any existing one.
     */
    private void refreshListView(List<SearchItem> list) {
        List<IBindData> dataList = new ArrayList<>();
        for (int i=0; i < list.size(); i++) {
            SearchItem data = list.get(i);
            dataList.add(new BindDataProduct(data));
        }

        ProductRecyclerViewAdapter dataAdapter = new ProductRecyclerViewAdapter(dataList, this);

        ProductRecyclerViewAdapter adapter = (ProductRecyclerViewAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            recyclerView.swapAdapter(dataAdapter, false);
        } else {
            recyclerView.setAdapter(dataAdapter);
        }
    }

    /**
     * Only PRODUCT (1) exists; valueOf(int) throws IllegalArgumentException for any other
     * view-type code.
     */
    enum BindDataType {
        PRODUCT(1);

        private final int val;

        BindDataType(int value) {
            this.val = value;
        }

        public int getInt() {
            return val;
        }

        public static BindDataType valueOf(int val) {
            for(BindDataType type: BindDataType.values()) {
                if(type.getInt() == val) {
                    return type;
                }
            }
            throw new IllegalArgumentException("no such enum object for the val: " + val);
        }
    }

    interface IBindData {
        public BindDataType getBindDataType();
    }

    /**
     * Adapter over a fixed row list; each holder it creates gets the listener passed in, which
     * refreshListView sets to this fragment.
     */
    public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<IBindData> dataList;
        private ProductViewHolder.OnClickProductViewHolder listener;

        public ProductRecyclerViewAdapter(List<IBindData> items, ProductViewHolder.OnClickProductViewHolder listener) {
            dataList = items;
            this.listener = listener;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType comes from getItemViewType, so every row here maps to the product search
            // layout.
            BindDataType type = BindDataType.valueOf(viewType);

            if(type == BindDataType.PRODUCT) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_product_search, parent, false);
                return new ProductViewHolder(view, listener);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            IBindData bindData = dataList.get(position);
            BindDataType type = bindData.getBindDataType();

            if(type == BindDataType.PRODUCT) {
                BindDataProduct data = (BindDataProduct)bindData;
                ProductViewHolder viewholder = (ProductViewHolder) holder;

                viewholder.refresh(data.data, WatchDiv.Item, true);
            }
        }

        @Override
        public int getItemViewType(int position) {
            IBindData bindData = dataList.get(position);
            return bindData.getBindDataType().getInt();
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }
    }

    /**
     * Row wrapper for one search result item, read by onBindViewHolder.
     */
    public class BindDataProduct implements IBindData {
        SearchItem data;

        public BindDataProduct(SearchItem data) {
            this.data = data;
        }

        @Override
        public BindDataType getBindDataType() {
            return BindDataType.PRODUCT;
        }
    }

    @Override
    public void onClickProductViewHolder_Seller(Item item) {
        // Shows ItemDetailDialog for the tapped item, with this fragment as its first argument and
        // an empty tag.
        ItemDetailDialog.newInstance(this, item, false).show(getFragmentManager(), "");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // A missing "div" extra reads as 0; only the WATCH code goes on to build a seller.
        int div = intent.getIntExtra("div", 0);
        if(div == ItemDetailDialog.RETURN_DIV.WATCH.getInt()) {
            String id = intent.getStringExtra("seller_id");
            String name = intent.getStringExtra("seller_name");
            // A missing furima_type falls back to code 1 before FurimaType.valueOf converts it;
            // the seller built from these extras is handed to openWatchSettingBySeller.
            int type = intent.getIntExtra("furima_type", 1);

            Seller data = new Seller(id, name, FurimaType.valueOf(type));
            openWatchSettingBySeller(data);
        }
    }

    @Override
    public void onRemoveItem(Item data) {

    }
}
