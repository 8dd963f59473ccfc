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
