/*
 * Compose screens for the game world: a section heading, a header with the hero's name, class,
 * level and stats, a bottom tab bar, a tappable location card, and the battle screen. The
 * composables read Hero, Battle and GameState and hand every user choice back through callbacks
 * (onMenu, onNavigate, onClick, onAction, onLeave, onRetreat). They keep no game state of their
 * own beyond a display clock and scroll positions. While a battle is ACTIVE, the header and battle
 * screen show the battle's health and energy. The turn countdown comes from comparing
 * battle.turnDeadline with a clock polled every 100 ms.
 */
package com.calvelix.game

import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Draws the title in upper case in Gold, with a faint Gold divider six dp below it, spanning the
 * full width.
 */
@Composable
fun SectionTitle(title: String) {
    Column(Modifier.fillMaxWidth()) {
        Text(title.uppercase(), color = Gold, fontSize = 14.sp, letterSpacing = 0.sp)
        HorizontalDivider(Modifier.padding(top = 6.dp), color = Gold.copy(alpha = 0.25f))
    }
}

/**
 * The name row and menu button are always drawn; compact only drops the stats row. Maximum health
 * and maximum resource always come from the hero, even during a fight.
 */
@Composable
fun WorldHeader(hero: Hero, battle: Battle?, onMenu: () -> Unit, compact: Boolean = false) {
    Column(Modifier.fillMaxWidth().background(Panel).padding(horizontal = 12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f).padding(vertical = 8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                    GuildEmblem(LocalGuildEmblem.current)
                    Text(hero.name, color = Paper, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                }
                Text("${hero.classTitle} · ${hero.level} ур.",
                    color = Gold, fontSize = 14.sp)
            }
            TextButton(onClick = onMenu) { Text("Меню", color = Paper) }
        }
        // During an active fight the bars show the battle's values instead of the hero's.
        val fight = battle?.takeIf { it.status == BattleStatus.ACTIVE }
        // With compact true the header shrinks to the name and class lines, which leaves more
        // height for the screen below.
        if (!compact) Row(Modifier.fillMaxWidth().padding(bottom = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            Text("ОЗ ${fight?.playerHealth ?: hero.health}/${hero.maxHealth}", color = Color(0xFFB7CEA7), fontSize = 14.sp)
            // The current value is battle energy during an active fight and hero.mana otherwise,
            // always measured against hero.maxResource. For example, energy 3 with maxResource 10
            // reads "… 3/10".
            Text("${hero.resourceName} ${fight?.energy ?: hero.mana}/${hero.maxResource}", color = Color(0xFFACBEDC), fontSize = 12.sp)
            Text("${hero.gold} зол.", color = Gold, fontSize = 14.sp)
        }
    }
}

/**
 * The tab keys are the screen names passed to onNavigate; screen is the current screen key.
 * partyInvites only affects the badge on the party tab.
 */
@Composable
fun WorldTabs(screen: String, partyInvites: Int = 0, onNavigate: (String) -> Unit) {
    val tabs = listOf(
        "location" to "Мир", "hero" to "Герой", "inventory" to "Сумка",
        "skills" to "Навыки", "quests" to "Задания", "chat" to "Чат",
        "party" to "Группа",
    )
    Row(Modifier.fillMaxWidth().background(Background), verticalAlignment = Alignment.Top) {
        // The world tab also stays highlighted on its sub-screens. For example, screen "battle" or
        // "merchant" marks the "location" tab active, even though no tab has that key.
        tabs.forEach { (key, label) ->
            val active = screen == key || (key == "location" && screen in listOf("enemies", "battle", "city", "storage", "merchant", "watch", "mentors", "dungeon", "field"))
            TextButton(
                onClick = { onNavigate(key) },
                modifier = Modifier.weight(1f),
                shape = RoundedCornerShape(0.dp),
                contentPadding = PaddingValues(horizontal = 2.dp),
                colors = ButtonDefaults.textButtonColors(containerColor = if (active) Color(0xFF422730) else Color.Transparent)
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(5.dp)) {
                    if (key == "party") {
                        // The badge is drawn only for a positive count, so zero or negative
                        // invites show a bare icon.
                        BadgedBox(badge = { if (partyInvites > 0) Badge { Text(partyInvites.toString()) } }) {
                            GameGlyph(Glyph.PARTY, Modifier.size(25.dp), if (active) Gold else Muted)
                        }
                    } else if (key == "chat") {
                        GameGlyph(Glyph.CHAT, Modifier.size(25.dp), if (active) Gold else Muted)
                    } else {
                        // Only "skills" reaches the else branch here, because party and chat are
                        // handled above.
                        GameGlyph(
                            when (key) {
                                "location" -> Glyph.WORLD; "hero" -> Glyph.HERO
                                "inventory" -> Glyph.BAG; "quests" -> Glyph.QUEST
                                else -> Glyph.SKILLS
                            }, Modifier.size(25.dp), if (active) Gold else Muted
                        )
                    }
                    // maxLines = 1 keeps every label on a single line, since each tab gets an
                    // equal weight(1f) share of the row.
                    Text(label, color = if (active) Gold else Muted, fontSize = 11.sp, maxLines = 1)
                }
            }
        }
    }
}

