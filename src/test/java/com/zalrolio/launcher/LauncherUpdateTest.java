/*
 * Tests the launcher's update of itself in two ways. Through MainActivity, a served update JSON
 * carrying a version code, the APK's URL, size and SHA-256 makes an update dialog appear. From
 * that dialog, updating downloads the APK, checks it and hands it to the installer through a
 * content URI; later goes on to the home screen; and a hash mismatch shows a retry.
 * ApkUpdateActivity is started directly with URL and version extras. It is expected either to keep
 * each version under its own file in the updates folder and start the installer, or to refuse a
 * file not signed as this app. The build's own APK, located through a system property, is served
 * as the new version.
 */
package com.zalrolio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;

import com.zalrolio.HostedTest;
import com.zalrolio.launcher.activity.ApkUpdateActivity;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;

/** L2 the launcher's own update, and L9 ApkUpdateActivity. */
public class LauncherUpdateTest extends HostedTest {

    /**
     * Written into the update JSON and passed to ApkUpdateActivity; it points at the path serveApk
     * serves.
     */
    private static final String APK_URL = "https://launcher.example/data/launcher.apk";

    /** This launcher's APK, as the build made it, served as the new version. */
    private byte[] serveApk() throws Exception {
        // The app.apk property must be set when these tests run; otherwise getProperty returns
        // null and new File(null) throws NullPointerException.
        byte[] apk = Files.readAllBytes(new File(System.getProperty("app.apk")).toPath());
        serve("launcher.example", "/data/launcher.apk", apk);
        return apk;
    }

    /**
     * Kept so that laterGoesOnToTheHomeScreen can check the home screen of the activity
     * updateDialog built.
     */
    private MainActivity launcher;

    /**
     * size and sha256 go into the JSON unchanged; laterGoesOnToTheHomeScreen passes an empty hash
     * and -1 and never downloads.
     */
    private Dialog updateDialog(String sha256, long size) throws Exception {
        serve("launcher.example", "/data/client.json", "{\"locked\": false}");
        serve("launcher.example", "/data/launcher_update.json", "{\"versionCode\": 2, \"versionName\": \"1.1.0\", "
                + "\"url\": \"" + APK_URL + "\", \"size\": " + size + ", \"sha256\": \"" + sha256 + "\"}");
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A one-element array lets the lambda store what it finds; the loop keeps the last shown
        // dialog that holds the update button text.
        Dialog[] update = new Dialog[1];
        waitFor("the update dialog", () -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (viewWithText(window(dialog), "Actualizar ahora") != null) {
                    update[0] = dialog;
                }
            }
            return update[0] != null;
        });
        return update[0];
    }

    private static View window(Dialog dialog) {
        return dialog.getWindow().getDecorView();
    }

    /**
     * Formats each digest byte as two lowercase hex digits, giving 64 characters; %02x on a
     * negative byte adds 256, so -1 prints as "ff".
     */
    private static String sha256(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    @Test
    public void newerVersionDownloadsChecksAndHandsTheApkToTheInstaller() throws Exception {
        byte[] apk = serveApk();
        Dialog dialog = updateDialog(sha256(apk), apk.length);
        // The dialog title ends with versionName from the JSON.
        assertNotNull(viewWithText(window(dialog), "Galaxy City 1.1.0"));

        viewWithText(window(dialog), "Actualizar ahora").performClick();
        // peek waits without consuming the intent, then get takes it for the checks.
        waitFor("the installer", () -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The URI names a file built from versionCode 2, and the read grant flag lets the
        // installer open it through the provider.
        assertEquals("content://com.zalrolio.online.provider/launcher_updates/GalaxyCity_2.apk",
                install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void laterGoesOnToTheHomeScreen() throws Exception {
        Dialog dialog = updateDialog("", -1);
        viewWithText(window(dialog), "Mas tarde").performClick();
        assertFalse(dialog.isShowing());
        waitFor("the home screen", () -> launcher.findViewById(R.id.button_play).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void damagedDownloadIsRefused() throws Exception {
        byte[] apk = serveApk();
        // The real APK is served at its right size but the hash is of other bytes, so only the
        // hash check can fail.
        Dialog dialog = updateDialog(sha256("another file".getBytes()), apk.length);
        viewWithText(window(dialog), "Actualizar ahora").performClick();
        // The dialog stays open with a retry button and the damaged-file message, and no installer
        // is started.
        waitFor("the refusal", () -> viewWithText(window(dialog), "Reintentar") != null);
        assertNotNull(viewWithText(window(dialog),
                "No se pudo actualizar: el archivo descargado esta danado, intentalo otra vez"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    /**
     * Kept so the refusal test can destroy the first screen before starting the next one.
     */
    private ActivityController<ApkUpdateActivity> apkUpdate;

    /**
     * Returns the next activity started from the application once the screen finishes, or null
     * when it started none.
     */
    private Intent runApkUpdate(String version) throws Exception {
        Intent intent = new Intent(app, ApkUpdateActivity.class)
                .putExtra("update_url", APK_URL).putExtra("new_version", version);
        apkUpdate = Robolectric.buildActivity(ApkUpdateActivity.class, intent).setup();
        waitFor("the update screen to finish", apkUpdate.get()::isFinishing);
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void apkUpdateDownloadsEachVersionAndInstallsIt() throws Exception {
        serveApk();
        // Versions 1.0.9 and 1.1.0 become file names with dots turned to underscores, so both
        // files stay side by side and the folder ends up holding two.
        Intent first = runApkUpdate("1.0.9");
        assertEquals("content://com.zalrolio.online.provider/updates/launcher_update_1_0_9.apk",
                first.getDataString());

        Intent second = runApkUpdate("1.1.0");
        assertEquals(Intent.ACTION_VIEW, second.getAction());
        assertEquals("application/vnd.android.package-archive", second.getType());
        assertEquals("content://com.zalrolio.online.provider/updates/launcher_update_1_1_0.apk",
                second.getDataString());
        assertEquals(2, app.getExternalFilesDir("updates").list().length);
        assertEquals("Instalando la actualización del launcher…", text(apkUpdate.get(), R.id.loading_text));
    }

    @Test
    public void apkUpdateRefusesAFileThatIsNotThisAppSigned() throws Exception {
        // A plain text body is not an APK, so it is refused: no installer starts and no file is
        // left in updates.
        serve("launcher.example", "/data/launcher.apk", "not an APK");
        assertNull(runApkUpdate("1.1.0"));
        assertEquals("El APK descargado no es una actualización válida del launcher",
                ShadowToast.getTextOfLatestToast());
        assertEquals(0, app.getExternalFilesDir("updates").list().length);

        // Once that screen is gone, the next one still shows its toast.
        apkUpdate.destroy();
        // With the first screen destroyed and the looper idled, the second refusal must add its
        // own toast, making two in total.
        idle(3000);
        assertNull(runApkUpdate("1.1.0"));
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
