/*
 * Runs hero commands on a starting state and checks the state that comes back. Commands go either
 * through an engine's request builder passed to send, or through ask with a command name and
 * arguments. A refused command usually returns the exact state it was given, so assertEquals
 * against the input proves nothing changed. Bad discards and unknown attributes throw
 * IllegalArgumentException instead. Later steps build on earlier results (bare, learned, slotted,
 * stored, hounds), so each block depends on the steps before it succeeding.
 */
package com.calvelix.game

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Gear, bag, attributes, skills, mentors, trials, town and quests, through the engines' request builders. */
class HeroCommandsTest {
    @Test fun equipsAndUnequips() {
        // The gravecleaver goes into the bag so that its refusal below comes from its level, not
        // from ownership.
        val s = at(Place.CAMP).withHero { copy(inventory = inventory + ("war_gravecleaver" to 1)) }
        // The equip call below succeeds on this result, so the watchblade is still available to
        // the hero after unequip.
        val bare = send(ActionsInventoryEngine.unequip(s, Slot.WEAPON))
        assertNull(bare.hero!!.equipment[Slot.WEAPON])
        val armed = send(ActionsInventoryEngine.equip(bare, "war_watchblade"))
        assertEquals("war_watchblade", armed.hero!!.equipment[Slot.WEAPON])
        // Not owned, above the hero's level, or for another class: refused.
        for (id in listOf("war_lastline", "war_gravecleaver", "mag_coalstaff"))
            // Each refused equip returns armed unchanged.
            assertEquals(armed, send(ActionsInventoryEngine.equip(armed, id)))
    }

    @Test fun identifiesDiscardsAndConsumes() {
        // A fresh drop of the shield gets an id that identify later replaces.
        val loot = LootAffixes.drop(Items.get("shield_cinderward")).id
        val s = at(Place.CAMP).withHero { copy(currentHealth = 50, inventory = inventory + (loot to 1) + ("potion_health_small" to 3)) }
        val known = s.ask("identify", "id" to loot).hero!!.inventory.keys
        // After identify, the old id is gone and a key beginning with "shield_cinderward@i" takes
        // its place in the bag.
        assertTrue(loot !in known && known.any { it.startsWith("shield_cinderward@i") })

        // Discarding 2 of the 3 potions leaves 1.
        assertEquals(1, s.ask("discard", "id" to "potion_health_small", "count" to 2).hero!!.inventory["potion_health_small"])
        // Discarding war_watchblade throws instead of returning the state.
        assertThrows(IllegalArgumentException::class.java) { s.ask("discard", "id" to "war_watchblade", "count" to 1) }
        // Asking for 4 when only 3 are held throws; no partial discard happens.
        assertThrows(IllegalArgumentException::class.java) { s.ask("discard", "id" to "potion_health_small", "count" to 4) }

        val healed = s.ask("consume", "id" to "potion_health_small").hero!!
        // In integer arithmetic 120 * 30 / 100 = 36, so health goes from 50 to 86, and one of the
        // three potions is used.
        assertEquals(50 + 120 * 30 / 100, healed.health)
        assertEquals(2, healed.inventory["potion_health_small"])
        val rage = at(Place.CAMP).withHero { copy(inventory = inventory + ("potion_resource_small" to 1)) }
        assertEquals("out of battle only mana refills", rage, rage.ask("consume", "id" to "potion_resource_small"))
    }

    @Test fun allocatesFreePointsOnly() {
        val s = at(Place.CAMP, level = 3)
        // STRENGTH 2 plus LUCK 4 spends 6 points.
        val hero = s.ask("allocate", "STRENGTH" to 2, "LUCK" to 4).hero!!
        // allocated lists every Attribute, with 0 for those not named.
        assertEquals(Attribute.entries.associateWith { mapOf(Attribute.STRENGTH to 2, Attribute.LUCK to 4)[it] ?: 0 }, hero.allocated)
        // Six points remain after six are spent, so twelve were free at level 3. That is why 13
        // below is refused.
        assertEquals(6, hero.freePoints)
        assertEquals(s, s.ask("allocate", "STRENGTH" to 13))
        // A negative amount voids the whole request, even though the sum, 2, would fit.
        assertEquals(s, s.ask("allocate", "STRENGTH" to 3, "LUCK" to -1))
        // A name that is no Attribute entry throws instead of being ignored.
        assertThrows(IllegalArgumentException::class.java) { s.ask("allocate", "CHARM" to 1) }
    }

