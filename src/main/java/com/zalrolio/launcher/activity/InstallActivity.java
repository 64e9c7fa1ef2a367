/*
 * Downloads a ZIP archive to the app's external files folder, unpacks it there and then returns to
 * MainActivity, reporting progress both on screen and in a notification. The download runs on its
 * own worker thread and fetches the file in 8 MiB HTTP range requests, appending each block to
 * cache.zip. When every block has arrived, the main thread starts a second worker thread that
 * extracts the archive. After extraction it checks that the downloand folder exists, writes
 * fteam.txt and version.txt, and deletes the archive. All UI changes, and the flag that blocks a
 * second download from starting, go through mainHandler on the main thread.
 */
package com.zalrolio.launcher.activity;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.view.WindowManager;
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
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Screen shown while the archive is downloaded and installed; it starts the work as soon as it is
 * created and finishes itself on success or failure.
 */
public class InstallActivity extends AppCompatActivity {

    /**
     * Download target directory, set in startDownload once the directory exists or has been
     * created.
     */
    File folder;

    RoundCornerProgressBar progressbar;

    private static final String CHANNEL_ID = "game_descarga_channel";

    private static final int NOTIFICATION_ID = 1;

    private static final int PERMISSION_REQUEST_CODE = 1001;

    /**
     * Static, so a toast shown by any instance suppresses further toasts for about 2 seconds.
     */
    private static boolean isToastShown = false;

    /**
     * Set when a download starts and cleared on the main thread when it finishes or fails, so a
     * second startDownload call on the same instance does nothing.
     */
    private boolean isDownloadInProgress = false;

    private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 30_000;

    private static final int DOWNLOAD_READ_TIMEOUT_MS = 30_000;

    /**
     * Read buffer for one range response; 1 MiB per read call.
     */
    private static final int DOWNLOAD_BUFFER_SIZE = 1024 * 1024;

    /**
     * Size of each Range request: 8 MiB, so a 20 MiB file takes three requests.
     */
    private static final long DOWNLOAD_RANGE_SIZE = 8L * 1024L * 1024L;

    /**
     * Smallest gap between two progress posts during a block, so the UI is not flooded with one
     * update per buffer read.
     */
    private static final long DOWNLOAD_PROGRESS_INTERVAL_MS = 100L;

    // Control de notificaciones
    private NotificationManagerCompat notificationManager;

    /**
     * Holds the ongoing progress notification; later calls to updateNotification change this
     * builder and post it again under the same id.
     */
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Handler bound to the main looper; the worker threads use it for every view update, toast and
     * flag change.
     */
    private Handler mainHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Created first because the download and toast code both post to it.
        mainHandler = new Handler(Looper.getMainLooper());
        
        // Inicializar sistema de notificaciones primero
        createNotificationChannel();
        // The channel is created before this manager is used, so every notification has a channel
        // to post to.
        notificationManager = NotificationManagerCompat.from(this);
        
