/*
 * Runs the checks before the big screen, one step at a time: 0 the trial or membership lease from
 * LicenseManager, 1 notification access and the listener's connection, 2 background running, 3 the
 * media volume. check() stops at the first step not met and shows it through needs(); when all are
 * met, StartChecksTask step 1 calls enter(), which turns "monitor" on and opens BigScreenActivity.
 * showGuide() shows WeChat's or Alipay's notification setup pictures instead. Buttons run
 * StartChecksAction, LaunchAppAction or ActivityAction through DelegateClickListener kinds 2 and 3;
 * ChecksClickListener and RouteClickListener route the other taps to the companion's handlers.
 */
package cn.valletix.mobile

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.media.AudioManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.service.notification.NotificationListenerService
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import app.core.ActivityAction
import app.core.ChecksClickListener
import app.core.DelegateClickListener
import app.core.LaunchAppAction
import app.core.LicenseManager
import app.core.RouteClickListener
import app.core.StartChecksAction
import app.core.StartChecksTask
import app.core.UiStyles
import app.core.WealthBorderLayout

class StartChecksActivity : Activity() {
    /**
     * True while the lease refresh started by check() has not answered yet, so it is started once.
     */
    @JvmField var refreshing = false
    /**
     * Set by StartChecksTask step 2 from LicenseManager's answer; only a valid lease sets it.
     */
    @JvmField var authorizationReady = false
    /**
     * Set by StartChecksAction 5 before the app details settings open; onResume reads it.
     */
    @JvmField var waitingSettings = false
    @JvmField var backgroundReviewed = false
    /**
     * Re-checks made while access is granted but the listener is not connected yet.
     */
    @JvmField var waitCount = 0
    /**
     * The rebind is asked for once per round of waiting; StartChecksAction 6 clears it.
     */
    @JvmField var repairAttempted = false
    /**
     * True while showGuide's page is shown, so returning from a picture or an app keeps it.
     */
    private var guideShown = false
    private val settings by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private val handler = Handler(Looper.getMainLooper())
    private lateinit var body: ScrollView
    private lateinit var content: LinearLayout
    private val steps = listOf("使用授权", "通知使用权", "后台运行", "媒体音量")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = UiStyles.colorCream
        LicenseManager.instance.init(this)
        render()
        check()
    }

    override fun onResume() {
        super.onResume()
        // Back from the app details settings opened by StartChecksAction 5: that counts as
        // reviewed.
        if (waitingSettings) {
            waitingSettings = false
            backgroundReviewed = true
        }
        // Back from any settings screen the checks are run again, unless the guide is shown.
        if (!guideShown) check()
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    /**
     * Builds the header and the scrolling body that needs() and showGuide() fill.
     */
    private fun render() {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(UiStyles.colorCream)
        }
        setContentView(root)
        val header = WealthBorderLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(dp(12), dp(8), dp(12), dp(12))
        }
        root.addView(header)
        header.addView(UiStyles.loadBrandIcon(this, "logo", 55))
        header.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), 0, 0, 0)
            addView(label("进入收款大屏", 24f, Color.rgb(0x72, 0x50, 0x12), true))
            addView(label("依次检查授权、通知、后台和音量", 11f, UiStyles.colorMutedBrown))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(20))
        }
        body = ScrollView(this).apply { isFillViewport = true; addView(content) }
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * Walks the four steps in order and shows the first one not met. Every call first drops the
     * re-checks still waiting in the handler, so only one is ever pending.
     */
    fun check() {
        // A refresh answer can arrive after the screen was left; nothing may open the big screen
        // then.
        if (isFinishing || isDestroyed) return
        handler.removeCallbacksAndMessages(null)
        // 0: without a lease that LicenseManager accepts the checks stop here. StartChecksTask
        // step 2 applies the refresh's answer and shows the result with needs(0, ...).
        if (!authorizationReady) {
            if (!refreshing) {
                refreshing = true
                LicenseManager.instance.refresh(false, StartChecksAction(this, 2))
            }
            needs(0, "正在联网检查试用 / 会员授权，请稍候…", "重新检查", StartChecksAction(this, 3))
            return
        }
        // 1: notification access, then the listener's connection.
        val component = ComponentName(this, ReceiptListener::class.java)
        if (!notificationGranted(component)) {
            needs(1, "请为金喇叭开启「通知使用权」，用于读取微信、支付宝的到账通知。", "打开通知使用权", StartChecksAction(this, 4))
            return
        }
        if (!ReceiptListener.connected) {
            // After 3 seconds without a connection the system is asked once to bind the listener
            // again; after 8 the user is sent to switch the access off and on.
            if (waitCount >= 3 && !repairAttempted) {
                repairAttempted = true
                runCatching { NotificationListenerService.requestRebind(component) }
            }
            if (waitCount < 8) {
                needs(1, "通知使用权已开启，正在等待监听连接…", "重新检查", StartChecksAction(this, 3))
                handler.postDelayed(StartChecksTask(this, 0), 1000)
            } else {
                needs(1, "通知监听未能连接。请在通知使用权中关闭金喇叭，再重新开启。", "重新开启通知使用权", StartChecksAction(this, 6))
            }
            return
        }
        // 2: no system API reads the vendor's background setting, so the user reviews it.
        if (!backgroundReviewed) {
            needs(2, "请在应用详情 → 耗电管理中允许金喇叭后台运行（设为不限制），锁屏后才能继续播报。核对后返回本页。", "打开应用详情设置", StartChecksAction(this, 5))
            return
        }
        // 3: announcements play on the music stream.
        val audioManager = getSystemService(AUDIO_SERVICE) as AudioManager
        if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) < audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2) {
            needs(3, "媒体音量低于一半，到账播报可能听不清。", "调高音量并进入大屏", ActivityAction(audioManager, this, 3))
            return
        }
        handler.post(StartChecksTask(this, 1))
    }

    /**
     * Turns listening on and replaces this screen with the big screen.
     */
    fun enter() {
        settings.edit().putBoolean("monitor", true).apply()
        startActivity(Intent(this, BigScreenActivity::class.java))
        finish()
    }

    /**
     * Shows which of the four steps is not met, the message and a button running action, then
     * the WeChat and Alipay guides and the way back home.
     */
    fun needs(step: Int, message: String, buttonText: String, action: () -> Unit) {
        if (isFinishing || isDestroyed) return
        guideShown = false
        content.removeAllViews()
        body.scrollTo(0, 0)
        val row = LinearLayout(this)
        steps.forEachIndexed { index, title ->
            val done = index < step
            row.addView(label(if (done) "✓ $title" else title, 12f, when {
                done -> UiStyles.colorGreen
                index == step -> Color.rgb(0x72, 0x50, 0x12)
                else -> UiStyles.colorMutedBrown
            }, index == step).apply {
                gravity = Gravity.CENTER
                maxLines = 1
                background = UiStyles.roundedBox(this@StartChecksActivity, 8, when {
                    done -> 0xFFE4F3E7.toInt()
                    index == step -> Color.rgb(255, 245, 213)
                    else -> 0xFFEEE9DF.toInt()
                })
            }, LinearLayout.LayoutParams(0, dp(36), 1f).apply { if (index > 0) leftMargin = dp(6) })
        }
        content.addView(row)
        card().apply {
            addView(label("第 ${step + 1} / ${steps.size} 步 · ${steps[step]}", 18f, UiStyles.colorDarkBrown, true))
            addView(label(message, 14f, UiStyles.colorMutedBrown).apply { setPadding(0, dp(8), 0, 0) })
            button(this, buttonText).setOnClickListener(DelegateClickListener(action, 2))
        }
        content.addView(label("微信、支付宝自己的通知也要开启，通知栏要能显示金额。", 13f, UiStyles.colorMutedBrown).apply {
            setPadding(0, dp(16), 0, 0)
        })
        button(content, "微信 · 通知设置图解").setOnClickListener(DelegateClickListener(StartChecksAction(this, 7), 3))
        button(content, "支付宝 · 通知设置图解").setOnClickListener(DelegateClickListener(StartChecksAction(this, 8), 3))
        button(content, "返回首页").setOnClickListener(ChecksClickListener(this, 0))
    }

    /**
     * WeChat's (true) or Alipay's (false) notification steps: the setup pictures, opening the app
     * and opening its notification settings. The re-checks pause until the user goes back.
     */
    fun showGuide(wechat: Boolean) {
        handler.removeCallbacksAndMessages(null)
        guideShown = true
        val packageName = if (wechat) "com.tencent.mm" else "com.eg.android.AlipayGphone"
        val appName = if (wechat) "微信" else "支付宝"
        val pictures = if (wechat) listOf(
            "wechat-1" to "第1步：微信「我 → 设置 → 消息通知」，开启新消息通知",
            "wechat-2" to "第2步：开启通知显示消息详情，通知栏才会显示金额",
        ) else listOf(
            "alipay-1" to "第1步：支付宝「我的 → 设置 → 消息通知」，开启收款到账通知",
            "alipay-2" to "第2步：在手机通知设置中允许支付宝通知并显示内容",
        )
        content.removeAllViews()
        body.scrollTo(0, 0)
        content.addView(label("${appName}通知设置", 22f, UiStyles.colorDarkBrown, true))
        content.addView(label("按图在${appName}里开启到账通知，点击图片可放大。", 13f, UiStyles.colorMutedBrown).apply {
            setPadding(0, dp(8), 0, 0)
        })
        card().apply {
            pictures.forEach { (name, caption) ->
                addView(label(caption, 13f, UiStyles.colorGreen, true).apply { setPadding(0, dp(8), 0, dp(8)) })
                addView(ImageView(this@StartChecksActivity).apply {
                    // Decoded at half width and height, like MainActivity's setup pictures.
                    val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                    setImageBitmap(assets.open("setup/$name.jpg").use { BitmapFactory.decodeStream(it, null, options) })
                    adjustViewBounds = true
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    contentDescription = "$caption，点击放大"
                    setOnClickListener(RouteClickListener(this@StartChecksActivity, name, 3))
                }, LinearLayout.LayoutParams(-1, -2))
            }
            button(this, "打开$appName").setOnClickListener(DelegateClickListener(LaunchAppAction(this@StartChecksActivity, packageName, appName, 0), 2))
            button(this, "打开手机中${appName}的通知设置").setOnClickListener(DelegateClickListener(LaunchAppAction(this@StartChecksActivity, packageName, appName, 1), 3))
        }
        button(content, "返回检查").setOnClickListener(ChecksClickListener(this, 1))
    }

    /**
     * Same test as MainActivity.notificationGranted; any exception counts as not granted.
     */
    private fun notificationGranted(component: ComponentName): Boolean = runCatching {
        if (Build.VERSION.SDK_INT >= 27) {
            (getSystemService(NOTIFICATION_SERVICE) as NotificationManager).isNotificationListenerAccessGranted(component)
        } else {
            Settings.Secure.getString(contentResolver, "enabled_notification_listeners").orEmpty()
                .contains(component.flattenToString())
        }
    }.getOrDefault(false)

    /**
     * Converts dp to pixels, truncating.
     */
    private fun dp(value: Int): Int = (resources.displayMetrics.density * value).toInt()

    /**
     * TextView factory: size in sp, optional bold, and 3dp of extra line spacing.
     */
    private fun label(text: String, size: Float = 15f, color: Int = UiStyles.colorDarkBrown, bold: Boolean = false): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.setTextColor(color)
        if (bold) view.typeface = Typeface.DEFAULT_BOLD
        view.setLineSpacing(dp(3).toFloat(), 1f)
        return view
    }

    /**
     * Adds a full-width 48dp button with a 10dp top margin and returns it; the caller sets its
     * listener.
     */
    private fun button(layout: LinearLayout, text: String): Button {
        val button = Button(this)
        button.text = text
        button.isAllCaps = false
        button.textSize = 15f
        button.setTextColor(Color.rgb(81, 54, 7))
        button.background = UiStyles.gradientBackground(this)
        layout.addView(button, LinearLayout.LayoutParams(-1, dp(48)).apply { topMargin = dp(10) })
        return button
    }

    /**
     * Adds a full-width white rounded card with 18dp padding and a 14dp top margin.
     */
    private fun card(): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = UiStyles.roundedBox(this, 14, Color.WHITE)
        card.setPadding(dp(18), dp(18), dp(18), dp(18))
        content.addView(card, LinearLayout.LayoutParams(-1, -2).apply { topMargin = dp(14) })
        return card
    }

    companion object {
        /**
         * StartChecksTask step 0: one more wait for the listener's connection has passed.
         */
        @JvmStatic
        fun resumeChecks(activity: StartChecksActivity) {
            activity.waitCount++
            activity.check()
        }

        /**
         * StartChecksTask step 1: every step is met.
         */
        @JvmStatic
        fun finishChecks(activity: StartChecksActivity) {
            if (!activity.isFinishing && !activity.isDestroyed) activity.enter()
        }

        /**
         * A guide picture: opens it at full width.
         */
        @JvmStatic
        fun onItemClick(activity: StartChecksActivity, item: String, v: View) {
            activity.startActivity(Intent(activity, ScreenshotActivity::class.java).putExtra("guide", item))
        }

        /**
         * 返回首页: MainActivity, which started this screen, is below it.
         */
        @JvmStatic
        fun onPrimaryClick(activity: StartChecksActivity, v: View) {
            activity.finish()
        }

        /**
         * 返回检查: leaves the guide and runs the checks again.
         */
        @JvmStatic
        fun onSecondaryClick(activity: StartChecksActivity, v: View) {
            activity.check()
        }

        /**
         * The step's own button (needs) and opening the app (showGuide).
         */
        @JvmStatic
        fun onPrimaryActionClick(callback: () -> Unit, v: View) {
            callback()
        }

        /**
         * The guide buttons (needs) and the app's notification settings (showGuide).
         */
        @JvmStatic
        fun onSecondaryActionClick(callback: () -> Unit, v: View) {
            callback()
        }
    }
}
