// Replacement for kotpass (app.keemobile:kotpass), which no registry here serves: the KDBX 4 header.
package app.keemobile.kotpass.database.header

import okio.ByteString

data class DatabaseHeader(val kdfParameters: KdfParameters)

/**
 * Only Argon2 here; kotpass also models AES KDF parameters.
 */
sealed class KdfParameters {
    data class Argon2(
        val variant: Variant,
        val salt: ByteString,
        val parallelism: UInt,
        val memory: ULong,
        val iterations: ULong,
        val version: UInt,
    ) : KdfParameters() {
        enum class Variant(val uuid: String) {
            Argon2d("ef636ddf-8c29-444b-91f7-a9a403e30a0c"),
            Argon2id("9e298b19-56db-4773-b23d-fc3ec6f0a1e6"),
        }
    }
}
