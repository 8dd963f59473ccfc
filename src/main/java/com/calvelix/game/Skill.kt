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
) {
    /**
     * The skill lists' other names for the same fields: power and multiplier are damage, heal is
     * healing, guard is guarded, and next is icon.
     */
    constructor(
        title: String, description: String, cost: Int, damage: Int = 0, healing: Int = 0, guarded: Boolean = false,
        damageType: DamageType = DamageType.MELEE, icon: String? = null, requiredLevel: Int = 1, cooldown: Int = 0,
        effect: SkillEffect = SkillEffect.NONE, power: Int = damage, multiplier: Int = power, heal: Int = healing,
        guard: Boolean = guarded, next: String? = icon,
    ) : this(title, description, cost, multiplier, heal, guard, damageType, next, requiredLevel, cooldown, effect)

    /**
     * copy that also takes name for title, kind for damageType and level for requiredLevel.
     */
    fun copy(
        title: String = this.title, description: String = this.description, cost: Int = this.cost,
        damage: Int = this.damage, healing: Int = this.healing, guarded: Boolean = this.guarded,
        damageType: DamageType = this.damageType, icon: String? = this.icon, requiredLevel: Int = this.requiredLevel,
        cooldown: Int = this.cooldown, effect: SkillEffect = this.effect,
        name: String = title, kind: DamageType = damageType, level: Int = requiredLevel,
    ): Skill = Skill(name, description, cost, damage, healing, guarded, kind, icon, level, cooldown, effect)
}
