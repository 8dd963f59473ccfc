package com.calvelix.game

/** Boss-exclusive endgame loot for dungeon sites. The odds depend on the site,
 *  the pass strength, the pass loot bonus and the hero luck (capped at 50). */
object EndgameLoot {
    fun pool(site: DungeonSite): List<Item> = (EndgameItems.all + SpecializationItems.all).filter {
        it.bossExclusive && (it.id.startsWith("v22_boss_${site.name.lowercase()}_") ||
            it.id.startsWith("s23_boss_${site.name.lowercase()}_"))
    }

    fun chance(pass: DungeonPass, luck: Int): Int {
        val base = if (pass.site == DungeonSite.CRYPT) {
            if (pass.strong) 800 else 500
        } else if (pass.site == DungeonSite.FORGE) {
            if (pass.strong) 1_200 else 800
        } else {
            if (pass.strong) 400 else 200
        }
        // Luck is clamped to 0..50. For example, a strong FORGE pass with a loot bonus of 10 and
        // luck of 70 gives 1200 * 160 / 100 = 1920.
        return base * (100 + pass.lootBonus + luck.coerceIn(0, 50)) / 100
    }

    /** Picks a pool item when the 0..9_999 roll falls below the chance. */
    fun roll(pass: DungeonPass, luck: Int, roll: Int): Item? {
        require(roll in 0..9_999)
        val pool = pool(pass.site)
        val chance = chance(pass, luck)
        // Maps rolls below the chance onto the pool. With a chance of 1920 and three items, roll
        // 1000 gives index 1000 * 3 / 1920 = 1.
        return if (pool.isEmpty() || roll >= chance) null else pool[roll * pool.size / chance]
    }
}
