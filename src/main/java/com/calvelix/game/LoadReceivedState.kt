/*
 * Fetches the current state from the online client alone.
 */
package com.calvelix.game

fun loadReceivedState(online: OnlineClient): GameState? = online.load()
