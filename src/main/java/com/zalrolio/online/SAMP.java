/*
 * Runs the game activity and lays every non-game interface over it: HTML panels in hidden
 * WebViews, a bank "Acessar" button, and a Flutter phone driven by a cached engine. Native code
 * pushes JSON strings in through the *EventFromNative, show* and update* methods. These move to
 * the UI thread, build the panel's view on first use and run page JavaScript once the page has
 * loaded. Pages reply through @JavascriptInterface bridge objects, which filter each request and
 * forward it as a text command through nativeGarageCommand or a dedicated native call. The phone
 * uses one MethodChannel, and events that arrive before Dart reports phoneReady wait in static
 * queues that are flushed in order.
 */
package com.zalrolio.online;

import android.Manifest;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.zalrolio.online.ui.CustomKeyboard;
import com.zalrolio.online.ui.LoadingScreen;
import com.zalrolio.online.ui.dialog.DialogManager;

import io.flutter.FlutterInjector;
import io.flutter.embedding.android.FlutterFragment;
import io.flutter.embedding.android.RenderMode;
import io.flutter.embedding.android.TransparencyMode;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterUiDisplayListener;
import io.flutter.plugin.common.MethodChannel;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Extends the base game activity. onHeightChanged is left empty, and OnInputEnd is where the
 * custom keyboard hands finished text back to native code.
 */
public class SAMP extends GTASA implements HeightProvider.HeightListener, CustomKeyboard.InputListener {
	/**
	 * Used as the log tag for every message here. It is also the one app tag that
	 * startPhoneLogCapture keeps at verbose level in its logcat filter.
	 */
	private static final String TAG = "SAMP";

    // Operações aceitas pelas pontes HTML de cada painel.
    private static final Set<String> FAC_OPS = new HashSet<>(Arrays.asList(
            "o", "t", "m", "rn", "rp", "rk", "kx", "bd", "bw", "ad", "aw", "cr",
            "ms", "mx", "lb", "zc", "dt", "mdt", "bu", "al", "av", "vh", "c"));
    /**
     * Ops whose text goes through the accent-stripping filter in FacBridge.command (letters,
     * digits, space, dot, hyphen). Every other op in FAC_OPS that is not in FAC_NAME_OPS keeps
     * digits and spaces only.
     */
    private static final Set<String> FAC_TEXT_OPS = new HashSet<>(Arrays.asList("rn"));
    /**
     * Ops whose text keeps letters, digits, underscore, space, dot and square brackets, without
     * accent stripping, so accented letters are removed rather than converted.
     */
    private static final Set<String> FAC_NAME_OPS = new HashSet<>(Arrays.asList("rk", "kx", "bu"));
    /**
     * Whitelist checked before RadioBridge.command filters the value. An op outside this set is
     * dropped without reaching native code.
     */
    private static final Set<String> RADIO_OPS = new HashSet<>(Arrays.asList("o", "p", "f", "v", "c", "x"));
    /**
     * Whitelist for PersonaBridge.command. Of these, "v" and "a" get their own character filters
     * and all others are reduced to digits and spaces.
     */
    private static final Set<String> PERSONA_OPS = new HashSet<>(Arrays.asList("k", "v", "o", "p", "a", "c"));
    /**
     * Whitelist for PcBridge.command. Only "fp" keeps free text; the rest are reduced to digits
     * and spaces before /pcx is sent.
     */
    private static final Set<String> PC_OPS = new HashSet<>(Arrays.asList(
            "o", "cr", "fp", "bt", "wp", "mv", "cp", "xo", "xv", "xk", "xs", "xd",
            "xa", "xm", "xl", "xc", "xr", "xx"));
    /**
     * Two-letter ops accepted by BancoBridge.command. One-letter ops are checked against a literal
     * string in that method instead.
     */
    private static final Set<String> BANCO_OPS2 = new HashSet<>(Arrays.asList(
            "fi", "ai", "ao", "cn", "cc", "fb", "fv", "bb", "bv", "sc", "sj", "ss",
            "si", "pp", "pg", "cq", "tc"));

	/**
	 * Assigned in onCreate and returned by getInstance. It is never cleared here, so after
	 * onDestroy it still points at the last activity created.
	 */
	private static SAMP instance;
	/**
	 * Created in onCreate. setPauseState and showDialog dereference it inside UI-thread runnables,
	 * so they must not be called before onCreate has run.
	 */
	private DialogManager mDialog;
	/**
	 * Created in onCreate. showKeyboard and hideKeyboard use it without a null check.
	 */
	private CustomKeyboard mKeyboard;
	private HeightProvider mHeightProvider;

	private boolean mMusicStarted = false;
	/**
	 * Created during construction on the main thread, so every runnable posted through it runs on
	 * the UI thread. The page-ready polling loops depend on this to touch views and flags without
	 * locking.
	 */
	private Handler mHandler = new Handler();


	    /**
	     * Pausing hides the dialog but keeps its content. Resuming redraws that content only if
	     * mDialog.isShow is still set, so a dialog that was closed before the pause stays closed.
	     */
	    public void setPauseState(final boolean pause) {
	        runOnUiThread(new Runnable() {
	            @Override
	            public void run() {
	                if (pause) {
	                    mDialog.hideWithoutReset();
	                } else {
	                    if (mDialog.isShow) {
	                        mDialog.showWithOldContent();
	                    }
	                }
	            }
	        });
	    }

    // =====================================================================
    // SISTEMA DE LOADING / SPLASH SCREEN
    // =====================================================================

    private LoadingScreen mLoadingScreen;

