// Replacement for kotpass (app.keemobile:kotpass), which no registry here serves: a secret value.
package app.keemobile.kotpass.cryptography

class EncryptedValue private constructor(private val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8)

    fun getBinary(): ByteArray = bytes.copyOf()

    companion object {
        fun fromString(text: String) = EncryptedValue(text.toByteArray(Charsets.UTF_8))
    }
}
