// Replacement for kotpass (app.keemobile:kotpass), which no registry here serves: database edits.
package app.keemobile.kotpass.database.modifiers

import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.models.BinaryData
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.Group
import okio.ByteString
import java.util.UUID

val KeePassDatabase.binaries: Map<ByteString, BinaryData> get() = (this as KeePassDatabase.Ver4x).binaries

fun KeePassDatabase.modifyBinaries(block: (Map<ByteString, BinaryData>) -> Map<ByteString, BinaryData>): KeePassDatabase =
    (this as KeePassDatabase.Ver4x).copy(binaries = block(binaries))

fun KeePassDatabase.modifyParentGroup(block: (Group) -> Group): KeePassDatabase =
    (this as KeePassDatabase.Ver4x).copy(content = content.copy(group = block(content.group)))

/** Replaces the entry with this uuid wherever it stands in the group tree. */
fun KeePassDatabase.modifyEntry(uuid: UUID, block: (Entry) -> Entry): KeePassDatabase {
    fun visit(group: Group): Group = group.copy(
        entries = group.entries.map { if (it.uuid == uuid) block(it) else it },
        groups = group.groups.map(::visit),
    )
    return modifyParentGroup(::visit)
}
