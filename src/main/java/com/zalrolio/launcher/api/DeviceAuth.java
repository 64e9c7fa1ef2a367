/*
 * The player's account on this phone: the sign-in prompt and what it keeps in SharedPreferences.
 * No sign-in server is involved; the launcher writes the e-mail, password and mode into
 * settings.ini and the game hands them to its own server, which may leave an error in derr.txt.
 */
package com.zalrolio.launcher.api;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.InputType;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.UUID;

public final class DeviceAuth {

    private static final String PREFS = "galaxy_device_auth";
    private static final String EMAIL = "email";
    private static final String PASSWORD = "password";
    private static final String MODE = "mode";
    private static final String DEVICE_KEY = "device_key";
    private static final String LINKED = "linked";
    private static final String MODE_LOGIN = "login";
    private static final String MODE_REGISTER = "register";
    private static final int MIN_PASSWORD_LENGTH = 6;

    private DeviceAuth() {
    }

    /**
     * The prompt: "Entrar" logs in, "Crear cuenta" registers. A field left empty or malformed is
     * marked with its error and the prompt stays open; a valid pair is kept and onDone runs.
     */
    public static void show(Activity activity, String message, Runnable onDone) {
        int padding = (int) (20 * activity.getResources().getDisplayMetrics().density);
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.setPadding(padding, 0, padding, 0);

        EditText email = new EditText(activity);
        email.setHint("Correo electrónico");
        email.setSingleLine(true);
        email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        email.setText(email(activity));
        form.addView(email);

        EditText password = new EditText(activity);
        password.setHint("Contraseña");
        password.setSingleLine(true);
        password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        form.addView(password);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Tu cuenta de Galaxy City")
                .setMessage(message)
                .setView(form)
                .setPositiveButton("Entrar", null)
                .setNeutralButton("Crear cuenta", null)
                .show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                v -> submit(activity, dialog, email, password, MODE_LOGIN, onDone));
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(
                v -> submit(activity, dialog, email, password, MODE_REGISTER, onDone));
    }

    private static void submit(Context context, AlertDialog dialog, EditText emailField,
                               EditText passwordField, String mode, Runnable onDone) {
        String email = emailField.getText().toString().trim();
        String password = passwordField.getText().toString();
        if (email.isEmpty()) {
            emailField.setError("Escribe tu correo");
            return;
        }
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            emailField.setError("El correo no es válido");
            return;
        }
        if (password.isEmpty()) {
            passwordField.setError("Escribe tu contraseña");
            return;
        }
        if (password.length() < MIN_PASSWORD_LENGTH) {
            passwordField.setError("La contraseña debe tener al menos " + MIN_PASSWORD_LENGTH + " caracteres");
            return;
        }
        prefs(context).edit()
                .putString(EMAIL, email)
                .putString(PASSWORD, password)
                .putString(MODE, mode)
                .putBoolean(LINKED, false)
                .apply();
        dialog.dismiss();
        if (onDone != null) {
            onDone.run();
        }
    }

    public static boolean hasEmail(Context context) {
        return !email(context).isEmpty();
    }

    /** "jo***@mail.com" for jorge@mail.com; empty when no account is kept. */
    public static String maskedEmail(Context context) {
        String email = email(context);
        int at = email.indexOf('@');
        if (at < 0) {
            return "";
        }
        return email.substring(0, Math.min(2, at)) + "***" + email.substring(at);
    }

    public static String email(Context context) {
        return prefs(context).getString(EMAIL, "");
    }

    public static String password(Context context) {
        return prefs(context).getString(PASSWORD, "");
    }

    /** "login" or "register", as the player chose in the prompt; empty before that. */
    public static String mode(Context context) {
        return prefs(context).getString(MODE, "");
    }

    public static boolean readyToPlay(Context context) {
        return hasEmail(context) && !password(context).isEmpty() && !mode(context).isEmpty();
    }

    /** Forgets the account, so that the prompt shows again; the phone's key stays. */
    public static void reset(Context context) {
        prefs(context).edit().remove(EMAIL).remove(PASSWORD).remove(MODE).remove(LINKED).apply();
    }

    /** A key for this phone, made on first use and kept. */
    public static String key(Context context) {
        SharedPreferences prefs = prefs(context);
        String key = prefs.getString(DEVICE_KEY, "");
        if (key.isEmpty()) {
            key = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(DEVICE_KEY, key).apply();
        }
        return key;
    }

    /** The player name for this phone: "Galaxy_" and eight letters drawn from its key. */
    public static String deviceNick(Context context) {
        StringBuilder nick = new StringBuilder("Galaxy_");
        String key = key(context);
        for (int i = 0; i < 8; i++) {
            nick.append((char) ('a' + Character.digit(key.charAt(i), 16)));
        }
        return nick.toString();
    }

    /** Records that the account of this phone went to the game. */
    public static void markLinked(Context context) {
        prefs(context).edit().putBoolean(LINKED, true).apply();
    }

    /** The message the game left in dir/derr.txt, once: the file is deleted; null if none. */
    public static String consumeServerError(Context context, File dir) {
        File file = new File(dir, "derr.txt");
        if (!file.isFile()) {
            return null;
        }
        String message;
        try {
            message = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
        } catch (IOException e) {
            message = "";
        }
        file.delete();
        return message.isEmpty() ? null : message;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
