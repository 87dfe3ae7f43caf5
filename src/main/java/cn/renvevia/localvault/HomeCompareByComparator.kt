/*
 * Orders entries by their Title value; compareValues puts null titles first.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.models.Entry

class HomeCompareByComparator : Comparator<Entry> {
    override fun compare(a: Entry, b: Entry): Int = compareValues(a.value("Title"), b.value("Title"))
}
