/*
 * Applies skill resets, learning and loadout edits to an immutable GameState. When a guard fails,
 * each action returns the input unchanged; otherwise it returns a copy with an updated hero and
 * null as the second argument.
 */
package com.calvelix.game

object SkillEngine {
    const val RESET_COST: Long = 200

    fun reset(state: GameState): GameState {
        val h = state.hero ?: return state
        // Resetting is allowed only at the mentors, and only outside a journey and outside an
        // active battle.
        if (getCurrentPlace(state) != Place.MENTORS || state.journey != null || state.battle?.status == BattleStatus.ACTIVE) return state
        // With 150 gold, or with no trained skills, nothing changes; with 200 gold the hero ends
        // at 0.
        if (h.trainedSkills.isEmpty() || h.gold < RESET_COST) return state
        return state.copy(
            h.copy(gold = h.gold - RESET_COST, trainedSkills = emptySet(), skillSlots = listOf(0, null, null, -1)),
            null
        )
    }

    fun learn(state: GameState, index: Int): GameState {
        val h = state.hero ?: return state
        if (state.journey != null || state.battle?.status == BattleStatus.ACTIVE) return state
        if (h.heroClass == HeroClass.NOVICE || getFreeSkillPoints(h) <= 0) return state
        if (learnedSkill(h, index) || !skillAvailable(h, index)) return state
        return state.copy(
            h.copy(trainedSkills = h.trainedSkills + index),
            null
        )
    }

    fun validate(h: Hero) {
        require(getFreeSkillPoints(h) >= 0)
        h.trainedSkills.forEach { skill ->
            require(skill > 0 && h.heroClass != HeroClass.NOVICE && skillAvailable(h, skill))
        }
    }

    fun equip(state: GameState, slot: Int, skill: Int?): GameState {
        val h = state.hero ?: return state
        if (state.journey != null || state.battle?.status == BattleStatus.ACTIVE) return state
        if (slot !in 0 until getSlotCount(h) || skill != null && slotSkill(h, skill) == null) return state
        val slots = getActiveSlots(h).toMutableList()
        val oldSlot = if (skill == null) -1 else slots.indexOf(skill)
        // Moving an already equipped skill swaps slots, so equipping 7 into slot 2 of [0, 7, null,
        // -1] gives [0, null, 7, -1].
        if (oldSlot >= 0 && oldSlot != slot) slots[oldSlot] = slots[slot]
        // If the result has no free damaging skill, the whole change is dropped; negative entries
        // such as -1 never count toward that check.
        slots[slot] = skill
        // The loadout must keep a free damaging skill (the basic attack) equipped.
        if (slots.filterNotNull().none { learned ->
            learned >= 0 && slotSkill(h, learned)?.let { it.cost == 0 && it.damage > 0 } == true
        }) return state
        return state.copy(
            h.copy(skillSlots = slots),
            null
        )
    }
}
