/*
 * Listens to WeChat and Alipay notifications while the monitor setting is on. The title, then the
 * text, are read with ReceiptParser: a clear receipt phrase gives an automatic match, a bare amount
 * an unclear one; the payer comes from the text alone. Each match is recorded as a candidate under
 * its notification key; only a clear match with a valid lease is confirmed, everything else waits
 * in 历史／异常通知. A change is broadcast to this app's screens, and a confirmed receipt is announced
 * when voice is on. When a notification is removed, its key's session is closed, so the next
 * notification under that key starts a new session.
 */
package cn.valletix.mobile

import android.app.Notification
import android.content.Intent
import android.service.notification.NotificationListenerService
import android.service.notification.StatusBarNotification
import app.core.AudioPlayer
import app.core.DispatchTask
import app.core.HashFunction
import app.core.LicenseManager
import app.core.ReceiptDatabase
import app.core.ReceiptMatch
import app.core.ReceiptParser

class ReceiptListener : NotificationListenerService() {
    private val settings by lazy { getSharedPreferences(PREFS, MODE_PRIVATE) }
    private lateinit var store: ReceiptDatabase

    override fun onCreate() { super.onCreate(); LicenseManager.instance.init(this); store = ReceiptDatabase(this) }
    override fun onDestroy() { store.close(); super.onDestroy() }
    override fun onListenerConnected() { super.onListenerConnected(); connected = true }
    override fun onListenerDisconnected() { connected = false; super.onListenerDisconnected() }

    override fun onNotificationPosted(sbn: StatusBarNotification) {
        val channel = when (sbn.packageName) {
            "com.tencent.mm" -> "微信"
            "com.eg.android.AlipayGphone" -> "支付宝"
            else -> return
        }
        if (!settings.getBoolean("monitor", true)) return
        val extras = sbn.notification.extras
        val text = extras.getCharSequence(Notification.EXTRA_TEXT)
        // The title comes before the text, so an amount that ends the text also ends the content, as
        // KEYWORD_AMOUNT's end-of-text form needs; extractPayer's anchored "<name>向你付款" form
        // reads the text alone.
        val content = listOfNotNull(extras.getCharSequence(Notification.EXTRA_TITLE), text).joinToString("\n")
        // A receipt phrase makes a clear match; a bare amount is only an unclear one.
        val clear = ReceiptParser.RECEIPT_AMOUNT.find(content) ?: ReceiptParser.PAID_TO_YOU_AMOUNT.find(content)
        val found = clear ?: ReceiptParser.KEYWORD_AMOUNT.find(content) ?: ReceiptParser.YUAN_AMOUNT.find(content) ?: return
        val cents = HashFunction.parseCents.invoke(found) as Long? ?: return
        val match = ReceiptMatch(channel, cents, clear != null)
        // Without a valid lease nothing is confirmed: the candidate waits in 历史／异常通知.
        val offer = store.recordCandidate(sbn.key, LicenseManager.sha256Hex(content.toByteArray(Charsets.UTF_8)), match.channel, match.cents, sbn.postTime, ReceiptParser.extractPayer(text?.toString().orEmpty()), match.automatic && LicenseManager.isLeaseValid())
        if (offer.changed) sendBroadcast(Intent("cn.valletix.mobile.CHANGED").setPackage(packageName))
        if (offer.receipt != null && settings.getBoolean("voice", true)) AudioPlayer.queueAmountPrompt(applicationContext, match.channel, match.cents)
    }

    override fun onNotificationRemoved(sbn: StatusBarNotification) { AudioPlayer.mainHandler.post(DispatchTask(this, sbn.key, 3)) }

    companion object {
        /**
         * True between onListenerConnected and onListenerDisconnected.
         */
        @JvmField @Volatile var connected = false

        /**
         * Closes the key's open session, so the next notification under the key starts a new one.
         */
        @JvmStatic fun markSessionClosed(listener: ReceiptListener, key: String) {
            listener.store.writableDatabase.execSQL("UPDATE notification_sessions SET closed=1 WHERE notification_key=? AND closed=0", arrayOf(key))
        }
    }
}
