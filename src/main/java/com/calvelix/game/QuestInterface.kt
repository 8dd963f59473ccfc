/*
 * Renders the quest side of the game in Compose: the current objective text, Varn's watch screen
 * and the quest journal. None of these views changes the game state directly. Actions build a new
 * state through ActionsQuestEngine and pass it to onUpdate, or ask for travel through onTravel or
 * onVarn. QuestObjective is shared by the watch screen and the journal, and relies on the private
 * objective formatter for its progress lines.
 */
package com.calvelix.game

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.unit.sp

/**
 * Builds the progress text for the active quest; for HOUNDS with kills = 1 it yields "Пепельные
 * гончие: 1/2". SUPPLIES gives three checklist lines joined by newlines, each ticked by its own
 * flag, and no active quest gives an empty string.
 */
private fun objective(q: QuestProgress): String = when (q.active) {
    QuestId.HOUNDS -> "Пепельные гончие: ${q.kills}/2"
    QuestId.GUARDS -> "Пепельные стражи: ${q.kills}/3"
    QuestId.SUPPLIES -> listOf(
        (if (q.storedItem != null) "✓" else "○") + " Оставить ненадетую вещь на складе",
        (if (q.retrieved) "✓" else "○") + " Забрать оставленную вещь",
        (if (!q.merchantVisited) "○" else "✓") + " Осмотреть условия торговли у скупщика"
    ).joinToString("\n")
    null -> ""
}

/**
 * Shows nothing when no quest is active; the readiness line is added below the progress text once
 * QuestEngine.ready reports the quest done.
 */
@Composable fun QuestObjective(state: GameState) {
    val q = state.quests
    val active = q.active ?: return
    InfoPanel {
        Text(active.title, color = gold, fontSize = 14.sp)
        Text(objective(q), color = paper, fontSize = 13.sp)
        if (QuestEngine.ready(q)) Text("Готово. Вернись к Варну за наградой.", color = gold, fontSize = 13.sp)
    }
}

