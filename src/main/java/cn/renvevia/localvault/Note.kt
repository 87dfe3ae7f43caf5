/*
 * Converts a Note to and from a tagged KeePass entry. Title and body go to the Title and Notes
 * fields, and each task goes to a field whose name carries its position and status.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import java.util.UUID

/**
 * Notes are ordinary KeePass entries marked by a tag; their tasks are stored
 * as numbered fields of the entry.
 */
data class Note(
    val title: String = "",
    val body: String = "",
    val tasks: List<NoteTask> = emptyList(),
) {
    fun entry(original: Entry?): Entry {
        val entry = original ?: Entry(
            uuid = UUID.randomUUID(),
            tags = listOf(noteTag),
        )
        // Old task fields are dropped first so removed tasks don't survive; other fields are kept.
        val fields = entry.fields.filterKeys { !taskField.matches(it) }.toMutableMap()
        fields["Title"] = EntryValue.Plain(title)
        fields["Notes"] = protectedValue(body)
        tasks.forEachIndexed { index, task ->
            val status = if (task.done) "完成" else "待办"
            // Numbering starts at 1, so the second pending task becomes field 事项 2 · 待办.
            fields["事项 ${index + 1} · $status"] = protectedValue(task.text)
        }
        return entry.copy(fields = EntryFields(fields))
    }
}

private const val noteTag = "cn.renvevia.localvault.note.v1"
private val taskField = Regex("事项 ([1-9][0-9]*) · (待办|完成)")

val Entry.isNote get() = tags.contains(noteTag)

fun Entry.note(): Note = Note(
    title = value("Title"),
    body = value("Notes"),
    tasks = fields.mapNotNull { (name, value) ->
        val match = taskField.matchEntire(name) ?: return@mapNotNull null
        val order = match.groupValues[1].toIntOrNull() ?: return@mapNotNull null
        // Tasks are ordered by that number, not by field order.
        order to NoteTask(value.content, match.groupValues[2] == "完成")
    }.sortedBy { it.first }.map { it.second },
)
