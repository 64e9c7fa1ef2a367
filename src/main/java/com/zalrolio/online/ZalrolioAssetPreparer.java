/*
 * Copies bundled Android assets into a SAMP folder under the app's external files directory and
 * marks each finished install with a one-byte marker file holding a version number. prepare runs
 * fixed installers for the radar, button textures, HUD icons, the death sprite and one IMG file,
 * then deletes a fixed list of downtown files. It then walks a pipe-separated manifest that checks
 * size, marker byte and an optional SHA-256 for each entry, and recopies entries that fail. Each
 * installer skips its work when its marker and expected sizes are present, and on failure deletes
 * its marker so the next run retries. Only the manifest step fills the ResourceReport, which is
 * written next to the assets and logged.
 */
package com.zalrolio.online;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/** Prepara recursos Zalrolio en el directorio de archivos del juego. */
public final class ZalrolioAssetPreparer {
    private static final String TAG = "ZalrolioAssetPreparer";
    /**
     * Holds 64 + 130 = 194 names, filled by the static block below; the names are 1-based while
     * the array is 0-based.
     */
    private static final String[] BLIP_NAMES = new String[64 + 130];

    static {
        for (int i = 0; i < BLIP_NAMES.length; i++) {
            // i = 0 gives blip_1.rgba and the last index, 193, gives blip_194.rgba.
            BLIP_NAMES[i] = "blip_" + (i + 1) + ".rgba";
        }
    }

    /**
     * Each name maps to buttons/<name>.rgba both in assets and on disk, and every copy must be
     * exactly 256*256*4 = 262144 bytes.
     */
    private static final String[] CONTROL_NAMES = {
            "accelerate", "aim", "brake", "camera", "door", "fire", "fire_extinguish",
            "horn", "left", "lock", "punch", "radio", "right", "slip", "sprint",
            "vehicle", "voip"
    };

    /**
     * Each name maps to hud_icons/<name>.rgba, and every copy must be exactly 128*128*4 = 65536
     * bytes.
     */
    private static final String[] HUD_NAMES = {
            "health", "armor", "water", "food", "menu", "interaction", "chat",
            "wheel_organization", "wheel_phone", "wheel_missions", "wheel_store",
            "wheel_favorites", "wheel_help", "wheel_player", "wheel_report",
            "wheel_close"
    };

    private ZalrolioAssetPreparer() {
    }

    /**
     * Throws only when the external root is unavailable or SAMP cannot be created; installer
     * failures are logged and never reach the returned report.
     */
    public static ResourceReport prepare(Context context) throws IOException {
        Context app = context.getApplicationContext();
        // A null argument asks for the root of the app-specific external directory, and a null
        // result means that storage is not available right now.
        File externalRoot = app.getExternalFilesDir(null);
        if (externalRoot == null) {
            throw new IOException("El directorio de archivos del juego no está disponible");
        }
        File samp = new File(externalRoot, "SAMP");
        // isDirectory is tested first because mkdirs returns false for a folder that already
        // exists.
        if (!samp.isDirectory() && !samp.mkdirs()) {
            throw new IOException("No se pudo crear la carpeta SAMP");
        }

        installRadar(app.getAssets(), new File(samp, "zalrolio_radar"));
        installControls(app.getAssets(), new File(samp, "buttons"));
        installHud(app.getAssets(), new File(samp, "HUD/icons"));
        installDeath(app.getAssets(), new File(samp, "death"));
        // Runs on every call and deletes regardless of markers; a failed delete is only logged.
        removeDisabledDowntownFiles(samp);
        // The skip test in installVersionedAsset ignores the version byte, so this install is
        // keyed only by the marker name.
        installVersionedAsset(app.getAssets(), samp, "SAMP/GALAXYAP.IMG", "GALAXYAP.IMG", "galaxy_airport_probe_v1.ready", 1);
        // Manifest paths resolve against the external root, not the SAMP folder.
        ResourceReport report = verifyAndRepairManifest(app, externalRoot);
        // The report file is written even when the manifest could not be read.
        report.writeTo(new File(samp, "galaxy_resources_report.txt"));
        Log.i(TAG, "Verificación Galaxy City: " + report.summary());
        return report;
    }

    private static void removeDisabledDowntownFiles(File samp) {
        String[] names = {
                "GALAXYDT.IMG", "GALAXYDT.IPL", "GALAXYDT.IDE", "GALAXYDT.COL",
                "galaxy_downtown_probe_v1.ready", "galaxy_downtown_ipl_v2.ready",
                "galaxy_downtown_ide_v2.ready", "galaxy_downtown_col_v2.ready"
        };
        for (String name : names) {
            File item = new File(samp, name);
            if (item.exists() && !item.delete()) {
                Log.w(TAG, "No se pudo eliminar recurso Downtown desactivado: " + item);
            }
        }
    }

