/*
 * Rebuilds the entry form whenever the type spinner's selection changes, handing the containers,
 * extras layout, shared expand flag, more button and field map to VaultActivity.formTemplate.
 */
package cn.renvevia.localvault

import android.widget.EditText
import android.widget.Spinner

import kotlin.jvm.internal.Ref

class FormTypeListener(
    private val type: Spinner,
    private val containers: Map<String, android.widget.LinearLayout>,
    private val extras: android.widget.LinearLayout,
    private val expanded: Ref.BooleanRef,
    private val more: android.widget.Button,
    private val fields: LinkedHashMap<String, EditText>,
) : android.widget.AdapterView.OnItemSelectedListener {
    /**
     * The selected position is ignored here; only the spinner itself is passed on.
     */
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, pos: Int, id: Long) =
        VaultActivity.formTemplate(type, containers, extras, expanded, more, fields)
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
}
