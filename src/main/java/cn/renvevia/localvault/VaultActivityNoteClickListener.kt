/*
 * Forwards each click to VaultActivity.handleNoteClick with the captured note, position, task,
 * checkbox and entry, plus the clicked view, which may be null.
 */
package cn.renvevia.localvault

import android.widget.CheckBox

import app.keemobile.kotpass.models.Entry

class VaultActivityNoteClickListener(
    private val note: Note,
    private val position: Int,
    private val task: NoteTask,
    private val box: CheckBox,
    private val entry: Entry,
    private val activity: VaultActivity,
) : android.view.View.OnClickListener {
    override fun onClick(view: android.view.View?) = VaultActivity.handleNoteClick(note, position, task, box, entry, activity, view)
}
