/*
 * Downloads a game update archive, unpacks it into the game cache folder and records the new
 * version, showing progress on screen and in a notification. onCreate reads the update URL and
 * version from the launching intent. initializeUI then builds the screen and starts music before
 * startDownload hands the URL to FileDownloader. The listener's completed callback calls
 * installUpdate, which extracts on a worker thread, writes version.txt and finishes with
 * RESULT_OK; failures finish with RESULT_CANCELED. View changes go through mainHandler,
 * notification changes through the shared notificationBuilder, and onDestroy releases the player,
 * pauses downloads and drops pending posts.
 */
package com.zalrolio.launcher.activity;

import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.util.Util;
import com.zalrolio.online.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class UpdateActivity extends AppCompatActivity {

    private static final String CHANNEL_ID = "game_update_channel";
    /**
     * Id of the progress notification, which updateNotification replaces in place and onDestroy
     * cancels; the completion notification uses the next id so that cancel leaves it visible.
     */
    private static final int NOTIFICATION_ID = 2;
    private static final int PERMISSION_REQUEST_CODE = 1002;
    /**
     * Created in showStartNotification and reused so each update replaces the same notification;
     * while it is null, updateNotification does nothing.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManagerCompat notificationManager;
    private MediaPlayer campinaMusic;
    
    /**
     * Static, so it is shared by every instance of this activity: while set, safeShowToast drops
     * new messages.
     */
    private static boolean isToastShown = false;
    /**
     * Stops startDownload from starting twice; the listener clears it on error or completion, and
     * onDestroy checks it before pausing downloads.
     */
    private boolean isDownloadInProgress = false;
    
    private String updateUrl;
    private String newVersion;
    
    File folder;
    RoundCornerProgressBar progressbar;

    /**
     * Bound to the main looper so the download and extraction threads can post view changes;
     * onDestroy removes whatever is still queued.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mainHandler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        // Both extras are required; if either is missing the activity shows an error toast and
        // finishes with RESULT_CANCELED before any UI is built.
        if (intent != null && intent.hasExtra("update_url") && intent.hasExtra("new_version")) {
            updateUrl = intent.getStringExtra("update_url");
            newVersion = intent.getStringExtra("new_version");

            // The channel and manager must exist before initializeUI, because it ends by posting
            // the start notification and starting the download.
            createNotificationChannel();
            notificationManager = NotificationManagerCompat.from(this);

            initializeUI();
        } else {
            safeShowToast("Error: no se recibieron los datos de actualización");
            returnToMainActivity();
        }
    }

    private void initializeUI() {
        setContentView(R.layout.activity_update);
        progressbar = findViewById(R.id.progress_bar);
        
        // Configurar botón de engrenagem
        ImageButton settingsButton = findViewById(R.id.update_settings_button);
        if (settingsButton != null) {
            settingsButton.setOnClickListener(v -> showLauncherSettingsDialog());
        }

        // create returns null if the resource cannot be prepared, so the music is optional and
        // setup goes on without it.
        campinaMusic = MediaPlayer.create(this, R.raw.campina_roleplay_update);
        if (campinaMusic != null) {
            campinaMusic.setLooping(true);
            campinaMusic.setVolume(0.55f, 0.55f);
            campinaMusic.start();
        }

        // Must run before startDownload, whose createDownloadTask calls FileDownloader.getImpl().
        FileDownloader.setup(this);
        // Keeps the display on through both download and extraction.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        showStartNotification();
        startDownload();
    }

    /**
     * Shows three checkboxes bound to launcher_settings preferences, defaulting to on, off and on.
     */
    private void showLauncherSettingsDialog() {
        String[] options = {"Micrófono", "Mostrar FPS", "Gráficos"};
        SharedPreferences prefs = getSharedPreferences("launcher_settings", MODE_PRIVATE);
        boolean[] checked = new boolean[]{
            prefs.getBoolean("microfone", true),
            prefs.getBoolean("fps", false),
            prefs.getBoolean("graficos", true)
        };
        new AlertDialog.Builder(this)
            .setTitle("Configuración")
            .setMultiChoiceItems(options, checked, (dialog, which, isChecked) -> {
                // Maps the checkbox index to its key; index 2 and anything past it fall to the
                // last key.
                String key = (which == 0) ? "microfone" : (which == 1) ? "fps" : "graficos";
                // Each tick is saved at once with apply, so the Guardar button needs no handler
                // and only closes the dialog.
                prefs.edit().putBoolean(key, isChecked).apply();
            })
            .setPositiveButton("Guardar", null)
            .show();
    }

    private void createNotificationChannel() {
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Actualización del juego",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Notificaciones de descarga y actualización del juego");

        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm != null) nm.createNotificationChannel(channel);
    }

    private void showStartNotification() {
        Intent notificationIntent = new Intent(this, UpdateActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The bar is indeterminate until sizes arrive, and the notification is ongoing so it
        // cannot be swiped away during the update.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Actualización del juego")
            .setContentText("Preparando la descarga…")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true);

        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Takes progress before max, while the builder's setProgress wants max first; the order of the
     * arguments must be kept when passing them on.
     */
    private void updateNotification(String title, String text, int progress, int max, boolean indeterminate) {
        if (notificationBuilder != null) {
            notificationBuilder
                .setContentTitle(title)
                .setContentText(text)
                .setProgress(max, progress, indeterminate);

            if (notificationManager.areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    /**
     * Tapping it opens MainActivity in a fresh task, clearing this one, and auto-cancel removes
     * it.
     */
    private void showCompletionNotification() {
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

        PendingIntent pendingIntent = PendingIntent.getActivity(
            this, 0, notificationIntent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Actualización completada")
            .setContentText("¡Juego actualizado correctamente!")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true);

        if (notificationManager.areNotificationsEnabled()) {
            // NOTIFICATION_ID + 1, which is 3, keeps this entry apart from the progress
            // notification that onDestroy cancels.
            notificationManager.notify(NOTIFICATION_ID + 1, completionBuilder.build());
        }
    }

    /**
     * Used for missing extras, storage problems and download or install errors.
     */
    private void returnToMainActivity() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void returnToMainActivityWithSuccess() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Zero and negative counts, such as the 0 totals sent before the size is known, show as "0 MB"
     * without reaching the util formatter.
     */
    private String formatBytes(long bytes) {
        if (bytes <= 0) return "0 MB";
        return Util.bytesIntoHumanReadable(bytes);
    }

    /**
     * Safe to call from any thread, because the views are looked up and changed inside a post to
     * the main looper. The percentage is clamped, so -5 shows 0 and 120 shows 100.
     */
    private void updateInstallProgress(String title, String fileName, int percentage, long current, long total) {
        mainHandler.post(() -> {
            TextView loadingText = findViewById(R.id.loading_text);
            TextView loadingField = findViewById(R.id.loading_file);
            TextView loadingPercent = findViewById(R.id.loading_percent);
            RoundCornerProgressBar progressBar = findViewById(R.id.progress_bar);
            
            if (loadingText != null) {
                loadingText.setText(title);
            }
            
            if (loadingField != null) {
                String displayName = fileName != null && !fileName.trim().isEmpty() ? fileName : "preparando...";
                loadingField.setText("Descargando: " + displayName + " (" + Math.max(0, Math.min(100, percentage)) + "%)");
            }
            
            if (loadingPercent != null) {
                loadingPercent.setText(formatBytes(current) + " de " + formatBytes(total));
            }
            
            if (progressBar != null) {
                progressBar.setProgress(Math.max(0, Math.min(100, percentage)));
            }
        });
    }

    private void updateExtractionProgress(String entryName, int percentage, long current, long total) {
        updateInstallProgress("Actualizando archivos", entryName, percentage, current, total);
    }

    public void startDownload() {
        // A second call while a download runs returns at once, so only one task is created.
        if (isDownloadInProgress) return;
        isDownloadInProgress = true;

        if (!Api.isStorageAvailable()) {
            safeShowToast("El almacenamiento externo no está disponible");
            returnToMainActivity();
            return;
        }

        folder = new File(Api.GAME_CACHE_PATH);
        // mkdirs runs only when the folder is missing; if it returns false, the activity finishes
        // with RESULT_CANCELED.
        if (!folder.exists() && !folder.mkdirs()) {
            safeShowToast("No se pudo crear la carpeta de descarga");
            returnToMainActivity();
            return;
        }

        // Resets the screen to 0% and makes the notification indeterminate until the listener
        // reports sizes.
        updateInstallProgress("Actualizando archivos", "update.zip", 0, 0, 0);
        updateNotification("Descargando actualización", "Iniciando la descarga…", 0, 100, true);

        BaseDownloadTask download = createDownloadTask(updateUrl, folder.getPath());
        download.start();
    }

    /**
     * Writes to cacheDir/update.zip, the same path installUpdate later opens; the listener below
     * reacts to each state of the task.
     */
    private BaseDownloadTask createDownloadTask(String url, String cacheDir) {
        return FileDownloader.getImpl()
            .create(url)
            .setPath(cacheDir + "/update.zip")
            .setCallbackProgressTimes(1000)
            .setMinIntervalUpdateSpeed(50)
            .setListener(new FileDownloadSampleListener() {

                @Override
                protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    updateNotification("Descargando actualización", "Preparando la descarga…", 0, 100, true);
                }

                @Override
                protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                    // A non-positive total means the size is unknown, so no percentage can be
                    // formed and the previous display stays.
                    if (totalBytes <= 0) return;
                    // 100L makes the product a long: 25,000,000 of 100,000,000 bytes gives 25,
                    // while int arithmetic would overflow once soFarBytes passed about 21.5 MB.
                    int percent = (int) (100L * soFarBytes / totalBytes);

                    updateInstallProgress("Actualizando archivos", "update.zip", percent, soFarBytes, totalBytes);
                    updateNotification(
                        "Descargando actualización",
                        "Descarga: " + formatBytes(soFarBytes) + " / " + formatBytes(totalBytes),
                        percent,
                        100,
                        false
                    );
                }

                @Override
                protected void error(BaseDownloadTask task, Throwable e) {
                    // The flag is cleared first, so onDestroy, reached through the finish below,
                    // does not pause downloads.
                    isDownloadInProgress = false;
                    safeShowToast("Se produjo un error al descargar la actualización");
                    updateNotification("Error", "Error en la descarga", 0, 100, false);
                    returnToMainActivity();
                }

                @Override
                protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                    updateNotification("Descargando actualización", "Conectado al servidor", 0, 100, true);
                }

                @Override
                protected void completed(BaseDownloadTask task) {
                    // Extraction starts only after the whole file is on disk, and installUpdate
                    // does it on its own thread.
                    isDownloadInProgress = false;
                    updateInstallProgress("Actualizando archivos", "preparando arquivos", 0, 0, 0);
                    updateNotification("Actualización del juego", "Descarga completada; instalando…", 100, 100, false);
                    installUpdate();                
                }
            });
    }

    /**
     * Runs extraction, version writing and archive deletion in order on a worker thread; any
     * exception becomes a toast, an error notification and a RESULT_CANCELED finish.
     */
    public void installUpdate() {
        new Thread(() -> {
            try {
                File zipFile = new File(Api.GAME_CACHE_PATH + "/update.zip");
                if (!zipFile.exists()) {
                    throw new Exception("No se encontró el archivo ZIP: " + Api.GAME_CACHE_PATH + "/update.zip");
                }

                File targetDir = new File(Api.GAME_CACHE_PATH);
                if (!targetDir.exists() && !targetDir.mkdirs()) {
                    throw new Exception("No se pudo crear el directorio de destino: " + Api.GAME_CACHE_PATH);
                }

                long totalBytes = extractZipWithProgress(zipFile, targetDir);

                // Written only after every entry is extracted, so a failed extraction throws
                // before the recorded version changes.
                updateVersionFile(Api.GAME_CACHE_PATH);

                // A leftover archive is only logged; the update still counts as installed.
                if (zipFile.exists() && !zipFile.delete()) {
                    Log.w("UpdateActivity", "No se pudo eliminar update.zip después de la extracción");
                }

                // Posted to the main thread because afterUpdate shows a toast and schedules
                // finishing.
                mainHandler.post(() -> {
                    updateInstallProgress("Actualización completada", "Descarga completada", 100, totalBytes, totalBytes);
                    updateNotification("Éxito", "Actualización instalada", 100, 100, false);
                    afterUpdate();
                });
            } catch (Exception e) {
                mainHandler.post(() -> {
                    safeShowToast("Error al instalar la actualización: " + e.getMessage());
                    updateNotification("Error", "Error durante la instalación", 0, 100, false);
                    returnToMainActivity();
                });
            }
        }, "GalaxyCityCacheUpdateExtraction").start();
    }

    /**
     * Makes two passes: the first collects entries and sums their declared sizes, which gives the
     * second pass a denominator for its percentage. Returns that sum, not the bytes actually
     * written.
     */
    private long extractZipWithProgress(File zipFile, File targetDir) throws Exception {
        long totalBytes = 0L;
        long bytesWritten = 0L;
        int lastPercent = -1;
        // The trailing separator keeps a sibling folder with the same name prefix, like cache2
        // beside cache, from passing the startsWith test.
        String targetCanonicalPrefix = targetDir.getCanonicalPath() + File.separator;
        List<ZipEntry> entries = new java.util.ArrayList<>();

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> enumeration = zip.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = enumeration.nextElement();
                entries.add(entry);
                // Entries of unknown (-1) or zero size add nothing, so bytesWritten can exceed the
                // total; the cap at 99 below absorbs that.
                if (!entry.isDirectory() && entry.getSize() > 0L) {
                    totalBytes += entry.getSize();
                }
            }

            for (ZipEntry entry : entries) {
                String entryName = entry.getName();
                File destination = new File(targetDir, entryName);
                String canonicalDestination = destination.getCanonicalPath();

                // An entry whose canonical path falls outside targetDir, such as ../x, aborts the
                // whole extraction with IOException; an entry that resolves to targetDir itself is
                // allowed.
                if (!canonicalDestination.equals(targetDir.getCanonicalPath()) && !canonicalDestination.startsWith(targetCanonicalPrefix)) {
                    throw new IOException("Entrada ZIP inválida: " + entryName);
                }

                if (entry.isDirectory()) {
                    if (!destination.exists() && !destination.mkdirs()) {
                        throw new IOException("No se pudo crear: " + canonicalDestination);
                    }
                    continue;
                }

                // Parent folders are created as needed, since the archive may list a file without
                // an entry for its folder.
                File parent = destination.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("No se pudo crear: " + parent.getAbsolutePath());
                }

                try (InputStream in = new BufferedInputStream(zip.getInputStream(entry));
                     OutputStream out = new BufferedOutputStream(new FileOutputStream(destination))) {
                    byte[] buffer = new byte[64 * 1024];
                    int read;
                    while ((read = in.read(buffer)) != -1) {
                        out.write(buffer, 0, read);
                        bytesWritten += read;

                        // Held at 99 until the call after the loop reports 100; for example,
                        // 150,000 of 200,000 bytes gives 75, and a zero total leaves the bar at 0.
                        int percent = totalBytes > 0L
                            ? (int) Math.min(99L, 100L * bytesWritten / totalBytes)
                            : 0;

                        // Only a change in whole percent refreshes the UI and notification.
                        // Because the percentage never falls, this gives at most one update per
                        // percent value instead of one per 64 KB read.
                        if (percent != lastPercent) {
                            lastPercent = percent;
                            // Backslashes are shown as forward slashes, so names read alike
                            // whichever separator the archive used.
                            String displayName = entryName.replace('\\', '/');
                            updateExtractionProgress(displayName, percent, bytesWritten, totalBytes);
                            updateNotification("Extracción", "Descargando: " + displayName, percent, 100, false);
                        }
                    }
                    out.flush();
                }
            }

            updateExtractionProgress("concluindo arquivos", 100, totalBytes, totalBytes);
            updateNotification("Extracción", "Arquivos extraídos", 100, 100, false);
        }

        return totalBytes;
    }

    /**
     * Overwrites version.txt in the cache folder with the version taken from the intent.
     */
    private void updateVersionFile(String targetDir) throws IOException {
        File versionFile = new File(targetDir, "version.txt");
        try (FileWriter writer = new FileWriter(versionFile)) {
            writer.write(newVersion);
        }
    }

    public void afterUpdate() {
        showCompletionNotification();
        safeShowToast("¡Juego actualizado correctamente!");

        // The one-second delay gives the toast time to appear before the RESULT_OK finish;
        // removeCallbacks in onDestroy drops it if the activity dies first.
        mainHandler.postDelayed(this::returnToMainActivityWithSuccess, 1000);
    }

    /**
     * Of two calls within about two seconds, only the first is shown.
     */
    private void safeShowToast(String message) {
        if (isToastShown) return;
        isToastShown = true;
        mainHandler.post(() -> {
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // Not on mainHandler, whose posts onDestroy drops, so the flag also clears after
                // a finish.
                new Handler(Looper.getMainLooper()).postDelayed(() -> isToastShown = false, 2000);
            } catch (Exception e) {
                // If showing fails, the flag is cleared at once so the next message is not
                // blocked.
                isToastShown = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        if (campinaMusic != null) {
            // stop is called only while playing; release frees the player either way, and the null
            // marks it gone.
            if (campinaMusic.isPlaying()) {
                campinaMusic.stop();
            }
            campinaMusic.release();
            campinaMusic = null;
        }

        if (isDownloadInProgress) {
            // pauseAll pauses every FileDownloader task in the process, not only this update.
            FileDownloader.getImpl().pauseAll();
        }

        if (notificationManager != null) {
            notificationManager.cancel(NOTIFICATION_ID);
        }

        if (mainHandler != null) {
            // A null token clears every queued runnable, including the delayed finish from
            // afterUpdate and progress posts from the worker thread.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }
}