@Composable fun WatchView(
    state: GameState,
    busy: Boolean,
    onUpdate: (GameState) -> Unit,
    onTravel: (Place) -> Unit
) {
    val hero = state.hero ?: return
    // Away from the watch only a hint is shown, and nothing else is composed.
    if (getCurrentPlace(state) != Place.WATCH) { Text("Варн ждёт в сторожке убежища.", color = muted); return }
    var confirmSkip by remember { mutableStateOf(false) }
    Caption("ПОСЛЕДНИЙ ОЧАГ")
    Heading("Сторожка Варна")
    val q = state.quests
    // Falls back to the next quest on offer, so active can name a quest that has not been accepted
    // yet; null here means nothing is active or offered.
    val active = q.active ?: QuestEngine.next(q)
    // Actions are allowed only when not busy, not travelling and not in an active battle
    val idle = !busy && state.journey == null && state.battle?.status != BattleStatus.ACTIVE
    InfoPanel {
        Text("Варн · хранитель ворот", color = gold, fontSize = 17.sp)
        // Branch order matters: the no-quest text comes first, then the ready text, which wins
        // over every per-quest line; GUARDS is reached through else.
        StoryText(when {
            active == null -> "Ты уже знаешь дорогу и умеешь возвращаться живым. Отдохни у очага. Дальше путь станет опаснее."
            QuestEngine.ready(q) -> "Вижу, ты справился. Расскажи, что было за воротами."
            active == QuestId.HOUNDS -> "После последнего колокола гончие перестали бояться огня. Убей двух у дороги. Я дам тебе одежду покрепче — голым мужеством долго не проживёшь."
            active == QuestId.SUPPLIES -> "Дорога быстро наполнит сумку. Отнеси ненужную вещь на склад, забери её обратно и поговори со скупщиком. Продавать ничего не нужно."
            else -> "Стражи старого караула больше не узнают живых. Освободи дорогу от троих. У меня найдётся оружие, которое тебе пригодится."
        })
    }
    active?.let { quest ->
        SectionTitle(quest.title)
        // A null q.active means the quest shown is only offered, so an accept button appears
        // instead of progress.
        if (q.active == null) {
            Text(when (quest) {
                QuestId.HOUNDS -> "Победи двух пепельных гончих после принятия задания."
                QuestId.GUARDS -> "Победи трёх пепельных стражей после принятия задания."
                else -> "Пройди необязательное знакомство с городскими службами."
            }, color = paper)
            Text(QuestEngine.rewardText(quest, hero.heroClass), color = gold, fontSize = 13.sp)
            MainButton("Принять задание", idle) { onUpdate(ActionsQuestEngine.accept(state)) }
        } else {
            QuestObjective(state)
            Text(QuestEngine.rewardText(quest, hero.heroClass), color = gold, fontSize = 13.sp)
            if (QuestEngine.ready(q)) {
                MainButton(if (quest == QuestId.SUPPLIES) "Завершить знакомство" else "Сдать задание и получить награду", idle) {
                    onUpdate(ActionsQuestEngine.claim(state))
                }
            }
            // Only an unfinished SUPPLIES quest can be skipped, and only after confirming in the
            // dialog below.
            if (quest == QuestId.SUPPLIES && !QuestEngine.ready(q)) {
                TextButton(onClick = { confirmSkip = true }, enabled = idle) {
                    Text("Пропустить необязательную часть", color = muted)
                }
            }
            // Unfinished combat quests offer the trip to the road instead of a skip.
            if (quest != QuestId.SUPPLIES && !QuestEngine.ready(q)) {
                MainButton("Отправиться на Пепельную дорогу", idle) { onTravel(Place.ROAD) }
                Text("Здоровье сохраняется между боями и восстанавливается вне боя. Если сумка переполнена — разгрузи её на складе.", color = muted, fontSize = 13.sp)
            }
        }
    }
    // These rows are shown in every quest state and take busy directly rather than the idle check.
    PlaceRow(Place.STORAGE, state, busy) { onTravel(Place.STORAGE) }
    PlaceRow(Place.MERCHANT, state, busy) { onTravel(Place.MERCHANT) }
    PlaceRow(Place.CITY, state, busy) { onTravel(Place.CITY) }
    // Confirming closes the dialog and claims the quest through claim with a true second argument;
    // dismissing only closes it.
    if (confirmSkip) AlertDialog(
        onDismissRequest = { confirmSkip = false },
        title = { Text("Пропустить знакомство?") },
        text = ComposableSingletonsQuestInterface.warehouseWarningText,
        confirmButton = { TextButton(onClick = { confirmSkip = false; onUpdate(ActionsQuestEngine.claim(state, true)) }, enabled = idle, content = ComposableSingletonsQuestInterface.skipLabel) },
        dismissButton = { TextButton(onClick = { confirmSkip = false }) { Text("Отмена") } }
    )
}

@Composable fun QuestJournal(state: GameState, busy: Boolean, onVarn: () -> Unit) {
    val hero = state.hero ?: return
    Heading("Задания")
    val q = state.quests
    q.active?.let { quest ->
        QuestObjective(state)
        Text("Награда: ${QuestEngine.rewardText(quest, hero.heroClass)}", color = gold, fontSize = 13.sp)
    } ?: Text(if (QuestEngine.next(q) != null) "Варн ждёт тебя в сторожке Последнего очага." else "Первые поручения завершены. Можно продолжать исследовать дорогу и подбирать снаряжение.", color = paper)
    // Uses the same idle condition as WatchView: not busy, not travelling and no active battle.
    MainButton("К Варну", !busy && state.journey == null && state.battle?.status != BattleStatus.ACTIVE, onVarn)
    if (q.claimed.isNotEmpty()) {
        SectionTitle("Завершено")
        // Iterating the enum lists completed quests in declaration order, whatever order they were
        // claimed in.
        QuestId.entries.filter { it in q.claimed }.forEach { Text("✓ ${it.title}", color = muted) }
    }
}
