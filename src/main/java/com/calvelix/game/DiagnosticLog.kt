/*
 * Keeps a rolling journal of at most 40 recent client actions, each stored as a JSON object with
 * time, build, operation, result, HTTP status, error code and duration. Every field is checked
 * against fixed allow-lists, and unknown values are replaced by fallbacks. attach supplies the
 * build number, the previously saved text and a save callback. It restores valid saved entries and
 * logs an app start. Each later record call appends an entry, trims the oldest ones and passes the
 * whole journal to the callback as JSON array text, and snapshot renders the journal as readable
 * UTC lines.
 */
package com.calvelix.game

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/** Сколько последних действий хранится в журнале. */
private const val DiagnosticLimit = 40

/** Сколько символов сохранённого журнала читается при подключении. */
private const val DiagnosticMaxLength = 32_000

object DiagnosticLog {
    /**
     * Command types accepted as operation names; operation maps "/api/command" to one of these, or
     * to "command" when the type is missing or unknown.
     */
    private val commands = setOf(
        "create", "travel", "fight", "act", "retreat", "allocate", "discard", "consume",
        "identify", "equip", "unequip", "deposit", "withdraw", "sell", "questAccept",
        "questClaim", "inspect", "mentorAccept", "mentorClaim", "mentorCancel",
        "trialAccept", "trialClaim", "learn", "skillEquip", "skillReset", "dungeonEnter",
        "dungeonRoom", "dungeonLeave", "coopJoin", "coopAct", "lootPick", "auctionList",
        "auctionBuy", "auctionCancel", "auctionClaim", "guildCreate", "guildInvite",
        "guildAccept", "guildDecline", "guildRole", "guildTransfer", "guildKick",
        "guildLeave", "guildDisband", "guildSay", "guildRevoke"
    )
    /**
     * Allow-list for the "op" field; record stores any other name as "request", and attach drops
     * saved entries whose op is not here.
     */
    private val operations = commands + setOf(
        "state", "roster", "character_create", "character_select", "auction",
        "auth", "profile", "account", "catalog", "command", "party_action",
        "guild", "chat_read", "chat_send", "party", "request", "game_ui", "login_ui",
        "app_start", "screen",
        "update_check", "update_download", "update_install"
    )
    /**
     * Only these names are logged by screen, and each one also yields an allowed code, such as
     * "battle" giving "SCREEN_BATTLE".
     */
    private val screens = setOf(
        "menu",
        "location",
        "hero",
        "inventory",
        "skills",
        "enemies",
        "battle",
        "city",
        "storage",
        "merchant",
        "auction",
        "guild",
        "watch",
        "quests",
        "mentors",
        "dungeon",
        "chat",
        "party",
        "field",
        "creation",
        "prologue"
    )
    /**
     * Allowed error codes, including one SCREEN_ code per known screen.
     */
    private val codes = setOf(
        "STALE_STATE",
        "CHARACTER_CHANGED",
        "INVALID_COMMAND",
        "UNAUTHORIZED",
        "NO_CHARACTER",
        "INVALID_JSON",
        "INTERNAL_ERROR",
        "CLIENT_UPDATE_REQUIRED",
        "BAD_CREDENTIALS",
        "GUILD_ACTION_DENIED",
        "AUCTION_UNAVAILABLE",
        "CHAT_SLOW_DOWN",
        "CHAT_MUTED",
        "INVALID_NAME",
        "NAME_TAKEN",
        "CHARACTER_LIMIT",
        "CHARACTER_BUSY",
        "CHARACTER_GROUPED",
        "INVALID_GENDER",
        "LOGIN_TAKEN",
        "INVALID_MESSAGE",
        "IN_SHARED_BATTLE",
        "IN_DUNGEON_RUN",
        "COMMAND_REUSED",
        "INVALID_COMMAND_ID",
        "HOST_DENIED",
        "DATABASE_UNAVAILABLE",
        "HTTP_ERROR",
        "MALFORMED_RESPONSE",
        "REQUEST_FAILED",
        "ACTION_FAILED",
        "LOGIN_UI_FAILED",
        "UPDATE_CHECK_FAILED",
        "UPDATE_DOWNLOAD_FAILED",
        "INSTALLER_OPEN_FAILED",
        "OTHER_SERVER_ERROR"
    ) + screens.map { "SCREEN_${it.uppercase()}" }
    private val results = setOf("OK", "HTTP_ERROR", "BAD_RESPONSE", "NETWORK_ERROR", "LOCAL_ERROR", "START")
    /**
     * Journal kept oldest first; record trims it to DiagnosticLimit entries.
     */
    private val entries = ArrayDeque<JSONObject>()
    /**
     * Stays null until attach runs, and also marks whether attach has already happened.
     */
    private var writer: ((String) -> Unit)? = null
    /**
     * Entries recorded before attach carry build 0.
     */
    private var buildVersion = 0L

