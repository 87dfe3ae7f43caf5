/*
 * Refreshes the home entry list when the filter spinner selection changes. It calls
 * VaultActivity.homeDisplay with the same arguments that HomeSearchWatcher uses, so picking a
 * filter and typing a search go through one render path.
 */
package cn.renvevia.localvault

import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner

import app.keemobile.kotpass.models.Entry

import kotlin.jvm.internal.Ref

class HomeFilterListener(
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
) : android.widget.AdapterView.OnItemSelectedListener {
    /**
     * The position is ignored; homeDisplay receives the spinner itself.
     */
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) =
        VaultActivity.homeDisplay(search, filter, filters, previousFilter, list, all, controls, activity, dup, searchFields)
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
}
