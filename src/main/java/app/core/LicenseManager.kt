/*
 * Keeps a device-bound, server-signed lease that gates membership. On first use an Android
 * Keystore RSA key is created, register sends its public key, and every later server request is
 * signed with that key. Each returned envelope is checked against a bundled public key, bound to
 * this device's key hash and to the request nonce, then stored in preferences. refresh runs
 * register and the refresh call on one background thread and falls back to the stored lease on
 * failure. init must run before any other call, since preferences and assets need the application
 * context.
 */
package app.core

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.os.SystemClock
import android.provider.Settings
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.net.URL
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.Signature
import java.security.spec.RSAPublicKeySpec
import java.util.UUID
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import kotlin.jvm.Volatile
import kotlin.math.max
import org.json.JSONObject

object LicenseManager {
    /**
     * The object itself, under the name its Kotlin and Java callers use.
     */
    @JvmField
    val instance = this

    /**
     * Changing the alias creates a new key and so a new deviceId, which makes every stored lease
     * fail verifyLease.
     */
    private const val KeyAlias = "valletix-android-device-v1"

    private lateinit var app: Context
    /**
     * One worker thread runs network refreshes one at a time and also delivers the callbacks.
     */
    @JvmField
    val executor = Executors.newSingleThreadExecutor()
    private val keyStore: KeyStore by lazy { KeyStore.getInstance("AndroidKeyStore").apply { load(null) } }

    /**
     * Holds the verified payload, not the signed envelope; it stays null until a lease passes
     * verifyLease.
     */
    @Volatile
    var lease: JSONObject? = null

    @JvmField
    @Volatile
    var statusText = "首次使用请联网领取三天试用"

    @JvmField
    @Volatile
    var refreshing = false
    /**
     * issuedAt and elapsedAtSync pair a server time with the uptime clock at the moment it was
     * applied; both stay zero until applyLease runs in this process, so after a restart only
     * device time and the stored maximum count.
     */
    private var issuedAt = 0L
    private var elapsedAtSync = 0L

    @Synchronized
    fun init(context: Context) {
        // Repeated calls are ignored, so the first context given is the one kept.
        if (this::app.isInitialized) return
        app = context.applicationContext
        // Failures are swallowed: a missing key surfaces later when register or requestLease reads
        // the certificate, and an absent or invalid stored lease leaves lease null.
        runCatching { ensureKey() }
        runCatching { lease = verifyLease(JSONObject(preferences().getString("lease", "{}"))) }
        if (lease != null) statusText = if (isLeaseValid()) "已加载有效授权" else "请联网刷新授权状态"
    }

    fun refresh(force: Boolean = false, callback: (() -> Any?)? = null) {
        synchronized(this) {
            // The callback is queued behind the running refresh on the single worker, so it runs
            // only after that refresh finishes.
            if (refreshing) {
                callback?.let { executor.execute { it.invoke() } }
                return
            }
            // A recent refresh with a still valid lease needs no new request unless forced.
            if (!force && deviceCode().isNotBlank() && preferences().getLong("lastRefresh", 0L) > System.currentTimeMillis() - 4 * 60 * 60 * 1000 && isLeaseValid()) {
                callback?.let { executor.execute { it.invoke() } }
                return
            }
            // Set under the lock so two callers cannot both start a request.
            refreshing = true
        }
        executor.execute {
            try {
                // register returns at once after its first success, so the public key is only
                // posted until one registration succeeds.
                register()
                val request = JSONObject()
                val received = requestLease("refresh", request)
                // requestLease returns the envelope first and the nonce second; applyLease wants
                // them the other way round.
                applyLease(received.second, received.first)
                statusText = "授权已更新"
            } catch (error: Throwable) {
                // The stored envelope is verified again; if that fails too, the in-memory lease
                // stays as it was.
                runCatching { lease = verifyLease(JSONObject(preferences().getString("lease", "{}"))) }
                statusText = if (isLeaseValid()) "已加载有效授权" else (error.message ?: "联网授权失败")
            } finally {
                // Cleared before the callback runs, so the callback may start another refresh.
                synchronized(this) { refreshing = false }
                // The callback runs on the worker thread, not the caller's thread.
                callback?.invoke()
            }
        }
    }

