/*
 * Builds six potions (three tiers, each a health and a resource kind), turns them into sellable
 * consumable items and tiered enemy loot, and drinks one outside battle. consume checks that there
 * is no journey or active battle, then canUse, removes one potion with BagActions and raises
 * health or mana by amount, capped at the maximum.
 */
package com.calvelix.game

object Potions {
    val all: List<Potion> = listOf("small", "medium", "large").withIndex().flatMap { (tier, name) ->
        val percent = listOf(30, 70, 100)[tier]
        val ru = listOf("Малое", "Среднее", "Большое")[tier]
        listOf(true, false).map { isHealth ->
            Potion("potion_${if (isHealth) "health" else "resource"}_$name", "$ru зелье ${if (isHealth) "лечения" else "ресурса"}", percent, isHealth, -10 - tier * 2 - if (isHealth) 0 else 1, tier)
        }
    }

    val items: List<Item> = all.map { Item(it.id, it.title, "Восстанавливает ${it.percent}% максимального ${if (it.health) "здоровья" else "ресурса класса: маны, ярости, азарта или решимости"}. В бою занимает одно действие.${if(!it.health)" Вне боя восстанавливает только ману."else""}", Slot.CONSUMABLE, 1, listOf(100,200,300)[it.tier], listOf(2L,5L,10L)[it.tier]) }
    fun byAction(action: Int) = all.firstOrNull { it.action == action }
    fun find(id: String) = all.firstOrNull { it.id == id }
    /**
     * Multiplies in Long before dividing, and the result is never below 1, e.g. max 57 at 30%
     * gives 1710 / 100 = 17.
     */
    fun amount(max: Int, percent: Int) = maxOf(1, (max.toLong() * percent / 100).toInt())
    fun canUse(h: Hero, p: Potion, hp: Int, energy: Int) = (h.inventory[p.id] ?: 0) > 0 && hp > 0 && if (p.health) hp < h.maxHealth else energy < h.maxResource

    fun drops(enemy: Enemy): List<LootEntry> {
        if (enemy == Enemy.TRIAL_SHADE) return emptyList()
        // Levels 10 to 29 give medium potions and 30 or more give large ones, e.g. recommended
        // level 25 drops tier 1.
        val tier = if (enemy.recommendedLevel >= 30) 2 else if (enemy.recommendedLevel >= 10) 1 else 0
        return all.filter { it.tier == tier }.map { LootEntry(Items.get(it.id), 300) }
    }

    fun consume(s: GameState, id: String): GameState {
        val h = s.hero ?: return s
        val p = find(id) ?: return s
        if (s.journey != null || s.battle?.status == BattleStatus.ACTIVE) return s
        // Since && binds tighter than ||, a resource potion is refused at once for a hero without
        // mana, before canUse runs.
        if (!p.health && !h.usesMana || !canUse(h, p, h.health, h.mana)) return s
        return s.copy(hero = BagActions.remove(h, id, 1).copy(
            health = if (p.health) minOf(h.maxHealth, h.health + amount(h.maxHealth, p.percent)) else h.health,
            mana = if (h.usesMana && !p.health) minOf(h.maxResource, h.mana + amount(h.maxResource, p.percent)) else if (h.usesMana) h.mana else null
        ), null)
    }
}
