/*
 * Lists the battle states; BattleClock advances turns only while a battle is ACTIVE.
 */
package com.calvelix.game

/**
 * On DEFEAT, BattleClock also calls TravelEngine.returnAfterBattle.
 */
enum class BattleStatus { ACTIVE, VICTORY, DEFEAT, RETREATED }
