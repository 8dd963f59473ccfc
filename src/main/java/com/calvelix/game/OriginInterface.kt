/*
 * Renders the mentor courtyard and a small objective panel for the Compose game UI. MentorView
 * picks one stage from the hero. A classless novice either chooses a class trial or tracks one. A
 * classed hero is below level 25, picks a subclass trial, tracks it, or has finished. Each action
 * passes the GameState returned by ActionsMentorEngine to update, or moves the hero through go,
 * and the views keep no state of their own. TrainingObjective shows the current trial progress and
 * offers a way back to Place.MENTORS.
 */
package com.calvelix.game

import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

@Composable
fun MentorView(state: GameState, busy: Boolean, update: (GameState) -> Unit, go: (Place) -> Unit) {
    val h = state.hero ?: return
    Heading("Двор наставников")
    // Buttons work only when the hero is idle, not travelling, not in an active battle and
    // standing at Place.MENTORS, so viewed from elsewhere they render disabled.
    val canGo = !busy && state.journey == null && state.battle?.status != BattleStatus.ACTIVE && getCurrentPlace(state) == Place.MENTORS
    if (h.heroClass == HeroClass.NOVICE) {
        Text("Наставник примет тебя после короткого испытания. До его завершения ты остаёшься без класса.", color = muted)
        val training = h.training
        if (training == null) {
            // One offer for each class except NOVICE, and each trial needs 3 kills of that class's
            // target.
            HeroClass.entries.filterNot { it == HeroClass.NOVICE }.forEach { c -> InfoPanel { Text(MentorEngine.mentor(c), color = gold, fontSize = 17.sp); Text(c.title, color = paper); Text(c.description, color = muted); Text("Испытание: победить 3 противников «${MentorEngine.target(c).title}» в лагере у ворот. Награда: класс, начальное оружие, 50 опыта и 1 очко навыка.", color = paper, fontSize = 13.sp); MainButton("Взять испытание", canGo, { update(ActionsMentorEngine.accept(state, c)) }) } }
        } else InfoPanel {
            Text(MentorEngine.mentor(training), color = gold); Text("Испытание: ${MentorEngine.target(training).title} — ${h.trainingKills}/3", color = paper); Text("После сдачи получишь класс «${training.title}». Сменить принятый класс пока нельзя.", color = muted)
            // Claim appears only once trainingKills reaches 3; at 2/3 the button sends the hero to
            // the camp instead.
            if (h.trainingKills >= 3) MainButton("Завершить обучение · ${training.title}", canGo, { update(ActionsMentorEngine.claim(state)) }) else MainButton("К лагерю у ворот", canGo, { go(Place.CAMP) })
            // Cancel shares canGo, so a trial cannot be dropped during a battle or away from the
            // courtyard.
            TextButton({ update(ActionsMentorEngine.cancel(state)) }, enabled = canGo) { Text("Переосмыслить выбор") }
        }
    } else {
        Text(MentorEngine.mentor(h.heroClass), color = gold)
        // Branch order matters: a finished subclass comes first, then the level-25 gate, then an
        // active trial, then the choice list limited to subclasses whose base is the hero's class.
        if (h.subclass != null) Text("Ты завершил испытание. ${h.subclass.title} · открыто ${getSlotCount(h)} слотов навыков.", color = paper)
        else if (h.level < 25) Text("Продолжай свой путь. На 25-м уровне наставник предложит новое испытание.", color = muted)
        else if (h.subclassTrial != null) InfoPanel { Text("Испытание: ${h.subclassTrial.title}", color = gold); Text("Победи отражение ученика в Мёртвом бору: ${h.trialKills}/2. Затем вернись к наставнику.", color = paper); if (h.trialKills >= 2) MainButton("Завершить · открыть 2 слота", canGo, { update(ActionsMentorEngine.claimTrial(state)) }) else MainButton("В Мёртвый бор", canGo, { go(Place.FOREST) }) }
        else { Text("Выбери направление обучения. Испытание: две победы над отражением ученика в Мёртвом бору. Награда: подкласс и два слота навыков.", color = muted); Subclass.entries.filter { it.base == h.heroClass }.forEach { s -> Text("${s.title} · ${Specialization.role(s)}", color = paper, fontSize = 13.sp); MainButton("Испытание: ${s.title}", canGo, { update(ActionsMentorEngine.acceptTrial(state, s)) }) } }
    }
}

@Composable
fun TrainingObjective(state: GameState, busy: Boolean, go: (Place) -> Unit) {
    val h = state.hero
    // Shown for novices and for heroes in a subclass trial; if both apply, the subclass trial text
    // wins in the heading and in the when.
    if (h != null && (h.heroClass == HeroClass.NOVICE || h.subclassTrial != null)) InfoPanel {
        Text(if (h.subclassTrial != null) "Испытание наставника" else "Первые шаги", color = gold)
        Text(
            when {
                h.subclassTrial != null -> "Отражение ученика: ${h.trialKills}/2 · Мёртвый бор"
                h.training != null -> "${MentorEngine.target(h.training).title}: ${h.trainingKills}/3 · Лагерь у ворот"
                else -> "Освой навыки в лагере. За воротами, во дворе наставников, можно взять испытание на первый класс."
            },
            color = paper, fontSize = 13.sp
        )
        // Unlike canGo, this button checks only busy and battle, not the journey or the current
        // place.
        MainButton("К наставникам", !busy && state.battle?.status != BattleStatus.ACTIVE) { go(Place.MENTORS) }
    }
}
