/*
 * Supplies an APK's signers to Robolectric. getPackageArchiveInfo asks the parent for everything
 * except signer data. When signers were requested, it reads the certificates that signed
 * AndroidManifest.xml in the APK's JAR signature and fills signatures, signingInfo or both,
 * depending on the flags asked for.
 */
package com.zalrolio.start;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningDetails;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

/**
 * The host's part: an APK's signers, which Android reads from its signature and Robolectric
 * cannot (it parses no other APK when they are asked for). They come from the APK's JAR
 * signature, verified as the manifest is read.
 */
@Implements(className = "android.app.ApplicationPackageManager")
public class ApkSigners extends ShadowApplicationPackageManager {

    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String archiveFilePath, int flags) {
        int signerFlags = PackageManager.GET_SIGNATURES | PackageManager.GET_SIGNING_CERTIFICATES;
        // The signer flags are stripped before the parent call, and those fields are filled from
        // the JAR here instead.
        PackageInfo info = super.getPackageArchiveInfo(archiveFilePath, flags & ~signerFlags);
        Signature[] signers = (flags & signerFlags) != 0 ? signers(archiveFilePath) : null;
        // An unsigned or unreadable APK leaves both fields unset instead of failing the call.
        if (info != null && signers != null) {
            if ((flags & PackageManager.GET_SIGNATURES) != 0) {
                info.signatures = signers;
            }
            if ((flags & PackageManager.GET_SIGNING_CERTIFICATES) != 0) {
                info.signingInfo = signingInfo(signers);
            }
        }
        return info;
    }

    private static SigningInfo signingInfo(Signature[] signers) {
        try {
            // If the platform rejects a certificate, signingInfo stays null while signatures may
            // still be set.
            return new SigningInfo(new SigningDetails(signers, SigningDetails.SignatureSchemeVersion.JAR));
        } catch (CertificateException e) {
            return null;
        }
    }

    private static Signature[] signers(String path) {
        try (JarFile apk = new JarFile(path, true)) {
            JarEntry manifest = apk.getJarEntry("AndroidManifest.xml");
            // JarFile verifies an entry while it is read, and getCertificates gives nothing until
            // the entry has been read to its end; with verification on, a tampered entry throws
            // here.
            try (InputStream in = apk.getInputStream(manifest)) {
                in.readAllBytes();
            }
            Certificate[] certificates = manifest.getCertificates();
            if (certificates == null) {
                return null;
            }
            Signature[] signers = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) {
                signers[i] = new Signature(certificates[i].getEncoded());
            }
            return signers;
        } catch (Exception unsigned) {
            return null;
        }
    }
}
