/*
 * The main screen's jobs through MainActivity as a user drives it: the home screen, the consent
 * prompt, today's totals, the pending review (stopped by the lease check), the receipt list with
 * its paging and detail, the summary and its filters, and the setup page; then the tab bar and
 * empty-state branches they rest on. Receipts are put in the database directly; no lease is set.
 */
package cn.valletix.mobile

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.Spinner
import app.core.Receipt
import app.core.ReceiptDatabase
import java.time.LocalDate
import java.time.ZoneId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/**
 * Each test builds a fresh MainActivity with start() and drives it by its visible texts. Receipts
 * and candidates go straight into ReceiptDatabase, so every assertion checks what the screen reads
 * back from the store.
 */
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    /**
     * Taken once per test instance, so helpers and tests share one application object.
     */
    private val app = RuntimeEnvironment.getApplication()
    private val store by lazy { ReceiptDatabase(app) }
    private val prefs get() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * One instant for the whole test, so receipts inserted at `now` all fall on the same day and
     * time.
     */
    private val now = System.currentTimeMillis()
    /**
     * Every day boundary the tests build, such as `yesterday` and the fixed dates in the paging
     * test, is taken in this zone.
     */
    private val zone = ZoneId.of("Asia/Shanghai")
    /**
     * One hour before the start of today. For example, if today starts at 00:00, this lands at
     * 23:00 of the previous day, so a receipt at this time counts as yesterday and never as today.
     */
    private val yesterday = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli() - 3600_000

    @Before fun setUp() = host()
    @After fun close() = store.close()

    /**
     * The intent is optional so the launcher intent can be passed through. idle() runs after
     * setup, so the screen is read only once that call returns.
     */
    private fun start(intent: Intent? = null) = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().also { idle() }
    private fun receipt(id: String, channel: String, cents: Long, time: Long, payer: String = "") =
        store.insertReceipt(Receipt(id, channel, cents, time, payer))
    /**
     * Null when no dialog is showing, or when the dialog has no title.
     */
    private fun title() = dialog()?.let { shadowOf(it).title?.toString() }
    private fun MainActivity.next() = shadowOf(this).nextStartedActivity
    /**
     * Reads the text that comes right after the heading in texts() order. If the heading is
     * missing, indexOf gives -1 and element 0 is read instead.
     */
    private fun MainActivity.badge(heading: String) = texts().let { it[it.indexOf(heading) + 1] }
    /**
     * Depth-first, with the view itself before its children, so results follow layout order. This
     * is why the filter dialog's two spinners are reached as index 0 and 1.
     */
    private fun <T : View> View.all(type: Class<T>): List<T> =
        (if (type.isInstance(this)) listOf(type.cast(this)) else emptyList()) +
            ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).all(type) } } ?: emptyList())
    /**
     * Clicks list row `index` with no row view and id 0, then calls idle() so the click's result
     * is on screen.
     */
    private fun pick(dialog: AlertDialog, index: Int) = dialog.listView.run { performItemClick(null, index, 0) }.also { idle() }

    /**
     * The package's launch intent must resolve to MainActivity and open the home screen with the
     * consent prompt still showing.
     */
    @Test fun launcherOpensTheHomeScreen() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, launch.component!!.className)
        val home = start(launch)
        assertTrue(home.texts().containsAll(listOf("金喇叭", "[进入收款大屏]", "[手动设置通知与后台]", "请先阅读并同意使用说明")))
    }

    @Test fun gatedActionsWaitForConsent() {
        val home = start()
        for (action in listOf("一键开启", "进入收款大屏", "会员充值")) {
            home.tap(action)
            // The action is the assertion message, so a failure names the button whose tap skipped
            // the prompt.
            assertEquals(action, "开启收款通知监听", title())
            press(AlertDialog.BUTTON_NEGATIVE)
            assertNull(home.next())
        }
        assertTrue(home.shows("收款到账，金喇叭播报"))
        assertFalse(prefs.getBoolean("consent", false))

        // Agreeing stores consent and goes on to StartChecksActivity. After that, the same tap
        // goes there with no dialog.
        home.tap("进入收款大屏")
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(prefs.getBoolean("consent", false))
        assertEquals(StartChecksActivity::class.java.name, home.next().component!!.className)
        home.tap("进入收款大屏")
        assertEquals(StartChecksActivity::class.java.name, home.next().component!!.className)
    }

    @Test fun homeShowsTodaysTotalsAndPendingCount() {
        receipt("a", "微信", 1250, now)
        receipt("b", "支付宝", 800, now)
        receipt("old", "微信", 300, yesterday)
        // The 300-cent receipt from yesterday is left out: 1250 + 800 = 2050 cents gives ¥ 20.50
        // from 2 receipts.
        assertTrue(start().texts().containsAll(listOf("¥ 20.50", "2 笔收款 · 明确到账通知自动登记")))
        store.recordCandidate("k", "f", "微信", 500, now, "", false)
        // A second activity is built because the first one has already drawn its counts.
        assertTrue(start().shows("2 笔收款 · 1 条历史／异常通知待核对"))
    }

    @Test fun pendingReviewIgnoresAndStopsRegisteringWithoutLease() {
        store.recordCandidate("k1", "f1", "微信", 500, now, "", false)
        store.recordCandidate("k2", "f2", "支付宝", 700, now - 1000, "", false)
        val home = start()
        home.tap("核对通知记录")
        assertEquals("历史／异常通知（2）", title())
        pick(dialog()!!, 0)
        // Picking an item asks for confirmation. The negative button removes it from the pending
        // list (2 → 1) without registering a receipt.
        assertEquals("请先核对渠道账单", title())
        press(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(1L, store.pendingCount())
        assertTrue(home.shows("0 笔收款 · 1 条历史／异常通知待核对"))

        home.tap("核对通知记录")
        assertEquals(1, dialog()!!.listView.count)
        pick(dialog()!!, 0)
        // With no lease, confirming registers nothing: a toast shows, pending stays 1, today's
        // count stays 0, and the 开启收款通知监听 dialog opens and leads to the membership page.
        press(AlertDialog.BUTTON_POSITIVE)
        assertEquals("请先联网同步有效的试用或会员授权", ShadowToast.getTextOfLatestToast())
        assertEquals(1L, store.pendingCount())
        assertEquals(0L, store.todaySummary().first)
        assertEquals("开启收款通知监听", title())
        press(AlertDialog.BUTTON_POSITIVE)
        assertTrue(home.shows("开通金喇叭会员"))
    }

    @Test fun receiptListPagesPastTwoHundredAndShowsDetail() {
        val day2 = LocalDate.of(2024, 5, 2).atTime(12, 0).atZone(zone).toInstant().toEpochMilli()
        // Five on 5月2日, 200 on 5月1日; the last fifteen share one time across the page boundary.
        for (i in 0 until 205) {
            // i < 5 falls on 5月2日 at 12:00 minus i seconds. The rest fall one day earlier minus
            // min(i, 190) seconds, so i = 190…204 all share one time.
            val time = if (i < 5) day2 - i * 1000 else day2 - 86_400_000 - minOf(i, 190) * 1000
            receipt("r%03d".format(i), if (i % 2 == 0) "微信" else "支付宝", 100L + i, time, if (i == 0) "张三" else "")
        }
        val home = start()
        home.tap("查看流水")
        val list = home.window.decorView.all(ListView::class.java).single()
        // First page: 200 receipts plus 2 date headers = 202 rows.
        assertEquals(202, list.count)
        // Scrolling to the last row loads the rest: 205 receipts plus the same 2 headers = 207.
        list.setSelection(list.count - 1)
        idle()
        assertEquals(207, list.count)
        // Each row is a Pair. Header rows have a null second part and hold the date label in the
        // first.
        val rows = (0 until list.count).map { list.adapter.getItem(it) as Pair<*, *> }
        assertEquals(listOf("2024年05月02日", "2024年05月01日"), rows.filter { it.second == null }.map { it.first })
        // 205 distinct ids show that the 15 receipts tied at one time were neither repeated nor
        // lost across the 200-receipt page boundary.
        assertEquals(205, rows.mapNotNull { (it.second as Receipt?)?.id }.toSet().size)

        list.setSelection(0)
        idle()
        // r000 is 100 cents with payer 张三. r001 is 101 cents with an empty payer, which the detail
        // is expected to show as 通知未提供.
        for ((amount, payer) in listOf("¥1.00" to "张三", "¥1.01" to "通知未提供")) {
            (find(list, amount)!!.parent as View).performClick()
            idle()
            assertEquals("收款详情", title())
            assertTrue(dialogMessage(), dialogMessage().contains("付款人：$payer"))
            press(AlertDialog.BUTTON_POSITIVE)
        }
    }

    @Test fun summaryTotalsTodayAndFollowsFilters() {
        receipt("a", "微信", 1250, now)
        receipt("b", "支付宝", 800, now)
        receipt("c", "微信", 300, yesterday)
        val home = start()
        home.tap("收摊汇总")
        assertEquals("收摊汇总", title())
        // Today covers only a and b: 1250 + 800 = 2050 cents, split per channel.
        assertTrue(dialogMessage(), dialogMessage().startsWith("今天 · 全部渠道\n\n监听到账：¥20.50\n笔数：2笔\n\n微信：¥12.50（1笔）\n支付宝：¥8.00（1笔）"))

        press(AlertDialog.BUTTON_NEUTRAL)
        assertEquals("筛选流水", title())
        // Sets the period and channel spinners by position and the single search box, then
        // confirms.
        fun filter(period: Int, channel: Int, search: String) {
            val view = dialog()!!.window!!.decorView
            view.all(Spinner::class.java).let { it[0].setSelection(period); it[1].setSelection(channel) }
            view.all(EditText::class.java).single().setText(search)
            press(AlertDialog.BUTTON_POSITIVE)
        }
        filter(1, 1, "")
        // Period 1 with channel 1 is expected to match only c, the 300-cent WeChat receipt from
        // yesterday.
        assertTrue(dialogMessage(), dialogMessage().startsWith("昨天 · 微信\n\n监听到账：¥3.00\n笔数：1笔"))
        press(AlertDialog.BUTTON_NEUTRAL)
        filter(2, 0, " 12.5 ")
        // Period 2 with the padded search " 12.5 " is expected to match only a (1250 cents).
        assertTrue(dialogMessage(), dialogMessage().startsWith("近7天 · 全部渠道\n\n监听到账：¥12.50\n笔数：1笔"))
        press(AlertDialog.BUTTON_POSITIVE)
        // The home tab's 收摊汇总 starts again from today and all channels.
        home.tap("收摊汇总")
        assertTrue(dialogMessage().startsWith("今天 · 全部渠道\n\n监听到账：¥20.50"))
    }

    @Test fun setupPageBadgesSwitchesPicturesAndTutorials() {
        prefs.edit().putBoolean("consent", true).putBoolean("monitor", false).commit()
        val home = start()
        home.tap("手动设置通知与后台")
        // Consent is on and monitoring is off before the activity is built, and the badges are
        // read from that state.
        assertEquals("已关闭", home.badge("1. 通知使用权"))
        assertEquals("待确认", home.badge("2. 后台运行"))
        assertEquals("已开启", home.badge("4. 到账语音播报"))
        home.tap("我已按图开启后台运行")
        // Each tap flips the stored backgroundConfirmed flag. The badge goes from 待确认 to 已开启 ·
        // 手动确认 and then to 已关闭 · 手动确认.
        assertEquals("已开启 · 手动确认", home.badge("2. 后台运行"))
        assertTrue(prefs.getBoolean("backgroundConfirmed", false))
        home.tap("我已按图开启后台运行")
        assertEquals("已关闭 · 手动确认", home.badge("2. 后台运行"))
        home.tap("识别到账通知后自动播报")
        assertEquals("已关闭", home.badge("4. 到账语音播报"))
        assertFalse(prefs.getBoolean("voice", true))

        val caption = "开启「授予通知使用权」，通知类型按图核对"
        home.tap("查看设置图解")
        assertTrue(home.shows(caption))
        // The pictures are found by content description. Only the one currently shown is clicked,
        // so `single` fails if none or several are visible.
        val pictures = ArrayList<View>().also { home.window.decorView.findViewsWithText(it, "点击放大", View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION) }
        pictures.single { it.isShown }.performClick()
        // Checks that the started activity is ScreenshotActivity and returns its "setup" extra.
        fun opened() = home.next().let { assertEquals(ScreenshotActivity::class.java.name, it.component!!.className); it.getStringExtra("setup") }
        assertEquals("notification", opened())
        home.tap("收起设置图解")
        assertFalse(home.shows(caption))

        val tutorials = mapOf(
            "微信 · 通知开启教程" to "wechat-notification", "微信 · 显示详情教程" to "wechat-detail",
            "支付宝 · 通知开启教程" to "alipay-notification", "支付宝 · 通知详情教程" to "alipay-detail",
        )
        // Each tutorial button must open ScreenshotActivity with its own setup name.
        for ((button, name) in tutorials) { home.tap(button); assertEquals(name, opened()) }

        // Finishing setup turns monitoring back on before opening the big screen.
        home.tap("设置完成，进入收款大屏")
        assertTrue(prefs.getBoolean("monitor", false))
        assertEquals(BigScreenActivity::class.java.name, home.next().component!!.className)
    }

    @Test fun tabBarFirstItemAndEmptyStates() {
        val home = start()
        home.tap("核对通知记录")
        // With no candidates, the review shows a toast instead of a dialog.
        assertEquals("暂无待核对通知", ShadowToast.getTextOfLatestToast())
        home.tap("查看流水")
        assertTrue(home.shows("暂无收款记录"))
        assertFalse(home.shows("收摊汇总"))
        // Off the home tab the first item goes home instead of opening the summary.
        home.tap("返回首页")
        // On the list tab, the first item switches tabs and opens no summary dialog.
        assertNull(dialog())
        assertTrue(home.texts().containsAll(listOf("收款到账，金喇叭播报", "收摊汇总")))
        home.tap("手动设置通知与后台")
        home.tap("返回首页")
        assertTrue(home.shows("收款到账，金喇叭播报"))
    }
}
