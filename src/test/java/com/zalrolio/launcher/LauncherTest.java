/*
 * Covers start-up of the main launcher screen, the client lock, the server status on the home
 * screen, the social buttons and the shine drawn on the play button. A served client config
 * decides the path. Unlocked leads to the home screen. Locked makes MainActivity finish and start
 * ClientActivity, which shows a lock message read from a separately served lock status. The status
 * tests read a stubbed info server through the status and player count views, and stop the stub to
 * turn the next check offline. The shine test draws a ShineButton into a bitmap at a chosen moment
 * of its animation cycle.
 */
package com.zalrolio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.View;

import com.zalrolio.HostedTest;
import com.zalrolio.launcher.activity.ClientActivity;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.launcher.ui.ShineButton;
import com.zalrolio.online.R;
import com.zalrolio.stubs.InfoServer;

import org.junit.Test;
import org.robolectric.Robolectric;

/** L1 start-up and the client lock, L3 the server status, L8 the social links. */
public class LauncherTest extends HostedTest {

    /**
     * Takes the client config JSON so each test picks locked or unlocked before the activity is
     * built.
     */
    private MainActivity startLauncher(String clientJson) throws Exception {
        serve("launcher.example", "/data/client.json", clientJson);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View play = main.findViewById(R.id.button_play);
        waitFor("the home screen", () -> play.isShown() && play.getAlpha() == 1f);
        return main;
    }

    @Test
    public void unlockedClientShowsHomeWithItsStatus() throws Exception {
        MainActivity main = startLauncher("{\"locked\": false}");

        // Once home is shown, the loading overlay is GONE, not merely invisible.
        assertEquals(View.GONE, main.findViewById(R.id.launcher_loading_overlay).getVisibility());
        assertEquals("ACTUALIZAR", text(main, R.id.button_play));
        assertEquals("Actualización necesaria", text(main, R.id.action_status_hint));
        // The status comes from the stub info server, shown as its players over its maximum.
        waitFor("the server status", () -> text(main, R.id.city_status).equals("ONLINE"));
        assertEquals("12/100", text(main, R.id.server_players));
        // No activity was started from the application, so an unlocked client stays on main.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void statusTurnsOfflineWhenTheServerStopsAnswering() throws Exception {
        MainActivity main = startLauncher("{\"locked\": false}");
        waitFor("the server status", () -> text(main, R.id.city_status).equals("ONLINE"));

        // After the stub stops, idling 30 seconds moves the clock past the next check; the player
        // count then falls back to dashes.
        InfoServer.stop();
        idle(30_000);
        waitFor("the next check", () -> text(main, R.id.city_status).equals("OFFLINE"));
        assertEquals("—/—", text(main, R.id.server_players));
    }

    @Test
    public void lockedClientShowsTheLockMessage() throws Exception {
        serve("launcher.example", "/data/client.json", "{\"locked\": true}");
        serve("lock-status.example", "/index.json", "{\"locked\": true, \"message\": \"Volvemos a las 18:00\"}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A locked client makes main finish and start ClientActivity through the application; that
        // intent is then used to build the lock screen.
        waitFor("the lock", main::isFinishing);
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ClientActivity.class.getName(), started.getComponent().getClassName());

        ClientActivity client = Robolectric.buildActivity(ClientActivity.class, started).setup().get();
        // The message comes from the lock status JSON, not from the client config.
        waitFor("the lock message", () -> text(client, R.id.lock_message).equals("Volvemos a las 18:00"));
    }

    @Test
    public void lockScreenFallsBackToItsOwnTextWhenTheMessageIsMissing() throws Exception {
        // The lock status has no message field, and ClientActivity is built directly, without an
        // intent from main.
        serve("lock-status.example", "/index.json", "{\"locked\": true}");
        ClientActivity client = Robolectric.buildActivity(ClientActivity.class).setup().get();
        waitFor("the default text", () -> text(client, R.id.lock_message)
                .equals("Cliente temporariamente desativado. Inténtalo de nuevo más tarde."));
    }

    @Test
    public void socialButtonsOpenTheirPages() throws Exception {
        MainActivity main = startLauncher("{\"locked\": false}");
        // The buttons and pages arrays pair by index; each click must start an ACTION_VIEW for its
        // page.
        int[] buttons = {R.id.button_discord, R.id.button_instagram, R.id.button_youtube};
        String[] pages = {"https://discord.gg/example", "https://www.instagram.com/example_launcher",
                "https://www.youtube.com/@examplelauncher"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            idle(100);
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, opened.getAction());
            assertEquals(pages[i], opened.getDataString());
        }
        // The social row is still shown after every click, so opening a page does not leave main.
        assertTrue(main.findViewById(R.id.social_layout).isShown());
    }

    @Test
    public void playButtonShineShowsDuringItsSweep() {
        // Laid out at 300 by 48 over a black background, against which the shine's red is
        // measured.
        ShineButton button = new ShineButton(app);
        button.setBackgroundColor(Color.BLACK);
        button.layout(0, 0, 300, 48);
        // 335 ms into its 4200 ms cycle the shine is brightest at x 90, half way down.
        idle(4200 - SystemClock.uptimeMillis() % 4200 + 335);
        // The idle above moves uptime to 335 ms past the next multiple of 4200. For example, at
        // uptime 10000, 10000 % 4200 is 1600, so it idles 2600 + 335 = 2935 and lands on 12935,
        // which is 3 × 4200 + 335.
        Bitmap frame = Bitmap.createBitmap(300, 48, Bitmap.Config.ARGB_8888);
        // Drawing straight into a Canvas renders the frame at the current animation time without
        // attaching the button to a window.
        button.draw(new Canvas(frame));
        // The halo is even about x 150, so x 210 shows the same button without the shine.
        assertTrue(Color.red(frame.getPixel(89, 24)) > Color.red(frame.getPixel(210, 24)) + 30);
    }
}