/**
 * The glyph is chosen by exact title text, and any unmatched title falls back to Glyph.ROAD. When
 * enabled is false, the Surface ignores taps and only the glyph turns Muted; the texts keep their
 * colours.
 */
@Composable
fun LocationRow(title: String, description: String, action: String, enabled: Boolean = true, onClick: () -> Unit) {
    Surface(onClick = onClick, modifier = Modifier.fillMaxWidth(), enabled = enabled,
        shape = RoundedCornerShape(12.dp), color = Panel, border = BorderStroke(1.dp, Gold.copy(alpha = 0.18f))) {
        Row(Modifier.padding(14.dp), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
            GameGlyph(
                when (title) {
                    "Последний очаг" -> Glyph.CITY
                    "Лавка скупщика" -> Glyph.COIN
                    "Склад убежища" -> Glyph.CHEST
                    "Сторожка Варна" -> Glyph.QUEST
                    else -> Glyph.ROAD
                }, Modifier.size(48.dp), if (enabled) Gold else Muted
            )
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(title, color = Paper, fontSize = 16.sp)
                Text(description, color = Muted, fontSize = 14.sp)
            }
            // The action label sits at the right end, after the weighted text column has taken the
            // remaining width.
            Text("$action ›", color = Gold, fontSize = 12.sp, modifier = Modifier.padding(start = 8.dp))
        }
    }
}

/**
 * Fills the bar with health / maximum, computed in Float so that 30 / 120 gives 0.25 rather than
 * integer 0. The result is clamped to 0..1, so health above maximum draws a full bar and negative
 * health an empty one.
 */
@Composable
private fun HealthStrip(name: String, health: Int, maximum: Int, modifier: Modifier, tint: Color) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(4.dp)) {
        Text(name, color = Paper, fontSize = 13.sp, maxLines = 2)
        LinearProgressIndicator(progress = { (health.toFloat() / maximum).coerceIn(0f, 1f) }, modifier = Modifier.fillMaxWidth().height(5.dp), color = tint, trackColor = Panel)
        Text("$health / $maximum ОЗ", color = Muted, fontSize = 11.sp)
    }
}

/**
 * Draws the running or finished battle from state. It shows a top bar, a status panel with
 * countdown and expected enemy reply, a tactic preview, a timer bar, a scrollable log, and then
 * either the skill grid or a single return button. onAction receives the chosen slot index, and
 * the potion button shares onAction.
 */
