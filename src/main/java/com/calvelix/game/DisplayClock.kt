package com.calvelix.game

/** Общее время для отображения: системные часы с поправкой на смещение. */
object DisplayClock {
    /**
     * Volatile so that an offset written on one thread is seen by readers on other threads.
     */
    @Volatile
    var offset: Long = 0

    fun now(): Long = System.currentTimeMillis() + offset
}

/** The offset setter in the form callers use. */
fun DisplayClock.setOffset(value: Long) {
    offset = value
}
