package com.calvelix.game

import org.json.JSONObject

fun guestProfile(connection: GuestConnection): JSONObject {
    // The client's profile becomes the result, so a failure shows up only as an exception
    // from profile().
    return connection.client.profile()
}
