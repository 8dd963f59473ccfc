/*
 * Keeps a local copy of the art described by a manifest: each entry's file is stored under
 * root/objects by hash, and active.json records the manifest that was last applied. restore
 * reloads that manifest after startup. sync downloads every distinct hash, then swaps in the new
 * manifest and prunes old objects. local and hasCompleteLocalSet count a file only when its length
 * equals the entry's byte count. readManifest fetches a manifest over HTTP.
 */
package com.calvelix.game

import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

class ArtStore(val root: File) {
    @Volatile var active: ArtManifest? = null
        private set

    fun restore() {
        // A missing file, read error or parse error all leave active null, so every lookup then
        // returns null.
        active = runCatching { ArtManifest.parse(File(root, "active.json").readText()) }.getOrNull()
    }

    /**
     * False when no manifest is active; true for an active manifest with no entries.
     */
    fun hasCompleteLocalSet(): Boolean = active?.entries?.all { file(it).let { f -> f.isFile && f.length() == it.bytes } } == true

    fun file(entry: ArtEntry): File = File(root, "objects/${entry.hash}")
    fun local(key: String): File? =
        active?.entries?.firstOrNull { it.key == key }?.let { entry -> file(entry).takeIf { it.isFile && it.length() == entry.bytes } }

    fun sync(manifest: ArtManifest, base: URL, check: () -> Unit = {}, progress: (Long, Long) -> Unit = { _, _ -> }) {
        root.mkdirs()
        // Entries that share a hash are downloaded once, and total counts each hash once, so
        // progress ends exactly at total.
        val entries = manifest.entries.distinctBy { it.hash }
        val total = entries.sumOf { it.bytes }
        var done = 0L
        for (entry in entries) {
            check()
            VerifiedDownload.fetch(URL(base, "/api/client/art/file/${entry.hash}"), file(entry), entry.bytes, entry.hash, check) {
                progress(done + it, total)
            }
            done += entry.bytes
        }
        check()
        // Writing to a temp file and renaming it means active.json is replaced in one step; if the
        // rename fails, require throws and active keeps the previous manifest.
        val tmp = File(root, "active.json.tmp").apply { writeText(manifest.text) }
        require(tmp.renameTo(File(root, "active.json"))) { "Не удалось применить каталог артов." }
        active = manifest
        // Drop objects (and partial downloads) no longer referenced, once they are older than a week.
        val live = entries.map { it.hash }.toSet()
        root.resolve("objects").listFiles()?.filter { it.name.removeSuffix(".part") !in live && System.currentTimeMillis() - it.lastModified() > 7L * 86_400_000L }?.forEach { it.delete() }
    }

    companion object {
        fun readManifest(url: URL): ArtManifest =
            (url.openConnection() as HttpURLConnection).run {
                try {
                    // Redirects are not followed, so any 3xx response fails the 200 check below.
                    connectTimeout = 10_000; readTimeout = 15_000; instanceFollowRedirects = false
                    require(responseCode == 200) { "Каталог артов пока недоступен." }
                    val buffer = ByteArrayOutputStream()
                    inputStream.use { input ->
                        val chunk = ByteArray(8 * 1024)
                        while (true) {
                            val n = input.read(chunk); if (n < 0) break
                            // A body over 1 MiB makes require throw instead of growing the buffer
                            // further.
                            require(buffer.size() + n <= 1024 * 1024); buffer.write(chunk, 0, n)
                        }
                    }
                    ArtManifest.parse(buffer.toString("UTF-8"))
                } finally { disconnect() }
            }
    }
}
