package cn.renvevia.localvault

class BindAppPageSortedByComparator<T> : Comparator<Any?> {
    /**
     * Orders pairs by first element only; non-Pair arguments throw ClassCastException.
     */
    override fun compare(o: Any?, o1: Any?): Int = compareValues((o as kotlin.Pair<String, Any>).first, (o1 as kotlin.Pair<String, Any>).first)
}
