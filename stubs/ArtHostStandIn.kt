// Stand-in for the art host https://art-host.example (ArtUpdates.kt, ArtStore.kt, ArtManifest.kt): the
// manifest and the files of the project's own bundled art, read from the project directory (the working
// directory of the tests) at each request: every file of src/main/res/drawable as drawable/<name> and the
// png/webp/jpg files of src/main/assets as assets/<path>, each named by its SHA-256. Files honour Range.
package com.calvelix.game

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ArtHostStandIn {
    private fun files(): Map<String, ByteArray> {
        val drawables = File("src/main/res/drawable").listFiles().orEmpty().filter { it.isFile }
            .associate { "drawable/${it.nameWithoutExtension}" to it.readBytes() }
        val assets = File("src/main/assets")
        val pictures = assets.walk().filter { it.isFile && it.extension in setOf("png", "webp", "jpg") }
            .associate { "assets/${it.relativeTo(assets).invariantSeparatorsPath}" to it.readBytes() }
        return (drawables + pictures).toSortedMap()
    }

    fun handle(request: Request): Reply {
        val files = files()
        return when {
            request.path == "/api/client/art/manifest" -> Reply.json(200, JSONObject().put("format", 1).put("files", JSONArray(
                files.map { (key, data) -> JSONObject().put("key", key).put("sha256", sha256(data)).put("bytes", data.size) })))
            request.path.startsWith("/api/client/art/file/") -> {
                val hash = request.path.substringAfterLast('/')
                files.values.firstOrNull { sha256(it) == hash }?.let { Reply.file(it, request.range) }
                    ?: Reply.error(404, "NOT_FOUND", "Нет такого файла.")
            }
            else -> Reply.error(404, "NOT_FOUND", "Нет такого файла.")
        }
    }
}
