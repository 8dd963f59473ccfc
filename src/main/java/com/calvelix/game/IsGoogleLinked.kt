/*
 * Reads googleLinked from the client's profile, and a missing key yields false.
 */
package com.calvelix.game

fun isGoogleLinked(client: OnlineClient): Boolean = client.profile().optBoolean("googleLinked")
