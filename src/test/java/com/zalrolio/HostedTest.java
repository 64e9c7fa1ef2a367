package com.zalrolio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalrolio.launcher.activity.ApkUpdateActivity;
import com.zalrolio.launcher.activity.InstallActivity;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.launcher.activity.UpdateActivity;
import com.zalrolio.online.ShadowSAMP;
import com.zalrolio.start.Host;
import com.zalrolio.stubs.DataServer;
import com.zalrolio.stubs.InfoServer;

import io.flutter.plugin.common.MethodChannel;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs each test on a fresh game folder, with the host and the stand-in servers of the start. */
@RunWith(RobolectricTestRunner.class)
public abstract class HostedTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected Application app;
    protected File root;
    protected File data;

    @Before
    public void startHost() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Host.install();
        root = new File(Host.ROOT);
        delete(root);
        root.mkdirs();
        data = folder.newFolder("data");
        DataServer.serve(data);
        InfoServer.answer(12, 100);
        ShadowSAMP.CALLS.clear();
        MethodChannel.SENT.clear();
        // A process keeps one data folder, but each test has its own: FileProvider forgets the last.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        // Each screen holds back its toasts for two seconds; a test starts with none held.
        for (Class<?> screen : new Class<?>[]{MainActivity.class, InstallActivity.class,
                UpdateActivity.class, ApkUpdateActivity.class}) {
            ReflectionHelpers.setStaticField(screen, "isToastShown", false);
        }
    }

    /** Puts a file on the data server, as https://host/path. */
    protected File serve(String host, String path, byte[] content) throws Exception {
        File file = new File(data, host + path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        return file;
    }

    protected File serve(String host, String path, String content) throws Exception {
        return serve(host, path, content.getBytes("UTF-8"));
    }

    /** Runs the main looper while the app's other threads work, until done holds. */
    protected static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
        for (int step = 0; step < 300; step++) {
            if (done.getAsBoolean()) {
                return;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(30);
        }
        fail("timed out waiting for " + what);
    }

    protected static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    protected static String text(Activity screen, int id) {
        return text(screen.getWindow().getDecorView(), id);
    }

    protected static String text(View screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The shown view under root whose text is exactly the given one, or null. */
    protected static View viewWithText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    protected static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        file.delete();
    }
}