    @Test fun learnsSlotsAndResetsSkills() {
        val s = at(Place.MENTORS, level = 10, gold = 250)
        val learned = send(ActionsSkillEngine.learn(s, 1))
        assertEquals(setOf(1), learned.hero!!.trainedSkills)
        // Learning a skill that is already trained is refused.
        assertEquals(learned, send(ActionsSkillEngine.learn(learned, 1)))
        val novice = at(Place.MENTORS, HeroClass.NOVICE, level = 10)
        // A NOVICE at the same level cannot learn skill 1.
        assertEquals(novice, send(ActionsSkillEngine.learn(novice, 1)))

        // Puts skill 1 into slot 1, next to the basic attack in slot 0.
        val slotted = send(ActionsSkillEngine.equip(learned, 1, 1))
        assertEquals(listOf(0, 1, null, -1, null), slotted.hero!!.skillSlots)
        // The free basic attack must stay in the loadout.
        assertEquals(slotted, send(ActionsSkillEngine.equip(slotted, 0, null)))

        // Gold goes from 250 to 50. The hero with 199 gold is refused below, so the reset costs
        // 200 and learning skill 1 cost nothing.
        val reset = send(ActionsSkillEngine.reset(slotted))
        assertEquals(50L, reset.hero!!.gold)
        assertEquals(emptySet<Int>(), reset.hero!!.trainedSkills)
        assertEquals(listOf(0, null, null, -1), reset.hero!!.skillSlots)
        val poor = slotted.withHero { copy(gold = 199) }
        assertEquals(poor, send(ActionsSkillEngine.reset(poor)))
        // With enough gold but away from the mentors, the reset is still refused.
        val away = slotted.copy(place = Place.WATCH)
        assertEquals(away, send(ActionsSkillEngine.reset(away)))
    }

    @Test fun mentorTrainingIsAcceptedCancelledAndClaimed() {
        val s = at(Place.MENTORS, HeroClass.NOVICE)
        val training = send(ActionsMentorEngine.accept(s, HeroClass.MAGE))
        assertEquals(HeroClass.MAGE, training.hero!!.training)
        // Claiming before any training kills is refused.
        assertEquals(training, send(ActionsMentorEngine.claim(training)))
        // Cancel returns exactly the state from before accept.
        assertEquals(s, send(ActionsMentorEngine.cancel(training)))

        // Three training kills let the claim through. The new class gets only its starting weapon
        // and a full resource, and training is cleared.
        val mage = send(ActionsMentorEngine.claim(training.withHero { copy(trainingKills = 3) })).hero!!
        assertEquals(HeroClass.MAGE, mage.heroClass)
        assertEquals(50L, mage.totalExperience)
        assertEquals(mapOf(Slot.WEAPON to "mag_coalstaff"), mage.equipment)
        assertEquals(mage.maxResource, mage.currentMana)
        assertNull(mage.training)
    }

    @Test fun aSubclassTrialIsAcceptedAndClaimed() {
        val s = at(Place.MENTORS, level = 25)
        // At level 25 the ELEMENT trial is refused for this hero while SHIELD is accepted.
        assertEquals(s, send(ActionsMentorEngine.acceptTrial(s, Subclass.ELEMENT)))
        val trial = send(ActionsMentorEngine.acceptTrial(s, Subclass.SHIELD))
        assertEquals(Subclass.SHIELD, trial.hero!!.subclassTrial)
        assertEquals(trial, send(ActionsMentorEngine.claimTrial(trial)))

        // Two trial kills are enough to claim. The kill counter resets to 0 and the gear is
        // replaced by the subclass set.
        val shield = send(ActionsMentorEngine.claimTrial(trial.withHero { copy(trialKills = 2) })).hero!!
        assertEquals(Subclass.SHIELD, shield.subclass)
        assertNull(shield.subclassTrial)
        assertEquals(0, shield.trialKills)
        assertEquals(mapOf(Slot.WEAPON to "s23_shield_25", Slot.OFF_HAND to "s23_shield_shield_25"), shield.equipment)
        assertEquals(7, shield.slotCount)
    }

