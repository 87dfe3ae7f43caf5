package cn.renvevia.localvault

import app.keemobile.kotpass.models.Entry

class HomeThenByComparator<T>(private val thisThenBy: Comparator<Any?>) : Comparator<Any?> {
    override fun compare(o: Any?, o1: Any?): Int {
        val first = thisThenBy.compare(o, o1)
        // Tie-breaks on a second field only when the wrapped comparator returns zero.
        return if (first != 0) first else compareValues((o as Entry).value("用途别名"), (o1 as Entry).value("用途别名"))
    }
}
