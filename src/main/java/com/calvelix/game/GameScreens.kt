/*
 * Runs the in-game part of the app as one Compose screen, where a string key picks the view that
 * fills the body and each view reports changes back as a whole new GameState. update only switches
 * the key when that state carries no command; otherwise it hands the state to send, which applies
 * it through applyReceivedUpdate on the IO dispatcher and stores the answer in loaded, the one
 * state every view reads. While an update is in flight, busy disables the controls. An effect
 * keyed on the state re-sends it when nextDeadline comes due, and send itself chains multi-step
 * travel until the chosen destination is reached.
 */
package com.calvelix.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.currentStateAsState
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * These small composables wrap fixed texts so buttons and dialogs can take them as content; the
 * RowScope ones fit the content slot of TextButton and the like.
 */
@Composable
private fun RowScope.RetreatLabel() = Text("Отступить")
@Composable
private fun RowScope.StayLabel() = Text("Остаться")
@Composable
private fun RetreatQuestion() = Text("Отступить?")
@Composable
private fun RetreatWarning() = Text("Ты выйдешь из боя без награды. Союзники смогут продолжить бой.")
@Composable
private fun LoadingIndicator() = CircularProgressIndicator()
/**
 * Draws nothing; the screen switch below uses it for any key it does not know, so such a key
 * leaves an empty body.
 */
@Composable
private fun EmptyPlaceholder() = Unit
@Composable
private fun RowScope.OkLabel() = Text("OK")
@Composable
private fun RowScope.UnderstoodLabel() = Text("Понятно")
@Composable
private fun RowScope.UnderstoodLabelSecond() = Text("Понятно")
@Composable
private fun RowScope.UnderstoodLabelThird() = Text("Понятно")
@Composable
private fun RowScope.RereadPrologueLabel() = Text("Перечитать пролог")
@Composable
private fun RowScope.MenuLabel() = Text("В меню")
@Composable
private fun CharacterNameLabel() = Text("Имя персонажа")
@Composable
private fun NameRulesHint() = Text("3–16 русских или латинских букв; дефис внутри имени.")

@Composable
private fun RowScope.BackLabel() = Text("Назад")

@Composable
private fun RowScope.LocationTransitionsLabel() = Text("Переходы из локации →")

@Composable
private fun RowScope.ToCharacterLabel() = Text("К персонажу")

/** Marks a field slot whose enemy is in a fight (PopulationView reads the same value). */
internal const val IN_BATTLE = 9223372036854675807L

/** The next moment a view's clock runs out: an arrival, the enemy's move, the turn limit, a respawn. */
private fun nextDeadline(state: GameState): Long? {
    // Only an active battle has clocks to wake for; any other status adds nothing.
    val battle = state.battle?.takeIf { it.status == BattleStatus.ACTIVE }
    // Only slots with a positive readyAt below IN_BATTLE count, so a slot with no timer and a slot
    // held by a fight are skipped; minOrNull gives null when no slot is waiting.
    val respawn = PopulationEngine.population(state).map { it.readyAt }.filter { it in 1 until IN_BATTLE }.minOrNull()
    // With a journey arriving at 5000 and an enemy acting at 3000, the result is 3000; zero or
    // negative battle times are dropped, respawns are ignored while travelling, and null means
    // there is nothing to wait for.
    return listOfNotNull(
        state.journey?.arrivesAt,
        battle?.let { if (it.enemyTurn) it.enemyActsAt else it.turnDeadline }?.takeIf { it > 0 },
        respawn.takeIf { state.journey == null },
    ).minOrNull()
}

/**
 * The game once a hero is chosen: header, the screen of the current key and the tabs. With a client
 * every update goes to the server, without one it plays the local save. The keys "chat" and "party"
 * are drawn by [social].
 */
