/*
 * Converts encounter state (hero tickets, battle fields, per-place mob populations and the dungeon
 * run) between GameState and a JSON save root. encode writes into a root that must already hold
 * "hero" and "battle" objects whenever those exist. battle copies saved fields onto an existing
 * Battle. decode restores populations and the dungeon, then range-checks them against the hero and
 * the battle already in the state. Any failed check throws IllegalArgumentException, so a save
 * that breaks a rule is rejected whole.
 */
package com.calvelix.game

import org.json.JSONArray
import org.json.JSONObject

object EncounterSave {
    /** Writes the hero tickets, battle encounter fields, mob populations and
     *  the current dungeon run into the save root. */
    fun encode(root: JSONObject, state: GameState) {
        // getJSONObject throws when the key is absent, so the root must already contain a "hero"
        // object; tickets are keyed by the pass enum name.
        state.hero?.let { hero ->
            root.getJSONObject("hero")
                .put("tickets", JSONObject(hero.tickets.mapKeys { (pass, _) -> pass.name }))
        }
        // Optional fields are written as JSONObject.NULL rather than left out, so the reader can
        // test them with isNull; cooldown slots become string keys because JSON object keys are
        // strings.
        state.battle?.let { b ->
            root.getJSONObject("battle")
                .put("enemyActsAt", b.enemyActsAt)
                .put("legacyLoadout", b.legacyLoadout?.let { a ->
                    JSONArray(a.map { it ?: JSONObject.NULL })
                } ?: JSONObject.NULL)
                .put("mobSlot", b.mobSlot ?: JSONObject.NULL)
                .put("maximumEnemyHealth", b.maximumEnemyHealth)
                .put("dungeonPass", b.dungeonPass?.name ?: JSONObject.NULL)
                .put("cooldowns", JSONObject(b.cooldowns.mapKeys { (slot, _) -> slot.toString() }))
                .put("dotDamage", b.dotDamage).put("dotTurns", b.dotTurns)
                .put("exposedTurns", b.exposedTurns).put("weakenedTurns", b.weakenedTurns)
                .put("frozenTurns", b.frozenTurns).put("barrierTurns", b.barrierTurns)
                .put("tactical", b.tactical).put("enemyTurn", b.enemyTurn)
                .put("pendingGuard", b.pendingGuard).put("enemyWard", b.enemyWard)
                .put("bleedTurns", b.bleedTurns).put("bleedDamage", b.bleedDamage)
        }
        // Each place maps to an array of spawn objects in list order; decode insists on exactly
        // nine per place.
        root.put("populations", JSONObject().also { pops ->
            state.populations.forEach { (place, slots) -> pops.put(place.name, JSONArray(slots.map { spawn -> JSONObject()
                .put("enemy", spawn.enemy.name).put("readyAt", spawn.readyAt)
                .put("generation", spawn.generation) }))
            }
        })
        // With no run the "dungeon" key is not written at all, which decode reads back as null
        // through optJSONObject.
        state.dungeon?.let { run -> root.put("dungeon", JSONObject().put("pass", run.pass.name)
            .put("room", run.room)) }
    }

    /**
     * Fields read with opt* fall back to defaults when missing, so saves without them still load;
     * the getInt and getJSONObject fields throw if absent. Cooldown keys are parsed back to Int,
     * so {"2":3} becomes slot 2 with 3 turns.
     */
    fun battle(obj: JSONObject, b: Battle) = b.copy(
        enemyActsAt = obj.optLong("enemyActsAt", 0),
        legacyLoadout = if (obj.isNull("legacyLoadout")) null else obj.getJSONArray("legacyLoadout").let { a -> (0 until a.length()).map { if (a.isNull(it)) null else a.getInt(it) } },
        mobSlot = if (obj.isNull("mobSlot")) null else obj.getInt("mobSlot"),
        dungeonPass = if (obj.isNull("dungeonPass")) null else DungeonPass.valueOf(obj.getString("dungeonPass")),
        maximumEnemyHealth = obj.getInt("maximumEnemyHealth"),
        cooldowns = obj.getJSONObject("cooldowns").let { o -> o.keys().asSequence().associate { it.toInt() to o.getInt(it) } },
        dotDamage = obj.getInt("dotDamage"), dotTurns = obj.getInt("dotTurns"),
        exposedTurns = obj.getInt("exposedTurns"), weakenedTurns = obj.getInt("weakenedTurns"),
        tactical = obj.optBoolean("tactical", false),
        enemyTurn = obj.optBoolean("enemyTurn", false),
        pendingGuard = obj.optBoolean("pendingGuard", false),
        enemyWard = obj.optBoolean("enemyWard", false),
        bleedTurns = obj.optInt("bleedTurns", 0),
        bleedDamage = obj.optInt("bleedDamage", 0),
        frozenTurns = obj.optInt("frozenTurns", 0),
        barrierTurns = obj.optInt("barrierTurns", 0))

