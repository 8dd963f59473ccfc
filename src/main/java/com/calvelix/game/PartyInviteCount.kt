/*
 * Counts the party state's invites array; getJSONArray throws when the key is missing.
 */
package com.calvelix.game

private fun partyInviteCount(client: OnlineClient) = client.partyState().getJSONArray("invites").length()