@Composable
fun GameScreens(
    client: OnlineClient?,
    onExit: () -> Unit,
    social: @Composable (screen: String, state: GameState, go: (String) -> Unit) -> Unit = { _, _, _ -> },
) {
    val context = LocalContext.current
    // Built once and kept across recompositions; the initial load and every update use this same
    // store.
    val store = remember { GameStore(context) }
    val scope = rememberCoroutineScope()
    // Null while loading or after a failed load; each answer replaces it as a whole.
    var loaded by remember { mutableStateOf<GameState?>(null) }
    // True from the start of send until its coroutine ends or hands over to the next travel step;
    // views disable their actions with it, and the deadline effect waits while it is set.
    var busy by remember { mutableStateOf(false) }
    // Starts at "location", but the load effect then sets it to "creation", a resumed key or
    // "location".
    var screen by remember { mutableStateOf("location") }
    var error by remember { mutableStateOf<String?>(null) }
    // A farther place is reached one neighbour at a time; this is where the steps lead.
    var destination by remember { mutableStateOf<Place?>(null) }
    // Set by the retreat action of either battle view; it only opens the confirmation dialog, and
    // the command is sent from there.
    var retreat by remember { mutableStateOf(false) }
    // The lifecycle as Compose state, so the auction view learns when the activity is no longer
    // resumed.
    val foreground by LocalLifecycleOwner.current.lifecycle.currentStateAsState()

    fun go(key: String) {
        // Every screen change goes through here, so each one is also written to DiagnosticLog.
        screen = key
        DiagnosticLog.screen(key)
    }

    // Runs a view's update off the main thread; a state with no command only refreshes it.
    fun send(next: GameState, target: String? = null) {
        // Before the first load there is no state to apply against, so the call is dropped.
        val previous = loaded ?: return
        busy = true
        error = null
        // Unconfined: the answer is taken in on the IO thread that brought it (Compose state may be
        // set from any thread), so nothing waits for the main thread to come free.
        scope.launch(Dispatchers.Unconfined) {
            try {
                // A null result leaves loaded, destination and screen as they were.
                val result = withContext(Dispatchers.IO) { applyReceivedUpdate(client, next, store, previous.copy(command = null)) }
                if (result != null) {
                    loaded = result
                    // A step that did not set out ends the walk, so a later arrival does not go on.
                    if (next.command?.type == "travel" && result.journey == null) destination = null
                    // Arrival shows as a journey that the previous state had and the answer no
                    // longer has.
                    val arrived = previous.journey != null && result.journey == null
                    val goal = destination
                    // Walking from A to C through B, arriving at B with destination C sends travel
                    // to nextStep(B, C). busy is dropped first because the nested send sets it
                    // again, and the return skips the target and the final reset. If nextStep
                    // gives null, the walk stops at B.
                    if (arrived && goal != null && goal != result.currentPlace) {
                        busy = false
                        WorldRoutes.nextStep(result.currentPlace, goal)?.let { send(GameCommands.request(result, "travel", "place" to it.name)) }
                        return@launch
                    }
                    // Once the goal, or no goal, is reached, the walk ends on the arrived place's
                    // screen; a target given by the caller is applied after this one and overrides
                    // it.
                    if (arrived) { destination = null; go(result.currentPlace.screen) }
                    target?.let(::go)
                }
            } catch (e: CancellationException) {
                // Cancellation is rethrown so the coroutine still stops with its scope; any other
                // failure keeps the old state and shows its message.
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Не удалось выполнить действие."
            }
            // Reached after success and after a caught failure alike, so the controls come back
            // either way.
            busy = false
        }
    }

    fun update(next: GameState, target: String? = null) {
        // A state without a command has nothing to apply, so only the target screen changes and
        // nothing is sent.
        if (next.command == null) target?.let(::go) else send(next, target)
    }

    fun travel(place: Place) {
        val state = loaded ?: return
        // Travelling to the place the hero already stands in sends nothing and just opens that
        // place's screen.
        if (place == state.currentPlace) return go(place.screen)
        destination = place
        // Only the first neighbour is requested here; destination lets send chain the rest as each
        // step arrives. If no step is found, nothing is sent.
        WorldRoutes.nextStep(state.currentPlace, place)?.let { update(GameCommands.request(state, "travel", "place" to it.name)) }
    }

    // Runs once per client value; another client reloads from scratch.
    LaunchedEffect(client) {
        launch(Dispatchers.Unconfined) {
            try {
                // An out parameter that loadInitialState may fill with a screen key to reopen.
                val resumed = Ref.ObjectRef<String?>()
                val state = withContext(Dispatchers.IO) { loadInitialState(client, store, resumed) }
                loaded = state
                // A state without a hero forces creation. On a failed load, loaded stays null and
                // the loading box shows the error instead of the spinner.
                go(if (state?.hero == null) "creation" else resumed.element ?: "location")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                error = e.message ?: "Не удалось загрузить героя."
            }
        }
    }
    val state = loaded
    // When a journey, the enemy's move, the turn or a respawn comes due, the state is settled anew;
    // the clock is looked at every quarter second, so an answer that still holds the moment as due
    // is asked again no sooner than that.
    LaunchedEffect(state, busy) {
        // The effect restarts on each new state or busy change, so the deadline is always taken
        // from the latest state and never while a send is running.
        if (busy) return@LaunchedEffect
        val at = state?.let(::nextDeadline) ?: return@LaunchedEffect
        // The do-while waits at least 250 ms even when the deadline has already passed, which sets
        // the quarter-second floor described above.
        do delay(250) while (DisplayClock.now() < at)
        // The busy change made by send cancels and restarts this effect, which then finds the next
        // deadline in the answer.
        send(state)
    }

    Column(Modifier.fillMaxSize().background(Background)) {
        if (state == null) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                // Without a state, only a spinner or the load error is drawn; header, tabs and
                // dialogs wait for the first state.
                if (error == null) LoadingIndicator() else Text(error.orEmpty(), color = gold)
            }
            return@Column
        }
        val hero = state.hero
        // Creation also shows when the key is "creation" even though a hero exists; its result
        // goes through update with target "location".
        if (hero == null || screen == "creation") {
            Creation(state, busy, error) { update(it, "location") }
            return@Column
        }
        // The header is drawn compact only on the battle screen.
        WorldHeader(hero, state.battle, { go("menu") }, compact = screen == "battle")
        Box(Modifier.weight(1f).fillMaxWidth()) {
            if (screen == "battle") {
                val world = client?.worldData
                // A "current" object in the server's world data selects the shared battle, which
                // acts with skill, target and round and leaves to "field". With no client the solo
                // view is used, and it leaves to the dungeon if one is open, else to the place's
                // screen.
                if (world?.optJSONObject("current") != null) CoopBattleView(state, world, busy, Modifier.fillMaxSize(),
                    { skill, target, round -> update(GameCommands.request(state, "coopAct", "skill" to skill, "target" to target, "round" to round)) },
                    { go("field") }, { retreat = true })
                else BattleView(state, busy, Modifier.fillMaxSize(),
                    { update(GameCommands.request(state, "act", "skill" to it)) },
                    { go(if (state.dungeon != null) "dungeon" else state.currentPlace.screen) }, { retreat = true })
                return@Box
            }
            // Chat and party size their own lists, so they take the box as it is, not a scroll column.
            if (screen == "chat" || screen == "party") {
                social(screen, state, ::go)
                return@Box
            }
            // All remaining views share one padded scrolling column.
            Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (screen) {
                    "location", "city", "enemies" -> {
                        LocationBanner(state.currentPlace)
                        TrainingObjective(state, busy, ::travel)
                        // The way back into battle is offered only while the battle is active.
                        if (state.battle?.status == BattleStatus.ACTIVE) MainButton("Вернуться в бой", !busy) { go("battle") }
                        // Starting a fight passes target "battle", so the view switches only after
                        // the answer arrives.
                        if (screen == "enemies") PopulationView(state, busy) { enemy, slot ->
                            update(GameCommands.request(state, "fight", "enemy" to enemy.name, "slot" to slot), "battle")
                        } else PlaceRow(state.currentPlace, state, busy) { travel(state.currentPlace) }
                        // In a town place, the other town places are listed as rows that travel
                        // there.
                        if (state.currentPlace in WorldRoutes.town) WorldRoutes.town.filter { it != state.currentPlace }.forEach { PlaceRow(it, state, busy) { travel(it) } }
                        // The auction needs a client, so offline play never shows it.
                        if (state.currentPlace == Place.CITY && client != null) OutlinedButton({ go("auction") }, Modifier.fillMaxWidth()) { Text("Аукцион") }
                        LocationExits(state, busy, ::travel)
                    }
                    "watch" -> WatchView(state, busy, { update(it) }, ::travel)
                    "storage", "merchant" -> TownView(state, busy, screen == "merchant") { update(it) }
                    "mentors" -> MentorView(state, busy, { update(it) }, ::travel)
                    "dungeon" -> {
                        // update is passed by reference, so these views can also give a target
                        // screen.
                        PartyDungeonView(state, client?.worldData, busy, ::update, ::travel)
                        DungeonTransferPanel(state, client?.worldData, busy) { update(it) }
                    }
                    "field" -> {
                        // The shared world is taken anew on opening, so the mates' fights and the loot are current.
                        LaunchedEffect(Unit) { send(state) }
                        FieldView(state, client?.worldData, busy, ::update)
                    }
                    "auction" -> if (client != null) AuctionView(state, client, busy, foreground.isAtLeast(Lifecycle.State.RESUMED), { update(it) }) { go("city") }
                    "hero" -> HeroView(state, busy) { update(it) }
                    "inventory" -> BagView(state, busy, client?.worldData) { update(it) }
                    "skills" -> SkillLoadoutView(state, busy) { update(it) }
                    "quests" -> QuestJournal(state, busy) { travel(Place.WATCH) }
                    "menu" -> {
                        BrandTitle()
                        TextButton({ go("hero") }, Modifier.fillMaxWidth()) { ToCharacterLabel() }
                        TextButton({ go("location") }, Modifier.fillMaxWidth()) { LocationTransitionsLabel() }
                        TextButton({ go("prologue") }, Modifier.fillMaxWidth()) { RereadPrologueLabel() }
                        TextButton(onExit, Modifier.fillMaxWidth()) { BackLabel() }
                    }
                    "prologue" -> {
                        BrandTitle()
                        TextButton({ go("menu") }, Modifier.fillMaxWidth()) { MenuLabel() }
                    }
                    else -> EmptyPlaceholder()
                }
            }
        }
        // Without a client the tabs show zero invites.
        WorldTabs(screen, client?.let { rememberPartyInvites(it) } ?: 0) { go(it) }
        // While a journey lasts, its dialog shows and takes the error, and its action re-sends the
        // state.
        state.journey?.let { JourneyDialog(it, error) { send(state) } }
        // The plain error dialog is held back during a journey, so one error never shows in two
        // dialogs.
        if (state.journey == null && error != null) AlertDialog(
            onDismissRequest = { error = null },
            confirmButton = { TextButton({ error = null }) { UnderstoodLabel() } },
            text = { Text(error.orEmpty()) }
        )
        if (retreat) AlertDialog(
            onDismissRequest = { retreat = false },
            title = { RetreatQuestion() },
            text = { RetreatWarning() },
            confirmButton = { TextButton({ retreat = false; update(GameCommands.request(state, "retreat")) }, enabled = !busy) { RetreatLabel() } },
            dismissButton = { TextButton({ retreat = false }) { StayLabel() } }
        )
    }
}

/** A new hero for the local save: a name and a gender, then «OK». */
@Composable
private fun Creation(state: GameState, busy: Boolean, error: String?, create: (GameState) -> Unit) {
    var name by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf(Gender.MALE) }
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        BrandTitle()
        // Input is cut to 16 characters as it is typed; the rest of the name rule is checked by
        // isValidHeroName.
        OutlinedTextField(name, { name = it.take(16) }, Modifier.fillMaxWidth(), label = { CharacterNameLabel() }, singleLine = true, enabled = !busy)
        NameRulesHint()
        Row(verticalAlignment = Alignment.Top) {
            // One button per Gender entry; the chosen one is drawn in gold and the others muted.
            Gender.entries.forEach { TextButton({ gender = it }) { Text(it.title, color = if (gender == it) gold else muted) } }
        }
        error?.let { Text(it, color = gold) }
        // OK builds a "create" command from the current state and is enabled only when not busy
        // and the name passes the check.
        TextButton({ create(GameCommands.request(state, "create", "name" to name, "gender" to gender.name)) },
            Modifier.fillMaxWidth(), enabled = !busy && isValidHeroName(name)) { OkLabel() }
    }
}
