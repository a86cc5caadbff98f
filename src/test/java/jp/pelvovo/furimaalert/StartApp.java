/*
 * Runs the app once for a person to look at, outside any assertion. It starts the backend with
 * port argument 0 and the stubs/server/data folder, and hands its URL to the app as a system
 * property. It then builds the manifest's launcher activity and pumps the main looper until
 * start-up has settled. Finally it prints every visible text of the window and of any showing
 * dialog, and draws both into one PNG. The finally block stops the backend even when the launch,
 * the wait or the file write throws.
 */
package jp.pelvovo.furimaalert;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import backend.FurimaBackend;

/**
 * The README's start command: starts the backend stand-in, launches the app's launcher activity
 * under Robolectric, prints the texts on its screen and saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        FurimaBackend backend = FurimaBackend.start(0, Paths.get("stubs/server/data"));
        // Set before the activity is built, because start-up already sends requests and must find
        // the backend's address.
        System.setProperty("furimaalert.backend", backend.baseUrl());
        try {
            // The activity class comes from the manifest's launcher entry, not from a fixed name,
            // so the command follows whatever is declared as the launcher.
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            // asSubclass throws ClassCastException if the launcher class is not an Activity.
            Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup() takes the activity through create, start, resume and visible before the wait
            // below.
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // start-up ends with the watch tab asking for its new-item counts
            long deadline = System.currentTimeMillis() + 20000;
            // Long.MAX_VALUE means the request has not been seen yet, so at first only the 20 s
            // deadline ends the loop.
            long settled = Long.MAX_VALUE;
            while (System.currentTimeMillis() < Math.min(deadline, settled)) {
                // Each pass runs the main looper's posted work, then sleeps 20 ms so background
                // work can progress. Once a /newitemcount.php request is logged, one more second
                // is allowed for its reply. For example, a request seen at 3 s ends the loop near
                // 4 s, and no request ends it at 20 s.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
                // The settled check keeps the first sighting fixed; without it every pass would
                // push the end a second later and the loop would run to the deadline.
                if (settled == Long.MAX_VALUE && backend.requests().stream().anyMatch(r -> r.startsWith("/newitemcount.php"))) {
                    settled = System.currentTimeMillis() + 1000;
                }
            }
            System.out.println("== " + launcher.getSimpleName() + " ==");
            View screen = activity.getWindow().getDecorView();
            printTexts(screen);
            // getLatestDialog returns the last dialog created, which may already be dismissed,
            // hence the isShowing checks.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (dialog != null && dialog.isShowing()) {
                System.out.println("== dialog ==");
                printTexts(dialog.getWindow().getDecorView());
            }
            // createBitmap rejects a zero width or height, so this relies on setup() having laid
            // out the window.
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            screen.draw(canvas);
            if (dialog != null && dialog.isShowing()) {
                View dialogView = dialog.getWindow().getDecorView();
                // Centres the dialog over the screen by half the size difference, e.g. a 320x480
                // screen and a 280x200 dialog give an offset of (20, 140).
                canvas.translate((screen.getWidth() - dialogView.getWidth()) / 2f, (screen.getHeight() - dialogView.getHeight()) / 2f);
                dialogView.draw(canvas);
            }
            // FileOutputStream throws if the target directory does not exist.
            File out = new File("target/screen.png");
            try (FileOutputStream fos = new FileOutputStream(out)) {
                // PNG is lossless, so the quality value 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            }
            System.out.println("== saved " + out.getPath() + " ==");
        } finally {
            backend.stop();
        }
    }

    /**
     * Depth-first walk that prints the non-empty text of each TextView, including subclasses such
     * as buttons, in child order. A subtree that is not shown, or has no part on screen
     * (getGlobalVisibleRect false), is skipped whole.
     */
    private static void printTexts(View view) {
        if (!view.isShown() || !view.getGlobalVisibleRect(new android.graphics.Rect())) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                System.out.println(text);
            }
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
