package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import jp.pelvovo.furimaalert.fragment.WatchTabFragment;

public class StartupTest extends AppTestBase {

    @Test
    public void firstStartMakesUserAndShowsWatchTabWithNewsOnce() throws Exception {
        MainActivity activity = launch();

        assertEquals(1, count("getserver"));
        assertTrue(last("inituser").startsWith("/inituser.php?user_id=&"));
        String userId = SharedData.loadUserId();
        assertFalse(userId.isEmpty());
        assertTrue(SharedData.loadUserServerId() >= 0);

        View watchTab = tab(activity, WatchTabFragment.class);
        assertEquals(View.VISIBLE, watchTab.findViewById(R.id.introduction).getVisibility());
        assertEquals("ウォッチ", ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString());
        AlertDialog news = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(news.isShowing());
        assertEquals("フリマアラートへようこそ", shadowTitle(news));

        // the same user starts again: the news was seen
        news.dismiss();
        controller.pause().stop().destroy();
        ShadowDialog.reset();
        launch();
        assertTrue(last("inituser").startsWith("/inituser.php?user_id=" + userId + "&"));
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(latest == null || !latest.isShowing());
    }

    @Test
    public void watchTabListsOnBeforeOffAndMarksNewArrivals() throws Exception {
        launch();
        String user = SharedData.loadUserId();
        call("registwatch.php?user_id=" + user + "&watch_id=&name=OFF&target_furima=0&watch_div=0&keyword=iPhone&excludeword=&price_min=0&price_max=0&enable=0&shipping_payer=0&condition_type=0&condition_dir=0&seller_id=");
        call("registwatch.php?user_id=" + user + "&watch_id=&name=ON&target_furima=0&watch_div=0&keyword=iPhone&excludeword=&price_min=0&price_max=0&enable=1&shipping_payer=0&condition_type=0&condition_dir=0&seller_id=");
        call("registwatch.php?user_id=" + user + "&watch_id=&name=NEW&target_furima=0&watch_div=0&keyword=%E3%81%B5%E3%81%9F%E3%81%94&excludeword=&price_min=0&price_max=0&enable=1&shipping_payer=0&condition_type=0&condition_dir=0&seller_id=");
        addListing("f100\t1\tふたごの人形\t1200\t0\t2\t3\ts1\t人形屋\thttps://market.example/f100");
        controller.pause().stop().destroy();

        MainActivity activity = launch();

        RecyclerView list = tab(activity, WatchTabFragment.class).findViewById(R.id.list);
        assertEquals(3, list.getAdapter().getItemCount());
        assertEquals("NEW", rowTitle(list, 0));
        assertEquals(View.VISIBLE, list.getChildAt(0).findViewById(R.id.newImageView).getVisibility());
        assertEquals("ON", rowTitle(list, 1));
        assertEquals(View.GONE, list.getChildAt(1).findViewById(R.id.newImageView).getVisibility());
        assertEquals("OFF", rowTitle(list, 2));
        assertEquals(View.VISIBLE, list.getChildAt(2).findViewById(R.id.watchOff).getVisibility());
    }

    @Test
    public void unreachableBackendShowsFatalDialog() throws Exception {
        backend.stop();
        MainActivity activity = launch();

        AlertDialog fatal = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(fatal.isShowing());
        assertEquals(activity.getString(R.string.dialog_api_fatalerror), org.robolectric.Shadows.shadowOf(fatal).getMessage().toString());
    }

    private static String shadowTitle(AlertDialog dialog) {
        return org.robolectric.Shadows.shadowOf(dialog).getTitle().toString();
    }

    private static String rowTitle(RecyclerView list, int position) {
        return ((TextView) list.getChildAt(position).findViewById(R.id.titleTextView)).getText().toString();
    }
}
