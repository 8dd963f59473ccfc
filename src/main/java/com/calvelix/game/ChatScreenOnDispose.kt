/*
 * A disposal result that removes the lifecycle observer when the effect leaves composition. After
 * that, the screen's observer no longer gets lifecycle events.
 */
package com.calvelix.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class ChatScreenOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycle.removeObserver(observer)
    }
}
