/*
 * Extension properties that read the id's mark suffix to classify items and fix the number of
 * affixes per quality.
 */
@file:JvmName("LootAffixesKt")

package com.calvelix.game

/**
 * Returns an empty string when the id has no '@'.
 */
val Item.lootMark: String
    get() = id.substringAfter('@', "")

fun Item.isUnidentified(): Boolean = lootMark.startsWith("u")

fun Item.isIdentifiedLoot(): Boolean = lootMark.startsWith("i")

val Item.auctionEligible: Boolean
    get() = !isIdentifiedLoot()

/**
 * Unidentified items qualify, and so do unmarked non-common items.
 */
val Item.canIdentify: Boolean
    get() = isUnidentified() || (lootMark.isEmpty() && quality != Quality.COMMON)

val Item.affixCount: Int
    get() = if (slot == Slot.CONSUMABLE) 0 else when (quality) {
        Quality.COMMON -> 1
        Quality.RARE -> 2
        Quality.EPIC -> 3
        Quality.LEGENDARY -> 4
        Quality.MYTHIC -> 5
        Quality.UNIQUE -> 1
    }
