/*
 * Renders the dungeon item-transfer UI from the world JSON: a panel of pending and recent offers,
 * a confirmation dialog for accepting an incoming offer, and a dialog for offering an item to an
 * ally. The panel and the offer dialog read the world's "transfers" object (run id, offers,
 * recipients, canOffer flags) and "selfId". Each user action becomes a GameCommands.request, and
 * the returned GameState goes to the caller's update callback. The panel's local Compose state
 * (chosen offer, history toggle) and the offer dialog's chosen recipient are keyed to the run id,
 * so they reset when the run changes. incomingTransfers separately counts pending offers addressed
 * to the local player.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONArray
import org.json.JSONObject

/**
 * Turns a possibly null JSONArray into a list of its objects; a null array yields an empty list,
 * and getJSONObject throws if any element is not an object.
 */
private fun transferRows(array: JSONArray?): List<JSONObject> = array?.let { source ->
    (0 until source.length()).map { index -> source.getJSONObject(index) }
} ?: emptyList()

/**
 * Counts offers whose "to" matches selfId and whose status is "pending". For example, three
 * offers, one pending to self and one already accepted to self, give 1. A null world gives 0.
 */
internal fun incomingTransfers(world: JSONObject?): Int {
    if (world == null) return 0
    val selfId = world.optString("selfId") ?: return 0
    val transfers = world.optJSONObject("transfers")
    return transferRows(transfers?.optJSONArray("offers")).count {
        it.getString("to") == selfId && it.getString("status") == "pending"
    }
}

/**
 * Shared path for accept, reject and cancel: sends a command of the given type carrying the run
 * and offer ids, and hands the resulting state to update.
 */
private fun sendTransferCommand(
    state: GameState,
    update: (GameState) -> Unit,
    run: String,
    type: String,
    offer: String
) {
    update(
        GameCommands.request(
            state,
            type,
            "run" to run,
            "offer" to offer
        )
    )
}

