/*
 * Shows a lock message fetched from a remote JSON endpoint and keeps the back button from closing
 * the screen. loadLockData runs the request on a new thread and posts the result back through
 * handler. Any failure, whether a network error, invalid JSON or a missing field, falls back to a
 * fixed default message.
 */
package com.zalrolio.launcher.activity;

import android.os.Bundle;
import android.os.Handler;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.zalrolio.online.R;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

import org.json.JSONObject;

public class ClientActivity extends AppCompatActivity {

    private TextView lockMessageText;
    private Handler handler;

    private static final String LOCK_URL = "https://lock-status.example";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_client);

        lockMessageText = findViewById(R.id.lock_message);
        // The no-argument Handler binds to the calling thread's looper, here the main thread, so
        // posts from the worker thread run on the UI thread.
        handler = new Handler();
        // Verificar estado server-side
        loadLockData();

    }

    private void loadLockData() {
        new Thread(() -> {
            try {
                String response = downloadLockData();
                if (response != null) {
                    JSONObject lockData = new JSONObject(response);
                    // The value is unused, but getBoolean throws when "locked" is missing or not a
                    // boolean, which sends the flow to the default message.
                    lockData.getBoolean("locked");
                    String message = lockData.getString("message");

                    handler.post(() -> updateLockUI(message));
                } else {
                    handler.post(() -> showDefaultLockMessage());
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.post(() -> showDefaultLockMessage());
            }
        }).start();
    }

    /**
     * Returns the whole body, an empty string for an empty body (which then fails JSON parsing),
     * or null on any exception, including error statuses where getInputStream throws.
     */
    private String downloadLockData() {
        try {
            URL url = new URL(LOCK_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(10000);

            InputStream inputStream = connection.getInputStream();
            Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
            // "\\A" matches only at the start of input, so the single token read next is the
            // entire stream.
            scanner.useDelimiter("\\A");
            String response = scanner.hasNext() ? scanner.next() : "";
            scanner.close();
            return response;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private void updateLockUI(String message) {
        try {
            lockMessageText.setText(message);
        } catch (Exception e) {
            e.printStackTrace();
            showDefaultLockMessage();
        }
    }


    private void showDefaultLockMessage() {
        lockMessageText.setText("Cliente temporariamente desativado. Inténtalo de nuevo más tarde.");
    }

    @Override
    public void onBackPressed() {
        // Back moves the task to the background instead of finishing, so this activity stays on
        // top of its task.
        moveTaskToBack(true);
    }
}
