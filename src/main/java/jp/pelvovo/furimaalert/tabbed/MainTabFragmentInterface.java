/*
 * Callbacks a main-tab fragment implements for activation, updates, toolbar clicks, back key and
 * reward ads.
 */
package jp.pelvovo.furimaalert.tabbed;

public interface MainTabFragmentInterface {
    void onActive();
    void onInactive();
    void onUpdate();
    void onClickToolbarButton(int viewId);
    boolean onBackKey();
    void onFinishedRewardAd();
}
