/*
 * Checks for updates on one background thread, verifies a downloaded APK against release metadata
 * and the running app's own signing certificates, then hands it to the system installer through a
 * content URI. checkForUpdates sets the checking flag on the calling thread and submits an
 * UpdateChecker to the executor, and worker results come back to the UI thread through postResult.
 * installApk either starts the installer or, without install permission, shows a dialog.
 * openChecked limits network connections to https on four listed hosts.
 */
package app.core

import android.app.AlertDialog
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.widget.Toast
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

/**
 * 应用内更新
 *
 * 下载的安装包经 [verifyApk] 校验（文件大小、SHA-256、包名、version code、签名 SHA-256 集合）后交给系统安装器；
 * 尚未获得安装权限时先弹窗引导用户到系统页面授权。
 *
 * 安装失败（校验不通过或安装器异常）时 Toast 提示"无法打开安装器"，异常本身不向用户暴露。
 */
class AppUpdater(@JvmField val activity: Activity) {

    @JvmField
    val preferences = activity.getSharedPreferences("updates", Context.MODE_PRIVATE)
    @JvmField
    val executor = Executors.newSingleThreadExecutor()

    /** 正在检查更新 */
    @JvmField
    var checking = false

    @JvmField
    var pendingTask: Pair<Release, File>? = null

    @JvmField
    var installPending = false

    @JvmField
    var dismissed = false

    /** 当前展示的弹窗 */
    @JvmField
    var dialog: Dialog? = null

    ///////////////////////////////////////////////////////////////////////////
    // 检查更新
    ///////////////////////////////////////////////////////////////////////////

    fun checkForUpdates(manual: Boolean) {
        // A check already running or a dialog still on screen blocks a new check. Manual calls get
        // a toast, and automatic ones return silently.
        if (checking || dialog?.isShowing == true) {
            if (manual) showToast("正在处理更新，请稍候")
            return
        }
        // The flag is set before submitting, so a second call made before the worker starts is
        // also rejected.
        checking = true
        if (manual) showToast("正在检查新版本…")
        // The single-thread executor runs checks one at a time, in the order they were submitted.
        executor.execute(UpdateChecker(this, manual))
    }

    ///////////////////////////////////////////////////////////////////////////
    // 安装 APK
    ///////////////////////////////////////////////////////////////////////////

    fun installApk(release: Release, apk: File) {
        val packageManager =
            activity.packageManager
        if (packageManager.canRequestPackageInstalls()) {
            // A failed require in verifyApk and any exception from startActivity both end in the
            // same toast. In that case pendingTask is left unchanged.
            runCatching {
                verifyApk(release, apk)
                // 通过 content:// provider 把安装包交给系统安装器
                val uri: Uri = Uri.parse("content://" + activity.packageName + ".updates/apk/" + apk.name)
                val installIntent = Intent(Intent.ACTION_VIEW).apply {
                    setDataAndType(uri, "application/vnd.android.package-archive")
                    // The read grant lets the installer open the content URI. Putting the URI in
                    // clipData carries the grant with the intent as well.
                    addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    clipData = ClipData.newRawUri("示例应用安装更新", uri)
                }
                activity.startActivity(installIntent)
                pendingTask = null // 安装器已启动，清除待处理任务
            }.onFailure {
                showToast("无法打开安装器，请重新检查更新或联系客服")
            }
        } else {
            // The dialog is kept in the field so the isShowing guard in checkForUpdates blocks new
            // checks while it is up.
            dialog = AlertDialog.Builder(activity).setTitle("允许安装示例应用更新").setMessage("更新包已校验。请在系统页面允许本应用安装更新，返回后继续。").setNegativeButton("稍后", null)
                .setPositiveButton("去允许", DialogButtonListener(3, this)).show()
        }
    }

    fun showToast(message: String) {
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show()
    }

    fun postResult(block: () -> Unit) {
        activity.runOnUiThread { block() }
    }

    /**
     * 校验:文件大小、SHA-256、包名、version code、签名 SHA-256 集合
     *
     * 签名集合为空明确视为不一致拒绝。
     */
    @Suppress("DEPRECATION")
    fun verifyApk(release: Release, apk: File) {
        // The size comparison is a cheap rejection that runs before the whole file is hashed.
        require(apk.length() == release.size)
        val digest = MessageDigest.getInstance("SHA-256")
        apk.inputStream().use { input ->
            val buffer = ByteArray(32 * 1024)
            // The file is streamed in 32 KiB chunks. read returns -1 at end of file, which ends
            // the loop.
            while (true) {
                val size = input.read(buffer)
                if (size < 0) break
                digest.update(buffer, 0, size)
            }
        }
        // Each byte becomes two lowercase hex digits, so 0x0A gives "0a". release.sha must
        // therefore be 64 lowercase hex characters.
        require(digest.digest().joinToString("") { "%02x".format(it) } == release.sha)
        val apkSdk = Build.VERSION.SDK_INT
        // The same flags are used for both the archive and the installed package, so
        // signatureHashes reads the field that was actually filled.
        val flags = if (apkSdk >= 28) PackageManager.GET_SIGNING_CERTIFICATES else PackageManager.GET_SIGNATURES
        val packageManager =
            activity.packageManager
        // getPackageArchiveInfo returns null for a file it cannot parse. requireNotNull turns that
        // into a failure.
        val downloadedPackage = requireNotNull(packageManager.getPackageArchiveInfo(apk.absolutePath, flags))
        val code = if (apkSdk >= 28) {
            downloadedPackage.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            downloadedPackage.versionCode.toLong()
        }
        require(downloadedPackage.packageName == activity.packageName && code == release.code.toLong() && code > 15)
        // 对比正在运行的版本
        val installedPackage = packageManager.getPackageInfo(activity.packageName, flags)
        val installedSigners = installedPackage.signatureHashes()
        // An empty installed set is rejected, because two empty sets would otherwise compare
        // equal. Set equality ignores order but needs exactly the same signers.
        require(installedSigners.isNotEmpty() && downloadedPackage.signatureHashes() == installedSigners)
    }

    companion object {
        /** 仅允许 https、白名单内的 host、默认或 443 端口且不带 userInfo 的地址；不跟随重定向、不使用缓存 */
        @JvmStatic
        fun openChecked(address: String): HttpURLConnection {
            // A malformed address throws here, before any of the checks below run.
            val url = URL(address)
            require(
                url.protocol == "https" &&
                    url.host in setOf("updates.example", "api.app.example", "storage.app.example", "files.app.example") &&
                    url.port in listOf(-1, 443) &&
                    url.userInfo == null
            )
            return (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 30_000
                // Redirects are not followed, so a 3xx response goes back to the caller instead of
                // leading to another host.
                instanceFollowRedirects = false
                useCaches = false
            }
        }

        /** 签名 SHA-256 集合,兼容 SDK 27/28+ 两条返回字段路径(signatures vs SigningInfo.apkContentsSigners) */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun PackageInfo.signatureHashes(): Set<String> {
            // When signers is null, the function returns an empty set.
            val signers = if (Build.VERSION.SDK_INT >= 28) signingInfo?.apkContentsSigners else signatures
            return signers?.map { signer ->
                MessageDigest.getInstance("SHA-256").digest(signer.toByteArray()).joinToString("") { "%02x".format(it) }
            }?.toSet() ?: emptySet()
        }
    }
}
