/*
 * Renders the city screen where the hero moves items between bag and storage or sells them to the
 * merchant, one copy at a time. The merchant flag picks the mode, and in storage mode storageMode
 * picks whether the bag or the storage map is listed. Each button passes a new GameState from
 * ActionsTownEngine or ActionsQuestEngine to onUpdate. A sale first opens a confirmation dialog,
 * which is tracked by selectedItem.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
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

@Composable
fun TownView(state: GameState, busy: Boolean, merchant: Boolean, onUpdate: (GameState) -> Unit) {
    // Without a hero the composable draws nothing at all.
    val hero = state.hero ?: return
    if (state.area != Area.CITY || state.battle?.status == BattleStatus.ACTIVE) { Text("Сначала вернись в убежище.", color = gold); return }
    // Both values are remembered across recompositions, and storageMode has no effect while
    // merchant is true.
    var storageMode by remember { mutableStateOf(false) }
    var selectedItem by remember { mutableStateOf<String?>(null) }
    Heading(if (merchant) "Лавка скупщика" else "Склад убежища")
    Text("При себе: ${weightText(hero.carriedWeight)} / ${weightText(hero.carryingCapacity)} · ${hero.gold} золота", color = gold)
    if (!merchant) {
        Row(verticalAlignment = Alignment.Top) {
            TextButton(onClick = { storageMode = false }) { Text("Из сумки на склад", color = if (!storageMode) gold else muted) }
            TextButton(onClick = { storageMode = true }) { Text("Со склада в сумку", color = if (storageMode) gold else muted) }
        }
        Text("Вещи на складе не занимают переносимый вес. Надетый экземпляр сначала нужно снять.", color = muted, fontSize = 13.sp)
    } else Text("Скупщик покупает по одной вещи. Проданный предмет вернуть нельзя. Надетый экземпляр защищён от продажи.", color = muted, fontSize = 13.sp)
    if (state.quests.active == QuestId.SUPPLIES) {
        QuestObjective(state)
        if (merchant && !state.quests.merchantVisited) MainButton("Осмотреть условия торговли", !busy, { onUpdate(ActionsQuestEngine.inspectMerchant(state)) })
    }
    // In merchant mode the bag is always listed, even if storageMode was left true earlier.
    val map = if (storageMode && !merchant) hero.storage else hero.inventory
    if (map.isEmpty()) Text(if (storageMode && !merchant) "Склад пуст." else "В сумке нет вещей.", color = muted)
    // Sorting by item id keeps the list order stable between recompositions.
    map.toSortedMap().forEach { (id, amount) ->
        val item = Items.get(id)
        InfoPanel {
            ItemArtwork(item, Modifier.size(64.dp))
            Text(item.title, color = qualityColor(item.quality))
            Text("${item.requiredLevel} ур. · ${item.quality.title} · $amount шт. · ${weightText(item.weightGrams)} за штуку", color = muted, fontSize = 13.sp)
            // Taking from storage needs free carry weight; otherwise the item must be movable and fit the storage limit.
            val canMove = if (!storageMode || merchant) TownEngine.movable(hero, id) > 0 && (merchant || (hero.storage[id] ?: 0) < 1_000_000)
                          else hero.carriedWeight + item.weightGrams <= hero.carryingCapacity && (hero.inventory[id] ?: 0) < 1_000_000
            MainButton(if (merchant) "Продать 1 · ${item.sellPrice} золота" else if (storageMode) "Забрать 1" else "Оставить 1", enabled = !busy && canMove) {
                // Selling only records the item and opens the dialog, while deposit and withdraw
                // apply at once.
                if (merchant) selectedItem = id else onUpdate(if (storageMode) ActionsTownEngine.withdraw(state, id) else ActionsTownEngine.deposit(state, id))
            }
            if (!canMove) Text(if (storageMode && !merchant) "Недостаточно места в сумке." else "Надетый экземпляр или лимит хранения.", color = muted, fontSize = 12.sp)
        }
    }
    // The confirm button checks TownEngine.movable again, so the dialog cannot sell once no
    // movable copy is left. Confirm and cancel both clear selectedItem to close the dialog.
    selectedItem?.let { id ->
        val item = Items.get(id)
        AlertDialog(
            onDismissRequest = { selectedItem = null },
            confirmButton = { TextButton(onClick = { onUpdate(ActionsTownEngine.sell(state, id)); selectedItem = null }, enabled = !busy && TownEngine.movable(hero, id) > 0) { Text("Подтвердить продажу") } },
            dismissButton = { TextButton(onClick = { selectedItem = null }) { Text("Отмена") } },
            title = { Text("Продажа") },
            text = { Text("${item.title} · 1 шт.\nТы получишь ${item.sellPrice} золота. Обратного выкупа пока нет.") })
    }
}
