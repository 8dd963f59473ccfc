/*
 * Downloads a fixed-size file over HTTP into a sibling `.part` file and resumes from that file's
 * current length with a Range request. It moves the part onto the destination only after its
 * length and SHA-256 match. `fetch` calls `valid` to skip work when the destination already
 * matches, to accept a leftover part that is already complete, and to verify a finished transfer.
 * The `check` callback runs between chunks and before each rename, so a `check` that throws stops
 * the work. `progress` receives absolute byte counts that include any resumed prefix.
 */
package com.calvelix.game

import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/**
 * Resumable download into a `.part` file. The result is checked against the
 * expected size and SHA-256 before it replaces the destination.
 */
object VerifiedDownload {

    fun valid(
        file: File,
        bytes: Long,
        hash: String,
        check: () -> Unit = {},
    ): Boolean {
        // The length is compared first, so a file of the wrong size is rejected without being
        // read.
        if (!file.isFile || file.length() != bytes) return false
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().buffered().use { input ->
            val buffer = ByteArray(DOWNLOAD_BUFFER)
            while (true) {
                check()
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        // Each byte is masked to 0..255 and printed as two lowercase hex digits, so -1 becomes
        // "ff". The comparison is exact, so `hash` must be lowercase, which `fetch` enforces.
        return digest.digest().joinToString("") { "%02x".format(it.toInt() and 0xff) } == hash
    }

    fun fetch(
        url: URL,
        destination: File,
        bytes: Long,
        hash: String,
        check: () -> Unit = {},
        progress: (Long) -> Unit = {},
    ): File {
        // `bytes` must be between 1 and 512 MiB, and `hash` must be exactly 64 lowercase hex
        // characters.
        require(bytes in 1..MAX_ASSET_BYTES && hash.matches(Regex("[a-f0-9]{64}")))
        val directory = destination.parentFile!!
        require(directory.isDirectory || directory.mkdirs())
        if (valid(destination, bytes, hash, check)) {
            progress(bytes)
            return destination
        }
        destination.delete()
        val part = File(directory, "${destination.name}.part")
        // A part longer than the expected size cannot be a prefix of the file, so it is discarded
        // and the download restarts from zero.
        if (part.length() > bytes) part.delete()
        if (part.length() == bytes) {
            if (valid(part, bytes, hash, check)) {
                check()
                require(part.renameTo(destination))
                progress(bytes)
                return destination
            }
            part.delete()
        }
        val resumeFrom = part.length()
        // Only the bytes still missing, plus a 16 MiB margin, must fit. For example, a 100 MiB
        // file with 40 MiB already in the part needs more than 76 MiB free.
        require(directory.usableSpace > bytes - resumeFrom + MIN_FREE_BYTES) {
            "Недостаточно свободного места для загрузки."
        }

        val connection = (url.openConnection() as HttpURLConnection)
        try {
            connection.apply {
                connectTimeout = 10_000
                readTimeout = 15_000
                instanceFollowRedirects = false
                // A compressed transfer would make Range offsets and Content-Length
                // refer to encoded bytes instead of file bytes.
                setRequestProperty("Accept-Encoding", "identity")
                if (resumeFrom > 0) setRequestProperty("Range", "bytes=$resumeFrom-")
            }
            check()
            val status = connection.responseCode
            val contentEncoding = connection.getHeaderField("Content-Encoding")
            require(contentEncoding == null || contentEncoding == "identity") {
                "Некорректное кодирование загрузки."
            }
            // A 206 response must cover exactly `resumeFrom` through the last byte. For example,
            // `resumeFrom` 1000 and `bytes` 5000 require the header "bytes 1000-4999/5000". A 200
            // response carries the whole file, so writing starts over at 0.
            val start = when (status) {
                HttpURLConnection.HTTP_PARTIAL -> {
                    val match = Regex("bytes ([0-9]+)-([0-9]+)/([0-9]+)").matchEntire(
                        connection.getHeaderField("Content-Range") ?: "",
                    )
                    require(
                        match != null &&
                            match.groupValues[1].toLongOrNull() == resumeFrom &&
                            match.groupValues[2].toLongOrNull() == bytes - 1 &&
                            match.groupValues[3].toLongOrNull() == bytes,
                    ) { "Сервер вернул неверный диапазон файла." }
                    resumeFrom
                }
                HttpURLConnection.HTTP_OK -> 0L
                else -> throw IllegalArgumentException("Загрузка недоступна (HTTP $status). Повтори позже.")
            }
            val remaining = connection.getHeaderField("Content-Length")?.toLongOrNull()
            require(remaining == null || remaining == bytes - start) {
                "Размер файла отличается от опубликованного."
            }
            var written = start
            progress(written)

            // The part is opened in append mode only when `start` is above zero, so after a 200
            // response it is truncated and rewritten.
            connection.inputStream.use { input ->
                BufferedOutputStream(
                    FileOutputStream(part, start > 0),
                    DEFAULT_BUFFER_SIZE,
                ).use { out ->
                    val buffer = ByteArray(DOWNLOAD_BUFFER)
                    while (true) {
                        check()
                        val read = input.read(buffer)
                        if (read < 0) break
                        // This test runs before writing, so the part never grows past the expected
                        // size.
                        if (written + read > bytes) {
                            out.flush()
                            part.delete()
                            error("Сервер прислал лишние данные.")
                        }
                        out.write(buffer, 0, read)
                        written += read
                        progress(written)
                    }
                }
            }
            // A stream that ends early leaves the part on disk, and the next call resumes from its
            // length.
            require(written == bytes) {
                "Загрузка прервалась. Полученная часть сохранена; нажми «Продолжить»."
            }
            if (!valid(part, bytes, hash, check)) {
                part.delete()
                error("Контрольная сумма не совпала. Повтори загрузку.")
            }
            check()
            require(part.renameTo(destination)) { "Не удалось сохранить загруженный файл." }
            return destination
        } finally {
            // The connection is released on success, on a failed check and when the `check`
            // callback throws.
            connection.disconnect()
        }
    }

    private const val DOWNLOAD_BUFFER = 64 * 1024
    private const val MIN_FREE_BYTES: Long = 16 * 1024 * 1024
    private const val MAX_ASSET_BYTES: Long = 512L * 1024 * 1024
}
