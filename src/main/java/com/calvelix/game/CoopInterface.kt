/*
 * Draws the group-play screens from a server JSON snapshot: a button that opens the location, a
 * location screen with group battles and dropped loot, and the screen for a shared fight.
 * FieldView reads "battles", "selfId", "current", "dungeonRun" and "loot". It passes each choice
 * to update, either as a screen name or as a state returned by GameCommands.request with
 * "coopJoin" or "lootPick". CoopBattleView combines the "current" battle object with the local
 * GameState, remembers the chosen ally per battle id, and reports potions and skills through
 * onAction with a target id and the round. Both views run a local clock loop in LaunchedEffect, so
 * countdowns redraw without new server data.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.json.JSONArray
import org.json.JSONObject

/**
 * A full-width button that only calls open; the caller decides what opening the location does.
 */
@Composable
internal fun FieldAccess(open: () -> Unit) {
    OutlinedButton(open, Modifier.fillMaxWidth()) {
        Text("🌍 Локация")
    }
}

/**
 * Shows only a refresh hint when data is null. busy disables every action, and update always gets
 * a state plus the name of the screen to show next.
 */
@Composable
internal fun FieldView(
    state: GameState,
    data: JSONObject?,
    busy: Boolean,
    update: (GameState, String) -> Unit,
) {
    if (data == null) {
        Text("Обнови данные с сервера.", color = muted)
        return
    }
    // getJSONArray and getString throw if these keys are missing. "current" is optional, and a
    // null value means the player is not in a server battle, which several buttons below require.
    val battles = data.getJSONArray("battles")
    val selfId = data.getString("selfId")
    val current = data.optJSONObject("current")
    // The dungeon entry only switches to the "dungeon" screen; no server request is built here.
    if (data.optJSONObject("dungeonRun") != null) {
        MainButton("Групповой поход · комнаты и готовность", !busy) {
            update(state, "dungeon")
        }
    }

    SectionTitle("В бою")
    if (battles.length() == 0) {
        Text("Сейчас нет доступных боёв твоей группы.", color = muted)
    }
    for (i in 0 until battles.length()) {
        val row = battles.getJSONObject(i)
        val players = row.getJSONArray("players")
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = panel) {
            Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                Text(row.getString("enemyTitle"), color = gold)
                Text(
                    "${row.getString("placeTitle")} · ${row.getInt("hp")}/${row.getInt("maxHp")} ОЗ",
                    color = paper,
                    fontSize = 13.sp,
                )
                for (p in 0 until players.length()) {
                    val player = players.getJSONObject(p)
                    Row(verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        GuildEmblem(player.optInt("emblem", -1))
                        Text(player.getString("name"), color = muted, fontSize = 13.sp)
                    }
                }
                // With no current battle the safe call gives null, so the comparison is false and
                // the join branch is drawn.
                if (current?.getString("id") == row.getString("id")) {
                    MainButton("Вернуться в бой", !busy) { update(state, "battle") }
                } else {
                    val localBattle = state.battle
                    // Joining is blocked by any one of these: an active local battle, a journey,
                    // standing in another place, a battle that already has 4 or more players, or a
                    // non-null runId. For example, a battle with 4 players always shows a disabled
                    // button.
                    val waiting = localBattle?.status == BattleStatus.ACTIVE ||
                        state.journey != null ||
                        getCurrentPlace(state).name != row.getString("place") ||
                        players.length() >= 4 ||
                        !row.isNull("runId")
                    MainButton("Присоединиться", !busy && current == null && !waiting) {
                        update(GameCommands.request(state, "coopJoin", "id" to row.getString("id")), "battle")
                    }
                }
            }
        }
    }

    SectionTitle("Добыча на локации")
    // Without a hero, both the weight line and the inventory button are left out.
    state.hero?.let { hero ->
        Text(
            "Вес: ${weightText(hero.carriedWeight)} / ${weightText(hero.carryingCapacity)}",
            color = gold,
            fontSize = 13.sp,
        )
        OutlinedButton({ update(state, "inventory") }, Modifier.fillMaxWidth(), enabled = !busy && current == null && state.journey == null) {
            Text("🎒 Взять добычу в снаряжении")
        }
    }
    Text(
        "Первые 5 минут вещь защищена для владельца. Затем её могут подобрать остальные участники этого боя из той же группы.",
        color = muted,
        fontSize = 12.sp,
    )
    val loot = data.getJSONArray("loot")
    if (loot.length() == 0) Text("Доступной добычи здесь нет.", color = muted)
    // The remembered clock ticks once a second. The loop is cancelled when the view leaves
    // composition, and each tick recomposes the countdowns.
    var now by remember { mutableStateOf(DisplayClock.now()) }
    LaunchedEffect(Unit) {
        while (true) {
            delay(1000)
            now = DisplayClock.now()
        }
    }
    for (i in 0 until loot.length()) {
        val row = loot.getJSONObject(i)
        val item = Items.get(row.getString("item"))
        // Rounds up to whole seconds: 1500 ms left gives (1500+999)/1000 = 2, while -500 ms gives
        // 499/1000 = 0. The coerce step keeps negative results at 0.
        val remaining = ((row.getLong("unlockAt") - now + 999L) / 1000L).coerceAtLeast(0L)
        Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(12.dp), color = panel) {
            Row(Modifier.padding(10.dp), verticalAlignment = androidx.compose.ui.Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                ItemArtwork(item, Modifier.size(48.dp))
                Column(Modifier.weight(1f)) {
                    Text(item.title, color = gold, fontSize = 14.sp)
                    Text("${item.quality.title} · ${weightText(item.weightGrams)}", color = muted, fontSize = 12.sp)
                    Text("Владелец: ${row.getString("owner")}", color = paper, fontSize = 12.sp)
                    // Shown as minutes:seconds with zero padding, so 125 s reads "2:05".
                    Text(
                        if (remaining > 0) "Защита: ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')}" else "Защита завершена",
                        color = muted,
                        fontSize = 11.sp,
                    )
                    Text(item.bonuses, color = gold, fontSize = 11.sp)
                    Text(item.description, color = muted, fontSize = 11.sp, maxLines = 3)
                    // Picking up needs no busy state, no current or active local battle, and no
                    // journey. The player must also own the item or wait until the protection
                    // countdown reaches 0. After the request the view stays on "field".
                    OutlinedButton({ update(GameCommands.request(state, "lootPick", "id" to row.getString("id")), "field") }, enabled = !busy && current == null && state.battle?.status != BattleStatus.ACTIVE && state.journey == null && (row.getString("ownerId") == selfId || remaining == 0L)) {
                        Text("Подобрать")
                    }
                }
            }
        }
    }
    // The notice depends only on the count reaching 100; the loop above draws every row it gets.
    if (loot.length() >= 100) Text("Показаны первые 100 предметов. После подбора появятся следующие.", color = muted, fontSize = 12.sp)
}

