/*
 * Lists saved search words as swipeable history rows. refreshListView reads the stored list from
 * SharedData, wraps each entry in a BindDataProduct and installs a fresh
 * ProductRecyclerViewAdapter. Tapping a row goes through the adapter's click callback to
 * viewSearchProduct, which closes this fragment and asks the parent SearchTabFragment to open the
 * result screen. A confirmed left swipe drops the row from the adapter and, through removeItem,
 * from storage, so the screen and the saved list stay in step. BindDataType codes double as
 * RecyclerView view types, mapping each row back to its holder layout.
 */
package jp.pelvovo.furimaalert.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.holder.AdmobViewHolder;
import jp.pelvovo.furimaalert.holder.HistoryViewHolder;
import jp.pelvovo.furimaalert.model.SearchWord;

public class SearchHistoryFragment extends TabChildFragment {

    /**
     * Set in onCreateView; refreshListView and the swipe callback both read it, so neither may run
     * before the view exists.
     */
    private RecyclerView recyclerView;

    public static SearchHistoryFragment newInstance() {
        SearchHistoryFragment fragment = new SearchHistoryFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public SearchHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_recycler_view, container, false);

        recyclerView = root.findViewById(R.id.list);

        // スワイプ処理の設定
        ItemTouchHelper.SimpleCallback simpleCallback = new ItemTouchHelper.SimpleCallback(0, ItemTouchHelper.LEFT) {
            // Rows cannot be reordered: the callback is built with no drag directions, and this
            // refuses every move.
            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                return false;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // スワイプ位置の取得
                final int swipedPosition = viewHolder.getAdapterPosition();

                // The position is read before the dialog opens, so the later button click acts on
                // the row that was swiped.
                final ProductRecyclerViewAdapter adapter = (ProductRecyclerViewAdapter)recyclerView.getAdapter();

                FurimaAlert.showMessageDialog(SearchHistoryFragment.this.getActivity(), FurimaAlert.localizedStr("dialog_delete_item_title"), FurimaAlert.localizedStr("dialog_delete_item_explain"), true, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(which == DialogInterface.BUTTON_POSITIVE) {
                            // Confirming removes the row from the adapter and from storage.
                            adapter.remove(swipedPosition);
                        } else if(which == DialogInterface.BUTTON_NEGATIVE) {
                            // Cancelling rebinds every row, which draws the swiped-away row back
                            // in place.
                            adapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(simpleCallback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        setBaseLayoutClickHideKeyboard(root);

        getLatestDataAndRefresh();

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Called from the adapter when a history row is tapped. It closes this fragment, then has the
     * parent open the result screen for that word; the cast requires the parent to be a
     * SearchTabFragment.
     */
    public void viewSearchProduct(SearchWord keywordProduct) {
        closeFragment();

        SearchTabFragment parent = (SearchTabFragment)getParentFragment();
        parent.openSearchProductFragment(keywordProduct);
    }

    /**
     * Deletes the stored entry whose id equals itemData.id and saves only when a match is found.
     * The break stops after the first match, so later indexes shifted by the removal are never
     * visited. With no match, storage is left untouched.
     */
    public void removeItem(SearchWord itemData) {
        ArrayList<SearchWord> keywordList = SharedData.loadSearchWordList();
        for (int i=0; i < keywordList.size(); i++) {
            SearchWord data = keywordList.get(i);
            if(data.id.equals(itemData.id)) {
                keywordList.remove(i);
                SharedData.saveSearchWordList(keywordList);
                break;
            }
        }
    }

    private void getLatestDataAndRefresh() {
        refreshListView();
    }

    /**
     * Rebuilds every row from storage in saved order and installs a new adapter rather than
     * updating the old one. Example: three saved words give three HISTORY rows; no AD rows are
     * added here.
     */
    private void refreshListView() {
        List<IBindData> dataList = new ArrayList<>();
        ArrayList<SearchWord> searchWordList = SharedData.loadSearchWordList();
        for (int i=0; i < searchWordList.size(); i++) {
            SearchWord data = searchWordList.get(i);
            dataList.add(new BindDataProduct(data));
        }

        ProductRecyclerViewAdapter dataAdapter = new ProductRecyclerViewAdapter(dataList);


        ProductRecyclerViewAdapter adapter = (ProductRecyclerViewAdapter)recyclerView.getAdapter();
        if(adapter != null) {
            recyclerView.swapAdapter(dataAdapter, false);
        } else {
            // Only the first fill uses setAdapter; later refreshes swap the new adapter in.
            recyclerView.setAdapter(dataAdapter);
        }
    }

    @Override
    public String getToolbarTitle() {
        return "検索履歴";
    }

    /**
     * Each constant carries the int used as the RecyclerView view type. valueOf(int) maps it back
     * and throws IllegalArgumentException for an unknown code, e.g. 3.
     */
    enum BindDataType {
        HISTORY(1), AD(2);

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

    /**
     * Common row type, so one adapter list can hold both history and ad entries.
     */
    interface IBindData {
        public BindDataType getBindDataType();
    }

    /**
     * Adapter over a fixed list of rows; it also receives taps on history rows and forwards them
     * to the fragment.
     */
    public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements HistoryViewHolder.OnClickHistoryViewHolder {
        private List<IBindData> dataList;

        public ProductRecyclerViewAdapter(List<IBindData> items) {
            dataList = items;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // viewType is the int from getItemViewType, so a HISTORY row (1) gets the history
            // layout and an AD row (2) the ad layout, with its unit id read from resources.
            BindDataType type = BindDataType.valueOf(viewType);

            if(type == BindDataType.HISTORY) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_history, parent, false);
                return new HistoryViewHolder(view, this);
            } else if(type == BindDataType.AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_admob_native, parent, false);
                return new AdmobViewHolder(view, getContext().getString(R.string.admob_native_unit_id_searchhistory));
            }

            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            // The casts below follow from getItemViewType having chosen the holder from this same
            // row's type.
            IBindData bindData = dataList.get(position);
            BindDataType type = bindData.getBindDataType();
            if(type == BindDataType.HISTORY) {
                BindDataProduct data = (BindDataProduct)bindData;
                HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
                historyViewHolder.refresh(data.data);
            } else if(type == BindDataType.AD) {
                BindDataAd data = (BindDataAd)bindData;
                AdmobViewHolder admobViewHolder = (AdmobViewHolder) holder;
                admobViewHolder.refresh(data.data);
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

        /**
         * Removes the row, deletes its word from storage through removeItem, then notifies only
         * that position so the list animates a single removal. The cast expects a history row at
         * that position.
         */
        public void remove(int position) {
            BindDataProduct data = (BindDataProduct) dataList.remove(position);
            SearchHistoryFragment.this.removeItem(data.data);
            notifyItemRemoved(position);
        }

        @Override
        public void onClickHistoryViewHolder(SearchWord keywordProduct) {
            SearchHistoryFragment.this.viewSearchProduct(keywordProduct);
        }

    }

    /**
     * Row wrapper for one saved search word; onBindViewHolder and remove read data directly.
     */
    public class BindDataProduct implements IBindData {
        SearchWord data;

        public BindDataProduct(SearchWord data) {
            this.data = data;
        }

        @Override
        public BindDataType getBindDataType() {
            return BindDataType.HISTORY;
        }
    }

    /**
     * Row wrapper for an ad request, handed to AdmobViewHolder.refresh when bound.
     */
    public class BindDataAd implements IBindData {
        AdRequest data;

        public BindDataAd(AdRequest data) {
            this.data = data;
        }

        @Override
        public BindDataType getBindDataType() {
            return BindDataType.AD;
        }
    }

}
