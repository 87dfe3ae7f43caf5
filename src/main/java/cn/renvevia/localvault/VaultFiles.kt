/*
 * Keeps a KeePass vault in one folder, with a backup of the version it replaced. Both read and
 * save pass bytes through decode, which checks size, header hash, block framing and KDF limits
 * before the library parses them. install then writes a staging file and confirms its hash. It
 * then copies the old vault to previous.kdbx and atomically replaces vault.kdbx.
 */
package cn.renvevia.localvault

import app.keemobile.kotpass.database.Credentials
import app.keemobile.kotpass.database.KeePassDatabase
import app.keemobile.kotpass.database.decode
import app.keemobile.kotpass.database.encode

import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest

class VaultFiles(val folder: File) {
    val current = File(folder, "vault.kdbx")
    val previous = File(folder, "previous.kdbx")
    private val stage = File(folder, "writing.kdbx")

    fun read(file: File, password: String): KeePassDatabase {
        val bytes = file.inputStream().use { readBackup(it) }
        return decode(bytes, credentials(password))
    }

    /**
     * Returns the copy install parsed back from the encoded bytes, not db itself.
     */
    fun save(db: KeePassDatabase): KeePassDatabase {
        val bytes = ByteArrayOutputStream().use { output ->
            db.encode(output)
            output.toByteArray()
        }
        return install(bytes, db.credentials)
    }

    fun install(bytes: ByteArray, key: Credentials, preservePrevious: Boolean = false): KeePassDatabase {
        // Parsing first means invalid bytes or a wrong key throw before any file is touched.
        val parsed = decode(bytes, key)
        try {
            FileOutputStream(stage).use { output ->
                output.write(bytes)
                output.fd.sync()
            }

            val staged = stage.inputStream().use { digest(it) }
            val expected = digest(ByteArrayInputStream(bytes))
            // Comparing the SHA-256 of the re-read file with that of the bytes catches a short or
            // altered write before anything is replaced.
            check(staged.contentEquals(expected))

            if (current.exists() && !preservePrevious) {
                // The backup is built under another name and then moved in, so previous.kdbx is
                // never left half-written.
                val temporary = File(folder, "previous.new")
                FileOutputStream(temporary).use { output ->
                    current.inputStream().use { input -> input.copyTo(output) }
                    output.fd.sync()
                }
                Files.move(
                    temporary.toPath(),
                    previous.toPath(),
                    StandardCopyOption.ATOMIC_MOVE,
                    StandardCopyOption.REPLACE_EXISTING,
                )
            }
            // vault.kdbx is replaced last, so a failure in the backup step leaves it untouched.
            Files.move(
                stage.toPath(),
                current.toPath(),
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } catch (error: Throwable) {
            // Any failure removes the staging file and rethrows the original error.
            stage.delete()
            throw error
        }
        stage.delete()
        return parsed
    }

    companion object {
        fun digest(input: InputStream): ByteArray {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                digest.update(buffer, 0, count)
            }
            return digest.digest()
        }

        const val MAX_VAULT_BYTES = 32 * 1024 * 1024

        fun decode(bytes: ByteArray, key: Credentials): KeePassDatabase {
            // A 100-byte file fails here, as does anything over 32 MiB.
            require(bytes.size in 128..MAX_VAULT_BYTES)
            val buffer = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
            // KDBX signatures and major version 4
            require(
                buffer.int == 0x9AA2D903.toInt() &&
                    buffer.int == 0xB54BFB67.toInt() &&
                    buffer.int ushr 16 == 4
            )
            // Header fields up to the end-of-header field (id 0); id 11 holds the KDF parameters
            var ciphertextAt = -1
            // Each field is a one-byte id, a four-byte length and that many data bytes.
            // ciphertextAt holds the data offset of field 0 and also ends the loop.
            do {
                val id = buffer.get().toInt()
                val count = buffer.int
                require(count in 0..minOf(buffer.remaining(), 64 * 1024))
                // The slice starts at the current position with its own position and a big-endian
                // default order, so the order is reset. The limit keeps the KDF parse inside this
                // field.
                if (id == 11) buffer.slice().order(ByteOrder.LITTLE_ENDIAN).apply {
                    limit(count)
                    checkKdfLimits(this)
                }
                val data = buffer.position()
                buffer.position(data + count)
                if (id == 0) ciphertextAt = data
            } while (ciphertextAt < 0)
            val headerEnd = buffer.position()
            val headerHash = ByteArray(32)
            buffer.get(headerHash)
            // The 32 bytes after the header must equal the SHA-256 of everything from offset 0 to
            // the header end.
            val expectedHash = digest(ByteArrayInputStream(bytes, 0, headerEnd))
            require(headerHash.contentEquals(expectedHash))
            buffer.position(buffer.position() + 32)

            // Block stream: each block is a 32-byte HMAC and a size; an empty block ends it
            while (buffer.remaining() >= 36) {
                buffer.position(buffer.position() + 32)
                val blockSize = buffer.int
                // A size past the end of the file is rejected, and a size of 0 marks the last
                // block.
                require(blockSize in 0..buffer.remaining())
                buffer.position(buffer.position() + blockSize)
                if (blockSize <= 0) {
                    // Nothing may follow the empty block; only then is the whole file handed to
                    // the library with the key.
                    require(!buffer.hasRemaining())
                    return ByteArrayInputStream(bytes).use { KeePassDatabase.decode(it, key) }
                }
            }
            throw IllegalArgumentException("Failed requirement.")
        }

        /**
         * Each entry is a type byte, where 0 ends the list, then a key length from 1 to 128, a
         * UTF-8 key, a value length and the value.
         */
        private fun checkKdfLimits(bytes: ByteBuffer) {
            bytes.short
            while (true) {
                val type = bytes.get().toInt()
                if (type == 0) {
                    return
                }
                val keyLength = bytes.int
                require(keyLength in 1..minOf(128, bytes.remaining()))
                val keyBytes = ByteArray(keyLength)
                bytes.get(keyBytes)
                val key = keyBytes.toString(Charsets.UTF_8)
                val length = bytes.int
                require(length in 0..bytes.remaining())
                // Known keys need the listed value width and a value in range; for example M needs
                // 8 bytes holding 8192 to 134,217,728. Other keys are skipped by their length.
                when (key) {
                    "I" -> {
                        require(length == 8)
                        require(bytes.long in 1L..32L)
                        continue
                    }

                    "M" -> {
                        require(length == 8)
                        require(bytes.long in 8192L..134_217_728L)
                        continue
                    }

                    "P" -> {
                        require(length == 4)
                        require(bytes.int in 1..16)
                        continue
                    }

                    "R" -> {
                        require(length == 8)
                        require(bytes.long in 1L..20_000_000L)
                        continue
                    }
                }
                bytes.position(bytes.position() + length)
            }
        }

        /**
         * Fails with IllegalArgumentException as soon as the total would pass limit. With limit
         * 10, reads of 8 and then 4 bytes fail before the 4 are stored. An empty stream gives an
         * empty array.
         */
        @Throws(IOException::class)
        fun readLimited(input: InputStream, limit: Int): ByteArray {
            val output = ByteArrayOutputStream()
            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
            while (true) {
                val count = input.read(buffer)
                if (count < 0) break
                require(output.size() + count <= limit) { "文件超过大小限制" }
                output.write(buffer, 0, count)
            }
            return output.toByteArray()
        }

        @Throws(IOException::class)
        fun readBackup(input: InputStream): ByteArray = readLimited(input, MAX_VAULT_BYTES)
    }
}
