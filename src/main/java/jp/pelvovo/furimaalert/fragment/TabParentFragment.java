/*
 * Hosts a stack of child screens inside one tab and drives navigation through a message code plus
 * a Bundle. The protected show helpers encode a request as an OperationType code and Bundle
 * entries under the MSG_BDL keys, then pass it to sendMessage. processMessage decodes the same
 * codes and keys, builds the matching child, adds it to the child fragment manager's back stack
 * and records it in childList. childList mirrors that back stack, and getTopFragment reads its
 * last entry, so setupToolbar and the toolbar click handling depend on the two staying in step.
 * Toolbar buttons and title are refreshed on every back stack change and when the tab becomes
 * active.
 */
package jp.pelvovo.furimaalert.fragment;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.view.View;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.List;

import jp.pelvovo.furimaalert.R;
import jp.pelvovo.furimaalert.model.SearchWord;
import jp.pelvovo.furimaalert.model.Seller;
import jp.pelvovo.furimaalert.tabbed.MainTabFragmentInterface;
import jp.pelvovo.furimaalert.tabbed.OnTabbedInteractionListener;

public class TabParentFragment extends BaseHandlerFragment implements MainTabFragmentInterface {

    /**
     * Children in the order they were pushed, with the last element treated as the visible screen.
     * It gains one entry on each push, loses its last entry on BACK_STACK, and is swapped for a
     * new empty list on BACK_TO_TOP or a replacing push.
     */
    protected List<TabChildFragment> childList;

    /**
     * Set only in onAttach when the host context implements the listener interface, and cleared in
     * onDetach.
     */
    protected OnTabbedInteractionListener mListener;

    /**
     * Bundle keys shared by the show helpers that write a request and processMessage that reads
     * it, so a key changed on one side must change on the other.
     */
    private String MSG_BDL_WATCH_ID = "watchid";
    private String MSG_BDL_SEARCH_ID = "searchid";
    private String MSG_BDL_REPLACE = "replace";
    private String MSG_BDL_SELLER_ID = "seller_id";
    private String MSG_BDL_SELLER_NAME = "seller_name";
    private String MSG_BDL_FURIMA_TYPE = "furima_type";

    /**
     * Message codes for processMessage. Child screens use codes in the 1xx, 2xx and 3xx blocks,
     * matching the WATCH, SEARCH and OTHER name prefixes. The negative codes only pop the back
     * stack and create no screen.
     */
    public enum OperationType {
        CHILD_WATCH_EDIT(110),
        CHILD_WATCH_CEATE_SELLER(111),
        CHILD_EXCLUDE_SELLER(112),
        CHILD_WATCH_PRODUCT(120),

        CHILD_SEARCH_HISTORY(210),
        CHILD_SEARCH_PRODUCT(220),

        CHILD_OTHER_FURIMA(310),
        CHILD_OTHER_MIGRATE(311),
        CHILD_OTHER_PUSHSETTING(312),
        CHILD_OTHER_UISETTING(313),
        CHILD_OTHER_WATCH_PRIORITY_RANK(314),

        BACK_STACK(-1),
        BACK_TO_TOP(-2),

        ;

        private int val;

        private OperationType(int val) {
            this.val = val;
        }
        public int getInt() {
            return this.val;
        }

        /**
         * Reverse lookup by a linear scan over all constants, overloading the enum's built-in
         * valueOf(String). An unknown code such as 999 throws IllegalArgumentException, which
         * processMessage does not catch.
         */
        public static OperationType valueOf(int val) {
            for (OperationType value : values()) {
                if (value.getInt() == val) {
                    return value;
                }
            }
            throw new IllegalArgumentException("no such enum object for the val: " + val);
        }
    }

