/*
 * Wraps a JSON-over-HTTP game server covering accounts, characters, world commands, party actions
 * and chat. Every request goes through call, which attaches the bearer token, logs one outcome
 * through DiagnosticLog, and turns unparseable or non-2xx replies into OnlineError. Game commands,
 * party actions and chat messages are held in pending fields with a generated id so they can be
 * resent: a 4xx reply drops them, and any other failure keeps them. characters() flushes all three
 * before listing, and selectCharacter refuses to run while any is held. State and command replies
 * pass through decode, which updates revision, world data and the clock offset.
 */
package com.calvelix.game

import java.net.HttpURLConnection
import java.net.URI
import java.util.UUID

import org.json.JSONObject

class OnlineClient(rawUrl: String = "https://game-server.example") {
    val baseUrl: String
    /**
     * Set by register/login, guest, Google login and character selection, and cleared by account
     * deletion and logout.
     */
    @Volatile private var token: String? = null
    /**
     * Holds the current game command until the server accepts it or rejects it with a 4xx.
     */
    private var pending: JSONObject? = null
    @Volatile private var pendingChat: Pair<String, String>? = null
    @Volatile private var pendingParty: JSONObject? = null
    @Volatile var chatDraft: String = ""
    /**
     * Sent as expectedRevision with each command, taken from the last decoded reply, and reset to
     * 0 when the character changes.
     */
    private var revision: Long = 0
    private var selectedCharacter: String? = null
    @Volatile var worldData: JSONObject? = null
        private set
    @Volatile var inventoryChange: JSONObject? = null
        private set
    init {
        val value = rawUrl.trim().trimEnd('/')
        val uri = URI(value)
        require(uri.host != null && uri.userInfo == null && uri.rawQuery == null &&
            uri.rawFragment == null && uri.rawPath.isNullOrEmpty()) { "Введи адрес сервера без пути." }
        // Plain HTTP is only allowed for local and emulator hosts.
        require(uri.scheme == "https" ||
            (uri.scheme == "http" && uri.host in setOf("10.0.2.2", "127.0.0.1", "localhost"))) {
            "Для внешнего сервера нужен HTTPS. Для эмулятора: http://10.0.2.2:8080"
        }
        baseUrl = value
    }

