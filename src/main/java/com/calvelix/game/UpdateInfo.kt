/*
 * Parses a JSON update response of at most 16 KiB of UTF-8 into UpdateInfo. It returns null when
 * no update is available and throws when any field is missing or fails its check.
 */
package com.calvelix.game

import org.json.JSONObject

data class UpdateInfo(
    val code: Long,
    val name: String,
    val path: String,
    val bytes: Long,
    val certificate: String,
    val sha256: String,
) {
    companion object {
        fun parse(text: String): UpdateInfo? {
            require(text.toByteArray().size <= 16 * 1024)
            val body = JSONObject(text)
            if (!body.getBoolean("available")) return null
            require(body.getString("packageName") == "com.calvelix.game")
            val code = body.getLong("versionCode")
            val name = body.getString("versionName")
            val sha256 = body.getString("sha256")
            val certificate = body.getString("signingCertSha256")
            val bytes = body.getLong("sizeBytes")
            // Version codes run from 1 to 999,999,999, and sizes run from 1 byte up to 536,870,912
            // bytes (512 MiB).
            require(code in 1..999_999_999 && bytes in 1..536_870_912)
            require(Regex("[A-Za-z0-9._-]{1,40}").matches(name))
            require(Regex("[a-f0-9]{64}").matches(sha256) && Regex("[a-f0-9]{64}").matches(certificate))
            // The stated download path must exactly equal one rebuilt from the code and hash
            // prefix, so the response cannot name any other file.
            val path = "/api/client/apk/CalveLix-$code-${sha256.take(12)}.apk"
            require(body.getString("downloadPath") == path)
            return UpdateInfo(code, name, path, bytes, certificate, sha256)
        }
    }
}
