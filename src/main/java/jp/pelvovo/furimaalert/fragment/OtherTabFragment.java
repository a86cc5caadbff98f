/*
 * Builds the "other" tab: a RecyclerView list of setting links, contact links and PR entries
 * grouped under three headers, and sends taps to child setting screens, external URLs or the
 * mailer. The list is rebuilt each time the tab becomes active and is bound through a nested
 * adapter. The adapter turns each row's BindDataType into a layout and holder. Rows carry string
 * ids, and onClickLink matches them to choose an action: fixed codes for built-in entries, the PR
 * name for PR entries. A static intentViewId lets other code ask for the watch-priority screen to
 * open the next time this tab is activated or updated.
 */
package jp.pelvovo.furimaalert.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.FurimaAlert;
import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.SharedData;
import jp.pelvovo.furimaalert.holder.HeaderViewHolder;
import jp.pelvovo.furimaalert.model.OtherLink;
import jp.pelvovo.furimaalert.model.PR;
import jp.pelvovo.furimaalert.tabbed.OnTabbedInteractionListener;

public class OtherTabFragment extends TabParentFragment {

    private RecyclerView recyclerView;

    /**
     * These strings become OtherLink ids and are compared in onClickLink. PR rows use pr.name as
     * their id, so a PR named like one of these would be routed to that built-in action rather
     * than its URL.
     */
    private static String HELP = "20";
    private static String REVIEW = "21";
    private static String MAIL = "22";
    private static String POLICY = "23";
    private static String SETTING_FURIMA = "10";
    private static String SETTING_PUSH = "12";
    private static String SETTING_UI = "13";
    private static String SETTING_MIGRATION = "11";
    private static String SETTING_WATCH_PRIORITY_RANK = "14";
    /**
     * Static, so it is shared by every instance and outlives a single fragment.
     * checkIntentArguments consumes it by resetting it to "".
     */
    private static String intentViewId = "";

    public static void setIntentWatchPriority() {
        // Records a pending request only. Nothing opens until onActive or onUpdate calls
        // checkIntentArguments.
        intentViewId = SETTING_WATCH_PRIORITY_RANK;
    }

    public OtherTabFragment() {
    }

