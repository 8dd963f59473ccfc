/*
 * A file-private twin of loadCharacters that returns characters() on the caller's dispatcher.
 */
package com.calvelix.game

private suspend fun refreshRoster(api: OnlineClient) = api.characters()
