/*
 * Pairs a command type with its argument string, defaulting to "{}".
 */
package com.calvelix.game

data class GameCommand(val type: String, val arguments: String = "{}")