    @Test fun storesWithdrawsInspectsAndSellsInTownOnly() {
        // SUPPLIES is active, with HOUNDS and GUARDS already claimed, so storage actions are
        // recorded on the quest progress.
        val supplies = QuestProgress(QuestId.SUPPLIES, claimed = setOf(QuestId.HOUNDS, QuestId.GUARDS))
        val s = at(Place.STORAGE).withHero { copy(inventory = inventory + ("armor_ashquilt" to 2)) }.copy(quests = supplies)
        // One of the two ashquilts moves into storage and is noted as the quest's storedItem.
        val stored = send(ActionsTownEngine.deposit(s, "armor_ashquilt"))
        assertEquals(1, stored.hero!!.inventory["armor_ashquilt"])
        assertEquals(mapOf("armor_ashquilt" to 1), stored.hero!!.storage)
        assertEquals("armor_ashquilt", stored.quests.storedItem)
        // Depositing war_watchblade is refused and returns s unchanged.
        assertEquals(s, send(ActionsTownEngine.deposit(s, "war_watchblade")))

        // Withdrawing brings the count back to 2, empties storage and sets retrieved.
        val back = send(ActionsTownEngine.withdraw(stored, "armor_ashquilt"))
        assertEquals(2, back.hero!!.inventory["armor_ashquilt"])
        assertTrue(back.hero!!.storage.isEmpty() && back.quests.retrieved)

        val merchant = back.copy(place = Place.MERCHANT)
        // Inspecting the merchant marks merchantVisited.
        assertTrue(send(ActionsQuestEngine.inspectMerchant(merchant)).quests.merchantVisited)
        // Selling one ashquilt brings 3 gold and leaves one in the bag.
        val sold = send(ActionsTownEngine.sell(merchant, "armor_ashquilt")).hero!!
        assertEquals(3L, sold.gold)
        assertEquals(1, sold.inventory["armor_ashquilt"])
        val camp = merchant.copy(area = Area.CAMP, place = Place.CAMP)
        // The same sale from the camp is refused, so selling needs the town.
        assertEquals(camp, send(ActionsTownEngine.sell(camp, "armor_ashquilt")))
    }

    @Test fun questsAreAcceptedClaimedAndSkipped() {
        val s = at(Place.WATCH, gold = 100_000)
        // Accepting at the watch makes HOUNDS the active quest.
        val hounds = send(ActionsQuestEngine.accept(s))
        assertEquals(QuestProgress(QuestId.HOUNDS), hounds.quests)
        // Claiming with no kills is refused.
        assertEquals(hounds, send(ActionsQuestEngine.claim(hounds)))
        // Two kills are enough to claim HOUNDS.
        val paid = send(ActionsQuestEngine.claim(hounds.copy(quests = hounds.quests.copy(kills = 2))))
        assertEquals(QuestProgress(claimed = setOf(QuestId.HOUNDS)), paid.quests)
        assertEquals(70L, paid.hero!!.totalExperience)
        // 100_000 plus a reward of 8 gold.
        assertEquals(100_008L, paid.hero!!.gold)
        // The reward item's key begins with "armor_ashquilt@c".
        assertTrue(paid.hero!!.inventory.keys.any { it.startsWith("armor_ashquilt@c") })
        val away = s.copy(place = Place.CITY)
        // Accepting from the city is refused.
        assertEquals(away, send(ActionsQuestEngine.accept(away)))

        // With HOUNDS and GUARDS claimed, the next quest offered is SUPPLIES.
        val tutorial = send(ActionsQuestEngine.accept(s.copy(quests = QuestProgress(claimed = setOf(QuestId.HOUNDS, QuestId.GUARDS)))))
        assertEquals(QuestId.SUPPLIES, tutorial.quests.active)
        assertEquals(tutorial, send(ActionsQuestEngine.claim(tutorial)))
        // skipTutorial marks every QuestId claimed at once, even with the active quest unfinished.
        assertEquals(QuestId.entries.toSet(), send(ActionsQuestEngine.claim(tutorial, skipTutorial = true)).quests.claimed)
    }
}
