package cn.renvevia.localvault

class BindAppPageSortedByComparator : Comparator<Pair<String, Any>> {
    /**
     * Orders pairs by first element only.
     */
    override fun compare(a: Pair<String, Any>, b: Pair<String, Any>): Int = compareValues(a.first, b.first)
}