/**
 * Renders nothing if the hero, the local battle, or the player's own entry in current.players is
 * missing. onAction gets (skill or potion id, target id, round), onField leaves to the location,
 * and onRetreat handles retreat.
 */
@Composable
internal fun CoopBattleView(
    state: GameState,
    world: JSONObject,
    busy: Boolean,
    modifier: Modifier,
    onAction: (Int?, String, Int) -> Unit,
    onField: () -> Unit,
    onRetreat: () -> Unit,
) {
    val current = world.getJSONObject("current")
    val hero = state.hero ?: return
    val battle = state.battle ?: return
    val selfId = world.getString("selfId")
    val players = current.getJSONArray("players")
    val round = current.getInt("round")
    // The player's own entry is found by matching selfId; if it is not in the list, the screen
    // returns without drawing.
    val self = (0 until players.length()).map { players.getJSONObject(it) }.firstOrNull { it.getString("id") == selfId } ?: return
    var now by remember { mutableStateOf(DisplayClock.now()) }
    val currentId = current.getString("id")
    // Keyed on the battle id, so a new battle resets the ally target to the player. Within one
    // battle the choice survives server refreshes.
    var target by remember(currentId) { mutableStateOf(selfId) }
    // A 200 ms tick keeps the turn countdown and progress bar close to the server deadline.
    LaunchedEffect(Unit) {
        while (true) {
            delay(200)
            now = DisplayClock.now()
        }
    }
    // Clamped to 0..20 to match the 20-second bar. A deadline 25 s away shows 20 and a full bar; a
    // past deadline shows 0, and then canAct is false.
    val seconds = ((current.getLong("deadline") - now + 999L) / 1000L).coerceIn(0L, 20L)
    // Acting needs all of these: the "players" phase, no choice sent yet this round, having joined
    // by this round, HP above 0, and time left.
    val canAct = !busy && current.getString("phase") == "players" && !self.getBoolean("chosen") &&
        self.getInt("joinRound") <= round && self.getInt("hp") > 0 && seconds > 0L

    Column(modifier.fillMaxWidth().padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = androidx.compose.ui.Alignment.Top) {
            TextButton(onField) { Text("🌍 Локация") }
            // Retreat is disabled while busy; the location button always stays enabled.
            TextButton(onRetreat, enabled = !busy) { Text("🚪 Отступить") }
        }
        CombatStatusPanel(
            hero = hero,
            playerHp = self.getInt("hp"),
            energy = battle.energy,
            enemy = battle.enemy,
            enemyHp = current.getInt("hp"),
            enemyMaxHp = current.getInt("maxHp"),
            dungeonPass = battle.dungeonPass,
            lootLuck = current.optInt("lootLuck", hero.luck),
        )
        // Any phase other than "enemy" is labelled as the group's turn.
        Text("Раунд $round · $seconds с · ${if (current.getString("phase") == "enemy") "Ход противника" else "Ход группы"}", color = paper, fontSize = 13.sp)
        LinearProgressIndicator(progress = { seconds / 20f }, modifier = Modifier.fillMaxWidth().height(3.dp), color = gold, trackColor = panel)
        // The first matching case wins, so being knocked out hides every other message, including
        // a pending join or the enemy's phase.
        val status = when {
            self.getInt("hp") <= 0 -> "Ты выведен из боя. Союзники продолжают сражение."
            self.getInt("joinRound") > round -> "Ты начнёшь действовать со следующего раунда."
            current.getString("phase") == "enemy" -> "Противник готовит действие."
            self.getBoolean("chosen") -> "Навык выбран. Ожидаем остальных участников."
            else -> "Выбери навык. Пропуск таймера — бездействие."
        }
        Text(status, color = muted, fontSize = 12.sp)

        LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
            item { Text("Цель союзника", color = gold, fontSize = 13.sp) }
            items(players.length()) { index ->
                val player = players.getJSONObject(index)
                // Only living players who have already joined this round can be picked as the ally
                // target.
                val playerCanTarget = player.getInt("hp") > 0 && player.getInt("joinRound") <= round
                OutlinedButton({ target = player.getString("id") }, Modifier.fillMaxWidth(), enabled = playerCanTarget) {
                    GuildEmblem(player.optInt("emblem", -1), Modifier.size(22.dp))
                    val mark = if (target == player.getString("id")) "✓ " else ""
                    Text("$mark${player.getString("name")} · ${player.getInt("hp")}/${player.getInt("maxHp")} ОЗ${if (player.getBoolean("chosen")) " · готов" else ""}", fontSize = 12.sp)
                }
            }
            item { Text("Последние события", color = gold, fontSize = 13.sp) }
            val log = current.getJSONArray("log")
            // Entry 0 is drawn in the brighter colour and all the others are muted.
            items(log.length()) { index -> Text(log.getString(index), color = if (index == 0) paper else muted, fontSize = 12.sp) }
        }
        Text("Атаки направлены на врага; лечение и защита — на выбранного союзника.", color = muted, fontSize = 11.sp)

        // Potions are always sent with the player's own id as target.
        PotionBattleButton(state, canAct) { potion -> onAction(potion, selfId, round) }
        val slots = getCombatSlots(state)
        // Slots come in rows of four. A shorter last row still gets equal-weight buttons, so its
        // buttons are wider.
        for (row in slots.chunked(4)) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = androidx.compose.ui.Alignment.Top) {
                for (skillId in row) {
                    // A skill goes to the chosen ally only if it does no damage and heals, guards,
                    // or has the BARRIER or PURIFY effect. Any damage, or an unresolved skill,
                    // sends the player's own id.
                    val skill = skillId?.let { combatSkill(state, it) }
                    // Поддерживающие навыки применяются к выбранному союзнику, остальные — к себе
                    val skillTarget = if (skill == null || skill.damage != 0 || (skill.healing <= 0 && !skill.guarded && skill.effect !in listOf(SkillEffect.BARRIER, SkillEffect.PURIFY))) selfId else target
                    OutlinedButton(
                        onClick = { skillId?.let { onAction(it, skillTarget, round) } },
                        modifier = Modifier.weight(1f),
                        enabled = canAct && when {
                            // Slot -1 needs only canAct. An empty slot or an id that combatSkill
                            // cannot resolve stays disabled.
                            skillId == null -> false
                            skillId == -1 -> true
                            skill == null -> false
                            // Not enough energy or a cooldown that this action does not end disables
                            // the skill.
                            battle.energy < skill.cost -> false
                            (battle.cooldowns[skillId] ?: 0) > 1 -> false
                            else -> true
                        },
                        contentPadding = PaddingValues(4.dp),
                    ) {
                        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally) {
                            SkillArtwork(skill, Modifier.size(28.dp))
                            // Uses the skill title if there is one. Otherwise slot -1 is labelled
                            // by hero.usesMana, and other slots read as empty.
                            Text(skill?.title ?: if (skillId == -1) if (hero.usesMana) "Сосредоточение" else "Стойка" else "Пусто", fontSize = 10.sp, maxLines = 2)
                            // A missing cooldown entry is shown as 0.
                            if (skill != null) Text("${skill.cost} · КД ${battle.cooldowns[skillId] ?: 0}", fontSize = 9.sp)
                        }
                    }
                }
            }
        }
    }
}
