/*
 * Shows a full-screen, always-on display of today's received payments, with a clock, a status
 * banner, a daily total and a table of receipts. onCreate builds the view tree once through
 * render(). From then on, update() refreshes everything. It runs at the start of every second
 * through tick (ClockTicker) while the activity is resumed, and again whenever UpdateReceiver gets
 * the CHANGED broadcast. Both sources are started in onResume and stopped in onPause. update()
 * always refreshes the clock, the banner and the total. It rebuilds the receipt table only when a
 * signature of the receipts and the font setting changes. Rows not seen in the previous table are
 * animated in.
 */
package cn.valletix.mobile

import android.animation.ObjectAnimator
import android.app.Activity
import android.content.Context
import android.content.IntentFilter
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.animation.DecelerateInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.core.ClockTicker
import app.core.LicenseManager
import app.core.ReceiptDatabase
import app.core.ScreenClickListener
import app.core.UiStyles
import app.core.UpdateReceiver
import app.core.WealthBorderLayout
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.ZonedDateTime
import java.time.format.DateTimeFormatter
import java.util.Locale

class BigScreenActivity : Activity() {
    /**
     * Created on first use, so getSharedPreferences is called only after the activity has a
     * context.
     */
    private val settings by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private lateinit var root: LinearLayout
    private lateinit var clock: TextView
    private lateinit var dateLabel: TextView
    private lateinit var status: TextView
    private lateinit var total: TextView
    private lateinit var table: LinearLayout
    private lateinit var store: ReceiptDatabase
    /**
     * Compact text of the last table that was drawn. update() compares against it to skip
     * rebuilding identical rows every tick.
     */
    private var lastSignature = ""
    /**
     * Stays false until the first table is built, so receipts already present at launch are not
     * animated.
     */
    private var receiptsLoaded = false
    /**
     * Receipt ids in the table now on screen. They are compared with the next query's ids to find
     * newly arrived receipts.
     */
    private var displayedIds: Set<String> = emptySet()
    @JvmField val handler = Handler(Looper.getMainLooper())

    /**
     * Runs update() and re-posts itself for the start of the next whole second, so it keeps
     * firing until onPause removes it from the handler.
     */
    private val tick = ClockTicker(this)
    /**
     * Runs update() as soon as the broadcast arrives, without waiting for the next tick.
     */
    private val receiver = UpdateReceiver(this)

