/*
 * Checks a remote JSON manifest on a background thread at startup and, when it declares a higher
 * versionCode than the installed package, shows a dialog that cannot be cancelled; otherwise it
 * calls Listener.onContinue once. The primary button downloads the APK into app-private storage
 * through a .part file. It checks the file's size and SHA-256 against the manifest and its package
 * name and signers against the installed app, then hands it to the system installer through a
 * FileProvider URI. Worker threads never touch views: every UI change is posted to the main-thread
 * Handler, and the downloading flag blocks a second download or a dismissal in the meantime. When
 * install permission is missing, the host must forward onResume so installation continues after
 * the user returns from Settings.
 */
package com.zalrolio.launcher.update;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.zalrolio.launcher.api.Api;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Actualizador propio del launcher: comprueba en el arranque si hay una versión más nueva,
 * la descarga con barra de progreso, verifica su integridad (SHA-256) y su firma, y la instala.
 *
 * No usa nada ajeno a Android: HttpURLConnection, FileProvider e Intent del propio launcher.
 *
 * Seguridad:
 *  - Las actualizaciones SOLO se aceptan por https.
 *  - Se comprueba que el APK descargado lleve la MISMA firma de desarrollador que el launcher
 *    instalado. Aunque el servidor fuera comprometido, Android rechaza un APK ajeno.
 *  - Además se verifica el SHA-256 y el tamaño declarados en el manifiesto.
 */
public final class GalaxyUpdater {
  private static final String TAG   = "GalaxyUpdater";
  /**
   * Subfolder of getFilesDir() holding the current version's APK and its .part file; cleanOld
   * deletes everything else in it.
   */
  private static final String DIR   = "launcher_updates";

  /** Avisos del actualizador al launcher. */
  public interface Listener {
    /**
     * Called on the main thread right after the update dialog is shown.
     */
    void onUpdateShown();
    /**
     * Called on the main thread at most once, when no update applies or the user dismisses an
     * optional one; the finished flag in continueLauncher keeps it from repeating.
     */
    void onContinue();
  }

  /** Versión disponible, tal y como la declara launcher_update.json. */
  private static final class Info {
    /**
     * fetch returns null when this is zero or less, so any Info that reaches the dialog has a code
     * above zero.
     */
    long code;
    String name = "";
    String url = "";
    /**
     * Lower-case hex; when empty, verify skips the hash comparison.
     */
    String sha256 = "";
    /**
     * -1 means unknown: verify then skips the length check, the dialog omits the size, and get
     * cannot fall back to it for progress.
     */
    long size = -1;
    boolean mandatory;
    /**
     * fetch fills at most 12 entries, and the dialog shows each one as a bullet.
     */
    final List<String> notes = new ArrayList<>();
  }

  private final Activity activity;
  private final Listener listener;
  /**
   * Main-thread handler; the check and download threads post every view update through it.
   */
  private final Handler ui = new Handler(Looper.getMainLooper());

  /**
   * Set on the main thread before showDialog; the download thread reads it afterwards in get,
   * verify and the file name.
   */
  private Info info;
  private Dialog dialog;
  private ProgressBar bar;
  private TextView status;
  private TextView primary;
  private TextView secondary;
  /**
   * Set only after verify and checkPackage both pass, so install never opens an unchecked file.
   */
  private File apk;
  /**
   * True from the start of a download until its result is posted back; while it is set, onPrimary
   * and the secondary button do nothing.
   */
  private volatile boolean downloading;
  private boolean finished;
  private boolean waitingPermission;    // esperando la vuelta de Ajustes tras autorizar orígenes desconocidos

  private GalaxyUpdater(Activity activity, Listener listener) {
    this.activity = activity;
    this.listener = listener;
  }

  /** Arranca la comprobación. Si no hay red o no hay actualización, el launcher sigue solo. */
  public static GalaxyUpdater start(Activity activity, Listener listener) {
    // Returns immediately, and the outcome arrives later through the Listener on the main thread;
    // keep the instance to forward onResume.
    GalaxyUpdater u = new GalaxyUpdater(activity, listener);
    u.check();
    return u;
  }

