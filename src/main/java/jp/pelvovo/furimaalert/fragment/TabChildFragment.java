/*
 * Base class for fragments shown inside a tab. It reaches its host by casting getParentFragment to
 * TabParentFragment, and uses the host to close itself, hide the keyboard, and open the
 * watch-creation and exclude-seller screens. It must therefore be added as a child of a
 * TabParentFragment, or these calls fail at the cast.
 */
package jp.pelvovo.furimaalert.fragment;

import android.view.View;

import androidx.fragment.app.Fragment;

import jp.pelvovo.furimaalert.model.Seller;

public class TabChildFragment extends Fragment {

    /**
     * The key is the simple class name, so two instances of the same subclass share one back-stack
     * key.
     */
    public String getBackStackKey() {
        return this.getClass().getSimpleName();
    }

    protected void closeFragment() {
        TabParentFragment parent = (TabParentFragment)getParentFragment();
        parent.closeChildFragment();
    }
    /**
     * Clicks on baseLayout ask the parent tab to hide the keyboard. The parent is looked up at
     * click time, not when the listener is attached.
     */
    protected void setBaseLayoutClickHideKeyboard(View baseLayout) {
        baseLayout.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                TabParentFragment parent = (TabParentFragment)getParentFragment();
                parent.hideKeyboard();
            }
        });
    }
    /**
     * Default empty title; subclasses override it to supply their own.
     */
    public String getToolbarTitle() {
        return "";
    }

    protected void openWatchSettingBySeller(Seller seller) {
        TabParentFragment parent = (TabParentFragment)getParentFragment();
        parent.showWatchCreateFragmentBySeller(seller);
    }
    protected void openExcludeSellerFragment(String watchId) {
        TabParentFragment parent = (TabParentFragment)getParentFragment();
        parent.showExcludeSellerFragment(watchId);
    }
}
