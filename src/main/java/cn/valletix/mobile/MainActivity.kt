/*
 * Builds and runs the app's main screen entirely in code. render() throws away the whole view tree
 * and rebuilds the header, one of four tab bodies chosen by tab, and the bottom bar, so any change
 * that alters layout goes through tab plus render(). Receipt data comes from ReceiptDatabase SQL
 * queries and membership state comes from LicenseManager. updateStatus and updateMembershipDisplay write
 * into the TextView references that the current tab's builder assigned, and skip those left null.
 * Actions that start listening or touch membership pass through consentAction, which holds them
 * behind a one-time privacy dialog. Click, dialog and scroll listeners are app.core helpers that
 * call the static handlers in the companion object.
 */
package cn.valletix.mobile

import android.app.Activity
import android.app.AlertDialog
import android.app.NotificationManager
import android.content.ClipData
import android.content.ClipboardManager
import android.content.DialogInterface
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.SharedPreferences
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast
import app.core.ActivityAction
import app.core.AppUpdater
import app.core.AudioPlayer
import app.core.BackgroundWork
import app.core.CheckedToggleListener
import app.core.DelegateClickListener
import app.core.DialogActionListener
import app.core.DialogButtonListener
import app.core.DialogClickListener
import app.core.ItemClickListener
import app.core.LicenseManager
import app.core.MainClickListener
import app.core.MainMenuAction
import app.core.MainStringClickListener
import app.core.MembershipTicker
import app.core.PeriodicSyncTask
import app.core.PlayerCleanupTask
import app.core.Receipt
import app.core.ReceiptAdapter
import app.core.ReceiptDatabase
import app.core.ReceiptListScrollListener
import app.core.RouteClickListener
import app.core.TabRefreshReceiver
import app.core.UiStyles
import app.core.WealthBorderLayout
import app.core.WindowInsetsListener
import java.text.SimpleDateFormat
import java.time.LocalDate
import java.time.ZoneId
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject
import kotlin.jvm.internal.Ref

/**
 * SharedPreferences name shared by every screen and ReceiptListener.
 */
const val PREFS = "valletix"

/**
 * Keeps screen state across rebuilds: the selected tab, the summary filters and the plan catalog
 * stay in fields while every view is recreated.
 */
class MainActivity : Activity() {
    private lateinit var store: ReceiptDatabase
    /**
     * Tab index: 0 is home, 1 is the receipt list, 2 is membership, and any other value (3 is
     * used) is the setup page.
     */
    @JvmField var tab = 0
    /**
     * Stops fetchCatalog from queuing a second background task while one is still pending.
     */
    @JvmField var catalogLoading = false
    @JvmField val green: Int = UiStyles.colorGreen
    private val ink: Int = UiStyles.colorDarkBrown
    @JvmField val muted: Int = UiStyles.colorMutedBrown
    @JvmField val cream: Int = UiStyles.colorCream
    private val gold: Int = UiStyles.colorGold
    private lateinit var content: LinearLayout
    private lateinit var root: LinearLayout
    /**
     * These references point into the current view tree. render() nulls them before building a
     * tab, so only views that the chosen tab creates receive updates.
     */
    private var memberStatus: TextView? = null
    private var headerMember: TextView? = null
    private var listenerStatus: TextView? = null
    /**
     * Holds one action waiting for consent. A newer consentAction call replaces it, and declining
     * the prompt clears it.
     */
    private var afterConsent: (() -> Any?)? = null
    private var todayAmount: TextView? = null
    private var todayCount: TextView? = null
    private var deviceCodeLabel: TextView? = null
    private var notificationBadge: TextView? = null
    private var backgroundBadge: TextView? = null
    private var voiceBadge: TextView? = null
    /**
     * Summary filter state: filterDays indexes the period list 今天/昨天/近7天/近30天, filterChannel holds
     * the channel label, and filterSearch holds the search text (capped at 40 characters).
     */
    private var filterDays = 0
    private var filterChannel = "全部渠道"
    private var filterSearch = ""
    /**
     * Plan catalog for the membership tab. While it is empty, membership() uses its own three
     * built-in plans.
     */
    @JvmField var plans = JSONArray()

    /**
     * Lazy, so getSharedPreferences runs on first use after the Activity's context is attached,
     * not while the object is being constructed.
     */
    val settings: SharedPreferences by lazy {
        getSharedPreferences(PREFS, MODE_PRIVATE)
    }

    val updater: AppUpdater by lazy { AppUpdater(this) }
    /**
     * Main-looper handler. The status runnables and callbacks from background work post here, so
     * their view updates run on the UI thread.
     */
    @JvmField val handler = Handler(Looper.getMainLooper())
    private val receiver = TabRefreshReceiver(this)
    private val tick = PeriodicSyncTask(this)
    private val countdownTick = MembershipTicker(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = cream
        window.navigationBarColor = Color.WHITE
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        // LicenseManager is initialised before the store and before render(), because render() reads
        // license state through updateStatus.
        LicenseManager.init(this)
        store = ReceiptDatabase(this)
        // When launched with the membership extra set, the screen opens on the membership tab.
        if (intent.getBooleanExtra("membership", false)) tab = 2
        render()
    }

