/*
 * Turns the loot mark after '@' in an item id into concrete bonuses. drop attaches a random 'c' or
 * 'u' mark, and identify swaps a 'u' mark for a fresh 'i' one. rolls replays a seeded generator
 * from the mark, so the same item always yields the same affixes. materialize checks the id, then
 * adds those rolls onto the item's stats. Nothing is stored between calls, and the id alone
 * carries the roll.
 */
package com.calvelix.game

import kotlin.random.Random

object LootAffixes {
    /**
     * A mark is one letter from u, c or i followed by exactly sixteen lowercase hex digits.
     */
    private val markPattern = Regex("[uci][0-9a-f]{16}")

    /**
     * Ids without '@' pass. A second '@' or a malformed mark throws IllegalArgumentException.
     * Common items must carry 'c', and every other quality must carry 'u' or 'i'.
     */
    fun validate(item: Item) {
        val parts = item.id.split('@')
        require(parts.size <= 2)
        if (parts.size == 1) return
        val mark = parts[1]
        require(markPattern.matches(mark))
        require(
            if (item.quality == Quality.COMMON) mark[0] == 'c'
            else mark[0] == 'u' || mark[0] == 'i',
        )
    }

    /**
     * Drops the letter and reads the sixteen hex digits as unsigned, then reinterprets them as a
     * signed Long, so "ffffffffffffffff" becomes -1. Callers must ensure the mark is non-empty.
     */
    private fun seed(item: Item): Long = item.lootMark.substring(1).toULong(16).toLong()
    /**
     * Padding keeps the width at sixteen digits, so the value 255 becomes "00000000000000ff" and
     * still matches markPattern.
     */
    private fun mark(random: Random): String =
        random.nextLong().toULong().toString(16).padStart(16, '0')

    /**
     * Unidentified, unique and unmarked items return no rolls. Otherwise the result depends only
     * on the mark, the allowed classes, the required level and the quality.
     */
    fun rolls(item: Item): List<LootAffixRoll> {
        if (item.isUnidentified() || item.quality == Quality.UNIQUE || item.lootMark.isEmpty()) {
            return emptyList()
        }
        var state = seed(item)
        // Deterministic 64-bit LCG seeded from the loot mark
        fun next(bound: Int): Int {
            state = state * 6364136223846793005L + 1442695040888963407L
            // ushr 1 clears the sign bit so the remainder is never negative. The bound must be
            // positive.
            return ((state ushr 1) % bound).toInt()
        }
        // Mana is offered only when a mage or acolyte can use the item, and healing only when an
        // acolyte can.
        val available = LootAffixKind.entries.filterTo(mutableListOf()) {
            when (it) {
                LootAffixKind.MANA ->
                    item.allowedClasses.any { heroClass -> heroClass == HeroClass.MAGE || heroClass == HeroClass.ACOLYTE }
                LootAffixKind.HEALING -> HeroClass.ACOLYTE in item.allowedClasses
                else -> true
            }
        }
        // Clamping keeps ranges bounded, so critical tops out at 30 + 60 * 4 = 270.
        val level = item.requiredLevel.coerceIn(1, 60)
        return List(item.affixCount) {
            // Removing each chosen kind prevents duplicates. The pool keeps at least ten kinds,
            // which exceeds the largest affixCount of five.
            val kind = available.removeAt(next(available.size))
            val range = when (kind) {
                LootAffixKind.MANA -> 5 + level
                LootAffixKind.HEALING -> 2 + level / 2
                LootAffixKind.VITALITY -> 8 + level * 2
                LootAffixKind.ARMOR -> 1 + level / 12
                LootAffixKind.RESIST -> 3 + level
                LootAffixKind.PRECISION -> 1 + level / 10
                LootAffixKind.EVASION, LootAffixKind.GUARD -> 1 + level / 20
                LootAffixKind.CRITICAL -> 30 + level * 4
                LootAffixKind.POWER -> 3 + level / 5
                LootAffixKind.RECOVERY -> 1 + level / 15
                LootAffixKind.CAPACITY -> 300 + level * 30
            }
            // The value is uniform in [max(1, range / 2), range]. Vitality at level 20 gives range
            // 48 and values 24..48. Armor at level 1 has range 1, so next(1) returns 0 and the
            // value is 1.
            val min = maxOf(1, range / 2)
            LootAffixRoll(kind, min + next(range - min + 1))
        }
    }

