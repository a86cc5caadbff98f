package jp.pelvovo.furimaalert;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import backend.FurimaBackend;
import jp.pelvovo.furimaalert.fragment.OtherTabFragment;
import jp.pelvovo.furimaalert.fragment.TabChildFragment;
import jp.pelvovo.furimaalert.fragment.WatchTabFragment;

/**
 * Runs the app against a fresh backend stand-in (with its own copy of the data files) for each
 * test. AsyncTasks run in place, so one idle() of the main looper finishes a chain of API calls.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected FurimaBackend backend;
    protected Path dataDir;
    protected ActivityController<MainActivity> controller;

    @Before
    public void startBackend() throws Exception {
        dataDir = Files.createTempDirectory("backend-data");
        for (File file : new File("stubs/server/data").listFiles()) {
            Files.copy(file.toPath(), dataDir.resolve(file.getName()));
        }
        backend = FurimaBackend.start(0, dataDir);
        System.setProperty("furimaalert.backend", backend.baseUrl());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the app's process-wide state, which a new process would start without
        resetStatic(FurimaAlert.class, "gWatchSettingList", null);
        resetStatic(FurimaAlert.class, "gLocalizedStringsList", null);
        resetStatic(FurimaAlert.class, "gNews", null);
        resetStatic(WatchTabFragment.class, "intentWatchId", null);
        resetStatic(WatchTabFragment.class, "intentSearchId", null);
        resetStatic(WatchTabFragment.class, "intentSeller", null);
        resetStatic(OtherTabFragment.class, "intentViewId", "");
    }

    @After
    public void stopBackend() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.stop();
        System.clearProperty("furimaalert.backend");
    }

    private static void resetStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Launches the app as the launcher does, and runs its start-up calls. */
    protected MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return launch(intent);
    }

    protected MainActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        idle();
        return controller.get();
    }

    /** Starts the app again, as it learns of changes made elsewhere at its start. */
    protected MainActivity relaunch() {
        controller.pause().stop().destroy();
        controller = null;
        return launch();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(View view) {
        assertTrue("not clickable: " + view, view.performClick());
        idle();
    }

    /** Waits for work on other threads (the push token, pushes), idling the main looper. */
    protected static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < deadline);
            idle();
            Thread.sleep(10);
        }
    }

    /** The requests the backend got for one call, e.g. "registwatch". */
    protected long count(String call) {
        return backend.requests().stream().filter(r -> r.startsWith("/" + call + ".php")).count();
    }

    protected String last(String call) {
        String found = null;
        for (String request : backend.requests()) {
            if (request.startsWith("/" + call + ".php")) {
                found = request;
            }
        }
        return found;
    }

    /** Calls the backend directly, as another device of the same user would. */
    protected String call(String pathAndQuery) throws Exception {
        java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(backend.baseUrl() + pathAndQuery).openConnection();
        try (java.io.InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The root view of the tab fragment of that class. */
    protected View tab(MainActivity activity, Class<?> tabClass) {
        for (androidx.fragment.app.Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (tabClass.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no tab " + tabClass);
    }

    /** The screen on top of a tab's stack of child screens, or null when the tab shows its own. */
    protected static Fragment top(MainActivity activity, Class<?> tabClass) {
        Fragment found = null;
        for (Fragment tab : activity.getSupportFragmentManager().getFragments()) {
            if (tabClass.isInstance(tab)) {
                for (Fragment child : tab.getChildFragmentManager().getFragments()) {
                    if (child instanceof TabChildFragment) {
                        found = child;
                    }
                }
            }
        }
        return found;
    }

    /** The toolbar's title. */
    protected static String title(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.titleTextView)).getText().toString();
    }

    /** The titles of the list's rows on screen, top to bottom. */
    protected static List<String> rowTitles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.titleTextView)).getText().toString());
        }
        return titles;
    }

    /**
     * A real swipe can't be driven through Robolectric's touch events, so this calls the
     * ItemTouchHelper callback the fragment attached, as ItemTouchHelper does when a swipe ends.
     */
    protected static void swipeLeft(RecyclerView list, int position) throws Exception {
        for (int i = 0; i < list.getItemDecorationCount(); i++) {
            if (list.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
                field.setAccessible(true);
                ItemTouchHelper.Callback callback = (ItemTouchHelper.Callback) field.get(list.getItemDecorationAt(i));
                callback.onSwiped(list.findViewHolderForAdapterPosition(position), ItemTouchHelper.LEFT);
                idle();
                return;
            }
        }
        throw new AssertionError("no ItemTouchHelper on the list");
    }

    /**
     * Registers a keyword watch for this install's user as another device of the same user would;
     * the app learns of it at its next start. Returns its watch_id.
     */
    protected String registerWatchOnServer(String name, String keyword, boolean enable) throws Exception {
        String answer = call("registwatch.php?user_id=" + SharedData.loadUserId() + "&watch_id=&name=" + enc(name)
                + "&target_furima=0&watch_div=0&keyword=" + enc(keyword) + "&excludeword=&price_min=0&price_max=0&enable=" + (enable ? 1 : 0)
                + "&shipping_payer=0&condition_type=0&condition_dir=0&seller_id=");
        return new JSONObject(answer).getJSONObject("watch").getString("watch_id");
    }

    /** URL-encodes a query value as UTF-8. */
    protected static String enc(String s) throws Exception {
        return java.net.URLEncoder.encode(s, "UTF-8");
    }

    /** Adds a listing to the backend's catalogue: a new arrival. */
    protected void addListing(String line) throws Exception {
        Files.write(dataDir.resolve("catalogue.tsv"), (line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
    }
}
