/*
 * Downloads a launcher APK from a URL given in the launching intent and shows its progress in the
 * layout and in an ongoing notification. Before handing the file to the system installer, it
 * checks that the file's package name and signing certificates match the running app. onCreate
 * chooses the path: it finishes early if the requested version name equals the installed one, goes
 * straight to installUpdate if the APK file already exists, and otherwise sets up the channel,
 * layout and notification before startDownload. The download listener drives the view and
 * notification updates, and its completed callback calls installUpdate. Every ending path shows a
 * toast or starts the installer, then finishes the activity.
 */
package com.zalrolio.launcher.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.FileProvider;

import com.akexorcist.roundcornerprogressbar.RoundCornerProgressBar;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadSampleListener;
import com.liulishuo.filedownloader.FileDownloader;
import com.zalrolio.launcher.util.Util;
import com.zalrolio.online.R;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

public class ApkUpdateActivity extends AppCompatActivity {
    RoundCornerProgressBar progressbar;
    File folder;

    private static final int PERMISSION_REQUEST_CODE = 1003;
    /**
     * Static, so it is shared by every instance of this activity; safeShowToast uses it to drop
     * toasts requested while another one is still within its 3-second window.
     */
    private static boolean isToastShown = false;
    /**
     * Stops startDownload from starting a second task and tells onDestroy whether a download must
     * be paused; the error and completed callbacks clear it.
     */
    private boolean isDownloadInProgress = false;
    /**
     * Both values come from the intent extras in onCreate and are read later by the download
     * listener and by installUpdate.
     */
    private String updateUrl;
    private String newVersion;
    private static final String CHANNEL_ID = "launcher_update_channel";
    /**
     * Name of the APK in the app's external updates folder, with a place for the version;
     * createDownloadTask, installUpdate and isApkAlreadyDownloaded each build the path from it the
     * same way, so they must stay in step.
     */
    private static final String APK_FILENAME = "launcher_update_%s.apk";
    /**
     * Id of the ongoing progress notification; the completion notification uses NOTIFICATION_ID +
     * 1 so that the cancel in onDestroy leaves it in place.
     */
    private static final int NOTIFICATION_ID = 3;
    private NotificationManagerCompat notificationManager;
    /**
     * Bound to the main looper in onCreate; view updates, toasts and the delayed finish are posted
     * through it so they run on the UI thread whatever thread the caller is on.
     */
    private Handler mainHandler;
    /**
     * Built in showStartNotification and reused by updateNotification; it stays null on the
     * already-downloaded path, so updateNotification does nothing there.
     */
    private NotificationCompat.Builder notificationBuilder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        Intent intent = getIntent();

