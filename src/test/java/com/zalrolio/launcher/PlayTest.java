/*
 * Covers pressing play on the home screen with an installed game and a kept account, and the game
 * update that runs first when the served update JSON announces one. signedInHome writes the marker
 * file, serves the client and update JSON, signs in through AccountTest's helper and waits for the
 * play label. With no update, play writes the account and server into SAMP/settings.ini, installs
 * resources and starts the SAMP activity; a later MainActivity removes the password and key lines.
 * With an update, play first starts UpdateActivity for a result. UpdateActivity unpacks the zip,
 * writes the version, loops music and posts an ongoing notification before returning RESULT_OK.
 * The last test uses UpdateActivity's settings dialog and an archive that is never served.
 */
package com.zalrolio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.zalrolio.HostedTest;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.launcher.activity.UpdateActivity;
import com.zalrolio.online.R;
import com.zalrolio.online.SAMP;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** L7 Play and L6 the game update before it. */
public class PlayTest extends HostedTest {

    /** The launcher over an installed game, with an account kept through the prompt. */
    private MainActivity signedInHome(String updateJson) throws Exception {
        // InstallTest expects this file with this text after an install, so here the launcher
        // starts over an installed game.
        Files.write(new File(root, "fteam.txt").toPath(), "created by fteam (ferkus team)".getBytes("UTF-8"));
        serve("launcher.example", "/data/client.json", "{\"locked\": false}");
        serve("launcher.example", "/data/update.json", updateJson);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Waits only for the prompt to exist, not to be showing, then keeps the account with the
        // positive button.
        waitFor("the sign-in prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AccountTest.signIn(ShadowAlertDialog.getLatestAlertDialog(), "jugador@galaxy.city", "secreto1",
                AlertDialog.BUTTON_POSITIVE);
        View play = main.findViewById(R.id.button_play);
        waitFor("the home screen", () -> play.isShown() && play.getAlpha() == 1f);
        // The play label shows both that the game counts as installed and that the account was
        // kept.
        assertEquals("JUGAR", text(main, R.id.button_play));
        return main;
    }

    @Test
    public void playWritesTheAccountPreparesResourcesAndStartsTheGame() throws Exception {
        // With update false, play goes straight to the game.
        MainActivity main = signedInHome("{\"update\": false, \"version\": \"1.0.0\"}");
        main.findViewById(R.id.button_play).performClick();
        waitFor("the game", () -> shadowOf(main).peekNextStartedActivity() != null);

        assertEquals(SAMP.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        // The toast counts five resources, the same number AssetPreparerTest sees repaired on a
        // first prepare into an empty root.
        assertEquals("Galaxy City: recursos instalados (5).", ShadowToast.getTextOfLatestToast());
        List<String> settings = Files.readAllLines(new File(root, "SAMP/settings.ini").toPath());
        assertTrue(settings.contains("server = 127.0.0.1"));
        assertTrue(settings.contains("host = 127.0.0.1"));
        assertTrue(settings.contains("port = 8888"));
        assertTrue(settings.contains("dmode = login"));
        assertTrue(settings.contains("dmail = jugador@galaxy.city"));
        assertTrue(settings.contains("dpass = secreto1"));
        // The name and key lines are matched by pattern rather than by value: a fixed prefix plus
        // eight letters from a to p, and 32 lowercase hex digits.
        assertTrue(settings.stream().anyMatch(line -> line.matches("name = Galaxy_[a-p]{8}")));
        assertTrue(settings.stream().anyMatch(line -> line.matches("dkey = [0-9a-f]{32}")));

        // The game ends and the launcher starts anew: the password and key leave the file.
        Robolectric.buildActivity(MainActivity.class).setup();
        settings = Files.readAllLines(new File(root, "SAMP/settings.ini").toPath());
        assertFalse(settings.contains("dpass = secreto1"));
        assertFalse(settings.stream().anyMatch(line -> line.matches("dkey = [0-9a-f]{32}")));
    }

    @Test
    public void playWithAnotherVersionAnnouncedUpdatesTheGameFirst() throws Exception {
        // The update zip holds a single ini file under SAMP, enough to check that extraction ran.
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("SAMP/galaxy.ini"));
            out.write("[galaxy]\nversion = 2\n".getBytes("UTF-8"));
        }
        serve("launcher.example", "/data/update.zip", zip.toByteArray());
        // update true with a new version makes play start UpdateActivity, passing the update zip's
        // address as update_url.
        MainActivity main = signedInHome("{\"update\": true, \"version\": \"2.0.0\"}");

