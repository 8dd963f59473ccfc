/*
 * Renders the hero's skill screen: point and slot counters, a two-column grid of battle slots,
 * collapsible learned and unlearned lists, and three confirmation dialogs. The composable keeps
 * only UI state: which slot is being edited, which skill is about to be learned, whether the reset
 * dialog is open, and the two expansion flags. Every game change goes out through update as a new
 * GameState from ActionsSkillEngine's reset, learn or equip. Each of those actions is gated by the
 * shared slotsEnabled flag.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun SkillLoadoutView(state: GameState, busy: Boolean, update: (GameState) -> Unit) {
    // Without a hero the elvis return exits before anything is emitted, so the screen is blank.
    val hero = state.hero ?: return
    // The three dialog triggers use plain remember, so an open dialog closes if the screen is
    // recreated; the expansion flags below use rememberSaveable and survive recreation.
    var selectedSlot by remember { mutableStateOf<Int?>(null) }
    var showRedistribute by remember { mutableStateOf(false) }
    var learnCandidate by remember { mutableStateOf<Int?>(null) }
    var learnedExpanded by rememberSaveable { mutableStateOf(true) }
    var unlearnedExpanded by rememberSaveable { mutableStateOf(false) }
    // A null battle counts as not active, because null != ACTIVE; a journey or a busy flag alone
    // is enough to lock every action on this screen.
    val slotsEnabled = !busy && state.journey == null && state.battle?.status != BattleStatus.ACTIVE

    Heading("Навыки")
    Text("Очки навыков: ${hero.freeSkillPoints}", color = gold, fontSize = 19.sp)
    Text(
        if (hero.heroClass == HeroClass.NOVICE) "Базовые приёмы уже известны. Первое очко навыка получишь после испытания наставника." else "Изучение — 1 очко. Каждые 10 уровней дают ещё 2 очка. Неиспользованные очки сохраняются.",
        color = muted,
        fontSize = 13.sp
    )
    Text("Боевые слоты · ${hero.slotCount}", color = gold)
    Text(
        "Нажми на слот, чтобы поставить изученный навык. Хотя бы один бесплатный атакующий приём должен остаться.",
        color = muted,
        fontSize = 13.sp
    )
    // Only the presence of a non-null legacyLoadout matters here; its value is not read.
    state.battle?.legacyLoadout?.let {
        Text(
            "Сохранённый бой завершается прежним набором приёмов. После него выбери и изучи навыки за очки.",
            color = gold,
            fontSize = 13.sp
        )
    }
    // Slots are laid out two per row, so five slots give rows of 2, 2 and 1.
    hero.activeSlots.chunked(2).forEachIndexed { rowIndex, row ->
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            row.forEachIndexed { index, slot ->
                val absolute = rowIndex * 2 + index
                Surface(
                    onClick = { selectedSlot = absolute },
                    enabled = slotsEnabled,
                    modifier = Modifier.weight(1f),
                    color = panel,
                    shape = RoundedCornerShape(8.dp)
                ) {
                    Column(
                        Modifier.padding(12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp)
                    ) {
                        Text("Слот ${absolute + 1}", color = gold, fontSize = 12.sp)
                        // A slot holds a skill index, which slotSkill resolves to a possibly null
                        // Skill before the artwork is drawn.
                        if (slot != null) SkillArtwork(hero.slotSkill(slot), Modifier.size(40.dp))
                        // "Пусто" is shown both for an empty slot and for an index that slotSkill
                        // cannot resolve.
                        Text(slot?.let { hero.slotSkill(it)?.title } ?: "Пусто", color = paper, fontSize = 14.sp)
                    }
                }
            }
            // A lone last slot gets a spacer of equal weight, so it keeps half the row width
            // instead of stretching.
            if (row.size == 1) Spacer(Modifier.weight(1f))
        }
    }
    when {
        // The branches are checked in order with no else: below level 10 only the first hint
        // shows, at 10 or above without a subclass the second one shows, otherwise neither.
        hero.level < 10 -> Text("Следующий слот — на 10-м уровне.", color = muted)
        hero.subclass == null -> Text("Ещё два слота — после испытания наставника с 25-го уровня.", color = muted)
    }
    Text("Дополнительные слоты: +1 на 40-м и +1 на 60-м уровне.", color = muted, fontSize = 12.sp)
    // Novices see neither the redistribution button nor the hint about where to find it.
    if (hero.heroClass != HeroClass.NOVICE) {
        if (state.currentPlace == Place.MENTORS) {
            // Enabled only when actions are allowed, gold reaches SkillEngine.RESET_COST and at
            // least one skill has been trained.
            MainButton(
                "Перераспределить навыки · 200 золота",
                slotsEnabled && hero.gold >= SkillEngine.RESET_COST && hero.trainedSkills.isNotEmpty()
            ) { showRedistribute = true }
        } else {
            Text("Перераспределение навыков — во дворе наставников, вкладка «Навыки». Стоимость: 200 золота.", color = muted, fontSize = 12.sp)
        }
    }
    if (showRedistribute) {
        // The confirm button repeats the slotsEnabled check, so a state that becomes busy while
        // the dialog is open cannot be reset from it.
        AlertDialog(
            onDismissRequest = { showRedistribute = false },
            title = { Text("Перераспределить навыки?") },
            text = {
                Text("Будут возвращены ${hero.trainedSkills.size} потраченных очков и списано 200 золота. Боевые слоты очистятся, базовый приём и восстановление останутся. Класс и подкласс сохранятся.")
            },
            confirmButton = {
                TextButton(onClick = {
                    showRedistribute = false
                    update(ActionsSkillEngine.reset(state))
                }, enabled = slotsEnabled) { Text("Перераспределить") }
            },
            dismissButton = { TextButton(onClick = { showRedistribute = false }) { Text("Отмена") } }
        )
    }
    if (hero.subclass == null && hero.heroClass != HeroClass.NOVICE) {
        Text("На 25-м уровне возьми у наставника испытание специализации. После сдачи откроются её навыки.", color = gold, fontSize = 13.sp)
    }
    // Index -1 is appended to the learned list, so it shows, counts and can be equipped like any
    // other learned skill. The label below treats -1 and 0 as base skills.
    val learned = hero.learnedIndices() + -1
    // Every skill index that is not learned, with subclass skill indices hidden until a subclass
    // exists; a novice always gets an empty list.
    val unlearned = if (hero.heroClass == HeroClass.NOVICE) emptyList() else hero.skills().indices.filter { index ->
        !hero.learnedSkill(index) &&
            (index !in SubclassSkills.indices || hero.subclass != null)
    }
    OutlinedButton(onClick = { learnedExpanded = !learnedExpanded }, Modifier.fillMaxWidth()) {
        Text("${if (learnedExpanded) "▾" else "▸"} Изученные навыки · ${learned.size}")
    }
    if (learnedExpanded) {
        learned.forEach { index ->
            val skill = hero.rawSkill(index)!!
            InfoPanel {
                SkillHeading(skill)
                Text(skill.description, color = paper, fontSize = 13.sp)
                Text(
                    if (index == -1 || index == 0 || hero.heroClass == HeroClass.NOVICE) "Базовый · без затрат очков" else "Изучен",
                    color = muted,
                    fontSize = 12.sp
                )
            }
        }
    }

    OutlinedButton(onClick = { unlearnedExpanded = !unlearnedExpanded }, Modifier.fillMaxWidth()) {
        Text("${if (unlearnedExpanded) "▾" else "▸"} Неизученные навыки · ${unlearned.size}")
    }
    if (unlearnedExpanded) {
        // The empty-list message depends on class: novices are sent to the mentor trial, everyone
        // else is told all skills are learned.
        if (unlearned.isEmpty()) Text(
            if (hero.heroClass == HeroClass.NOVICE) "Заверши испытание наставника, чтобы открыть классовое обучение." else "Все доступные навыки изучены.",
            color = muted
        )
        unlearned.forEach { index ->
            val skill = hero.rawSkill(index)!!
            InfoPanel {
                SkillHeading(skill)
                Text(skill.description, color = paper, fontSize = 13.sp)
                Text("Уровень ${skill.requiredLevel} · 1 очко навыка", color = gold, fontSize = 12.sp)
                // The label checks the level lock before points, e.g. a skill whose level is met
                // but with 0 free points reads "Нет свободных очков".
                val availableByLevel = hero.skillAvailable(index)
                val label = when {
                    !availableByLevel -> "Доступен с ${skill.requiredLevel}-го уровня"
                    hero.freeSkillPoints == 0 -> "Нет свободных очков"
                    else -> "Изучить · 1 очко"
                }
                // The label can read "Изучить · 1 очко" while the button stays disabled, because
                // slotsEnabled is part of the enabled check but not of the label.
                MainButton(
                    label,
                    slotsEnabled && hero.freeSkillPoints > 0 && availableByLevel
                ) { learnCandidate = index }
            }
        }
    }
    // The chosen index stays in learnCandidate until confirm or cancel clears it, and the clear
    // happens before update is called.
    learnCandidate?.let { index ->
        val skill = hero.rawSkill(index)!!
        AlertDialog(
            onDismissRequest = { learnCandidate = null },
            title = { Text("Изучить «${skill.title}»?") },
            text = { Text("Будет потрачено 1 очко навыка. Изученный приём можно поставить в боевой слот, но его нельзя переучить заново.") },
            confirmButton = {
                TextButton(onClick = {
                    learnCandidate = null
                    update(ActionsSkillEngine.learn(state, index))
                }, enabled = slotsEnabled) { Text("Изучить") }
            },
            dismissButton = { TextButton(onClick = { learnCandidate = null }) { Text("Отмена") } }
        )
    }
    // The picker offers every learned index, including -1, for the selected slot.
    selectedSlot?.let { slot ->
        AlertDialog(
            onDismissRequest = { selectedSlot = null },
            title = { Text("Слот ${slot + 1}") },
            text = {
                Column(
                    Modifier.verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    learned.forEach { option ->
                        val skill = hero.slotSkill(option)!!
                        // The next state is built up front with ActionsSkillEngine for the click
                        // handler, while the enabled check below uses SkillEngine.
                        val nextState = ActionsSkillEngine.equip(state, slot, option)
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.CenterVertically
                        ) {
                            SkillArtwork(skill, Modifier.size(36.dp))
                            Column(Modifier.weight(1f)) {
                                // The button is enabled when equipping would change the state, or
                                // when this skill already sits in the slot; any other unchanged
                                // result leaves it disabled.
                                MainButton(
                                    skill.title,
                                    slotsEnabled && (SkillEngine.equip(state, slot, option) != state || hero.activeSlots[slot] == option)
                                ) {
                                    update(nextState)
                                    selectedSlot = null
                                }
                            }
                        }
                    }
                    // Clearing is equip with a null skill, and its button is disabled whenever
                    // SkillEngine returns the state unchanged, e.g. for a slot that is already
                    // empty.
                    val clearNext = ActionsSkillEngine.equip(state, slot, null)
                    TextButton(onClick = {
                        update(clearNext)
                        selectedSlot = null
                    }, enabled = slotsEnabled && SkillEngine.equip(state, slot, null) != state) { Text("Очистить слот") }
                }
            },
            confirmButton = { TextButton(onClick = { selectedSlot = null }) { Text("Закрыть") } }
        )
    }
}

/**
 * Shows a skill's 48 dp artwork beside its title and its resource cost; it is used as the header
 * of each panel in both skill lists.
 */
@Composable
private fun SkillHeading(skill: Skill) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        SkillArtwork(skill, Modifier.size(48.dp))
        Column(Modifier.weight(1f)) {
            Text(skill.title, color = gold)
            Text("Расход ресурса: ${skill.cost}", color = muted, fontSize = 12.sp)
        }
    }
}
