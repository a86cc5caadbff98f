/*
 * Shows the watch list tab as a RecyclerView of saved watch settings, or an introduction view when
 * there are none. Entries with new arrivals come first, and enabled entries come before disabled
 * ones inside each group. A pending navigation target set through the static setters (a watch id,
 * a search id or a seller) is consumed on the next onActive or onUpdate and opens the matching
 * child screen once. When setupToolbar finds no fragment stacked on top, it sets the toolbar
 * buttons, fetches the priority rank from the server, and only then rebuilds the list.
 */
package jp.pelvovo.furimaalert.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.holder.WatchViewHolder;
import jp.pelvovo.furimaalert.model.Seller;
import jp.pelvovo.furimaalert.model.WatchSetting;

import org.json.JSONException;
import org.json.JSONObject;

public class WatchTabFragment extends TabParentFragment {
    /**
     * The pending targets are static, so they can be set before an instance is active and they
     * stay until one consumes them. At most one of the three is non-null because each setter
     * clears the other two.
     */
    private static String intentWatchId;
    private static String intentSearchId;
    private static Seller intentSeller;

    /**
     * A later setter replaces an earlier target. For example, setIntentWatchId followed by
     * setIntentSeller leaves only the seller pending.
     */
    public static void setIntentWatchId(String watchId)
    {
        intentWatchId = watchId;
        intentSearchId = null;
        intentSeller = null;
    }
    public static void setIntentSearchId(String searchId)
    {
        intentSearchId = searchId;
        intentWatchId = null;
        intentSeller = null;
    }
    public static void setIntentSeller(Seller seller)
    {
        intentSeller = seller;
        intentWatchId = null;
        intentSearchId = null;
    }

    private RecyclerView recyclerView;
    private ViewGroup introductionView;


    public WatchTabFragment() {
    }

    /**
     * The arguments bundle is empty and nothing in this class reads it; navigation targets arrive
     * through the static setters instead.
     */
    public static WatchTabFragment newInstance() {
        WatchTabFragment fragment = new WatchTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_watchtab, container, false);

        recyclerView = view.findViewById(R.id.list);
        introductionView = view.findViewById(R.id.introduction);
        setBaseLayoutClickHideKeyboard(view);

        // The sequence is saved as 1 before the list is checked. So the tutorial image is
        // considered only on the first creation, and it is skipped for good if watches already
        // exist at that point.
        if(SharedData.loadWatchTutorialSequence() < 1) {
            SharedData.saveWatchTutorialSequence(1);
            if(FurimaAlert.getWatchSettingList().size()==0) {
                FurimaAlert.showPopupImage(getActivity(), R.drawable.tutorial);
            }
        }

