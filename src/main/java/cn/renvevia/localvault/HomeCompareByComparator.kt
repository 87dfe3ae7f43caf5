package cn.renvevia.localvault

import app.keemobile.kotpass.models.Entry

class HomeCompareByComparator<T> : Comparator<Any?> {
    /**
     * Orders entries by Title; compareValues places null before non-null.
     */
    override fun compare(o: Any?, o1: Any?): Int = compareValues((o as Entry).value("Title"), (o1 as Entry).value("Title"))
}
