/*
 * Builds the display line for one rolled affix: each kind chooses its own wording for the rolled
 * value, and the kind's title is put in front.
 */
package com.calvelix.game

data class LootAffixRoll(
    val kind: LootAffixKind,
    val value: Int,
) {
    val description: String
        get() {
            val text = when (kind) {
                LootAffixKind.VITALITY -> "+$value ОЗ"
                // The armor text shows five times the stored value, so a roll of 3 reads as 15.
                LootAffixKind.ARMOR -> "+${value * 5} брони"
                LootAffixKind.RESIST -> "+$value магического сопротивления"
                LootAffixKind.PRECISION -> "+$value точности"
                LootAffixKind.EVASION -> "+$value п.п. уклонения"
                LootAffixKind.GUARD -> "+$value п.п. блока"
                // The critical and capacity values are passed through the chanceText and
                // weightText helpers rather than printed raw.
                LootAffixKind.CRITICAL -> "+${chanceText(value)} к шансу крита"
                LootAffixKind.POWER -> "+$value п.п. силы крита"
                LootAffixKind.RECOVERY -> "+$value ОЗ восстановления / 5 с"
                LootAffixKind.CAPACITY -> "+${weightText(value)} вместимости"
                LootAffixKind.MANA -> "+$value маны"
                LootAffixKind.HEALING -> "+$value лечения"
            }
            return "${kind.title}: $text"
        }
}
