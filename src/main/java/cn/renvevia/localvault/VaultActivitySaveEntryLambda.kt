package cn.renvevia.localvault

import android.widget.CheckBox
import android.widget.EditText
import android.widget.Spinner

import app.keemobile.kotpass.models.Entry

/**
 * Captures views, not their values, so VaultActivity.saveEntryFields gets their state as of invoke
 * time.
 */
class VaultActivitySaveEntryLambda(
    private val activity: VaultActivity,
    private val function: () -> Unit,
    private val map: LinkedHashMap<String, EditText>,
    private val spinner: Spinner,
    private val box: CheckBox,
    private val entry: Entry,
    private val list: List<Association>,
) : () -> Unit {
    override fun invoke() = VaultActivity.saveEntryFields(activity, function, map, spinner, box, entry, list)
}
