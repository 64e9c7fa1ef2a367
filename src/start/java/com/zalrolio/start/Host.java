package com.zalrolio.start;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.IBinder;

import com.liulishuo.filedownloader.services.FileDownloadService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

/** Does for the app under Robolectric what Android does for it once it is installed. */
public final class Host {

    /** The game's folder, which the code fixes and getExternalFilesDir(null) also gives. */
    public static final String ROOT = "/storage/emulated/0/Android/data/com.zalrolio.online/files";

    private static IBinder downloadService;

    private Host() {
    }

    private static int blocks(long bytes) {
        return (int) Math.min(Integer.MAX_VALUE, bytes / ShadowStatFs.BLOCK_SIZE);
    }

    /**
     * What Android's media player reads of an audio file, given by path or as one of the app's raw
     * resources: its length, or null where it is none.
     */
    private static ShadowMediaPlayer.MediaInfo audioFile(DataSource source) {
        String path = ReflectionHelpers.getField(source, "dataSource");
        Uri uri = Uri.parse(path);
        try (InputStream raw = "android.resource".equals(uri.getScheme())
                ? RuntimeEnvironment.getApplication().getResources()
                        .openRawResource(Integer.parseInt(uri.getLastPathSegment()))
                : new FileInputStream(path)) {
            AudioFileFormat audio = AudioSystem.getAudioFileFormat(new BufferedInputStream(raw));
            long millis = (long) (audio.getFrameLength() * 1000L / audio.getFormat().getFrameRate());
            return new ShadowMediaPlayer.MediaInfo((int) millis, 0);
        } catch (Exception notAudio) {
            return null;
        }
    }

    public static void install() {
        Application app = RuntimeEnvironment.getApplication();
        File storage = new File("/storage/emulated/0");
        ShadowEnvironment.setExternalStorageDirectory(storage.toPath());
        storage.mkdirs();
        ShadowStatFs.registerStats(storage, blocks(storage.getTotalSpace()), blocks(storage.getFreeSpace()),
                blocks(storage.getUsableSpace()));
        // The player allowed the microphone and installs from this launcher.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // The media player plays the audio files that the app gives it by path or as raw resources.
        ShadowMediaPlayer.setMediaInfoProvider(Host::audioFile);
        // The app as installed: the APK that the build made, signed by its key, with the phone's
        // compiled Dart code (libapp.so) in its native library folder.
        app.getApplicationInfo().nativeLibraryDir = System.getProperty("stub.libs");
        PackageInfo apk = app.getPackageManager().getPackageArchiveInfo(System.getProperty("app.apk"),
                PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES);
        PackageInfo installed = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        installed.signatures = apk.signatures;
        installed.signingInfo = apk.signingInfo;
        // FileDownloader downloads inside its service, which Android binds when asked; like
        // the library's own state, the service lives as long as the process.
        Class<? extends Service> service = FileDownloadService.SeparateProcessService.class;
        if (downloadService == null) {
            downloadService = Robolectric.setupService(service).onBind(new Intent(app, service));
        }
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, service), downloadService);
    }
}