    fun register() {
        val preferences = preferences()
        // The flag is written only after a registration lease is applied, so a failed registration
        // is retried on the next refresh.
        if (preferences.getBoolean("registered", false)) return
        // ANDROID_ID only feeds the hashed fingerprint; leases are bound to the key hash from
        // deviceId.
        val identity = Settings.Secure.getString(app.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: throw IllegalArgumentException("无法获取设备标识")
        val request = JSONObject()
            .put("publicKey", Base64.encodeToString(keyStore.getCertificate(KeyAlias).publicKey.encoded, Base64.NO_WRAP))
            .put("model", (Build.MANUFACTURER + " " + Build.MODEL).take(100))
            .put("fingerprint", sha256Hex("valletix-android-trial-v1:$identity".toByteArray()))
        val response = requestLease("register", request)
        applyLease(response.second, response.first)
        preferences.edit().putBoolean("registered", true).apply()
    }

    fun deviceCode(): String {
        val value = lease?.optString("deviceCode").orEmpty()
        // Accepts only 8 to 19 ASCII digits; anything else, including a missing field, gives an
        // empty string, which makes refresh send a request.
        return if (value.length in 8..19 && value.all { it in '0'..'9' }) value else ""
    }

    fun isLeaseValid(): Boolean {
        val value = lease ?: return false
        // All times are in seconds. Example: issuedAt 1000 allows now from 700, a 300-second
        // tolerance; with expiresAt 5000 and validUntil 2000, validity ends before 2000.
        val now = trustedTimeSeconds()
        return value.optBoolean("active") &&
            now < value.optLong("expiresAt") &&
            now < value.optLong("validUntil") &&
            now >= value.optLong("issuedAt") - 300
    }

    /**
     * Seconds, as stored in the payload; 0 when no lease is loaded.
     */
    @JvmStatic
    fun expiresAt(): Long = lease?.optLong("expiresAt") ?: 0

    @JvmStatic
    fun ensureKey() {
        // Keystore entries persist across launches, so a key is generated only once per install.
        if (keyStore.containsAlias(KeyAlias)) return
        val spec = KeyGenParameterSpec.Builder(KeyAlias, KeyProperties.PURPOSE_SIGN)
            .setKeySize(2048)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1)
            .build()
        // Generating the pair stores it under the alias, so the returned pair is not kept.
        KeyPairGenerator.getInstance("RSA", "AndroidKeyStore").apply {
            initialize(spec)
            generateKeyPair()
        }
    }

    /**
     * Hashes the Base64 text of the public key and keeps the first 32 hex characters; verifyLease
     * uses it to tie leases to this key.
     */
    private fun deviceId(): String =
        Base64.encodeToString(keyStore.getCertificate(KeyAlias).publicKey.encoded, Base64.NO_WRAP)
            .toByteArray()
            .let(::sha256Hex)
            .take(32)

    @JvmStatic
    fun requestLease(endpoint: String, body: JSONObject): Pair<JSONObject, String> {
        val path = "/android/api/$endpoint"
        // A fresh 32-hex-character nonce for each request; the signed payload must echo it, as
        // applyLease checks.
        val nonce = UUID.randomUUID().toString().replace("-", "")
        val timestamp = System.currentTimeMillis() / 1000
        val json = body.toString().toByteArray(Charsets.UTF_8)
        // Joins a fixed tag, method, path, device id, timestamp, nonce and body hash with
        // newlines, so changing any of them breaks the signature; the same values also go out as
        // headers.
        val message = "valletix-android-request-v1\nPOST\n$path\n${deviceId()}\n$timestamp\n$nonce\n${sha256Hex(json)}"
        val signature = Signature.getInstance("SHA256withRSA").run {
            initSign(keyStore.getKey(KeyAlias, null) as PrivateKey)
            update(message.toByteArray(Charsets.UTF_8))
            sign()
        }
        val connection = URL("https://license.example$path").openConnection() as HttpsURLConnection
        try {
            // Redirects are not followed, so a 3xx comes back as a non-success code.
            connection.instanceFollowRedirects = false
            connection.requestMethod = "POST"
            connection.connectTimeout = 12000
            connection.readTimeout = 12000
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("X-Android-Device", deviceId())
            connection.setRequestProperty("X-Android-Time", timestamp.toString())
            connection.setRequestProperty("X-Android-Nonce", nonce)
            connection.setRequestProperty("X-Android-Signature", Base64.encodeToString(signature, Base64.NO_WRAP))
            // The length is that of the UTF-8 bytes, so it matches exactly what is written.
            connection.setFixedLengthStreamingMode(json.size)
            connection.outputStream.use { it.write(json) }
            val code = connection.responseCode
            // errorStream can be null, in which case the body is read as empty text.
            val stream = if (code in 200..299) connection.inputStream else connection.errorStream
            val bytes = stream?.use { input ->
                val output = ByteArrayOutputStream()
                val buffer = ByteArray(4096)
                while (true) {
                    val count = input.read(buffer)
                    if (count < 0) break
                    // Caps the body at 65,536 bytes: with 65,000 bytes read, a further 4,096-byte
                    // chunk throws before it is written.
                    require(output.size() + count <= 65536) { "服务器响应过大" }
                    output.write(buffer, 0, count)
                }
                output.toByteArray()
            }
            val text = String(bytes ?: ByteArray(0), Charsets.UTF_8)
            if (code !in 200..299) {
                // A JSON "error" field from the server takes priority over the status-based
                // messages.
                val message = runCatching { JSONObject(text).optString("error") }.getOrDefault("")
                throw IllegalStateException(message.ifBlank {
                    when (code) {
                        401 -> "设备验证失败，请校准手机时间"
                        404 -> "安卓服务尚未上线"
                        429 -> "操作较快，请一分钟后重试"
                        else -> "连接失败（$code）"
                    }
                })
            }
            // The nonce travels with the envelope so the caller can match the signed payload to
            // this request.
            return JSONObject(text) to nonce
        } finally {
            connection.disconnect()
        }
    }

