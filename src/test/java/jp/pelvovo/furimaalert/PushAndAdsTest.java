/*
 * Robolectric tests for push handling, push-token upload, the banner ad's tap limit and the
 * start-up review request. Push tests build MyPushListenerService directly, feed it RemoteMessage
 * objects and inspect the shadow NotificationManager. Ad and review tests write tap times, boot
 * counts, versions and timestamps into SharedData before launch, so MainActivity's start-up logic
 * runs against that prepared state. userWithWatch and reviewConditions set this state up, and each
 * review case overwrites all five review values before it relaunches.
 */
package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.ads.AdView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import jp.pelvovo.furimaalert.fragment.ReviewFragment;
import jp.pelvovo.furimaalert.fragment.WatchProductFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;
import jp.pelvovo.furimaalert.push.MyPushListenerService;

public class PushAndAdsTest extends AppTestBase {

    /**
     * One hour in milliseconds. It is long, so 24 * HOUR and the 13-hour offsets cannot overflow
     * int.
     */
    private static final long HOUR = 60 * 60 * 1000L;

    @Test
    public void newArrivalPushPostsNotificationThatOpensTheWatchsProductList() throws Exception {
        String watchId = userWithWatch();
        Map<String, String> data = new HashMap<>();
        data.put("title", "Camera");
        data.put("message", "ニンテンドースイッチ 本体 有機ELモデル ホワイト");
        data.put("watch", watchId);
        // The thumbnail URL points at the test backend, so the fetch can be counted and the image
        // decoded again for comparison.
        data.put("thumbnail", backend.baseUrl() + "img/thumb/m10000000001.png");

        MyPushListenerService service = Robolectric.buildService(MyPushListenerService.class).create().get();
        service.onMessageReceived(new RemoteMessage("sender", data));
        idle();

        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Notification n = posted.get(0);
        assertEquals("Camera", n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("ニンテンドースイッチ 本体 有機ELモデル ホワイト", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("new_arrival", n.getChannelId());
        // The thumbnail must be requested exactly once while the notification is built.
        assertEquals(1, backend.requests().stream().filter(r -> r.equals("/img/thumb/m10000000001.png")).count());
        Bitmap thumbnail = BitmapFactory.decodeStream(new URL(backend.baseUrl() + "img/thumb/m10000000001.png").openStream());
        // Only the centre pixel is compared, so the check still holds if the large icon is a
        // resized copy of the fetched image.
        assertEquals(centre(thumbnail), centre(n.getLargeIcon().getBitmap()));

        // the user taps the notification
        Intent tapped = shadowOf(n.contentIntent).getSavedIntent();
        MainActivity activity = launch(tapped);

        Fragment top = top(activity, WatchTabFragment.class);
        assertTrue(top instanceof WatchProductFragment);
        assertEquals(watchId, ((WatchProductFragment) top).getArgWatchId());
        assertEquals("Camera", title(activity));
    }

    @Test
    public void installTokenAtStartAndRefreshedTokenReachTheBackend() throws Exception {
        launch();
        String user = SharedData.loadUserId();
        String installToken = FirebaseInstanceId.getInstance().getToken(null, "FCM");

        // The start-up upload is polled for instead of asserted right after launch, since it may
        // finish after the main looper idles. The token comes from the same instance id call the
        // app uses.
        waitFor("start-up push token", () -> count("pushtoken") == 1);
        assertEquals("/pushtoken.php?user_id=" + user + "&token=" + installToken + "&platform=2", last("pushtoken"));

        // onNewToken is called directly on a fresh service, and the new token must be uploaded for
        // the same user with platform=2.
        Robolectric.buildService(MyPushListenerService.class).create().get().onNewToken("refreshed-token-1");
        idle();
        assertEquals("/pushtoken.php?user_id=" + user + "&token=refreshed-token-1&platform=2", last("pushtoken"));
    }

    @Test
    public void notificationOnlyPushPostsNothingAndUnfetchableThumbnailFallsBackToAppIcon() throws Exception {
        MyPushListenerService service = Robolectric.buildService(MyPushListenerService.class).create().get();
        // a notification-only message posts nothing
        service.onMessageReceived(new RemoteMessage("sender", null, "body"));
        idle();
        assertEquals(0, notifications().getAllNotifications().size());

        // a thumbnail that can't be fetched still posts the alert, with the app icon
        Map<String, String> data = new HashMap<>();
        data.put("title", "Camera");
        data.put("message", "item");
        data.put("watch", "w1");
        // Port 1 on loopback refuses connections, so the thumbnail fetch fails. The alert must
        // still be posted, with the app's notification icon as its large icon.
        data.put("thumbnail", "http://127.0.0.1:1/none.png");
        service.onMessageReceived(new RemoteMessage("sender", data));
        idle();
        List<Notification> posted = notifications().getAllNotifications();
        assertEquals(1, posted.size());
        Bitmap appIcon = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), R.drawable.appicon_notification);
        assertEquals(centre(appIcon), centre(posted.get(0).getLargeIcon().getBitmap()));
    }

