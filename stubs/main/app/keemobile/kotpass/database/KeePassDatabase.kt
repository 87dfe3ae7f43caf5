// Replacement for kotpass (app.keemobile:kotpass), which no registry here serves: reads and writes
// KeePass KDBX 4 files (AES-256 payload, Argon2 key, ChaCha20 inner stream, GZip, KeePass XML) as
// the published format defines them. BouncyCastle does Argon2 and ChaCha20; the JDK the rest.
package app.keemobile.kotpass.database

import app.keemobile.kotpass.cryptography.EncryptedValue
import app.keemobile.kotpass.database.header.DatabaseHeader
import app.keemobile.kotpass.database.header.KdfParameters
import app.keemobile.kotpass.models.BinaryData
import app.keemobile.kotpass.models.BinaryReference
import app.keemobile.kotpass.models.Entry
import app.keemobile.kotpass.models.EntryFields
import app.keemobile.kotpass.models.EntryValue
import app.keemobile.kotpass.models.Group
import app.keemobile.kotpass.models.Meta
import okio.ByteString
import okio.ByteString.Companion.toByteString
import org.bouncycastle.crypto.engines.ChaCha7539Engine
import org.bouncycastle.crypto.generators.Argon2BytesGenerator
import org.bouncycastle.crypto.params.Argon2Parameters
import org.bouncycastle.crypto.params.KeyParameter
import org.bouncycastle.crypto.params.ParametersWithIV
import org.w3c.dom.Document
import org.w3c.dom.Element
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.UUID
import java.util.zip.GZIPInputStream
import java.util.zip.GZIPOutputStream
import javax.crypto.Cipher
import javax.crypto.Mac
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.xml.parsers.DocumentBuilderFactory
import javax.xml.transform.TransformerFactory
import javax.xml.transform.dom.DOMSource
import javax.xml.transform.stream.StreamResult

data class DatabaseContent(val meta: Meta, val group: Group)

/**
 * Only KDBX 4 is modelled here; kotpass also has a Ver3x kind for KDBX 3.1 files, which this stub
 * neither reads nor writes.
 */
sealed class KeePassDatabase {
    abstract val credentials: Credentials
    abstract val header: DatabaseHeader
    abstract val content: DatabaseContent

    data class Ver4x(
        override val credentials: Credentials,
        override val header: DatabaseHeader,
        override val content: DatabaseContent,
        val binaries: Map<ByteString, BinaryData> = emptyMap(),
    ) : KeePassDatabase() {
        companion object {
            fun create(name: String, meta: Meta, credentials: Credentials) = Ver4x(
                credentials,
                DatabaseHeader(
                    KdfParameters.Argon2(
                        KdfParameters.Argon2.Variant.Argon2d, random(32).toByteString(),
                        parallelism = 2u, memory = 64UL * 1024UL * 1024UL, iterations = 2UL, version = 0x13u,
                    )
                ),
                DatabaseContent(meta, Group(UUID.randomUUID(), name)),
            )
        }
    }

    companion object
}

private val AES = uuidBytes("31c1f2e6-bf71-4350-be58-05216afc5aff")
private val rng = SecureRandom()
private fun random(n: Int) = ByteArray(n).also(rng::nextBytes)
private fun uuidBytes(text: String) = UUID.fromString(text).let {
    ByteBuffer.allocate(16).putLong(it.mostSignificantBits).putLong(it.leastSignificantBits).array()
}
private fun ByteArray.toUuid() = ByteBuffer.wrap(this).let { UUID(it.long, it.long) }
private fun sha(algorithm: String, vararg parts: ByteArray) =
    MessageDigest.getInstance(algorithm).apply { parts.forEach(::update) }.digest()
private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)
private fun b64(bytes: ByteArray): String = Base64.getEncoder().encodeToString(bytes)

private fun transform(key: Credentials, kdf: KdfParameters.Argon2): ByteArray {
    val type = if (kdf.variant == KdfParameters.Argon2.Variant.Argon2id) Argon2Parameters.ARGON2_id else Argon2Parameters.ARGON2_d
    val params = Argon2Parameters.Builder(type).withSalt(kdf.salt.toByteArray())
        .withParallelism(kdf.parallelism.toInt()).withMemoryAsKB((kdf.memory / 1024UL).toInt())
        .withIterations(kdf.iterations.toInt()).withVersion(kdf.version.toInt()).build()
    return ByteArray(32).also { Argon2BytesGenerator().apply { init(params) }.generateBytes(key.compositeKey, it) }
}

