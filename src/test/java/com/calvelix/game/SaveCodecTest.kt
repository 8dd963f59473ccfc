/*
 * Encodes states with SaveCodec and decodes them back, relying on GameState equality to show
 * nothing was lost. A field battle on the enemy's turn, a retreat, and a dungeon room with tickets
 * and storage are covered. A valid save edited one field at a time must make decode throw
 * IllegalArgumentException.
 */
package com.calvelix.game

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

/** The save survives a restart: SaveCodec with EncounterSave round-trips, and rejects what it cannot vouch for. */
class SaveCodecTest {
    /**
     * Passes only if decoding the encoded state gives an equal state.
     */
    private fun roundTrip(s: GameState) = assertEquals(s, SaveCodec.decode(SaveCodec.encode(s)))

    @Test fun aFieldBattleOnTheEnemysTurnRoundTrips() {
        val fighting = at(Place.CAMP, HeroClass.NOVICE).ask("fight", "enemy" to "CROW", "slot" to 4)
        roundTrip(fighting.ask("act", "skill" to -1))
        roundTrip(fighting.ask("retreat"))
    }

    @Test fun aDungeonRunWithTicketsRoundTrips() {
        val room = at(Place.CRYPT, HeroClass.ACOLYTE, level = 20)
            .withHero { copy(tickets = mapOf(DungeonPass.IRON to 2), storage = mapOf("armor_oath" to 3)) }
            .copy(dungeon = DungeonRun(DungeonPass.HUNGER, room = 2), quests = QuestProgress(claimed = setOf(QuestId.HOUNDS)))
            .ask("dungeonRoom")
        roundTrip(room.ask("act", "skill" to 0))
    }

    @Test fun rejectsWhatItCannotVouchFor() {
        // Travelling first gives the saved state a journey to edit.
        val saved = JSONObject(SaveCodec.encode(at(Place.CAMP).ask("travel", "place" to "CITY")))
        // Each change is applied to a fresh parse of the saved text, so edits never pile up and
        // each throw comes from that one change.
        for (change in listOf<JSONObject.() -> Unit>(
            { put("version", SaveCodec.saveVersion + 1) },
            { getJSONObject("hero").put("gold", -1) },
            { getJSONObject("hero").put("equipment", JSONObject().put("WEAPON", "mag_coalstaff")) },
            { getJSONObject("journey").put("arrivesAt", T + 1) },
        )) assertThrows(IllegalArgumentException::class.java) { SaveCodec.decode(JSONObject(saved.toString()).apply(change).toString()) }
    }
}
