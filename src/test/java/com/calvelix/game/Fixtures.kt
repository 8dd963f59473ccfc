/*
 * Shared helpers for the command tests. They build heroes and states, run commands the way the
 * offline path does, and age a state by moving its timestamps back.
 */
package com.calvelix.game

/** A fixed clock for the command tests. */
const val T = 1_700_000_000_000L

/** Applies a request the way the offline path does: its command against the state it was built on. */
fun send(request: GameState, now: Long = T): GameState =
    GameCommands.apply(request.copy(command = null), request.command!!, now)

fun GameState.ask(type: String, vararg args: Pair<String, Any?>, now: Long = T) =
    send(GameCommands.request(this, type, *args), now)

/** The experience at which a hero reaches [level]. */
fun xpFor(level: Int) = (1 until level).sumOf { 100L + (it - 1) * 50 }

/** A hero of [type] and [level] at [place], with the class's starter weapon on. */
fun at(place: Place, type: HeroClass = HeroClass.WARRIOR, level: Int = 1, gold: Long = 0) =
    GameState(Hero("Арен", type, xpFor(level), gold).withStarter(), area = place.area, place = place)

fun GameState.withHero(change: Hero.() -> Hero) = copy(hero = hero!!.change())

/** The state as it stands [ms] later: every moment it holds moves that far into the past. */
fun GameState.later(ms: Long) = copy(
    hero = hero?.run { copy(lastRegenAt = if (lastRegenAt > 0) lastRegenAt - ms else 0) },
    battle = battle?.run {
        copy(turnDeadline = if (turnDeadline > 0) turnDeadline - ms else 0, enemyActsAt = if (enemyActsAt > 0) enemyActsAt - ms else 0)
    },
    journey = journey?.run { copy(startedAt = startedAt - ms, arrivesAt = arrivesAt - ms) },
    populations = populations.mapValues { (_, spawns) ->
        spawns.map { if (it.readyAt > 0) it.copy(readyAt = (it.readyAt - ms).coerceAtLeast(1)) else it }
    },
)
