/*
 * Sends the trimmed name and the gender's enum name to newCharacter.
 */
package com.calvelix.game

import androidx.compose.runtime.MutableState

private suspend fun createCharacter(api: OnlineClient, name: MutableState<String>, gender: MutableState<Gender>) =
        api.newCharacter(name.value.trim(), gender.value.name)