    /**
     * Each non-empty line not starting with # splits on '|' into at least seven fields: 1 target
     * path, 2 asset source or "-", 3 minimum bytes, 4 marker path, 5 version, 6 SHA-256 hex or
     * "-"; field 0 is not read. For example, with minimum 100 and version 2, the entry is valid
     * when the target is at least 100 bytes and the marker is one byte equal to 2. Any failure
     * opening or reading the manifest adds its name to missing and returns what was gathered so
     * far.
     */
    private static ResourceReport verifyAndRepairManifest(Context context, File externalRoot) {
        ResourceReport report = new ResourceReport();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                context.getAssets().open("galaxy_resources.manifest")))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // The limit of -1 keeps trailing empty fields, so a line ending in '|' still
                // counts them; fields past the seventh are ignored.
                String[] parts = line.split("\\|", -1);
                if (parts.length < 7) {
                    report.invalid.add("línea de manifiesto: " + line);
                    continue;
                }
                File target = new File(externalRoot, parts[1]);
                File marker = new File(externalRoot, parts[4]);
                int version;
                long minimumBytes;
                try {
                    // A bad number puts the target path into invalid, which makes isReady false,
                    // and no copy is tried.
                    version = Integer.parseInt(parts[5]);
                    minimumBytes = Long.parseLong(parts[3]);
                } catch (NumberFormatException invalidNumber) {
                    report.invalid.add(parts[1]);
                    continue;
                }
                // Lowercased so it can match the lowercase hex that sha256 returns.
                String expectedSha = parts[6].trim().toLowerCase();
                // The marker must be exactly one byte, and readMarker yields 0 to 255 for it, so
                // only versions in that range can match.
                boolean valid = target.isFile()
                        && target.length() >= minimumBytes
                        && marker.isFile()
                        && marker.length() == 1L
                        && readMarker(marker) == version;
                // The hash is computed only after the cheaper checks pass, so a large file that is
                // already wrong is never read in full here.
                if (valid && !expectedSha.equals("-")) {
                    valid = expectedSha.equals(sha256(target));
                }
                if (valid) {
                    report.verified.add(parts[1]);
                    continue;
                }
                try {
                    // A "-" source means there is no bundled copy, so an invalid entry goes
                    // straight to missing.
                    if (parts[2].equals("-")) {
                        report.missing.add(parts[1]);
                        continue;
                    }
                    // Both checks below throw before writeMarker, so a bad copy gets no fresh
                    // marker and lands in missing.
                    copyAsset(context.getAssets(), parts[2], target);
                    if (target.length() < minimumBytes) {
                        throw new IOException("tamaño inválido: " + parts[1]);
                    }
                    if (!expectedSha.equals("-") && !expectedSha.equals(sha256(target))) {
                        throw new IOException("SHA-256 inválido: " + parts[1]);
                    }
                    writeMarker(marker, version);
                    report.repaired.add(parts[1]);
                    // Repaired entries are also added to verified, so verified counts every entry
                    // that ends up valid.
                    report.verified.add(parts[1]);
                } catch (Exception copy) {
                    report.missing.add(parts[1]);
                    Log.e(TAG, "No se pudo instalar el recurso " + parts[1], copy);
                }
            }
        } catch (Exception manifest) {
            report.missing.add("galaxy_resources.manifest");
            Log.e(TAG, "No se pudo leer el manifiesto de recursos", manifest);
        }
        return report;
    }

    /**
     * Reads the file in 64 KiB chunks and returns 64 lowercase hex characters; a missing algorithm
     * is rethrown as IOException so callers handle one exception type.
     */
    private static String sha256(File file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream input = new FileInputStream(file)) {
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            StringBuilder result = new StringBuilder(64);
            for (byte value : digest.digest()) {
                // Masking turns the signed byte into 0 to 255, so byte -1 prints as "ff" instead
                // of a sign-extended value.
                result.append(String.format("%02x", value & 0xff));
            }
            return result.toString();
        } catch (NoSuchAlgorithmException unavailable) {
            throw new IOException("SHA-256 no disponible", unavailable);
        }
    }

    private static int readMarker(File marker) {
        try (FileInputStream input = new FileInputStream(marker)) {
            // Returns the first byte as 0 to 255, or -1 for an empty file; an I/O error also gives
            // -1.
            return input.read();
        } catch (IOException ignored) {
            return -1;
        }
    }

    /**
     * If the folder cannot be created, the whole radar install is skipped without logging.
     */
    private static void installRadar(AssetManager assets, File target) {
        if (!target.exists() && !target.mkdirs()) {
            return;
        }
        // Each of the three single files has its own marker and is installed independently of the
        // others and of the blips.
        installVersionedAsset(assets, target, "zalrolio_radar/map_minimap.rgba", "map_minimap.rgba", "map_zalrolio_radar_v4.ready", 4);
        installVersionedAsset(assets, target, "zalrolio_radar/nodes.json", "nodes.json", "map_zalrolio_gps_v1.ready", 1);
        installVersionedAsset(assets, target, "zalrolio_radar/marker.rgba", "marker.rgba", "map_zalrolio_destination_marker_v1.ready", 1);

        File blips = new File(target, "blips");
        File blipMarker = new File(target, "map_zalrolio_blips_v1.ready");
        File firstBlip = new File(blips, BLIP_NAMES[0]);
        File lastBlip = new File(blips, BLIP_NAMES[BLIP_NAMES.length - 1]);
        // Only the first and last of the 194 blips are checked; length() is 0 for a missing file,
        // so absence fails the test.
        if (blipMarker.isFile() && firstBlip.length() == 4096L && lastBlip.length() == 4096L) {
            return;
        }
        if (!blips.exists() && !blips.mkdirs()) {
            return;
        }
        try {
            for (String name : BLIP_NAMES) {
                File output = new File(blips, name);
                copyAsset(assets, "zalrolio_radar/blips/" + name, output);
                // Each blip must be 4096 bytes, and the first wrong one aborts the loop, leaving
                // the blips already copied in place.
                if (output.length() != 4096L) {
                    throw new IOException("Asset blip inválido: " + name);
                }
            }
            writeMarker(blipMarker, 1);
        } catch (Exception ex) {
            Log.w(TAG, "No se pudieron instalar todos los blips; el juego usará la alternativa", ex);
            // Removing the marker makes the next call's skip test fail, so the whole set is copied
            // again.
            if (blipMarker.exists()) {
                blipMarker.delete();
            }
        }
    }

    private static void installControls(AssetManager assets, File target) {
        if (!target.exists() && !target.mkdirs()) {
            return;
        }
        File marker = new File(target, "zalrolio_controls_v1.ready");
        // Unlike the radar, every texture is checked, so one missing or resized file triggers a
        // full recopy.
        if (marker.isFile() && allFilesHaveLength(target, CONTROL_NAMES, ".rgba", 256L * 256L * 4L)) {
            return;
        }
        try {
            for (String name : CONTROL_NAMES) {
                File output = new File(target, name + ".rgba");
                copyAsset(assets, "buttons/" + name + ".rgba", output);
                if (output.length() != 256L * 256L * 4L) {
                    throw new IOException("Textura de controle inválida: " + name);
                }
            }
            writeMarker(marker, 1);
        } catch (Exception ex) {
            Log.w(TAG, "No se pudieron instalar todos los controles; el juego usará la alternativa", ex);
            if (marker.exists()) {
                marker.delete();
            }
        }
    }

    private static void installHud(AssetManager assets, File target) {
        if (!target.exists() && !target.mkdirs()) {
            return;
        }
        File marker = new File(target, "zalrolio_hud_icons_v2.ready");
        // Same pattern as the controls: every icon must be present at 65536 bytes for the install
        // to be skipped.
        if (marker.isFile() && allFilesHaveLength(target, HUD_NAMES, ".rgba", 128L * 128L * 4L)) {
            return;
        }
        try {
            for (String name : HUD_NAMES) {
                File output = new File(target, name + ".rgba");
                copyAsset(assets, "hud_icons/" + name + ".rgba", output);
                if (output.length() != 128L * 128L * 4L) {
                    throw new IOException("Ícone de HUD inválido: " + name);
                }
            }
            writeMarker(marker, 1);
        } catch (Exception ex) {
            Log.w(TAG, "No se pudieron instalar todos los iconos del HUD; el juego usará la alternativa", ex);
            if (marker.exists()) {
                marker.delete();
            }
        }
    }

    private static void installDeath(AssetManager assets, File target) {
        File output = new File(target, "death_monkey.rgba");
        File marker = new File(target, "zalrolio_death_v2.ready");
        // The sprite is 1024*1024*4 = 4194304 bytes; this check runs before the folder is created,
        // unlike the other installers.
        if (marker.isFile() && output.isFile() && output.length() == 1024L * 1024L * 4L) {
            return;
        }
        if (!target.exists() && !target.mkdirs()) {
            return;
        }
        try {
            copyAsset(assets, "images/death_monkey.rgba", output);
            if (output.length() != 1024L * 1024L * 4L) {
                throw new IOException("Sprite de morte inválido");
            }
            writeMarker(marker, 1);
        } catch (Exception ex) {
            Log.w(TAG, "No se pudo instalar el sprite de muerte; el juego usará la alternativa", ex);
            if (marker.exists()) {
                marker.delete();
            }
        }
    }

    /**
     * Skips when the output is non-empty and the marker exists, without reading the marker's
     * version byte.
     */
    private static void installVersionedAsset(AssetManager assets, File directory,
                                              String assetPath, String fileName,
                                              String markerName, int version) {
        File output = new File(directory, fileName);
        File marker = new File(directory, markerName);
        if (output.isFile() && output.length() > 0 && marker.isFile()) {
            return;
        }
        try {
            copyAsset(assets, assetPath, output);
            if (output.length() == 0) {
                throw new IOException("Asset vazio: " + assetPath);
            }
            writeMarker(marker, version);
        } catch (Exception ex) {
            Log.w(TAG, "No se pudo instalar " + assetPath + "; el juego usará la alternativa", ex);
            // On failure both the output and the marker are deleted, so a partial copy never stays
            // behind with or without a marker.
            if (output.exists()) {
                output.delete();
            }
            if (marker.exists()) {
                marker.delete();
            }
        }
    }

    /**
     * Returns false at the first missing or wrongly sized file, and true for an empty name list.
     */
    private static boolean allFilesHaveLength(File directory, String[] names, String suffix, long length) {
        for (String name : names) {
            File file = new File(directory, name + suffix);
            if (!file.isFile() || file.length() != length) {
                return false;
            }
        }
        return true;
    }

    /**
     * The asset is opened before the output stream, so a missing asset throws before the target is
     * truncated.
     */
    private static void copyAsset(AssetManager assets, String source, File target) throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("No se pudo crear " + parent);
        }
        try (InputStream input = assets.open(source);
             FileOutputStream output = new FileOutputStream(target, false)) {
            byte[] buffer = new byte[65536];
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            output.flush();
            // Syncing forces the data to storage before returning, so a marker written afterwards
            // cannot describe data still in buffers.
            output.getFD().sync();
        }
    }

    /**
     * write(int) keeps only the low 8 bits, so version 1 becomes the single byte 0x01 and the
     * marker is exactly one byte long, as verifyAndRepairManifest requires.
     */
    private static void writeMarker(File marker, int version) throws IOException {
        try (FileOutputStream output = new FileOutputStream(marker, false)) {
            output.write(version);
            output.flush();
            output.getFD().sync();
        }
    }


    /**
     * An item can appear in both repaired and verified, and the lists are not deduplicated.
     */
    public static final class ResourceReport {
        public final List<String> repaired = new ArrayList<>();
        public final List<String> missing = new ArrayList<>();
        public final List<String> verified = new ArrayList<>();
        public final List<String> invalid = new ArrayList<>();

        /**
         * Repaired items do not block readiness; only missing or invalid entries do.
         */
        public boolean isReady() {
            return missing.isEmpty() && invalid.isEmpty();
        }

        /**
         * For example, three valid entries with one recopied give "comprobados=3, reparados=1,
         * faltantes=0, inválidos=0".
         */
        public String summary() {
            return "comprobados=" + verified.size() + ", reparados=" + repaired.size()
                    + ", faltantes=" + missing.size() + ", inválidos=" + invalid.size();
        }

        /**
         * All four section headers are always written, even when empty, and the file is
         * overwritten each time; a write failure is only logged.
         */
        public void writeTo(File destination) {
            StringBuilder text = new StringBuilder("Galaxy City - informe de recursos\n");
            text.append(summary()).append("\n\nCOMPROBADOS:\n");
            for (String item : verified) {
                text.append("OK ").append(item).append('\n');
            }
            text.append("REPARADOS:\n");
            for (String item : repaired) {
                text.append("INSTALADO ").append(item).append('\n');
            }
            text.append("FALTANTES:\n");
            for (String item : missing) {
                text.append("FALTA ").append(item).append('\n');
            }
            text.append("INVÁLIDOS:\n");
            for (String item : invalid) {
                text.append("INVÁLIDO ").append(item).append('\n');
            }
            try (FileOutputStream output = new FileOutputStream(destination, false)) {
                output.write(text.toString().getBytes(StandardCharsets.UTF_8));
                output.flush();
                output.getFD().sync();
            } catch (IOException ex) {
                Log.e(TAG, "No se pudo escribir el informe de recursos", ex);
            }
        }
    }
}
