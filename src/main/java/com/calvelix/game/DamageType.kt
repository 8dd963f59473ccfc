/*
 * Damage schools, each carrying a Russian display title.
 */
package com.calvelix.game

enum class DamageType(val title: String) {
    MELEE("Ближний физический"),
    RANGED("Дальний физический"),
    MAGIC("Магический")
}