@Composable
fun BattleView(
    state: GameState, busy: Boolean, modifier: Modifier,
    onAction: (Int) -> Unit, onLeave: () -> Unit, onRetreat: () -> Unit
) {
    // With no hero or no battle in state, nothing is drawn at all.
    val hero = state.hero ?: return
    val battle = state.battle ?: return
    val active = battle.status == BattleStatus.ACTIVE
    // remember keeps the clock state across recompositions; only the effect below updates it.
    val clock = remember { mutableStateOf(DisplayClock.now()) }
    // The effect is keyed on the deadline, so a new turn deadline restarts the polling loop. The
    // loop itself runs until BattleView leaves composition.
    val deadline = battle.turnDeadline
    // Ticks the displayed clock so the turn timer counts down.
    LaunchedEffect(deadline) { while (true) { clock.value = DisplayClock.now(); delay(100) } }
    // Adding 999 before dividing rounds the remaining milliseconds up to whole seconds: 4001 ms
    // gives 5 and 1 ms gives 1. A passed deadline clamps to 0, and anything above 20 s clamps to
    // 20.
    val remainingSeconds = ((battle.turnDeadline - clock.value + 999) / 1000).coerceIn(0L, 20L).toInt()
    // acting gates the potion and skill buttons. It is true only on the player's turn of an active
    // battle, with no request in flight and time left on the clock.
    val acting = active && !battle.enemyTurn && !busy && remainingSeconds > 0
    BoxWithConstraints(modifier = modifier.fillMaxWidth()) {
    // Below 410 dp of height the whole column scrolls, so the log takes a fixed 160 dp instead of
    // sharing leftover space through weight.
    val compact = maxHeight < 410.dp
    Column(
        modifier = if (compact) Modifier.fillMaxSize().verticalScroll(rememberScrollState()) else Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.Start
    ) {
        Row(Modifier.fillMaxWidth().background(Panel).padding(horizontal = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back label names the crypt when a dungeon is in progress and the world
            // otherwise; both call onLeave.
            TextButton(onClick = onLeave) { Text(if (state.dungeon != null) "‹ Склеп" else "‹ Мир") }
            Text("BLACK PROPHECY", Modifier.weight(1f), color = Paper, fontSize = 14.sp, fontWeight = FontWeight.Bold)
            // Surrender is offered only while the battle is ACTIVE.
            if (active) TextButton(onClick = onRetreat) { Text("Сдаться") }
        }
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            CombatStatusPanel(hero, battle.playerHealth, battle.energy, battle.enemy, battle.enemyHealth,
                battle.maximumEnemyHealth, battle.dungeonPass)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Text(if (battle.enemyTurn) "Ход противника" else "Твой ход", color = Gold, fontSize = 13.sp)
                Text("Раунд ${battle.round}", color = Muted, fontSize = 13.sp)
                // During the last five seconds the countdown turns red; a finished battle shows
                // its end text instead.
                Text(if (active) "$remainingSeconds с" else "Завершён", color = if (active && remainingSeconds <= 5) Color(0xFFFFA398) else Gold, fontSize = 15.sp)
            }
            Text(
                when {
                    active -> {
                        val hit = BattleEngine.hitChance(hero, battle.enemy)
                        val enemyDamage = if (battle.tactical) EnemyTactics.damage(battle) else battle.enemyDamage
                        // The enemy's reply is scaled by the dungeon pass percent with integer
                        // arithmetic: 40 * 150 / 100 = 60, and 7 * 150 / 100 = 10. Without a pass
                        // the factor is 100, so the damage is unchanged.
                        val effectiveEnemyDamage = enemyDamage * (battle.dungeonPass?.damagePercent ?: 100) / 100
                        val tag = EnemyTactics.damageType(battle).title.lowercase()
                        "Физ. попадание $hit% · Магия без промаха\nОтвет: $effectiveEnemyDamage · $tag"
                    }
                    battle.status == BattleStatus.VICTORY ->
                        "Победа · +${battle.enemy.experience} опыта · +${(battle.enemy.goldReward * (100 + (battle.dungeonPass?.goldBonus ?: 0)) / 100)} золота"
                    // A DEFEAT whose log holds any entry starting with "Победа!" is shown as a
                    // group win with reward, not as a plain loss.
                    battle.status == BattleStatus.DEFEAT ->
                        if (battle.log.any { it.startsWith("Победа!") }) "Группа победила · награда начислена · возвращение в город"
                        else "Поражение · без награды"
                    else -> "Отступление · без награды"
                },
                color = Gold,
                fontSize = 12.sp
            )
            // The weakened count is shown one lower than stored, so 3 displays as 2 and a value of
            // 1 is not listed at all.
            val injuries = buildList {
                if (battle.dotTurns > 0) add("Рана: ${battle.dotTurns} х.")
                if (battle.exposedTurns > 0) add("Уязвимость: ${battle.exposedTurns} х.")
                if (battle.weakenedTurns > 1) add("Ослабление: ${battle.weakenedTurns - 1} х.")
            }
            // The injury line appears only while the battle is active and at least one counter
            // applies.
            if (active && injuries.isNotEmpty()) Text(injuries.joinToString(" · "), color = Muted, fontSize = 11.sp)
        }
        // Tactical battles also preview the enemy's next move and its own status counters; these
        // lines sit outside the padded status column.
        if (active && battle.tactical) {
            val tactic = EnemyTactics.move(battle)
            Text("Готовит: ${tactic.title} · $remainingSeconds с", color = Gold, fontSize = 13.sp)
            Text(tactic.description, color = Muted, fontSize = 11.sp)
            if (battle.bleedTurns > 0) Text("Кровотечение: ${battle.bleedTurns} х.", color = Gold, fontSize = 11.sp)
            if (battle.frozenTurns > 0) Text("Враг скован льдом", color = Gold, fontSize = 11.sp)
            if (battle.barrierTurns > 0) Text("Барьер: ${battle.barrierTurns} х. · −40% урона ударов", color = Gold, fontSize = 11.sp)
            if (battle.enemyWard) Text("Враг под защитой", color = Gold, fontSize = 11.sp)
        }
        // The bar shows the share of BattleClock.TURN_MILLIS still left before the deadline,
        // clamped to 0..1. Once the battle ends, a divider replaces it.
        if (active) LinearProgressIndicator(
            progress = { ((battle.turnDeadline - clock.value) / BattleClock.TURN_MILLIS.toFloat()).coerceIn(0f, 1f) },
            Modifier.fillMaxWidth().height(4.dp), color = if (remainingSeconds <= 5) Color(0xFFCC626A) else Gold, trackColor = Panel
        ) else HorizontalDivider(color = Gold.copy(alpha = 0.2f))
        // This scroll state belongs to the log alone; the compact outer scroll uses its own state.
        val logState = rememberScrollState()
        // Newest entries are on top, so bring the log back to its start when it changes.
        LaunchedEffect(battle.log) { logState.animateScrollTo(0) }
        Column(
            (if (compact) Modifier.height(160.dp) else Modifier.weight(1f)).fillMaxWidth().verticalScroll(logState).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("ЖУРНАЛ БОЯ · НОВОЕ СВЕРХУ", color = Muted, fontSize = 11.sp)
            // Entry 0 is the newest and is drawn in Paper; all older entries are Muted.
            battle.log.forEachIndexed { index, entry ->
                Text(entry, color = if (index == 0) Paper else Muted, fontSize = 14.sp, lineHeight = 21.sp)
                HorizontalDivider(color = Panel)
            }
        }
        Column(
            Modifier.fillMaxWidth().background(Panel).padding(10.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp)
        ) {
            // A finished battle offers only the return button, disabled while busy. return@Column
            // skips the turn prompt and the skill grid.
            if (!active) {
                MainButton("К локациям", !busy, onLeave)
                return@Column
            }

            Text(
                when {
                    // The enemy's turn takes priority over the countdown; a player turn with 0
                    // seconds left reads as time expired.
                    battle.enemyTurn -> "Ход противника · $remainingSeconds с"
                    remainingSeconds > 0 -> "Твой ход · выбери действие"
                    else -> "Время вышло…"
                },
                color = Gold,
                fontSize = 12.sp
            )
            // The potion button receives the same acting flag as the skills, so it is blocked
            // under the same conditions.
            PotionBattleButton(state, acting, onAction)
            // Slots are laid out in rows of four. A null slot becomes an empty, disabled cell
            // labelled "Пусто".
            getCombatSlots(state).chunked(4).forEach { row ->
                Row(
                    Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    row.forEach { slot ->
                        val skill = slot?.let { combatSkill(state, it) }
                        val cooldown = slot?.let { battle.cooldowns[it] } ?: 0
                        // A cooldown of 1 still counts as usable. A healing skill needs missing
                        // health unless it is guarded. The weapon check is skipped under a legacy
                        // loadout. Slot -1 is blocked for mana users whose energy is already at
                        // maxResource.
                        val usable = acting && cooldown <= 1 && skill != null && battle.energy >= skill.cost &&
                            (skill.healing == 0 || skill.guarded || battle.playerHealth < hero.maxHealth) &&
                            (battle.legacyLoadout != null || SubclassSkills.usable(hero, slot)) &&
                            (slot != -1 || !hero.usesMana || battle.energy < hero.maxResource)
                        // A tap passes the slot index to onAction; a null slot does nothing, and
                        // it is disabled anyway.
                        Surface(
                            onClick = { slot?.let(onAction) }, enabled = usable,
                            modifier = Modifier.weight(1f).heightIn(min = 86.dp), shape = RoundedCornerShape(8.dp),
                            color = if (usable) Color(0xFF49313B) else Background,
                            border = BorderStroke(1.dp, Gold.copy(alpha = 0.3f))
                        ) {
                            Column(
                                Modifier.padding(5.dp), verticalArrangement = Arrangement.spacedBy(4.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                SkillArtwork(skill, Modifier.size(28.dp))
                                Text(
                                    skill?.title ?: "Пусто",
                                    color = if (usable) Paper else Muted,
                                    fontSize = 10.sp,
                                    lineHeight = 12.sp,
                                    maxLines = 3
                                )
                                // This hint follows SubclassSkills.usable alone, so it still shows
                                // under a legacy loadout, where the button itself may be enabled.
                                if (skill != null && !SubclassSkills.usable(hero, slot)) {
                                    Text("Нужно оружие", color = Gold, fontSize = 10.sp)
                                }
                                // A positive cooldown replaces the cost label. A skill at cooldown
                                // 1 therefore shows "КД: 1" while still clickable.
                                if (skill != null) {
                                    Text(
                                        if (cooldown > 0) "КД: $cooldown" else "${skill.cost}",
                                        color = Gold,
                                        fontSize = 10.sp
                                    )
                                }
                            }
                        }
                    }
                    // The last row is padded with weighted spacers so its cells keep a quarter
                    // width. For example, six slots give a second row of two cells and two
                    // spacers.
                    repeat(4 - row.size) { Spacer(Modifier.weight(1f)) }
                }
            }
            // The stated 20-second limit matches the upper clamp on remainingSeconds.
            Text(
                "Лимит хода — 20 секунд. Противник может действовать раньше. Выход с экрана не останавливает бой.",
                color = Muted, fontSize = 11.sp
            )
        }
    }
    }
}
