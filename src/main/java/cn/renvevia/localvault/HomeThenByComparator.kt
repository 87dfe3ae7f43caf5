/*
 * Uses the primary comparator's order and falls back to the 用途别名 value only when primary returns
 * zero, with null values sorting first.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.models.Entry

class HomeThenByComparator(private val primary: Comparator<Entry>) : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int {
        val first = primary.compare(a, b)
        return if (first != 0) first else compareValues(a.value("用途别名"), b.value("用途别名"))
    }
}
