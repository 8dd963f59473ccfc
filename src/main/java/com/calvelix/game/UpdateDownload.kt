/*
 * Keeps an update package under a name built from its version code and hash prefix, and checks or
 * fetches it through VerifiedDownload against the expected size and SHA-256.
 */
package com.calvelix.game

import java.io.File
import java.net.URL

object UpdateDownload {
    fun valid(file: File, info: UpdateInfo, checkCancelled: () -> Unit = {}): Boolean =
        VerifiedDownload.valid(file, info.bytes, info.sha256, checkCancelled)

    fun fetch(
        url: URL,
        directory: File,
        info: UpdateInfo,
        checkCancelled: () -> Unit = {},
        progress: (Long) -> Unit = {},
    ): File {
        require(directory.isDirectory || directory.mkdirs())
        // The first 12 hex characters of the hash give each build a distinct file name.
        val target = File(directory, "update-${info.code}-${info.sha256.take(12)}.apk")
        // Drop stale files, keeping only the target and its partial download.
        directory.listFiles()
            ?.filter { it.isFile && it.name != target.name && it.name != "${target.name}.part" }
            ?.forEach(File::delete)
        return VerifiedDownload.fetch(url, target, info.bytes, info.sha256, checkCancelled, progress)
    }
}