    /**
     * render() needs store to exist, because it ends by calling update(), which queries the
     * database.
     */
    override fun onCreate(savedInstanceState: Bundle?) { super.onCreate(savedInstanceState); LicenseManager.instance.init(this); store = ReceiptDatabase(this); window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY; render() }
    override fun onDestroy() { store.close(); super.onDestroy() }
    /**
     * Stops both refresh sources, so update() does not run while the activity is in the
     * background.
     */
    override fun onPause() { handler.removeCallbacks(tick); unregisterReceiver(receiver); super.onPause() }
    /**
     * From API 33 the receiver is registered with RECEIVER_NOT_EXPORTED, so it is not exported to
     * other apps. Older versions use the overload without flags.
     */
    override fun onResume() { super.onResume(); if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, IntentFilter("cn.valletix.mobile.CHANGED"), Context.RECEIVER_NOT_EXPORTED) else @Suppress("DEPRECATION") registerReceiver(receiver, IntentFilter("cn.valletix.mobile.CHANGED")); handler.post(tick) }

    /**
     * Builds the whole view tree top to bottom: the header, the status banner, the column
     * headings, the scrolling table body and the footer. It also assigns the lateinit views that
     * update() writes to.
     */
    private fun render() {
        root = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setBackgroundColor(UiStyles.colorIvory) }
        setContentView(root)

        val header = WealthBorderLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            clipChildren = false
            clipToPadding = false
            setPadding(dp(10), dp(8), dp(10), dp(16))
        }
        root.addView(header)
        val topBar = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(topBar, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(28)))
        dateLabel = text("", 12f, UiStyles.colorMutedBrown)
        topBar.addView(dateLabel, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        clock = text("", 18f, -9285614, true).apply {
            typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            gravity = Gravity.RIGHT or Gravity.CENTER_VERTICAL
            maxLines = 1
            fontFeatureSettings = "tnum"
        }
        topBar.addView(clock, LinearLayout.LayoutParams(dp(100), LinearLayout.LayoutParams.MATCH_PARENT))

        val meta = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        header.addView(meta, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        meta.addView(UiStyles.loadBrandIcon(this, "logo", 76))
        meta.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(10), 0, 0, 0)
            addView(text("星河账本", 28f, -9285614, true).apply { maxLines = 1 })
            addView(text("微信公众号搜索：星河记账", 13f, UiStyles.colorGreen, true).apply { setPadding(0, dp(5), 0, 0) })
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))

        // Uses a fixed width for each digit ("tnum") and auto-sizes between 28 and 46 in steps of
        // 1, so the long number stays on one line inside its 64 dp height.
        header.addView(text("13000000000", 46f, -9285614, true).apply {
            val condensedBold = Typeface.create("sans-serif-condensed", Typeface.BOLD)
            // Weight 900 on a typeface needs API 28. Earlier versions fall back to plain condensed
            // bold.
            typeface = if (Build.VERSION.SDK_INT >= 28) Typeface.create(condensedBold, 900, false) else condensedBold
            paint.isFakeBoldText = true
            fontFeatureSettings = "tnum"
            gravity = Gravity.CENTER
            maxLines = 1
            setAutoSizeTextTypeUniformWithConfiguration(28, 46, 1, 2)
            contentDescription = "联系电话 13000000000"
        }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(64)))

        // Starts hidden. update() shows it only when it has a non-blank message.
        status = text("", 12f, UiStyles.colorRed).apply { visibility = View.GONE; setPadding(dp(12), dp(7), dp(12), dp(7)); setBackgroundColor(-3369) }
        root.addView(status)

        root.addView(LinearLayout(this).apply {
            setPadding(dp(10), 0, dp(10), 0)
            setBackgroundColor(UiStyles.colorGreen)
            // These weights (.95, .6, 1.95, .8) must match the weights of each row's cells in
            // update(), or the headings will not line up over the columns.
            listOf("时间" to .95f, "方式" to .6f, "到账金额" to 1.95f, "状态" to .8f).forEach { (label, w) ->
                addView(text(label, 12f, -1, true), LinearLayout.LayoutParams(0, dp(38), w))
            }
        })

        val body = FrameLayout(this)
        root.addView(body, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        // Added to the FrameLayout before the ScrollView, so this watermark text is drawn behind
        // the table.
        body.addView(text("招财进宝", 54f, 0x14725012, true).apply { gravity = Gravity.CENTER }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        table = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        body.addView(ScrollView(this).apply { addView(table); isFillViewport = true }, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        root.addView(LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL; setPadding(dp(12), dp(8), dp(10), dp(8)); setBackgroundColor(-3369)
            total = text("", 12f, UiStyles.colorGreen, true)
            addView(total, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            addView(Button(this@BigScreenActivity).apply {
                text = "退出大屏"; textSize = 13f; isAllCaps = false
                setTextColor(-9285614); background = UiStyles.gradientBackground(this@BigScreenActivity); minWidth = 0; minimumWidth = 0; setPadding(dp(8), 0, dp(8), 0)
                setOnClickListener(ScreenClickListener(this@BigScreenActivity, 0))
            }, LinearLayout.LayoutParams(dp(84), dp(44)))
        })
        // Clearing the signature makes sure the update() call right after rebuilds the table in
        // the newly created views.
        lastSignature = ""; update()
    }

    private fun text(s: String, sp: Float = 14f, color: Int = UiStyles.colorDarkBrown, bold: Boolean = false) = TextView(this).apply {
        text = s; textSize = sp; setTextColor(color); gravity = Gravity.CENTER_VERTICAL; if (bold) typeface = Typeface.DEFAULT_BOLD
    }
    /**
     * Divides cents by 100 and keeps two decimals. For example, 12345 cents gives "123.45".
     */
    private fun money(cents: Long) = String.format(Locale.CHINA, "%.2f", cents / 100.0)
    /**
     * Converts dp to pixels and truncates. For example, 10 dp at density 2.0 gives 20 px.
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    fun update() {
        // Returns early if a tick or broadcast arrives before render() has run or after the
        // activity is destroyed.
        if (!::root.isInitialized || isDestroyed) return
        val now = ZonedDateTime.now(ZoneId.of("Asia/Shanghai"))
        clock.text = now.format(DateTimeFormatter.ofPattern("HH:mm:ss"))
        dateLabel.text = now.format(DateTimeFormatter.ofPattern("MM月dd日"))
        // Only the first true condition is shown. A paused monitor outranks an invalid lease,
        // which outranks a disconnected listener, which outranks pending items.
        val info = when {
            !settings.getBoolean("monitor", true) -> "监听已暂停，请返回首页重新开启"
            !LicenseManager.instance.isLeaseValid() -> "试用或会员授权已失效，请返回首页处理"
            !ReceiptListener.connected -> "通知监听已断开，请返回首页重新开启"
            store.pendingCount() > 0 -> "${store.pendingCount()} 条历史／异常通知待核对 · 新到账自动显示"
            else -> ""
        }
        status.text = info; status.visibility = if (info.isBlank()) View.GONE else View.VISIBLE
        val (count, cents) = store.todaySummary()
        total.text = "今日 $count 笔  ·  合计 ¥${money(cents)}\n以渠道账单为准"
        val zone = ZoneId.of("Asia/Shanghai")
        // Gets the epoch milliseconds of today's midnight in Shanghai. Together with
        // Long.MAX_VALUE, this asks for every receipt from today, up to 200 of them.
        val today = LocalDate.now(zone).atStartOfDay(zone).toInstant().toEpochMilli()
        val receipts = ReceiptDatabase.queryReceipts(store, today, Long.MAX_VALUE, "", "", 200, 12)
        // Includes the screenFont setting, so changing the font size rebuilds the rows even when
        // the receipts are unchanged.
        val signature = receipts.joinToString { "${it.id}:${it.time}:${it.cents}:${it.channel}" } + settings.getInt("screenFont", 32)
        if (signature == lastSignature) return

        // receipts not shown in the previous render get a highlight animation
        val incomingIds = receipts.mapTo(mutableSetOf()) { it.id }
        // On the first load nothing is marked fresh. After that, the fresh set is the ids that
        // were missing from the previous table. For example, if {a,b} was shown and the query
        // returns {a,b,c}, only c is animated. If the previous table was empty, every incoming id
        // counts as fresh.
        val freshIds: Set<String> = when {
            !receiptsLoaded -> emptySet()
            displayedIds.isEmpty() -> incomingIds
            else -> incomingIds - displayedIds
        }
        displayedIds = receipts.mapTo(mutableSetOf()) { it.id }
        receiptsLoaded = true
        lastSignature = signature
        // The table is rebuilt in full. Old rows are dropped rather than updated in place.
        table.removeAllViews()
        // With no receipts, a placeholder is shown. Because the signature has already been saved,
        // the placeholder stays until the receipts change.
        if (receipts.isEmpty()) {
            table.addView(text("等待新的收款到账通知", 22f, UiStyles.colorMutedBrown, true).apply { gravity = Gravity.CENTER; setPadding(dp(12), dp(52), dp(12), dp(52)) })
            return
        }
        receipts.forEach { receipt ->
            val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL; setPadding(dp(10), dp(10), dp(10), dp(10)) }
            val time = Instant.ofEpochMilli(receipt.time).atZone(zone).format(DateTimeFormatter.ofPattern("HH:mm:ss"))
            row.addView(text(time, 14f, UiStyles.colorDarkBrown, true).apply { typeface = Typeface.create("sans-serif-condensed", Typeface.BOLD); maxLines = 1; setAutoSizeTextTypeUniformWithConfiguration(12, 14, 1, 2) }, LinearLayout.LayoutParams(0, dp(50), .95f))
            row.addView(LinearLayout(this).apply {
                gravity = Gravity.CENTER_VERTICAL
                // Any channel other than the 微信 string gets the alipay icon.
                addView(UiStyles.loadBrandIcon(this@BigScreenActivity, if (receipt.channel == "微信") "wechat" else "alipay", 21))
            }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .6f))
            // Font size comes from the screenFont setting (default 32). Auto-sizing lets the
            // amount shrink to 14 but no further, so large sums fit on one line.
            val amount = text("¥${money(receipt.cents)}", settings.getInt("screenFont", 32).toFloat(), UiStyles.colorRed, true).apply {
                maxLines = 1
                setAutoSizeTextTypeUniformWithConfiguration(14, settings.getInt("screenFont", 32), 1, 2)
            }
            row.addView(amount, LinearLayout.LayoutParams(0, dp(50), 1.95f))
            row.addView(text("已到账", 11f, UiStyles.colorGreen, true), LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, .8f))
            table.addView(row)
            // A 1 dp divider with full width is added after each row.
            table.addView(View(this).apply { setBackgroundColor(UiStyles.colorTan) }, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, dp(1)))

            // A fresh row fades in from 25% opacity and slides down 18 dp over 420 ms. Its
            // background fades from a highlight color to ivory over 1800 ms. The amount shrinks
            // from 120% with a slight overshoot over 600 ms.
            if (receipt.id in freshIds) {
                row.alpha = .25f
                row.translationY = -dp(18).toFloat()
                row.animate().alpha(1f).translationY(0f).setDuration(420).setInterpolator(DecelerateInterpolator()).start()
                ObjectAnimator.ofArgb(row, "backgroundColor", 0xFFFFDC80.toInt(), UiStyles.colorIvory).apply {
                    duration = 1800
                    start()
                }
                amount.scaleX = 1.2f
                amount.scaleY = 1.2f
                amount.animate().scaleX(1f).scaleY(1f).setDuration(600).setInterpolator(OvershootInterpolator(1.5f)).start()
            }
        }
    }

    companion object {
        @JvmStatic fun onViewClick(activity: BigScreenActivity, v: View) { activity.run { finish() } }
    }
}
