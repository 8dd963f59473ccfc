// Stand-in for the update host https://updates.example (AppUpdater.kt, UpdateInfo.kt, UpdateDownload.kt):
// answers the update check from the release it holds (none, {"available":false}, until a test publishes one with
// UpdateHostStandIn.publish, or a device script's `publish` step through Phone.publish in DeviceStandIn.kt) and
// serves that release's APK, honouring Range.
package com.calvelix.game

import org.json.JSONObject

object UpdateHostStandIn {
    class Release(val versionCode: Long, val versionName: String, val apk: ByteArray, val signingCertSha256: String) {
        val sha256 = sha256(apk)
        val path = "/api/client/apk/CalveLix-$versionCode-${sha256.take(12)}.apk"
    }

    @Volatile var release: Release? = null
        private set

    fun publish(versionCode: Long, versionName: String, apk: ByteArray, signingCertSha256: String) {
        release = Release(versionCode, versionName, apk, signingCertSha256)
    }

    fun withdraw() {
        release = null
    }

    fun handle(request: Request): Reply {
        val held = release
        return when {
            request.path == "/api/client/update" -> Reply.json(200, held?.let {
                JSONObject().put("available", true).put("packageName", "com.calvelix.game")
                    .put("versionCode", it.versionCode).put("versionName", it.versionName).put("sha256", it.sha256)
                    .put("signingCertSha256", it.signingCertSha256).put("sizeBytes", it.apk.size).put("downloadPath", it.path)
            } ?: JSONObject().put("available", false))
            held != null && request.path == held.path -> Reply.file(held.apk, request.range)
            else -> Reply.error(404, "NOT_FOUND", "Нет такого файла.")
        }
    }
}