/** HMAC-SHA256 keyed for one block index, as KDBX 4 derives it. */
private fun blockMac(base: ByteArray, index: Long) = Mac.getInstance("HmacSHA256").apply {
    init(SecretKeySpec(sha("SHA-512", le(8).putLong(index).array(), base), "HmacSHA256"))
}

/** A block's HMAC covers its index, its size and its data. */
private fun blockHmac(base: ByteArray, index: Long, size: ByteArray, data: ByteArray) =
    blockMac(base, index).apply { update(le(8).putLong(index).array()); update(size) }.doFinal(data)

/** The payload cipher: AES-256-CBC keyed by SHA-256 of the master seed and the transformed key. */
private fun payloadCipher(mode: Int, seed: ByteArray, transformed: ByteArray, iv: ByteArray) =
    Cipher.getInstance("AES/CBC/PKCS5Padding")
        .apply { init(mode, SecretKeySpec(sha("SHA-256", seed, transformed), "AES"), IvParameterSpec(iv)) }

/** Protected values are XOR'd with the inner stream, in document order. */
private fun ChaCha7539Engine.xor(bytes: ByteArray) =
    ByteArray(bytes.size).also { processBytes(bytes, 0, bytes.size, it, 0) }

/** The inner stream: ChaCha20 with key and nonce from SHA-512 of the inner header's key. */
private fun innerStream(key: ByteArray) = ChaCha7539Engine().apply {
    val hash = sha("SHA-512", key)
    init(true, ParametersWithIV(KeyParameter(hash, 0, 32), hash.copyOfRange(32, 44)))
}

private fun kdfDictionary(kdf: KdfParameters.Argon2): ByteArray {
    val out = ByteArrayOutputStream()
    out.write(byteArrayOf(0, 1))
    fun item(type: Int, key: String, value: ByteArray) {
        out.write(type); out.write(le(4).putInt(key.length).array()); out.write(key.toByteArray())
        out.write(le(4).putInt(value.size).array()); out.write(value)
    }
    item(0x42, "\$UUID", uuidBytes(kdf.variant.uuid))
    item(0x42, "S", kdf.salt.toByteArray())
    item(0x04, "P", le(4).putInt(kdf.parallelism.toInt()).array())
    item(0x05, "M", le(8).putLong(kdf.memory.toLong()).array())
    item(0x05, "I", le(8).putLong(kdf.iterations.toLong()).array())
    item(0x04, "V", le(4).putInt(kdf.version.toInt()).array())
    out.write(0)
    return out.toByteArray()
}

private fun readKdf(bytes: ByteArray): KdfParameters.Argon2 {
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    buffer.short
    val values = HashMap<String, ByteArray>()
    while (true) {
        if (buffer.get().toInt() == 0) break
        val key = ByteArray(buffer.int).also { buffer.get(it) }.toString(Charsets.UTF_8)
        values[key] = ByteArray(buffer.int).also { buffer.get(it) }
    }
    fun number(key: String) = ByteBuffer.wrap(values.getValue(key)).order(ByteOrder.LITTLE_ENDIAN)
    val uuid = values.getValue("\$UUID").toUuid().toString()
    return KdfParameters.Argon2(
        KdfParameters.Argon2.Variant.entries.first { it.uuid == uuid }, values.getValue("S").toByteString(),
        number("P").int.toUInt(), number("M").long.toULong(), number("I").long.toULong(), number("V").int.toUInt(),
    )
}

