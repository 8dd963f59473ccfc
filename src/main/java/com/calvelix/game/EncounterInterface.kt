package com.calvelix.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay

/**
 * Top-level values keep one lambda instance per label, reused on every recomposition.
 */
private val startRouteText: @Composable () -> Unit = { Text("Начать поход?") }
/**
 * The RowScope receiver matches the content slot of Material3 buttons.
 */
private val enterButtonText: @Composable RowScope.() -> Unit = { Text("Войти") }
private val backButtonText: @Composable RowScope.() -> Unit = { Text("Назад") }

private val confirmLeaveText: @Composable () -> Unit = { Text("Завершить заход?") }

private val lossText: @Composable () -> Unit = {
    Text("Добыча останется, но для нового захода придётся снова оплатить вход.")
}

private val exitButtonText: @Composable RowScope.() -> Unit = { Text("Выйти") }

private val stayButtonText: @Composable RowScope.() -> Unit = { Text("Остаться") }

@Composable
fun SkillArtwork(skill: Skill?, modifier: Modifier = Modifier) {
    val image = skill?.let {
        rememberArtwork("skills/${ArtworkCatalog.skill(it)}.png", 256)
    }
    if (image != null) Image(image, skill?.title, modifier, contentScale = ContentScale.Fit)
    else GameGlyph(if (skill?.guarded == true) Glyph.HERO else Glyph.SKILLS, modifier, gold)
}

@Composable
fun PopulationView(state: GameState, busy: Boolean, start: (Enemy, Int?) -> Unit) {
    // Without a hero nothing is drawn.
    val hero = state.hero ?: return
    var tick by remember { mutableStateOf(DisplayClock.now()) }
    // This refreshes the tick every second so the countdowns move. Keyed on Unit, the loop starts
    // once and stops when the view leaves composition.
    LaunchedEffect(Unit) { while (true) { delay(1000); tick = DisplayClock.now() } }
    val population = PopulationEngine.population(state)
    // A readyAt of zero marks a slot whose enemy can be fought now.
    val ready = population.count { it.readyAt == 0L }
    Text("Противники: $ready / ${population.size} · пассивные", color = gold)
    Text("У каждого противника своё время возвращения. Нападение начинается только по твоему выбору.", color = muted, fontSize = 12.sp)
    val canAct = !busy && state.journey == null && hero.health > 0 && !hero.overweight && state.battle?.status != BattleStatus.ACTIVE
    population.forEachIndexed { index, spawn ->
        if (spawn.readyAt == 0L) {
            Caption("ПРОТИВНИК ${index + 1}")
            EnemyCard(spawn.enemy, hero, canAct) { start(spawn.enemy, index) }
        } else if (spawn.readyAt == IN_BATTLE) {
            // This readyAt value marks an enemy that is currently in battle
            InfoPanel { Text("${spawn.enemy.title} · В бою", color = muted) }
        } else {
            InfoPanel {
                Text("Место ${index + 1} · пусто", color = muted)
                // Remaining milliseconds are clamped at zero, then rounded up to whole seconds:
                // 1500 ms left shows 2 s, 1 ms shows 1 s, and an overdue slot shows 0 s.
                Text("Новый противник появится через ${((spawn.readyAt - tick).coerceAtLeast(0) + 999) / 1000} с", color = paper, fontSize = 13.sp)
            }
        }
    }
    if (getCurrentPlace(state) == Place.FOREST && hero.subclassTrial != null) {
        Caption("ЛИЧНОЕ ИСПЫТАНИЕ НАСТАВНИКА")
        // The trial passes a null slot index because it occupies no population slot.
        EnemyCard(Enemy.TRIAL_SHADE, hero, canAct) { start(Enemy.TRIAL_SHADE, null) }
    }
}

