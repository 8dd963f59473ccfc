package com.calvelix.game

/**
 * As a data class, two lines are equal only when all seven fields match.
 */
private data class ChatLine(val id: String, val account: String, val name: String, val text: String, val time: Long, val character: String, val emblem: Int)