    override fun onResume() {
        super.onResume()
        // Broadcast action the receiver listens for. It is registered only while the screen is
        // resumed.
        val filter = IntentFilter("cn.valletix.mobile.CHANGED")
        // From API 33 a runtime receiver must declare whether it is exported. NOT_EXPORTED limits
        // it to broadcasts sent from this app.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            @Suppress("DEPRECATION")
            registerReceiver(receiver, filter)
        }
        // Posting the runnables starts them. onPause removes them, so they run only while the
        // screen is in front.
        handler.post(tick)
        handler.post(countdownTick)
        updateStatus()
        val consent = settings.getBoolean("consent", false)
        // Handles the return from the install-permission screen. If permission is now granted and
        // an install is pending, it installs; otherwise it tells the user how to retry. The flag
        // is cleared first so a later resume does not repeat this.
        if (updater.dismissed) {
            updater.dismissed = false
            val pending = updater.pendingTask
            if (updater.activity.packageManager.canRequestPackageInstalls() && pending != null) {
                updater.installApk(pending.first, pending.second)
            } else {
                updater.showToast("未允许安装更新，可在使用状态页重新检查更新")
            }
        } else if (consent &&
            System.currentTimeMillis() - updater.preferences.getLong("checked", 0) > 6 * 3600_000L
        ) {
            // The automatic update check runs only after consent, and at most once every 6 ×
            // 3,600,000 = 21,600,000 ms after the stored "checked" time. A missing value reads as
            // 0, so the first check runs immediately.
            updater.checkForUpdates(false)
        }
    }

    override fun onPause() {
        // Undoes exactly what onResume set up. The receiver must be unregistered once per
        // registration, or Android throws.
        handler.removeCallbacks(tick)
        handler.removeCallbacks(countdownTick)
        unregisterReceiver(receiver)
        super.onPause()
    }

    override fun onDestroy() {
        // Marks the updater closed, dismisses its dialog and stops its executor, so update work
        // does not reach this Activity after destruction. The store is closed last.
        updater.installPending = true
        updater.dialog?.dismiss()
        updater.executor.shutdownNow()
        store.close()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    fun render() {
        // Callbacks can arrive after the Activity is finishing or destroyed; in that case no new
        // views are built.
        if (isFinishing || isDestroyed) return
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(cream)
            // Only the left and right insets become padding. Top and bottom padding are always
            // zero.
            setOnApplyWindowInsetsListener(WindowInsetsListener())
        }
        setContentView(root)

        val headerLayout = WealthBorderLayout(this)
        headerLayout.gravity = Gravity.CENTER_VERTICAL
        headerLayout.setPadding(dp(12), dp(8), dp(12), dp(12))
        root.addView(headerLayout)
        headerLayout.addView(
            UiStyles.loadBrandIcon(this, "logo", 55)
        )
        headerLayout.addView(LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(8), 0, 0, 0)
            addView(label("金喇叭", 24f, Color.rgb(0x72, 0x50, 0x12), true))
            addView(label("收款播报 · 手机独立版", 11f, muted))
        }, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        // Header chip showing membership state. updateMembershipDisplay sets its text, and tapping
        // it goes to membership through the consent gate.
        val member = label("", 12f, Color.rgb(0x72, 0x50, 0x12), true).apply {
            setPadding(dp(10), dp(8), dp(10), dp(8))
            background = UiStyles.roundedBox(this@MainActivity, 20, Color.rgb(255, 245, 213))
            setOnClickListener(MainClickListener(this@MainActivity, 0))
        }
        headerMember = member
        headerLayout.addView(member)

        // Scrollable body. receipts() removes it again and uses its own ListView panel in its
        // place.
        val body = ScrollView(this).apply { isFillViewport = true; clipToPadding = false }
        // Height 0 with weight 1 makes the body fill all the space between the header and the
        // bottom bar.
        root.addView(body, LinearLayout.LayoutParams(-1, 0, 1f))
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), dp(20))
        }
        body.addView(content)
        // Drops references into the old tree before the tab builder reassigns the ones it needs.
        memberStatus = null
        listenerStatus = null
        todayAmount = null
        todayCount = null
        deviceCodeLabel = null
        notificationBadge = null
        backgroundBadge = null
        voiceBadge = null
        when (tab) {
            0 -> home()
            1 -> receipts()
            2 -> membership()
            else -> profile()
        }

        val nav = LinearLayout(this).apply {
            setBackgroundColor(UiStyles.colorIvory)
            setPadding(dp(10), dp(8), dp(10), dp(8))
        }
        // The bottom bar is added last, so it sits below the tab body. This includes the panel
        // that receipts() inserts.
        root.addView(nav, LinearLayout.LayoutParams(-1, dp(64)))
        // The first item's text depends on the tab: on home it opens the summary, elsewhere it
        // returns home. Highlighting compares index with tab, so tab 3 highlights no item.
        listOf(
            if (tab == 0) "收摊汇总" else "返回首页", "查看流水", "会员充值"
        ).forEachIndexed { index, text ->
            nav.addView(label(text, 15f, if (index == tab) green else muted, index == tab).apply {
                gravity = Gravity.CENTER
                setOnClickListener(ItemClickListener(this@MainActivity, index))
            }, LinearLayout.LayoutParams(0, -1, 1f))
        }
        // Fills the newly built views from the current store and license state.
        updateStatus()
    }

    /**
     * Builds the home tab: an intro card with the listener-permission, receipt-screen and setup
     * buttons plus a listener status line, then a card with today's totals and a button to review
     * pending notifications.
     */
    private fun home() {
        column(content, UiStyles.colorIvory).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            space(this, 10)
            addView(UiStyles.loadBrandIcon(this@MainActivity, "logo", 88))
            space(this, 12)
            addView(
                label("收款到账，金喇叭播报", 22f, 0xFF725012.toInt(), true).apply {
                    gravity = Gravity.CENTER
                }
            )
            space(this, 8)
            addView(
                label("开启通知监听，明确到账自动登记播报", 13f, muted).apply { gravity = Gravity.CENTER }
            )
            space(this, 16)
            // Needs consent first, then opens the system notification-listener settings. If that
            // screen cannot be opened, openManualSetting shows a toast instead.
            button(this, "一键开启", false) {
                consentAction { openManualSetting(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS)) }
            }.apply {
                layoutParams = LinearLayout.LayoutParams(-1, dp(60)).apply { topMargin = dp(10) }
            }
            button(this, "进入收款大屏", true) { consentAction(MainMenuAction(this@MainActivity, 2)) }
            // The setup page needs no consent; it only switches to tab 3.
            button(this, "手动设置通知与后台", true) { tab = 3; render() }
            space(this, 12)
            val status = label("", 12f, muted).apply { gravity = Gravity.CENTER }
            // updateStatus fills this line with the listener state.
            listenerStatus = status
            addView(status)
            space(this, 8)
        }

        column(content, UiStyles.colorIvory).apply {
            addView(label("今日已监听", 13f, muted))
            space(this, 8)
            // updateStatus checks whether todayAmount is non-null to know that the home tab is on
            // screen.
            todayAmount = label("", 32f, UiStyles.colorRed, true).also { addView(it) }
            todayCount = label("", 13f, green).also { addView(it) }
            button(this, "核对通知记录", true) { pendingReceipts() }
        }

        label("以微信、支付宝实际账单为准", 11f, muted).apply {
            gravity = Gravity.CENTER
        }.let { content.addView(it) }
        LinearLayout(this).apply {
            setPadding(0, dp(10), 0, 0)
            listOf(
                Pair("联系客服  ›", "contact"),
                Pair("电脑监控大屏  ›", "desktop")
            ).forEach { (text, page) ->
                addView(label(text, 14f, green, true).apply {
                    gravity = Gravity.CENTER
                    background = UiStyles.roundedBox(this@MainActivity, 14, UiStyles.colorIvory)
                    setOnClickListener(MainStringClickListener(this@MainActivity, page, 0))
                }, LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                    marginStart = dp(3); marginEnd = dp(3)
                })
            }
        }.also { content.addView(it) }

        label("微信公众号搜索：示例公众号", 13f, green, true).apply {
            gravity = Gravity.CENTER
            setPadding(0, dp(14), 0, dp(4))
            // Tapping copies the account name to the clipboard.
            setOnClickListener(MainClickListener(this@MainActivity, 1))
        }.also { content.addView(it) }
    }

    /**
     * Builds the membership tab: the redeem-code entry, the license status and device code card,
     * one card per plan, and the contact, privacy and update buttons.
     */
    private fun membership() {
        content.addView(label("开通金喇叭会员", 26f, ink, true))
        space(content)
        content.addView(
            label("新设备免费试用三天\n手机独立监听 · 原声到账播报 · 本地收款流水", 14f, muted)
        )
        space(content, 18)
        button(content, "输入授权码，立即开通", false) { redeemCode() }
        content.addView(
            label("已有授权码可直接兑换，无需发送设备码等待人工开通。", 13f, muted)
        )
        space(content, 12)
        column(content, Color.WHITE).apply {
            addView(label("设备与授权", 18f, ink, true))
            space(this)
            // updateMembershipDisplay fills this view.
            memberStatus = label("", 14f, ink, true).also { addView(it) }
            addView(
                label("本机会员设备码", 13f, muted).apply { setPadding(0, dp(12), 0, dp(4)) }
            )
            // Selectable, so the code can also be copied with a long press.
            deviceCodeLabel = label("", 24f, green, true).apply {
                setTextIsSelectable(true)
            }.also { addView(it) }
            button(this, "复制本机设备码", true) { copyDeviceCode() }
        }

        LinearLayout(this).apply {
            content.addView(this, LinearLayout.LayoutParams(-1, -2).apply { bottomMargin = dp(16) })
            // Uses three built-in plans when no catalog has been loaded.
            val catalog = if (plans.length() > 0) plans else JSONArray(
                "[{\"name\":\"月费会员\",\"months\":1,\"cents\":2990},{\"name\":\"年费会员\",\"months\":12,\"cents\":19900},{\"name\":\"两年会员\",\"months\":24,\"cents\":29900}]"
            )
            for (index in 0 until catalog.length()) {
                val plan = catalog.getJSONObject(index)
                val card = LinearLayout(this@MainActivity).apply {
                    orientation = LinearLayout.VERTICAL
                    gravity = Gravity.CENTER_HORIZONTAL
                    background = UiStyles.roundedBox(this@MainActivity, 14, UiStyles.colorIvory)
                    setPadding(dp(7), dp(14), dp(7), dp(12))
                }
                addView(card, LinearLayout.LayoutParams(0, -2, 1f).apply {
                    // Equal weights split the row evenly among the plans, with a 6dp gap before
                    // every card except the first.
                    if (index > 0) marginStart = dp(6)
                })
                val name = plan.getString("name")
                card.addView(label(name, 14f, ink, true))
                card.addView(
                    label("¥${money(plan.getLong("cents")).trimEnd('0').trimEnd('.')}", 23f, green, true)
                        .apply {
                            gravity = Gravity.CENTER; maxLines = 1
                            // Auto-size shrinks the price from 23sp down to 16sp in 1sp steps, so
                            // it stays on one line in narrow cards.
                            setAutoSizeTextTypeUniformWithConfiguration(16, 23, 1, TypedValue.COMPLEX_UNIT_SP)
                        }, LinearLayout.LayoutParams(-1, dp(44))
                )
                card.addView(label("${plan.getInt("months")}个月", 12f, muted))
                // Both the button and the whole card open the same recharge dialog.
                button(card, "选择", false, ActivityAction(this@MainActivity, plan, 1)).apply {
                    minWidth = 0; minimumWidth = 0; textSize = 14f; setPadding(dp(4), 0, dp(4), 0)
                }
                card.setOnClickListener(RouteClickListener(this@MainActivity, plan, 0))
            }
        }
        content.addView(
            label("搜索微信公众号：示例公众号\n联系客服充值，发送本机设备码和所选套餐。客服核实后开通，不自动扣费。", 13f, green, true)
        )
        button(content, "联系客服", true) {
            startActivity(Intent(this, PromoActivity::class.java).putExtra("page", "contact"))
        }
        button(content, "隐私与使用说明", true) { showPrivacy() }
        button(content, "检查更新 · v0.3.2", true) { updater.checkForUpdates(true) }
    }

    /**
     * Builds the setup tab as four numbered cards. Three of them carry a status badge that
     * updateSetupBadges colours.
     */
    private fun profile() {
        content.addView(label("使用设置", 26f, ink, true))
        space(content)
        content.addView(label("依次完成下面的设置，返回后查看开启状态。", 13f, muted))
        space(content, 16)
        column(content, Color.WHITE).apply {
            // setupHeading returns the badge view for this step.
            notificationBadge = setupHeading(this, "1. 通知使用权")
            addView(
                label("允许金喇叭读取微信、支付宝到账通知。此处是通知使用权，不需要开启金喇叭的显示通知。", 13f, muted)
                    .apply { setPadding(0, dp(8), 0, 0) }
            )
            button(this, "打开通知使用权", true) {
                openManualSetting(Intent(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS))
            }
            // Adds a collapsible illustration for this step, using the asset name and caption
            // given.
            setupPictures(this, listOf(Pair("notification", "开启「授予通知使用权」，通知类型按图核对")))
        }
        column(content, Color.WHITE).apply {
            backgroundBadge = setupHeading(this, "2. 后台运行")
            addView(
                label(
                    "应用详情 → 耗电管理 → 允许应用后台行为，设为不限制。部分机型还需要开启自启动、在最近任务中锁定应用。",
                    13f,
                    muted,
                ).apply { setPadding(0, dp(8), 0, 0) }
            )
            button(this, "打开应用详情设置", true) {
                openManualSetting(
                    Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", packageName, null))
                )
            }
            setupPictures(this, listOf(
                Pair("background-1", "第1步：进入应用详情，点击「耗电管理」"),
                Pair("background-2", "第2步：开启「允许应用后台行为」，保持不限制")
            ))
            addView(
                label("系统不提供此厂商开关的读取接口，请核对后手动确认。修改系统设置后，也请同步更新这里的确认状态。", 12f, muted)
                    .apply { setPadding(0, dp(12), 0, 0) }
            )
            // No readable system API exposes this vendor setting, so the switch stores the user's
            // own confirmation. Writing the key also creates it, which lets updateSetupBadges tell
            // "off" apart from "never confirmed".
            addView(Switch(this@MainActivity).apply {
                text = "我已按图开启后台运行"
                textSize = 14f
                setTextColor(ink)
                isChecked = settings.getBoolean("backgroundConfirmed", false)
                setOnCheckedChangeListener(CheckedToggleListener(this@MainActivity, 0))
            }, LinearLayout.LayoutParams(-1, dp(54)))
        }
        column(content, Color.WHITE).apply {
            addView(label("3. 微信 / 支付宝通知", 17f, ink, true))
            addView(label("请在对应应用里开启到账通知和消息详情，通知栏要能显示金额。应用内部开关需按图手动核对。", 13f, muted).apply {
                setPadding(0, dp(8), 0, 0)
            })
            button(this, "微信 · 通知开启教程", true) {
                startActivity(Intent(this@MainActivity, ScreenshotActivity::class.java).putExtra("setup", "wechat-notification"))
            }
            button(this, "微信 · 显示详情教程", true) {
                startActivity(Intent(this@MainActivity, ScreenshotActivity::class.java).putExtra("setup", "wechat-detail"))
            }
            button(this, "支付宝 · 通知开启教程", true) {
                startActivity(Intent(this@MainActivity, ScreenshotActivity::class.java).putExtra("setup", "alipay-notification"))
            }
            button(this, "支付宝 · 通知详情教程", true) {
                startActivity(Intent(this@MainActivity, ScreenshotActivity::class.java).putExtra("setup", "alipay-detail"))
            }
        }
        column(content, Color.WHITE).apply {
            voiceBadge = setupHeading(this, "4. 到账语音播报")
            addView(Switch(this@MainActivity).apply {
                text = "识别到账通知后自动播报"; textSize = 14f; setTextColor(ink)
                // Voice defaults to on when the key is absent. The same default is used when
                // registering receipts and in the badges.
                isChecked = settings.getBoolean("voice", true)
                setOnCheckedChangeListener(CheckedToggleListener(this@MainActivity, 1))
            }, LinearLayout.LayoutParams(-1, dp(54)))
            addView(
                label("声音使用手机媒体音量；蓝牙连接时从蓝牙设备播放。", 12f, muted)
            )
        }
        button(content, "设置完成，进入收款大屏", false) { MainMenuAction(this, 18).invoke() }
        label("设备码、有效期和授权信息请到「会员充值」页查看。", 12f, muted).apply {
            gravity = Gravity.CENTER; setPadding(0, dp(14), 0, 0)
        }.let { content.addView(it) }
        // Sets the badges once now; updateStatus refreshes them later.
        updateSetupBadges()
    }

    /**
     * Lists up to 100 pending candidate notifications, newest first. The user can register or
     * dismiss each one after checking the channel's own bill.
     */
    fun pendingReceipts() {
        val pending = store.readableDatabase.rawQuery(
            "SELECT id,channel,cents,time,payer FROM receipt_candidates WHERE status='pending' ORDER BY time DESC LIMIT 100",
            null,
        ).use { c ->
            buildList {
                while (c.moveToNext()) {
                    add(Receipt(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getString(4)))
                }
            }
        }
        // When nothing is pending, shows a toast instead of an empty dialog.
        if (pending.isEmpty()) {
            toast("暂无待核对通知"); return
        }
        // The title count comes from store.pendingCount(), so it can be larger than the 100 rows
        // listed. Receipt times are in milliseconds while date() takes seconds, hence the division
        // by 1000.
        AlertDialog.Builder(this)
            .setTitle("历史／异常通知（${store.pendingCount()}）")
            .setItems(pending.map { "${it.channel}  ¥${money(it.cents)}  ${date(it.time / 1000)}" }
                .toTypedArray(), DialogClickListener(ArrayList(pending), this, 1))
            .setNegativeButton("关闭", null).show()
    }

    /**
     * Builds the receipt list tab: a pending-notification button and a paged ListView of receipts
     * grouped under day headers.
     */
    private fun receipts() {
        // Removes the ScrollView body, so the ListView scrolls on its own rather than inside
        // another scrolling container.
        root.removeView(content.parent as View)
        val panel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(14), dp(14), 0)
        }
        // Weight 1 fills the space under the header. render() then appends the bottom bar after
        // this panel.
        root.addView(panel, LinearLayout.LayoutParams(-1, 0, 1f))
        panel.addView(label("收款流水", 26f, ink, true)); space(panel)
        button(panel, "历史／异常通知（${store.pendingCount()}）", true) { pendingReceipts() }
        // Adapter rows: Pair(day, null) is a day header, and Pair(day, receipt) is a receipt row.
        val items = ArrayList<Any>()
        // Day keys are fixed to Asia/Shanghai, so grouping does not depend on the device's time
        // zone.
        val formatter = SimpleDateFormat("yyyy年MM月dd日", Locale.CHINA).apply {
            timeZone = TimeZone.getTimeZone("Asia/Shanghai")
        }
        // lastDay, last and hasMore are held in Refs handed to loadNextReceipts and survive between
        // calls, so each page continues where the previous one stopped.
        val lastDay = Ref.ObjectRef<Any?>().apply { element = "" }
        val last = Ref.ObjectRef<Any?>()
        val hasMore = Ref.BooleanRef().apply { element = true }

        loadNextReceipts(this, last, hasMore, formatter, lastDay, items)
        // Only the first page decides between the empty message and the list.
        if (items.isEmpty()) {
            panel.addView(label("暂无收款记录", 16f, muted).apply {
                gravity = Gravity.CENTER; setPadding(0, dp(54), 0, 0)
            })
            return
        }
        panel.addView(ListView(this).apply {
            divider = ColorDrawable(UiStyles.colorTan)
            dividerHeight = dp(1)
            adapter = ReceiptAdapter(items, this@MainActivity)
            // Near the end of the loaded rows the listener loads the next page into the shared list
            // and tells the adapter the list grew.
            setOnScrollListener(ReceiptListScrollListener(hasMore, this, this@MainActivity, last, formatter, lastDay, items))
        }, LinearLayout.LayoutParams(-1, 0, 1f))
    }

    /**
     * Adds one receipt row to layout: channel and time on the left, amount on the right, and a
     * detail dialog on tap. With showDate false, only HH:mm:ss in Asia/Shanghai is shown.
     */
    fun receiptRow(layout: LinearLayout, item: Receipt, showDate: Boolean = true) {
        val row = LinearLayout(this).apply {
            gravity = Gravity.CENTER_VERTICAL
            setPadding(0, dp(12), 0, dp(12))
        }
        val texts = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val time = if (showDate) date(item.time / 1000) else
            SimpleDateFormat("HH:mm:ss", Locale.CHINA).apply {
                timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            }.format(Date(item.time))
        texts.addView(label(item.channel, 15f, ink, true))
        texts.addView(label(time, 12f, muted))
        // Any channel other than 微信 gets the alipay icon.
        row.addView(UiStyles.loadBrandIcon(this, if (item.channel == "微信") "wechat" else "alipay", 26))
        texts.setPadding(dp(9), 0, dp(6), 0)
        row.addView(texts, LinearLayout.LayoutParams(0, -2, 1f))
        row.addView(label("¥${money(item.cents)}", 23f, UiStyles.colorRed, true))
        layout.addView(row)
        row.setOnClickListener(RouteClickListener(this, item, 1))
    }

    /**
     * Shows the recharge dialog for one plan: the device code, phone model, plan details, a QR
     * code and copy buttons.
     */
    fun rechargeContact(plan: JSONObject) {
        val code = LicenseManager.deviceCode()
        // With no device code there is nothing to send. Instead, a forced LicenseManager refresh starts, and
        // its callback refreshes the membership display on the main thread.
        if (code.isBlank()) {
            toast("正在同步设备码，请稍后重试")
            LicenseManager.refresh(true) { handler.post { updateMembershipDisplay() } }
            return
        }
        // This text is shown selectable in the dialog and is also what the copy button puts on the
        // clipboard.
        val info = "金喇叭安卓会员充值\n设备码：" + code +
            "\n手机：" + Build.MANUFACTURER + " " + Build.MODEL + "\n套餐：" +
            plan.getString("name") + "\n金额：¥" + money(plan.getLong("cents")) +
            "\n有效期：" + plan.getInt("months") + "个月"
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(20), dp(12), dp(20), dp(18))
        }
        layout.addView(label("搜索微信公众号：示例公众号", 18f, green, true))
        layout.addView(label("联系客服充值", 22f, ink, true))
        val qrCode = UiStyles.createOfficialAccountView(this)
        layout.addView(qrCode, LinearLayout.LayoutParams(dp(220), dp(220)).apply {
            gravity = Gravity.CENTER_HORIZONTAL
            topMargin = dp(12)
        })
        val details = label(info, 14f).apply { setTextIsSelectable(true) }
        layout.addView(details)
        layout.addView(label("请核实收款方后付款。客服按本机设备码处理，会员状态自动同步。", 13f, muted))
        button(layout, "复制公众号名称", false, ActivityAction(this, "示例公众号", 2))
        button(layout, "复制充值信息", false, ActivityAction(this, info, 2))
        val builder = AlertDialog.Builder(this).setTitle("会员充值")
        // Wraps the content in a ScrollView, so the 220dp QR code and the long text fit on small
        // screens.
        val scroll = ScrollView(this)
        scroll.addView(layout)
        builder.setView(scroll).setPositiveButton("关闭", null).show()
    }

    /**
     * Shows the redeem-code dialog (MainMenuAction kind 27) once consent is given.
     */
    fun redeemCode() {
        consentAction(MainMenuAction(this, 27))
    }

    private fun openMembership() {
        // Order matters: consent first, then the tab switch and rebuild, then the catalog fetch.
        consentAction { tab = 2; render(); fetchCatalog() }
    }

    fun fetchCatalog() {
        // Single-flight guard: the flag is set on the main thread. BackgroundWork loads the catalog
        // on LicenseManager.executor and hands it to MainMenuAction, which posts DispatchTask kind 1
        // to apply the plans and clear the flag, so at most one task is outstanding.
        if (catalogLoading) return
        catalogLoading = true
        LicenseManager.executor.execute(BackgroundWork(3, MainMenuAction(this, 0)))
    }

    fun copyDeviceCode() {
        val code = LicenseManager.deviceCode()
        // Refuses to copy a blank device code and asks the user to go online and retry.
        if (code.isBlank()) {
            toast("数字设备码尚未同步，请联网后重试"); return
        }
        copy(code)
    }

    fun copy(text: String) {
        getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(ClipData.newPlainText("金喇叭", text))
        toast("已复制")
    }

    fun openManualSetting(intent: Intent) {
        // startActivity throws when no activity handles the intent, for example when a vendor
        // lacks that settings screen. runCatching turns that failure into a toast.
        if (runCatching { startActivity(intent) }.exceptionOrNull() != null) {
            toast("请在手机系统设置中手动打开对应页面")
        }
    }

    /**
     * Reports whether ReceiptListener holds notification-listener access. Any exception counts as
     * not granted.
     */
    private fun notificationGranted(): Boolean = runCatching {
        val component = ComponentName(this, ReceiptListener::class.java)
        // API 27 and later ask NotificationManager directly. Older versions read the secure
        // setting listing enabled listener components and look for this component's flattened name
        // in it.
        if (Build.VERSION.SDK_INT >= 27) {
            getSystemService(NotificationManager::class.java)!!
                .isNotificationListenerAccessGranted(component)
        } else {
            Settings.Secure.getString(
                contentResolver,
                "enabled_notification_listeners",
            ).orEmpty().contains(component.flattenToString())
        }
    }.getOrDefault(false)

    /**
     * Dialog for editing the three filter fields. Confirming stores them and shows the summary for
     * them.
     */
    private fun filters() {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(22), dp(10), dp(22), dp(10))
        }
        layout.addView(label("查看时段", 14f, muted))
        val days = Spinner(this)
        days.adapter = ArrayAdapter(
            this, android.R.layout.simple_spinner_dropdown_item, listOf("今天", "昨天", "近7天", "近30天")
        )
        days.setSelection(filterDays)
        layout.addView(days)
        layout.addView(label("到账渠道", 14f, muted))
        val channels = listOf("全部渠道", "微信", "支付宝")
        val channel = Spinner(this)
        channel.adapter = ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, channels)
        channel.setSelection(channels.indexOf(filterChannel))
        layout.addView(channel)
        val search = EditText(this)
        search.hint = "搜索金额或渠道"
        search.setText(filterSearch)
        search.setSingleLine(true)
        layout.addView(search)
        AlertDialog.Builder(this).setTitle("筛选流水").setView(layout)
            .setNegativeButton("返回", null)
            .setPositiveButton("查看流水") { _, _ ->
                filterDays = days.selectedItemPosition
                filterChannel = channels[channel.selectedItemPosition]
                // The search text is trimmed and cut to at most 40 characters.
                filterSearch = search.text.toString().trim().take(40)
                settlement()
            }.show()
    }

    /**
     * Turns filterDays into a millisecond range from start up to the start of the end day in
     * Asia/Shanghai, then queries the store. An empty channel string means all channels.
     */
    private fun selectedReceipts(): List<Receipt> {
        val zone = ZoneId.of("Asia/Shanghai")
        var today: LocalDate = LocalDate.now(zone)
        val start = when (filterDays) {
            1 -> today.minusDays(1)
            2 -> today.minusDays(6)
            3 -> today.minusDays(29)
            else -> today
        }
        // 昨天 keeps the end at the start of today, so only yesterday is covered. The other choices
        // end at the start of tomorrow; for example, 近7天 starts six days back and covers today
        // plus six earlier days.
        if (filterDays != 1) {
            today = today.plusDays(1)
        }
        // Limit 0 with defaults bit 16 takes queryReceipts' default limit of 5000.
        return ReceiptDatabase.queryReceipts(
            store,
            start.atStartOfDay(zone).toInstant().toEpochMilli(),
            today.atStartOfDay(zone).toInstant().toEpochMilli(),
            if (filterChannel == "全部渠道") "" else filterChannel,
            filterSearch,
            0, 16,
        )
    }

    /**
     * Shows a summary dialog: the total amount and count for the current filters, plus per-channel
     * subtotals for 微信 and 支付宝. The neutral button 筛选 opens filters().
     */
    private fun settlement() {
        val receipts = selectedReceipts()
        // Sums whole cents before formatting, so adding many receipts introduces no floating-point
        // drift.
        val total = receipts.sumOf { it.cents }
        val wechat = receipts.filter { it.channel == "微信" }
        val alipay = receipts.filter { it.channel == "支付宝" }
        // filterDays indexes the same four-entry list that filters() offers, so it must stay
        // within 0..3.
        val period = listOf("今天", "昨天", "近7天", "近30天")[filterDays]
        val message = period + " · " + filterChannel + "\n\n监听到账：¥" + money(total) +
            "\n笔数：" + receipts.size + "笔\n\n微信：¥" + money(wechat.sumOf { it.cents }) + "（" + wechat.size +
            "笔）\n支付宝：¥" + money(alipay.sumOf { it.cents }) + "（" + alipay.size +
            "笔）\n\n汇总按当前筛选统计，最多5000笔。仅包括已识别通知，核账请对照渠道账单。"
        AlertDialog.Builder(this).setTitle("收摊汇总").setMessage(message)
            .setNeutralButton("筛选") { _, _ -> filters() }
            .setPositiveButton("关闭", null).show()
    }

    /**
     * Adds a heading row whose title takes the remaining width, and returns the right-hand badge
     * for updateSetupBadges.
     */
    private fun setupHeading(panel: LinearLayout, title: String): TextView {
        val row = LinearLayout(this).apply { gravity = Gravity.CENTER_VERTICAL }
        row.addView(label(title, 17f, ink, true), LinearLayout.LayoutParams(0, -2, 1f))
        val badge = label("", 12f, muted, true).apply {
            gravity = Gravity.CENTER
            setPadding(dp(9), dp(5), dp(9), dp(5))
        }
        row.addView(badge)
        panel.addView(row)
        return badge
    }

    /**
     * Adds a toggle button and a hidden album of captioned setup images loaded from assets under
     * setup/<name>.jpg.
     */
    private fun setupPictures(panel: LinearLayout, entries: List<Pair<String, String>>) {
        val album = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL; visibility = View.GONE
        }
        // Created with an empty action, and the listener is set afterwards, because the handler
        // needs the toggle reference to change its text.
        val toggle = button(panel, "查看设置图解", true) {}
        toggle.setOnClickListener(RouteClickListener(album, toggle, 2))
        panel.addView(album)
        entries.forEach { (file, title) ->
            album.addView(label(title, 13f, green, true).apply { setPadding(0, dp(14), 0, dp(8)) })
            album.addView(ImageView(this).apply {
                // inSampleSize 2 decodes each image at half width and half height, a quarter of
                // the pixels.
                val options = BitmapFactory.Options().apply { inSampleSize = 2 }
                setImageBitmap(
                    assets.open("setup/$file.jpg").use {
                        BitmapFactory.decodeStream(it, null, options)
                    }
                )
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "$title，点击放大"
                // Tapping opens ScreenshotActivity with the same asset name, so it can show a
                // larger view.
                setOnClickListener(MainStringClickListener(this@MainActivity, file, 1))
            }, LinearLayout.LayoutParams(-1, -2))
        }
    }

    /**
     * Sets badge text, colour and an 8dp rounded fill: green on pale green when complete, muted on
     * beige otherwise. A null view is ignored.
     */
    private fun setupBadge(view: TextView?, complete: Boolean, text: String = if (complete) "已开启" else "已关闭") {
        view?.text = text
        view?.setTextColor(if (complete) green else muted)
        view?.background = bg(if (complete) 0xFFE4F3E7.toInt() else 0xFFEEE9DF.toInt(), 8)
    }

    /**
     * Recomputes all three setup badges from the live permission check and the stored preferences.
     */
    private fun updateSetupBadges() {
        setupBadge(notificationBadge, notificationGranted())
        val background = settings.getBoolean("backgroundConfirmed", false)
        // Whether the key exists shows if the switch was ever touched. The badge reads true → 已开启
        // · 手动确认, false but stored → 已关闭 · 手动确认, and absent → 待确认.
        val hadManualAction = settings.contains("backgroundConfirmed")
        setupBadge(backgroundBadge, background, when {
            background -> "已开启 · 手动确认"
            hadManualAction -> "已关闭 · 手动确认"
            else -> "待确认"
        })
        setupBadge(voiceBadge, settings.getBoolean("voice", true))
    }

    /**
     * Refreshes today's totals (home tab only), the membership display, the setup badges and the
     * listener status line.
     */
    fun updateStatus() {
        if (isFinishing || isDestroyed) return
        // Totals are computed only when the home tab built its views.
        if (tab == 0 && todayAmount != null) {
            val today = store.todaySummary()
            // todaySummary yields the count and the total in cents.
            val (count, total) = today
            todayAmount?.text = "¥ ${money(total)}"
            val legacy = store.pendingCount()
            todayCount?.text =
                "$count 笔收款" + if (legacy > 0) " · $legacy 条历史／异常通知待核对" else " · 明确到账通知自动登记"
        }
        // Everything below touches views under root, which exists only after the first render().
        if (!::root.isInitialized) return
        updateMembershipDisplay()
        updateSetupBadges()
        val authorized = LicenseManager.isLeaseValid()
        val component = ComponentName(this, ReceiptListener::class.java)
        val granted = if (Build.VERSION.SDK_INT >= 27) {
            getSystemService(NotificationManager::class.java)!!.isNotificationListenerAccessGranted(component)
        } else {
            Settings.Secure.getString(contentResolver, "enabled_notification_listeners").orEmpty()
                .contains(component.flattenToString())
        }
        // Shows the first failing condition in this order: consent, monitor switch (default on),
        // license, permission, listener connection.
        listenerStatus?.text = when {
            !settings.getBoolean("consent", false) -> "请先阅读并同意使用说明"
            !settings.getBoolean("monitor", true) -> "监听已暂停"
            !authorized -> "请联网同步试用或会员授权"
            !granted -> "请开启通知使用权"
            !ReceiptListener.connected -> "权限已开启，等待监听连接"
            else -> "● 通知监听已连接"
        }
        // Any non-blank AudioPlayer.lastError is appended as an extra line.
        val diagError = AudioPlayer.lastError
        if (!diagError.isBlank()) listenerStatus?.append("\n" + diagError)
    }

    /**
     * Updates the header chip, the membership status text and the device code from LicenseManager.
     */
    fun updateMembershipDisplay() {
        if (isFinishing || isDestroyed || !::root.isInitialized) return
        val active = LicenseManager.isLeaseValid()
        // Re-read on every use; the status may change while the screen is shown.
        fun trial() = LicenseManager.lease?.optBoolean("trial", true) ?: true
        headerMember?.text = when {
            active && trial() -> "三天试用中"
            active -> "会员有效"
            // When not active, a known expiry shows 查看状态 and no expiry shows 领取试用.
            LicenseManager.expiresAt() > 0L -> "查看状态"
            else -> "领取试用"
        }
        val kind = if (trial()) "试用" else "会员"
        memberStatus?.text = if (trial() && LicenseManager.expiresAt() > 0L) {
            // Seconds left, clamped at zero. For example, 90061 gives 90061/86400 = 1 day, 25 % 24
            // = 1 hour, 1501 % 60 = 1 minute and 1 second, shown as 1天 01:01:01.
            val remaining = (LicenseManager.expiresAt() - LicenseManager.trustedTimeSeconds()).coerceAtLeast(0L)
            (if (remaining > 0L) "试用倒计时" else "试用已结束") + "\n" +
                String.format(
                    Locale.CHINA, "%d天 %02d:%02d:%02d",
                    remaining / 86400, remaining / 3600 % 24, remaining / 60 % 60, remaining % 60
                ) +
                (if (!active && remaining > 0L) "\n请联网同步授权" else "")
        } else {
            // date() treats the expiry as epoch seconds, and zero shows its waiting placeholder.
            kind + (if (active) "有效" else "待开通 / 已到期") + "\n到期：" + date(LicenseManager.expiresAt())
        }
        // The trial countdown uses larger text than the plain status.
        memberStatus?.textSize = if (trial() && LicenseManager.expiresAt() > 0L) 20f else 14f
        deviceCodeLabel?.text = LicenseManager.deviceCode().let { if (it.isBlank()) "正在获取数字设备码…" else it }
    }

    /**
     * Runs action at once if consent is already stored; otherwise parks it and shows the prompt.
     */
    fun consentAction(action: () -> Any?) {
        if (settings.getBoolean("consent", false)) {
            action()
        } else {
            afterConsent = action; privacyPrompt()
        }
    }

    /**
     * Not cancelable, so only the buttons close it. The neutral button shows the privacy text and
     * leaves the parked action in place.
     */
    private fun privacyPrompt() {
        AlertDialog.Builder(this)
            .setTitle("开启收款通知监听")
            .setMessage(
                "金喇叭读取微信、支付宝通知，明确的到账通知会自动登记并按声音设置播报；重复通知会过滤，内容不明确的通知留待核对。通知和流水仅保存在本机；设备标识摘要用于试用与会员授权。\n\n" +
                    "通知识别可能误报或漏记，以微信、支付宝实际账单为准。\n\n" +
                    "新设备试用三天。月费29.9元、年费199元、两年299元，联系客服核实开通，不自动扣费。"
            )
            .setCancelable(false)
            .setNeutralButton("隐私与使用说明", DialogButtonListener(2, this))
            .setNegativeButton("暂不开启", DialogButtonListener(1, this))
            .setPositiveButton("同意并开启", DialogButtonListener(0, this)).show()
    }

    fun showPrivacy() {
        AlertDialog.Builder(this)
            .setTitle("隐私与使用说明")
            .setMessage(privacyText)
            .setPositiveButton("知道了", null).show()
    }

    private fun toast(text: String) {
        // Skips the toast once the Activity is finishing or destroyed.
        if (!isFinishing && !isDestroyed) Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Formats epoch seconds as yyyy-MM-dd HH:mm in Asia/Shanghai. Zero or negative values return
     * the placeholder used for an unknown expiry.
     */
    fun date(seconds: Long): String {
        return if (seconds > 0L) {
            val format = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA)
            format.timeZone = TimeZone.getTimeZone("Asia/Shanghai")
            format.format(Date(seconds * 1000))
        } else {
            "等待联网领取"
        }
    }

    /**
     * Converts dp to pixels, truncating: density 2.75 × 12 = 33.
     */
    fun dp(value: Int): Int = (resources.displayMetrics.density * value).toInt()

    /**
     * TextView factory: size in sp, optional bold, and 3dp of extra line spacing.
     */
    fun label(text: String, size: Float = 15f, color: Int = ink, bold: Boolean = false): TextView {
        val view = TextView(this)
        view.text = text
        view.textSize = size
        view.setTextColor(color)
        if (bold) {
            view.typeface = Typeface.DEFAULT_BOLD
        }
        view.setLineSpacing(dp(3).toFloat(), 1f)
        return view
    }

    /**
     * Adds a full-width 48dp button with a 10dp top margin that runs action on click, and returns
     * it for further styling.
     */
    private fun button(layout: LinearLayout, text: String, secondary: Boolean = false, action: () -> Unit): Button {
        val button = Button(this)
        button.text = text
        button.setAllCaps(false)
        button.textSize = 15f
        button.setTextColor(if (secondary) green else Color.rgb(81, 54, 7))
        button.background = UiStyles.gradientBackground(this)
        val params = LinearLayout.LayoutParams(-1, dp(48))
        params.topMargin = dp(10)
        layout.addView(button, params)
        button.setOnClickListener(DelegateClickListener(action, 0))
        return button
    }

    /**
     * Adds a vertical container with full width and a 14dp bottom margin. When a colour is given,
     * it gets a 14dp rounded background and 18dp padding; -1 (Color.WHITE) is swapped for
     * UiStyles.colorIvory.
     */
    private fun column(layout: LinearLayout, color: Int? = null): LinearLayout {
        val column = LinearLayout(this)
        column.orientation = LinearLayout.VERTICAL
        if (color != null) {
            column.background = UiStyles.roundedBox(this, 14, if (color == -1) UiStyles.colorIvory else color)
            column.setPadding(dp(18), dp(18), dp(18), dp(18))
        }
        val params = LinearLayout.LayoutParams(-1, -2)
        params.bottomMargin = dp(14)
        layout.addView(column, params)
        return column
    }

    /**
     * Solid rounded rectangle with its radius given in dp.
     */
    private fun bg(color: Int, radius: Int = 20): GradientDrawable {
        val drawable = GradientDrawable()
        drawable.setColor(color)
        drawable.cornerRadius = dp(radius).toFloat()
        return drawable
    }

    /**
     * Converts cents to yuan with two decimals, for example 2990 to 29.90.
     */
    private fun money(cents: Long): String = String.format(Locale.CHINA, "%.2f", cents / 100.0)

    /**
     * Text shown by showPrivacy.
     */
    private val privacyText = "金喇叭需要你手动授予通知使用权，用于识别微信、支付宝的收款通知。明确的到账通知会自动登记、展示并按声音设置播报；重复通知会过滤。内容不明确的通知及旧版积压记录保留在「历史／异常通知」中，对照渠道账单后可登记或忽略。升级不会自动补报旧通知。\n\n" +
        "收款流水及通知内容不上传服务器；应用向金喇叭服务器发送设备公钥、机型、设备标识摘要，用于三天试用及授权状态同步。检查更新会访问官方版本信息，安装需要系统确认。\n\n" +
        "仅在本机保存识别后的渠道、金额、通知时间、通知明确提供的付款人及去重摘要，不保存聊天正文。本应用根据系统通知识别，不通过支付平台查单，不能替代真实交易账单。通知重复、合并、文案变化或监听中断时可能误识别或漏记；隐藏金额或未产生系统通知时不能自动补账。\n\n" +
        "新设备试用三天；有效离线授权最长24小时且不超过到期时间。本地流水在卸载或清除数据后会丢失，重装或换机的已有授权需要联系客服换绑。"

    /**
     * Vertical gap: an empty 1px-wide view of the given height in dp, 10 by default.
     */
    private fun space(layout: LinearLayout, height: Int = 10) =
        layout.addView(View(this), LinearLayout.LayoutParams(1, dp(height)))


    /**
     * Static handlers that the app.core listeners, actions and scroll helper call with this
     * activity. Each runs the step its call site used to hold inline, inside activity.run.
     */
    companion object {
        /**
         * Only the left and right insets become padding. Top and bottom padding are always zero.
         */
        @Suppress("DEPRECATION")
        @JvmStatic
        fun onApplyInsets(view: View, insets: WindowInsets): WindowInsets {
            view.setPadding(insets.systemWindowInsetLeft, 0, insets.systemWindowInsetRight, 0)
            return insets
        }

        /**
         * Header member chip: goes to membership through the consent gate.
         */
        @JvmStatic
        fun onPrimaryButtonClick(activity: MainActivity, v: View) {
            activity.run { openMembership() }
        }

        /**
         * 微信公众号 label: copies the account name to the clipboard.
         */
        @JvmStatic
        fun onSecondaryButtonClick(activity: MainActivity, v: View) {
            activity.run { copy("示例公众号") }
        }

        /**
         * Bottom bar item index was tapped.
         */
        @JvmStatic
        fun onTabClick(index: Int, activity: MainActivity, view: View) {
            activity.run {
                when (index) {
                    // On home the summary always starts from default filters, so it totals
                    // today's receipts across all channels.
                    0 -> if (tab == 0) {
                        filterDays = 0
                        filterChannel = "全部渠道"
                        filterSearch = ""
                        settlement()
                    } else {
                        tab = 0
                        render()
                    }
                    1 -> {
                        tab = 1
                        render()
                    }
                    // Membership goes through openMembership, so the consent gate and the
                    // catalog fetch both apply.
                    2 -> openMembership()
                }
            }
        }

        /**
         * button(): runs the button's action.
         */
        @JvmStatic
        fun onActionClick(callback: () -> Unit, v: View) {
            callback()
        }

        /**
         * Home links 联系客服 / 电脑监控大屏: the page extra tells PromoActivity which content to show.
         */
        @JvmStatic
        fun onPrimaryTextClick(activity: MainActivity, page: String, v: View) {
            activity.run {
                startActivity(Intent(this, PromoActivity::class.java).putExtra("page", page))
            }
        }

        /**
         * Setup image: opens ScreenshotActivity with the same asset name, so it can show a larger
         * view.
         */
        @JvmStatic
        fun onSecondaryTextClick(activity: MainActivity, file: String, v: View) {
            activity.run {
                startActivity(Intent(this, ScreenshotActivity::class.java).putExtra("setup", file))
            }
        }

        /**
         * Plan card: opens the same recharge dialog as its 选择 button.
         */
        @JvmStatic
        fun onJsonItemClick(activity: MainActivity, plan: JSONObject, v: View) {
            activity.run { rechargeContact(plan) }
        }

        /**
         * Receipt row: shows the detail dialog.
         */
        @JvmStatic
        fun onReceiptClick(activity: MainActivity, item: Receipt, v: View) {
            activity.run {
                val amount = money(item.cents)
                // A blank payer shows a placeholder text instead.
                val payer = if (item.payer.isBlank()) "通知未提供" else item.payer
                val noticeTime = date(item.time / 1000)
                AlertDialog.Builder(this).setTitle("收款详情")
                    .setMessage(
                        "到账渠道：" + item.channel + "\n到账金额：¥" + amount +
                            "\n付款人：" + payer + "\n通知时间：" + noticeTime +
                            "\n\n明确的到账通知自动登记，历史记录按原样保留。完整交易信息请以渠道账单核实。"
                    )
                    .setPositiveButton("关闭", null).show()
            }
        }

        /**
         * Setup pictures toggle: shows or hides the album and switches the toggle's text.
         */
        @JvmStatic
        fun onLayoutButtonClick(album: LinearLayout, toggle: Button, v: View) {
            val shown = album.visibility == View.VISIBLE
            album.visibility = if (shown) View.GONE else View.VISIBLE
            toggle.text = if (shown) "查看设置图解" else "收起设置图解"
        }

        /**
         * 后台运行 switch: stores the user's own confirmation.
         */
        @JvmStatic
        fun onSwitchChanged(activity: MainActivity, button: CompoundButton, checked: Boolean) {
            activity.run {
                settings.edit().putBoolean("backgroundConfirmed", checked).apply()
                updateSetupBadges()
            }
        }

        /**
         * 语音播报 switch.
         */
        @JvmStatic
        fun onOtherSwitchChanged(activity: MainActivity, button: CompoundButton, checked: Boolean) {
            activity.run {
                settings.edit().putBoolean("voice", checked).apply()
                // Turning voice off posts PlayerCleanupTask to AudioPlayer's handler, so playback
                // already in progress can stop.
                if (!checked) AudioPlayer.mainHandler.post(PlayerCleanupTask())
                updateSetupBadges()
            }
        }

        /**
         * pendingReceipts(): one pending notification was picked from the list.
         */
        @JvmStatic
        fun onListItemClick(pending: ArrayList<*>, activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.run {
                val item = pending[which] as Receipt
                // Per-item dialog with three choices: ignore, check later, or register.
                AlertDialog.Builder(this)
                    .setTitle("请先核对渠道账单")
                    .setMessage(
                        "${item.channel}通知金额：¥${money(item.cents)}\n" +
                            "通知时间：${date(item.time / 1000)}\n\n" +
                            "新版明确的到账通知会自动显示并播报。这里保留旧版待核对记录及内容不明确的通知。请对照微信或支付宝账单，确认未登记过再登记，避免重复计入。"
                    )
                    .setNegativeButton("不是新收款，忽略", DialogActionListener(this, item, 1))
                    .setNeutralButton("稍后核对", null)
                    .setPositiveButton("已核实到账，登记", DialogActionListener(this, item, 0))
                    .show()
            }
        }

        /**
         * 已核实到账，登记: registers the pending notification.
         */
        @JvmStatic
        fun onReceiptChosen(activity: MainActivity, item: Receipt, dialog: DialogInterface, id: Int) {
            activity.run {
                if (!LicenseManager.isLeaseValid()) {
                    // Registering requires an active license. Without one, the user is
                    // sent to membership and the candidate stays pending.
                    toast("请先联网同步有效的试用或会员授权")
                    openMembership()
                    return
                }
                // resolveCandidate returns the registered receipt or null. Speech plays
                // only for a non-null result when voice is on.
                val registered = store.resolveCandidate(item.id, true)
                if (registered != null && settings.getBoolean("voice", true)) {
                    AudioPlayer.queueAmountPrompt(applicationContext, registered.channel, registered.cents)
                }
                // Rebuilding refreshes the pending count and the totals shown.
                render()
            }
        }

        /**
         * 不是新收款，忽略: dismisses the pending notification.
         */
        @JvmStatic
        fun onReceiptDismissed(activity: MainActivity, item: Receipt, dialog: DialogInterface, id: Int) {
            activity.run {
                store.resolveCandidate(item.id, false); render()
            }
        }

        /**
         * Privacy prompt 同意并开启.
         */
        @JvmStatic
        fun onDialogPositive(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.run {
                settings.edit().putBoolean("consent", true).apply()
                // Consent is saved before the action runs, so any consentAction call inside the
                // action passes straight through. The refresh callback refreshes status on the main
                // thread.
                LicenseManager.refresh(true) { handler.post { updateStatus() } }
                afterConsent?.invoke()
                afterConsent = null
            }
        }

        /**
         * Privacy prompt 暂不开启: drops the parked action.
         */
        @JvmStatic
        fun onDialogNegative(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.run { afterConsent = null }
        }

        /**
         * Privacy prompt 隐私与使用说明.
         */
        @JvmStatic
        fun onDialogNeutral(activity: MainActivity, dialog: DialogInterface, which: Int) {
            activity.run { showPrivacy() }
        }

        /**
         * receipts(): loads the next page of 200 receipts older than the last loaded one, with a
         * header row per day. last, hasMore and lastDay hold receipts()' paging state.
         */
        @JvmStatic
        fun loadNextReceipts(
            activity: MainActivity,
            last: Ref.ObjectRef<Any?>,
            hasMore: Ref.BooleanRef,
            formatter: SimpleDateFormat,
            lastDay: Ref.ObjectRef<Any?>,
            items: ArrayList<Any>,
        ) {
            activity.run {
                // Keyset paging: the next page takes rows strictly before the last loaded (time, id)
                // pair, matching ORDER BY time DESC, id DESC. Rows with equal times are split by id,
                // so none is skipped or repeated.
                val anchor = last.element as Receipt?
                val where = if (anchor == null) "" else " WHERE time<? OR (time=? AND id<?)"
                val args = if (anchor == null) {
                    // The LIMIT value is bound as a string argument and is always the last argument.
                    arrayOf(200.toString())
                } else {
                    arrayOf(anchor.time.toString(), anchor.time.toString(), anchor.id, 200.toString())
                }
                val page = store.readableDatabase.rawQuery(
                    "SELECT id,channel,cents,time,payer FROM receipts" + where + " ORDER BY time DESC,id DESC LIMIT ?",
                    args,
                ).use { c ->
                    buildList {
                        while (c.moveToNext()) {
                            add(Receipt(c.getString(0), c.getString(1), c.getLong(2), c.getLong(3), c.getString(4)))
                        }
                    }
                }
                // A full page of 200 rows means more may exist, and a shorter page ends loading. If
                // exactly 200 rows remain, one more query returns nothing and stops it.
                hasMore.element = page.size == 200
                for (receipt in page) {
                    val day = formatter.format(Date(receipt.time))
                    // lastDay persists across pages, so a day that spans two pages keeps a single
                    // header.
                    if (day != lastDay.element) {
                        items.add(Pair(day, null))
                        lastDay.element = day
                    }
                    items.add(Pair(day, receipt))
                }
                if (page.isNotEmpty()) last.element = page.last()
            }
        }
    }
}