@Composable
fun DungeonView(state: GameState, busy: Boolean, update: (GameState) -> Unit, fight: (GameState) -> Unit, go: (Place) -> Unit) {
    val hero = state.hero ?: return
    val dungeonRun = state.dungeon
    // The active run's site wins, then the site at the current place. The crypt is used when
    // neither exists.
    val site = dungeonRun?.site ?: DungeonSite.at(getCurrentPlace(state)) ?: DungeonSite.CRYPT
    // The pair holds the chosen pass and whether it is paid with a ticket (true) or with gold
    // (false). Null means no dialog is open.
    var confirm by remember { mutableStateOf<Pair<DungeonPass, Boolean>?>(null) }
    var leaveConfirm by remember { mutableStateOf(false) }
    Heading(site.title)
    val canAct = !busy && state.journey == null && state.battle?.status != BattleStatus.ACTIVE
    if (dungeonRun != null) {
        Caption("${dungeonRun.pass.difficulty.title.uppercase()} · ${dungeonRun.pass.title}")
        Text("Пройдено комнат: ${dungeonRun.room} / ${site.rooms.size}", color = gold)
        PassDetails(dungeonRun.pass)
        // An ongoing battle replaces the room entry, so a new room cannot start mid-fight.
        if (state.battle?.status == BattleStatus.ACTIVE) MainButton("Вернуться в бой", !busy) { fight(state) }
        else if (dungeonRun.room < site.rooms.size) { InfoPanel {
            Text("Комната ${dungeonRun.room + 1} · ${site.rooms[dungeonRun.room]}", color = gold)
            val enemy = site.enemies[dungeonRun.room]
            EnemyArtwork(enemy, Modifier.size(56.dp))
            // Base health is scaled by the pass percent with integer division: 200 health at 130%
            // shows 260, and any fraction is dropped.
            Text("${enemy.title} · здоровье ${EnemyTactics.health(enemy) * dungeonRun.pass.healthPercent / 100}", color = paper)
            EnemyInfoButton(enemy, hero.luck, dungeonRun.pass)
            MainButton("Войти в комнату", canAct && hero.health > 0 && !hero.overweight) { fight(ActionsDungeonEngine.startRoom(state)) }
        } } else Text("Все комнаты пройдены. Предметы ждут ручного подбора в разделе добычи, билеты добавлены в счётчик.", color = paper)
        if (hero.overweight) Text("Сумка переполнена. Чтобы продолжить, освободи вес или заверши заход и разгрузись в городе.", color = gold)
        Text("Здоровье и мана восстанавливаются между боями. Закрытие игры сохраняет заход. Выход завершает его без возврата платы.", color = muted, fontSize = 13.sp)
        // With every room cleared, leaving needs no confirmation. Leaving early opens the dialog
        // first.
        MainButton(if (dungeonRun.room == site.rooms.size) "Завершить поход" else "Покинуть подземелье", canAct) {
            if (dungeonRun.room == site.rooms.size) update(ActionsDungeonEngine.leave(state)) else leaveConfirm = true
        }
    } else if (getCurrentPlace(state) != site.gate) {
        Text("Заход завершён. Для нового входа поговори с привратником.", color = muted)
        MainButton("К привратнику", canAct) { go(site.gate) }
    } else {
        Caption("ПРИВРАТНИК · ${site.title.uppercase()}")
        Text("${site.rooms.size} комнат. Вход с ${site.minLevel}-го уровня. Оплата золотом или одним билетом выбранного вида.", color = paper)
        Text("Золото: ${hero.gold} · уровень: ${hero.level}", color = gold)
        Text("Билеты выпадают только внутри: шанс 12% за комнату, один гарантирован с босса. Сложность билета совпадает со сложностью пройденного данжа. Билеты не занимают вес.", color = muted, fontSize = 13.sp)
        site.passes.forEach { pass -> InfoPanel {
            Text("${pass.difficulty.title} · ${pass.title}", color = gold); PassDetails(pass)
            val bossChances = BossLoot.chances(pass, hero.luck)
            if (site == DungeonSite.CRYPT) Text("Добыча босса: меч ${chanceText(bossChances.weapon)} · щит ${chanceText(bossChances.shield)}", color = muted, fontSize = 12.sp)
            if (site != DungeonSite.CRYPT) Text("Особая добыча босса: ${chanceText(EndgameLoot.chance(pass, hero.luck))}", color = muted, fontSize = 12.sp)
            val count = hero.tickets[pass] ?: 0
            Text("Билетов: $count", color = paper)
            val canEnter = hero.level >= site.minLevel && hero.health > 0 && !hero.overweight
            // The gold entry is offered only for paid passes. The ticket entry is always shown but
            // needs at least one ticket.
            if (pass in site.paidPasses) MainButton("Войти за ${site.fee(pass)} золота", canAct && canEnter && hero.gold >= site.fee(pass)) { confirm = pass to false }
            MainButton("Использовать билет", canAct && canEnter && count > 0) { confirm = pass to true }
        } }
    }
    if (site == DungeonSite.CRYPT) BossLootPreview(state, dungeonRun?.pass, busy, update) else EndgameLootPreview(state, site, dungeonRun?.pass, busy, update)
    confirm?.let { (pass, ticket) -> AlertDialog(
        onDismissRequest = { confirm = null },
        title = { Text("Входной билет") },
        text = { Text("${pass.title} · ${pass.difficulty.title}. Будет списано: ${if (ticket) "1 билет" else "${site.fee(pass)} золота"}. Выход и поражение завершают заход. Уже полученная добыча остаётся.") },
        confirmButton = { TextButton(onClick = { confirm = null; update(ActionsDungeonEngine.enter(state, pass, ticket)) }) { Text("Войти") } },
        dismissButton = { TextButton(onClick = { confirm = null }) { Text("Отмена") } }
    ) }
    if (leaveConfirm) AlertDialog(
        onDismissRequest = { leaveConfirm = false },
        title = { Text("Покинуть подземелье?") },
        text = { Text("Заход завершится полезным выходом: оплата и пройденные комнаты не возвращаются.") },
        confirmButton = { TextButton(onClick = { leaveConfirm = false; update(ActionsDungeonEngine.leave(state)) }) { Text("Уйти") } },
        dismissButton = { TextButton(onClick = { leaveConfirm = false }) { Text("Остаться") } }
    )
}

@Composable fun PassDetails(pass: DungeonPass) {
    // The loot bonus is a percent turned into a multiplier, so 25 shows ×1.25.
    Text("Золото +${pass.goldBonus}% · шансы каждой находки ×${1.0 + pass.lootBonus / 100.0}", color = gold, fontSize = 13.sp)
    if (pass.strong) Text("Средняя сложность: базовые здоровье врагов +30%, урон +20%.", color = muted, fontSize = 12.sp)
    pass.affixes.forEach { affix -> Text("${affix.title}: ${pass.description(affix)}", color = paper, fontSize = 12.sp) }
}
