/*
 * Passes the profile's accountId to forgetIfAccount; getString throws when accountId is absent.
 */
package com.calvelix.game

import org.json.JSONObject

fun GuestAccess.applyProfile(profile: JSONObject) {
    forgetIfAccount(profile.getString("accountId"))
}