@Composable
internal fun DungeonTransferPanel(
    state: GameState,
    world: JSONObject?,
    busy: Boolean,
    update: (GameState) -> Unit
) {
    // Without a world or a "transfers" object the panel draws nothing, so callers can show it
    // unconditionally.
    if (world == null) return
    val transfers = world.optJSONObject("transfers") ?: return
    // getString throws if "selfId" or "run" is absent, so a transfers object must always come with
    // both.
    val selfId = world.getString("selfId")
    val run = transfers.getString("run")
    val offers = transferRows(transfers.optJSONArray("offers"))
    val pending = offers.filter { it.getString("status") == "pending" }
    // Keying remember on run clears the history toggle and the selected offer when a different run
    // arrives.
    var offerVisible by remember(run) { mutableStateOf(false) }
    // Holds the id of the incoming offer the player chose to accept; a non-null value that matches
    // a pending offer opens the confirmation dialog at the end of this function.
    var selectedOfferId by remember(run) {
        mutableStateOf<String?>(null)
    }
    InfoPanel {
        Text("Передачи в походе", color = gold)
        Text(
            "Открой вещь в сумке → «Передать союзнику». Получатель подтверждает передачу. " +
                "В мире передачи недоступны.",
            color = muted,
            fontSize = 12.sp
        )
        if (pending.isEmpty()) {
            Text("Ожидающих передач нет.", color = muted, fontSize = 12.sp)
        }
        // Direction is decided per offer by comparing "to" with selfId: incoming offers get accept
        // and reject, outgoing ones only cancel.
        pending.forEach { offer ->
            val item = Items.get(offer.getString("item"))
            val incoming = offer.getString("to") == selfId
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                ItemArtwork(item, Modifier.size(42.dp))
                Column(Modifier.weight(1f)) {
                    Text(
                        "${item.title} · 1 шт.",
                        color = qualityColor(item.quality),
                        fontSize = 14.sp
                    )
                    Text(
                        if (incoming) "От: ${offer.getString("fromName")}"
                        else "Кому: ${offer.getString("toName")}",
                        color = muted,
                        fontSize = 12.sp
                    )
                }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                if (incoming) {
                    // Accept here only records the offer id to open the confirmation dialog; the
                    // command is sent from that dialog after the weight and stack checks.
                    TextButton(
                        onClick = { selectedOfferId = offer.getString("id") },
                        enabled = !busy && transfers.optBoolean("canOffer")
                    ) {
                        Text("Принять")
                    }
                    TextButton(
                        onClick = {
                            sendTransferCommand(
                                state, update, run, "transferReject", offer.getString("id")
                            )
                        },
                        enabled = !busy
                    ) {
                        Text("Отклонить")
                    }
                } else {
                    TextButton(
                        onClick = {
                            sendTransferCommand(
                                state, update, run, "transferCancel", offer.getString("id")
                            )
                        },
                        enabled = !busy
                    ) {
                        Text("Отменить")
                    }
                }
            }
        }
        Text(
            "Предложение действует 5 минут. Вещь остаётся у отправителя до подтверждения. " +
                "Начало боя или выход из похода закрывает предложение.",
            color = muted,
            fontSize = 11.sp
        )
        // Takes the last six finished offers in array order and reverses them, so the final array
        // entry is listed first. With eight finished offers, entries 8 down to 3 are shown.
        val recent = offers.filter { it.getString("status") != "pending" }.takeLast(6).asReversed()
        if (recent.isNotEmpty()) {
            TextButton(onClick = { offerVisible = !offerVisible }) {
                Text(
                    if (offerVisible) "Скрыть последние передачи"
                    else "Последние передачи"
                )
            }
            // Any status not listed, including unexpected values, is shown as cancelled.
            if (offerVisible) recent.forEach { offer ->
                val status = when (offer.getString("status")) {
                    "accepted" -> "Получено"
                    "rejected" -> "Отклонено"
                    "expired" -> "Время истекло"
                    "unavailable" -> "Вещь больше недоступна"
                    else -> "Отменено"
                }
                val item = Items.get(offer.getString("item"))
                Text(
                    "${item.title}: ${offer.getString("fromName")} → " +
                        "${offer.getString("toName")} · $status",
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
    }
    // The dialog appears only while the chosen id still matches a pending offer; if a later world
    // update moves that offer out of "pending", the dialog disappears even though selectedOfferId
    // keeps its value.
    val pendingOffer = pending.firstOrNull { it.getString("id") == selectedOfferId }
    if (pendingOffer != null) {
        val item = Items.get(pendingOffer.getString("item"))
        // Throws if there is no hero; the accept dialog assumes a hero is loaded.
        val hero = state.hero!!
        // Adds the item's weight to the carried weight and compares it with capacity. For example,
        // 9500 carried plus a 600-gram item against 10000 gives 10100, so confirming is disabled.
        val fitsWeight = hero.carriedWeight + item.weightGrams <= hero.carryingCapacity
        // A single stack holds fewer than 1 000 000 pieces.
        val fitsStack = (hero.inventory[item.id] ?: 0) < 1_000_000
        // Both buttons clear the selection before sending their command, which closes the dialog.
        // Accept also requires canOffer, matching the panel's accept button.
        AlertDialog(
            onDismissRequest = { selectedOfferId = null },
            confirmButton = {
                TextButton(
                    onClick = {
                        selectedOfferId = null
                        sendTransferCommand(
                            state, update, run, "transferAccept", pendingOffer.getString("id")
                        )
                    },
                    enabled = !busy && fitsWeight && fitsStack &&
                        transfers.optBoolean("canOffer")
                ) {
                    Text("Принять")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        selectedOfferId = null
                        sendTransferCommand(
                            state, update, run, "transferReject", pendingOffer.getString("id")
                        )
                    },
                    enabled = !busy
                ) {
                    Text("Отклонить")
                }
            },
            title = {
                Text("Принять передачу?")
            },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    ItemArtwork(
                        item,
                        Modifier.size(100.dp).align(Alignment.CenterHorizontally)
                    )
                    Text(
                        "${pendingOffer.getString("fromName")} передаёт: ${item.title} · 1 шт.",
                        color = qualityColor(item.quality)
                    )
                    Text(item.bonuses)
                    Text(item.accessDescription)
                    Text("Вес: ${weightText(item.weightGrams)}")
                    // Shown whenever either check fails; these are the same two checks that
                    // disable the confirm button.
                    if (!fitsWeight || !fitsStack) {
                        Text(
                            "В сумке недостаточно места по весу либо достигнут предел стопки.",
                            color = gold
                        )
                    }
                    Text(
                        "Предмет попадёт в сумку. Готовность к следующей комнате нужно " +
                            "подтвердить заново.",
                        color = muted,
                        fontSize = 12.sp
                    )
                }
            }
        )
    }
}

