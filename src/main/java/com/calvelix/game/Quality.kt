/*
 * Quality tiers for items, each with a Russian title and a colour stored as an ARGB number.
 */
package com.calvelix.game

enum class Quality(val title: String, val argb: Long) { COMMON("Обычное", 0xFFF1EDE5), RARE("Редкое", 0xFF75B9FF), EPIC("Эпическое", 0xFFBF8CFF), LEGENDARY("Легендарное", 0xFFFFA34F), MYTHIC("Ультраредкое", 0xFFFF646E), UNIQUE("Уникальное", 0xFFFFD477) }
