/*
 * Invites the line's character into the current party, which is read from the client's party
 * state.
 */
package com.calvelix.game

import org.json.JSONObject

/** Пригласить автора сообщения в текущую группу. */
fun inviteToParty(client: OnlineClient, line: ChatLine) {
    // Without a party object this throws before any invite is sent.
    val party = client.partyState().optJSONObject("party")
        ?: error("Сначала создай группу во вкладке «Группа».")
    client.partyAction(
        JSONObject()
            .put("op", "invite")
            .put("partyId", party.getString("id"))
            .put("targetId", line.character),
    )
}
