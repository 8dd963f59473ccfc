package com.calvelix.game

import org.json.JSONObject

private suspend fun selectHeroAndLoad(api: OnlineClient, h: JSONObject): GameState {
    // load runs only after selectCharacter returns; the selection result itself is discarded.
    return api.selectCharacter(h.getString("id")).let { api.load() }
}
