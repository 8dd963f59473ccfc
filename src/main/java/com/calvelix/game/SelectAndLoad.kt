/*
 * Selects the given id first, then returns the GameState from load().
 */
package com.calvelix.game

private suspend fun selectAndLoad(api: OnlineClient, id: String): GameState {
        api.selectCharacter(id)
        return api.load()
    }
