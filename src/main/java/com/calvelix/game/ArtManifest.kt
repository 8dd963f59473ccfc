/*
 * Parses a JSON art manifest into ArtEntry records and keeps the raw text beside them; any failed
 * check throws instead of returning.
 */
package com.calvelix.game

import org.json.JSONException
import org.json.JSONObject

class ArtManifest(val text: String, val entries: List<ArtEntry>) {
    companion object {
        // Validates manifest size, entry keys, hashes and declared byte totals.
        @Throws(JSONException::class)
        fun parse(text: String): ArtManifest {
            // The text is capped at 1 MiB of UTF-8 (1 shl 20 = 1048576 bytes).
            require(text.toByteArray(Charsets.UTF_8).size <= 1 shl 20)
            val root = JSONObject(text)
            require(root.getInt("format") == 1)
            val files = root.getJSONArray("files"); require(files.length() in 1..4096)
            val seen = HashSet<String>()
            var declaredTotal = 0L
            val entries = (0 until files.length()).map { index ->
                val item = files.getJSONObject(index)
                val key = item.getString("key"); val hash = item.getString("sha256"); val size = item.getLong("bytes")
                require(key.matches(Regex("(?:drawable/[a-z0-9_]+|assets/[a-z0-9_/-]+\\.(?:png|webp|jpg|jpeg))")))
                // Keys that contain a double slash or repeat an earlier key are rejected.
                require(!key.contains("//") && seen.add(key)); require(hash.matches(Regex("[a-f0-9]{64}")))
                // Each file must be 1 byte to 16 MiB, and the running total may not exceed 512
                // MiB.
                require(size in 1..(16L shl 20)); declaredTotal += size; require(declaredTotal <= 512L shl 20)
                ArtEntry(key, hash, size)
            }
            return ArtManifest(text, entries)
        }
    }
}
