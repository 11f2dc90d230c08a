/*
 * Fetches a JSON release manifest, checks it, and posts exactly one result back through the
 * updater: a ReleaseDialogAction when every check passes, or an UpdateFailedAction when anything throws. It
 * runs as a Runnable, so the network and parsing work happen on whatever thread executes it. Every
 * Throwable is caught in one place, so a bad status, an oversized body, a missing key or any
 * failed rule all end the same way. The manual flag goes unchanged into whichever result is
 * posted.
 */
package app.core;

import android.net.Uri;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Pattern;

import kotlin.text.StringsKt;

import org.json.JSONObject;

public final class UpdateChecker implements Runnable {
    public final AppUpdater updater;
    /**
     * Passed unchanged into ReleaseDialogAction or UpdateFailedAction.
     */
    public final boolean manual;

    public UpdateChecker(AppUpdater updaterValue, boolean manualValue) {
        updater = updaterValue;
        manual = manualValue;
    }

    @Override
    public void run() {
        Release release = null;
        Throwable failure = null;
        try {
            HttpURLConnection connection = AppUpdater.openChecked(
                "https://updates.example/android-mobile-oss-update.json"
            );
            JSONObject manifest;
            try {
                int httpCode = connection.getResponseCode();
                // Any status other than 200 counts as a failure, including redirects and 304.
                if (httpCode != HttpURLConnection.HTTP_OK) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                byte[] body;
                try (InputStream in = connection.getInputStream()) {
                    ByteArrayOutputStream output =
                        new ByteArrayOutputStream();
                    byte[] buffer = new byte[4096];
                    // The size check runs before each read, so one more whole chunk can be added
                    // after 32768 bytes are buffered. The body can therefore grow to 32768 + 4096
                    // bytes, and the length check after the loop rejects that case.
                    while (output.size() <= 32768) {
                        int read = in.read(buffer);
                        if (read < 0) break;
                        output.write(buffer, 0, read);
                    }
                    body = output.toByteArray();
                }
                if (body.length > 32768) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
                manifest = new JSONObject(new String(
                    body,
                    StandardCharsets.UTF_8
                ));
            } finally {
                // Runs in finally so the connection is released even when the status or size check
                // throws; the fields are read only after this.
                connection.disconnect();
            }
            // getInt, getString and getLong throw JSONException when a key is missing, and the
            // catch below turns that into an UpdateFailedAction.
            int versionCode = manifest.getInt("versionCode");
            String versionName = manifest.getString("versionName");
            String apkUrl = manifest.getString("apkUrl");
            // Lowercased so that an uppercase hex digest still matches the lowercase-only pattern
            // below.
            String sha256 = manifest
                .getString("sha256")
                .toLowerCase(Locale.ROOT);
            long size = manifest.getLong("size");
            // The Release is built before validation but is only published through release =
            // value, once every check below has passed.
            Release value = new Release(
                versionCode,
                versionName,
                apkUrl,
                sha256,
                size,
                StringsKt.take(
                    manifest.optString("notes"),
                    1500
                )
            );
            // The digest must be exactly 64 lowercase hex characters.
            if (!Pattern.compile("[a-f0-9]{64}")
                    .matcher(sha256)
                    .matches()) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Accepts sizes from 1 to 50,000,000 inclusive; 0 or anything larger fails.
            if (!(1 <= size &&
                    size <=
                    50000000L)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // Only the path is checked here; a null path becomes empty and fails the prefix test.
            String apkPath = Uri.parse(apkUrl).getPath();
            if (apkPath == null) apkPath = "";
            if (!(apkPath.startsWith(
                        "/downloads/android/"
                    ) ||
                    apkPath.startsWith(
                        "/android/"
                    ))) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            // If openChecked throws for the APK URL, the whole check fails; the
            // connection is closed at once and nothing is read from it.
            AppUpdater.openChecked(apkUrl).disconnect();
            // A missing minSdk key also throws, so the manifest must always carry it.
            if (!(manifest.getInt("minSdk") <=
                    Build.VERSION.SDK_INT)) {
                throw new IllegalArgumentException("Failed requirement.");
            }
            release = value;
        } catch (Throwable error) {
            failure = error;
        }
        // Exactly one of release and failure is set: release is assigned only after the last
        // check, and failure only in the catch.
        if (release != null) updater.postResult(
            new ReleaseDialogAction(updater, release, manual));
        if (failure != null) updater.postResult(
            new UpdateFailedAction(updater, manual));
    }
}
