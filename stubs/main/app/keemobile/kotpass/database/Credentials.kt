// Replacement for kotpass (app.keemobile:kotpass), which no registry here serves: the master key.
package app.keemobile.kotpass.database

import app.keemobile.kotpass.cryptography.EncryptedValue
import java.security.MessageDigest

class Credentials private constructor(val passphrase: EncryptedValue) {
    /** KeePass's composite key for a password alone: SHA-256 of SHA-256 of the password. */
    internal val compositeKey: ByteArray
        get() = MessageDigest.getInstance("SHA-256").let { it.digest(it.digest(passphrase.getBinary())) }

    companion object {
        fun from(passphrase: EncryptedValue) = Credentials(passphrase)
    }
}
