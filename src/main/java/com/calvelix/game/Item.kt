package com.calvelix.game

/**
 * The artwork defaults to the item id, and allowed classes default to every class.
 */
data class Item(
    val id: String,
    val title: String,
    val description: String,
    val slot: Slot,
    val requiredLevel: Int,
    val weightGrams: Int,
    val sellPrice: Long,
    val allowedClasses: Set<HeroClass> = HeroClass.entries.toSet(),
    val weaponType: WeaponType? = null,
    val damage: Int = 0,
    val health: Int = 0,
    val defense: Int = 0,
    val healing: Int = 0,
    val mana: Int = 0,
    val accuracy: Int = 0,
    val dodge: Int = 0,
    val block: Int = 0,
    val magicResistance: Int = 0,
    val regeneration: Int = 0,
    val capacityGrams: Int = 0,
    val criticalChance: Int = 0,
    val criticalPower: Int = 0,
    val quality: Quality = Quality.COMMON,
    val bossExclusive: Boolean = false,
    val artwork: String = id,
    val specialization: Subclass? = null,
    val affix: RelicAffix? = null
) {
    /**
     * The names Items.kt and EndgameItems.kt use for the same fields: attack is damage, maxHp and
     * hp are health, heal is healing, maxCharge is mana, initiative is accuracy, evasion is dodge,
     * resolve and resist are magicResistance, rest is regeneration, supplies and stealthRange are
     * capacityGrams (grams), crit and critChance are criticalChance (basis points), critDamage is
     * criticalPower, isBossUnique is bossExclusive, imageUri is artwork and relicAffix is affix.
     * pierce, armorPen and focus have no field and are not kept.
     */
    constructor(
        id: String, title: String, description: String, slot: Slot, requiredLevel: Int, weightGrams: Int, sellPrice: Long,
        allowedClasses: Set<HeroClass> = HeroClass.entries.toSet(), weaponType: WeaponType? = null, attack: Int = 0,
        maxHp: Int = 0, hp: Int = maxHp, defense: Int = 0, heal: Int = 0, maxCharge: Int = 0, mana: Int = maxCharge,
        initiative: Int = 0, accuracy: Int = initiative, dodge: Int = 0, evasion: Int = dodge, block: Int = 0,
        resolve: Int = 0, resist: Int = resolve, rest: Int = 0, supplies: Int = 0, stealthRange: Int = supplies,
        crit: Int = 0, critChance: Int = crit, critDamage: Int = 0, quality: Quality = Quality.COMMON,
        bossExclusive: Boolean = false, isBossUnique: Boolean = bossExclusive, imageUri: String = id,
        relicAffix: RelicAffix? = null, pierce: Int = 0, armorPen: Int = 0, focus: Int = 0,
    ) : this(
        id, title, description, slot, requiredLevel, weightGrams, sellPrice, allowedClasses, weaponType, attack, hp,
        defense, heal, mana, accuracy, evasion, block, resist, rest, stealthRange, critChance, critDamage, quality,
        isBossUnique, imageUri, affix = relicAffix
    )

    /**
     * The names SpecializationItems.kt uses for the same fields: levelReq is requiredLevel, power
     * is weightGrams, attack is damage, maxHp is health, maxMana is mana, rarity is quality,
     * isBossDrop is bossExclusive, effectId is artwork, subclass is specialization and relicAffix is
     * affix. The bonus attributes have no field and are not kept.
     */
    constructor(
        id: String, title: String, description: String, levelReq: Int, power: Int, slot: Slot, sellPrice: Long,
        allowedClasses: Set<HeroClass> = HeroClass.entries.toSet(), weaponType: WeaponType? = null, attack: Int = 0,
        maxHp: Int = 0, defense: Int = 0, maxMana: Int = 0, rarity: Quality = Quality.COMMON, isBossDrop: Boolean = false,
        effectId: String = id, subclass: Subclass? = null, relicAffix: RelicAffix? = null,
        bonusCon: Int = 0, bonusWis: Int = 0, bonusInt: Int = 0, bonusSpeed: Int = 0,
    ) : this(
        id, title, description, slot, levelReq, power, sellPrice, allowedClasses, weaponType, attack, maxHp, defense,
        mana = maxMana, quality = rarity, bossExclusive = isBossDrop, artwork = effectId, specialization = subclass,
        affix = relicAffix
    )

    /**
     * Consumables are never equippable, whatever classes they allow.
     */
    fun canEquip(type: HeroClass): Boolean =
        slot != Slot.CONSUMABLE && allowedClasses.contains(type)

    /**
     * Unidentified items are never equippable; the item must also allow the hero's class, meet the
     * level, and match the hero's subclass when a specialization is set.
     */
    fun canEquip(hero: Hero): Boolean =
        !isUnidentified(this) && canEquip(hero.heroClass) && hero.level >= requiredLevel &&
            (specialization == null || specialization == hero.subclass) &&
            Specialization.allowed(hero.subclass, this)

    val accessDescription: String
        get() {
            // When every class is allowed, one label replaces the list; otherwise classes appear
            // in enum order, not set order.
            val classes = if (allowedClasses.size == HeroClass.entries.size) "Все классы" else HeroClass.entries.filter { allowedClasses.contains(it) }.joinToString { it.title }
            return "Уровень $requiredLevel · $classes"
        }

    val weaponDescription: String
        get() = (weaponType?.title ?: slot.title) + if (Specialization.twoHanded(this)) " · две руки" else ""

    val bonuses: String
        get() {
            val parts = mutableListOf<String>()
            if (slot == Slot.CONSUMABLE) parts += description
            if (isUnidentified(this)) parts += "Не опознано · скрытых аффиксов: ${getAffixCount(this)}"
            if (isIdentifiedLoot(this)) parts += "Опознано · нельзя выставить на аукцион"
            affix?.let { parts += it.description }
            specialization?.let { parts += "Специализация: ${it.title}" }
            // Weapons show their damage range instead of the flat value; on any other item, damage
            // is shown as a skill damage bonus.
            if (isWeapon(this)) parts += "Урон оружия: ${getWeaponRange(this).first}–${getWeaponRange(this).last}" else if (damage > 0) parts += "+$damage к урону навыков"
            if (health > 0) parts += "+$health к здоровью"
            // Each defense point is shown as 5 points of physical protection
            if (defense > 0) parts += "+${defense * 5} физической защиты"
            if (healing > 0) parts += "+$healing к лечению"
            if (mana > 0) parts += "+$mana к мане"
            if (accuracy > 0) parts += "+$accuracy к точности"
            if (dodge > 0) parts += "+$dodge п.п. уклонения"
            if (block > 0) parts += "+$block п.п. блока"
            if (magicResistance > 0) parts += "+$magicResistance магического сопротивления"
            if (regeneration > 0) parts += "+$regeneration ОЗ к восстановлению за 5 с"
            if (capacityGrams > 0) parts += "+${weightText(capacityGrams)} вместимости"
            if (criticalChance > 0) parts += "+${chanceText(criticalChance)} к шансу крита"
            if (criticalPower > 0) parts += "+$criticalPower п.п. критического урона"
            // Returns an empty string when nothing applies; a consumable's description always
            // comes first.
            return parts.joinToString(" • ")
        }
}

// The same values under the names callers use, in the form of their JVM accessors.
fun isWeapon(item: Item) = item.isWeapon()
fun getWeaponRange(item: Item) = item.weaponRange
fun isUnidentified(item: Item) = item.isUnidentified()
fun isIdentifiedLoot(item: Item) = item.isIdentifiedLoot()
fun getAffixCount(item: Item) = item.affixCount
