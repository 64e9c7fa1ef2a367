/*
 * Checks the game install. A zip built in memory holds a directory entry, a game data file of
 * chosen size and a small ini file; it is served as the archive, and InstallActivity runs until it
 * finishes. The first test goes through the home screen, where Play with the game missing shows
 * the update label and starts InstallActivity for a result; it then feeds RESULT_OK back so main
 * shows the play label. The other tests start InstallActivity directly to cover three cases: an
 * archive under one block, a screen destroyed mid-download, and no archive served. Outcomes are
 * read from files under root, the result code, text views and toasts.
 */
package com.zalrolio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.zalrolio.HostedTest;
import com.zalrolio.launcher.activity.InstallActivity;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** L5: Play while the game is missing installs cache.zip, and the launcher then shows JUGAR. */
public class InstallTest extends HostedTest {

    /** A cache.zip with the downloand folder and game data of the given size. */
    private static byte[] cacheZip(int gameBytes) throws Exception {
        // Seeding Random with 7 gives the same bytes on every run, and random bytes barely
        // compress, so the zip stays a little over gameBytes; the first test depends on that to
        // get an archive above 8 MiB.
        byte[] gameData = new byte[gameBytes];
        new Random(7).nextBytes(gameData);
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Each putNextEntry closes the previous entry. Closing the stream finishes the last
            // entry and writes the central directory before toByteArray reads the bytes.
            out.putNextEntry(new ZipEntry("downloand/"));
            out.putNextEntry(new ZipEntry("texdb/gta3.txd"));
            out.write(gameData);
            out.putNextEntry(new ZipEntry("SAMP/samp.ini"));
            out.write("[client]\n".getBytes("UTF-8"));
        }
        return zip.toByteArray();
    }

    /**
     * The same start-up as the other launcher tests: an unlocked client config, then a wait for a
     * fully shown play button.
     */
    private MainActivity home() throws Exception {
        serve("launcher.example", "/data/client.json", "{\"locked\": false}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View play = main.findViewById(R.id.button_play);
        waitFor("the home screen", () -> play.isShown() && play.getAlpha() == 1f);
        return main;
    }

    @Test
    public void installDownloadsCacheInBlocksAndTheLauncherThenShowsPlay() throws Exception {
        // 9 MiB of game data yields an archive above 8 MiB, which the test name ties to
        // downloading in more than one block; the assert guards that size.
        byte[] cache = cacheZip(9 * 1024 * 1024);
        assertTrue(cache.length > 8 * 1024 * 1024);
        serve("files.example", "/data/cache.zip", cache);
        MainActivity main = home();
        // With no game installed, the button offers the update label rather than play.
        assertEquals("ACTUALIZAR", text(main, R.id.button_play));

        main.findViewById(R.id.button_play).performClick();
        idle(100);
        // The click must start InstallActivity for a result, so that the later receiveResult
        // reaches main.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(InstallActivity.class.getName(), request.intent.getComponent().getClassName());

        // Building the activity with the captured intent runs the install the way main started it.
        ActivityController<InstallActivity> install =
                Robolectric.buildActivity(InstallActivity.class, request.intent).setup();
        waitFor("the install", () -> install.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(install.get()).getResultCode());
        assertEquals("Actualización completada", text(install.get(), R.id.loading_text));
        assertEquals("Descargando: Descarga completada (100%)", text(install.get(), R.id.loading_file));
        assertEquals(100f, ((RoundCornerProgressBar) install.get().findViewById(R.id.progress_bar)).getProgress(), 0f);
        // PlayTest writes this same file with this same text to set up an installed game.
        assertEquals("created by fteam (ferkus team)",
                new String(Files.readAllBytes(new File(root, "fteam.txt").toPath()), "UTF-8"));
        // The extracted data keeps its original length, and the downloaded archive is removed
        // after unpacking.
        assertEquals(9 * 1024 * 1024, new File(root, "texdb/gta3.txd").length());
        assertTrue(new File(root, "SAMP/samp.ini").isFile());
        assertFalse(new File(root, "cache.zip").exists());

        // Delivering RESULT_OK to main makes it switch to the play label and the ready hint.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        idle(1000);
        assertEquals("JUGAR", text(main, R.id.button_play));
        assertEquals("Listo para jugar", text(main, R.id.action_status_hint));
    }

    @Test
    public void archiveShorterThanOneBlockInstallsToo() throws Exception {
        // 3 MiB gives an archive smaller than one block, so the whole download fits inside its
        // first block.
        serve("files.example", "/data/cache.zip", cacheZip(3 * 1024 * 1024));
        ActivityController<InstallActivity> install = Robolectric.buildActivity(InstallActivity.class).setup();
        waitFor("the install", () -> install.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(install.get()).getResultCode());
        assertEquals(3 * 1024 * 1024, new File(root, "texdb/gta3.txd").length());
    }

    @Test
    public void destroyedScreenStopsItsDownloadSoTheNextOneInstallsAlone() throws Exception {
        serve("files.example", "/data/cache.zip", cacheZip(9 * 1024 * 1024));
        // The screen is created and destroyed without being started or resumed. The loop then
        // alternates looper idling with real sleeps, giving about three seconds in which a
        // download that was not stopped would have finished.
        Robolectric.buildActivity(InstallActivity.class).create().destroy();
        for (int step = 0; step < 30; step++) {
            idle(100);
            Thread.sleep(100);
        }
        // No extracted file and no toast mean the destroyed screen neither installed anything nor
        // reported an error.
        assertFalse(new File(root, "texdb/gta3.txd").exists());
        assertNull(ShadowToast.getLatestToast());

        // A second screen on the same served archive still completes, so the stopped download left
        // nothing in its way.
        ActivityController<InstallActivity> install = Robolectric.buildActivity(InstallActivity.class).setup();
        waitFor("the install", () -> install.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(install.get()).getResultCode());
        assertEquals(9 * 1024 * 1024, new File(root, "texdb/gta3.txd").length());
    }

    @Test
    public void missingArchiveEndsTheInstallWithItsError() throws Exception {
        // Nothing is served for the archive here, so the download fails. The toast carries the
        // download error prefix, and the marker file is never written.
        ActivityController<InstallActivity> install = Robolectric.buildActivity(InstallActivity.class).setup();
        waitFor("the failed install", () -> install.get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Error en la descarga: "));
        assertFalse(new File(root, "fteam.txt").exists());
    }
}
