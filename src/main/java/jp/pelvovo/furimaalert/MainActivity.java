/*
 * Hosts the app's three-tab main screen (watch, search, other) and acts as the hub that tab
 * fragments call back into through OnTabbedInteractionListener. Toolbar titles and buttons, web
 * views, tab switches and ad display all go through here. onCreate counts the launch, builds the
 * views in initTheme and starts the banner, interstitial and rewarded ads. Two chained FurimaAlert
 * server calls then finish startup: they register the push token, check the app version, create
 * the notification channel, and handle a notification's watch id, news or a review request.
 * SectionsPagerAdapter tracks the current and previous tab fragment, and each real tab change runs
 * onTabSelected, which resets toolbar buttons and icons and sends onInactive/onActive. A layout
 * listener hides the bottom tab bar and banner while the soft keyboard is open, using
 * SoftkeyboardMonitor on versions before Lollipop.
 */
package jp.pelvovo.furimaalert;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.pelvovo.furimaalert.fragment.OtherTabFragment;
import jp.pelvovo.furimaalert.fragment.SearchTabFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;
import jp.pelvovo.furimaalert.fragment.WebviewFragment;
import jp.pelvovo.furimaalert.tabbed.MainTabFragmentInterface;
import jp.pelvovo.furimaalert.tabbed.OnTabbedInteractionListener;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements OnTabbedInteractionListener, View.OnClickListener {

    /**
     * Intent extra key read by checkIntentParam; a non-empty value names the watch to open on the
     * watch tab, as when the activity is started from a notification.
     */
    public static String ARG_WATCH_ID = "watch_id";

    /**
     * Tab positions serve both as pager positions in SectionsPagerAdapter and as TabLayout
     * indexes, so they must stay 0 to TAB_MAX-1 in the same order that getItem and getPageTitle
     * use.
     */
    private final int TAB_WATCH = 0;
    private final int TAB_SEARCH = 1;
    private final int TAB_ETC = 2;
    /**
     * Page count returned by getCount; it must equal the number of positions getItem handles.
     */
    private final int TAB_MAX = 3;

    // The {@link android.support.v4.view.PagerAdapter} that will provide
    // fragments for each of the sections. We use a
    // {@link FragmentPagerAdapter} derivative, which will keep every
    // loaded fragment in memory. If this becomes too memory intensive, it
    // may be best to switch to a
    // {@link android.support.v4.app.FragmentStatePagerAdapter}.
    private SectionsPagerAdapter mSectionsPagerAdapter;

    // The {@link ViewPager} that will host the section contents.
    private NoSwipeViewPager mViewPager;
    private TabLayout tabLayout;

    /**
     * Bottom bar holding the tabs; the keyboard listener hides it while the soft keyboard is open.
     */
    private Toolbar toolbarBottom;

    private TextView toolbarTitleTextView;
    /**
     * Toolbar buttons whose clicks all go to onClick, which forwards the view id to the current
     * tab fragment; setToolbarButton sets their visibility per tab, and fragments change it
     * through onToolbarButtonVisible.
     */
    private ImageButton toolbarWatchPlusBtn;
    private Button toolbarWatchCreateBtn;
    private Button toolbarWatchEditBtn;
    private Button toolbarHistoryBtn;
    private ImageButton toolBarBackBtn;
    private ImageButton toolbarWatchPriorityBtn;

    /**
     * The keyboard listener switches this view's bottom margin between 0 and adbanner_height, so
     * content fills the freed space or stays clear of the banner.
     */
    private CoordinatorLayout mainContent;
    private AppBarLayout appbar;

    private AdView mAdView;
    private LinearLayout adBannerLayout;
    private InterstitialAd interstitialAd;
    /**
     * True while an interstitial load was started because a fragment asked to show one, so
     * onAdLoaded shows it on arrival; the startup preload leaves it false, so a preloaded ad waits
     * for a request.
     */
    private boolean interstitialAdRequestLoading;
    private RewardedVideoAd rewardAd;
    /**
     * Same role for the rewarded video; while true the loading dialog is up and further show
     * requests are ignored.
     */
    private boolean rewardAdRequestLoading;
    /**
     * Created anew by each showRewardLoadingDialog call and stays null until the first rewarded
     * request.
     */
    private ProgressDialog rewardLoadingDialog = null;


    /**
     * Set in onPause so onResume can tell a return from the background from the first resume after
     * onCreate, where the startup callback sends onActive itself.
     */
    private boolean activityPaused = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks it up.
        this.setTheme(R.style.AppTheme_Main);

        setContentView(R.layout.activity_main);

        // first boot code

        SharedData.saveBootCount(SharedData.loadBootCount() + 1);

        // Zero is read as "not yet stored", so the first launch time is written once and later
        // launches keep it.
        if (SharedData.loadFirstBootTime() == 0) {
            SharedData.saveFirstBootTime((new Date()).getTime()); // millisec
        }

        // Holds the activity for the nested callback, where this would refer to the anonymous
        // callback object.
        final MainActivity self = this;
        // The startup steps run only after the server call and then the user init call both report
        // back; the inner body uses mSectionsPagerAdapter and the toolbar views, which initTheme
        // creates further down.
        FurimaAlert.httpGetServer(this, new FurimaAlert.OnApiResultCallback() {
            @Override
            public void onResult(JSONObject jsonData) {
                FurimaAlert.httpInitUser(self, new FurimaAlert.OnApiResultCallback() {
                    @Override
                    public void onResult(JSONObject jsonData) {

                        // 通常のメイン画面処理

                        // notification tokenを登録
                        requestPushToken();
                        // 版が変わってた場合の処理
                        versionCheck();
                        // androidの通知チャンネルの登録処理
                        notificationSetting();

                        // A launch with a watch id hands control to the watch tab; otherwise the
                        // current tab is activated and news take precedence over a review request,
                        // so at most one of those two dialogs appears per launch.
                        if (checkIntentParam(getIntent())) {
                            // 通知から起動した場合はウォッチタブに任せる
                        } else {
                            mSectionsPagerAdapter.getCurFragment().onActive();
                            if (checkNews()) {
                                // お知らせを表示した
                            } else {
                                checkRequestReview();
                            }
                        }
                    }
                });
            }
        });

        // load ad view

        loadAdView();
        // interstitial ad(admob adsense)
        initAdInterstitial();
        // reward Ad
        initRewardAd();


        initTheme();


        // keyboard show/hide monitor
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Created only below Lollipop, where the keyboard listener added in initTheme queries
            // it instead of measuring window heights; that listener runs on later layout passes,
            // after this assignment.
            softkeyboardMonitor = new SoftkeyboardMonitor(this);
        }

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // 表示領域の上端分の余白をとる
        Rect rect = new Rect();
        Window win = getWindow();
        win.getDecorView().getWindowVisibleDisplayFrame(rect);
        // rect.top is the top of the visible window area: with a 72 px status bar, the floating
        // fragment layout gets a 72 px top margin and is not drawn beneath it. This is recomputed
        // on every focus change.
        int margin = rect.top;

        RelativeLayout floatBack = findViewById(R.id.floatFragmentLayout);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams)floatBack.getLayoutParams();
        params.topMargin = margin;
        floatBack.setLayoutParams(params);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Skipped on the first resume because activityPaused starts false.
        if (activityPaused) {
            MainTabFragmentInterface fragment = mSectionsPagerAdapter.getCurFragment();
            // The pager may not have set a primary item yet, so the current fragment can be null
            // here.
            if (fragment != null) {
                fragment.onActive();
            }
            activityPaused = false;
        }

        // Re-evaluates the banner without counting a tap, so taps older than 12 hours drop out and
        // a hidden banner can reappear; mAdView already exists from loadAdView in onCreate.
        checkBannerVisible(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityPaused = true;
    }

    @Override
    protected void onDestroy() {
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (rewardAd != null) {
            rewardAd.destroy(this);
        }
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent reaching the running activity, such as another notification tap, takes the
        // same watch id path as a fresh launch.
        checkIntentParam(intent);
    }

    /**
     * Returns true when the intent carries a non-empty watch id, after logging the event, storing
     * the id in WatchTabFragment and refreshing or switching to the watch tab. Otherwise it clears
     * the activity's intent so the same one isn't handled again and returns false; a null intent
     * also returns false.
     */
    private boolean checkIntentParam(Intent intent) {
        if (intent != null) {
            String watchId = intent.getStringExtra(ARG_WATCH_ID);
            if ((watchId != null) && (!watchId.isEmpty())) {
                FurimaAlert.sendGAEvent("TouchNotify", watchId);
                WatchTabFragment.setIntentWatchId(watchId);

                // 表示中のタブに応じて、表示更新を促す
                MainTabFragmentInterface fragment = mSectionsPagerAdapter.getCurFragment();
                if (fragment instanceof WatchTabFragment) {
                    fragment.onUpdate();
                } else {
                    // Selecting the tab makes the pager call setPrimaryItem, which runs
                    // onTabSelected and activates the watch fragment, so onUpdate is needed only
                    // when it is already showing.
                    tabLayout.getTabAt(TAB_WATCH).select();
                }

                return true;
            } else {
                setIntent(null);
            }
        }

        return false;
    }

    @Override
    public void onInitializedFragment(MainTabFragmentInterface fragment) {
        MainTabFragmentInterface curFragment = mSectionsPagerAdapter.getCurFragment();
        if (curFragment == fragment) {
            fragment.onActive();
        }
    }

    @Override
    public void onRequestWebView(String url) {
        displayWebview(url);
    }

    @Override
    public void onRequestIntent(String url) {
        // Hands the URL to whatever app handles ACTION_VIEW for it, outside this activity.
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(i);
    }

    @Override
    public void onRequestShowInterstitial() {
        // If the ad isn't ready and a requested load is already running, the call is dropped; that
        // pending load shows the ad from onAdLoaded.
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
        } else {
            // 未ロードならロードを開始し、ロード完了時に表示する
            if (!interstitialAdRequestLoading) {
                interstitialAdRequestLoading = true;
                loadInterstitialAd();
            }
        }
    }

    @Override
    public void onRequestShowRewardAd() {
        // Same pattern as the interstitial, plus a progress dialog that stays up until the load
        // listener reports success or failure.
        if (rewardAd.isLoaded()) {
            rewardAd.show();
        } else {
            if (!rewardAdRequestLoading) {
                rewardAdRequestLoading = true;
                showRewardLoadingDialog();
                loadRewardAd();
            }
        }
    }

    @Override
    public void onRequestChangeTitleText(String title) {
        toolbarTitleTextView.setText(title);
    }

    @Override
    public void onToolbarButtonVisible(int toolbarBtnId, boolean visible) {
        // Ids not listed are ignored; visible=false uses GONE so the hidden button gives up its
        // space in the toolbar.
        if (toolbarBtnId == R.id.toolbar_watch_plus) {
            toolbarWatchPlusBtn.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        } else if (toolbarBtnId == R.id.toolbar_watch_create) {
            toolbarWatchCreateBtn.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        } else if (toolbarBtnId == R.id.toolbar_watch_edit) {
            toolbarWatchEditBtn.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        } else if (toolbarBtnId == R.id.toolbar_history) {
            toolbarHistoryBtn.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        } else if(toolbarBtnId == R.id.toolbar_back) {
            toolBarBackBtn.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        } else if (toolbarBtnId == R.id.toolbar_watch_priority) {
            toolbarWatchPriorityBtn.setVisibility(visible == true ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onRequestHideSoftwareKeyboard() {
        hideSoftwareKeyboard();
    }

    @Override
    public void onChangingChildFragment() {
        // 子画面の切り替え時はappbarを表示状態に戻す
        appbar.setExpanded(true, true);
    }

    @Override
    public void onRequestWatchTab() {
        // 表示中のタブに応じて、表示更新を促す
        MainTabFragmentInterface fragment = mSectionsPagerAdapter.getCurFragment();
        if (fragment instanceof WatchTabFragment) {
            fragment.onUpdate();
        } else {
            tabLayout.getTabAt(TAB_WATCH).select();
        }

    }

    @Override
    public void onRequestOtherTab() {
        // 表示中のタブに応じて、表示更新を促す
        MainTabFragmentInterface fragment = mSectionsPagerAdapter.getCurFragment();
        if (fragment instanceof OtherTabFragment) {
            fragment.onUpdate();
        } else {
            tabLayout.getTabAt(TAB_ETC).select();
        }

    }

    @Override
    public void onRequestChangeWatchPriorityRank(int rank) {

        // The drawable is looked up by name, so rank 3 resolves to "rank_3"; alpha is reset to
        // fully opaque.
        int resourceId = getResources().getIdentifier("rank_" + rank, "drawable", getPackageName());
        toolbarWatchPriorityBtn.setImageResource(resourceId);
        toolbarWatchPriorityBtn.setAlpha(1.0f);
    }

    @Override
    public void onClick(View v) {
        // All toolbar buttons share this listener; the current fragment decides from the id what
        // the click does.
        mSectionsPagerAdapter.getCurFragment().onClickToolbarButton(v.getId());
    }

    @Override
    public void onBackPressed() {

        // 表示中のタブにバックキー処理を渡す
        if (!mSectionsPagerAdapter.getCurFragment().onBackKey()) {
            // なければ通常処理
            super.onBackPressed();
        }
    }

    /**
     * Pager adapter that creates the three tab fragments and records which one the pager has made
     * primary, driving onTabSelected on each change.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        private MainTabFragmentInterface curFragment;

        public MainTabFragmentInterface getCurFragment() {
            return curFragment;
        }

        private MainTabFragmentInterface prevFragment;

        public MainTabFragmentInterface getPrevFragment() {
            return prevFragment;
        }

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {

            // FragmentPagerAdapter asks for an item only when no fragment exists yet for that
            // position; positions outside 0 to 2 yield null.
            switch(position) {
                case TAB_WATCH:
                    return WatchTabFragment.newInstance();

                case TAB_SEARCH:
                    return SearchTabFragment.newInstance();

                case TAB_ETC:
                    return OtherTabFragment.newInstance();
            }

            return null;
        }

        @Override
        public int getCount() {
            return TAB_MAX;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case TAB_WATCH:
                    return getResources().getString(R.string.tab_name_watch);
                case TAB_SEARCH:
                    return getResources().getString(R.string.tab_name_search);
                case TAB_ETC:
                    return getResources().getString(R.string.tab_name_etc);
            }
            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, Object object) {
            // ViewPager calls setPrimaryItem on every update, not only on tab changes; comparing
            // with curFragment makes onTabSelected run once per actual change, and on the first
            // call prevFragment becomes null.
            if (curFragment != object) {
                prevFragment = curFragment;
                curFragment = (MainTabFragmentInterface)object;
                onTabSelected();
            }
            super.setPrimaryItem(container, position, object);
        }
    }

    /**
     * Binds toolbar views and their click listener, sets up the pager and tabs, and installs the
     * keyboard layout listener. It must run before anything that touches mSectionsPagerAdapter,
     * tabLayout or the toolbar buttons.
     */
    private void initTheme() {

        Toolbar toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        mainContent = findViewById(R.id.main_content);
        appbar = findViewById(R.id.appbar);

        toolbarTitleTextView = findViewById(R.id.titleTextView);
        FurimaAlert.setFontFamily(toolbarTitleTextView, true);

        toolbarWatchPlusBtn = findViewById(R.id.toolbar_watch_plus);
        toolbarWatchPlusBtn.setOnClickListener(this);

        toolbarWatchCreateBtn = findViewById(R.id.toolbar_watch_create);
        toolbarWatchCreateBtn.setOnClickListener(this);

        toolbarWatchEditBtn = findViewById(R.id.toolbar_watch_edit);
        toolbarWatchEditBtn.setOnClickListener(this);

        toolbarHistoryBtn = findViewById(R.id.toolbar_history);
        toolbarHistoryBtn.setOnClickListener(this);

        toolBarBackBtn = findViewById(R.id.toolbar_back);
        toolBarBackBtn.setOnClickListener(this);
        toolBarBackBtn.setVisibility(View.INVISIBLE);

        toolbarWatchPriorityBtn = findViewById(R.id.toolbar_watch_priority);
        toolbarWatchPriorityBtn.setOnClickListener(this);

        // The adapter must be set before setupWithViewPager so TabLayout builds one tab per page;
        // the getTabAt calls below rely on those three tabs existing.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Set up the ViewPager with the sections adapter.
        mViewPager = findViewById(R.id.container);
        mViewPager.setAdapter(mSectionsPagerAdapter);

        // タブ画面
        tabLayout = findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(mViewPager);

        // タブに文字列・アイコン設定
        tabLayout.getTabAt(TAB_WATCH).setText(getResources().getString(R.string.tab_name_watch));
        tabLayout.getTabAt(TAB_SEARCH).setText(getResources().getString(R.string.tab_name_search));
        tabLayout.getTabAt(TAB_ETC).setText(getResources().getString(R.string.tab_name_etc));

        // The watch icon starts in its "on" state because the pager opens at position 0.
        tabLayout.getTabAt(TAB_WATCH).setIcon(R.drawable.tab_watch_on);
        tabLayout.getTabAt(TAB_SEARCH).setIcon(R.drawable.tab_search_off);
        tabLayout.getTabAt(TAB_ETC).setIcon(R.drawable.tab_setting_off);

        toolbarBottom = findViewById(R.id.toolbarBottom);

        toolbarBottom.setBackgroundColor(ContextCompat.getColor(this, R.color.tab_background));

        tabLayout.setTabTextColors(
                ContextCompat.getColor(this, R.color.tab_font_color),
                ContextCompat.getColor(this, R.color.tab_font_selected_color));
        tabLayout.setSelectedTabIndicatorColor(ContextCompat.getColor(this, R.color.tab_font_selected_color));


        // Called right away so the button visibility matches the initial watch tab before any
        // setPrimaryItem arrives.
        setToolbarButton();

        // A limit of 3 keeps every tab's fragment alive while switching between the three tabs.
        mViewPager.setOffscreenPageLimit(3);

        //
        // listen for layout (keyboard) changes
        final View targetView = findViewById(R.id.topLayout);
        targetView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            private Rect r = new Rect();
            // wasOpened starts false, so a first layout with the keyboard closed does nothing;
            // only changes between open and closed act.
            private boolean wasOpened;

            @Override
            public void onGlobalLayout() {

                boolean isOpen = false;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    targetView.getWindowVisibleDisplayFrame(r);
                    // A view 1920 px tall with a visible frame of 1100 px gives 820, above the 100
                    // px threshold, so the keyboard counts as open; with it closed the difference
                    // stays small.
                    int heightDiff = targetView.getHeight() - r.height();

                    if(heightDiff > 100)
                        isOpen = true;
                    else
                        isOpen = false;
                } else {
                    isOpen = softkeyboardMonitor.isKeyboardShow();
                }

                if (isOpen == wasOpened) {
                    // Repeated layout passes in the same state return here, so views and margins
                    // change only on a transition.
                    return;
                }//if same, ignore

                wasOpened = isOpen;

                if (wasOpened) {

                    // キーボードが表示された

                    // ツールバーをとる
                    toolbarBottom.setVisibility(View.INVISIBLE);

                    // バナーをとる
                    adBannerLayout.setVisibility(View.GONE);

                    ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) mainContent.getLayoutParams();
                    // Zero bottom margin lets the content take the space the hidden banner leaves.
                    cParams.setMargins(cParams.leftMargin, cParams.topMargin, cParams.rightMargin, 0);
                    mainContent.setLayoutParams(cParams);

                } else {
                    toolbarBottom.setVisibility(View.VISIBLE);

                    // appbarを強制的に表示状態に戻す
                    appbar.setExpanded(true);

                    adBannerLayout.setVisibility(View.VISIBLE);

                    ViewGroup.MarginLayoutParams cParams = (ViewGroup.MarginLayoutParams) mainContent.getLayoutParams();
                    // Restores a bottom margin equal to the banner height so the content ends
                    // above the banner again.
                    int marginBottom = (int) getResources().getDimension(R.dimen.adbanner_height);
                    cParams.setMargins(cParams.leftMargin, cParams.topMargin, cParams.rightMargin, marginBottom);
                    mainContent.setLayoutParams(cParams);
                }
            }
        });
    }

    /**
     * Registers the push token when Play services are available; if not, it shows the resolution
     * dialog or finishes the activity when the error can't be resolved.
     */
    private void requestPushToken() {
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int gmsStatus = googleApiAvailability.isGooglePlayServicesAvailable(this);
        if (gmsStatus == ConnectionResult.SUCCESS) {
            // token publish request
            new Thread(new Runnable() {

                @Override
                public void run() {
                    String token = "";

                    try {
                        String senderId = getString(R.string.fcm_sender_id);
                        token = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
                    }
                    catch (IOException e) {
                        // 失敗はするまま放置
                    }

                    // After an IOException the token stays empty, and getToken can also return
                    // null; either way nothing is uploaded.
                    if (token != null && (!token.equals(""))) {
                        FurimaAlert.httpPushToken(token, null, new FurimaAlert.OnApiResultCallback() {
                            @Override
                            public void onResult(JSONObject object) {
                            }
                        });
                    }
                }
            }).start();
        } else if (googleApiAvailability.isUserResolvableError(gmsStatus)) {
            // failed, show dialog
            googleApiAvailability.getErrorDialog(this, gmsStatus, 1).show();
        } else {
            // 解決できないエラー。そのまま終了
            finish();
        }
    }

    private void versionCheck() {
        // The hard-coded current version is compared with the stored one; when it is higher the
        // stored value is raised, so this runs once per new version, and the review flag and timer
        // reset so checkRequestReview's five-day wait restarts from now.
        int CurVersion = 405;
        int LastVersion = SharedData.loadPrevAppVersion();

        if (CurVersion > LastVersion) {
            SharedData.savePrevAppVersion(CurVersion);
            SharedData.saveRequestedReview(false);
            SharedData.saveRequestReviewTime((new Date()).getTime()); // millsec
        }
    }

    private void notificationSetting() {
        // Notification channels exist only from Android O; recreating a channel with an existing
        // id on later launches leaves the user's settings for it unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            String name = getString(R.string.push_name_new_arrival);
            String channelId = "new_arrival";

            NotificationChannel channel = new NotificationChannel(channelId, name, NotificationManager.IMPORTANCE_HIGH);
            channel.setLightColor(Color.MAGENTA);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            channel.enableVibration(true);
            channel.enableLights(true);
            nm.createNotificationChannel(channel);

        }


    }

    /**
     * Runs on each real tab change from setPrimaryItem: hides the keyboard, resets toolbar
     * buttons, marks only the current tab's icon "on", then sends onInactive to the previous
     * fragment and onActive to the new one.
     */
    public void onTabSelected() {

        hideSoftwareKeyboard();

        setToolbarButton();
        tabLayout.getTabAt(TAB_WATCH).setIcon(R.drawable.tab_watch_off);
        tabLayout.getTabAt(TAB_SEARCH).setIcon(R.drawable.tab_search_off);
        tabLayout.getTabAt(TAB_ETC).setIcon(R.drawable.tab_setting_off);

        int curPos = mViewPager.getCurrentItem();
        if (curPos == TAB_WATCH) {
            tabLayout.getTabAt(TAB_WATCH).setIcon(R.drawable.tab_watch_on);
        } else if (curPos == TAB_SEARCH) {
            tabLayout.getTabAt(TAB_SEARCH).setIcon(R.drawable.tab_search_on);
        } else if (curPos == TAB_ETC) {
            tabLayout.getTabAt(TAB_ETC).setIcon(R.drawable.tab_setting_on);
        }

        // タブ切り替え通知
        if (mSectionsPagerAdapter.getPrevFragment() != null) {
            mSectionsPagerAdapter.getPrevFragment().onInactive();
        }
        mSectionsPagerAdapter.getCurFragment().onActive();

    }

    private void setToolbarButton() {
        // Watch tab shows plus and priority, search tab shows history, and the other tab shows
        // none of these.
        int curPos = mViewPager.getCurrentItem();
        if (curPos == TAB_WATCH) {
            toolbarWatchPlusBtn.setVisibility(View.VISIBLE);
            toolbarWatchPriorityBtn.setVisibility(View.VISIBLE);
        } else {
            toolbarWatchPlusBtn.setVisibility(View.GONE);
            toolbarWatchPriorityBtn.setVisibility(View.GONE);
        }
        if (curPos == TAB_SEARCH) {
            toolbarHistoryBtn.setVisibility(View.VISIBLE);
        } else {
            toolbarHistoryBtn.setVisibility(View.GONE);
        }
        if (curPos == TAB_ETC) {
            toolbarHistoryBtn.setVisibility(View.GONE);
            toolbarWatchPlusBtn.setVisibility(View.GONE);
        }

        // Create and edit are hidden on every tab change; fragments show them again through
        // onToolbarButtonVisible when needed.
        toolbarWatchCreateBtn.setVisibility(View.GONE);
        toolbarWatchEditBtn.setVisibility(View.GONE);

        // appbarを表示状態に戻す
        appbar.setExpanded(true);

    }

    /**
     * Shows the server's news once: its id must exceed the last stored one, and the id is saved
     * right after, so the same news isn't shown on the next launch. Returns true when a dialog was
     * shown.
     */
    private boolean checkNews() {
        if ((FurimaAlert.gNews != null) &&
                (SharedData.loadLastNewsId() < FurimaAlert.gNews.id)) {
            // new news
            FurimaAlert.showMessageDialog(this, FurimaAlert.gNews.title, FurimaAlert.gNews.desc, null);
            SharedData.saveLastNewsId(FurimaAlert.gNews.id);
            return true;
        } else {
            return false;
        }

    }

    /**
     * When no timer is stored yet, this call only starts it; a later launch asks for a review once
     * five days have passed, the app has been started 20 times or more, and at least one watch
     * exists.
     */
    private void checkRequestReview() {
        // すでにレビューお願いしたバージョンでない
        if (!SharedData.loadRequestedReview()) {
            // 前回から5日以上経過、起動20回以上、ウォッチ設定あり
            long currentTime = (new Date()).getTime();
            long requestReviewTime = SharedData.loadRequestReviewTime();
            if (requestReviewTime == 0) {
                // ignore request
                SharedData.saveRequestReviewTime(currentTime);
            } else {
                // Five days is 432,000,000 ms, which fits in an int. With a timer of 1,000,000,000
                // and now 1,500,000,000, the gap of 500,000,000 passes; the timer is reset after
                // showing, so the next request needs another five days.
                if (((currentTime - requestReviewTime) > (5 * 24 * 60 * 60 * 1000)) &&
                    (SharedData.loadBootCount() >= 20) &&
                    (FurimaAlert.getWatchSettingList().size() > 0)) {

                    try {
                        FurimaAlert.showReviewRequestDialog(this);

                        // update time
                        SharedData.saveRequestReviewTime(currentTime);
                    } catch (Exception e) {
                        // dialog failed
                    }

                }
            }
        }
    }

    private void loadAdView() {
        // Guards against adding a second banner view to adBannerLayout.
        if (mAdView != null) {
            return;
        }

        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.BANNER);
        AdRequest.Builder builder = new AdRequest.Builder();
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id_watchlist));
        mAdView.loadAd(builder.build());
        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdOpened() {
                // バナーがタップされたとみなす
                checkBannerVisible(true);
            }
        });

        adBannerLayout = findViewById(R.id.adLinearLayout);
        adBannerLayout.addView(mAdView);

    }

    /**
     * Keeps a stored list of banner tap times from the last 12 hours; five or more hide the
     * banner, and a tap that reaches that count is reported through httpAdBlock.
     */
    private void checkBannerVisible(boolean tapped) {

        List<Long> timeList = SharedData.loadBannerTapTimeList();

        long current = Calendar.getInstance().getTimeInMillis();
        if (tapped) {
            timeList.add(current);
        }

        // 範囲時間にあるタイムを抜き出す(12時間前からの)
        for (int cnt = 0; cnt < timeList.size(); cnt++ ) {
            // 12 hours is 43,200,000 ms. Because cnt is an int, remove takes the index overload,
            // and cnt-- revisits the index the next element just shifted into.
            if ((current - timeList.get(cnt)) > (12 * 60 * 60 * 1000)) {
                timeList.remove(cnt);
                cnt--;
            }
        }
        // 保存
        SharedData.saveBannerTapTimeList(timeList);

        // Taps 1, 3, 5 and 8 hours ago plus a new one now give five in the window, so the banner
        // hides; INVISIBLE keeps its space in the layout.
        if (timeList.size() >= 5) {
            // VISIBLEではなく、INVISIBLEに
            mAdView.setVisibility(View.INVISIBLE);
            if (tapped) {
                // アドブロック(timelist数分のタップ)
                FurimaAlert.httpAdBlock(
                        0, // type
                        timeList.get(0) / 1000, // time_begin
                        timeList.get(timeList.size() - 1) / 1000, // time_end
                        timeList.size()); // num
            }
        } else {
            mAdView.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Creates the interstitial with a listener that shows it only when a fragment's request is
     * pending, then starts a preload.
     */
    private void initAdInterstitial() {
        // Initialize interstitial ad
        interstitialAd = new InterstitialAd(getBaseContext());
        interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id_watchsetting));
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {

            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Clearing the flag on failure lets the next onRequestShowInterstitial start a
                // fresh load instead of being ignored.
                interstitialAdRequestLoading = false;
            }

            @Override
            public void onAdLoaded() {
                if (interstitialAdRequestLoading) {
                    interstitialAd.show();
                    interstitialAdRequestLoading = false;
                }
            }
        });

        loadInterstitialAd();
    }

    private void loadInterstitialAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        interstitialAd.loadAd(builder.build());
    }

    /**
     * The same unit id is used for MobileAds.initialize and for every rewarded load.
     */
    private String getRewardAdId() {
        return getString(R.string.reward_ad_unit_id_priorityrank);
    }

    private void loadRewardAd() {
        AdRequest.Builder builder = new AdRequest.Builder();
        rewardAd.loadAd(getRewardAdId(), builder.build());
    }

    /**
     * Initializes the ads SDK and the rewarded video instance; the listener shows a loaded video
     * only when a request is pending and passes any reward on to the current tab fragment.
     */
    private void initRewardAd() {

        MobileAds.initialize(this, getRewardAdId());
        rewardAd = MobileAds.getRewardedVideoAdInstance(this);
        rewardAd.setRewardedVideoAdListener(new RewardedVideoAdListener() {
            @Override
            public void onRewardedVideoAdLoaded() {
                FurimaAlert.log("onRewardedVideoAdLoaded");
                // 動画読み込み完了通知
                if (rewardAdRequestLoading) {
                    // A video loaded without a pending request is not shown here; the next
                    // onRequestShowRewardAd finds it loaded and shows it directly.
                    rewardAd.show();
                    rewardAdRequestLoading = false;
                    hideRewardLoadingDialog();
                }

            }

            @Override
            public void onRewardedVideoAdOpened() {
                FurimaAlert.log("onRewardedVideoAdOpened");
            }

            @Override
            public void onRewardedVideoStarted() {
                FurimaAlert.log("onRewardedVideoStarted");
            }

            @Override
            public void onRewardedVideoAdClosed() {
                FurimaAlert.log("onRewardedVideoAdClosed");
            }

            @Override
            public void onRewarded(RewardItem rewardItem) {
                FurimaAlert.log("onRewarded");

                // インセンティブ付与

                mSectionsPagerAdapter.getCurFragment().onFinishedRewardAd();
            }

            @Override
            public void onRewardedVideoAdLeftApplication() {
                FurimaAlert.log("onRewardedVideoAdLeftApplication");
            }

            @Override
            public void onRewardedVideoAdFailedToLoad(int errorCode) {
                FurimaAlert.log("onRewardedVideoAdFailedToLoad");

                // Clearing the flag and closing the dialog before telling the user lets the next
                // request start a new load.
                rewardAdRequestLoading = false;
                hideRewardLoadingDialog();
                FurimaAlert.showMessageDialog(MainActivity.this, "", FurimaAlert.localizedStr("reward_load_failed"), null);

            }

            @Override
            public void onRewardedVideoCompleted() {
                FurimaAlert.log("onRewardedVideoCompleted");
            }

        });

    }

    /**
     * Only called when rewardAdRequestLoading goes from false to true, so one dialog is up per
     * pending load.
     */
    private void showRewardLoadingDialog() {

        rewardLoadingDialog = new ProgressDialog(this);
        rewardLoadingDialog.setTitle("通信中");
        rewardLoadingDialog.setMessage("動画広告を読み込み中...");
        rewardLoadingDialog.setCanceledOnTouchOutside(false);
        rewardLoadingDialog.show();
    }

    /**
     * Does nothing when no dialog was ever created or it is already closed.
     */
    private void hideRewardLoadingDialog() {
        if (rewardLoadingDialog != null) {
            if (rewardLoadingDialog.isShowing()) {
                rewardLoadingDialog.dismiss();
            }
        }
    }

    private void hideSoftwareKeyboard(){

        // Hiding needs the focused view's window token; with nothing focused the call does
        // nothing.
        View view = this.getCurrentFocus();

        if(view != null){
            InputMethodManager inputMethodManager = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * On API 16 exactly the URL opens in an external app; otherwise a WebviewFragment is added
     * into webViewLayout without a back stack entry, and repeated calls add further fragments to
     * that container.
     */
    public void displayWebview(String url) {
        FurimaAlert.log("webview url = " + url);

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN) {
            // 外部ブラウザで開く
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(i);
        } else {
            // fragment WebViewで処理
            WebviewFragment fragment = WebviewFragment.newInstance(url);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.add(R.id.webViewLayout, fragment);
            ft.commit();

        }
    }

    //
    // keyboard 監視用
    private SoftkeyboardMonitor softkeyboardMonitor;

    /**
     * Detects the keyboard below Lollipop by checking whether a running service belongs to an
     * installed input method's process.
     */
    public class SoftkeyboardMonitor {
        private InputMethodManager mInputMethodManager;
        private ActivityManager mActivityManager;
        private Set<String> mKeyboards = new HashSet<String>();

        //コンストラクタ
        public SoftkeyboardMonitor(Context context){

            //InputMethodManagerとActivityManagerの取得
            mInputMethodManager = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
            mActivityManager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

            //Set:「キーボードアプリのプロセス名」を保存
            setKeyboards();
        }

        //キーボードアプリのプロセス名を保存
        public void setKeyboards(){

            // Cleared first so repeated calls drop input methods that are no longer installed.
            mKeyboards.clear();

            //InputMethodInfo:システムにインストールされている入力方式
            List<InputMethodInfo> inputMethodInfoList = mInputMethodManager.getInputMethodList();

            for(InputMethodInfo inputMethodInfo : inputMethodInfoList){
                // Stores the process name of each installed input method's service for matching
                // against running services.
                mKeyboards.add(inputMethodInfo.getServiceInfo().processName);
            }
        }

        //キーボードが表示されているかどうか
        public boolean isKeyboardShow(){

            //キーボードの表示/非表示のデフォルトはfalse
            final boolean rc = false;

            //MaxValue:サービス要求の最大カウント
            List<ActivityManager.RunningServiceInfo> runningServiceInfoList = mActivityManager.getRunningServices(Integer.MAX_VALUE);

            //実行中サービスを取得できなかった場合
            if(runningServiceInfoList == null){
                return false;
            }

            //実行されているサービスを検索
            for(ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList){

                //clientCount:現在このサービスにバインドしているクライアントの数
                if(mKeyboards.contains(runningServiceInfo.process) && runningServiceInfo.clientCount > 1){
                    return true;
                }
            }
            return rc;
        }

    }

}
