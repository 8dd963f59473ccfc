/*
 * Enumerates loot affix kinds, each paired with a fixed Russian display title; ordinal order
 * follows declaration order.
 */
package com.calvelix.game

enum class LootAffixKind(val title: String) {
    VITALITY("Живучесть"),
    ARMOR("Укрепление"),
    RESIST("Оберег"),
    PRECISION("Меткость"),
    EVASION("Лёгкость"),
    GUARD("Стойкость"),
    CRITICAL("Острота"),
    POWER("Беспощадность"),
    RECOVERY("Восстановление"),
    CAPACITY("Вместительность"),
    MANA("Средоточие"),
    HEALING("Милосердие")
}