    private fun verifyLease(envelope: JSONObject): JSONObject {
        val payloadBytes = Base64.decode(envelope.getString("payload"), Base64.DEFAULT)
        // The key comes from an XML asset whose Modulus and Exponent elements hold Base64 values,
        // parsed by rsaInteger.
        val xml = app.assets.open("lease-signing-public.xml").bufferedReader().use { it.readText() }
        val key = KeyFactory.getInstance("RSA").generatePublic(
            RSAPublicKeySpec(xml.rsaInteger("Modulus"), xml.rsaInteger("Exponent"))
        )
        val ok = Signature.getInstance("SHA256withRSA").run {
            initVerify(key)
            update(payloadBytes)
            verify(Base64.decode(envelope.getString("signature"), Base64.DEFAULT))
        }
        // The signature covers the raw payload bytes, which are parsed only after it checks out.
        require(ok) { "授权签名无效" }
        val payload = JSONObject(String(payloadBytes, Charsets.UTF_8))
        // The payload must name this key's deviceId, so a lease taken from another device fails.
        require(payload.getString("purpose") == "valletix-android-license-v1" && payload.getString("deviceId") == deviceId()) { "授权设备不匹配" }
        require(payload.optInt("billingPolicy") == 2) { "请联网刷新会员授权" }
        // validUntil may be at most 86,400 seconds, one day, after issuedAt, so a lease must be
        // renewed within a day even when expiresAt is later.
        require(payload.getLong("validUntil") - payload.getLong("issuedAt") in 0..86400) { "授权期限无效" }
        return payload
    }

    @Synchronized
    fun applyLease(requestNonce: String, envelope: JSONObject) {
        val payload = verifyLease(envelope)
        // Ties the response to the request that produced it, so an envelope replayed from an
        // earlier request is rejected.
        require(payload.getString("nonce") == requestNonce) { "授权请求不匹配" }
        // Rejects a lease issued before the one held; an equal issuedAt is accepted.
        require(payload.getLong("issuedAt") >= (lease?.optLong("issuedAt") ?: 0)) { "授权响应已过期" }
        lease = payload
        issuedAt = payload.getLong("issuedAt")
        // Recording uptime here lets trustedTimeSeconds move the server time forward without
        // relying on the device clock.
        elapsedAtSync = SystemClock.elapsedRealtime()
        // The whole envelope is stored rather than the payload, so init can verify it again later.
        preferences().edit()
            .putString("lease", envelope.toString())
            .putLong("maximumTime", issuedAt)
            .putLong("lastRefresh", System.currentTimeMillis())
            .apply()
    }

    private fun String.rsaInteger(name: String): BigInteger {
        val start = "<$name>"
        val end = "</$name>"
        // Takes the text between the first opening and closing tags; the decoded bytes are read as
        // an unsigned big-endian number.
        val value = substringAfter(start).substringBefore(end)
        return BigInteger(1, Base64.decode(value, Base64.DEFAULT))
    }

    // Takes the highest of device time, server time advanced by uptime and the stored maximum,
    // so setting the device clock back does not extend the lease.
    @Synchronized
    fun trustedTimeSeconds(): Long {
        val deviceTime = System.currentTimeMillis() / 1000
        // Example: issuedAt 1,000,000 with 90,000 ms of uptime since the sync gives 1,000,090.
        val synced = if (issuedAt > 0) issuedAt + ((SystemClock.elapsedRealtime() - elapsedAtSync) / 1000) else 0
        val stored = preferences().getLong("maximumTime", 0)
        return max(deviceTime, max(synced, stored)).also {
            // Persisting each result carries the highest time seen across restarts.
            preferences().edit().putLong("maximumTime", it).apply()
        }
    }

    private fun preferences(): SharedPreferences = app.getSharedPreferences("membership", Context.MODE_PRIVATE)

    /**
     * Gives 64 lowercase hex characters for any input.
     */
    @JvmStatic
    fun sha256Hex(value: ByteArray): String =
        MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
}
