/*
 * Robolectric Compose tests that drive ChatScreen, PartyScreen and SocialScreens against the HTTPS
 * server started by StandIns.start(). Each test uses real OnlineClient accounts made fresh for it.
 * The players act directly through their clients, while the UI is checked by its text, and every
 * wait is capped at 60 seconds. lost swaps in a handler that applies a request but sends nothing
 * back, which drives the retry buttons. key(shown) lets one test switch between the screens of
 * different players.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.sun.net.httpserver.HttpsServer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The chat and party screens against the game server stand-in, with two or three players. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h1200dp")
class ChatAndPartyTest {
    // The screens' effects resume on the main thread, as on the phone: the default test dispatcher resumes them on
    // the IO thread that answered, and their writes tear a measure pass running at the same time.
    @OptIn(ExperimentalCoroutinesApi::class, ExperimentalTestApi::class)
    @get:Rule val rule = createComposeRule(StandardTestDispatcher())

    /**
     * The server must be up before any hero is made, because hero() logs in right away.
     */
    @Before fun start() = StandIns.start()

    private class Hero(val client: OnlineClient, val name: String) {
        // The account id is read once, when the Hero is built, through a call on its client.
        val id: String = client.accountId()
    }

    private fun hero(): Hero {
        val id = UUID.randomUUID().toString().replace("-", "")
        // Each of the first ten hex digits becomes a letter from a to p. For example, "3f" turns
        // into "dp", so the name holds only letters. The random id keeps names distinct from test
        // to test.
        val name = "Hero" + id.take(10).map { 'a' + it.digitToInt(16) }.joinToString("")
        // The login uses the first twelve hex digits, so each hero gets a new account.
        val client = OnlineClient().apply { login("p_" + id.take(12), "password-1", true) }
        client.selectCharacter(client.newCharacter(name, "FEMALE"))
        return Hero(client, name)
    }

    /**
     * Counts the nodes whose text contains the fragment, so see and gone also match text inside
     * longer lines.
     */
    private fun count(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().size
    private fun see(text: String) = rule.waitUntil(60_000) { count(text) > 0 }
    private fun gone(text: String) = rule.waitUntil(60_000) { count(text) == 0 }
    private fun tap(text: String) {
        // Waits for a clickable node with that text and then clicks the first one, so plain labels
        // with the same text are skipped.
        rule.waitUntil(60_000) { rule.onAllNodes(hasText(text) and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        rule.onAllNodes(hasText(text) and hasClickAction()).onFirst().performClick()
    }

    /**
     * Returns the message texts in the order the server's messages array lists them.
     */
    private fun JSONObject.texts() = getJSONArray("messages").let { rows -> List(rows.length()) { rows.getJSONObject(it).getString("text") } }
    private fun Hero.party(op: String, vararg fields: Pair<String, String>) =
        client.partyAction(JSONObject().put("op", op).apply { fields.forEach { (k, v) -> put(k, v) } })
    /**
     * getJSONObject throws when there is no party object, so this works only once the hero is in a
     * party.
     */
    private fun Hero.partyId() = client.partyState().getJSONObject("party").getString("id")

    /** While [block] runs, the server does what [path] asks, but its answer never comes back. */
    private fun lost(path: String, block: () -> Unit) {
        val server = System.getProperties()["standin.server"] as HttpsServer
        // HttpServer sends each request to the context with the longest matching path, so this
        // handler takes over that path while the block runs.
        server.createContext(path) { exchange ->
            GameServerStandIn.handle(Request(exchange.requestMethod, path, emptyMap(),
                exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer "), null,
                exchange.requestBody.use { it.readBytes() }.decodeToString()))
            // Closing without sendResponseHeaders leaves the client with no answer, even though
            // the request has already been applied.
            exchange.close()
        }
        // The context is removed even if the block fails, so later calls get normal answers again.
        try { block() } finally { server.removeContext(path) }
    }

    // The small screen of the default device: new lines must come into view.
    @Config(qualifiers = "w320dp-h470dp")
    @Test fun chatShowsEveryoneAndARetriedSendLeavesOneCopy() {
        val a = hero()
        val b = hero()
        b.client.chatSend("Привет из таверны")
        rule.setContent { ChatScreen(a.client, onParty = {}) }
        see("Привет из таверны")
        see(b.name)
        // This is the time of b's last line, which the chat must show in the dd.MM HH:mm form.
        val sent = b.client.chatHistory().getJSONArray("messages").let { it.getJSONObject(it.length() - 1) }.getLong("createdAt")
        see(SimpleDateFormat("dd.MM HH:mm", Locale("ru")).format(Date(sent)))
        // Lines of others come in while the chat is open.
        b.client.chatSend("Кто идёт в подземелье?")
        // Lets pending main-thread work run for up to five seconds before the test waits for b's
        // new line.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS)
        see("Кто идёт в подземелье?")
        rule.onNode(hasSetTextAction()).performTextInput("Я иду")
        lost("/api/chat/send") {
            tap("Отправить")
            // The first send reached the server but got no answer, so the screen offers a retry.
            see("Повторить")
        }
        tap("Повторить")
        gone("Ожидает подтверждения")
        see("Я иду")
        // The retry must not add a second copy, even though the first send was already stored.
        assertEquals(1, a.client.chatHistory().texts().count { it == "Я иду" })
        assertEquals(listOf("Привет из таверны", "Кто идёт в подземелье?", "Я иду"), b.client.chatHistory().texts().takeLast(3))
    }

    @Test fun aMessageIsReported() {
        val a = hero()
        hero().client.chatSend("Продам золото дёшево")
        rule.setContent { ChatScreen(a.client, onParty = {}) }
        tap("Продам золото дёшево")
        tap("Пожаловаться")
        see("Причина жалобы")
        tap("Спам / реклама")
        see("Жалоба отправлена на рассмотрение")
    }

    @Test fun playersAndCharactersAreHiddenAndShownAgain() {
        val a = hero()
        val b = hero()
        val c = hero()
        b.client.chatSend("Слова игрока")
        c.client.chatSend("Слова персонажа")
        rule.setContent { ChatScreen(a.client, onParty = {}) }
        tap("Слова игрока")
        tap("Скрыть всего этого игрока")
        gone("Слова игрока")
        assertEquals(listOf(BlockedPlayer(b.id, b.name)), a.client.blockedPlayers())
        tap("Слова персонажа")
        tap("Скрыть сообщение")
        gone("Слова персонажа")
        tap("Скрытые")
        see("Скрытые игроки")
        see(b.name)
        tap("Показать")
        // Showing b again leaves the list empty, so hiding c's single message never put c on it.
        see("Список пуст")
        tap("Закрыть")
        see("Слова игрока")
        // The character stays hidden after the refresh, in this chat only: the server still has the line.
        assertEquals(0, count("Слова персонажа"))
        assertTrue("Слова персонажа" in a.client.chatHistory().texts())
    }

    @Test fun anotherPlayerIsInvitedFromTheChatOnceThereIsAParty() {
        val a = hero()
        val b = hero()
        b.client.chatSend("Возьмите в группу")
        a.client.chatSend("Моя строка")
        rule.setContent { ChatScreen(a.client, onParty = {}) }
        tap("Моя строка")
        see("Пожаловаться")
        // A player's own line offers no invite.
        assertEquals(0, count("Пригласить в группу"))
        tap("Отмена")
        tap("Возьмите в группу")
        tap("Пригласить в группу")
        // While a has no party, asking to invite only shows a hint.
        see("Сначала создай группу во вкладке «Группа».")
        a.party("create")
        tap("Возьмите в группу")
        tap("Пригласить в группу")
        see("Приглашение отправлено на 2 минуты")
        assertEquals(a.name, b.client.partyState().getJSONArray("invites").getJSONObject(0).getString("name"))
    }

    @Test fun aPartyIsFormedLedAndLeft() {
        val a = hero()
        val b = hero()
        val c = hero()
        var shown by mutableStateOf(a.client)
        rule.setContent {
            // key(shown) throws away the composition each time shown changes, so each player's
            // screen starts with fresh remembered state.
            key(shown) {
                Column {
                    Text("Приглашений: ${rememberPartyInvites(shown)}")
                    PartyScreen(shown, onField = {}, onChat = {})
                }
            }
        }
        lost("/api/party/action") {
            tap("Создать группу")
            // The create call was applied but got no answer; the retry below must still end with a
            // single party of one member.
            see("Повторить действие")
        }
        tap("Повторить действие")
        see("Участники · 1/4")
        a.party("invite", "partyId" to a.partyId(), "targetId" to c.id)
        // An invite made through a's client shows up on screen only after a refresh.
        tap("Обновить")
        see(c.name)
        tap("Отменить")
        gone(c.name)
        a.party("invite", "partyId" to a.partyId(), "targetId" to b.id)
        a.party("invite", "partyId" to a.partyId(), "targetId" to c.id)
        shown = c.client
        // The earlier invite to c was cancelled, so c sees exactly one invite.
        see("Приглашений: 1")
        tap("Отклонить")
        gone("${a.name} приглашает в группу")
        shown = b.client
        see("Приглашений: 1")
        see("${a.name} приглашает в группу")
        tap("Принять")
        see("Участники · 2/4")
        shown = a.client
        tap("Передать лидерство")
        see("Подтверждение")
        tap("Да")
        see("${b.name} · лидер")
        shown = b.client
        // b now leads and removes a, the only other member, which brings the count back to 1/4.
        tap("Исключить")
        tap("Да")
        see("Участники · 1/4")
        tap("Выйти из группы")
        tap("Да")
        see("Ты путешествуешь один")
        // a was removed earlier, so a's party state holds a JSON null.
        assertEquals(JSONObject.NULL, a.client.partyState().get("party"))
    }

    @Test fun aFailedActionLeavesItsErrorUntilTheNextRefresh() {
        val a = hero()
        val b = hero()
        a.party("create")
        a.party("invite", "partyId" to a.partyId(), "targetId" to b.id)
        rule.setContent { PartyScreen(b.client, onField = {}, onChat = {}) }
        see("${a.name} приглашает в группу")
        val invite = a.client.partyState().getJSONObject("party").getJSONArray("outgoing").getJSONObject(0).getString("id")
        // The invite is cancelled behind b's back, after b's screen has already shown it.
        a.party("cancel", "partyId" to a.partyId(), "inviteId" to invite)
        tap("Принять")
        see("Приглашение уже недействительно.")
        tap("Обновить")
        gone("Приглашение уже недействительно.")
        gone("${a.name} приглашает в группу")
    }

    @Test fun aFailedPollShowsItsErrorOnlyUntilAPollSucceeds() {
        val a = hero()
        a.party("create")
        rule.setContent { PartyScreen(a.client, onField = {}, onChat = {}) }
        see("Участники · 1/4")
        val server = System.getProperties()["standin.server"] as HttpsServer
        // Every party request now closes without an answer, so the screen's own refresh fails.
        server.createContext("/api/party") { it.close() }
        try { see("Не удалось обновить группу.") } finally { server.removeContext("/api/party") }
        // Once the context is removed, the next successful refresh clears the error by itself,
        // without any tap.
        gone("Не удалось обновить группу.")
        see("Участники · 1/4")
    }

    @Test fun thePartyScreenLeadsToTheChatAndTheField() {
        val a = hero()
        val visited = mutableListOf<String>()
        rule.setContent {
            var screen by remember { mutableStateOf("party") }
            // Each navigation request is recorded and also applied, so the screen really switches.
            SocialScreens(a.client, screen, GameState()) { visited += it; screen = it }
        }
        tap("Общий чат")
        see("Сообщение")
        tap("Группа")
        see("Создать группу")
        tap("🌍 Локация")
        // The three taps must have asked for chat, party and field, in that order.
        assertEquals(listOf("chat", "party", "field"), visited)
    }
}
