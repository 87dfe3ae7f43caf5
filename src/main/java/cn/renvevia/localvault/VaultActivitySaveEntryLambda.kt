/*
 * Packs the edit form's state (field map, type spinner, favourite checkbox, entry and
 * associations) into a no-argument function. When invoked, it calls VaultActivity.saveEntryFields
 * together with the saved callback.
 */
package cn.renvevia.localvault

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import app.keemobile.kotpass.models.Entry

class VaultActivitySaveEntryLambda(
    private val activity: VaultActivity,
    private val saved: () -> Unit,
    private val fields: LinkedHashMap<String, EditText>,
    private val type: Spinner,
    private val favourite: CheckBox,
    private val entry: Entry,
    private val others: List<Association>,
) : () -> Unit {
    override fun invoke() = VaultActivity.saveEntryFields(activity, saved, fields, type, favourite, entry, others)
}
