package cn.renvevia.localvault

/**
 * One text candidate; key may be null, text is always present.
 */
data class Candidate(val key: String?, val text: String)

private val labelled = Regex("^\\s*([^:：]{1,12}?)\\s*[:：]\\s*(.+)$")
private val webAddress = Regex("^(https?://)?([\\w-]+\\.)+[a-zA-Z]{2,}(:\\d+)?(/\\S*)?$", RegexOption.IGNORE_CASE)
private val emailAddress = Regex("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$")
private val cardNumber = Regex("^[0-9 ]+$")

/**
 * Each non-blank recognized line becomes one candidate. "label：value" lines whose label names a
 * standard field get that field's key; unlabelled web addresses, e-mail addresses and card numbers
 * (12 to 19 digits) get SITE, USER and CARD; any other line keeps its whole text without a key.
 */
fun candidates(lines: List<String>): List<Candidate> = lines.map(String::trim).filter(String::isNotEmpty).map { line ->
    labelled.matchEntire(line)?.let { match ->
        val label = match.groupValues[1].replace(Regex("\\s"), "")
        standard.entries.firstOrNull { it.value == label }?.let { return@map Candidate(it.key, match.groupValues[2].trim()) }
    }
    when {
        emailAddress.matches(line) -> Candidate(USER, line)
        webAddress.matches(line) -> Candidate(SITE, line)
        cardNumber.matches(line) && line.count(Char::isDigit) in 12..19 -> Candidate(CARD, line)
        else -> Candidate(null, line)
    }
}