    @Test
    public void fiveBannerTapsHideTheBannerAndReportAdBlock() throws Exception {
        MainActivity activity = launch();
        AdView banner = banner(activity);

        // Four taps stay under the limit: the banner stays visible and no ad_block report is sent.
        for (int i = 0; i < 4; i++) {
            click(banner);
        }
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(0, count("ad_block"));

        click(banner);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        List<Long> taps = SharedData.loadBannerTapTimeList();
        assertEquals(5, taps.size());
        // The times are sent in seconds: the first and fifth stored tap in milliseconds,
        // integer-divided by 1000. For example, 1700000000123 ms becomes 1700000000.
        assertEquals("/ad_block.php?user_id=" + SharedData.loadUserId() + "&ad_type=0&start_time=" + taps.get(0) / 1000
                + "&end_time=" + taps.get(4) / 1000 + "&tap_count=5", last("ad_block"));
    }

    @Test
    public void bannerCountsOnlyTapsOfTheLast12HoursAndReportsOnlyOnATap() throws Exception {
        long now = System.currentTimeMillis();
        List<Long> stored = new ArrayList<>();
        // Three taps from 13 hours ago fall outside the 12-hour window and four from one hour ago
        // fall inside. Launch must prune the list to the four recent taps.
        for (int i = 0; i < 3; i++) stored.add(now - 13 * HOUR);
        for (int i = 0; i < 4; i++) stored.add(now - HOUR);
        SharedData.saveBannerTapTimeList(stored);

        MainActivity activity = launch();
        AdView banner = banner(activity);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(4, SharedData.loadBannerTapTimeList().size());

        click(banner);
        assertEquals(View.INVISIBLE, banner.getVisibility());
        // The fifth tap reaches the limit. The report starts at the oldest kept tap, (now - HOUR)
        // / 1000, not at the pruned ones.
        assertTrue(last("ad_block").contains("&start_time=" + (now - HOUR) / 1000 + "&"));
        assertTrue(last("ad_block").endsWith("&tap_count=5"));

        // started again within 12 hours: still hidden, and no new report without a tap
        relaunch();
        assertEquals(View.INVISIBLE, banner(controller.get()).getVisibility());
        assertEquals(1, count("ad_block"));
    }

    @Test
    public void reviewRequestShowsAfterItsConditionsAndAgreeingOpensTheStore() throws Exception {
        userWithWatch();
        // 19 earlier boots and a clock started 6 days ago. This launch is then the 20th boot,
        // which together with the other conditions lets the request show.
        reviewConditions(19, 6);

        MainActivity activity = launch();

        assertTrue(reviewShown(activity));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("レビューのお願い", shadowOf(dialog).getTitle().toString());
        // Agreeing opens the store page and marks the request as made, so it is not asked again
        // for this version.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        Intent store = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market://details?id=jp.pelvovo.furimaalert", store.getDataString());
        assertTrue(SharedData.loadRequestedReview());
    }

