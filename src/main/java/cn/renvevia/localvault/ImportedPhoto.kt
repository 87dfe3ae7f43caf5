package cn.renvevia.localvault

import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.modifiers.modifyBinaries
import app.keemobile.kotpass.models.BinaryData
import app.keemobile.kotpass.models.BinaryReference
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import java.util.UUID

/**
 * Keeps a KeePass database and one entry together as a value.
 */
data class ImportedPhoto(val vault: KeePassDatabase, val entry: Entry)

private const val photoTag = "cn.renvevia.localvault.photo.v1"

val Entry.isPhoto get() = tags.contains(photoTag)

/** Accounts are every entry that is neither a note nor an imported photo. */
val Entry.isAccount get() = !isNote && !isPhoto

/** Stores the picture as the attachment of a new photo entry titled after its file. */
fun KeePassDatabase.importPhoto(name: String, bytes: ByteArray): ImportedPhoto {
    val data = BinaryData.Uncompressed(false, bytes)
    val entry = Entry(
        uuid = UUID.randomUUID(),
        tags = listOf(photoTag),
        fields = EntryFields(mapOf(TITLE to EntryValue.Plain(name))),
        binaries = listOf(BinaryReference(data.hash, name)),
    )
    return ImportedPhoto(modifyBinaries { it + (data.hash to data) }.store(entry, false), entry)
}
