// Stand-in for the game server https://game-server.example (OnlineClient.kt): every endpoint the client
// calls, kept in memory: accounts (register, login, guest, bind, delete, logout, /api/me), Google sign-in
// (challenge, login, link, delete; only ID tokens that carry the nonce of its own challenge and the client
// id GoogleSignIn.kt asks for), characters (create, list, select), each character's GameState (/api/state,
// /api/command: the commands GameCommands.apply takes go through it on this stand-in's clock; auction*, run*
// and transfer* are kept here with the lots, the group runs and their offers, which the envelope's "world" shows;
// shared battles (a party mate joining a field fight with coopJoin, a run's room fight) let each member act on its
// own battle through the engine against the enemy's shared health (coopAct), and their loot lies on the ground
// for lootPick), party, chat, guild and auction.
// Errors come as {"error": CODE, "message": text}. Repeated command, party action
// and chat message ids are answered without doing the work twice, as the client's retry queues expect.
package com.calvelix.game

import java.util.Base64
import java.util.UUID
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

object GameServerStandIn {
    private const val GOOGLE_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"

    private class Account(val id: String, var login: String?, var password: String?, var guest: Boolean, var google: String? = null) {
        /** The character selected last: the one the party and the chat show. */
        var character: Character? = null
        val blocked = mutableSetOf<String>()
        val name get() = character?.state?.hero?.name ?: login ?: "Игрок"
    }
    private class Character(val id: String, val account: Account, var state: GameState) {
        var revision = 0L
        val commands = mutableSetOf<String>()
        /** The bag as it was when the character joined its shared battle. */
        var before = emptyMap<String, Int>()
    }
    private class Session(val account: Account, val character: Character? = null)
    private class Party(val id: String, var leader: Account, val members: MutableList<Account>)
    private class Invite(val id: String, val party: Party, val from: Account, val to: Account, val expiresAt: Long)
    private class Message(val id: String, val account: Account, val character: Character, val text: String, val createdAt: Long)
    private class Lot(val id: String, val seller: String, val item: String, val count: Int, val price: Long, var status: String, val expiresAt: Long, var proceeds: Long = 0)
    /** A group run of the dungeon: a lobby at the gate, then its rooms; the leader pays for all at the start. */
    private class Run(val id: String, val pass: DungeonPass, val ticket: Boolean, var leader: Character, val players: MutableList<Character>) {
        var phase = "lobby"
        var room = 0
        val ready = mutableSetOf<Character>()
        val offers = mutableListOf<Offer>()
    }
    /** An item offered to an ally inside a run: it stays with the giver until the ally accepts. */
    private class Offer(val id: String, val from: Character, val to: Character, val item: String, val expiresAt: Long, var status: String = "pending")
    /**
     * A battle that several heroes fight: each acts on its own battle through the engine, against the enemy's health
     * kept here, and the enemy answers each on that hero's own clock. When it falls every member wins, and what each
     * finds lies on the ground for five minutes as the finder's own.
     */
    private class Fight(val id: String, val place: Place, val run: Run?, val enemy: Enemy, var hp: Int, val maxHp: Int) {
        val members = mutableListOf<Character>()
    }
    private class Loot(val id: String, val item: String, val owner: Character, var place: Place, val unlockAt: Long, val fighters: List<Character>)
    private class Refusal(val status: Int, val code: String, message: String) : Exception(message)

    private val accounts = mutableListOf<Account>()
    private val sessions = HashMap<String, Session>()
    /** nonce -> operation of each Google challenge not used yet. */
    private val challenges = HashMap<String, String>()
    private val lots = mutableListOf<Lot>()
    private val characters = mutableListOf<Character>()
    private val runs = mutableListOf<Run>()
    private val fights = mutableListOf<Fight>()
    private val ground = mutableListOf<Loot>()
    private val parties = mutableListOf<Party>()
    private val invites = mutableListOf<Invite>()
    private val partyActions = mutableSetOf<String>()
    private val messages = mutableListOf<Message>()
    private val reports = mutableListOf<Pair<Message, String>>()

    private fun clock() = System.currentTimeMillis()

    /** How many sessions are open, for tests that check a logout reached the server. */
    @Synchronized fun sessionCount() = sessions.size

