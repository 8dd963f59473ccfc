/*
 * Shows the player's party with Compose and drives party actions through an OnlineClient.
 * PartyScreen keeps its state in remembered MutableState values and polls client.partyState()
 * every five seconds while the lifecycle is resumed. It renders members, outgoing invites and
 * incoming invites from the returned JSON. Taps build a command object; transfer, kick and leave
 * go through a confirmation dialog first, and then execute runs them. The poll loop, the manual
 * refresh and execute share one Mutex, so a reload never interleaves with a command.
 * rememberPartyInvites runs a separate ten-second poll that returns only the incoming invite
 * count.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Fixed button and heading texts, each wrapped as a composable so call sites can pass it directly
 * as slot content.
 */
@Composable private fun partyChatLabel() = Text("Общий чат")
@Composable private fun partyRetryLabel() = Text("Повторить действие")
@Composable private fun partyCreateLabel() = Text("Создать группу")
@Composable private fun partyOutgoingInvitesLabel() = Text("Исходящие приглашения")
@Composable private fun partyIncomingInvitesLabel() = Text("Приглашения тебе")
@Composable private fun partyChannelNote() = Text("Пока виден только текущий канал группы. Канал гильдии добавим следующим шагом.")
@Composable private fun partyLeaveLabel() = Text("Выйти из группы")
@Composable private fun partyTransferLeadLabel() = Text("Передать лидерство")
@Composable private fun partyKickLabel() = Text("Исключить")
@Composable private fun partyCancelInviteLabel() = Text("Отменить")
@Composable private fun partyAcceptLabel() = Text("Принять")
@Composable private fun partyDeclineLabel() = Text("Отклонить")
@Composable private fun partyConfirmTitle() = Text("Подтверждение")
@Composable private fun partyYesLabel() = Text("Да")
@Composable private fun partyNoLabel() = Text("Нет")

/**
 * Pins the glyph to Glyph.PARTY; the caller supplies size through the modifier and the colour
 * through tint.
 */
@Composable
fun PartyGlyph(modifier: Modifier, tint: Color) =
    GameGlyph(Glyph.PARTY, modifier, tint)

// True while the hosting lifecycle is at least RESUMED; polling stops otherwise.
@Composable
private fun partyForeground(): Boolean {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle so a different owner gets a fresh state seeded from its current state
    // instead of waiting for its next event.
    val resumed = remember(lifecycle) {
        mutableStateOf(lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED))
    }
    DisposableEffect(lifecycle) {
        // The event argument is ignored and currentState is re-read on every transition, so
        // pausing (RESUMED to STARTED) turns the value false and resuming turns it true again.
        val observer = LifecycleEventObserver { _, _ ->
            resumed.value = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
        }
        lifecycle.addObserver(observer)
        // Removing the observer when the lifecycle key changes or the caller leaves composition
        // stops stale writes into a forgotten state.
        onDispose { lifecycle.removeObserver(observer) }
    }
    return resumed.value
}

@Composable
fun rememberPartyInvites(client: OnlineClient): Int {
    // Starts at 0, so callers see no invites until the first fetch succeeds; a new client resets
    // the count.
    var invites by remember(client) { mutableStateOf(0) }
    val resumed = partyForeground()
    // Because resumed is a key, going to the background cancels the loop and returning starts a
    // new one that fetches at once rather than after the delay.
    LaunchedEffect(client, resumed) {
        if (!resumed) return@LaunchedEffect
        while (true) {
            // Any non-cancellation failure, including a missing "invites" array, sets the count to
            // 0 instead of keeping the previous value.
            invites = try {
                withContext(Dispatchers.IO) { client.partyState().getJSONArray("invites").length() }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                0
            }
            delay(10_000)
        }
    }
    return invites
}