        main.findViewById(R.id.button_play).performClick();
        waitFor("the update", () -> shadowOf(main).peekNextStartedActivity() != null);
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(UpdateActivity.class.getName(), request.intent.getComponent().getClassName());
        assertEquals("https://launcher.example/data/update.zip", request.intent.getStringExtra("update_url"));

        // Built from main's request intent, so its result can be returned through receiveResult.
        ActivityController<UpdateActivity> update =
                Robolectric.buildActivity(UpdateActivity.class, request.intent).setup();
        // Tapping the download notification brings this screen back instead of a new one.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Activity.NOTIFICATION_SERVICE))
                .getNotification(2);
        // The notification posted with id 2 is the ongoing download; its tap intent must carry
        // SINGLE_TOP and must not carry CLEAR_TASK.
        int tapFlags = shadowOf(ongoing.contentIntent).getSavedIntent().getFlags();
        assertEquals(0, tapFlags & Intent.FLAG_ACTIVITY_CLEAR_TASK);
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP, tapFlags & Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Reads the player from the private field named campinaMusic by reflection, so renaming
        // that field breaks this test.
        MediaPlayer music = ReflectionHelpers.getField(update.get(), "campinaMusic");
        assertTrue(music.isPlaying());
        assertTrue(music.isLooping());
        waitFor("the update to finish", () -> update.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(update.get()).getResultCode());
        assertEquals("Actualización completada", text(update.get(), R.id.loading_text));
        // version.txt holds exactly the announced version, and the downloaded zip is removed after
        // unpacking.
        assertEquals("2.0.0", new String(Files.readAllBytes(new File(root, "version.txt").toPath()), "UTF-8"));
        assertTrue(new File(root, "SAMP/galaxy.ini").isFile());
        assertFalse(new File(root, "update.zip").exists());
        update.destroy();
        // Destroying the screen must release the player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(music).getState());

        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, new Intent());
        // On RESULT_OK, main toasts success and leaves play enabled.
        assertEquals("¡Actualización instalada correctamente!", ShadowToast.getTextOfLatestToast());
        assertTrue(main.findViewById(R.id.button_play).isEnabled());
    }

    @Test
    public void updateScreenGearStoresTheGameSettingsAndAMissingArchiveEndsTheUpdate() throws Exception {
        // Nothing is served for update.zip in this test, so the download is expected to fail.
        Intent intent = new Intent().putExtra("update_url", "https://launcher.example/data/update.zip")
                .putExtra("new_version", "2.0.0");
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, intent).setup().get();
        update.findViewById(R.id.update_settings_button).performClick();
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        // Idling lets the list dialog settle before item 0 and item 1 are clicked.
        idle(100);
        shadowOf(settings).clickOnItem(0);
        shadowOf(settings).clickOnItem(1);

        // Each getBoolean default is the opposite of the expected value, so each assert passes
        // only if the click actually stored its key.
        assertFalse(update.getSharedPreferences("launcher_settings", Activity.MODE_PRIVATE)
                .getBoolean("microfone", true));
        assertTrue(update.getSharedPreferences("launcher_settings", Activity.MODE_PRIVATE)
                .getBoolean("fps", false));

        // The missing archive ends the update with RESULT_CANCELED and no version file written.
        waitFor("the failed update", update::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(update).getResultCode());
        assertFalse(new File(root, "version.txt").exists());
    }
}
