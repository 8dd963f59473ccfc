/*
 * Converts a hero to the current skill system. The old slot list is first checked with
 * validateOldLoadout, which throws on any broken rule, and then a copy is returned with no trained
 * skills and a default loadout.
 */
package com.calvelix.game

object SkillMigration {
    fun migrate(h: Hero): Hero {
        validateOldLoadout(h, h.skillSlots)
        // Rebuilds the default loadout and clears trained skills.
        val slots = List(getSlotCount(h)) { slot ->
            when {
                // With four slots, a non-novice gets [0, null, null, -1] and a novice gets [0, 1,
                // 2, -1]; any extra slots stay null.
                slot == 0 -> 0
                slot == 3 -> -1
                h.heroClass == HeroClass.NOVICE && slot in 1..2 -> slot
                else -> null
            }
        }
        return h.copy(
            trainedSkills = emptySet(),
            skillSlots = slots
        )
    }

    fun validateOldLoadout(h: Hero, slots: List<Int?>) {
        require(slots.size in 4..getSlotCount(h))
        val learned = slots.filterNotNull()
        // Filled slots may not repeat a skill.
        require(learned.distinct().size == learned.size)
        learned.forEach { skill ->
            val allowed = when (skill) {
                -1, 0, 1, 2 -> true
                3 -> h.level >= 3
                4 -> h.level >= 10
                // Skills 5 and 6 also need a subclass, so a level 30 hero without one fails.
                5, 6 -> h.level >= 25 && h.subclass != null
                7 -> h.heroClass != HeroClass.NOVICE && h.level >= 5
                8 -> h.heroClass != HeroClass.NOVICE && h.level >= 12
                9 -> h.heroClass != HeroClass.NOVICE && h.level >= 20
                else -> false
            }
            require(allowed)
        }
        // A free damaging skill (the basic attack) must be equipped.
        require(learned.any { skill ->
            skill >= 0 && rawSkill(h, skill)?.let { definition ->
                definition.cost == 0 && definition.damage > 0
            } == true
        })
    }
}
