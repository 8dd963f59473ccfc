/*
 * Immutable quest state: the active quest, its counters and flags, and the quests already claimed.
 */
package com.calvelix.game

data class QuestProgress(
    val active: QuestId? = null,
    val kills: Int = 0,
    val storedItem: String? = null,
    val retrieved: Boolean = false,
    val merchantVisited: Boolean = false,
    val claimed: Set<QuestId> = emptySet()
)
