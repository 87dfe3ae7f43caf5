/*
 * Shows the label of the chosen appearance preset in a caption whenever the spinner selection
 * changes.
 */
package cn.renvevia.localvault

import android.widget.TextView

import kotlin.enums.EnumEntries

class AppearancePresetListener(
    private val caption: TextView,
    private val presetNames: EnumEntries<AppearanceOption>,
) : android.widget.AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: android.widget.AdapterView<*>?, view: android.view.View?, position: Int, id: Long) {
        // The position indexes the enum entries directly, so the spinner items must follow
        // AppearanceOption's declaration order, and a position past the last entry throws.
        caption.text = presetNames[position].label
    }
    override fun onNothingSelected(parent: android.widget.AdapterView<*>?) = Unit
}
