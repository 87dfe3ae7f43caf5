/*
 * Refreshes the home entry list after each edit to the search text. It hands the search box,
 * filter spinner, entries, duplicate ids and search fields to VaultActivity.homeDisplay.
 */
package cn.renvevia.localvault

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import app.keemobile.kotpass.models.Entry

import kotlin.jvm.internal.Ref

class HomeSearchWatcher(
    private val search: EditText,
    private val filter: Spinner,
    private val filters: List<String>,
    private val previousFilter: Ref.ObjectRef<Pair<String, String>?>,
    private val list: LinearLayout,
    private val all: List<Entry>,
    private val controls: LinearLayout,
    private val activity: VaultActivity,
    private val dup: Set<java.util.UUID>,
    private val searchFields: List<String>,
) : android.text.TextWatcher {
    /**
     * Only the after-edit callback acts; the other two callbacks do nothing.
     */
    override fun afterTextChanged(s: android.text.Editable?) =
        VaultActivity.homeDisplay(search, filter, filters, previousFilter, list, all, controls, activity, dup, searchFields)
    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit
}
