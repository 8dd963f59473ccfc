package com.calvelix.game

import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.random.Random

/**
 * Weapon item ids may carry a rolled damage range as `base~min~max`. Only
 * weapons may do so, and the embedded range is checked against the item's
 * envelope every time it is read.
 */
val Item.baseId: String get() = id.substringBefore('@').substringBefore('~')
fun Item.isWeapon(): Boolean = weaponType != null && slot in setOf(Slot.WEAPON, Slot.OFF_HAND)
val Item.weaponRange: IntRange get() = WeaponDamage.range(this)

object WeaponDamage {
    /** Damage bounds allowed for a weapon, from its level, type, quality and catalogue damage. */
    fun envelope(item: Item): IntRange {
        if (!item.isWeapon()) return 0..0
        if (item.baseId == "nov_travelknife") return 2..8
        // Required level 1 gives level 0; anything past 60 counts as 60.
        val level = (item.requiredLevel - 1).coerceIn(0, 59).toDouble()
        // Required level 11 gives level 10, so base is 5 + 13 + 1.5 = 19.5.
        val base = 5.0 + 1.3 * level + 0.015 * level * level
        val type = when (item.weaponType) {
            WeaponType.GREATSWORD, WeaponType.LONG_STAFF, WeaponType.GREATMACE -> 1.35
            WeaponType.DAGGER -> 0.85
            WeaponType.BOW -> 1.15
            else -> 1.0
        }
        val quality = when (item.quality) {
            Quality.COMMON -> 1.0
            Quality.RARE -> 1.1
            Quality.EPIC -> 1.2
            Quality.LEGENDARY -> 1.32
            Quality.MYTHIC -> 1.45
            Quality.UNIQUE -> 1.25
        }
        // Clamped to 0..1.5, this scales center by a factor between 0.95 and 1.10.
        val catalogueStrength = (item.damage.toDouble() / (item.requiredLevel + 4)).coerceIn(0.0, 1.5)
        val center = base * type * quality * (0.95 + 0.1 * catalogueStrength)
        // Bounds are 40% and 160% of center: 19.5 gives 8..31.
        return max(1, (center * 0.40).roundToInt())..max(2, (center * 1.60).roundToInt())
    }

    /** Ids without a rolled range use the envelope; a rolled range must be canonical and lie within it. */
    fun range(item: Item): IntRange {
        val envelope = envelope(item)
        val parts = item.id.substringBefore('@').split('~')
        if (parts.size == 1) return envelope
        // Only the exact form base~min~max is accepted, and only on weapons.
        require(parts.size == 3 && item.isWeapon())
        val min = parts[1].toIntOrNull(); val max = parts[2].toIntOrNull()
        require(min != null && max != null && min in envelope && max in envelope && min < max)
        // The text must be canonical, so 07 or +7 is rejected and each range has one spelling.
        require(parts[1] == min.toString() && parts[2] == max.toString())
        return min..max
    }

    /** Rolls a range into the id: the minimum from the lower half of the envelope, the maximum from the upper half. */
    fun rolled(item: Item, random: Random = Random.Default): Item {
        if (!item.isWeapon()) return item
        val envelope = envelope(item)
        // Min comes from first..split and max from split+1..last, so min < max: 8..31 splits into
        // 8..19 and 20..31.
        val split = (envelope.first + envelope.last) / 2
        // Built from baseId, so any earlier range and anything after '@' is dropped.
        return item.copy(id = "${item.baseId}~${random.nextInt(envelope.first, split + 1)}~${random.nextInt(split + 1, envelope.last + 1)}")
    }

    /** Main-hand range plus half of the off-hand range, rounded down. */
    fun range(hero: Hero): IntRange {
        val main = hero.equipment[Slot.WEAPON]?.let(Items::get)?.weaponRange ?: 0..0
        val off = hero.equipment[Slot.OFF_HAND]?.let(Items::get)?.takeIf { it.isWeapon() }?.weaponRange ?: 0..0
        // Integer division floors: an off-hand range of 5..15 adds 2..7.
        return main.first + off.first / 2..main.last + off.last / 2
    }

    private fun rollHand(hero: Hero, random: Random, slot: Slot) =
        hero.equipment[slot]?.let(Items::get)?.takeIf { it.isWeapon() }?.weaponRange
            ?.let { random.nextInt(it.first, it.last + 1) } ?: 0

    /** Rolls each equipped weapon independently; the off-hand roll counts half. */
    fun roll(hero: Hero, random: Random = Random.Default) =
        rollHand(hero, random, Slot.WEAPON) + rollHand(hero, random, Slot.OFF_HAND) / 2
}
