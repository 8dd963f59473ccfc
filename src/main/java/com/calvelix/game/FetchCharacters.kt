package com.calvelix.game

/**
 * No dispatcher switch here, so the caller decides which thread this runs on.
 */
private suspend fun fetchCharacters(api: OnlineClient) = api.characters()
