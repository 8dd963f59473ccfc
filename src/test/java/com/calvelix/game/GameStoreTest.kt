/*
 * Tests of the offline save path with no screen involved. Each step goes through
 * applyReceivedUpdate, which saves through GameStore. Each check loads the save back with a new
 * GameStore or with loadInitialState. Older save files and the earliest SharedPreferences hero are
 * also loaded and checked after migration.
 */
package com.calvelix.game

import android.content.Context
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.ConscryptMode
import java.io.File
import kotlin.jvm.internal.Ref

/**
 * The offline path: loadInitialState and applyReceivedUpdate load, apply and save through GameStore.
 * Conscrypt stays off: it reads android.os.Build outside the sandbox, which fails once a plain test
 * in the same JVM has touched that class (kotlin.random.Random probes it).
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
class GameStoreTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val store = GameStore(context)
    /**
     * loadInitialState writes into this; after a journey that has ended it holds "city".
     */
    private val resumed = Ref.ObjectRef<String?>()
    private var state = GameState()

    private fun update(next: GameState) {
        // applyReceivedUpdate must return a state here, since a null fails the !! at once.
        state = applyReceivedUpdate(null, next, store, state)!!
    }

    @Test fun aHeroCreatedOfflinePlaysToAWonFightWithLootAndLoadsBackEqual() {
        state = loadInitialState(null, store, resumed)!!
        // With no save yet, the first load is an empty GameState.
        assertEquals(GameState(), state)
        update(GameCommands.request(state, "create", "name" to "Арен", "gender" to "MALE"))
        val bag = state.hero!!.inventory.values.sum()
        var steps = 0
        // Fights go on until the total item count in the bag changes, which marks the first drop
        // of loot.
        while (state.hero!!.inventory.values.sum() == bag) {
            // A minute later: the hero has rested and the rats are back.
            update(state.later(60_000))
            // The slot is the index of the first rat in the current population.
            val slot = PopulationEngine.population(state).indexOfFirst { it.enemy == Enemy.RAT }
            update(GameCommands.request(state, "fight", "enemy" to "RAT", "slot" to slot))
            while (state.battle!!.status == BattleStatus.ACTIVE) {
                // Caps the number of turns, so a battle that never ends fails the test instead of
                // hanging it.
                assertTrue(++steps < 1_000)
                // On the enemy's turn the client only refreshes, after the enemy's moment has passed.
                update(if (state.battle!!.enemyTurn) state.later(12_000) else GameCommands.request(state, "act", "skill" to 0))
            }
            assertEquals(BattleStatus.VICTORY, state.battle!!.status)
        }
        // A separate GameStore reads the save again, so the state must survive both the write and
        // a fresh load.
        assertEquals(state, GameStore(context).load())
        assertEquals(state, loadInitialState(null, GameStore(context), resumed))
    }

    @Test fun aJourneyThatEndedWhileTheGameWasClosedArrivesOnLoad() {
        update(GameCommands.request(state, "create", "name" to "Арен", "gender" to "MALE"))
        update(GameCommands.request(state, "travel", "place" to "CITY"))
        // The save is aged by two seconds, so loading finds the journey already over.
        store.save(state.later(2_000))
        val loaded = loadInitialState(null, GameStore(context), resumed)!!
        assertEquals(Place.CITY, loaded.currentPlace)
        assertEquals("city", resumed.element)
        assertEquals(loaded, store.load())
    }

    @Test fun anOlderSaveIsMigratedAndRewrittenUnderTheCurrentName() {
        val old = JSONObject(SaveCodec.encode(at(Place.CAMP)))
        old.put("version", 14).getJSONObject("hero").put("experience", 100_000)
        File(context.filesDir, "calvelix_save_v14.json").writeText(old.toString())
        val hero = store.load().hero!!
        // 91_450 is xpFor(60), so the stored 100_000 loads as exactly the experience of level 60.
        assertEquals(91_450L, hero.totalExperience)
        assertEquals(60, hero.level)
        // The migrated save is written again under the v18 file name.
        assertTrue(File(context.filesDir, "calvelix_save_v18.json").exists())
    }

    @Test fun theEarliestHeroInSharedPreferencesIsMigrated() {
        context.getSharedPreferences("com.calvelix.game.hero", Context.MODE_PRIVATE).edit()
            .putBoolean("created", true).putString("name", "Арен").putString("class", "RANGER")
            .putInt("experience", 300).putInt("gold", 7).commit()
        val hero = store.load().hero!!
        assertEquals(Attribute.entries.associateWith { 2 }, hero.allocated)
        // 300 experience lies between xpFor(3) = 250 and xpFor(4) = 450, so the hero comes out at
        // level 3.
        assertEquals(listOf(HeroClass.RANGER, 3, 7L, "ran_trailbow"), listOf(hero.heroClass, hero.level, hero.gold, hero.equipment[Slot.WEAPON]))
        assertEquals(hero, GameStore(context).load().hero)
    }
}
