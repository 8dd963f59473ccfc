/*
 * Converts a GameState to a JSON string and rebuilds one from JSON, accepting save versions 4
 * through saveVersion. encode writes the area, place, journey, hero, battle and quests, then lets
 * EncounterSave add its own fields to the same root object. decode reads the version first and
 * rewrites legacy fields on the raw JSON. It then builds the hero, migrates and validates it, and
 * builds the battle, which is clamped to the migrated hero's maxima. Area, place, journey and
 * quests follow, and the assembled state goes to EncounterSave.decode before the rules that span
 * several objects are checked. Any failed require or JSON lookup throws, so a malformed save is
 * rejected instead of loading partly.
 */
package com.calvelix.game

import org.json.JSONArray
import org.json.JSONObject

/** Encodes the game state as JSON and decodes saves, migrating older save versions. */
object SaveCodec {

/**
 * The version encode writes and the highest version decode accepts. decode branches on smaller
 * values, so a new format needs matching branches there.
 */
internal const val saveVersion = 21

/**
 * Journey, hero and battle are added only when present, so their keys are missing rather than
 * null. Nullable scalars are written as JSONObject.NULL, which decode detects with isNull. Trained
 * skills are sorted, so the same set always produces the same text.
 */
internal fun encode(state: GameState): String = JSONObject()
    .put("version", saveVersion)
    .put("area", state.area.name)
    .put("place", state.place?.name ?: JSONObject.NULL)
    .apply {
        state.journey?.let {
            put("journey", JSONObject()
                .put("from", it.from.name)
                .put("to", it.to.name)
                .put("startedAt", it.startedAt)
                .put("arrivesAt", it.arrivesAt)
                .put("rescue", it.rescue))
        }
    }
    .apply {
        state.hero?.let {
            put("hero", JSONObject()
                .put("name", it.name)
                .put("class", it.heroClass.name)
                .put("trainedSkills", JSONArray(it.trainedSkills.sorted()))
                .put("gender", it.gender.name)
                .put("skillSlots", JSONArray(it.skillSlots.map { slot -> slot ?: JSONObject.NULL }))
                .put("training", it.training?.name ?: JSONObject.NULL)
                .put("trainingKills", it.trainingKills)
                .put("subclass", it.subclass?.name ?: JSONObject.NULL)
                .put("subclassTrial", it.subclassTrial?.name ?: JSONObject.NULL)
                .put("trialKills", it.trialKills)
                .put("experience", it.totalExperience)
                .put("gold", it.gold)
                .put("allocated", JSONObject(it.allocated.mapKeys { (attr, _) -> attr.name }))
                .put("currentHealth", it.currentHealth ?: JSONObject.NULL)
                .put("lastRegenAt", it.lastRegenAt)
                .put("currentMana", it.currentMana ?: JSONObject.NULL)
                .put("storage", JSONObject(it.storage))
                .put("inventory", JSONObject(it.inventory))
                .put("equipment", JSONObject(it.equipment.mapKeys { (slot, _) -> slot.name })))
        }
    }
    .apply {
        // The whole log is written, but decode keeps at most its first 60 entries.
        state.battle?.let {
            put("battle", JSONObject()
                .put("enemy", it.enemy.name)
                .put("playerHealth", it.playerHealth)
                .put("enemyHealth", it.enemyHealth)
                .put("energy", it.energy)
                .put("round", it.round)
                .put("status", it.status.name)
                .put("turnDeadline", it.turnDeadline)
                .put("log", JSONArray(it.log)))
        }
    }
    .put("quests", JSONObject()
        .put("active", state.quests.active?.name ?: JSONObject.NULL)
        .put("kills", state.quests.kills)
        .put("storedItem", state.quests.storedItem ?: JSONObject.NULL)
        .put("retrieved", state.quests.retrieved)
        .put("merchantVisited", state.quests.merchantVisited)
        .put("claimed", JSONArray(state.quests.claimed.map { it.name })))
    .also { EncounterSave.encode(it, state) }
    .toString()

/**
 * Treats every key of obj as an item ID with an integer count; a value that is not an integer
 * makes getInt throw.
 */
private fun quantities(obj: JSONObject): Map<String, Int> =
    obj.keys().asSequence().associateWith { obj.getInt(it) }

/**
 * Each ID is passed to Items.get, whose result is unused, and each quantity must lie in
 * 1..1,000,000; the first failure aborts decoding.
 */
private fun validateItems(items: Map<String, Int>) {
    for ((id, quantity) in items) {
        Items.get(id)
        require(quantity in 1..1_000_000)
    }
}

/**
 * Fields that are missing from older saves get defaults. Migrations run in version order, and each
 * validation runs only after the values it checks are final.
 */
internal fun decode(text: String): GameState {
    val root = JSONObject(text)
    val version = root.getInt("version")
    require(version in 4..saveVersion) { "Неизвестная версия сохранения" }
    // Before version 13, a save whose place was GATE has its area rewritten to CRYPT before the
    // area is parsed.
    if (version < 13 && root.optString("place") == "GATE") root.put("area", "CRYPT")
    // Reads the equipment IDs from the raw JSON before any legacy conversion, so the pre-9 health
    // formula below can price them with oldHp.
    val oldEquipment = root.optJSONObject("hero")?.optJSONObject("equipment")
        ?.let { eq -> eq.keys().asSequence().map(eq::getString).toList() } ?: emptyList()

    // Saves before version 9 used legacy item IDs; convert them for the hero's class
    // and merge the resulting stacks.
    if (version < 9) {
        root.optJSONObject("hero")?.let { hero ->
            val owner = HeroClass.valueOf(hero.getString("class"))
            for (name in listOf("inventory", "storage")) {
                hero.optJSONObject(name)?.let { source ->
                    val merged = mutableMapOf<String, Int>()
                    source.keys().asSequence().toList().forEach { id ->
                        val quantity = source.getInt(id)
                        // Each quantity is checked before merging, and the merged total is checked
                        // again. Two legacy IDs that map to one canonical ID with 600,000 and
                        // 500,000 would reach 1,100,000 and be rejected.
                        require(quantity in 1..1_000_000)
                        val canonical = Items.legacyId(id, owner)
                        merged[canonical] = (merged[canonical] ?: 0) + quantity
                        require(merged.getValue(canonical) <= 1_000_000)
                    }
                    hero.put(name, JSONObject(merged))
                }
            }
            // The keys are copied to a list first because the loop replaces values in the same
            // object it iterates.
            hero.optJSONObject("equipment")?.let { equipment ->
                equipment.keys().asSequence().toList().forEach { slot ->
                    equipment.put(slot, Items.legacyId(equipment.getString(slot), owner))
                }
            }
        }
    }

    // Reads the hero from fields gated by version. For example, a version 5 save has no allocated
    // map, so each attribute gets progression(experience).first - 1; it also has no skillSlots, so
    // the fixed default list is used.
    var hero: Hero? = root.optJSONObject("hero")?.let { h ->
        val name = h.getString("name")
        val heroClass = HeroClass.valueOf(h.getString("class"))
        val experience = h.getLong("experience")
        val gold = h.getLong("gold")
        val inventory = if (version >= 5) quantities(h.getJSONObject("inventory")) else emptyMap()
        val equipment = if (version >= 5) h.getJSONObject("equipment").let { eq ->
            eq.keys().asSequence().associate { Slot.valueOf(it) to eq.getString(it) }
        } else emptyMap()
        val allocated = if (version >= 6) h.getJSONObject("allocated").let { json ->
            json.keys().asSequence().associate { Attribute.valueOf(it) to json.getInt(it) }
        } else Attribute.entries.associateWith { progression(h.getLong("experience")).first - 1 }
        val currentHealth = if (version >= 6 && !h.isNull("currentHealth")) h.getInt("currentHealth") else null
        val lastRegenAt = if (version >= 6) h.getLong("lastRegenAt") else 0L
        val currentMana = if (version >= 7 && !h.isNull("currentMana")) h.getInt("currentMana") else null
        val storage = if (version >= 7) quantities(h.getJSONObject("storage")) else emptyMap()
        val gender = if (version >= 11) Gender.valueOf(h.getString("gender")) else Gender.MALE
        val skillSlots = if (version >= 11) h.getJSONArray("skillSlots").let { json ->
            (0 until json.length()).map { if (json.isNull(it)) null else json.getInt(it) }
        } else listOf(0, 1, 2, -1)
        // Duplicates are rejected before converting to a set, because the set would hide them.
        val trainedSkills = if (version >= 13) h.getJSONArray("trainedSkills").let { json ->
            (0 until json.length()).map(json::getInt).also { ids ->
                require(ids.toSet().size == ids.size)
            }.toSet()
        } else emptySet()
        val training = if (version >= 11 && !h.isNull("training"))
            HeroClass.valueOf(h.getString("training")) else null
        val trainingKills = if (version >= 11) h.getInt("trainingKills") else 0
        val subclass = if (version >= 11 && !h.isNull("subclass"))
            Subclass.valueOf(h.getString("subclass")) else null
        val subclassTrial = if (version >= 11 && !h.isNull("subclassTrial"))
            Subclass.valueOf(h.getString("subclassTrial")) else null
        val trialKills = if (version >= 11) h.getInt("trialKills") else 0
        val tickets = if (version >= 12) h.getJSONObject("tickets").let { json ->
            json.keys().asSequence().associate { DungeonPass.valueOf(it) to json.getInt(it) }
        } else emptyMap()
        Hero(name, heroClass, experience, gold,
            inventory, equipment, allocated, currentHealth, lastRegenAt, currentMana, storage,
            gender, skillSlots, trainedSkills, training, trainingKills, subclass, subclassTrial,
            trialKills, tickets)
    }

    // Rebuilds the maximum health under the old rules. From version 7 it adds 10 per endurance
    // point and 2 per strength point above the class base; earlier saves add 8 per endurance point
    // and nothing for strength. It then adds oldHp for each piece of old equipment. Stored current
    // health falls back to the battle's playerHealth and then to this maximum, and it must not
    // exceed that maximum.
    if (version < 9 && hero != null) {
        val oldHealth = hero.heroClass.health +
            (hero.endurance - hero.heroClass.endurance) * (if (version >= 7) 10 else 8) +
            (if (version >= 7) (hero.strength - hero.heroClass.strength) * 2 else 0) +
            oldEquipment.sumOf { it.oldHp() }
        val oldHp = hero.currentHealth ?: root.optJSONObject("battle")?.getInt("playerHealth") ?: oldHealth
        require(oldHp in 0..oldHealth)
        require(hero.equipment.all { (slot, id) -> Items.get(id).slot == slot && (hero!!.inventory[id] ?: 0) > 0 })
        // Drop items the hero may no longer wear, then clamp health and mana to the new maxima.
        val equippable = hero.equipment.filterValues { Items.get(it).canEquip(hero!!) }
        val equipped = hero.copy(equipment = equippable)
        // From version 7, mana users keep their stored mana, or 40 + intellect * 5 when none was
        // stored, capped at the new maxResource. Saves older than version 7 get null here and are
        // handled by the pre-7 block below.
        hero = equipped.copy(
            currentHealth = oldHp.coerceAtMost(equipped.maxHealth),
            currentMana = if (hero.usesMana && version >= 7)
                (hero.currentMana ?: (40 + hero.intellect * 5)).coerceAtMost(equipped.maxResource) else null)
    }

    // Saves before version 15 may exceed the experience cap; cap it and clamp health and mana.
    val levelCapped = version < 15 && (hero?.totalExperience ?: 0L) > 91_450L
    if (levelCapped && hero != null) {
        // The attribute allocation is cleared when the hero's freePoints is negative; otherwise it
        // is kept with the capped experience.
        val allocated = if (hero.freePoints < 0) emptyMap() else hero.allocated
        val capped = hero.copy(experience = 91_450L, allocated = allocated)
        hero = capped.copy(
            currentHealth = capped.health.coerceAtMost(capped.maxHealth),
            currentMana = if (capped.usesMana) capped.mana.coerceAtMost(capped.maxResource) else null)
    }

    // Skill slots before the skill migration; active legacy battles keep them for validation.
    val beforeSkills = hero?.skillSlots
    if (version < 13 && hero != null) hero = SkillMigration.migrate(hero)
    // Equipment is compared before and after Specialization.migrate. Any change sets
    // specializationReset, which later clamps the battle to the new maxima.
    val beforeSpecialization = hero?.equipment
    if (version < 17 && hero != null) hero = Specialization.migrate(hero)
    val specializationReset = beforeSpecialization != hero?.equipment
    // Runs after every hero migration and before the battle exists, so the battle can rely on a
    // valid hero.
    hero?.let { validateHero(it) }

    // Before version 9, playerHealth is capped at the migrated maxHealth; for versions 7 and 8,
    // energy is capped at maxResource. Before version 7, energy stays on its 0..6 scale, and
    // validateBattle allows that scale. A battle that needs these caps but has no hero fails in
    // requireNotNull.
    var battle: Battle? = root.optJSONObject("battle")?.let { b ->
        val log = b.getJSONArray("log")
        Battle(Enemy.valueOf(b.getString("enemy")),
            if (version < 9) b.getInt("playerHealth").coerceAtMost(requireNotNull(hero).maxHealth)
            else b.getInt("playerHealth"), b.getInt("enemyHealth"),
            if (version in 7..8) b.getInt("energy").coerceAtMost(requireNotNull(hero).maxResource)
            else b.getInt("energy"),
            b.getInt("round"), BattleStatus.valueOf(b.getString("status")),
            (0 until minOf(log.length(), 60)).map(log::getString),
            turnDeadline = b.optLong("turnDeadline", 0L))
    }
    if (version >= 12 && battle != null)
        battle = EncounterSave.battle(root.getJSONObject("battle"), battle)
    // Before version 17, cooldowns keyed by SubclassSkills indices are dropped.
    if (version < 17 && battle != null)
        battle = battle.copy(cooldowns = battle.cooldowns
            .filterKeys { it !in SubclassSkills.indices })
    battle = if (version < 13 && battle != null && battle.status == BattleStatus.ACTIVE)
        battle.copy(legacyLoadout = beforeSkills) else battle
    // Whenever a battle carries a legacy loadout, it must be active and pass validateOldLoadout
    // against the hero.
    battle?.legacyLoadout?.let { loadout ->
        require(battle!!.status == BattleStatus.ACTIVE)
        SkillMigration.validateOldLoadout(requireNotNull(hero), loadout)
    }
    // When capping or specialization changed the maxima, the battle is clamped first. The hero's
    // current health and mana are then copied from it, so the mirror checks in validateBattle
    // hold.
    if ((levelCapped || specializationReset) && battle != null && hero != null) {
        battle = battle.copy(
            playerHealth = battle.playerHealth.coerceAtMost(hero.maxHealth),
            energy = battle.energy.coerceAtMost(hero.maxResource),
        )
        hero = hero.copy(
            currentHealth = battle.playerHealth,
            currentMana = if (hero.usesMana) battle.energy else null)
    }
    // Runs before the pre-7 rescaling below, which is why the version-dependent energy bound is
    // needed there.
    battle?.let { validateBattle(it, requireNotNull(hero), version) }
    // Saves before version 7 have no area. An active or won battle places the hero in OUTSKIRTS;
    // otherwise the hero is in CITY.
    val decodedArea = if (version >= 7) Area.valueOf(root.getString("area"))
        else if (battle?.status in listOf(BattleStatus.ACTIVE, BattleStatus.VICTORY)) Area.OUTSKIRTS
        else Area.CITY
    require(battle?.status != BattleStatus.ACTIVE || decodedArea != Area.CITY)
    // Rescales old energy to the new resource. For example, energy 3 with maxResource 120 becomes
    // 3 * 120 / 6 = 60. Mana is kept on the hero only during an active battle, and a battle
    // without mana gets energy 0.
    if (hero != null && version < 7) {
        val max = hero.heroClass.health + (hero.endurance - hero.heroClass.endurance) * 8 +
            hero.equippedItems.sumOf { it.health }
        // Energy was stored on a scale of 0..6 before version 7.
        val mana = if (battle != null) battle.energy * hero.maxResource / 6 else null
        hero = hero.copy(currentHealth = (hero.currentHealth ?: battle?.playerHealth
            ?: max).coerceAtMost(hero.maxHealth),
            currentMana = if (hero.usesMana && battle?.status == BattleStatus.ACTIVE) mana else null)
        if (battle != null) battle = battle.copy(energy = mana ?: 0)
    }

    // Version 4 heroes receive starter content, marked finished unless a battle is still active.
    if (version == 4 && hero != null) hero = hero.withStarter(finished = battle?.status != BattleStatus.ACTIVE)
    // From version 17, the equipped weapon and off-hand must pass Specialization.compatible;
    // either may be missing.
    if (version >= 17) hero?.let {
        require(Specialization.compatible(
            it.equipment[Slot.WEAPON]?.let(Items::get),
            it.equipment[Slot.OFF_HAND]?.let(Items::get)))
    }

    // Older saves may hold equipment the hero can no longer wear; it is unequipped.
    hero?.let {
        // From version 9, any item the hero cannot wear makes decoding fail. Older saves drop such
        // items, cap health at the new maximum and prepend a note to the battle log while keeping
        // it to 60 entries.
        val compatible = it.equipment.filterValues { id -> Items.get(id).canEquip(it) }
        if (version >= 9) require(compatible == it.equipment) { "Надет предмет, не соответствующий классу или уровню" }
        if (compatible != it.equipment) {
            val fixed = it.copy(equipment = compatible)
            hero = fixed.copy(currentHealth = it.health.coerceAtMost(fixed.maxHealth))
            if (battle != null) battle = battle!!.copy(
                playerHealth = battle!!.playerHealth.coerceAtMost(fixed.maxHealth),
                log = (listOf("Недоступное классу снаряжение снято и оставлено в сумке.") +
                    battle!!.log).take(60))
        }
    }

    // Saves have a place only from version 8, and a place must belong to the decoded area.
    val place = if (version >= 8 && !root.isNull("place"))
        Place.valueOf(root.getString("place")) else null
    require(place == null || place.area == decodedArea)
    var journey = if (version >= 8) root.optJSONObject("journey")?.let { j ->
        Journey(Place.valueOf(j.getString("from")),
            Place.valueOf(j.getString("to")),
            j.getLong("startedAt"), j.getLong("arrivesAt"),
            if (version >= 13) j.getBoolean("rescue") else false)
    } else null
    // Example: a journey started at 1,000 with a 300 duration toward its next step now arrives at
    // 1,300. The bound on startedAt keeps that addition from overflowing.
    if (version < 13 && journey != null) {
        val rescue = journey.to == Place.CITY && battle?.status in
            listOf(BattleStatus.DEFEAT, BattleStatus.RETREATED)
        // Older journeys are shortened to the next route step; a defeated hero is sent home.
        val next = if (rescue) Place.CITY else
            requireNotNull(WorldRoutes.nextStep(journey.from, journey.to))
        val duration = TravelEngine.duration(journey.from, next)
        require(journey.startedAt in 1..(Long.MAX_VALUE - duration))
        journey = journey.copy(to = next, arrivesAt = journey.startedAt + duration, rescue = rescue)
    }
    // Saves older than version 10 start with default quest progress. Duplicate claimed quests are
    // rejected before the list becomes a set.
    val quests = if (version >= 10) {
        val q = root.getJSONObject("quests")
        val claimedJson = q.getJSONArray("claimed")
        val claimed = List(claimedJson.length()) { QuestId.valueOf(claimedJson.getString(it)) }
            .also { require(it.toSet().size == it.size) }.toSet()
        QuestProgress(
            active = if (q.isNull("active")) null else QuestId.valueOf(q.getString("active")),
            kills = q.getInt("kills"),
            storedItem = if (q.isNull("storedItem")) null else q.getString("storedItem"),
            retrieved = q.getBoolean("retrieved"),
            merchantVisited = q.getBoolean("merchantVisited"),
            claimed = claimed,
        )
    } else QuestProgress()
    QuestEngine.validate(quests)
    // Without a hero, quest progress must be exactly the default.
    require(hero != null || quests == QuestProgress())
    // EncounterSave reads its own fields from the root and returns the final state that the checks
    // below inspect.
    val decoded = EncounterSave.decode(root, GameState(
        hero, battle, decodedArea, place, journey, quests), version)
    // An active battle outside a dungeon must be against an enemy that can appear at the current place.
    require(battle?.status != BattleStatus.ACTIVE || decoded.dungeon != null ||
        battle!!.enemy in WorldContent.enemies(decoded) ||
        (battle!!.enemy == Enemy.WISP && decoded.currentPlace == Place.ROAD && battle!!.mobSlot == null))
    // A journey needs a hero and no active battle. Its arrival time must match
    // TravelEngine.duration exactly; pre-13 journeys pass because their arrival was recomputed
    // above.
    journey?.let {
        require(hero != null && battle?.status != BattleStatus.ACTIVE)
        // A journey leaves the current place for a neighbouring place outside dungeon interiors,
        // or is a rescue back to the city after a lost or abandoned battle.
        require(it.from == decoded.currentPlace && it.to != it.from &&
            (if (it.rescue) it.to == Place.CITY && battle?.status in
                listOf(BattleStatus.DEFEAT, BattleStatus.RETREATED)
            else it.to !in DungeonSite.interiors && it.to in WorldRoutes.neighbours(it.from)))
        require(it.startedAt > 0 && it.arrivesAt > it.startedAt)
        require(it.arrivesAt - it.startedAt == TravelEngine.duration(it.from, it.to))
    }
    return decoded
}

// Health bonus of an equipped item under the item IDs used before version 9.
private fun String.oldHp() = when (this) {
    "ARMOR_COMMON" -> 8; "ARMOR_RARE" -> 16; "ARMOR_EPIC" -> 28
    "TALISMAN_COMMON" -> 5; "TALISMAN_RARE" -> 10; "TALISMAN_EPIC" -> 18
    else -> if (endsWith("_COMMON") || endsWith("_RARE") || endsWith("_EPIC")) 0 else Items.get(this).health
}

/**
 * Checks ranges, class and mentor rules, item stacks, and that each equipped item sits in its own
 * slot and is held in the inventory. It runs once, after all hero migrations.
 */
private fun validateHero(hero: Hero) {
    require(isValidHeroName(hero.name))
    MentorEngine.validate(hero)
    require(hero.totalExperience in 0..9_223_372_036_854_774_807L && hero.gold in 0..9_223_372_036_854_774_807L)
    require(hero.allocated.values.all { it in 0..594 })
    require(hero.freePoints >= 0)
    validateItems(hero.inventory)
    validateItems(hero.storage)
    require(hero.equipment.all { (slot, id) -> Items.get(id).slot == slot && (hero.inventory[id] ?: 0) > 0 })
    require(hero.lastRegenAt in 0..9_223_372_036_854_755_807L)
    require(hero.health in 0..hero.maxHealth)
    require(hero.currentMana == null || (hero.usesMana && hero.currentMana in 0..hero.maxResource))
}

/**
 * Bounds the battle by the hero's maxima. Energy is limited to 0..6 before version 7. For each
 * status, player and enemy health must match it: both positive when active, enemy at 0 on victory,
 * player at 0 on defeat, and any values after a retreat.
 */
private fun validateBattle(battle: Battle, hero: Hero, version: Int) {
    require(battle.turnDeadline in 0..9_223_372_036_854_755_807L)
    require(battle.playerHealth in 0..hero.maxHealth)
    require(battle.enemyHealth in 0..battle.maximumEnemyHealth)
    require(battle.energy in 0..(if (version >= 7) hero.maxResource else 6))
    require(battle.round in 1..1_000_000)
    when (battle.status) {
        BattleStatus.ACTIVE -> require(battle.playerHealth > 0 && battle.enemyHealth > 0)
        BattleStatus.VICTORY -> require(battle.playerHealth > 0 && battle.enemyHealth == 0)
        BattleStatus.DEFEAT -> require(battle.playerHealth == 0 && battle.enemyHealth > 0)
        BattleStatus.RETREATED -> { }
    }
    // An active battle mirrors the hero's current health and mana.
    if (version >= 6 && battle.status == BattleStatus.ACTIVE)
        require(hero.health == battle.playerHealth)
    // Mana is compared only for heroes that use mana, and only from version 7, when energy began
    // to hold mana.
    if (version >= 7 && battle.status == BattleStatus.ACTIVE && hero.usesMana)
        require(hero.mana == battle.energy)
}

}
