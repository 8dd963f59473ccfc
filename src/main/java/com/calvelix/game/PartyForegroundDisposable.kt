/*
 * Compose effect cleanup that removes the observer from the lifecycle when the effect is disposed.
 */
package com.calvelix.game

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

private class PartyForegroundDisposable(private val lifecycle: Lifecycle, private val observer: LifecycleEventObserver) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
