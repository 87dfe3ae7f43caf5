/*
 * Function object that calls notebook on the held activity when invoked.
 */
package cn.renvevia.localvault

internal class NoteDetailNestedNotebookRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.notebook()
}
