package com.calvelix.game

/** Трофей с поверженного босса: оружие или щит.
 *  Чистые функции: всё решает [roll]. */
object BossLoot {

    data class Chances(val weapon: Int, val shield: Int) {
        val total get() = weapon + shield
    }

    /** Шансы на оружие и щит из 10000. Строгий проход щедрее; бонус добычи и удача
     *  (не более 50) повышают их в процентах. */
    fun chances(pass: DungeonPass, luck: Int): Chances {
        // Luck above 50 counts as 50. Strong pass, lootBonus 20, luck 80: factor 170, weapon 2720,
        // shield 1360.
        val factor = 100 + pass.lootBonus + luck.coerceIn(0, 50)
        return Chances(
            if (pass.strong) 1600 * factor / 100 else 1000 * factor / 100,
            if (pass.strong) 800 * factor / 100 else 500 * factor / 100
        )
    }

    /** [roll] — бросок 0..9999. */
    fun roll(pass: DungeonPass, luck: Int, roll: Int): Item? {
        require(roll in 0..9999)
        val c = chances(pass, luck)
        // Weapon covers rolls below weapon, shield the rest below total; rolls at or above total
        // give nothing.
        return when {
            roll < c.weapon -> Items.get("boss_oathcutter")
            roll < c.total -> Items.get("boss_lastbastion")
            else -> null
        }
    }
}
