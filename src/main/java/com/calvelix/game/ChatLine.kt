package com.calvelix.game

/**
 * As a data class, two lines are equal only when all seven fields match.
 */
data class ChatLine(val id: String, val accountId: String, val name: String, val text: String, val createdAt: Long, val characterId: String, val emblem: Int) {
    // The chat's helpers name the author's account and character without the Id.
    val account get() = accountId
    val character get() = characterId
}

/** A player hidden from the chat: the account id (what unblockPlayer takes) and the name. */
data class BlockedPlayer(val id: String, val name: String)

// ChatScreenOtherItemsKey and ChatScreenOtherItemsNullContentType name the chat's rows of players so.
typealias OnlinePlayer = BlockedPlayer