@Composable
internal fun DungeonTransferDialog(
    itemId: String,
    state: GameState,
    world: JSONObject?,
    busy: Boolean,
    onDismiss: () -> Unit,
    update: (GameState) -> Unit
) {
    // Returns without a dialog when no hero is loaded; a missing world is tolerated and leads to
    // the "not available" message.
    val item = Items.get(itemId)
    val hero = state.hero ?: return
    val transfers = world?.optJSONObject("transfers")
    val recipients = transferRows(transfers?.optJSONArray("recipients"))
    // The chosen recipient resets when the run id or the item changes, so a stale target is not
    // carried over.
    var target by remember(transfers?.optString("run"), itemId) {
        mutableStateOf<String?>(null)
    }
    // Null when nothing is chosen or the chosen id has dropped out of the recipient list, which
    // disables the confirm button.
    val selected = recipients.firstOrNull { it.getString("id") == target }
    val owned = hero.inventory[itemId] ?: 0
    val equipped = hero.equipment.values.count { it == itemId }
    // Subtracts every equipment slot holding this item from the owned count. Owning 2 with one
    // equipped leaves 1; owning 1 that is equipped leaves 0, which disables the transfer.
    val available = owned - equipped
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(
                onClick = {
                    if (transfers != null && selected != null) {
                        // The null checks repeat the enabled condition so the command is never
                        // built without a run or a target; the dialog closes right after update.
                        update(
                            GameCommands.request(
                                state,
                                "transferOffer",
                                "run" to transfers.getString("run"),
                                "target" to selected.getString("id"),
                                "item" to itemId
                            )
                        )
                        onDismiss()
                    }
                },
                enabled = !busy && available > 0 && transfers?.optBoolean("canOffer") == true &&
                    selected?.optBoolean("available") == true
            ) {
                Text("Передать")
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss) {
                Text("Отмена")
            }
        },
        title = {
            Text("Передать союзнику")
        },
        text = {
            Column(
                Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                ItemArtwork(
                    item,
                    Modifier.size(100.dp).align(Alignment.CenterHorizontally)
                )
                Text(
                    "${item.title} · 1 шт.",
                    color = qualityColor(item.quality)
                )
                Text("Свободных экземпляров: $available", color = muted)
                // The "between fights" notice covers both a missing transfers object and canOffer
                // being false; the empty-recipient notice appears only when offering is allowed.
                if (transfers == null || !transfers.optBoolean("canOffer")) {
                    Text(
                        "Передача доступна между боями в одном групповом подземелье.",
                        color = gold
                    )
                } else if (recipients.isEmpty()) {
                    Text("В походе нет доступных союзников.", color = muted)
                }
                // One button per recipient; recipients not marked available are disabled, and a
                // check mark marks the current target.
                for (person in recipients) {
                    OutlinedButton(
                        onClick = { target = person.getString("id") },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && person.optBoolean("available")
                    ) {
                        Text("${if (target == person.getString("id")) "✓ " else ""}" +
                            person.getString("name"))
                    }
                }
                // Repeats the chosen recipient's name to confirm who will receive the item.
                if (selected != null) Text("Получатель: ${selected.getString("name")}", color = gold)
                Text(
                    "Союзник увидит предложение в сумке. До его подтверждения вещь " +
                        "остаётся у тебя. За передачу золото не списывается.",
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
    )
}
