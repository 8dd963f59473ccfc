// Stand-in for the art host https://art-host.example (ArtUpdates.kt, ArtStore.kt, ArtManifest.kt): the
// manifest and the files of the project's own bundled art, read from the project directory (the working
// directory of the tests) at each request: every file of src/main/res/drawable as drawable/<name> and the
// png/webp/jpg files of src/main/assets as assets/<path>, each named by its SHA-256. Files honour Range.
package com.calvelix.game

import java.io.File
import org.json.JSONArray
import org.json.JSONObject

object ArtHostStandIn {
    /** The files of the last manifest by their hash, so that a file request needs not hash them all again. */
    @Volatile private var byHash: Map<String, File> = emptyMap()

    private fun files(): Map<String, File> {
        val drawables = File("src/main/res/drawable").listFiles().orEmpty().filter { it.isFile }
            .associateBy { "drawable/${it.nameWithoutExtension}" }
        val assets = File("src/main/assets")
        val pictures = assets.walk().filter { it.isFile && it.extension in setOf("png", "webp", "jpg") }
            .associateBy { "assets/${it.relativeTo(assets).invariantSeparatorsPath}" }
        return (drawables + pictures).toSortedMap()
    }

    private fun manifest(): JSONObject {
        val entries = files().map { (key, file) -> Triple(key, file, file.readBytes()) }
        byHash = entries.associate { (_, file, data) -> sha256(data) to file }
        return JSONObject().put("format", 1).put("files", JSONArray(
            entries.map { (key, _, data) -> JSONObject().put("key", key).put("sha256", sha256(data)).put("bytes", data.size) }))
    }

    fun handle(request: Request): Reply {
        if (request.path == "/api/client/art/manifest") return Reply.json(200, manifest())
        val hash = request.path.removePrefix("/api/client/art/file/")
        if (!byHash.containsKey(hash)) manifest()
        val data = byHash[hash]?.readBytes()?.takeIf { sha256(it) == hash } ?: return Reply.error(404, "NOT_FOUND", "Нет такого файла.")
        return Reply.file(data, request.range)
    }
}
