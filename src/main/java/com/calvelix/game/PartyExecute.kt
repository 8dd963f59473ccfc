/*
 * Retries when body is null, otherwise sends body as a party action.
 */
package com.calvelix.game

import org.json.JSONObject

internal fun partyExecute(body: JSONObject?, client: OnlineClient) {
    if (body == null) client.partyRetry() else client.partyAction(body)
}
