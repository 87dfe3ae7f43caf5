// Replacement for kotpass (app.keemobile:kotpass), which no registry here serves: the database model.
package app.keemobile.kotpass.models

import app.keemobile.kotpass.cryptography.EncryptedValue
import okio.ByteString
import okio.ByteString.Companion.toByteString
import java.util.UUID

sealed class EntryValue {
    abstract val content: String

    data class Plain(override val content: String) : EntryValue()

    class Encrypted(val value: EncryptedValue) : EntryValue() {
        override val content: String get() = value.text
        override fun equals(other: Any?) = other is Encrypted && other.content == content
        override fun hashCode() = content.hashCode()
    }
}

class EntryFields(private val map: Map<String, EntryValue>) : Map<String, EntryValue> by map {
    override fun equals(other: Any?) = map == other
    override fun hashCode() = map.hashCode()
}

/** An attachment of an entry: its name and the hash of its content in the database's binaries. */
data class BinaryReference(val hash: ByteString, val name: String)

/**
 * Only the Uncompressed kind exists in this stub; kotpass also has a Compressed kind.
 */
sealed class BinaryData {
    abstract val memoryProtection: Boolean
    abstract fun getContent(): ByteArray
    val hash: ByteString by lazy { getContent().toByteString().sha256() }

    class Uncompressed(override val memoryProtection: Boolean, private val rawContent: ByteArray) : BinaryData() {
        override fun getContent(): ByteArray = rawContent
    }
}

data class Entry(
    val uuid: UUID,
    val tags: List<String> = emptyList(),
    val fields: EntryFields = EntryFields(emptyMap()),
    val binaries: List<BinaryReference> = emptyList(),
)

data class Group(
    val uuid: UUID,
    val name: String,
    val entries: List<Entry> = emptyList(),
    val groups: List<Group> = emptyList(),
)

/**
 * kotpass's Meta has many more settings than these two.
 */
data class Meta(val databaseName: String = "", val recycleBinUuid: UUID? = null)