    /** Restores populations and the dungeon run, then range-checks them together
     *  with the hero tickets and the current battle; saves before version 12 are
     *  returned unchanged. */
    fun decode(root: JSONObject, state: GameState, version: Int): GameState {
        // Older versions skip both the restore and every check below.
        if (version < 12) return state
        val populationsObject = root.getJSONObject("populations")
        val populations = populationsObject.keys().asSequence().associate { placeName ->
            val place = Place.valueOf(placeName)
            require(place in PopulationEngine.places)
            val array = populationsObject.getJSONArray(placeName)
            // Nine slots per place, matching the mobSlot range 0..8 checked further down.
            require(array.length() == 9)
            place to List(9) { index ->
                val spawn = array.getJSONObject(index)
                val enemy = Enemy.valueOf(spawn.getString("enemy"))
                val readyAt = spawn.getLong("readyAt")
                val generation = spawn.getInt("generation")
                require(enemy in PopulationEngine.species(place) && readyAt in 0 until 9_223_372_036_854_675_808L && generation in 0..2)
                MobSpawn(enemy, readyAt, generation)
            }
        }
        val dungeonObject = root.optJSONObject("dungeon")
        val dungeon = dungeonObject?.let {
            val run = DungeonRun(DungeonPass.valueOf(it.getString("pass")), it.getInt("room"))
            // The upper bound is inclusive, so a site with 5 rooms accepts rooms 0 through 5.
            require(run.room in 0..run.site.rooms.size)
            run
        }
        val result = state.copy(populations = populations, dungeon = dungeon)
        // Every ticket count must be at least 1, so a count of zero fails.
        result.hero?.tickets?.values?.forEach { require(it in 1..1_000_000) }
        dungeon?.let {
            // A run needs a hero of at least the site's minimum level, at the site's inside place,
            // with no journey in progress.
            require(state.hero != null && state.hero.level >= it.site.minLevel &&
                getCurrentPlace(state) == it.site.inside && state.journey == null)
        }
        // Maximum health is the base health (tactics health for tactical battles) scaled by the
        // pass percent with integer division: a base of 200 at 150 percent gives 300, and no pass
        // means 100 percent.
        state.battle?.let { battle ->
            require(battle.maximumEnemyHealth == (if (battle.tactical) EnemyTactics.health(battle.enemy) else battle.enemy.health) * (battle.dungeonPass?.healthPercent ?: 100) / 100 &&
                battle.frozenTurns in 0..1 && (!isBoss(battle.enemy) || battle.frozenTurns == 0) &&
                battle.barrierTurns in 0..2 && battle.bleedTurns in 0..2 &&
                battle.bleedDamage in 0..100_000 &&
                (!battle.enemyTurn || (battle.tactical && battle.status == BattleStatus.ACTIVE)) &&
                (!battle.pendingGuard || battle.enemyTurn) &&
                (battle.enemyActsAt == 0L || (battle.enemyTurn && battle.enemyActsAt > 0L &&
                    battle.enemyActsAt <= battle.turnDeadline)) &&
                (battle.tactical || (!battle.enemyWard && battle.bleedTurns == 0 && battle.bleedDamage == 0)) &&
                battle.dotDamage in 0..100_000 && battle.dotTurns in 0..3 &&
                battle.exposedTurns in 0..3 && battle.weakenedTurns in 0..2)
            // Each cooldown slot must index the hero's skills and have 1 to that skill's cooldown
            // turns left.
            battle.cooldowns.forEach { (slot, turns) -> require(slot in result.hero!!.skills().indices &&
                turns in 1..result.hero.skills()[slot].cooldown) }
            battle.dungeonPass?.let { pass -> require(battle.enemy in pass.site.enemies && battle.mobSlot == null) }
            if (battle.status == BattleStatus.ACTIVE) {
                // An active dungeon battle must fight the enemy of the run's current room, so that
                // room must be below the enemy count.
                battle.dungeonPass?.let { pass -> require(dungeon != null && dungeon.pass == pass && dungeon.room in dungeon.site.enemies.indices &&
                    dungeon.site.enemies[dungeon.room] == battle.enemy) }
                // Conversely, an active battle during a run must belong to that run's pass.
                if (dungeon != null) require(battle.dungeonPass == dungeon.pass)
            }
            battle.mobSlot?.let { slot ->
                require(slot in 0..8 && battle.dungeonPass == null)
                if (battle.status == BattleStatus.ACTIVE) {
                    // The current place must have a population, and its slot must hold the same
                    // enemy with readyAt 0.
                    val populationSlot = requireNotNull(populations[getCurrentPlace(state)])[slot]
                    require(populationSlot.enemy == battle.enemy &&
                        populationSlot.readyAt == 0L)
                }
            }
        }
        return result
    }
}
