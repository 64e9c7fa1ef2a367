/*
 * Calls ZalrolioAssetPreparer.prepare directly and reads its ResourceReport lists of repaired,
 * missing, invalid and verified entries. The first test runs it twice on the app's own assets. The
 * first run installs five files of fixed sizes under SAMP; the second repairs nothing and verifies
 * the same list. The second test passes a ContextWrapper whose AssetManager is built from a zip
 * holding only a manifest with one incomplete line, and expects that line to be reported as
 * invalid.
 */
package com.zalrolio.online;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import com.zalrolio.HostedTest;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** L7's resources: the bundled assets installed into SAMP/ and the manifest verified. */
public class AssetPreparerTest extends HostedTest {

    @Test
    public void firstPrepareRepairsEverythingAndTheSecondVerifiesIt() throws Exception {
        // Starting from an empty root, every resource has to be written.
        ZalrolioAssetPreparer.ResourceReport first = ZalrolioAssetPreparer.prepare(app);
        assertEquals(5, first.repaired.size());
        assertTrue(first.missing.isEmpty());
        assertTrue(first.invalid.isEmpty());
        File samp = new File(root, "SAMP");
        assertEquals(4096, new File(samp, "zalrolio_radar/blips/blip_194.rgba").length());
        assertEquals(262144, new File(samp, "buttons/voip.rgba").length());
        assertEquals(65536, new File(samp, "HUD/icons/wheel_close.rgba").length());
        assertEquals(4194304, new File(samp, "death/death_monkey.rgba").length());
        assertTrue(new File(samp, "GALAXYAP.IMG").isFile());

        ZalrolioAssetPreparer.ResourceReport second = ZalrolioAssetPreparer.prepare(app);
        assertTrue(second.repaired.isEmpty());
        // Equal verified lists show that the files written on the first run pass the check
        // unchanged on the second.
        assertEquals(first.verified, second.verified);
        assertTrue(second.isReady());
    }

    @Test
    public void unreadableManifestLineIsInvalid() throws Exception {
        // Placing the manifest under assets/ in the zip lets the added asset path expose it as an
        // asset.
        File bundle = folder.newFile("assets.zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(bundle))) {
            zip.putNextEntry(new ZipEntry("assets/galaxy_resources.manifest"));
            // Only the second line is an entry; the line starting with "#" is not reported as
            // invalid.
            zip.write("# one entry that lacks its fields\nairport|SAMP/GALAXYAP.IMG|-|8\n".getBytes("UTF-8"));
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(bundle.getPath());
        // getApplicationContext returns the wrapper itself, so prepare reaches these assets even
        // through the application context.
        Context withManifest = new ContextWrapper(app) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };

        ZalrolioAssetPreparer.ResourceReport report = ZalrolioAssetPreparer.prepare(withManifest);
        // The single invalid entry is the raw line behind a manifest-line label, and nothing is
        // verified.
        assertEquals(Arrays.asList("línea de manifiesto: airport|SAMP/GALAXYAP.IMG|-|8"), report.invalid);
        assertTrue(report.verified.isEmpty());
    }
}
