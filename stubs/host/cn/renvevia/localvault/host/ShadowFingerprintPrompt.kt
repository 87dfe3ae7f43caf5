// Stand-in for the device's fingerprint prompt under Robolectric (whose own ShadowBiometricPrompt
// hands back no CryptoObject): it keeps the current authenticate call's CryptoObject, cancellation
// signal, executor and callback, and lets a run succeed it (handing that CryptoObject back), fail it
// with an error, or see it cancelled.
package cn.renvevia.localvault.host

import android.hardware.biometrics.BiometricPrompt
import android.os.CancellationSignal
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import java.util.concurrent.Executor

@Implements(BiometricPrompt::class)
class ShadowFingerprintPrompt {
    private class Session(
        val crypto: BiometricPrompt.CryptoObject?,
        val executor: Executor,
        val callback: BiometricPrompt.AuthenticationCallback,
    )

    @Implementation
    fun authenticate(
        crypto: BiometricPrompt.CryptoObject?, cancel: CancellationSignal, executor: Executor,
        callback: BiometricPrompt.AuthenticationCallback,
    ) {
        val session = Session(crypto, executor, callback)
        current = session
        cancel.setOnCancelListener {
            if (current === session) current = null
            executor.execute { callback.onAuthenticationError(BiometricPrompt.BIOMETRIC_ERROR_CANCELED, "Canceled") }
        }
    }

    companion object {
        private var current: Session? = null

        val showing: Boolean get() = current != null

        fun succeed() {
            val session = checkNotNull(current) { "no fingerprint prompt is showing" }
            current = null
            val result = ReflectionHelpers.callConstructor(
                BiometricPrompt.AuthenticationResult::class.java,
                ClassParameter.from(BiometricPrompt.CryptoObject::class.java, session.crypto),
                ClassParameter.from(Int::class.javaPrimitiveType, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC),
            )
            session.executor.execute { session.callback.onAuthenticationSucceeded(result) }
        }

        fun fail(code: Int, message: String) {
            val session = checkNotNull(current) { "no fingerprint prompt is showing" }
            current = null
            session.executor.execute { session.callback.onAuthenticationError(code, message) }
        }
    }
}