@Composable
fun PartyScreen(
    client: OnlineClient,
    modifier: Modifier = Modifier,
    onField: () -> Unit,
    onChat: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    // One lock shared by the poll loop, the manual refresh and execute, so a reload cannot
    // overwrite data while a command is still running.
    val mutex = remember { Mutex() }
    val resumed = partyForeground()
    val data = remember { mutableStateOf<JSONObject?>(null) }
    val busy = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val notice = remember { mutableStateOf<String?>(null) }
    // Holds the prompt text together with the prepared command; a non-null value shows the dialog,
    // and the command runs only if the player confirms.
    val confirmation = remember { mutableStateOf<Pair<String, JSONObject>?>(null) }
    // Seeded from the client so an unanswered command from an earlier visit still shows the retry
    // controls and blocks other actions.
    val pending = remember { mutableStateOf(client.partyPending()) }

    // Periodic refresh while the screen is in the foreground; failures keep the last data.
    LaunchedEffect(client, resumed) {
        if (!resumed) return@LaunchedEffect
        while (true) {
            try {
                // The error is cleared only after a refresh succeeds, so a failed poll leaves its
                // message visible until a later one succeeds.
                mutex.withLock { refresh(client, data); error.value = null }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                // Server-side OnlineError messages are shown as they are; other failures get a
                // generic text while data keeps the last snapshot.
                error.value = if (e is OnlineError) e.message
                else "Не удалось обновить группу. Показаны последние полученные данные."
            }
            delay(5_000)
        }
    }

    val state = data.value
    val party = state?.optJSONObject("party")
    val selfId = state?.optString("selfId")
    val partyId = party?.getString("id")
    // Compares the player's own id with leaderId; it is false whenever there is no party object.
    val isLeader = party != null && selfId == party.getString("leaderId")
    // Every action button requires idle, so nothing new can be sent while a command is in flight
    // or its outcome is still unknown.
    val idle = !busy.value && !pending.value

    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Top,
        ) {
            Text("Группа", style = MaterialTheme.typography.titleLarge, color = gold, modifier = Modifier.padding(top = 10.dp))
            TextButton(onClick = onChat) { partyChatLabel() }
        }
        FieldAccess(onField)
        // The bar appears only on first load, before any data or error exists; later refreshes
        // keep showing the old content without it.
        if (state == null && error.value == null) LinearProgressIndicator(Modifier.fillMaxWidth())

        LazyColumn(
            Modifier.weight(1f),
            contentPadding = PaddingValues(bottom = 12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A loaded state with no party means the player is alone. partyId is null here, so the
            // create command carries only "op".
            if (party == null && data.value != null) {
                item {
                    Text("Ты путешествуешь один. Собери группу до четырёх игроков.", color = paper)
                    Button(
                        onClick = { execute(scope, busy, error, notice, mutex, client, data, pending, command(partyId, "create")) },
                        enabled = idle,
                    ) { partyCreateLabel() }
                }
            }
            if (party != null) {
                val members = party.getJSONArray("members")
                item { Text("Участники · ${members.length()}/4", color = gold) }
                // Account ids serve as item keys, and LazyColumn requires them to be unique within
                // the list.
                items(members.length(), key = { members.getJSONObject(it).getString("accountId") }) { index ->
                    val member = members.getJSONObject(index)
                    val accountId = member.getString("accountId")
                    val isMemberLeader = accountId == party.getString("leaderId")
                    Surface(
                        color = panel,
                        shape = RoundedCornerShape(12.dp),
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        val isSelf = accountId == selfId
                        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                                GuildEmblem(member.optInt("emblem", -1))
                                Text(
                                    member.getString("name") +
                                        (if (isSelf) " · ты" else "") + (if (isMemberLeader) " · лидер" else ""),
                                    color = gold,
                                    fontSize = 16.sp,
                                )
                            }
                            Text(
                                "${member.getString("classTitle")} · ${member.getInt("level")} ур.",
                                color = paper,
                                fontSize = 13.sp,
                            )
                            val health = member.getInt("health")
                            val maxHealth = member.getInt("maxHealth")
                            // Progress is health over maxHealth; for example, 30/120 gives 0.25. A
                            // maxHealth of 0 gives 0f instead of dividing by zero.
                            LinearProgressIndicator(
                                progress = { if (maxHealth > 0) health.toFloat() / maxHealth else 0f },
                                color = Color(0xFF819F70),
                                trackColor = background,
                                modifier = Modifier.fillMaxWidth(),
                            )
                            Text("ОЗ $health/$maxHealth", color = muted, fontSize = 12.sp)
                            // Leader controls appear only on other members' cards, so the leader
                            // never gets transfer or kick buttons for themselves.
                            if (isLeader && !isSelf) {
                                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                                    // Transfer and kick only fill in confirmation; the dialog's
                                    // Yes button runs the command.
                                    TextButton(
                                        enabled = idle,
                                        onClick = {
                                            confirmation.value = "Передать лидерство персонажу ${member.getString("name")}?" to
                                                command(partyId, "transfer", accountId)
                                        },
                                    ) { partyTransferLeadLabel() }
                                    TextButton(
                                        enabled = idle,
                                        onClick = {
                                            confirmation.value = "Исключить персонажа ${member.getString("name")}?" to
                                                command(partyId, "kick", accountId)
                                        },
                                    ) { partyKickLabel() }
                                }
                            }
                        }
                    }
                }
                item {
                    Text(
                        if (isLeader) "Приглашай игроков, нажав на их сообщение в общем чате. Приглашение действует 2 минуты и не резервирует место."
                        else "Новых участников приглашает лидер группы.",
                        color = muted,
                        fontSize = 12.sp,
                    )
                    // The leave prompt mentions the leadership handover only when a leader leaves
                    // and at least one other member remains.
                    OutlinedButton(
                        onClick = {
                            val text = if (isLeader && members.length() > 1)
                                "Выйти из группы? Лидерство перейдёт участнику, который вступил раньше остальных."
                            else "Выйти из группы?"
                            confirmation.value = text to command(partyId, "leave")
                        },
                        enabled = idle,
                    ) { partyLeaveLabel() }
                }
                val outgoing = party.getJSONArray("outgoing")
                if (outgoing.length() > 0) item { partyOutgoingInvitesLabel() }
                // The "out-" and "in-" prefixes keep outgoing and incoming invite keys distinct
                // even when the same id appears in both lists of this one LazyColumn.
                items(outgoing.length(), key = { "out-${outgoing.getJSONObject(it).getString("id")}" }) { index ->
                    val invite = outgoing.getJSONObject(index)
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                        Text(invite.getString("name"), color = paper, modifier = Modifier.weight(1f).padding(top = 12.dp))
                        // Only the leader can cancel; other members see the invited names without
                        // a button.
                        if (isLeader) {
                            TextButton(
                                enabled = idle,
                                onClick = {
                                    execute(
                                        scope, busy, error, notice, mutex, client, data, pending,
                                        command(partyId, "cancel", inviteId = invite.getString("id")),
                                    )
                                },
                            ) { partyCancelInviteLabel() }
                        }
                    }
                }
            }
            val invites = data.value?.getJSONArray("invites")
            if (invites != null && invites.length() > 0) item { partyIncomingInvitesLabel() }
            // Incoming invites come from the top level of the state, not from party, so they
            // render whether or not the player is in a group.
            if (invites != null) items(invites.length(), key = { "in-${invites.getJSONObject(it).getString("id")}" }) { index ->
                val invite = invites.getJSONObject(index)
                Surface(color = panel, shape = RoundedCornerShape(12.dp)) {
                    Column(Modifier.fillMaxWidth().padding(12.dp)) {
                        Text("${invite.getString("name")} приглашает в группу", color = paper)
                        // The seconds left are (expiresAt − serverTime) / 1000, floored at zero.
                        // For example, 125000 − 80000 gives 45 s, and a past expiry shows 0. The
                        // non-null assertion holds because invites were read from this same
                        // data.value.
                        Text("Осталось около ${((invite.getLong("expiresAt") - data.value!!.getLong("serverTime")) / 1000).coerceAtLeast(0)} с", color = muted, fontSize = 12.sp)
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                            // Accept is enabled only while the player has no party; decline stays
                            // available either way.
                            Button(
                                enabled = idle && party == null,
                                onClick = {
                                    execute(
                                        scope, busy, error, notice, mutex, client, data, pending,
                                        command(partyId, "accept", inviteId = invite.getString("id")),
                                    )
                                },
                            ) { partyAcceptLabel() }
                            OutlinedButton(
                                enabled = idle,
                                onClick = {
                                    execute(
                                        scope, busy, error, notice, mutex, client, data, pending,
                                        command(partyId, "decline", inviteId = invite.getString("id")),
                                    )
                                },
                            ) { partyDeclineLabel() }
                        }
                    }
                }
            }
            item { partyChannelNote() }
        }

        notice.value?.let { Text(it, color = gold, fontSize = 12.sp) }
        error.value?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 12.sp) }
        // While pending is true every other action is disabled, and this button resends with a
        // null command, calling partyExecute(null, client).
        if (pending.value) {
            Text(
                "Ответ на действие не получен. Повтори запрос: сервер не выполнит его дважды.",
                color = muted,
                fontSize = 12.sp,
            )
            Button(
                onClick = { execute(scope, busy, error, notice, mutex, client, data, pending, null) },
                enabled = !busy.value,
            ) { partyRetryLabel() }
        }
        // Runs the same lock-guarded refresh as the poll loop, outside the busy flag; it is
        // disabled during a command and its label shows a wait text.
        TextButton(
            onClick = {
                scope.launch {
                    try {
                        mutex.withLock { refresh(client, data); error.value = null }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        error.value = if (e is OnlineError) e.message
                        else "Не удалось обновить группу. Показаны последние полученные данные."
                    }
                }
            },
            enabled = !busy.value,
        ) {
            Text(if (busy.value) "Подожди…" else "Обновить")
        }
    }

    // Yes clears the dialog before calling execute and is enabled only when idle; dismissing by
    // tapping outside or pressing No drops the command.
    confirmation.value?.let { (text, commandBody) ->
        AlertDialog(
            onDismissRequest = { confirmation.value = null },
            confirmButton = {
                TextButton(
                    enabled = idle,
                    onClick = {
                        confirmation.value = null
                        execute(scope, busy, error, notice, mutex, client, data, pending, commandBody)
                    },
                ) { partyYesLabel() }
            },
            dismissButton = { TextButton(onClick = { confirmation.value = null }) { partyNoLabel() } },
            title = { partyConfirmTitle() },
            text = { Text(text) },
        )
    }
}

