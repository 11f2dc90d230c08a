/*
 * Downloads a release package into an updates folder under the app cache, or reuses a package
 * already cached there if it passes owner.verifyApk, and reports the outcome on the main thread.
 * It runs on owner.executor and reads owner.installPending as a stop flag. It posts
 * ProgressUpdateAction, UpdateReadyAction or ActivityAction through owner.postResult. Every
 * failure inside run is caught in one place, so the caller gets either the ready action or the
 * failure action.
 */
package app.core;

import android.app.ProgressDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;

import kotlin.io.CloseableKt;
import kotlin.jvm.internal.Intrinsics;

public final class UpdateDownloader implements Runnable {
    public final AppUpdater owner;
    public final Release release;
    public final ProgressDialog progress;

    public UpdateDownloader(AppUpdater owner, Release release, ProgressDialog progress) {
        this.owner = owner;
        this.release = release;
        this.progress = progress;
    }

    @Override
    public final void run() {
        AppUpdater owner = this.owner;
        Release release = this.release;
        ProgressDialog progress = this.progress;
        File updatesDirectory = new File(owner.activity.getCacheDir(), "updates");
        updatesDirectory.mkdirs();
        // The name carries release.code, so a package cached for a different release is never
        // reused and is removed by the cleanup below.
        File finalFile = new File(updatesDirectory, "sampleapp-" + release.code + ".apk");
        // The download goes to a fixed part file first and gets the final name only after the size
        // and verification checks pass.
        File temporaryFile = new File(updatesDirectory, "download.part");
        try {
            // Remove leftovers of earlier updates
            File[] oldFiles = updatesDirectory.listFiles();
            if (oldFiles != null) {
                // Every file except this release's package and part file is deleted. For example,
                // when code is 16, a leftover sampleapp-12.apk is removed.
                ArrayList<File> staleFiles = new ArrayList<>();
                for (File file : oldFiles) {
                    if (!Intrinsics.areEqual(file, finalFile) && !Intrinsics.areEqual(file, temporaryFile)) {
                        staleFiles.add(file);
                    }
                }
                for (File file : staleFiles) {
                    file.delete();
                }
            }
            boolean updateExists = finalFile.isFile();
            boolean verificationFailed = false;
            // A cached package that fails verifyApk is recorded rather than thrown, so it
            // triggers a fresh download instead of ending the run.
            if (updateExists) {
                try {
                    owner.verifyApk(release, finalFile);
                } catch (Throwable throwable) {
                    verificationFailed = true;
                }
            }
            // A missing or unverifiable cached package is downloaded again
            if (!updateExists || verificationFailed) {
                finalFile.delete();
                HttpURLConnection connection = AppUpdater.openChecked(release.url);
                long totalBytes = 0L;
                long expectedSize = release.size;
                try {
                    // Any HTTP status other than 200 aborts the download through the outer failure
                    // path.
                    if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                    InputStream input = connection.getInputStream();
                    try {
                        FileOutputStream output = new FileOutputStream(temporaryFile);
                        try {
                            byte[] buffer = new byte[32768];
                            // Starts at -1 so the first chunk always posts a value, even 0.
                            int lastPercentage = -1;
                            while (true) {
                                // Checked before every read. When installPending is set, the
                                // download stops with InterruptedException and goes through the
                                // failure cleanup.
                                if (owner.installPending) {
                                    throw new InterruptedException();
                                }
                                int count = input.read(buffer);
                                if (count < 0) {
                                    break;
                                }
                                totalBytes += count;
                                // The check comes before write, so the part file never grows past
                                // release.size.
                                if (totalBytes > expectedSize) {
                                    throw new IllegalArgumentException("Failed requirement.");
                                }
                                output.write(buffer, 0, count);
                                // Example: expectedSize 200000 and totalBytes 65536 give 32. A
                                // post happens only when this integer changes, so there are at
                                // most 101 posts per download.
                                int percentage = (int) (100 * totalBytes / expectedSize);
                                if (percentage != lastPercentage) {
                                    owner.postResult(new ProgressUpdateAction(progress, percentage));
                                    lastPercentage = percentage;
                                }
                            }
                        } catch (Throwable throwable) {
                            CloseableKt.closeFinally(output, throwable);
                            throw throwable;
                        }
                        CloseableKt.closeFinally(output, null);
                    } catch (Throwable throwable) {
                        CloseableKt.closeFinally(input, throwable);
                        throw throwable;
                    }
                    CloseableKt.closeFinally(input, null);
                    // A stream that ends early fails too, so only a file of the exact size reaches
                    // verification.
                    if (totalBytes != expectedSize) {
                        throw new IllegalArgumentException("Failed requirement.");
                    }
                } catch (Throwable throwable) {
                    connection.disconnect();
                    throw throwable;
                }
                connection.disconnect();
                // The part file must pass verifyApk before it may take the final name.
                owner.verifyApk(release, temporaryFile);
                if (!temporaryFile.renameTo(finalFile)) {
                    throw new IllegalArgumentException("Failed requirement.");
                }
            }
            // This runs for both a cached and a fresh package, and a failure here deletes both
            // files like any other error.
            owner.verifyApk(release, finalFile);
        } catch (Throwable throwable) {
            // On failure both files are removed, and ActivityAction kind 0 dismisses the progress
            // dialog and shows an error toast.
            temporaryFile.delete();
            finalFile.delete();
            owner.postResult(new ActivityAction(owner, progress, 0));
            return;
        }
        owner.postResult(new UpdateReadyAction(owner, progress, release, finalFile));
    }
}
