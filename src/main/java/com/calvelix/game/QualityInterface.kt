/*
 * Jetpack Compose pieces for showing item quality and special boss drops. qualityColor turns an
 * item's quality into the colour used for its title. QualityLegend opens an explanatory dialog.
 * The two preview composables list candidate drops as buttons. Tapping one stores its id in local
 * state, which opens ItemDetails until that sheet clears the selection. When a DungeonPass is
 * given, the previews show win chances computed from the pass and the hero's luck; otherwise they
 * show a general hint.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Builds a Compose Color directly from the quality's packed ARGB value. The colour names in
 * QualityLegend's dialog are plain text and are not derived from it.
 */
fun qualityColor(quality: Quality): Color = Color(quality.argb)

@Composable
fun QualityLegend() {
    // remember keeps the flag across recompositions. The dialog exists only while the flag is
    // true, and both dismissing and the confirm button reset it.
    var showDialog by remember { mutableStateOf(false) }
    TextButton(onClick = { showDialog = true }) { Text("Что означает цвет имени?", fontSize = 12.sp) }
    if (showDialog) {
        AlertDialog(
            onDismissRequest = { showDialog = false },
            confirmButton = { TextButton(onClick = { showDialog = false }) { Text("Понятно") } },
            title = { Text("Цвет названия вещи") },
            text = { Text("Белый: обычная. Синий: редкая. Фиолетовый: эпическая. Оранжевый: легендарная. Красный: ультраредкая. Золотой: уникальная. Цвет влияет на характеристики и цену.") },
        )
    }
}

@Composable
fun BossLootPreview(state: GameState, pass: DungeonPass?, busy: Boolean, update: (GameState) -> Unit) {
    // Id of the tapped drop, or null while no details sheet is open. The closure passed to
    // ItemDetails sets it back to null so the sheet can close itself.
    var selected by remember { mutableStateOf<String?>(null) }
    Caption("ОСОБАЯ ДОБЫЧА НАСТОЯТЕЛЯ")
    // Fixed boss drops: sword, shield and amulet
    val pool = listOf("boss_oathcutter", "boss_lastbastion", "s23_boss_crypt_amulet")
    // Each id is looked up in Items and drawn as a full-width button with artwork, a
    // quality-coloured title, and quality and required level underneath.
    pool.forEach { id ->
        val item = Items[id]
        OutlinedButton(
            onClick = { selected = id },
            modifier = Modifier.fillMaxWidth(),
        ) {
            ItemArtwork(item, Modifier.size(44.dp))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(item.title, color = qualityColor(item.quality))
                Text("${item.quality.title} · ${item.requiredLevel} ур.", fontSize = 12.sp)
            }
        }
    }
    if (pass != null) {
        // A state with no hero counts as luck 0. Sword and shield odds come from BossLoot, while
        // the amulet's odds come from EndgameLoot.chance with the same pass and luck.
        val chances = BossLoot.chances(pass, state.hero?.luck ?: 0)
        Text(
            "Твой шанс за победу: меч ${chanceText(chances.weapon)}, щит ${chanceText(chances.shield)}, амулет ${chanceText(EndgameLoot.chance(pass, state.hero?.luck ?: 0))}. Не более одной особой вещи за заход.",
            color = Muted, fontSize = 12.sp,
        )
    } else {
        Text("Только с босса. Средняя сложность, удача и бонус билета повышают шанс. Обычная добыча и билет сохраняются.", color = Muted, fontSize = 12.sp)
    }
    selected?.let { ItemDetails(Items[it], state, busy, { selected = null }, update) }
}

@Composable
fun EndgameLootPreview(
    state: GameState,
    site: DungeonSite,
    pass: DungeonPass?,
    busy: Boolean,
    update: (GameState) -> Unit,
) {
    var selected by remember { mutableStateOf<String?>(null) }
    Caption("ОСОБАЯ ДОБЫЧА БОССА")
    // The buttons show whatever EndgameLoot.pool returns for this site, and each item's id is what
    // the details sheet later looks up.
    EndgameLoot.pool(site).forEach { item ->
        OutlinedButton(
            onClick = { selected = item.id },
            modifier = Modifier.fillMaxWidth(),
        ) {
            ItemArtwork(item, Modifier.size(44.dp))
            Column(Modifier.weight(1f).padding(start = 10.dp)) {
                Text(item.title, color = qualityColor(item.quality))
                Text("${item.quality.title} · ${item.requiredLevel} ур.", fontSize = 12.sp)
            }
        }
    }
    // Odds need a pass, so without one only the general hint below is shown.
    if (pass != null) {
        Text(
            "Шанс одной особой вещи: ${chanceText(EndgameLoot.chance(pass, state.hero?.luck ?: 0))}. Все награды из списка равновероятны; класс героя не ограничивает выпадение.",
            color = Muted, fontSize = 12.sp,
        )
    } else {
        Text("Только с финального босса. Возможен заход без особой вещи. Средняя сложность, удача и билет увеличивают шанс.", color = Muted, fontSize = 12.sp)
    }
    selected?.let { ItemDetails(Items[it], state, busy, { selected = null }, update) }
}
