/*
 * Runs one activity of the app under Robolectric as a phone would, then reports what it shows. The
 * host, the data server and the info server are set up before the activity is built. The main
 * looper is then driven for start.seconds. After that, the window's texts, the showing dialogs,
 * the toasts and the started activities are printed, and a PNG screenshot is written. All input
 * comes from system properties, and only start.players has a default.
 */
package com.zalrolio.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrolio.stubs.DataServer;
import com.zalrolio.stubs.InfoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: runs the activity that start.activity names (MainActivity by default) under
 * Robolectric with the stand-in servers, for start.seconds, then prints what the screen shows and
 * saves a screenshot to start.screenshot. Run it as the README says.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land-hdpi")
public class Start {

    @Test
    public void start() throws Exception {
        Host.install();
        DataServer.serve(new File(System.getProperty("start.data")));
        // start.players has the form "online/max": "12/100" passes 12 and 100 to
        // InfoServer.answer. A value without a slash fails at players[1].
        String[] players = System.getProperty("start.players", "12/100").split("/");
        InfoServer.answer(Integer.parseInt(players[0]), Integer.parseInt(players[1]));

        Class<? extends Activity> type =
                Class.forName(System.getProperty("start.activity")).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume to a visible window, so the
        // decor view has a size for the screenshot.
        Activity activity = Robolectric.buildActivity(type).setup().get();
        run(Long.parseLong(System.getProperty("start.seconds")));

        System.out.println("== " + type.getSimpleName() + " shows:");
        printTexts(activity.getWindow().getDecorView());
        // The shown list is filtered with isShowing, so only dialogs still open are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog:");
                printTexts(dialog.getWindow().getDecorView());
            }
        }
        Application app = RuntimeEnvironment.getApplication();
        for (Toast toast : shadowOf(app).getShownToasts()) {
            System.out.println("== toast: " + ReflectionHelpers.getField(shadowOf(toast), "text"));
        }
        // getNextStartedActivity removes each intent it returns, so the loop drains the queue and
        // ends on null.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            System.out.println("== activity started: " + started);
        }
        screenshot(activity, new File(System.getProperty("start.screenshot")));
    }

    /** Runs the main looper for the given seconds while the app's other threads work. */
    static void run(long seconds) throws InterruptedException {
        // Each step advances the looper clock by 100 ms and sleeps 100 ms of real time, so
        // background threads get about as much wall time as the app's clock: 3 seconds are 30
        // steps.
        for (long step = 0; step < seconds * 10; step++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void printTexts(View view) {
        // isShown is false when the view or any ancestor is not visible, so a hidden subtree is
        // skipped whole.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /** The activity's window with each dialog that shows drawn over it, centred. */
    private static void screenshot(Activity activity, File file) throws Exception {
        View screen = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size, which is why setup() must have run
        // first.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        screen.draw(canvas);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View window = dialog.getWindow().getDecorView();
                // save and restore keep one dialog's translation from carrying over to the next.
                canvas.save();
                // Each dialog is centred on the screen: a 600 px wide dialog on a 1200 px screen
                // starts at x 300.
                canvas.translate((screen.getWidth() - window.getWidth()) / 2f,
                        (screen.getHeight() - window.getHeight()) / 2f);
                window.draw(canvas);
                canvas.restore();
            }
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("== screenshot: " + file);
    }
}
