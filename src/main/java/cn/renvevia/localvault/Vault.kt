/*
 * Creates, reads and updates a kotpass KeePass 4.x vault, and adds the helpers its entries need.
 * New vaults are created with Argon2id key derivation. Listing walks the group tree but leaves out
 * the recycle bin, and saving either replaces an entry or adds a new one. The same field keys are
 * used for reading values, making random passwords, masking them and flagging reused secrets.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.cryptography.EncryptedValue
import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.database.modifiers.modifyEntry
import app.keemobile.kotpass.database.modifiers.modifyParentGroup
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.Group
import app.keemobile.kotpass.models.Meta
import java.security.SecureRandom
import java.util.UUID

/**
 * TITLE through NOTES use the standard KeePass field names, and the keys after them are custom
 * fields.
 */
const val TITLE = "Title"
const val USER = "UserName"
const val PASS = "Password"
const val SITE = "URL"
const val NOTES = "Notes"
const val ALIAS = "用途别名"
const val CATEGORY = "类别"
const val FAV = "收藏"
const val PAY = "支付密码"
const val CARD = "卡号"

val categories = listOf("网站", "支付", "银行卡", "邮箱", "其他")
/**
 * linkedMapOf keeps insertion order, so iterating gives the labels in this order.
 */
val standard = linkedMapOf(
    TITLE to "名称", ALIAS to "用途别名", USER to "账号", SITE to "网址",
    PASS to "登录密码", PAY to "支付密码", CARD to "卡号", NOTES to "备注"
)

fun Entry.value(key: String): String = fields[key]?.content.orEmpty()

/**
 * This is a depth-first walk. Returning early at the recycle bin skips its entries and every group
 * nested under it.
 */
fun KeePassDatabase.items(): List<Entry> = buildList {
    fun visit(group: Group) {
        if (group.uuid == content.meta.recycleBinUuid) return
        addAll(group.entries)
        group.groups.forEach(::visit)
    }
    visit(content.group)
}

/**
 * When existing is true, the entry with the same uuid is replaced. Otherwise the item is appended
 * to the parent group.
 */
fun KeePassDatabase.store(item: Entry, existing: Boolean): KeePassDatabase =
    if (existing) modifyEntry(item.uuid) { item }
    else modifyParentGroup { it.copy(entries = it.entries + item) }

fun protectedValue(text: String): EntryValue.Encrypted =
    EntryValue.Encrypted(EncryptedValue.fromString(text))

fun credentials(text: String) = Credentials.from(EncryptedValue.fromString(text))

/**
 * The cast needs the default header to hold Argon2 parameters. Memory is in bytes: 32 × 1024 ×
 * 1024 = 33,554,432, which is 32 MiB.
 */
fun newVault(password: String): KeePassDatabase = KeePassDatabase.Ver4x.create(
    name = "本地隐私柜",
    meta = Meta(databaseName = "本地隐私柜"),
    credentials = credentials(password)
).let { database ->
    val params = database.header.kdfParameters as KdfParameters.Argon2
    database.copy(
        header = database.header.copy(
            kdfParameters = params.copy(
                variant = KdfParameters.Argon2.Variant.Argon2id,
                memory = 32UL * 1024UL * 1024UL,
                iterations = 3UL
            )
        )
    )
}

fun password(length: Int = 22, digitsOnly: Boolean = false): String {
    // Mixed mode needs at least 3 characters so each group can add one. At length 22, that is 3
    // guaranteed characters plus 19 from the pool, then shuffled.
    require(length >= if (digitsOnly) 1 else 3)
    val random = SecureRandom()
    if (digitsOnly) return buildString { repeat(length) { append(random.nextInt(10)) } }
    val groups = listOf("ABCDEFGHJKLMNPQRSTUVWXYZ", "abcdefghjkmnpqrstuvwxyz", "23456789")
    val all = groups.joinToString("")
    val chars = groups.map { it[random.nextInt(it.length)] }.toMutableList()
    repeat(length - groups.size) { chars += all[random.nextInt(all.length)] }
    return chars.shuffled(random).joinToString("")
}

fun masked(text: String): String = when {
    text.isBlank() -> ""
    '@' in text -> text.take(1) + "•••@" + text.substringAfterLast('@')
    else -> "••• " + text.takeLast(if (text.length > 4) 4 else 1)
}

/**
 * Non-empty PASS and PAY values are grouped by value. Sets of size 1 are dropped, so a value
 * shared only by one entry's own two fields is not flagged.
 */
fun duplicateIds(entries: List<Entry>): Set<UUID> =
    entries.flatMap { item ->
        listOf(PASS, PAY).mapNotNull { key -> item.value(key).takeIf { it.isNotEmpty() }?.let { it to item.uuid } }
    }.groupBy({ it.first }, { it.second }).values.map { it.toSet() }.filter { it.size > 1 }.flatten().toSet()
