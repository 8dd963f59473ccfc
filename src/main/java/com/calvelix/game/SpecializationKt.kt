/*
 * Extension helpers: the set of affixes on equipped items, skipping items without one and
 * collapsing duplicates, plus fixed membership checks for boss and undead enemies.
 */
@file:JvmName("SpecializationKt")

package com.calvelix.game

val Hero.relicAffixes get() = equippedItems.mapNotNull { it.affix }.toSet()
fun Enemy.isBoss() = this in setOf(Enemy.CRYPT_BOSS, Enemy.FORGE_BOSS, Enemy.ABYSS_BOSS)
fun Enemy.isUndead() = this in setOf(
    Enemy.WRAITH, Enemy.ANCIENT, Enemy.CRYPT_GUARD, Enemy.CRYPT_PRIEST, Enemy.CRYPT_BOSS,
    Enemy.DROWNED, Enemy.BELL_RINGER, Enemy.ASH_SINGER, Enemy.BLACK_SENTINEL)
