/*
 * Offline Compose tests through HostTest. Each test opens a prepared GameState, taps through one
 * screen and waits for a matching save. saved takes a condition on the stored state, and its
 * result is read as that state, so the checks look at the save and not only at the screen. inside
 * also taps the open button, to enter the place first.
 */
package com.calvelix.game

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Test

/** Hero, bag, storage, merchant, quests, mentors and skills through the offline host. */
class HeroBagTownTest : HostTest() {
    private fun inside(state: GameState) = open(state).also { tap("Открыть ›") }

    @Test fun heroShowsStatsExplainsThemAndSpendsFreePoints() {
        val hero = open(at(Place.CITY, level = 2)).hero!!
        tap("Герой")
        shows("Всего опыта")
        tap("Сила  ⓘ")
        shows(statExplanation("Сила"))
        tap("Понятно")
        // A level 2 hero has six free points here; one of them goes into strength below.
        tap("Распределить очки · 6")
        tap("+")
        shows("Сила ⓘ  ${hero.strength} → ${hero.strength + 1}")
        tap("Подтвердить")
        // After confirming, five points remain and strength has one allocated point.
        assertEquals(1, saved { it.hero!!.freePoints == 5 }.hero!!.allocated[Attribute.STRENGTH])
    }

    @Test fun bagEquipsUnequipsDrinksIdentifiesAndDiscards() {
        // A rare armour drop with affixes; its id goes into the bag so it can be identified below.
        val loot = LootAffixes.drop(Items.all.first { it.quality == Quality.RARE && it.slot == Slot.ARMOR })
        open(at(Place.CITY, level = 3).withHero {
            // Health starts at 50, so the potion's healing can be seen.
            copy(currentHealth = 50, inventory = inventory + mapOf("war_gravecleaver" to 1, "potion_health_small" to 1, loot.id to 1))
        })
        tap("Сумка")
        tap("Что означает цвет имени?")
        shows("Красный: ультраредкая")
        tap("Понятно")
        // Each use taps the item, then the action, then waits until the save meets the condition.
        fun use(item: String, action: String, done: (Hero) -> Boolean) { tap(Items[item].title); tap(action); saved { done(it.hero!!) } }
        use("war_gravecleaver", "Надеть") { it.equipment[Slot.WEAPON] == "war_gravecleaver" }
        use("war_gravecleaver", "Снять") { Slot.WEAPON !in it.equipment }
        use("potion_health_small", "Использовать") { it.health > 50 }
        // An identified item gets a new inventory key that contains @i.
        use(loot.id, "Опознать бесплатно") { h -> h.inventory.keys.any { "@i" in it } }
        // war_watchblade is never added above, so it is the warrior's starter weapon from at. The
        // condition is simply true because the deletion still needs its own confirmation, which
        // follows.
        use("war_watchblade", "Удалить из инвентаря") { true }
        tap("Удалить")
        saved { "war_watchblade" !in it.hero!!.inventory }
    }

    @Test fun storageTakesAndGivesBack() {
        // Two potions sit in the bag; leaving one and taking it back must bring the bag back to
        // two.
        inside(at(Place.STORAGE).withHero { copy(inventory = mapOf("potion_health_small" to 2), equipment = emptyMap()) })
        shows("Склад убежища")
        tap("Оставить 1")
        saved { it.hero!!.storage["potion_health_small"] == 1 }
        tap("Со склада в сумку")
        tap("Забрать 1")
        saved { it.hero!!.inventory["potion_health_small"] == 2 }
    }

    @Test fun merchantInspectsForTheQuestAndSells() {
        val item = Items["war_gravecleaver"]
        inside(at(Place.MERCHANT, gold = 5).withHero { copy(inventory = inventory + (item.id to 1)) }
            .copy(quests = QuestProgress(QuestId.SUPPLIES, claimed = setOf(QuestId.HOUNDS))))
        tap("Осмотреть условия торговли")
        saved { it.quests.merchantVisited }
        tap("Продать 1 · ${item.sellPrice} золота")
        tap("Подтвердить продажу")
        // The gold must be the starting 5 plus the item's sell price.
        assertEquals(5 + item.sellPrice, saved { item.id !in it.hero!!.inventory }.hero!!.gold)
    }