fun KeePassDatabase.encode(output: OutputStream) {
    // Only Argon2 headers are written here: any other KDF fails this cast, whereas kotpass also
    // writes databases keyed with the AES KDF.
    val kdf = header.kdfParameters as KdfParameters.Argon2
    val seed = random(32)
    val iv = random(16)
    val transformed = transform(credentials, kdf)
    val head = ByteArrayOutputStream()
    head.write(le(12).putInt(0x9AA2D903.toInt()).putInt(0xB54BFB67.toInt()).putInt(0x00040000).array())
    fun field(id: Int, data: ByteArray) { head.write(id); head.write(le(4).putInt(data.size).array()); head.write(data) }
    // The payload cipher is always AES-256 here, though kotpass can also write ChaCha20 payloads.
    field(2, AES)
    field(3, le(4).putInt(1).array())
    field(4, seed)
    field(7, iv)
    field(11, kdfDictionary(kdf))
    field(0, "\r\n\r\n".toByteArray())
    val headerBytes = head.toByteArray()
    val macBase = sha("SHA-512", seed, transformed, byteArrayOf(1))

    val streamKey = random(64)
    val plain = ByteArrayOutputStream()
    GZIPOutputStream(plain).use { zip ->
        fun inner(id: Int, data: ByteArray) { zip.write(id); zip.write(le(4).putInt(data.size).array()); zip.write(data) }
        inner(1, le(4).putInt(3).array())
        inner(2, streamKey)
        val order = (this as KeePassDatabase.Ver4x).binaries.keys.toList()
        binaries.values.forEach { inner(3, byteArrayOf(if (it.memoryProtection) 1 else 0) + it.getContent()) }
        inner(0, ByteArray(0))
        zip.write(xml(content, order, innerStream(streamKey)))
    }
    val payload = payloadCipher(Cipher.ENCRYPT_MODE, seed, transformed, iv).doFinal(plain.toByteArray())

    output.write(headerBytes)
    output.write(sha("SHA-256", headerBytes))
    output.write(blockMac(macBase, -1).doFinal(headerBytes))
    var index = 0L
    fun block(data: ByteArray) {
        val size = le(4).putInt(data.size).array()
        output.write(blockHmac(macBase, index, size, data))
        output.write(size); output.write(data)
        index++
    }
    for (start in payload.indices step 1024 * 1024) block(payload.copyOfRange(start, minOf(payload.size, start + 1024 * 1024)))
    block(ByteArray(0))
}

private fun xml(content: DatabaseContent, binaryOrder: List<ByteString>, stream: ChaCha7539Engine): ByteArray {
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument()
    fun Element.child(name: String, text: String? = null): Element =
        doc.createElement(name).also { if (text != null) it.textContent = text; appendChild(it) }
    fun uuid(value: UUID) = b64(uuidBytes(value.toString()))
    val root = doc.createElement("KeePassFile").also(doc::appendChild)
    // Meta gets only these four elements, and the groups and entries below get no Times, icons,
    // history or custom data, so a file written here carries less than kotpass writes.
    root.child("Meta").apply {
        child("Generator", "LocalVault")
        child("DatabaseName", content.meta.databaseName)
        child("RecycleBinEnabled", (content.meta.recycleBinUuid != null).toString().replaceFirstChar(Char::uppercase))
        child("RecycleBinUUID", uuid(content.meta.recycleBinUuid ?: UUID(0, 0)))
    }
    fun Element.group(group: Group) {
        child("Group").apply {
            child("UUID", uuid(group.uuid))
            child("Name", group.name)
            group.entries.forEach { entry ->
                child("Entry").apply {
                    child("UUID", uuid(entry.uuid))
                    child("Tags", entry.tags.joinToString(";"))
                    entry.fields.forEach { (key, value) ->
                        child("String").apply {
                            child("Key", key)
                            child("Value", value.content).apply {
                                if (value is EntryValue.Encrypted) {
                                    setAttribute("Protected", "True")
                                    textContent = b64(stream.xor(value.content.toByteArray()))
                                }
                            }
                        }
                    }
                    entry.binaries.forEach {
                        child("Binary").apply { child("Key", it.name); child("Value").setAttribute("Ref", binaryOrder.indexOf(it.hash).toString()) }
                    }
                }
            }
            group.groups.forEach { group(it) }
        }
    }
    root.child("Root").group(content.group)
    return ByteArrayOutputStream().also {
        TransformerFactory.newInstance().newTransformer().transform(DOMSource(doc), StreamResult(it))
    }.toByteArray()
}

