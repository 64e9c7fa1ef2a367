/*
 * Runs the launcher's home screen. While it starts, an opaque loading overlay with an animated
 * progress bar covers the home, and a background HTTP check chooses between a lock screen and
 * initialization; a 1.8 second fallback reveals the home in any case. Initialization writes the
 * game's INI files and starts a 30 second server status poll, which sends a UDP query and falls
 * back to a TCP connect. It can also offer a self-update, whose APK is downloaded on a worker
 * thread and handed to the system installer. Pressing Play checks the account, writes the account
 * and server into settings.ini, asks a JSON endpoint whether a game update is due, loads the game
 * class on a worker thread and then starts it. Worker threads hand results back through
 * runOnUiThread, and playLaunchAttempt lets late callbacks from an earlier Play recognise that
 * they are stale and stop.
 */
package com.zalrolio.launcher.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.content.res.ResourcesCompat;

import com.zalrolio.launcher.api.Api;
import com.zalrolio.launcher.api.DeviceAuth;
import com.zalrolio.launcher.other.Preferences;
import com.zalrolio.launcher.ui.AuroraBackgroundView;
import com.zalrolio.launcher.ui.GalaxyLogoView;
import com.zalrolio.launcher.ui.GalaxyUi;
import com.zalrolio.launcher.update.GalaxyUpdater;
import com.zalrolio.launcher.update.UpdateInfo;
import com.zalrolio.launcher.util.Util;
import com.zalrolio.online.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * The activity keeps all of its state in instance fields shared by the loading overlay, the
 * launcher self-update, the status poll and the Play flow; most of these are flags that later
 * steps test to decide whether to wait, skip or go on.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Read-only field that shows the masked account email and opens the account dialog when
     * tapped; bindProfileChip turns typing off.
     */
    private EditText nicknameInput;
    private AppCompatButton playButton;
    private android.widget.ImageButton discordButton, instagramButton, youtubeButton;

    /**
     * Covers the home until finishLauncherLoadingScreen fades it or forceRevealLauncherDestination
     * hides it at once; when the layout lacks it, the overlay methods skip their work.
     */
    private View launcherLoadingOverlay;
    private ProgressBar launcherLoadingProgress;
    /**
     * Kept so each new target can cancel the running animation; otherwise two animators would
     * write the bar in turn and it could jump backwards.
     */
    private ValueAnimator launcherLoadingProgressAnimator;

    /**
     * Identifies the system package installer's return in onActivityResult, distinct from the game
     * installer and game updater request codes.
     */
    private static final int LAUNCHER_UPDATE_REQUEST_CODE = 1004;
    /**
     * Download progress is posted to the UI at most once per 150 ms, so a fast link reading many
     * 64 KiB chunks a second does not flood the main thread with Runnables.
     */
    private static final long LAUNCHER_DOWNLOAD_UI_INTERVAL_MILLIS = 150L;
    /**
     * Minimum overlay lifetime, measured from launcherLoadingStartedAt; a fade requested after 400
     * ms is pushed back by the remaining 500 ms.
     */
    private static final long MIN_LAUNCHER_LOADING_MILLIS = 900L;

    /**
     * Worker thread that streams the launcher APK, started when an update is accepted.
     */
    private Thread launcherUpdateThread;
    /**
     * Destination of the current APK download inside the app's internal launcher_updates folder.
     */
    private File downloadedLauncherApk;
    /**
     * The update being downloaded; onActivityResult reads its version to decide whether the
     * install took effect, and a null value there counts as not installed.
     */
    private UpdateInfo pendingLauncherUpdate;
    /**
     * These three flags hold the overlay open: while any of them is true,
     * finishLauncherLoadingScreen re-posts itself every 500 ms instead of fading, and several
     * timers clear all three to force the overlay to close.
     */
    private boolean launcherUpdatePromptVisible;
    private boolean launcherUpdateDownloading;

    private boolean launcherInstallStarted;

    /**
     * Set on the first initializeMainActivity call; later calls from the lock check or the 1.8 s
     * fallback then only release the overlay instead of running the setup twice.
     */
    private boolean mainActivityInitialized;

    /**
     * Uptime timestamp from SystemClock, which does not jump when the wall clock changes; it is
     * the base for MIN_LAUNCHER_LOADING_MILLIS.
     */
    private long launcherLoadingStartedAt;

    /**
     * Set once the fade is committed so repeated finish requests cannot start a second fade;
     * forceRevealLauncherDestination also sets it so pending finish requests return early.
     */
    private boolean launcherLoadingFinishing;

    /**
     * cityStatus and serverPlayers show the poll result, and actionStatusHint shows the install
     * state under the Play button.
     */
    private TextView cityStatus, serverPlayers, actionStatusHint;
    /** Pulse while the city is online. */
    private ObjectAnimator cityStatusPulse;

    /** The game server's address; the system property zalrolio.game.server replaces it. */
    private static final String GAME_SERVER =
            System.getProperty("zalrolio.game.server", "203.0.113.10");

    /**
     * Host that the status poll queries and that saveServerSelection writes for the game;
     * checkCityServer and onClickPlay fall back to GAME_SERVER when it is blank.
     */
    private String selectedServer = GAME_SERVER;
    /**
     * Kept as text because it comes from INI files; normalizeServerPort turns any value outside 1
     * to 65535 into 8888 before it is used as a number.
     */
    private String serverPort = "8888";

    private static final int PERMISSION_REQUEST_CODE = 1000;
    /**
     * Tracks only the microphone grant; Play requests it again while this is false, but does not
     * wait for the answer.
     */
    private boolean permissionsGranted = false;

    /**
     * Request code for InstallActivity, which installs the game files.
     */
    private static final int LOADER_REQUEST_CODE = 1001;

    /**
     * Stays true until the permission step calls initializeApp; until then onResume skips
     * restarting the poll and reloading nick, server and button state, because
     * initializeMainActivity does those itself.
     */
    private boolean isInitialLoad = true;
    /**
     * Static, so the two-second toast suppression is shared by every instance of this activity in
     * the process, including one recreated after a configuration change.
     */
    private static boolean isToastShown = false;

    /**
     * Written on the lock-check worker thread and read inside the Runnable that thread posts to
     * the main thread.
     */
    private boolean isClientLocked = false;

    /**
     * Drives the status poll on the main looper; the Runnable only starts checkCityServer's worker
     * thread, so the address lookup and socket work stay off the main thread.
     */
    private final Handler cityStatusHandler = new Handler(Looper.getMainLooper());
    private final Runnable cityStatusCheckRunnable = new Runnable() {
        @Override
        public void run() {
            checkCityServer();
            // Re-arms every 30 s until the activity finishes; onPause removes the pending run, and
            // onResume posts a fresh one once the initial load is over.
            if (!isFinishing()) {
                cityStatusHandler.postDelayed(this, 30000);
            }
        }
    };

    /**
     * Request code for UpdateActivity, the game updater that may run before Play.
     */
    private static final int UPDATE_REQUEST_CODE = 1003;
    /**
     * Non-null exactly while the connecting overlay is attached, so it also serves as the shown
     * flag; hidePreGameConnectingOverlay sets it back to null.
     */
    private FrameLayout preGameConnectingOverlay;
    /**
     * Game activity class loaded once by prepareGameRuntime; startGame launches it and reuses it
     * for later Plays.
     */
    private Class<?> preparedGameActivityClass;

    /**
     * Makes the staggered entrance run once per instance; later reveals put the items straight
     * into their final state.
     */
    private boolean homeEntrancePlayed = false;
    /**
     * Limits the automatic login prompt in loadNick to one showing per instance, even though
     * onResume calls loadNick again.
     */
    private boolean deviceAuthPrompted = false;
    /**
     * True while the pre-Play update request is running; onClickPlay ignores presses during that
     * time.
     */
    private boolean isCheckingUpdate = false;
    /**
     * playLaunchInProgress lasts from the Play press until the game starts or the launch fails;
     * gameLaunchStarted marks the game activity as launched until onResume enables Play again.
     */
    private boolean playLaunchInProgress = false;
    private boolean gameLaunchStarted = false;
    /**
     * gameRuntimePreparationStarted stops a second preparation thread while one is running;
     * gameRuntimePrepared caches success so later Plays go straight to the launch.
     */
    private boolean gameRuntimePreparationStarted = false;
    private boolean gameRuntimePrepared = false;
    /**
     * Incremented on each Play; every asynchronous callback captures the value it started with and
     * does nothing once the two differ, so a slow reply to an earlier press cannot launch or
     * update a later one.
     */
    private long playLaunchAttempt = 0;
    /**
     * The attempt handed to UpdateActivity, or -1 when there is none; the counter is never
     * negative, so startGame(-1) returns at once.
     */
    private long pendingUpdateAttempt = -1;
    /**
     * Posted 12 s after Play; if the game has not been launched by then, it clears the
     * update-check flag, hides the connecting overlay and calls startGame for the current attempt,
     * which still goes through preparation while the runtime is not ready.
     */
    private final Runnable playLaunchTimeout = () -> {
        if (playLaunchInProgress && !gameLaunchStarted) {
            isCheckingUpdate = false;
            hidePreGameConnectingOverlay();
            safeShowToast("La conexión tardó demasiado. Iniciando el juego sin bloquear el launcher.");
            startGame(playLaunchAttempt);
        }
    };

    /**
     * Preference file and key for the first-access flag read by isFirstAccessComplete.
     */
    private static final String LAUNCHER_PREFS = "galaxy_city_launcher_preferences";
    private static final String FIRST_ACCESS_COMPLETE = "first_access_complete_galaxy_auth_v1";
    /**
     * galaxyAuthWebView is built on the first showGalaxyAuthWebView call; both views may stay
     * null, and every method that uses them checks for null.
     */
    private WebView galaxyAuthWebView;
    private View googleLoginOverlay;

    /**
     * Local game version read from Api.VERSION_FILE and compared as plain text with the remote
     * version before Play.
     */
    private String currentVersion = "1.0.0";
    /**
     * Set while GalaxyUpdater runs and cleared by its listener callbacks.
     */
    private boolean isCheckingLauncherUpdate = false;

    /**
     * Main-looper handler for overlay timers, download callbacks and the Play timeout; onDestroy
     * clears all of its messages in one call.
     */
    private final Handler launcherLoadingHandler = new Handler(Looper.getMainLooper());

    /**
     * Shows the overlay at 8 percent, starts the lock check and schedules the fallback reveal; the
     * home itself is set up later by initializeMainActivity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The theme is applied before setContentView so the inflated layout picks up its
        // attributes.
        setTheme(R.style.Theme_AppCompat_Light_NoActionBar_FullScreen);
        setContentView(R.layout.activity_main);
        // Hides the home items right after inflation so they cannot appear before playHomeEntrance
        // animates them in.
        prepareHomeEntrance();

        // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly
        // and they hide again on their own.
        getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                        View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                        View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
        );

        startLauncherLoadingScreen();
        setLauncherLoadingProgress(8);

        // Runs on a worker thread and moves the bar to 38 before calling initializeMainActivity,
        // unless the server reports the client as locked.
        checkClientLockStatus();

        // Fallback after 1.8 s, skipped only if the activity is finishing: it initializes if the
        // lock check has not answered yet, then reveals the destination even if an update prompt
        // or download is active, so a stalled network never leaves the overlay up.
        launcherLoadingHandler.postDelayed(() -> {
            if (!mainActivityInitialized && !isFinishing()) {
                initializeMainActivity();
            }
            forceRevealLauncherDestination();
        }, 1800);
    }

    /**
     * Shows the overlay fully opaque, with the bar at zero and the home buttons hidden; it does
     * nothing unless both the overlay and the bar exist in the layout.
     */
    private void startLauncherLoadingScreen() {
        launcherLoadingOverlay = findViewById(R.id.launcher_loading_overlay);
        launcherLoadingProgress = findViewById(R.id.launcher_loading_progress);

        if (launcherLoadingOverlay != null && launcherLoadingProgress != null) {
            launcherLoadingStartedAt = SystemClock.uptimeMillis();
            launcherLoadingFinishing = false;
            launcherLoadingOverlay.setVisibility(View.VISIBLE);
            launcherLoadingOverlay.setAlpha(1f);
            setLauncherHomeVisible(false);
            launcherLoadingOverlay.bringToFront();
            // Repeats bringToFront on the overlay's next message-queue turn, so views reordered in
            // the same pass end up beneath it.
            launcherLoadingOverlay.post(() -> launcherLoadingOverlay.bringToFront());
            launcherLoadingProgress.setMax(100);
            launcherLoadingProgress.setProgress(0);
        }
    }

    /**
     * Animates from the bar's current value to the clamped target over 650 ms, slowing down at the
     * end. For example, at 38 a call with 52 eases from 38 to 52, and a call with 150 targets 100.
     */
    private void setLauncherLoadingProgress(int progress) {
        if (launcherLoadingProgress == null) return;
        int target = Math.max(0, Math.min(100, progress));
        if (launcherLoadingProgressAnimator != null) {
            // Cancelling leaves the bar where the old animation stopped, and the new animation
            // starts from that value.
            launcherLoadingProgressAnimator.cancel();
        }
        launcherLoadingProgressAnimator = ValueAnimator.ofInt(launcherLoadingProgress.getProgress(), target);
        launcherLoadingProgressAnimator.setDuration(650);
        launcherLoadingProgressAnimator.setInterpolator(new android.view.animation.DecelerateInterpolator());
        launcherLoadingProgressAnimator.addUpdateListener(animation ->
                launcherLoadingProgress.setProgress((Integer) animation.getAnimatedValue())
        );
        launcherLoadingProgressAnimator.start();
    }

    /**
     * Fades the overlay out and then shows the home or the first-access screen, but only once,
     * only while the overlay is visible, and only after pending updates and the minimum time allow
     * it.
     */
    private void finishLauncherLoadingScreen() {
        if (launcherLoadingOverlay == null || launcherLoadingOverlay.getVisibility() != View.VISIBLE || launcherLoadingFinishing) return;
        // An update prompt, download or install keeps the overlay up; the method checks again
        // every 500 ms until those flags clear.
        if (launcherUpdatePromptVisible || launcherUpdateDownloading || launcherInstallStarted) {
            launcherLoadingHandler.postDelayed(this::finishLauncherLoadingScreen, 500);
            return;
        }

        long elapsed = SystemClock.uptimeMillis() - launcherLoadingStartedAt;
        // Enforces the minimum lifetime: with 400 ms elapsed it re-posts itself after 900 minus
        // 400, which is 500 ms.
        if (elapsed < MIN_LAUNCHER_LOADING_MILLIS) {
            launcherLoadingHandler.postDelayed(this::finishLauncherLoadingScreen,
                    MIN_LAUNCHER_LOADING_MILLIS - elapsed);
            return;
        }

        launcherLoadingFinishing = true;
        // The bar fills to 100 over 650 ms, and the 720 ms delay lets that finish before the 260
        // ms fade starts.
        setLauncherLoadingProgress(100);
        launcherLoadingHandler.postDelayed(() -> {
            if (launcherLoadingOverlay == null) return;
            launcherLoadingOverlay.animate()
                    .alpha(0f)
                    .setDuration(260)
                    .withEndAction(() -> {
                        launcherLoadingOverlay.setVisibility(View.GONE);
                        // Alpha is set back to 1 after hiding, so a later
                        // startLauncherLoadingScreen shows the overlay opaque.
                        launcherLoadingOverlay.setAlpha(1f);
                        showLauncherDestination();
                    })
                    .start();
        }, 720);
    }

    /**
     * Any failure, such as no response, invalid JSON or a missing locked field, falls through to
     * normal initialization, so only an explicit locked value of true opens ClientActivity and
     * closes this screen.
     */
    private void checkClientLockStatus() {
        new Thread(() -> {
            try {
                String lockData = downloadLockData();
                if (lockData != null) {
                    JSONObject json = new JSONObject(lockData);
                    isClientLocked = json.getBoolean("locked");

                    runOnUiThread(() -> {
                        setLauncherLoadingProgress(38);
                        if (isClientLocked) {
                            startActivity(new Intent(MainActivity.this, ClientActivity.class));
                            finish();
                        } else {
                            initializeMainActivity();
                        }
                    });
                } else {
                    runOnUiThread(() -> {
                        setLauncherLoadingProgress(38);
                        initializeMainActivity();
                    });
                }
            } catch (Exception e) {
                runOnUiThread(() -> {
                    setLauncherLoadingProgress(38);
                    initializeMainActivity();
                });
            }
        }).start();
    }

    /**
     * Fetches the lock document with 5 s connect and read timeouts and returns the whole body; an
     * empty body gives an empty string, and any exception gives null.
     */
    private String downloadLockData() {
        try {
            URL url = new URL(Api.CLIENT_LOCK_URL);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);

            java.io.InputStream inputStream = connection.getInputStream();
            Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
            // The \A pattern matches only at the start of input, so a single next() call returns
            // the entire stream as one token.
            scanner.useDelimiter("\\A");
            String response = scanner.hasNext() ? scanner.next() : "";
            scanner.close();

            return response;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Runs the one-time home setup; the lock check and the 1.8 s fallback can both call it, and
     * the second call only clears the update flags and asks the overlay to finish.
     */
    private void initializeMainActivity() {
        if (mainActivityInitialized) {
            launcherUpdatePromptVisible = false;
            launcherUpdateDownloading = false;
            launcherInstallStarted = false;
            finishLauncherLoadingScreen();
            return;
        }
        // Set before the setup work so that a call arriving during it takes the early-return path.
        mainActivityInitialized = true;
        setLauncherLoadingProgress(52);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
        );

        Animation animation;

        // If the click animation resource cannot be loaded, an empty Animation is used instead, so
        // the listeners still get a non-null animation that changes nothing.
        try {
            animation = AnimationUtils.loadAnimation(this, R.anim.button_click);
        } catch (Exception e) {
            animation = new Animation() {};
        }

        // Order matters: directories and default INI files must exist before they are read, and
        // resetServerToGameServer then rewrites both files with GAME_SERVER and 8888, so the
        // values loadServerFromIni just read remain in the fields only if those writes fail.
        loadCurrentVersion();
        createNecessaryDirectories();
        loadServerFromIni();
        resetServerToGameServer();
        // Whether the grant already exists or the user answers the request, the path ends in
        // initializeApp, which turns on onResume's refresh path.
        checkAndRequestPermissions();
        initUIComponents(animation);
        initSocialButtons(animation);
        loadServerSelection();
        setLauncherLoadingProgress(82);
        // Staggered posts: the account label at 100 ms, the bar to 88 at 160 ms, then the launcher
        // update check at 250 ms; a Handler built with no argument binds to the calling thread's
        // looper, which is the main one here.
        new Handler().postDelayed(this::loadNick, 100);
        new Handler().postDelayed(() -> setLauncherLoadingProgress(88), 160);
        new Handler().postDelayed(this::checkLauncherUpdate, 250);

        // Safety timer: 3.5 s after setup the overlay is released whatever the updater is doing,
        // by clearing all three hold flags.
        launcherLoadingHandler.postDelayed(() -> {
            launcherUpdatePromptVisible = false;
            launcherUpdateDownloading = false;
            launcherInstallStarted = false;
            finishLauncherLoadingScreen();
        }, 3500);
    }

    /**
     * Toggles only the social row and the Play button; the other home items keep their current
     * visibility.
     */
    private void setLauncherHomeVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        View socialLayout = findViewById(R.id.social_layout);
        View buttonPlay = findViewById(R.id.button_play);
        if (socialLayout != null) socialLayout.setVisibility(visibility);
        if (buttonPlay != null) buttonPlay.setVisibility(visibility);
    }

    /**
     * Hides the auth web view and the login overlay before showing the home, so neither can cover
     * it.
     */
    private void showLauncherHome() {
        if (galaxyAuthWebView != null) {
            galaxyAuthWebView.setVisibility(View.GONE);
        }
        if (googleLoginOverlay != null) {
            googleLoginOverlay.setVisibility(View.GONE);
        }
        setLauncherHomeVisible(true);
        // Run the cinematic entrance once the home layout is actually attached.
        playHomeEntrance();
    }

    /** Hide the home content so it can ease in with a fade and slide. */
    private void prepareHomeEntrance() {
        // Each item slides from the side/above it rests on, in a consistent direction,
        // so the entrance reads as deliberate rather than floaty.
        GalaxyUi.hideForEntrance(findViewById(R.id.profile_chip), 0, -14);
        GalaxyUi.hideForEntrance(findViewById(R.id.galaxy_brand_header), 0, -14);
        GalaxyUi.hideForEntrance(findViewById(R.id.hero_block), -18, 0);
        GalaxyUi.hideForEntrance(findViewById(R.id.social_layout), 0, 16);
        GalaxyUi.hideForEntrance(findViewById(R.id.server_info_card), 0, 16);
        GalaxyUi.hideForEntrance(findViewById(R.id.action_status_hint), 0, 10);
        GalaxyUi.hideForEntrance(findViewById(R.id.button_play), 0, 22);
    }

    private void playHomeEntrance() {
        // Staggered entrance: items arrive one after another, the play button last.
        View[] items = {
                findViewById(R.id.profile_chip),
                findViewById(R.id.galaxy_brand_header),
                findViewById(R.id.hero_block),
                findViewById(R.id.social_layout),
                findViewById(R.id.server_info_card),
                findViewById(R.id.action_status_hint),
                findViewById(R.id.button_play)
        };
        // Later calls skip the animation and put each item straight into view.
        if (homeEntrancePlayed) {
            for (View item : items) GalaxyUi.showNow(item);
            return;
        }
        homeEntrancePlayed = true;
        // Each item takes the delay at its own index, so the two arrays must stay the same length:
        // seven items and seven delays, with the Play button entering last at 440 ms and given a
        // longer 620 ms duration.
        long[] delays = {0, 70, 140, 230, 330, 400, 440};
        for (int i = 0; i < items.length; i++) {
            GalaxyUi.enter(items[i], delays[i], i == items.length - 1 ? 620 : 520);
        }
    }

    /**
     * Defaults to false, so a fresh install or cleared app data takes the first-access path.
     */
    private boolean isFirstAccessComplete() {
        SharedPreferences prefs = getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE);
        return prefs.getBoolean(FIRST_ACCESS_COMPLETE, false);
    }

    private void showLauncherDestination() {
        if (isFirstAccessComplete()) {
            showLauncherHome();
        } else {
            showFirstAccessScreen();
        }
    }

    /**
     * Shows no screen of its own: it records first access as complete and goes to the home, so
     * after the first run isFirstAccessComplete returns true.
     */
    private void showFirstAccessScreen() {
        if (isFinishing()) return;
        completeFirstAccess();
    }

    /**
     * Builds the auth web view once, attached full-size to main_activity_root with a transparent
     * background, and reloads the bundled asset page on every call; it returns without showing
     * anything if the root view is missing.
     */
    @android.annotation.SuppressLint("SetJavaScriptEnabled")
    private void showGalaxyAuthWebView() {
        if (galaxyAuthWebView == null) {
            ViewGroup root = findViewById(R.id.main_activity_root);
            if (root == null) return;

            galaxyAuthWebView = new WebView(this);
            galaxyAuthWebView.setBackgroundColor(0x00000000);
            galaxyAuthWebView.setFocusable(true);
            galaxyAuthWebView.setFocusableInTouchMode(true);

            WebSettings settings = galaxyAuthWebView.getSettings();
            // JavaScript and DOM storage serve the asset page; general file access is allowed,
            // while file URLs may not read other file URLs and content URIs are blocked.
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            settings.setAllowFileAccess(true);
            settings.setAllowContentAccess(false);
            settings.setAllowFileAccessFromFileURLs(false);
            settings.setMediaPlaybackRequiresUserGesture(false);

            // The page reaches native code through a global object named GalaxyAuthBridge, handled
            // by the inner class below.
            galaxyAuthWebView.addJavascriptInterface(new GalaxyAuthBridge(), "GalaxyAuthBridge");
            galaxyAuthWebView.setWebViewClient(new WebViewClient() {
                // Every navigation from the page is passed to openGalaxyAuthLink and cancelled
                // inside the WebView, so the view stays on the asset page; both overloads are
                // overridden because older platform versions call only the String one.
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                    openGalaxyAuthLink(request.getUrl().toString());
                    return true;
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openGalaxyAuthLink(url);
                    return true;
                }
            });

            root.addView(galaxyAuthWebView, new ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            ));
        }

        galaxyAuthWebView.setVisibility(View.VISIBLE);
        galaxyAuthWebView.bringToFront();
        galaxyAuthWebView.loadUrl("file:///android_asset/galaxy_auth/index.html");
        galaxyAuthWebView.requestFocus();
    }

    /**
     * Opens a link in an external app; null and file: URLs are dropped, and a missing handler or a
     * bad URI is ignored without a message.
     */
    private void openGalaxyAuthLink(String url) {
        try {
            if (url == null || url.startsWith("file:")) return;
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception ignored) {
        }
    }

    /**
     * Marks first access as done with an asynchronous apply, which still updates the in-memory
     * preferences at once, then fades any login overlay over 180 ms before showing the home.
     */
    private void completeFirstAccess() {
        getSharedPreferences(LAUNCHER_PREFS, MODE_PRIVATE)
                .edit()
                .putBoolean(FIRST_ACCESS_COMPLETE, true)
                .apply();

        if (googleLoginOverlay != null) {
            googleLoginOverlay.animate()
                    .alpha(0f)
                    .setDuration(180)
                    .withEndAction(() -> {
                        googleLoginOverlay.setVisibility(View.GONE);
                        // Alpha is restored after hiding so a later show starts opaque.
                        googleLoginOverlay.setAlpha(1f);
                        showLauncherHome();
                    })
                    .start();
        } else {
            showLauncherHome();
        }
        if (galaxyAuthWebView != null) {
            galaxyAuthWebView.setVisibility(View.GONE);
        }
    }

    private final class GalaxyAuthBridge {
        @JavascriptInterface
        public void postMessage(String json) {
            try {
                JSONObject message = new JSONObject(json);
                String action = message.optString("action", "");
                if ("auth:login".equals(action) || "auth:register".equals(action)) {
                    runOnUiThread(() -> {
                        safeShowToast("Acceso preparado. Bienvenido a Galaxy City.");
                        completeFirstAccess();
                    });
                } else if ("auth:openLink".equals(action)) {
                    JSONObject payload = message.optJSONObject("payload");
                    // A message without a payload object is dropped.
                    if (payload == null) return;
                    String url = payload.optString("url", "");
                    runOnUiThread(() -> openGalaxyAuthLink(url));
                }
            } catch (Exception error) {
                // Malformed JSON is logged and otherwise ignored.
                android.util.Log.w("GalaxyAuth", "Mensaje inválido del login", error);
            }
        }
    }

    /**
     * Reveals the home at once without the fade: it clears every update hold, marks the fade as
     * done so later finish calls return early, hides the overlay and enables Play.
     */
    private void forceRevealLauncherDestination() {
        if (isFinishing()) return;

        // When the lock check has not answered yet, the views are wired here without a click
        // animation so that Play works at once.
        if (playButton == null) {
            initUIComponents(null);
        }

        launcherUpdatePromptVisible = false;
        launcherUpdateDownloading = false;
        launcherInstallStarted = false;
        launcherLoadingFinishing = true;

        if (launcherLoadingProgressAnimator != null) {
            launcherLoadingProgressAnimator.cancel();
        }

        if (launcherLoadingOverlay != null) {
            launcherLoadingOverlay.clearAnimation();
            launcherLoadingOverlay.setAlpha(1f);
            launcherLoadingOverlay.setVisibility(View.GONE);
        }

        showLauncherDestination();
        if (playButton != null) {
            playButton.setEnabled(true);
        }
    }

    /**
     * Chooses the label, icon and hint from isGameInstalled; both labels lead to onClickPlay,
     * which sends a missing game to the installer.
     */
    private void updatePlayButtonState() {
        if (playButton == null) return;

        boolean installed = isGameInstalled();
        playButton.setText(installed ? "JUGAR" : "ACTUALIZAR");
        playButton.setContentDescription(installed
                ? "Jugar"
                : "Actualizar juego");
        if (actionStatusHint != null) {
            actionStatusHint.setText(installed
                    ? "Listo para jugar"
                    : "Actualización necesaria");
        }
        playButton.setCompoundDrawablesRelativeWithIntrinsicBounds(
                installed ? R.drawable.home_play_icon : R.drawable.home_update_icon, 0, 0, 0);
    }

    /**
     * Starts GalaxyUpdater and keeps its handle for onResume; onContinue releases the overlay by
     * clearing the prompt, filling the bar and finishing the loading screen.
     */
    private void checkLauncherUpdate() {
        isCheckingLauncherUpdate = true;
        galaxyUpdater = GalaxyUpdater.start(this, new GalaxyUpdater.Listener() {
            @Override
            public void onUpdateShown() {
                isCheckingLauncherUpdate = false;
            }

            @Override
            public void onContinue() {
                isCheckingLauncherUpdate = false;
                launcherUpdatePromptVisible = false;
                pendingLauncherUpdate = null;
                setLauncherLoadingProgress(100);
                restoreLauncherLoadingText();
                finishLauncherLoadingScreen();
            }
        });
    }

    /**
     * Handle returned by GalaxyUpdater.start; onResume calls are forwarded to it while it is
     * non-null.
     */
    private GalaxyUpdater galaxyUpdater;

    /**
     * The dialog cannot be cancelled, so only its two buttons close it; accepting starts the
     * in-app download, and declining clears the prompt and releases the overlay.
     */
    private void showLauncherUpdateDialog(UpdateInfo updateInfo) {
        new AlertDialog.Builder(this)
                .setTitle("Actualización del launcher disponível")
                .setMessage("Uma nova versão do launcher está disponível: " + updateInfo.getVersion() + "\nActualiza para recibir nuevas funciones y correcciones.")
                .setPositiveButton("Actualizar", (dialog, which) -> startLauncherUpdateActivity(updateInfo))
                .setNegativeButton("Mais tarde", (dialog, which) -> {
                    launcherUpdatePromptVisible = false;
                    pendingLauncherUpdate = null;
                    restoreLauncherLoadingText();
                    finishLauncherLoadingScreen();
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Downloads the update into internal storage on a worker thread and opens no activity of its
     * own; a missing or blank URL shows a toast and releases the overlay.
     */
    private void startLauncherUpdateActivity(UpdateInfo updateInfo) {
        if (updateInfo == null || updateInfo.getUpdateUrl() == null || updateInfo.getUpdateUrl().trim().isEmpty()) {
            launcherUpdatePromptVisible = false;
            safeShowToast("La URL de actualización no está configurada");
            restoreLauncherLoadingText();
            finishLauncherLoadingScreen();
            return;
        }

        // Switching from prompt to downloading keeps the overlay held while the bar shows the raw
        // download percentage.
        launcherUpdatePromptVisible = false;
        launcherUpdateDownloading = true;
        pendingLauncherUpdate = updateInfo;
        setLauncherLoadingProgressDirect(0);
        setLauncherLoadingText("Descargando actualización... 0%", "0 B / tamanho desconhecido");

        File updateDir = new File(getFilesDir(), "launcher_updates");
        if (!updateDir.exists() && !updateDir.mkdirs()) {
            onLauncherDownloadFailed("No se pudo preparar el almacenamiento de la actualización");
            return;
        }

        // Characters other than letters, digits, underscore, dot and hyphen become underscores, so
        // version 2.1 beta/3 gives launcher_2.1_beta_3.apk; a null version gives
        // launcher_latest.apk.
        String safeVersion = updateInfo.getVersion() == null
                ? "latest"
                : updateInfo.getVersion().replaceAll("[^A-Za-z0-9_.-]", "_");
        downloadedLauncherApk = new File(updateDir, "launcher_" + safeVersion + ".apk");
        // An older file with the same name is removed first; if it cannot be deleted, the download
        // is abandoned.
        if (downloadedLauncherApk.exists() && !downloadedLauncherApk.delete()) {
            onLauncherDownloadFailed("No se pudo sustituir el APK anterior");
            return;
        }

        // Captures the current file so that a later change to the field cannot redirect this
        // download.
        final File targetApk = downloadedLauncherApk;
        launcherUpdateThread = new Thread(
                () -> downloadLauncherApk(updateInfo.getUpdateUrl(), targetApk),
                "GalaxyCityLauncherUpdate"
        );
        launcherUpdateThread.start();
    }

    /**
     * Streams the APK to disk on the worker thread and reports through runOnUiThread: throttled
     * progress first, then completion or failure.
     */
    private void downloadLauncherApk(String updateUrl, File target) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(updateUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            // Redirects are followed, and a status outside 200 to 299 is thrown as an IOException,
            // so an error page is never saved as the APK.
            connection.setInstanceFollowRedirects(true);
            connection.setRequestProperty("User-Agent", "Galaxy-City-Launcher");

            int statusCode = connection.getResponseCode();
            if (statusCode < 200 || statusCode >= 300) {
                throw new IOException("HTTP " + statusCode);
            }

            // Returns -1 when the server sends no length; progress then stays at 0 and the size
            // label reads as unknown.
            long total = connection.getContentLengthLong();
            long downloaded = 0L;
            long lastUpdate = 0L;

            try (java.io.InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(target)) {
                byte[] buffer = new byte[65536];
                int count;
                while ((count = input.read(buffer)) != -1) {
                    output.write(buffer, 0, count);
                    downloaded += count;

                    long now = SystemClock.uptimeMillis();
                    // lastUpdate starts at 0, so the first chunk always reports; after that, at
                    // most one post per 150 ms.
                    if (now - lastUpdate >= LAUNCHER_DOWNLOAD_UI_INTERVAL_MILLIS) {
                        lastUpdate = now;
                        // Copies the running count into an effectively final local for the lambda,
                        // since downloaded keeps changing.
                        long reportedDownloaded = downloaded;
                        // Capped at 99 so that 100 percent appears only on completion; for
                        // example, 30 MB of 60 MB gives 50.
                        int percent = total > 0L
                                ? (int) Math.min(99L, reportedDownloaded * 100L / total)
                                : 0;
                        runOnUiThread(() -> updateLauncherDownloadStatus(percent, reportedDownloaded, total));
                    }
                }
                output.flush();
            }

            long finalDownloaded = downloaded;
            runOnUiThread(() -> onLauncherDownloadCompleted(target, finalDownloaded, total));
        } catch (Exception error) {
            // The partial file is removed so that a later attempt or install never sees a
            // truncated APK.
            try {
                if (target.exists()) {
                    target.delete();
                }
            } catch (Exception ignored) {
            }
            String message = error.getMessage() == null ? "error desconocido" : error.getMessage();
            runOnUiThread(() -> onLauncherDownloadFailed(message));
        } finally {
            // The connection is released in finally, whether the download succeeded or failed.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Progress posts that arrive after completion or failure are dropped by the downloading check.
     */
    private void updateLauncherDownloadStatus(int percent, long downloaded, long total) {
        if (!launcherUpdateDownloading) return;
        String percentLabel = total > 0L ? percent + "%" : "...";
        String sizeLabel = total > 0L ? Util.bytesIntoHumanReadable(total) : "tamanho desconhecido";
        setLauncherLoadingProgressDirect(percent);
        setLauncherLoadingText(
                "Descargando actualización... " + percentLabel,
                formatLauncherBytes(downloaded) + " / " + sizeLabel
        );
    }

    /**
     * Marks the install as started so the overlay stays held; when the size was unknown, the
     * downloaded byte count is shown as the total.
     */
    private void onLauncherDownloadCompleted(File target, long downloaded, long total) {
        if (!launcherUpdateDownloading) return;
        launcherUpdateDownloading = false;
        launcherInstallStarted = true;
        setLauncherLoadingProgressDirect(100);
        long finalTotal = total > 0L ? total : downloaded;
        setLauncherLoadingText(
                "Descarga completada",
                formatLauncherBytes(downloaded) + " / " + formatLauncherBytes(finalTotal)
        );
        // The 900 ms pause keeps the completion text visible before the system installer appears.
        launcherLoadingHandler.postDelayed(() -> launchLauncherApkInstaller(target), 900);
    }

    /**
     * Clears all three hold flags so that the overlay can close after the 1.3 s message.
     */
    private void onLauncherDownloadFailed(String message) {
        launcherUpdateDownloading = false;
        launcherInstallStarted = false;
        launcherUpdatePromptVisible = false;
        setLauncherLoadingText("Error en la descarga", "Inténtalo de nuevo más tarde");
        safeShowToast("No se pudo descargar la actualización: " + message);
        launcherLoadingHandler.postDelayed(() -> {
            restoreLauncherLoadingText();
            finishLauncherLoadingScreen();
        }, 1300);
    }

    /**
     * Hands the APK to the system installer through a content URI; the authority must match a
     * FileProvider declared as the package name plus .provider, and the read grant lets the
     * installer open the file.
     */
    private void launchLauncherApkInstaller(File apkFile) {
        if (apkFile == null || !apkFile.exists()) {
            onLauncherDownloadFailed("No se encontró el APK");
            return;
        }

        try {
            Uri uri = FileProvider.getUriForFile(
                    this,
                    getPackageName() + ".provider",
                    apkFile
            );

            Intent installIntent = new Intent(Intent.ACTION_VIEW);
            installIntent.setDataAndType(
                    uri,
                    "application/vnd.android.package-archive"
            );
            installIntent.addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP
            );

            // Set before startActivityForResult so the overlay stays held until onActivityResult
            // clears it; if starting fails, it is reset and the download is reported as failed.
            launcherInstallStarted = true;
            startActivityForResult(installIntent, LAUNCHER_UPDATE_REQUEST_CODE);
        } catch (Exception error) {
            launcherInstallStarted = false;
            onLauncherDownloadFailed("no se pudo abrir la instalación");
        }
    }

    /**
     * Zero or negative counts print as 0 B; larger ones go through Util.bytesIntoHumanReadable.
     */
    private String formatLauncherBytes(long bytes) {
        if (bytes <= 0L) return "0 B";
        return Util.bytesIntoHumanReadable(bytes);
    }

    /**
     * Reuses the terms line under the title as the download detail line at size 11;
     * restoreLauncherLoadingText puts back the default text at size 10.
     */
    private void setLauncherLoadingText(String title, String subtitle) {
        TextView titleView = findViewById(R.id.launcher_loading_title);
        TextView subtitleView = findViewById(R.id.launcher_loading_terms);
        if (titleView != null) {
            titleView.setText(title);
        }
        if (subtitleView != null) {
            subtitleView.setText(subtitle);
            subtitleView.setTextSize(11);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    private void restoreLauncherLoadingText() {
        TextView titleView = findViewById(R.id.launcher_loading_title);
        TextView subtitleView = findViewById(R.id.launcher_loading_terms);
        if (titleView != null) {
            titleView.setText("Iniciando Galaxy City");
        }
        if (subtitleView != null) {
            subtitleView.setText("He leído y acepto los Términos y la Política de Privacidad");
            subtitleView.setTextSize(10);
            subtitleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the bar without animation and cancels any running animator so it cannot overwrite the
     * value; download progress uses it because updates arrive every 150 ms.
     */
    private void setLauncherLoadingProgressDirect(int progress) {
        if (launcherLoadingProgress == null) return;
        if (launcherLoadingProgressAnimator != null) {
            launcherLoadingProgressAnimator.cancel();
        }
        launcherLoadingProgress.setProgress(Math.max(0, Math.min(100, progress)));
    }

    /**
     * Reads the first line of Api.VERSION_FILE, trimmed. A missing file is created holding the
     * current value, an empty file keeps that value, and a read error resets it to 1.0.0 and
     * rewrites the file.
     */
    private void loadCurrentVersion() {
        try {
            File versionFile = new File(Api.VERSION_FILE);
            if (versionFile.exists()) {
                Scanner scanner = new Scanner(versionFile);
                if (scanner.hasNextLine()) {
                    currentVersion = scanner.nextLine().trim();
                }
                scanner.close();
            } else {
                createVersionFile();
            }
        } catch (Exception e) {
            currentVersion = "1.0.0";
            createVersionFile();
        }
    }

    /**
     * Creates the parent folders before writing; failures are only printed, and currentVersion
     * keeps its value in memory.
     */
    private void createVersionFile() {
        try {
            File versionFile = new File(Api.VERSION_FILE);
            if (!versionFile.getParentFile().exists()) {
                versionFile.getParentFile().mkdirs();
            }
            java.io.FileWriter writer = new java.io.FileWriter(versionFile);
            writer.write(currentVersion);
            writer.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only RECORD_AUDIO is requested; if it is already granted, initializeApp runs at once,
     * otherwise it waits for onRequestPermissionsResult.
     */
    private void checkAndRequestPermissions() {
        int microphonePermission = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO);

        if (microphonePermission != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
                    new String[]{
                            Manifest.permission.RECORD_AUDIO,
                    },
                    PERMISSION_REQUEST_CODE);
        } else {
            permissionsGranted = true;
            initializeApp();
        }
    }

    /**
     * A denial only warns that voice chat is off; initializeApp runs either way, so the launcher
     * never blocks on this permission.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == PERMISSION_REQUEST_CODE) {
            boolean allPermissionsGranted = true;

            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            permissionsGranted = allPermissionsGranted;

            if (!permissionsGranted) {
                safeShowToast("No se concedió permiso para el micrófono. El chat de voz no estará disponible.");
            }

            initializeApp();
        }
    }

    /**
     * Looks up the home views, shows OFFLINE until the first poll answers, starts the poll and
     * wires Play; forceRevealLauncherDestination may call it first with a null animation.
     */
    private void initUIComponents(Animation animation) {
        nicknameInput = findViewById(R.id.nickname_input);
        playButton = findViewById(R.id.button_play);
        cityStatus = findViewById(R.id.city_status);
        serverPlayers = findViewById(R.id.server_players);
        actionStatusHint = findViewById(R.id.action_status_hint);
        if (cityStatus != null) {
            cityStatus.setVisibility(View.VISIBLE);
            updateCityStatus(false);
        }
        bindProfileChip();
        cityStatusHandler.post(cityStatusCheckRunnable);

        updatePlayButtonState();

        if (playButton != null) {
            playButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animation != null) {
                        v.startAnimation(animation);
                    }
                    // Posting onClickPlay lets the click animation start on this frame before the
                    // Play flow runs.
                    v.post(MainActivity.this::onClickPlay);
                }
            });
        }
    }

    /**
     * Gives the three social buttons press feedback and links; the nav play item only pulses the
     * real Play button.
     */
    private void initSocialButtons(Animation animation) {
        discordButton = findViewById(R.id.button_discord);
        instagramButton = findViewById(R.id.button_instagram);
        youtubeButton = findViewById(R.id.button_youtube);
        GalaxyUi.pressFeedback(discordButton);
        GalaxyUi.pressFeedback(instagramButton);
        GalaxyUi.pressFeedback(youtubeButton);

        View navPlay = findViewById(R.id.nav_play);
        if (navPlay != null) {
            navPlay.setOnClickListener(v -> GalaxyUi.pulse(playButton));
        }

        if (discordButton != null) {
            discordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animation != null) {
                        v.startAnimation(animation);
                    }
                    v.post(() -> openSocialLink("https://discord.gg/example"));
                }
            });
        }

        if (instagramButton != null) {
            instagramButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animation != null) {
                        v.startAnimation(animation);
                    }
                    v.post(() -> openSocialLink("https://www.instagram.com/example_launcher"));
                }
            });
        }

        if (youtubeButton != null) {
            youtubeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (animation != null) {
                        v.startAnimation(animation);
                    }
                    v.post(() -> openSocialLink("https://www.youtube.com/@examplelauncher"));
                }
            });
        }
    }

    /**
     * Sets the text, colour and dot for the state; the pulse animator is built once and reused
     * across polls.
     */
    private void updateCityStatus(boolean online) {
        if (cityStatus == null) return;

        cityStatus.setText(online ? "ONLINE" : "OFFLINE");
        cityStatus.setTextColor(ContextCompat.getColor(this, online ? R.color.gc_online : R.color.gc_offline));
        cityStatus.setCompoundDrawablesRelativeWithIntrinsicBounds(
                online ? R.drawable.gc_dot_online : R.drawable.gc_dot_offline, 0, 0, 0);

        // Pulse while the city is live, hold steady when offline.
        if (online) {
            if (cityStatusPulse == null) {
                cityStatusPulse = ObjectAnimator.ofFloat(cityStatus, "alpha", 1f, 0.6f);
                cityStatusPulse.setDuration(1200);
                cityStatusPulse.setRepeatCount(ObjectAnimator.INFINITE);
                cityStatusPulse.setRepeatMode(ValueAnimator.REVERSE);
            }
            // The isStarted check keeps each 30 s poll from restarting a pulse that is already
            // running.
            if (!cityStatusPulse.isStarted()) cityStatusPulse.start();
        } else {
            if (cityStatusPulse != null) cityStatusPulse.cancel();
            // Cancelling can stop the pulse partway, so alpha is reset to fully opaque.
            cityStatus.setAlpha(1f);
        }
    }

    /**
     * Turns the nickname field into a button: no keyboard, focus, cursor or long press, and a tap
     * on it or on the edit icon opens the account dialog.
     */
    private void bindProfileChip() {
        TextView profileSubtitle = findViewById(R.id.profile_subtitle);
        if (nicknameInput != null) {
            nicknameInput.setInputType(InputType.TYPE_NULL);
            nicknameInput.setFocusable(false);
            nicknameInput.setCursorVisible(false);
            nicknameInput.setLongClickable(false);
            nicknameInput.setOnClickListener(v -> askChangeEmail());
        }
        if (profileSubtitle != null) {
            profileSubtitle.setText("Tu cuenta se guarda en este teléfono");
        }
        View editIcon = findViewById(R.id.nick_edit_icon);
        if (editIcon != null) editIcon.setOnClickListener(v -> askChangeEmail());
    }

    /**
     * Shows the masked email when an account is saved and the mask is non-empty, and a sign-in
     * prompt otherwise.
     */
    private void refreshProfileLabel() {
        if (nicknameInput == null) return;
        String email = DeviceAuth.maskedEmail(this);
        nicknameInput.setText(DeviceAuth.hasEmail(this) && !email.isEmpty()
                ? email
                : "Inicia sesión");
    }

    /**
     * Without a saved account it opens the login dialog directly; with one, it asks for
     * confirmation, then calls DeviceAuth.reset, reloads the nick and opens the dialog.
     */
    private void askChangeEmail() {
        if (isFinishing()) return;
        if (!DeviceAuth.hasEmail(this)) {
            DeviceAuth.show(this, null, this::refreshProfileLabel);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle("Cambiar de cuenta")
                .setMessage("Vas a cerrar la sesión de este teléfono y entrar con otro correo y contraseña.")
                .setNegativeButton("Cancelar", null)
                .setPositiveButton("Cambiar", (dialog, which) -> {
                    DeviceAuth.reset(this);
                    loadNick();
                    DeviceAuth.show(this, null, this::refreshProfileLabel);
                })
                .show();
    }

    /**
     * Shows counts only when the server is online and the numbers are consistent; both -1/-1 from
     * an unanswered count query and 120/100 print —/—.
     */
    private void updateServerPlayers(boolean online, int playersNow, int playersMax) {
        if (serverPlayers == null) return;

        if (!online) {
            serverPlayers.setText("—/—");
            return;
        }

        if (playersNow >= 0 && playersMax > 0 && playersNow <= playersMax) {
            serverPlayers.setText(playersNow + "/" + playersMax);
        } else {
            serverPlayers.setText("—/—");
        }
    }

    /**
     * Checks the server on a new thread: a UDP query first, a TCP connect as the fallback, and the
     * result goes back to the UI thread.
     */
    private void checkCityServer() {
        final String serverAddress = (selectedServer == null || selectedServer.trim().isEmpty())
                ? GAME_SERVER
                : selectedServer.trim();
        final int port = parseServerPort(serverPort);

        new Thread(() -> {
            // Starts as true, so a failed UDP query followed by a successful TCP connect still
            // counts as online, only without player counts.
            boolean isOnline = true;
            int[] players = new int[]{-1, -1};
            try (DatagramSocket socket = new DatagramSocket()) {
                socket.setSoTimeout(2500);
                InetAddress address = InetAddress.getByName(serverAddress);
                byte[] target = address.getAddress();
                // The request embeds the IPv4 address, so an IPv6-only host throws here and goes
                // to the TCP fallback.
                if (target.length != 4) {
                    throw new IOException("IPv4 requerido pelo protocolo SA-MP");
                }
                // Layout: four ASCII magic bytes, the four address bytes, the port with its low
                // byte first, then the opcode letter. Port 8888 is 0x22B8, which gives 0xB8 then
                // 0x22.
                byte[] request = new byte[11];
                request[0] = 'S'; request[1] = 'A'; request[2] = 'M'; request[3] = 'P';
                request[4] = target[0]; request[5] = target[1]; request[6] = target[2]; request[7] = target[3];
                request[8] = (byte) (port & 0xFF); request[9] = (byte) ((port >> 8) & 0xFF);
                request[10] = 'i';

                DatagramPacket packet = new DatagramPacket(request, request.length, address, port);
                socket.send(packet);
                byte[] response = new byte[2048];
                DatagramPacket responsePacket = new DatagramPacket(response, response.length);
                socket.receive(responsePacket);
                // A reply at least as long as the 11-byte request counts as online.
                isOnline = responsePacket.getLength() >= 11;
                // Player counts are unsigned 16-bit little-endian values at offsets 12 and 14,
                // read only when the reply reaches 16 bytes.
                if (isOnline && responsePacket.getLength() >= 16) {
                    ByteBuffer buffer = ByteBuffer.wrap(response).order(ByteOrder.LITTLE_ENDIAN);
                    players[0] = Short.toUnsignedInt(buffer.getShort(12));
                    players[1] = Short.toUnsignedInt(buffer.getShort(14));
                }
            } catch (Exception udpException) {
                // SA-MP normalmente usa UDP; só caímos para TCP se a rota bloquear UDP
                // e o serviço realmente aceitar conexões TCP.
                try (Socket tcpSocket = new Socket()) {
                    // A 1.2 s TCP connect; any failure, including a timeout, marks the server
                    // offline.
                    tcpSocket.connect(new InetSocketAddress(serverAddress, port), 1200);
                } catch (Exception tcpException) {
                    isOnline = false;
                }
            }

            final boolean finalIsOnline = isOnline;

            runOnUiThread(() -> {
                updateCityStatus(finalIsOnline);
                updateServerPlayers(finalIsOnline, players[0], players[1]);
            });
        }, "GalaxyCityStatus").start();
    }

    /**
     * On a device with no app for the link, a toast is shown instead of a crash.
     */
    private void openSocialLink(String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            safeShowToast("Не удалось открыть ссылку");
        }
    }

    /**
     * Creates the game folders, ignoring the mkdirs results, and on first run seeds settings.ini
     * and serv.ini with the default server and port 8888.
     */
    private void createNecessaryDirectories() {
        File gameFilesDir = new File(Api.GAME_CACHE_PATH);
        if (!gameFilesDir.exists()) {
            gameFilesDir.mkdirs();
        }

        File sampDir = new File(Api.GAME_CACHE_PATH, "SAMP");
        if (!sampDir.exists()) {
            sampDir.mkdirs();
        }

        File texDbDir = new File(Api.GAME_TEXDB_PATH);
        if (!texDbDir.exists()) {
            texDbDir.mkdirs();
        }

        File downloaddir = new File(Api.GAME_INSTALL_PATH);
        if (!downloaddir.exists()) {
            downloaddir.mkdirs();
        }

        File settingsFile = new File(sampDir, "settings.ini");
        if (!settingsFile.exists()) {
            try {
                // Each call rereads and rewrites the file, so these four calls create the client
                // section and add the four keys in this order.
                writeIniValue(settingsFile, "client", "name", "");
                writeIniValue(settingsFile, "client", "server", GAME_SERVER);
                writeIniValue(settingsFile, "client", "host", GAME_SERVER);
                writeIniValue(settingsFile, "client", "port", "8888");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // The launcher starts anew once the game has ended, so the password and key that Play
            // wrote for the game leave the file until the next Play.
            try {
                writeIniValue(settingsFile, "client", "dpass", "");
                writeIniValue(settingsFile, "client", "dkey", "");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        File servFile = new File(sampDir, "serv.ini");
        if (!servFile.exists()) {
            try {
                writeIniValue(servFile, "server", "name", GAME_SERVER);
                writeIniValue(servFile, "server", "port", "8888");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Trims and parses the port and keeps values from 1 to 65535: " 7777 " gives "7777", while
     * "0", "70000", "abc" or null give "8888".
     */
    private String normalizeServerPort(String rawPort) {
        try {
            int parsed = Integer.parseInt(rawPort == null ? "" : rawPort.trim());
            return parsed > 0 && parsed <= 65535 ? String.valueOf(parsed) : "8888";
        } catch (NumberFormatException ignored) {
            return "8888";
        }
    }

    /**
     * Cannot throw, because the normalized text is always a valid integer.
     */
    private int parseServerPort(String rawPort) {
        return Integer.parseInt(normalizeServerPort(rawPort));
    }

    /**
     * A blank or absent name keeps the current server, but the port is always replaced and becomes
     * 8888 when the key is missing; a read error restores both defaults.
     */
    private void loadServerFromIni() {
        try {
            File servFile = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");

            if (servFile.exists()) {
                String server = readIniValue(servFile, "server", "name");
                String port = readIniValue(servFile, "server", "port");

                if (server != null && !server.trim().isEmpty()) {
                    selectedServer = server.trim();
                }
                serverPort = normalizeServerPort(port);
            }
        } catch (Exception e) {
            selectedServer = GAME_SERVER;
            serverPort = "8888";
        }
    }

    /**
     * Reads serv.ini as loadServerFromIni does, then uses settings.ini only while selectedServer
     * is still null, which after the serv.ini step happens only if it was null to begin with.
     */
    private void loadServerSelection() {
        try {
            File servFile = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");

            if (servFile.exists()) {
                String name = readIniValue(servFile, "server", "name");
                String port = readIniValue(servFile, "server", "port");

                if (name != null && !name.trim().isEmpty()) {
                    selectedServer = name.trim();
                }
                serverPort = normalizeServerPort(port);
            }

            File settingsFile = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");

            if (settingsFile.exists()) {
                String hostPort = readIniValue(settingsFile, "client", "server");
                if (hostPort != null && !hostPort.isEmpty() && selectedServer == null) {
                    selectedServer = hostPort;
                }
            }
        } catch (Exception e) {
            selectedServer = GAME_SERVER;
            serverPort = "8888";
        }
    }

    /**
     * Forces both INI files back to GAME_SERVER and 8888; the fields change only after all five
     * writes succeed, so a failing write leaves them as they were.
     */
    private void resetServerToGameServer() {
        try {
            File settingsFile = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            writeIniValue(settingsFile, "client", "server", GAME_SERVER);
            writeIniValue(settingsFile, "client", "host", GAME_SERVER);
            writeIniValue(settingsFile, "client", "port", "8888");

            File servFile = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");
            writeIniValue(servFile, "server", "name", GAME_SERVER);
            writeIniValue(servFile, "server", "port", "8888");

            selectedServer = GAME_SERVER;
            serverPort = "8888";
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the server and account values into settings.ini in the folder chosen by
     * getWritableGameCacheDir; failures only show a toast, and Play continues.
     */
    private void saveServerSelection() {
        try {
            File sampDir = getWritableGameCacheDir();
            if (!sampDir.exists() && !sampDir.mkdirs()) {
                throw new IOException("No se pudo crear la carpeta SAMP");
            }
            if (!sampDir.isDirectory()) {
                throw new IOException("La carpeta SAMP no es un directorio");
            }

            File settingsFile = new File(sampDir, "settings.ini");
            writeIniValue(settingsFile, "client", "server", selectedServer);
            writeIniValue(settingsFile, "client", "host", selectedServer);
            writeIniValue(settingsFile, "client", "port", normalizeServerPort(serverPort));
            // The normalized port is stored back so later status polls and writes agree with the
            // file.
            serverPort = normalizeServerPort(serverPort);
            writeIniValue(settingsFile, "client", "name", DeviceAuth.deviceNick(this));
            writeIniValue(settingsFile, "client", "dkey", DeviceAuth.key(this));
            // Per-account login mode and credentials.
            writeIniValue(settingsFile, "client", "dmode", DeviceAuth.mode(this));
            writeIniValue(settingsFile, "client", "dmail", DeviceAuth.email(this));
            writeIniValue(settingsFile, "client", "dpass", DeviceAuth.password(this));
            // Clear the previous launch's outputs so we never read a stale result.
            new File(sampDir, "derr.txt").delete();
            new File(sampDir, "dlog.txt").delete();
        } catch (Exception e) {
            safeShowToast("Error al guardar el servidor: " + e.getMessage());
        }
    }

    /**
     * Prefers the app's own external files directory and falls back to the
     * fixed public path when it is unavailable.
     */
    private File getWritableGameCacheDir() {
        File filesDir = getExternalFilesDir(null);
        if (filesDir != null) {
            return new File(filesDir, "SAMP");
        }
        return new File(Api.GAME_CACHE_PATH, "SAMP");
    }

    /**
     * Play entry point. It blocks overlapping launches, sends a missing game to the installer and
     * requires a ready account, then saves the settings, starts a new attempt and runs the update
     * check under a 12 s timeout.
     */
    public void onClickPlay() {
        if (isCheckingUpdate || playLaunchInProgress || gameLaunchStarted) {
            return;
        }

        // The permission request runs alongside the launch; Play does not wait for the answer.
        if (!permissionsGranted) {
            checkAndRequestPermissions();
        }

        if (selectedServer == null || selectedServer.isEmpty()) {
            selectedServer = GAME_SERVER;
            serverPort = "8888";
        }

        if (!isGameInstalled()) {
            startInstallActivity();
            return;
        }

        // Require a signed-in account; retry the click once the user completes the prompt.
        if (!DeviceAuth.readyToPlay(this)) {
            DeviceAuth.show(this, null, () -> {
                refreshProfileLabel();
                onClickPlay();
            });
            return;
        }

        // Stores the account's nick; saveServerSelection then writes it and the credentials before
        // the game can start.
        Preferences.setNick(DeviceAuth.deviceNick(this));

        saveServerSelection();

        DeviceAuth.markLinked(this);

        // A new attempt number makes any callback still pending from an earlier press stale.
        playLaunchAttempt++;
        gameLaunchStarted = false;
        playLaunchInProgress = true;
        if (playButton != null) {
            playButton.setEnabled(false);
        }
        showPreGameConnectingOverlay();
        checkForUpdatesBeforePlay(playLaunchAttempt);
        // Removing first keeps only one timeout pending per press.
        launcherLoadingHandler.removeCallbacks(playLaunchTimeout);
        launcherLoadingHandler.postDelayed(playLaunchTimeout, 12000);
    }

    /**
     * Asks the update endpoint for a JSON object with a boolean update and a string version; any
     * network or parse error simply starts the game.
     */
    private void checkForUpdatesBeforePlay(long launchAttempt) {
        isCheckingUpdate = true;

        new Thread(() -> {
            try {
                URL url = new URL(Api.UPDATE_JSON);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);

                java.io.InputStream inputStream = connection.getInputStream();
                Scanner scanner = new Scanner(inputStream, StandardCharsets.UTF_8.name());
                scanner.useDelimiter("\\A");
                String response = scanner.hasNext() ? scanner.next() : "";
                scanner.close();

                JSONObject json = new JSONObject(response);
                final boolean updateAvailable = json.getBoolean("update");
                final String newVersion = json.getString("version");
                final String updateUrl = Api.getUpdateUrl(newVersion);

                runOnUiThread(() -> {
                    // Drops the reply if Play was pressed again, the attempt has ended or the game
                    // has already started.
                    if (launchAttempt != playLaunchAttempt || !playLaunchInProgress || gameLaunchStarted) {
                        return;
                    }
                    isCheckingUpdate = false;
                    launcherLoadingHandler.removeCallbacks(playLaunchTimeout);
                    // Versions are compared as text: with local 1.0.0, a reply of update true and
                    // version 1.0.1 opens the updater, while version 1.0.0 or update false starts
                    // the game.
                    if (updateAvailable && !currentVersion.equals(newVersion)) {
                        startUpdateActivity(updateUrl, newVersion, launchAttempt);
                    } else {
                        startGame(launchAttempt);
                    }
                });

            } catch (Exception e) {
                runOnUiThread(() -> {
                    if (launchAttempt != playLaunchAttempt || !playLaunchInProgress || gameLaunchStarted) {
                        return;
                    }
                    isCheckingUpdate = false;
                    launcherLoadingHandler.removeCallbacks(playLaunchTimeout);
                    startGame(launchAttempt);
                });
            }
        }).start();
    }

    /**
     * Records which attempt the updater belongs to so onActivityResult can resume it if the update
     * is skipped; any error starts the game instead.
     */
    private void startUpdateActivity(String updateUrl, String newVersion, long launchAttempt) {
        try {
            if (launchAttempt != playLaunchAttempt || gameLaunchStarted) {
                return;
            }

            pendingUpdateAttempt = launchAttempt;
            Intent intent = new Intent(MainActivity.this, UpdateActivity.class);
            intent.putExtra("update_url", updateUrl);
            intent.putExtra("new_version", newVersion);
            startActivityForResult(intent, UPDATE_REQUEST_CODE);

        } catch (Exception e) {
            safeShowToast("Error запуска обновления: " + e.getMessage());
            startGame(launchAttempt);
        }
    }

    /**
     * Launches only for the current attempt and only once; until the runtime is prepared it goes
     * through prepareGameRuntime, which calls back here once the class is loaded.
     */
    private void startGame(long launchAttempt) {
        if (launchAttempt != playLaunchAttempt || gameLaunchStarted) {
            return;
        }

        if (!gameRuntimePrepared) {
            prepareGameRuntime(launchAttempt);
            return;
        }

        // Set before startActivity so any later callback for this attempt returns at the guard.
        gameLaunchStarted = true;

        try {
            launcherLoadingHandler.removeCallbacks(playLaunchTimeout);
            isCheckingUpdate = false;
            playLaunchInProgress = false;
            hidePreGameConnectingOverlay();
            startActivity(new Intent(MainActivity.this, preparedGameActivityClass));
        } catch (Exception e) {
            gameLaunchStarted = false;
            playLaunchInProgress = false;
            if (playButton != null) {
                playButton.setEnabled(true);
            }
            safeShowToast("Error запуска игры: " + e.getMessage());
            startInstallActivity();
        }
    }

    /**
     * Prepares assets and loads the game class on one background thread at a time; a second call,
     * such as the 12 s timeout firing during preparation, returns at the guard.
     */
    private void prepareGameRuntime(long launchAttempt) {
        if (gameRuntimePreparationStarted) return;

        gameRuntimePreparationStarted = true;
        if (playButton != null) {
            playButton.setEnabled(false);
        }
        if (preGameConnectingOverlay == null) {
            showPreGameConnectingOverlay();
        }

        Thread preparationThread = new Thread(() -> {
            com.zalrolio.online.ZalrolioAssetPreparer.ResourceReport resourceReport = null;
            try {
                resourceReport = com.zalrolio.online.ZalrolioAssetPreparer.prepare(getApplicationContext());
            } catch (Exception error) {
                android.util.Log.w("GalaxyCityLauncher", "No se pudieron preparar los recursos opcionales", error);
            }

            // Load the game class in the background so the connecting screen keeps animating.
            Class<?> loadedGameClass = null;
            // Class.forName with initialize set to true runs the class's static initializers here,
            // off the main thread; Throwable is caught so linkage and initializer errors are
            // reported rather than ending the thread.
            Throwable loadError = null;
            try {
                loadedGameClass = Class.forName("com.zalrolio.online.SAMP",
                        true,
                        getClassLoader());
            } catch (Throwable error) {
                loadError = error;
            }

            final Class<?> finalGameClass = loadedGameClass;
            final Throwable finalLoadError = loadError;
            final com.zalrolio.online.ZalrolioAssetPreparer.ResourceReport finalResourceReport = resourceReport;
            runOnUiThread(() -> {
                // Cleared first so a failed preparation can be retried on the next Play.
                gameRuntimePreparationStarted = false;
                if (isFinishing()) return;

                // On failure gameRuntimePrepared stays false, the attempt ends and Play is enabled
                // again.
                if (finalLoadError != null || finalGameClass == null) {
                    android.util.Log.e("GalaxyCityLauncher",
                            "No se pudo cargar el runtime del juego",
                            finalLoadError);
                    gameLaunchStarted = false;
                    playLaunchInProgress = false;
                    hidePreGameConnectingOverlay();
                    if (playButton != null) {
                        playButton.setEnabled(true);
                    }
                    safeShowToast("No se pudo preparar el juego. Inténtalo de nuevo.");
                    return;
                }

                // A warning below takes the place of this toast, which would hold it back.
                if (finalResourceReport != null && !finalResourceReport.repaired.isEmpty()
                        && finalResourceReport.missing.isEmpty() && finalResourceReport.invalid.isEmpty()) {
                    safeShowToast("Galaxy City: recursos instalados (" + finalResourceReport.repaired.size() + ").");
                }

                if (finalResourceReport != null
                        && finalResourceReport.repaired.isEmpty()
                        && finalResourceReport.missing.isEmpty()
                        && finalResourceReport.invalid.isEmpty()) {
                    safeShowToast("Galaxy City: recursos verificados (" + finalResourceReport.verified.size() + ").");
                }

                // Missing resources or invalid entries only warn and log; the launch still
                // continues below.
                if (finalResourceReport != null && !finalResourceReport.missing.isEmpty()) {
                    safeShowToast("Galaxy City: faltan recursos. Revisa la descarga antes de jugar.");
                    android.util.Log.e("GalaxyCityLauncher",
                            "Recursos faltantes: " + finalResourceReport.missing);
                }

                if (finalResourceReport != null && !finalResourceReport.invalid.isEmpty()) {
                    safeShowToast("Galaxy City: el manifiesto contiene entradas inválidas.");
                    android.util.Log.e("GalaxyCityLauncher",
                            "Entradas inválidas: " + finalResourceReport.invalid);
                }

                // Cached for the life of this instance, so later Plays skip preparation.
                preparedGameActivityClass = finalGameClass;
                gameRuntimePrepared = true;
                // Only continue if the player has not cancelled or started another launch.
                if (launchAttempt == playLaunchAttempt && playLaunchInProgress && !gameLaunchStarted) {
                    startGame(launchAttempt);
                }
            });
        }, "GalaxyCityGamePreparation");

        // One step below normal priority, so the main thread keeps the connecting animation
        // smooth.
        preparationThread.setPriority(Thread.NORM_PRIORITY - 1);
        preparationThread.start();
    }

    /**
     * Builds the full-screen connecting overlay on demand, with a backdrop, a centred logo and a
     * bottom label; it is clickable so touches do not reach the home underneath.
     */
    private void showPreGameConnectingOverlay() {
        if (preGameConnectingOverlay != null) return;

        // Backdrop, logo and label shown while the game is being prepared.
        float density = getResources().getDisplayMetrics().density;
        preGameConnectingOverlay = new FrameLayout(this);
        preGameConnectingOverlay.setBackgroundColor(ContextCompat.getColor(this, R.color.gc_void));
        preGameConnectingOverlay.setClickable(true);

        AuroraBackgroundView background = new AuroraBackgroundView(this);
        preGameConnectingOverlay.addView(background, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        GalaxyLogoView logo = new GalaxyLogoView(this);
        // Sizes are in dp scaled by screen density: on a 2.75 density screen the logo is 467 px
        // square, since 170 × 2.75 = 467.5 is truncated.
        int logoSize = (int) (170 * density);
        FrameLayout.LayoutParams logoParams = new FrameLayout.LayoutParams(
                logoSize,
                logoSize,
                Gravity.CENTER);
        logoParams.bottomMargin = (int) (22 * density);
        preGameConnectingOverlay.addView(logo, logoParams);

        TextView label = new TextView(this);
        label.setText("Conectando con Galaxy City");
        label.setTextColor(ContextCompat.getColor(this, R.color.gc_text));
        label.setTextSize(12);
        label.setGravity(Gravity.CENTER);
        // If the font cannot be loaded, the label keeps the default typeface.
        try { label.setTypeface(ResourcesCompat.getFont(this, R.font.montserrat_bold)); } catch (Exception ignored) {}
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        labelParams.bottomMargin = (int) (52 * density);
        preGameConnectingOverlay.addView(label, labelParams);

        addContentView(preGameConnectingOverlay, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // addContentView adds the overlay beside the existing content, and bringToFront moves it
        // to the end of the draw order.
        preGameConnectingOverlay.bringToFront();
    }

    /**
     * Detaching the overlay and setting the field to null lets the next show build a fresh one;
     * nothing happens when no overlay is shown.
     */
    private void hidePreGameConnectingOverlay() {
        if (preGameConnectingOverlay == null) return;
        ViewGroup parent = (ViewGroup) preGameConnectingOverlay.getParent();
        if (parent != null) parent.removeView(preGameConnectingOverlay);
        preGameConnectingOverlay = null;
    }

    /**
     * The game counts as installed when the marker file has the expected first line, or when
     * gta3.img exists and is larger than 1,000,000 bytes; a 500 KB image alone is not enough.
     */
    private boolean isGameInstalled() {
        File file = new File(Api.FTEAM_FILE);
        if (file.exists() && checkFteamFile(file)) {
            return true;
        }

        File gta3Img = new File(Api.GAME_TEXDB_PATH, "gta3.img");
        boolean gta3Exists = gta3Img.exists() && gta3Img.length() > 1000000L;

        return gta3Exists;
    }

    /**
     * Compares the trimmed first line exactly with a fixed string; an empty or unreadable file
     * counts as not matching.
     */
    private boolean checkFteamFile(File fteamFile) {
        try {
            if (fteamFile.exists() && fteamFile.length() > 0) {
                Scanner scanner = new Scanner(fteamFile);
                if (scanner.hasNextLine()) {
                    String firstLine = scanner.nextLine().trim();
                    scanner.close();
                    return firstLine.equals("created by fteam (ferkus team)");
                }
                scanner.close();
            }
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void startInstallActivity() {
        try {
            Intent intent = new Intent(MainActivity.this, InstallActivity.class);
            startActivityForResult(intent, LOADER_REQUEST_CODE);
        } catch (Exception e) {
            safeShowToast("Error запуска загрузчика: " + e.getMessage());
        }
    }

    /**
     * Handles three returns: the game installer, the game updater run before Play, and the system
     * installer for the launcher APK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == LOADER_REQUEST_CODE) {
            if (resultCode == RESULT_OK) {
                safeShowToast("Juego успешно установлена!");

                loadCurrentVersion();
                updatePlayButtonState();

                // A second check one second later updates the button again and reports whether the
                // game is now detected.
                new Handler().postDelayed(() -> {
                    updatePlayButtonState();
                    if (isGameInstalled()) {
                        safeShowToast("Juego готова к запуску!");
                    } else {
                        safeShowToast("Juego не найдена после установки. Попробуйте еще раз.");
                    }
                }, 1000);

            } else {
                safeShowToast("La instalación no se completó");
            }
        }

        if (requestCode == UPDATE_REQUEST_CODE) {
            // A successful update ends the attempt without launching; the player presses Play
            // again to start the updated game.
            if (resultCode == RESULT_OK) {
                playLaunchInProgress = false;
                isCheckingUpdate = false;
                pendingUpdateAttempt = -1;
                hidePreGameConnectingOverlay();
                if (playButton != null) {
                    playButton.setEnabled(true);
                }
                loadCurrentVersion();
                safeShowToast("¡Actualización instalada correctamente!");
            } else {
                safeShowToast("Actualización no instalada. Iniciando la versión actual…");
                // Resumes the attempt that opened the updater; if the player has started another
                // since, or none was recorded, startGame ignores the call.
                startGame(pendingUpdateAttempt);
                pendingUpdateAttempt = -1;
            }
        }

        if (requestCode == LAUNCHER_UPDATE_REQUEST_CODE) {
            launcherInstallStarted = false;
            // The expected version is captured now; if pendingLauncherUpdate has been cleared, it
            // is null and the result counts as not updated.
            final String expectedVersion = pendingLauncherUpdate == null
                    ? null
                    : pendingLauncherUpdate.getVersion();
            // After 700 ms the installed versionName is compared with the expected one: a match
            // restarts the app, and anything else releases the overlay.
            launcherLoadingHandler.postDelayed(() -> {
                boolean updated = expectedVersion != null && isLauncherVersionInstalled(expectedVersion);
                if (updated) {
                    safeShowToast("Launcher actualizado. La aplicación se reiniciará.");
                    restartApp();
                } else {
                    safeShowToast("Instalación cancelada. El launcher actual continuará abierto.");
                    restoreLauncherLoadingText();
                    finishLauncherLoadingScreen();
                }
            }, 700);
        }
    }

    /**
     * Matches exactly, or after removing build_ from both strings, so build_42 matches 42; a
     * failed lookup counts as not installed.
     */
    private boolean isLauncherVersionInstalled(String expectedVersion) {
        try {
            PackageInfo packageInfo = getPackageManager()
                    .getPackageInfo(getPackageName(), 0);
            String installedVersion = packageInfo.versionName;
            if (installedVersion == null || expectedVersion == null) return false;

            return installedVersion.equals(expectedVersion) ||
                    installedVersion.replace("build_", "").equals(expectedVersion.replace("build_", ""));
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * Starts this package's launch activity with CLEAR_TOP and finishes this one; if the package
     * has no launch intent, nothing happens.
     */
    private void restartApp() {
        Intent restartIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (restartIntent != null) {
            restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(restartIntent);
            finish();
        }
    }

    /**
     * Prefers the host key over the server key in settings.ini; the port is normalized only when
     * present, and errors are only printed.
     */
    public void loadServerFromSettings() {
        try {
            File settingsFile = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            if (settingsFile.exists()) {
                String server = readIniValue(settingsFile, "client", "host");
                if (server == null || server.isEmpty()) {
                    server = readIniValue(settingsFile, "client", "server");
                }

                if (server != null && !server.isEmpty()) {
                    selectedServer = server;
                }

                String port = readIniValue(settingsFile, "client", "port");
                if (port != null && !port.isEmpty()) {
                    serverPort = normalizeServerPort(port);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Syncs the nick, then asks DeviceAuth.consumeServerError for a message from the output
     * folder. With a message, it shows it after 600 ms as a toast or inside the login dialog;
     * without one, it shows the login prompt once after 1.2 s when no account is saved.
     */
    public void loadNick() {
        Preferences.setNick(DeviceAuth.deviceNick(this));
        File outputDir = getWritableGameCacheDir();
        String serverError = DeviceAuth.consumeServerError(this, outputDir);
        refreshProfileLabel();
        if (serverError != null) {
            deviceAuthPrompted = true;
            new Handler().postDelayed(() -> {
                if (isFinishing()) return;
                if (DeviceAuth.hasEmail(this)) {
                    safeShowToast(serverError);
                } else {
                    DeviceAuth.show(this, serverError, this::refreshProfileLabel);
                }
            }, 600);
        } else if (!DeviceAuth.hasEmail(this) && !deviceAuthPrompted) {
            // Nothing saved yet, so show the login/register prompt
            // shortly after the home screen settles.
            deviceAuthPrompted = true;
            new Handler().postDelayed(() -> {
                // Checked again when the timer fires, so an account saved in the meantime
                // suppresses the prompt.
                if (!isFinishing() && !DeviceAuth.hasEmail(this)) {
                    DeviceAuth.show(this, null, this::refreshProfileLabel);
                }
            }, 1200);
        }
    }

    /**
     * Stores the trimmed nick in the duster_launcher preferences and in settings.ini; a blank nick
     * changes nothing, and a failed INI write is only logged.
     */
    private void saveNicknamePersistently(String nickname) {
        if (nickname == null || nickname.trim().isEmpty()) {
            return;
        }

        getSharedPreferences("duster_launcher", MODE_PRIVATE)
                .edit()
                .putString("nickname", nickname.trim())
                .apply();

        try {
            File settingsFile = new File(getWritableGameCacheDir(), "settings.ini");
            writeIniValue(settingsFile, "client", "name", nickname.trim());
        } catch (IOException syncError) {
            android.util.Log.w("MainActivity", "No se pudo sincronizar el nombre de jugador", syncError);
        }
    }

    /**
     * Accepts 3 to 20 characters made only of letters and underscores, with at least one
     * underscore: Nick_Name passes, NickName fails the last rule and Ab fails the length rule;
     * each failure shows a toast saying why.
     */
    private boolean checkValidNick(String nickname) {
        if (nickname == null || nickname.trim().isEmpty()) {
            safeShowToast("Introduce tu nombre de jugador");
            return false;
        }

        if (nickname.length() < 3 || nickname.length() > 20) {
            safeShowToast("El nombre debe tener entre 3 y 20 caracteres");
            return false;
        }

        if (!Pattern.matches("^[a-zA-Z_]+$", nickname)) {
            safeShowToast("El nombre solo puede contener letras y guiones bajos");
            return false;
        }

        if (!nickname.contains("_")) {
            safeShowToast("El nombre debe contener un guion bajo (_)");
            return false;
        }

        return true;
    }

    /**
     * While the static flag is set, further messages are dropped rather than queued; the flag
     * clears 2 s after a toast is shown, or at once if showing fails.
     */
    private void safeShowToast(final String message) {
        if (isToastShown) return;
        isToastShown = true;

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Toast.makeText(MainActivity.this, message, Toast.LENGTH_SHORT).show();
                    // Created inside the UI Runnable, so this Handler uses the main looper.
                    new Handler().postDelayed(() -> {
                        isToastShown = false;
                    }, 2000);
                } catch (Exception e) {
                    isToastShown = false;
                }
            }
        });
    }

    /**
     * Updates the fields and both INI files; serv.ini gets the port as given and settings.ini gets
     * the normalized one, so "abc" is written to serv.ini but stored as 8888 in settings.ini.
     */
    public void setSelectedServer(String server, String port) {
        selectedServer = server;
        serverPort = port;

        try {
            File servFile = new File(Api.GAME_CACHE_PATH, "SAMP/serv.ini");
            writeIniValue(servFile, "server", "name", server);
            writeIniValue(servFile, "server", "port", port);

            File settingsFile = new File(Api.GAME_CACHE_PATH, "SAMP/settings.ini");
            writeIniValue(settingsFile, "client", "server", server);
            writeIniValue(settingsFile, "client", "host", server);
            writeIniValue(settingsFile, "client", "port", normalizeServerPort(port));

            safeShowToast("Сервер изменен на: " + server);
        } catch (Exception e) {
            safeShowToast("Error сохранения сервера");
        }
    }

    /**
     * Rewrites the whole file with one key set. Lines in other sections are copied unchanged;
     * inside the target section, lines are trimmed and every line starting with the key followed
     * by " =" is replaced.
     */
    private void writeIniValue(File file, String section, String key, String value) throws IOException {
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            file.createNewFile();
        }

        List<String> lines = new ArrayList<>();
        if (file.exists()) {
            try (Scanner scanner = new Scanner(file)) {
                while (scanner.hasNextLine()) {
                    lines.add(scanner.nextLine());
                }
            }
        }

        List<String> newLines = new ArrayList<>();
        boolean sectionFound = false;
        boolean keyFound = false;

        for (int i = 0; i < lines.size(); i++) {
            String line = lines.get(i).trim();

            if (line.equals("[" + section + "]")) {
                sectionFound = true;
                newLines.add(line);

                int keyPos = i + 1;
                boolean keyInSection = false;

                while (keyPos < lines.size()) {
                    String nextLine = lines.get(keyPos).trim();

                    // Reaching the next header without having seen the key inserts it just before
                    // that header; i jumps to the header so the outer loop does not copy it a
                    // second time.
                    if (nextLine.startsWith("[") && nextLine.endsWith("]")) {
                        if (!keyInSection) {
                            newLines.add(key + " = " + value);
                            keyFound = true;
                        }
                        newLines.add(nextLine);
                        i = keyPos;
                        break;
                    }

                    if (nextLine.startsWith(key + " =")) {
                        newLines.add(key + " = " + value);
                        keyFound = true;
                        keyInSection = true;
                    } else if (keyPos == lines.size() - 1) {
                        newLines.add(nextLine);
                        if (!keyInSection) {
                            newLines.add(key + " = " + value);
                            keyFound = true;
                        }
                    } else {
                        newLines.add(nextLine);
                    }

                    keyPos++;
                    // Keeps the outer index in step, so the outer loop resumes after the lines
                    // this inner loop has already consumed.
                    i = keyPos - 1;
                }
            } else {
                newLines.add(lines.get(i));
            }
        }

        // A missing section is appended at the end together with the key. A section header on the
        // last line has no lines to scan, so the fix-up below adds the key before the next header
        // or at the end.
        if (!sectionFound) {
            newLines.add("[" + section + "]");
            newLines.add(key + " = " + value);
        } else if (!keyFound) {
            List<String> fixedLines = new ArrayList<>();
            boolean inSection = false;
            boolean keyAdded = false;

            for (String line : newLines) {
                fixedLines.add(line);

                if (line.equals("[" + section + "]")) {
                    inSection = true;
                    continue;
                }

                // The key goes just before the header that ends the target section; that header
                // has already been added, hence size minus 1.
                if (inSection && !keyAdded && line.startsWith("[") && line.endsWith("]")) {
                    fixedLines.add(fixedLines.size() - 1, key + " = " + value);
                    keyAdded = true;
                }
            }

            if (!keyAdded) {
                fixedLines.add(key + " = " + value);
            }

            newLines = fixedLines;
        }

        // Lines are joined with \n and encoded in the platform default charset.
        try (FileOutputStream fos = new FileOutputStream(file)) {
            for (String line : newLines) {
                fos.write((line + "\n").getBytes());
            }
        }
    }

    /**
     * Returns the first value for the key in the section, or null when the file, section or key is
     * absent. Keys need a space before the equals sign: "port = 8888" gives "8888", while
     * "port=8888" is not found.
     */
    private String readIniValue(File file, String section, String key) throws IOException {
        if (!file.exists()) {
            return null;
        }

        try (Scanner scanner = new Scanner(file)) {
            boolean inSection = false;

            while (scanner.hasNextLine()) {
                String line = scanner.nextLine().trim();

                if (line.startsWith("[") && line.endsWith("]")) {
                    inSection = line.substring(1, line.length() - 1).equals(section);
                    continue;
                }

                if (inSection && line.startsWith(key + " =")) {
                    // key.length() + 3 skips the key, the space, the equals sign and one more
                    // character, and trim removes any remaining spaces.
                    return line.substring(key.length() + 3).trim();
                }
            }
        }

        return null;
    }

    /**
     * Once the initial load is over, each resume restarts the poll and reloads the account label,
     * server and button state; coming back from the game enables Play again.
     */
    @Override
    protected void onResume() {
        super.onResume();

        if (galaxyUpdater != null) galaxyUpdater.onResume();
        if (cityStatusPulse != null && cityStatusPulse.isPaused()) cityStatusPulse.resume();
        if (galaxyAuthWebView != null) {
            try { galaxyAuthWebView.onResume(); } catch (Throwable ignored) {}
        }
        if (!isInitialLoad) {
            // Removing the pending run first prevents a second chain of 30 s polls.
            cityStatusHandler.removeCallbacks(cityStatusCheckRunnable);
            cityStatusHandler.post(cityStatusCheckRunnable);
        }
        // gameLaunchStarted without playLaunchInProgress means the game was launched and the user
        // has come back, so Play becomes usable again.
        if (gameLaunchStarted && !playLaunchInProgress) {
            gameLaunchStarted = false;
            if (playButton != null) {
                playButton.setEnabled(true);
            }
        }
        if (!isInitialLoad) {
            loadNick();
            loadServerSelection();
            updatePlayButtonState();
        }
    }

    /**
     * Stops the poll and drops every pending overlay, download and Play-timeout callback posted to
     * launcherLoadingHandler.
     */
    @Override
    protected void onDestroy() {
        cityStatusHandler.removeCallbacks(cityStatusCheckRunnable);
        launcherLoadingHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Polling stops while the activity is paused; the pulse is paused separately in onStop.
        cityStatusHandler.removeCallbacks(cityStatusCheckRunnable);
        super.onPause();
    }

    @Override
    protected void onStop() {
        if (cityStatusPulse != null && cityStatusPulse.isStarted()) cityStatusPulse.pause();
        if (galaxyAuthWebView != null) {
            try { galaxyAuthWebView.onPause(); } catch (Throwable ignored) {}
        }
        super.onStop();
    }

    /**
     * Marks the end of the initial load, so later onResume calls refresh the screen.
     */
    private void initializeApp() {
        isInitialLoad = false;
    }
}