    @Test
    public void reviewRequestIsNotShownWithoutEveryCondition() throws Exception {
        String watchId = userWithWatch();

        // Each block resets all conditions and then breaks exactly one. Here 18 earlier boots make
        // this start only the 19th, one short.
        reviewConditions(18, 6); // 19 boots
        assertFalse(reviewShown(launch()));

        reviewConditions(19, 4); // asked less than 5 days ago
        assertFalse(reviewShown(relaunch()));

        reviewConditions(19, 6);
        SharedData.saveRequestedReview(true); // already asked for this version
        assertFalse(reviewShown(relaunch()));

        // a new version clears the flag and restarts the 5 days
        reviewConditions(19, 6);
        SharedData.saveRequestedReview(true);
        // A previous version of 404 differs from the current 405. That start is taken as an
        // update: the flag is cleared, 405 is stored and the 5-day clock restarts, so no request
        // shows.
        SharedData.savePrevAppVersion(404);
        assertFalse(reviewShown(relaunch()));
        assertFalse(SharedData.loadRequestedReview());
        assertEquals(405, SharedData.loadPrevAppVersion());

        // unseen news is shown instead
        reviewConditions(19, 6);
        // A last news id of 0 leaves news id 1 unseen. The news dialog is shown instead of the
        // review request.
        SharedData.saveLastNewsId(0);
        MainActivity activity = relaunch();
        assertFalse(reviewShown(activity));
        assertEquals("フリマアラートへようこそ", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // no watch
        call("deletewatch.php?user_id=" + SharedData.loadUserId() + "&watch_id=" + watchId);
        reviewConditions(19, 6);
        assertFalse(reviewShown(relaunch()));
    }

    /** A backend user owning one watch "Camera", signed in on this install as by an earlier start; returns the watch id. */
    private String userWithWatch() throws Exception {
        String user = new JSONObject(call("inituser.php?user_id=&device_model=test")).getString("user_id");
        SharedData.saveUserId(user);
        String watchId = registerWatchOnServer("Camera", "camera", true);
        // The server id fetched for this user is stored too, as an earlier start would have done.
        SharedData.saveUserServerId(new JSONObject(call("getserver.php?user_id=" + user + "&platform=2")).getInt("server_id"));
        return watchId;
    }

    /** This version seen before, the news seen, bootsBefore boots so far, the request clock started daysAgo. */
    private static void reviewConditions(int bootsBefore, int daysAgo) {
        SharedData.savePrevAppVersion(405);
        SharedData.saveLastNewsId(1);
        SharedData.saveRequestedReview(false);
        SharedData.saveBootCount(bootsBefore);
        // daysAgo * 24 is int arithmetic and is then widened by the long HOUR. For example, 6 days
        // gives 518400000 ms back from now.
        SharedData.saveRequestReviewTime(System.currentTimeMillis() - daysAgo * 24 * HOUR);
    }

    private static boolean reviewShown(MainActivity activity) {
        // ReviewFragment is looked up through the activity's framework getFragmentManager, not
        // through the androidx fragments used for the tabs.
        return activity.getFragmentManager().getFragments().stream().anyMatch(f -> f instanceof ReviewFragment);
    }

    private static AdView banner(MainActivity activity) {
        ViewGroup layout = activity.findViewById(R.id.adLinearLayout);
        // Returns the first AdView child of the ad layout. If there is none, an AssertionError
        // fails the test at once instead of a later null dereference.
        for (int i = 0; i < layout.getChildCount(); i++) {
            if (layout.getChildAt(i) instanceof AdView) {
                return (AdView) layout.getChildAt(i);
            }
        }
        throw new AssertionError("no banner");
    }

    private static int centre(Bitmap bitmap) {
        // Integer division picks the middle pixel; for a 48×48 bitmap that is (24, 24).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
    }
}