    /**
     * Uses POST when a body is given and GET otherwise. The recorded flag lets the outer catch log
     * NETWORK_ERROR only for failures that did not already log an outcome.
     */
    private fun call(path: String, body: JSONObject? = null): JSONObject {
        val operation = DiagnosticLog.operation(path, body?.optString("type"))
        val startedAt = System.nanoTime()
        var recorded = false
        fun record(outcome: String, status: Int, code: String) {
            recorded = true
            DiagnosticLog.record(
                operation,
                outcome,
                status,
                code,
                (System.nanoTime() - startedAt) / 1_000_000
            )
        }
        val connection = URI(baseUrl + path).toURL().openConnection() as HttpURLConnection
        try {
            connection.connectTimeout = 8_000
            connection.readTimeout = 12_000
            // A 3xx reply is not followed, so it reaches the non-2xx branch and becomes an
            // OnlineError.
            connection.instanceFollowRedirects = false
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("X-BP-Client-Version", "69")
            token?.let { connection.setRequestProperty("Authorization", "Bearer $it") }
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
                val bytes = body.toString().toByteArray(Charsets.UTF_8)
                connection.outputStream.use { it.write(bytes) }
            }
            val status = connection.responseCode
            val stream = if (status in 200..299) connection.inputStream else connection.errorStream
            // The error stream can be null and a body can be missing, so "{}" stands in. A
            // bodyless 2xx then returns an empty object, and a bodyless error falls back to the
            // status-based message.
            val raw = stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "{}"
            val response = try {
                JSONObject(raw)
            } catch (exception: Exception) {
                record("BAD_RESPONSE", status, "MALFORMED_RESPONSE")
                throw OnlineError(status, "Неподходящий ответ сервера.")
            }
            if (status !in 200..299) {
                val errorCode = response.optString("error", "HTTP_ERROR")
                record("HTTP_ERROR", status, errorCode)
                throw OnlineError(status, response.optString("message", "Ошибка подключения: $status"))
            }
            record("OK", status, "")
            return response
        } catch (exception: Exception) {
            // Connection and I/O failures arrive here with no HTTP status, so they are logged with
            // status 0 and then rethrown unchanged.
            if (!recorded) record("NETWORK_ERROR", 0, "REQUEST_FAILED")
            throw exception
        } finally {
            connection.disconnect()
        }
    }

    fun login(login: String, password: String, register: Boolean) {
        val credentials = JSONObject().put("login", login).put("password", password)
        // If registration throws, login is never attempted.
        if (register) call("/api/register", credentials)
        token = call("/api/login", credentials).getString("token")
    }

    fun createGuest(login: String, secret: String) {
        token = call("/api/guest", JSONObject().put("login", login).put("secret", secret)).getString("token")
    }

    @Synchronized
    fun guild(): JSONObject = call("/api/guild")

    @Synchronized
    fun auction(page: Int = 0): JSONObject = call("/api/auction?page=${page.coerceIn(0, 10_000)}")
    fun profile(): JSONObject = call("/api/me")
    @Synchronized
    fun characters(): JSONObject {
        // load sends any pending command first. Pending party and chat actions are then retried,
        // and a failure in any of them aborts the listing.
        load()
        pendingParty?.let { partyRetry() }
        // chatSend resends the stored pair when one exists, so the draft text passed here is
        // ignored in that case.
        pendingChat?.let { chatSend(chatDraft) }
        return call("/api/characters")
    }
    @Synchronized
    fun newCharacter(name: String, gender: String): String =
        call("/api/character", JSONObject().put("name", name).put("gender", gender)).getString("id")
    @Synchronized
    fun selectCharacter(id: String) {
        // Unconfirmed actions would otherwise be retried after the token and revision switch to
        // another character.
        check(pending == null && pendingParty == null && pendingChat == null) {
            "Дождись подтверждения предыдущего действия."
        }
        val response = call("/api/characters/select", JSONObject().put("id", id))
        token = response.getString("token")
        selectedCharacter = id
        // The new character's state has not been loaded yet, so revision and the world fields
        // start empty until the next decode.
        revision = 0
        worldData = null
        inventoryChange = null
    }
    fun accountId(): String = profile().getString("accountId")
    fun googleChallenge(operation: String): JSONObject =
        call("/api/google/challenge", JSONObject().put("operation", operation))
    fun googleLogin(idToken: String, nonce: String) {
        token = call("/api/google/login", JSONObject().put("idToken", idToken).put("nonce", nonce)).getString("token")
    }
    fun googleLink(idToken: String, nonce: String, password: String) {
        call("/api/google/link", JSONObject().put("idToken", idToken).put("nonce", nonce)
            .put("password", password))
    }
    fun googleDelete(idToken: String, nonce: String) {
        call("/api/google/delete", JSONObject().put("idToken", idToken).put("nonce", nonce)
            .put("confirmation", "DELETE"))
        // The session is cleared only after the server confirms the deletion; if the call throws,
        // the token stays.
        token = null
        pending = null
        revision = 0
    }
    fun bindGuest(secret: String, login: String, password: String) {
        call("/api/account/bind", JSONObject().put("currentPassword", secret)
            .put("login", login).put("password", password))
    }

    private fun decode(response: JSONObject): GameState {
        // These three fields are overwritten before the protocol check, so a reply with the wrong
        // protocol still replaces them.
        worldData = response.optJSONObject("world")
        selectedCharacter = response.optString("characterId", "").ifEmpty { null }
        inventoryChange = response.optJSONObject("inventoryChange")
        require(response.getInt("protocol") == 2) { "Нужен CalveLix Server 0.2." }
        val state = SaveCodec.decode(response.getJSONObject("state").toString())
        revision = response.getLong("revision")
        // Offset is server time minus local time; a server 1500 ms ahead gives +1500.
        DisplayClock.setOffset(
            response.getLong("serverTime") - System.currentTimeMillis()
        )
        return state
    }

    // A pending request is kept for retry unless the server rejected it with a client error.
    private fun sendPending(): GameState {
        val request = requireNotNull(pending)
        return try {
            // pending is cleared only after decode succeeds. A decode failure keeps it, and it is
            // resent later with the same commandId.
            decode(call("/api/command", request)).also { pending = null }
        } catch (error: OnlineError) {
            // Server errors (5xx) and network failures keep the request for a later retry.
            if (error.status in 400..499) pending = null
            throw error
        }
    }

    @Synchronized
    fun load(): GameState {
        // The state returned by the flushed command is discarded, and a fresh state is fetched. If
        // the flush throws, load throws too.
        if (pending != null) sendPending()
        return decode(call("/api/state"))
    }

    @Synchronized
    fun execute(command: GameCommand): GameState {
        check(pending == null) { "Предыдущий запрос ещё проверяется. Подожди автоматического обновления." }
        // Character creation bypasses the pending/revision mechanism and is sent directly.
        if (command.type == "create") {
            try {
                call("/api/character", JSONObject(command.arguments))
            } catch (error: OnlineError) {
                // A conflict means the character may already exist; accept it if the state has a hero.
                if (error.status != 409) throw error
                val state = load()
                if (state.hero == null) throw error
                return state
            }
            return load()
        }
        // The commandId is fixed for the lifetime of this pending entry, so every retry carries
        // the same id and the same expectedRevision.
        pending = JSONObject()
            .put("commandId", UUID.randomUUID().toString())
            .put("expectedRevision", revision)
            .put("type", command.type)
            .put("arguments", JSONObject(command.arguments))
            .put("characterId", selectedCharacter)
        return sendPending()
    }

    fun partyPending(): Boolean = pendingParty != null

    fun partyState(): JSONObject = call("/api/party")

    @Synchronized
    fun partyAction(arguments: JSONObject) {
        check(pendingParty == null) {
            "В окне группы сначала подтверди предыдущее действие кнопкой «Повторить действие»."
        }
        // Copying the arguments keeps the caller's object unmodified. issuedAt costs an extra
        // request, and if that request fails, nothing becomes pending.
        pendingParty = JSONObject(arguments.toString())
            .put("id", UUID.randomUUID().toString())
            .put("issuedAt", partyState().getLong("serverTime"))
        partyRetry()
    }

    @Synchronized
    fun partyRetry() {
        // Returns silently when nothing is pending, which lets characters() call it
        // unconditionally.
        val request = pendingParty ?: return
        try {
            call("/api/party/action", request)
            pendingParty = null
        } catch (error: OnlineError) {
            if (error.status in 400..499) pendingParty = null
            throw error
        }
    }

    fun chatPending(): Boolean = pendingChat != null
    fun chatHistory(): JSONObject = call("/api/chat")
    fun chatBlocks(): JSONObject = call("/api/chat/blocks")
    fun blockedPlayers(): List<BlockedPlayer> {
        val rows = chatBlocks().getJSONArray("blocked")
        return List(rows.length()) { BlockedPlayer(rows.getJSONObject(it).getString("accountId"), rows.getJSONObject(it).getString("name")) }
    }
    fun unblockPlayer(id: String) = chatBlock(id, false)
    fun chatBlock(accountId: String, blocked: Boolean) {
        call("/api/chat/block", JSONObject().put("accountId", accountId).put("blocked", blocked))
    }
    fun chatReport(messageId: String, reason: String) {
        call("/api/chat/report", JSONObject().put("messageId", messageId).put("reason", reason))
    }

    @Synchronized
    fun chatSend(text: String) {
        // A pending message is resent with its original id and text; with ("a", "hi") pending,
        // chatSend("bye") sends "hi" and drops "bye".
        val message = pendingChat ?: UUID.randomUUID().toString() to text
        pendingChat = message
        try {
            call("/api/chat/send",
                JSONObject().put("id", message.first).put("text", message.second))
            pendingChat = null
            // The draft is cleared only on success, so a failed send keeps the text available for
            // the retry in characters().
            chatDraft = ""
        } catch (error: OnlineError) {
            if (error.status in 400..499) pendingChat = null
            throw error
        }
    }
    fun deleteAccount(password: String) {
        call("/api/account/delete", JSONObject().put("password", password).put("confirmation", "DELETE"))
        // As with Google deletion, local state is cleared only after the server confirms.
        token = null
        pending = null
        revision = 0
    }
    fun logout() {
        try {
            call("/api/logout", JSONObject())
        } finally {
            // The token and pending command are cleared even when the logout request fails.
            token = null
            pending = null
        }
    }
}
