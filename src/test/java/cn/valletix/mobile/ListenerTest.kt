/*
 * The listener, voice and big screen jobs: WeChat and Alipay notifications reach ReceiptListener
 * as Android hands them over and, with no lease to be had, wait as pending candidates; an amount
 * is spoken clip by clip through MediaPlayer and the voice switch stops it; the big screen shows
 * today's receipts, its banner and total, refreshes on its clock and on the CHANGED broadcast, and
 * exits. Then the error paths of playback. No lease that passes the check is ever set.
 */
package cn.valletix.mobile

import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import app.core.AudioPlayer
import app.core.LicenseManager
import app.core.Receipt
import app.core.ReceiptDatabase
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
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.IOException
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ListenerTest {
    private val app get() = RuntimeEnvironment.getApplication()
    private val settings get() = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    private val store by lazy { ReceiptDatabase(app) }
    /** The clip each MediaPlayer was given, by the asset it was opened from. */
    private val played = mutableListOf<ShadowMediaPlayer>()
    private val clips by lazy { app.assets.list("audio")!!.map { it.removeSuffix(".wav") }.associateBy { source(it) } }

    @Before fun setUp() {
        host()
        AudioPlayer.lastError = ""
        // A data source is named by its start offset in the package, so each clip is known by it.
        DataSource.setFileDescriptorTransform { _, offset -> "$offset" }
        ShadowMediaPlayer.setCreateListener { _, shadow -> played += shadow }
    }

    @After fun close() { store.close(); AudioPlayer.lastError = ""; ReceiptListener.connected = false }

    private fun source(clip: String) = DataSource.toDataSource(app.assets.openFd("audio/$clip.wav").use { it.startOffset }.toString())
    private fun playedClips() = played.map { clips[it.dataSource] }
    private fun advance(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    private fun listener() = Robolectric.buildService(ReceiptListener::class.java).create().get().apply { onListenerConnected() }

    private fun sbn(pkg: String, title: String, text: String, id: Int = 1) = StatusBarNotification(pkg, pkg, id, null, 10_123, 0,
        Notification.Builder(app, "pay").setContentTitle(title).setContentText(text).build(), Process.myUserHandle(), null, 1_000L)

    private fun changes() = shadowOf(app).broadcastIntents.filter { it.action == "cn.valletix.mobile.CHANGED" }.map { it.`package` }

    private fun candidates() = store.readableDatabase.rawQuery("SELECT channel,cents,payer,status FROM receipt_candidates ORDER BY time,cents DESC", null)
        .use { c -> List(c.count) { c.moveToNext(); "${c.getString(0)} ${c.getLong(1)} ${c.getString(2)} ${c.getString(3)}" } }

    @Test fun clearReceiptsStopAtTheLeaseCheckAndWaitAndTellThisAppOnly() {
        val listener = listener()
        listener.onNotificationPosted(sbn("com.tencent.mm", "微信支付", "微信支付收款12.50元"))
        listener.onNotificationPosted(sbn("com.eg.android.AlipayGphone", "支付宝", "张三向你付款 8.00元"))
        idle()
        assertEquals(2L, store.pendingCount())
        assertEquals(listOf("微信 1250  pending", "支付宝 800 张三 pending"), candidates())
        assertEquals(listOf(app.packageName, app.packageName), changes())
        // Nothing was confirmed, so nothing is announced.
        assertTrue(played.isEmpty())
        assertFalse(AudioPlayer.playing)
    }

    @Test fun unclearAmountsWaitOthersAreIgnoredAndARemovedNotificationStartsANewSession() {
        val listener = listener()
        val unclear = sbn("com.tencent.mm", "微信", "到账 12.50，请查收", 1)
        listener.onNotificationPosted(unclear)
        listener.onNotificationPosted(sbn("com.eg.android.AlipayGphone", "支付宝", "¥3.00元", 2))
        // An amount that ends the text, with no 元 or punctuation after it.
        listener.onNotificationPosted(sbn("com.tencent.mm", "微信", "到账 7.50", 6))
        listener.onNotificationPosted(sbn("com.example.chat", "收款", "微信支付收款12.50元", 3))
        listener.onNotificationPosted(sbn("com.tencent.mm", "微信", "你有一条新消息", 4))
        listener.onNotificationPosted(unclear)
        assertEquals(listOf("微信 1250  pending", "微信 750  pending", "支付宝 300  pending"), candidates())
        assertEquals(3, changes().size)

        listener.onNotificationRemoved(unclear)
        idle()
        listener.onNotificationPosted(unclear)
        assertEquals(4L, store.pendingCount())
        assertEquals(4, changes().size)

        settings.edit().putBoolean("monitor", false).commit()
        listener.onNotificationPosted(sbn("com.tencent.mm", "微信支付", "微信支付收款9.00元", 5))
        assertEquals(4L, store.pendingCount())
        assertEquals(4, changes().size)
    }

    @Test fun connectedFollowsTheListenerAndTheLicenceLineComesFirst() {
        settings.edit().putBoolean("consent", true).commit()
        app.getSharedPreferences("updates", Context.MODE_PRIVATE).edit().putLong("checked", System.currentTimeMillis()).commit()
        val service = listener()
        assertTrue(ReceiptListener.connected)
        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The licence refresh that consent starts has failed (no server) and its status update landed.
        LicenseManager.executor.submit {}.get()
        idle()
        assertTrue(home.texts().toString(), home.shows("请联网同步试用或会员授权"))
        assertFalse(home.shows("通知监听已连接"))
        val screen = Robolectric.buildActivity(BigScreenActivity::class.java).setup().get()
        assertTrue(screen.shows("试用或会员授权已失效，请返回首页处理"))
        service.onListenerDisconnected()
        assertFalse(ReceiptListener.connected)
    }

    @Test fun anAmountIsSpokenClipByClipAndTheVoiceSwitchStopsIt() {
        AudioPlayer.queueAmountPrompt(app, "微信", 1_050_000)
        advance(5_000)
        assertEquals(listOf("zfsk_online", "tts_1", "tts_ten_thousand", "tts_0", "tts_5", "tts_hundred", "tts_yuan"), playedClips())
        assertFalse(AudioPlayer.playing)

        val home = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        home.tap("手动设置通知与后台")
        played.clear()
        AudioPlayer.queueAmountPrompt(app, "支付宝", 800)
        AudioPlayer.queueAmountPrompt(app, "支付宝", 900)
        advance(400)
        assertTrue(AudioPlayer.playing)
        home.tap("识别到账通知后自动播报")
        assertFalse(settings.getBoolean("voice", true))
        assertFalse(AudioPlayer.playing)
        assertTrue(AudioPlayer.queue.isEmpty())
        val before = played.size
        advance(5_000)
        assertEquals(before, played.size)
    }

    @Test fun theBigScreenShowsTodayRefreshesOnItsClockAndTheBroadcastAndExits() {
        val now = System.currentTimeMillis()
        store.insertReceipt(Receipt("r1", "微信", 1250, now, ""))
        store.insertReceipt(Receipt("old", "支付宝", 99_900, now - 2 * 86_400_000, ""))
        val screen = Robolectric.buildActivity(BigScreenActivity::class.java).setup().get()
        assertTrue(screen.texts().toString(), screen.texts().containsAll(listOf("¥12.50", "已到账", "试用或会员授权已失效，请返回首页处理")))
        assertTrue(screen.shows("今日 1 笔  ·  合计 ¥12.50"))
        assertFalse(screen.shows("¥999.00"))
        assertTrue(screen.texts().any { Regex("\\d\\d:\\d\\d:\\d\\d").matches(it) })

        // The clock's next tick picks up a new receipt without any broadcast.
        store.insertReceipt(Receipt("r2", "支付宝", 800, now, ""))
        advance(1_000)
        assertTrue(screen.shows("今日 2 笔  ·  合计 ¥20.50"))
        assertTrue(screen.shows("¥8.00"))

        // The broadcast refreshes it at once, between ticks; a paused monitor outranks the licence.
        settings.edit().putBoolean("monitor", false).commit()
        screen.sendBroadcast(Intent("cn.valletix.mobile.CHANGED").setPackage(app.packageName))
        idle()
        assertTrue(screen.shows("监听已暂停，请返回首页重新开启"))
        assertFalse(screen.shows("试用或会员授权已失效"))

        screen.tap("退出大屏")
        assertTrue(screen.isFinishing)
    }

    @Test fun deniedFocusDropsTheQueueAndAnUnplayableClipSkipsToTheNextAnnouncement() {
        val audio = shadowOf(app.getSystemService(AudioManager::class.java))
        AudioPlayer.queueAmountPrompt(app, "微信", 100)
        advance(100)
        // Two more wait behind the one playing; when it ends, focus is refused for the next.
        AudioPlayer.queueAmountPrompt(app, "微信", 200)
        AudioPlayer.queueAmountPrompt(app, "微信", 300)
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED)
        advance(5_000)
        assertEquals("当前无法获得音频输出，请核对流水", AudioPlayer.lastError)
        assertEquals(listOf("zfsk_online", "tts_1", "tts_yuan"), playedClips())
        assertFalse(AudioPlayer.playing)
        assertTrue(AudioPlayer.queue.isEmpty())

        played.clear()
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED)
        ShadowMediaPlayer.addException(source("tts_1"), IOException("unreadable"))
        AudioPlayer.queueAmountPrompt(app, "微信", 100)
        AudioPlayer.queueAmountPrompt(app, "支付宝", 200)
        advance(5_000)
        // tts_1 never gets its source; the rest of that announcement is dropped, the next one plays.
        assertEquals("语音资源无法播放，请核对流水", AudioPlayer.lastError)
        assertEquals(listOf("zfsk_online", null, "tts_success", "tts_2", "tts_yuan"), playedClips())
        assertFalse(AudioPlayer.playing)
    }
}
