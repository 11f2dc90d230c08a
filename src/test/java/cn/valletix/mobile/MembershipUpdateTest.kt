/*
 * The membership, licence and update jobs through MainActivity as a user meets them, against the
 * stand-in server (stubs/host): the membership page (status, device code, plans, recharge, redeem
 * refused by the licence stand-in), a licence refresh, an update found, downloaded, verified and
 * handed to the installer or refused, the install-permission round trip, the provider that serves
 * the package, and the update manifest's rules. No lease that passes the check is ever set.
 */
package cn.valletix.mobile

import android.app.AlertDialog
import android.content.Context.MODE_PRIVATE
import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import app.core.LicenseManager
import host.HostSetup
import host.StandInProcess
import host.StandInServer
import java.io.File
import java.io.FileInputStream
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.nio.file.Files
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowToast

/**
 * Runs against StandInProcess started on a temporary folder. The lease is cleared before each
 * test, so every path runs without one.
 */
@RunWith(RobolectricTestRunner::class)
class MembershipUpdateTest {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Created on first use and deleted after each test. The apk, the update manifest and
     * StandInProcess all use it.
     */
    private val folder by lazy { Files.createTempDirectory("updates").toFile() }
    /**
     * The apk sits at android/sampleapp.apk under the folder, the same path as in the manifest's
     * apkUrl.
     */
    private val apk by lazy { HostSetup.makeApk(File(folder, "android/sampleapp.apk"), "cn.valletix.mobile", 16, true) }
    /**
     * An /apk/<name> URI, the only shape UpdateFileProvider serves. The install tests expect the
     * installer intent to carry exactly this.
     */
    private val installer = "content://cn.valletix.mobile.updates/apk/sampleapp-16.apk"

    @Before fun setUp() { host(); LicenseManager.lease = null }

    @After fun cleanUp() { folder.deleteRecursively() }

