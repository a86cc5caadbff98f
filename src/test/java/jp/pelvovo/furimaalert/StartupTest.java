/*
 * Start-up tests on top of AppTestBase: a first start, a second start of the same user, the watch
 * tab's order and marks, and a backend that cannot be reached. As the assertions use them, count
 * and last give the number of logged backend requests for a call and the path of the latest one.
 * SharedData shows what the app stored. Watches and listings are put on the server first, and
 * relaunch makes the app load them.
 */
package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.pelvovo.furimaalert.fragment.WatchTabFragment;

public class StartupTest extends AppTestBase {

    @Test
    public void firstStartMakesUserAndShowsWatchTabWithNewsOnce() throws Exception {
        MainActivity activity = launch();

        // A first start asks for the server exactly once.
        assertEquals(1, count("getserver"));
        // The empty user_id marks a user not yet known; the next lines check that an id then got
        // stored.
        assertTrue(last("inituser").startsWith("/inituser.php?user_id=&"));
        String userId = SharedData.loadUserId();
        assertFalse(userId.isEmpty());
        // 0 is accepted as a server id, only negatives fail.
        assertTrue(SharedData.loadUserServerId() >= 0);

        View watchTab = tab(activity, WatchTabFragment.class);
        // The introduction shows because the new user has no watches yet.
        assertEquals(View.VISIBLE, watchTab.findViewById(R.id.introduction).getVisibility());
        assertEquals("ウォッチ", title(activity));
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(news.isShowing());
        assertEquals("フリマアラートへようこそ", shadowTitle(news));

        // the same user starts again: the news was seen
        news.dismiss();
        // The first activity is torn down through destroy before the second launch. The
        // ShadowDialog reset ensures any dialog found afterwards belongs to the second start.
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        launch();
        // The second start sends the stored id, so it is the same user and not a new one.
        assertTrue(last("inituser").startsWith("/inituser.php?user_id=" + userId + "&"));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        // Either no dialog at all or one that is not showing proves the welcome news is not shown
        // again.
        assertTrue(latest == null || !latest.isShowing());
    }

    @Test
    public void watchTabListsOnBeforeOffAndMarksNewArrivals() throws Exception {
        launch();
        // The watches exist only on the server until relaunch. The listing's name contains ふたご, so
        // only the NEW watch gets a new arrival.
        registerWatchOnServer("OFF", "iPhone", false);
        registerWatchOnServer("ON", "iPhone", true);
        registerWatchOnServer("NEW", "ふたご", true);
        addListing("f100\t1\tふたごの人形\t1200\t0\t2\t3\ts1\t人形屋\thttps://market.example/f100");

        MainActivity activity = relaunch();

        RecyclerView list = tab(activity, WatchTabFragment.class).findViewById(R.id.list);
        // The order checked below is the watch with new arrivals, then the enabled one, then the
        // disabled one, not the order of registration.
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("NEW", rowTitles(list).get(0));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.newImageView).getVisibility());
        assertEquals("ON", rowTitles(list).get(1));
        // The new mark appears only on the row whose watch received the listing.
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.newImageView).getVisibility());
        assertEquals("OFF", rowTitles(list).get(2));
        // A disabled watch shows its watchOff control.
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.watchOff).getVisibility());
    }

    @Test
    public void unreachableBackendShowsFatalDialog() throws Exception {
        // Stopping the backend before launch makes start-up's requests fail, which must end in the
        // fatal-error dialog with its string resource as message.
        backend.stop();
        MainActivity activity = launch();

        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fatal.isShowing());
        assertEquals(activity.getString(R.string.dialog_api_fatalerror), org.robolectric.Shadows.shadowOf(fatal).getMessage().toString());
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }
}
