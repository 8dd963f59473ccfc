/*
 * Runs a fixed quest chain in QuestId order. accept, at the watch, starts the next unclaimed
 * quest. victory, deposited, withdrawn and inspectMerchant move progress forward. claim pays the
 * reward and marks the quest claimed. All progress is an immutable QuestProgress inside GameState
 * that is replaced through copy, and validate checks the rules these functions keep.
 */
package com.calvelix.game

object QuestEngine {
    /**
     * Returns null once every quest has been claimed.
     */
    fun next(q: QuestProgress) = QuestId.entries.firstOrNull { it !in q.claimed }
    fun target(id: QuestId) = when (id) { QuestId.HOUNDS -> 2; QuestId.GUARDS -> 3; else -> 0 }
    /**
     * Quests that are not counted by kills have a target of 0, so kill progress is only tracked
     * for HOUNDS and GUARDS.
     */
    fun ready(q: QuestProgress) = when (q.active) {
        QuestId.SUPPLIES -> q.retrieved && q.merchantVisited
        null -> false
        else -> q.kills >= target(q.active!!)
    }

    private fun atVarn(s: GameState) = s.hero != null && s.currentPlace == Place.WATCH && s.journey == null && s.battle?.status != BattleStatus.ACTIVE

    fun accept(s: GameState): GameState {
        if (!atVarn(s) || s.quests.active != null) return s
        val id = next(s.quests) ?: return s
        return s.copy(quests = QuestProgress(id, claimed = s.quests.claimed))
    }

    fun victory(s: GameState, enemy: Enemy): GameState {
        val q = s.quests
        // Kills stop at the target, e.g. a fourth GUARD kill leaves kills at 3.
        return if (q.active == QuestId.HOUNDS && enemy == Enemy.HOUND || q.active == QuestId.GUARDS && enemy == Enemy.GUARD) s.copy(quests = q.copy(kills = (q.kills + 1).coerceAtMost(target(q.active!!)))) else s
    }

    fun deposited(s: GameState, id: String): GameState {
        val q = s.quests
        // Only the first deposit made during SUPPLIES is remembered. Later deposits, or any
        // deposit after retrieval, are ignored.
        return if (q.active == QuestId.SUPPLIES && !q.retrieved && q.storedItem == null) s.copy(quests = q.copy(storedItem = id)) else s
    }

    fun withdrawn(s: GameState, id: String): GameState {
        val q = s.quests
        return if (q.active == QuestId.SUPPLIES && q.storedItem == id) s.copy(quests = q.copy(retrieved = true)) else s
    }

    fun inspectMerchant(s: GameState): GameState {
        return if (s.currentPlace == Place.MERCHANT && s.journey == null && s.battle?.status != BattleStatus.ACTIVE && s.quests.active == QuestId.SUPPLIES) s.copy(quests = s.quests.copy(merchantVisited = true)) else s
    }

    fun rewardItem(id: QuestId, type: HeroClass): Item? = when (id) {
        QuestId.HOUNDS -> Items.get("armor_ashquilt")
        // Gives the first level-3 weapon the hero's class can equip, or armor_roadwarden if there
        // is none.
        QuestId.GUARDS -> Items.all.firstOrNull { it.slot == Slot.WEAPON && it.requiredLevel == 3 && it.canEquip(type) } ?: Items.get("armor_roadwarden")
        QuestId.SUPPLIES -> null
    }

    fun rewardText(id: QuestId, type: HeroClass) = when (id) {
        QuestId.HOUNDS -> "70 опыта · 8 золота · Стёганка пепельника"
        QuestId.GUARDS -> "75 опыта · ${rewardItem(id, type)!!.title}"
        QuestId.SUPPLIES -> "Знакомство со складом и скупщиком · без награды"
    }

    fun claim(s: GameState, skipTutorial: Boolean = false): GameState {
        val q = s.quests
        val id = q.active ?: return s
        // skipTutorial lets SUPPLIES be claimed before it is ready. No other quest can be claimed
        // early.
        if (!atVarn(s) || id in q.claimed || (!ready(q) && !(skipTutorial && id == QuestId.SUPPLIES))) return s
        // The !! here rests on the hero check that atVarn has already made.
        val h = s.hero!!
        val base = rewardItem(id, h.heroClass)
        val item = base?.let(LootAffixes::drop)
        val xp = when (id) { QuestId.HOUNDS -> 70L; QuestId.GUARDS -> 75L; else -> 0L }
        val inventory = h.inventory.toMutableMap()
        var coinsGained = if (id == QuestId.HOUNDS) 8L else 0L
        item?.let {
            // A stack is capped at 1,000,000. A reward beyond that is paid out as its sell price
            // in gold.
            if ((inventory[it.id] ?: 0) >= 1_000_000) coinsGained += it.sellPrice else inventory[it.id] = (inventory[it.id] ?: 0) + 1
        }
        // Experience is capped at 91450 and gold stays 1000 below Long.MAX_VALUE, as after a
        // victory. Quest progress resets to empty, keeping the claimed set plus this id.
        return s.copy(hero = h.copy(totalExperience = (h.totalExperience + xp).coerceAtMost(91450L), gold = (h.gold + coinsGained).coerceAtMost(Long.MAX_VALUE - 1_000L), inventory = inventory), quests = QuestProgress(claimed = q.claimed + id))
    }

    fun validate(q: QuestProgress) {
        // The claimed set must be exactly the first N QuestId entries, so quests are claimed
        // strictly in order.
        require(q.claimed == QuestId.entries.take(q.claimed.size).toSet())
        require(q.active == null || (q.active == next(q)))
        require(q.kills in 0..(q.active?.let(::target) ?: 0))
        require(q.active == QuestId.SUPPLIES || (q.storedItem == null && !q.retrieved && !q.merchantVisited))
        // Looks the stored id up with Items.get and throws the result away, so this check depends
        // on how Items.get treats unknown ids.
        q.storedItem?.let(Items::get)
        require(!q.retrieved || q.storedItem != null)
    }
}
