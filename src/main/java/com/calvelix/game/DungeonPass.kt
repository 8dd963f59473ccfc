/*
 * Describes each dungeon pass as a site, a difficulty and a list of affixes, with gold and loot
 * bonuses. The site comes from the constant's name prefix and the difficulty decides whether the
 * pass is strong. The getters combine strength and affixes into enemy health, damage, resistance
 * and healing values that match the display text.
 */
package com.calvelix.game

/** Paid dungeon pass/ticket that defines the affixes active during one run. */
enum class DungeonPass(val title: String, val difficulty: DungeonDifficulty, val affixes: List<DungeonAffix>, val goldBonus: Int, val lootBonus: Int) {
    ASH("Пепельный пропуск", DungeonDifficulty.EASY, listOf(DungeonAffix.VIGOR), 25, 15),
    EMBER("Тлеющий пропуск", DungeonDifficulty.EASY, listOf(DungeonAffix.FURY), 35, 20),
    IRON("Железный пропуск", DungeonDifficulty.MEDIUM, listOf(DungeonAffix.VIGOR, DungeonAffix.ARMOR), 65, 35),
    HUNGER("Голодный пропуск", DungeonDifficulty.MEDIUM, listOf(DungeonAffix.FURY, DungeonAffix.ARMOR, DungeonAffix.FAMINE), 90, 50),
    FORGE_ASH("Пепельный пропуск · Кузня", DungeonDifficulty.EASY, listOf(DungeonAffix.VIGOR), 25, 15),
    FORGE_EMBER("Тлеющий пропуск · Кузня", DungeonDifficulty.EASY, listOf(DungeonAffix.FURY), 35, 20),
    FORGE_IRON("Железный пропуск · Кузня", DungeonDifficulty.MEDIUM, listOf(DungeonAffix.VIGOR, DungeonAffix.ARMOR), 65, 35),
    FORGE_HUNGER("Голодный пропуск · Кузня", DungeonDifficulty.MEDIUM, listOf(DungeonAffix.FURY, DungeonAffix.ARMOR, DungeonAffix.FAMINE), 90, 50),
    ABYSS_ASH("Пепельный пропуск · Собор", DungeonDifficulty.EASY, listOf(DungeonAffix.VIGOR), 25, 15),
    ABYSS_EMBER("Тлеющий пропуск · Собор", DungeonDifficulty.EASY, listOf(DungeonAffix.FURY), 35, 20),
    ABYSS_IRON("Железный пропуск · Собор", DungeonDifficulty.MEDIUM, listOf(DungeonAffix.VIGOR, DungeonAffix.ARMOR), 65, 35),
    ABYSS_HUNGER("Голодный пропуск · Собор", DungeonDifficulty.MEDIUM, listOf(DungeonAffix.FURY, DungeonAffix.ARMOR, DungeonAffix.FAMINE), 90, 50);

    val site: DungeonSite
        get() = when {
            name.startsWith("FORGE_") -> DungeonSite.FORGE
            name.startsWith("ABYSS_") -> DungeonSite.ABYSS
            else -> DungeonSite.CRYPT
        }

    /**
     * Only MEDIUM counts as strong; EASY and any other difficulty get the lower numbers.
     */
    val strong get() = difficulty == DungeonDifficulty.MEDIUM

    /**
     * The percentages in this text repeat the ones in the getters below and must be changed
     * together.
     */
    fun description(affix: DungeonAffix) = when (affix) {
        DungeonAffix.VIGOR -> "Здоровье врагов +${if (strong) 35 else 15}%"
        DungeonAffix.FURY -> "Урон врагов +${if (strong) 25 else 10}%"
        DungeonAffix.ARMOR -> "Физическое и магическое сопротивление врагов +40"
        DungeonAffix.FAMINE -> "Лечение и восстановление вне боя −35%"
    }

    /**
     * For IRON, strong with VIGOR, this gives 130 + 35 = 165; for EMBER, weak without VIGOR, it
     * stays at 100.
     */
    val healthPercent: Int get() = (if (strong) 130 else 100) + if (affixes.contains(DungeonAffix.VIGOR)) (if (strong) 35 else 15) else 0
    val damagePercent: Int get() = (if (strong) 120 else 100) + if (affixes.contains(DungeonAffix.FURY)) (if (strong) 25 else 10) else 0
    val resistanceBonus: Int get() = if (affixes.contains(DungeonAffix.ARMOR)) 40 else 0
    /**
     * FAMINE scales healing to 65 percent, the −35% shown by description.
     */
    val healingPercent: Int get() = if (affixes.contains(DungeonAffix.FAMINE)) 65 else 100
}
