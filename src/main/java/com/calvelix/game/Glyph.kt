package com.calvelix.game

/**
 * Fixed set of glyph identifiers, one per constant.
 */
enum class Glyph { WORLD, HERO, BAG, SKILLS, CITY, ROAD, CHEST, COIN, BEAST, INFO, QUEST, CHAT, PARTY }