/**
 * The fetch runs on the IO dispatcher and the result is assigned back on the caller's context;
 * exceptions propagate, and each caller turns them into error text.
 */
internal suspend fun refresh(client: OnlineClient, data: MutableState<JSONObject?>) {
    data.value = withContext(Dispatchers.IO) { client.partyState() }
}

/**
 * Adds only the non-null ids. For example, command("p1", "kick", "a2") gives
 * {"op":"kick","partyId":"p1","targetId":"a2"}, while command(null, "create") gives
 * {"op":"create"}.
 */
private fun command(
    partyId: String?,
    op: String,
    targetId: String? = null,
    inviteId: String? = null,
) = JSONObject().put("op", op).apply {
    if (partyId != null) put("partyId", partyId)
    if (targetId != null) put("targetId", targetId)
    if (inviteId != null) put("inviteId", inviteId)
}

// Sends a party command (or retries the pending one when json is null) and reloads the party state.
private fun execute(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    error: MutableState<String?>,
    notice: MutableState<String?>,
    mutex: Mutex,
    client: OnlineClient,
    data: MutableState<JSONObject?>,
    pending: MutableState<Boolean>,
    json: JSONObject?,
) {
    // Ignores taps that arrive before the UI has re-rendered with busy set, so a double tap sends
    // one command.
    if (busy.value) return
    busy.value = true
    error.value = null
    notice.value = null
    scope.launch {
        try {
            mutex.withLock {
                withContext(Dispatchers.IO) { partyExecute(json, client) }
                // The notice is set once partyExecute returns, before the reload. If the reload
                // then fails, the notice and the error are both shown.
                notice.value = "Группа обновлена"
                refresh(client, data)
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            error.value = if (e is OnlineError) e.message
            else "Нет связи с сервером. Проверь состояние группы после восстановления связи."
        } finally {
            busy.value = false
            // The pending flag is re-read from the client after both success and failure, so the
            // retry controls follow the client's own record of an unresolved command.
            pending.value = client.partyPending()
        }
    }
}
