/*
 * Selects the character from its JSON "id", then returns load()'s GameState.
 */
package com.calvelix.game

import org.json.JSONObject

private suspend fun selectHeroAndLoad(api: OnlineClient, character: JSONObject): GameState {
    return api.selectCharacter(character.getString("id")).let { api.load() }
}
