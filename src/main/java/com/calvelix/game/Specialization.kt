/*
 * Decides which weapons and off-hand items each Subclass may use and whether an off-hand fits the
 * main weapon, then keeps a Hero's equipment consistent with those rules. allowed and compatible
 * are the core checks. equip and clean apply compatible to a new equipment map, and clean also
 * drops items failing canEquip and caps health and mana. adopt cleans the hero under a new
 * subclass, then equips level-25 starter gear, and migrate strips subclass skills and re-adopts
 * when no weapon remains.
 */
package com.calvelix.game

/** Specialization rules: equipment restrictions and starter gear. */
object Specialization {
    /**
     * The when is exhaustive over Subclass, so a new enum value needs a branch here.
     */
    fun role(s: Subclass) = when (s) {
        Subclass.SHIELD -> "Щит и одноручное оружие, защита"
        Subclass.SWORD -> "Двуручные мечи, наступление"
        Subclass.ARCHER -> "Луки, яды и ослабления"
        Subclass.TRAPPER -> "Два кинжала, кровотечение, +5 п.п. критического шанса"
        Subclass.ELEMENT -> "Огонь и воздух, длинный двуручный посох"
        Subclass.CURSE -> "Вода и контроль, короткий посох и орб"
        Subclass.INQUISITOR -> "Одноручные и двуручные булавы, щиты"
        Subclass.PRIEST -> "Лечение и очищение; кадило, жезл и книга. +20% прямого урона нежити"
    }
    /**
     * Greatsword, long staff, greatmace and bow count as two-handed; compatible refuses most
     * off-hands with them.
     */
    fun twoHanded(i: Item) = i.weaponType in setOf(WeaponType.GREATSWORD, WeaponType.LONG_STAFF, WeaponType.GREATMACE, WeaponType.BOW)
    /**
     * The first matching rule wins: a dagger stays a dagger whatever its classes. RANGER-only
     * items are quivers, and WARRIOR-only items or ids containing shield are shields. ACOLYTE-only
     * items are books, and everything else, including items open to several classes, is an orb.
     */
    fun offKind(i: Item) = when {
        i.weaponType == WeaponType.DAGGER -> "dagger"
        i.allowedClasses == setOf(HeroClass.RANGER) -> "quiver"
        i.allowedClasses == setOf(HeroClass.WARRIOR) || "shield" in i.id -> "shield"
        i.allowedClasses == setOf(HeroClass.ACOLYTE) -> "book"
        else -> "orb"
    }
    /** Whether an item may be used with the given specialization (or without one). */
    fun allowed(sub: Subclass?, i: Item): Boolean {
        // Without a subclass only unspecialized items pass; with one, the item's specialization
        // field is not checked here.
        if (sub == null) return i.specialization == null
        // Weapons must match the subclass's weapon types, e.g. TRAPPER accepts only DAGGER.
        if (i.slot == Slot.WEAPON) return when (sub) {
            Subclass.SHIELD -> i.weaponType in setOf(WeaponType.SWORD, WeaponType.MACE)
            Subclass.SWORD -> i.weaponType == WeaponType.GREATSWORD
            Subclass.ARCHER -> i.weaponType == WeaponType.BOW
            Subclass.TRAPPER -> i.weaponType == WeaponType.DAGGER
            Subclass.ELEMENT -> i.weaponType == WeaponType.LONG_STAFF
            Subclass.CURSE -> i.weaponType == WeaponType.STAFF
            Subclass.INQUISITOR -> i.weaponType in setOf(WeaponType.MACE, WeaponType.GREATMACE)
            Subclass.PRIEST -> i.weaponType in setOf(WeaponType.CENSER, WeaponType.WAND)
        }
        // Slots other than weapon and off-hand are unrestricted here.
        if (i.slot != Slot.OFF_HAND) return true
        return offKind(i) in when (sub) {
            Subclass.SHIELD, Subclass.INQUISITOR -> setOf("shield")
            Subclass.TRAPPER -> setOf("dagger")
            Subclass.ARCHER -> setOf("quiver")
            Subclass.CURSE -> setOf("orb")
            Subclass.PRIEST -> setOf("book")
            // SWORD and ELEMENT get an empty set, so every off-hand is refused for them.
            Subclass.SWORD, Subclass.ELEMENT -> emptySet()
        }
    }
    /**
     * A dagger off-hand needs a dagger main weapon, so it fails with none. Other off-hands fit no
     * weapon or a one-handed one. With a two-handed weapon only bow plus quiver passes, since &&
     * binds tighter than ||.
     */
    fun compatible(main: Item?, off: Item?): Boolean {
        if (off == null) return true
        if (off.weaponType == WeaponType.DAGGER) return main?.weaponType == WeaponType.DAGGER
        return main == null || !twoHanded(main) || main.weaponType == WeaponType.BOW && offKind(off) == "quiver"
    }

