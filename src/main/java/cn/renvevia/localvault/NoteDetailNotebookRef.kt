/*
 * Invoking it runs the held activity's notebook method and nothing more.
 */
package cn.renvevia.localvault

internal class NoteDetailNotebookRef(private val activity: VaultActivity) : () -> Unit {
    override fun invoke() = activity.notebook()
}
