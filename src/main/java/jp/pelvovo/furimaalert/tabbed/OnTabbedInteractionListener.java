/*
 * Requests a tab fragment sends to its listener: registering itself, hiding the keyboard,
 * retitling, opening URLs, switching tabs, showing ads, and toggling toolbar buttons.
 */
package jp.pelvovo.furimaalert.tabbed;

public interface OnTabbedInteractionListener {
    void onInitializedFragment(MainTabFragmentInterface fragment);
    void onRequestHideSoftwareKeyboard();
    void onRequestChangeTitleText(String title);
    void onRequestWebView(String url);
    void onRequestIntent(String url);
    void onChangingChildFragment();
    void onRequestWatchTab();
    void onRequestOtherTab();
    void onRequestShowInterstitial();
    void onRequestChangeWatchPriorityRank(int watchPriorityRank);
    void onRequestShowRewardAd();
    void onToolbarButtonVisible(int buttonId, boolean isVisible);
}
