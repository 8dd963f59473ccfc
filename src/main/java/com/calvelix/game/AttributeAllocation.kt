/*
 * Shows the hero's free-point allocation: a button opens a dialog where points are staged per
 * attribute in a local map, and nothing is sent until the player confirms. Each recomposition
 * previews the staged map by running ProgressionEngine.allocate, and confirming passes an
 * "allocate" request from GameCommands.request to onUpdate. Tapping an attribute title opens a
 * second dialog with its explanation. Adding points and confirming are disabled while busy or
 * during an active battle.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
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
import androidx.compose.foundation.layout.RowScope

@Composable
fun AttributeAllocation(
    state: GameState,
    busy: Boolean,
    onUpdate: (GameState) -> Unit
) {
    // With no hero the function returns before any remembered state is created, so nothing is
    // drawn.
    val hero = state.hero ?: return
    var showDialog by remember { mutableStateOf(false) }
    // Maps each attribute to the points staged for it; a value never drops below zero because the
    // minus button is enabled only while the value is above zero.
    var pending by remember { mutableStateOf<Map<Attribute, Int>>(emptyMap()) }
    var selectedTitle by remember { mutableStateOf<String?>(null) }
    // Only an ACTIVE battle blocks allocation; a missing or finished battle allows it.
    val inBattle = state.battle?.status == BattleStatus.ACTIVE

    // The outer check already requires free points, so in practice the button's enabled state
    // depends only on busy and the battle flag.
    if (hero.freePoints > 0) {
        MainButton(
            "Распределить очки · ${hero.freePoints}",
            !busy && !inBattle && hero.freePoints > 0
        ) {
            // Clearing the staged points on every open keeps a cancelled session from carrying
            // over.
            pending = emptyMap()
            showDialog = true
        }
    }
    if (inBattle) Text("Распределение доступно после боя.", color = muted, fontSize = 12.sp)

    if (showDialog) {
        val spent = pending.values.sum()
        // Example: 6 free points with two staged on one attribute and one on another gives spent 3
        // and remaining 3; at remaining 0 every plus button is disabled.
        val remaining = hero.freePoints - spent
        // If the preview yields no hero, the current hero is used, so each arrow shows an
        // unchanged value.
        val candidate = ProgressionEngine.allocate(state, pending).hero ?: hero
        // Dismissing or cancelling only hides the dialog, and the staged map is cleared at the
        // next open. Confirm sends every entry, including any reduced back to zero, as a
        // name-to-count pair. It is enabled only when something is staged and remaining is not
        // negative.
        AlertDialog(
            onDismissRequest = { showDialog = false },
            title = { Text("Характеристики · осталось $remaining") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(4.dp)
                ) {
                    Text(
                        "6 очков за уровень. Одно вложение стоит 1 очко. " +
                            "Изменения вступят в силу после подтверждения.",
                        color = muted,
                        fontSize = 13.sp
                    )
                    Attribute.entries.forEach { attr ->
                        Column {
                            // The explanation dialog below is keyed by this title string.
                            TextButton(onClick = { selectedTitle = attr.title }, contentPadding = PaddingValues(0.dp)) { Text("${attr.title} ⓘ  ${attr.value(hero)} → ${attr.value(candidate)}", color = gold) }
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                OutlinedButton(
                                    onClick = { pending = pending + (attr to ((pending[attr] ?: 0) - 1)) },
                                    enabled = !busy && (pending[attr] ?: 0) > 0
                                ) { Text("−") }
                                Text("Вложить: ${pending[attr] ?: 0}")
                                // The limit is checked against the total across all attributes, so
                                // the staged sum cannot exceed the hero's free points through
                                // these buttons.
                                OutlinedButton(
                                    onClick = { pending = pending + (attr to ((pending[attr] ?: 0) + 1)) },
                                    enabled = !busy && !inBattle && remaining > 0
                                ) { Text("+") }
                            }
                        }
                    }
                    // Derived stats come from the preview hero, so they update with each plus or
                    // minus tap.
                    Text("Макс. ОЗ: ${hero.maxHealth} → ${candidate.maxHealth}\nВес: ${weightText(hero.carryingCapacity)} → ${weightText(candidate.carryingCapacity)}", color = gold, fontSize = 12.sp)
                    // The mana line appears only for heroes that use mana.
                    if (hero.usesMana) Text("Макс. мана: ${hero.maxResource} → ${candidate.maxResource}", color = gold, fontSize = 12.sp)
                    Text("До подтверждения можно убрать выбранные очки или закрыть окно. После подтверждения перераспределение пока недоступно.", color = muted, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        onUpdate(
                            GameCommands.request(
                                state,
                                "allocate",
                                *(
                                    pending.map { it.key.name to it.value }.toTypedArray()
                                    )
                            )
                        )
                        showDialog = false
                    },
                    enabled = !busy && !inBattle && pending.values.sum() > 0 && remaining >= 0
                ) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = { showDialog = false }) { Text("Отменить") } }
        )
    }

    // This dialog shows whenever a title is selected and can appear on top of the allocation
    // dialog.
    selectedTitle?.let { title ->
        AlertDialog(
            onDismissRequest = { selectedTitle = null },
            title = { Text(title) },
            text = { Text(statExplanation(title)) },
            confirmButton = { TextButton(onClick = { selectedTitle = null }) { Text("Понятно") } }
        )
    }
}

/**
 * Button content lambdas with a RowScope receiver, matching the content slot of Material3 buttons.
 */
private val confirmLabel: @Composable RowScope.() -> Unit = { Text("Подтвердить") }
private val cancelLabel: @Composable RowScope.() -> Unit = { Text("Отмена") }
private val minusLabel: @Composable RowScope.() -> Unit = { Text("\u2212") }
private val plusLabel: @Composable RowScope.() -> Unit = { Text("+") }
private val okLabel: @Composable RowScope.() -> Unit = { Text("Понятно") }