    @Test fun questIsClaimedTheNextAcceptedAndTheJournalShowsThem() {
        // Two kills on HOUNDS put the quest at the point where it can be handed in.
        inside(at(Place.WATCH).copy(quests = QuestProgress(QuestId.HOUNDS, kills = 2)))
        tap("Сдать задание и получить награду")
        saved { QuestId.HOUNDS in it.quests.claimed }
        tap("Принять задание")
        saved { it.quests.active == QuestId.SUPPLIES }
        tap("Задания")
        shows("✓ ${QuestId.HOUNDS.title}")
        shows(QuestId.SUPPLIES.title)
    }

    @Test fun optionalQuestPartIsSkippedAfterItsConfirmation() {
        inside(at(Place.WATCH).copy(quests = QuestProgress(QuestId.SUPPLIES, claimed = setOf(QuestId.HOUNDS))))
        // Skipping asks for confirmation before the quest is marked claimed.
        tap("Пропустить необязательную часть")
        shows("Склад и торговец останутся доступны")
        tap("Пропустить")
        saved { QuestId.SUPPLIES in it.quests.claimed }
    }

    @Test fun mentorTrainingIsTakenAndDropped() {
        inside(at(Place.MENTORS, HeroClass.NOVICE))
        shows("Двор наставников")
        tap("Взять испытание")
        saved { it.hero!!.training != null }
        tap("Переосмыслить выбор")
        saved { it.hero!!.training == null }
    }

    @Test fun mentorTrainingEndsInTheClass() {
        // Three kills in the mage training are enough to finish it.
        inside(at(Place.MENTORS, HeroClass.NOVICE).withHero { copy(training = HeroClass.MAGE, trainingKills = 3) })
        tap("Завершить обучение · ${HeroClass.MAGE.title}")
        assertEquals(HeroClass.MAGE, saved { it.hero!!.heroClass != HeroClass.NOVICE }.hero!!.heroClass)
    }

    @Test fun subclassTrialIsTakenAtLevel25() {
        inside(at(Place.MENTORS, level = 25))
        tap("Испытание: ${Subclass.SHIELD.title}")
        saved { it.hero!!.subclassTrial == Subclass.SHIELD }
    }

    @Test fun subclassTrialEndsInTwoMoreSlots() {
        inside(at(Place.MENTORS, level = 25).withHero { copy(subclassTrial = Subclass.SHIELD, trialKills = 2) })
        tap("Завершить · открыть 2 слота")
        // The finished shield subclass gives 7 skill slots in all.
        assertEquals(7, saved { it.hero!!.subclass == Subclass.SHIELD }.hero!!.slotCount)
    }

    @Test fun skillsAreLearnedSlottedClearedAndRedistributed() {
        // 250 gold covers the 200 gold redistribution and leaves the 50 checked at the end.
        inside(at(Place.MENTORS, level = 3, gold = 250))
        tap("Навыки")
        tap("▸ Неизученные навыки", substring = true)
        tap("Изучить · 1 очко")
        tap("Изучить")
        val skill = saved { it.hero!!.trainedSkills.isNotEmpty() }.hero!!.trainedSkills.first()
        tap("Слот 2")
        // The skill's title can appear more than once after the slot opens, so the last match is
        // clicked.
        ui.onAllNodesWithText(current().hero!!.rawSkill(skill)!!.title).onLast().performClick()
        saved { it.hero!!.activeSlots[1] == skill }
        tap("Слот 2")
        tap("Очистить слот")
        saved { it.hero!!.activeSlots[1] == null }
        tap("Перераспределить навыки · 200 золота")
        tap("Перераспределить")
        assertEquals(50L, saved { it.hero!!.trainedSkills.isEmpty() }.hero!!.gold)
    }

    @Test fun refusalsShowAsDisabledActions() {
        // 150 gold is below the 200 gold price, so redistribution is disabled; one trained skill
        // is set up front.
        inside(at(Place.MENTORS, level = 3, gold = 150).withHero { copy(trainedSkills = setOf(1)) })
        tap("Навыки")
        ui.onNodeWithText("Перераспределить навыки · 200 золота").assertIsNotEnabled()
        tap("▸ Неизученные навыки", substring = true)
        shows("Доступен с")
        // The first learn button says there are no free points and is disabled.
        ui.onAllNodesWithText("Нет свободных очков")[0].assertIsNotEnabled()
    }
}