    public static OtherTabFragment newInstance() {
        OtherTabFragment fragment = new OtherTabFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_othertab_list, container, false);
        recyclerView = view.findViewById(R.id.list);
        setBaseLayoutClickHideKeyboard(view);
        return view;
    }

    @Override
    // 他のTabから自分に切り替わった時に呼ばれる
    public void onActive() {
        super.onActive();
        // The pending request is handled and cleared before the list is rebuilt.
        checkIntentArguments();
        // refreshListView calls getResources(), so it is skipped while the fragment is detached.
        if (this.getActivity() != null) {
            refreshListView();
        }
    }

    @Override
    public void onUpdate() {
        super.onUpdate();
        // Updates also consume a pending request but do not rebuild the list.
        checkIntentArguments();
    }

    @Override
    protected Fragment setupToolbar() {
        return super.setupToolbar();
    }

    @Override
    public void onFinishedRewardAd() {
        super.onFinishedRewardAd();
        // Passes the reward-ad completion on only when the topmost child fragment is
        // WatchPriorityRankFragment. Other children are not told.
        Fragment f = getTopFragment();
        if (f instanceof WatchPriorityRankFragment) {
            ((WatchPriorityRankFragment) f).onFinishedRewardAd();
        }
    }

    private void checkIntentArguments() {
        if (intentViewId.equals(SETTING_WATCH_PRIORITY_RANK)) {
            // リセットする
            intentViewId = "";
            showWatchPriorityRankFragment(true);
        }
    }

    private void refreshListView(){

        // Row order: settings header with five setting links, contact header with help, mail,
        // review and policy, then the PR header followed by one row per stored PR.
        List<IBindData> list = new ArrayList<>();

        // All three headers use the same id "1".
        HeaderViewHolder.HeaderViewHolderData h = new HeaderViewHolder.HeaderViewHolderData("1", getResources().getString(R.string.other_header_settings));
        list.add(new BindDataHeader(h));
        // Built-in rows pass empty title, URL and image URL, so their holders show only the name.
        OtherLink l = new OtherLink(SETTING_FURIMA, getResources().getString(R.string.other_settings_furima), "", "", "");
        list.add(new BindDataItemLink(l));
        l = new OtherLink(SETTING_PUSH, getResources().getString(R.string.other_settings_push), "", "", "");
        list.add(new BindDataItemLink(l));
        l = new OtherLink(SETTING_UI, getResources().getString(R.string.other_settings_ui), "", "", "");
        list.add(new BindDataItemLink(l));
        l = new OtherLink(SETTING_MIGRATION, getResources().getString(R.string.other_settings_migration), "", "", "");
        list.add(new BindDataItemLink(l));
        l = new OtherLink(SETTING_WATCH_PRIORITY_RANK, getResources().getString(R.string.other_settings_watch_priority_rank), "", "", "");
        list.add(new BindDataItemLink(l));

        h = new HeaderViewHolder.HeaderViewHolderData("1", getResources().getString(R.string.other_header_contactus));
        list.add(new BindDataHeader(h));
        l = new OtherLink(HELP, getResources().getString(R.string.other_contactus_help), "", "", "");
        list.add(new BindDataItemLink(l));
        l = new OtherLink(MAIL, getResources().getString(R.string.other_contactus_mail), "", "", "");
        list.add(new BindDataItemLink(l));
        l = new OtherLink(REVIEW, getResources().getString(R.string.other_contactus_review), "", "", "");
        list.add(new BindDataItemLink(l));

        l = new OtherLink(POLICY, getResources().getString(R.string.other_contactus_policy), "", "", "");
        list.add(new BindDataItemLink(l));

        h = new HeaderViewHolder.HeaderViewHolderData("1", getResources().getString(R.string.other_header_pr));
        list.add(new BindDataHeader(h));

        List<PR> prList = SharedData.loadPRList();
        for (PR pr : prList) {
            // The PR name serves as both id and label. The title, target URL and a thumbnail URL
            // from FurimaAlert.getPRImageUrl fill the other fields.
            l = new OtherLink(pr.name, pr.name, pr.title, pr.url, FurimaAlert.getPRImageUrl(pr.name));
            list.add(new BindDataItemLink(l));
        }
        // A new adapter is made on every refresh. The first call uses setAdapter, and later calls
        // use swapAdapter with false, so the existing views are kept for the new adapter instead
        // of being removed and recycled.
        AttractionItemRecyclerViewAdapter adapter = new AttractionItemRecyclerViewAdapter(list);
        if (recyclerView.getAdapter() != null) {
            recyclerView.swapAdapter(adapter, false);
        } else {
            recyclerView.setAdapter(adapter);
        }
    }

    public void onClickLink(OtherLink data) {
        // Built-in ids are checked first. Any other row falls back to its linkUrl when that is
        // non-empty, which is how PR rows open. A row with an unknown id and an empty URL does
        // nothing.
        if (data.id.equals(SETTING_FURIMA)) {
            showFurimaSettingFragment(true);
        } else if (data.id.equals(SETTING_PUSH)) {
            showPushSettingFragment(true);
        } else if (data.id.equals(SETTING_UI)) {
            showUISettingFragment(true);
        } else if (data.id.equals(SETTING_MIGRATION)) {
            showMigrateSettingFragment(true);
        } else if (data.id.equals(SETTING_WATCH_PRIORITY_RANK)) {
            showWatchPriorityRankFragment(true);
        } else if (data.id.equals(HELP)) {
            String url = getActivity().getString(R.string.helppage_url);
            mListener.onRequestIntent(url);
        } else if (data.id.equals(REVIEW)) {
            String url = "market://details?id=" + getActivity().getPackageName();
            mListener.onRequestIntent(url);
        } else if (data.id.equals(MAIL)) {
            FurimaAlert.bootMailer(getActivity());
        } else if (data.id.equals(POLICY)) {
            String url = getActivity().getString(R.string.policy_url);
            mListener.onRequestIntent(url);
        } else if (data.linkUrl.length() > 0){
            mListener.onRequestIntent(data.linkUrl);
        }
    }

    public void onCheckedSwitch(String id, boolean isChecked) {

    }

    /**
     * The int values serve as RecyclerView view types. getItemViewType sends out getInt(), and
     * onCreateViewHolder turns it back into the enum with valueOf(int).
     */
    private enum BindDataType {
        HEADER(2),
        ITEM_LINK(3),
        ITEM_SWITCH(4)
        ;

        private final int val;
        BindDataType(int val) {
            this.val = val;
        }
        public int getInt() {
            return val;
        }

        /**
         * Overloads the built-in valueOf(String) with a linear search over the values. For
         * example, valueOf(3) returns ITEM_LINK and valueOf(5) throws IllegalArgumentException.
         */
        public static BindDataType valueOf(int i) {
            for (BindDataType item: BindDataType.values()) {
                if (item.getInt() == i) {
                    return item;
                }
            }
            throw new IllegalArgumentException("no such enum object for the val: " + i);
        }
    }

    private interface IBindData {
        BindDataType getBindDataType();
    }

    public class AttractionItemRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Keeps the caller's list by reference. The rows are fixed once refreshListView hands it
         * over.
         */
        private List<IBindData> dataList;

        public AttractionItemRecyclerViewAdapter(List<IBindData> dataList) {
            this.dataList = dataList;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            BindDataType type = BindDataType.valueOf(viewType);
            if (type == BindDataType.HEADER) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_listheader, parent, false);
                RecyclerView.ViewHolder holder = new HeaderViewHolder(view);
                return holder;
            } else if (type == BindDataType.ITEM_LINK) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_othertab_link, parent, false);
                RecyclerView.ViewHolder holder = new OtherLinkHolder(view);
                return holder;
            } else if (type == BindDataType.ITEM_SWITCH) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_othertab_switch, parent, false);
                RecyclerView.ViewHolder holder = new SwitchHolder(view);
                return holder;
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            IBindData data = dataList.get(position);
            // The casts rely on each IBindData class returning its own type, and on the holder
            // having been made for that same view type in onCreateViewHolder.
            if (data.getBindDataType() == BindDataType.HEADER) {
                BindDataHeader d = (BindDataHeader)data;
                ((HeaderViewHolder) holder).refresh(d.header);
            } else if (data.getBindDataType() == BindDataType.ITEM_LINK) {
                BindDataItemLink d = (BindDataItemLink)data;
                ((OtherLinkHolder)holder).refresh(d.otherLink);
            } else if (data.getBindDataType() == BindDataType.ITEM_SWITCH) {
                BindDataItemSwitch d = (BindDataItemSwitch)data;
                ((SwitchHolder)holder).refresh(d.id, d.name, d.initSwitch);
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
    }

    public class OtherLinkHolder extends RecyclerView.ViewHolder {
        public View view;
        public OtherLink data;

        ViewGroup linkLayout;
        TextView name;
        TextView title;
        ImageView thumbnail;
        private OnTabbedInteractionListener mListener;

        public OtherLinkHolder(View view) {
            super(view);
            this.view = view;
            linkLayout = view.findViewById(R.id.linkLayout);
            name = view.findViewById(R.id.name);
            title = view.findViewById(R.id.title);
            thumbnail = view.findViewById(R.id.thumbnail);
            // Names use the bold face and titles the regular one.
            FurimaAlert.setFontFamily(name, true);
            FurimaAlert.setFontFamily(title, false);
        }

        public String toString() {
            return super.toString() + " '" + data.id + "'";
        }

        public void refresh(OtherLink data) {
            this.data = data;
            name.setText(this.data.name);
            title.setText(this.data.title);
            // The title row collapses when its text is empty. A thumbnail is loaded only for a
            // non-empty imgUrl, otherwise it is hidden.
            title.setVisibility(this.data.title.length() > 0 ? View.VISIBLE : View.GONE);
            if (this.data.imgUrl.length() > 0){
                thumbnail.setVisibility(View.VISIBLE);
                FurimaAlert.asyncLoadImage(this.data.imgUrl, thumbnail, null);
            } else {
                thumbnail.setVisibility(View.GONE);
            }
            // Holders are recycled, so the listener is set again on every bind and captures the
            // row just bound. The click then reaches the outer onClickLink.
            linkLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onClickLink(data);
                }
            });
        }
    }

    class SwitchHolder extends RecyclerView.ViewHolder {
        View view;
        String id;
        Switch switchWatch;

        public SwitchHolder(View view) {
            super(view);
            this.view = view;
            switchWatch = view.findViewById(R.id.switchWatch);
            // Switch rows use the bold typeface for their label.
            switchWatch.setTypeface(FurimaAlert.kazesawaBold);
        }

        public String toString() {
            return super.toString() + " '" + id + "'";
        }

        public void refresh(String id, String name, boolean isChecked) {
            this.id = id;
            switchWatch.setText(name);
            switchWatch.setChecked(isChecked);
            // The listener is replaced on each bind so that it reports this row's id to the outer
            // onCheckedSwitch.
            switchWatch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    onCheckedSwitch(id, isChecked);
                }
            });
        }
    }

    /**
     * Each BindData class pairs one row's payload with its fixed BindDataType, which drives both
     * view-type selection and the casts in onBindViewHolder.
     */
    public class BindDataHeader implements IBindData {
        HeaderViewHolder.HeaderViewHolderData header;
        public BindDataHeader(HeaderViewHolder.HeaderViewHolderData header) {
            this.header = header;
        }
        @Override
        public BindDataType getBindDataType() {
            return BindDataType.HEADER;
        }
    }

    public class BindDataItemLink implements IBindData {
        OtherLink otherLink;
        public BindDataItemLink(OtherLink otherLink) {
            this.otherLink = otherLink;
        }
        @Override
        public BindDataType getBindDataType() {
            return BindDataType.ITEM_LINK;
        }
    }

    public class BindDataItemSwitch implements IBindData {
        String id;
        String name;
        boolean initSwitch;
        public BindDataItemSwitch(String id, String name, boolean initSwitch) {
            this.id = id;
            this.name = name;
            this.initSwitch = initSwitch;
        }
        @Override
        public BindDataType getBindDataType() {
            return BindDataType.ITEM_SWITCH;
        }
    }

    @Override
    protected String getToolbarTitle() {
        // A fixed literal, unlike the child fragments, which read their titles from string
        // resources.
        return "その他";
    }

}