    /** Whether an off-hand item fits the currently equipped weapon. */
    fun canPair(h: Hero, i: Item): Boolean =
        i.slot != Slot.OFF_HAND || compatible(h.equipment[Slot.WEAPON]?.let(Items::get), i)

    /** Equips the item and drops an off-hand that no longer fits the weapon. */
    fun equip(h: Hero, i: Item): Map<Slot, String> {
        // The new entry replaces whatever was in that slot; a new map is returned and the hero is
        // unchanged.
        val m = (h.equipment + (i.slot to i.id)).toMutableMap()
        // Checked after placing the item, so equipping a GREATSWORD removes any held off-hand,
        // dagger or not.
        if (!compatible(m[Slot.WEAPON]?.let(Items::get), m[Slot.OFF_HAND]?.let(Items::get))) m.remove(Slot.OFF_HAND)
        return m
    }

    fun clean(h: Hero): Hero {
        val e = h.equipment.mapNotNull { (slot, id) -> if (Items.get(id).canEquip(h)) slot to id else null }.toMap().toMutableMap()
        if (!compatible(e[Slot.WEAPON]?.let(Items::get), e[Slot.OFF_HAND]?.let(Items::get))) e.remove(Slot.OFF_HAND)
        // Returns the same instance when nothing was removed. Otherwise health and mana are capped
        // to the new maxima, and mana becomes null for heroes that do not use it.
        return if (e == h.equipment) h else h.copy(equipment = e).let {
            it.copy(health = h.health.coerceAtMost(it.maxHealth),
                mana = if (h.usesMana) h.mana.coerceAtMost(it.maxResource) else null)
        }
    }
    /**
     * Starter gear is the first item for this subclass and slot at required level 25, or null.
     */
    fun starter(sub: Subclass, slot: Slot) = SpecializationItems.all.firstOrNull {
        it.specialization == sub && it.requiredLevel == 25 && it.slot == slot
    }
    fun adopt(h: Hero, sub: Subclass): Hero {
        // Clean runs with the new subclass already set and quest progress reset.
        var n = clean(h.copy(subclass = sub, specializationQuest = null, specializationProgress = 0))
        for (slot in listOf(Slot.WEAPON, Slot.OFF_HAND)) {
            // The inventory count becomes at least 1 without adding to an existing count. The
            // weapon slot is handled first, so the off-hand is checked against the new weapon.
            starter(sub, slot)?.let { item -> n = n.copy(inventory = n.inventory + (item.id to maxOf(1, n.inventory[item.id] ?: 0)), equipment = equip(n, item)) }
        }
        // Needed because equip does no capping; caps use the original hero's health and mana.
        n = n.copy(health = h.health.coerceAtMost(n.maxHealth), mana = if (h.usesMana) h.mana.coerceAtMost(n.maxResource) else null)
        return n
    }
    /** Removes specialization skills from trained skills and skill slots. */
    fun migrate(h: Hero): Hero {
        // Blanks slots holding subclass skills instead of removing them, keeping the slot list
        // length.
        val subclassIndices = SubclassSkills.indices.toSet(); val migrated = h.copy(
            trainedSkills = h.trainedSkills - subclassIndices,
            skillSlots = h.skillSlots.map { it?.takeUnless { index -> index in subclassIndices } })
        val clean = clean(migrated)
        // A subclassed hero left without a weapon is re-adopted into the same subclass to regain
        // starter gear.
        return if (clean.subclass != null && clean.equipment[Slot.WEAPON] == null) adopt(clean, clean.subclass) else clean
    }
}
