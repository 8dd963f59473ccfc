package com.calvelix.game

/** One combat action. */
data class Skill(
    val title: String,
    val description: String,
    val cost: Int,
    val damage: Int = 0,
    val healing: Int = 0,
    val guarded: Boolean = false,
    val damageType: DamageType = DamageType.MELEE,
    val icon: String? = null,
    val requiredLevel: Int = 1,
    val cooldown: Int = 0,
    val effect: SkillEffect = SkillEffect.NONE
)
