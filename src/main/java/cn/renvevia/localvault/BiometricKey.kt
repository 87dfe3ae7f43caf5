/*
 * Keeps the master password encrypted under an AndroidKeyStore AES-GCM key that needs a biometric
 * prompt for each use, storing the IV and ciphertext in the private "device_unlock" preferences.
 * enroll() creates the key, encrypts the password once the prompt succeeds and saves both values;
 * unlock() rebuilds a decrypting cipher from the stored IV and hands the recovered password to its
 * caller after a prompt. Both go through auth(), which records the live prompt in signal so that
 * late callbacks from a replaced or cancelled prompt are ignored.
 */
package cn.renvevia.localvault

import android.app.Activity
import android.content.Context
import android.hardware.biometrics.BiometricManager
import android.hardware.biometrics.BiometricPrompt
import android.hardware.fingerprint.FingerprintManager
import android.os.Build
import android.os.CancellationSignal
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyPermanentlyInvalidatedException
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyStore
import java.security.UnrecoverableKeyException
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class BiometricKey(private val activity: Activity) {
    private val prefs = activity.getSharedPreferences("device_unlock", Context.MODE_PRIVATE)
    /**
     * A getter, so each access loads a new KeyStore instance.
     */
    private val ks: KeyStore get() = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
    private val name = "local_vault_biometric_1"

    /**
     * True only while a ciphertext is stored; the key itself may already be invalid, which
     * unlock() detects and clears.
     */
    val enabled: Boolean get() = prefs.contains("wrapped")

    /**
     * Android R and later require strong biometrics, Q uses the plain check, and older versions
     * need an enrolled fingerprint; a missing service or any exception gives false.
     */
    fun available(): Boolean = runCatching {
        when {
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> activity.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) == BiometricManager.BIOMETRIC_SUCCESS
            Build.VERSION.SDK_INT == Build.VERSION_CODES.Q -> activity.getSystemService(BiometricManager::class.java)
                ?.canAuthenticate() == BiometricManager.BIOMETRIC_SUCCESS
            else -> activity.getSystemService(FingerprintManager::class.java)?.hasEnrolledFingerprints() == true
        }
    }.getOrDefault(false)

    /**
     * signal is cleared before cancelling, so the error callback raised by the cancellation sees a
     * different request and does not call failed.
     */
    fun cancel() { val current = signal; signal = null; current?.cancel() }
    /**
     * commit() writes at once; a failed key deletion is ignored.
     */
    fun clear() { cancel(); prefs.edit().clear().commit(); runCatching { ks.deleteEntry(name) } }
    private var signal: CancellationSignal? = null

    /**
     * Shows a prompt bound to cipher and reports exactly one outcome: success with the
     * authenticated cipher, or failed for the negative button, an error, or an exception thrown by
     * success.
     */
    private fun auth(cipher: Cipher, action: String, alternate: String, success: (Cipher) -> Unit, failed: () -> Unit) {
        // Ends any earlier prompt so that only one request is current.
        cancel()
        val request = CancellationSignal().also { signal = it }
        val builder = BiometricPrompt.Builder(activity)
            .setTitle(action)
            .setNegativeButton(alternate, activity.mainExecutor) { _, _ -> if (signal === request) { cancel(); failed() } }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) builder.setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        builder.build().authenticate(BiometricPrompt.CryptoObject(cipher), request, activity.mainExecutor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    // Results for a superseded request, or for a destroyed activity, are dropped.
                    if (signal !== request || activity.isDestroyed) return
                    signal = null
                    // Failures inside success, such as doFinal or the commit check, are reported
                    // through failed.
                    try { success(result.cryptoObject!!.cipher!!) } catch (e: Exception) { failed() }
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    if (signal === request) { signal = null; failed() }
                }
            })
    }

    fun enroll(password: String, finished: () -> Unit, failed: () -> Unit) {
        try {
            // Removes the old key and ciphertext first, so biometric unlock stays disabled if this
            // enrollment does not finish.
            clear()
            val key = KeyGenerator.getInstance("AES", "AndroidKeyStore")
            val spec = KeyGenParameterSpec.Builder(
                name,
                KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT
            ).setBlockModes(KeyProperties.BLOCK_MODE_GCM)
             .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
             .setUserAuthenticationRequired(true)
             .setInvalidatedByBiometricEnrollment(true)
             .apply {
                 if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                     // A timeout of 0 means every use needs its own authentication, which is why
                     // the cipher is passed to the prompt.
                     setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG)
                 }
             }.build()
            key.init(spec)
            // The keystore picks the IV here; the callback reads it back from the authenticated
            // cipher.
            val cipher = Cipher.getInstance("AES/GCM/NoPadding").apply {
                init(Cipher.ENCRYPT_MODE, key.generateKey())
            }
            auth(cipher, "开启本机指纹解锁", "暂不开启", {
                val data = password.toByteArray(Charsets.UTF_8)
                // The password bytes are zeroed even if encryption throws.
                val encrypted = try { it.doFinal(data) } finally { data.fill(0) }
                // check throws when commit fails, so auth reports failed and finished is not
                // called.
                check(prefs.edit()
                    .putString("iv", Base64.encodeToString(it.iv, Base64.NO_WRAP))
                    .putString("wrapped", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .commit())
                finished()
            }, failed)
        } catch (e: Exception) {
            failed()
        }
    }

    fun unlock(success: (String) -> Unit, failed: () -> Unit) {
        try {
            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            (ks.getKey(name, null) as? SecretKey)?.let { secretKey ->
                cipher.init(
                    Cipher.DECRYPT_MODE,
                    secretKey,
                    GCMParameterSpec(128, Base64.decode(prefs.getString("iv", ""), Base64.DEFAULT))
                )
            } ?: run { clear(); failed(); return }
            auth(cipher, "指纹解锁隐私柜", "使用主密码", {
                val encrypted = Base64.decode(prefs.getString("wrapped", ""), Base64.DEFAULT)
                val plain = it.doFinal(encrypted)
                // The decrypted bytes are zeroed after success returns.
                try { success(String(plain, Charsets.UTF_8)) } finally { plain.fill(0) }
            }, failed)
        } catch (e: Exception) {
            // A key invalidated by new biometric enrollment cannot be used again, so the stored
            // data is cleared and only the password path remains.
            when (e) {
                is KeyPermanentlyInvalidatedException, is UnrecoverableKeyException -> { clear(); failed() }
                else -> failed()
            }
        }
    }
}