  /** Llamar desde onResume del launcher. */
  public void onResume() {
    // Acts only after install has sent the user to the unknown-sources settings; if the permission
    // is still missing, the flag stays set and the next resume checks again.
    if (waitingPermission && canInstall()) {
      waitingPermission = false;
      install();
    }
  }

  // ── comprobación ──────────────────────────────────────────────────────────

  private void check() {
    // The network request runs off the main thread, because Android forbids network access on the
    // main thread.
    new Thread(() -> {
      Info remote = null;
      try {
        remote = fetch();
      } catch (Exception e) {
        // Sin red, manifiesto caído o JSON malformado: el launcher sigue su camino sin molestar.
        Log.w(TAG, "No se pudo comprobar la actualizacion: " + e.getMessage());
      }
      final Info found = remote;
      ui.post(() -> {
        // If the activity is finishing, neither the dialog nor onContinue is triggered.
        if (activity.isFinishing()) return;
        // Example: a remote code of 42 against an installed 41 shows the dialog; 41, or a null
        // manifest, continues the launcher.
        if (found != null && found.code > installedCode()) {
          info = found;
          showDialog();
          listener.onUpdateShown();
        } else {
          continueLauncher();
        }
      });
    }, "GalaxyUpdateCheck").start();
  }

  private Info fetch() throws Exception {
    // The timestamp makes every request URL distinct so intermediate caches cannot serve an old
    // manifest; setUseCaches(false) covers the local cache.
    URL url = new URL(Api.LAUNCHER_UPDATE_URL + "?t=" + System.currentTimeMillis());
    HttpURLConnection c = (HttpURLConnection) url.openConnection();
    try {
      c.setConnectTimeout(6000);
      c.setReadTimeout(6000);
      c.setUseCaches(false);
      c.setRequestProperty("User-Agent", "Galaxy-City-Launcher");
      // Any status other than 200 counts as "no update", not as an error.
      if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
      String json;
      try (InputStream in = c.getInputStream()) {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] tmp = new byte[8192];
        // Reading stops once the buffer holds 64 KiB or more, so it can overshoot by part of one 8
        // KiB chunk; a longer body is cut off, the JSON parse then throws, and check logs this as
        // a failed check.
        int n;
        while ((n = in.read(tmp)) != -1 && buf.size() < 65536) buf.write(tmp, 0, n);
        json = buf.toString(StandardCharsets.UTF_8.name());
      }
      JSONObject o = new JSONObject(json);
      Info r = new Info();
      // The opt getters supply defaults for missing or mistyped fields, so only an unparseable
      // body throws here.
      r.code = o.optLong("versionCode", 0);
      r.name = o.optString("versionName", String.valueOf(r.code));
      r.url = o.optString("url", "").trim();
      r.sha256 = o.optString("sha256", "").trim().toLowerCase(Locale.ROOT);
      r.size = o.optLong("size", -1);
      r.mandatory = o.optBoolean("mandatory", false);
      JSONArray notes = o.optJSONArray("notes");
      if (notes != null) {
        for (int i = 0; i < notes.length() && i < 12; i++) r.notes.add(notes.optString(i));
      }
      // Rejects a missing or non-positive versionCode and any URL that is not https, so check
      // treats a rejected manifest the same as no manifest.
      if (r.code <= 0 || !r.url.startsWith("https://")) return null;
      return r;
    } finally {
      c.disconnect();
    }
  }

  private long installedCode() {
    try {
      PackageInfo pi = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
      // getLongVersionCode exists from API 28; older releases only have the int versionCode field.
      return Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode;
    } catch (Exception e) {
      // Long.MAX_VALUE guarantees that no remote code compares as newer.
      return Long.MAX_VALUE;   // ante cualquier fallo no se ofrece actualización
    }
  }

  private void continueLauncher() {
    // Makes onContinue idempotent if both the check result and a button reach this point.
    if (finished) return;
    finished = true;
    listener.onContinue();
  }

  // ── interfaz de la actualización ──

  private static final int MUTED  = 0xFF9A93C7;
  private static final int GREEN  = 0xFF35E07A;

  /**
   * Converts dp to pixels for this display, truncating; for example, 14 dp at density 2.0 gives 28
   * px.
   */
  private int dp(float v) {
    return (int) TypedValue.applyDimension(
        TypedValue.COMPLEX_UNIT_DIP, v, activity.getResources().getDisplayMetrics());
  }

  private TextView text(String s, float sp, int color, boolean bold) {
    TextView t = new TextView(activity);
    t.setText(s);
    t.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
    t.setTextColor(color);
    if (bold) t.setTypeface(Typeface.DEFAULT_BOLD);
    return t;
  }

  private TextView button(String label, boolean primaryStyle) {
    TextView b = text(label, 14, Color.WHITE, true);
    b.setGravity(Gravity.CENTER);
    b.setPadding(dp(18), 0, dp(18), 0);
    GradientDrawable gd = primaryStyle
        ? new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
            new int[] {0xFF8B5CF6, 0xFF6D28D9})
        : new GradientDrawable();
    if (!primaryStyle) {
      gd.setColor(0xFF1B1636);
      gd.setStroke(dp(1), 0x33A78BFA);
    }
    gd.setCornerRadius(dp(14));
    b.setBackground(gd);
    b.setClickable(true);
    b.setFocusable(true);
    return b;
  }

  private void showDialog() {
    dialog = new Dialog(activity);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    // Back and outside taps cannot close the dialog; only the "later" button can, and that button
    // is not added for a mandatory update.
    dialog.setCancelable(false);

    LinearLayout root = new LinearLayout(activity);
    root.setOrientation(LinearLayout.VERTICAL);
    root.setPadding(dp(20), dp(18), dp(20), dp(16));
    GradientDrawable card = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xFF1B1636, 0xFF120F24});
    card.setCornerRadius(dp(22));
    card.setStroke(dp(1), 0x61A78BFA);
    root.setBackground(card);

    root.addView(text(info.mandatory ? "ACTUALIZACION OBLIGATORIA" : "ACTUALIZACION DISPONIBLE",
        11, 0xFFC4B5FD, true));
    TextView title = text("Galaxy City " + info.name, 21, Color.WHITE, true);
    title.setPadding(0, dp(4), 0, 0);
    root.addView(title);

    String meta = (info.mandatory ? "Necesaria para seguir jugando" : "Recomendada")
        + (info.size > 0 ? " · " + human(info.size) : "");
    root.addView(text(meta, 12, MUTED, false));

    if (!info.notes.isEmpty()) {
      ScrollView sv = new ScrollView(activity);
      LinearLayout list = new LinearLayout(activity);
      list.setOrientation(LinearLayout.VERTICAL);
      for (String note : info.notes) {
        TextView t = text("•  " + note, 13, 0xFFE9E6FF, false);
        t.setPadding(0, dp(3), 0, dp(3));
        list.addView(t);
      }
      sv.addView(list);
      LinearLayout.LayoutParams svLp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
      svLp.topMargin = dp(10);
      sv.setLayoutParams(svLp);
      sv.setVerticalScrollBarEnabled(false);
      root.addView(sv);
      // Runs after layout so the real height is known; the notes are capped at 32% of the screen
      // height, e.g. 768 px on a 2400 px screen, and scroll beyond that.
      sv.post(() -> {
        int max = (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.32f);
        if (sv.getHeight() > max) {
          ViewGroup.LayoutParams p = sv.getLayoutParams();
          p.height = max;
          sv.setLayoutParams(p);
        }
      });
    }

    // Hidden until download() makes it visible; get keeps it at 99 at most until the checks pass.
    bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setMax(100);
    bar.setProgress(0);
    bar.setProgressTintList(ColorStateList.valueOf(0xFF8B5CF6));
    bar.setProgressBackgroundTintList(ColorStateList.valueOf(0x33FFFFFF));
    LinearLayout.LayoutParams pbLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(8));
    pbLp.topMargin = dp(14);
    bar.setLayoutParams(pbLp);
    bar.setVisibility(View.GONE);
    root.addView(bar);

    status = text("", 12, MUTED, true);
    status.setPadding(0, dp(8), 0, 0);
    status.setVisibility(View.GONE);
    root.addView(status);

    LinearLayout row = new LinearLayout(activity);
    row.setOrientation(LinearLayout.HORIZONTAL);
    LinearLayout.LayoutParams rowLp = new LinearLayout.LayoutParams(
        LinearLayout.LayoutParams.MATCH_PARENT, dp(46));
    rowLp.topMargin = dp(16);
    row.setLayoutParams(rowLp);

    secondary = button("Mas tarde", false);
    primary = button("Actualizar ahora", true);

    LinearLayout.LayoutParams sLp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    LinearLayout.LayoutParams pLp =
        new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.5f);
    sLp.rightMargin = dp(8);
    // A mandatory update gets no dismiss button, so the only way out of its dialog is the download
    // and install path.
    if (!info.mandatory) row.addView(secondary, sLp);
    row.addView(primary, pLp);
    root.addView(row);

    secondary.setOnClickListener(v -> {
      // Ignored during a download so the dialog cannot close while the worker still posts progress
      // to its views.
      if (downloading) return;
      dialog.dismiss();
      continueLauncher();
    });
    primary.setOnClickListener(v -> onPrimary());

    dialog.setContentView(root);
    Window w = dialog.getWindow();
    if (w != null) {
      w.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
      // 90% of the screen width, capped at 440 dp; for example, 1080 px at density 3.0 gives
      // min(1320, 972) = 972 px.
      int width = Math.min(dp(440),
          (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90f));
      w.setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);
      w.setDimAmount(0.72f);
    }
    dialog.show();

    // A mandatory update starts by itself after 900 ms; the downloading check in onPrimary ensures
    // that a tap before then plus this call start only one download.
    if (info.mandatory) ui.postDelayed(this::onPrimary, 900);
  }

  private void setStatus(String msg, int color) {
    status.setVisibility(View.VISIBLE);
    status.setText(msg);
    status.setTextColor(color);
  }

  private void onPrimary() {
    if (downloading) return;
    // Reuses an APK that was already verified, for instance after the permission detour, instead
    // of downloading it again.
    if (apk != null && apk.exists()) {
      install();
    } else {
      download();
    }
  }

  // ── descarga con progreso + verificación de integridad y firma ────────────

  private void download() {
    // Set on the main thread before the worker starts, so a second tap is refused immediately.
    downloading = true;
    primary.setAlpha(0.5f);
    secondary.setAlpha(0.5f);
    bar.setVisibility(View.VISIBLE);
    bar.setProgress(0);
    setStatus("Descargando... 0%", MUTED);

    new Thread(() -> {
      File dir = new File(activity.getFilesDir(), DIR);
      // Named by versionCode, so a file left by an earlier attempt for the same version is reused
      // if it still verifies.
      File out = new File(dir, "GalaxyCity_" + info.code + ".apk");
      try {
        if (!dir.exists() && !dir.mkdirs()) throw new Exception("sin espacio para la descarga");
        // Removes files from other versions while keeping this version's APK and its .part file.
        cleanOld(dir, out);

        // Writes into the .part file and renames it only after get returns, so an interrupted
        // transfer never leaves a file under the final name; the renamed file is verified again.
        if (!out.exists() || !verify(out)) {
          File part = new File(dir, out.getName() + ".part");
          get(info.url, part);
          if (out.exists()) out.delete();
          if (!part.renameTo(out)) throw new Exception("no se pudo guardar el archivo");
          if (!verify(out)) {
            out.delete();
            throw new Exception("el archivo descargado esta danado, intentalo otra vez");
          }
        }

        // Also runs for a reused file, because apk is assigned only after the package name and
        // signers match.
        checkPackage(out);   // firma del APK == firma del launcher instalado
        apk = out;

        ui.post(() -> {
          downloading = false;
          bar.setProgress(100);
          primary.setAlpha(1f);
          secondary.setAlpha(1f);
          primary.setText("Instalar");
          setStatus("Descarga completa. Toca \"Instalar\" en la ventana de Android.", GREEN);
          // May divert to the permission settings instead of opening the installer.
          install();   // abre el instalador solo
        });
      } catch (Exception e) {
        // The exception messages are shown verbatim in the status line, so the messages thrown
        // above are worded for the user.
        String reason = e.getMessage() == null ? "error desconocido" : e.getMessage();
        ui.post(() -> {
          downloading = false;
          primary.setAlpha(1f);
          secondary.setAlpha(1f);
          primary.setText("Reintentar");
          setStatus("No se pudo actualizar: " + reason, 0xFFFF7A8A);
        });
      }
    }, "GalaxyUpdateDownload").start();
  }

  private void get(String address, File destino) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
    try {
      c.setConnectTimeout(15000);
      c.setReadTimeout(30000);
      c.setInstanceFollowRedirects(true);
      c.setRequestProperty("User-Agent", "Galaxy-City-Launcher");
      int code = c.getResponseCode();
      // Any final status outside 2xx aborts the download and puts the code in the message.
      if (code < 200 || code >= 300) throw new Exception("el servidor respondio " + code);

      long total = c.getContentLengthLong();
      // Falls back to the manifest size when the server sends no length; if both are unknown,
      // progress shows only the bytes received.
      if (total <= 0) total = info.size;
      try (InputStream in = c.getInputStream();
           FileOutputStream fos = new FileOutputStream(destino)) {
        byte[] buf = new byte[65536];
        long done = 0;
        int n;
        long lastUi = 0;
        while ((n = in.read(buf)) != -1) {
          fos.write(buf, 0, n);
          done += n;
          long now = SystemClock.uptimeMillis();
          // Posts at most one update every 150 ms; chunks that arrive in between only advance
          // done.
          if (now - lastUi > 150) {   // refresco del progreso, sin saturar la interfaz
            lastUi = now;
            // Capped at 99 so that 100 appears only after verification; for example, 30 MB of 60
            // MB gives 50.
            final int percent = (total > 0) ? (int) Math.min(99, (done * 100) / total) : 0;
            final String msg = "Descargando... "
                + (total > 0 ? (percent + "%  ·  " + human(done) + " / " + human(total)) : human(done));
            ui.post(() -> {
              bar.setProgress(percent);
              setStatus(msg, MUTED);
            });
          }
        }
        // Flushes the written bytes to the storage device before the stream closes and the file is
        // renamed and hashed.
        fos.getFD().sync();
      }
    } finally {
      c.disconnect();
    }
  }

  /** SHA-256 y tamaño del archivo frente a los que declara el manifiesto del servidor. */
  private boolean verify(File f) {
    // Size is checked first because it is cheap, and a mismatch makes hashing pointless.
    if (info.size > 0 && f.length() != info.size) return false;
    // Without a declared hash, any non-empty file passes; with one, the lower-case hex digest must
    // equal it exactly, which is why fetch lower-cases the manifest value.
    if (info.sha256.isEmpty()) return f.length() > 0;
    try (InputStream in = new FileInputStream(f)) {
      MessageDigest sha = MessageDigest.getInstance("SHA-256");
      byte[] buf = new byte[65536];
      int n;
      while ((n = in.read(buf)) != -1) sha.update(buf, 0, n);
      StringBuilder hex = new StringBuilder();
      for (byte b : sha.digest()) hex.append(String.format(Locale.ROOT, "%02x", b));
      return hex.toString().equals(info.sha256);
    } catch (Exception e) {
      // A read error counts as a failed verification, so download deletes the file and reports it
      // as damaged.
      return false;
    }
  }

  /**
   * El APK descargado tiene que ser el mismo juego (paquete y firma de desarrollador).
   * Si alguien cambiara el contenido del servidor por un APK ajeno, Android NO lo instalaría,
   * pero aquí se avisa antes de enseñar siquiera la ventana de instalación.
   */
  private void checkPackage(File apkFile) throws Exception {
    PackageManager pm = activity.getPackageManager();
    // GET_SIGNING_CERTIFICATES fills signingInfo from API 28; earlier releases only fill the
    // signatures array.
    int flags = Build.VERSION.SDK_INT >= 28
        ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
    PackageInfo downloaded = pm.getPackageArchiveInfo(apkFile.getAbsolutePath(), flags);
    if (downloaded == null) throw new Exception("el archivo no es un APK valido");
    // A different package name is refused before any signer comparison.
    if (!activity.getPackageName().equals(downloaded.packageName)) {
      throw new Exception("el APK no es de Galaxy City");
    }
    PackageInfo installed = pm.getPackageInfo(activity.getPackageName(), flags);
    // Arrays.equals compares element by element in order, so both packages must list the same
    // certificates in the same order; two null arrays also compare equal.
    if (!Arrays.equals(signatures(installed), signatures(downloaded))) {
      throw new Exception("la firma del APK no coincide");
    }
  }

  private static Signature[] signatures(PackageInfo info) {
    // From API 28, uses the contents signers when there are several signers, and the certificate
    // history otherwise; earlier releases, or a null signingInfo, read the signatures field.
    if (Build.VERSION.SDK_INT >= 28 && info.signingInfo != null) {
      return info.signingInfo.hasMultipleSigners()
          ? info.signingInfo.getApkContentsSigners()
          : info.signingInfo.getSigningCertificateHistory();
    }
    return info.signatures;
  }

  // ── instalación ───────────────────────────────────────────────────────────

  private static void cleanOld(File dir, File keep) {
    // listFiles returns null when the folder cannot be listed, and then nothing is deleted.
    File[] files = dir.listFiles();
    if (files == null) return;
    for (File f : files) {
      // Compares names only, so just the kept APK and its .part file survive.
      if (!f.getName().equals(keep.getName())
          && !f.getName().equals(keep.getName() + ".part")) {
        //noinspection ResultOfMethodCallIgnored
        f.delete();
      }
    }
  }

  private boolean canInstall() {
    return activity.getPackageManager().canRequestPackageInstalls();
  }

  private void install() {
    // Falls back to a new download when the verified file has disappeared since it was checked.
    if (apk == null || !apk.exists()) {
      download();
      return;
    }
    if (!canInstall()) {
      // onResume reads this flag and calls install again once the permission is granted.
      waitingPermission = true;
      setStatus("Android pide permiso para instalar la actualizacion: activa "
          + "\"Permitir de esta fuente\" y vuelve.", 0xFFFBBF24);
      primary.setText("Dar permiso");
      try {
        Intent it = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
            Uri.parse("package:" + activity.getPackageName()));
        activity.startActivity(it);
      } catch (Exception e) {
        setStatus("Activa \"Instalar apps desconocidas\" para Galaxy City en los ajustes de Android.",
            0xFFFF7A8A);
      }
      return;
    }
    try {
      // getUriForFile throws when no provider with this authority covers the file; that case lands
      // in the catch below.
      Uri uri = FileProvider.getUriForFile(
          activity, activity.getPackageName() + ".provider", apk);
      Intent it = new Intent(Intent.ACTION_VIEW);
      it.setDataAndType(uri, "application/vnd.android.package-archive");
      // GRANT_READ_URI_PERMISSION: la ventana del instalador del sistema lee el archivo aquí.
      it.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
      // FLAG_ACTIVITY_NEW_TASK starts the installer in its own task, separate from the launcher's.
      activity.startActivity(it);
      primary.setText("Instalar");
      setStatus("Toca \"Instalar\" en la ventana de Android. El launcher se cerrara "
          + "y volvera actualizado.", GREEN);
    } catch (Exception e) {
      setStatus("No se pudo abrir el instalador: " + e.getMessage(), 0xFFFF7A8A);
    }
  }

  /**
   * Uses 1024-based units; for example, 512 gives "512 B", 1536 gives "2 KB" and 5,242,880 gives
   * "5.0 MB".
   */
  private static String human(long bytes) {
    if (bytes < 1024) return bytes + " B";
    if (bytes < 1024 * 1024) return String.format(Locale.ROOT, "%.0f KB", bytes / 1024f);
    if (bytes < 1024L * 1024 * 1024) {
      return String.format(Locale.ROOT, "%.1f MB", bytes / (1024f * 1024));
    }
    return String.format(Locale.ROOT, "%.2f GB", bytes / (1024f * 1024 * 1024));
  }
}