    @Override
    public void onAttachFragment(Fragment childFragment) {
        super.onAttachFragment(childFragment);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts empty, so getTopFragment returns null until the first push and setupToolbar falls
        // back to this fragment's own title.
        childList = new ArrayList<>();

        // Keeps the toolbar matching the visible child after every push or pop on the child back
        // stack.
        getChildFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                setupToolbar();
            }
        });
    }
    @Override
    public void onDestroyView() {
        super.onDestroyView();

    }

    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Tells the host this tab fragment is ready; this relies on mListener having been set in
        // onAttach.
        mListener.onInitializedFragment(this);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnTabbedInteractionListener) {
            mListener = (OnTabbedInteractionListener)context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Decodes msg.what into an OperationType, which throws for unknown codes, and performs one
     * navigation step. It then notifies the listener in every case, even a BACK_STACK with nothing
     * to pop.
     */
    public void processMessage(Message msg) {
        OperationType operation = OperationType.valueOf(msg.what);
        Bundle b = msg.getData();

        // Example: with two children pushed, the count is 2, one entry is popped and childList
        // shrinks from 2 to 1, so the first child becomes the top. popBackStack is asynchronous,
        // but childList is updated at once, so getTopFragment already sees the new top.
        if (operation == OperationType.BACK_STACK) {
            if (getChildFragmentManager().getBackStackEntryCount() > 0) {
                getChildFragmentManager().popBackStack();
                if (childList.size() > 0) {
                    childList.remove(childList.size() - 1);
                }
            }
        }
        else if (operation == OperationType.BACK_TO_TOP) {
            // Resets the record and pops every back stack entry synchronously, leaving no child on
            // the stack.
            childList = new ArrayList<>();

            getChildFragmentManager().popBackStackImmediate(null,
                    FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
        else {

            // 遷移するフラグメント
            TabChildFragment fragment = null;

            // 別のフラグメントを同じ階層に表示するかどうか
            boolean replace = b.getBoolean(MSG_BDL_REPLACE);

            switch (operation) {
                case CHILD_WATCH_EDIT:
                    String bSearchID = b.getString(MSG_BDL_SEARCH_ID);
                    String bWatchID = b.getString(MSG_BDL_WATCH_ID);
                    // A non-empty search id takes precedence and opens the editor for that search;
                    // otherwise it opens for the watch id. An empty watch id is what the
                    // create-watch toolbar path sends.
                    if (bSearchID.length() > 0) {
                        fragment = WatchEditFragment.newInstanceForSearch(bSearchID);
                    }
                    else {
                        fragment = WatchEditFragment.newInstance(bWatchID);
                    }
                    break;
                case CHILD_WATCH_CEATE_SELLER:
                    String id = b.getString(MSG_BDL_SELLER_ID);
                    String name = b.getString(MSG_BDL_SELLER_NAME);
                    // The furima type arrives as its int code, as written by
                    // showWatchCreateFragmentBySeller.
                    int furimaType = b.getInt(MSG_BDL_FURIMA_TYPE);
                    fragment = WatchEditFragment.newInstanceForSeller(id, name, furimaType);
                    break;
                case CHILD_EXCLUDE_SELLER:
                    String excludeBWatchID = b.getString(MSG_BDL_WATCH_ID);
                    fragment = ExcludeSellerFragment.newInstance(excludeBWatchID);
                    break;
                case CHILD_WATCH_PRODUCT:
                    String wpBWatchID = b.getString(MSG_BDL_WATCH_ID);
                    fragment = WatchProductFragment.newInstance(wpBWatchID);
                    break;
                case CHILD_SEARCH_HISTORY:
                    fragment = SearchHistoryFragment.newInstance();
                    break;
                case CHILD_SEARCH_PRODUCT:
                    String spBSearchID = b.getString(MSG_BDL_SEARCH_ID);
                    fragment = SearchProductFragment.newInstance(spBSearchID);
                    break;
                case CHILD_OTHER_FURIMA:
                    fragment = FurimaSettingFragment.newInstance();
                    break;
                case CHILD_OTHER_MIGRATE:
                    fragment = MigrateSettingFragment.newInstance();
                    break;
                case CHILD_OTHER_PUSHSETTING:
                    fragment = PushSettingFragment.newInstance();
                    break;
                case CHILD_OTHER_UISETTING:
                    fragment = UISettingFragment.newInstance();
                    break;
                case CHILD_OTHER_WATCH_PRIORITY_RANK:
                    fragment = WatchPriorityRankFragment.newInstance();
                    break;
                // BACK_STACK and BACK_TO_TOP are handled above, so fragment stays null here and
                // nothing is pushed.
                default:
                    break;
            }

            if (fragment != null) {
                // A replacing push pops every entry synchronously, one at a time, before the new
                // child is added, so the new child ends up as the only entry. Bundle.getBoolean
                // yields false for a missing key, so requests built without MSG_BDL_REPLACE, such
                // as the settings helpers, always stack on top.
                if (replace) {
                    // すでに開いている同じ階層の子フラグメントをすべて閉じる
                    while (getChildFragmentManager().getBackStackEntryCount() > 0) {
                        getChildFragmentManager().popBackStackImmediate();
                    }
                    childList = new ArrayList<>();
                }
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The child is added rather than replaced into childFragmentLayout, so earlier
                // children stay in the container beneath it. Each push is one back stack entry,
                // named by the child's key.
                transaction.add(R.id.childFragmentLayout, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
                transaction.addToBackStack(fragment.getBackStackKey());
                transaction.commit();

                // The child is recorded as soon as the commit is scheduled, so getTopFragment sees
                // it immediately even though the transaction runs later.
                childList.add(fragment);
            }
        }

        mListener.onChangingChildFragment();
    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onActive() {
        // Skipped while detached, when getActivity is null, because setupToolbar talks to the
        // listener.
        if (getActivity() != null) {
            setupToolbar();
        }
    }

    @Override
    public void onInactive() {
    }

    @Override
    public boolean onBackKey() {
        // The back key is consumed only when a child is stacked; returning false leaves it to the
        // caller.
        if (getChildFragmentManager().getBackStackEntryCount() > 0) {
            backTransaction();
            return true;
        }
        return false;
    }

    @Override
    public void onFinishedRewardAd() {

    }

    @Override
    public void onClickToolbarButton(int viewid) {
        if (viewid == R.id.toolbar_back) {
            backTransaction();
        }
        else if (viewid == R.id.toolbar_history) {
            showSearchHistoryFragment(false);
        }
        else if (viewid == R.id.toolbar_watch_plus
                || viewid == R.id.toolbar_watch_create) {
            // ウォッチの作成
            Fragment topFragment = getTopFragment();
            // Only a SearchProductFragment on top supplies a search id; any other top leaves it
            // empty and the watch is created here.
            String bSearchID = "";
            if (topFragment instanceof SearchProductFragment) {
                bSearchID = ((SearchProductFragment)topFragment).getArgSearchId();
            }

            if (bSearchID.length() > 0) {
                // 親タブのウォッチタブに飛ばし、そのフラグメントでウォッチの作成を行う
                WatchTabFragment.setIntentSearchId(bSearchID);
                mListener.onRequestWatchTab();
            }
            else {
                // このフラグメント内でウォッチの作成を行う
                showWatchEditFragment(false, "", "");
            }
        }
        else if (viewid == R.id.toolbar_watch_edit) {
            Fragment topFragment = getTopFragment();
            // The edit button is shown only over a WatchProductFragment, and this check repeats
            // that condition before reading its watch id.
            if (topFragment instanceof WatchProductFragment) {
                showWatchEditFragment(false, ((WatchProductFragment) topFragment).getArgWatchId(), "");
            }
        }
        else if (viewid == R.id.toolbar_watch_priority) {
            // The request is handed over through a static setter on OtherTabFragment before the
            // host is asked to switch tabs.
            OtherTabFragment.setIntentWatchPriority();
            mListener.onRequestOtherTab();
        }
    }

    protected void setBaseLayoutClickHideKeyboard(View view) {
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hideKeyboard();
            }
        });
    }

    protected String getToolbarTitle() {
        return "";
    }

    /**
     * First hides every toolbar button except back, which is shown when at least one child is
     * stacked. It then shows at most one extra button, chosen by the top child's type: edit over a
     * WatchProductFragment, plus over search results, and none over the editor. The title comes
     * from the top child, or from this fragment when none is stacked. It also asks the host to
     * hide the keyboard and returns the top fragment to the caller.
     */
    protected Fragment setupToolbar() {
        int backStackCount = getChildFragmentManager().getBackStackEntryCount();
        mListener.onToolbarButtonVisible(R.id.toolbar_back, backStackCount > 0);
        mListener.onToolbarButtonVisible(R.id.toolbar_watch_create, false);
        mListener.onToolbarButtonVisible(R.id.toolbar_watch_edit, false);
        mListener.onToolbarButtonVisible(R.id.toolbar_history, false);
        mListener.onToolbarButtonVisible(R.id.toolbar_watch_plus, false);
        mListener.onToolbarButtonVisible(R.id.toolbar_watch_priority, false);

        Fragment topFragment = getTopFragment();
        if (topFragment instanceof WatchEditFragment) {
            // 編集画面では追加のボタンを表示しない
        }
        else if (topFragment instanceof WatchProductFragment) {
            mListener.onToolbarButtonVisible(R.id.toolbar_watch_edit, true);
        }
        else if (topFragment instanceof SearchProductFragment) {
            mListener.onToolbarButtonVisible(R.id.toolbar_watch_plus, true);
        }

        String title = "";
        if (topFragment instanceof TabChildFragment) {
            title = ((TabChildFragment)topFragment).getToolbarTitle();
        }
        else if (topFragment == null) {
            title = getToolbarTitle();
        }

        mListener.onRequestChangeTitleText(title);
        mListener.onRequestHideSoftwareKeyboard();
        return topFragment;
    }


    /**
     * Reads childList rather than the fragment manager, so it already reflects pushes whose
     * transactions have not run yet; returns null when no child is recorded.
     */
    protected Fragment getTopFragment() {
        Fragment topFragment = null;

        if (childList.size() > 0) {
            topFragment = childList.get(childList.size()-1);
        }

        return topFragment;
    }

    /// Messageを使用した画面遷移のメソッド
    /**********************************************/
    protected void showWatchProductFragment(boolean replace, String watchID) {
        Bundle b = new Bundle();

        b.putBoolean(MSG_BDL_REPLACE, replace);
        b.putString(MSG_BDL_WATCH_ID, watchID);

        sendMessage(OperationType.CHILD_WATCH_PRODUCT.getInt(), b);
    }
    /**
     * Outside the watch tab, the seller is handed to WatchTabFragment and the host is asked to
     * switch tabs. Inside the watch tab, the seller is sent as a CHILD_WATCH_CEATE_SELLER message
     * carrying id, name and the furima type's int code.
     */
    protected void showWatchCreateFragmentBySeller(Seller seller) {
        if (!(this instanceof WatchTabFragment)) {
            // ウォッチタブのフラグメントで出品者のウォッチ作成を行う
            WatchTabFragment.setIntentSeller(seller);
            mListener.onRequestWatchTab();
        }
        else {
            Bundle b = new Bundle();

            b.putString(MSG_BDL_SELLER_ID, seller.id);
            b.putString(MSG_BDL_SELLER_NAME, seller.name);
            b.putInt(MSG_BDL_FURIMA_TYPE, seller.furimaType.getInt());

            sendMessage(OperationType.CHILD_WATCH_CEATE_SELLER.getInt(), b);
        }
    }
    protected void showWatchEditFragment(boolean replace, String watchID, String searchID) {
        Bundle b = new Bundle();

        b.putBoolean(MSG_BDL_REPLACE, replace);
        b.putString(MSG_BDL_WATCH_ID, watchID);
        b.putString(MSG_BDL_SEARCH_ID, searchID);


        sendMessage(OperationType.CHILD_WATCH_EDIT.getInt(), b);
    }
    protected void showSearchHistoryFragment(boolean replace) {
        Bundle b = new Bundle();

        b.putBoolean(MSG_BDL_REPLACE, replace);

        sendMessage(OperationType.CHILD_SEARCH_HISTORY.getInt(), b);
    }
    protected void showSearchProductFragment(boolean replace, String searchID) {
        Bundle b = new Bundle();

        b.putBoolean(MSG_BDL_REPLACE, replace);
        b.putString(MSG_BDL_SEARCH_ID, searchID);

        sendMessage(OperationType.CHILD_SEARCH_PRODUCT.getInt(), b);
    }
    protected void showFurimaSettingFragment(boolean replace){
        Bundle b = new Bundle();
        sendMessage(OperationType.CHILD_OTHER_FURIMA.getInt(), b);
    }
    protected void showPushSettingFragment(boolean replace) {
        Bundle b = new Bundle();
        sendMessage(OperationType.CHILD_OTHER_PUSHSETTING.getInt(), b);
    }
    protected void showUISettingFragment(boolean replace) {
        Bundle b = new Bundle();
        sendMessage(OperationType.CHILD_OTHER_UISETTING.getInt(), b);
    }
    protected void showWatchPriorityRankFragment(boolean replace) {
        Bundle b = new Bundle();
        sendMessage(OperationType.CHILD_OTHER_WATCH_PRIORITY_RANK.getInt(), b);
    }
    protected void showMigrateSettingFragment(boolean replace) {
        Bundle b = new Bundle();
        sendMessage(OperationType.CHILD_OTHER_MIGRATE.getInt(), b);
    }
    protected void showExcludeSellerFragment(String watchID) {
        Bundle b = new Bundle();
        b.putString(MSG_BDL_WATCH_ID, watchID);
        sendMessage(OperationType.CHILD_EXCLUDE_SELLER.getInt(), b);
    }
    /**
     * Sends a code-only message; processMessage pops one child if any is stacked.
     */
    protected void backTransaction() {
        sendMessage(OperationType.BACK_STACK.getInt());
    }
    /**********************************************/

    /// リスナーのメソッド
    /**********************************************/
    public void closeChildFragment() {
        backTransaction();
    }

    /**
     * Pops every child, leaving this fragment's own content and title showing.
     */
    public void backToTop() {
        sendMessage(OperationType.BACK_TO_TOP.getInt());
    }

    /**
     * Opens search results for the word's id, stacked above the current child.
     */
    public void openSearchProductFragment(SearchWord searchWord) {
        showSearchProductFragment(false, searchWord.id);
    }

    public void showInterstitial() {
        mListener.onRequestShowInterstitial();
    }

    public void showRewardAd() {
        mListener.onRequestShowRewardAd();
    }

    public void hideKeyboard() {
        mListener.onRequestHideSoftwareKeyboard();
    }
    /**********************************************/
}
