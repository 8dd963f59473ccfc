/*
 * Picks an icon id for a skill from the hero class, the skill index and an optional weapon, and
 * returns null for indices that have no icon.
 */
package com.calvelix.game

/**
 * UI icon mapping for skills.
 *
 * Indices 0..2 map to the class's basic skills, higher indices to the shared skills.
 */
object SkillIcons {
    private val basic = mapOf(
        HeroClass.NOVICE to listOf("nov_thrust", "nov_trip", "nov_bandage"),
        HeroClass.WARRIOR to listOf("war_slash", "war_cleave", "war_stance"),
        HeroClass.MAGE to listOf("mag_spark", "mag_flame", "mag_cover"),
        HeroClass.RANGER to listOf("ran_shot", "ran_pierce", "ran_retreat"),
        HeroClass.ACOLYTE to listOf("aco_smite", "aco_seal", "aco_heal")
    )
    /**
     * Indices 3 to 6 map to this list; larger or negative indices give null.
     */
    private val shared = listOf("common_caution", "common_decisive", "common_master", "common_unbroken")

    fun forSkill(type: HeroClass, index: Int, weapon: WeaponType? = null): String? =
        if (index == 0 && type != HeroClass.NOVICE && weapon != null) when (weapon) {
            WeaponType.SWORD, WeaponType.GREATSWORD, WeaponType.DAGGER, WeaponType.MACE, WeaponType.GREATMACE -> "war_slash"
            WeaponType.STAFF, WeaponType.LONG_STAFF, WeaponType.WAND -> "mag_spark"
            WeaponType.BOW, WeaponType.CENSER -> if (weapon == WeaponType.BOW) "ran_shot" else "aco_smite"
        } else if (index in 0..2) basic.getValue(type)[index] else shared.getOrNull(index - 3)
}
