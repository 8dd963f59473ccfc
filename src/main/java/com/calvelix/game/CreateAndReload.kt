/*
 * Creates a character, refreshes the roster and resets the form, then selects and loads the new id
 * on Dispatchers.IO before onEnter runs.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

suspend fun createCharacter(
    onEnter: () -> Unit,
    api: OnlineClient,
    name: MutableState<String>,
    gender: MutableState<Gender>,
    roster: MutableState<JSONObject?>,
    creating: (Boolean) -> Unit
) {
            val id = withContext(Dispatchers.IO) { api.newCharacter(name.value.trim(), gender.value.name) }
            roster.value = withContext(Dispatchers.IO) { api.characters() }
            creating(false); name.value = ""
            // The id comes from newCharacter above, and load's result is dropped here.
            withContext(Dispatchers.IO) { api.selectCharacter(id); api.load() }
            onEnter()
        }
