package cn.renvevia.localvault

/** A checklist item of a note; its text is stored as a protected field. */
data class NoteTask(val text: String, val done: Boolean = false)
