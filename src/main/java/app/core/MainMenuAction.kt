/*
 * Runs the main screen's menu and button actions, choosing one by an integer kind given at
 * construction. Called with no argument, it starts activities, changes the screen's tab, opens
 * system settings or builds the redeem dialog, all through the shared MainActivity. Consent kinds
 * hand a second MainMenuAction to consentAction instead of acting directly. Called with one
 * argument, it treats that argument as a JSON object and posts a DispatchTask for it to the UI
 * thread.
 */
package app.core

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.InputFilter
import android.text.InputType
import android.widget.EditText
import android.widget.LinearLayout

import cn.valletix.mobile.BigScreenActivity
import cn.valletix.mobile.MainActivity
import cn.valletix.mobile.PREFS
import cn.valletix.mobile.PromoActivity
import cn.valletix.mobile.ScreenshotActivity
import cn.valletix.mobile.StartChecksActivity

import org.json.JSONObject

/** Actions of the main screen, picked by [kind]; kind 0 and unknown kinds yield the shared preferences. */
class MainMenuAction(private val activity: MainActivity, private val kind: Int) : Function0<Any?>, Function1<Any?, Any?> {
    /**
     * Returns the shared PREFS SharedPreferences only for kind 0 or an unmapped kind; every other
     * kind returns Unit.
     */
    override fun invoke(): Any? {
        activity.run {
            when (kind) {
                1 -> pendingReceipts()
                2 -> startActivity(Intent(this, StartChecksActivity::class.java))
                // The apply() call queues the preference write and returns Unit, so also() starts
                // the big screen after the flag is set in memory. Kind 17 does the same.
                3 -> settings.edit().putBoolean("monitor", true).apply().also { startActivity(Intent(this, BigScreenActivity::class.java)) }
                // Kinds 4, 6, 18 and 20 each pass the action one kind lower (3, 5, 17, 19) to
                // consentAction rather than running it here.
                4 -> consentAction(MainMenuAction(activity, 3))
                5 -> { tab = 3; render() }
                6 -> consentAction(MainMenuAction(activity, 5))
                7 -> startActivity(Intent(this, PromoActivity::class.java).putExtra("page", "contact"))
                8 -> showPrivacy()
                9 -> updater.checkForUpdates(true)
                10 -> redeemCode()
                11 -> copyDeviceCode()
                12 -> runOnUiThread(StatusRefresher(this, 0))
                // The license refresh gets a kind-12 action as its callback, so the status refresh
                // with mode 0 runs on the UI thread.
                13 -> { tab = 2; render(); fetchCatalog(); LicenseManager.instance.refresh(true, MainMenuAction(activity, 12)) }
                14 -> runOnUiThread(StatusRefresher(this, 1))
                15 -> startActivity(Intent(this, ScreenshotActivity::class.java).putExtra("guide", "alipay-1"))
                16 -> startActivity(Intent(this, ScreenshotActivity::class.java).putExtra("guide", "alipay-2"))
                17 -> settings.edit().putBoolean("monitor", true).apply().also { startActivity(Intent(this, BigScreenActivity::class.java)) }
                18 -> consentAction(MainMenuAction(activity, 17))
                19 -> openManualSetting(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS"))
                20 -> consentAction(MainMenuAction(activity, 19))
                21 -> openManualSetting(Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
                22 -> startActivity(Intent(this, ScreenshotActivity::class.java).putExtra("guide", "wechat-1"))
                23 -> startActivity(Intent(this, ScreenshotActivity::class.java).putExtra("guide", "wechat-2"))
                24 -> pendingReceipts()
                25 -> runOnUiThread(StatusRefresher(this, 2))
                26 -> copy("示例收款助手")
                27 -> {
                    // The 22dp side padding and 12dp top padding frame the redeem dialog's
                    // content.
                    val min = dp(22); val pad = dp(12)
                    val box = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(min, pad, min, dp(8)) }
                    box.addView(label("粘贴管理员发来的安卓授权码（JLA 开头）。一码一机，兑换后立即同步授权；已有有效时长会顺延。", 14f, muted))
                    val input = EditText(this).apply {
                        hint = "JLA-XXXX-XXXX-XXXX-XXXX-XXXX"
                        inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
                        // Saving is turned off so the typed code is not restored when the view is
                        // recreated, and input is cut off at 120 characters.
                        isSingleLine = true; textSize = 16f; isSaveEnabled = false; filters = arrayOf(InputFilter.LengthFilter(120))
                        setPadding(dp(10), dp(12), dp(10), dp(12))
                    }
                    box.addView(input, LinearLayout.LayoutParams(-1, dp(58)).apply { topMargin = dp(12) })
                    // The polite live region lets accessibility services announce later changes to
                    // this message.
                    val msg = label("授权时长和兑换期限由管理员配置。", 13f, muted).apply { setPadding(0, dp(10), 0, dp(4)); accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE }
                    box.addView(msg)
                    val redeemDialog = AlertDialog.Builder(this)
                        .setTitle("兑换安卓授权码")
                        .setView(android.widget.ScrollView(this).apply { addView(box) })
                        .setNegativeButton("取消", null)
                        .setPositiveButton("立即兑换", null)
                        .create()
                    // The positive button has no listener. RedeemDialogShowListener gets the
                    // dialog, input and message view once the dialog is shown and its buttons
                    // exist.
                    redeemDialog.setOnShowListener(RedeemDialogShowListener(redeemDialog, input, msg, activity))
                    redeemDialog.show()
                }
                else -> return getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            }
        }
        return Unit
    }

    /**
     * A non-null value that is not a JSONObject makes the cast throw ClassCastException; null is
     * passed through.
     */
    override fun invoke(value: Any?): Any? {
        activity.runOnUiThread(DispatchTask(activity, value as JSONObject?, 1))
        return Unit
    }
}