    /**
     * A stored affix wins. Otherwise the slot decides, with caster weapons checked before other
     * weapons.
     */
    fun exclusive(item: Item): RelicAffix = item.affix ?: when {
        item.slot == Slot.WEAPON &&
            item.weaponType in setOf(WeaponType.STAFF, WeaponType.LONG_STAFF, WeaponType.WAND, WeaponType.CENSER) ->
            RelicAffix.RIFT
        item.slot == Slot.WEAPON -> RelicAffix.WOUND
        item.slot == Slot.OFF_HAND && HeroClass.ACOLYTE in item.allowedClasses -> RelicAffix.MERCY
        item.slot == Slot.OFF_HAND -> RelicAffix.RESOLVE
        item.slot == Slot.TALISMAN -> RelicAffix.LEECH
        else -> RelicAffix.CLEANSE
    }

    /**
     * Validation runs first, so a bad id throws before any copy is made. Legacy items without a
     * mark are returned as they are.
     */
    fun materialize(item: Item): Item {
        validate(item)
        if (item.isUnidentified()) return item.copy()
        if (item.lootMark.isEmpty()) return item
        if (item.quality == Quality.UNIQUE) return item.copy(affix = exclusive(item))
        var result = item
        // Each roll adds onto the running copy, so the bonuses stack on the template's base stats.
        rolls(item).forEach {
            result = when (it.kind) {
                LootAffixKind.MANA -> result.copy(mana = result.mana + it.value)
                LootAffixKind.HEALING -> result.copy(healing = result.healing + it.value)
                LootAffixKind.VITALITY -> result.copy(health = result.health + it.value)
                LootAffixKind.ARMOR -> result.copy(defense = result.defense + it.value)
                LootAffixKind.RESIST -> result.copy(magicResistance = result.magicResistance + it.value)
                LootAffixKind.PRECISION -> result.copy(accuracy = result.accuracy + it.value)
                LootAffixKind.EVASION -> result.copy(dodge = result.dodge + it.value)
                LootAffixKind.GUARD -> result.copy(block = result.block + it.value)
                LootAffixKind.CRITICAL -> result.copy(criticalChance = result.criticalChance + it.value)
                LootAffixKind.POWER -> result.copy(criticalPower = result.criticalPower + it.value)
                LootAffixKind.RECOVERY -> result.copy(regeneration = result.regeneration + it.value)
                LootAffixKind.CAPACITY -> result.copy(capacityGrams = result.capacityGrams + it.value)
            }
        }
        return result
    }

    fun drop(template: Item, random: Random = Random.Default): Item {
        if (template.slot == Slot.CONSUMABLE) return template
        // WeaponDamage draws from random before the mark does, so changing this order changes the
        // generated ids.
        val rolledTemplate = WeaponDamage.rolled(template, random)
        val mark = if (template.quality == Quality.COMMON) 'c' else 'u'
        return Items.get("${rolledTemplate.id.substringBefore('@')}@$mark${mark(random)}")
    }

    /**
     * Returns the state unchanged when there is no hero, during an active battle or journey, for
     * unknown or unidentifiable ids, or when none are held.
     */
    fun identify(state: GameState, id: String, random: Random = Random.Default): GameState {
        val hero = state.hero ?: return state
        if (state.battle?.status == BattleStatus.ACTIVE || state.journey != null) return state
        val item = Items.find(id) ?: return state
        if (!item.canIdentify || (hero.inventory[id] ?: 0) <= 0) return state
        // The loop redraws until the new id collides with no inventory or storage key.
        val newId = generateSequence {
            "${id.substringBefore('@')}@i${mark(random)}"
        }.first { it !in hero.inventory && it !in hero.storage }
        val inventory = hero.inventory.toMutableMap()
        val count = inventory.getValue(id)
        // Removes one item from the stack, dropping the key when it reaches zero. The identified
        // copy becomes its own entry with count 1.
        if (count == 1) inventory.remove(id) else inventory[id] = count - 1
        inventory[newId] = 1
        // Any equipment slot that holds the old id is pointed to the new id.
        val equipment = hero.equipment.mapValues { if (it.value == id) newId else it.value }
        return state.copy(hero = hero.copy(inventory = inventory, equipment = equipment))
    }

    /**
     * Branch order matters. Consumables and unidentified items are handled before the unmarked and
     * unique checks.
     */
    fun description(item: Item): String = when {
        item.slot == Slot.CONSUMABLE ->
            "Расходуемый предмет. Опознание не требуется."
        item.isUnidentified() ->
            "Не опознано · скрытых аффиксов: ${item.affixCount}. Опознание бесплатно в инвентаре."
        item.lootMark.isEmpty() ->
            "Предмет прежней версии. Базовые свойства сохранены." +
                if (item.canIdentify) " Можно бесплатно раскрыть аффиксы." else ""
        item.quality == Quality.UNIQUE ->
            "Исключительный аффикс: ${(item.affix ?: exclusive(item)).description}"
        else -> rolls(item).joinToString("\n") { it.description }
    }
}
