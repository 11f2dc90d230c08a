/*
 * The rules the jobs rest on: amounts and payers (ReceiptParser, HashFunction.parseCents), the
 * spoken number (AudioPlayer.appendNumberPrompts), the receipt store (sessions, de-duplication,
 * auto-confirm, resolve, query filters and limits) and LicenseManager's device code and lease
 * validity. No lease that passes the check is ever set.
 */
package cn.valletix.mobile

import app.core.AudioPlayer
import app.core.HashFunction
import app.core.LicenseManager
import app.core.ReceiptDatabase
import app.core.ReceiptParser
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private val store by lazy { ReceiptDatabase(RuntimeEnvironment.getApplication()) }

    /**
     * LicenseManager.lease is shared static state, so clearing it here stops a lease set by one
     * test from reaching the next.
     */
    @After fun close() { store.close(); LicenseManager.lease = null }

    /**
     * Gives null when the pattern finds nothing in text, or when parseCents turns the match down;
     * otherwise the amount in cents, e.g. "12.50" becomes 1250.
     */
    private fun cents(pattern: kotlin.text.Regex, text: String) = pattern.find(text)?.let { HashFunction.parseCents.invoke(it) as Long? }

    @Test fun amountsArePickedByTheirPhrase() {
        assertEquals(1250L, cents(ReceiptParser.RECEIPT_AMOUNT, "微信支付收款12.50元"))
        assertEquals(800L, cents(ReceiptParser.PAID_TO_YOU_AMOUNT, "张三向你付款 8.00元"))
        // A single decimal digit is scaled by ten: "0.3" becomes 30 cents, not 3.
        assertEquals(30L, cents(ReceiptParser.RECEIPT_AMOUNT, "收款：¥0.3元"))
        // A text about a transfer waiting to be claimed gives no match for this pattern, so it
        // yields no amount through it.
        assertNull(ReceiptParser.RECEIPT_AMOUNT.find("你有一笔转账 12.50元待领取"))
        // The amount after the keyword is taken even with no 元 after it.
        assertEquals(1250L, cents(ReceiptParser.KEYWORD_AMOUNT, "到账提醒 12.50，请查收"))
        assertEquals(99L, cents(ReceiptParser.YUAN_AMOUNT, "¥0.99元"))
        // More than two decimals can't be whole cents.
        assertNull(HashFunction.parseCents.invoke(Regex("([0-9.]+)").find("1.234")!!))
    }

    @Test fun payersAreLabelledOrNamedAndPlaceholdersDropped() {
        // The name after the 付款人 label runs up to the comma, so the remark after it is left out.
        assertEquals("李四", ReceiptParser.extractPayer("收款到账12.00元\n付款人：李四，备注无"))
        // Without a label, a name in quotes before the pay phrase is taken.
        assertEquals("王五", ReceiptParser.extractPayer("“王五”通过扫码向你付款 3.00元"))
        // A generic word standing where a name would be gives "" rather than a payer.
        assertEquals("", ReceiptParser.extractPayer("顾客向你付款 1.00元"))
        // A label whose value is a notification phrase is treated as a placeholder and gives "".
        assertEquals("", ReceiptParser.extractPayer("付款方：收款到账通知"))
        assertEquals("", ReceiptParser.extractPayer("微信支付收款12.50元"))
    }

    /**
     * Each call starts from an empty list, so the result holds only the prompts
     * appendNumberPrompts appends for value.
     */
    private fun prompts(value: Long, first: Boolean) = ArrayList<String>().also { AudioPlayer.appendNumberPrompts(it, value, first) }

    @Test fun spokenNumbersDropLeadingOneAndSpeakInnerZerosOnce() {
        // With first set, a leading 1 before ten is dropped: 15 is spoken as ten, five.
        assertEquals(listOf("tts_ten", "tts_5"), prompts(15, true))
        // Without first, the same 15 keeps its one.
        assertEquals(listOf("tts_1", "tts_ten", "tts_5"), prompts(15, false))
        // The drop touches only the leading digit: in 115 the 1 before ten is still spoken.
        assertEquals(listOf("tts_1", "tts_hundred", "tts_1", "tts_ten", "tts_5"), prompts(115, true))
        // 1005 has two zeros in a row, yet a single tts_0 is spoken between thousand and five.
        assertEquals(listOf("tts_1", "tts_thousand", "tts_0", "tts_5"), prompts(1005, true))
        // Trailing zeros are silent: 1500 ends at five hundred.
        assertEquals(listOf("tts_1", "tts_thousand", "tts_5", "tts_hundred"), prompts(1500, true))
        // In 2015 the empty hundreds give one tts_0, and the inner 1 before ten is kept.
        assertEquals(listOf("tts_2", "tts_thousand", "tts_0", "tts_1", "tts_ten", "tts_5"), prompts(2015, true))
    }

    @Test fun aCandidateIsRecordedOnceAndConfirmedOnlyWhenAllowedAndFirstInItsSession() {
        // The last argument false keeps the candidate from auto-confirming: it is stored as
        // changed but gives no receipt.
        val pending = store.recordCandidate("k1", "f1", "微信", 1250, 1000, "", false)
        assertTrue(pending.changed); assertNull(pending.receipt)
        // The same key and second argument again change nothing, even with auto-confirm now
        // allowed, so one candidate stays pending.
        assertFalse(store.recordCandidate("k1", "f1", "微信", 1250, 1000, "", true).changed)
        assertEquals(1L, store.pendingCount())

        // Allowed and first in its session, the candidate comes back at once as a receipt.
        val confirmed = store.recordCandidate("k2", "f2", "支付宝", 800, 2000, "张三", true)
        assertEquals(800L, confirmed.receipt!!.cents)
        // A second equal amount under the same key and session waits for review.
        val second = store.recordCandidate("k2", "f3", "支付宝", 800, 3000, "", true)
        assertTrue(second.changed); assertNull(second.receipt)
        // Two pending: the first k1 candidate and this second k2 one.
        assertEquals(2L, store.pendingCount())
    }

    @Test fun resolvingActsOnlyOnPendingCandidates() {
        store.recordCandidate("k", "a", "微信", 500, 10, "", false)
        store.recordCandidate("k", "b", "微信", 700, 20, "", false)
        // Ordered by cents, so ids[0] is the 500 candidate and ids[1] the 700 one.
        val ids = store.readableDatabase.rawQuery("SELECT id FROM receipt_candidates ORDER BY cents", null).use { c -> List(c.count) { c.moveToNext(); c.getString(0) } }
        // Rejecting gives no receipt.
        assertNull(store.resolveCandidate(ids[0], false))
        // Once rejected the candidate is no longer pending, so a later confirm also gives null.
        assertNull(store.resolveCandidate(ids[0], true))
        assertEquals(700L, store.resolveCandidate(ids[1], true)!!.cents)
        // A candidate resolves once; the second confirm finds nothing pending.
        assertNull(store.resolveCandidate(ids[1], true))
        // An id that is not stored gives null and does not throw.
        assertNull(store.resolveCandidate("unknown", true))
        assertEquals(0L, store.pendingCount())
        // Only the confirmed 700 is a receipt; the rejected 500 is not listed.
        assertEquals(listOf(700L), ReceiptDatabase.queryReceipts(store, 0, Long.MAX_VALUE, "", "", 0, 16).map { it.cents })
    }

    @Test fun queriesFilterByHalfOpenTimeChannelAndSearchAndClampTheLimit() {
        // Each receipt is auto-confirmed at times 100, 200 and 300, with a distinct key so none
        // waits for review.
        listOf(Triple("k1", "微信", 1250L), Triple("k2", "支付宝", 990L), Triple("k3", "微信", 300L)).forEachIndexed { i, (key, channel, amount) ->
            store.recordCandidate(key, key, channel, amount, 100L * (i + 1), "", true)
        }
        fun q(from: Long, to: Long, channel: String, search: String, limit: Int) = ReceiptDatabase.queryReceipts(store, from, to, channel, search, limit, 0).map { it.cents }
        // Newest first: 300 has time 300, 990 time 200 and 1250 time 100.
        assertEquals(listOf(300L, 990L, 1250L), q(0, 1000, "", "", 10))
        // The range is half-open: from 200 up to 300, so the receipt at 300 is left out.
        assertEquals(listOf(990L), q(200, 300, "", "", 10))
        assertEquals(listOf(300L, 1250L), q(0, 1000, "微信", "", 10))
        // The search matches the amount written as yuan, 1250 cents as 12.5.
        assertEquals(listOf(1250L), q(0, 1000, "", "12.5", 10))
        // "支付" matches inside the channel 支付宝 and not 微信, so only 990 is found.
        assertEquals(listOf(990L), q(0, 1000, "", "支付", 10))
        // A limit of 0 is raised to one row, the newest.
        assertEquals(listOf(300L), q(0, 1000, "", "", 0))
        // With this last argument all three receipts come back, despite the channel, the search
        // "x" and the limit of 1.
        assertEquals(3, ReceiptDatabase.queryReceipts(store, 0, 1000, "支付宝", "x", 1, 0x1C).size)
    }

    @Test fun deviceCodeIsEightToNineteenDigits() {
        LicenseManager.init(RuntimeEnvironment.getApplication())
        // deviceCode() is read from the lease's deviceCode field, so setting the lease is enough
        // to try a value.
        fun code(value: String): String { LicenseManager.lease = JSONObject().put("deviceCode", value); return LicenseManager.deviceCode() }
        assertEquals("12345678", code("12345678"))
        assertEquals("1234567890123456789", code("1234567890123456789"))
        // Seven digits is one short of the eight needed, giving "".
        assertEquals("", code("1234567"))
        // Twenty digits is one over the nineteen allowed.
        assertEquals("", code("12345678901234567890"))
        // Any non-digit fails the whole code, not only that character.
        assertEquals("", code("1234567a"))
    }

    @Test fun aLeaseIsInvalidWhenInactiveExpiredStaleOrIssuedInTheFuture() {
        LicenseManager.init(RuntimeEnvironment.getApplication())
        // Lease times are compared in seconds, not milliseconds.
        val now = System.currentTimeMillis() / 1000
        fun valid(active: Boolean, expires: Long, until: Long, issued: Long): Boolean {
            LicenseManager.lease = JSONObject().put("active", active).put("expiresAt", expires).put("validUntil", until).put("issuedAt", issued)
            return LicenseManager.isLeaseValid()
        }
        // Inactive fails even with both times an hour ahead.
        assertFalse(valid(false, now + 3600, now + 3600, now))
        // expiresAt one second in the past fails on its own.
        assertFalse(valid(true, now - 1, now + 3600, now - 100))
        // validUntil one second in the past fails even when expiresAt is still ahead.
        assertFalse(valid(true, now + 3600, now - 1, now - 100))
        // An issuedAt 400 seconds ahead of now is rejected.
        assertFalse(valid(true, now + 3600, now + 3600, now + 400))
        LicenseManager.lease = null
        // With no lease at all the check fails rather than throwing.
        assertFalse(LicenseManager.isLeaseValid())
    }
}
