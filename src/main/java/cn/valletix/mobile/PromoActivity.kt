/*
 * Shows the contact and promotion pages, chosen by the "page" extra. "contact" (and any unknown
 * page) shows the official account picture, its name and the service phone number with copy and
 * dial buttons, and a link to the desktop page. "desktop" describes the desktop big screen with a
 * picture, the demo video and a link back to the contact page. Buttons run PromoClickAction
 * through DelegateClickListener kind 1; PromoClickListener routes close, desktop and picture taps
 * to the static handlers in the companion object.
 */
package cn.valletix.mobile

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import app.core.DelegateClickListener
import app.core.PromoClickAction
import app.core.PromoClickListener
import app.core.UiStyles

class PromoActivity : Activity() {
    private lateinit var content: LinearLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.statusBarColor = UiStyles.colorCream
        content = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(18), dp(18), dp(18))
        }
        setContentView(ScrollView(this).apply {
            setBackgroundColor(UiStyles.colorCream)
            addView(content)
        })
        // Any page other than "desktop" shows the contact page.
        if (intent.getStringExtra("page") == "desktop") desktop() else contact()
        button(content, "关闭").setOnClickListener(PromoClickListener(this, 0))
    }

    /**
     * Official account picture, name and phone number, with the copy and dial actions.
     */
    private fun contact() {
        content.addView(label("联系客服", 24f, UiStyles.colorDarkBrown, true))
        card().apply {
            addView(UiStyles.createOfficialAccountView(this@PromoActivity), LinearLayout.LayoutParams(-1, -2))
            addView(label("微信公众号：示例公众号", 16f, UiStyles.colorGreen, true).apply { setPadding(0, dp(12), 0, 0) })
            button(this, "复制公众号名称").setOnClickListener(DelegateClickListener(PromoClickAction(this@PromoActivity, 0), 1))
            addView(label("客服电话：13000000000", 16f, UiStyles.colorGreen, true).apply { setPadding(0, dp(16), 0, 0) })
            button(this, "拨打客服电话").setOnClickListener(DelegateClickListener(PromoClickAction(this@PromoActivity, 1), 1))
            button(this, "复制电话号码").setOnClickListener(DelegateClickListener(PromoClickAction(this@PromoActivity, 2), 1))
        }
        content.addView(label("电脑监控大屏  ›", 14f, UiStyles.colorGreen, true).apply {
            gravity = Gravity.CENTER
            background = UiStyles.roundedBox(this@PromoActivity, 14, UiStyles.colorIvory)
            setOnClickListener(PromoClickListener(this@PromoActivity, 1))
        }, LinearLayout.LayoutParams(-1, dp(48)))
    }

    /**
     * What the desktop big screen is, its picture, the demo video and the contact link.
     */
    private fun desktop() {
        content.addView(label("电脑监控大屏", 24f, UiStyles.colorDarkBrown, true))
        card().apply {
            addView(label("电脑监控大屏把收款信息放到电脑屏幕上：在收银台的电脑上全屏显示今日到账金额和收款流水，方便店员随时核对。开通请联系客服。", 14f, UiStyles.colorMutedBrown))
            addView(ImageView(this@PromoActivity).apply {
                setImageBitmap(assets.open("setup/desktop.jpg").use { BitmapFactory.decodeStream(it) })
                adjustViewBounds = true
                scaleType = ImageView.ScaleType.FIT_CENTER
                contentDescription = "电脑监控大屏，点击放大"
                setPadding(0, dp(12), 0, 0)
                setOnClickListener(PromoClickListener(this@PromoActivity, 2))
            }, LinearLayout.LayoutParams(-1, -2))
            button(this, "观看演示视频").setOnClickListener(DelegateClickListener(PromoClickAction(this@PromoActivity, 4), 1))
            button(this, "联系客服开通").setOnClickListener(DelegateClickListener(PromoClickAction(this@PromoActivity, 3), 1))
        }
    }

    fun copy(text: String, label: String = "金喇叭") {
        (getSystemService(CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText(label, text))
        toast("已复制：$text")
    }

    fun open(intent: Intent) {
        // startActivity throws when no app handles the intent; that becomes a toast.
        if (runCatching { startActivity(intent) }.exceptionOrNull() != null) {
            toast("没有可以打开的应用")
        }
    }

    /**
     * Hands the demo video to the phone's player.
     */
    fun openVideo() {
        open(Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("https://files.app.example/android/desktop-demo.mp4"), "video/*"))
    }

    private fun toast(text: String) {
        if (!isFinishing && !isDestroyed) Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Adds a full-width rounded card with a 14dp top margin.
     */
    private fun card(): LinearLayout {
        val card = LinearLayout(this)
        card.orientation = LinearLayout.VERTICAL
        card.background = UiStyles.roundedBox(this, 14, UiStyles.colorIvory)
        card.setPadding(dp(18), dp(18), dp(18), dp(18))
        val params = LinearLayout.LayoutParams(-1, -2)
        params.topMargin = dp(14)
        params.bottomMargin = dp(14)
        content.addView(card, params)
        return card
    }

    /**
     * Adds a full-width 48dp gradient button with a 10dp top margin; the caller sets its listener.
     */
    private fun button(layout: LinearLayout, text: String): Button {
        val button = Button(this)
        button.text = text
        button.setAllCaps(false)
        button.textSize = 15f
        button.setTextColor(Color.rgb(81, 54, 7))
        button.background = UiStyles.gradientBackground(this)
        val params = LinearLayout.LayoutParams(-1, dp(48))
        params.topMargin = dp(10)
        layout.addView(button, params)
        return button
    }

    private fun dp(value: Int): Int = (resources.displayMetrics.density * value).toInt()

    private fun label(text: String, size: Float = 15f, color: Int = UiStyles.colorDarkBrown, bold: Boolean = false): TextView {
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

    companion object {
        @JvmStatic
        fun onCloseClick(activity: PromoActivity, v: View) {
            activity.finish()
        }

        @JvmStatic
        fun onDesktopClick(activity: PromoActivity, v: View) {
            activity.startActivity(Intent(activity, PromoActivity::class.java).putExtra("page", "desktop"))
        }

        /**
         * The desktop picture opens full size in ScreenshotActivity.
         */
        @JvmStatic
        fun onScreenshotClick(activity: PromoActivity, v: View) {
            activity.startActivity(Intent(activity, ScreenshotActivity::class.java).putExtra("setup", "desktop"))
        }

        /**
         * DelegateClickListener kind 1: runs the button's PromoClickAction.
         */
        @JvmStatic
        fun onActionClick(callback: () -> Unit, v: View) {
            callback()
        }
    }
}