        return view;
    }

    @Override
    public void onActive() {
        super.onActive();
        // Both onActive and onUpdate check the pending target. Whichever runs first after a setter
        // opens it, and the other then finds it already cleared.
        checkIntentArguments();
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        checkIntentArguments();
    }

    @Override
    protected String getToolbarTitle() {
        return "ウォッチ";
    }

    /**
     * ツールバーを設定する
     */
    @Override
    protected Fragment setupToolbar() {
        // A null result means no child fragment is stacked on top, so this list is the visible
        // screen and gets its toolbar buttons and a data refresh.
        Fragment topFragment = super.setupToolbar();
        if(topFragment == null) {
            // 新規ウォッチ、編集ボタン表示をリクエストする
            mListener.onToolbarButtonVisible(R.id.toolbar_watch_create, true);
            mListener.onToolbarButtonVisible(R.id.toolbar_watch_edit, false);
            mListener.onToolbarButtonVisible(R.id.toolbar_watch_priority, true);
            getLatestDataAndRefresh();
        }
        else{
            // 編集フラグメントからの更新に対応
            if(topFragment instanceof WatchEditFragment) {
                // When the top screen is an edit screen, its excluded-seller list is refreshed
                // instead of this list, and no server call is made.
                WatchEditFragment fragment = (WatchEditFragment) topFragment;
                fragment.updateExcludeSeller();
            }
        }
        return topFragment;
    }

    private void checkIntentArguments() {
        // バックグラウンドからの起動かどうかを判定する
        if (intentWatchId != null) {
            // Each target is cleared right after its screen opens, so it acts only once. The
            // if-else order gives a watch id precedence, though the setters already keep only one
            // set.
            showWatchProductFragment(true, intentWatchId);
            intentWatchId = null;
        } else if (intentSearchId != null) {
            showWatchEditFragment(true, "", intentSearchId);
            intentSearchId = null;
        } else if (intentSeller != null) {
            showWatchCreateFragmentBySeller(intentSeller);
            intentSeller = null;
        }
    }

    /**
     * 最新のデータに更新して表示する
     */
    private void getLatestDataAndRefresh() {
        // The list is rebuilt only inside the callback, after the server answers. A response
        // without an integer priority_rank throws JSONException, which returns before
        // refreshListView and leaves the previous rows on screen.
        FurimaAlert.httpNewItemCount(getActivity(), new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    int priorityRank = result.getInt("priority_rank");
                    // priority_rank is parsed before this check, so a bad response returns
                    // silently even with no listener. Only a valid response arriving with no
                    // listener restarts the app.
                    if (mListener == null) {
                        // 不安定な状態なのでアプリを復帰させる
                        FurimaAlert.restartApp();
                        return;
                    }
                    mListener.onRequestChangeWatchPriorityRank(priorityRank);
                    refreshListView();
                } catch (JSONException e) {
                    return;
                }
            }
        });
    }

    public class BindDataWatch implements IBindData {
        WatchSetting data;

        public BindDataWatch(WatchSetting watchSetting) {
            data = watchSetting;
        }

        @Override
        public BindDataType getBindDataType() {
            return BindDataType.WATCH;
        }
    }

    /**
     * ウォッチリストを更新して表示する
     */
    private void refreshListView() {
        // The settings are copied into a new list, so sorting reorders only this copy and not the
        // list held by FurimaAlert.
        List<IBindData> dataList = new ArrayList<>();
        List<WatchSetting> watchList = new ArrayList<>(FurimaAlert.getWatchSettingList());

        // OFF項目を下にする
        Collections.sort(watchList, new Comparator<WatchSetting>() {
            @Override
            public int compare(WatchSetting lhs, WatchSetting rhs) {
                // Enabled entries sort before disabled ones: lhs enabled and rhs disabled gives 0
                // - 1 = -1. Collections.sort is stable, so the second sort keeps this order within
                // each group.
                return ((rhs.enable) ? 1 : 0) - ((lhs.enable) ? 1 : 0);
            }
        });
        // 未読含む項目を上にする
        Collections.sort(watchList, new Comparator<WatchSetting>() {
            @Override
            public int compare(WatchSetting lhs, WatchSetting rhs) {
                // Having new arrivals becomes the main key. For example, A(on, 0 new), B(off, 3
                // new), C(on, 2 new) becomes A, C, B after the first sort and C, B, A after this
                // one.
                return ((rhs.newArrivalCount > 0) ? 1 : 0) - ((lhs.newArrivalCount > 0) ? 1 : 0);
            }
        });

        // On an empty list only the introduction is shown, and the old adapter's rows are removed.
        if(watchList.size()==0) {
            introductionView.setVisibility(View.VISIBLE);
            recyclerView.setAdapter(null);
            return;
        }
        introductionView.setVisibility(View.GONE);

        for (WatchSetting data : watchList) {
            dataList.add(new BindDataWatch(data));
        }

        WatchRecyclerViewAdapter adapter = new WatchRecyclerViewAdapter(dataList);
        // The cast holds because this class installs only WatchRecyclerViewAdapter, or null for an
        // empty list.
        WatchRecyclerViewAdapter oldAdapter = (WatchRecyclerViewAdapter) recyclerView.getAdapter();
        // With an adapter already set, swapAdapter with false lets the new adapter reuse the
        // current item views instead of clearing them first. On the first fill, or after an empty
        // list set null, setAdapter is used.
        if (oldAdapter != null) {
            // 置換えたほうがスムーズでいい感じ！
            recyclerView.swapAdapter(adapter, false);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Each row exposes its BindDataType, so getItemViewType can return the type's int and
     * onCreateViewHolder can map it back.
     */
    interface IBindData {
        BindDataType getBindDataType();
    }

    enum BindDataType {
        WATCH(1);

        private final int val;

        BindDataType(int v) {
            this.val = v;
        }

        public int getInt() {
            return this.val;
        }

        /**
         * Overloads the enum's name-based valueOf with a lookup by code: 1 gives WATCH. Any other
         * int throws IllegalArgumentException.
         */
        public static BindDataType valueOf(int val) {
            for (BindDataType bindDataType : values()) {
                if (bindDataType.getInt() == val) {
                    return bindDataType;
                }
            }
            throw new IllegalArgumentException("no such enum object for the val: " + val);
        }
    }

    public class WatchRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements WatchViewHolder.OnClickWatchViewHolder {
        private List<IBindData> dataList;

        public WatchRecyclerViewAdapter(List<IBindData> itemList) {
            dataList = itemList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;

            BindDataType bindDataType = BindDataType.valueOf(viewType);
            if (bindDataType == BindDataType.WATCH) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.holder_watch, parent, false);
                holder = new WatchViewHolder(view, this);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            IBindData iBindData = dataList.get(position);
            BindDataType bindDataType = iBindData.getBindDataType();

            if (bindDataType == BindDataType.WATCH) {
                // Both casts hold while WATCH comes only from BindDataWatch and WATCH rows always
                // get a WatchViewHolder in onCreateViewHolder.
                BindDataWatch bindData = (BindDataWatch) iBindData;
                WatchViewHolder viewHolder = (WatchViewHolder) holder;
                viewHolder.refresh(bindData.data);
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

        @Override
        public void onClickWatchViewHolder(final WatchSetting setting) {
            FurimaAlert.log("商品リスト開く watchId = " + setting.id);
            showWatchProductFragment(false, setting.id);
        }

        @Override
        public void onClickWatchOnOff(final WatchSetting setting, final boolean on) {
            final String watchId = setting.id;
            // The toggle request is sent only after the dialog's button listener fires, and the
            // interstitial is shown before the request.
            FurimaAlert.showMessageDialog(getActivity(),
                    getString(R.string.dialog_watchlist_onoff_title)
                    ,getString(R.string.dialog_watchlist_onoff_explain)
                    ,new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    showInterstitial();
                                    FurimaAlert.httpWatchOnOff(watchId, on,
                                            getActivity(), new FurimaAlert.OnApiResultCallback() {
                                                @Override
                                                public void onResult(JSONObject result) {
                                                    try {
                                                        String resultStr = result.getString("result");
                                                        // Only an "ok" result refreshes the list. Any other
                                                        // result, or an "ok" response without an enable key,
                                                        // skips the refresh, because the thrown
                                                        // JSONException is ignored.
                                                        if (resultStr.equals("ok")) {
                                                            int enable = result.getInt("enable");
                                                            refreshListView();
                                                        }
                                                    } catch (JSONException e) {
                                                    }
                                                }
                                            });
                                }
                            }
                    );
        }
    }
}
