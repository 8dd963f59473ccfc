// Stand-in for the game server https://game-server.example (OnlineClient.kt): every endpoint the client
// calls, kept in memory: accounts (register, login, guest, bind, delete, logout, /api/me), Google sign-in
// (challenge, login, link, delete; only ID tokens that carry the nonce of its own challenge and the client
// id GoogleSignIn.kt asks for), guild and auction. Errors come as {"error": CODE, "message": text}.
package com.calvelix.game

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GameServerStandIn {
    private const val GOOGLE_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    private class Account(val id: String, var login: String?, var password: String?, var guest: Boolean, var google: String? = null)
    private class Session(val account: Account, val character: String? = null)
    private class Lot(val id: String, val seller: String, val item: String, val count: Int, val price: Long, var status: String, val expiresAt: Long, var proceeds: Long = 0)
    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private val accounts = mutableListOf<Account>()
    private val sessions = HashMap<String, Session>()
    /** nonce -> operation of each Google challenge not used yet. */
    private val challenges = HashMap<String, String>()
    private val lots = mutableListOf<Lot>()

    private fun clock() = System.currentTimeMillis()

    @Synchronized
    fun handle(request: Request): Reply = try {
        val body = if (request.method == "POST") JSONObject(request.body.ifBlank { "{}" }) else JSONObject()
        Reply.json(200, answer(request, body))
    } catch (e: Refusal) {
        Reply.error(e.status, e.code, e.message.orEmpty())
    } catch (e: JSONException) {
        Reply.error(400, "INVALID_JSON", "Неверный запрос.")
    }

    private fun answer(request: Request, body: JSONObject): JSONObject = when ("${request.method} ${request.path}") {
        "POST /api/register" -> register(body)
        "POST /api/login" -> login(body)
        "POST /api/guest" -> guest(body)
        "POST /api/google/challenge" -> challenge(body)
        "POST /api/google/login" -> googleLogin(body)
        else -> {
            val session = sessions[request.token] ?: throw Refusal(401, "UNAUTHORIZED", "Сеанс завершён. Войди снова.")
            signedIn(request, body, session)
        }
    }

    private fun signedIn(request: Request, body: JSONObject, session: Session): JSONObject {
        val account = session.account
        return when ("${request.method} ${request.path}") {
            "GET /api/me" -> JSONObject().put("accountId", account.id).put("googleLinked", account.google != null)
            "POST /api/logout" -> JSONObject().also { sessions.remove(request.token) }
            "POST /api/account/bind" -> bind(account, body)
            "POST /api/account/delete" -> {
                if (body.getString("confirmation") != "DELETE") throw Refusal(400, "INVALID_JSON", "Подтверди удаление словом DELETE.")
                if (account.password == null || body.getString("password") != account.password) throw Refusal(401, "BAD_CREDENTIALS", "Неверный пароль.")
                delete(account)
            }
            "POST /api/google/link" -> {
                val google = googleAccount(body, "link")
                if (account.password == null || body.getString("password") != account.password) throw Refusal(401, "BAD_CREDENTIALS", "Неверный пароль.")
                if (accounts.any { it.google == google && it !== account }) throw Refusal(409, "LOGIN_TAKEN", "Этот аккаунт Google уже привязан к другому игровому аккаунту.")
                account.google = google
                JSONObject()
            }
            "POST /api/google/delete" -> {
                if (body.getString("confirmation") != "DELETE") throw Refusal(400, "INVALID_JSON", "Подтверди удаление словом DELETE.")
                if (googleAccount(body, "delete") != account.google) throw Refusal(403, "BAD_CREDENTIALS", "Войди тем аккаунтом Google, который привязан к игре.")
                delete(account)
            }
            "GET /api/guild" -> JSONObject().put("guild", JSONObject.NULL)
            "GET /api/auction" -> auction(session, request.query["page"]?.toIntOrNull() ?: 0)
            else -> throw Refusal(404, "NOT_FOUND", "Эта функция ещё не включена на сервере. Попробуй позже.")
        }
    }

    // Accounts

    private fun account(login: String) = accounts.firstOrNull { it.login.equals(login, ignoreCase = true) }

    private fun newSession(account: Account, character: String? = null): JSONObject {
        val token = UUID.randomUUID().toString()
        sessions[token] = Session(account, character)
        return JSONObject().put("token", token)
    }

    private fun checkNewLogin(login: String, password: String) {
        if (!login.matches(Regex("[A-Za-z0-9_]{3,24}"))) throw Refusal(400, "INVALID_JSON", "Логин: от 3 до 24 латинских букв, цифр или _.")
        if (password.length !in 10..128) throw Refusal(400, "INVALID_JSON", "Пароль: от 10 до 128 символов.")
        if (account(login) != null) throw Refusal(409, "LOGIN_TAKEN", "Этот логин уже занят.")
    }

    private fun register(body: JSONObject): JSONObject {
        val login = body.getString("login").trim()
        val password = body.getString("password")
        checkNewLogin(login, password)
        accounts += Account(UUID.randomUUID().toString(), login, password, guest = false)
        return JSONObject()
    }

    private fun login(body: JSONObject): JSONObject {
        val account = account(body.getString("login").trim())
        if (account == null || account.password != body.getString("password")) throw Refusal(401, "BAD_CREDENTIALS", "Неверный логин или пароль.")
        return newSession(account)
    }

    private fun guest(body: JSONObject): JSONObject {
        val login = body.getString("login")
        val secret = body.getString("secret")
        if (login.isBlank() || secret.isBlank()) throw Refusal(400, "INVALID_JSON", "Нет данных гостя.")
        val known = account(login)
        // The same guest asking again (its answer was lost) gets a new session, not a second account.
        if (known != null && !(known.guest && known.password == secret)) throw Refusal(409, "LOGIN_TAKEN", "Этот логин уже занят.")
        return newSession(known ?: Account(UUID.randomUUID().toString(), login, secret, guest = true).also { accounts += it })
    }

    private fun bind(account: Account, body: JSONObject): JSONObject {
        if (!account.guest) throw Refusal(403, "HOST_DENIED", "Аккаунт уже закреплён.")
        if (body.getString("currentPassword") != account.password) throw Refusal(401, "BAD_CREDENTIALS", "Гостевой доступ не подошёл.")
        val login = body.getString("login").trim()
        val password = body.getString("password")
        checkNewLogin(login, password)
        account.login = login
        account.password = password
        account.guest = false
        return JSONObject()
    }

    private fun delete(account: Account): JSONObject {
        accounts.remove(account)
        sessions.values.removeAll { it.account === account }
        return JSONObject()
    }

    // Google

    private fun challenge(body: JSONObject): JSONObject {
        val operation = body.getString("operation")
        if (operation !in setOf("login", "link", "delete")) throw Refusal(400, "INVALID_JSON", "Неизвестная операция Google.")
        val nonce = UUID.randomUUID().toString()
        challenges[nonce] = operation
        return JSONObject().put("clientId", GOOGLE_CLIENT_ID).put("nonce", nonce)
    }

    /** The Google account id of an ID token made for this server's client id and for a nonce of its own challenge. */
    private fun googleAccount(body: JSONObject, operation: String): String {
        val nonce = body.getString("nonce")
        val claims = runCatching {
            JSONObject(String(Base64.getUrlDecoder().decode(body.getString("idToken").split('.')[1]), Charsets.UTF_8))
        }.getOrNull()
        val valid = challenges.remove(nonce) == operation && claims != null && claims.optString("nonce") == nonce &&
            claims.optString("aud") == GOOGLE_CLIENT_ID && claims.optLong("exp") * 1000 > clock() && claims.optString("sub").isNotEmpty()
        if (!valid) throw Refusal(401, "UNAUTHORIZED", "Вход Google не подтверждён. Повтори попытку.")
        return claims!!.getString("sub")
    }

    private fun googleLogin(body: JSONObject): JSONObject {
        val google = googleAccount(body, "login")
        // A Google account seen for the first time gets a new game account.
        return newSession(accounts.firstOrNull { it.google == google }
            ?: Account(UUID.randomUUID().toString(), null, null, guest = false, google = google).also { accounts += it })
    }

    // Auction: lots are listed by auction commands, which join in later issues.

    private fun auction(session: Session, page: Int): JSONObject {
        val now = clock()
        lots.filter { it.status == "ACTIVE" && it.expiresAt <= now }.forEach { it.status = "EXPIRED" }
        fun json(lot: Lot) = JSONObject().put("id", lot.id).put("item", lot.item).put("count", lot.count).put("price", lot.price)
            .put("status", lot.status).put("expiresAt", lot.expiresAt).put("proceeds", lot.proceeds)
        val market = lots.filter { it.status == "ACTIVE" && it.seller != session.character }.sortedBy { it.expiresAt }
        return JSONObject()
            .put("market", JSONArray(market.drop(page.coerceIn(0, 10_000) * 20).take(21).map(::json)))
            .put("mine", JSONArray(lots.filter { it.seller == session.character }.takeLast(10).map(::json)))
    }
}