    /** For tests that need a hero further along than a new one: the character's state as play would have left it. */
    @Synchronized fun alter(characterId: String, change: (GameState) -> GameState) {
        val character = characters.first { it.id == characterId }
        character.state = change(character.state)
        character.revision++
    }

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
            "GET /api/characters" -> JSONObject().put("characters", JSONArray(characters.filter { it.account === account }.map(::card)))
            "POST /api/character" -> newCharacter(account, body)
            "POST /api/characters/select" -> {
                val character = characters.firstOrNull { it.id == body.getString("id") && it.account === account }
                    ?: throw Refusal(404, "NO_CHARACTER", "Такого героя нет.")
                account.character = character
                newSession(account, character)
            }
            "GET /api/state" -> state(session.character)
            "POST /api/command" -> command(session.character ?: throw Refusal(400, "NO_CHARACTER", "Сначала выбери героя."), body)
            "GET /api/party" -> party(account)
            "POST /api/party/action" -> {
                val id = body.getString("id")
                if (session.character == null) throw Refusal(400, "NO_CHARACTER", "Сначала выбери героя.")
                if (id !in partyActions) partyAction(account, body)
                partyActions += id
                JSONObject()
            }
            "GET /api/chat" -> chat(account)
            "POST /api/chat/send" -> send(session, body)
            "POST /api/chat/block" -> JSONObject().also {
                if (body.getBoolean("blocked")) account.blocked += body.getString("accountId") else account.blocked -= body.getString("accountId")
            }
            "GET /api/chat/blocks" -> JSONObject().put("blocked", JSONArray(account.blocked.mapNotNull { id -> accounts.firstOrNull { it.id == id } }
                .map { JSONObject().put("accountId", it.id).put("name", it.name) }))
            "POST /api/chat/report" -> {
                val message = messages.firstOrNull { it.id == body.getString("messageId") } ?: throw Refusal(404, "INVALID_MESSAGE", "Сообщение не найдено.")
                if (body.getString("reason") !in setOf("spam", "abuse", "other")) throw Refusal(400, "INVALID_MESSAGE", "Неизвестная причина жалобы.")
                reports += message to body.getString("reason")
                JSONObject()
            }
            "GET /api/guild" -> JSONObject().put("guild", JSONObject.NULL)
            "GET /api/auction" -> auction(session, request.query["page"]?.toIntOrNull() ?: 0)
            else -> throw Refusal(404, "NOT_FOUND", "Эта функция ещё не включена на сервере. Попробуй позже.")
        }
    }

    // Accounts

    private fun account(login: String) = accounts.firstOrNull { it.login.equals(login, ignoreCase = true) }

    private fun newSession(account: Account, character: Character? = null): JSONObject {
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
        parties.filter { account in it.members }.forEach { leave(it, account) }
        invites.removeAll { it.from === account || it.to === account }
        messages.removeAll { it.account === account }
        characters.removeAll { it.account === account }
        sessions.values.removeAll { it.account === account }
        accounts.remove(account)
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

    // Auction: lots are listed by auction commands.

    private fun auction(session: Session, page: Int): JSONObject {
        expireLots()
        fun json(lot: Lot) = JSONObject().put("id", lot.id).put("item", lot.item).put("count", lot.count).put("price", lot.price)
            .put("status", lot.status).put("expiresAt", lot.expiresAt).put("proceeds", lot.proceeds)
        val market = lots.filter { it.status == "ACTIVE" && it.seller != session.character?.id }.sortedBy { it.expiresAt }
        return JSONObject()
            .put("market", JSONArray(market.drop(page.coerceIn(0, 10_000) * 20).take(21).map(::json)))
            .put("mine", JSONArray(lots.filter { it.seller == session.character?.id }.takeLast(10).map(::json)))
    }

    private fun expireLots() {
        val now = clock()
        lots.filter { it.status == "ACTIVE" && it.expiresAt <= now }.forEach { it.status = "EXPIRED" }
    }

    /** auctionList, auctionBuy, auctionCancel, auctionClaim on the character's settled state: the lot keeps the items or the proceeds until claimed. */
    private fun auctionCommand(character: Character, type: String, arguments: JSONObject): GameState {
        val now = clock()
        val state = Regeneration.reconcile(BattleClock.arm(character.state, now), now)
        val hero = state.hero!!
        if (state.area != Area.CITY || state.journey != null || state.battle?.status == BattleStatus.ACTIVE || state.dungeon != null)
            throw Refusal(400, "AUCTION_UNAVAILABLE", "Аукцион доступен в убежище вне боя и перехода.")
        expireLots()
        fun fits(item: String, count: Int) = hero.carriedWeight + Items.get(item).weightGrams.toLong() * count <= hero.carryingCapacity
        fun added(item: String, count: Int) = hero.inventory + (item to (hero.inventory[item] ?: 0) + count)
        if (type == "auctionList") {
            val item = Items.find(arguments.getString("item"))?.takeIf { it.auctionEligible } ?: throw Refusal(400, "INVALID_COMMAND", "Этот предмет нельзя выставить.")
            val count = arguments.getInt("count")
            val price = arguments.getLong("price")
            val free = (hero.inventory[item.id] ?: 0) - hero.equipment.values.count { it == item.id }
            if (count !in 1..minOf(1000, free) || price !in 1..1_000_000_000L) throw Refusal(400, "INVALID_COMMAND", "Неверное количество или цена.")
            if (lots.count { it.seller == character.id } >= 10) throw Refusal(409, "AUCTION_UNAVAILABLE", "Не больше 10 неполученных лотов на героя.")
            lots += Lot(UUID.randomUUID().toString(), character.id, item.id, count, price, "ACTIVE", now + 24 * 3_600_000L)
            val left = hero.inventory.getValue(item.id) - count
            return state.copy(hero = hero.copy(inventory = if (left > 0) hero.inventory + (item.id to left) else hero.inventory - item.id))
        }
        val lot = lots.firstOrNull { it.id == arguments.getString("id") } ?: throw Refusal(404, "AUCTION_UNAVAILABLE", "Лот не найден.")
        if (type == "auctionBuy") {
            if (lot.status != "ACTIVE" || lot.seller == character.id) throw Refusal(409, "AUCTION_UNAVAILABLE", "Лот уже не продаётся.")
            if (hero.gold < lot.price) throw Refusal(400, "INVALID_COMMAND", "Не хватает золота.")
            if (!fits(lot.item, lot.count)) throw Refusal(400, "INVALID_COMMAND", "Не хватает места в сумке.")
            lot.status = "SOLD"
            lot.proceeds = lot.price - lot.price / 20
            return state.copy(hero = hero.copy(gold = hero.gold - lot.price, inventory = added(lot.item, lot.count)))
        }
        if (lot.seller != character.id) throw Refusal(403, "AUCTION_UNAVAILABLE", "Это не твой лот.")
        when {
            type == "auctionCancel" && lot.status == "ACTIVE" -> lot.status = "CANCELLED"
            type == "auctionClaim" && lot.status == "SOLD" -> {
                lots.remove(lot)
                return state.copy(hero = hero.copy(gold = hero.gold + lot.proceeds))
            }
            type == "auctionClaim" && lot.status in setOf("CANCELLED", "EXPIRED") -> {
                if (!fits(lot.item, lot.count)) throw Refusal(400, "INVALID_COMMAND", "Не хватает места в сумке.")
                lots.remove(lot)
                return state.copy(hero = hero.copy(inventory = added(lot.item, lot.count)))
            }
            else -> throw Refusal(409, "AUCTION_UNAVAILABLE", "С этим лотом так нельзя.")
        }
        return state
    }

    // Characters and their state

    private fun card(character: Character): JSONObject {
        val hero = character.state.hero!!
        return JSONObject().put("id", character.id).put("name", hero.name)
            .put("classTitle", hero.subclass?.title ?: hero.heroClass.title).put("level", hero.level)
            .put("place", character.state.place?.title ?: character.state.area.title).put("emblem", -1)
    }

    private fun newCharacter(account: Account, body: JSONObject): JSONObject {
        val name = body.getString("name").trim()
        val gender = body.getString("gender")
        if (characters.count { it.account === account } >= 6) throw Refusal(403, "CHARACTER_LIMIT", "Можно создать не больше 6 героев.")
        if (gender !in setOf("MALE", "FEMALE")) throw Refusal(400, "INVALID_GENDER", "Выбери пол героя.")
        if (!isValidHeroName(name)) throw Refusal(400, "INVALID_NAME", "Имя: от 3 до 16 букв или дефисов, в начале и в конце буква.")
        if (characters.any { it.state.hero!!.name.equals(name, ignoreCase = true) }) throw Refusal(409, "NAME_TAKEN", "Это имя уже занято.")
        val arguments = JSONObject().put("name", name).put("gender", gender).toString()
        val character = Character(UUID.randomUUID().toString(), account, GameCommands.apply(GameState(), GameCommand("create", arguments), clock()))
        characters += character
        return JSONObject().put("id", character.id)
    }

    /** The character's state, settled to now as a command would settle it; without a character, a new game. */
    private fun state(character: Character?): JSONObject {
        if (character == null) return envelope(GameState(), 0)
        val now = clock()
        val settled = Regeneration.reconcile(BattleClock.arm(shared(character), now), now)
        if (settled != character.state) {
            character.state = settled
            character.revision++
            conclude(character)
        }
        return envelope(character.state, character.revision).put("characterId", character.id).put("world", world(character))
    }

    /** The shared world as this character sees it: its run, or a lobby of a party mate's run it may join. */
    private fun world(character: Character): JSONObject {
        val party = parties.firstOrNull { character.account in it.members }
        val run = runs.firstOrNull { character in it.players }
            ?: runs.firstOrNull { it.phase == "lobby" && party != null && it.leader.account in party.members }
        val place = getCurrentPlace(character.state)
        val mates = characters.filter { it !== character && party != null && it.account in party.members }
        val own = fightOf(character)
        val battles = fights.filter { it.place == place && (it === own || it.members.any { m -> m in mates }) }
            .map { battleRow(it.id, it.enemy, it.place, it.hp, it.maxHp, it.run, it.members) } +
            mates.filter { fightOf(it) == null && it.state.battle?.status == BattleStatus.ACTIVE && it.state.dungeon == null && getCurrentPlace(it.state) == place }
                .map { it.state.battle!!.let { b -> battleRow(it.id, b.enemy, place, b.enemyHealth, b.maximumEnemyHealth, null, listOf(it)) } }
        val current = own?.let { fight ->
            val battle = character.state.battle!!
            JSONObject().put("id", fight.id).put("round", battle.round).put("deadline", BattleClock.eventAt(battle)).put("phase", if (battle.enemyTurn) "enemy" else "players")
                .put("hp", fight.hp).put("maxHp", fight.maxHp).put("log", JSONArray(battle.log))
                .put("players", JSONArray(fight.members.map {
                    val theirs = it.state.battle!!
                    JSONObject().put("id", it.id).put("name", it.state.hero!!.name).put("hp", theirs.playerHealth).put("maxHp", it.state.hero!!.maxHealth)
                        .put("chosen", theirs.enemyTurn).put("joinRound", 1).put("emblem", -1)
                }))
        }
        val loot = ground.filter { it.place == place && character in it.fighters }.take(100).map {
            JSONObject().put("id", it.id).put("item", it.item).put("unlockAt", it.unlockAt).put("owner", it.owner.state.hero!!.name).put("ownerId", it.owner.id)
        }
        return JSONObject().put("selfId", character.id).put("battles", JSONArray(battles)).put("current", current ?: JSONObject.NULL).put("loot", JSONArray(loot))
            .put("dungeonRun", run?.let { r ->
                JSONObject().put("id", r.id).put("pass", r.pass.name).put("phase", r.phase).put("room", r.room).put("rooms", r.pass.site.rooms.size)
                    .put("title", r.pass.site.title).put("leaderId", r.leader.id).put("battleId", fights.firstOrNull { it.run === r }?.id ?: JSONObject.NULL).put("leaderTicket", r.ticket)
                    .put("players", JSONArray(r.players.map { p ->
                        val hero = p.state.hero!!
                        JSONObject().put("id", p.id).put("name", hero.name).put("hp", hero.health).put("maxHp", hero.maxHealth).put("ready", p in r.ready)
                    }))
            } ?: JSONObject.NULL)
            .put("transfers", run?.takeIf { character in it.players && it.phase != "lobby" }?.let { r ->
                val now = clock()
                r.offers.filter { it.status == "pending" && it.expiresAt <= now }.forEach { it.status = "expired" }
                JSONObject().put("run", r.id).put("canOffer", true)
                    .put("offers", JSONArray(r.offers.filter { it.from === character || it.to === character }.map {
                        JSONObject().put("id", it.id).put("item", it.item).put("to", it.to.id).put("fromName", it.from.state.hero!!.name)
                            .put("toName", it.to.state.hero!!.name).put("status", it.status)
                    }))
                    .put("recipients", JSONArray(r.players.filter { it !== character }.map {
                        JSONObject().put("id", it.id).put("name", it.state.hero!!.name).put("available", true)
                    }))
            } ?: JSONObject.NULL)
    }

    // Shared battles and ground loot

    private fun fightOf(character: Character) = fights.firstOrNull { character in it.members }

    /** The character's state with its battle against the enemy's health that the other members left it. */
    private fun shared(character: Character): GameState {
        val battle = character.state.battle
        val fight = fightOf(character) ?: return character.state
        return if (battle?.status == BattleStatus.ACTIVE) character.state.copy(battle = battle.copy(enemyHealth = fight.hp)) else character.state
    }

    /** Takes in what the character's own battle did to the shared enemy; a member whose battle ended leaves, and a fallen enemy ends it for all. */
    private fun conclude(character: Character) {
        val fight = fightOf(character) ?: return
        val battle = character.state.battle
        if (battle?.status == BattleStatus.ACTIVE) {
            fight.hp = battle.enemyHealth
            return
        }
        fight.members -= character
        if (battle?.status != BattleStatus.VICTORY) {
            if (fight.members.isEmpty()) fights -= fight
            return
        }
        val now = clock()
        // The others win through the engine as well: their turn finds the enemy already down.
        fight.members.forEach { member ->
            val own = member.state.battle!!
            val won = BattleEngine.act(member.state.copy(battle = own.copy(enemyHealth = 0, enemyTurn = false)), -2, at = now)
            val log = won.battle!!.log
            member.state = won.copy(battle = won.battle.copy(log = listOf(log.first().replace("Время вышло. Ты пропускаешь действие.", "Противник повержен союзником.")) + log.drop(1)))
            member.revision++
        }
        val fighters = fight.members + character
        fights -= fight
        // What each member found lies on the ground where the enemy fell.
        fighters.forEach { member ->
            val hero = member.state.hero!!
            val found = hero.inventory.filter { (item, count) -> Items.find(item) != null && count > (member.before[item] ?: 0) }
            found.forEach { (item, count) -> repeat(count - (member.before[item] ?: 0)) { ground += Loot(UUID.randomUUID().toString(), item, member, fight.place, now + 300_000, fighters) } }
            member.state = member.state.copy(hero = hero.copy(inventory = hero.inventory.mapValues { (item, count) -> if (item in found) member.before[item] ?: 0 else count }.filterValues { it > 0 }))
            member.revision++
        }
        fight.run?.let { run ->
            run.room++
            run.ready.clear()
            if (run.room >= run.pass.site.rooms.size) run.phase = "complete"
        }
    }

    /** A new shared battle: each member gets its own battle against the enemy, as the engine starts one. */
    private fun fight(place: Place, run: Run?, enemy: Enemy, hp: Int, maxHp: Int, members: List<Character>) =
        Fight(UUID.randomUUID().toString(), place, run, enemy, hp, maxHp).also { fight ->
            fights += fight
            members.forEach { enlist(fight, it) }
        }

    /** A run's member gets the room's battle from the engine; one who joins a field fight, a battle against the same enemy. */
    private fun enlist(fight: Fight, member: Character) {
        val hero = member.state.hero!!
        if (member.state.battle?.status != BattleStatus.ACTIVE) {
            val started = if (member.state.dungeon != null) DungeonEngine.startRoom(member.state)
                else member.state.copy(battle = Battle(fight.enemy, hero.health, fight.hp, hero.mana, enemyMaxHealth = fight.maxHp, playerTurn = true))
            if (started.battle?.status != BattleStatus.ACTIVE) return
            member.state = BattleClock.arm(started, clock())
            member.revision++
        }
        member.before = hero.inventory
        fight.members += member
    }

    /** coopJoin (a party mate's field fight), coopAct (a turn in the shared battle) and lootPick. */
    private fun fieldCommand(character: Character, type: String, arguments: JSONObject): GameState {
        val now = clock()
        val state = Regeneration.reconcile(BattleClock.arm(shared(character), now), now)
        val place = getCurrentPlace(state)
        if (type == "coopAct") {
            val battle = state.battle
            if (fightOf(character) == null || battle?.status != BattleStatus.ACTIVE) throw Refusal(409, "INVALID_COMMAND", "Общий бой уже завершён.")
            if (arguments.getInt("round") != battle.round) throw Refusal(409, "STALE_STATE", "Данные устарели. Обнови их и повтори.")
            val acted = GameCommands.apply(state, GameCommand("act", JSONObject().put("skill", arguments.get("skill")).toString()), now)
            // Healing meant for an ally goes to that ally.
            val ally = fightOf(character)!!.members.firstOrNull { it.id == arguments.getString("target") && it !== character }
            val healed = (acted.battle!!.playerHealth - battle.playerHealth).takeIf { ally != null && it > 0 } ?: return acted
            val allied = ally!!.state.battle ?: return acted
            val gained = minOf(healed, ally.state.hero!!.maxHealth - allied.playerHealth)
            ally.state = ally.state.copy(battle = allied.copy(playerHealth = allied.playerHealth + gained))
            ally.revision++
            return acted.copy(battle = acted.battle.copy(playerHealth = acted.battle.playerHealth - healed), hero = acted.hero!!.copy(health = acted.hero.health - healed))
        }
        if (state.battle?.status == BattleStatus.ACTIVE || state.journey != null) throw Refusal(409, "INVALID_COMMAND", "Сначала заверши бой и переход.")
        val id = arguments.getString("id")
        if (type == "lootPick") {
            val loot = ground.firstOrNull { it.id == id && character in it.fighters && it.place == place } ?: throw Refusal(404, "INVALID_COMMAND", "Этой вещи здесь больше нет.")
            if (loot.owner !== character && loot.unlockAt > now) throw Refusal(403, "INVALID_COMMAND", "Вещь пока защищена для владельца.")
            val hero = state.hero!!
            if (hero.carriedWeight + Items.get(loot.item).weightGrams > hero.carryingCapacity) throw Refusal(400, "INVALID_COMMAND", "Не хватает места в сумке.")
            ground -= loot
            return state.copy(hero = hero.copy(inventory = hero.inventory + (loot.item to (hero.inventory[loot.item] ?: 0) + 1)))
        }
        val party = parties.firstOrNull { character.account in it.members } ?: throw Refusal(409, "INVALID_COMMAND", "Присоединиться можно к бою своей группы.")
        val fight = fights.firstOrNull { it.id == id && it.run == null }
            ?: characters.firstOrNull { it.id == id && fightOf(it) == null && it.state.battle?.status == BattleStatus.ACTIVE && it.state.dungeon == null }?.let { owner ->
                owner.state.battle!!.let { fight(getCurrentPlace(owner.state), null, it.enemy, it.enemyHealth, it.maximumEnemyHealth, listOf(owner)) }
            } ?: throw Refusal(404, "INVALID_COMMAND", "Этот бой уже завершён.")
        if (fight.place != place || fight.members.size >= 4 || fight.members.none { it.account in party.members }) throw Refusal(409, "INVALID_COMMAND", "К этому бою не присоединиться.")
        character.state = state
        enlist(fight, character)
        return character.state
    }

    /** A battle row of the field: a shared one, or a party mate's fight that may become one. */
    private fun battleRow(id: String, enemy: Enemy, place: Place, hp: Int, maxHp: Int, run: Run?, members: List<Character>) = JSONObject()
        .put("id", id).put("enemyTitle", enemy.title).put("placeTitle", place.title).put("hp", hp).put("maxHp", maxHp).put("place", place.name)
        .put("runId", run?.id ?: JSONObject.NULL).put("players", JSONArray(members.map { JSONObject().put("name", it.state.hero!!.name).put("emblem", -1) }))

    private fun free(hero: Hero, item: String) = (hero.inventory[item] ?: 0) - hero.equipment.values.count { it == item }

    /** transferOffer, transferAccept, transferReject, transferCancel between the members of a run under way. */
    private fun transferCommand(character: Character, type: String, arguments: JSONObject): GameState {
        val now = clock()
        val state = Regeneration.reconcile(BattleClock.arm(character.state, now), now)
        val run = runs.firstOrNull { it.id == arguments.getString("run") && character in it.players && it.phase != "lobby" }
            ?: throw Refusal(409, "INVALID_COMMAND", "Передачи доступны только в походе.")
        run.offers.filter { it.status == "pending" && it.expiresAt <= now }.forEach { it.status = "expired" }
        if (type == "transferOffer") {
            val to = run.players.firstOrNull { it.id == arguments.getString("target") && it !== character } ?: throw Refusal(404, "INVALID_COMMAND", "Этого союзника нет в походе.")
            val item = arguments.getString("item")
            if (free(state.hero!!, item) < 1) throw Refusal(400, "INVALID_COMMAND", "Этой вещи нет в сумке.")
            run.offers += Offer(UUID.randomUUID().toString(), character, to, item, now + 300_000)
            return state
        }
        val offer = run.offers.firstOrNull { it.id == arguments.getString("offer") && it.status == "pending" } ?: throw Refusal(404, "INVALID_COMMAND", "Предложение уже закрыто.")
        if ((type == "transferCancel") != (offer.from === character) || (type != "transferCancel" && offer.to !== character)) throw Refusal(403, "INVALID_COMMAND", "Это не твоё предложение.")
        if (type != "transferAccept") {
            offer.status = if (type == "transferReject") "rejected" else "cancelled"
            return state
        }
        val giver = offer.from.state.hero!!
        if (free(giver, offer.item) < 1) {
            offer.status = "unavailable"
            return state
        }
        val hero = state.hero!!
        if (hero.carriedWeight + Items.get(offer.item).weightGrams > hero.carryingCapacity) throw Refusal(400, "INVALID_COMMAND", "Не хватает места в сумке.")
        val left = giver.inventory.getValue(offer.item) - 1
        offer.from.state = offer.from.state.copy(hero = giver.copy(inventory = if (left > 0) giver.inventory + (offer.item to left) else giver.inventory - offer.item))
        offer.from.revision++
        offer.status = "accepted"
        run.ready -= character
        return state.copy(hero = hero.copy(inventory = hero.inventory + (offer.item to (hero.inventory[offer.item] ?: 0) + 1)))
    }

    /** runCreate, runJoin, runReady, runStart (from the lobby), runLeave: the run is kept here; the start moves every member inside. */
    private fun runCommand(character: Character, type: String, arguments: JSONObject): GameState {
        val now = clock()
        val state = Regeneration.reconcile(BattleClock.arm(character.state, now), now)
        val hero = state.hero!!
        val mine = runs.firstOrNull { character in it.players }
        fun atGate(pass: DungeonPass) = getCurrentPlace(state) == pass.site.gate && state.journey == null && state.dungeon == null &&
            state.battle?.status != BattleStatus.ACTIVE && hero.level >= pass.site.minLevel && !hero.overweight && hero.health > 0
        if (type == "runCreate") {
            val pass = DungeonPass.valueOf(arguments.getString("pass"))
            val ticket = arguments.getBoolean("ticket")
            if (mine != null || !atGate(pass) || (ticket && (hero.tickets[pass] ?: 0) < 1) || (!ticket && pass !in pass.site.paidPasses))
                throw Refusal(400, "INVALID_COMMAND", "Сбор сейчас не создать.")
            runs += Run(UUID.randomUUID().toString(), pass, ticket, character, mutableListOf(character))
            return state
        }
        val run = runs.firstOrNull { it.id == arguments.getString("id") } ?: throw Refusal(404, "INVALID_COMMAND", "Сбора больше нет.")
        if (type == "runJoin") {
            if (mine != null || run.phase != "lobby" || run.players.size >= 4 || !atGate(run.pass)) throw Refusal(409, "INVALID_COMMAND", "К этому сбору не присоединиться.")
            run.players += character
            return state
        }
        if (run !== mine) throw Refusal(409, "INVALID_COMMAND", "Ты не в этом сборе.")
        when (type) {
            "runReady" -> {
                if (arguments.getInt("room") != run.room) throw Refusal(409, "STALE_STATE", "Данные устарели. Обнови их и повтори.")
                if (arguments.getBoolean("ready")) run.ready += character else run.ready -= character
            }
            "runLeave" -> {
                run.players -= character
                run.ready -= character
                if (run.players.isEmpty()) runs -= run else if (run.leader === character) run.leader = run.players.first()
                if (run.phase == "lobby") return state
                // What the member found and left inside waits at the gate.
                ground.filter { it.owner === character && it.place == run.pass.site.inside }.forEach { it.place = run.pass.site.gate }
                return state.copy(area = run.pass.site.gate.area, place = run.pass.site.gate, dungeon = null)
            }
            "runStart" -> {
                if (run.leader !== character || arguments.getInt("room") != run.room || !run.ready.containsAll(run.players)) throw Refusal(409, "INVALID_COMMAND", "Не все готовы.")
                if (run.phase == "complete" || fights.any { it.run === run }) throw Refusal(409, "INVALID_COMMAND", "Бой в комнате уже идёт.")
                if (run.phase != "lobby") {
                    // The room's enemy, as the engine sets it for a dungeon room, fought by every member.
                    character.state = state
                    val room = DungeonEngine.startRoom(state).battle ?: throw Refusal(409, "INVALID_COMMAND", "Бой в комнате сейчас не начать.")
                    fight(run.pass.site.inside, run, room.enemy, room.enemyHealth, room.maximumEnemyHealth, run.players)
                    return character.state
                }
                if (run.players.size < 2) throw Refusal(409, "INVALID_COMMAND", "Нужно хотя бы двое.")
                val pass = run.pass
                val paid = if (run.ticket) (hero.tickets[pass] ?: 0).takeIf { it > 0 }?.let { hero.copy(tickets = if (it == 1) hero.tickets - pass else hero.tickets + (pass to it - 1)) }
                    else hero.takeIf { it.gold >= pass.site.fee(pass) }?.copy(gold = hero.gold - pass.site.fee(pass))
                if (paid == null) throw Refusal(400, "INVALID_COMMAND", "Лидеру нечем оплатить вход.")
                run.phase = "rooms"
                run.ready.clear()
                run.players.filter { it !== character }.forEach {
                    it.state = it.state.copy(area = pass.site.inside.area, place = pass.site.inside, dungeon = DungeonRun(pass))
                    it.revision++
                }
                return state.copy(hero = paid, area = pass.site.inside.area, place = pass.site.inside, dungeon = DungeonRun(pass))
            }
        }
        return state
    }

    private fun envelope(state: GameState, revision: Long) = JSONObject().put("protocol", 2)
        .put("state", JSONObject(SaveCodec.encode(state))).put("revision", revision).put("serverTime", clock())

    private fun command(character: Character, body: JSONObject): JSONObject {
        val id = body.getString("commandId")
        if (id.isBlank()) throw Refusal(400, "INVALID_COMMAND_ID", "Команда без номера.")
        if (body.optString("characterId", character.id) != character.id) throw Refusal(409, "CHARACTER_CHANGED", "Выбран другой герой. Обнови данные.")
        if (id in character.commands) return state(character)
        if (body.getLong("expectedRevision") != character.revision) throw Refusal(409, "STALE_STATE", "Данные устарели. Обнови их и повтори.")
        val type = body.getString("type")
        val next = try {
            val arguments = body.getJSONObject("arguments")
            if (type.startsWith("auction")) auctionCommand(character, type, arguments)
            else if (type.startsWith("run")) runCommand(character, type, arguments)
            else if (type.startsWith("transfer")) transferCommand(character, type, arguments)
            else if (type.startsWith("coop") || type == "lootPick") fieldCommand(character, type, arguments)
            else GameCommands.apply(shared(character), GameCommand(type, arguments.toString()), clock())
        } catch (e: Exception) {
            throw Refusal(400, "INVALID_COMMAND", e.message ?: "Действие не выполнено.")
        }
        character.state = next
        character.revision++
        character.commands += id
        conclude(character)
        return envelope(character.state, character.revision).put("characterId", character.id).put("world", world(character))
    }

    // Party

    private fun member(account: Account): JSONObject {
        val hero = account.character?.state?.hero
        return JSONObject().put("accountId", account.id).put("name", account.name)
            .put("classTitle", hero?.let { it.subclass?.title ?: it.heroClass.title }.orEmpty()).put("level", hero?.level ?: 1)
            .put("health", hero?.health ?: 0).put("maxHealth", hero?.maxHealth ?: 0).put("emblem", -1)
    }

    private fun party(account: Account): JSONObject {
        val now = clock()
        invites.removeAll { it.expiresAt <= now }
        val party = parties.firstOrNull { account in it.members }
        return JSONObject().put("serverTime", now).put("selfId", account.id)
            .put("party", party?.let { p ->
                JSONObject().put("id", p.id).put("leaderId", p.leader.id).put("members", JSONArray(p.members.map(::member)))
                    .put("outgoing", JSONArray(invites.filter { it.party === p }.map { JSONObject().put("id", it.id).put("name", it.to.name) }))
            } ?: JSONObject.NULL)
            .put("invites", JSONArray(invites.filter { it.to === account }
                .map { JSONObject().put("id", it.id).put("name", it.from.name).put("expiresAt", it.expiresAt) }))
    }

    private fun leave(party: Party, account: Account) {
        party.members.remove(account)
        // A leader who leaves hands over to the member who joined first.
        if (party.members.isEmpty()) {
            parties.remove(party)
            invites.removeAll { it.party === party }
        } else if (party.leader === account) party.leader = party.members.first()
    }

    private fun partyAction(account: Account, body: JSONObject) {
        val now = clock()
        invites.removeAll { it.expiresAt <= now }
        val mine = parties.firstOrNull { account in it.members }
        fun own() = mine?.takeIf { it.id == body.optString("partyId") } ?: throw Refusal(409, "CHARACTER_GROUPED", "Ты не в этой группе.")
        fun led() = own().takeIf { it.leader === account } ?: throw Refusal(403, "HOST_DENIED", "Это может только лидер группы.")
        fun target(party: Party) = party.members.firstOrNull { it.id == body.getString("targetId") }
            ?: throw Refusal(404, "CHARACTER_GROUPED", "Этого игрока нет в группе.")
        when (body.getString("op")) {
            "create" -> {
                if (mine != null) throw Refusal(409, "CHARACTER_GROUPED", "Ты уже в группе.")
                parties += Party(UUID.randomUUID().toString(), account, mutableListOf(account))
            }
            "leave" -> leave(own(), account)
            "transfer" -> led().let { it.leader = target(it) }
            "kick" -> led().let { party ->
                val target = target(party)
                if (target === account) throw Refusal(400, "HOST_DENIED", "Себя не исключить: выйди из группы.")
                leave(party, target)
            }
            "cancel" -> {
                val party = own()
                if (!invites.removeAll { it.id == body.getString("inviteId") && it.party === party }) throw Refusal(404, "INVALID_JSON", "Приглашение уже недействительно.")
            }
            "invite" -> {
                val party = own()
                val targetId = body.getString("targetId")
                val target = characters.firstOrNull { it.id == targetId }?.account ?: accounts.firstOrNull { it.id == targetId }
                    ?: throw Refusal(404, "NO_CHARACTER", "Такого игрока нет.")
                if (target in party.members) throw Refusal(409, "CHARACTER_GROUPED", "Этот игрок уже в группе.")
                if (party.members.size + invites.count { it.party === party } >= 4) throw Refusal(409, "CHARACTER_GROUPED", "В группе нет мест.")
                if (invites.none { it.party === party && it.to === target }) invites += Invite(UUID.randomUUID().toString(), party, account, target, now + 120_000)
            }
            "accept" -> {
                val invite = invites.firstOrNull { it.id == body.getString("inviteId") && it.to === account }
                    ?: throw Refusal(404, "INVALID_JSON", "Приглашение уже недействительно.")
                if (mine != null) throw Refusal(409, "CHARACTER_GROUPED", "Сначала выйди из своей группы.")
                if (invite.party !in parties || invite.party.members.size >= 4) throw Refusal(409, "CHARACTER_GROUPED", "В группе нет мест.")
                invites.remove(invite)
                invite.party.members += account
            }
            "decline" -> invites.removeAll { it.id == body.getString("inviteId") && it.to === account }
            else -> throw Refusal(400, "INVALID_JSON", "Неизвестное действие группы.")
        }
    }

    // Chat

    private fun chat(account: Account) = JSONObject().put("selfId", account.id).put("mutedUntil", 0).put("serverTime", clock())
        .put("messages", JSONArray(messages.filter { it.account.id !in account.blocked }.takeLast(100).map {
            JSONObject().put("id", it.id).put("accountId", it.account.id).put("name", it.character.state.hero!!.name)
                .put("text", it.text).put("createdAt", it.createdAt).put("characterId", it.character.id).put("emblem", -1)
        }))

    private fun send(session: Session, body: JSONObject): JSONObject {
        val character = session.character ?: throw Refusal(400, "NO_CHARACTER", "Сначала выбери героя.")
        val id = body.getString("id")
        val text = body.getString("text").trim()
        // A message sent again after a lost answer is not posted twice.
        if (messages.any { it.id == id && it.account === session.account }) return JSONObject()
        if (text.isEmpty() || text.length > 800 || text.codePointCount(0, text.length) > 400) throw Refusal(400, "INVALID_MESSAGE", "Сообщение пустое или длиннее 400 знаков.")
        messages += Message(id, session.account, character, text, clock())
        return JSONObject()
    }
}