    /**
     * Consent is written before the activity is built, so it starts as if already agreed. The
     * controller is returned so tests can pause and resume it.
     */
    private fun main(consent: Boolean = false): ActivityController<MainActivity> {
        if (consent) app.getSharedPreferences(PREFS, MODE_PRIVATE).edit().putBoolean("consent", true).commit()
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Writes the update manifest the stand-in serves; by default release 16 of the package apk. */
    private fun release(code: Int = 16, sha: String = LicenseManager.sha256Hex(apk.readBytes()), size: Long = apk.length(), edit: JSONObject.() -> Unit = {}) =
        File(folder, "android-mobile-oss-update.json").writeText(JSONObject().put("versionCode", code).put("versionName", "0.4.0")
            .put("apkUrl", "https://files.app.example/android/sampleapp.apk").put("sha256", sha).put("size", size)
            .put("minSdk", 26).put("notes", "修复到账播报").apply(edit).toString())

    /**
     * Null until a toast is shown. Tests call ShadowToast.reset() so an older toast is not read
     * again.
     */
    private fun toast(): String? = ShadowToast.getTextOfLatestToast()
    private fun title(): String? = dialog()?.let { shadowOf(it).title?.toString() }
    /**
     * Depth-first, returning the first match or null.
     */
    private fun <T : View> View.first(type: Class<T>): T? = if (type.isInstance(this)) type.cast(this)
        else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).first(type) } }

    @Test fun membershipShowsStatusCodePlansRechargeAndRedeemRefusedByTheServer() {
        StandInProcess.start(folder).use {
            val a = main().get()
            a.tap("会员充值"); a.tap("同意并开启")
            for (text in listOf("试用待开通 / 已到期", "正在获取数字设备码…", "月费会员", "年费会员", "两年会员")) assertTrue(text, a.shows(text))
            // Waits up to 30 s for the catalog load to finish.
            assertTrue(settle(30_000) { !a.catalogLoading })
            // The catalog comes back empty, yet the plan names stay on screen.
            assertTrue(a.plans.length() == 0 && a.shows("两年会员"))
            a.tap("选择")
            // Without a synced device code, choosing any plan gives the same toast.
            assertEquals("正在同步设备码，请稍后重试", toast())
            ShadowToast.reset()
            (find(a.window.decorView, "年费会员")!!.parent as View).performClick(); idle()
            assertEquals("正在同步设备码，请稍后重试", toast())
            a.tap("复制本机设备码")
            assertEquals("数字设备码尚未同步，请联网后重试", toast())
            a.tap("输入授权码，立即开通")
            assertEquals("兑换安卓授权码", title())
            val box = dialog()!!.window!!.decorView
            val input = box.first(EditText::class.java)!!
            val message = find(box, "授权时长和兑换期限由管理员配置。") as TextView
            // An empty code is refused locally with an error on the input.
            press(AlertDialog.BUTTON_POSITIVE)
            assertEquals("请输入授权码", input.error?.toString())
            input.setText("JLA-TEST-0000")
            press(AlertDialog.BUTTON_POSITIVE)
            // The input stays disabled while the redeem request is out. Both the input and the
            // button are enabled again once the server's refusal text appears.
            assertFalse(input.isEnabled)
            assertTrue(message.text.toString(), settle(30_000) { message.text.toString() == StandInServer.REFUSAL })
            assertTrue(input.isEnabled && dialog()!!.getButton(AlertDialog.BUTTON_POSITIVE).isEnabled)
        }
    }

    /**
     * Two refreshes: one answered with the server's refusal, one with no server running. Neither
     * leaves a lease.
     */
    @Test fun licenceRefreshShowsTheServersErrorOrAConnectionErrorAndGrantsNoLease() {
        LicenseManager.init(app)
        // Blocks until an empty task submitted to LicenseManager.executor has run.
        LicenseManager.executor.submit {}.get()
        fun refresh(): String {
            val done = CountDownLatch(1)
            // The latch is released by the refresh callback, so the test waits for the refresh to
            // finish.
            LicenseManager.refresh(true) { done.countDown() }
            assertTrue(done.await(30, TimeUnit.SECONDS))
            assertNull(LicenseManager.lease)
            return LicenseManager.statusText
        }
        StandInProcess.start(folder).use { assertEquals(StandInServer.REFUSAL, refresh()) }
        val down = refresh()
        // Once the `use` block has closed the process, the status is expected to contain
        // "refused".
        assertTrue(down, down.contains("refused", ignoreCase = true))
    }

    @Test fun anUpdateFoundOnResumeIsDownloadedVerifiedAndHandedToTheInstaller() {
        // The manifest offers release 16 of the apk built above.
        release(); HostSetup.archive(app, apk, 16)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        StandInProcess.start(folder).use {
            val a = main(consent = true).get()
            // The check that starts with the activity finds version 0.4.0.
            assertTrue(settle(30_000) { title() == "发现新版本 0.4.0" })
            assertTrue(dialogMessage().startsWith("修复到账播报"))
            press(AlertDialog.BUTTON_POSITIVE)
            val progress = a.updater.dialog!!
            assertTrue(settle(30_000) { shadowOf(a).peekNextStartedActivity() != null })
            val intent = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, intent.action)
            assertEquals(installer, intent.dataString)
            assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
            // The progress dialog is read after the installer intent appears and is expected to
            // show 100.
            assertEquals(100, progress.window!!.decorView.first(ProgressBar::class.java)!!.progress)
        }
    }

    @Test fun checksSayLatestOnlyWhenAskedFailOnABadPackageAndWhenTheServerIsDown() {
        HostSetup.archive(app, apk, 16)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        lateinit var a: MainActivity
        StandInProcess.start(folder).use {
            // Release 15 is expected to count as not newer, so the automatic check shows neither a
            // toast nor a dialog.
            release(code = 15)
            a = main(consent = true).get()
            assertTrue(settle(30_000) { a.updater.preferences.contains("checked") && !a.updater.checking })
            assertNull(toast()); assertNull(dialog())
            a.tap("会员充值"); a.tap("检查更新 · v0.3.2")
            assertTrue(settle(30_000) { toast() == "当前已是最新版本 v0.3.2" })
            // One manifest with an all-zero sha256, then one with the size off by one byte. Each
            // is offered but fails after the download.
            for (bad in listOf({ release(sha = "0".repeat(64)) }, { release(size = apk.length() + 1) })) {
                bad()
                a.tap("检查更新 · v0.3.2")
                assertTrue(settle(30_000) { title() == "发现新版本 0.4.0" })
                press(AlertDialog.BUTTON_POSITIVE)
                assertTrue(settle(30_000) { toast() == "更新包下载或校验失败，请稍后重试" })
                ShadowToast.reset()
            }
        }
        // No installer was started by any failed download. The server is stopped from here on, so
        // the next check cannot reach it.
        assertNull(shadowOf(a).nextStartedActivity)
        a.tap("检查更新 · v0.3.2")
        assertTrue(settle(30_000) { toast() == "暂时无法检查更新，请稍后重试" })
    }

    @Test fun withoutInstallPermissionTheUserIsSentToSettingsAndTheUpdateInstallsOnReturn() {
        release(); HostSetup.archive(app, apk, 16)
        StandInProcess.start(folder).use {
            val c = main(consent = true)
            val a = c.get()
            fun allow(): Intent {
                assertTrue(settle(30_000) { title() == "发现新版本 0.4.0" })
                press(AlertDialog.BUTTON_POSITIVE)
                assertTrue(settle(30_000) { title() == "允许安装示例应用更新" })
                a.tap("去允许")
                return shadowOf(a).nextStartedActivity
            }
            val settings = allow()
            // Settings for installs from unknown sources, opened for this package.
            assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.action)
            assertEquals("package:cn.valletix.mobile", settings.dataString)
            // Coming back without permission gives a toast and no install.
            c.pause().resume()
            assertEquals("未允许安装更新，可在使用状态页重新检查更新", toast())
            assertNull(shadowOf(a).nextStartedActivity)
            a.tap("会员充值"); a.tap("检查更新 · v0.3.2")
            allow()
            // With permission granted, the next resume hands the update straight to the installer.
            shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
            c.pause().resume()
            assertEquals(installer, shadowOf(a).nextStartedActivity.dataString)
        }
    }

    @Test fun theProviderServesOnlyUpdatePackagesReadOnly() {
        val provider = Robolectric.setupContentProvider(UpdateFileProvider::class.java, "cn.valletix.mobile.updates")
        // The secret file lies outside updates/, so no accepted path can reach it.
        File(app.cacheDir, "updates").apply { mkdirs() }.resolve("sampleapp-16.apk").writeText("package")
        File(app.cacheDir, "secret").writeText("secret")
        app.contentResolver.openFileDescriptor(Uri.parse(installer), "r")!!.use { fd ->
            assertEquals("package", FileInputStream(fd.fileDescriptor).readBytes().decodeToString())
            // The descriptor is read-only, so writing through it fails.
            assertThrows(IOException::class.java) { FileOutputStream(fd.fileDescriptor).write(1) }
        }
        // Expected rejections: ..%2F decodes into one segment holding '/', .. itself, a folder
        // other than apk, one segment, and three segments.
        for (path in listOf("apk/..%2Fsecret", "apk/..", "other/sampleapp-16.apk", "apk", "apk/x/sampleapp-16.apk")) {
            assertThrows(path, FileNotFoundException::class.java) { provider.openFile(Uri.parse("content://cn.valletix.mobile.updates/$path"), "r") }
        }
    }

    @Test fun aManifestBreakingARuleFailsTheManualCheckAndItsEdgesPass() {
        val a = main().get()
        fun check(edit: JSONObject.() -> Unit): String? {
            // The base manifest has a 64-character lowercase hex sha256 and size 1000. Each edit
            // changes one field.
            release(sha = "ab".repeat(32), size = 1000, edit = edit)
            ShadowToast.reset()
            a.updater.checkForUpdates(true)
            assertTrue(settle(30_000) { !a.updater.checking })
            // Returns the dialog title and dismisses the dialog if one shows, otherwise the latest
            // toast.
            return title()?.also { dialog()!!.dismiss() } ?: toast()
        }
        StandInProcess.start(folder).use {
            assertEquals("发现新版本 0.4.0", check {
                // Expected to pass at the edges: uppercase hex, size 50,000,000, minSdk 35, and a
                // different host with an android/ path.
                put("sha256", "AB".repeat(32)); put("size", 50_000_000); put("minSdk", 35)
                put("apkUrl", "https://storage.app.example/downloads/android/sampleapp.apk")
            })
            val rules = listOf<JSONObject.() -> Unit>(
                { put("sha256", "a".repeat(63)) }, { put("sha256", "g".repeat(64)) },
                { put("size", 0) }, { put("size", 50_000_001) },
                { put("apkUrl", "https://files.app.example/apk/sampleapp.apk") },
                { put("minSdk", 36) },
                { put("apkUrl", "https://evil.example/android/sampleapp.apk") },
            )
            // Expected failures: 63 characters, non-hex, size 0, 50,000,001, a path not under
            // android/, minSdk 36, and another host.
            rules.forEachIndexed { i, rule -> assertEquals("rule $i", "暂时无法检查更新，请稍后重试", check(rule)) }
        }
    }
}