        initializeUI();
    }

    /**
     * Sets the layout, keeps the screen on and starts the download at once, so an install begins
     * every time the activity is created.
     */
    private void initializeUI() {
        setContentView(R.layout.activity_install);
        
        progressbar = this.findViewById(R.id.progress_bar);
        
        // Inicializar FileDownloader
        FileDownloader.setup(this);
        
        // The screen stays on for as long as this window is shown, so a long download is not
        // interrupted by screen timeout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        
        // Inicializar notificaciones antes de que empiece a descarga
        showStartNotification();
        startDownload();
    }

    // -------------------------------------------------------------------
    // Sistema de notificaciones
    // -------------------------------------------------------------------

    /**
     * Create channel de notificaciones para Android 8.0+
     */
    private void createNotificationChannel() {
        // Low importance: the notification shows without sound. Creating a channel that already
        // exists with the same id does not create a second one.
        NotificationChannel channel = new NotificationChannel(
            CHANNEL_ID,
            "Descargando Galaxy City",
            NotificationManager.IMPORTANCE_LOW
        );
        channel.setDescription("Notificaciones de descarga e instalación del juego");
        
        // Obter gerente de notificaciones usando getSystemService()
        NotificationManager systemNotificationManager = getSystemService(NotificationManager.class);
        
        if (systemNotificationManager != null) {
            systemNotificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Mostrar notificación inicial cuando comienza a descarga
     */
    private void showStartNotification() {
        // Tapping the progress notification brings the running InstallActivity back to the front.
        Intent intent = new Intent(this, InstallActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this, 0, intent, 
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Ongoing and set to alert only once, so the many progress updates under one id do not
        // alert again. It starts as an indeterminate bar until the first block reports a size.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Descargando Galaxy City")
            .setContentText("Preparando la descarga…")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setProgress(0, 0, true);

        // If the user has turned off notifications, nothing is posted, and updateNotification
        // performs the same check later.
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * actualizar notificación con progreso
     */
    private void updateNotification(String title, String message, int progress, int max, boolean indeterminate) {
        // Does nothing until showStartNotification has built the progress notification.
        if (notificationBuilder == null) return;

        notificationBuilder
            .setContentTitle(title)
            .setContentText(message)
            .setProgress(max, progress, indeterminate);

        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    /**
     * Mostrar notificación de completación
     */
    private void showCompletionNotification() {
        // Tapping the completion notification opens MainActivity in a cleared task.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent contentIntent = PendingIntent.getActivity(
            this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Auto-cancel and not ongoing, so the user can dismiss it, unlike the progress
        // notification.
        NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle("Instalación concluída")
            .setContentText("¡Juego instalado correctamente!")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(contentIntent)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true);

        if (notificationManager.areNotificationsEnabled()) {
            // A separate id (2), so it does not replace the progress notification; onDestroy
            // cancels only id 1, so this one stays.
            notificationManager.notify(NOTIFICATION_ID + 1, completionBuilder.build());
        }
    }

    // -------------------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------------------

    /**
     * Volver a MainActivity
     */
    private void returnToMainActivity() {
        // finish() removes this activity, so Back does not return to the install screen.
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        finish();
    }

    private String formatBytes(long bytes) {
        // Zero or a negative size, such as the -1 used when the total is unknown, shows as "0 MB"
        // instead of being passed to Util.
        if (bytes <= 0) {
            return "0 MB";
        }

        return Util.bytesIntoHumanReadable(bytes);
    }

    private void updateInstallProgress(
            String phase,
            String fileName,
            int percent,
            long done,
            long total
    ) {
        // Always posts to the main thread, so callers on any thread can use it; the views are
        // looked up again each time.
        mainHandler.post(() -> {
            TextView loadingText = findViewById(R.id.loading_text);
            TextView loadingFile = findViewById(R.id.loading_file);
            TextView loadingPercent = findViewById(R.id.loading_percent);
            RoundCornerProgressBar progressBar = findViewById(R.id.progress_bar);

            if (loadingText != null) {
                loadingText.setText(phase);
            }

            if (loadingFile != null) {
                // A null or blank name shows the "preparando..." placeholder.
                String safeFileName = fileName == null || fileName.trim().isEmpty()
                        ? "preparando..."
                        : fileName;
                // The percent is clamped to 0..100 for both the text and the bar, so -5 shows 0
                // and 130 shows 100.
                loadingFile.setText("Descargando: " + safeFileName + " (" + Math.max(0, Math.min(100, percent)) + "%)");
            }

            if (loadingPercent != null) {
                loadingPercent.setText(formatBytes(done) + " de " + formatBytes(total));
            }

            if (progressBar != null) {
                progressBar.setProgress(Math.max(0, Math.min(100, percent)));
            }
        });
    }

    /**
     * Same display as the download, with the phase text fixed; the extraction worker calls it
     * directly because it posts to the main thread itself.
     */
    private void updateExtractionProgress(
            String fileName,
            int percent,
            long done,
            long total
    ) {
        updateInstallProgress("Actualizando archivos", fileName, percent, done, total);
    }

    // -------------------------------------------------------------------
    // Sistema de descarga + notificaciones
    // -------------------------------------------------------------------

    public void startDownload() {
        // Stops a second concurrent download from this instance; the flag is cleared only by the
        // posted success or error callbacks.
        if (isDownloadInProgress) {
            return;
        }

        isDownloadInProgress = true;

        // Without storage the activity shows a toast and leaves at once; the in-progress flag
        // stays set, but the activity is finishing.
        if (!Api.isStorageAvailable()) {
            safeShowToast("El almacenamiento externo no está disponible");
            returnToMainActivity();
            return;
        }

        // Fixed absolute path to the app's external files directory; mkdirs creates any missing
        // parents.
        folder = new File(Api.GAME_CACHE_PATH);
        if (!folder.exists() && !folder.mkdirs()) {
            safeShowToast("No se pudo crear la carpeta de descarga");
            returnToMainActivity();
            return;
        }

        // Resets the screen to 0% before the worker starts; the notification update after it runs
        // before any progress is posted.
        updateInstallProgress("Actualizando archivos", "cache.zip", 0, 0, 0);
        startDirectDownload("https://files.example/data/cache.zip", folder.getPath());
        updateNotification("Descargando Galaxy City", "Iniciando la descarga…", 0, 100, true);
    }

    /**
     * Runs the whole range download on a named background thread; every UI effect is posted to
     * mainHandler. On success it hands over to unzipCache, and on any exception it deletes the
     * partial file and returns.
     */
    private void startDirectDownload(String url, String path) {
        new Thread(() -> {
            File outputFile = new File(path, "cache.zip");
            try {
                // Any old archive is removed first, because the first block then creates the file
                // fresh and later blocks append to it.
                if (outputFile.exists() && !outputFile.delete()) {
                    throw new IOException("No se pudo reemplazar cache.zip");
                }

                // totalBytes stays -1 until the first response's Content-Range gives the size, so
                // the loop runs at least once.
                long totalBytes = -1L;
                long nextOffset = 0L;
                int lastPercent = -1;
                long lastProgressUpdateAt = 0L;

                // Descarga por bloques de 8 MB usando la cabecera Range
                while (totalBytes < 0 || nextOffset < totalBytes) {
                    // Until the total is known, the first request asks for 0..8388607. For a
                    // 20971520-byte file the second asks for 8388608..16777215 and the third for
                    // 16777216..min(20971519, 25165823) = 20971519.
                    long rangeEnd = totalBytes > 0
                            ? Math.min(totalBytes - 1L, nextOffset + DOWNLOAD_RANGE_SIZE - 1L)
                            : nextOffset + DOWNLOAD_RANGE_SIZE - 1L;
                    // Inclusive range length; for the third block above, 20971519 - 16777216 + 1 =
                    // 4194304 bytes.
                    long expectedBytes = rangeEnd - nextOffset + 1L;

                    HttpURLConnection connection = null;
                    try {
                        // A new connection for each block; the finally block below disconnects it
                        // whether or not the block succeeds.
                        connection = (HttpURLConnection) new URL(url).openConnection();
                        connection.setRequestMethod("GET");
                        connection.setInstanceFollowRedirects(true);
                        connection.setConnectTimeout(DOWNLOAD_CONNECT_TIMEOUT_MS);
                        connection.setReadTimeout(DOWNLOAD_READ_TIMEOUT_MS);
                        // Range ends are inclusive, as HTTP byte ranges require.
                        connection.setRequestProperty("Range", "bytes=" + nextOffset + "-" + rangeEnd);
                        connection.setRequestProperty("Accept", "application/octet-stream");

                        int responseCode = connection.getResponseCode();
                        // Only 206 Partial Content is accepted. A plain 200 would send the whole
                        // file from byte 0, and appending it at nextOffset would corrupt the
                        // archive.
                        if (responseCode != HttpURLConnection.HTTP_PARTIAL) {
                            throw new IOException("Respuesta de rango inválida: HTTP " + responseCode);
                        }

                        String contentType = connection.getContentType();
                        // An HTML page instead of binary data is treated as failure; the compare
                        // is case-insensitive, and a missing Content-Type passes.
                        if (contentType != null
                                && contentType.toLowerCase().startsWith("text/html")) {
                            throw new IOException("Google Drive devolvió HTML en lugar del ZIP");
                        }

                        // The full file size comes from the part after the slash in Content-Range;
                        // see parseContentRangeTotal.
                        long contentRangeTotal =
                                parseContentRangeTotal(connection.getHeaderField("Content-Range"));
                        if (contentRangeTotal <= 0) {
                            throw new IOException("Google Drive no informó el tamaño total");
                        }
                        // The first response fixes the total; a later block reporting a different
                        // size aborts the download rather than mixing two files.
                        if (totalBytes < 0) {
                            totalBytes = contentRangeTotal;
                            // A file shorter than the first block ends that block early.
                            expectedBytes = Math.min(rangeEnd, totalBytes - 1L) - nextOffset + 1L;
                        } else if (totalBytes != contentRangeTotal) {
                            throw new IOException("El tamaño de cache.zip cambió durante la descarga");
                        }

                        long downloadedInRange = 0L;
                        // Append mode is on for every block after the first, so block 0 truncates
                        // or creates cache.zip and the rest add to its end.
                        try (InputStream input = new BufferedInputStream(connection.getInputStream());
                             OutputStream output = new BufferedOutputStream(
                                     new FileOutputStream(outputFile, nextOffset > 0))) {
                            byte[] buffer = new byte[DOWNLOAD_BUFFER_SIZE];
                            int read;
                            while ((read = input.read(buffer)) != -1) {
                                // A destroyed screen stops here, so a new one downloads alone.
                                if (isDestroyed()) return;
                                output.write(buffer, 0, read);
                                downloadedInRange += read;

                                long downloadedTotal = nextOffset + downloadedInRange;
                                // Percent of the whole file, not of the block: 5242880 of 20971520
                                // bytes gives 25.
                                int percent = totalBytes > 0
                                        ? (int) Math.min(100L, downloadedTotal * 100L / totalBytes)
                                        : 0;

                                long now = SystemClock.elapsedRealtime();
                                // Posts at most once per 100 ms, plus once when the bytes read
                                // reach the end of the requested block, even if that is sooner.
                                if (now - lastProgressUpdateAt >= DOWNLOAD_PROGRESS_INTERVAL_MS
                                        || downloadedTotal >= nextOffset + expectedBytes) {
                                    // Copies the total into an effectively final local so the
                                    // posted lambda can capture it.
                                    long finalTotal = totalBytes;
                                    mainHandler.post(() -> {
                                        updateInstallProgress(
                                                "Actualizando archivos",
                                                "cache.zip",
                                                percent,
                                                downloadedTotal,
                                                finalTotal
                                        );
                                        updateNotification(
                                                "Descargando Galaxy City",
                                                "Descarga: " + formatBytes(downloadedTotal)
                                                        + " / " + formatBytes(finalTotal),
                                                percent,
                                                100,
                                                false
                                        );
                                    });
                                    lastProgressUpdateAt = now;
                                    lastPercent = percent;
                                }
                            }
                            output.flush();
                        }

                        // A short block (the stream ended early) fails the whole download instead
                        // of leaving a gap in the file.
                        if (downloadedInRange != expectedBytes) {
                            throw new IOException("Bloque incompleto: " + downloadedInRange
                                    + " de " + expectedBytes + " bytes");
                        }
                        nextOffset += downloadedInRange;

                        // After a full block, totalBytes is positive, so the division is well
                        // defined; a post is made only if the percent changed
                        // since the last one.
                        int percent = (int) Math.min(100L, nextOffset * 100L / totalBytes);
                        if (percent != lastPercent) {
                            lastProgressUpdateAt = SystemClock.elapsedRealtime();
                            long finalDownloaded = nextOffset;
                            long finalTotal = totalBytes;
                            mainHandler.post(() -> {
                                updateInstallProgress(
                                        "Actualizando archivos",
                                        "cache.zip",
                                        percent,
                                        finalDownloaded,
                                        finalTotal
                                );
                                updateNotification(
                                        "Descargando Galaxy City",
                                        "Descarga: " + formatBytes(finalDownloaded)
                                                + " / " + formatBytes(finalTotal),
                                        percent,
                                        100,
                                        false
                                );
                            });
                            lastPercent = percent;
                        }
                    } finally {
                        if (connection != null) {
                            connection.disconnect();
                        }
                    }
                }

                // Checks both the counted bytes and the real file length against the reported
                // total before extraction is allowed.
                if (nextOffset != totalBytes || outputFile.length() != totalBytes) {
                    throw new IOException("Descarga incompleta: " + nextOffset
                            + " de " + totalBytes + " bytes");
                }

                long finalTotal = totalBytes;
                // The flag is cleared and extraction started on the main thread; unzipCache then
                // starts its own worker.
                mainHandler.post(() -> {
                    isDownloadInProgress = false;
                    updateInstallProgress(
                            "Actualizando archivos",
                            "preparando archivos",
                            100,
                            finalTotal,
                            finalTotal
                    );
                    updateNotification(
                            "Descargando Galaxy City",
                            "Descarga completada, extrayendo...",
                            100,
                            100,
                            false
                    );
                    unzipCache();
                });
            } catch (Exception e) {
                // A failed download leaves no partial archive behind; a retry always starts again
                // from byte 0.
                if (outputFile.exists()) {
                    outputFile.delete();
                }
                // The toast shows the exception message, such as "Bloque incompleto: 4000000 de
                // 8388608 bytes", before the activity returns to MainActivity.
                mainHandler.post(() -> {
                    isDownloadInProgress = false;
                    safeShowToast("Error en la descarga: " + e.getMessage());
                    updateNotification("Error", "Error en la descarga", 0, 100, false);
                    returnToMainActivity();
                });
            }
        }, "GalaxyCityCacheDirectDownload").start();
    }

    /**
     * Returns the total length from a Content-Range value, or -1 when the header is missing, ends
     * in a slash or its total is not a number.
     */
    private long parseContentRangeTotal(String contentRange) {
        if (contentRange == null) {
            return -1L;
        }

        int slash = contentRange.lastIndexOf('/');
        if (slash < 0 || slash + 1 >= contentRange.length()) {
            return -1L;
        }

        try {
            return Long.parseLong(contentRange.substring(slash + 1).trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    private BaseDownloadTask createDownloadTask(String url, String path) {
        return FileDownloader.getImpl().create(url)
                .setPath(path + "/cache.zip")
                .setCallbackProgressTimes(1000)
                .setMinIntervalUpdateSpeed(50)
                .setListener(new FileDownloadSampleListener() {
                    
                    @Override
                    protected void pending(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        updateNotification("Descargando Galaxy City", 
                            "Preparando la descarga…", 0, 100, true);
                    }
                    
                    @Override
                    protected void progress(BaseDownloadTask task, int soFarBytes, int totalBytes) {
                        if (totalBytes <= 0) {
                            return;
                        }

                        int progress = (int) (soFarBytes * 100L / totalBytes);
                        updateInstallProgress(
                                "Actualizando archivos",
                                "cache.zip",
                                progress,
                                soFarBytes,
                                totalBytes
                        );
                        String progressText = "Descarga: " + formatBytes(soFarBytes)
                                + " / " + formatBytes(totalBytes);
                        updateNotification("Descargando Galaxy City", 
                            progressText, progress, 100, false);
                    }
                    
                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        isDownloadInProgress = false;
                        safeShowToast("Se produjo un error. Inicia la instalación de nuevo");
                        updateNotification("Error", "Error en la descarga", 0, 100, false);
                        returnToMainActivity();
                    }
                    
                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        updateNotification("Descargando Galaxy City", 
                            "Conectado al servidor", 0, 100, true);
                    }
                    
                    @Override
                    protected void completed(BaseDownloadTask task) {
                        isDownloadInProgress = false;
                        updateInstallProgress(
                                "Actualizando archivos",
                                "preparando arquivos",
                                0,
                                0,
                                0
                        );
                        updateNotification("Descargando Galaxy City", 
                            "Descarga completada, extraindo...", 100, 100, false);
                        unzipCache();
                    }
                });
    }

    // -------------------------------------------------------------------
    // Sistema de extracción
    // -------------------------------------------------------------------

    public void unzipCache() {
        // Extracts on a named worker thread, checks the result, writes the marker files and then
        // passes control to afterDownload on the main thread. Any failure shows an error and
        // returns to MainActivity, and the archive is then left in place.
        new Thread(() -> {
            try {
                // java.io.File collapses the doubled separator, so this names the same cache.zip
                // that startDirectDownload wrote into folder.
                File zipFile = new File(Api.GAME_CACHE_PATH + "/cache.zip");
                if (!zipFile.exists()) {
                    throw new Exception("No se encontró el archivo ZIP: "
                            + Api.GAME_CACHE_PATH + "/cache.zip");
                }

                File destinationDir = new File(Api.GAME_CACHE_PATH);
                if (!destinationDir.exists() && !destinationDir.mkdirs()) {
                    throw new Exception("No se pudo crear el directorio de destino: "
                            + Api.GAME_CACHE_PATH);
                }

                // Returns the sum of the declared sizes of the file entries; it is used only for
                // the final "done of total" text.
                long totalExtractedBytes =
                        extractZipWithProgress(zipFile, destinationDir);

                // Success is judged only by whether the archive created a downloand directory, so
                // the ZIP must contain that folder.
                File data = new File(Api.GAME_INSTALL_PATH);
                if (data.exists() && data.isDirectory()) {
                    // Extracción exitosa
                    // Crear archivos importantes
                    createFteamFile(Api.GAME_CACHE_PATH);
                    createVersionFile(Api.GAME_CACHE_PATH); // crear version.txt

                    // Failing to delete the archive is only logged; the install still counts as
                    // successful.
                    if (zipFile.exists() && !zipFile.delete()) {
                        Log.w("InstallActivity",
                                "No se pudo eliminar cache.zip después de extraerlo");
                    }

                    // afterDownload writes fteam.txt and version.txt again and schedules the
                    // return to MainActivity.
                    mainHandler.post(() -> {
                        updateInstallProgress(
                                "Actualización completada",
                                "Descarga completada",
                                100,
                                totalExtractedBytes,
                                totalExtractedBytes
                        );
                        updateNotification("Éxito", "Extracción concluída", 100, 100, false);
                        afterDownload();
                    });
                } else {
                    throw new Exception("Los archivos no se extrajeron correctamente");
                }
                
            } catch (Exception e) {
                // Error handling runs on the main thread, because it shows a toast and starts an
                // activity.
                mainHandler.post(() -> {
                    safeShowToast("Error al extraer los recursos: " + e.getMessage());
                    updateNotification("Error", "Error durante la extracción", 0, 100, false);
                    returnToMainActivity();
                });
            }
        }, "GalaxyCityCacheExtraction").start();
    }

    /**
     * Reads the whole entry list first to sum the sizes, then extracts each entry into
     * destinationDir. Each path is checked against the canonical destination, and extraction
     * progress is capped at 99% until the final 100% update.
     */
    private long extractZipWithProgress(File zipFile, File destinationDir)
            throws Exception {
        // The trailing separator means a sibling folder such as "files2" cannot pass the
        // startsWith prefix test.
        String destinationRoot = destinationDir.getCanonicalPath() + File.separator;
        List<ZipEntry> entries = new ArrayList<>();
        long totalBytes = 0L;

        try (ZipFile zip = new ZipFile(zipFile)) {
            Enumeration<? extends ZipEntry> iterator = zip.entries();
            while (iterator.hasMoreElements()) {
                ZipEntry entry = iterator.nextElement();
                entries.add(entry);
                // Directories and entries whose size is unknown (-1) or zero are not counted, so
                // extracted bytes can exceed the total; the 99% cap below hides that.
                if (!entry.isDirectory() && entry.getSize() > 0) {
                    totalBytes += entry.getSize();
                }
            }

            long extractedBytes = 0L;
            int lastNotifiedPercent = -1;

            for (ZipEntry entry : entries) {
                String entryName = entry.getName();
                // The canonical form resolves ".." and symlinks, so "../x" maps to a path outside
                // destinationDir.
                File outputFile = new File(destinationDir, entryName);
                String canonicalPath = outputFile.getCanonicalPath();

                // An entry is rejected unless it resolves to destinationDir itself or to a path
                // inside it, so no file is written outside the folder.
                if (!canonicalPath.equals(destinationDir.getCanonicalPath())
                        && !canonicalPath.startsWith(destinationRoot)) {
                    throw new IOException("Entrada ZIP inválida: " + entryName);
                }

                // Directory entries are only created; an existing directory counts as success.
                if (entry.isDirectory()) {
                    if (!outputFile.exists() && !outputFile.mkdirs()) {
                        throw new IOException("No se pudo crear: " + canonicalPath);
                    }
                    continue;
                }

                // Parent folders are created as needed, because file entries can come before their
                // directory entries or have none.
                File parent = outputFile.getParentFile();
                if (parent != null && !parent.exists() && !parent.mkdirs()) {
                    throw new IOException("No se pudo crear: " + parent.getAbsolutePath());
                }

                try (InputStream input = new BufferedInputStream(zip.getInputStream(entry));
                     OutputStream output = new BufferedOutputStream(
                             new FileOutputStream(outputFile))) {
                    byte[] buffer = new byte[65536];
                    int read;
                    while ((read = input.read(buffer)) != -1) {
                        output.write(buffer, 0, read);
                        extractedBytes += read;

                        // Capped at 99: with a total of 1000 bytes, 995 extracted gives 99, and
                        // 1000 or more still gives 99 until the final update.
                        int percent = totalBytes > 0
                                ? (int) Math.min(99L, extractedBytes * 100L / totalBytes)
                                : 0;
                        // Posts only when the whole percent changes, about 100 updates for the
                        // archive however many reads it takes.
                        if (percent != lastNotifiedPercent) {
                            // Backslashes in entry names are shown as forward slashes.
                            String stage = entryName.replace('\\', '/');
                            updateExtractionProgress(
                                    stage,
                                    percent,
                                    extractedBytes,
                                    totalBytes
                            );
                            updateNotification(
                                    "Extracción",
                                    "Descargando: " + stage,
                                    percent,
                                    100,
                                    false
                            );
                            lastNotifiedPercent = percent;
                        }
                    }
                    output.flush();
                }
            }

            // The only place extraction reports 100%, after every entry has been written.
            updateExtractionProgress(
                    "concluindo arquivos",
                    100,
                    totalBytes,
                    totalBytes
            );
            updateNotification("Extracción", "Arquivos extraídos", 100, 100, false);
        }
        return totalBytes;
    }

    /**
     * Overwrites fteam.txt with a fixed line; write errors are printed and ignored, so the install
     * goes on without the file.
     */
    private void createFteamFile(String directoryPath) {
        try {
            File fteamFile = new File(directoryPath, "fteam.txt");
            FileWriter writer = new FileWriter(fteamFile);
            writer.write("created by fteam (ferkus team)");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overwrites version.txt with a fixed version string; failures are printed and ignored, the
     * same as for fteam.txt.
     */
    private void createVersionFile(String directoryPath) {
        try {
            File versionFile = new File(directoryPath, "version.txt");
            FileWriter writer = new FileWriter(versionFile);
            writer.write("1.0.0");
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on the main thread after a checked extraction: it writes the marker files, posts the
     * completion notification and toast, then returns to MainActivity after 1000 ms.
     */
    public void afterDownload() {
        // Crear archivos necessarios
        createFteamFile(Api.GAME_CACHE_PATH);
        createVersionFile(Api.GAME_CACHE_PATH);
        
        // Mostrar notificación de completación
        showCompletionNotification();
        
        safeShowToast("¡Juego instalado correctamente!");
        
        // Retrasar regreso a MainActivity
        mainHandler.postDelayed(() -> {
            // The OK result is set just before finish() inside returnToMainActivity. If onDestroy
            // clears the handler first, this delayed step does not run.
            setResult(Activity.RESULT_OK);
            returnToMainActivity();
        }, 1000);
    }

    // -------------------------------------------------------------------
    // Utility methods
    // -------------------------------------------------------------------

    /**
     * Mostrar toast de forma segura evitando duplicaciones
     */
    private void safeShowToast(String message) {
        // A toast requested while the static flag is set is dropped, not queued, so a second
        // message within about 2 seconds is lost.
        if (isToastShown) return;
        
        isToastShown = true;
        mainHandler.post(() -> {
            try {
                Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
                // Restablecer flag despois dun tempo; not on mainHandler, whose posts onDestroy
                // drops, so the flag also clears after a finish.
                new Handler(Looper.getMainLooper()).postDelayed(() -> isToastShown = false, 2000);
            } catch (Exception e) {
                // If the toast could not be shown, the flag is cleared at once so the next message
                // is not held back.
                isToastShown = false;
            }
        });
    }

    /**
     * On destroy the ongoing progress notification is removed and all pending main-thread posts
     * are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (isDownloadInProgress) {
            FileDownloader.getImpl().pauseAll();
        }

        if (notificationManager != null) {
            // Only the progress notification (id 1) is cancelled; the completion notification (id
            // 2) stays.
            notificationManager.cancel(NOTIFICATION_ID);
        }

        if (mainHandler != null) {
            // The null token removes every pending runnable, including the delayed return in
            // afterDownload and queued progress updates; the download worker stops at its next
            // read, and an extraction already started keeps running.
            mainHandler.removeCallbacksAndMessages(null);
        }
    }}
