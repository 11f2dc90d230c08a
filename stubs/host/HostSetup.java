/*
 * The host's part of a run under Robolectric (host code, used by the tests and the start), for
 * what Robolectric's Android lacks or only half does:
 * - install(context): the AndroidKeyStore stand-in provider; MediaPlayer media info (every data
 *   source "plays" for CLIP_MS, so AudioPlayer's clips complete as the clock moves on); the app's
 *   own signer (signingInfo, null under Robolectric) = the "release" key the build makes; the
 *   device's ANDROID_ID (null under Robolectric); and this JVM's hosts file for the stand-in
 *   server (StandInProcess).
 * - archive(context, apk, releaseCode): what PackageManager.getPackageArchiveInfo tells of an
 *   update package once the app has saved it (Robolectric reads its package and version but not
 *   its signers): package, version and the signers of its JAR signature.
 * - makeApk(...): an update package made with aapt and signed with jarsigner, for a run to serve.
 * Call install(...) in each test's setup: Robolectric resets its shadows between tests.
 */
package host;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.provider.Settings;

import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSigningInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.CodeSigner;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import static org.robolectric.Shadows.shadowOf;

public final class HostSetup {
    public static final int CLIP_MS = 300;

    private HostSetup() {
    }

    public static void install(Context context) throws Exception {
        if (!(Security.getProvider("AndroidKeyStore") instanceof AndroidKeyStoreProvider)) {
            Security.removeProvider("AndroidKeyStore");
            Security.addProvider(new AndroidKeyStoreProvider());
        }
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0));
        PackageInfo own = shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName());
        own.signingInfo = signingInfo(List.of(new Signature(releaseCertificate().getEncoded())));
        if (Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) == null) {
            Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "5a1e7c0de0f1a2b3");
        }
        StandInProcess.address();
    }

    /** The certificate of the "release" key (target/stubs/release.p12) that signs the app. */
    public static Certificate releaseCertificate() throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(StandInProcess.hostDir(), "release.p12"))) {
            store.load(in, "changeit".toCharArray());
        }
        return store.getCertificate("release");
    }

    /**
     * Tells PackageManager what the update package apk holds, at the paths the app downloads
     * release releaseCode to (cache/updates/download.part, then sampleapp-<releaseCode>.apk).
     */
    public static void archive(Context context, File apk, long releaseCode) throws Exception {
        PackageInfo parsed = context.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
        if (parsed == null) throw new IllegalArgumentException("not a package: " + apk);
        PackageInfo info = new PackageInfo();
        info.packageName = parsed.packageName;
        info.setLongVersionCode(parsed.getLongVersionCode());
        info.versionName = parsed.versionName;
        info.signingInfo = signingInfo(signers(apk));
        File updates = new File(context.getCacheDir(), "updates");
        for (String name : new String[] {"download.part", "sampleapp-" + releaseCode + ".apk"}) {
            shadowOf(context.getPackageManager()).setPackageArchiveInfo(new File(updates, name).getAbsolutePath(), info);
        }
    }

    private static SigningInfo signingInfo(List<Signature> signers) {
        SigningInfo info = new SigningInfo();
        ShadowSigningInfo shadow = Shadow.extract(info);
        shadow.setSignatures(signers.toArray(new Signature[0]));
        return info;
    }

    /** The signers of an APK's JAR (v1) signature, as Android reads them; empty when unsigned. */
    static List<Signature> signers(File apk) throws Exception {
        Set<Signature> signers = new LinkedHashSet<>();
        try (JarFile jar = new JarFile(apk, true)) {
            for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || entry.getName().startsWith("META-INF/")) continue;
                try (InputStream in = jar.getInputStream(entry)) {
                    in.readAllBytes();
                }
                CodeSigner[] codeSigners = entry.getCodeSigners();
                if (codeSigners == null) continue;
                for (CodeSigner signer : codeSigners) {
                    signers.add(new Signature(signer.getSignerCertPath().getCertificates().get(0).getEncoded()));
                }
            }
        }
        return new ArrayList<>(signers);
    }

    /**
     * Makes an update package at out: a manifest for packageName and versionCode packaged by aapt,
     * signed by the "release" key when releaseSigned, else by another key ("other", made here).
     */
    public static File makeApk(File out, String packageName, long versionCode, boolean releaseSigned) throws Exception {
        File work = Files.createTempDirectory("apk").toFile();
        File manifest = new File(work, "AndroidManifest.xml");
        Files.write(manifest.toPath(), ("<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\""
            + packageName + "\" android:versionCode=\"" + versionCode + "\" android:versionName=\"" + versionCode
            + "\"><application/></manifest>\n").getBytes(StandardCharsets.UTF_8));
        out.getAbsoluteFile().getParentFile().mkdirs();
        out.delete();
        run("aapt", "package", "-f", "-M", manifest.getPath(), "-I", "/usr/share/android-framework-res/framework-res.apk",
            "-F", out.getPath());
        if (!out.isFile()) throw new IllegalStateException("aapt wrote no " + out);
        String alias = releaseSigned ? "release" : "other";
        File keys = new File(StandInProcess.hostDir(), alias + ".p12");
        if (!keys.isFile()) {
            run(tool("keytool"), "-genkeypair", "-storetype", "PKCS12", "-storepass", "changeit", "-alias", alias,
                "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=" + alias, "-keystore", keys.getPath());
        }
        run(tool("jarsigner"), "-storetype", "PKCS12", "-storepass", "changeit", "-keystore", keys.getPath(), out.getPath(), alias);
        return out;
    }

    private static String tool(String name) {
        return new File(System.getProperty("java.home"), "bin/" + name).getPath();
    }

    private static void run(String... command) throws Exception {
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = process.getInputStream().readAllBytes();
        if (!process.waitFor(60, TimeUnit.SECONDS) || process.exitValue() != 0) {
            throw new IllegalStateException(String.join(" ", command) + " failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }
}