fun KeePassDatabase.Companion.decode(input: InputStream, credentials: Credentials): KeePassDatabase {
    val bytes = input.readBytes()
    val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
    // Files older than KDBX 4 are rejected here, while kotpass also opens KDBX 3.x files.
    require(buffer.int == 0x9AA2D903.toInt() && buffer.int == 0xB54BFB67.toInt() && buffer.int ushr 16 == 4) { "Not a KDBX 4 file" }
    val fields = HashMap<Int, ByteArray>()
    while (true) {
        val id = buffer.get().toInt()
        fields[id] = ByteArray(buffer.int).also { buffer.get(it) }
        if (id == 0) break
    }
    val headerBytes = bytes.copyOfRange(0, buffer.position())
    // Only AES payloads open here; a ChaCha20-encrypted database that kotpass would read fails
    // this check.
    require(fields[2].contentEquals(AES)) { "Unsupported cipher" }
    val seed = fields.getValue(4)
    // readKdf knows only the two Argon2 UUIDs, so an AES-KDF database throws
    // NoSuchElementException here instead of opening as it does in kotpass.
    val kdf = readKdf(fields.getValue(11))
    require(ByteArray(32).also { buffer.get(it) }.contentEquals(sha("SHA-256", headerBytes))) { "Header hash mismatch" }
    val transformed = transform(credentials, kdf)
    val macBase = sha("SHA-512", seed, transformed, byteArrayOf(1))
    require(ByteArray(32).also { buffer.get(it) }.contentEquals(blockMac(macBase, -1).doFinal(headerBytes))) { "Invalid credentials" }
    val payload = ByteArrayOutputStream()
    var index = 0L
    while (true) {
        val mac = ByteArray(32).also { buffer.get(it) }
        val length = buffer.int
        val size = le(4).putInt(length).array()
        val data = ByteArray(length).also { buffer.get(it) }
        require(mac.contentEquals(blockHmac(macBase, index, size, data))) { "Block $index is corrupt" }
        index++
        if (data.isEmpty()) break
        payload.write(data)
    }
    val plain = payloadCipher(Cipher.DECRYPT_MODE, seed, transformed, fields.getValue(7)).doFinal(payload.toByteArray())
    val compressed = ByteBuffer.wrap(fields.getValue(3)).order(ByteOrder.LITTLE_ENDIAN).int == 1
    val inner = ByteBuffer.wrap(if (compressed) GZIPInputStream(ByteArrayInputStream(plain)).readBytes() else plain)
        .order(ByteOrder.LITTLE_ENDIAN)
    var streamKey = ByteArray(0)
    val binaries = ArrayList<BinaryData>()
    while (true) {
        val id = inner.get().toInt()
        val data = ByteArray(inner.int).also { inner.get(it) }
        when (id) {
            0 -> break
            1 -> require(ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).int == 3) { "Unsupported inner stream" }
            2 -> streamKey = data
            3 -> binaries += BinaryData.Uncompressed(data[0].toInt() and 1 != 0, data.copyOfRange(1, data.size))
        }
    }
    val doc = DocumentBuilderFactory.newInstance().newDocumentBuilder()
        .parse(ByteArrayInputStream(inner.array(), inner.position(), inner.remaining()))
    val stream = innerStream(streamKey)
    val values = doc.getElementsByTagName("Value")
    for (i in 0 until values.length) {
        val value = values.item(i) as Element
        if (!value.getAttribute("Protected").equals("True", true)) continue
        value.textContent = String(stream.xor(Base64.getDecoder().decode(value.textContent.trim())))
    }
    return KeePassDatabase.Ver4x(
        credentials, DatabaseHeader(kdf), readContent(doc, binaries.map { it.hash }),
        binaries.associateBy { it.hash },
    )
}

/**
 * Only UUIDs, names, tags, strings and attachment references are read back; entry history, times,
 * icons, custom data and auto-type settings in the XML are dropped, all of which kotpass keeps.
 */
private fun readContent(doc: Document, hashes: List<ByteString>): DatabaseContent {
    fun Element.children(name: String) = (0 until childNodes.length).map { childNodes.item(it) }
        .filterIsInstance<Element>().filter { it.tagName == name }
    fun Element.text(name: String) = children(name).firstOrNull()?.textContent
    fun Element.uuid() = Base64.getDecoder().decode(text("UUID")!!.trim()).toUuid()
    fun group(element: Element): Group = Group(
        element.uuid(), element.text("Name").orEmpty(),
        element.children("Entry").map { entry ->
            Entry(
                entry.uuid(),
                entry.text("Tags").orEmpty().split(';', ',').filter(String::isNotBlank),
                EntryFields(entry.children("String").associate { field ->
                    val value = field.children("Value").first()
                    field.text("Key")!! to if (value.getAttribute("Protected").equals("True", true))
                        EntryValue.Encrypted(EncryptedValue.fromString(value.textContent))
                    else EntryValue.Plain(value.textContent)
                }),
                entry.children("Binary").mapNotNull { binary ->
                    binary.children("Value").first().getAttribute("Ref").toIntOrNull()?.let(hashes::getOrNull)
                        ?.let { BinaryReference(it, binary.text("Key").orEmpty()) }
                },
            )
        },
        element.children("Group").map(::group),
    )
    val root = doc.documentElement
    val meta = root.children("Meta").first()
    val bin = meta.text("RecycleBinUUID")?.trim()?.let { Base64.getDecoder().decode(it).toUuid() }
    return DatabaseContent(
        Meta(meta.text("DatabaseName").orEmpty(), bin?.takeIf { it != UUID(0, 0) && meta.text("RecycleBinEnabled") != "False" }),
        group(root.children("Root").first().children("Group").first()),
    )
}
