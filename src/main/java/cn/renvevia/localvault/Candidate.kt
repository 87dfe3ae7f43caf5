package cn.renvevia.localvault

/**
 * One text candidate; key may be null, text is always present.
 */
data class Candidate(val key: String?, val text: String) {
}
