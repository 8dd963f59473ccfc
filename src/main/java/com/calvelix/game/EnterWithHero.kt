/*
 * Selects the character from its JSON "id" and loads it on Dispatchers.IO, and onEnter runs only
 * after both finish.
 */
package com.calvelix.game

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun selectCharacter(onEnter: () -> Unit, api: OnlineClient, character: JSONObject) {
    withContext(Dispatchers.IO) { api.selectCharacter(character.getString("id")); api.load() }
    onEnter()
}