    /**
     * Posted to the UI thread because LoadingScreen drives views. The null check covers a call
     * that arrives before onCreate has created it.
     */
    private void showLoadingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingScreen != null) mLoadingScreen.show();
            }
        });
    }

    /**
     * This wrapper and the status, sequence, playlist and stop-music wrappers below call
     * LoadingScreen on the caller's thread; only show and hide post to the UI thread themselves.
     */
    private void onGameReady() {
        if (mLoadingScreen != null) mLoadingScreen.onGameReady();
    }

    /**
     * Music is stopped before the screen is hidden, so the hide does not leave a track playing
     * behind the game.
     */
    private void hideLoadingScreen() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mLoadingScreen != null) {
                    mLoadingScreen.stopMusic();
                    mLoadingScreen.hide();
                }
            }
        });
    }

    private void updateLoadingStatus(String status) {
        if (mLoadingScreen != null) mLoadingScreen.updateStatus(status);
    }

    private void startLoadingSequence() {
        if (mLoadingScreen != null) mLoadingScreen.startLoadingSequence();
    }

    private void setMusicPlaylist(String[] playlist, String current) {
        if (mLoadingScreen != null) mLoadingScreen.setPlaylist(playlist, current);
    }

    private void stopLoadingMusic() {
        if (mLoadingScreen != null) mLoadingScreen.stopMusic();
    }

    // =====================================================================
    // SISTEMA DO BANCO (WebView)
    // =====================================================================

    private WebView mBankWebView;
    private boolean mBankPageReady = false;
    
    /** true quando o pedido veio do celular (Flutter): os dados do banco
     *  vao para o Flutter em vez do WebView. */
    private boolean mBankRequestFromFlutter = false;
    /** true quando o banco esta aberto no celular (modo aplicativo). */
    private boolean mBankOpenOnFlutter = false;

    private WebView mBikeRentalWebView;
    private boolean mBikeRentalPageReady = false;
    /** O pedido veio do celular (Flutter). */
    private boolean mBikeRentalRequestFromFlutter = false;
    private boolean mBikeRentalOpenOnFlutter = false;

    private WebView mPhoneCefWebView;
    private boolean mPhoneCefPageReady = false;

    private boolean mPhoneVisible = false;
    private boolean mPhoneOpenPending = false;
    /** The organization panel asked for before Dart was ready; phoneReady opens it. */
    private boolean mOrganizationPanelPending = false;
    private final java.util.concurrent.ExecutorService mPhoneIoExecutor =
            java.util.concurrent.Executors.newSingleThreadExecutor();

    /**
     * Builds the bank page view once, hidden, in its own full-screen container added over the
     * content. runOnUiThread runs the body at once when the caller is already on the UI thread, as
     * showBank is, so mBankWebView is set when the call returns there. From another thread it is
     * set only after the posted runnable runs.
     */
    private void ensureBankWebView() {
        if (mBankWebView != null) return;
        runOnUiThread(new Runnable() {
            @Override public void run() {
                mBankWebView = new WebView(SAMP.this);
                WebSettings s = mBankWebView.getSettings();
                s.setJavaScriptEnabled(true);
                s.setDomStorageEnabled(true);
                s.setLoadWithOverviewMode(true);
                s.setUseWideViewPort(true);
                // Mantem a escala 1:1 com o 'zoom' do CSS
                s.setTextZoom(100);
                s.setSupportZoom(false);
                mBankWebView.setBackgroundColor(0x00000000);
                mBankWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
                mBankWebView.setVisibility(View.GONE);

                mBankWebView.setWebChromeClient(new WebChromeClient());
                // Ponte JS -> nativo
                mBankWebView.addJavascriptInterface(new BankBridge(), "SampBank");

                // The ready flag flips on the first finished load and is never reset, because this
                // view loads its page only once.
                mBankWebView.setWebViewClient(new WebViewClient() {
                    @Override public void onPageFinished(WebView v, String url) {
                        mBankPageReady = true;
                    }
                });

                // Each panel gets its own MATCH_PARENT FrameLayout added through addContentView,
                // so panels created later sit above earlier ones until bringToFront reorders them.
                FrameLayout container = new FrameLayout(SAMP.this);
                addContentView(container, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                container.addView(mBankWebView, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT,
                        FrameLayout.LayoutParams.MATCH_PARENT));

                mBankWebView.loadUrl("file:///android_asset/bank/index.html");
            }
        });
    }

    /** Abre o banco: no celular, se o pedido veio dele, ou na pagina do banco. */
	    public void showBank(final String jsonData) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // A request that came from the phone is consumed here. The flag is cleared so the
                // next server-initiated open goes to the WebView again, and mBankOpenOnFlutter
                // sends later updateBank calls to Flutter.
                if (mBankRequestFromFlutter) {
                    mBankRequestFromFlutter = false;
                    mBankOpenOnFlutter = true;
                    sendBankDataToFlutter(jsonData, true);
                } else {
                    // An open in the WebView clears the phone route, so updates follow this view
                    // until hideBank or another phone request.
                    mBankOpenOnFlutter = false;
	                    ensureBankWebViewInner();
	                    mBankWebView.setVisibility(View.VISIBLE);
	                    mBankWebView.requestFocus();
	                    // safeJson re-serialises the payload, so the concatenation always forms a
	                    // valid call expression; a missing or malformed payload opens the page
	                    // with {}. execInBank holds the script until the page has loaded.
	                    execInBank("BankApp.openFromNative(" + safeJson(jsonData) + ");");
                }
            }
        });
    }

    /** Atualiza os dados do banco aberto. */
	    public void updateBank(final String jsonData) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // The route is chosen by where the bank was last opened, not by where the request
                // came from.
                if (mBankOpenOnFlutter) {
                    sendBankDataToFlutter(jsonData, false);
                } else {
	                    execInBank("BankApp.onUpdateFromNative(" + safeJson(jsonData) + ");");
                }
            }
        });
    }

    /**
     * Reads mPhoneChannel once into a local. With no phone channel yet, the data is simply
     * dropped. The open flag picks onBankData or onBankUpdate on the Dart side, the raw string is
     * sent without safeJson, and channel errors are swallowed.
     */
    private void sendBankDataToFlutter(String jsonData, boolean open) {
        final MethodChannel channel = mPhoneChannel;
        if (channel == null) return;
        try {
            channel.invokeMethod(open ? "onBankData" : "onBankUpdate", jsonData);
        } catch (Exception ignored) {}
    }

    // =====================================================================
    // ALUGUEL DE MOTOCICLETA VIA CELULAR
    // =====================================================================

    private void ensureBikeRentalWebView() {
        // Builds the view directly rather than posting, so it must run on the UI thread; its
        // callers are inside runOnUiThread blocks.
        if (mBikeRentalWebView != null) return;

        mBikeRentalWebView = new WebView(this);
        WebSettings s = mBikeRentalWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setLoadWithOverviewMode(true);
        s.setUseWideViewPort(true);
        s.setTextZoom(100);
        s.setSupportZoom(false);
        s.setAllowFileAccess(true);

        mBikeRentalWebView.setBackgroundColor(0x00000000);
        mBikeRentalWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mBikeRentalWebView.setVisibility(View.GONE);
        mBikeRentalWebView.setWebChromeClient(new WebChromeClient());
        mBikeRentalWebView.addJavascriptInterface(new BikeRentalBridge(), "BikeRentalBridge");

        mBikeRentalWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mBikeRentalPageReady = true;
            }
        });

        FrameLayout container = new FrameLayout(this);
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mBikeRentalWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mBikeRentalWebView.loadUrl("file:///android_asset/bike/index.html");
    }

    /**
     * Polls every 120 ms until the page has loaded. A script is dropped without notice if at that
     * moment the view does not exist or is not visible, so scripts sent while the panel is closed
     * are lost, not queued.
     */
    private void execInBikeRental(final String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mBikeRentalWebView == null || mBikeRentalWebView.getVisibility() != View.VISIBLE) return;
                if (mBikeRentalPageReady) {
                    mBikeRentalWebView.evaluateJavascript(js, null);
                } else {
                    mHandler.postDelayed(this, 120L);
                }
            }
        }, 0L);
    }

    public void showBikeRental(final String jsonData) {
        runOnUiThread(() -> {
            // A pending phone request wins only while a phone channel exists. The JSON goes to
            // Dart raw, with null replaced by {}, and the WebView is not created at all on this
            // path.
            if (mBikeRentalRequestFromFlutter && mPhoneChannel != null) {
                mBikeRentalRequestFromFlutter = false;
                mBikeRentalOpenOnFlutter = true;
                mPhoneChannel.invokeMethod("onBikeRentalOpened", jsonData == null ? "{}" : jsonData);
                return;
            }

            // The server path clears the phone route, so later updates go to the page.
            mBikeRentalOpenOnFlutter = false;
            ensureBikeRentalWebView();
            mBikeRentalWebView.setVisibility(View.VISIBLE);
            mBikeRentalWebView.bringToFront();
            mBikeRentalWebView.requestFocus();
            execInBikeRental("BikeRental.openFromServer(" + safeJson(jsonData) + ");");
        });
    }

    public void updateBikeRental(final String jsonData) {
        runOnUiThread(() -> {
            // An update also goes to the phone while a request from it is still pending, which
            // covers a server reply that comes without an open. It clears the pending flag but
            // does not set mBikeRentalOpenOnFlutter.
            if ((mBikeRentalOpenOnFlutter || mBikeRentalRequestFromFlutter) && mPhoneChannel != null) {
                mBikeRentalRequestFromFlutter = false;
                mPhoneChannel.invokeMethod("onBikeRentalResult", jsonData == null ? "{}" : jsonData);
                return;
            }
            execInBikeRental("BikeRental.onServerUpdate(" + safeJson(jsonData) + ");");
        });
    }

    private void hideBikeRental() {
        // Both routing flags are reset so the next open starts on the server path. Must be called
        // on the UI thread, as BikeRentalBridge.close does.
        mBikeRentalRequestFromFlutter = false;
        mBikeRentalOpenOnFlutter = false;
        if (mBikeRentalWebView != null) {
            // Run now, as execInBikeRental drops scripts for the hidden view.
            if (mBikeRentalPageReady) {
                mBikeRentalWebView.evaluateJavascript(
                        "BikeRental.closeFromNative && BikeRental.closeFromNative();", null);
            }
            mBikeRentalWebView.setVisibility(View.GONE);
        }
    }

    /**
     * Exposed to the page as BikeRentalBridge. JavaScript interface methods run on a WebView
     * background thread, so close moves to the UI thread while select calls native code directly.
     */
    public class BikeRentalBridge {
        @JavascriptInterface
        public void select() {
            try {
                nativeRentBike();
            } catch (UnsatisfiedLinkError error) {
                Log.e(TAG, "nativeRentBike indisponível", error);
            }
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(() -> hideBikeRental());
        }
    }

    // =====================================================================
    // GARAGEM DOS VEÍCULOS E DEMAIS PAINÉIS HTML
    // Os comandos vão ao servidor pelo canal nativeGarageCommand.
    // =====================================================================

    private WebView mGarageWebView;
    /**
     * Each panel view below is null until its ensure* method first runs, and all of them are then
     * reused for the life of the activity.
     */
    private WebView mGpsWebView;
    private WebView mJobsWebView;
    private WebView mHelpWebView;
    private WebView mDealerWebView;
    private WebView mAdmWebView;
    private WebView mInvWebView;
    private WebView mButcherWebView;
    private WebView mRegWebView;
    private WebView mPersonaWebView;
    private WebView mRadioWebView;
    private WebView mFacWebView;
    private WebView mPcWebView;
    private WebView mBancoWebView;
    private WebView mCasaWebView;
    private boolean mGaragePageReady = false;
    private boolean mGarageOpen = false;

    private boolean mGpsPageReady = false;
    private boolean mGpsOpen = false;
    /**
     * Latest player position from sendGameDataToFlutter. openGps passes it as the last two
     * arguments of GpsApp.openWith.
     */
    private float mGpsX = 0f;
    private float mGpsY = 0f;
    /**
     * Map pages received from the server, replayed in arrival order on every openGps. A page
     * carrying "o":0, clears the list first.
     */
    private final ArrayList<String> mGpsPages = new ArrayList<>();
    /**
     * Last route received while the GPS was closed; an empty string means none. openGps sends it
     * once and then clears it.
     */
    private String mGpsPendingRoute = "";

    private boolean mJobsPageReady = false;
    private boolean mJobsOpen = false;
    private boolean mHelpPageReady = false;
    private boolean mHelpOpen = false;
    private boolean mDealerPageReady = false;
    private boolean mDealerOpen = false;

    /**
     * One-element arrays act as mutable flags that execWhenReady can read by reference. Each one
     * is set by its panel's onPageFinished callback and never reset.
     */
    private final boolean[] mHelpReadyBox = new boolean[] {false};
    private WebView mAnimWebView;
    private boolean mAnimOpen = false;
    private final boolean[] mAnimReadyBox = new boolean[] {false};
    private boolean mCasaOpen = false;
    private final boolean[] mCasaReadyBox = new boolean[] {false};
    private boolean mBancoOpen = false;
    private final boolean[] mBancoReadyBox = new boolean[] {false};
    private boolean mPcOpen = false;
    private final boolean[] mPcReadyBox = new boolean[] {false};
    private boolean mFacOpen = false;
    private final boolean[] mFacReadyBox = new boolean[] {false};
    private boolean mRadioOpen = false;
    private final boolean[] mRadioReadyBox = new boolean[] {false};
    private boolean mPersonaOpen = false;
    private final boolean[] mPersonaReadyBox = new boolean[] {false};
    private boolean mRegOpen = false;
    private final boolean[] mRegReadyBox = new boolean[] {false};
    /**
     * Last value sent by sendPhoneAnimState, which compares against it to skip repeats.
     */
    private int mPhoneAnimState = 0; // 0 fechado, 1 celular, 2 e 3 modos da câmera
    private final boolean[] mDealerReadyBox = new boolean[] {false};

    private boolean mButcherPageReady = false;
    private boolean mButcherOpen = false;

    // Scripts ficam em fila até a página do inventário terminar de carregar.
    private boolean mInvPageReady = false;
    /**
     * True between an "op":"inv" message and a close, from either side. It only gates the open
     * branch in invEventFromNative, because scripts reach this page whether it is shown or not.
     */
    private boolean mInvOpen = false;
    /**
     * Capped at 64 entries by execInInv and drained in order by onPageFinished.
     */
    private final ArrayList<String> mInvQueue = new ArrayList<>();

    // Painel administrativo, com a mesma fila do inventário.
    private boolean mAdmPageReady = false;
    /**
     * Same rule as mInvOpen, with "me" or "auth" messages as the open trigger.
     */
    private boolean mAdmOpen = false;
    private final ArrayList<String> mAdmQueue = new ArrayList<>();

    /**
     * Guards prewarmGalaxyPanels so the delayed view creation is scheduled only once per activity.
     */
    private boolean mGalaxyPrewarmed = false;

    /**
     * Same build pattern as the bike view, on the UI thread, with the shared panel tuning added.
     */
    private void ensureGarageWebView() {
        if (mGarageWebView != null) return;

        mGarageWebView = new WebView(this);
        WebSettings s = mGarageWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);

        mGarageWebView.setBackgroundColor(0x00000000);
        mGarageWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mGarageWebView.setVisibility(View.GONE);
        mGarageWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Besides zoom and scroll settings, this attaches a GalaxyIme bridge bound to this view.
        tuneGalaxyWebView(mGarageWebView);
        mGarageWebView.setWebChromeClient(new WebChromeClient());
        mGarageWebView.addJavascriptInterface(new GarageBridge(), "GarageBridge");

        mGarageWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mGaragePageReady = true;
            }
        });

        FrameLayout container = new FrameLayout(this);
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mGarageWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGarageWebView.loadUrl("file:///android_asset/garage/index.html");
    }

    /**
     * Same polling as execInBikeRental at 80 ms: the script is dropped if the garage view is
     * missing or hidden when the attempt runs.
     */
    private void execInGarage(final String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mGarageWebView == null || mGarageWebView.getVisibility() != View.VISIBLE) return;
                if (mGaragePageReady) {
                    mGarageWebView.evaluateJavascript(js, null);
                } else {
                    mHandler.postDelayed(this, 80L);
                }
            }
        }, 0L);
    }

    /**
     * Dispatches on substring tests, not parsed JSON, so the literal "op":"close" must appear
     * exactly. A payload written as "op" : "close" with spaces is not treated as a close.
     */
    public void garageEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideGarage(false); return; }
            // Resposta sem "op": vai para a página aberta ou vira um aviso curto.
            if (data.contains("\"t\":\"") && !data.contains("\"op\":")) {
                // A reply while the garage is open is forwarded as-is. When closed, only its msg
                // text is shown as a toast, and a reply without msg shows nothing.
                if (mGarageOpen && mGarageWebView != null) {
                    execInGarage("GarageApp.onServer(" + safeJson(data) + ");");
                } else {
                    // The non-greedy match stops at the first double quote. For
                    // {"t":"a","msg":"Sem vaga"} the toast reads Sem vaga, while an escaped quote
                    // inside msg cuts the text short and no JSON unescaping is done.
                    Matcher matcher = Pattern.compile("\"msg\":\"(.*?)\"").matcher(data);
                    if (matcher.find()) {
                        Toast.makeText(this, matcher.group(1), Toast.LENGTH_SHORT).show();
                    }
                }
                return;
            }
            // Any other message opens the garage, so the first data message also works as the open
            // command.
            mGarageOpen = true;
            ensureGarageWebView();
            if (mGarageWebView.getVisibility() != View.VISIBLE) {
                mGarageWebView.setVisibility(View.VISIBLE);
                mGarageWebView.bringToFront();
                mGarageWebView.requestFocus();
            }
            execInGarage("GarageApp.onServer(" + safeJson(data) + ");");
        });
    }

    /**
     * notifyNative is true only when the page closes itself, which sends /garx c to the server; a
     * close that came from the server passes false and sends nothing back.
     */
    private void hideGarage(boolean notifyNative) {
        mGarageOpen = false;
        if (mGarageWebView != null) {
            // Run now, as execInGarage drops scripts for the hidden view.
            if (mGaragePageReady) {
                mGarageWebView.evaluateJavascript(
                        "GarageApp.closeFromNative && GarageApp.closeFromNative();", null);
            }
            mGarageWebView.setVisibility(View.GONE);
        }
        if (notifyNative) {
            try { nativeGarageCommand("/garx c"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    private void ensureGpsWebView() {
        if (mGpsWebView != null) return;

        mGpsWebView = new WebView(this);
        WebSettings s = mGpsWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);

        mGpsWebView.setBackgroundColor(0x00000000);
        mGpsWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mGpsWebView.setVisibility(View.GONE);
        mGpsWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(mGpsWebView);
        mGpsWebView.setWebChromeClient(new WebChromeClient());
        mGpsWebView.addJavascriptInterface(new GpsBridge(), "GpsBridge");

        mGpsWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mGpsPageReady = true;
            }
        });

        FrameLayout container = new FrameLayout(this);
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mGpsWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mGpsWebView.loadUrl("file:///android_asset/gps/index.html");
    }

    private void execInGps(final String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mGpsWebView == null || mGpsWebView.getVisibility() != View.VISIBLE) return;
                if (mGpsPageReady) {
                    mGpsWebView.evaluateJavascript(js, null);
                } else {
                    mHandler.postDelayed(this, 80L);
                }
            }
        }, 0L);
    }

    /**
     * Messages are sorted by substring: open and close ops, map pages containing "g":, routes
     * containing "r":, and anything else forwarded only while open. The page test runs before the
     * route test, so a message with both keys is stored as a page.
     */
    public void gpsEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"open\"")) { openGps(); return; }
            if (data.contains("\"op\":\"close\"")) { hideGps(); return; }
            // Páginas do mapa: guardadas para reenviar a cada abertura.
            if (data.contains("\"g\":")) {
                // The test includes the trailing comma, so it matches only when "o":0 is followed
                // by another key. Pages are stored whether the panel is open or not.
                if (data.contains("\"o\":0,")) mGpsPages.clear();
                mGpsPages.add(data);
                if (mGpsOpen) execInGps("GpsApp.onServer(" + safeJson(data) + ");");
                return;
            }
            // Rota: entregue agora ou guardada até o painel abrir.
            if (data.contains("\"r\":")) {
                // While closed, a newer route replaces any earlier pending one; only the last one
                // survives until openGps.
                if (mGpsOpen) execInGps("GpsApp.onServer(" + safeJson(data) + ");");
                else mGpsPendingRoute = data;
                return;
            }
            // Other messages while the GPS is closed are dropped, since they are neither stored
            // nor queued.
            if (mGpsOpen) execInGps("GpsApp.onServer(" + safeJson(data) + ");");
        });
    }

    /**
     * Must run on the UI thread. The panel is built and shown first so that execInGps's visibility
     * check lets the open script through.
     */
    private void openGps() {
        mGpsOpen = true;
        ensureGpsWebView();
        if (mGpsWebView.getVisibility() != View.VISIBLE) {
            mGpsWebView.setVisibility(View.VISIBLE);
            mGpsWebView.bringToFront();
            mGpsWebView.requestFocus();
        }
        // Example: two stored pages, no pending route and position (100.5, -20) give
        // GpsApp.openWith([{...},{...}],null,100.5,-20.0); the floats are printed by Java's float
        // formatting.
        StringBuilder js = new StringBuilder("GpsApp.openWith([");
        for (int i = 0; i < mGpsPages.size(); i++) {
            if (i > 0) js.append(',');
            js.append(safeJson(mGpsPages.get(i)));
        }
        js.append("],").append(mGpsPendingRoute.isEmpty() ? "null" : safeJson(mGpsPendingRoute));
        js.append(',').append(mGpsX).append(',').append(mGpsY).append(");");
        // The route is delivered once; later opens send null unless a new route arrives while the
        // panel is closed.
        mGpsPendingRoute = "";
        execInGps(js.toString());
    }

    /**
     * Only hides. Stored pages, position and route stay for the next open, and nothing is sent to
     * native code.
     */
    private void hideGps() {
        mGpsOpen = false;
        if (mGpsWebView != null) mGpsWebView.setVisibility(View.GONE);
    }


    /**
     * Shared factory for the full-screen panels. It creates a hidden, transparent, tuned WebView
     * with one named bridge, puts it in its own full-screen host, starts loading url, and runs
     * onReady on every finished page load. Must be called on the UI thread.
     */
    private WebView makeGalaxyPanel(Object bridge, String name, String url, final Runnable onReady) {
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        web.setBackgroundColor(0x00000000);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setVisibility(View.GONE);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(web);
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(bridge, name);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) {
                onReady.run();
            }
        });
        FrameLayout host = new FrameLayout(this);
        addContentView(host, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.addView(web, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        web.loadUrl(url);
        return web;
    }

    /** Painel encaixado à direita, com altura relativa ao lado menor da tela. */
    private WebView makeDockedPanel(Object bridge, String name, String url,
            final Runnable onReady, float hFraction, float widthByHeight) {
        // Same setup as makeGalaxyPanel except for size: the height is hFraction of the shorter
        // screen side and the width is that height times widthByHeight.
        WebView web = new WebView(this);
        WebSettings s = web.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        web.setBackgroundColor(0x00000000);
        web.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        web.setVisibility(View.GONE);
        web.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(web);
        web.setWebChromeClient(new WebChromeClient());
        web.addJavascriptInterface(bridge, name);
        web.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String u) {
                onReady.run();
            }
        });

        float density = getResources().getDisplayMetrics().density;
        int shortSide = Math.min(getResources().getDisplayMetrics().widthPixels,
                getResources().getDisplayMetrics().heightPixels);
        // Using the shorter side keeps the size the same in either orientation. Example: a
        // 2400x1080 screen with hFraction 0.88 gives h = round(950.4) = 950.
        int h = Math.round(shortSide * hFraction);
        int w = Math.round(h * widthByHeight);
        FrameLayout host = new FrameLayout(this);
        addContentView(host, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                w, h, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // 12 dp converted to pixels; with density 2.75 that is round(33.0) = 33 px.
        p.rightMargin = Math.round(12f * density);
        host.addView(web, p);
        web.loadUrl(url);
        return web;
    }

    /**
     * Shared form of the per-panel polling helpers. It retries every 80 ms until ready[0] is true,
     * and drops the script if the view is null or not visible when an attempt runs, so a panel
     * hidden while still loading discards its pending script.
     */
    private void execWhenReady(WebView web, boolean[] ready, String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (web == null || web.getVisibility() != View.VISIBLE) return;
                if (ready[0]) web.evaluateJavascript(js, null);
                else mHandler.postDelayed(this, 80);
            }
        }, 0L);
    }

    private void ensureAnimWebView() {
        if (mAnimWebView != null) return;
        mAnimWebView = makeGalaxyPanel(new AnimBridge(), "AnimBridge",
                "file:///android_asset/anim/index.html", () -> mAnimReadyBox[0] = true);
    }

    public class AnimBridge {
        @JavascriptInterface
        public void play(int motion) {
            // Motion ids outside 0..200 are ignored. For example, play(15) sends /animx 15.
            if (motion < 0 || motion > 200) return;
            try { nativeGarageCommand("/animx " + motion); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideAnim()); }
    }

    public void animEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideAnim(); return; }
            if (data.contains("\"op\":\"open\"")) {
                // Opening the animation panel closes the phone first, and showPhoneFromNative
                // closes this panel, so opening either one hides the other.
                if (mPhoneVisible) hidePhoneFromNative();
                mAnimOpen = true;
                ensureAnimWebView();
                if (mAnimWebView.getVisibility() != View.VISIBLE) {
                    mAnimWebView.setVisibility(View.VISIBLE);
                    mAnimWebView.bringToFront();
                    mAnimWebView.requestFocus();
                }
            }
            // Every message, including the open itself, is forwarded while the panel is open;
            // messages that arrive while it is closed are dropped.
            if (mAnimOpen) execWhenReady(mAnimWebView, mAnimReadyBox,
                    "AnimApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideAnim() {
        mAnimOpen = false;
        if (mAnimWebView != null) mAnimWebView.setVisibility(View.GONE);
    }

    private void ensureCasaWebView() {
        if (mCasaWebView != null) return;
        mCasaWebView = makeGalaxyPanel(new CasaBridge(), "CasaBridge",
                "file:///android_asset/casa/index.html", () -> mCasaReadyBox[0] = true);
    }

    public class CasaBridge {
        @JavascriptInterface
        public void command(String op, int amount) {
            // op must be exactly one character from the literal list, and amount may range from -1
            // to 50,000,000; anything else is ignored without a reply.
            if (op == null || op.length() != 1 || "ebsvluitkrxang".indexOf(op.charAt(0)) < 0
                    || amount < -1 || amount > 50000000) return;
            // -1 means no argument: command("b", 500) sends /casax b 500 and command("b", -1)
            // sends /casax b.
            String cmd = "/casax " + op + (amount >= 0 ? " " + amount : "");
            try { nativeGarageCommand(cmd); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
        @JavascriptInterface
        public void close() {
            // The panel hides locally at once and the server is told with /casax c without waiting
            // for the page.
            runOnUiThread(() -> {
                mCasaOpen = false;
                if (mCasaWebView != null) mCasaWebView.setVisibility(View.GONE);
            });
            try { nativeGarageCommand("/casax c"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    public void casaEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) {
                /* A pagina recebe o fechamento primeiro e a WebView so e
                   escondida depois de um breve intervalo. */
                if (mCasaOpen && mCasaWebView != null) {
                    // The page is sent the close message while the view is still visible, so
                    // execWhenReady can deliver it if the page has loaded.
                    execWhenReady(mCasaWebView, mCasaReadyBox,
                            "CasaApp.onServer(" + safeJson(data) + ");");
                }
                // The flag is cleared at once but the view is hidden only after 220 ms, and only
                // if no open arrived in between, so a quick reopen is not hidden by a stale timer.
                mCasaOpen = false;
                mHandler.postDelayed(() -> {
                    if (!mCasaOpen && mCasaWebView != null) {
                        mCasaWebView.setVisibility(View.GONE);
                    }
                }, 220L);
                return;
            }
            if (data.contains("\"op\":\"open\"")) {
                mCasaOpen = true;
                ensureCasaWebView();
                if (mCasaWebView.getVisibility() != View.VISIBLE) {
                    mCasaWebView.setVisibility(View.VISIBLE);
                    mCasaWebView.bringToFront();
                    mCasaWebView.requestFocus();
                }
            }
            if (mCasaOpen) execWhenReady(mCasaWebView, mCasaReadyBox,
                    "CasaApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void ensureBancoWebView() {
        if (mBancoWebView != null) return;
        mBancoWebView = makeGalaxyPanel(new BancoBridge(), "BancoBridge",
                "file:///android_asset/banco/index.html", () -> mBancoReadyBox[0] = true);
    }

    public class BancoBridge {
        @JavascriptInterface
        public void command(String op, long a, long b) {
            if (op == null) return;
            // One-letter ops come from the literal list and two-letter ops from BANCO_OPS2; other
            // lengths fail both tests.
            boolean one = op.length() == 1 && "pnwdqtvslgbukrh".indexOf(op.charAt(0)) >= 0;
            boolean two = op.length() == 2 && BANCO_OPS2.contains(op);
            if ((!one && !two) || a < -1 || a > 999999999L || b < -1
                    || b > 999999999L) return;
            // Example: ("fi", 10, -1) gives /bcox fi 10 and ("p", 5, 7) gives /bcox p 5 7. b is
            // dropped whenever a is -1, so ("p", -1, 7) gives /bcox p.
            String cmd = "/bcox " + op + (a >= 0 ? " " + a : "")
                    + (a >= 0 && b >= 0 ? " " + b : "");
            try { nativeGarageCommand(cmd); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
        @JavascriptInterface
        public void close() {
            runOnUiThread(() -> {
                mBancoOpen = false;
                if (mBancoWebView != null) mBancoWebView.setVisibility(View.GONE);
            });
            try { nativeGarageCommand("/bcox c"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    public void bancoEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) {
                if (mBancoOpen && mBancoWebView != null) {
                    execWhenReady(mBancoWebView, mBancoReadyBox,
                            "BancoApp.onServer(" + safeJson(data) + ");");
                }
                // Same delayed hide as the house panel, here 240 ms, again skipped if the panel
                // was reopened meanwhile.
                mBancoOpen = false;
                mHandler.postDelayed(() -> {
                    if (!mBancoOpen && mBancoWebView != null) mBancoWebView.setVisibility(View.GONE);
                }, 240L);
                return;
            }
            if (data.contains("\"op\":\"open\"")) {
                mBancoOpen = true;
                ensureBancoWebView();
                if (mBancoWebView.getVisibility() != View.VISIBLE) {
                    mBancoWebView.setVisibility(View.VISIBLE);
                    mBancoWebView.bringToFront();
                    mBancoWebView.requestFocus();
                }
            }
            if (mBancoOpen) execWhenReady(mBancoWebView, mBancoReadyBox,
                    "BancoApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void ensurePcWebView() {
        if (mPcWebView != null) return;
        mPcWebView = makeGalaxyPanel(new PcBridge(), "PcBridge",
                "file:///android_asset/pc/index.html", () -> mPcReadyBox[0] = true);
    }

    public class PcBridge {
        @JavascriptInterface
        public void command(String op, String text) {
            if (op == null || !PC_OPS.contains(op)) return;
            String safe = text == null ? "" : text;
            // "fp" aceita texto sem acentos; as demais operações só números.
            if ("fp".equals(op)) {
                // NFD splits accented letters into base plus marks, the marks are removed, and any
                // character outside the list goes: "Ação 1!" becomes "Acao 1!".
                safe = Normalizer.normalize(safe, Normalizer.Form.NFD)
                        .replaceAll("\\p{M}", "")
                        .replaceAll("[^A-Za-z0-9 .,?!:$%()@#/+\\-]", "");
            } else {
                // All other ops keep digits and spaces only, so "12a 3" becomes "12 3".
                safe = safe.replaceAll("[^0-9 ]", "");
            }
            // Truncation to 120 characters happens before trimming, so leading spaces count toward
            // the limit.
            if (safe.length() > 120) safe = safe.substring(0, 120);
            // An argument left empty after trimming sends the bare op, for example /pcx cr.
            String cmd = "/pcx " + op + (safe.trim().isEmpty() ? "" : " " + safe.trim());
            try { nativeGarageCommand(cmd); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }

        @JavascriptInterface
        public void close() {
            runOnUiThread(() -> {
                mPcOpen = false;
                // The soft keyboard is dismissed before the view is hidden, since hideGalaxyIme
                // needs the view's window token.
                hideGalaxyIme(mPcWebView);
                if (mPcWebView != null) mPcWebView.setVisibility(View.GONE);
            });
            try { nativeGarageCommand("/pcx c"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    public void pcEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) {
                if (mPcOpen && mPcWebView != null) {
                    execWhenReady(mPcWebView, mPcReadyBox,
                            "PcApp.onServer(" + JSONObject.quote(safeJson(data)) + ");");
                }
                mPcOpen = false;
                // The keyboard goes at once while the view stays visible for 200 ms so the page
                // can receive the close message.
                hideGalaxyIme(mPcWebView);
                mHandler.postDelayed(() -> {
                    if (!mPcOpen && mPcWebView != null) mPcWebView.setVisibility(View.GONE);
                }, 200L);
                return;
            }
            if (data.contains("\"op\":\"open\"")) {
                mPcOpen = true;
                ensurePcWebView();
                if (mPcWebView.getVisibility() != View.VISIBLE) {
                    mPcWebView.setVisibility(View.VISIBLE);
                    mPcWebView.bringToFront();
                    mPcWebView.requestFocus();
                }
            }
            // JSONObject.quote wraps the re-serialised JSON as a JS string literal, so
            // PcApp.onServer receives a string it must parse itself, unlike the panels given an
            // object literal.
            if (mPcOpen) execWhenReady(mPcWebView, mPcReadyBox,
                    "PcApp.onServer(" + JSONObject.quote(safeJson(data)) + ");");
        });
    }

    private void ensureFacWebView() {
        if (mFacWebView != null) return;
        mFacWebView = makeGalaxyPanel(new FacBridge(), "FacBridge",
                "file:///android_asset/fac/index.html", () -> mFacReadyBox[0] = true);
    }

    public class FacBridge {
        @JavascriptInterface
        public void command(String op, String text) {
            if (op == null || !FAC_OPS.contains(op)) return;
            String safe = text == null ? "" : text;
            // Example for "rn": "Força-2" becomes "Forca-2".
            if (FAC_TEXT_OPS.contains(op)) {
                safe = Normalizer.normalize(safe,
                        Normalizer.Form.NFD).replaceAll("\\p{M}", "")
                        .replaceAll("[^A-Za-z0-9 .\\-]", "");
            } else if (FAC_NAME_OPS.contains(op)) {
                // Example for name ops: "[AB]_Joe 1" is kept whole, while "José" becomes "Jos".
                safe = safe.replaceAll("[^A-Za-z0-9_ .\\[\\]]", "");
            } else {
                safe = safe.replaceAll("[^0-9 ]", "");
            }
            // Capped at 64 characters before trimming.
            if (safe.length() > 64) safe = safe.substring(0, 64);
            // "c" hides the panel locally and is still forwarded as /facx c, so the server is told
            // as well.
            if ("c".equals(op)) runOnUiThread(() -> {
                mFacOpen = false;
                hideGalaxyIme(mFacWebView);
                if (mFacWebView != null) mFacWebView.setVisibility(View.GONE);
            });
            String cmd = "/facx " + op + (safe.trim().isEmpty() ? "" : " " + safe.trim());
            try { nativeGarageCommand(cmd); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    public void facEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) {
                // A server close hides the panel at once and sends the page nothing, unlike the
                // house, bank and pc panels.
                mFacOpen = false;
                hideGalaxyIme(mFacWebView);
                if (mFacWebView != null) mFacWebView.setVisibility(View.GONE);
                return;
            }
            if (data.contains("\"op\":\"open\"")) {
                mFacOpen = true;
                ensureFacWebView();
                if (mFacWebView.getVisibility() != View.VISIBLE) {
                    mFacWebView.setVisibility(View.VISIBLE);
                    mFacWebView.bringToFront();
                    mFacWebView.requestFocus();
                }
            }
            // As in pcEventFromNative, the page receives the JSON as a quoted string.
            if (mFacOpen) execWhenReady(mFacWebView, mFacReadyBox,
                    "FacApp.onServer(" + JSONObject.quote(safeJson(data)) + ");");
        });
    }

    private void ensureRadioWebView() {
        if (mRadioWebView != null) return;
        // Docked at 0.88 of the shorter side with width 5/12 of that height; on a 1080-pixel short
        // side that is 950 x 396 px.
        mRadioWebView = makeDockedPanel(new RadioBridge(), "RadioBridge",
                "file:///android_asset/radio/index.html",
                () -> mRadioReadyBox[0] = true, 0.88f, 5f / 12f);
    }

    public class RadioBridge {
        @JavascriptInterface
        public void command(String op, String value) {
            if (op == null || !RADIO_OPS.contains(op)) return;
            // Digits and spaces only, so "104.5 MHz" becomes "1045 " and then "1045" after
            // trimming.
            String safe = value == null ? "" : value.replaceAll("[^0-9 ]", "");
            if (safe.length() > 16) safe = safe.substring(0, 16);
            // "c" hides the panel locally and is still sent as /radx c.
            if ("c".equals(op)) runOnUiThread(() -> {
                mRadioOpen = false;
                if (mRadioWebView != null) mRadioWebView.setVisibility(View.GONE);
            });
            String cmd = "/radx " + op + (safe.trim().isEmpty() ? "" : " " + safe.trim());
            try { nativeGarageCommand(cmd); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    public void radioEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) {
                mRadioOpen = false;
                if (mRadioWebView != null) mRadioWebView.setVisibility(View.GONE);
                return;
            }
            if (data.contains("\"op\":\"open\"")) {
                mRadioOpen = true;
                ensureRadioWebView();
                if (mRadioWebView.getVisibility() != View.VISIBLE) {
                    mRadioWebView.setVisibility(View.VISIBLE);
                    mRadioWebView.bringToFront();
                    mRadioWebView.requestFocus();
                }
            }
            if (mRadioOpen) execWhenReady(mRadioWebView, mRadioReadyBox,
                    "RadioApp.onServer(" + JSONObject.quote(safeJson(data)) + ");");
        });
    }

    private void ensurePersonaWebView() {
        if (mPersonaWebView != null) return;
        // 0.80 of the shorter side with width 22/43 of that height; on a 1080-pixel short side
        // that is 864 tall and round(442.05) = 442 wide.
        mPersonaWebView = makeDockedPanel(new PersonaBridge(), "PersonaBridge",
                "file:///android_asset/persona/index.html",
                () -> mPersonaReadyBox[0] = true, 0.80f, 22f / 43f);
    }

    public class PersonaBridge {
        @JavascriptInterface
        public void command(String op, String value) {
            if (op == null || !PERSONA_OPS.contains(op)) return;
            String safe = value == null ? "" : value;
            // "v" keeps letters, digits, space, dot and hyphen, "a" keeps lowercase letters,
            // digits and space ("Abc 1" becomes "bc 1"), and every other op keeps digits and
            // spaces. The 40-character cap follows.
            safe = "v".equals(op) ? safe.replaceAll("[^A-Za-z0-9 .\\-]", "")
                    : "a".equals(op) ? safe.replaceAll("[^a-z0-9 ]", "")
                    : safe.replaceAll("[^0-9 ]", "");
            if (safe.length() > 40) safe = safe.substring(0, 40);
            if ("c".equals(op)) runOnUiThread(() -> {
                mPersonaOpen = false;
                if (mPersonaWebView != null) mPersonaWebView.setVisibility(View.GONE);
            });
            String cmd = "/pplx " + op + (safe.trim().isEmpty() ? "" : " " + safe.trim());
            try { nativeGarageCommand(cmd); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    public void personaEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) {
                mPersonaOpen = false;
                if (mPersonaWebView != null) mPersonaWebView.setVisibility(View.GONE);
                return;
            }
            if (data.contains("\"op\":\"open\"")) {
                mPersonaOpen = true;
                ensurePersonaWebView();
                // Unlike the other panels, open here always re-applies visibility and brings the
                // view forward, and does not request focus.
                mPersonaWebView.setVisibility(View.VISIBLE);
                mPersonaWebView.bringToFront();
            }
            if (mPersonaOpen) execWhenReady(mPersonaWebView, mPersonaReadyBox,
                    "PersonaApp.onServer(" + JSONObject.quote(safeJson(data)) + ");");
        });
    }

    private void ensureRegWebView() {
        if (mRegWebView != null) return;
        mRegWebView = makeGalaxyPanel(new RegBridge(), "RegBridge",
                "file:///android_asset/registro/index.html",
                () -> mRegReadyBox[0] = true);
    }

    public class RegBridge {
        @JavascriptInterface
        public void command(String command) {
            // Só aceita /regx c|l|a|t ou /regx x seguido de dez dígitos de 0 a 2.
            if (command == null || command.length() > 24
                    || !command.matches("^/regx ([clat]|x [0-2]{10})$")) return;
            // Example: /regx x 0120120210 passes, while /regx x 0123 fails on both digit range and
            // length. Valid commands are at most 18 characters, so the 24-character cap only
            // bounds what reaches the regex.
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }

        /**
         * Sends /regx q through hideReg, which calls native directly and so is not checked by the
         * regex in command.
         */
        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideReg(true)); }
    }

    public void registroEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideReg(false); return; }
            // A card message opens the panel as well, so the server can show a card without a
            // separate open.
            if (data.contains("\"op\":\"open\"") || data.contains("\"op\":\"card\"")) {
                mRegOpen = true;
                ensureRegWebView();
                if (mRegWebView.getVisibility() != View.VISIBLE) {
                    mRegWebView.setVisibility(View.VISIBLE);
                    mRegWebView.bringToFront();
                    mRegWebView.requestFocus();
                }
            }
            if (mRegOpen) execWhenReady(mRegWebView, mRegReadyBox,
                    "RegApp.onServer(" + JSONObject.quote(safeJson(data)) + ");");
        });
    }

    private void hideReg(boolean notifyNative) {
        mRegOpen = false;
        if (mRegWebView != null) mRegWebView.setVisibility(View.GONE);
        if (notifyNative) {
            try { nativeGarageCommand("/regx q"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    /**
     * Skips the call when the state is unchanged. The new state is recorded before native is
     * called, so a failed native call is not retried for that state.
     */
    private void sendPhoneAnimState(int state) {
        if (state == mPhoneAnimState) return;
        mPhoneAnimState = state;
        try { nativeGarageCommand("/telx " + state); }
        catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
    }

    private void ensureHelpWebView() {
        if (mHelpWebView != null) return;
        mHelpWebView = makeGalaxyPanel(new HelpBridge(), "HelpBridge",
                "file:///android_asset/help/index.html", () -> {
                    // Both flags are set: mHelpPageReady for code that reads the field and the box
                    // for execWhenReady.
                    mHelpPageReady = true;
                    mHelpReadyBox[0] = true;
                });
    }

    private void ensureDealerWebView() {
        if (mDealerWebView != null) return;
        mDealerWebView = makeGalaxyPanel(new DealerBridge(), "DealerBridge",
                "file:///android_asset/dealer/index.html", () -> {
                    mDealerPageReady = true;
                    mDealerReadyBox[0] = true;
                });
    }

    // Painel de ajuda: só executa comandos da lista abaixo.
    public class HelpBridge {
        /**
         * Exact string match only, so a command with arguments or extra spaces, such as "/inv 2",
         * is rejected.
         */
        private final Set<String> allowed = new HashSet<String>(Arrays.asList(
                "/inv", "/motor", "/gasolina", "/garajes", "/saldo", "/taxi",
                "/taxicancel", "/taxiinfo", "/staff", "/launcher", "/carnicero",
                "/ayudax d", "/guardar", "/anim", "/parar", "/casa", "/micasa",
                "/micuenta", "/voz"));

        @JavascriptInterface
        public void command(String command) {
            if (command == null || !allowed.contains(command)) return;
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(SAMP.this::hideHelp); }
    }

    public void helpEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideHelp(); return; }
            if (data.contains("\"op\":\"open\"")) {
                mHelpOpen = true;
                ensureHelpWebView();
                if (mHelpWebView.getVisibility() != View.VISIBLE) {
                    mHelpWebView.setVisibility(View.VISIBLE);
                    mHelpWebView.bringToFront();
                    mHelpWebView.requestFocus();
                }
            }
            if (mHelpOpen) execWhenReady(mHelpWebView, mHelpReadyBox,
                    "HelpApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideHelp() {
        mHelpOpen = false;
        if (mHelpWebView != null) mHelpWebView.setVisibility(View.GONE);
    }

    public class DealerBridge {
        @JavascriptInterface
        public void command(String command) {
            // The prefix includes the space, and the whole command is at most 48 characters; its
            // arguments are not checked further.
            if (command == null || command.length() > 48
                    || !command.startsWith("/conx ")) return;
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideDealer(true)); }
    }

    public void dealerEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideDealer(false); return; }
            if (data.contains("\"op\":\"open\"")) {
                mDealerOpen = true;
                ensureDealerWebView();
                if (mDealerWebView.getVisibility() != View.VISIBLE) {
                    mDealerWebView.setVisibility(View.VISIBLE);
                    mDealerWebView.bringToFront();
                    mDealerWebView.requestFocus();
                }
            }
            if (mDealerOpen) execWhenReady(mDealerWebView, mDealerReadyBox,
                    "DealerApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideDealer(boolean notifyNative) {
        mDealerOpen = false;
        if (mDealerWebView != null) mDealerWebView.setVisibility(View.GONE);
        if (notifyNative) {
            // The page closing itself sends /conx x; a close from the server passes false and
            // sends nothing.
            try { nativeGarageCommand("/conx x"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    private void ensureButcherWebView() {
        if (mButcherWebView != null) return;

        mButcherWebView = new WebView(this);
        WebSettings s = mButcherWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);

        mButcherWebView.setBackgroundColor(0x00000000);
        mButcherWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mButcherWebView.setVisibility(View.GONE);
        mButcherWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(mButcherWebView);
        mButcherWebView.setWebChromeClient(new WebChromeClient());
        mButcherWebView.addJavascriptInterface(new ButcherBridge(), "ButcherBridge");

        mButcherWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mButcherPageReady = true;
            }
        });

        FrameLayout container = new FrameLayout(this);
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mButcherWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mButcherWebView.loadUrl("file:///android_asset/butcher/index.html");
    }

    private void execInButcher(final String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mButcherWebView == null || mButcherWebView.getVisibility() != View.VISIBLE) return;
                if (mButcherPageReady) {
                    mButcherWebView.evaluateJavascript(js, null);
                } else {
                    mHandler.postDelayed(this, 80L);
                }
            }
        }, 0L);
    }

    public class ButcherBridge {
        @JavascriptInterface
        public void command(String command) {
            // "/carx " takes 6 of the 20 characters, which leaves at most 14 for arguments.
            if (command == null || command.length() > 20
                    || !command.startsWith("/carx ")) return;
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideButcher(true)); }
    }

    public void butcherEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideButcher(false); return; }
            if (data.contains("\"op\":\"open\"")) {
                mButcherOpen = true;
                ensureButcherWebView();
                if (mButcherWebView.getVisibility() != View.VISIBLE) {
                    mButcherWebView.setVisibility(View.VISIBLE);
                    mButcherWebView.bringToFront();
                    mButcherWebView.requestFocus();
                }
            }
            if (mButcherOpen) execInButcher("ButcherApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideButcher(boolean notifyNative) {
        mButcherOpen = false;
        if (mButcherWebView != null) mButcherWebView.setVisibility(View.GONE);
        if (notifyNative) {
            // The butcher panel's own close sends /carx s, not a c op like the other panels.
            try { nativeGarageCommand("/carx s"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    private void ensureInvWebView() {
        if (mInvWebView != null) return;
        mInvWebView = new WebView(this);
        WebSettings s = mInvWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        mInvWebView.setBackgroundColor(0x00000000);
        mInvWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mInvWebView.setVisibility(View.GONE);
        mInvWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(mInvWebView);
        mInvWebView.setWebChromeClient(new WebChromeClient());
        mInvWebView.addJavascriptInterface(new InvBridge(), "InvBridge");
        mInvWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                // The ready flag is set before the drain, so scripts from execInInv after this
                // point run directly. The queue is replayed in arrival order and then emptied.
                mInvPageReady = true;
                for (String js : mInvQueue) mInvWebView.evaluateJavascript(js, null);
                mInvQueue.clear();
            }
        });
        FrameLayout host = new FrameLayout(this);
        addContentView(host, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.addView(mInvWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mInvWebView.loadUrl("file:///android_asset/inventory/index.html");
    }

    /**
     * Unlike the polling helpers, this runs scripts at once and regardless of visibility, which
     * lets a close message reach the page after the view is hidden. Before the page loads, up to
     * 64 scripts wait in order and later ones are dropped. Must be called on the UI thread.
     */
    private void execInInv(String js) {
        if (mInvWebView == null) return;
        if (mInvPageReady) {
            mInvWebView.evaluateJavascript(js, null);
        } else if (mInvQueue.size() < 64) {
            mInvQueue.add(js);
        }
    }

    public class InvBridge {
        @JavascriptInterface
        public void command(String command) {
            if (command == null || command.length() > 48 || !command.startsWith("/invx ")) return;
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError error) { Log.e(TAG, "nativeGarageCommand indisponible", error); }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideInv(true)); }
    }

    public void invEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            // The view is built even for a close, so the message can be queued for the page.
            ensureInvWebView();
            if (data.contains("\"op\":\"close\"")) {
                mInvOpen = false;
                mInvWebView.setVisibility(View.GONE);
                execInInv("InvApp.onServer(" + safeJson(data) + ");");
                return;
            }
            // Only an inv op opens the panel; other messages still update the page while it is
            // hidden.
            if (data.contains("\"op\":\"inv\"") && !mInvOpen) {
                mInvOpen = true;
                mInvWebView.setVisibility(View.VISIBLE);
                mInvWebView.bringToFront();
                mInvWebView.requestFocus();
            }
            execInInv("InvApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideInv(boolean notifyNative) {
        mInvOpen = false;
        if (mInvWebView != null) mInvWebView.setVisibility(View.GONE);
        if (notifyNative) {
            try { nativeGarageCommand("/invx c"); }
            catch (UnsatisfiedLinkError error) { Log.e(TAG, "nativeGarageCommand indisponible", error); }
        }
    }

    private void ensureAdmWebView() {
        if (mAdmWebView != null) return;
        mAdmWebView = new WebView(this);
        WebSettings s = mAdmWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        mAdmWebView.setBackgroundColor(0x00000000);
        mAdmWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mAdmWebView.setVisibility(View.GONE);
        mAdmWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(mAdmWebView);
        mAdmWebView.setWebChromeClient(new WebChromeClient());
        mAdmWebView.addJavascriptInterface(new AdmBridge(), "AdmBridge");
        mAdmWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mAdmPageReady = true;
                for (String js : mAdmQueue) mAdmWebView.evaluateJavascript(js, null);
                mAdmQueue.clear();
            }
        });
        FrameLayout host = new FrameLayout(this);
        addContentView(host, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        host.addView(mAdmWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mAdmWebView.loadUrl("file:///android_asset/admin/index.html");
    }

    private void execInAdm(String js) {
        if (mAdmWebView == null) return;
        if (mAdmPageReady) mAdmWebView.evaluateJavascript(js, null);
        else if (mAdmQueue.size() < 64) mAdmQueue.add(js);
    }

    public class AdmBridge {
        @JavascriptInterface
        public void command(String command) {
            if (command == null || command.length() > 120
                    || !command.startsWith("/admx ")) return;
            // The 120-character check runs before filtering. Marks are stripped and then anything
            // outside printable ASCII is removed, so "/admx msg Olá 😀" becomes "/admx msg Ola "
            // with a trailing space.
            String safe = Normalizer.normalize(command,
                    Normalizer.Form.NFD)
                    .replaceAll("\\p{M}", "")
                    .replaceAll("[^\\x20-\\x7E]", "");
            try { nativeGarageCommand(safe); }
            catch (UnsatisfiedLinkError error) {
                Log.e(TAG, "nativeGarageCommand indisponible", error);
            }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideAdm(true)); }
    }

    public void adminEventFromNative(String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            ensureAdmWebView();
            if (data.contains("\"op\":\"close\"")) {
                mAdmOpen = false;
                hideGalaxyIme(mAdmWebView);
                mAdmWebView.setVisibility(View.GONE);
                execInAdm("AdmApp.onServer(" + safeJson(data) + ");");
                return;
            }
            // A me or auth message opens the panel; later messages of those kinds only update it.
            if ((data.contains("\"op\":\"me\"") || data.contains("\"op\":\"auth\"")) && !mAdmOpen) {
                mAdmOpen = true;
                mAdmWebView.setVisibility(View.VISIBLE);
                mAdmWebView.bringToFront();
                mAdmWebView.requestFocus();
            }
            execInAdm("AdmApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideAdm(boolean notifyNative) {
        mAdmOpen = false;
        hideGalaxyIme(mAdmWebView);
        if (mAdmWebView != null) mAdmWebView.setVisibility(View.GONE);
        if (notifyNative) {
            try { nativeGarageCommand("/admx c"); }
            catch (UnsatisfiedLinkError error) { Log.e(TAG, "nativeGarageCommand indisponible", error); }
        }
    }

    /** Só repassa comandos /garx curtos. */
    public class GarageBridge {
        @JavascriptInterface
        public void command(String command) {
            if (command == null || command.length() > 40
                    || !command.startsWith("/garx ")) return;
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideGarage(true)); }
    }

    /** Rotas do mapa HTML: repassa X/Y (e destino) ao nativo. */
    public class GpsBridge {
        @JavascriptInterface
        public void route(float x, float y) {
            // Coordinates go to native code unchecked.
            try { nativeGpsRoute(x, y); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGpsRoute indisponible", e); }
        }

        @JavascriptInterface
        public void routeTo(float x, float y, float z, String label) {
            String safe = label == null ? "" : label;
            // The label is capped at 46 characters before the extended call.
            if (safe.length() > 46) safe = safe.substring(0, 46);
            try { nativeGpsRouteEx(x, y, z, safe); }
            catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "nativeGpsRouteEx indisponible", e);
                // If the extended native route is missing, the plain x/y route is tried, so the
                // destination label and z are lost but a route is still set.
                try { nativeGpsRoute(x, y); }
                catch (UnsatisfiedLinkError second) { Log.e(TAG, "nativeGpsRoute indisponible", second); }
            }
        }

        @JavascriptInterface
        public void clear() {
            try { nativeGpsClear(); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGpsClear indisponible", e); }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(SAMP.this::hideGps); }
    }

    /** Só repassa comandos /jobx curtos. */
    public class JobsBridge {
        @JavascriptInterface
        public void command(String command) {
            if (command == null || command.length() > 40
                    || !command.startsWith("/jobx ")) return;
            try { nativeGarageCommand(command); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }

        @JavascriptInterface
        public void close() { runOnUiThread(() -> hideJobs(true)); }
    }

    /**
     * Same pattern as the garage panel: close hides, open shows, and data is forwarded only while
     * open.
     */
    public void jobsEventFromNative(final String json) {
        final String data = json == null ? "{}" : json;
        runOnUiThread(() -> {
            if (data.contains("\"op\":\"close\"")) { hideJobs(false); return; }
            if (data.contains("\"op\":\"open\"")) {
                mJobsOpen = true;
                ensureJobsWebView();
                if (mJobsWebView.getVisibility() != View.VISIBLE) {
                    mJobsWebView.setVisibility(View.VISIBLE);
                    mJobsWebView.bringToFront();
                    mJobsWebView.requestFocus();
                }
            }
            if (mJobsOpen) execInJobs("JobsApp.onServer(" + safeJson(data) + ");");
        });
    }

    private void hideJobs(boolean notifyNative) {
        mJobsOpen = false;
        if (mJobsWebView != null) mJobsWebView.setVisibility(View.GONE);
        if (notifyNative) {
            try { nativeGarageCommand("/jobx c"); }
            catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeGarageCommand indisponible", e); }
        }
    }

    private void ensureJobsWebView() {
        if (mJobsWebView != null) return;

        mJobsWebView = new WebView(this);
        WebSettings s = mJobsWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);

        mJobsWebView.setBackgroundColor(0x00000000);
        mJobsWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mJobsWebView.setVisibility(View.GONE);
        mJobsWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        tuneGalaxyWebView(mJobsWebView);
        mJobsWebView.setWebChromeClient(new WebChromeClient());
        mJobsWebView.addJavascriptInterface(new JobsBridge(), "JobsBridge");

        mJobsWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mJobsPageReady = true;
            }
        });

        FrameLayout container = new FrameLayout(this);
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mJobsWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        mJobsWebView.loadUrl("file:///android_asset/jobs/index.html");
    }

    private void execInJobs(final String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                if (mJobsWebView == null || mJobsWebView.getVisibility() != View.VISIBLE) return;
                if (mJobsPageReady) {
                    mJobsWebView.evaluateJavascript(js, null);
                } else {
                    mHandler.postDelayed(this, 80L);
                }
            }
        }, 0L);
    }

    /**
     * Common tuning for the panels. Text zoom is fixed at 100 with a wide viewport so page sizing
     * does not follow system font scale. Zoom controls and scroll bars are disabled, content is
     * rasterised while offscreen, and the view is focusable so the soft keyboard can target it.
     */
    private void tuneGalaxyWebView(WebView web) {
        WebSettings s = web.getSettings();
        s.setTextZoom(100);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        s.setSupportZoom(false);
        s.setBuiltInZoomControls(false);
        s.setDisplayZoomControls(false);
        s.setCacheMode(WebSettings.LOAD_DEFAULT);
        s.setMediaPlaybackRequiresUserGesture(true);
        s.setOffscreenPreRaster(true);
        web.setHorizontalScrollBarEnabled(false);
        web.setVerticalScrollBarEnabled(false);
        web.setFocusable(true);
        web.setFocusableInTouchMode(true);
        // Every tuned view gets its own GalaxyIme bridge bound to that view, so show and hide act
        // on the panel that asked.
        web.addJavascriptInterface(new GalaxyImeBridge(web), "GalaxyIme");
    }

    /** Permite ao HTML pedir para mostrar/ocultar o teclado do sistema
     * sobre a própria WebView. */
    private final class GalaxyImeBridge {
        private final WebView view;

        GalaxyImeBridge(WebView view) {
            this.view = view;
        }

        @JavascriptInterface
        public void show() {
            // JavaScript interface calls arrive off the UI thread, so focus and the IME request
            // are posted. SHOW_IMPLICIT asks for the keyboard without forcing it.
            runOnUiThread(() -> {
                try {
                    view.requestFocus();
                    InputMethodManager manager =
                            (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    if (manager != null) {
                        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
                    }
                } catch (Exception error) {
                    Log.w(TAG, "No se pudo abrir el teclado", error);
                }
            });
        }

        @JavascriptInterface
        public void hide() {
            runOnUiThread(() -> hideGalaxyIme(view));
        }
    }

    /**
     * A null view or a detached one with no window token does nothing; errors are only logged.
     */
    private void hideGalaxyIme(WebView view) {
        if (view == null) return;
        try {
            InputMethodManager manager =
                    (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (manager != null && view.getWindowToken() != null) {
                manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception error) {
            Log.w(TAG, "No se pudo cerrar el teclado", error);
        }
    }

    /**
     * Pré-carrega os WebViews do GPS e do inventário, que continuam ocultos.
     */
    private void prewarmGalaxyPanels() {
        if (mGalaxyPrewarmed) return;
        mGalaxyPrewarmed = true;
        // The two builds are staggered, GPS after 4 s and inventory after 7 s from the first
        // position update, so the two page loads do not start together. A failure is logged and
        // the panel is then built again on first use.
        mHandler.postDelayed(() -> {
            try { ensureGpsWebView(); }
            catch (Throwable t) { Log.w(TAG, "prewarm gps", t); }
        }, 4000L);
        mHandler.postDelayed(() -> {
            try { ensureInvWebView(); }
            catch (Throwable t) { Log.w(TAG, "prewarm inv", t); }
        }, 7000L);
    }

    /**
     * Last values actually sent to the phone. The pending fields below hold the newest values
     * while the phone is hidden and are flushed on open when mPhoneDataDirty is set.
     */
    private String mLastPhoneLoc = "";
    private String mLastPhoneTime = "";
    private float mLastPhoneX = 0f;
    private float mLastPhoneY = 0f;
    private long mLastPhoneSendMs = 0L;
    private boolean mPhoneDataDirty = false;
    private String mPendPhoneLoc = "";
    private String mPendPhoneTime = "";
    private float mPendPhoneX = 0f;
    private float mPendPhoneY = 0f;

    /**
     * Atualiza o GPS e o celular com a posição/localização do jogo.
     * Com o celular fechado, os dados ficam pendentes até ele abrir.
     */
    public void sendGameDataToFlutter(final String locationName, final String time, final float x, final float y) {
        runOnUiThread(() -> {
            // Prewarming is tied to the first position update, which comes from the running game.
            prewarmGalaxyPanels();
            mGpsX = x;
            mGpsY = y;
            if (mGpsOpen) {
                // The GPS gets every position while open; the phone filter below does not apply to
                // it.
                execInGps("GpsApp.onPos(" + x + "," + y + ");");
            }
            // Until Dart reports phoneReady nothing is stored for the phone, so positions from
            // before that are not replayed.
            if (mPhoneChannel == null || !sPhoneFlutterReady) return;
            final String loc = locationName != null ? locationName : "San Andreas";
            final String t   = time != null ? time : "00:00";
            final float dx = x - mLastPhoneX;
            final float dy = y - mLastPhoneY;
            final boolean sameStatus = loc.equals(mLastPhoneLoc) && t.equals(mLastPhoneTime);
            // Example: last sent (100, 100), now (102, 101) gives 4 + 1 = 5 < 9, so with the same
            // place and time the update is skipped. A changed place or time always passes.
            final boolean closeEnough = (dx * dx) + (dy * dy) < (3f * 3f);
            if (sameStatus && closeEnough) return;

            // While hidden, only the newest values are kept. The last-sent fields stay unchanged,
            // so the filter keeps comparing against what the phone actually shows.
            if (!mPhoneVisible) {
                mPendPhoneLoc = loc;
                mPendPhoneTime = t;
                mPendPhoneX = x;
                mPendPhoneY = y;
                mPhoneDataDirty = true;
                return;
            }

            pushPhoneGameData(loc, t, x, y);
        });
    }

    /**
     * The last-sent fields are updated before the invoke, so an invoke that throws still counts as
     * sent. Coordinates go as doubles in a map with the keys location, time, x and y.
     */
    private void pushPhoneGameData(final String loc, final String t, final float x, final float y) {
        if (mPhoneChannel == null || !sPhoneFlutterReady) return;
        mLastPhoneSendMs = SystemClock.uptimeMillis();
        mPhoneDataDirty = false;
        mLastPhoneLoc = loc;
        mLastPhoneTime = t;
        mLastPhoneX = x;
        mLastPhoneY = y;
        try {
            java.util.Map<String, Object> data = new java.util.HashMap<>();
            data.put("location", loc);
            data.put("time", t);
            data.put("x", (double) x);
            data.put("y", (double) y);
            mPhoneChannel.invokeMethod("onGameData", data);
        } catch (Exception e) {
            Log.w(TAG, "No se pudo actualizar la posición del teléfono", e);
        }
    }

    /**
     * Runs only when a hidden update is waiting, and sends just the newest one.
     */
    private void flushHiddenPhoneData() {
        if (!mPhoneDataDirty) return;
        pushPhoneGameData(mPendPhoneLoc, mPendPhoneTime, mPendPhoneX, mPendPhoneY);
    }

    /** Fecha o banco. */
    public void hideBank() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Only the phone route is cleared; a pending mBankRequestFromFlutter is left as it
                // is.
                mBankOpenOnFlutter = false;
                if (mBankWebView != null) {
                    // execInBank has no visibility check, so this close script still runs after
                    // the view is hidden, once the page is ready.
                    execInBank("BankApp.closeFromNative();");
                    mBankWebView.setVisibility(View.GONE);
                }
            }
        });
    }

    // =====================================================================
    // Botao "Acessar" do banco, sobreposto ao jogo.
    // =====================================================================

    private LinearLayout mInteractButton = null;

    /**
     * Must run on the UI thread. The button is a vertical icon and label group that is built once
     * and reused for every show and hide.
     */
    private void ensureInteractButton() {
        if (mInteractButton != null) return;
        final float density = getResources().getDisplayMetrics().density;

        mInteractButton = new LinearLayout(this);
        mInteractButton.setOrientation(LinearLayout.VERTICAL);
        mInteractButton.setGravity(Gravity.CENTER);
        mInteractButton.setPadding((int)(10*density), (int)(10*density), (int)(10*density), (int)(10*density));
        mInteractButton.setClickable(true);

        // Icone PNG (assets/bank/nexionl_interaction_button.png)
        try {
            android.content.res.AssetManager am = getAssets();
            java.io.InputStream in = am.open("bank/nexionl_interaction_button.png");
            Bitmap bmp = android.graphics.BitmapFactory.decodeStream(in);
            in.close();
            // If the PNG cannot be decoded, the button keeps only its text label.
            if (bmp != null) {
                ImageView iv = new ImageView(this);
                iv.setImageBitmap(bmp);
                int size = (int)(64*density);
                iv.setLayoutParams(new LinearLayout.LayoutParams(size, size));
                mInteractButton.addView(iv);
            }
        } catch (Exception e) {
            Log.e(TAG, "No se pudo cargar el PNG del botón de interacción: " + e.getMessage());
        }

        // Texto "Acessar"
        android.widget.TextView tv = new android.widget.TextView(this);
        tv.setText("Acessar");
        tv.setTextColor(0xFFFFFFFF);
        tv.setTextSize(14);
        tv.setTypeface(null, android.graphics.Typeface.BOLD);
        tv.setShadowLayer(4, 1, 1, 0xFF000000);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin = (int)(6*density);
        tv.setLayoutParams(lp);
        mInteractButton.addView(tv);

        // Starts hidden and fully transparent, so the first show fades in from zero.
        mInteractButton.setVisibility(View.GONE);
        mInteractButton.setAlpha(0f);

        mInteractButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A tap clears the phone-request flag first, so the bank data native code sends
                // back opens in the WebView rather than on the phone.
                mBankRequestFromFlutter = false;
                try { nativeOnBankInteract(); }
                catch (UnsatisfiedLinkError e) { Log.e(TAG, "nativeOnBankInteract falhou: " + e.getMessage()); }
                catch (Exception e) { Log.e(TAG, "nativeOnBankInteract falhou: " + e.getMessage()); }
            }
        });

        // Adiciona sobre a SurfaceView do jogo
        FrameLayout overlay = new FrameLayout(this);
        addContentView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The full-screen overlay is not clickable, so touches outside the button pass to the
        // views beneath it.
        overlay.setClickable(false);

        // Posiciona um pouco acima do centro-inferior da tela
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // 90 dp above the bottom edge, horizontally centred.
        params.bottomMargin = (int)(90*density);
        overlay.addView(mInteractButton, params);
    }

    /** Mostra o botao com a opacidade pedida (0-255). */
    public void showBankInteract(final int alpha) {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                // Nao mostra se o banco ja estiver aberto
                if (mBankWebView != null && mBankWebView.getVisibility() == View.VISIBLE) return;
                // Built lazily on the first show.
                ensureInteractButton();
                if (mInteractButton.getVisibility() != View.VISIBLE) {
                    mInteractButton.setVisibility(View.VISIBLE);
                }
                // Example: alpha 128 gives 0.502. Values above 255 clamp to 1 and negative values
                // clamp to 0.
                float target = Math.max(0f, Math.min(1f, alpha / 255f));
                // Animates from the current alpha, so repeated calls with new values ease between
                // levels.
                mInteractButton.animate().alpha(target).setDuration(300).start();
            }
        });
    }

    /** Esconde o botao com fade. */
    public void hideBankInteract() {
        runOnUiThread(new Runnable() {
            @Override public void run() {
                if (mInteractButton == null) return;
                // Fades out over 250 ms and then sets GONE, so the hidden button no longer catches
                // touches.
                mInteractButton.animate().alpha(0f).setDuration(250).withEndAction(new Runnable(){
                    @Override public void run(){
                        if (mInteractButton != null) mInteractButton.setVisibility(View.GONE);
                    }
                }).start();
            }
        });
    }

    private void ensureBankWebViewInner() {
        if (mBankWebView == null) {
            // Setup exceptions are swallowed, so callers must not rely on mBankWebView being
            // non-null afterwards.
            try { ensureBankWebView(); } catch (Exception ignored) {}
        }
    }

    /** Executa JS na BankWebView, esperando a pagina carregar se preciso. */
    private void execInBank(final String js) {
        mHandler.postDelayed(new Runnable() {
            @Override public void run() {
                // There is no visibility check and no retry limit: the runnable keeps rescheduling
                // every 120 ms until the view exists and its page has loaded.
                if (mBankWebView != null && mBankPageReady) {
                    mBankWebView.evaluateJavascript(js, null);
                } else {
                    mHandler.postDelayed(this, 120);
                }
            }
        }, 0);
    }

    /** Devolve o objeto ou array JSON reserializado, ou "{}" se vier vazio ou invalido. */
    private static String safeJson(String json) {
        if (json == null || json.trim().isEmpty()) return "{}";
        try {
            // nextValue reads only the first value, so trailing text is ignored: {"a":1} junk
            // becomes {"a":1}. Scalars fall through to {}, so "42" gives {}. The result is always
            // object or array text and can be pasted into JavaScript as a literal.
            Object value = new JSONTokener(json.trim()).nextValue();
            if (value instanceof JSONObject || value instanceof JSONArray) {
                return value.toString();
            }
        } catch (JSONException ignored) {
        }
        return "{}";
    }

    public void exitGame() {
        // Crash reporting is switched off before the task is removed and the process is killed
        // with System.exit(0).
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(false);
        finishAndRemoveTask();
        System.exit(0);
    }

    /**
     * Volta ao launcher (MainActivity)
     */
    public void goToLauncher() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Oculta a surface do jogo e pinta o fundo de preto
                    android.view.SurfaceView surface = GetSurfaceView();
                    // The game surface is hidden and the window painted black before the launcher
                    // starts, so no game frame shows during the switch.
                    if (surface != null) {
                        surface.setVisibility(View.GONE);
                    }
                    getWindow().setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(0xFF000000));
                } catch (Exception ignored) {}
                try {
                    Intent intent = new Intent(SAMP.this, com.zalrolio.launcher.activity.MainActivity.class);
                    // CLEAR_TOP with SINGLE_TOP reuses an existing launcher instance above which
                    // activities are cleared, and NEW_TASK lets it start in its own task.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | 
                                    Intent.FLAG_ACTIVITY_NEW_TASK | 
                                    Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    
                    // Fecha totalmente o processo do jogo
                    finishAndRemoveTask();
                    // The process ends right after startActivity, so nothing after this line runs
                    // on success.
                    System.exit(0);
                } catch (Exception e) {
                    Log.e(TAG, "Error al volver al launcher: " + e.getMessage());
                }
            }
        });
    }

    /**
     * 6 parâmetros: type (int), id (int), caption (byte[]), info (byte[]), button1 (byte[]), button2 (byte[])
     */
    public void showDialog(final int type, final int id, byte[] caption, byte[] info, byte[] button1, byte[] button2) {
        // new String(byte[]) uses the platform default charset, which is UTF-8 on Android. A null
        // array throws here, before anything is posted.
        final String capt = new String(caption);
        final String inf = new String(info);
        final String b1 = new String(button1);
        final String b2 = new String(button2);

        runOnUiThread(() -> mDialog.show(type, id, capt, inf, b1, b2));
    }

    public void showEditObject() {
        Log.d("SAMP_JNI_FIX", "showEditObject() called from native code. Doing nothing.");
    }

    public void hideEditObject() {
        Log.d("SAMP_JNI_FIX", "hideEditObject() called from native code. Doing nothing.");
    }

    private void showTab() {
    }

    private void hideTab() {
    }

    private void clearTab() {
    }

    private void setTab(int id, String title, int height, int columnNum) {
    }

    private void showKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.d("AXL", "showKeyboard()");
                // mKeyboard is created in onCreate; a call before that would throw on the UI
                // thread.
                mKeyboard.ShowInputLayout();
            }
        });
    }

    private void hideKeyboard() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mKeyboard.HideInputLayout();
            }
        });
    }

    @Override
    public native void onEventBackPressed();

    /** Envia ao nativo o texto digitado, como bytes. */
    @Override
    public void OnInputEnd(String text) {
        // getBytes uses the default charset, UTF-8 on Android, so native code receives UTF-8 bytes
        // without a terminator.
        byte[] textBuf = text.getBytes();
        try {
            onInputEnd(textBuf);
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    private native void onInputEnd(byte[] bytes);

    public void setKeyboardOffset(int offset) {
        nativeSetKeyboardOffset(offset);
    }

    public void updateKeyboardInput(String text) {
        nativeUpdateKeyboardInput(text);
    }

    public static SAMP getInstance() {
        return instance;
    }

    @Override
    public void onHeightChanged(int height, int orientation) {
    }

    // =====================================================================
    // CELULAR EM FLUTTER
    // =====================================================================

    private static final String PHONE_ENGINE_ID = "lurion_phone_engine";
    /**
     * Must match the channel name on the Dart side. A new MethodChannel is bound to it each time
     * ensurePhoneFlutter builds the container.
     */
    private static final String PHONE_CHANNEL = "com.zalrolio.online/phone";

    // Limite da fila do WhatsApp enquanto o Flutter inicia.
    private static final int MAX_PENDING_PHONE_EVENTS = 1000;

    /** Eventos recebidos antes do Dart registrar o MethodChannel. */
    private final static java.util.ArrayDeque<String> sPendingPhoneEvents = new java.util.ArrayDeque<>();
    /**
     * Holds only the newest taxi event until Dart is ready. It is static, so it survives activity
     * recreation.
     */
    private static String sPendingTaxiEvent = null;

    /**
     * Static because the engine is cached across activities. Once set by phoneReady it is never
     * reset here, which makes the readiness last for the process.
     */
    private static boolean sPhoneFlutterReady = false;
    /**
     * Request codes matched in onActivityResult and onRequestPermissionsResult. Other codes pass
     * straight to the Flutter fragment.
     */
    private static final int PHONE_CAMERA_REQUEST = 7101;
    private static final int PHONE_VIDEO_REQUEST = 7102;
    private static final int PHONE_SAVE_PERMISSION_REQUEST = 7103;

    /**
     * Taken from FlutterEngineCache or created in ensurePhoneFlutter; the cache holds it across
     * activity instances.
     */
    private FlutterEngine mPhoneEngine;
    private FlutterFragment mPhoneFragment;
    private FrameLayout mPhoneContainer;
    private MethodChannel mPhoneChannel;
    private MediaPlayer mPhoneFx;
    private MediaPlayer mPhoneLoop;
    /**
     * The photo and reply waiting on the storage permission answer, both cleared in
     * onRequestPermissionsResult.
     */
    private byte[] mPendingPhonePhoto;
    private MethodChannel.Result mPendingPhotoResult;

    /**
     * Builds the HTML phone view once, hidden, with the SampPhone bridge, and loads
     * phone/index.html. Must run on the UI thread.
     */
    private void ensurePhoneCef() {
        if (mPhoneCefWebView != null) return;

        mPhoneCefWebView = new WebView(this);
        WebSettings s = mPhoneCefWebView.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setAllowFileAccess(true);
        s.setAllowContentAccess(true);
        s.setLoadWithOverviewMode(false);
        s.setUseWideViewPort(false);
        s.setMediaPlaybackRequiresUserGesture(false);
        s.setAllowFileAccessFromFileURLs(true);
        s.setAllowUniversalAccessFromFileURLs(true);

        mPhoneCefWebView.setBackgroundColor(0x00000000);
        mPhoneCefWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        mPhoneCefWebView.setVisibility(View.GONE);
        mPhoneCefWebView.setWebChromeClient(new WebChromeClient() {
            @Override public void onPermissionRequest(PermissionRequest request) {
                // The resources the page requests are granted on the UI thread, with no prompt
                // from this code.
                runOnUiThread(() -> request.grant(request.getResources()));
            }
        });
        mPhoneCefWebView.addJavascriptInterface(new PhoneCefBridge(), "SampPhone");
        mPhoneCefWebView.setWebViewClient(new WebViewClient() {
            @Override public void onPageFinished(WebView v, String url) {
                mPhoneCefPageReady = true;
            }
        });

        FrameLayout container = new FrameLayout(this);
        container.setBackgroundColor(0x00000000);
        addContentView(container, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        container.addView(mPhoneCefWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mPhoneCefWebView.setFocusable(true);
        mPhoneCefWebView.setFocusableInTouchMode(true);
        mPhoneCefWebView.loadUrl("file:///android_asset/phone/index.html");
    }

    public class PhoneCefBridge {
        @JavascriptInterface
        public void close() {
            // hidePhoneFromNative posts to the UI thread itself, so it can be called from this
            // binder thread.
            hidePhoneFromNative();
        }

        @JavascriptInterface
        public void action(String action, String payload) {
            // Mode values passed to native here: 0 when the camera closes, 1 when the payload
            // contains mode=selfie, 2 otherwise.
            if ("camera_close".equals(action)) {
                try { nativeSetGtaCameraMode(0); }
                catch (UnsatisfiedLinkError ignored) { }
            } else if ("camera_mode".equals(action)) {
                try {
                    nativeSetGtaCameraMode((payload == null ? "" : payload).contains("mode=selfie") ? 1 : 2);
                } catch (UnsatisfiedLinkError error) {
                    Log.e(TAG, "Modo câmera interna indisponível", error);
                }
            } else if ("camera_adjust".equals(action)) {
                // Example: payload "dx=1.5;dy=-2" gives dx 1.5 and dy -2. A missing or unparsable
                // key falls back to 0.
                float dx = phonePayloadFloat(payload, "dx", 0f);
                float dy = phonePayloadFloat(payload, "dy", 0f);
                try { nativeAdjustGtaCamera(dx, dy); }
                catch (UnsatisfiedLinkError ignored) { }
            }
        }

        @JavascriptInterface
        public void capturePhoto(int x, int y, int width, int height, int outWidth, int outHeight) {
            // The rectangle and output size arguments are ignored; the image always comes from the
            // game's secondary camera frame.
            captureGtaCameraForPhone();
        }

        @JavascriptInterface
        public void captureVideo() {
            // Opens the system video recorder; the result arrives in onActivityResult under
            // PHONE_VIDEO_REQUEST.
            launchPhoneCamera(true);
        }

        @JavascriptInterface
        public void cancelVoice() {}

        @JavascriptInterface
        public void capturePhoto(String a, String b) {}

        @JavascriptInterface
        public String getSportfyVehicleAudioState() {
            return "{}";
        }

        @JavascriptInterface
        public void keepAudioAlive() {}

        @JavascriptInterface
        public void playAudio(String url) {}

        @JavascriptInterface
        public void prefetchSportfyAudio(String url) {}

        @JavascriptInterface
        public String resolveMedia(String url) {
            return url == null ? "" : url;
        }

        @JavascriptInterface
        public void searchSportfy(String query) {}

        @JavascriptInterface
        public void setCallVoice(boolean enabled) {}

        @JavascriptInterface
        public void setSportfyAudioVolume(double volume) {}

        @JavascriptInterface
        public void startVoice(String target) {}

        @JavascriptInterface
        public void stopAudio() {}

        @JavascriptInterface
        public void stopSportfyAmbientAudio() {}

        @JavascriptInterface
        public void stopSportfyAudio() {}

        @JavascriptInterface
        public void stopVoice() {}

        @JavascriptInterface
        public void updateSportfyAmbientAudio(String url, boolean playing) {}
    }

    /** Executa JS no WebView do celular, na UI thread. */
    private void notifyPhoneJavascript(@NonNull String script) {
        // Can be called from any thread. The script is dropped if the HTML phone view has not been
        // built.
        runOnUiThread(() -> {
            WebView web = mPhoneCefWebView;
            if (web != null) web.evaluateJavascript(script, null);
        });
    }

    /**
     * The payload is semicolon-separated key=value parts, and the first part whose prefix matches
     * wins. An unparsable value returns the fallback at once rather than looking for a later
     * match, and spaces before the key are not skipped.
     */
    private static float phonePayloadFloat(String payload, String key, float fallback) {
        if (payload == null) return fallback;
        String token = key + "=";
        for (String part : payload.split(";")) {
            if (!part.startsWith(token)) continue;
            try { return Float.parseFloat(part.substring(token.length())); }
            catch (NumberFormatException ignored) { return fallback; }
        }
        return fallback;
    }

    /** Lê o quadro RGBA da câmera interna e devolve um data URL PNG ("" se falhar). */
    @NonNull
    private String readGtaCameraDataUrl() {
        String path;
        try {
            // Native code writes the frame to a file and returns its path; null or empty means no
            // frame is available yet.
            path = nativeCaptureSecondaryCameraFrame();
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "Câmera interna indisponível", error);
            return "";
        }
        if (path == null || path.isEmpty()) return "";

        try (java.io.FileInputStream input = new java.io.FileInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            // The whole file is read into memory before the header is checked.
            for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
            byte[] data = output.toByteArray();
            // 12 bytes is the header alone: three little-endian ints for the tag, width and
            // height.
            if (data.length < 12) return "";

            // Cabeçalho: magic, largura, altura (little-endian), seguido de RGBA.
            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(data)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int magic = header.getInt();
            int width = header.getInt();
            int height = header.getInt();
            // Computed in long so width x height x 4 cannot overflow. Example: 640 x 480 needs 12
            // + 1,228,800 = 1,228,812 bytes. Extra trailing bytes in the file are allowed.
            long expected = 12L + ((long) width * height * 4L);
            if (magic != 0x31574152 || width <= 0 || height <= 0
                    || expected > data.length || expected > Integer.MAX_VALUE) return "";

            int[] pixels = new int[width * height];
            int offset = 12;
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int red = data[offset++] & 0xff;
                    int green = data[offset++] & 0xff;
                    int blue = data[offset++] & 0xff;
                    int alpha = data[offset++] & 0xff;
                    // A zero alpha is treated as opaque. Example: bytes 10, 20, 30, 0 become
                    // 0xFF0A141E.
                    if (alpha == 0) alpha = 255;
                    pixels[y * width + x] = (alpha << 24) | (red << 16) | (green << 8) | blue;
                }
            }

            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            // PNG is lossless, so the quality value 100 has no effect on the output.
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
            bitmap.recycle();
            if (!ok) return "";
            return "data:image/png;base64," + Base64.encodeToString(png.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | RuntimeException error) {
            Log.e(TAG, "No se pudo convertir el fotograma de la cámara interna", error);
            return "";
        }
    }

    private void captureGtaCameraForPhone() {
        notifyPhoneJavascript("window.PhoneApp?.cameraNativeStatus('capturing','','')");
        // Reading, decoding and encoding run on a separate thread, and each JavaScript callback
        // posts back to the UI thread.
        new Thread(() -> {
            String frame = readGtaCameraDataUrl();
            if (frame.isEmpty()) {
                notifyPhoneJavascript("window.PhoneApp?.cameraNativeStatus('error','','El fotograma de la cámara todavía no está listo')");
                return;
            }
            // Backslashes and single quotes are escaped because the data URL is placed inside
            // single-quoted JS string arguments.
            String escaped = frame.replace("\\", "\\\\").replace("'", "\\'");
            notifyPhoneJavascript(
                    "window.PhoneApp?.cameraNativeStatus('captured','" + escaped + "','" + escaped + "');"
                            + "window.PhoneApp?.galleryNativeStatus('" + escaped + "','image/png')");
        }, "phone-gta-camera-capture").start();
    }

    private void launchPhoneCamera(boolean video) {
        try {
            Intent intent = new Intent(video
                    ? MediaStore.ACTION_VIDEO_CAPTURE : MediaStore.ACTION_IMAGE_CAPTURE);
            // Quality 1 is the high setting for EXTRA_VIDEO_QUALITY.
            if (video) intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
            startActivityForResult(intent, video ? PHONE_VIDEO_REQUEST : PHONE_CAMERA_REQUEST);
        } catch (RuntimeException error) {
            Log.e(TAG, "Camera indisponível", error);
            notifyPhoneJavascript(
                    "window.PhoneApp?.cameraNativeStatus('error','','Câmera indisponível')");
        }
    }

    // Canal de comandos de texto para o servidor.
    private static native void nativeGarageCommand(String command);

    // Devolve o caminho de um arquivo com o último quadro da câmera secundária.
    private static native String nativeCaptureSecondaryCameraFrame();

    // Controles da câmera interna do jogo.
    private static native void nativeSetGtaCameraMode(int mode);
    private static native void nativeAdjustGtaCamera(float deltaYawDegrees, float deltaPitchDegrees);
    private void phonePlaySound(String key, boolean loop, float volume) {
        File sound = phoneSoundFile(key);
        if (sound == null) return;
        // Volume is clamped to 0..1 and applied to both channels.
        float v = Math.max(0f, Math.min(1f, volume));
        try {
            if (loop) {
                // Only one loop plays at a time; starting a new one stops and releases the
                // previous loop.
                phoneStopLoop();
                mPhoneLoop = new MediaPlayer();
                mPhoneLoop.setDataSource(sound.getAbsolutePath());
                mPhoneLoop.setLooping(true);
                mPhoneLoop.setVolume(v, v);
                // prepare() is synchronous, and this runs on the UI thread from the channel
                // handler, so the file must be local; phoneSoundFile copies it out first.
                mPhoneLoop.prepare();
                mPhoneLoop.start();
                return;
            }
            /* Efeitos curtos: libera o player anterior e cria um novo,
               que se libera sozinho ao terminar. */
            if (mPhoneFx != null) {
                try { mPhoneFx.release(); } catch (Exception ignored) {}
            }
            mPhoneFx = new MediaPlayer();
            mPhoneFx.setDataSource(sound.getAbsolutePath());
            mPhoneFx.setVolume(v, v);
            // The player releases itself when done, and the field is cleared only if it still
            // holds this player, so a newer effect is not lost.
            mPhoneFx.setOnCompletionListener(done -> {
                try { done.release(); } catch (Exception ignored) {}
                if (mPhoneFx == done) mPhoneFx = null;
            });
            mPhoneFx.prepare();
            mPhoneFx.start();
        } catch (Exception e) {
            Log.w(TAG, "No se pudo reproducir " + key, e);
        }
    }

    /**
     * stop and release are guarded separately, so a player in a bad state is still released.
     */
    private void phoneStopLoop() {
        if (mPhoneLoop == null) return;
        try { mPhoneLoop.stop(); } catch (Exception ignored) {}
        try { mPhoneLoop.release(); } catch (Exception ignored) {}
        mPhoneLoop = null;
    }

    private void captureGtaCamera(@NonNull MethodChannel.Result result) {
        // Frame decoding runs on the I/O executor. The reply is posted to the UI thread because
        // MethodChannel.Result must be answered on the platform thread.
        mPhoneIoExecutor.execute(() -> {
            String frame = readGtaCameraFrameBase64();
            runOnUiThread(() -> {
                if (frame == null || frame.isEmpty()) {
                    result.error("SECONDARY_FRAME_NOT_READY",
                            "El raster secundario todavía no ha producido un fotograma", null);
                } else {
                    result.success(frame);
                }
            });
        });
    }

    /**
     * Same file format as readGtaCameraDataUrl, but frames are capped at 1,000,000 pixels and the
     * result is bare JPEG base64 at quality 88, or null on any failure. Example: 1280x720 has
     * 921,600 pixels and passes; 1920x1080 has 2,073,600 and is rejected.
     */
    @Nullable
    private String readGtaCameraFrameBase64() {
        String path;
        try {
            path = nativeCaptureSecondaryCameraFrame();
        } catch (UnsatisfiedLinkError error) {
            Log.e(TAG, "Câmera secundária indisponível", error);
            return null;
        }
        if (path == null || path.isEmpty()) return null;

        try (java.io.FileInputStream input = new java.io.FileInputStream(path);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int read; (read = input.read(chunk)) != -1; ) output.write(chunk, 0, read);
            byte[] data = output.toByteArray();
            if (data.length < 12) return null;

            java.nio.ByteBuffer header = java.nio.ByteBuffer.wrap(data)
                    .order(java.nio.ByteOrder.LITTLE_ENDIAN);
            int magic = header.getInt();
            int width = header.getInt();
            int height = header.getInt();
            long pixelCount = (long) width * height;
            long expected = 12L + (pixelCount * 4L);
            if (magic != 0x31574152 || width <= 0 || height <= 0
                    || pixelCount > 1_000_000L || expected > data.length
                    || expected > Integer.MAX_VALUE) return null;

            int[] pixels = new int[(int) pixelCount];
            int offset = 12;
            for (int i = 0; i < pixels.length; i++) {
                int red = data[offset++] & 0xff;
                int green = data[offset++] & 0xff;
                int blue = data[offset++] & 0xff;
                int alpha = data[offset++] & 0xff;
                if (alpha == 0) alpha = 255;
                pixels[i] = (alpha << 24) | (red << 16) | (green << 8) | blue;
            }
            Bitmap bitmap = Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            boolean ok = bitmap.compress(Bitmap.CompressFormat.JPEG, 88, jpeg);
            bitmap.recycle();
            return ok ? Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP) : null;
        } catch (IOException | RuntimeException error) {
            Log.e(TAG, "Error ao converter quadro da câmera secundária", error);
            return null;
        }
    }

    private void saveCapturedPhotoToGallery(byte[] data,
            @NonNull MethodChannel.Result result) {
        // Empty photos and photos over 16 MiB (16,777,216 bytes) are rejected before any
        // permission or disk work.
        if (data == null || data.length == 0 || data.length > 16 * 1024 * 1024) {
            result.error("INVALID_PHOTO", "Datos de foto no válidos", null);
            return;
        }
        // Abaixo do Android 10 é preciso a permissão de escrita legada.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Only one request can wait at a time: a second call before the permission answer
            // replaces the stored photo and reply, and the replaced reply is answered.
            if (mPendingPhotoResult != null) {
                mPendingPhotoResult.error("PHOTO_REPLACED", "Otra foto espera el permiso", null);
            }
            mPendingPhonePhoto = data;
            mPendingPhotoResult = result;
            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PHONE_SAVE_PERMISSION_REQUEST);
            return;
        }
        persistCapturedPhoto(data, result);
    }

    private void persistCapturedPhoto(@NonNull byte[] data,
            @NonNull MethodChannel.Result result) {
        mPhoneIoExecutor.execute(() -> {
            File privateFile = null;
            Uri mediaUri = null;
            try {
                // A private copy is written first, and its path is what the caller receives and
                // what getSavedPhonePhotoPaths lists.
                File privateDir = new File(getFilesDir(), "phone_gallery");
                if (!privateDir.exists() && !privateDir.mkdirs()) {
                    throw new IOException("No se pudo crear la carpeta privada de la galería");
                }
                // The name uses the current time in milliseconds and is shared by the private copy
                // and the public entry.
                String name = "demo_" + System.currentTimeMillis() + ".jpg";
                privateFile = new File(privateDir, name);
                try (FileOutputStream output = new FileOutputStream(privateFile)) {
                    output.write(data);
                    output.flush();
                }

                ContentValues media = new ContentValues();
                media.put(MediaStore.Images.Media.DISPLAY_NAME, name);
                media.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
                Uri collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    collection = MediaStore.Images.Media.getContentUri(
                            MediaStore.VOLUME_EXTERNAL_PRIMARY);
                    media.put(MediaStore.Images.Media.RELATIVE_PATH,
                            Environment.DIRECTORY_PICTURES + "/Demo Server");
                    // IS_PENDING keeps the new entry out of other apps' view until its bytes are
                    // written and the flag is set back to 0.
                    media.put(MediaStore.Images.Media.IS_PENDING, 1);
                } else {
                    File publicDir = new File(Environment.getExternalStoragePublicDirectory(
                            Environment.DIRECTORY_PICTURES), "Demo Server");
                    if (!publicDir.exists() && !publicDir.mkdirs()) {
                        throw new IOException("No se pudo crear Pictures/Sample Town");
                    }
                    // Before Android 10 the public file path is given directly in the DATA column.
                    media.put(MediaStore.Images.Media.DATA,
                            new File(publicDir, name).getAbsolutePath());
                }

                mediaUri = getContentResolver().insert(collection, media);
                if (mediaUri == null) {
                    throw new IOException("MediaStore rechazó la foto para el álbum público");
                }
                try (OutputStream output = getContentResolver().openOutputStream(mediaUri, "w")) {
                    if (output == null) {
                        throw new IOException("No se pudo abrir la foto en MediaStore");
                    }
                    output.write(data);
                    output.flush();
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues publish = new ContentValues();
                    publish.put(MediaStore.Images.Media.IS_PENDING, 0);
                    // An update that changes no rows counts as failure and triggers the rollback
                    // below.
                    if (getContentResolver().update(mediaUri, publish, null, null) == 0) {
                        throw new IOException("No se pudo publicar la foto en la galería");
                    }
                }

                String path = privateFile.getAbsolutePath();
                runOnUiThread(() -> result.success(path));
            } catch (Exception error) {
                Log.e(TAG, "No se pudo guardar la foto de la cámara", error);
                // On failure the half-made MediaStore entry is deleted, so no empty image shows in
                // the gallery.
                if (mediaUri != null) {
                    try { getContentResolver().delete(mediaUri, null, null); }
                    catch (RuntimeException ignored) { }
                }
                // The private file is deleted only if it is empty, so a complete private copy
                // survives even when the public save fails.
                if (privateFile != null && privateFile.exists() && privateFile.length() == 0L) {
                    //noinspection ResultOfMethodCallIgnored
                    privateFile.delete();
                }
                runOnUiThread(() -> result.error("PHOTO_SAVE_FAILED", error.getMessage(), null));
            }
        });
    }

    /**
     * Lists the private copies saved by persistCapturedPhoto, newest first, as absolute paths; an
     * empty or missing folder gives an empty list.
     */
    @NonNull
    private List<String> getSavedPhonePhotoPaths() {
        File folder = new File(getFilesDir(), "phone_gallery");
        File[] photos = folder.listFiles((dir, name) ->
                name.toLowerCase().endsWith(".jpg"));
        if (photos == null || photos.length == 0) return new ArrayList<>();
        // Mais recentes primeiro, no máximo 120.
        Arrays.sort(photos, java.util.Comparator.comparingLong(File::lastModified).reversed());
        List<String> paths = new ArrayList<>();
        for (int i = 0; i < photos.length && i < 120; i++) {
            paths.add(photos[i].getAbsolutePath());
        }
        return paths;
    }

    /**
     * Executable name handed to ProcessBuilder in startPhoneLogCapture.
     */
    private static final String PHONE_LOG_PROCESS = "logcat";
    /**
     * The running log capture process, destroyed in onDestroy.
     */
    @Nullable private Process mPhoneLogProc;
    private void setPhoneEngineActive(boolean active) {
        if (mPhoneEngine == null) return;
        // Only activation is sent; passing false makes no lifecycle call.
        try {
            if (active) {
                mPhoneEngine.getLifecycleChannel().appIsResumed();
            }
        } catch (Throwable t) {
            Log.w(TAG, "No se pudo cambiar el estado del motor del teléfono", t);
        }
    }

    /** Avisa o Flutter que o celular abriu, ou adia até o Dart ficar pronto. */
    private void dispatchPhoneOpenedToFlutter() {
        // With a ready channel the open notice goes out at once. Otherwise mPhoneOpenPending is
        // set, and the phoneReady handler calls back here to send it.
        if (mPhoneChannel != null && sPhoneFlutterReady) {
            mPhoneOpenPending = false;
            try {
                mPhoneChannel.invokeMethod("onPhoneOpened", null);
            } catch (Exception e) {
                Log.w(TAG, "No se pudo reiniciar la pantalla de bloqueo", e);
            }
        } else {
            mPhoneOpenPending = true;
        }
    }
    
    // Registra o estado da view após 1,5 s e fecha o celular se o Flutter
    // não tiver desenhado nada em 5 s.
    private final Runnable mPhoneLogLater = () -> logPhoneViewState("1,5 s");
    /**
     * Registered as a field so schedulePhoneWatchdog and hidePhoneFromNative can cancel this exact
     * runnable. It does nothing if the phone was closed or the engine is gone before it fires.
     */
    private final Runnable mPhoneWatchdog = () -> {
        if (!mPhoneVisible || mPhoneEngine == null) return;
        logPhoneViewState("5 s");
        if (!mPhoneEngine.getRenderer().isDisplayingFlutterUi()) {
            Log.e(TAG, "Celular: Flutter no dibujo nada en 5 s; se cierra para no bloquear los controles");
            hidePhoneFromNative();
            Toast.makeText(this,
                    "El celular no se pudo dibujar. Manda SAMP/phone_log.txt.",
                    Toast.LENGTH_LONG).show();
        }
    };

    /**
     * Builds one diagnostic line from container size, visibility, attachment, layer position,
     * fragment state, the view tree and render state. Any exception is logged instead of thrown,
     * since this runs from timers.
     */
    private void logPhoneViewState(@NonNull String stage) {
        try {
            StringBuilder s = new StringBuilder("Celular [").append(stage).append("]: ");
            FrameLayout container = mPhoneContainer;
            if (container == null) {
                s.append("sin contenedor");
                Log.i(TAG, s.toString());
                return;
            }
            s.append("caja=")
                    .append(container.getWidth()).append('x').append(container.getHeight())
                    .append(" vis=").append(container.getVisibility())
                    .append(" ventana=").append(container.isAttachedToWindow())
                    .append(" alpha=").append(container.getAlpha());
            if (mAndroidUI != null) {
                s.append(" capa=").append(mAndroidUI.indexOfChild(container))
                        .append('/').append(mAndroidUI.getChildCount())
                        .append(" ui=").append(mAndroidUI.getWidth()).append('x').append(mAndroidUI.getHeight())
                        .append(" uiVis=").append(mAndroidUI.getVisibility());
            }
            View fragmentView = mPhoneFragment != null ? mPhoneFragment.getView() : null;
            s.append(" fragmento=").append(mPhoneFragment != null && mPhoneFragment.isAdded());
            appendPhoneViewTree(s, fragmentView, 0);
            s.append(" dart=").append(sPhoneFlutterReady);
            if (mPhoneEngine != null) {
                s.append(" dibujando=").append(mPhoneEngine.getRenderer().isDisplayingFlutterUi());
            }
            Log.i(TAG, s.toString());
        } catch (Throwable t) {
            Log.w(TAG, "Celular: no se pudo leer el estado de la vista", t);
        }
    }

    /** Resume a árvore de views (até 3 níveis) sem inundar o registro. */
    private static void appendPhoneViewTree(@NonNull StringBuilder s, @Nullable View view, int depth) {
        // Example output for one node: " | FlutterTextureView 480x1000 vis=0 textura=true".
        if (view == null) {
            s.append(" vista=null");
            return;
        }
        s.append(" | ").append(view.getClass().getSimpleName())
                .append(' ').append(view.getWidth()).append('x').append(view.getHeight())
                .append(" vis=").append(view.getVisibility());
        if (view instanceof android.view.TextureView) {
            s.append(" textura=").append(((android.view.TextureView) view).isAvailable());
        }
        // Views at depth 3 are printed but their children are not, which keeps each log line
        // bounded.
        if (depth < 3 && view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); ++i) {
                appendPhoneViewTree(s, group.getChildAt(i), depth + 1);
            }
        }
    }

    /** Registro próprio do app: reinicia a cada uso e não passa de 2 MB. */
    private void startPhoneLogCapture() {
        try {
            // Written under the app's external files directory, in a SAMP subfolder; capture is
            // skipped if the folder cannot be made.
            File dir = new File(getExternalFilesDir(null), "SAMP");
            if (!dir.exists() && !dir.mkdirs()) return;
            File logFile = new File(dir, "phone_log.txt");
            int pid = android.os.Process.myPid();
            // logcat is limited to this process's pid, lists the Flutter, renderer, SAMP and crash
            // tags at their levels, and silences everything else with *:S.
            mPhoneLogProc = new ProcessBuilder(
                    PHONE_LOG_PROCESS, "-v", "time",
                    "--pid=" + pid,
                    "flutter:V", "Flutter:V", "FlutterJNI:V", "FlutterLoader:V",
                    "FlutterEngine:V", "FlutterFragment:V", "FlutterView:V",
                    "FlutterTextureView:V", "FlutterSurfaceView:V",
                    "FlutterRenderer:V", "FlutterActivityAndFragmentDelegate:V",
                    "libEGL:W", "OpenGLRenderer:W", "SAMP:V",
                    "AndroidRuntime:E", "*:S")
                    .redirectErrorStream(true)
                    .start();
            Process process = mPhoneLogProc;
            InputStream input = process.getInputStream();
            Thread t = new Thread(() -> {
                long written = 0;
                final long limit = 2 * 1024 * 1024;
                // false truncates the file, so every launch starts a fresh log.
                try (FileOutputStream out = new FileOutputStream(logFile, false)) {
                    byte[] buffer = new byte[4096];
                    int read;
                    // The limit is checked after each read, so the chunk read once 2 MiB is
                    // reached is thrown away and the loop ends; the file stays under 2 MiB plus
                    // one 4096-byte buffer.
                    while ((read = input.read(buffer)) > 0 && written < limit) {
                        out.write(buffer, 0, read);
                        out.flush();
                        written += read;
                    }
                } catch (Exception ignored) { }
            }, "galaxy-phone-log");
            // As a daemon thread it does not keep the process alive.
            t.setDaemon(true);
            t.start();
        } catch (Exception e) {
            Log.w(TAG, "Sin registro del celular", e);
        }
    }

    /** Extrai o asset Flutter para um arquivo que o MediaPlayer consiga abrir. */
    @Nullable
    private File phoneSoundFile(@Nullable String key) {
        // Null, empty or ".." keys are refused before any file name is built.
        if (key == null || key.isEmpty() || key.contains("..")) return null;
        // Slashes become underscores, so "sounds/ring.mp3" is cached as phone_snd_sounds_ring.mp3
        // in the cache directory.
        File out = new File(getCacheDir(), "phone_snd_" + key.replace('/', '_'));
        // A non-empty cached copy is reused without touching the APK again.
        if (out.exists() && out.length() > 0) return out;
        // The Flutter loader maps an asset key to its path inside the APK assets.
        String asset = FlutterInjector.instance()
                .flutterLoader().getLookupKeyForAsset(key);
        try (InputStream in = getAssets().open(asset);
             FileOutputStream outStream = new FileOutputStream(out)) {
            byte[] b = new byte[16384];
            int n;
            while ((n = in.read(b)) > 0) outStream.write(b, 0, n);
            return out;
        } catch (Exception e) {
            Log.w(TAG, "Sonido del celular no encontrado: " + key, e);
            return null;
        }
    }

    private void ensurePhoneFlutter() {
        // mPhoneContainer doubles as the built-once marker. Every failure path below sets it back
        // to null so the next open tries again.
        if (mPhoneContainer != null) return;
        // mAndroidUI comes from the base activity; without it there is no parent for the phone
        // container.
        ViewGroup root = mAndroidUI;
        if (root == null) {
            Log.e(TAG, "ui_layout todavía no se ha inicializado; el teléfono no se mostrará");
            return;
        }

        mPhoneContainer = new FrameLayout(this);
        mPhoneContainer.setId(View.generateViewId());
        mPhoneContainer.setVisibility(View.GONE);
        mPhoneContainer.setBackgroundColor(0x00000000);
        mPhoneContainer.setClipChildren(true);
        mPhoneContainer.setClipToPadding(true);
        // Altura de 96% da UI e largura pela proporção do mockup (814x1716).
        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Example: a root 1080 px tall gives height round(1036.8) = 1037 and width round(1037 x
        // 814 / 1716) = 492. If the root is not laid out yet, the display height is used instead.
        int rootHeight = root.getHeight() > 0 ? root.getHeight() : dm.heightPixels;
        int phoneHeight = Math.round(rootHeight * 0.96f);
        int phoneWidth = Math.round(phoneHeight * 814f / 1716f);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                phoneWidth, phoneHeight, Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // 12 raw pixels, unlike the docked panels' margin, which is scaled by density.
        params.rightMargin = 12;
        mPhoneContainer.setLayoutParams(params);
        root.addView(mPhoneContainer, params);
        mPhoneContainer.bringToFront();

        // Motor em cache por toda a sessão.
        mPhoneEngine = FlutterEngineCache.getInstance().get(PHONE_ENGINE_ID);
        boolean justCreated = mPhoneEngine == null;
        // Sem motor em cache e sem libapp.so no APK, o celular não pode arrancar.
        if (mPhoneEngine == null && !phoneAotPresent()) {
            // Without the compiled app library the engine could not run, so the container is
            // removed and a toast is shown instead.
            root.removeView(mPhoneContainer);
            mPhoneContainer = null;
            Toast.makeText(this,
                    "El celular no está bien instalado en este launcher (falta libapp.so). Recompila el launcher siguiendo INSTALAR.md.",
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (mPhoneEngine == null) {
            mPhoneEngine = createPhoneEngine();
            if (mPhoneEngine == null) {
                root.removeView(mPhoneContainer);
                mPhoneContainer = null;
                Toast.makeText(this,
                        "El celular no pudo arrancar. Revisa SAMP/phone_log.txt.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            // The initial route must be set before the Dart entrypoint runs for it to take effect.
            mPhoneEngine.getNavigationChannel().setInitialRoute("/");
            FlutterEngineCache.getInstance().put(PHONE_ENGINE_ID, mPhoneEngine);
        }
        // A new channel is bound on every build, which replaces the handler from any earlier
        // activity on the same cached engine.
        mPhoneChannel = new MethodChannel(
                mPhoneEngine.getDartExecutor().getBinaryMessenger(), PHONE_CHANNEL);
        // Calls arrive on the platform thread, so the handler can touch views and fields directly.
        // Every branch answers the result exactly once, including argument errors.
        mPhoneChannel.setMethodCallHandler((call, result) -> {
            if ("closePhone".equals(call.method)) {
                hidePhoneFromNative();
                result.success(null);
            } else if ("phoneReady".equals(call.method)) {
                // Marks Dart ready, delivers queued taxi and chat events, then sends an open that
                // came before readiness.
                sPhoneFlutterReady = true;
                Log.i(TAG, "Celular: Dart arranco (phoneReady)");
                flushPendingPhoneEvents();
                if (mPhoneOpenPending) {
                    dispatchPhoneOpenedToFlutter();
                }
                if (mOrganizationPanelPending) {
                    mOrganizationPanelPending = false;
                    mPhoneChannel.invokeMethod("openOrganizationPanel", null);
                }
                result.success(null);
            } else if ("setGtaCameraMode".equals(call.method)) {
                // A missing or non-numeric argument becomes mode 0.
                int mode = call.arguments instanceof Number ? ((Number) call.arguments).intValue() : 0;
                try {
                    nativeSetGtaCameraMode(mode);
                    if (mPhoneVisible) {
                        // Camera mode 1 becomes anim state 3, mode 2 becomes 2, and any other mode
                        // (such as 0) becomes 1, the plain phone state. No state is sent while the
                        // phone is hidden.
                        int configured = mode == 1 ? 3 : mode == 2 ? 2 : 1;
                        sendPhoneAnimState(configured);
                    }
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    Log.e(TAG, "setGtaCameraMode indisponível", error);
                    result.error("NATIVE_CAMERA", error.getMessage(), null);
                }
            } else if ("captureGtaCamera".equals(call.method)) {
                captureGtaCamera(result);
            } else if ("requestBikeRental".equals(call.method)) {
                // The flag makes the next showBikeRental answer the phone. It is cleared again if
                // the native call is missing.
                mBikeRentalRequestFromFlutter = true;
                mBikeRentalOpenOnFlutter = false;
                try {
                    nativeRequestBikeRental();
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    mBikeRentalRequestFromFlutter = false;
                    result.error("NATIVE_BIKE", error.getMessage(), null);
                }
            } else if ("rentBike".equals(call.method)) {
                try {
                    nativeRentBike();
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    result.error("NATIVE_BIKE", error.getMessage(), null);
                }
            } else if ("closeBikeRental".equals(call.method)) {
                mBikeRentalRequestFromFlutter = false;
                mBikeRentalOpenOnFlutter = false;
                result.success(null);
            } else if ("requestBankData".equals(call.method)) {
                // Pedido vindo do celular: os dados do banco voltam para o Flutter.
                mBankRequestFromFlutter = true;
                // Reuses the same native entry as the on-screen button; only the flag set above
                // sends the reply to the phone.
                try {
                    nativeOnBankInteract();
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    mBankRequestFromFlutter = false;
                    Log.e(TAG, "requestBankData indisponível", error);
                    result.error("NATIVE_BANK", error.getMessage(), null);
                }
            } else if ("sendBankAction".equals(call.method)) {
                if (!(call.arguments instanceof java.util.Map)) {
                    result.error("INVALID_ARGS", "Map esperado", null);
                    return;
                }
                java.util.Map<?, ?> args = (java.util.Map<?, ?>) call.arguments;
                String action = args.containsKey("action") ? String.valueOf(args.get("action")) : "";
                String data = args.containsKey("data") ? String.valueOf(args.get("data")) : "{}";
                try {
                    // The third argument is 1 on this path and 0 in BankBridge.action, so the
                    // native side receives which path the action came from.
                    nativeOnBankAction(action, data, 1);
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    Log.e(TAG, "sendBankAction indisponível", error);
                    result.error("NATIVE_BANK", error.getMessage(), null);
                }
            } else if ("filesDir".equals(call.method)) {
                // getDir("flutter") returns the private app_flutter directory and creates it if
                // needed.
                result.success(getDir("flutter", Context.MODE_PRIVATE).getAbsolutePath());
            } else if ("playSound".equals(call.method)) {
                String asset = call.argument("asset");
                Boolean loop = call.argument("loop");
                Number volume = call.argument("volume");
                // A missing loop flag means no loop and a missing volume means full volume. An
                // unknown asset still returns success, because phonePlaySound only logs.
                phonePlaySound(asset,
                        loop != null && loop,
                        volume == null ? 1f : volume.floatValue());
                result.success(null);
            } else if ("stopSound".equals(call.method)) {
                phoneStopLoop();
                result.success(null);
            } else if ("saveCapturedPhoto".equals(call.method)) {
                if (!(call.arguments instanceof byte[])) {
                    result.error("INVALID_PHOTO", "Esperados bytes de imagem", null);
                    return;
                }
                // A non-byte[] argument is rejected before any storage work.
                saveCapturedPhotoToGallery((byte[]) call.arguments, result);
            } else if ("getSavedPhotos".equals(call.method)) {
                result.success(getSavedPhonePhotoPaths());
            } else if ("telCommand".equals(call.method)) {
                String command = call.arguments instanceof String ? (String) call.arguments : "";
                // The command must start with "/telc ", have no line breaks, and be at most 120
                // bytes by modifiedUtf8Length.
                if (!command.startsWith("/telc ") || command.indexOf('\n') >= 0
                        || command.indexOf('\r') >= 0 || modifiedUtf8Length(command) > 120) {
                    result.error("INVALID_CMD", "Orden no valida", null);
                    return;
                }
                try {
                    nativeGarageCommand(command);
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    result.error("NATIVE_TEL", error.getMessage(), null);
                }
            } else if ("requestWhatsappContacts".equals(call.method)) {
                try {
                    nativeRequestWhatsappContacts();
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    result.error("NATIVE_WHATSAPP", error.getMessage(), null);
                }
            } else if ("addWhatsappContact".equals(call.method) || "sendWhatsappMessage".equals(call.method)) {
                if (!(call.arguments instanceof java.util.Map)) {
                    result.error("INVALID_ARGS", "Map esperado", null);
                    return;
                }
                java.util.Map<?, ?> args = (java.util.Map<?, ?>) call.arguments;
                Object rawId = args.get("id");
                // The id must be a positive number; Dart doubles are truncated by intValue, so 3.9
                // becomes 3.
                if (!(rawId instanceof Number)) {
                    result.error("INVALID_ID", "Informe um ID fixo numérico", null);
                    return;
                }
                int id = ((Number) rawId).intValue();
                if (id <= 0) {
                    result.error("INVALID_ID", "ID fixo inválido", null);
                    return;
                }
                try {
                    if ("addWhatsappContact".equals(call.method)) {
                        String name = args.get("name") == null ? "" : String.valueOf(args.get("name"));
                        // Limit 47 bytes: "José" counts 5 (é counts 2).
                        if (modifiedUtf8Length(name) > 47) {
                            result.error("INVALID_NAME", "Nombre demasiado largo", null);
                            return;
                        }
                        nativeAddWhatsappContact(id, name);
                    } else {
                        String text = args.get("text") == null ? "" : String.valueOf(args.get("text"));
                        // Limit 200 bytes, counted the same way as the name.
                        if (modifiedUtf8Length(text) > 200) {
                            result.error("INVALID_TEXT", "Mensaje demasiado largo", null);
                            return;
                        }
                        nativeSendWhatsappMessage(id, text);
                    }
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    result.error("NATIVE_WHATSAPP", error.getMessage(), null);
                }
            } else if ("requestTaxi".equals(call.method) || "setTaxiDestination".equals(call.method)) {
                if (!(call.arguments instanceof java.util.Map)) {
                    result.error("INVALID_ARGS", "Map esperado", null);
                    return;
                }
                java.util.Map<?, ?> args = (java.util.Map<?, ?>) call.arguments;
                Object rawX = args.get("x");
                Object rawY = args.get("y");
                // Both coordinates must be numbers; there is no range check.
                if (!(rawX instanceof Number) || !(rawY instanceof Number)) {
                    result.error("INVALID_POINT", "Coordenadas invalidas", null);
                    return;
                }
                try {
                    if ("requestTaxi".equals(call.method)) {
                        nativeTaxiRequest(((Number) rawX).floatValue(), ((Number) rawY).floatValue());
                    } else {
                        nativeTaxiSetDestination(((Number) rawX).floatValue(), ((Number) rawY).floatValue());
                    }
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    result.error("NATIVE_TAXI", error.getMessage(), null);
                }
            } else if ("cancelTaxi".equals(call.method) || "syncTaxi".equals(call.method)) {
                try {
                    if ("cancelTaxi".equals(call.method)) {
                        nativeTaxiCancel();
                    } else {
                        nativeTaxiSync();
                    }
                    result.success(null);
                } catch (UnsatisfiedLinkError error) {
                    result.error("NATIVE_TAXI", error.getMessage(), null);
                }
            } else {
                // Unknown method names answer notImplemented so the Dart side does not wait
                // forever.
                result.notImplemented();
            }
        });

        if (justCreated) {
            // The entrypoint runs only for a new engine; a cached engine keeps its running Dart
            // state.
            mPhoneEngine.getDartExecutor().executeDartEntrypoint(DartExecutor.DartEntrypoint.createDefault());
        }

        // Fragmento transparente, desenhado em textura, sobre o motor em cache.
        mPhoneFragment = FlutterFragment.withCachedEngine(PHONE_ENGINE_ID)
                .renderMode(RenderMode.texture)
                .transparencyMode(TransparencyMode.transparent)
                .build();
        // commit is asynchronous, so mPhoneFragment.getView() may still be null right after this
        // returns, which showPhoneFromNative allows for.
        getSupportFragmentManager()
                .beginTransaction()
                .add(mPhoneContainer.getId(), mPhoneFragment, "lurion_phone")
                .commit();
    }

    private boolean phoneAotPresent() {
        try {
            ApplicationInfo info = getApplicationInfo();
            File nativeLib = new File(info.nativeLibraryDir, "libapp.so");
            // The extracted native library directory is checked first because it is a single file
            // lookup.
            if (info.nativeLibraryDir != null && nativeLib.exists()) {
                return true;
            }

            // Procura libapp.so dentro do APK e dos splits.
            List<String> apks = new ArrayList<>();
            if (info.sourceDir != null) apks.add(info.sourceDir);
            if (info.splitSourceDirs != null) {
                java.util.Collections.addAll(apks, info.splitSourceDirs);
            }
            for (String path : apks) {
                try (ZipFile zip = new ZipFile(path)) {
                    Enumeration<? extends ZipEntry> entries = zip.entries();
                    while (entries.hasMoreElements()) {
                        String name = entries.nextElement().getName();
                        // Matches any ABI folder, for example lib/arm64-v8a/libapp.so, in the base
                        // APK or in any split.
                        if (name.startsWith("lib/") && name.endsWith("/libapp.so")) {
                            return true;
                        }
                    }
                } catch (Exception ignored) {
                }
            }
            Log.e(TAG, "libapp.so no esta en el APK: el celular no puede arrancar");
            return false;
        } catch (Exception error) {
            Log.w(TAG, "No se pudo comprobar libapp.so", error);
            // If the check itself fails, the library is assumed present, so the engine start is
            // attempted rather than blocked.
            return true;
        }
    }

    @Nullable
    private FlutterEngine createPhoneEngine() {
        try {
            // Any Throwable, including a missing native library, is caught so the caller can show
            // a toast instead of crashing.
            FlutterEngine engine = new FlutterEngine(this);
            engine.getRenderer().addIsDisplayingFlutterUiListener(new FlutterUiDisplayListener() {
                @Override
                public void onFlutterUiDisplayed() {
                    Log.i(TAG, "Celular: Flutter ya dibuja en pantalla");
                }

                @Override
                public void onFlutterUiNoLongerDisplayed() {
                    Log.i(TAG, "Celular: Flutter dejo de dibujar");
                }
            });
            return engine;
        } catch (Throwable t) {
            Log.e(TAG, "No se pudo crear el motor del celular", t);
            return null;
        }
    }

    public void showPhoneFromNative() {
        runOnUiThread(() -> {
            ensurePhoneFlutter();
            // Stops here if the engine or container could not be built; ensurePhoneFlutter has
            // already shown a toast.
            if (mPhoneContainer == null || mPhoneFragment == null) return;
            setPhoneEngineActive(true);
            // Held position data is pushed before the phone becomes visible, so it opens with the
            // current place.
            flushHiddenPhoneData();
            mPhoneContainer.setVisibility(View.VISIBLE);
            mPhoneContainer.bringToFront();
            View phoneView = mPhoneFragment.getView();
            if (phoneView != null) {
                phoneView.requestFocus();
            }
            mPhoneVisible = true;
            // Opening the phone closes the animation panel, the other half of the rule in
            // animEventFromNative.
            if (mAnimOpen) hideAnim();
            sendPhoneAnimState(1);
            dispatchPhoneOpenedToFlutter();
            // Watchdog timers restart on every open; hidePhoneFromNative cancels them.
            schedulePhoneWatchdog();
        });
    }

    private void schedulePhoneWatchdog() {
        mHandler.removeCallbacks(mPhoneLogLater);
        mHandler.removeCallbacks(mPhoneWatchdog);
        logPhoneViewState("abrir");
        mHandler.postDelayed(mPhoneLogLater, 1500);
        mHandler.postDelayed(mPhoneWatchdog, 5000);
    }

    public void showOrganizationPanelFromNative() {
        runOnUiThread(() -> {
            ensurePhoneFlutter();
            // Needs a channel; until Dart is ready the panel waits for phoneReady.
            if (mPhoneContainer == null || mPhoneChannel == null) return;
            setPhoneEngineActive(true);
            flushHiddenPhoneData();
            mPhoneContainer.setVisibility(View.VISIBLE);
            mPhoneContainer.bringToFront();
            mPhoneVisible = true;
            sendPhoneAnimState(1);
            if (sPhoneFlutterReady) mPhoneChannel.invokeMethod("openOrganizationPanel", null);
            else mOrganizationPanelPending = true;
            schedulePhoneWatchdog();
        });
    }

    public void hidePhoneFromNative() {
        runOnUiThread(() -> {
            // Timers are cancelled first so the watchdog cannot fire on a phone that is already
            // closed.
            mHandler.removeCallbacks(mPhoneLogLater);
            mHandler.removeCallbacks(mPhoneWatchdog);
            // Both phone views are hidden, the HTML one and the Flutter container, whichever was
            // in use.
            if (mPhoneCefWebView != null) mPhoneCefWebView.setVisibility(View.GONE);
            if (mPhoneContainer != null) mPhoneContainer.setVisibility(View.GONE);
            mPhoneVisible = false;
            mPhoneOpenPending = false;
            mOrganizationPanelPending = false;
            setPhoneEngineActive(false);
            // Anim state 0 sends /telx 0 unless 0 was already the last state sent.
            sendPhoneAnimState(0);
            try {
                nativeOnPhoneClosed();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "nativeOnPhoneClosed indisponível", e);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "**** onCreate");
        super.onCreate(savedInstanceState);
        // Log capture starts before anything else, so the phone's startup messages are recorded.
        startPhoneLogCapture();
        mDialog = new DialogManager(this);
        mKeyboard = new CustomKeyboard(this);
        mLoadingScreen = new LoadingScreen(this);
        showLoadingScreen();
        if (mLoadingScreen != null) mLoadingScreen.updateStatus("Cargando recursos…");
        // Set before initializeSAMP, so getInstance already returns this activity while native
        // initialisation runs.
        instance = this;
        try {
            initializeSAMP();
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, e.getMessage());
        }
    }

    @Override
    public void onStart() {
        Log.i(TAG, "**** onStart");
        super.onStart();
    }

    @Override
    public void onRestart() {
        Log.i(TAG, "**** onRestart");
        super.onRestart();
    }

    @Override
    public void onResume() {
        Log.i(TAG, "**** onResume");
        super.onResume();
    }

    @Override
    public void onPostResume() {
        // FlutterFragment hosted outside a FlutterActivity must be fed these activity callbacks by
        // hand; the overrides below forward them the same way.
        super.onPostResume();
        if (mPhoneFragment != null) mPhoneFragment.onPostResume();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mPhoneFragment != null) mPhoneFragment.onNewIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PHONE_SAVE_PERMISSION_REQUEST) {
            // The pending pair is taken and cleared before any work, so a second result for the
            // same code finds nothing.
            byte[] photo = mPendingPhonePhoto;
            MethodChannel.Result pending = mPendingPhotoResult;
            mPendingPhonePhoto = null;
            mPendingPhotoResult = null;
            // Only the first grant result is checked, matching the single permission requested.
            if (pending != null && photo != null && grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                persistCapturedPhoto(photo, pending);
            } else if (pending != null) {
                pending.error("STORAGE_PERMISSION_DENIED",
                        "Se necesita permiso para guardar en el álbum del dispositivo", null);
            }
        }
        if (mPhoneFragment != null) mPhoneFragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PHONE_CAMERA_REQUEST || requestCode == PHONE_VIDEO_REQUEST) {
            if (resultCode == RESULT_OK && data != null) {
                // Without an output URI, the image capture intent returns only a small thumbnail
                // Bitmap in the "data" extra, and that thumbnail is what gets sent.
                if (requestCode == PHONE_CAMERA_REQUEST && data.getExtras() != null
                        && data.getExtras().get("data") instanceof Bitmap) {
                    try {
                        Bitmap bitmap = (Bitmap) data.getExtras().get("data");
                        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 92, jpeg);
                        String escaped = ("data:image/jpeg;base64,"
                                + Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP))
                                .replace("\\", "\\\\").replace("'", "\\'");
                        notifyPhoneJavascript(
                                "window.PhoneApp?.cameraNativeStatus('captured','" + escaped + "','" + escaped + "');"
                                        + "window.PhoneApp?.galleryNativeStatus('" + escaped + "','image/jpeg')");
                    } catch (RuntimeException error) {
                        notifyPhoneJavascript("window.PhoneApp?.cameraNativeStatus('error','','No se pudo guardar la foto')");
                    }
                } else if (requestCode == PHONE_VIDEO_REQUEST && data.getData() != null) {
                    // The video's content URI is passed as the gallery entry, followed by a status
                    // notice through the error status call.
                    notifyPhoneJavascript("window.PhoneApp?.galleryNativeStatus('"
                            + data.getData().toString().replace("\\", "\\\\").replace("'", "\\'")
                            + "','video/mp4');window.PhoneApp?.cameraNativeStatus('error','','Vídeo salvo na galeria')");
                }
            } else {
                // Any non-OK result, or OK without data, reports the capture as cancelled.
                notifyPhoneJavascript("window.PhoneApp?.cameraNativeStatus('error','','Captura cancelada')");
            }
        }
        if (mPhoneFragment != null) mPhoneFragment.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (mPhoneFragment != null) mPhoneFragment.onUserLeaveHint();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        if (mPhoneFragment != null) mPhoneFragment.onTrimMemory(level);
    }

    @Override
    public void onBackPressed() {
        // An open phone takes the back press and closes; the game does not see it.
        if (mPhoneVisible) {
            hidePhoneFromNative();
            return;
        }
        super.onBackPressed();
        onEventBackPressed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back while the phone is open is consumed here, before the activity's own back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && mPhoneVisible) {
            hidePhoneFromNative();
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            onEventBackPressed();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onPause() {
        Log.i(TAG, "**** onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.i(TAG, "**** onStop");
        super.onStop();
    }

    @Override
    public void onDestroy() {
        Log.i(TAG, "**** onDestroy");
        // The logcat child process is destroyed so it does not outlive the activity.
        Process logProc = mPhoneLogProc;
        if (logProc != null) {
            try { logProc.destroy(); } catch (Exception ignored) {}
            mPhoneLogProc = null;
        }
        // If the phone was open, native code is told it closed, because hidePhoneFromNative will
        // not run after this.
        if (mPhoneVisible) {
            try {
                nativeOnPhoneClosed();
            } catch (UnsatisfiedLinkError e) {
                Log.e(TAG, "nativeOnPhoneClosed indisponível", e);
            }
            mPhoneVisible = false;
        }
        if (mLoadingScreen != null) mLoadingScreen.releaseMusic();
        // shutdown lets queued photo and frame jobs finish but rejects new ones.
        mPhoneIoExecutor.shutdown();
        super.onDestroy();
    }

    public void togglePhoneFromNative() {
        // mPhoneVisible is read on the caller's thread; the show and hide methods then post to the
        // UI thread.
        if (mPhoneVisible) hidePhoneFromNative();
        else showPhoneFromNative();
    }

    private static native void nativeRequestWhatsappContacts();
    private static native void nativeAddWhatsappContact(int id, String name);
    private static native void nativeSendWhatsappMessage(int id, String text);
    private static native void nativeRequestBikeRental();
    private static native void nativeRentBike();
    private static native void nativeTaxiRequest(float x, float y);
    private static native void nativeTaxiSetDestination(float x, float y);
    private static native void nativeTaxiCancel();
    private static native void nativeTaxiSync();
    private static native void nativeGpsRoute(float x, float y);
    private static native void nativeGpsRouteEx(float x, float y, float z, String destination);
    private static native void nativeGpsClear();
    private static native void nativeOnPhoneClosed();
    private native void nativeOnBankInteract();
    /**
     * kiosk is 0 from BankBridge.action and 1 from the phone's sendBankAction.
     */
    private static native void nativeOnBankAction(String action, String data, int kiosk);
    private static native void nativeOnBankClose();
    private native void nativeSetKeyboardOffset(int offset);
    private native void nativeUpdateKeyboardInput(String text);
    private native void initializeSAMP();

    public void sendWhatsAppEventFromNative(String json) {
        final String event = json == null ? "{}" : json;
        // An incoming call is detected by two substrings, "type":"call" and "st":"ring", which
        // must both appear exactly as written.
        final boolean incomingCall = event.contains("\"type\":\"call\"")
                && event.contains("\"st\":\"ring\"");
        runOnUiThread(() -> {
            // A ringing call opens the phone if it is hidden, and the event is then delivered or
            // queued as usual.
            if (incomingCall && !mPhoneVisible) {
                showPhoneFromNative();
            }
            MethodChannel channel = mPhoneChannel;
            if (channel != null && sPhoneFlutterReady) {
                channel.invokeMethod("onWhatsappEvent", event);
                return;
            }
            // The queue holds at most 1000 events; when full, the oldest is dropped so the newest
            // always fits.
            if (sPendingPhoneEvents.size() >= MAX_PENDING_PHONE_EVENTS) {
                sPendingPhoneEvents.removeFirst();
                Log.w(TAG, "Fila WhatsApp cheia; descartando o evento mais antigo");
            }
            sPendingPhoneEvents.addLast(event);
        });
    }

    public void sendTaxiEventFromNative(String json) {
        final String event = json == null ? "{}" : json;
        runOnUiThread(() -> {
            MethodChannel channel = mPhoneChannel;
            if (channel != null && sPhoneFlutterReady) {
                channel.invokeMethod("onTaxiEvent", event);
            } else {
                // Guarda apenas o último evento até o Dart ficar pronto.
                sPendingTaxiEvent = event;
            }
        });
    }

    private void flushPendingPhoneEvents() {
        // The taxi event goes first, then chat events in arrival order. Both queues are static, so
        // events from a previous activity are also delivered.
        if (!sPhoneFlutterReady || mPhoneChannel == null) return;
        if (sPendingTaxiEvent != null) {
            mPhoneChannel.invokeMethod("onTaxiEvent", sPendingTaxiEvent);
            sPendingTaxiEvent = null;
        }
        while (!sPendingPhoneEvents.isEmpty()) {
            mPhoneChannel.invokeMethod("onWhatsappEvent", sPendingPhoneEvents.removeFirst());
        }
    }

    /**
     * Counts bytes per UTF-16 unit: 1 up to 0x7F, 2 up to 0x7FF, 3 above that, and 3 for the NUL
     * character. A surrogate pair therefore counts 6. Example: "olá€" is 1 + 1 + 2 + 3 = 7.
     */
    private static int modifiedUtf8Length(String text) {
        int length = 0;
        for (int i = 0; i < text.length(); ++i) {
            char value = text.charAt(i);
            length += value == 0 || value > 0x07FF ? 3 : value > 0x007F ? 2 : 1;
        }
        return length;
    }

    public class BankBridge {
        @JavascriptInterface
        public void action(String action, String data) {
            try {
                // A null data string becomes {}; the action string is passed as given.
                nativeOnBankAction(action, data == null ? "{}" : data, 0);
            } catch (UnsatisfiedLinkError | Exception e) {
                Log.e(TAG, "BankBridge.action falhou: " + e.getMessage());
            }
        }

        @JavascriptInterface
        public void close() {
            try {
                // Only native code is told; the view stays visible until native code answers with
                // hideBank.
                nativeOnBankClose();
            } catch (UnsatisfiedLinkError | Exception e) {
                Log.e(TAG, "BankBridge.close falhou: " + e.getMessage());
            }
        }
    }
}
