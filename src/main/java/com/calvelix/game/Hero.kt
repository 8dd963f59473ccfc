/*
 * Hero is an immutable snapshot of one character's saved state; every change goes through copy and
 * yields a new Hero. Every derived stat is recomputed on each read from three sources: the class
 * base values in HeroClass, the points in allocated, and the items in equipment looked up through
 * Items.get. skills() builds on those same stats. It merges the class, extra, class-skill and
 * master lists, swaps in weapon and subclass variants by index, and then bakes the final damage,
 * healing and description into each Skill.
 */
package com.calvelix.game

data class Hero(
    val name: String,
    val heroClass: HeroClass,
    val totalExperience: Long = 0,
    val gold: Long = 0,
    val inventory: Map<String, Int> = emptyMap(),
    val equipment: Map<Slot, String> = emptyMap(),
    val allocated: Map<Attribute, Int> = emptyMap(),
    val currentHealth: Int? = null,
    val lastRegenAt: Long = 0,
    val currentMana: Int? = null,
    val storage: Map<String, Int> = emptyMap(),
    val gender: Gender = Gender.MALE,
    // Four skill slots; a novice starts with three skills slotted, other classes with one.
    val skillSlots: List<Int?> =
        if (heroClass == HeroClass.NOVICE) listOf(0, 1, 2, -1) else listOf(0, null, null, -1),
    val trainedSkills: Set<Int> = emptySet(),
    val training: HeroClass? = null,
    val trainingKills: Int = 0,
    val subclass: Subclass? = null,
    val subclassTrial: Subclass? = null,
    val trialKills: Int = 0,
    val tickets: Map<DungeonPass, Int> = emptyMap()
) {
    /**
     * attributes is the older name of allocated, as the earliest saves called it.
     */
    constructor(name: String, heroClass: HeroClass, totalExperience: Long = 0, gold: Long = 0, attributes: Map<Attribute, Int>) :
        this(name, heroClass, totalExperience, gold, allocated = attributes)

    /**
     * copy that also takes the engines' other names for the same fields: health is currentHealth;
     * mana, resource and regenMana are currentMana; regenAt, lastMinorRegenAt and doomAt are
     * lastRegenAt (0 while a battle runs, then the moment it ended); experience is
     * totalExperience; learnedSkills is trainedSkills; specializationQuest and
     * specializationProgress are subclassTrial and trialKills.
     */
    fun copy(
        name: String = this.name, heroClass: HeroClass = this.heroClass, totalExperience: Long = this.totalExperience,
        gold: Long = this.gold, inventory: Map<String, Int> = this.inventory, equipment: Map<Slot, String> = this.equipment,
        allocated: Map<Attribute, Int> = this.allocated, currentHealth: Int? = this.currentHealth,
        lastRegenAt: Long = this.lastRegenAt, currentMana: Int? = this.currentMana, storage: Map<String, Int> = this.storage,
        gender: Gender = this.gender, skillSlots: List<Int?> = this.skillSlots, trainedSkills: Set<Int> = this.trainedSkills,
        training: HeroClass? = this.training, trainingKills: Int = this.trainingKills, subclass: Subclass? = this.subclass,
        subclassTrial: Subclass? = this.subclassTrial, trialKills: Int = this.trialKills,
        tickets: Map<DungeonPass, Int> = this.tickets,
        health: Int? = currentHealth, mana: Int? = currentMana, resource: Int? = mana, regenMana: Int? = resource,
        regenAt: Long = lastRegenAt, lastMinorRegenAt: Long = regenAt, doomAt: Long = lastMinorRegenAt,
        experience: Long = totalExperience, learnedSkills: Set<Int> = trainedSkills,
        specializationQuest: Subclass? = subclassTrial, specializationProgress: Int = trialKills,
    ): Hero = Hero(
        name, heroClass, experience, gold, inventory, equipment, allocated, health, doomAt, regenMana, storage, gender,
        skillSlots, learnedSkills, training, trainingKills, subclass, specializationQuest, specializationProgress, tickets
    )

    /**
     * progression is called again on every read. Its first element is used as the level and its
     * second as the experience inside that level.
     */
    val level: Int get() = progression(totalExperience).first
    val levelExperience: Long get() = progression(totalExperience).second
    /**
     * The requirement grows by 50 per level: level 1 needs 100, and level 3 needs 200.
     */
    val nextLevelExperience: Long get() = (level - 1) * 50L + 100L
    /**
     * Each equipped id is resolved through Items.get on every access, and most stats below walk
     * this list again.
     */
    val equippedItems: List<Item> get() = equipment.values.map(Items::get)
    val defense: Int get() = equippedItems.sumOf { it.defense }
    /**
     * Items that isWeapon accepts are left out, so only non-weapon gear adds flat damage here.
     */
    val damageBonus: Int get() = equippedItems.filterNot { isWeapon(it) }.sumOf { it.damage }
    val healingBonus: Int get() = equippedItems.sumOf { it.healing }
    /**
     * A null currentHealth reads as full health, so this follows maxHealth until a value is
     * stored.
     */
    val health: Int get() = currentHealth ?: maxHealth
    /**
     * Six points are granted per level above the first, minus what is spent: level 4 with 10
     * allocated gives 18 - 10 = 8. It goes negative if allocated exceeds the grant.
     */
    val freePoints: Int get() = (level - 1) * 6 - allocated.values.sum()
    // Luck starts at 1; every five points add one to each primary attribute.
    val luck: Int get() = 1 + (allocated[Attribute.LUCK] ?: 0)
    /**
     * Integer division means 4 allocated luck points (luck 5) give +1, and 9 points (luck 10) give
     * +2.
     */
    val luckStatBonus: Int get() = luck / 5
    /**
     * The luck bonus is included here, so the differences from class base used by maxHealth and
     * carryingCapacity also grow with luck.
     */
    val strength: Int get() = heroClass.strength + (allocated[Attribute.STRENGTH] ?: 0) + luckStatBonus
    val agility: Int get() = heroClass.agility + (allocated[Attribute.AGILITY] ?: 0) + luckStatBonus
    val intellect: Int get() = heroClass.intellect + (allocated[Attribute.INTELLECT] ?: 0) + luckStatBonus
    val endurance: Int get() = heroClass.endurance + (allocated[Attribute.ENDURANCE] ?: 0) + luckStatBonus
    // Class base health plus bonuses from extra Endurance, extra Strength and equipped gear.
    val maxHealth: Int
        get() = heroClass.health + (endurance - heroClass.endurance) * 10 +
            (strength - heroClass.strength) * 2 + equippedItems.sumOf { it.health }
    val accuracy: Int get() = 5 + (allocated[Attribute.ACCURACY] ?: 0) + luckStatBonus + equippedItems.sumOf { it.accuracy }
    val weaponType: WeaponType? get() = equipment[Slot.WEAPON]?.let { Items.get(it).weaponType }
    val usesMana: Boolean get() = heroClass.usesMana
    val resourceName: String get() = heroClass.resourceName
    /**
     * Mana classes scale with intellect: intellect 8 and no gear gives 40 + 40 = 80. Other classes
     * always have a fixed pool of 100.
     */
    val maxResource: Int
        get() = if (usesMana) 40 + intellect * 5 + equippedItems.sumOf { it.mana } else 100
    /**
     * Non-mana classes read 0 here even when currentMana holds a value.
     */
    val mana: Int get() = if (usesMana) currentMana ?: maxResource else 0
    val regeneration: Int get() = 1 + endurance / 4 + equippedItems.sumOf { it.regeneration }
    val manaRegeneration: Int get() = 2 + intellect / 5
    val hitRating: Int get() = accuracy * 3 + agility / 2
    /**
     * Agility 10 and no gear gives 3 + 70 / 10 = 10, and the result never exceeds 35.
     */
    val dodgeChance: Int get() = (3 + agility * 7 / 10 + equippedItems.sumOf { it.dodge }).coerceAtMost(35)
    val blockChance: Int get() = (endurance / 2 + equippedItems.sumOf { it.block }).coerceAtMost(30)
    val physicalResistance: Int get() = defense * 5 + endurance * 2
    val magicResistance: Int get() = endurance / 2 + equippedItems.sumOf { it.magicResistance }
    /**
     * With accuracy 5, luck 1 and no gear this gives 300 + 200 + 15 = 515. TRAPPER adds 500, and
     * the total is capped at 4500.
     */
    val criticalChance: Int
        get() = ((if (subclass == Subclass.TRAPPER) 500 else 0) + 300 + accuracy * 40 + luck * 15 +
            equippedItems.sumOf { it.criticalChance }).coerceAtMost(4500)
    /**
     * Luck 1 gives 150 + 0 = 150. Gear criticalPower can raise it to the cap of 250.
     */
    val criticalMultiplier: Int
        get() = (150 + luck / 2 + equippedItems.sumOf { it.criticalPower }).coerceAtMost(250)
    /**
     * Luck 1 gives 125, and the 3000 cap is reached at luck 116.
     */
    val extraLootChance: Int get() = (100 + luck * 25).coerceAtMost(3000)
    val carryingCapacity: Long
        get() {
            // The when has no else branch, so a new HeroClass constant needs a branch here before
            // this compiles.
            val base = when (heroClass) {
                HeroClass.WARRIOR -> 70_000L
                HeroClass.RANGER -> 55_000L
                HeroClass.MAGE -> 45_000L
                HeroClass.ACOLYTE -> 65_000L
                HeroClass.NOVICE -> 30_000L
            }
            // Only gains above the class base count, and negative gains are clamped to 0. A
            // warrior with 3 extra strength and 2 extra endurance gets 70000 + 3000 + 500 = 73500.
            return base + (strength - heroClass.strength).coerceAtLeast(0) * 1_000L +
                (endurance - heroClass.endurance).coerceAtLeast(0) * 250L + equippedItems.sumOf { it.capacityGrams.toLong() }
        }
    /**
     * Weight is each item's weightGrams times its count in inventory. Items in storage do not
     * count.
     */
    val carriedWeight: Long get() = inventory.entries.sumOf { Items.get(it.key).weightGrams.toLong() * it.value }
    /**
     * Being exactly at capacity is not overweight; only a strictly larger weight is.
     */
    val overweight: Boolean get() = carriedWeight > carryingCapacity
    // The first skill follows the equipped weapon; damage and healing scale with attributes and gear.
    fun skills(): List<Skill> {
        // Keys are positions in the merged skill list. At these positions a TRAPPER gets a new
        // name, melee damage and a fixed icon.
        val trapperSkillNames = mapOf(
            1 to "Парный удар", 2 to "Защитный выпад", 3 to "Осторожный порез",
            4 to "Решающий выпад", 7 to "Кровавая рана", 8 to "Подрезка"
        )
        val weapon = weaponType
        // The order of concatenation fixes every index used below, so reordering these lists
        // changes which skills the subclass and trapper maps replace.
        return (heroClass.skills() + extraSkills(this) + ClassSkills.forClass(heroClass) + MasterSkills.forClass(heroClass)).mapIndexed { index, base ->
            val skillSource = if (index == 0 && heroClass != HeroClass.NOVICE && weapon != null) weapon.basicSkill() else base
            // With a subclass set, its skill at the same index takes precedence, even over the
            // weapon skill at index 0.
            val generatedSkill = subclass?.let { SubclassSkills.forSubclass(it)[index] } ?: skillSource
            val subclassSkill = if (subclass == Subclass.TRAPPER && index in trapperSkillNames) {
                generatedSkill.copy(name = trapperSkillNames.getValue(index), damageType = DamageType.MELEE, icon = "war_rend")
            } else generatedSkill
            // An icon already set is kept. Otherwise SkillIcons picks one, and it is given the
            // weapon only for index 0.
            val skill = subclassSkill.copy(icon = subclassSkill.icon ?: SkillIcons.forSkill(heroClass, index, if (index == 0) weapon else null))
            // Integer arithmetic is used: strength 7 gives 7 * 3 / 2 = 10 melee bonus, and
            // intellect 7 gives 14 magic bonus.
            val scaledDamage = when (skill.damageType) {
                DamageType.MELEE -> strength * 3 / 2
                DamageType.RANGED -> agility * 3 / 2
                DamageType.MAGIC -> intellect * 2
            }
            // A base of 0 stays 0, so utility skills never pick up attribute or gear bonuses.
            val damage = if (skill.damage > 0) skill.damage + scaledDamage + damageBonus else 0
            val healing = if (skill.healing > 0) skill.healing + intellect * 2 + healingBonus else 0
            val description = buildString {
                // The weapon range is offset by the final damage: a range of 2..5 with damage 20
                // prints 22–25.
                if (damage > 0) append("${WeaponDamage.range(this@Hero).first + damage}–${WeaponDamage.range(this@Hero).last + damage} урона · ${skill.damageType.title.lowercase()}. ")
                if (healing > 0) append("До $healing здоровья. ")
                if (skill.guarded) append("Снижает ответный урон на 70%. ")
                if (healing > 0) append("Враг затем атакует. ")
                if (skill.effect != SkillEffect.NONE) append("${skill.effect.description} ")
                // trim() removes the trailing space left by the earlier appends when this clause
                // is absent.
                if (skill.cooldown > 0) append("Перезарядка: ${skill.cooldown} хода.")
            }.trim()
            // The returned Skill carries the totals, so callers must not add attribute bonuses
            // again.
            skill.copy(description = description, damage = damage, healing = healing)
        }
    }
}

// The same values under the names the engines call them by, in the form of their JVM accessors.
fun getSlotCount(h: Hero) = h.slotCount
/**
 * Each function forwards to the Hero member of the same name without changing the value.
 */
fun getActiveSlots(h: Hero) = h.activeSlots
fun getFreeSkillPoints(h: Hero) = h.freeSkillPoints
fun skillAvailable(h: Hero, index: Int) = h.skillAvailable(index)
fun learnedSkill(h: Hero, index: Int) = h.learnedSkill(index)
fun rawSkill(h: Hero, index: Int) = h.rawSkill(index)
fun slotSkill(h: Hero, index: Int) = h.slotSkill(index)
/**
 * skills() calls this wrapper when it merges the extra skills into the list.
 */
fun extraSkills(h: Hero) = h.extraSkills()
