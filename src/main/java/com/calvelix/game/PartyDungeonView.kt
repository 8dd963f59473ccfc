/*
 * Draws the group-dungeon screen from the `dungeonRun` object in the world JSON. When a run
 * exists, it shows the lobby, the run in progress or the finished run, and each member's ready or
 * health state. It also offers the player join, ready, start and leave actions that fit their
 * role. When the player is not in the run, it can also offer a lobby-creation panel at the gate
 * and the solo `DungeonView`. Run commands go through `send`, which wraps `GameCommands.request`
 * and routes the result to the "dungeon" screen. Three remembered states (`pendingCreate`,
 * `showStart`, `showLeave`) hold a confirmation dialog open so that creating, entering from the
 * lobby or leaving waits for the player to confirm.
 */
package com.calvelix.game

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.sp
import org.json.JSONObject

@Composable
fun PartyDungeonView(state: GameState, world: JSONObject?, busy: Boolean, update: (GameState, String) -> Unit, go: (Place) -> Unit) {
    // Builds a request from the current state, the action name and key/value pairs, then hands it
    // to `update` tagged "dungeon".
    fun send(action: String, vararg values: Pair<String, Any?>) = update(GameCommands.request(state, action, *values), "dungeon")
    // Uses the site of the active dungeon first, otherwise the site at the current place; it stays
    // null away from any dungeon site.
    val site = state.dungeon?.site ?: DungeonSite.at(getCurrentPlace(state))
    // The Boolean says whether the lobby is paid with a ticket (true) or with gold (false); any
    // non-null value opens the create dialog at the bottom.
    var pendingCreate by remember { mutableStateOf<Pair<DungeonPass, Boolean>?>(null) }
    var showLeave by remember { mutableStateOf(false) }
    var showStart by remember { mutableStateOf(false) }
    val dungeonRun = world?.optJSONObject("dungeonRun")
    val selfId = world?.optString("selfId")
    val players = dungeonRun?.getJSONArray("players")
    // Finds this player's entry by matching each player's `id` to `selfId`; it stays null when
    // there is no run or the player has not joined it.
    val self = players?.let { array -> (0 until array.length()).map(array::getJSONObject).firstOrNull { it.getString("id") == selfId } }
    if (dungeonRun != null) {
        // Reads the pass by enum name; `valueOf` throws if the JSON holds a name the enum lacks.
        val pass = DungeonPass.valueOf(dungeonRun.getString("pass"))
        val phase = dungeonRun.getString("phase")
        val room = dungeonRun.getInt("room")
        val lobby = phase == "lobby"
        val complete = phase == "complete"
        // The run counts as in battle whenever `battleId` is present and not JSON null.
        val inBattle = !dungeonRun.isNull("battleId")
        val leader = dungeonRun.getString("leaderId") == selfId
        Heading(dungeonRun.getString("title"))
        Caption(if (lobby) "СБОР ГРУППЫ У ПРИВРАТНИКА" else "ГРУППОВОЙ ПОХОД")
        // `room` counts rooms already cleared, so room 2 of 5 reads "2 / 5".
        Text(if (lobby) "Вход за всю группу оплачивает лидер: одним билетом или золотом. Союзники входят бесплатно." else "Пройдено комнат: $room / ${dungeonRun.getInt("rooms")}", color = paper)
        PassDetails(pass)
        repeat(players!!.length()) { index ->
            val member = players.getJSONObject(index)
            InfoPanel {
                val leaderPrefix = if (member.getString("id") == dungeonRun.getString("leaderId")) "♜ " else ""
                Text("$leaderPrefix${member.getString("name")}", color = gold)
                // In the lobby, only the leader's line shows the cost: 1 ticket when
                // `leaderTicket` is true, otherwise the site fee for the pass in gold.
                if (lobby) Text(
                    if (member.getString("id") != dungeonRun.getString("leaderId")) "Участие бесплатно" else "Оплачивает всю группу: ${if (dungeonRun.optBoolean("leaderTicket")) "1 билет" else "${pass.site.fee(pass)} золота"}",
                    color = paper,
                    fontSize = 13.sp
                ) else Text("Здоровье: ${member.getInt("hp")} / ${member.getInt("maxHp")}", color = paper, fontSize = 13.sp)
                // Ready marks are hidden after the run is complete and while a battle is running,
                // because no ready step is pending then.
                if (!complete && !inBattle) Text(if (member.getBoolean("ready")) "Готов" else "Не готов", color = muted, fontSize = 12.sp)
            }
        }
        // The player is not a member: they may join only while the run is still in the lobby.
        if (self == null) {
            if (lobby) {
                Text("Приди к привратнику ${pass.site.title} и подтверди участие. Платит только лидер. После входа группы состав похода закрывается.", color = muted, fontSize = 13.sp)
                val hero = state.hero!!
                // Joining needs the player at the pass's gate, with no journey, no dungeon and no
                // active battle, a level of at least `minLevel`, no overweight and health above
                // zero.
                MainButton(
                    "Присоединиться бесплатно",
                    !busy && getCurrentPlace(state) == pass.site.gate && state.journey == null && state.dungeon == null && state.battle?.status != BattleStatus.ACTIVE && hero.level >= pass.site.minLevel && !hero.overweight && hero.health > 0
                ) { send("runJoin", "id" to dungeonRun.getString("id")) }
            } else {
                Text("Группа уже начала поход. Присоединиться можно будет к следующему сбору.", color = muted)
            }
        } else {
            // Returns to the shared battle with the state unchanged, tagged "battle".
            if (inBattle) MainButton(
                "Вернуться в общий бой",
                !busy
            ) { update(state, "battle") }
            else if (!complete) {
                if (!lobby) {
                    // `room` is a zero-based index into `rooms` and `enemies`, so room 0 is
                    // labelled "Комната 1" and uses `rooms[0]`.
                    Text("Комната ${room + 1} · ${pass.site.rooms[room]}", color = gold)
                    // Uses the run's `lootLuck` when it is present, otherwise the hero's own luck.
                    EnemyInfoButton(pass.site.enemies[room], dungeonRun.optInt("lootLuck", state.hero!!.luck), pass)
                }
                // Sends the opposite of the current ready flag, along with the current room.
                MainButton(if (self.getBoolean("ready")) "Отменить готовность" else if (lobby) "Готов к походу" else "Готов к следующей комнате", !busy) { send("runReady", "id" to dungeonRun.getString("id"), "room" to room, "ready" to !self.getBoolean("ready")) }
                // The start button works only when every player is ready, and in the lobby only
                // with at least two players; a lone ready leader in the lobby stays disabled.
                if (leader) MainButton(
                    if (lobby) "Войти группой" else "Начать бой в комнате",
                    !busy && (!lobby || players.length() >= 2) && (0 until players.length()).all { players.getJSONObject(it).getBoolean("ready") }
                ) {
                    // Entering from the lobby asks the leader to confirm payment first
                    if (lobby) {
                        showStart = true
                    } else {
                        // Starting a room skips `send` so that the result goes to the "battle"
                        // screen instead of "dungeon".
                        update(GameCommands.request(state, "runStart", "id" to dungeonRun.getString("id"), "room" to room), "battle")
                    }
                }
                else Text("Когда все готовы, руководитель похода начинает следующий этап.", color = muted, fontSize = 12.sp)
            } else Text("Подземелье пройдено! Забери добычу перед выходом или у привратника после него.", color = gold)
            // Opens the field view without changing the state.
            FieldAccess { update(state, "field") }
            // Leaving is disabled during a battle; the button only opens the confirmation dialog.
            MainButton(if (lobby) "Выйти из сбора" else "Завершить своё участие", !busy && !inBattle) { showLeave = true }
            Text(
                if (lobby) "Сбор действует 10 минут. До входа ничего не списывается." else "Выход и поражение завершают твоё участие без возврата платы. Союзники продолжают. Твои неподобранные вещи переносятся к привратнику.",
                color = muted,
                fontSize = 12.sp
            )
        }
        // The lobby entry dialog repeats who pays and how much; confirming sends `runStart` for
        // the current room.
        if (showStart) AlertDialog(
            onDismissRequest = { showStart = false },
            confirmButton = {
                TextButton(onClick = {
                    showStart = false; send("runStart", "id" to dungeonRun.getString("id"), "room" to room)
                }) { Text("Подтвердить") }
            },
            dismissButton = { TextButton(onClick = { showStart = false }) { Text("Отмена") } },
            title = { Text("Войти группой?") },
            text = { Text("Только у тебя, как у лидера, будет списано: ${if (dungeonRun.optBoolean("leaderTicket")) "1 билет" else "${pass.site.fee(pass)} золота"} за всю группу. Союзники ничего не платят. После входа состав похода закрывается.") })
        // Confirming sends `runLeave` for this run; the text differs for the lobby and the run in
        // progress.
        if (showLeave) AlertDialog(
            onDismissRequest = { showLeave = false },
            confirmButton = {
                TextButton(onClick = { showLeave = false; send("runLeave", "id" to dungeonRun.getString("id")) }) { Text("Покинуть") }
            },
            dismissButton = { TextButton(onClick = { showLeave = false }) { Text("Отмена") } },
            title = { Text(if (lobby) "Покинуть сбор?" else "Покинуть поход?") },
            text = { Text(if (lobby) "Плата ещё не списана." else "Вернуться в этот поход будет нельзя. Твои вещи останутся доступны у привратника.") })
    }
    // This whole block is for players outside the run, including when no run exists.
    if (self == null) {
        // The creation panel needs a known site, the player standing at its gate, no run in the
        // world and no personal dungeon.
        if (dungeonRun == null && site != null && getCurrentPlace(state) == site.gate && state.dungeon == null) {
            Heading("Поход с группой")
            Text(
                "Лидер создаёт сбор для 2–4 игроков. Лидер оплачивает один вход за всех золотом или одним билетом. Все комнаты и босс общие.",
                color = muted,
                fontSize = 13.sp
            )
            // This state lives in the conditional block, so it resets once the block leaves the
            // composition.
            var showPassList by remember { mutableStateOf(false) }
            OutlinedButton(onClick = { showPassList = !showPassList }, modifier = Modifier.fillMaxWidth()) {
                Text(if (showPassList) "Скрыть групповой вход" else "Собрать группу в подземелье")
            }
            if (showPassList) site.passes.forEach { pass ->
                InfoPanel {
                    Text("${pass.difficulty.title} · ${pass.title}", color = gold);
                    PassDetails(pass)
                    // The gold option appears only for passes in `paidPasses`; the ticket option
                    // appears for every pass but works only with a ticket count above zero, and a
                    // pass missing from `tickets` counts as zero.
                    if (pass in site.paidPasses) MainButton(
                        "Создать сбор · ${site.fee(pass)} золота",
                        !busy
                    ) {
                        pendingCreate = pass to false
                    }
                    MainButton(
                        "Создать сбор · мой билет",
                        !busy && (state.hero!!.tickets[pass] ?: 0) > 0
                    ) { pendingCreate = pass to true }
                }
            }
            HorizontalDivider(); Caption("ОДИНОЧНЫЙ ПОХОД")
        }
        // The solo dungeon view shows whenever a site is known, with or without the creation panel
        // above it.
        if (site != null) DungeonView(state, busy, { update(it, "dungeon") }, { update(it, "battle") }, go)
    }
    // This dialog sits outside both branches, so a pending creation still shows it; confirming
    // clears it and sends the pass name and the ticket flag.
    pendingCreate?.let { (pass, ticket) ->
        AlertDialog(
            onDismissRequest = { pendingCreate = null },
            confirmButton = {
                TextButton(onClick = {
                    pendingCreate = null; send("runCreate", "pass" to pass.name, "ticket" to ticket)
                }) { Text("Создать") }
            },
            dismissButton = { TextButton(onClick = { pendingCreate = null }) { Text("Отмена") } },
            title = { Text("Создать сбор?") },
            text = { Text("${pass.title}. Твоя оплата за всю группу: ${if (ticket) "1 билет" else "${pass.site.fee(pass)} золота"}. Сейчас ничего не списывается. Пригласи союзников через меню группы заранее.") })
    }
}
