/*
 * Runs the mentor flow that turns a NOVICE into a trained class and, later, a class into one of
 * its subclasses. accept records the chosen class, recordVictory counts wins against that class's
 * target up to three, and claim rebuilds the hero once three are reached. acceptTrial, the
 * TRIAL_SHADE count in recordVictory and claimTrial do the same for subclasses, from level 25 and
 * with two wins. Every state-changing call returns the state untouched when a guard fails, and
 * validate asserts the invariants these calls keep.
 */
package com.calvelix.game

object MentorEngine {
    fun mentor(type: HeroClass): String = when (type) {
        HeroClass.WARRIOR -> "Бран, мастер оружия"
        HeroClass.MAGE -> "Ирса, хранительница углей"
        HeroClass.RANGER -> "Рэн, следопыт границы"
        HeroClass.ACOLYTE -> "Сестра Элия"
        HeroClass.NOVICE -> "Нет наставника"
    }

    /**
     * MAGE and ACOLYTE train against CROW; every other class, NOVICE included, gets RAT.
     */
    fun target(type: HeroClass): Enemy = if (type == HeroClass.MAGE || type == HeroClass.ACOLYTE) Enemy.CROW else Enemy.RAT

    private fun available(state: GameState): Boolean {
        state.hero ?: return false
        // A null battle also passes, because its status is then null rather than ACTIVE.
        return getCurrentPlace(state) == Place.MENTORS && state.journey == null && state.battle?.status != BattleStatus.ACTIVE
    }

    fun accept(state: GameState, type: HeroClass): GameState {
        val h = state.hero ?: return state
        if (!available(state) || h.heroClass != HeroClass.NOVICE || h.training != null || type == HeroClass.NOVICE) return state
        return state.copy(hero = h.copy(training = type, trainingKills = 0))
    }

    fun cancel(state: GameState): GameState {
        val h = state.hero ?: return state
        if (!available(state) || h.heroClass != HeroClass.NOVICE) return state
        return state.copy(hero = h.copy(training = null, trainingKills = 0))
    }

    /**
     * Does not check place or availability. It counts only wins against the matching target,
     * capped at 3 for training and 2 for the trial, so a fourth RAT win keeps trainingKills at 3.
     */
    fun recordVictory(hero: Hero, enemy: Enemy) = hero.copy(
        trainingKills = if (hero.training != null && enemy == target(hero.training)) (hero.trainingKills + 1).coerceAtMost(3) else hero.trainingKills,
        trialKills = if (hero.subclassTrial != null && enemy == Enemy.TRIAL_SHADE) (hero.trialKills + 1).coerceAtMost(2) else hero.trialKills
    )

    fun claim(state: GameState): GameState {
        val h = state.hero ?: return state
        val newClass = h.training ?: return state
        if (!available(state) || h.heroClass != HeroClass.NOVICE || h.trainingKills < 3) return state
        val slots = listOf(0, null, null, -1)
        // Adds 50 experience, capped at 91450, so 91420 becomes 91450.
        val xp = (h.totalExperience + 50).coerceAtMost(91450L)
        val keptEquipment = h.equipment.filterValues { Items.get(it).canEquip(newClass) }
        val baseHero = h.copy(heroClass = newClass, totalExperience = xp, equipment = keptEquipment, skillSlots = slots, learnedSkills = emptySet(), training = null, trainingKills = 0)
        val trained = baseHero.withStarter()
        // Health is clamped to the new maximum. Heroes that use mana start with a full resource,
        // and all others get a null resource.
        return state.copy(hero = trained.copy(health = h.health.coerceAtMost(trained.maxHealth), resource = if (trained.usesMana) trained.maxResource else null), journey = null)
    }

    fun acceptTrial(state: GameState, subclass: Subclass): GameState {
        val h = state.hero ?: return state
        if (!available(state) || h.level < 25 || h.subclass != null || h.subclassTrial != null || subclass.base != h.heroClass) return state
        return state.copy(hero = h.copy(subclassTrial = subclass, trialKills = 0))
    }

    fun claimTrial(state: GameState): GameState {
        val h = state.hero ?: return state
        val subclass = h.subclassTrial ?: return state
        if (!available(state) || h.level < 25 || h.subclass != null || h.trialKills < 2) return state
        return state.copy(hero = Specialization.adopt(h, subclass), journey = null)
    }

    fun validate(h: Hero) {
        SkillEngine.validate(h)
        require(h.training == null || h.heroClass == HeroClass.NOVICE && h.training != HeroClass.NOVICE)
        require(h.trainingKills in 0..3 && (h.training != null || h.trainingKills == 0))
        require(h.subclass == null || h.level >= 25 && h.subclass.base == h.heroClass)
        require(h.subclassTrial == null || h.level >= 25 && h.subclass == null && h.subclassTrial.base == h.heroClass)
        require(h.trialKills in 0..2 && (h.subclassTrial != null || h.trialKills == 0))
        val slots = getSlotCount(h)
        require(4 <= h.skillSlots.size && h.skillSlots.size <= slots)
        val ids = h.skillSlots.filterNotNull()
        // Slot ids must be unique, and each must resolve to a skill. At least one non-negative id
        // must be a free (cost 0) skill that deals damage.
        require(ids.distinct().size == ids.size && ids.all { h.slotSkill(it) != null } && ids.any { it >= 0 && h.slotSkill(it)?.cost == 0 && h.slotSkill(it)!!.damage > 0 })
    }
}