        // Both extras are required; without them there is nothing to fetch, and the activity
        // closes.
        if (intent != null && intent.hasExtra("update_url") && intent.hasExtra("new_version")) {
            updateUrl = intent.getStringExtra("update_url");
            newVersion = intent.getStringExtra("new_version");

            // Plain string equality with the installed versionName, so "1.2" and "build_1.2" count
            // as different versions.
            if (isVersionAlreadyInstalled(newVersion)) {
                safeShowToast("Esta versión del launcher ya está instalada");
                finish();
                return;
            }

            // Skips the download when a file already exists at the update path; the channel,
            // notificationManager and layout are not set up on this path, and later code relies on
            // its null checks to cope.
            if (isApkAlreadyDownloaded(newVersion)) {
                safeShowToast("La actualización ya se descargó; iniciando la instalación…");
                installUpdate(newVersion);
                return;
            }

            // The channel must exist before anything posts to CHANNEL_ID, and notificationManager
            // must be set before initializeUI, because showStartNotification uses it without a
            // null check.
            createNotificationChannel();
            notificationManager = NotificationManagerCompat.from(this);

            initializeUI();
        } else {
            safeShowToast("Error: no se recibieron los datos de actualización");
            finish();
        }
    }

    private void initializeUI() {
        setContentView(R.layout.activity_apkupdate);
        progressbar = findViewById(R.id.progress_bar);
        // FileDownloader must be set up before startDownload creates a task, and
        // showStartNotification must build the builder before startDownload calls
        // updateNotification.
        FileDownloader.setup(this);

        // Keeps the display awake while the download runs in the foreground.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        showStartNotification();
        startDownload();
    }

    private void createNotificationChannel() {
        // IMPORTANCE_LOW keeps the frequent progress updates silent.
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "Actualización del launcher",
                NotificationManager.IMPORTANCE_LOW);
        channel.setDescription("Notificaciones de descarga y actualización del launcher");
        NotificationManager manager = getSystemService(NotificationManager.class);
        if (manager != null) {
            manager.createNotificationChannel(channel);
        }
    }

    private void showStartNotification() {
        Intent notificationIntent = new Intent(this, ApkUpdateActivity.class);
        // Tapping the notification brings the running download screen back to the front.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // The builder starts with an indeterminate bar (0, 0, true) until the listener reports
        // byte counts.
        notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Actualización del launcher")
                .setContentText("Preparando la descarga…")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setProgress(0, 0, true);

        // When the user has turned notifications off, the builder is still kept, and each later
        // update just skips posting.
        if (notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
        }
    }

    private void updateNotification(String title, String text, int progress, int max, boolean indeterminate) {
        if (notificationBuilder != null) {
            // setProgress takes max before progress, the reverse of this method's parameter order;
            // when indeterminate is true both numbers are ignored.
            notificationBuilder
                    .setContentTitle(title)
                    .setContentText(text)
                    .setProgress(max, progress, indeterminate);

            if (notificationManager.areNotificationsEnabled()) {
                notificationManager.notify(NOTIFICATION_ID, notificationBuilder.build());
            }
        }
    }

    private void showCompletionNotification() {
        // Unlike the progress notification, this one opens MainActivity and is removed when
        // tapped.
        Intent notificationIntent = new Intent(this, MainActivity.class);
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder completionBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle("Actualización completada")
                .setContentText("¡Launcher actualizado correctamente!")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pendingIntent)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setAutoCancel(true);

        // The manager is not set up when installing an APK that was already downloaded
        if (notificationManager != null && notificationManager.areNotificationsEnabled()) {
            notificationManager.notify(NOTIFICATION_ID + 1, completionBuilder.build());
        }
    }

    public void startDownload() {
        if (isDownloadInProgress) return;
        isDownloadInProgress = true;

        // App-specific external directory; getExternalFilesDir returns null when external storage
        // is unavailable, and mkdirs creates the folder on first use.
        folder = getExternalFilesDir("updates");
        if (folder == null || (!folder.exists() && !folder.mkdirs())) {
            safeShowToast("No se pudo crear la carpeta de descarga");
            finish();
            return;
        }

        // Indeterminate until the first progress callback reports a known total size.
        updateNotification("Descargando actualización", "Iniciando la descarga…", 0, 100, true);

        BaseDownloadTask task = createDownloadTask(updateUrl, folder.getPath(), newVersion);
        task.start();
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    private BaseDownloadTask createDownloadTask(String url, String directory, String version) {
        String fileName = String.format(APK_FILENAME, version.replace("build_", "").replace(".", "_"));
        String fullPath = directory + "/" + fileName;

        // The task writes straight to fullPath; the same path is rebuilt later in installUpdate
        // from newVersion.
        return FileDownloader.getImpl().create(url)
                .setPath(fullPath)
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
                        // computed and the update is skipped.
                        if (totalBytes <= 0) return;

                        // The long cast avoids int overflow: 30,000,000 × 100 is 3,000,000,000,
                        // past the int range; with long, 30,000,000 of 60,000,000 gives 50.
                        long progressPercent = (long) soFarBytes * 100 / totalBytes;

                        mainHandler.post(() -> {
                            // Views are looked up on every post and null-checked, so a missing
                            // view is skipped instead of throwing.
                            RoundCornerProgressBar bar = findViewById(R.id.progress_bar);
                            TextView textPercent = findViewById(R.id.loading_percent);
                            TextView textLoading = findViewById(R.id.loading_text);

                            if (textLoading != null) textLoading.setText("Descargando actualización do launcher...");
                            if (textPercent != null)
                                textPercent.setText(Util.bytesIntoHumanReadable(soFarBytes) + " de " + Util.bytesIntoHumanReadable(totalBytes));
                            if (bar != null) bar.setProgress((int) progressPercent);
                        });

                        updateNotification("Descargando actualización do launcher",
                                "Descarga: " + Util.bytesIntoHumanReadable(soFarBytes) + " / " + Util.bytesIntoHumanReadable(totalBytes),
                                (int) progressPercent, 100, false);
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        // Clearing the flag first keeps onDestroy from pausing a task that has
                        // already failed.
                        isDownloadInProgress = false;
                        safeShowToast("Se produjo un error al descargar la actualización");
                        updateNotification("Error", "Error en la descarga", 0, 100, false);
                        finish();
                    }

                    @Override
                    protected void connected(BaseDownloadTask task, String etag, boolean isContinue, int soFarBytes, int totalBytes) {
                        updateNotification("Descargando actualización", "Conectado al servidor", 0, 100, true);
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Cleared before installing, so onDestroy does not try to pause a finished
                        // task.
                        isDownloadInProgress = false;
                        mainHandler.post(() -> {
                            TextView textPercent = findViewById(R.id.loading_percent);
                            TextView textLoading = findViewById(R.id.loading_text);
                            if (textLoading != null) textLoading.setText("Instalando la actualización del launcher…");
                            if (textPercent != null) textPercent.setText("Completado");
                        });

                        updateNotification("Actualización del launcher", "Descarga completada; instalando…", 100, 100, false);
                        installUpdate(newVersion);
                    }
                });
    }

    public void installUpdate(String version) {
        String fileName = String.format(APK_FILENAME, version.replace("build_", "").replace(".", "_"));
        // The path is rebuilt instead of reusing folder, because on the already-downloaded path
        // startDownload never ran and folder is still null.
        File apkFile = new File(getExternalFilesDir("updates"), fileName);
        String path = apkFile.getAbsolutePath();

        mainHandler.post(() -> {
            TextView loadingText = findViewById(R.id.loading_text);
            if (loadingText != null) loadingText.setText("Instalando la actualización del launcher…");
        });

        // Max 0 with indeterminate true shows a spinning bar, since installation has no measurable
        // progress.
        updateNotification("Instalación", "Instalando la actualización del launcher…", 0, 0, true);

        if (apkFile.exists()) {
            // A file that fails the check is deleted, so the next launch downloads it again
            // instead of taking the already-downloaded shortcut.
            if (!isSignedAsThisApp(apkFile)) {
                apkFile.delete();
                safeShowToast("El APK descargado no es una actualización válida del launcher");
                finish();
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The installer gets a content Uri from the FileProvider with read permission instead
            // of a raw file path; the authority must match the provider declared as
            // getPackageName() + ".provider".
            Uri apkUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", apkFile);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_GRANT_READ_URI_PERMISSION);

            try {
                startActivity(intent);
                showCompletionNotification();
                // Finishing is delayed one second so the installer comes to the front first; if
                // the activity is destroyed sooner, onDestroy removes this callback.
                mainHandler.postDelayed(() -> finish(), 1000);
            } catch (Exception e) {
                safeShowToast("No se pudo abrir la instalación del APK: " + e.getMessage());
                finish();
            }
        } else {
            safeShowToast("No se encontró el APK: " + path);
            finish();
        }
    }

    private boolean isSignedAsThisApp(File apkFile) {
        try {
            PackageManager pm = getPackageManager();
            PackageInfo archive = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), PackageManager.GET_SIGNATURES);
            // Accepts the APK only when its package name equals this app's and its set of signing
            // certificates equals the installed app's set. The HashSet comparison ignores order
            // and duplicates. An unparsable archive, a missing signature array, an empty archive
            // set or any exception all return false.
            if (archive == null || !getPackageName().equals(archive.packageName)) return false;
            PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] archiveSigs = archive.signatures;
            Signature[] installedSigs = installed.signatures;
            if (archiveSigs == null || installedSigs == null || archiveSigs.length == 0) return false;
            return new HashSet<>(Arrays.asList(archiveSigs)).equals(new HashSet<>(Arrays.asList(installedSigs)));
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isVersionAlreadyInstalled(String newVersion) {
        try {
            String currentVersion = getCurrentVersion();
            return currentVersion.equals(newVersion);
        } catch (Exception e) {
            return false;
        }
    }

    private boolean isApkAlreadyDownloaded(String newVersion) {
        String fileName = String.format(APK_FILENAME, newVersion.replace("build_", "").replace(".", "_"));
        File apkFile = new File(getExternalFilesDir("updates"), fileName);
        return apkFile.exists();
    }

    private String getCurrentVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure, "unknown" is returned; it never equals a real version name, so
            // the update goes ahead.
            return "unknown";
        }
    }

    private void safeShowToast(String message) {
        // If a toast was requested in the last three seconds, this message is dropped; for
        // example, an error toast right after another toast never appears.
        if (isToastShown) return;
        // The flag is set before posting, so calls from other threads in the gap are dropped too;
        // it is cleared at once if showing the toast throws. Its reset is not posted on
        // mainHandler, whose posts onDestroy drops, so it also clears after a finish.
        isToastShown = true;
        mainHandler.post(() -> {
            try {
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                new Handler(Looper.getMainLooper()).postDelayed(() -> isToastShown = false, 3000);
            } catch (Exception e) {
                isToastShown = false;
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running task is paused once the activity goes away; completed or failed tasks have
        // already cleared the flag.
        if (isDownloadInProgress) FileDownloader.getImpl().pauseAll();
        // Removes only the ongoing progress notification; the completion notification has a
        // different id and stays.
        if (notificationManager != null) notificationManager.cancel(NOTIFICATION_ID);
        // Drops all pending posts on the main handler, including the delayed finish and view
        // updates.
        if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);
    }
}
