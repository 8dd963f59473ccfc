/*
 * Renders the in-battle potion control for the hero: a button that opens a dialog listing every
 * potion the hero holds at least one of. Nothing is drawn unless both the hero and the battle
 * exist and at least one potion is in stock. Each listed potion is enabled only when the player
 * may act and Potions.canUse accepts it for the battle's current health and energy. Picking one
 * closes the dialog and passes that potion's action code to onAction; dismissing or the close
 * button just closes it.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Composable
fun PotionBattleButton(
    state: GameState,
    canAct: Boolean,
    onAction: (Int) -> Unit
) {
    val hero = state.hero ?: return
    val battle = state.battle ?: return
    // Dialog visibility lives in remembered state, so it survives recomposition until a dismiss,
    // the close button or a potion choice sets it back to false.
    var open by remember { mutableStateOf(false) }
    // A potion missing from the inventory map counts as 0, so a count of 2 keeps it in the list
    // while an absent or 0 entry drops it.
    val available = Potions.all.filter { (hero.inventory[it.id] ?: 0) > 0 }
    // With no stocked potion the whole control, button included, is left out rather than shown
    // disabled.
    if (available.isEmpty()) return

    OutlinedButton(
        onClick = { open = true },
        modifier = Modifier.fillMaxWidth(),
        enabled = canAct,
        content = { Text("Зелье") }
    )

    if (open) {
        AlertDialog(
            onDismissRequest = { open = false },
            title = { Text("Боевые зелья") },
            text = {
                Column(
                    modifier = Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    Text(
                        "Зелье заменяет навык в этом раунде.",
                        color = muted
                    )
                    // Stocked potions that fail canUse stay visible but disabled, so the player
                    // still sees what they carry.
                    available.forEach { potion ->
                        val usable = canAct && Potions.canUse(
                            hero,
                            potion,
                            battle.playerHealth,
                            battle.energy
                        )
                        // Keying on onAction and potion rebuilds the handler when either changes;
                        // it closes the dialog before reporting the action.
                        val onClick = remember(onAction, potion) {
                            {
                                open = false
                                onAction(potion.action)
                            }
                        }
                        // The label shows the potion's title, its percent value and the hero's
                        // current count.
                        OutlinedButton(
                            onClick = onClick,
                            modifier = Modifier.fillMaxWidth(),
                            enabled = usable,
                            content = {
                                ItemArtwork(
                                    item = Items.get(potion.id),
                                    modifier = Modifier.size(44.dp)
                                )
                                Spacer(Modifier.width(8.dp))
                                Text(
                                    "${potion.title}\n${potion.percent}% · ${hero.inventory[potion.id]} шт."
                                )
                            }
                        )
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = { open = false },
                    content = { Text("Закрыть") }
                )
            }
        )
    }
}
