/*
 * Draws the shared chat screen and keeps it in step with the server. ChatScreen holds all screen
 * state in remembered MutableStates, polls refreshChat every five seconds while resumed, and sends
 * each user action through runAction. A single Mutex makes the poll and those actions take turns.
 * refreshChat turns the server's JSON into ChatLine values and drops lines whose character is in
 * the hiddenCharacters map. hideChatMessage adds a character to that map and filters the shown
 * lines at once, and SocialScreens switches between the chat and party screens by a string.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.WeakHashMap
import java.util.concurrent.CancellationException

/**
 * Draws the chat icon through GameGlyph with Glyph.CHAT.
 */
@Composable
fun ChatGlyph(modifier: Modifier, tint: Color) {
    GameGlyph(Glyph.CHAT, modifier, tint)
}

/**
 * Screen state lives here, but the draft text and the unconfirmed-send flag are read back from
 * client, so both survive leaving and re-entering the screen.
 */
@Composable
fun ChatScreen(client: OnlineClient, modifier: Modifier = Modifier, onParty: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Shared by the polling loop and runAction, so a background refresh never runs at the same
    // time as a send, hide, report or unblock; busy alone only stops overlapping user actions.
    val actionMutex = remember { Mutex() }
    val lines = remember { mutableStateOf(emptyList<ChatLine>()) }
    val selfId = remember { mutableStateOf("") }
    val draft = remember { mutableStateOf(client.chatDraft) }
    // True while the client holds a send whose reply was not confirmed; runAction re-reads it
    // after every action because sendChatDraft can change it.
    val pending = remember { mutableStateOf(client.chatPending()) }
    val busy = remember { mutableStateOf(false) }
    val loaded = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Both values come from the server, so the mute check ignores the device clock: mutedUntil
    // 1000 with serverTime 900 means muted, and the banner shows while the send button stays
    // disabled unless a retry is pending.
    val mutedUntil = remember { mutableStateOf(0L) }
    val serverTime = remember { mutableStateOf(0L) }
    val menuLine = remember { mutableStateOf<ChatLine?>(null) }
    val reportLine = remember { mutableStateOf<ChatLine?>(null) }
    val showBlocked = remember { mutableStateOf(false) }
    val blocked = remember { mutableStateOf(emptyList<BlockedPlayer>()) }
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Starts from the lifecycle's current state, and the observer re-reads the state on every
    // event, so foreground is true only while at least RESUMED.
    val foreground = remember(lifecycle) { mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) }
    DisposableEffect(lifecycle) {
        val observer = LifecycleEventObserver { _, _ ->
            foreground.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    // Formats message times as day.month hour:minute and is created once for the screen.
    val time = remember { SimpleDateFormat("dd.MM HH:mm", Locale("ru")) }
    val listState = rememberLazyListState()

    // Poll the chat every 5 seconds while the screen is in the foreground.
    LaunchedEffect(client, foreground.value) {
        // Because foreground.value is an effect key, going to the background cancels the loop, and
        // resuming starts it again with an immediate refresh.
        if (!foreground.value) return@LaunchedEffect
        while (true) {
            try {
                // Waits for any running action to finish before refreshing, so the two never
                // update the same states together.
                actionMutex.withLock {
                    refreshChat(client, lines, selfId, mutedUntil, serverTime, loaded)
                    error.value = null
                }
            } catch (e: CancellationException) {
                // Rethrown so that cancelling the effect stops the loop instead of being shown as
                // an error.
                throw e
            } catch (e: Exception) {
                // On failure the old lines stay on screen and the loop tries again after the
                // delay.
                error.value = failureText(e)
            }
            delay(5_000)
        }
    }

    // Drops a tap while another action runs, clears old messages, then runs block under the mutex
    // in the screen's coroutine scope.
    fun runAction(block: suspend () -> Unit) {
        if (busy.value) return
        busy.value = true
        error.value = null
        notice.value = null
        scope.launch {
            try {
                actionMutex.withLock { block() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error.value = failureText(e)
            } finally {
                busy.value = false
                pending.value = client.chatPending()
                draft.value = client.chatDraft
                // Any action can leave a party invite unconfirmed, so the hint is checked after
                // each one.
                if (client.partyPending()) notice.value = "Приглашение не подтверждено. Открой «Группа» → «Повторить действие»."
            }
        }
    }

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Общий чат", modifier = Modifier.padding(top = 12.dp), style = MaterialTheme.typography.titleMedium, color = gold)
            TextButton(onClick = onParty) { Text("Группа") }
            TextButton(onClick = {
                runAction {
                    // The blocked list loads off the main thread; the dialog opens only if loading
                    // succeeds, otherwise the error text shows instead.
                    blocked.value = withContext(Dispatchers.IO) { client.blockedPlayers() }
                    showBlocked.value = true
                }
            }, enabled = !busy.value) { Text("Скрытые") }
        }
        Text("Общайся уважительно. Не публикуй личные данные. Нажми на сообщение для действий.", color = muted, fontSize = 11.sp)
        // Shown only until the first load succeeds and only while no error is present.
        if (!loaded.value && error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())
        // Keyed rows keep the line shown first in place, so a new line would come in out of view.
        LaunchedEffect(lines.value.lastOrNull()?.id) { listState.scrollToItem(0) }
        // With reverseLayout, item 0 sits at the bottom, so lines [a, b, c] reversed to [c, b, a]
        // put the newest line c at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth(),
            state = listState,
            reverseLayout = true,
            contentPadding = PaddingValues(vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Waits for the first load so the empty hint does not flash before the server answers.
            if (loaded.value && lines.value.isEmpty()) item {
                Text("Сообщений пока нет. Будь первым!", color = muted)
            }
            // Keys are message ids; LazyColumn rejects duplicate keys, so ids must be unique
            // within the list.
            items(lines.value.asReversed(), key = { it.id }) { line ->
                ChatLineItem(
                    line = line,
                    own = line.accountId == selfId.value,
                    time = time,
                    onOpen = { menuLine.value = it },
                )
            }
        }
        notice.value?.let { Text(it, color = Color(0xFFB7D3AC), fontSize = 12.sp) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // Shows the read-only banner only while the server says the mute has not yet run out.
        if (mutedUntil.value > serverTime.value) {
            Text(
                "Чат доступен для чтения. Ограничение до ${time.format(Date(mutedUntil.value))}.",
                color = muted, fontSize = 12.sp,
            )
        }
        OutlinedTextField(
            value = draft.value,
            onValueChange = {
                if (it.length <= 800 && it.codePointCount(0, it.length) <= 400) {
                    draft.value = it
                    // Saved into client so the draft outlives this composition.
                    client.chatDraft = it
                }
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !busy.value && !pending.value,
            singleLine = true,
            label = { Text(if (pending.value) "Ожидает подтверждения" else "Сообщение") },
            supportingText = { Text("${draft.value.codePointCount(0, draft.value.length)}/400") },
        )
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            OutlinedButton(
                onClick = { runAction { refreshChat(client, lines, selfId, mutedUntil, serverTime, loaded) } },
                modifier = Modifier.weight(1f),
                enabled = !busy.value,
            ) { Text("Обновить") }
            // A pending retry stays allowed even while muted, but a fresh send needs mutedUntil at
            // or below serverTime and a non-blank draft.
            Button(
                onClick = {
                    runAction {
                        sendChatDraft(client, draft, pending, notice, lines, selfId, mutedUntil, serverTime, loaded)
                    }
                },
                modifier = Modifier.weight(1f),
                enabled = !busy.value && draft.value.isNotBlank() && (pending.value || mutedUntil.value <= serverTime.value),
            ) { Text(if (busy.value) "Подожди…" else if (pending.value) "Повторить" else "Отправить") }
        }
        if (pending.value) Text(
            "Ответ не подтверждён. Повтори отправку: тот же запрос не создаст копию сообщения.",
            color = muted, fontSize = 11.sp,
        )
        Spacer(Modifier.height(4.dp))
    }
    // Each choice closes the menu first, then starts its action.
    menuLine.value?.let { line ->
        AlertDialog(
            onDismissRequest = { menuLine.value = null },
            title = { Text(line.name) },
            text = {
                Column {
                    // Does no network work, but it still goes through runAction so it waits its
                    // turn on the mutex and clears old messages.
                    TextButton(onClick = { menuLine.value = null; runAction { hideChatMessage(client, line, lines, notice) } }, enabled = !busy.value) { Text("Скрыть сообщение") }
                    Text("Скрытие уберёт сообщения этого персонажа только из твоего чата.")
                    TextButton(onClick = { menuLine.value = null; runAction { hideCharacterMessages(client, line, lines, notice, selfId, mutedUntil, serverTime, loaded) } }, enabled = !busy.value) { Text("Скрыть всего этого игрока") }
                    // Opens the reason dialog instead of sending at once.
                    TextButton(onClick = { menuLine.value = null; reportLine.value = line }, enabled = !busy.value) { Text("Пожаловаться") }
                    // The invite goes to the line's character; PartyScreen tells the leader to invite from here.
                    if (line.accountId != selfId.value) TextButton(onClick = { menuLine.value = null; runAction { sendInvite(client, line, notice) } }, enabled = !busy.value, content = inviteToGroupLabel)
                }
            },
            confirmButton = { TextButton(onClick = { menuLine.value = null }) { Text("Отмена") } },
        )
    }
    reportLine.value?.let { line ->
        AlertDialog(
            onDismissRequest = { reportLine.value = null },
            title = { Text("Причина жалобы") },
            text = {
                Column {
                    // The first value of each pair is sent to sendReport and the second is shown
                    // as the button label.
                    listOf("spam" to "Спам / реклама", "abuse" to "Оскорбления / угрозы", "other" to "Другое нарушение").forEach { (code, label) ->
                        TextButton(onClick = {
                            reportLine.value = null
                            runAction { sendReport(client, line, code, notice) }
                        }, enabled = !busy.value) { Text(label) }
                    }
                }
            },
            confirmButton = { TextButton(onClick = { reportLine.value = null }) { Text("Отмена") } },
        )
    }
    if (showBlocked.value) {
        // Cannot be dismissed while an action runs, so an unblock is not cut off halfway.
        AlertDialog(
            onDismissRequest = { if (!busy.value) showBlocked.value = false },
            title = { Text("Скрытые игроки") },
            text = {
                Column {
                    if (blocked.value.isEmpty()) Text("Список пуст")
                    LazyColumn(Modifier.heightIn(max = 360.dp)) {
                        items(blocked.value, key = { it.id }) { player ->
                            Row(
                                modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(player.name, maxLines = 1)
                                    // takeLast shows at most the last 10 characters of the id;
                                    // shorter ids show in full.
                                    Text("ID ${player.id.takeLast(10)}", color = muted, fontSize = 11.sp)
                                }
                                OutlinedButton(onClick = {
                                    runAction {
                                        // Removes the player locally only after the server call
                                        // succeeds, then refreshes so their lines can come back.
                                        withContext(Dispatchers.IO) { client.unblockPlayer(player.id) }
                                        blocked.value = blocked.value.filter { it.id != player.id }
                                        refreshChat(client, lines, selfId, mutedUntil, serverTime, loaded)
                                    }
                                }, enabled = !busy.value) { Text("Показать") }
                            }
                        }
                    }
                    // Repeated here because the dialog covers the screen's own error text.
                    error.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
            confirmButton = { TextButton(onClick = { showBlocked.value = false }, enabled = !busy.value) { Text("Закрыть") } },
        )
    }
}

/**
 * Branches are tried in order, so an OnlineError never falls through to the later cases; a 401
 * status gets a sign-in-again message and other statuses use the error's own message.
 */
private fun failureText(error: Exception): String = when (error) {
    is OnlineError -> when {
        error.status == 401 -> "Сеанс завершён. Выйди из аккаунта и войди снова."
        else -> error.message ?: "Ошибка чата."
    }
    is IllegalStateException -> error.message ?: "Открой вкладку группы."
    is IOException -> "Нет связи с чатом. Сообщения на экране могут быть устаревшими."
    else -> "Не удалось обновить чат. Повтори попытку."
}

/**
 * Fetches the history off the main thread, then fills lines, selfId, mutedUntil and serverTime in
 * that order and sets loaded last. A missing required field throws midway, so states set before it
 * keep their new values and loaded stays as it was. Callers turn that throw into an error message.
 */
internal suspend fun refreshChat(
    client: OnlineClient,
    lines: MutableState<List<ChatLine>>,
    selfId: MutableState<String>,
    mutedUntil: MutableState<Long>,
    serverTime: MutableState<Long>,
    loaded: MutableState<Boolean>,
) {
    val value = withContext(Dispatchers.IO) { client.chatHistory() }
    val messages = value.getJSONArray("messages")
    // A row with no characterId falls back to its accountId, and a missing emblem becomes -1.
    lines.value = List(messages.length()) { index ->
        val row = messages.getJSONObject(index)
        val accountId = row.getString("accountId")
        ChatLine(
            id = row.getString("id"),
            accountId = accountId,
            name = row.getString("name"),
            text = row.getString("text"),
            createdAt = row.getLong("createdAt"),
            characterId = row.optString("characterId", accountId),
            emblem = row.optInt("emblem", -1),
        )
    }.filter { it.characterId !in hiddenCharacters[client].orEmpty() }
    selfId.value = value.getString("selfId")
    mutedUntil.value = value.getLong("mutedUntil")
    serverTime.value = value.getLong("serverTime")
    loaded.value = true
}

// «Скрыть сообщение» has no endpoint: the hidden characters are kept per client, as long as it lives,
// and every refresh leaves their lines out.
private val hiddenCharacters = WeakHashMap<OnlineClient, Set<String>>()

/**
 * Adding to the set ignores repeats, and the current lines are filtered at once instead of waiting
 * for the next poll.
 */
fun hideChatMessage(client: OnlineClient, line: ChatLine, lines: MutableState<List<ChatLine>>, notice: MutableState<String?>) {
    hiddenCharacters[client] = hiddenCharacters[client].orEmpty() + line.characterId
    lines.value = lines.value.filter { it.characterId != line.characterId }
    notice.value = "Сообщения персонажа скрыты"
}

// The game host's «Чат» and «Группа» tabs.
@Composable
fun SocialScreens(client: OnlineClient, screen: String, state: GameState, go: (String) -> Unit) {
    // Any other screen value draws nothing here.
    when (screen) {
        "chat" -> ChatScreen(client, onParty = { go("party") })
        "party" -> PartyScreen(client, onField = { go("field") }, onChat = { go("chat") })
    }
}
