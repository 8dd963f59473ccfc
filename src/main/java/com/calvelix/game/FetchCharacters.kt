/*
 * Returns the roster straight from characters(), with no dispatcher switch.
 */
package com.calvelix.game

suspend fun loadCharacters(api: OnlineClient) = api.characters()