    /** Операция определяется по пути запроса, а для команд — по их типу. */
    fun operation(path: String, type: String?): String = when (path.substringBefore('?')) {
        "/api/state" -> "state"
        "/api/characters" -> "roster"
        "/api/character" -> "character_create"
        "/api/characters/select" -> "character_select"
        "/api/auction" -> "auction"
        "/api/login", "/api/register", "/api/guest",
        "/api/google/challenge", "/api/google/login", "/api/logout" -> "auth"
        "/api/me" -> "profile"
        "/api/catalog" -> "catalog"
        "/api/command" -> type?.takeIf { it in commands } ?: "command"
        "/api/party/action" -> "party_action"
        "/api/guild" -> "guild"
        "/api/chat" -> "chat_read"
        "/api/chat/send" -> "chat_send"
        "/api/party" -> "party"
        else -> "request"
    }

    /**
     * Restores the saved journal once, then starts saving through the callback.
     */
    @Synchronized
    fun attach(version: Long, previous: String, save: (String) -> Unit) {
        // A second call returns at once, so saved history is never loaded twice or appended to
        // itself.
        if (writer != null) return
        buildVersion = version
        // If the first 32,000 characters do not parse as a JSON array, for example because longer
        // text was cut mid-array, no history is restored, but attaching still completes.
        runCatching {
            JSONArray(previous.take(DiagnosticMaxLength)).also { stored ->
                for (index in maxOf(0, stored.length() - DiagnosticLimit) until stored.length()) {
                    // Items that are not JSON objects are skipped.
                    val item = stored.optJSONObject(index) ?: continue
                    // An entry survives only if its op and result are known and its code is empty
                    // or known.
                    if (
                        item.optString("op") in operations &&
                        item.optString("result") in results &&
                        (item.optString("code").isEmpty() || item.optString("code") in codes)
                    ) {
                        // Copies only the known fields. A missing "at" or "build" reads as 0,
                        // "http" is clamped to 0..599 and "ms" to 0..3,600,000.
                        entries.addLast(
                            JSONObject()
                                .put("at", item.optLong("at"))
                                .put("build", item.optLong("build"))
                                .put("op", item.getString("op"))
                                .put("result", item.getString("result"))
                                .put("code", item.optString("code"))
                                .put("http", item.optInt("http").coerceIn(0, 599))
                                .put("ms", item.optLong("ms").coerceIn(0, 3_600_000))
                        )
                    }
                }
            }
        }
        // The writer is set before app_start is recorded, so that entry is saved together with the
        // restored history; with 40 restored entries the oldest is dropped to make room.
        writer = save
        record("app_start", "START")
    }

    /**
     * Normalizes one action, appends it, trims the journal and saves the full journal.
     */
    @Synchronized
    fun record(
        operation: String,
        outcome: String,
        http: Int = 0,
        code: String = "",
        ms: Long = 0
    ) {
        // An unknown operation becomes "request" and an unknown outcome becomes "LOCAL_ERROR".
        val op = operation.takeIf { it in operations } ?: "request"
        val result = outcome.takeIf { it in results } ?: "LOCAL_ERROR"
        // Успешные фоновые опросы не записываются.
        if (result == "OK" && op in setOf("state", "chat_read", "party", "guild", "auction")) return
        // An empty code stays empty and an unknown non-empty one becomes "OTHER_SERVER_ERROR", so
        // "FOO" is stored as "OTHER_SERVER_ERROR".
        entries.addLast(
            JSONObject()
                .put("at", System.currentTimeMillis())
                .put("build", buildVersion)
                .put("op", op)
                .put("result", result)
                .put("http", http.coerceIn(0, 599))
                .put("code", code.takeUnless { it.isNotEmpty() && it !in codes } ?: "OTHER_SERVER_ERROR")
                .put("ms", ms.coerceIn(0, 3_600_000))
        )
        // Drops the oldest entries until at most 40 remain.
        while (entries.size > DiagnosticLimit) entries.removeFirst()
        // Before attach the writer is null, so entries only stay in memory; an exception thrown by
        // the callback is swallowed and the entry is kept.
        runCatching {
            writer?.invoke(JSONArray(entries.toList()).toString())
        }
    }

    /** Записывает переход на известный экран. */
    fun screen(value: String) {
        // Unknown screens are ignored. "battle" is recorded as op "screen", result OK with code
        // "SCREEN_BATTLE"; such OK entries are kept because "screen" is not among the skipped
        // background polls.
        if (value in screens) record("screen", "OK", code = "SCREEN_${value.uppercase()}")
    }

    /**
     * Builds a readable text dump of the journal, oldest first.
     */
    @Synchronized
    fun snapshot(): String {
        // Formats timestamps in UTC, so the output does not depend on the device time zone.
        val dateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ROOT).apply {
            timeZone = TimeZone.getTimeZone("UTC")
        }
        // An empty journal produces only the header line.
        return "Последние действия (UTC, максимум $DiagnosticLimit):\n" +
            entries.joinToString("\n") { entry ->
                "${dateFormat.format(Date(entry.getLong("at")))} | v${entry.getLong("build")} | " +
                    "${entry.getString("op")} | ${entry.getString("result")} | " +
                    "HTTP ${entry.getInt("http")} | ${entry.getString("code")} | " +
                    "${entry.getLong("ms")} мс"
            }
    }
}
