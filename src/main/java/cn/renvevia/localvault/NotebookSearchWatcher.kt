/*
 * Redraws the notebook list from the given entries after every change to the search field, using
 * VaultActivity.notebookRender.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.models.Entry

class NotebookSearchWatcher(
    private val search: android.widget.EditText,
    private val list: android.widget.LinearLayout,
    private val entries: List<Entry>,
    private val activity: VaultActivity,
) : android.text.TextWatcher {
    /**
     * The before and on callbacks do nothing, so rendering happens once per edit.
     */
    override fun afterTextChanged(s: android.text.Editable?) = VaultActivity.notebookRender(search, list, entries, activity)
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
