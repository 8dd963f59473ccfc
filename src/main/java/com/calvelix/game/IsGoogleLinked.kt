package com.calvelix.game

/**
 * optBoolean gives false when the profile has no googleLinked key.
 */
fun isGoogleLinked(result: OnlineClient): Boolean = result.profile().optBoolean("googleLinked")
