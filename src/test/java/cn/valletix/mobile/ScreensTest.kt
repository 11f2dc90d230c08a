/*
 * The screens around the big screen, tried as a user would: the start checks (StartChecksActivity)
 * from the home screen up to the lease with the licence stand-in's answer, retry, the expired
 * branch and the WeChat / Alipay guides; the promo pages (PromoActivity) from the home links; the
 * screenshot viewer (ScreenshotActivity). No lease that passes the check is ever set.
 */
package cn.valletix.mobile

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import app.core.LicenseManager
import app.core.StartChecksAction
import host.StandInProcess
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScreensTest {
    /**
     * Read on each use rather than held in a field.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val refused = "本地替身授权服务器：不发放授权"

    /**
     * HostSetup has to be installed again before each test, because Robolectric resets its shadows
     * between tests.
     */
    @Before fun setUp() = host()
    /**
     * The lease is static in LicenseManager; clearing it keeps one test's lease out of the next.
     */
    @After fun clear() { LicenseManager.lease = null }

    private fun next(): Intent = shadowOf(app).nextStartedActivity
    private fun toast() = ShadowToast.getTextOfLatestToast()
    /**
     * Reads the text of the first clip item; the !! fails the test when nothing was copied.
     */
    private fun clip() = (app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
    /**
     * The component is set to type so a home-link intent can be replayed; setup() runs the
     * activity up to resumed and visible.
     */
    private fun <T : Activity> open(type: Class<T>, intent: Intent): T =
        Robolectric.buildActivity(type, intent.setClass(app, type)).setup().get()

    /** The shown pictures under root that hold an image. */
    private fun images(root: View): List<ImageView> = when {
        // A hidden view and everything under it count as no pictures.
        !root.isShown -> emptyList()
        // An ImageView with no drawable does not count.
        root is ImageView -> listOfNotNull(root.takeIf { it.drawable != null })
        root is ViewGroup -> (0 until root.childCount).flatMap { images(root.getChildAt(it)) }
        else -> emptyList()
    }

    /** Clicks without running the main looper, so what the click itself shows can be read. */
    private fun Activity.click(text: String) = find(window.decorView, text)!!.performClick()

    /**
     * Taps a link on a fresh home screen and returns the intent it started, so the target screen
     * can be opened from it.
     */
    private fun homeLink(text: String): Intent {
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.tap(text)
        return shadowOf(main).nextStartedActivity
    }

    @Test fun startChecksStopAtTheLeaseWithTheServersAnswerAndRetry() {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("consent", true).commit()
        val checks = StandInProcess.start(File("target/t4-updates")).use {
            // A refresh left running by an earlier test would answer for this one.
            assertTrue(settle(30_000) { !LicenseManager.refreshing })
            val intent = homeLink("进入收款大屏")
            assertEquals(StartChecksActivity::class.java.name, intent.component!!.className)
            val checks = Robolectric.buildActivity(StartChecksActivity::class.java, intent).setup().get()
            // The screen's texts go into the failure message, so a timeout shows what was on
            // screen instead.
            assertTrue(checks.texts().toString(), settle(30_000) { checks.shows(refused) && checks.shows("[重试授权检查]") })
            // The checks stop at step one of four, the lease.
            assertTrue(checks.shows("第 1 / 4 步 · 使用授权"))
            // The retry starts a new refresh (the wait is shown) and shows its answer again.
            checks.click("重试授权检查")
            // Read straight after the click with no looper run: the wait text is up and the
            // earlier answer is gone.
            assertTrue(checks.shows("正在联网检查试用") && !checks.shows(refused))
            assertTrue(checks.texts().toString(), settle(30_000) { checks.shows(refused) })
            checks
        }
        // With the server down the retry shows the connection's error instead.
        checks.click("重试授权检查")
        // Waiting for the retry button again shows the second refresh has ended.
        assertTrue(settle(30_000) { !checks.shows(refused) && checks.shows("[重试授权检查]") })
        // The error on screen is LicenseManager's status text, and it is not blank.
        assertTrue(checks.texts().toString(), checks.shows(LicenseManager.statusText) && LicenseManager.statusText.isNotBlank())
    }

    @Test fun anExpiredLeaseOffersTheMembershipPage() {
        // Inactive and expired: this lease fails the check.
        LicenseManager.lease = JSONObject().put("active", false).put("expiresAt", System.currentTimeMillis() / 1000 - 60)
        // Opened with no intent, straight onto the expired lease.
        val checks = Robolectric.buildActivity(StartChecksActivity::class.java).setup().get()
        assertTrue(checks.texts().toString(), settle(30_000) { checks.shows("[查看使用状态]") })
        assertTrue(checks.shows("授权已到期"))
        checks.tap("查看使用状态")
        val intent = shadowOf(checks).nextStartedActivity
        // Tapping the button both finishes the checks and starts the home screen.
        assertTrue(checks.isFinishing)
        assertTrue(intent.getBooleanExtra("membership", false))
        // Replaying that intent on MainActivity shows the membership page.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        assertTrue(main.shows("开通金喇叭会员"))
    }

    @Test fun guidesShowPicturesAndOpenTheAppOrItsSettings() {
        // The controller is kept so the test can pause and resume the activity later.
        val controller = Robolectric.buildActivity(StartChecksActivity::class.java).setup()
        val checks = controller.get()
        // The guides are opened only once the lease step has settled.
        assertTrue(settle(30_000) { checks.shows("[重试授权检查]") })
        checks.tap("支付宝 · 通知设置图解")
        assertTrue(checks.shows("支付宝通知设置") && checks.shows("[打开支付宝]"))
        // Enlargeable pictures are told apart by a content description ending 点击放大; the Alipay
        // guide shows two.
        assertEquals(2, images(checks.window.decorView).count { it.contentDescription.endsWith("点击放大") })
        checks.tap("返回检查")
        assertTrue(settle(30_000) { checks.shows("[重试授权检查]") })
        checks.tap("微信 · 通知设置图解")
        val pictures = images(checks.window.decorView).filter { it.contentDescription.endsWith("点击放大") }
        assertEquals(2, pictures.size)
        pictures[0].performClick()
        // The first WeChat picture opens the screenshot viewer with guide wechat-1.
        assertEquals("wechat-1", next().getStringExtra("guide"))
        // Back from the picture the guide stays.
        controller.pause().resume()
        assertTrue(checks.shows("微信通知设置"))
        checks.tap("打开微信")
        // WeChat is not installed under Robolectric, so opening it ends in a toast.
        assertEquals("请先安装微信", toast())
        checks.tap("打开手机中微信的通知设置")
        val settings = next()
        assertEquals("android.settings.APP_NOTIFICATION_SETTINGS", settings.action)
        // The settings screen is asked for WeChat's package through the standard extra.
        assertEquals("com.tencent.mm", settings.getStringExtra("android.provider.extra.APP_PACKAGE"))
        // From here Robolectric throws when a started intent resolves to no activity.
        shadowOf(app).checkActivities(true)
        checks.tap("打开手机中微信的通知设置")
        // That failure is caught and turned into a toast.
        assertEquals("请在手机设置中打开微信通知", toast())
        // click does not run the looper, so the screen read next is what the click itself left.
        checks.click("返回检查")
        assertTrue(checks.shows("第 1 / 4 步 · 使用授权") && !checks.shows("微信通知设置"))
        checks.click("返回首页")
        // Back to home finishes the checks screen.
        assertTrue(checks.isFinishing)
    }

    @Test fun backgroundStepOpensTheAppDetailsAndCountsTheReviewOnReturn() {
        val controller = Robolectric.buildActivity(StartChecksActivity::class.java).setup()
        val checks = controller.get()
        StartChecksAction(checks, 5).invoke()
        // The action opens the app details screen for the app's own package.
        assertEquals("package:cn.valletix.mobile", next().dataString)
        // Not counted as reviewed until the user comes back from that screen.
        assertFalse(checks.backgroundReviewed)
        controller.pause().resume()
        // The resume that follows pause is the return from settings that counts the review.
        assertTrue(checks.backgroundReviewed)
        // No settings screen: counted as reviewed at once, nothing waits for a return.
        val other = Robolectric.buildActivity(StartChecksActivity::class.java).setup().get()
        shadowOf(app).checkActivities(true)
        StartChecksAction(other, 5).invoke()
        // With no screen to open, nothing waits for a return and the step is counted at once.
        assertTrue(other.backgroundReviewed && !other.waitingSettings)
    }

    @Test fun contactPageCopiesDialsAndLinksToDesktop() {
        // The link text has two spaces and › and is matched exactly.
        val intent = homeLink("联系客服  ›")
        assertEquals("contact", intent.getStringExtra("page"))
        // An unknown page falls back to the contact page, shown the same as the real one.
        for (page in listOf(intent, Intent().putExtra("page", "unknown"))) {
            val promo = open(PromoActivity::class.java, page)
            assertTrue(promo.shows("示例公众号") && promo.shows("13000000000"))
            // Exactly one visible picture on the contact page.
            assertEquals(1, images(promo.window.decorView).size)
        }
        val promo = open(PromoActivity::class.java, intent)
        images(promo.window.decorView)[0].performClick()
        // The picture opens the screenshot viewer on the official account.
        assertTrue(next().getBooleanExtra("officialAccount", false))
        promo.tap("复制公众号名称")
        // Clipboard and toast are checked as a pair in one assertion.
        assertEquals("示例公众号" to "已复制：示例公众号", clip() to toast())
        promo.tap("复制电话号码")
        assertEquals("13000000000" to "已复制：13000000000", clip() to toast())
        promo.tap("拨打客服电话")
        val dial = next()
        // Dialing uses ACTION_DIAL with a tel: URI.
        assertEquals(Intent.ACTION_DIAL to "tel:13000000000", dial.action to dial.dataString)
        promo.tap("电脑监控大屏  ›")
        assertEquals("desktop", next().getStringExtra("page"))
        // No app for the intent: a toast, no crash.
        shadowOf(app).checkActivities(true)
        promo.tap("拨打客服电话")
        // The failed start is caught and shown as a toast.
        assertEquals("没有可以打开的应用", toast())
        promo.tap("关闭")
        // Close finishes the page.
        assertTrue(promo.isFinishing)
    }

    @Test fun desktopPageShowsPictureVideoAndContact() {
        val intent = homeLink("电脑监控大屏  ›")
        val promo = open(PromoActivity::class.java, intent)
        assertTrue(promo.shows("电脑监控大屏把收款信息放到电脑屏幕上"))
        // The desktop page has exactly one picture, opening the desktop setup screenshot.
        images(promo.window.decorView).single().performClick()
        assertEquals("desktop", next().getStringExtra("setup"))
        promo.tap("观看演示视频")
        // The video is asked for by MIME type with ACTION_VIEW.
        assertEquals(Intent.ACTION_VIEW to "video/*", next().let { it.action to it.type })
        promo.tap("联系客服开通")
        // The contact button links to the contact page.
        assertEquals("contact", next().getStringExtra("page"))
        promo.tap("关闭")
        assertTrue(promo.isFinishing)
    }

    @Test fun screenshotsShowTheirPictureAndCloseOnTap() {
        listOf(
            Intent().putExtra("setup", "notification"),
            Intent().putExtra("guide", "wechat-1"),
            Intent().putExtra("officialAccount", true),
        ).forEach {
            // Each extra names a picture; each one opens to a single visible image.
            val shot = open(ScreenshotActivity::class.java, it)
            val picture = images(shot.window.decorView).single()
            assertFalse(shot.isFinishing)
            picture.performClick()
            // A tap on the picture closes the viewer.
            assertTrue(shot.isFinishing)
        }
        val missing = open(ScreenshotActivity::class.java, Intent().putExtra("setup", "missing"))
        // A setup name with no picture closes the viewer at once.
        assertTrue(missing.isFinishing)
        // The viewer tells the user with a toast before closing.
        assertEquals("图片无法打开", toast())
    }
}
