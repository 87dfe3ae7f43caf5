/*
 * Redraws the app-binding list for one entry after each edit to the search field, passing the
 * list, field, app pairs, activity and entry to VaultActivity.bindAppPageRender.
 */
package cn.renvevia.localvault

import android.widget.EditText
import android.widget.LinearLayout

import app.keemobile.kotpass.models.Entry


class BindAppPageSearchWatcher(
    private val list: LinearLayout,
    private val search: EditText,
    private val apps: List<Pair<String, String>>,
    private val activity: VaultActivity,
    private val entry: Entry,
) : android.text.TextWatcher {
    /**
     * Only the after-edit callback does work, once per change; the other two callbacks do nothing.
     */
    override fun afterTextChanged(s: android.text.Editable?) = VaultActivity.bindAppPageRender(list, search, apps, activity, entry)
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
