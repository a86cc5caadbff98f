/*
 * Lists the items found for one watch, given by its id, and lets the user remove them by swiping
 * left. onCreateView wires the swipe handler and asks the server for the latest items; when the
 * callback fires, refreshListView reads the stored item list for the watch and builds an adapter
 * of product rows drawn with the watch's WatchDiv. Removal, read-marking on view teardown and
 * seller blocking each load the stored item or setting list, change it, and save or update it.
 * onActivityResult reads a div extra and either opens seller-watch setup or asks the server to
 * block the seller.
 */
package jp.pelvovo.furimaalert.fragment;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.dialog.ItemDetailDialog;
import jp.pelvovo.furimaalert.holder.AdmobViewHolder;
import jp.pelvovo.furimaalert.holder.ProductViewHolder;
import jp.pelvovo.furimaalert.model.FurimaType;
import jp.pelvovo.furimaalert.model.Item;
import jp.pelvovo.furimaalert.model.Seller;
import jp.pelvovo.furimaalert.model.WatchDiv;
import jp.pelvovo.furimaalert.model.WatchSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchProductFragment extends TabChildFragment
        implements ProductViewHolder.OnClickProductViewHolder {

    private static final String ARG_WATCH_ID = "WatchId";

    /**
     * Id of the watch whose items are shown and the key for loading and saving its stored item
     * list; null if the fragment was created without arguments.
     */
    private String argWatchId;

    private RecyclerView recyclerView;
    private ViewGroup introductionView;

    public WatchProductFragment() {
    }

    /**
     * Stores the watch id in the arguments so onCreate can read it back into argWatchId.
     */
    public static WatchProductFragment newInstance(String watchId) {
        WatchProductFragment fragment = new WatchProductFragment();
        Bundle args = new Bundle();
        args.putString(ARG_WATCH_ID, watchId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            argWatchId = getArguments().getString(ARG_WATCH_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ViewGroup rootView = (ViewGroup) inflater.inflate(R.layout.fragment_watch_product_list, container, false);

        recyclerView = rootView.findViewById(R.id.list);
        introductionView = rootView.findViewById(R.id.introduction);

        // スワイプで削除
        ItemTouchHelper.SimpleCallback callback = new ItemTouchHelper.SimpleCallback(
                0, ItemTouchHelper.LEFT) {
            @Override
            public boolean onMove(RecyclerView view, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return false;
            }
            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The position is read before any dialog, so a later removal uses the row index as
                // it was at swipe time.
                final int swipedPosition = viewHolder.getAdapterPosition();
                final ProductRecyclerViewAdapter adapter = (ProductRecyclerViewAdapter) recyclerView.getAdapter();

                // With confirmation off the row is removed at once; otherwise removal waits for
                // the dialog's positive button.
                boolean enableConfirm = SharedData.loadItemDeleteConfirmEnable();
                if (!enableConfirm) {
                    adapter.remove(swipedPosition);
                } else {
                    // ダイアログを出す
                    FurimaAlert.showMessageDialog(
                            getActivity(),
                            FurimaAlert.localizedStr("dialog_delete_item_title"),
                            FurimaAlert.localizedStr("dialog_delete_item_explain"),
                            true,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dlg, int which) {
                                    // Positive removes the swiped row; negative rebinds all rows
                                    // so the swiped-away row is drawn back in place.
                                    if (which == DialogInterface.BUTTON_POSITIVE) {
                                        // 削除
                                        adapter.remove(swipedPosition);

                                    } else if (which == DialogInterface.BUTTON_NEGATIVE) {
                                        // キャンセル
                                        adapter.notifyDataSetChanged();
                                    }
                                }
                            });

                }
            }
        };
        ItemTouchHelper itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(recyclerView);

        setBaseLayoutClickHideKeyboard(rootView);

        // The list fills only in the server call's callback; until then the RecyclerView has no
        // adapter.
        getLatestDataAndRefresh();
        return rootView;
    }

    /**
     * On leaving the view, every stored item for this watch is marked as no longer new and saved
     * before the view is torn down.
     */
    @Override
    public void onDestroyView() {
        // 新着を既読にする
        ArrayList<Item> itemList = SharedData.loadSearchedItemList(argWatchId);
        for (int i=0; i<itemList.size(); i++) {
            Item item = itemList.get(i);
            item.newArrival = false;
        }
        SharedData.saveSearchedItemList(itemList, argWatchId);

        super.onDestroyView();
    }

    @Override
    public String getToolbarTitle() {
        // The title is the name of the first stored setting whose id matches; empty when none
        // does.
        for (WatchSetting wi : SharedData.loadWatchSettingList()) {
            if (wi.id.equals(argWatchId)) {
                return wi.name;
            }
        }
        return "";
    }

    public String getArgWatchId() {
        return argWatchId;
    }

    private void getLatestDataAndRefresh() {
        FurimaAlert.httpGetwatchitems(argWatchId, getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject json) {
                // The JSON reply is ignored; the rows come from the stored list for this watch.
                refreshListView();
            }
        });
    }

    private void refreshListView() {
        List<IBindData> dataList = new ArrayList<>();

        ArrayList<Item> itemList = SharedData.loadSearchedItemList(argWatchId);
        for (int i=0; i<itemList.size(); i++) {
            Item item = itemList.get(i);
            BindDataProduct bd = new BindDataProduct(item);
            dataList.add(bd);
        }

        // With no items the introduction view shows and the method returns before touching the
        // adapter, so any earlier adapter keeps its rows.
        if (itemList.size() == 0) {
            introductionView.setVisibility(View.VISIBLE);
            return;
        }
        introductionView.setVisibility(View.GONE);

        // Item is the WatchDiv used when no setting matches this watch id.
        WatchDiv watchDiv = WatchDiv.Item;
        ArrayList<WatchSetting> watchItemList = FurimaAlert.getWatchSettingList();
        for (WatchSetting wi : watchItemList) {
            if (wi.id.equals(argWatchId)) {
                watchDiv = wi.watchDiv;
                break;
            }
        }
        ProductRecyclerViewAdapter adapter = new ProductRecyclerViewAdapter(dataList, watchDiv, this);

        // Adapterの存在チェック
        ProductRecyclerViewAdapter adapterTmp = (ProductRecyclerViewAdapter)recyclerView.getAdapter();
        // swapAdapter with false keeps the existing views so the new adapter can rebind them; the
        // first call sets the adapter instead.
        if (adapterTmp != null) {
            recyclerView.swapAdapter(adapter, false);
        } else {
            // 新規
            recyclerView.setAdapter(adapter);
        }
    }

    @Override
    public void onClickProductViewHolder_Seller(Item item) {

        // 商品詳細ダイアログを開く
        ItemDetailDialog dlg = ItemDetailDialog.newInstance(this, item, true);
        dlg.show(getFragmentManager(), "");
    }

    @Override
    public void onRemoveItem(Item item) {
        // Removes only the first stored item with the same id; the break ends the for-each right
        // after the list changes and is saved.
        ArrayList<Item> itemList = SharedData.loadSearchedItemList(argWatchId);
        for (Item itemTmp : itemList) {
            if (item.id.equals(itemTmp.id)) {
                itemList.remove(itemTmp);
                SharedData.saveSearchedItemList(itemList, argWatchId);
                break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // div picks the action: WATCH builds a Seller and opens seller-watch setup, BLOCK asks the
        // server to exclude the seller from this watch, and other values do nothing. A missing
        // furima_type extra falls back to code 1.
        int div = data.getIntExtra("div", 0);
        if (div == ItemDetailDialog.RETURN_DIV.WATCH.getInt()) {
            String sellerId = data.getStringExtra("seller_id");
            String sellerName = data.getStringExtra("seller_name");
            FurimaType furimaType = FurimaType.valueOf(data.getIntExtra("furima_type", 1));

            Seller seller = new Seller(sellerId, sellerName, furimaType);

            // セラー監視を登録するダイアログを開く
            openWatchSettingBySeller(seller);

        } else if (div == ItemDetailDialog.RETURN_DIV.BLOCK.getInt()) {
            String sellerId = data.getStringExtra("seller_id");
            FurimaType furimaType = FurimaType.valueOf(data.getIntExtra("furima_type", 1));

            // セラー遮断
            FurimaAlert.httpWatchBlockSeller(argWatchId, furimaType, sellerId, true, getActivity(), new FurimaAlert.OnApiResultCallback() {
                @Override
                public void onResult(JSONObject json) {
                    try {
                        String result = json.getString("result");
                        // On ok, every cached setting whose id equals the returned watch_id gets
                        // the server's exclude_seller value, then a completion message shows; a
                        // non-ok result or a missing key shows nothing.
                        if (result.equals("ok")) {
                            String watchId = json.getString("watch_id");
                            String excludeSeller = json.getString("exclude_seller");

                            // Refresh setting data
                            ArrayList<WatchSetting> watchSettingList = FurimaAlert.getWatchSettingList();
                            for (WatchSetting setting : watchSettingList) {
                                if (setting.id.equals(watchId)) {
                                    setting.excludeSeller = excludeSeller;
                                }
                            }

                            FurimaAlert.showMessageDialog(getActivity(),
                                    "",
                                    getString(R.string.watch_block_seller_complete),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Nothing
                                        }
                                    });

                        }
                    } catch (JSONException e) {

                    }
                }
            });
        }
    }


    /**
     * The codes double as RecyclerView view types: getItemViewType returns them and
     * onCreateViewHolder turns them back with valueOf, which throws for any unknown code.
     */
    enum BindDataType {
        PRODUCT(1),
        AD(2);

        private final int val;
        BindDataType(int val) {
            this.val = val;
        }
        public int getInt() {
            return val;
        }

        public static BindDataType valueOf(int val) {
            for (BindDataType item : values()) {
                if (item.getInt() == val) {
                    return item;
                }
            }
            throw new IllegalArgumentException("no such enum object for the val: " + val);
        }
    }

    /**
     * Rows come from dataList in order; each entry's BindDataType decides both the holder layout
     * and how the row is bound.
     */
    public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private List<IBindData> dataList;
        private WatchDiv watchDiv;
        private ProductViewHolder.OnClickProductViewHolder listener;
        public ProductRecyclerViewAdapter(List<IBindData> dataList, WatchDiv watchDiv, ProductViewHolder.OnClickProductViewHolder listener) {
            this.dataList = dataList;
            this.watchDiv = watchDiv;
            this.listener = listener;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            BindDataType bindDataType = BindDataType.valueOf(viewType);
            if (bindDataType == BindDataType.PRODUCT) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_product, parent, false);
                return new ProductViewHolder(view, listener);
            }
            else if (bindDataType == BindDataType.AD) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.holder_admob_native, parent, false);
                // The ad holder gets the product-list native ad unit id from string resources.
                return new AdmobViewHolder(view, getContext().getString(R.string.admob_native_unit_id_productlist));
            }

            // Reached only if a BindDataType value has no branch above, since valueOf already
            // throws for unknown codes.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder genericHolder, int position) {
            IBindData bindData = dataList.get(position);
            BindDataType bindDataType = bindData.getBindDataType();

            if (bindDataType == BindDataType.PRODUCT) {
                BindDataProduct data = (BindDataProduct) bindData;
                ProductViewHolder holder = (ProductViewHolder) genericHolder;
                // Products are bound with the WatchDiv that refreshListView passed in.
                holder.refresh(data.data, watchDiv, false);

            }
            else if (bindDataType == BindDataType.AD) {
                BindDataAd data = (BindDataAd) bindData;
                AdmobViewHolder holder = (AdmobViewHolder) genericHolder;
                holder.refresh(data.data);
            }
        }

        @Override
        public int getItemViewType(int position) {
            return dataList.get(position).getBindDataType().getInt();
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        /**
         * The cast to BindDataProduct holds for lists built by refreshListView, which adds only
         * product entries. The listener deletes the item from storage before the row removal is
         * animated.
         */
        public void remove(int position) {
            BindDataProduct data = (BindDataProduct) dataList.remove(position);
            listener.onRemoveItem(data.data);
            notifyItemRemoved(position);
        }
    }

    /**
     * Row model for the adapter; its type selects both the holder and the binding.
     */
    interface IBindData {
        public BindDataType getBindDataType();
    }

    public class BindDataProduct implements IBindData {
        Item data;
        public BindDataProduct(Item data) {
            this.data = data;
        }
        @Override
        public BindDataType getBindDataType() {
            return BindDataType.PRODUCT;
        }
    }

    /**
     * Ad row carrying the AdRequest that is passed to AdmobViewHolder.refresh.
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
