/*
 * Runs the game's Compose screens under Robolectric for several new online accounts at once, each
 * an OnlineClient built by hero() and, where a test needs it, rewritten on the server by atGate or
 * GameServerStandIn.alter. Only one client is on screen at a time, and show() must come before the
 * first tap or see; it swaps the shown client, so one test can act as seller, then buyer, then
 * seller again. Steps the screen can't take here go straight through a client with send, list or
 * party. Results are checked on the state load() fetches.
 */
package com.calvelix.game

import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Dungeons, group runs, transfers, field co-op and the auction through the host, against the game server stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1600dp")
class SharedWorldTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Runs before every test, so StandIns.start has been called before hero() logs in the first
     * account.
     */
    @Before fun start() = StandIns.start()

    /**
     * Compose state: the content set in show() reads it, so assigning another client recomposes
     * the screen for that client.
     */
    private var shown by mutableStateOf<OnlineClient?>(null)

    /** A new hero of a new account, brought to [place] step by step. */
    private fun hero(vararg route: Place): OnlineClient {
        // A random UUID without dashes is 32 hex digits. Its first 12 make the login and its first
        // 10 the hero's name, so each call makes a new account and a new hero.
        val id = UUID.randomUUID().toString().replace("-", "")
        val client = OnlineClient().apply { login("p_" + id.take(12), "password-1", true) }
        // Each hex digit becomes the letter that many places after 'a', so '3' gives 'd' and 'f'
        // gives 'p'. The name is «Hero» followed by ten letters from a to p, with no digits.
        client.selectCharacter(client.newCharacter("Hero" + id.take(10).map { 'a' + it.digitToInt(16) }.joinToString(""), "FEMALE"))
        // Each place must start a journey from where the hero stands. A travel that starts none
        // leaves journey null, and the !! throws.
        route.forEach { place ->
            val journey = client.execute(GameCommand("travel", """{"place":"${place.name}"}""")).journey!!
            // The test sleeps in real time for the whole trip plus 100 ms. A 2 000 ms trip, as
            // CAMP to CITY is in WorldCommandsTest, sleeps 2 100 ms.
            Thread.sleep(journey.arrivesAt - journey.startedAt + 100)
            client.load()
        }
        return client
    }

    private fun show(client: OnlineClient) {
        // The rule accepts setContent only once per test, so only the first call sets content and
        // later calls just swap shown. key(it) gives each client's screens a new identity, so
        // nothing they remembered for the previous client carries over.
        if (shown == null) rule.setContent { shown?.let { key(it) { GameScreens(it, {}) { screen, state, go -> SocialScreens(it, screen, state, go) } } } }
        shown = client
    }

    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    /**
     * Waits up to 60 s for the text. On a timeout it prints the screen's texts before rethrowing.
     */
    private fun see(text: String) = try { rule.waitUntil(60_000) { count(text) > 0 } } catch (e: Throwable) { dump(); throw e }
    private fun dump() = System.err.println("screen: " + rule.onAllNodes(hasText("", substring = true)).fetchSemanticsNodes().map { it.config.getOrNull(SemanticsProperties.Text) })
    private fun tap(text: String, last: Boolean = false) {
        // Matches the exact text, and only on a clickable, enabled node, so a disabled button is
        // waited on until it is enabled.
        val node = hasText(text) and hasClickAction() and isEnabled()
        try { rule.waitUntil(60_000) { rule.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() } } catch (e: Throwable) { dump(); throw e }
        // Scrolling throws for a node outside a scrollable container, so its error is swallowed
        // before the click. last = true takes the final match, which the tests use for the button
        // that confirms an opened dialog.
        rule.onAllNodes(node).run { if (last) onLast() else onFirst() }.apply { runCatching { performScrollTo() } }.performClick()
    }

    /** The sell dialog's «Выставить» with its price: a dialog with a text field never gets idle under Robolectric here, so the command it builds goes straight through the client. */
    private fun OnlineClient.list(item: String, price: Long) =
        execute(GameCommands.request(load(), "auctionList", "item" to item, "count" to 1, "price" to price).command!!)

    @Test fun aLotIsListedBoughtCancelledAndClaimed() {
        val knife = Items.starter(HeroClass.NOVICE)
        val seller = hero(Place.CITY).apply { execute(GameCommand("unequip", """{"slot":"WEAPON"}""")) }
        val buyer = hero(Place.CITY).apply {
            execute(GameCommand("unequip", """{"slot":"WEAPON"}"""))
            // Selling its own knife leaves the buyer with none, so the bought knife is the only
            // one counted below.
            execute(GameCommand("sell", """{"id":"${knife.id}"}"""))
        }
        seller.list(knife.id, 1)
        show(seller)
        tap("Аукцион")
        tap("Продать")
        see("Нет подходящих предметов.")
        tap("Мои лоты")
        see("Цена за лот: 1 золота")
        see("Снять с продажи")

        show(buyer)
        tap("Аукцион")
        tap("Купить за 1")
        tap("Купить", last = true)
        rule.waitUntil(60_000) { buyer.load().hero!!.inventory[knife.id] == 1 }
        assertEquals(0L, buyer.load().hero!!.gold)
        // The buyer puts it up again and takes it back.
        buyer.list(knife.id, 5)
        tap("Мои лоты")
        tap("Снять с продажи")
        tap("Снять", last = true)
        see("Снято с продажи")
        tap("Забрать предмет")
        see("У этого героя пока нет лотов.")
        // The count is 1, not 2: listing took the knife out of the bag, and the claim gives back
        // that one.
        assertEquals(1, buyer.load().hero!!.inventory[knife.id])

        show(seller)
        tap("Аукцион")
        tap("Мои лоты")
        see("Продано. Выручка: 1 золота")
        tap("Получить золото")
        see("У этого героя пока нет лотов.")
        // The seller's whole gold is the price of 1: it had none before, and the revenue is paid
        // in full.
        assertEquals(1L, seller.load().hero!!.gold)
    }

    /** A level-20 hero at the crypt's gate with [gold] and one ash ticket, as play would have brought it there. */
    private fun atGate(client: OnlineClient, gold: Long) = client.apply {
        // A new account holds just this hero, so the first character is it. alter rewrites what
        // the server holds for that character.
        GameServerStandIn.alter(characters().getJSONArray("characters").getJSONObject(0).getString("id")) {
            // xpFor(20) makes the hero level 20, since WorldCommandsTest shows a hero at xpFor(19)
            // refused at the gate.
            it.copy(hero = it.hero!!.copy(totalExperience = xpFor(20), gold = gold, tickets = mapOf(DungeonPass.ASH to 1)), area = Area.CRYPT, place = Place.GATE)
        }
        load()
    }

    @Test fun aClearedRunIsFinishedThenOneIsEnteredForATicketAndForGoldAndARoomFought() {
        val client = atGate(hero(), 150)
        // A run whose rooms are all cleared: the boss's loot previews, then «Завершить поход».
        GameServerStandIn.alter(client.characters().getJSONArray("characters").getJSONObject(0).getString("id")) {
            // A room index equal to rooms.size is one past the last room, so every room counts as
            // cleared. With 5 rooms, the run stands at room 5.
            it.copy(area = Place.CRYPT.area, place = Place.CRYPT, dungeon = DungeonRun(DungeonPass.ASH, DungeonEngine.rooms.size))
        }
        show(client)
        tap(Place.CRYPT.title)
        see("Все комнаты пройдены.")
        tap(Items["boss_oathcutter"].title)
        see("цена скупщика")
        tap("Закрыть")
        tap("Завершить поход")
        // The answer opens the gate's screen when it comes, over «Мир» if that was tapped before: wait for its buttons.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText("Использовать билет") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        tap("Мир")
        tap(Place.GATE.title)
        // The one ticket from atGate is still there, because the cleared run was written in
        // directly and used none.
        tap("Использовать билет")
        tap("Войти", last = true)
        see("Комната 1 · ${DungeonEngine.rooms[0]}")
        tap("Покинуть подземелье")
        tap("Уйти", last = true)
        tap("Войти за 100 золота")
        tap("Войти", last = true)
        tap("Войти в комнату")
        see("Раунд 1")
        see(DungeonEngine.enemies[0].title)
        // 150 gold less the 100 of the second entry leaves 50. The ticket went on the first entry,
        // so the map is empty. The fight is in room index 0, which the screen numbers 1.
        client.load().let { assertEquals(50L, it.hero!!.gold); assertEquals(emptyMap<DungeonPass, Int>(), it.hero!!.tickets); assertEquals(0, it.dungeon!!.room) }
    }

    private fun OnlineClient.party(op: String, vararg fields: Pair<String, String>) = partyAction(JSONObject().put("op", op).apply { fields.forEach { (k, v) -> put(k, v) } })
    /**
     * The party must exist before any invite, since each invite names its id. Each ally is a new
     * account, so the invite at index 0 is its only one.
     */
    private fun party(leader: OnlineClient, vararg allies: OnlineClient) {
        leader.party("create")
        allies.forEach { ally ->
            leader.party("invite", "partyId" to leader.partyState().getJSONObject("party").getString("id"), "targetId" to ally.accountId())
            ally.party("accept", "inviteId" to ally.partyState().getJSONArray("invites").getJSONObject(0).getString("id"))
        }
    }

    /** Taps the first skill whenever it is free, until [done]. */
    private fun fightUntil(done: () -> Boolean) {
        val skill = hasText("Выпад", substring = true) and hasClickAction() and isEnabled()
        val end = System.currentTimeMillis() + 120_000
        while (!done()) {
            if (System.currentTimeMillis() > end) dump()
            check(System.currentTimeMillis() < end) { "the fight did not end" }
            rule.onAllNodes(skill).fetchSemanticsNodes().firstOrNull()?.let { rule.onAllNodes(skill).onFirst().performClick() }
            // The compose clock is moved for the screen's own delays, and real time passes for the
            // rest: about 300 ms of each per pass.
            rule.mainClock.advanceTimeBy(300)
            Thread.sleep(300)
        }
    }

    @Test fun aPartyMateJoinsAFieldFightTheyWinItAndTheLootIsPickedUp() {
        val owner = hero()
        val mate = hero()
        party(owner, mate)
        show(mate)
        fun found() = mate.load().let { mate.worldData!!.getJSONArray("loot") }.let { if (it.length() > 0) it.getJSONObject(0) else null }
        // An enemy drops something more often than not; the two fight again until a find lies on the ground.
        for (slot in listOf(0, 3, 6, 1, 4, 7, 2, 5, 8)) {
            owner.send("fight", "enemy" to PopulationEngine.population(owner.load())[slot].enemy.name, "slot" to slot)
            tap("Группа")
            tap("🌍 Локация")
            tap("Присоединиться")
            see("Цель союзника")
            fightUntil { count("Победа") > 0 }
            assertEquals(BattleStatus.VICTORY, owner.load().battle!!.status)
            if (found() != null) break
        }
        // The find is its finder's to pick up.
        val finder = if (found()!!.getString("ownerId") == mate.worldData!!.getString("selfId")) mate else owner
        val item = found()!!.getString("item")
        val before = finder.load().hero!!.inventory[item] ?: 0
        show(finder)
        tap("Группа")
        tap("🌍 Локация")
        tap("Подобрать")
        rule.waitUntil(60_000) { (finder.load().hero!!.inventory[item] ?: 0) == before + 1 }
    }

    @Test fun aGroupRunIsGatheredEnteredLeftAndARoomFoughtTogether() {
        // Only the leader pays for the gathering: 150 gold less its 100 leaves 50, while the
        // others join free with 0.
        val leader = atGate(hero(), 150)
        val ally = atGate(hero(), 0)
        val third = atGate(hero(), 0)
        party(leader, ally, third)
        show(leader)
        tap(Place.GATE.title)
        tap("Собрать группу в подземелье")
        tap("Создать сбор · 100 золота")
        tap("Создать", last = true)
        see("СБОР ГРУППЫ У ПРИВРАТНИКА")

        show(ally)
        tap(Place.GATE.title)
        tap("Присоединиться бесплатно")
        tap("Готов к походу")
        see("Отменить готовность")
        val run = ally.load().let { ally.worldData!!.getJSONObject("dungeonRun").getString("id") }
        third.send("runJoin", "id" to run)
        third.send("runReady", "id" to run, "room" to 0, "ready" to true)

        show(leader)
        tap(Place.GATE.title)
        tap("Готов к походу")
        tap("Войти группой")
        tap("Подтвердить", last = true)
        see("Пройдено комнат: 0 / ${DungeonEngine.rooms.size}")
        assertEquals(50L, leader.load().hero!!.gold)
        show(third)
        tap(Place.CRYPT.title)
        tap("Завершить своё участие")
        tap("Покинуть", last = true)
        see("ОДИНОЧНЫЙ ПОХОД")
        assertEquals(Place.GATE, third.load().place)

        // Both ready, the leader starts the room's fight, which the two fight together.
        ally.send("runReady", "id" to run, "room" to 0, "ready" to true)
        show(leader)
        tap(Place.CRYPT.title)
        tap("Готов к следующей комнате")
        tap("Начать бой в комнате")
        see("Цель союзника")
        see(DungeonEngine.enemies[0].title)
        fightUntil { leader.load().battle!!.log.any { "«Выпад»" in it } }
        // Both heroes' battles show equal enemy health because they fight one enemy together.
        assertEquals(leader.load().battle!!.enemyHealth, ally.load().battle!!.enemyHealth)
        show(ally)
        tap("Вернуться в бой")
        see("Цель союзника")
        tap("🌍 Локация")
        tap("Групповой поход · комнаты и готовность")
        tap("Вернуться в общий бой")
        see("Цель союзника")
    }

    /**
     * Builds the command from a freshly loaded state, so each send reloads first. A request that
     * builds no command makes the !! throw.
     */
    private fun OnlineClient.send(type: String, vararg args: Pair<String, Any?>) = execute(GameCommands.request(load(), type, *args).command!!)

    @Test fun anItemIsOfferedCancelledRejectedAndAcceptedInARun() {
        val leader = atGate(hero(), 150)
        val ally = atGate(hero(), 0)
        leader.send("runCreate", "pass" to "ASH", "ticket" to false)
        val run = leader.worldData!!.getJSONObject("dungeonRun").getString("id")
        ally.send("runJoin", "id" to run)
        listOf(ally, leader).forEach { it.send("runReady", "id" to run, "room" to 0, "ready" to true) }
        leader.send("runStart", "id" to run, "room" to 0)
        leader.send("unequip", "slot" to "WEAPON")
        val knife = Items.starter(HeroClass.NOVICE)
        fun offer() = leader.send("transferOffer", "run" to run, "target" to ally.worldData!!.getString("selfId"), "item" to knife.id)
        show(leader)
        tap("Сумка")
        tap(knife.title)
        tap("Передать союзнику")
        tap(ally.load().hero!!.name)
        tap("Передать", last = true)
        tap("Мир")
        tap(Place.CRYPT.title)
        see("Кому: ")
        tap("Отменить")
        see("Ожидающих передач нет.")

        offer()
        show(ally)
        tap(Place.CRYPT.title)
        tap("Отклонить")
        see("Ожидающих передач нет.")
        offer()
        ally.load()
        tap("Мир")
        tap(Place.CRYPT.title)
        tap("Принять")
        tap("Принять", last = true)
        rule.waitUntil(60_000) { ally.load().hero!!.inventory[knife.id] == 2 }
        assertEquals(null, leader.load().hero!!.inventory[knife.id])
    }
}
