package com.calvelix.game

/** Pass used for a dungeon run and the index of the current room. */
data class DungeonRun(val pass: DungeonPass, val room: Int = 0) { val site get() = pass.site }
