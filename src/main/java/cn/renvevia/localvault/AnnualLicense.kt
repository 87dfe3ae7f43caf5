/*
 * Decides whether the app may run offline by combining a locally stored trial start with an
 * optional signed licence bound to this device. state() builds a current time that cannot move
 * backwards within one boot, records the trial start on its first call, re-verifies the stored
 * licence only when it changes, and passes the result to accessAt. activate() stores a code only
 * if it extends access. All preference reads and writes happen under one shared lock.
 */
package cn.renvevia.localvault

import android.content.Context
import android.os.SystemClock
import android.provider.Settings
import android.util.Base64
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.UUID
import kotlin.math.max

class AnnualLicense(private val ctx: Context) {

    private val prefs = ctx.getSharedPreferences("offline_annual_v1", Context.MODE_PRIVATE)

    // Hashed device id (20 hex chars) followed by a 4-char check suffix.
    private val device: String by lazy {
        val id = Settings.Secure.getString(ctx.contentResolver, Settings.Secure.ANDROID_ID)
            ?.takeIf { it.isNotBlank() }
            ?: synchronized(guard) {
                // A random id is committed synchronously only when ANDROID_ID is missing, so every
                // later call reuses the same value.
                prefs.getString("fallback", null) ?: UUID.randomUUID().toString().also {
                    check(prefs.edit().putString("fallback", it).commit())
                }
            }
        // The hashed id is cut to 20 hex chars, and the first 4 chars of the hash of those 20 are
        // appended, giving 24 chars that requestCode shows as six dash-separated groups of four.
        digest("LocalVault/annual/v1/$id").take(20).let { it + digest(it).take(4) }
    }

    private val publicKey: PublicKey by lazy {
        ctx.resources.openRawResource(R.raw.issuer_public).use {
            KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(it.readBytes()))
        }
    }
    private var verifiedCode: String? = null
    private var verifiedEnd: Long? = null

    private fun digest(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02X".format(it) }

    val requestCode: String get() = device.chunked(4).joinToString("-")

    // Licence format: LV1.<yyyyMMdd end date>.<signature over "LV1|device|date">
    private fun signedEnd(code: String): Long? = runCatching {
        val f = code.split('.')
        // A malformed code fails a require, and runCatching turns that or any verification
        // exception into null.
        require(f.size == 3 && f[0] == "LV1" && f[1].matches(Regex("[0-9]{8}")) && f[2].length in 80..110)
        require(Signature.getInstance("SHA256withECDSA").run {
            initVerify(publicKey)
            update("LV1|$device|${f[1]}".toByteArray())
            verify(Base64.decode(f[2], Base64.URL_SAFE or Base64.NO_WRAP))
        })
        LocalDate.parse(f[1], DateTimeFormatter.BASIC_ISO_DATE)
            .atStartOfDay().toInstant(billingZone).toEpochMilli()
    }.getOrNull()

    fun state(): Access = synchronized(guard) {
        val wall = System.currentTimeMillis()
        val elapsed = SystemClock.elapsedRealtime()
        val boot = Settings.Global.getInt(ctx.contentResolver, Settings.Global.BOOT_COUNT, -1)
        val last = prefs.getLong("latest", 0L)
        val sameBoot = boot >= 0 && prefs.getInt("boot", -2) == boot
        // Within the same boot, time never goes back behind the last recorded time plus the elapsed time since then.
        val now = max(wall, last + if (sameBoot) (elapsed - prefs.getLong("elapsed", elapsed)).coerceAtLeast(0) else 0L)
        val start = prefs.getLong("start", 0L).takeIf { it > 0 } ?: run {
            val pi = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
            // The install time is used only when the app was never updated and the time is not in
            // the future; otherwise the trial starts now.
            val value = pi.firstInstallTime.takeIf { it in 1..now && it == pi.lastUpdateTime } ?: now
            check(prefs.edit().putLong("start", value).commit())
            value
        }
        // Time markers are rewritten at most once per minute within a boot, or whenever the boot
        // count differs from the stored one.
        if (last == 0L || now - last >= 60_000L || boot != prefs.getInt("boot", -2))
            prefs.edit().putLong("latest", now).putLong("elapsed", elapsed).putInt("boot", boot).apply()
        val code = prefs.getString("license", null)
        // The signature is checked only when the stored code changes; a removed code resets the
        // cached end to null.
        if (verifiedCode != code) {
            verifiedEnd = code?.let(::signedEnd)
            verifiedCode = code
        }
        accessAt(start, now, verifiedEnd)
    }

    fun activate(input: String): Boolean = synchronized(guard) {
        val code = input.trim().replace(Regex("\\s"), "")
        val end = signedEnd(code) ?: return false
        val state = state()
        // A new code must end after now and, while a licence is active, must not end before the
        // current one.
        end > state.now && (state.term != Term.PAID || end >= state.end) &&
            prefs.edit().putString("license", code).commit()
    }

    companion object {
        private val guard = Any()
    }
}
