/*
 * Drives the home screen through the sign-in prompt and checks several things: how the prompt
 * validates the email and password, how the profile chip shows the kept account masked, how
 * changing account clears it, and how an error file left by the game appears in the prompt once.
 * Each test serves an unlocked client config, waits for the prompt dialog, fills its two text
 * fields by position and clicks one of its buttons. The helpers depend on the prompt's view being
 * a LinearLayout whose first child is the email field and whose second is the password field.
 */
package com.zalrolio.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.zalrolio.HostedTest;
import com.zalrolio.launcher.activity.MainActivity;
import com.zalrolio.online.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** L4: the account on this phone, the profile chip, changing account and the game's error. */
public class AccountTest extends HostedTest {

    /**
     * The wait on the play button being shown at full alpha means the home screen's entrance has
     * finished before a test touches it.
     */
    private MainActivity startLauncher() throws Exception {
        serve("launcher.example", "/data/client.json", "{\"locked\": false}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View play = main.findViewById(R.id.button_play);
        waitFor("the home screen", () -> play.isShown() && play.getAlpha() == 1f);
        return main;
    }

    /**
     * Waits for the most recent alert dialog to exist and be showing, then returns it; if a later
     * dialog was shown, that one is returned instead.
     */
    private static AlertDialog prompt() throws InterruptedException {
        waitFor("the sign-in prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The casts throw ClassCastException if the prompt's layout changes, which fails the test at
     * once.
     */
    private static EditText field(AlertDialog prompt, int index) {
        return (EditText) ((LinearLayout) shadowOf(prompt).getView()).getChildAt(index);
    }

    /**
     * Package-visible so PlayTest signs in the same way; the button is an AlertDialog button
     * constant, so one helper covers both the positive and the neutral button.
     */
    static void signIn(AlertDialog prompt, String email, String password, int button) {
        field(prompt, 0).setText(email);
        field(prompt, 1).setText(password);
        prompt.getButton(button).performClick();
    }

    @Test
    public void promptKeepsAValidAccountAndTheChipShowsItMasked() throws Exception {
        MainActivity main = startLauncher();
        AlertDialog prompt = prompt();
        // Before any account is kept, the chip shows the sign-in label.
        assertEquals("Inicia sesión", text(main, R.id.nickname_input));

        // An empty email submitted with the positive button leaves the prompt open and puts an
        // error on the email field.
        signIn(prompt, "", "secreto1", AlertDialog.BUTTON_POSITIVE);
        assertTrue(prompt.isShowing());
        assertEquals("Escribe tu correo", field(prompt, 0).getError().toString());

        // The neutral button also keeps a valid account. The chip then shows the first two
        // characters of the local part, three asterisks and the unchanged domain, so "jugador"
        // becomes "ju***".
        signIn(prompt, "jugador@galaxy.city", "secreto1", AlertDialog.BUTTON_NEUTRAL);
        assertFalse(prompt.isShowing());
        assertEquals("ju***@galaxy.city", text(main, R.id.nickname_input));
    }

    @Test
    public void promptRefusesMalformedFields() throws Exception {
        startLauncher();
        AlertDialog prompt = prompt();

        // Every malformed submit goes to the same open prompt. An email without "@" fails its
        // check and an empty password gets its own error. A five-character password still sets
        // some error, but its text is not pinned.
        signIn(prompt, "jugador.galaxy.city", "secreto1", AlertDialog.BUTTON_POSITIVE);
        assertEquals("El correo no es válido", field(prompt, 0).getError().toString());
        signIn(prompt, "jugador@galaxy.city", "", AlertDialog.BUTTON_POSITIVE);
        assertEquals("Escribe tu contraseña", field(prompt, 1).getError().toString());
        signIn(prompt, "jugador@galaxy.city", "corta", AlertDialog.BUTTON_POSITIVE);
        assertNotNull(field(prompt, 1).getError());
        assertTrue(prompt.isShowing());
    }

    @Test
    public void changingAccountForgetsItAndPromptsAgain() throws Exception {
        MainActivity main = startLauncher();
        signIn(prompt(), "jugador@galaxy.city", "secreto1", AlertDialog.BUTTON_POSITIVE);

        // The edit icon opens a confirmation dialog, not the prompt; confirming it forgets the
        // account.
        main.findViewById(R.id.nick_edit_icon).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cambiar de cuenta", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(100);

        AlertDialog again = prompt();
        // The fresh prompt starts with an empty email field, so the old account is not prefilled.
        assertEquals("", field(again, 0).getText().toString());
        assertEquals("Inicia sesión", text(main, R.id.nickname_input));
    }

    @Test
    public void errorLeftByTheGameShowsOnce() throws Exception {
        // Making the parent directories first lets Files.write succeed on an empty root.
        File derr = new File(root, "SAMP/derr.txt");
        derr.getParentFile().mkdirs();
        Files.write(derr.toPath(), "La contraseña no coincide".getBytes("UTF-8"));

        startLauncher();
        AlertDialog prompt = prompt();
        // The file's text becomes the prompt's message, and the file is deleted once read, which
        // is what limits the error to one showing.
        assertEquals("La contraseña no coincide", shadowOf(prompt).getMessage().toString());
        assertFalse(derr.exists());

        signIn(prompt, "jugador@galaxy.city", "secreto1", AlertDialog.BUTTON_POSITIVE);
        // Toasts are reset before the second launch, so with the file gone no toast may appear
        // even after two seconds of idling.
        ShadowToast.reset();
        startLauncher();
        idle(2000);
        assertNull(ShadowToast.getLatestToast());
    }
}
