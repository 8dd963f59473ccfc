package com.calvelix.game

import androidx.compose.foundation.ScrollState

// Scrolls the battle log back to its top.
suspend fun scrollLogToTop(logScroll: ScrollState) {
    // Jumps without animation, and since scrollTo suspends it needs a coroutine.
    logScroll.scrollTo(0)
}
